/*
 * Exercises the night-class rosters, `VenueStudentsNight` and `VenueStudentsNight_pro`, against
 * the stub server and the local database. `nightClass` builds the class record a venue screen
 * would pass in. `saveClass` writes the shared "runningclass" preferences and day/night flag the
 * pro roster reads at start. `present` writes local marks directly. Tests open a roster, then
 * check row text, dialogs, started intents, toasts and flags. Time-window tests build start and
 * end times relative to now, so the roster keeps or ends the class.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.views.RefreshList;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseManager;
import app.model.ReportResponse;
import app.model.StudentListResponse;
import app.prefs.AppPreferences;

/** Night-class rosters (plain and pro): the roster and its marks, on duty, A–Z, search, menu, uploads, the night window. */
public class NightRosterTest extends ServerTest {
    /**
     * Runs before each test so the institute exists on the stub server.
     */
    @Before
    public void allowMarking() {
        setUpInstitute();
    }

    /** Night class 201 (students Asha, Esha, Farid) as the venue screen gets it from the server. */
    static StudentListResponse.StudentRecord nightClass(String type, String shift, String day, String start, String end) {
        // Builds one JSON record holding the type, shift, weekday, start and end, with the other
        // fields fixed. It is parsed through Gson so the record matches what the venue screen
        // receives.
        String json = "{\"ksArat\":[{\"KimAeX\":\"" + shift + "\",\"LodmQB\":\"Night Shift\",\"KatvWa\":\"" + start
                + "\",\"OmAvRX\":\"" + end + "\",\"GunTar\":\"480\",\"JusRvA\":\"2024-01-08 09:00:00\",\"LoAnDaN\":\"" + day
                + "\",\"AtenUst\":\"" + type + "\",\"ImsRvQ\":\"201\"}]}";
        return new Gson().fromJson(json, StudentListResponse.class).students.get(0);
    }

    /**
     * Defaults to type "5" and shift "1"; the roster later reports this "5" as the day/night flag.
     */
    static StudentListResponse.StudentRecord nightClass(String day, String start, String end) {
        return nightClass("5", "1", day, start, end);
    }

