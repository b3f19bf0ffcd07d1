/*
 * Shows one contact picked from AppActivity.data and sends the server a set_motion proposal from
 * the user to that contact, with a signed amount and a comment. The contact index arrives as the
 * "frend_number" extra and is kept in pos for both the display and the request. The pressed button
 * is disabled during the request and re-enabled afterwards, and a positive id in the reply closes
 * the screen.
 */
package ru.lanlevo.credibility;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanlevo.credibility.library.Helper;
import ru.lanlevo.credibility.library.User;

public class MotionActivity extends AppCompatActivity {
    /**
     * Index into AppActivity.data; it stays 0 when the intent has no extras, and getInt also gives
     * 0 when the key is absent.
     */
    int pos = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion);

        Bundle b = getIntent().getExtras();
        if (b != null) { pos = b.getInt("frend_number");};
        ((ImageView)findViewById(R.id.am_image)).setImageURI(AppActivity.data.get(pos).photo);
        ((TextView)findViewById(R.id.textView2)).setText(AppActivity.data.get(pos).name);
        ((TextView)findViewById(R.id.textView5)).setText(AppActivity.data.get(pos).tel.toString());
    }

    /**
     * The pressed button's label sets the sign: "-" negates the amount, so a typed 500 becomes
     * "-500", while any other label sends it unsigned.
     */
    public void motion_approval(View v){
        final Button btn = (Button)v;
        btn.setEnabled(false);

        // Сбор данных
        final String summ = (btn.getText().equals("-")? "-":"")
                + ((EditText)findViewById(R.id.summ)).getText().toString();
        final String desc = ((EditText)findViewById(R.id.description)).getText().toString();

        // Отправка данных
        AQuery aq = new AQuery(this);

        aq.ajax(Helper.get_url("set_motion", new HashMap<String, String>() {{
                    put("motion_out", User.tel.toString());
                    put("motion_in", AppActivity.data.get(pos).tel.toString());
                    put("motion_value", summ);
                    put("comment_out", desc);
                    put("token", User.token);
                }}),
                JSONObject.class, new AjaxCallback<JSONObject>() {
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        try {
                            Integer sc = status.getCode();
                            if (sc == 200) {
                                // Unlike set_feedback, this reply is read as an object,
                                // {result:{set_motion:N}}, and N > 0 means the proposal was
                                // accepted for confirmation.
                                Integer mid = json.getJSONObject("result").getInt("set_motion");
                                if (mid > 0) {
                                    Helper.alert(MotionActivity.this, "Предложение отправлено! Ждите подтверждения!");
                                    MotionActivity.this.finish();

                                } else {
                                    Helper.alert(MotionActivity.this, "Что то пошло не так! Попробуйте ещё раз!");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Helper.alert(MotionActivity.this, e.getMessage());
                        }

                        // This also runs after a non-200 status, which shows no message.
                        btn.setEnabled(true);
                    }
                });
    }
}
