/*
 * Calls Helper, User and MainActivity.codeMask directly without the server, setting User's static
 * balances before each title check.
 */
package ru.lanlevo.credibility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import ru.lanlevo.credibility.library.Helper;
import ru.lanlevo.credibility.library.User;

/** The rules the jobs rest on: numbers, request URLs, the title and the code mask. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void numbersAreWrittenInOneForm() {
        // Forms with 8, with +7, spaces, brackets and dashes all give one number; 80000000000
        // keeps its 8, and text with no digits gives 0.
        assertEquals(Long.valueOf(79123456789L), Helper.telToUser("8 (912) 345-67-89"));
        assertEquals(Long.valueOf(79123456789L), Helper.telToUser("+7 912 345 67 89"));
        assertEquals(Long.valueOf(80000000000L), Helper.telToUser("80000000000"));
        assertEquals(Long.valueOf(0), Helper.telToUser("нет"));
    }

    @Test
    public void urlCarriesTheFunctionAndItsParameters() {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", "79123456789");
        // No slash is written between the host and the query.
        assertEquals("https://api.example?fn=get_balance&phone=79123456789", Helper.get_url("get_balance", params));
    }

    @Test
    public void titleShowsTheBalances() {
        User.balance_plus = 0;
        User.balance_minus = 0;
        assertEquals("Кредит доверия", User.get_title());
        User.balance_plus = 120;
        assertEquals("120", User.get_title());
        User.balance_minus = -50;
        // With both set, the title shows the sum 120 + (-50) = 70, then each part.
        assertEquals("70 = 120 -50", User.get_title());
        User.balance_plus = 0;
        assertEquals("-50", User.get_title());
    }

    @Test
    public void codeMaskSumsTheLeadingDigits() {
        // 1234 / 10 + 1234 / 100 + 1234 / 1000 = 123 + 12 + 1 = 136, the same sum that the
        // server's approval_users answers for code 1234.
        assertEquals("136", Robolectric.buildActivity(MainActivity.class).get().codeMask("1234"));
    }
}
