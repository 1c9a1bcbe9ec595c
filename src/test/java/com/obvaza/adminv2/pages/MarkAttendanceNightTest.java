/*
 * Tests the night-class capture screens, MarkAttendanceNight and MarkAttendanceNight_Fixed, while
 * logged in as a professor. A screen is reached from a night roster ("click here" and then the
 * dialog's submit) or through an intent built by hand. MarkAttendanceTest.capture is then called
 * with the name of the screen's private detection callback to feed it a face. Checks read today's
 * rows for class 201, shift 1, from the local database, along with the photo status the stub
 * server reports, the result dialog, and the next screen started. Night classes and stored present
 * rows come from NightRosterTest helpers.
 */
package com.obvaza.adminv2.pages;

import static com.obvaza.adminv2.pages.NightRosterTest.day;
import static com.obvaza.adminv2.pages.NightRosterTest.nightClass;
import static com.obvaza.adminv2.pages.NightRosterTest.photoStatus;
import static com.obvaza.adminv2.pages.NightRosterTest.present;
import static com.obvaza.adminv2.pages.NightRosterTest.row;
import static com.obvaza.adminv2.pages.NightRosterTest.saveClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.DateTimeUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseManager;
import app.model.AttendanceRecord;
import app.model.ReportResponse;
import app.model.StudentListResponse;
import app.prefs.AppPreferences;

