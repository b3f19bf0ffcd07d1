/*
 * Checks the history and chains lists opened from the drawer. Motions are seeded on the server,
 * then read back through the list adapter and the dialog that a tap opens.
 */
package ru.lanlevo.credibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** The history of answered motions, and the chains through me. */
public class HistoryTest extends JobTestBase {
    @Test
    public void listsHistoryOfContactsAndStrangers() throws Exception {
        contacts.add("Анна", null, ANNA);
        String me = newPhone(), stranger = newPhone();
        confirmed(me, ANNA, 100, "на ремонт");
        confirmed(stranger, me, 5, "кофе");
        AppActivity app = openApp(me);
        // get_history lists only my answered motions: the 100 to Anna, shown under her contact
        // name, and the 5 from the stranger, shown by number.
        select(app, R.id.nav_history);
        assertEquals(2, list(app).getCount());
        assertEquals("Анна", text(row(app, 0), R.id.my_query_name));
        assertEquals("100", text(row(app, 0), R.id.my_query_summ));
        assertEquals(stranger, text(row(app, 1), R.id.my_query_name));

        AlertDialog dialog = tap(app, 0);
        assertEquals("на ремонт", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void listsChainsThroughMe() throws Exception {
        contacts.add("Анна", null, ANNA);
        contacts.add("Иван", null, IVAN);
        String me = newPhone();
        // Both motions are confirmed and meet at me, so the server links each to the other and
        // get_my_chains returns both; the pending 1 to Anna is not listed.
        confirmed(ANNA, me, 70, "");
        confirmed(me, IVAN, 60, "");
        offer(me, ANNA, 1, "");
        AppActivity app = openApp(me);
        select(app, R.id.nav_chains);
        assertEquals(2, list(app).getCount());
        View first = row(app, 0);
        assertEquals("Анна", text(first, R.id.chains_out_name));
        assertEquals(me, text(first, R.id.chains_in_phone));
        assertEquals("70", text(first, R.id.chains_summ));
        View second = row(app, 1);
        assertEquals(me, text(second, R.id.chains_out_name));
        assertEquals("Иван", text(second, R.id.chains_in_name));

        AlertDialog dialog = tap(app, 1);
        // The dialog for the second chain names Ivan along with the 60.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Иван: 60"));
    }
}
