/*
 * Static helpers for storing string values in the app's default SharedPreferences, showing short
 * toasts, reducing phone strings to numbers, and building request URLs from a function name plus
 * parameters.
 */
package ru.lanlevo.credibility.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class Helper {
    /**
     * Сохранить в кеш
     */
    public static void set_cookie(Context act, String name, String val){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(name, val);
        // commit() writes synchronously, so a get_cookie call right after sees the value.
        ed.commit();
    }

    /**
     * Получить из кеш
     */
    public static String get_cookie(Context act, String name){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(act);
        // A missing key returns an empty string, so an unset key and a stored "" look the same.
        return sPref.getString(name, "");
    }

    public static void alert(Activity act, String txt){
        Toast.makeText(act, txt, Toast.LENGTH_SHORT).show();
    }

    public static Long telToInt(String tel){
        // Every non-digit is dropped, e.g. "+7 (912) 345-67-89" becomes "79123456789". More than
        // 19 digits makes Long.valueOf throw NumberFormatException.
        tel = tel.replaceAll("\\D","");
        return tel.length() > 0 ? Long.valueOf(tel) : 0;
    }

    public static Long telToUser(String tel){
        Long user = telToInt(tel);

        // Numbers above 80000000000 lose 10000000000, e.g. 89123456789 becomes 79123456789, so
        // both spellings give the same value.
        if(user > 80_000_000_000L)
            user = user - 10000000000L;
        return user;
    }


    //Функция получения адреса по запросу
    public static String get_url(String fn, HashMap<String, String> params){
        Uri.Builder builder = new Uri.Builder();
        // fn comes first, then the map entries in HashMap order, which is unspecified.
        builder.appendQueryParameter("fn", fn);

        for(Map.Entry param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey().toString(), param.getValue().toString());
        }

        // The builder has no scheme or host, so toString yields just "?fn=...&..." after the base
        // address.
        return "https://api.example" + builder.build().toString();
    }
}