/** Night-class marking (plain and fixed screens): the session chosen, the face capture, the row, selfie and uploads. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkAttendanceNightTest extends ServerTest {
    private DatabaseManager db;

    @Before
    public void logInAsProfessor() {
        setUpInstitute();
        logIn(PROFESSOR, PROFESSOR_PASSWORD);
        db = new DatabaseManager(app);
    }

    /** Opens the plain screen for the student on the given row of the night roster, as "click here" does. */
    private MarkAttendanceNight markFromRoster(StudentListResponse.StudentRecord night, int position) {
        VenueStudentsNight roster = Robolectric.buildActivity(VenueStudentsNight.class,
                new Intent(app, VenueStudentsNight.class).putExtra("z", night)).setup().get();
        row(roster.findViewById(R.id.rv), position).findViewById(R.id.tv_clickHere).performClick();
        // The confirm dialog's submit starts the plain capture screen, which is rebuilt here from
        // the started intent.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        return Robolectric.buildActivity(MarkAttendanceNight.class, shadowOf(roster).getNextStartedActivity()).setup().get();
    }

    /** The rows of class 201, shift 1, marked today for the student. */
    private List<AttendanceRecord> today(String user) {
        return db.getAttendanceForDate("201", user, DateTimeUtils.currentDate(), "1");
    }

    private static String dialogText(int id) {
        return text(ShadowAlertDialog.getLatestAlertDialog(), id);
    }

    @Test
    public void marksPresentFromNightRoster() throws Exception {
        // The controller is kept so the roster can be paused and resumed after the mark.
        ActivityController<VenueStudentsNight> roster = Robolectric.buildActivity(VenueStudentsNight.class,
                new Intent(app, VenueStudentsNight.class).putExtra("z", nightClass(day(0), "00:00", "06:00"))).setup();
        RecyclerView rv = roster.get().findViewById(R.id.rv);
        row(rv, 0).findViewById(R.id.tv_clickHere).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        MarkAttendanceNight screen = Robolectric.buildActivity(MarkAttendanceNight.class,
                shadowOf(roster.get()).getNextStartedActivity()).setup().get();
        // The plain screen's callback is named getDetectionCallback, while the fixed screen's is
        // getDetectionListener.
        MarkAttendanceTest.capture(screen, "getDetectionCallback");

        // Uploading is asynchronous, so the test waits until 5001 has no unuploaded rows left in
        // class 201.
        await(() -> db.countUnuploaded("5001", "201") == 0);
        AttendanceRecord mark = today("5001").get(0);
        assertEquals("P", mark.status);
        // A 200 from the photo lookup shows the selfie reached the server.
        assertEquals(200, photoStatus(server.baseUrl(), "5001"));
        assertEquals("Asha Rao", dialogText(R.id.name));
        // The result dialog shows the mark's in time in 12-hour form.
        assertEquals(DateTimeUtils.formatTime12Hour(mark.inTime), dialogText(R.id.mintime));
        // Submitting the result dialog opens Question_Activity, with the class id in extra "q2".
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        Intent question = shadowOf(screen).getNextStartedActivity();
        assertEquals(Question_Activity.class.getName(), question.getComponent().getClassName());
        assertEquals("201", question.getStringExtra("q2"));

        // Pausing and resuming makes the roster reload, so row 0 now shows P and the mark's in
        // time.
        roster.pause().resume();
        assertEquals("P", text(row(rv, 0), R.id.tv_attendance));
        assertEquals(DateTimeUtils.formatTime12Hour(mark.inTime), text(row(rv, 0), R.id.tv_name));
    }

    @Test
    public void fixedScreenMarksFromProRoster() throws Exception {
        // With questions turned off, the result dialog on the fixed screen leads back to the fixed
        // roster.
        new AppPreferences(app).setQuesAns(false);
        // The fixed roster takes its class from the saved class rather than from an intent extra.
        saveClass(app, nightClass(day(0), "00:00", "06:00"));
        VenueStudentsNight_pro pro = Robolectric.buildActivity(VenueStudentsNight_pro.class).setup().get();
        row(pro.findViewById(R.id.rv), 1).findViewById(R.id.tv_clickHere).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        // The fixed screen is started for a result and must carry class id 201.
        Intent fixed = shadowOf(pro).getNextStartedActivityForResult().intent;
        assertEquals("201", fixed.getStringExtra("classid"));
        MarkAttendanceNight_Fixed screen = Robolectric.buildActivity(MarkAttendanceNight_Fixed.class, fixed).setup().get();
        MarkAttendanceTest.capture(screen, "getDetectionListener");

        await(() -> db.countUnuploaded("5005", "201") == 0);
        AttendanceRecord mark = today("5005").get(0);
        assertEquals("P", mark.status);
        assertEquals(200, photoStatus(server.baseUrl(), "5005"));
        assertEquals(DateTimeUtils.formatTime12Hour(mark.inTime), dialogText(R.id.mintime));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        assertEquals(VenueStudentsNight_pro.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leaveMarksAreStoredAndSent() throws Exception {
        MarkAttendanceNight plain = markFromRoster(nightClass(day(0), "00:00", "06:00"), 0);
        // A copy of the plain screen's intent with leave extras added. Type "2" with a remark
        // stores status O and keeps the remark.
        Intent leave = new Intent(plain.getIntent()).putExtra("attentype", "2").putExtra("remarks", "Medical Leave").putExtra("position", "2");
        MarkAttendanceTest.capture(Robolectric.buildActivity(MarkAttendanceNight.class, leave).setup().get(), "getDetectionCallback");
        await(() -> db.countUnuploaded("5001", "201") == 0);
        assertEquals("O", today("5001").get(0).status);
        assertEquals("Medical Leave", today("5001").get(0).remarks);
        assertEquals(200, photoStatus(server.baseUrl(), "5001"));

        // Index 1 of the stored students for class 201 and shift 1 is 5005, whose rows are checked
        // below.
        ReportResponse.ReportEntry esha = db.getStudentsByClass("201", "1").get(1);
        // Builds the fixed screen's intent by hand with class and time extras plus the leave
        // extras.
        Intent fixedLeave = new Intent(app, MarkAttendanceNight_Fixed.class).putExtra("z", esha).putExtra("classid", "201")
                .putExtra("end", "06:00").putExtra("start", "00:00").putExtra("repeat", "1").putExtra("timespen", "480")
                .putExtra("classname", "Night Shift").putExtra("attentype", "2").putExtra("remarks", "On Duty").putExtra("position", "1");
        MarkAttendanceTest.capture(Robolectric.buildActivity(MarkAttendanceNight_Fixed.class, fixedLeave).setup().get(), "getDetectionListener");
        await(() -> db.countUnuploaded("5005", "201") == 0);
        assertEquals("O", today("5005").get(0).status);
        assertEquals(200, photoStatus(server.baseUrl(), "5005"));
    }

    /** The permission dialog's pause leaves both capture screens open for the answer; a later pause closes them. */
    @Test
    public void permissionDialogKeepsCaptureScreensOpen() throws Exception {
        Intent plain = markFromRoster(nightClass(day(0), "00:00", "06:00"), 0).getIntent();
        // The fixed screen reuses the plain screen's student record.
        Intent fixed = new Intent(app, MarkAttendanceNight_Fixed.class).putExtra("z", plain.getSerializableExtra("z"))
                .putExtra("classid", "201").putExtra("end", "06:00").putExtra("repeat", "1").putExtra("classname", "Night Shift");
        MarkAttendanceTest.frontCamera(app);
        for (ActivityController<? extends Activity> screen : List.of(Robolectric.buildActivity(MarkAttendanceNight.class, plain).setup(),
                Robolectric.buildActivity(MarkAttendanceNight_Fixed.class, fixed).setup())) {
            // The permission answer is given while the screen is paused. The screen must survive
            // that, and only the following pause finishes it.
            MarkAttendanceTest.grantInDialog(screen);
            assertTrue(screen.pause().get().isFinishing());
        }
    }

    /** The result shows yesterday's night while it runs (else today's early part), or only this mark before a class. */
    @Test
    public void resultShowsTheRunningNightSession() throws Exception {
        String evening = at(65) + ":00", morning = at(-30) + ":00";
        // A present row on the previous date counts as the start of the running night, so the
        // dialog shows it as the in time and this capture as the out time.
        present(app, "5001", DateTimeUtils.previousDate(), evening);
        MarkAttendanceNight screen = markFromRoster(nightClass(day(1), at(60), at(-5)), 0);
        MarkAttendanceTest.capture(screen, "getDetectionCallback");
        String markTime = DateTimeUtils.formatTime12Hour(today("5001").get(0).inTime);
        assertEquals(DateTimeUtils.formatTime12Hour(evening), dialogText(R.id.mintime));
        assertEquals(markTime, dialogText(R.id.outtime));

        // For 5005 the earlier row is from today, so this capture is the second row of the day
        // (index 1) and becomes the out time.
        present(app, "5005", DateTimeUtils.currentDate(), morning);
        MarkAttendanceTest.capture(markFromRoster(nightClass(day(1), at(60), at(-5)), 1), "getDetectionCallback");
        assertEquals(DateTimeUtils.formatTime12Hour(morning), dialogText(R.id.mintime));
        assertEquals(DateTimeUtils.formatTime12Hour(today("5005").get(1).inTime), dialogText(R.id.outtime));

        // With this class saved and passed in extra "zz", index 2 of the stored students (5006)
        // shows only this mark: in time set, out time empty.
        StudentListResponse.StudentRecord later = nightClass(day(0), at(60), at(-5));
        saveClass(app, later);
        MarkAttendanceTest.capture(Robolectric.buildActivity(MarkAttendanceNight.class, new Intent(app, MarkAttendanceNight.class)
                .putExtra("z", db.getStudentsByClass("201", "1").get(2)).putExtra("zz", later)).setup().get(), "getDetectionCallback");
        assertEquals(DateTimeUtils.formatTime12Hour(today("5006").get(0).inTime), dialogText(R.id.mintime));
        assertEquals("", dialogText(R.id.outtime));
    }

    /** A capture after the class has ended still keeps the mark, but clears the day/night flag and restarts at Splash. */
    @Test
    public void markAfterTheClassEndedResetsDayNightFlag() throws Exception {
        StudentListResponse.StudentRecord ended = nightClass(day(2), "00:00", "06:00");
        // The roster-built intent is given the ended class in "zz", and the same ended class is
        // saved, so both screens see a finished class.
        Intent plain = new Intent(markFromRoster(nightClass(day(0), "00:00", "06:00"), 0).getIntent()).putExtra("zz", ended);
        Intent fixed = new Intent(app, MarkAttendanceNight_Fixed.class).putExtra("z", plain.getSerializableExtra("z"))
                .putExtra("classid", "201").putExtra("end", "06:00").putExtra("repeat", "1").putExtra("classname", "Night Shift");
        saveClass(app, ended);
        Activity[] screens = {Robolectric.buildActivity(MarkAttendanceNight.class, plain).setup().get(),
                Robolectric.buildActivity(MarkAttendanceNight_Fixed.class, fixed).setup().get()};
        for (Activity screen : screens) {
            // The flag is set to "5" before each capture so that its clearing to "" can be seen
            // for each screen.
            new app.prefs2.AppPreferences(app).setDayNightFlag("5");
            MarkAttendanceTest.capture(screen, screen instanceof MarkAttendanceNight ? "getDetectionCallback" : "getDetectionListener");
            assertEquals("Your class has been finished ", ShadowToast.getTextOfLatestToast());
            assertEquals("", new app.prefs2.AppPreferences(app).getDayNightFlag());
            Intent splash = shadowOf(screen).getNextStartedActivity();
            assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
            // Splash is started with FLAG_ACTIVITY_CLEAR_TASK, so the old screens are dropped.
            assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
        // Each of the two captures stored a row for 5001 today, so the marks are kept even though
        // the class had ended.
        assertEquals(2, today("5001").size());
    }
}
