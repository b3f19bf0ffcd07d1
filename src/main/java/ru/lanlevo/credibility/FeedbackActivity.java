/*
 * Shows the feedback screen and sends the typed text, with the user's phone and token, to the
 * server's set_feedback call. The pressed button stays disabled while the request runs. A positive
 * id in the reply closes the screen; anything else leaves it open for another try.
 */
package ru.lanlevo.credibility;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanlevo.credibility.library.Helper;
import ru.lanlevo.credibility.library.User;

public class FeedbackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    /**
     * Click handler: v must be the Button itself, because it is cast and disabled so a second tap
     * cannot send a duplicate while the request is pending.
     */
    public void feedback_send(View v){
        final Button btn = (Button)v;
        btn.setEnabled(false);

        // Сбор данных
        final String feedback_text = ((EditText)findViewById(R.id.feedback_text)).getText().toString();

        // Отправка данных
        AQuery aq = new AQuery(this);

        // The anonymous HashMap fills its parameters in an instance initializer. User.tel must be
        // non-null here, or toString throws before any request is made.
        aq.ajax(Helper.get_url("set_feedback", new HashMap<String, String>(){{
                    put("feedback_text", feedback_text);
                    put("phone", User.tel.toString());
                    put("token", User.token);
                }}),
                JSONObject.class, new AjaxCallback<JSONObject>() {
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        try {
                            Integer sc = status.getCode();
                            if (sc == 200) {
                                // The reply is read as {result:[{set_feedback:N}]}. For example, N
                                // = 17 shows request №17 and closes the screen, while N = 0 shows
                                // the retry message.
                                Integer fid = Integer.parseInt(((JSONObject)(json.getJSONArray("result").get(0))).get("set_feedback").toString());
                                if (fid > 0){
                                    Helper.alert(FeedbackActivity.this,"Заявка №" + fid.toString() + " принята!");
                                    FeedbackActivity.this.finish();
                                } else {
                                    Helper.alert(FeedbackActivity.this,"Что то пошло не так! Попробуйте ещё раз!");
                                }
                            }
                        } catch (JSONException e) { e.printStackTrace();
                            Helper.alert(FeedbackActivity.this,e.getMessage()); }
                        // This runs for every outcome, including a non-200 status, which shows no
                        // message at all.
                        btn.setEnabled(true);
                    }});

    }
}
