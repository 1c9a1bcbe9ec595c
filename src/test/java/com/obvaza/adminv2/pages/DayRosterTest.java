/*
 * Covers the day roster screens against the stub server. VenueStudents is started with a class
 * record in extra "z", and shows the students fetched from the server and saved locally, with
 * statuses taken from stored attendance rows. Tests check the counters, letter filtering, search,
 * the options menu, the on-duty leave dialog, and how the class time window governs back and
 * marking. They also check the timed uploads and the beacon scan that run while a roster is open.
 * idle(Duration) advances the clock so that scheduled work runs. open() waits for the first row so
 * that lookups by position never meet an unlaid row.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.db.AppDatabaseHolder;
import com.obvaza.adminv2.db.BeaconDao;
import com.obvaza.adminv2.views.RefreshList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseManager;
import app.model.ReportResponse;
import app.model.StudentListResponse.StudentRecord;
import app.prefs.AppPreferences;

/** The day roster (VenueStudents, VenueStudents_pro): students fetched and stored, statuses, letters, search, leave, window, uploads. */
public class DayRosterTest extends ServerTest {

    @Before
    public void setUpDevice() {
        // Every test needs the demo institute before it can log in.
        setUpInstitute();
    }

    @Test
    public void rosterIsFetchedStoredAndBrowsed() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        // A present row for 5002 is written before the roster opens, so row 1 (Bilal Khan) shows P
        // while the others show the default A.
        mark(app, "5002", "P", " ");
        app.getSharedPreferences("runningclass", 0).edit().putString("repeat", "2").putString("classname", "Physics 101").commit();
        VenueStudents roster = open(MarkAttendanceTest.openLab(app));
        assertEquals("Open Lab", roster.getTitle().toString());
        RecyclerView rv = roster.findViewById(R.id.rv);
        // The four fetched students are both shown and saved under class 103 with repeat key "1".
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals(4, new DatabaseManager(app).getStudentsByClass("103", "1").size());
        assertEquals("Bilal Khan", text(rv, 1, R.id.tv_student_name));
        assertEquals("P", text(rv, 1, R.id.tv_attendance));
        assertEquals("A", text(rv, 0, R.id.tv_attendance));
        // Four students with one present leaves three absent.
        assertEquals("Absent: 3", ((TextView) roster.findViewById(R.id.absent)).getText().toString());

        // After two seconds of clock time a one-time hint appears, and exactly one view with the
        // text "GOT IT" must exist.
        idle(Duration.ofSeconds(2));
        ArrayList<View> gotIt = new ArrayList<>();
        roster.getWindow().getDecorView().findViewsWithText(gotIt, "GOT IT", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, gotIt.size());

        roster.findViewById(R.id.btnC).performClick();
        // After tapping C the test waits for the letter badge to show C, with four rows still in
        // the adapter.
        await(() -> rv.getAdapter().getItemCount() == 4 && roster.findViewById(R.id.btn_letter).getVisibility() == View.VISIBLE);
        assertEquals("C", ((TextView) roster.findViewById(R.id.btn_letter)).getText().toString());
        roster.findViewById(R.id.btnZ).performClick();
        // No student's name starts with Z, so a toast is shown instead.
        assertEquals("No name to this alphabet", ShadowToast.getTextOfLatestToast());

        // The options menu is created on a standalone MenuBuilder so its items can be read and
        // selected directly.
        MenuBuilder menu = new MenuBuilder(roster);
        roster.onCreateOptionsMenu(menu);
        // Only 5002's row is pending, so the title reads 1. The item becomes visible only once the
        // count has loaded.
        assertEquals("Un-Uploaded (1)", await(() -> menu.findItem(R.id.refresh_new).isVisible() ? menu.findItem(R.id.refresh_new).getTitle().toString() : null));
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("kh", false);
        // The query "kh" leaves a single row, Bilal Khan.
        assertEquals(1, rv.getAdapter().getItemCount());

