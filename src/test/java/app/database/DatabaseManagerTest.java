/*
 * Exercises DatabaseManager and DatabaseHelper on Robolectric's SQLite. It covers roster storage
 * read back by class and repeat, attendance rows going from pending to uploaded by either marking
 * method, transactions ended after a batch fails on a null field, upgrades that add attendance
 * columns only where missing, and the old attendance table read by date. student and mark build
 * fixed rows, so each test states only what differs.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.AttendanceRecord;
import app.model.ReportResponse.ReportEntry;
import app.model.SubjectListResponse.SubjectEntry;

import com.obvaza.adminv2.arsenal.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Builds a roster entry with roll number "R" plus the id and picture "p" plus the id plus
     * ".jpg". The suffix goes into nameHindi, which read-back shows in parentheses after the name.
     */
    private static ReportEntry student(String id, String name, String suffix) {
        ReportEntry e = new ReportEntry(name, "R" + id, id, "p" + id + ".jpg", "2", "2024-03-05 09:00:00", null);
        e.nameHindi = suffix;
        return e;
    }

    private static boolean mark(DatabaseManager db, String userId) {
        // Records a "P" attendance for the user in class C1 on 2024-03-05 at 09:05:00 with
        // schedule "1"; the last argument is the roll number "R" plus the id, matching student.
        return db.addAttendance(userId, "C1", "I1", "2024-03-05", "09:05:00", "img.jpg", "0", "0", " ", "A1", " ", "0",
                "P", "0", "0.0", "0.0", " ", "0.0", "1", "0", "Maths", "R" + userId);
    }

    @Test
    public void classStudentsAreStoredOnceAndReadBackByRepeat() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // Ann is listed twice and after Bob, yet she reads back once and first: stored rows are
        // unique per student and do not come back in insertion order.
        db.addStudents("C1", new ArrayList<>(Arrays.asList(student("8", "Bob", null), student("7", "Ann", "B"),
                student("7", "Ann", "B"))), "1");
        ArrayList<ReportEntry> back = db.getStudentsByClass("C1", "1");
        assertEquals(2, back.size());
        assertEquals("Ann ( B )", back.get(0).name);
        assertEquals("7", back.get(0).userId);
        assertEquals("R7", back.get(0).rollNumber);
        assertEquals("p7.jpg", back.get(0).pic);
        assertEquals("Bob", back.get(1).name);
        assertTrue(db.getStudentsByClass("C1", "2").isEmpty());
    }

    @Test
    public void attendanceRowIsPendingUntilMarkedUploaded() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        assertTrue(mark(db, "7"));
        AttendanceRecord row = db.getAttendanceNotUploaded("0").get(0);
        assertEquals(Arrays.asList("7", "C1", "2024-03-05", "09:05:00", "P", "1"),
                Arrays.asList(row.userId, row.classId, row.date, row.inTime, row.status, row.scheduleId));
        assertTrue(db.markUploadedById(row.id));
        assertTrue(db.getAttendanceNotUploaded("0").isEmpty());

        assertTrue(mark(db, "8"));
        // The second marking method finds the row by class, date, schedule, user and roll number,
        // together with the A1 value that mark also passes.
        assertTrue(db.markAttendanceUploaded("C1", "2024-03-05", "1", "8", "A1", "R8"));
        assertTrue(db.getAttendanceNotUploaded("0").isEmpty());
    }

    private static void failsOnNull(Runnable write) {
        try {
            write.run();
        } catch (IllegalArgumentException nullField) {
            // bindString rejects null; what matters is that the batch's transaction is ended
        }
    }

    @Test
    public void aBatchThatFailsOnANullFieldLeavesLaterWritesCommitted() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        DatabaseManager other = new DatabaseManager(RuntimeEnvironment.getApplication());
        ReportEntry noPhoto = student("9", "Cy", null);
        noPhoto.pic = null;
        // Each batch is first tried with a null field, then repeated with a good entry. Finding
        // exactly one row through a second DatabaseManager shows the later write was committed
        // rather than held in a transaction the failure left open.
        failsOnNull(() -> db.addStudents("C1", new ArrayList<>(Arrays.asList(noPhoto)), "1"));
        db.addStudents("C1", new ArrayList<>(Arrays.asList(student("7", "Ann", null))), "1");
        assertEquals(1, other.getStudentsByClass("C1", "1").size());

        failsOnNull(() -> db.addProfessorStudents("C1", new ArrayList<>(Arrays.asList(noPhoto))));
        db.addProfessorStudents("C1", new ArrayList<>(Arrays.asList(student("7", "Ann", null))));
        assertEquals(1, other.getProfessorStudents("C1").size());

        SubjectEntry noVenue = new SubjectEntry("C1", "Maths", "09:00", "10:00", "1", null, "x", "", "S1", "0");
        failsOnNull(() -> db.addClasses(new ArrayList<>(Arrays.asList(noVenue)), "u"));
        db.addClasses(new ArrayList<>(Arrays.asList(new SubjectEntry("C1", "Maths", "09:00", "10:00", "1", "Hall A", "x", "", "S1", "0"))), "u");
        assertEquals(1, other.getClasses("u").size());
    }

    @Test
    public void upgradeAddsTheNewAttendanceColumnsOnlyWhereTheyAreMissing() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase sql = helper.getWritableDatabase();
        // 6 to 7 runs on a fresh database whose columns already exist, and 5 to 6 runs after
        // newattendance is dropped; neither may fail, and marking must still work afterwards.
        helper.onUpgrade(sql, 6, 7);
        sql.execSQL("DROP TABLE newattendance");
        helper.onUpgrade(sql, 5, 6);
        assertTrue(mark(new DatabaseManager(RuntimeEnvironment.getApplication()), "7"));
    }

    @Test
    public void legacyAttendanceRowsAreFoundByDateAndCountedToday() {
        String today = DeviceUtils.currentDateLocal();
        // The row goes straight into the old attendance table with today's local date.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO attendance (student_id, class_id, in_time, date) VALUES ('7', 'C1', '09:05', ?)", new Object[]{today});
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        assertEquals(1, db.getAttendanceEntriesForDate("C1", "7", today).size());
        assertEquals(1, db.countTodayPresent());
    }
}
