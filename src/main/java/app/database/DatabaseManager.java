/*
 * Keeps a local SQLite cache for an attendance app: class rosters (students, profstudent), class
 * lists (classs, profclass) and attendance punches (newattendance, attendance), all through the
 * one writable connection opened in the constructor. Roster and class lists from server responses
 * are written in transactions, and most writers skip rows already present. Each attendance punch
 * is inserted with an uf flag; the unuploaded readers select rows whose uf is '0', and the mark
 * methods later set it to '1'. Several readers build a time window from the "runningclass"
 * preferences (classday, classstart, classend) that covers either today or a class that began
 * yesterday. Most methods catch SQLite and state errors, print them, and return an empty list, "",
 * 0 or false.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import app.model.AttendanceEntry;
import app.model.AttendanceRecord;
import app.model.ReportResponse;
import app.model.SubjectListResponse;

import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.proviewattendance.StudentDetails;

import java.util.ArrayList;

public class DatabaseManager {
    private Context context;
    /**
     * The single connection every method uses. It is opened in the constructor and closed by
     * close(); markUploadedById is the only method that reopens it.
     */
    private SQLiteDatabase database;
    /**
     * Preferences file "runningclass". Its keys classday, classstart and classend set the time
     * windows used by getSessionAttendance, getClassAttendance, isStudentPresent and
     * getAttendanceSummary.
     */
    SharedPreferences preferences;

    /**
     * Opens the database first and loads the preferences second. If opening throws
     * SQLiteException, the trace is printed, the constructor still returns, and preferences is
     * never assigned because that line is skipped.
     */
    public DatabaseManager(Context context) {
        try {
            this.context = context;
            database = new DatabaseHelper(this.context).getWritableDatabase();
            preferences = this.context.getSharedPreferences("runningclass", Context.MODE_PRIVATE);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores a class roster under a day key. The timestamp argument goes into the reapear column,
     * and each entry's own timestamp goes into the timestamp column. A student who already has a
     * row for the same class and reapear value is not inserted again.
     */
    public void addStudents(String classId, ArrayList<ReportResponse.ReportEntry> reportEntries, String timestamp) {
        try {
            String INSERT = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s,%s,%s) VALUES (?, ?, ?, ?, ?,?, ?, ?,?)",
                    "students", "student_id", "class_id",
                    "name", "roll_number", "photo",
                    "type", "timestamp", "reapear",
                    "id");

            // The transaction makes the batch all-or-nothing. The statement is compiled once and
            // rebound for each student instead of being parsed per row.
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(INSERT);

            AppLog.log("lllllllll",reportEntries.toString());
            for (ReportResponse.ReportEntry entry : reportEntries) {
                // The check runs on the same connection inside the open transaction, so it sees
                // rows inserted earlier in this loop; a userId that appears twice in the list is
                // stored once. If the check itself fails it returns false, and that entry is
                // skipped.
                if(isStudentAbsent(classId,entry.userId,timestamp)){
                    // bindString rejects null, so userId, name, rollNumber, pic, type and
                    // timestamp must all be non-null. The IllegalArgumentException it throws is
                    // not caught here, but the finally block still ends the transaction without
                    // committing.
                    statement.bindString(1, entry.userId);
                    statement.bindString(2, classId);
                    // The stored display name adds the Hindi name in brackets when one exists,
                    // e.g. name "A" and nameHindi "B" become "A ( B )". getStudentName later cuts
                    // this back at "(".
                    if (TextUtils.isEmpty(entry.nameHindi)){
                        statement.bindString(3, entry.name);
                    }else {
                        statement.bindString(3, entry.name + " ( " + entry.nameHindi + " )");
                    }

                    statement.bindString(4, entry.rollNumber);
                    statement.bindString(5, entry.pic);
                    statement.bindString(6, entry.type);
                    statement.bindString(7, entry.timestamp);
                    statement.bindString(8, timestamp);
                    statement.executeInsert();
                    statement.clearBindings();
                }
                AppLog.log("lllllllllll",INSERT +classId+timestamp);
            }
            // Reached only when every insert succeeded. When a catch block runs instead,
            // endTransaction in finally rolls back every row of this call.
            database.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns true when no students row matches this student, class and reapear value. Returns
     * false when a match exists and also when the query fails.
     */
    private boolean isStudentAbsent(String classid, String student_id,String date) {
        boolean flag = false;
        try {
            String CHECK_ID = String.format("select * from %s where %s = ? and %s = ? and %s = ? ",
                    "students",
                    "student_id",
                    "class_id", "reapear");
            Cursor cursor = database.rawQuery(CHECK_ID, new String[]{student_id, classid, date});
            int count = cursor.getCount();
            cursor.close();
            flag = count == 0 ? true : false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the roster stored by addStudents for one class and day key. It passes the columns to
     * the entry constructor in the order name, roll_number, student_id, photo, type, timestamp,
     * id, which differs from the SELECT order, so indexes 1, 2, 0 are intentional.
     */
    public ArrayList<ReportResponse.ReportEntry> getStudentsByClass(String classId,String date) {
        AppLog.log("llllllllllll",date);
        ArrayList<ReportResponse.ReportEntry> entries = new ArrayList<>();
        try {
            // COLLATE NOCASE sorts names without regard to case, e.g. "bina" lands after "Amit". A
            // plain binary sort would put every uppercase initial before any lowercase one.
            String GET_STUDENTS = String.format("Select %s, %s, %s, %s, %s, %s ,%s from %s where %s = ? and %s = ?  ORDER BY  %s COLLATE NOCASE ASC;",
                    "student_id", "name", "roll_number",
                    "photo", "type", "timestamp" ,"id",
                    "students", "class_id", "reapear", "name");
            Cursor cursor = database.rawQuery(GET_STUDENTS, new String[]{classId, date});
            // No match leaves the list empty; the method never returns null.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entries.add(new ReportResponse.ReportEntry(cursor.getString(1), cursor.getString(2), cursor.getString(0),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            Log.e("DatabaseManager", "getStudents: " + entries.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Gives the newest timestamp among the roster rows for one class and day key, or "" when there
     * is none or the query fails.
     */
    public String getLastTimestamp(String classId, String date) {
        String timestamp = "";
        try {
            // datetime() turns values it cannot parse into NULL, and NULLs sort last under DESC.
            // Such a value is returned only when no row holds a parseable timestamp.
            String GET_STUDENTS = String.format("select %s from %s where %s = ? and %s = ? order by datetime(%s) DESC LIMIT 1",
                    "timestamp", "students", "class_id", "reapear", "timestamp");
            Cursor cursor = database.rawQuery(GET_STUDENTS, new String[]{classId, date});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                timestamp = cursor.getString(0);
            }
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Writes a professor's roster to profstudent. There is no duplicate check, so every call
     * inserts every entry again. The transaction, the non-null binding rule and the bracketed
     * Hindi name work as in addStudents.
     */
    public void addProfessorStudents(String classId, ArrayList<ReportResponse.ReportEntry> reportEntries) {
        try {
            String INSERT = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    "profstudent", "studentid", "studentclassid",
                    "studentname", "studententrynumber", "profilepic",
                    "type", "timestamp");
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(INSERT);
            for (ReportResponse.ReportEntry entry : reportEntries) {
                statement.bindString(1, entry.userId);
                statement.bindString(2, classId);
                if (TextUtils.isEmpty(entry.nameHindi)){
                    statement.bindString(3, entry.name);
                }else {
                    statement.bindString(3, entry.name + " ( " + entry.nameHindi + " )");
                }

                statement.bindString(4, entry.rollNumber);
                statement.bindString(5, entry.pic);
                statement.bindString(6, entry.type);
                statement.bindString(7, entry.timestamp);
                statement.executeInsert();
                statement.clearBindings();
                Log.e("DatabaseManager", "addProfessorStudents: ");
            }
            // Commits only when all inserts succeeded; any caught exception leaves the batch
            // rolled back by the finally block.
            database.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Saves subject entries into classs inside one transaction. An entry is inserted only when
     * isClassAbsent finds no row with the same code and subjectId.
     */
    public void addClasses(ArrayList<SubjectListResponse.SubjectEntry> subjects,String UserId) {
        AppLog.log("Userid",UserId);
        try {
            // The twelve placeholders follow the column list in order, so slot n is the nth
            // column: 1 c_id, 4 c_out, 8 c_date, 9 c_ex, 11 c_extra, 12 useridclass.
            String INSERT = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s,%s,%s,%s,%s,%s) VALUES (?, ?, ?, ?, ?, ?, ?,?,?,?,?,?)",
                    "classs",
                    "c_id",
                    "c_name",
                    "c_in_time",
                    "c_out",
                    "c_type",
                    "c_venuw",
                    "c_venuid",
                    "c_date",
                    "c_ex",
                    "c_ex1",
                    "c_extra","useridclass");
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(INSERT);
            for (SubjectListResponse.SubjectEntry entry : subjects) {
                // The duplicate key is (code, subjectId), matched against c_out and c_ex. The
                // UserId argument does not take part in the query.
                if(isClassAbsent(entry.code,entry.subjectId,UserId)){

                    // Mapping: teacher to c_id, room to c_name, period to c_in_time. The field
                    // names do not match the column names, and getClasses reads the columns back
                    // by position.
                    statement.bindString(1, entry.teacher);
                    statement.bindString(2, entry.room);
                    statement.bindString(3, entry.period);

                    // subjectId in c_ex and code in c_out (slot 4 below) are the two columns
                    // isClassAbsent matches. Changing either slot means changing that query too,
                    // or duplicates will no longer be detected.
                    statement.bindString(9, entry.subjectId);

                    // c_date always stores an empty string.
                    statement.bindString(8, "");

                    // Slot 11 is c_extra, so the user id is stored there.
                    statement.bindString(11, UserId);
                    // Slot 7 is c_venuid and slot 5 is c_type; both receive time.
                    statement.bindString(7, entry.time);
                    statement.bindString(4, entry.code);
                    statement.bindString(5, entry.time);
                    statement.bindString(6, entry.day);
                    statement.bindString(10, entry.name);
                    statement.executeInsert();
                    statement.clearBindings();

                }

            }
            // Commits the batch only when no exception was caught; otherwise endTransaction rolls
            // back every insert from this call.
            database.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns true when no classs row has c_out equal to code and c_ex equal to subjectId. It
     * returns false on a match and also on a query error, and in both cases addClasses skips the
     * entry.
     */
    private boolean isClassAbsent(String code, String subjectId,String userId) {
        AppLog.log("llllllllll","useridclass");
        boolean flag = false;
        try {
            String CHECK_ID = String.format("select * from %s where %s = ? and %s = ?",
                    "classs",
                    "c_out",
                    "c_ex");
            Cursor cursor = database.rawQuery(CHECK_ID, new String[]{code, subjectId});
            int count = cursor.getCount();
            cursor.close();
            flag = count == 0 ? true : false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Reads every classs row and builds entries from the first nine columns in table order. With
     * no rows it returns an empty list.
     */
    public ArrayList<SubjectListResponse.SubjectEntry> getClasses(String UserId) {
        ArrayList<SubjectListResponse.SubjectEntry> entries = new ArrayList<>();
        try {
            String GET_CLASSES = String.format("Select * from %s", "classs");
            Cursor cursor = database.rawQuery(GET_CLASSES, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entries.add(new SubjectListResponse.SubjectEntry(cursor.getString(0), cursor.getString(1),
                                cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                                cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(8)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            System.out.println("kkkkk" + entries.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Counts this user's rows for one class whose uf is still '0'.
     */
    public int countUnuploaded(String UserId,String ClassId) {
        int count = 0;
        try {
            // count(*) always yields exactly one row, so the loop reads the count once. The result
            // stays 0 only when the query fails or nothing matches.
            String CHECK_ID = String.format("Select count(*) from %s where %s = '0' and %s = ? and %s = ?  ",
                    "newattendance", "uf", "user_id", "class_id");
            Cursor cursor = database.rawQuery(CHECK_ID, new String[]{UserId, ClassId});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns every row still flagged uf '0', reading the first 21 columns in table order. Rows
     * leave this set once markAttendanceUploaded or markUploadedById sets uf to '1'.
     */
    public ArrayList<AttendanceRecord> getAttendanceNotUploaded(String UserId) {
        ArrayList<AttendanceRecord> entries = new ArrayList<>();
        try {
            String GET_ATTENDANCE = String.format("Select * from %s where %s = '0' ",
                    "newattendance", "uf");
            Cursor cursor = database.rawQuery(GET_ATTENDANCE, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entries.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                                cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18),
                                cursor.getString(19), cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            Log.e("DatabaseManager", " onCompleted getAttendanceNotUploaded: " + entries.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Returns one record per user for this class, date and ct, ignoring rows with status 'A'.
     * HAVING count(*)>=1 holds for every group, so it filters nothing. For example, a user with
     * rows P, O and A yields one record, while a user with only A rows yields none; SQLite fills
     * the other columns from one row of the group.
     */
    public ArrayList<AttendanceRecord> getAttendanceForClass(String classID, String date,String ct) {
        ArrayList<AttendanceRecord> entries = new ArrayList<>();
        try {
            String GET_ATTENDANCE = String.format("Select * from %s where %s = ? and %s = ? and %s = ? and %s !='A' group by user_id having count(*)>=1 ",
                    "newattendance", "class_id", "date",
                    "ct", "status");
            Cursor cursor = database.rawQuery(GET_ATTENDANCE, new String[]{classID, date, ct});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entries.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                                cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18),
                                cursor.getString(19), cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            Log.e("DatabaseManager", "getAttendance:3 cont data  " + entries.toString());
            Log.e("DatabaseManager", "getAttendance:3 cont data  " + cursor.getCount());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Same grouping as getAttendanceForClass, but across every date: one record per user with a
     * non-'A' row for this class and ct.
     */
    public ArrayList<AttendanceRecord> getAllAttendanceForClass(String classID, String date,String ct) {
        ArrayList<AttendanceRecord> entries = new ArrayList<>();
        try {
            // the date argument is not part of this query
            String GET_ATTENDANCE = String.format("Select * from %s where %s = ?  and %s = ? and %s !='A' group by user_id having count(*)>=1 ",
                    "newattendance", "class_id",
                    "ct", "status");
            Cursor cursor = database.rawQuery(GET_ATTENDANCE, new String[]{classID, ct});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entries.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                                cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18),
                                cursor.getString(19), cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            Log.e("DatabaseManager", "getAttendance:3 cont data  " + entries.toString());
            Log.e("DatabaseManager", "getAttendance:3 cont data  " + cursor.getCount());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Returns every row for this class, user and ct on the given calendar day. Date() on both
     * sides lets a stored value with a time part match a bare date argument. Values that date()
     * cannot parse become NULL and never match.
     */
    public ArrayList<AttendanceRecord> getAttendanceForDate(String classID, String user_id,String date,String ct) {
        ArrayList<AttendanceRecord> enities = new ArrayList<>();
        try {
            String GET_PENDING = String.format("Select *  from %s where %s = ? and %s = ? and Date(%s) = Date(?)  and %s = ?  " ,
                    "newattendance", "class_id", "user_id", "date", "ct");
            Cursor cursor = database.rawQuery(GET_PENDING, new String[]{classID, user_id, date, ct});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst()) {
                    do {
                        enities.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15),cursor.getString(16)
                                ,cursor.getString(17),cursor.getString(18),cursor.getString(19) ,cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            cursor.close();
            Log.e("DatabaseManager", "NewgetAttendanceNotUploadeds: " + enities.toString());

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return enities;
    }

    /**
     * Summarises one user's 'P' punches for a class, date and ct. The type argument picks the time
     * bound: "today" and "previous" keep times at or after classstart, and "next" keeps times up
     * to ten minutes past classend.
     */
    public ArrayList<AttendanceRecord> getSessionAttendance(String user_id, String classID, String date, String ct, String type) {
        ArrayList<AttendanceRecord> enities = new ArrayList<>();
        try {
            String GET_ATTENDANCE = String.format("Select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s !='A' group by user_id having count(*)>=1 ","newattendance",
                            "class_id", classID,"date",date,
                    "ct",ct,"status");
            String TIME_SPAN_QUERY="";
            String[] TIME_SPAN_ARGS = null;
            // The comparison with classstart is textual, so it follows clock order only when the
            // stored times and the preference share one zero-padded format.
            if (type.equalsIgnoreCase("today")) {
                String CLASS_Tiime = preferences.getString("classstart", "");
                // min and max with no GROUP BY make this an aggregate over all matches. It always
                // returns exactly one row, with NULL aggregates when nothing matches. Index 5
                // holds the earliest time and index 6 the latest; uf at index 21 is not read.
                TIME_SPAN_QUERY="SELECT a.id1,a.user_id,a.class_id,a.ins_id,a.date,min(a.time) as 'mintimes', max(a.time) as 'maxtimes', a.image, a.score,a.match_flag,a.report,a.UPDATE_ID,a.remark,a.becon_id, a.status,a.lf,a.let, a.lon,a.adds,a.td,a.ct,a.uf from newattendance as a where a.user_id=? AND a.date=? and a.time>=? AND a.class_id=? and a.ct=? and a.status= 'P' ";
                TIME_SPAN_ARGS = new String[]{user_id, date, CLASS_Tiime, classID, ct};
            } else if (type.equalsIgnoreCase("previous")) {
                String CLASS_Tiime = preferences.getString("classstart", "");
                TIME_SPAN_QUERY="SELECT a.id1,a.user_id,a.class_id,a.ins_id,a.date,min(a.time) as 'mintimes', max(a.time) as 'maxtimes', a.image, a.score,a.match_flag,a.report,a.UPDATE_ID,a.remark,a.becon_id, a.status,a.lf,a.let, a.lon,a.adds,a.td,a.ct,a.uf from newattendance as a where a.user_id=? AND a.date=? and a.time>=? AND a.class_id=? and a.ct=? and a.status= 'P' ";
                TIME_SPAN_ARGS = new String[]{user_id, date, CLASS_Tiime, classID, ct};
            } else if (type.equalsIgnoreCase("next")) {
                String CLASS_Tiime = preferences.getString("classstart", "");
                // class end plus ten minutes
                String PReeviousdateEndtime = DateTimeUtils.formatTime(DateTimeUtils.parseTimeToMillis(preferences.getString("classend", "")) + 600000L);
                TIME_SPAN_QUERY="SELECT a.id1,a.user_id,a.class_id,a.ins_id,a.date,min(a.time) as 'mintimes', max(a.time) as 'maxtimes', a.image, a.score,a.match_flag,a.report,a.UPDATE_ID,a.remark,a.becon_id, a.status,a.lf,a.let, a.lon,a.adds,a.td,a.ct,a.uf from newattendance as a where a.user_id=? AND a.date=? and a.time<=? AND a.class_id=? and a.ct=? and a.status= 'P' ";
                TIME_SPAN_ARGS = new String[]{user_id, date, PReeviousdateEndtime, classID, ct};
            }
            // The arguments bind in the order user, date, time bound, class, ct, matching the
            // placeholders of every branch.
            Cursor cursor = database.rawQuery(TIME_SPAN_QUERY, TIME_SPAN_ARGS);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        enities.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                                cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18),
                                cursor.getString(19), cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            Log.e("DatabaseManager", "getAttendance: new ata   " + enities.toString());

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return enities;
    }

    /**
     * Inserts one attendance punch from positional values. The call needs at least 22 values in
     * the order user_id, class_id, ins_id, date, time, image, score, match_flag, report,
     * update_id, remark, becon_id, status, lf, let, lon, adds, td, ct, uf, class_name, ucode;
     * fewer throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public boolean addAttendance(String... values) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_id", values[0]);
            contentValues.put("class_id", values[1]);
            contentValues.put("ins_id", values[2]);
            contentValues.put("date", values[3]);
            contentValues.put("time", values[4]);
            contentValues.put("image", values[5]);
            contentValues.put("score", values[6]);
            contentValues.put("match_flag", values[7]);
            contentValues.put("report", values[8]);
            contentValues.put("update_id", values[9]);
            contentValues.put("remark", values[10]);
            contentValues.put("becon_id", values[11]);
            contentValues.put("status", values[12]);
            contentValues.put("lf", values[13]);
            contentValues.put("let", values[14]);
            contentValues.put("lon", values[15]);
            contentValues.put("adds", values[16]);
            contentValues.put("td", values[17]);
            contentValues.put("ct", values[18]);
            // The uf value decides upload state: '0' makes the row visible to countUnuploaded,
            // getAttendanceNotUploaded and hasNoUnuploaded.
            contentValues.put("uf", values[19]);
            contentValues.put("class_name", values[20]);
            contentValues.put("ucode", values[21]);
            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // so that value maps to false.
            long row = database.insert("newattendance", null, contentValues);
            return row != -1L ? true : false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns class_name from the first newattendance row of this class, or "" when there is none.
     * Without ORDER BY, SQLite decides which row comes first.
     */
    public String getClassName(String classID) {
        String name = "";
        try {
            String clname = String.format("select %s from %s where %s = ?",
                    "class_name", "newattendance", "class_id");
            Cursor cursor = database.rawQuery(clname, new String[]{classID});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("class_name"));
                }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Returns ucode from the first newattendance row of this user, or "" when the user has no
     * punches or the query fails.
     */
    public String getUcode(String userId) {
        String name = "";
        try {
            String clname = String.format("select %s from %s where %s = ?",
                    "ucode", "newattendance", "user_id");
            Cursor cursor = database.rawQuery(clname, new String[]{userId});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("ucode"));
                }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return name;
    }
    /**
     * Looks up a display name in the students roster. A student stored for several classes or days
     * has several rows, and the first one returned is used.
     */
    public String getStudentName(String studentId) {
        String name = "";
        try {
            String GET_NAME = String.format("select %s from %s where %s = ?",
                    "name", "students","student_id");
            Cursor cursor = database.rawQuery(GET_NAME, new String[]{studentId});
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }
            cursor.close();
            // Drops the bracketed Hindi part added by addStudents, e.g. "A ( B )" becomes "A "
            // with its trailing space kept. A name without "(" and the empty default pass through
            // unchanged.
            if (name.contains("(")){
                name = name.substring(0,name.indexOf("("));
            }
            Log.e("DatabaseManager", "getStudname: "+name);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return name;
    }


    /**
     * Sets uf to '1' on every row matching class, date, ct, user and update_id together. Returns
     * true when at least one row changed, and false when none matched or an error was caught.
     */
    public boolean markAttendanceUploaded(String classID, String date, String ct,String user_id,String update_id,String ucode) {
        try {
            Log.e("DatabaseManager", "updateConnectivity1: " + database.isOpen());

            String UPDATE_SYNCING_VARIABLES = String.format(" %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?",
                    "class_id", "date", "ct", "user_id",
                    "update_id");
            ContentValues contentValues = new ContentValues();
            contentValues.put("uf", "1");
            int roe = database.update("newattendance", contentValues, UPDATE_SYNCING_VARIABLES,
                    new String[]{classID, date, ct, user_id, update_id});
            return roe != 0 ? true : false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Marks a single row as uploaded by its id1 key. It returns true only when a row with that id
     * exists.
     */
    public boolean markUploadedById(String id) {
        try {
            Log.e("DatabaseManager", "updateConnectivity1: " + database.isOpen());
            Log.e("DatabaseManager", "updateConnectivity1: " + id);
            // Reopens the connection when close() has already run. If reopening fails, the update
            // below throws IllegalStateException on the closed database, which is caught, and the
            // method returns false.
            if (!database.isOpen()) {
                try {
                    database = new DatabaseHelper(context).getWritableDatabase();
                    Log.e("DatabaseManager", "newupdateConnectivity: done");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
            // id is the row key id1.
            String UPDATE_SYNCING_VARIABLES = String.format(" %s = ?", "id1");
            ContentValues contentValues = new ContentValues();
            contentValues.put("uf", "1");
            int roe = database.update("newattendance", contentValues, UPDATE_SYNCING_VARIABLES, new String[]{id});
            Log.e("DatabaseManager", "newupdateConnectivity: " + roe);

            return roe != 0 ? true : false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gives the earliest and latest 'P' punch times for one user, class, date and ct, with no
     * time-of-day bound. Like getSessionAttendance, the aggregate always yields exactly one row,
     * with NULL times when nothing matches.
     */
    public ArrayList<AttendanceRecord> getAttendanceByUser(String user_id,String classId,String date,String ct) {
        ArrayList<AttendanceRecord> enities = new ArrayList<>();
        try {
            String ORIGINAL_DATA  = String.format("Select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s !='A' group by user_id having count(*)>=1 ","newattendance",
                    "class_id", classId,"date",date,
                    "ct",ct,"status");
            String TIME_SPAN_QUERY="SELECT a.id1,a.user_id,a.class_id,a.ins_id,a.date,min(a.time) as 'mintimes', max(a.time) as 'maxtimes', a.image, a.score,a.match_flag,a.report,a.UPDATE_ID,a.remark,a.becon_id, a.status,a.lf,a.let, a.lon,a.adds,a.td,a.ct,a.uf from newattendance as a where a.user_id=? AND a.date=? AND a.class_id=? and a.ct=? and a.status= 'P' ";
            Cursor cursor = database.rawQuery(TIME_SPAN_QUERY, new String[]{user_id, date, classId, ct});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        enities.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                                cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18),
                                cursor.getString(19), cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            Log.e("DatabaseManager", "getAttendance: new ata   " + enities.toString());

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return enities;
    }

    /**
     * Returns at most one row: the punch with the largest time string for this class, user and ct
     * on any date. The ordering is textual, so "9:30" sorts after "18:00" unless times are
     * zero-padded.
     */
    public ArrayList<AttendanceRecord> getLatestAttendance(String user_id, String classID, String ct) {
        ArrayList<AttendanceRecord> enities = new ArrayList<>();
        try {
            String GET_ATTENDANCE = String.format("Select * from %s where %s = ? and %s = ? and %s = ? ORDER BY time DESC LIMIT 1 ",
                    "newattendance", "class_id", "user_id",
                    "ct");
            Cursor cursor = database.rawQuery(GET_ATTENDANCE, new String[]{classID, user_id, ct});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        enities.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                                cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                                cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18),
                                cursor.getString(19), cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            Log.e("DatabaseManager", "getAttendance: new attandance   " + enities.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return enities;
    }

    /**
     * Collects one user's punches within the running class window, whatever their status. When
     * classday names today, the window is today's date from classstart onward. When classday names
     * yesterday, the window runs from yesterday at classstart to today at classend plus ten
     * minutes.
     */
    public ArrayList<AttendanceRecord> getClassAttendance(String classId, String user_id, String date ,String ct) {
        ArrayList<AttendanceRecord> entities = new ArrayList<>();
        try {
            String GET_ATTENDANCE = "";
            String[] GET_ATTENDANCE_ARGS = null;
            if (preferences.getString("classday","").equalsIgnoreCase(DateTimeUtils.dayName())){
                String CLASS_Tiime = preferences.getString("classstart","");
                String TDATE = DateTimeUtils.currentDate();
                GET_ATTENDANCE = String.format("Select *  from %s where %s = ? and %s >= ? and %s = ? and %s = ? and %s = ?  ",
                        "newattendance", "date", "time",
                        "class_id", "user_id", "ct");
                GET_ATTENDANCE_ARGS = new String[]{TDATE, CLASS_Tiime, classId, user_id, ct};
            }else if (preferences.getString("classday","").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())){
                // class started yesterday: window runs to ten minutes past class end today
                String CLASS_Tiime = preferences.getString("classstart","");
                String PReeviousdateEndtime = DateTimeUtils.formatTime(DateTimeUtils.parseTimeToMillis(preferences.getString("classend","")) + 600000L);
                String previousDate = DateTimeUtils.previousDate();
                String TDATE = DateTimeUtils.currentDate();
                // Joining a date and a time with a space lets one BETWEEN cover a window across
                // midnight. For example, a classstart of 22:00 and a classend of 01:00 give the
                // bounds "<yesterday> 22:00" and "<today> 01:10". The comparison is textual and
                // inclusive, so the date and time strings must sort in chronological order.
                String conCatdate = previousDate +" "+CLASS_Tiime;
                String NextDateEndtime  = TDATE + " " + PReeviousdateEndtime;
                GET_ATTENDANCE  = String.format("Select * from %s where (date||' '|| time) BETWEEN ? and ? and %s = ? and %s = ? and %s = ?  " ,
                        "newattendance", "class_id", "user_id", "ct");
                GET_ATTENDANCE_ARGS = new String[]{conCatdate, NextDateEndtime, classId, user_id, ct};
            }
            // The argument order follows the chosen branch, because the two queries put class and
            // user in different positions.
            Cursor cursor = database.rawQuery(GET_ATTENDANCE, GET_ATTENDANCE_ARGS);
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst()) {
                    do {
                        entities.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15),cursor.getString(16)
                                , cursor.getString(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)));
                    } while (cursor.moveToNext());
                }
            cursor.close();
            Log.e("DatabaseManager", "NewgetAttendanceNotUploadeds: " + entities.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entities;
    }

    /**
     * Returns true when the student has any newattendance row, of any status, inside the same
     * running class window as getClassAttendance. Returns false when there is none or the query
     * fails.
     */
    public boolean isStudentPresent(String classId,String student_id, String date, String ct) {
        boolean flag = false;
        try {
            String CHECK_ID = "";
            String[] CHECK_ARGS = null;
            if (preferences.getString("classday","").equalsIgnoreCase(DateTimeUtils.dayName())){
                String CLASS_Tiime = preferences.getString("classstart","");
                String TDATE = DateTimeUtils.currentDate();
                CHECK_ID = String.format("select * from %s where %s = ? and %s = ? and %s >= ? and %s = ? and %s = ? ",
                        "newattendance",
                        "user_id", "date",
                        "time", "class_id", "ct");
                CHECK_ARGS = new String[]{student_id, TDATE, CLASS_Tiime, classId, ct};
            }else if (preferences.getString("classday","").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())){
                String CLASS_Tiime = preferences.getString("classstart","");
                String PReeviousdateEndtime = DateTimeUtils.formatTime(DateTimeUtils.parseTimeToMillis(preferences.getString("classend","")) + 600000L);
                String previousDate = DateTimeUtils.previousDate();
                String TDATE = DateTimeUtils.currentDate();
                String conCatdate = previousDate +" "+CLASS_Tiime;
                String NextDateEndtime  = TDATE + " " + PReeviousdateEndtime;
                Log.d("StartDateTime",conCatdate);
                Log.d("EndDateTime",NextDateEndtime);
                CHECK_ID  = String.format("select * from %s where (date||' '|| time) BETWEEN ? and ? and %s = ? and %s = ? and %s = ? " ,
                        "newattendance", "user_id", "class_id", "ct");
                // In this branch the window bounds come first, then student, class and ct, which
                // is a different order from the today branch.
                CHECK_ARGS = new String[]{conCatdate, NextDateEndtime, student_id, classId, ct};
            }
            Cursor cursor = database.rawQuery(CHECK_ID, CHECK_ARGS);
            int count = cursor.getCount();
            cursor.close();
            flag = count == 0 ? false : true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Like getLastTimestamp but for profstudent: the newest parseable timestamp stored for this
     * class, or "".
     */
    public String getProfTimestamp(String classId) {
        String timestamp = "";
        try {
            String GET_STUDENTS = String.format("select %s from %s where %s = ? order by datetime(%s) DESC LIMIT 1",
                    "timestamp", "profstudent", "studentclassid", "timestamp");
            Cursor cursor = database.rawQuery(GET_STUDENTS, new String[]{classId});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                timestamp = cursor.getString(0);
            }
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Returns every profstudent row of the class in storage order. Because addProfessorStudents
     * does not check for duplicates, repeated saves return repeated entries.
     */
    public ArrayList<ReportResponse.ReportEntry> getProfessorStudents(String classId) {
        ArrayList<ReportResponse.ReportEntry> entries = new ArrayList<>();
        try {
            String GET_STUDENTS = String.format("Select %s, %s, %s, %s, %s, %s from %s where %s = ? ",
                    "studentname", "studententrynumber", "studentid", "profilepic", "type", "timestamp",
                    "profstudent", "studentclassid");
            Cursor cursor = database.rawQuery(GET_STUDENTS, new String[]{classId});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entries.add(new ReportResponse.ReportEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(4)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /** Replaces the stored professor's classes and their venues, which getProfClasses reads. */
    public void addProfClasses(ArrayList<SubjectListResponse.SubjectEntry> entries) {
        // There is no transaction and no catch, so the delete and each insert commit separately.
        // An exception midway leaves only the rows inserted so far and reaches the caller. An
        // empty list simply clears the table.
        database.delete("profclass", null, null);
        for (SubjectListResponse.SubjectEntry e : entries) {
            // Mapping: code to classid, teacher to classname, time to venuname, room to STARTDATE.
            // getProfClasses reads these columns back by position.
            database.execSQL("INSERT INTO profclass (classid, classname, venuname, STARTDATE) VALUES (?, ?, ?, ?)", new Object[]{e.code, e.teacher, e.time, e.room});
        }
    }

    /**
     * Reads every profclass row and builds each StudentDetails from the first eleven columns in
     * table order.
     */
    public ArrayList<StudentDetails> getProfClasses() {
        ArrayList<StudentDetails> entries = new ArrayList<>();
        try {
            String GET_CLASSES = String.format("Select * from %s ",
                    "profclass");
            Cursor cursor = database.rawQuery(GET_CLASSES, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entries.add(new StudentDetails(cursor.getString(0), cursor.getString(1),
                                cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getString(7),
                                cursor.getString(8), cursor.getString(9), cursor.getString(10)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            System.out.println("kkkkk" + entries.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Reads from the attendance table rather than newattendance. It keeps rows whose upload value
     * equals YesNo, except those whose in_time is exactly '0:0'.
     */
    public ArrayList<AttendanceEntry> getAttendanceEntries(String YesNo) {
        ArrayList<AttendanceEntry> enities = new ArrayList<>();
        try {
            // Fifteen columns are selected, so cursor indexes 0 to 14 follow this list in order.
            String GET_ATTENDANCE_ENTRIES = String.format("Select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ," +
                            "%s, %s, %s ,%s ,%s from %s where %s = ? and  %s != '0:0' ",
                    "student_id",
                    "class_id",
                    "in_time",
                    "out_time",
                    "image_in",
                    "date",
                    "attended",
                    "time_spend",
                    "type",
                    "upload",
                    "adminid",
                    "outdate",
                    "leave_flag",
                    "leave_status",
                    "leave_others",
                    "attendance",
                    "upload",
                    "in_time");
            Cursor cursor = database.rawQuery(GET_ATTENDANCE_ENTRIES, new String[]{YesNo});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        enities.add(new AttendanceEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(14)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return enities;
    }

    /**
     * Returns attendance-table rows for one class and student on the given calendar day. As in
     * getAttendanceForDate, Date() on both sides lets timestamped values match a bare date.
     */
    public ArrayList<AttendanceEntry> getAttendanceEntriesForDate(String classId, String student_id, String date) {
        ArrayList<AttendanceEntry> enities = new ArrayList<>();
        try {
            String GET_ATTENDANCE_ENTRIES = String.format("Select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s,  %s from %s where %s = ? and %s = ? and Date(%s) = Date(?)  ",
                    "student_id",
                    "class_id",
                    "in_time",
                    "out_time",
                    "image_in",
                    "date",
                    "attended",
                    "time_spend",
                    "type",
                    "upload",
                    "adminid",
                    "outdate",
                    "leave_flag",
                    "leave_status",
                    "leave_others",
                    "attendance",
                    "class_id",
                    "student_id",
                    "date");
            Log.e("DatabaseManager", "getAttendanceNotUploadeds: " + GET_ATTENDANCE_ENTRIES);
            Cursor cursor = database.rawQuery(GET_ATTENDANCE_ENTRIES, new String[]{classId, student_id, date});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        enities.add(new AttendanceEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(14)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return enities;
    }

    /**
     * Returns true only when no row has uf '0'. A query error also yields false, so false alone
     * does not prove pending rows exist.
     */
    public boolean hasNoUnuploaded() {
        boolean flag = false;
        try {
            String CHECK_ID = String.format("select * from %s where %s = '0' ",
                    "newattendance", "uf");
            Cursor cursor = database.rawQuery(CHECK_ID, null);
            int count = cursor.getCount();
            cursor.close();
            flag = count == 0 ? true : false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns true when any row exists for this student, class, date and ct. Unlike
     * getAttendanceForClass, rows with status 'A' count too.
     */
    public boolean hasAttendance(String classId, String student_id, String date, String ct) {
        boolean flag = false;
        try {
            String CHECK_ID = String.format("select * from %s where %s = ? and %s = ? and %s = ? and %s = ? ",
                    "newattendance",
                    "user_id",
                    "class_id",
                    "date",
                    "ct");
            // Note the bind order: student, class, date, ct.
            Cursor cursor = database.rawQuery(CHECK_ID, new String[]{student_id, classId, date, ct});
            int count = cursor.getCount();
            cursor.close();
            flag = count == 0 ? false : true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Clears the whole roster for every class and day key. Any exception is caught and reported as
     * false. The log line prints the remaining row count, which is 0 after a successful delete.
     */
    public boolean deleteStudents() {
        try {
            database.delete("students", null, null);
            Log.e("DatabaseManager", "delete: " + String.valueOf(DatabaseUtils.queryNumEntries(database, "students")));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The isOpen guard makes repeated calls harmless. After closing, calls on the connection throw
     * IllegalStateException; only markUploadedById reopens it.
     */
    public void close() {
        if (database.isOpen())
            database.close();
    }

    /**
     * Counts distinct student ids in the attendance table for the device's current local date,
     * e.g. rows for s1, s1 and s2 give 2. With no rows it returns 0.
     */
    public int countTodayPresent() {

        ArrayList<String> studentIds = new ArrayList<>();
        // The date is bound as a parameter. This method has no catch, so SQLite
        // errors reach the caller.
        String GET_STUDENTS = "SELECT DISTINCT student_id FROM attendance WHERE date = ?";
        Cursor cursor = database.rawQuery(GET_STUDENTS, new String[]{DeviceUtils.currentDateLocal()});
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    studentIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        Log.e("DatabaseManager", "getRecords" + studentIds + " " + DeviceUtils.currentDateLocal());

        return studentIds.size();
    }

    /**
     * Returns one record with two counts for a class, date and ct. Each user's latest row, by
     * highest id1, decides the bucket. For example, a user with id1 5 'P' and id1 9 'O' counts as
     * Other, not Present, and a user whose latest row is 'A' counts in neither.
     */
    public ArrayList<AttendanceRecord> getPresentSummary(String classId, String date,String ct) {
        ArrayList<AttendanceRecord> entries = new ArrayList<>();
        try {
            // counts students whose latest entry is present ('P') and those whose latest entry is other ('O')
            String CLASSSUMMARY = "select count(distinct(a.user_id)) as 'Present', (select count(distinct(b.user_id)) from newattendance as b where b.date=? and b.status='O' and b.ct=? and b.class_id= ? \n" +
                    " and b.id1=(SELECT id1 from newattendance where user_id=b.user_id and date=b.date and class_id=b.class_id and ct=b.ct ORDER by id1 DESC LIMIT 1)\n" +
                    " ) as 'Other'\n" +
                    " from newattendance as a\n" +
                    " where a.date=? and a.status='P' and a.ct=? and a.class_id= ?  and a.id1=(SELECT id1 from newattendance where user_id=a.user_id and date=a.date and class_id=a.class_id and ct=a.ct ORDER by id1 DESC LIMIT 1)";
            String GET_ATTENDANCE = String.format("Select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s !='A' group by user_id having count(*)>=1 ","newattendance",
                    "class_id", classId,"date",date,
                    "ct",ct,"status");
            // The first three arguments (date, ct, class) fill the Other subquery, and the last
            // three fill the outer Present query, following placeholder order.
            Cursor cursor = database.rawQuery(CLASSSUMMARY, new String[]{date, ct, classId, date, ct, classId});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // The two-argument AttendanceRecord receives the Present count and the
                        // Other count. Because the query aggregates without GROUP BY, exactly one
                        // record is added.
                        entries.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1)));
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;

    }

    /**
     * Gives the same Present and Other counts as getPresentSummary, but limited to the running
     * class window chosen from the classday, classstart and classend preferences.
     */
    public ArrayList<AttendanceRecord> getAttendanceSummary(String classId, String date,String ct) {
        ArrayList<AttendanceRecord> entries = new ArrayList<>();
        try {
            String CLASSSUMMARY = "";
            String[] CLASSSUMMARY_ARGS = null;

            if (preferences.getString("classday","").equalsIgnoreCase(DateTimeUtils.dayName())){
                String CLASS_Tiime = preferences.getString("classstart","");
                String TDATE = DateTimeUtils.currentDate();
                CLASSSUMMARY = "select count(distinct(a.user_id)) as 'Present', (select count(distinct(b.user_id)) from newattendance as b where b.date=? and b.time>=? and b.status='O' and b.ct=? and b.class_id= ? \n" +
                        " and b.id1=(SELECT id1 from newattendance where user_id=b.user_id and b.date=? and b.time>=? and class_id=b.class_id and ct=b.ct ORDER by id1 DESC LIMIT 1)\n" +
                        " ) as 'Other'\n" +
                        " from newattendance as a\n" +
                        " where a.date=? and a.time>=? and a.status='P' and a.ct=? and a.class_id= ?  and a.id1=(SELECT id1 from newattendance where user_id=a.user_id and a.date=? and a.time>=? and class_id=a.class_id and ct=a.ct ORDER by id1 DESC LIMIT 1)";
                // Twelve placeholders bind in textual order: date, time, ct and class for the
                // Other subquery, date and time for its inner lookup, then the same six values for
                // the Present query.
                CLASSSUMMARY_ARGS = new String[]{TDATE, CLASS_Tiime, ct, classId, TDATE, CLASS_Tiime,
                        TDATE, CLASS_Tiime, ct, classId, TDATE, CLASS_Tiime};
                Log.d("QUERY",CLASSSUMMARY);
            }else if (preferences.getString("classday","").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())){
                String CLASS_Tiime = preferences.getString("classstart","");
                String PReeviousdateEndtime = DateTimeUtils.formatTime(DateTimeUtils.parseTimeToMillis(preferences.getString("classend","")) + 600000L);
                String previousDate = DateTimeUtils.previousDate();
                String TDATE = DateTimeUtils.currentDate();
                String DateStartTime = previousDate +" "+CLASS_Tiime;
                String NextDateEndTime  = TDATE + " " + PReeviousdateEndtime;
                Log.d("StartDateTime",DateStartTime);
                Log.d("EndDateTime",NextDateEndTime);
                // Uses the same cross-midnight window as getClassAttendance. Each BETWEEN compares
                // the joined date and time text inclusively, so both bounds must use the stored
                // formats.
                CLASSSUMMARY = "select count(distinct(a.user_id)) as 'Present', (select count(distinct(b.user_id)) from newattendance as b where (b.date||' '|| b.time) BETWEEN ? and ? and b.status='O' and b.ct=? and b.class_id= ? \n" +
                        " and b.id1=(SELECT id1 from newattendance where user_id=b.user_id and (date||' '|| time) BETWEEN ? and ? and class_id=b.class_id and ct=b.ct ORDER by id1 DESC LIMIT 1)\n" +
                        " ) as 'Other'\n" +
                        " from newattendance as a\n" +
                        " where (a.date||' '|| a.time) BETWEEN ? and ? and a.status='P' and a.ct=? and a.class_id= ?  and a.id1=(SELECT id1 from newattendance where user_id=a.user_id and (date||' '|| time) BETWEEN ? and ? and class_id=a.class_id and ct=a.ct ORDER by id1 DESC LIMIT 1)";
                // As in the today branch, the twelve arguments follow the placeholder order, with
                // each start and end pair repeated for every BETWEEN.
                CLASSSUMMARY_ARGS = new String[]{DateStartTime, NextDateEndTime, ct, classId, DateStartTime, NextDateEndTime,
                        DateStartTime, NextDateEndTime, ct, classId, DateStartTime, NextDateEndTime};
                Log.d("QUERYCOUNT",CLASSSUMMARY);
            }


            String GET_ATTENDANCE = String.format("Select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s !='A' group by user_id having count(*)>=1 ","newattendance",
                    "class_id", classId,"date",date,
                    "ct",ct,"status");
            Cursor cursor = database.rawQuery(CLASSSUMMARY, CLASSSUMMARY_ARGS);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // The aggregate always yields one row, so the list holds one record with
                        // the Present and Other counts as text.
                        entries.add(new AttendanceRecord(cursor.getString(0), cursor.getString(1)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return entries;

    }
}
