/*
 * Exercises the professor-side screens against the stub server: the class list, a class's roster,
 * one student's month of attendance, the PIN route, the venue list, and the mark and bluetooth
 * opening modes. The helpers chain in order. classes() logs in and waits for the list, roster()
 * taps a class, and month() taps a student, so each later screen needs the earlier one open.
 * Several tests set the session key to "stale" to make the server refuse a request, then put the
 * saved key back before retrying. The default locale and the beacon system properties are
 * process-wide, so restore() resets them after every test.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.PostJsonTask;
import com.obvaza.adminv2.proviewattendance.ProfessorClassAndVenue;
import com.obvaza.adminv2.proviewattendance.ProfessorStudentList;
import com.obvaza.adminv2.proviewattendance.StudentAttendanceList;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.StudentListResponse;
import app.prefs.AppPreferences;

public class ProfessorClassesTest extends ServerTest {
    /**
     * JUnit builds a new instance for each test, so this holds whatever locale was in effect
     * before the test ran, including before the picker test switches to France.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        // Both beacon properties are process-wide, so a value left by a bluetooth test would
        // decide the venue check in every later test.
        System.clearProperty("kontakt.beacons");
        System.clearProperty("kontakt.cloud");
    }

    /** The stub server again on seed.json with these classes added. */
    private void serve(String... classes) throws Exception {
        // The classes are added to a fresh copy of the seed. Gson's JsonParser.parse reads
        // leniently, which is why callers can pass single-quoted values with unquoted keys.
        JsonObject seed = seed();
        for (String c : classes) seed.getAsJsonArray("classes").add(new JsonParser().parse(c));
        restartServer(seed);
    }

    /** Bluetooth on, location on and the running-session address at the stub, as the bluetooth mode needs. */
    private void bluetoothMode() {
        // These are the same steps the beacon test takes inline: the bluetooth flag, the sessions
        // address, then the adapter and the GPS provider switched on through their shadows.
        new AppPreferences(app).setBlueAtt(true);
        markingSettings();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Taps the class and waits for its venue check to end in the "not at the correct venue" toast. */
    private static void refused(All_Classes screen, String label) {
        // Clearing the toasts first stops an earlier "not at the correct venue" toast from
        // satisfying the wait before this tap has been checked.
        ShadowToast.reset();
        rowWith(screen.findViewById(R.id.rv), label).performClick();
        // The condition is polled, idling the main looper for one second each round, so the
        // asynchronous venue check gets time to post its toast.
        await(() -> {
            idle(Duration.ofMillis(1000));
            return "You are not at the correct venue".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** The professor's class list as Login opens it, once its rows are in. */
    private All_Classes classes() {
        setUpInstitute();
        // The activity is started with the intent that logIn returns, as Login would start it. Its
        // rows arrive asynchronously, so the wait for "Open Lab" gates every test built on this
        // helper.
        All_Classes screen = Robolectric.buildActivity(All_Classes.class, logIn(PROFESSOR, PROFESSOR_PASSWORD)).setup().get();
        await(() -> rowWith(screen.findViewById(R.id.rv), "Open Lab"));
        return screen;
    }

    /** A class's students, opened from the class list in view mode. */
    private ProfessorStudentList roster(All_Classes classes) {
        rowWith(classes.findViewById(R.id.rv), "Open Lab").performClick();
        // next is given the class list and the screen type expected to follow the tap, and the
        // rows are loaded after that.
        ProfessorStudentList students = next(classes, ProfessorStudentList.class);
        await(() -> rowWith(students.findViewById(R.id.rv), "Asha Rao"));
        return students;
    }

    /** Asha's month in Open Lab, opened from the roster. */
    private StudentAttendanceList month(ProfessorStudentList students) {
        // The click goes to the inner container view rather than the row itself, because the shown
        // code taps that container to open the month.
        rowWith(students.findViewById(R.id.rv), "Asha Rao").findViewById(R.id.ll_student_container).performClick();
        return next(students, StudentAttendanceList.class);
    }

    /** Uploads a present row of Asha in Open Lab, as the app's upload does. */
    private void attend(LocalDate date, String time) throws Exception {
        // The field values are sent exactly as the app sends them. "103" is also the id the
        // ended-session test gives Open Lab, and the time is the one the month screen later
        // judges.
        PostJsonTask.post(server.baseUrl() + "api/web", "demo_db", new AppPreferences(app).getSessionKey(),
                "{\"service_type\":\"V2HsAtNd\",\"AyNvTV\":[{\"DjSdLs\":\"5001\",\"PsoRsx\":\"103\",\"psRtyc\":\"" + date
                        + "\",\"kRxPsr\":\"" + time + "\",\"status\":\"P\"}]}");
    }

    /** Automatic time on and the running-session address at the stub, as marking needs. */
    private void markingSettings() {
        // commit() writes synchronously, so the address is already stored when a test taps a class
        // right after this.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sessions_url", server.baseUrl() + "Api/admin2").commit();
    }

    /** The laid-out row of the list that shows the text, or null. */
    static View rowWith(RecyclerView list, String text) {
        // A RecyclerView creates child views only after it is measured and laid out. The exact
        // 1080×4000 size means only rows that fit in that height are searched, and the first
        // matching row is returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Searches the view tree depth-first for a visible TextView containing the text as a
     * substring. For example, a row whose text holds "8 hrs.30 Mins" matches the text "hrs.30". A
     * hidden view does not match, because isShown also checks every ancestor.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Picks a row of the single-choice dialog on screen. */
    static void choose(int row) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No item view is passed, and the position doubles as the id. The dialog's list listener
        // then reacts as it would to a tap on that row.
        list.performItemClick(null, row, row);
    }

    @Test
    public void classListShowsTheNoteAndTutorialAndOpensAClassesStudents() {
        All_Classes screen = classes();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(600));
        assertEquals("Y", new AppPreferences(app).getLastSelected());
        assertTrue(shows(screen.getWindow().getDecorView(), "This is your app version."));
        roster(screen);
    }

    @Test
    public void markModeOpensTheRunningClassFromTheSessionsSetting() {
        All_Classes screen = classes();
        new AppPreferences(app).setMarkAtt(true);
        markingSettings();
        rowWith(screen.findViewById(R.id.rv), "Open Lab").performClick();
        // The running class reaches VenueStudents as the serializable extra "z", and its studentId
        // is the running class's id, 103.
        StudentListResponse.StudentRecord running = (StudentListResponse.StudentRecord) started(screen, VenueStudents.class).getSerializableExtra("z");
        assertEquals("103", running.studentId);
    }

    @Test
    public void bluetoothModeOpensTheRunningClassOnlyAtItsVenueBeacon() {
        All_Classes screen = classes();
        new AppPreferences(app).setBlueAtt(true);
        markingSettings();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        System.setProperty("kontakt.beacons", "beacon-main-1");
        rowWith(screen.findViewById(R.id.rv), "Open Lab").performClick();
        started(screen, VenueStudents.class);
        // The default of 2 cannot pass this check, so reading 1 proves the venue check wrote the
        // value.
        assertEquals(1, app.getSharedPreferences("beacon", Context.MODE_PRIVATE).getInt("beaco", 2));

        // With a different beacon list, the same class is refused. The check passes only when the
        // refusal toast appears and no second activity starts.
        System.setProperty("kontakt.beacons", ":100,beacon-north-1");
        rowWith(screen.findViewById(R.id.rv), "Open Lab").performClick();
        await(() -> {
            idle(Duration.ofMillis(1000));
            return "You are not at the correct venue".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void classListFallsBackToTheCacheWhenRefusedOrOffline() {
        classes();
        sessionKey("stale");
        // The stale key makes the server refuse, yet the row still appears because the first
        // classes() call has already filled the cache.
        All_Classes refused = Robolectric.buildActivity(All_Classes.class).setup().get();
        await(() -> rowWith(refused.findViewById(R.id.rv), "Open Lab"));
        setOnline(false);
        All_Classes offline = Robolectric.buildActivity(All_Classes.class).setup().get();
        // While offline, the list is built without waiting, so the rows must already be there
        // right after setup.
        assertNotNull(rowWith(offline.findViewById(R.id.rv), "Physics 101"));
    }

    @Test
    public void refusedListWithoutCacheRetriesFromItsErrorText() {
        setUpInstitute();
        Intent intent = logIn(PROFESSOR, PROFESSOR_PASSWORD);
        // The valid key is saved before it is spoiled, so the retry can succeed once the key is
        // put back.
        String key = new AppPreferences(app).getSessionKey();
        sessionKey("stale");
        All_Classes screen = Robolectric.buildActivity(All_Classes.class, intent).setup().get();
        TextView error = screen.findViewById(R.id.err);
        await(() -> error.isShown() && error.getText().toString().equals("Some thing went wrong"));
        sessionKey(key);
        // Here the error text itself acts as the retry control. Tapping it reloads the list with
        // the restored key.
        error.performClick();
        await(() -> rowWith(screen.findViewById(R.id.rv), "Open Lab"));
    }

    @Test
    public void pinRouteListsTheStoredClassesAndConfirmTurnsMarkingOn() {
        classes();
        AppPreferences prefs = new AppPreferences(app);
        // The stored PIN and the typed one match, so ok goes on to Pro_Classid. It is called with
        // a null view, as the button's handler would receive its own view.
        prefs.setPin("1234");
        Pin pin = Robolectric.buildActivity(Pin.class).setup().get();
        type(pin, R.id.et_pin, "1234");
        pin.ok(null);
        Pro_Classid screen = next(pin, Pro_Classid.class);
        assertNotNull(rowWith(screen.findViewById(R.id.rv), "Open Lab"));
        View confirm = screen.findViewById(R.id.confir);
        assertTrue(confirm.isShown());
        // The options menu is built by hand so the visibility of the refresh item can be read
        // directly.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.refresh_new).isVisible());
        confirm.performClick();
        started(screen, All_Classes.class);
        // Confirming switches marking on and viewing off together.
        assertTrue(prefs.isMarkAtt());
        assertFalse(prefs.isViewAtt());
    }

    @Test
    public void venueIconListsTheStoredClassesAndOpensOnesStudents() {
        All_Classes screen = classes();
        screen.findViewById(R.id.iv_venue).performClick();
        ProfessorClassAndVenue venues = next(screen, ProfessorClassAndVenue.class);
        View lab = rowWith(venues.findViewById(R.id.rv), "Open Lab");
        assertTrue(shows(lab, "Main Hall"));
        lab.performClick();
        ProfessorStudentList students = next(venues, ProfessorStudentList.class);
        await(() -> rowWith(students.findViewById(R.id.rv), "Asha Rao"));
    }

    @Test
    public void studentsMonthMarksOnTimeDays() throws Exception {
        All_Classes classes = classes();
        // A row stamped 00:05 today is expected to show as ONTIME. In this student mode the row
        // shows no hours text.
        attend(LocalDate.now(), "00:05");
        View today = await(() -> rowWith(month(roster(classes)).findViewById(R.id.rv), LocalDate.now().toString()));
        assertTrue(shows(today, "ONTIME"));
        assertFalse(shows(today, " hrs."));
    }

    @Test
    public void workplaceMonthShowsWorkingAndAverageHours() throws Exception {
        All_Classes classes = classes();
        attend(LocalDate.now(), "00:05");
        attend(LocalDate.now(), "08:35");
        SharedPreferences store = app.getSharedPreferences("store", Context.MODE_PRIVATE);
        // Only the stored value of this one key in the saved user data is changed. With the "3"
        // value, the month shows working hours instead of ONTIME.
        store.edit().putString("user_data", store.getString("user_data", "").replace("\"XloEAE\":\"1\"", "\"XloEAE\":\"3\"")).commit();
        StudentAttendanceList month = month(roster(classes));
        View today = await(() -> rowWith(month.findViewById(R.id.rv), LocalDate.now().toString()));
        // 08:35 − 00:05 = 8 h 30 min. With a single day, the average in the total equals that
        // day's hours.
        assertTrue(shows(today, "8 hrs.30 Mins"));
        assertEquals("Avg Working hrs:  8 hrs.30 Mins", ((TextView) month.findViewById(R.id.total)).getText().toString());
    }

    @Test
    public void pickersFetchAnotherMonthInEnglishOnAnyDevice() throws Exception {
        All_Classes classes = classes();
        // The first day of last month lies in the previous year only when today is in January. In
        // that case the year choice below is row 1; otherwise it is row 0.
        LocalDate earlier = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        attend(earlier, "09:00");
        // A French default locale checks that the pickers and the fetch still work with English
        // month handling.
        Locale.setDefault(Locale.FRANCE);
        StudentAttendanceList month = month(roster(classes));
        await(() -> rowWith(month.findViewById(R.id.rv), LocalDate.now().toString()));
        month.findViewById(R.id.tv_all_year).performClick();
        choose(LocalDate.now().getYear() - earlier.getYear());
        month.findViewById(R.id.tv_all_month).performClick();
        // Month rows are zero-based, so month value m is row m − 1.
        choose(earlier.getMonthValue() - 1);
        View late = await(() -> rowWith(month.findViewById(R.id.rv), earlier.toString()));
        // A 09:00 row is expected to show LATE.
        assertTrue(shows(late, "LATE"));
    }

    @Test
    public void failedMonthFetchShowsItsErrorAndRetries() {
        StudentAttendanceList month = month(roster(classes()));
        await(() -> rowWith(month.findViewById(R.id.rv), LocalDate.now().toString()));
        String key = new AppPreferences(app).getSessionKey();
        sessionKey("stale");
        month.findViewById(R.id.tv_all_year).performClick();
        // Choosing row 0 (this year) refetches the month with the stale key, which ends in "Please
        // Try again".
        choose(0);
        TextView error = month.findViewById(R.id.err);
        await(() -> error.isShown() && error.getText().toString().equals("Please Try again"));
        sessionKey(key);
        month.findViewById(R.id.btn_Retry).performClick();
        await(() -> rowWith(month.findViewById(R.id.rv), LocalDate.now().toString()));
    }

    @Test
    public void rosterIsCachedOnceServedOfflineAndSearchedByName() {
        All_Classes classes = classes();
        roster(classes);
        // Opening the roster a second time must still give four rows, not eight, which shows the
        // cache keeps one copy.
        ProfessorStudentList again = roster(classes);
        assertEquals(4, ((RecyclerView) again.findViewById(R.id.rv)).getAdapter().getItemCount());
        setOnline(false);
        ProfessorStudentList cached = roster(classes);
        RecyclerView rows = cached.findViewById(R.id.rv);
        assertEquals(4, rows.getAdapter().getItemCount());
        MenuBuilder menu = new MenuBuilder(cached);
        cached.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("chen", false);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(rowWith(rows, "Chen Li"));
    }

    @Test
    public void refusedRosterOffersRetry() {
        All_Classes classes = classes();
        String key = new AppPreferences(app).getSessionKey();
        sessionKey("stale");
        rowWith(classes.findViewById(R.id.rv), "Open Lab").performClick();
        ProfessorStudentList students = next(classes, ProfessorStudentList.class);
        TextView error = students.findViewById(R.id.err);
        await(() -> error.isShown() && error.getText().toString().equals("Please Try again"));
        sessionKey(key);
        students.findViewById(R.id.btn_Retry).performClick();
        await(() -> rowWith(students.findViewById(R.id.rv), "Asha Rao"));
    }

    @Test
    public void monthPickerListsTheTwelveMonths() {
        StudentAttendanceList month = month(roster(classes()));
        month.findViewById(R.id.tv_all_month).performClick();
        // The month picker has one row for each month.
        assertEquals(12, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void scannerAcceptsOnlyAWholeBeaconOfTheTappedClassesVenue() throws Exception {
        // North Lab is at venue 2, runs all day today, and sits beside Open Lab at its own venue.
        serve("{id:'105',name:'North Lab',venue:'2',professor:'12',days:['" + DateTimeUtils.dayName() + "'],start:'00:00',end:'23:55',type:'1',shift:'1'}");
        All_Classes screen = classes();
        bluetoothMode();
        System.setProperty("kontakt.cloud", "beacon-main-1=f7826da6-0aa2-4e98-8024-bc5b71e0093e/1/258");
        // Kontakt takes the first attempt and hears nothing; the scanner takes the next.
        refused(screen, "Open Lab");
        rowWith(screen.findViewById(R.id.rv), "Open Lab").performClick();
        hear(25);
        // Hearing 25 starts nothing, while hearing 258 afterwards opens the venue's students.
        assertNull(shadowOf(screen).getNextStartedActivity());
        hear(258);
        started(screen, VenueStudents.class);

        refused(screen, "North Lab");
        rowWith(screen.findViewById(R.id.rv), "North Lab").performClick();
        // North Lab's venue refuses the beacon heard at Open Lab's venue.
        hear(258);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void classWithAnEndedSessionBesideTheRunningOneOpensItWithoutTheNoClassNote() throws Exception {
        // A second Open Lab entry with the same id 103 and a session that has already ended sits
        // beside the running one.
        serve("{id:'103',name:'Open Lab',venue:'1',days:['" + DateTimeUtils.dayName() + "'],start:'" + at(-30) + "',end:'" + at(-20) + "',type:'1',shift:'1'}");
        All_Classes screen = classes();
        new AppPreferences(app).setMarkAtt(true);
        markingSettings();
        rowWith(screen.findViewById(R.id.rv), "Open Lab").performClick();
        started(screen, VenueStudents.class);
        // Every dialog shown during the test is checked, not just the latest, so a briefly shown
        // "no class on going" note would also fail.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && shows(d.getWindow().getDecorView(), "no class on going"));
        }

        Pro_Classid pinRoute = Robolectric.buildActivity(Pro_Classid.class).setup().get();
        // The PIN-route list is tapped on its card view inside the row, and it must open the
        // running class without showing its error text.
        rowWith(pinRoute.findViewById(R.id.rv), "Open Lab").findViewById(R.id.cv).performClick();
        started(pinRoute, VenueStudents.class);
        assertFalse(pinRoute.findViewById(R.id.err).isShown());
    }
}
