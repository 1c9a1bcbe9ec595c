/*
 * Tests VenueClasses_Fixed, the class list of a venue chosen on Venues: which roster a tapped
 * class opens, the dialogs that refuse or warn on timing, holidays and shifts, the beacon check
 * and beacon log, the offline schedule, a silent server and the update prompt. Each test reaches
 * the screen as a user does: openVenue logs in, presses the negative button of the Venues dialog,
 * taps a row and builds the screen from the intent Venues starts. The controller is kept in opened
 * so a test can destroy it. serveTestRoom restarts the stub server with an extra venue, user and
 * classes timed relative to now. Fake beacons and cloud data come from system properties that
 * teardown clears.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.db.AppDatabaseHolder;
import com.obvaza.adminv2.db.BeaconDao;
import com.obvaza.adminv2.db.BeaconRecord;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.StudentListResponse;

public class VenueClassesTest extends ServerTest {
    /**
     * A second admin, added only by serveTestRoom, who may mark outside the class window.
     */
    private static final String LATE = "9000000019", LATE_PASSWORD = "late123";
    /**
     * Set by openVenue so a test can destroy the screen it opened and watch the beacon scanning
     * stop.
     */
    private ActivityController<VenueClasses_Fixed> opened;

    @Before
    public void device() {
        // Fine location is granted before each test so the screen's beacon scans are not held
        // behind a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void noBeacons() {
        System.clearProperty("kontakt.beacons");
        System.clearProperty("kontakt.cloud");
    }

    /**
     * The stub server again on seed.json with bluetooth attendance off, a late-marking admin LATE,
     * today's date as a holiday when asked, and venue "Test Room" (third row) holding these classes.
     */
    private void serveTestRoom(boolean holidayToday, String... classes) throws Exception {
        // The seed is a JSON copy edited here before the restart; the added venue becomes the
        // third row, index 2, which the Test Room tests tap.
        JsonObject seed = seed();
        seed.getAsJsonObject("institute").addProperty("bluetooth", "0");
        // Today's date string is added to the holiday list.
        if (holidayToday) seed.getAsJsonArray("holidays").add(DateTimeUtils.currentDate());
        seed.getAsJsonArray("venues").add(new JsonParser().parse("{id:'3',name:'Test Room',beacons:'beacon-test-1'}"));
        seed.getAsJsonArray("users").add(new JsonParser().parse(
                "{id:'19',name:'Lata Late',mobile:'" + LATE + "',email:'late@demo.example',password:'" + LATE_PASSWORD + "',code:'4',status:'3'}"));
        for (String c : classes) seed.getAsJsonArray("classes").add(new JsonParser().parse(c));
        // Restarting is needed because the running server was started on the unedited seed.
        restartServer(seed);
    }

    /** A class in Test Room today, from and to minutes from now. */
    private static String testRoomClass(String id, String name, String type, String shift, int from, int to) {
        // from and to are minute offsets from now, so from -30 to -20 gives a class that ended 20
        // minutes ago; days lists only today's weekday.
        return "{id:'" + id + "',name:'" + name + "',venue:'3',days:['" + DateTimeUtils.dayName() + "'],start:'" + at(from)
                + "',end:'" + at(to) + "',type:'" + type + "',shift:'" + shift + "'}";
    }

    /** Logs in, keeps the venue at the given row of the Venues screen fixed and opens its classes as Venues does. */
    private VenueClasses_Fixed openVenue(String phone, String password, int row) {
        setUpInstitute();
        Venues venues = Robolectric.buildActivity(Venues.class, logIn(phone, password)).setup().get();
        RecyclerView list = venues.findViewById(R.id.rv);
        await(list::getAdapter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        rowAt(list, row).findViewById(R.id.lcv).performClick();
        // The screen is built from the intent Venues started on the tap, so it gets the same
        // extras as in the app.
        opened = Robolectric.buildActivity(VenueClasses_Fixed.class, shadowOf(venues).getNextStartedActivity()).setup();
        return opened.get();
    }

    private static View rowAt(RecyclerView list, int row) {
        // RecyclerView binds no rows until it is measured and laid out; a 1000 by 3000 px layout
        // gives the rows room to be bound, else the view holder lookup returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps the class whose row label starts with the given text, once the list is there. */
    private static void tap(VenueClasses_Fixed screen, String label) {
        RecyclerView list = screen.findViewById(R.id.rv);
        // The list may be hidden while it loads or after an error, so the tap waits for both the
        // adapter and visibility.
        await(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            // Matches by prefix because labels can carry suffixes such as "  (Second Shift)" or "
            // (Offline Data)".
            if (((TextView) row.findViewById(R.id.tv_venue_name)).getText().toString().startsWith(label)) {
                row.findViewById(R.id.lcv).performClick();
                return;
            }
        }
        // No row matched the label.
        throw new AssertionError("no class " + label);
    }

    /** The message of the dialog the screen answers with. */
    private static String answer() {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Null until a dialog is showing and has the standard message view, so await keeps
            // polling; a custom-layout dialog never satisfies it.
            TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return message == null ? null : message.getText().toString();
        });
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static <T> T offMain(Callable<T> work) throws Exception {
        // Room refuses database access on the main thread by default, so DAO calls run on a
        // one-thread executor and get() waits for the result.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static StudentListResponse.StudentRecord record(Intent intent) {
        // Rosters receive the class as a serialized record under "z"; these tests find the class
        // id in its studentId field.
        return (StudentListResponse.StudentRecord) intent.getSerializableExtra("z");
    }

    @Test
    public void openLabStartsOnceItsBeaconIsFound() {
        // Main Hall's beacon in range lets Open Lab pass the beacon check.
        System.setProperty("kontakt.beacons", "beacon-main-1");
        VenueClasses_Fixed screen = openVenue(ADMIN, ADMIN_PASSWORD, 0);
        // Row 0 of Venues is Main Hall, shown in the title.
        assertEquals("At - Main Hall", screen.getSupportActionBar().getTitle().toString());
        shadowOf(screen).clickMenuItem(R.id.menu_setting);
        assertEquals(SettingsPage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(screen, "Open Lab");
        Intent roster = started(screen, VenueStudents.class);
        assertEquals("103", record(roster).studentId);
        // The default 2 makes a missing beaco key fail the check; the start must have stored 1.
        assertEquals(1, app.getSharedPreferences("beacon", 0).getInt("beaco", 2));
    }

    @Test
    public void venueBeaconIsLoggedAndUploadedEveryTenMinutes() throws Exception {
        BeaconDao dao = AppDatabaseHolder.getInstance(app).getDatabase().getBeaconDao();
        // Empties the rows of both upload flags, then adds one old uploaded row; uploaded(dao, 1)
        // later sees only the new row, so the old one must be removed while the screen logs.
        offMain(() -> {
            dao.deleteByUploadAndDateBefore("0", "9999");
            dao.deleteByUploadAndDateBefore("1", "9999");
            BeaconRecord old = new BeaconRecord();
            old.setBeaconId("beacon-main-1");
            old.setDate("2020-01-01");
            old.setUpload("1");
            dao.insert(old);
            return null;
        });
        System.setProperty("kontakt.beacons", "beacon-main-2");
        openVenue(ADMIN, ADMIN_PASSWORD, 0);
        // The first scan logs beacon-main-2 with today's date and uploads it, leaving one uploaded
        // row.
        List<BeaconRecord> seen = await(() -> uploaded(dao, 1));
        assertEquals("beacon-main-2", seen.get(0).getBeaconId());
        assertEquals(DateTimeUtils.currentDate(), seen.get(0).getDate());

        // With this property value no venue beacon is heard, so the next cycle logs "No beacon
        // found".
        System.setProperty("kontakt.beacons", ":100");
        // Ten minutes of looper time must pass in under two seconds of wall time, which fails if
        // the scan blocks the main thread.
        long cycle = System.nanoTime();
        idle(Duration.ofMinutes(10));
        assertTrue("the scan held up the main thread", System.nanoTime() - cycle < 2_000_000_000L);
        // Fifteen more seconds let the cycle's scan finish and its row be uploaded as the second
        // one.
        idle(Duration.ofSeconds(15));
        assertEquals("No beacon found", await(() -> uploaded(dao, 2)).get(1).getBeaconId());

        // With the screen destroyed and Bluetooth off, another ten minutes must not turn Bluetooth
        // back on.
        opened.destroy();
        BluetoothAdapter.getDefaultAdapter().disable();
        idle(Duration.ofMinutes(10));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** The uploaded rows once there are n and none is pending. */
    private static List<BeaconRecord> uploaded(BeaconDao dao, int n) {
        try {
            // Null until no row is pending and exactly n are uploaded, so await polls; the DAO
            // calls run off the main thread.
            return offMain(() -> dao.findByUpload("0").isEmpty() && dao.findByUpload("1").size() == n ? dao.findByUpload("1") : null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void strictAdminMarksOnlyInsideTheClassTimes() throws Exception {
        // Later Talk starts in 5 minutes, Past Talk ended 20 minutes ago, and Night Watch, type 5,
        // runs from 10 minutes ago to 60 from now.
        serveTestRoom(false, testRoomClass("301", "Later Talk", "1", "1", 5, 10),
                testRoomClass("302", "Past Talk", "1", "1", -30, -20),
                testRoomClass("303", "Night Watch", "5", "1", -10, 60));
        VenueClasses_Fixed screen = openVenue(ADMIN, ADMIN_PASSWORD, 2);
        tap(screen, "Later Talk");
        // The strict admin gets a notice with the start time in 12-hour form, and its button only
        // closes it.
        assertTrue(answer().matches("This will start at \\d+:\\d\\d [AP]M"));
        press(DialogInterface.BUTTON_POSITIVE);
        tap(screen, "Past Talk");
        assertTrue(answer().matches("This ended at \\d+:\\d\\d [AP]M"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Neither refusal started a roster.
        assertNull(shadowOf(screen).getNextStartedActivity());
        tap(screen, "Night Watch");
        // A type 5 class opens the night roster.
        Intent roster = started(screen, VenueStudentsNight.class);
        assertEquals("303", record(roster).studentId);
    }

    @Test
    public void lateMarkingAdminMayMarkBeforeTheStartAndAfterTheEnd() throws Exception {
        serveTestRoom(false, testRoomClass("301", "Later Talk", "1", "1", 5, 10),
                testRoomClass("302", "Past Talk", "1", "1", -30, -20));
        VenueClasses_Fixed screen = openVenue(LATE, LATE_PASSWORD, 2);
        tap(screen, "Later Talk");
        // The late-marking admin is asked whether to mark anyway; confirming opens the roster for
        // class 301.
        assertTrue(answer().endsWith(".\n Do you still want to mark attendance ?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("301", record(shadowOf(screen).getNextStartedActivity()).studentId);
        // Confirming also stores "mark" in the second preferences store's date value.
        assertEquals("mark", new app.prefs2.AppPreferences(app).getDate());
        tap(screen, "Past Talk");
        assertTrue(answer().startsWith("This ended at "));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("302", record(shadowOf(screen).getNextStartedActivity()).studentId);
    }

    @Test
    public void holidayAndAShiftInsideTheNormalShiftStopTheClass() throws Exception {
        serveTestRoom(true, testRoomClass("303", "Night Watch", "5", "1", -10, 60),
                testRoomClass("305", "Math Main", "1", "1", -40, 40),
                testRoomClass("305", "Math Repeat", "1", "2", -30, 30));
        VenueClasses_Fixed screen = openVenue(ADMIN, ADMIN_PASSWORD, 2);
        tap(screen, "Night Watch");
        // Today is in the holiday list, so even the running Night Watch is refused.
        assertEquals("Today is holiday", answer());
        press(DialogInterface.BUTTON_POSITIVE);
        // Math Repeat is the second shift with the same id 305, and its window lies inside Math
        // Main's, so the user is sent to Math Main and no roster opens.
        tap(screen, "Math Repeat  (Second Shift)");
        assertEquals("Please select \"Math Main\"", answer());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void offlineLoadsTheStoredScheduleAndSavesTheRunningClass() {
        System.setProperty("kontakt.beacons", "beacon-main-1");
        VenueClasses_Fixed online = openVenue(ADMIN, ADMIN_PASSWORD, 0);
        // The online visit must load the list first, which stores the schedule the offline visit
        // finds.
        await(() -> ((RecyclerView) online.findViewById(R.id.rv)).getAdapter());
        // Offline, the screen is opened again without extras, shows the connection error and
        // offers the stored schedule.
        setOnline(false);
        VenueClasses_Fixed screen = Robolectric.buildActivity(VenueClasses_Fixed.class).setup().get();
        assertEquals("No internet connection", ((TextView) screen.findViewById(R.id.err)).getText().toString());
        assertEquals("We have found a schedule offline. \nDo you want to load the offline schedule?", answer());
        press(DialogInterface.BUTTON_POSITIVE);
        tap(screen, "Open Lab  (Offline Data)");
        Intent roster = started(screen, VenueStudents_pro.class);
        // Starting a class from the offline list saves its id and name under runningclass.
        assertEquals("103", app.getSharedPreferences("runningclass", 0).getString("classid", null));
        assertEquals("Open Lab", app.getSharedPreferences("runningclass", 0).getString("classname", null));
    }

    @Test
    public void serverTimeoutShowsTheErrorAndOffersTheStoredSchedule() throws Exception {
        VenueClasses_Fixed online = openVenue(ADMIN, ADMIN_PASSWORD, 0);
        await(() -> ((RecyclerView) online.findViewById(R.id.rv)).getAdapter());
        // A bound loopback socket that never answers: connections queue in its backlog of 5 and
        // requests hang until the client gives up.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Points the server URL in the second preferences store at the silent socket.
            new app.prefs2.AppPreferences(app).setText("http://127.0.0.1:" + silent.getLocalPort() + "/");
            VenueClasses_Fixed screen = Robolectric.buildActivity(VenueClasses_Fixed.class).setup().get();
            // 61 seconds of looper time lets the screen's request time out.
            idle(Duration.ofSeconds(61));
            // Posts an empty task to Ion's server loop so that loop runs its pending work before
            // answer() is polled.
            Ion.getDefault(app).getServer().post(() -> { });
            assertEquals("We have found a schedule offline. \nDo you want to load the offline schedule?", answer());
            assertEquals("Unable to fetch data.", ((TextView) screen.findViewById(R.id.err)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_Retry).getVisibility());
        }
    }

    @Test
    public void classBeaconOfAnotherVenueIsRefusedAfterFifteenSeconds() {
        // The scanner hears a beacon of another venue; the cloud property gives Main Hall's beacon
        // an identifier ending in minor 258.
        System.setProperty("kontakt.beacons", ":100,beacon-north-1");
        System.setProperty("kontakt.cloud", "beacon-main-1=f7826da6-0aa2-4e98-8024-bc5b71e0093e/1/258");
        VenueClasses_Fixed screen = openVenue(ADMIN, ADMIN_PASSWORD, 0);
        // Each attempt waits the 15-second window and expects the wrong-venue toast with the
        // dialog closed; the toast is reset so the next attempt starts with none.
        for (int attempt = 0; attempt < 2; attempt++) {
            tap(screen, "Open Lab");
            // Waits for the scan dialog to be up, with no toast from an earlier attempt.
            await(() -> ShadowToast.getLatestToast() == null && ShadowDialog.getLatestDialog().isShowing());
            // The second attempt is the scanner's: minor 25 is only part of the class beacon's 258.
            if (attempt == 1) hear(25);
            idle(Duration.ofSeconds(15));
            assertEquals("You are not at the correct venue", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            ShadowToast.reset();
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void yesterdaysNightClassPastItsStartLeavesTheScreenFree() throws Exception {
        // A night class on yesterday's weekday whose start and end, taken as today's times, have
        // already passed.
        serveTestRoom(false, "{id:'306',name:'Late Watch',venue:'3',days:['" + DateTimeUtils.yesterdayDayName() + "'],start:'" + at(-10)
                + "',end:'" + at(-5) + "',type:'5',shift:'1'}");
        VenueClasses_Fixed screen = openVenue(ADMIN, ADMIN_PASSWORD, 2);
        tap(screen, "Late Watch");
        // The tap raises a progress dialog that must end dismissed, with no roster started.
        Dialog progress = await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog ? ShadowDialog.getLatestDialog() : null);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void updateOnAnOlderAppOpensTheStorePage() {
        VenueClasses_Fixed screen = openVenue(ADMIN, ADMIN_PASSWORD, 0);
        // Setting the installed version name to 0.9 makes the tap raise the update dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        tap(screen, "Open Lab");
        Dialog update = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The update dialog is the showing one that holds the sucess view.
            return d != null && d.isShowing() && d.findViewById(R.id.sucess) != null ? d : null;
        });
        update.findViewById(R.id.dbtn_submit).performClick();
        // Its submit button opens the store page for the app's package.
        assertEquals("market://details?id=com.obvaza.adminv2", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
