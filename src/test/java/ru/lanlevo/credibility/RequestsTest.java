package ru.lanlevo.credibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

/** My pending requests, and the approvals others ask of me. */
public class RequestsTest extends JobTestBase {
    @Test
    public void deletesMyRequest() throws Exception {
        contacts.add("Анна", null, ANNA);
        String me = newPhone(), stranger = newPhone();
        offer(me, ANNA, 30, "за обед");
        offer(me, stranger, 15, "такси");
        AppActivity app = openApp(me);
        select(app, R.id.nav_query);
        // my_query returns both offers in the order they were made, so Anna's comes first.
        assertEquals(2, list(app).getCount());
        assertEquals("Анна", text(row(app, 0), R.id.my_query_name));
        assertEquals(stranger, text(row(app, 1), R.id.my_query_name));

        AlertDialog dialog = tap(app, 0);
        assertEquals("за обед", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels the request: motion_cancel marks it cancelled, and my_query
        // no longer returns it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The list is reloaded after the cancel and drops from 2 rows to 1.
        waitFor(() -> list(app).getCount() == 1);
        assertEquals(stranger, text(row(app, 0), R.id.my_query_name));
        JSONArray left = call("my_query", "phone", me, "token", "").getJSONArray("result");
        assertEquals(1, left.length());
        assertEquals(Long.parseLong(stranger), left.getJSONObject(0).getLong("motion_in"));
    }

    @Test
    public void confirmsDeclinesOrPostpones() throws Exception {
        contacts.add("Иван", null, IVAN);
        String me = newPhone(), stranger = newPhone();
        offer(IVAN, me, 40, "верну в пятницу");
        offer(stranger, me, 10, "");
        AppActivity app = openApp(me);
        select(app, R.id.nav_approval);
        assertEquals(2, list(app).getCount());
        assertEquals("Иван", text(row(app, 0), R.id.approval_name));

        AlertDialog dialog = tap(app, 0);
        // The neutral button only closes the dialog, and both motions stay pending.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(2, list(app).getCount());

        // Confirms Ivan's 40, which then leaves the approvals list.
        tap(app, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list(app).getCount() == 1);
        // Declines the stranger's 10, the only row left.
        tap(app, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list(app).getCount() == 0);

        assertEquals(0, call("get_approval", "phone", me, "token", "").getJSONArray("result").length());
        JSONArray balance = call("get_balance", "phone", me, "token", "").getJSONArray("result");
        assertEquals(1, balance.length());
        assertEquals(Long.parseLong(IVAN), balance.getJSONObject(0).getLong("tel"));
        // For me as receiver, get_balance keys the confirmed motion by its sender and negates it,
        // so Ivan shows -40; the declined 10 is not counted.
        assertEquals(-40, balance.getJSONObject(0).getInt("balance"));
        // The postponed dialog stays closed after the later taps.
        assertFalse(dialog.isShowing());
    }
}
