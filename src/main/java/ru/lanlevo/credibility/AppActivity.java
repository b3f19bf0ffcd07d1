/*
 * Shows the signed-in user's phone contacts with their balances, and lets the navigation drawer
 * switch one shared ListView between contacts, the user's own requests, approvals waiting for the
 * user, history and chains. Each server screen follows the same path: a method shows the progress
 * bar and sends an AQuery ajax request built by Helper.get_url with the phone and token from User.
 * On status 200 its callback parses the "result" array into a static list on User, matching each
 * row's number against User.frends or making a frend named by the bare number. It then calls a
 * list*Fill method that puts an adapter backed by that same list into R.id.ListFrends. getContacts
 * must fill User.frends before getBalance's response arrives, so that server rows merge into
 * contact entries; onCreate runs them in that order through credibility_init.
 */
package ru.lanlevo.credibility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanlevo.credibility.library.Helper;
import ru.lanlevo.credibility.library.User;
import ru.lanlevo.credibility.library.User.frend;
import ru.lanlevo.credibility.library.User.query;

/**
 * Single activity behind the drawer; it is its own NavigationView listener, so every drawer click
 * arrives in onNavigationItemSelected.
 */
public class AppActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Backing list of frendAdapter, rebuilt by getBalance as a copy of User.frends and narrowed in
     * place by frendAdapter.filter; being static, it is shared by every instance of this activity.
     */
    public static ArrayList<frend> data;
    /**
     * Only the contacts adapter is kept in a field; the other screens build local adapters, so the
     * search box always filters this adapter even while another screen's adapter is shown in the
     * list.
     */
    frendAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button, and the two strings are
        // its accessibility descriptions for opening and closing.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar indicator match whether the drawer is open right now, which
        // matters after the activity is recreated with the drawer open.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        final EditText et = (EditText) findViewById(R.id.editText);
        // Only afterTextChanged does work; the two other callbacks are required by the TextWatcher
        // interface.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit. filter() relies on adapter, which exists only after
                // listFill() has run; an edit before that leaves the list as it is.
                if (adapter != null) adapter.filter(s.toString());
            }
        });

        // Loads contacts synchronously and then starts the asynchronous balance request, which in
        // turn fills the contact list.
        credibility_init();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_balance) {
            getBalance();
        } else if (id == R.id.nav_approval) {
            approval_go();
        } else if (id == R.id.nav_query) {
            my_query_go();
        } else if (id == R.id.nav_chains) {
            chains_go();
        }else if (id == R.id.nav_history) {
            history_go();
        } else if (id == R.id.nav_feedback) {
            Intent i = new Intent(this, FeedbackActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_info) {
            Intent i = new Intent(this, InfoActivity.class);
            startActivity(i);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Order matters: getContacts clears and rebuilds User.frends before getBalance sends its
     * request, so the callback can find contacts by number instead of adding every row as an
     * unnamed number.
     */
    void credibility_init(){
        getContacts();
        getBalance();
    }

    /**
     * Fetches per-number balances, folds them into User.frends and the two totals on User, updates
     * the title, then rebuilds data and the contacts list; nothing on screen changes until the
     * response arrives.
     */
    void getBalance(){
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        AQuery aq = new AQuery(this);
        final Activity a = this;
        // The double-brace HashMap is an anonymous subclass filled in its initializer;
        // Helper.get_url turns the method name and these pairs into the request URL.
        aq.ajax(Helper.get_url("get_balance",new HashMap<String, String>() {{
                    put("phone" ,User.tel.toString());
                    put("token" ,User.token);
                    put("table" ,"true");
                }}), JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try{
                    // Only status 200 is parsed; any other code skips the update and only hides
                    // the progress bar, leaving the list and totals as they were.
                    Integer sc = status.getCode();
                    if(sc==200){

                        // Totals are reset before summing so a second call does not add onto the
                        // first; for rows with balances -30, 50, 0 and -20 the result is minus -50
                        // and plus 50, since zero is added to the plus side.
                        User.balance_minus = 0;
                        User.balance_plus = 0;

                        JSONArray arr = json.getJSONArray("result");
                        for (Integer i=0;i<arr.length();i++){
                            JSONObject row  = (JSONObject)arr.get(i);
                            // The number is parsed into a Long so that equals matches it against
                            // frend.tel, which is also a Long; comparing with == would compare
                            // object identity.
                            Long currUser = Long.parseLong(row.get("tel").toString());
                            Integer finbook_val = Integer.parseInt(row.get("balance").toString());
                            if(finbook_val<0){
                                User.balance_minus+=finbook_val;
                            }else{
                                User.balance_plus+=finbook_val;

                            }

                            // Linear search that stops at the first match, so if two contacts
                            // share a number only the first in name order receives the balance.
                            frend frend = null;
                            for (frend ii : User.frends) {
                                if(ii.tel.equals(currUser)){
                                    frend = ii;
                                    break;
                                }
                            }
                            if(frend!=null)
                                frend.balance=finbook_val;
                            else {
                                frend Frend = new frend();
                                Frend.name = currUser.toString();
                                Frend.tel = currUser;
                                Frend.balance = finbook_val;
                                User.frends.add(Frend);
                            }
                        }

                        // The title is refreshed once per successful response, after the totals
                        // have been recomputed.
                        a.setTitle(User.get_title());

                        // data is a separate list holding the same frend objects, so filter can
                        // clear and refill it without emptying User.frends, which it reads as the
                        // source.
                        data = new ArrayList<frend>();
                        for (frend p : User.frends) {
                            data.add(p);
                        }

                        // A new frendAdapter over the new data replaces whatever screen was shown
                        // and resets any earlier search filtering.
                        listFill();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Helper.alert(a,e.getMessage());
                }
                // Runs after both the success and the JSON-error paths, so the progress bar is
                // hidden whenever the callback returns normally.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Reads the phone contacts in display-name order into User.frends, one frend per kept number.
     * User.frends is cleared first, so a recreated activity does not list a contact twice.
     */
    public void getContacts(){
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
        String PHOTO_THUMBNAIL_URI = ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;
        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        // DATA1 of the Phone kind holds the phone number text.
        String NUMBER = ContactsContract.CommonDataKinds.Phone.DATA1;
        ContentResolver contentResolver = getContentResolver();
        User.frends.clear();
        EditText et = (EditText) findViewById(R.id.editText);
        // Debug log of the search box text at load time.
        Log.d("MYLOG", "te="+et.getText().toString());

        // A null projection returns all columns, and sorting by display name in ascending order
        // gives User.frends, and so the list, alphabetical order.
        Cursor cursor = contentResolver.query(CONTENT_URI, null,null,null, DISPLAY_NAME+" ASC");
        // With no contacts the loop is skipped, leaving User.frends empty.
        if (cursor.getCount() > 0){
            while (cursor.moveToNext()){
                // HAS_PHONE_NUMBER is read as a string and parsed; contacts with 0 are skipped
                // without querying the phone table.
                int hasPhoneNumber = Integer.parseInt(cursor.getString(
                        cursor.getColumnIndex( HAS_PHONE_NUMBER )));
                if ( hasPhoneNumber > 0 ){
                    // nums only removes repeats within one contact, so the same number stored
                    // under two contacts yields two frends.
                    ArrayList<Long> nums = new ArrayList<Long>();

                    String contact_id = cursor.getString(cursor.getColumnIndex( _ID ));
                    // One query per contact fetches its phone rows, selected by contact id through
                    // a bound argument.
                    Cursor phoneCursor = contentResolver.query(
                            PhoneCONTENT_URI,null, Phone_CONTACT_ID+" = ?",new String[]{contact_id},null);
                    while (phoneCursor.moveToNext()) {
                        // Helper.telToUser converts the stored number text into the Long form that
                        // is compared against server numbers.
                        Long phoneNumber = Helper.telToUser(phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER)));
                        // Numbers not above this bound are skipped; the l suffix makes the literal
                        // a long, since it is beyond int range.
                        if(phoneNumber>70000000000l){
                            if (!nums.contains(phoneNumber)) {
                                nums.add(phoneNumber);
                                // Each kept number becomes its own frend that carries the
                                // contact's display name; balance starts at 0 until getBalance
                                // merges the server value.
                                frend Frend = new frend();
                                Frend.name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                                Frend.tel = phoneNumber;
                                Frend.balance = 0;

                                // The thumbnail URI is only parsed when present and non-empty;
                                // otherwise photo keeps the default of a new frend.
                                String photo = cursor.getString(cursor.getColumnIndex(PHOTO_THUMBNAIL_URI));
                                if(photo!=null && !photo.isEmpty())
                                    Frend.photo = Uri.parse(photo);
                                User.frends.add(Frend);
                            }
                        }
                    }
                    // Each phone cursor is closed inside the loop, so only one is open at a time.
                    phoneCursor.close();
                }
            }
        }
        cursor.close();
    }

    /**
     * Shows data through a new frendAdapter and keeps that adapter in the field, so the search box
     * filters this list.
     */
    void listFill(){
        ListView listView = (ListView) findViewById(R.id.ListFrends);
        adapter = new frendAdapter(this);
        listView.setAdapter(adapter);
        final Activity a = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // go to MotionActivity
                Intent i = new Intent(a, MotionActivity.class);
                // Only the row position goes to MotionActivity; it is the row's index in data as
                // currently filtered.
                i.putExtra("frend_number", position);
                startActivity(i);
            }
        });
    }

    /**
     * Loads the requests the user sent, keyed by the receiving number, into User.my_querys and
     * shows them with listQueryFill.
     */
    void my_query_go(){
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // The list is replaced before the request, so the adapter built later sees only this
        // response's rows.
        User.my_querys = new ArrayList<User.query>();
        AQuery aq = new AQuery(this);
        final Activity a = this;

        aq.ajax(Helper.get_url("my_query",new HashMap<String, String>() {{
            put("phone" ,User.tel.toString());
            put("token" ,User.token);
            put("table" ,"true");
        }}), JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try{
                    Integer sc = status.getCode();
                    if(sc==200){
                        // Server dates have the form yyyy-MM-dd HH:mm:ss; a row with another form
                        // throws ParseException inside the per-row try.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        JSONArray arr = json.getJSONArray("result");
                        for (Integer i=0;i<arr.length();i++){
                            JSONObject row  = (JSONObject)arr.get(i);
                            // motion_in holds the other party's number, used to find a contact for
                            // name and photo.
                            Long motion_in = Long.parseLong(row.get("motion_in").toString());
                            frend frend = null;
                            for (frend ii : User.frends) {
                                Log.d("credibility", ii.tel.toString() +" "+ motion_in.toString());
                                if(ii.tel.equals(motion_in)){
                                    frend = ii;
                                    break;
                                }
                            }
                            // A matched contact is shared, so its name, photo and current balance
                            // show in the row.
                            if(frend!=null){
                                // Each row has its own try, so a row with a bad number or date
                                // shows an alert and is skipped while the remaining rows are still
                                // read.
                                try {
                                    User.query q = new User.query();
                                    q.frend = frend;
                                    q.motion_id = Integer.parseInt(row.get("motion_id").toString());
                                    q.motion_value = Integer.parseInt(row.get("motion_value").toString());
                                    q.comment = row.get("comment_out").toString();
                                    q.motion_date = format.parse(row.get("motion_date").toString());
                                    User.my_querys.add(q);
                                }catch (Exception e){
                                    Helper.alert(a, e.getMessage());
                                }
                            }else {

                                // An unknown number gets a placeholder frend named by its digits;
                                // unlike in getBalance it is not added to User.frends.
                                try {
                                    frend Frend = new frend();
                                    Frend.name = motion_in.toString();
                                    Frend.tel = motion_in;
                                    Frend.balance = 0;

                                    User.query q = new User.query();
                                    q.frend = Frend;
                                    q.motion_id = Integer.parseInt(row.get("motion_id").toString());
                                    q.motion_value = Integer.parseInt(row.get("motion_value").toString());
                                    q.comment = row.get("comment_out").toString();
                                    q.motion_date = format.parse(row.get("motion_date").toString());

                                    User.my_querys.add(q);
                                }catch (Exception e){
                                    Helper.alert(a, e.getMessage());
                                }
                            }
                        }
                        // The list is rebuilt only on status 200; on another code the previous
                        // screen's adapter stays in place.
                        listQueryFill();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Helper.alert(a,e.getMessage());
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows User.my_querys; a tap opens a dialog whose negative button asks the server to cancel
     * the request.
     */
    void listQueryFill(){
        ListView listView = (ListView) findViewById(R.id.ListFrends);
        myQueryAdapter adapter = new myQueryAdapter(this);
        listView.setAdapter(adapter);
        final Activity a = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View myView, int position, long id) {
                // The adapter is backed by User.my_querys itself, so the clicked position indexes
                // that list directly.
                query q = User.my_querys.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(a);

                // The title shows the request date to the minute, and the message shows the
                // request comment.
                builder.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(q.motion_date))
                        .setMessage(q.comment)
                        .setIcon(R.mipmap.ic_launcher)
                        .setNegativeButton("Удалить",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AQuery aq = new AQuery(a);
                                        // The cancel request identifies the request by its
                                        // motion_id sent as mid.
                                        aq.ajax(Helper.get_url("motion_cancel",new HashMap<String, String>() {{
                                            put("phone" ,User.tel.toString());
                                            put("token" ,User.token);
                                            put("mid" ,q.motion_id.toString());
                                        }}), JSONObject.class, new AjaxCallback<JSONObject>(){
                                            @Override
                                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                                try{
                                                    Integer sc = status.getCode();
                                                    if(sc==200){
                                                        JSONArray arr = json.getJSONArray("result");
                                                        // Only the first result object is read, and its
                                                        // motion_cancel value is compared case-insensitively
                                                        // with "true"; any other value shows the retry
                                                        // message.
                                                        String res = ((JSONObject)arr.get(0)).get("motion_cancel").toString();
                                                        if(res.toLowerCase().equals("true")){
                                                            Helper.alert(a,"Заявка отменена!");
                                                            // Removing from User.my_querys also removes the row
                                                            // from the adapter, which holds the same list, and
                                                            // invalidateViews redraws the visible rows.
                                                            User.my_querys.remove(q);
                                                            ListView listView = (ListView) findViewById(R.id.ListFrends);
                                                            listView.invalidateViews();
                                                        }else{
                                                            Helper.alert(a,"Что то пошло не так! Попробуйте ещё раз!");
                                                        }
                                                    }
                                                }catch (JSONException e){
                                                    e.printStackTrace();
                                                    Helper.alert(a,e.getMessage());
                                                }
                                                // The dialog is closed only when the response
                                                // arrives, after success, failure or a JSON error.
                                                dialog.cancel();
                                            }
                                        });
                                    }
                                })
                        .setPositiveButton("ОК",
                                new DialogInterface.OnClickListener() {
                                    // OK only closes the dialog and changes nothing.
                                    public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
                                });

                // Делаем диалог объектом
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Loads requests sent to the user that wait for an answer into User.approvals, keyed by the
     * sending number, and shows them with listApprovalFill.
     */
    void approval_go(){
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // The list is replaced before the request, as in my_query_go.
        User.approvals = new ArrayList<User.query>();
        AQuery aq = new AQuery(this);
        final Activity a = this;

        aq.ajax(Helper.get_url("get_approval",new HashMap<String, String>() {{
            put("phone" ,User.tel.toString());
            put("token" ,User.token);
            put("table" ,"true");
        }}), JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try{
                    Integer sc = status.getCode();
                    if(sc==200){
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        JSONArray arr = json.getJSONArray("result");
                        for (Integer i=0;i<arr.length();i++){
                            JSONObject row  = (JSONObject)arr.get(i);
                            // motion_out holds the sender's number, the counterpart for approvals.
                            Long motion_out = Long.parseLong(row.get("motion_out").toString());
                            frend frend = null;
                            for (frend ii : User.frends) {
                                if(ii.tel.equals(motion_out)){
                                    frend = ii;
                                    break;
                                }
                            }
                            // A matched contact is reused; otherwise a placeholder named by the
                            // number is built, and each row has its own try so one bad row does
                            // not stop the rest.
                            if(frend!=null){
                                try {
                                    User.query q = new User.query();
                                    q.frend = frend;
                                    q.motion_id = Integer.parseInt(row.get("motion_id").toString());
                                    q.motion_value = Integer.parseInt(row.get("motion_value").toString());
                                    q.comment = row.get("comment_out").toString();
                                    q.motion_date = format.parse(row.get("motion_date").toString());
                                    User.approvals.add(q);
                                }catch (Exception e){
                                    Helper.alert(a, e.getMessage());
                                }
                            }else {

                                try {
                                    frend Frend = new frend();
                                    Frend.name = motion_out.toString();
                                    Frend.tel = motion_out;
                                    Frend.balance = 0;

                                    User.query q = new User.query();
                                    q.frend = Frend;
                                    q.motion_id = Integer.parseInt(row.get("motion_id").toString());
                                    q.motion_value = Integer.parseInt(row.get("motion_value").toString());
                                    q.comment = row.get("comment_out").toString();
                                    q.motion_date = format.parse(row.get("motion_date").toString());

                                    User.approvals.add(q);
                                }catch (Exception e){
                                    Helper.alert(a, e.getMessage());
                                }
                            }
                        }
                        // Called only on status 200; otherwise the list keeps its previous
                        // adapter.
                        listApprovalFill();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Helper.alert(a,e.getMessage());
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows User.approvals; a tap opens a dialog to decline, postpone or confirm the request.
     */
    void listApprovalFill(){
        ListView listView = (ListView) findViewById(R.id.ListFrends);
        approvalAdapter adapter = new approvalAdapter(this);
        listView.setAdapter(adapter);
        final Activity a = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View myView, int position, long id) {
                // Position indexes User.approvals directly because the adapter holds that same
                // list.
                query q = User.approvals.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                builder.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(q.motion_date))
                        .setMessage(q.comment)
                        .setIcon(R.mipmap.ic_launcher)
                        .setNegativeButton("Откланить",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining sends confirm=false; the dialog closes at once
                                        // without waiting for the response.
                                        approval(q.motion_id, false,q);
                                        dialog.cancel();
                                    }
                                })
                        .setNeutralButton("Отложить",
                                new DialogInterface.OnClickListener() {
                                    // Postponing only closes the dialog, so the request stays in
                                    // the list.
                                    public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
                                })
                        .setPositiveButton("Подтвердить",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Confirming sends confirm=true; the row is removed later,
                                        // in approval's callback, only if the server reports
                                        // success.
                                        approval(q.motion_id, true,q);
                                        dialog.cancel();
                                    }

                                });
                // Делаем диалог объектом
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Sends the answer for one request and, on success, drops q from User.approvals so the row
     * disappears.
     */
    void approval(final Integer mid, final Boolean answ, final query q){
        AQuery aq = new AQuery(this);
        final Activity a = this;
        aq.ajax(Helper.get_url("approval",new HashMap<String, String>() {{
            put("phone" ,User.tel.toString());
            put("token" ,User.token);
            // Boolean.toString sends the answer as "true" or "false".
            put("mid" ,mid.toString());put("confirm" ,answ.toString());}}), JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try{
                    Integer sc = status.getCode();
                    if(sc==200){
                        JSONArray arr = json.getJSONArray("result");

                        // The first result's approval value is parsed as an integer; only a value
                        // above 0 counts as success.
                        Integer res = Integer.parseInt(((JSONObject)arr.get(0)).get("approval").toString());
                        // With 0 or less nothing is shown and the request stays in the list.
                        if(res>0){
                            if(answ){
                                Helper.alert(a,"Предложение принято");
                            }else {
                                Helper.alert(a,"Предложение отклонено");
                            }
                            // The removed object is the one shown in the dialog, so the row that
                            // was tapped is the one that goes.
                            User.approvals.remove(q);
                            ListView listView = (ListView) findViewById(R.id.ListFrends);
                            listView.invalidateViews();
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Helper.alert(a,e.getMessage());
                }
            }
        });
    }

    /**
     * Loads completed movements into User.historys, each wrapping a query plus initiator, user
     * comment, status date and blockchain_val, and shows them with listHistoryFill.
     */
    void history_go(){
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        User.historys = new ArrayList<User.history>();
        AQuery aq = new AQuery(this);
        final Activity a = this;
        aq.ajax(Helper.get_url("get_history",new HashMap<String, String>() {{
            put("phone" ,User.tel.toString());
            put("token" ,User.token);
            put("table" ,"true");
        }}), JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try{
                    Integer sc = status.getCode();
                    if(sc==200){
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        JSONArray arr = json.getJSONArray("result");
                        for (Integer i=0;i<arr.length();i++){
                            JSONObject row  = (JSONObject)arr.get(i);
                            // The frend key holds the counterpart's number.
                            Long hf = Long.parseLong(row.get("frend").toString());
                            frend frend = null;
                            for (frend ii : User.frends) {
                                if(ii.tel.equals(hf)){
                                    frend = ii;
                                    break;
                                }
                            }
                            if(frend!=null){
                                try {
                                    User.history h = new User.history();
                                    query q = new query();
                                    q.frend = frend;
                                    // A JSON null comes back from get as JSONObject.NULL, whose
                                    // toString is "null", so an empty motion_chains becomes 0
                                    // instead of failing Integer.parseInt.
                                    q.motion_id = "null".equals(row.get("motion_chains").toString())?0: Integer.parseInt(row.get("motion_chains").toString());
                                    // The amount comes from value and the counterpart's comment
                                    // from comment_frend, unlike the request screens' motion_value
                                    // and comment_out.
                                    q.motion_value = Integer.parseInt(row.get("value").toString());
                                    q.comment = row.get("comment_frend").toString();
                                    q.motion_date = format.parse(row.get("motion_date").toString());
                                    h.query = q;
                                    // initiator is stored as the number of the side that started
                                    // the movement.
                                    h.initiator = Long.parseLong(row.get("initiator").toString());
                                    h.comment = row.get("comment_user").toString();
                                    // A second timestamp, motion_date_status, is parsed with the
                                    // same format; a bad one drops the whole row through the
                                    // per-row catch.
                                    h.motion_date_status = format.parse(row.get("motion_date_status").toString());
                                    // blockchain_val is kept as plain text.
                                    h.blockchain_val = row.get("blockchain_val").toString();
                                    User.historys.add(h);
                                }catch (Exception e){
                                    Helper.alert(a, e.getMessage());
                                }
                            }else {
                                // Unknown counterparts get a placeholder frend named by the number
                                // and are not added to User.frends.
                                try {
                                    User.history h = new User.history();
                                    frend Frend = new frend();
                                    Frend.name = hf.toString();
                                    Frend.tel = hf;
                                    Frend.balance = 0;

                                    query q = new query();
                                    q.frend = Frend;
                                    q.motion_id = "null".equals(row.get("motion_chains").toString())?0: Integer.parseInt(row.get("motion_chains").toString());
                                    q.motion_value = Integer.parseInt(row.get("value").toString());
                                    q.comment = row.get("comment_frend").toString();
                                    q.motion_date = format.parse(row.get("motion_date").toString());
                                    h.query = q;
                                    h.initiator = Long.parseLong(row.get("initiator").toString());
                                    h.comment = row.get("comment_user").toString();
                                    h.motion_date_status = format.parse(row.get("motion_date_status").toString());
                                    h.blockchain_val = row.get("blockchain_val").toString();
                                    User.historys.add(h);
                                }catch (Exception e){
                                    Helper.alert(a, e.getMessage());
                                }
                            }
                        }
                        // Runs only on status 200, after all rows are read.
                        listHistoryFill();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Helper.alert(a,e.getMessage());
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows User.historys; a tap shows the date and the user's own comment.
     */
    void listHistoryFill(){
        ListView listView = (ListView) findViewById(R.id.ListFrends);
        historyAdapter adapter = new historyAdapter(this);
        listView.setAdapter(adapter);
        final Activity a = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View myView, int position, long id) {
                User.history h = User.historys.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                // The title uses the movement date to the minute; a JSON null comment arrives as
                // the text "null" and is shown as an empty message.
                builder.setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(h.query.motion_date))
                        .setMessage(h.comment.equals("null") ? "" : h.comment)
                        .setIcon(R.mipmap.ic_launcher)
                        .setNegativeButton("ОК",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
                                });

                // Делаем диалог объектом
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Loads chains into User.chains, each with an outgoing and an incoming frend plus value and
     * date, and shows them with listChainsFill.
     */
    void chains_go(){
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        User.chains = new ArrayList<User.chain>();
        AQuery aq = new AQuery(this);
        final Activity a = this;
        aq.ajax(Helper.get_url("get_my_chains",new HashMap<String, String>() {{
            put("phone" ,User.tel.toString());
            put("token" ,User.token);
            put("table" ,"true");
        }}), JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try{
                    Integer sc = status.getCode();
                    if(sc==200){
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        JSONArray arr = json.getJSONArray("result");
                        for (Integer i=0;i<arr.length();i++){
                            JSONObject row  = (JSONObject)arr.get(i);
                            Long cout = Long.parseLong(row.get("motion_out").toString());
                            Long cin = Long.parseLong(row.get("motion_in").toString());
                            // cf is the counterpart's number: if the user is the sender it becomes
                            // the receiver, if the user is the receiver it becomes the sender; if
                            // the user is on both sides the second test wins and cf is cout, and
                            // if on neither it stays 0.
                            Long cf = 0l;
                            // Example: with User.tel X, cout X and cin Y, the first test sets cf
                            // to Y and the second does not match, so cf is Y.
                            if(User.tel.equals(cout))
                                cf = cin;
                            if(User.tel.equals(cin))
                                cf = cout;
                            frend frend = null;
                            for (frend ii : User.frends) {
                                if(ii.tel.equals(cf)){
                                    frend = ii;
                                    break;
                                }
                            }
                            // Each side is named by its number unless it is the contact found.
                            try {
                                User.chain c = new User.chain();
                                c.frend_out = new frend();
                                c.frend_out.name = cout.toString();
                                c.frend_out.tel = cout;
                                c.frend_in = new frend();
                                c.frend_in.name = cin.toString();
                                c.frend_in.tel = cin;
                                // The contact found replaces the side whose number equals cf; the
                                // user's own side keeps the bare-number frend.
                                if(frend!=null){
                                    if(cout.equals(cf)) c.frend_out = frend; else c.frend_in = frend;
                                }
                                // val and motion_date are read inside the per-row try, so a bad
                                // value skips only this chain.
                                c.val = Integer.parseInt(row.get("val").toString());
                                c.motion_date = format.parse(row.get("motion_date").toString());
                                User.chains.add(c);
                            }catch (Exception e){
                                Helper.alert(a, e.getMessage());
                            }
                        }
                        // Runs only on status 200.
                        listChainsFill();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Helper.alert(a,e.getMessage());
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows User.chains; a tap shows the date and the direction of the chain with its value.
     */
    void listChainsFill(){

        ListView listView = (ListView) findViewById(R.id.ListFrends);
        chainsAdapter adapter = new chainsAdapter(this);
        listView.setAdapter(adapter);
        final Activity a = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View myView, int position, long id) {
                User.chain c = User.chains.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                // The title uses Date.toString, which prints in the default Date format rather
                // than the yyyy-MM-dd HH:mm used by the other dialogs.
                builder.setTitle(c.motion_date.toString())
                        .setMessage(c.frend_out.name + " → " + c.frend_in.name + ": " + c.val)
                        .setIcon(R.mipmap.ic_launcher)
                        .setNegativeButton("ОК",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
                                });

                // Делаем диалог объектом
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /**
     * Adapter over the static data list; filter rewrites that list in place, so data must be the
     * same list the adapter was built with.
     */
    private class frendAdapter extends ArrayAdapter<frend> {

        public frendAdapter(Context context) {
            // data is passed by reference; listFill only builds this adapter after getBalance has
            // assigned data, so it is not null here.
            super(context, R.layout.frend_line, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            frend p = getItem(position);
            // используем созданные, но не используемые view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.frend_line, null);
            }

            // заполняем View данными
            ((ImageView) convertView.findViewById(R.id.frend_photo)).setImageURI(p.photo);
            ((TextView) convertView.findViewById(R.id.frend_name)).setText(p.name);
            ((TextView) convertView.findViewById(R.id.frend_phone)).setText(p.tel.toString());

            TextView tv = ((TextView) convertView.findViewById(R.id.frend_summ));
            tv.setText(p.balance.toString());

            // Colour by sign: 0 black, above 0 green, below 0 red; for example a balance of -15
            // shows in red.
            tv.setTextColor((p.balance==0)? Color.BLACK : (p.balance>0)? Color.GREEN : Color.RED );

            return convertView;
        }

        /**
         * Keeps the frends whose name contains the search text, ignoring case; an empty search
         * matches every name and restores the full list, and because numbers added by getBalance
         * are named by their digits, typing digits finds them.
         */
        public void filter(String search){
            data.clear();
            for (frend p : User.frends) {
                if(p.name.toLowerCase().contains(search.toLowerCase()))
                    data.add(p);
            }
            // Tells the ListView that data changed so it redraws with the filtered rows.
            notifyDataSetChanged();
        }
    }

    /**
     * Rows for User.my_querys: the counterpart's photo, name and number plus the request value.
     */
    private class myQueryAdapter extends ArrayAdapter<query> {

        public myQueryAdapter(Context context) {
            // The adapter holds User.my_querys itself, so removals made in listQueryFill show
            // after the views are redrawn.
            super(context, R.layout.my_query_line, User.my_querys);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            query q = getItem(position);
            // используем созданные, но не используемые view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.my_query_line, null);
            }

            // заполняем View данными
            ((ImageView) convertView.findViewById(R.id.imageView2)).setImageURI(q.frend.photo);
            ((TextView) convertView.findViewById(R.id.my_query_name)).setText(q.frend.name);
            ((TextView) convertView.findViewById(R.id.my_query_phone)).setText(q.frend.tel.toString());
            ((TextView) convertView.findViewById(R.id.my_query_summ)).setText(q.motion_value.toString());
            return convertView;
        }
    }

    /**
     * Rows for User.approvals, in the same shape as the request rows but with the approval_line
     * layout and its ids.
     */
    private class approvalAdapter extends ArrayAdapter<query> {

        public approvalAdapter(Context context) {
            // Backed by User.approvals itself, which approval() removes from after a successful
            // answer.
            super(context, R.layout.approval_line, User.approvals);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            query q = getItem(position);
            // используем созданные, но не используемые view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.approval_line, null);
            }

            // заполняем View данными
            ((ImageView) convertView.findViewById(R.id.approval_photo)).setImageURI(q.frend.photo);
            ((TextView) convertView.findViewById(R.id.approval_name)).setText(q.frend.name);
            ((TextView) convertView.findViewById(R.id.approval_phone)).setText(q.frend.tel.toString());
            ((TextView) convertView.findViewById(R.id.approval_summ)).setText(q.motion_value.toString());
            return convertView;
        }
    }

    /**
     * Rows for User.historys showing the counterpart and amount from the wrapped query.
     */
    private class historyAdapter extends ArrayAdapter<User.history>{

        public historyAdapter(Context context) {
            // getView inflates its own layout, so history_line given here is not the layout the
            // rows are drawn with.
            super(context, R.layout.history_line, User.historys);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User.history h = getItem(position);

            // используем созданные, но не используемые view
            if (convertView == null) {
                // History rows use the my_query_line layout and fill that layout's ids.
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.my_query_line, null);
            }

            ((ImageView) convertView.findViewById(R.id.imageView2)).setImageURI(h.query.frend.photo);
            ((TextView) convertView.findViewById(R.id.my_query_name)).setText(h.query.frend.name);
            ((TextView) convertView.findViewById(R.id.my_query_phone)).setText(h.query.frend.tel.toString());
            ((TextView) convertView.findViewById(R.id.my_query_summ)).setText(h.query.motion_value.toString());

            return convertView;
        }
    }

    /**
     * Rows for User.chains, showing both sides' photos, names and numbers, the value and the date.
     */
    private class chainsAdapter extends ArrayAdapter<User.chain> {

        public chainsAdapter(Context context) {
            // Backed by User.chains itself, which chains_go replaces with a new list before each
            // request.
            super(context, R.layout.chains_line, User.chains);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User.chain c = getItem(position);
            // используем созданные, но не используемые view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.chains_line, null);
            }

            // заполняем View данными
            ((ImageView) convertView.findViewById(R.id.chains_out_photo)).setImageURI(c.frend_out.photo);
            ((ImageView) convertView.findViewById(R.id.chains_in_photo)).setImageURI(c.frend_in.photo);

            ((TextView) convertView.findViewById(R.id.chains_out_name)).setText(c.frend_out.name);
            ((TextView) convertView.findViewById(R.id.chains_in_name)).setText(c.frend_in.name);

            ((TextView) convertView.findViewById(R.id.chains_out_phone)).setText(c.frend_out.tel.toString());
            ((TextView) convertView.findViewById(R.id.chains_in_phone)).setText(c.frend_in.tel.toString());

            ((TextView) convertView.findViewById(R.id.chains_summ)).setText(c.val.toString());
            ((TextView) convertView.findViewById(R.id.chains_date)).setText(c.motion_date.toString());

            // The date column uses Date.toString, the same text as the chain dialog's title.
            return convertView;
        }
    }

}
