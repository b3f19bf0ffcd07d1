/*
 * Entry screen that gates the app on the contacts permission and a Firebase token, then logs the
 * user in by phone. A stored "user" cookie sends control to check_token, which asks the server
 * whether the number still needs confirming. Without the cookie, the login layout runs a two-step
 * flow through onRegButtonClick: first the phone goes to users_add, then the typed code goes to
 * approval_users together with the phone saved in the static field. A confirmed reply stores the
 * phone in the cookie and opens AppActivity with it as the "user" extra.
 */
package ru.lanlevo.credibility;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanlevo.credibility.library.Helper;
import ru.lanlevo.credibility.library.User;

public class MainActivity extends AppCompatActivity {
    /**
     * Selects which half of the login flow the register button runs; it becomes true once the
     * server has sent a code.
     */
    Boolean codeRequested = false;
    /**
     * Holds the phone awaiting confirmation; it is static, so every instance of this activity
     * shares it.
     */
    static String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Проверка разрешений
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request, so the rationale check does not change
            // behaviour; request code 1 is matched in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_CONTACTS},1);
            } else { // ранее отказано: спрашиваем снова
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_CONTACTS},1);
            }
        } else { init();} // разрешение получено
    }

    // Результат запроса разрешений
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the permission dialog is interrupted, counts as a
                // refusal and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();// Разрешение получено
                } else {
                    finish(); // Отказ в разрешении
                }
                return;
            }
        }
    }

    // Отображение и действия на главном экране
    void init(){

        // ждём получения token, не останавливая экран: спрашиваем снова через 200 мс
        if ((User.token = FirebaseInstanceId.getInstance().getToken()) == null) {
            // The retry repeats with no limit. User.token is assigned inside the condition, so it
            // holds the token once this check passes.
            new Handler().postDelayed(new Runnable() { public void run() { init(); } }, 200);
            return;
        }

        // Если нет куков пользователь не зарегистрирован
        if(Helper.get_cookie(getApplicationContext(),"user").equals("")) {
            setContentView(R.layout.activity_login);

        } else { // Зарегистрирован

            check_token();
        }
    }

    // Проверка участия пользователя на сервере
    void check_token(){
        // получаем номер пользователя из памяти
        String telstr = Helper.get_cookie(getApplicationContext(),"user");
        if (telstr.equals("")) {
            // Fallback when no cookie is stored: the number comes from the launching intent's
            // "user" extra and is saved as the cookie. It must be a decimal number for the
            // parseLong below.
            telstr = getIntent().getExtras().getString("user");
            Helper.set_cookie(getApplicationContext(), "user", telstr);
        }
        User.tel = Long.parseLong(telstr);

        AQuery aq = new AQuery(this);
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("fn", "check_token");
        builder.appendQueryParameter("phone", User.tel.toString());
        builder.appendQueryParameter("token",User.token);
        // The builder has no scheme or path, so it yields only the encoded query, e.g.
        // "?fn=check_token&phone=...&token=...", which is appended to the host.
        String uri = "https://credibility2.example" + builder.build().toString();

        aq.ajax(uri, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    Integer sc = status.getCode();
                    if (sc == 200) {
                        // A reply of "200" means the number still needs confirming. The flag and
                        // the static phone are set so the next button press goes to the approval
                        // branch; any other value is taken as an active session.
                        if((((JSONObject) (json.getJSONArray("result").get(0))).get("check_token").toString()).equals("200")) {
                            codeRequested = true;
                            phone = User.tel.toString();
                            setContentView(R.layout.activity_login);
                            ((TextView)(findViewById(R.id.textViewAct))).setText("Введите полученый код");
                        } else { // Переходим на основной экран приложения
                            Intent in = new Intent(MainActivity.this,AppActivity.class);
                            in.putExtra("user",User.tel.toString());
                            startActivity(in);
                        }
                    }
                } catch (JSONException e) { e.printStackTrace();
                    Helper.alert(MainActivity.this,e.getMessage()); }
            }});
    }

    // Регистрация
    public void onRegButtonClick(View view) {

        ((Button) findViewById(R.id.reg_button)).setEnabled(false);
        // The same field holds the phone on the first press and the confirmation code on the
        // second, and both pass through Helper.telToUser before use.
        final String tel = Helper.telToUser(((EditText)findViewById(R.id.reg_phone)).getText().toString()).toString();
        AQuery aq = new AQuery(this);

         if(!codeRequested) { // Код ещё не запрошен
             // Проверка длинны номера
             if (tel.length() == 11) {
                 // Kept in the static field because the second step sends this phone again
                 // alongside the code.
                 phone = tel;
                 Uri.Builder builder = new Uri.Builder();
                 builder.appendQueryParameter("fn", "users_add");
                 builder.appendQueryParameter("phone", tel);
                 builder.appendQueryParameter("token",User.token);
                 String uri = "https://credibility2.example" + builder.build().toString();

                 aq.ajax(uri, JSONObject.class, new AjaxCallback<JSONObject>() {
                     public void callback(String url, JSONObject json, AjaxStatus status) {
                         try {
                             Integer sc = status.getCode();
                             if (sc == 200) {
                                 // Only a "200" reply advances the flow. The phone field is
                                 // cleared so the code can be typed into it, and the button is
                                 // re-enabled below in every case.
                                 if((((JSONObject)(json.getJSONArray("result").get(0))).get("users_add").toString()).equals("200")) {
                                     codeRequested = true;
                                     ((TextView) findViewById(R.id.reg_phone)).setText("");
                                     ((TextView)(findViewById(R.id.textViewAct))).setText("Введите полученый код");
                                     Helper.alert(MainActivity.this,"Введите полученый код!");

                                 }
                             }
                         } catch (JSONException e) { e.printStackTrace();
                             Helper.alert(MainActivity.this,e.getMessage()); }
                         ((Button) findViewById(R.id.reg_button)).setEnabled(true);
                     }});

             } else {
                 ((Button) findViewById(R.id.reg_button)).setEnabled(true);
                 // Any length other than 11 characters is rejected before a request is made.
                 Helper.alert(this,"Короткий номер!");
             }

         } else { // Код запрошен, ждём подтверждения

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("fn", "approval_users");
        builder.appendQueryParameter("phone", phone);
        // Here tel carries the entered code, not a phone number.
        builder.appendQueryParameter("code", tel);
        builder.appendQueryParameter("token",User.token);
        String uri = "https://credibility2.example" + builder.build().toString();

         aq.ajax(uri, JSONObject.class, new AjaxCallback<JSONObject>() {
             public void callback(String url, JSONObject json, AjaxStatus status) {
                 try {
                     Integer sc = status.getCode();
                     if (sc == 200) {
                         // The server returns a masked value rather than the code itself; login
                         // succeeds only when that value equals codeMask of what the user typed.
                         if((((JSONObject)(json.getJSONArray("result").get(0))).get("approval_users").toString()).equals(codeMask(tel))) {

                             // Storing the cookie lets init skip the login screen on later
                             // launches and go straight to check_token.
                             Helper.set_cookie(MainActivity.this,"user", phone);// Запись куков
                             Intent in = new Intent(MainActivity.this,AppActivity.class);// Переход на основной экран приложения
                             in.putExtra("user",phone);
                             startActivity(in);
                         }
                     }
                 } catch (JSONException e) { e.printStackTrace();
                     Helper.alert(MainActivity.this,e.getMessage()); }
                 ((Button) findViewById(R.id.reg_button)).setEnabled(true);
             }});
        }
    }

    // Маска подтверждения
    String codeMask(String str){
        // Sums the code divided by 10, 100 and 1000 using integer division; for example, 1234
        // gives 123 + 12 + 1 = 136. The input must parse as a long.
        Long code = Long.parseLong(str);
        Long mask = (code/10) + (code/100) + (code/1000);
        return mask.toString();
    }
}
