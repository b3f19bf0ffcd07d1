/*
 * Runs MainActivity's login against the server. A phone is entered, the server stores a code in
 * ServerStub.sms, and entering that code back stores this device's token and opens AppActivity. A
 * saved "user" cookie starts from check_token instead. The static MainActivity.phone and
 * User.token are reset by hand to act as a restarted process.
 */
package ru.lanlevo.credibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.lanlevo.credibility.library.Helper;
import ru.lanlevo.credibility.library.User;
import stubs.ServerStub;

/** Registration with the code sent by SMS, and a returning user. */
public class RegistrationTest extends JobTestBase {

    /**
     * Types into the single input field, taps the single button and waits until the button is
     * enabled again, which the tests treat as the end of the request.
     */
    private static void enter(MainActivity main, String text) throws InterruptedException {
        ((EditText) main.findViewById(R.id.reg_phone)).setText(text);
        Button button = main.findViewById(R.id.reg_button);
        button.performClick();
        waitFor(button::isEnabled);
    }

    @Test
    public void registersWithTheCodeAndOpensApp() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Eight digits are refused before any code is sent.
        enter(main, "8 (912) 345");
        assertEquals("Короткий номер!", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        enter(main, "+" + phone);
        assertEquals("Введите полученый код", ((TextView) main.findViewById(R.id.textViewAct)).getText().toString());

        String code = ServerStub.sms.get(phone);
        // Codes run from 1000 to 9999, so whichever of 1000 and 1001 differs from the real code is
        // wrong.
        enter(main, code.equals("1000") ? "1001" : "1000");
        assertNull(shadowOf(main).getNextStartedActivity());
        // The phone number is not accepted as a code either, so no screen starts.
        enter(main, phone); // the number again instead of the code
        assertNull(shadowOf(main).getNextStartedActivity());

        enter(main, code);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // The confirmed number is kept in the "user" cookie for the next start.
        assertEquals(phone, Helper.get_cookie(main, "user"));
    }

    @Test
    public void returningUserOpensAppOrConfirmsTheCodeAgain() throws Exception {
        String phone = newPhone();
        // This number was never confirmed, so check_token finds no token for it, sends a code and
        // answers 200, and the code screen comes up.
        Helper.set_cookie(RuntimeEnvironment.getApplication(), "user", phone);
        MainActivity unknown = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> unknown.findViewById(R.id.textViewAct) != null);
        assertEquals("Введите полученый код", ((TextView) unknown.findViewById(R.id.textViewAct)).getText().toString());

        enter(unknown, ServerStub.sms.get(phone));
        assertEquals(AppActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
        // a new process: no number kept from the code screen, the token not read yet
        MainActivity.phone = null;
        String token = User.token;
        User.token = null;
        new Thread(() -> { // a token never looked for again would come here: late, and not the server's
            try { Thread.sleep(3000); } catch (InterruptedException e) { }
            if (User.token == null) User.token = "late";
        }).start();
        // Only the real token matches what approval_users stored, so check_token answers 100 and
        // AppActivity opens at once with the number as the "user" extra.
        MainActivity known = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> shadowOf(known).peekNextStartedActivity() != null);
        Intent next = shadowOf(known).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("user"));
        // User.token must hold the device token again, not the late value.
        assertEquals(token, User.token);
        // User.tel holds the number as a Long.
        assertEquals(Long.valueOf(phone), User.tel);
    }
}
