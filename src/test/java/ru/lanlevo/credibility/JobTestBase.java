package ru.lanlevo.credibility;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import ru.lanlevo.credibility.library.Helper;
import ru.lanlevo.credibility.library.User;
import stubs.ContactsStub;
import stubs.ServerStub;

/** Runs the jobs against the server and contacts stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /** Contacts' numbers as the app writes them. */
    protected static final String ANNA = "79121112233", IVAN = "79124445566";
    private static long lastPhone = 79000000000L;
    protected ContactsStub contacts;

    @Before
    public void setUpHost() throws Exception {
        ServerStub.start();
        contacts = Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // User's lists are static and outlive a test in Robolectric's sandbox.
        User.frends = new ArrayList<>();
    }

    /** A number the server has not seen yet, as the app writes it. */
    protected static String newPhone() {
        return String.valueOf(++lastPhone);
    }

    /** Runs the main looper, where AQuery posts its callbacks, until done. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for the request an activity shows its progress bar for. */
    protected static void waitLoaded(AppActivity app) throws InterruptedException {
        View progress = app.findViewById(R.id.progressBar);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** What another phone does: a call to the server as the app makes it. */
    protected static JSONObject call(String fn, String... keyValues) throws Exception {
        Uri.Builder uri = Uri.parse("https://api.example/").buildUpon().appendQueryParameter("fn", fn);
        for (int i = 0; i < keyValues.length; i += 2) uri.appendQueryParameter(keyValues[i], keyValues[i + 1]);
        try (InputStream in = new URL(uri.toString()).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A motion offered by another phone, pending; returns its id. */
    protected static int offer(String out, String in, int value, String comment) throws Exception {
        return call("set_motion", "motion_out", out, "motion_in", in, "motion_value", String.valueOf(value),
                "comment_out", comment, "token", "").getJSONObject("result").getInt("set_motion");
    }

    /** A motion offered and confirmed by its receiver. */
    protected static void confirmed(String out, String in, int value, String comment) throws Exception {
        call("approval", "phone", in, "token", "", "mid", String.valueOf(offer(out, in, value, comment)), "confirm", "true");
    }

    /** Picks a drawer menu item as the user does and waits for its list. */
    protected static void select(AppActivity app, int item) throws InterruptedException {
        ((NavigationView) app.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        waitLoaded(app);
    }

    protected static ListView list(AppActivity app) {
        return app.findViewById(R.id.ListFrends);
    }

    /** Row i of the list as its adapter draws it. */
    protected static View row(AppActivity app, int i) {
        ListView list = list(app);
        return list.getAdapter().getView(i, null, list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps row i of the list and returns the dialog it opens. */
    protected static AlertDialog tap(AppActivity app, int i) {
        ListView list = list(app);
        list.performItemClick(row(app, i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Registers phone with this device's token and opens AppActivity as MainActivity does for it. */
    protected static AppActivity openApp(String phone) throws Exception {
        call("users_add", "phone", phone, "token", User.token);
        call("approval_users", "phone", phone, "code", ServerStub.sms.get(phone), "token", User.token);
        Helper.set_cookie(RuntimeEnvironment.getApplication(), "user", phone);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        AppActivity app = Robolectric.buildActivity(AppActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitLoaded(app);
        return app;
    }
}
