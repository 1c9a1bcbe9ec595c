/*
 * Checks which screen Splash starts under Robolectric, given granted or refused permissions, a
 * fresh install, the logged-in role, session rights, a chosen venue and the class saved in the
 * runningclass preferences. launch and answer emulate the system permission dialog: the activity
 * is paused after setup, the pending request intent is read back, a result is fed in and the
 * activity resumed. route grants the permissions up front instead, so the next started activity is
 * the routing target and can be read directly. routeName and runningClass let one test try many
 * session states in turn.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.service.DailyService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppPreferences;

/** The launcher: permissions, then the first screen by setup, login, role, rights, venue and running class. */
public class SplashTest extends ServerTest {

    /** Launches Splash on a fresh install; the system's permission dialog pauses it while the user answers. */
    private Splash launch(boolean allow) {
        // Pausing right after setup mirrors the system dialog covering Splash; answer resumes it
        // afterwards, like a user returning.
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup().pause();
        answer(splash, allow);
        return splash.get();
    }

    /** The user answers the permission dialog that the paused Splash asked for last; Splash then resumes. */
    private void answer(ActivityController<Splash> splash, boolean allow) {
        // Robolectric records the permission request as a started activity, whose extras hold the
        // names Splash asked for.
        Intent asked = shadowOf(splash.get()).getNextStartedActivity();
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Each permission asked is one the package holds on this SDK, and the target keeps BLE scans on the legacy ones.
        assertTrue(Arrays.asList(requested()).containsAll(Arrays.asList(names)));
        assertTrue(app.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so only the refusal branch
        // fills it; granting also updates the app's shadowed permission state.
        int[] results = new int[names.length];
        if (allow) shadowOf(app).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Delivers the answer as the request's activity result, with names and results in matching
        // order.
        shadowOf(splash.get()).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Resumes, then runs the looper for 1.5 seconds so work Splash posts in that window has
        // run before the assertions.
        splash.resume();
        idle(Duration.ofMillis(1500));
    }

    private String[] requested() {
        try {
            // Reads the permissions the manifest requests; the package is the app itself, so
            // NameNotFoundException is unexpected and becomes an assertion error.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Splash launched with its permissions already granted: the screen it opens. */
    private Intent route() {
        // Granting these five permissions before launch lets the routing be read without a
        // permission round trip.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle(Duration.ofMillis(1500));
        // Returns only the first started activity; a later call would see any further start.
        return shadowOf(splash).getNextStartedActivity();
    }

    private String routeName() {
        return route().getComponent().getClassName();
    }

    private void runningClass(String date, String day, String start, String end, String repeat) {
        // Writes the keys the running-class check reads: date, weekday, start, end and repeat.
        // commit rather than apply stores them before Splash launches.
        app.getSharedPreferences("runningclass", 0).edit().putString("date1", date).putString("classday", day)
                .putString("classstart", start).putString("classend", end).putString("repeat", repeat).commit();
    }

    @Test
    public void freshInstallAsksPermissionsThenOpensSetupOnce() {
        Splash splash = launch(true);
        // The first start after the permissions are granted is Setup_Activity.
        assertEquals(Setup_Activity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A null second read proves Setup_Activity is started once and nothing follows it.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionsShowTheDialogAndAreAskedAgain() {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup().pause();
        answer(splash, false);
        // A refusal shows the Permission Needed alert instead of moving on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Needed", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Resuming under the dialog asks nothing; its Ok asks again, and a second refusal leaves one dialog up.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Ok issues a new request; the controller is paused again before answering, as the dialog
        // would cover the screen once more.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answer(splash.pause(), false);
        // Counts only dialogs still showing, so the earlier alert being dismissed and a new one
        // raised counts as one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void loggedOutUserGoesToLoginAndDailySyncStarts() {
        setUpInstitute();
        Intent next = route();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Login must be started with FLAG_ACTIVITY_CLEAR_TASK, checked by masking that single bit
        // out of the flags.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The daily sync service is started alongside the routing.
        assertEquals(DailyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void adminGoesByVenueChoiceAndRights() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        AppPreferences session = new AppPreferences(app);
        // With the rights the admin logs in with, Splash opens Venues.
        assertEquals(Venues.class.getName(), routeName());
        session.setVenueSelect("");
        // An empty venue choice still leads to Venues and is reset to YesNo.
        assertEquals(Venues.class.getName(), routeName());
        assertEquals("YesNo", session.getVenueSelect());
        session.setMarkAtt(false);
        session.setBlueAtt(false);
        // Without the mark and Bluetooth rights the admin goes to the dean view; dropping view as
        // well falls back to Venues.
        assertEquals(ViewPageDean.class.getName(), routeName());
        session.setViewAtt(false);
        assertEquals(Venues.class.getName(), routeName());
    }

    @Test
    public void adminWithChosenVenueReturnsToItsRunningClass() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        AppPreferences session = new AppPreferences(app);
        session.setVenueSelect("Yes");
        session.setVenueId("1");
        // A class saved for today with repeat 4 sends the admin back to its roster.
        runningClass(DateTimeUtils.currentDate(), DateTimeUtils.dayName(), "00:00", "00:01", "4");
        assertEquals(VenueStudents_pro.class.getName(), routeName());
        // A class saved for yesterday sends the admin to the venue's class list instead.
        runningClass(DateTimeUtils.previousDate(), DateTimeUtils.yesterdayDayName(), "00:00", "00:01", "1");
        assertEquals(VenueClasses_Fixed.class.getName(), routeName());
        // Day-night flag 5 in the second preferences store turns the same class saved for today
        // into the night roster.
        new app.prefs2.AppPreferences(app).setDayNightFlag("5");
        runningClass(DateTimeUtils.currentDate(), DateTimeUtils.dayName(), "00:00", "00:01", "1");
        assertEquals(VenueStudentsNight_pro.class.getName(), routeName());
    }

    @Test
    public void professorWithMarkRightGoesToRunningClassElseAllClasses() {
        setUpInstitute();
        // The professor's login itself lands on All_Classes.
        assertEquals(All_Classes.class.getName(), logIn(PROFESSOR, PROFESSOR_PASSWORD).getComponent().getClassName());
        runningClass(DateTimeUtils.currentDate(), DateTimeUtils.dayName(), "00:00", "23:54", "1");
        // Without the mark right, a class running today still routes to All_Classes; granting the
        // right opens the roster, and a class saved for yesterday falls back to All_Classes.
        assertEquals(All_Classes.class.getName(), routeName());
        new AppPreferences(app).setMarkAtt(true);
        assertEquals(VenueStudents_pro.class.getName(), routeName());
        runningClass(DateTimeUtils.previousDate(), DateTimeUtils.yesterdayDayName(), "00:00", "23:54", "1");
        assertEquals(All_Classes.class.getName(), routeName());
    }
}
