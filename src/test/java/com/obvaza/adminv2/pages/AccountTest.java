/*
 * Runs the account flows end to end against the stub server provided by ServerTest: institute
 * lookup on first run, login errors, PIN setup and entry, settings switches, feedback, and the
 * shared options menu. Each test starts screens with Robolectric and types into fields with
 * type(). It then checks the next started activity, the latest toast, the stored preferences, or
 * what the server recorded. Most tests first call setUpInstitute and logIn so the app has an
 * institute database and a session. Toasts and finishing are awaited rather than read at once,
 * because the screens get their answers asynchronously.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.Arcade;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseManager;
import app.prefs.AppPreferences;

/** First run, login, PIN, settings, feedback and the common menu, as a user runs them against the stub server. */
public class AccountTest extends ServerTest {

    /**
     * Returns the class name of the next activity started, or null if none was started. Each call
     * consumes that intent, so two calls in a row can return different screens.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void toast(String text) {
        // Polls until the latest toast equals the text exactly. An earlier toast with other text
        // keeps the wait going.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setupLooksUpTheInstituteThenOpensLogin() {
        Setup_Activity setup = Robolectric.buildActivity(Setup_Activity.class).setup().get();
        type(setup, R.id.et_code, "NOPE");
        // Calls the screen's click handler directly, with null in place of the clicked View.
        setup.setup(null);
        toast("Invalid institute code");
        assertFalse(setup.isFinishing());
        // An unknown code must leave the institute database name unset, so nothing can carry on to
        // login.
        assertNull(new app.prefs2.AppPreferences(app).getDbName());
        type(setup, R.id.et_code, "demo");
        setup.setup(null);
        await(setup::isFinishing);
        assertEquals(Login.class.getName(), next(setup));
        // On the stub server the code "demo" resolves to the database name "demo_db", and the
        // login screen greets that institute by name.
        assertEquals("demo_db", new app.prefs2.AppPreferences(app).getDbName());
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Welcome to Demo Institute", ((TextView) login.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void loginFailuresShowTheirMessages() throws Exception {
        setUpInstitute();
        // Clears intents started during setUpInstitute, so that next(login) at the end cannot pick
        // up an intent left over from it.
        shadowOf(app).clearNextStartedActivities();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.lo(null);
        toast("Fields Empty");
        type(login, R.id.et_phone, ADMIN);
        type(login, R.id.et_pass, "wrong");
        login.lo(null);
        toast("Invalid Number/Password");
        // Logs the same admin in over raw HTTP from another device id, using element 1 of
        // Arcade.adminLogin's result as the request body. The app's own login with the correct
        // password is then refused as already logged in elsewhere.
        HttpURLConnection other = (HttpURLConnection) new URL(server.baseUrl() + "Login/AdminLogin").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(Arcade.adminLogin(ADMIN, ADMIN_PASSWORD, "02:00:00:00:00:01", "", "demo_db", "101")[1].getBytes());
        other.getInputStream().close();
        type(login, R.id.et_pass, ADMIN_PASSWORD);
        login.lo(null);
        toast("Already login another device");
        // The final attempt is made with the network off and must report that there is no
        // connection.
        setOnline(false);
        login.lo(null);
        toast("No Internet Connection");
        // None of the four failed attempts may start a screen or leave the session marked as
        // logged in.
        assertNull(next(login));
        assertFalse(new AppPreferences(app).isLoggedIn());
    }

    @Test
    public void pinIsSetTwiceThenEnteredToGoOn() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        SettingsPage settings = Robolectric.buildActivity(SettingsPage.class).setup().get();
        settings.findViewById(R.id.btn_pin).performClick();
        Pin pin = Robolectric.buildActivity(Pin.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // "forget" switches to the set pane. The PIN is entered twice, once to set and once to
        // confirm, and only then is an admin sent to Venues.
        pin.findViewById(R.id.forget).performClick();
        for (int i = 0; i < 2; i++) {
            type(pin, R.id.et_set_pin, "2468");
            pin.findViewById(R.id.btn_set_pin).performClick();
        }
        assertEquals(Venues.class.getName(), next(pin));
        // A fresh Pin screen now asks for the stored PIN, and entering 2468 in the entry pane
        // leads on to Venues.
        pin = Robolectric.buildActivity(Pin.class).setup().get();
        type(pin, R.id.et_pin, "2468");
        pin.ok(null);
        assertEquals(Venues.class.getName(), next(pin));
    }

    @Test
    public void wrongPinsShowTheirMessages() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        Pin pin = Robolectric.buildActivity(Pin.class).setup().get();
        // After logIn the stored PIN is "1234", as asserted further down, so "0000" is refused.
        type(pin, R.id.et_pin, "0000");
        pin.ok(null);
        toast("Pin mismatch");
        pin.findViewById(R.id.forget).performClick();
        type(pin, R.id.et_set_pin, "1111");
        pin.findViewById(R.id.btn_set_pin).performClick();
        type(pin, R.id.et_set_pin, "2222");
        // A confirmation that differs from the first entry ("1111" and then "2222") is rejected,
        // and the stored PIN is left unchanged.
        pin.findViewById(R.id.btn_set_pin).performClick();
        toast("Incorrect Pin");
        assertNull(next(pin));
        assertEquals("1234", new AppPreferences(app).getPin());
        // After the failed pair, a matching pair in the same pane still saves the new PIN and
        // moves on.
        setPin(pin, "3579");
        assertEquals(Venues.class.getName(), next(pin));
        assertEquals("3579", new AppPreferences(app).getPin());
    }

    @Test
    public void professorSettingAPinGoesToItsClasses() {
        setUpInstitute();
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        Pin pin = Robolectric.buildActivity(Pin.class).setup().get();
        pin.findViewById(R.id.forget).performClick();
        setPin(pin, "2468");
        // For a professor the same set-and-confirm sequence leads to Pro_Classid rather than
        // Venues.
        assertEquals(Pro_Classid.class.getName(), next(pin));
    }

    /** Types the PIN in the set pane and confirms it. */
    private static void setPin(Pin pin, String digits) {
        // The first pass enters the new PIN and the second repeats it as the confirmation.
        for (int i = 0; i < 2; i++) {
            type(pin, R.id.et_set_pin, digits);
            pin.findViewById(R.id.btn_set_pin).performClick();
        }
    }