    /** The English weekday name of the day this many days back. */
    static String day(int back) {
        // `day(0)` is today's name and `day(1)` yesterday's, for example "Monday".
        return LocalDate.now().minusDays(back).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /** "runningclass" and the day/night flag as the venue screen saves them before opening the pro roster. */
    static void saveClass(Context context, StudentListResponse.StudentRecord c) {
        // `commit` writes synchronously, so a pro roster built right after this call already sees
        // the class.
        context.getSharedPreferences("runningclass", 0).edit().putString("repeat", c.name).putString("timespen", c.getStatusText())
                .putString("classname", c.rollNumber).putString("classstart", c.fatherName).putString("classend", c.mobile)
                .putString("classstart1", c.gender).putString("classid", c.studentId).putString("date1", DateTimeUtils.currentDate())
                .putString("classday", c.dob).commit();
        // The record's email field is stored as the day/night flag, as the venue screen does.
        new app.prefs2.AppPreferences(context).setDayNightFlag(c.email);
    }

    /** A present mark of class 201 (shift 1) stored as the mark screens store it. */
    static void present(Context context, String user, String date, String time) {
        // Stored with the same field layout as the mark screens, so the rosters' status and "Last
        // Marked" logic read it like a real mark.
        new DatabaseManager(context).addAttendance(user, "201", "101", date, time, "x.jpg", "0", "0", " ", "prof@demo.example",
                " ", "0", "P", "0", "0.0", "0.0", " ", "0.0", "1", "0", "Night Shift", "R001");
    }

    private VenueStudentsNight open(StudentListResponse.StudentRecord c) {
        // The class record travels in the "z" extra, as the venue screen sends it.
        return Robolectric.buildActivity(VenueStudentsNight.class, new Intent(app, VenueStudentsNight.class).putExtra("z", c)).setup().get();
    }

    /** Row views once the list has bound its first rows. */
    static View row(RecyclerView rv, int position) {
        // Waits until the adapter has bound the requested position, since rows appear
        // asynchronously.
        await(() -> rv.findViewHolderForAdapterPosition(position));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static int photoStatus(String baseUrl, String user) throws Exception {
        // Returns the HTTP status of the user's photo URL; 200 means the server has the selfie.
        return ((HttpURLConnection) new URL(baseUrl + "photos/" + user + ".jpg").openConnection()).getResponseCode();
    }

    /**
     * Plain roster from the server: three students, titles and saved class state, then "click
     * here" on row 1 opens `MarkAttendanceNight` with the student in "z" and the class in "zz".
     */
    @Test
    public void rosterFromServerOpensMarkScreen() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        VenueStudentsNight roster = open(nightClass(day(0), "00:00", "06:00"));
        RecyclerView rv = roster.findViewById(R.id.rv);
        assertEquals("Asha Rao", text(row(rv, 0), R.id.tv_student_name));
        assertEquals("A", text(row(rv, 1), R.id.tv_attendance));
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Night Shift (N)", roster.getTitle().toString());
        SharedPreferences running = app.getSharedPreferences("runningclass", 0);
        assertEquals("201", running.getString("classid", ""));
        assertEquals(day(0), running.getString("classday", ""));
        // Opening the roster stores type "5" as the day/night flag.
        assertEquals("5", new app.prefs2.AppPreferences(app).getDayNightFlag());

        row(rv, 1).findViewById(R.id.tv_clickHere).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hi Esha Patel", text(dialog, R.id.name));
        dialog.findViewById(R.id.dbtn_submit).performClick();
        Intent mark = shadowOf(roster).getNextStartedActivity();
        assertEquals(MarkAttendanceNight.class.getName(), mark.getComponent().getClassName());
        assertEquals("5005", ((ReportResponse.ReportEntry) mark.getSerializableExtra("z")).userId);
        assertEquals("201", ((StudentListResponse.StudentRecord) mark.getSerializableExtra("zz")).studentId);
    }

    @Test
    public void lettersSearchAndMenu() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        VenueStudentsNight roster = open(nightClass(day(0), "00:00", "06:00"));
        RecyclerView rv = roster.findViewById(R.id.rv);
        row(rv, 0);
        // Tapping a letter shows a bubble with it and scrolls to the first name under it; Farid is
        // at position 2.
        roster.findViewById(R.id.btnF).performClick();
        assertTrue(roster.findViewById(R.id.btn_letter).isShown());
        assertEquals("F", text(roster.getWindow().getDecorView(), R.id.btn_letter));
        assertEquals("Farid Noor", text(row(rv, 2), R.id.tv_student_name));
        roster.findViewById(R.id.btnZ).performClick();
        // No student starts with Z, so only a toast appears.
        assertEquals("No name to this alphabet", ShadowToast.getTextOfLatestToast());

        // A second is let pass before the action bar's search view is looked up.
        idle(Duration.ofSeconds(1));
        SearchView search = searchView(roster.getWindow().getDecorView());
        // The query filters the list: "far" leaves only Farid, matching regardless of case.
        search.setQuery("far", false);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Farid Noor", text(row(rv, 0), R.id.tv_student_name));

        shadowOf(roster).clickMenuItem(R.id.reload_data);
        Intent reload = shadowOf(roster).getNextStartedActivity();
        assertEquals(RefreshList.class.getName(), reload.getComponent().getClassName());
        // Reload hands the class to `RefreshList` in the "class" extra.
        assertEquals("201", ((StudentListResponse.StudentRecord) reload.getSerializableExtra("class")).studentId);
        shadowOf(roster).clickMenuItem(R.id.Upload);
        assertEquals(Upload_Attandance.class.getName(), shadowOf(roster).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Staff with the dbtn preference off see "on duty"; a wrong passcode toasts and closes the
     * dialog, and the right one leads to the leave list.
     */
    @Test
    public void onDutyAsksPasscodeThenOpensLeaveMark() {
        logIn(STAFF, STAFF_PASSWORD);
        new AppPreferences(app).setDbtn(false);
        VenueStudentsNight roster = open(nightClass(day(0), "00:00", "06:00"));
        RecyclerView rv = roster.findViewById(R.id.rv);
        View onDuty = row(rv, 0).findViewById(R.id.tv_clickOnDuty);
        assertEquals(View.VISIBLE, onDuty.getVisibility());

        onDuty.performClick();
        AlertDialog passcode = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) passcode.findViewById(R.id.et_opassword)).setText("0000");
        passcode.findViewById(R.id.btn_osubmit).performClick();
        assertEquals("Password is Incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(passcode.isShowing());

        onDuty.performClick();
        passcode = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) passcode.findViewById(R.id.et_opassword)).setText(STAFF_PASSWORD);
        passcode.findViewById(R.id.btn_osubmit).performClick();
        ListView leaves = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_Leaves);
        // List position 1 starts a leave mark whose "attentype" and "position" are both "2", one
        // above the position, with "Medical Leave" as the remarks.
        shadowOf(leaves).performItemClick(1);
        Intent leave = shadowOf(roster).getNextStartedActivity();
        assertEquals(MarkAttendanceNight.class.getName(), leave.getComponent().getClassName());
        assertEquals("2", leave.getStringExtra("attentype"));
        assertEquals("Medical Leave", leave.getStringExtra("remarks"));
        assertEquals("2", leave.getStringExtra("position"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void proRosterUploadsOfflineMarksEveryFiveMinutes() throws Exception {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        new AppPreferences(app).setQuesAns(false);
        VenueStudentsNight roster = open(nightClass(day(0), "00:00", "06:00"));
        row((RecyclerView) roster.findViewById(R.id.rv), 0).findViewById(R.id.tv_clickHere).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        // Going offline before the capture screen is built keeps the mark and compressed selfie
        // pending locally.
        setOnline(false);
        MarkAttendanceNight mark = Robolectric.buildActivity(MarkAttendanceNight.class, shadowOf(roster).getNextStartedActivity()).setup().get();
        MarkAttendanceTest.capture(mark, "getDetectionCallback");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        Intent next = shadowOf(mark).getNextStartedActivity();
        DatabaseManager db = new DatabaseManager(app);
        File compressed = new File(SelfieStorage.getCompressedDir(app));
        assertEquals(1, db.getAttendanceNotUploaded("0").size());
        assertEquals(1, compressed.list().length);

        // The pro roster is opened with the intent the result dialog started, and shows the
        // offline mark as "P".
        VenueStudentsNight_pro pro = Robolectric.buildActivity(VenueStudentsNight_pro.class, next).setup().get();
        RecyclerView rv = pro.findViewById(R.id.rv);
        assertEquals("P", text(row(rv, 0), R.id.tv_attendance));
        // The pro title is expected with two spaces before "(N)", unlike the plain roster's.
        assertEquals("Night Shift  (N)", pro.getTitle().toString());
        setOnline(true);
        // After four minutes nothing has been uploaded yet; only the fifth minute's run drains the
        // table and the compressed directory.
        idle(Duration.ofMinutes(4));
        assertEquals(1, db.getAttendanceNotUploaded("0").size());
        idle(Duration.ofMinutes(1));
        await(() -> db.getAttendanceNotUploaded("0").isEmpty() && compressed.list().length == 0);
        assertEquals(200, photoStatus(server.baseUrl(), "5001"));
    }

    /**
     * With day/night flag "7", both rosters replace the name line with "Last Marked", the mark's
     * date, a newline, and its time.
     */
    @Test
    public void lastMarkedModeShowsTheNewestMark() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        String date = DateTimeUtils.currentDate(), time = DateTimeUtils.currentTime();
        present(app, "5001", date, time);
        saveClass(app, nightClass(day(0), "00:00", "06:00"));
        // Overrides the flag `saveClass` just wrote from the record, since the record's type is
        // "5".
        new app.prefs2.AppPreferences(app).setDayNightFlag("7");
        VenueStudentsNight_pro pro = Robolectric.buildActivity(VenueStudentsNight_pro.class).setup().get();
        assertEquals("Last Marked " + date + "\n" + time, text(row((RecyclerView) pro.findViewById(R.id.rv), 0), R.id.tv_name));

        // The plain roster gets flag "7" from its class record instead.
        VenueStudentsNight roster = open(nightClass("7", "1", day(0), "00:00", "06:00"));
        assertEquals("Last Marked " + date + "\n" + time, text(row((RecyclerView) roster.findViewById(R.id.rv), 0), R.id.tv_name));
    }

    /** Inside today's session or yesterday's (until ten minutes after its end) the roster stays; after that the class ends. */
    @Test
    public void nightWindowKeepsOrEndsTheClass() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        // Each supplier builds its record at use time, so the relative times are computed when the
        // roster opens.
        List<Supplier<StudentListResponse.StudentRecord>> running = Arrays.asList(
                () -> nightClass(day(0), at(0), "06:00"),     // today's, started this minute
                () -> nightClass(day(1), at(1), at(-9)));     // yesterday's, in the last minute of its ten
        List<Supplier<StudentListResponse.StudentRecord>> ended = Arrays.asList(
                () -> nightClass(day(1), at(1), at(-10)),     // yesterday's, ten minutes after its end
                () -> nightClass(day(0), at(1), at(-9)),      // today's, not started yet
                () -> nightClass(day(2), "00:00", "06:00"));  // started, but on another day
        for (Supplier<StudentListResponse.StudentRecord> c : running) {
            VenueStudentsNight roster = open(c.get());
            // A running class shows the mark dialog, back is blocked with no activity started, and
            // the flag stays "5".
            row(roster.findViewById(R.id.rv), 0).findViewById(R.id.tv_clickHere).performClick();
            assertEquals("Hi Asha Rao", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.name));
            roster.onBackPressed();
            assertFalse(roster.isFinishing());
            assertNull(shadowOf(roster).getNextStartedActivity());
            assertEquals("5", new app.prefs2.AppPreferences(app).getDayNightFlag());
        }
        for (Supplier<StudentListResponse.StudentRecord> c : ended) {
            VenueStudentsNight roster = open(c.get());
            // An ended class sends the row tap to `Splash` with a toast and clears the flag; back
            // then finishes the roster and starts `Splash` again.
            row(roster.findViewById(R.id.rv), 0).findViewById(R.id.tv_clickHere).performClick();
            assertEquals(Splash.class.getName(), shadowOf(roster).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Class has ended", ShadowToast.getTextOfLatestToast());
            assertEquals("", new app.prefs2.AppPreferences(app).getDayNightFlag());
            roster.onBackPressed();
            assertTrue(roster.isFinishing());
            assertEquals(Splash.class.getName(), shadowOf(roster).getNextStartedActivity().getComponent().getClassName());
        }

        // The pro roster checks the window at start-up: yesterday's class ten minutes past its end
        // leaves for `Splash` with its own toast text.
        saveClass(app, nightClass(day(1), at(1), at(-10)));
        VenueStudentsNight_pro pro = Robolectric.buildActivity(VenueStudentsNight_pro.class).setup().get();
        assertEquals(Splash.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Your class has been finished ", ShadowToast.getTextOfLatestToast());
        assertEquals("", new app.prefs2.AppPreferences(app).getDayNightFlag());
    }

    @Test
    public void yesterdaysNightShowsOneSpanAcrossMidnight() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        // The evening mark, on the previous date, falls after the class start; the morning mark,
        // today, falls before its end.
        String evening = at(65) + ":00", morning = at(-30) + ":00";
        present(app, "5001", DateTimeUtils.previousDate(), evening);
        present(app, "5001", DateTimeUtils.currentDate(), morning);
        VenueStudentsNight roster = open(nightClass(day(1), at(60), at(-5)));
        View row = row(roster.findViewById(R.id.rv), 0);
        assertEquals("P", text(row, R.id.tv_attendance));
        // The row joins the two marks in 12-hour form as one "evening-morning" span.
        assertEquals(DateTimeUtils.formatTime12Hour(evening) + "-" + DateTimeUtils.formatTime12Hour(morning), text(row, R.id.tv_name));
    }

    @Test
    public void secondShiftTitleIsTheClassOwn() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        // The running-class preferences are filled with other values first, to show that the title
        // comes from the opened class, not from them.
        app.getSharedPreferences("runningclass", 0).edit().putString("repeat", "2").putString("classname", "Physics 101").commit();
        assertEquals("Night Shift (N)", open(nightClass(day(0), "00:00", "06:00")).getTitle().toString());
        // Shift "2" adds "(Second Shift)" before "(N)".
        assertEquals("Night Shift (Second Shift) (N)", open(nightClass("5", "2", day(0), "00:00", "06:00")).getTitle().toString());
    }

    @Test
    public void refusedRosterShowsStoredStudentsWithTheirMarks() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        StudentListResponse.StudentRecord night = nightClass(day(0), "00:00", "06:00");
        // The first open fetches the roster from the server, which leaves stored students behind.
        row(open(night).findViewById(R.id.rv), 0);
        present(app, "5001", DateTimeUtils.currentDate(), DateTimeUtils.currentTime());
        // With the session key revoked, the server refuses the second fetch, so the roster falls
        // back to stored students and local marks.
        sessionKey("revoked");
        RecyclerView rv = open(night).findViewById(R.id.rv);
        assertEquals("Asha Rao", text(row(rv, 0), R.id.tv_student_name));
        assertEquals("P", text(row(rv, 0), R.id.tv_attendance));
    }

    /** A biometric class shown from stored students (no roster from the server) spans the whole day: back stays blocked. */
    @Test
    public void biometricNightFromStoredStudentsKeepsTheWholeDay() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        // Type "4" with a class id that only the stored student list knows. The start and end come
        // later today, yet back stays blocked.
        StudentListResponse.StudentRecord biometric = nightClass("4", "1", day(0), at(30), at(60));
        biometric.studentId = "299";
        DayRosterTest.storeStudent(app, "299", "4");
        VenueStudentsNight stored = open(biometric);
        row(stored.findViewById(R.id.rv), 0);
        stored.onBackPressed();
        assertFalse(stored.isFinishing());
    }

    /** A mark made after the roster opened, with a mark dialog cancelled before it, is uploaded; a destroyed roster schedules no more uploads. */
    @Test
    public void proRosterUploadsLaterMarksUntilDestroyed() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        saveClass(app, nightClass(day(0), "00:00", "06:00"));
        ActivityController<VenueStudentsNight_pro> pro = Robolectric.buildActivity(VenueStudentsNight_pro.class).setup();
        row(pro.get().findViewById(R.id.rv), 0).findViewById(R.id.tv_clickHere).performClick();
        // The mark dialog is cancelled; the mark is written straight to the database afterwards.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_cancel).performClick();
        present(app, "5001", DateTimeUtils.currentDate(), DateTimeUtils.currentTime());
        DatabaseManager db = new DatabaseManager(app);
        // Five minutes reach the periodic upload, which must send a mark made after the roster
        // opened.
        idle(Duration.ofMinutes(5));
        await(() -> db.getAttendanceNotUploaded("0").isEmpty());

        pro.pause().stop().destroy();
        // After destroy, no message with `what` 0 is left queued on the roster's handler.
        assertFalse(pro.get().handler.hasMessages(0));
    }

    /** Yesterday's class once today's start has passed: the rows of present students leave for Splash once, not once each. */
    @Test
    public void endedProRosterLeavesForSplashOnce() {
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        String noon = at(0) + ":00";
        // Both students are marked on the previous date, so both rows are present.
        present(app, "5001", DateTimeUtils.previousDate(), noon);
        present(app, "5005", DateTimeUtils.previousDate(), noon);
        // Yesterday's class whose start has passed again today, so the pro roster treats it as
        // ended.
        saveClass(app, nightClass(day(1), at(-60), at(-30)));
        VenueStudentsNight_pro pro = Robolectric.buildActivity(VenueStudentsNight_pro.class).setup().get();
        row(pro.findViewById(R.id.rv), 0);
        idle();
        int splashes = 0;
        // Drains every started intent and counts only the `Splash` starts.
        for (Intent started; (started = shadowOf(pro).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(Splash.class.getName())) splashes++;
        }
        assertEquals(2, splashes);
        assertTrue(pro.isFinishing());
    }

    /** The search box the action bar shows for the roster's menu. */
    static SearchView searchView(View view) {
        // Depth-first search; returns the first `SearchView` found, or null if the tree has none.
        if (view instanceof SearchView) return (SearchView) view;
        // The `instanceof` check runs on every pass, so a plain view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
