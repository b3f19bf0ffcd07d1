/*
 * Checks AppActivity's friends screen end to end. The @Before here adds phone contacts on top of
 * JobTestBase's setup. Each test seeds motions on the in-memory server through offer and
 * confirmed, and openApp registers a number and waits for the first list load. Assertions then
 * read rows through the list adapter, the title, toasts and the next started activity, and some
 * query the server directly to see what the app sent.
 */
package ru.lanlevo.credibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The friends with their balances, the search, an offer of a sum, back. */
public class FriendsTest extends JobTestBase {
    /**
     * Boris's contact number in the app's one form, to which "+7 912 000 11 22" reduces.
     */
    static final String BORIS = "79120001122";

    @Before
    public void addContacts() {
        // Ivan's "8 912 444 55 66" and both of Anna's spellings reduce to IVAN and ANNA, so Anna's
        // contact must give one row, not two; the contact with no phone gives no row at all.
        contacts.add("Иван", null, "8 912 444 55 66");
        contacts.add("Анна", null, "+7 (912) 111-22-33", "8 912 111 22 33");
        contacts.add("Борис", null, "+7 912 000 11 22");
        contacts.add("Без номера", null);
    }

    @Test
    public void listsFriendsWithBalances() throws Exception {
        String me = newPhone(), stranger = newPhone();
        confirmed(me, ANNA, 100, "");
        confirmed(IVAN, me, 50, "");
        confirmed(me, stranger, 20, "");
        offer(me, BORIS, 7, "");
        AppActivity app = openApp(me);

        // Only confirmed motions count: +100 to Anna, +20 to the stranger and -50 from Ivan, while
        // the pending 7 to Boris is left out, so plus is 120, minus is -50 and the title reads 70
        // = 120 -50.
        assertEquals("70 = 120 -50", app.getTitle().toString());
        assertEquals(4, list(app).getCount());
        // Contacts come in name order with their balances, Boris at 0 since he has only a pending
        // offer, then the number that is not a contact, shown as its own name.
        String[][] rows = {{"Анна", ANNA, "100"}, {"Борис", BORIS, "0"}, {"Иван", IVAN, "-50"}, {stranger, stranger, "20"}};
        // Positive sums are green, zero is black and negative sums are red.
        int[] colours = {Color.GREEN, Color.BLACK, Color.RED, Color.GREEN};
        for (int i = 0; i < rows.length; i++) {
            View row = row(app, i);
            assertEquals(rows[i][0], text(row, R.id.frend_name));
            assertEquals(rows[i][1], text(row, R.id.frend_phone));
            assertEquals(rows[i][2], text(row, R.id.frend_summ));
            assertEquals(colours[i], ((TextView) row.findViewById(R.id.frend_summ)).getCurrentTextColor());
        }
        // Every cursor the app took from the contacts provider must be closed once the list has
        // loaded.
        for (Cursor cursor : contacts.cursors) assertTrue(cursor.isClosed());

        // A second AppActivity loads the list again into User's static lists; the count must stay
        // 4, not grow to 8.
        AppActivity recreated = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitLoaded(recreated);
        assertEquals(4, list(recreated).getCount());
    }

    @Test
    public void searchFiltersByName() throws Exception {
        AppActivity app = openApp(newPhone());
        ((EditText) app.findViewById(R.id.editText)).setText("ИВ");
        // "ИВ" matches Иван even though the case differs, so the filter ignores case.
        assertEquals(1, list(app).getCount());
        assertEquals("Иван", text(row(app, 0), R.id.frend_name));
        ((EditText) app.findViewById(R.id.editText)).setText("ан");
        // "ан" matches Анна and Иван but not Борис; this new number has no motions, so only the
        // three contacts with phones can match.
        assertEquals(2, list(app).getCount());

        // typed before the list has come
        AppActivity loading = Robolectric.buildActivity(AppActivity.class).create().get();
        ((EditText) loading.findViewById(R.id.editText)).setText("ив");
        // Setting the filter on a list that has not loaded must not stop the load: the test passes
        // only once the progress bar hides.
        waitLoaded(loading);
    }

    @Test
    public void offersASumToTheFriendShown() throws Exception {
        String me = newPhone();
        AppActivity app = openApp(me);
        ((EditText) app.findViewById(R.id.editText)).setText("ив");
        // After filtering by "ив", row 0 is Иван; the click starts MotionActivity, which is built
        // here from that intent.
        list(app).performItemClick(row(app, 0), 0, 0);
        MotionActivity motion = Robolectric.buildActivity(MotionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Иван", ((TextView) motion.findViewById(R.id.textView2)).getText().toString());
        assertEquals(IVAN, ((TextView) motion.findViewById(R.id.textView5)).getText().toString());

        Button minus = motion.findViewById(R.id.motion_minus);
        // With no sum typed, the send fails with the error toast and the screen stays open; if the
        // request does reach the server, an empty motion_value parses to 0, so nothing is stored
        // and set_motion answers 0.
        minus.performClick();
        // Waiting until the button is enabled again waits out the request that the click started.
        waitFor(minus::isEnabled);
        assertEquals("Что то пошло не так! Попробуйте ещё раз!", ShadowToast.getTextOfLatestToast());
        assertFalse(motion.isFinishing());

        ((EditText) motion.findViewById(R.id.summ)).setText("50");
        ((EditText) motion.findViewById(R.id.description)).setText("на билеты");
        minus.performClick();
        waitFor(minus::isEnabled);
        assertEquals("Предложение отправлено! Ждите подтверждения!", ShadowToast.getTextOfLatestToast());
        assertTrue(motion.isFinishing());
        // my_query lists my pending motions, those whose motion_out is me; the minus button sent
        // the typed 50 to Ivan as -50.
        JSONArray sent = call("my_query", "phone", me, "token", "").getJSONArray("result");
        assertEquals(1, sent.length());
        JSONObject row = sent.getJSONObject(0);
        assertEquals(Long.parseLong(IVAN), row.getLong("motion_in"));
        assertEquals(-50, row.getInt("motion_value"));
        assertEquals("на билеты", row.getString("comment_out"));
    }

    @Test
    public void backClosesTheDrawerFirst() throws Exception {
        AppActivity app = openApp(newPhone());
        DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it and the activity keeps running.
        app.onBackPressed();
        assertFalse(app.isFinishing());
        waitFor(() -> {
            drawer.computeScroll(); // Robolectric never draws the closing drawer
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // With the drawer shut, back finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