    @Test
    public void settingsSwitchesChangeWhereLoginGoes() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        // Settings is reached through the shared menu, opened here from Help.
        shadowOf(help).clickMenuItem(R.id.menu_setting);
        SettingsPage settings = Robolectric.buildActivity(SettingsPage.class, shadowOf(help).getNextStartedActivity()).setup().get();
        // Toggling both the mark-attendance and Bluetooth-attendance switches from their state
        // after login makes the next admin login land on ViewPageDean instead of Venues.
        settings.findViewById(R.id.sw_mark_att).performClick();
        settings.findViewById(R.id.sw_blue_att).performClick();
        assertEquals(ViewPageDean.class.getName(), logIn(ADMIN, ADMIN_PASSWORD).getComponent().getClassName());
    }

    @Test
    public void feedbackIsStoredOnTheServer() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        // Help's header shows the logged-in admin's name followed by the phone number.
        assertEquals("Vera Admin 9000000001", ((TextView) help.findViewById(R.id.tv_profName)).getText().toString());
        type(help, R.id.report_message, "The north beacon is flat");
        help.lo(null);
        await(help::isFinishing);
        // After sending feedback, Help closes and restarts the app at Splash with a confirmation
        // toast.
        assertEquals(Splash.class.getName(), next(help));
        assertEquals("We will get back to you within 48 working hours", ShadowToast.getTextOfLatestToast());
        // The stub server keeps each feedback request as JSON, and the typed text is found under
        // "message".
        assertEquals("The north beacon is flat", server.feedback().get(0).get("message").getAsString());
    }

    @Test
    public void menuCountsUnuploadedRowsOnceAndOpensItsScreens() throws Exception {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        DatabaseManager db = new DatabaseManager(app);
        // Three rows for the same student and class: two with upload flag "0" and one with "1".
        // Only the two pending rows are counted.
        for (String uploaded : new String[]{"0", "0", "1"}) {
            db.addAttendance("5001", "103", "101", "2024-03-05", "09:05:00", "img.jpg", "0", "0", " ", "A1", " ", "0",
                    "P", "0", "0", "0", " ", "0", "1", uploaded, "Open Lab", "R001");
        }
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        // Waits until the screen has both created the un-uploaded menu item and made it visible,
        // then returns that item.
        MenuItem count = await(() -> help.unuploadedItem != null && help.unuploadedItem.isVisible() ? help.unuploadedItem : null);
        assertEquals("Un-Uploaded (2)", count.getTitle().toString());
        // Gives any second count refresh time to run. The item must still be the same object, so
        // the count is set up only once and not added again.
        Thread.sleep(300);
        idle();
        assertSame(count, help.unuploadedItem);
        shadowOf(help).clickMenuItem(R.id.menu_setting);
        assertEquals(SettingsPage.class.getName(), next(help));
        // refresh_new and refresh both open the upload screen.
        shadowOf(help).clickMenuItem(R.id.refresh_new);
        assertEquals(Upload_Attandance.class.getName(), next(help));
        shadowOf(help).clickMenuItem(R.id.refresh);
        assertEquals(Upload_Attandance.class.getName(), next(help));
        shadowOf(help).clickMenuItem(R.id.menu_help);
        assertEquals(Help.class.getName(), next(help));
        // The home button closes Help instead of starting another screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }
}
