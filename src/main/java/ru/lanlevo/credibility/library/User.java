/*
 * Holds the current user's state in static fields shared across the app: device token, phone, two
 * balances, and lists of friends, requests, approvals, history and chains. The nested classes are
 * plain records that these lists hold, and they point at each other: a query wraps a frend, and a
 * history wraps a query. get_title turns the two balances into a display title, and get_frend
 * looks up a friend in frends by phone number.
 */
package ru.lanlevo.credibility.library;

import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;

public class User {
    /**
     * Read once, when the class is first loaded, and never refreshed afterwards.
     */
    public static String token = FirebaseInstanceId.getInstance().getToken();            //токен устройства

    /**
     * Null until assigned elsewhere.
     */
    public static Long tel;                                                     //телефон пользователя
    public static Integer balance_minus = 0;
    public static Integer balance_plus = 0;

    public static class frend{                                                  //структура друга
        public Long tel;
        public String name;
        public Integer balance;
        public Uri photo;
    }
    public static class query{                                                  //структура заявки
        public frend frend;
        public Integer motion_id;
        public Integer motion_value;
        public String comment;
        public Date motion_date;
    }
    public static class history{                                                //история
        public query query;
        public Long initiator;
        public String blockchain_val;
        public Date motion_date_status;
        public String comment;

    }
    public static class chain{                                                  //цепочки
        public frend frend_out;
        public frend frend_in;
        public Integer val;
        public Date motion_date;
    }

    public static ArrayList<frend> frends = new ArrayList<frend>();             //Друзья пользователя
    public static ArrayList<query> my_querys = new ArrayList<query>();          //Мои заявки в долг
    public static ArrayList<query> approvals = new ArrayList<query>();          //Заявки на согласование
    public static ArrayList<history> historys = new ArrayList<history>();       //История заявок
    public static ArrayList<chain> chains = new ArrayList<chain>();            //Журнал цепочек

    //получить заголовок пользователя
    public static String get_title(){
        String str = "";

        // Both balances zero give the fixed title. If only one is zero, the other is shown. With
        // plus 5 and minus 3 the title is "8 = 5 3".
        if(balance_minus == 0 && balance_plus == 0){
            str = "Кредит доверия";
        }
        else if(balance_minus == 0){
            str = balance_plus.toString();
        }
        else if(balance_plus == 0){
            str = balance_minus.toString();
        }else{
            // The parentheses make the sum numeric before string concatenation; without them 5 and
            // 3 would join as "53".
            str = (balance_plus + balance_minus) + " = " + balance_plus + " " + balance_minus;
        }

        return str;
    }

    //получить друга по номеру телефона
    public static frend get_frend(Long tel){
        // With no match, a new frend with all-null fields is returned rather than null. With
        // duplicate numbers, the first match wins.
        frend f = new frend();
        for(frend ii : frends){
            // equals compares the boxed Long values; a stored friend with a null tel would throw
            // NullPointerException here.
            if(ii.tel.equals(tel)){
                f = ii;
                break;
            }
        }

        return f;
    }
}
