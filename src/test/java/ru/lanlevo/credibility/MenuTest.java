/*
 * Opens two drawer items from AppActivity and checks the activity each one starts:
 * FeedbackActivity, which sends text to the server, and InfoActivity, which shows its text.
 */
package ru.lanlevo.credibility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Feedback and the screen about the app, from the drawer menu. */
public class MenuTest extends JobTestBase {

    @Test
    public void sendsFeedback() throws Exception {
        AppActivity app = openApp(newPhone());
        select(app, R.id.nav_feedback);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Добавьте тёмную тему");
        Button send = feedback.findViewById(R.id.feedback_button);
        send.performClick();
        waitFor(send::isEnabled);
        // The number is the count of feedback the server holds after this one, so it starts at 1
        // and grows across tests; the pattern accepts any such number but rejects 0.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Заявка №[1-9][0-9]* принята!"));
        // Once sending succeeds, the feedback screen closes itself.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void opensInfo() throws Exception {
        AppActivity app = openApp(newPhone());
        select(app, R.id.nav_info);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The info text must begin with the app's title.
        assertTrue(((TextView) info.findViewById(R.id.info_text)).getText().toString().startsWith("Кредит доверия"));
    }
}