        // reload_data opens RefreshList, which finishes by itself once it is done.
        roster.onOptionsItemSelected(menu.findItem(R.id.reload_data));
        Intent reload = shadowOf(roster).getNextStartedActivity();
        assertEquals(RefreshList.class.getName(), reload.getComponent().getClassName());
        Activity refresh = Robolectric.buildActivity(RefreshList.class, reload).setup().get();
        await(refresh::isFinishing);
    }

    @Test
    public void staleSessionFallsBackToStoredRosterWithStatuses() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        StudentRecord lab = MarkAttendanceTest.openLab(app);
        // The first open saves the roster locally so the later open has something to fall back on.
        open(lab);
        mark(app, "5001", "P", " ");
        // With an expired session key the second open cannot fetch a roster and shows the stored
        // one, still carrying 5001's P status.
        sessionKey("expired");

        VenueStudents roster = open(lab);
        RecyclerView rv = roster.findViewById(R.id.rv);
        assertEquals("P", text(rv, 0, R.id.tv_attendance));
        assertEquals("Present: 1", ((TextView) roster.findViewById(R.id.present)).getText().toString());
        // Letter B on the stored roster must hide the progress bar and keep all four rows visible.
        roster.findViewById(R.id.btnB).performClick();
        await(() -> roster.findViewById(R.id.pb).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(4, rv.getAdapter().getItemCount());
    }

    @Test
    public void onDutyAsksPasscodeThenMarksLeave() throws Exception {
        logIn(STAFF, STAFF_PASSWORD);
        // A staff login with setDbtn(false) is what makes the on-duty link visible on the first
        // row.
        new AppPreferences(app).setDbtn(false);
        VenueStudents roster = open(MarkAttendanceTest.openLab(app));
        View onDuty = ((RecyclerView) roster.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_clickOnDuty);
        assertEquals(View.VISIBLE, onDuty.getVisibility());

        onDuty.performClick();
        // Submitting with an empty password field gives a prompt, not a check.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_osubmit).performClick();
        assertEquals("Enter password ", ShadowToast.getTextOfLatestToast());
        passcode("wrong");
        assertEquals("Password is Incorrect", ShadowToast.getTextOfLatestToast());
        onDuty.performClick();
        // With the right password a leave list opens, and picking item 2 starts MarkAttendance for
        // row 0's student.
        passcode(STAFF_PASSWORD);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_Leaves)).performItemClick(null, 2, 2);

        Intent mark = shadowOf(roster).getNextStartedActivity();
        assertEquals(MarkAttendance.class.getName(), mark.getComponent().getClassName());
        // The intent carries the student (5001), attendance type "2", the leave name as remarks,
        // and position "3".
        assertEquals("5001", ((app.model.ReportResponse.ReportEntry) mark.getSerializableExtra("z")).userId);
        assertEquals("2", mark.getStringExtra("attentype"));
        assertEquals("Casual Leave", mark.getStringExtra("remarks"));
        assertEquals("3", mark.getStringExtra("position"));
    }

    @Test
    public void backAndMarkingOnlyInsideClassWindow() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        VenueStudents inside = open(MarkAttendanceTest.openLab(app));
        // Inside the class window, back is blocked.
        inside.onBackPressed();
        assertFalse(inside.isFinishing());

        StudentRecord ended = MarkAttendanceTest.openLab(app);
        // Both fields are set to twenty minutes ago, which makes this class count as already
        // ended.
        ended.fatherName = ended.mobile = DateTimeUtils.formatTime(System.currentTimeMillis() - 20 * 60000L);
        VenueStudents outside = open(ended);
        ((RecyclerView) outside.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_clickHere).performClick();
        // Tapping "click here" on an ended class shows a toast and restarts at Splash.
        assertEquals("This has ended ", ShadowToast.getTextOfLatestToast());
        assertEquals(Splash.class.getName(), shadowOf(outside).getNextStartedActivity().getComponent().getClassName());
        // Outside the window, back finishes the roster and again opens Splash.
        outside.onBackPressed();
        assertTrue(outside.isFinishing());
        assertEquals(Splash.class.getName(), shadowOf(outside).getNextStartedActivity().getComponent().getClassName());

        // Started with no extras, the fixed roster reports the class finished and opens Splash.
        VenueStudents_pro pro = Robolectric.buildActivity(VenueStudents_pro.class).setup().get();
        assertEquals("Your class has been finished ", ShadowToast.getTextOfLatestToast());
        assertEquals(Splash.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proRosterUploadsPendingRowsAndSelfiesEveryFiveMinutes() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        open(MarkAttendanceTest.openLab(app));
        mark(app, "5001", "P", " ");
        // The selfie file is named after class 103 and student 5001. The fixed roster uploads it
        // and then removes the file.
        File selfie = new File(SelfieStorage.saveCompressedSelfie(app, new byte[]{1, 2, 3}, "103_5001_x_y.jpg"));

        VenueStudents_pro pro = Robolectric.buildActivity(VenueStudents_pro.class).setup().get();
        // Uploading starts as soon as the fixed roster opens: the selfie file disappears and no
        // pending rows remain.
        await(() -> !selfie.exists());
        await(() -> new DatabaseManager(app).getAttendanceNotUploaded("0").isEmpty());
        RecyclerView rv = pro.findViewById(R.id.rv);
        await(() -> rv.findViewHolderForAdapterPosition(0));
        assertEquals("P", text(rv, 0, R.id.tv_attendance));
        assertEquals("P", MarkAttendanceTest.serverStatus(app, "103", "5001"));
        assertEquals(3, (int) MarkAttendanceTest.photo(server, "5001"));

        mark(app, "5002", "O", "On Duty");
        // A row added later is still pending after four minutes and gone after the fifth, which
        // shows the timed upload repeats every five minutes.
        idle(Duration.ofMinutes(4));
        assertEquals(1, new DatabaseManager(app).getAttendanceNotUploaded("0").size());
        idle(Duration.ofMinutes(1));
        await(() -> new DatabaseManager(app).getAttendanceNotUploaded("0").isEmpty());
        assertEquals("O", MarkAttendanceTest.serverStatus(app, "103", "5002"));
    }

    /** A biometric class shown from stored students (no roster from the server) spans the whole day: back stays blocked. */
    @Test
    public void biometricRosterFromStoredStudentsKeepsTheWholeDay() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        StudentRecord biometric = MarkAttendanceTest.openLab(app);
        // studentId and email are given the class id (999) and repeat key (4) that storeStudent
        // uses, and the end time is already twenty minutes in the past.
        biometric.studentId = "999";
        biometric.email = "4";
        biometric.fatherName = biometric.mobile = DateTimeUtils.formatTime(System.currentTimeMillis() - 20 * 60000L);
        storeStudent(app, "999", "4");
        VenueStudents stored = open(biometric);
        stored.onBackPressed();
        assertFalse(stored.isFinishing());
    }

    /** At a fixed venue in Bluetooth mode the roster scans for the venue's beacons 20 minutes in; only a listed id counts. */
    @Test
    public void venueScanCountsOnlyListedBeaconsAndEndsWithTheRoster() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        AppPreferences session = new AppPreferences(app);
        // A fixed venue in Bluetooth mode, with two beacon ids listed for the venue.
        session.setVenueSelect("Yes");
        session.setBlueAtt(true);
        new app.prefs2.AppPreferences(app).setVenueBeacons("beacon-main-1,beacon-main-2");
        StudentRecord lab = MarkAttendanceTest.openLab(app);
        BeaconDao dao = AppDatabaseHolder.getInstance(app).getDatabase().getBeaconDao();
        // "9999" sorts after any yyyy-MM-dd date string, so this removes every uploaded beacon row
        // before the scan. It runs off the main thread for Room.
        Executors.newSingleThreadExecutor().submit(() -> dao.deleteByUploadAndDateBefore("1", "9999")).get();
        // Set only for the scan below and cleared in finally, so later tests run without it.
        System.setProperty("kontakt.beacons", "main-1");
        try {
            open(lab);
            // Twenty minutes brings on the scan, and fifteen more seconds let it finish and log
            // its result.
            idle(Duration.ofMinutes(20));
            idle(Duration.ofSeconds(15));
            // "main-1" does not equal either listed id, so the logged and uploaded row carries "No
            // beacon found" instead of an id.
            assertEquals("No beacon found", await(() -> {
                try {
                    List<com.obvaza.adminv2.db.BeaconRecord> sent = Executors.newSingleThreadExecutor().submit(() -> dao.findByUpload("1")).get();
                    return sent.isEmpty() ? null : sent.get(0).getBeaconId();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }));
        } finally {
            System.clearProperty("kontakt.beacons");
        }

        ActivityController<VenueStudents> left = Robolectric.buildActivity(VenueStudents.class,
                new Intent(app, VenueStudents.class).putExtra("z", lab)).setup();
        // With the roster destroyed and Bluetooth switched off, 21 minutes of clock must pass
        // without any scan switching it back on.
        left.pause().stop().destroy();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        idle(Duration.ofMinutes(21));
        assertFalse(bluetooth.isEnabled());

        // With Bluetooth reported as unsupported, the roster must still open and show its first
        // row.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open(lab);
    }

    /** A mark made after a mark dialog was cancelled is uploaded five minutes on; a destroyed roster schedules no more uploads. */
    @Test
    public void proRosterUploadsAfterACancelledMarkUntilDestroyed() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        open(MarkAttendanceTest.openLab(app));
        ActivityController<VenueStudents_pro> pro = Robolectric.buildActivity(VenueStudents_pro.class).setup();
        RecyclerView rv = pro.get().findViewById(R.id.rv);
        await(() -> rv.findViewHolderForAdapterPosition(0));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_clickHere).performClick();
        // The mark dialog is opened from row 0 and then cancelled before the row is written
        // directly.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_cancel).performClick();
        mark(app, "5001", "P", " ");
        // After five minutes the timed upload sends the row made after the cancelled dialog.
        idle(Duration.ofMinutes(5));
        DatabaseManager db = new DatabaseManager(app);
        await(() -> db.getAttendanceNotUploaded("0").isEmpty());

        pro.pause().stop().destroy();
        // Once the screen is destroyed, its handler holds no pending message with what 0.
        assertFalse(pro.get().handler.hasMessages(0));
    }

    /** Asha Rao stored as a student of the class (under the repeat key) that the server has no roster for. */
    static void storeStudent(Context app, String classId, String repeat) {
        // The JSON keys are the serialized names of ReportResponse's fields. The parsed reports
        // list is saved under classId and the repeat key.
        new DatabaseManager(app).addStudents(classId, new Gson().fromJson("{\"ksArat\":[{\"NsnHwX\":\"Asha Rao\",\"RsmHsTs\":\"R001\","
                + "\"UnfTsB\":\"5001\",\"PgTsmV\":\"\",\"KisTaL\":\"2\",\"TdhYs\":\"2024-01-08 09:00:00\"}]}", ReportResponse.class).reports, repeat);
    }

    /** A row of today's attendance in class 103 as the capture screens write it, not yet uploaded. */
    static void mark(Context app, String userId, String status, String remark) {
        // The roll number is built from the user id: "5001".substring(3) is "1", giving "R001".
        // addAttendance must report success.
        assertTrue(new DatabaseManager(app).addAttendance(userId, "103", "101", DateTimeUtils.currentDate(), DateTimeUtils.currentTime(),
                "103_" + userId + ".jpg", "0", "0", " ", "admin@demo.example", remark, "0", status, "0", "0.0", "0.0", " ", "0.0",
                "1", "0", "Open Lab", "R00" + userId.substring(3)));
    }

    /** Starts the roster with the class as the venue screen does and waits for its rows. */
    private VenueStudents open(StudentRecord classRecord) {
        // The class record travels in extra "z", where the roster reads it.
        VenueStudents roster = Robolectric.buildActivity(VenueStudents.class,
                new Intent(app, VenueStudents.class).putExtra("z", classRecord)).setup().get();
        RecyclerView rv = roster.findViewById(R.id.rv);
        // Waits until row 0 has a view holder, since the callers read rows by position straight
        // away.
        await(() -> rv.findViewHolderForAdapterPosition(0));
        return roster;
    }

    private static String text(RecyclerView rv, int position, int id) {
        // Reads the text of one view inside a row that is already laid out.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Fills the password field of the most recent dialog and submits it.
     */
    private static void passcode(String text) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_opassword)).setText(text);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_osubmit).performClick();
    }
}
