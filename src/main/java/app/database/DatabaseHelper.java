/*
 * Defines the schema of the local SQLite database "ta" as SQL strings built with String.format
 * from name constants, and creates or upgrades it through SQLiteOpenHelper. The framework calls
 * onCreate when the file has no stored version yet, which runs eight CREATE TABLE statements. It
 * calls onUpgrade when the stored version is below DATABASE_VERSION, and that path only brings the
 * new attendance table up to the current layout. The constants are the single source for table and
 * column names, so the SQL templates stay in step with them.
 */
package app.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private, so only code in app.database can open the database through this helper.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept in the database file. Raising it makes the framework call onUpgrade with the old value,
     * whose checks compare against the literal 6. Lowering it makes opening fail, because
     * onDowngrade is not overridden and the default throws.
     */
    private final static int
            DATABASE_VERSION = 6;

    /**
     * Several names repeat across tables (student_id, class_id, type, timestamp). USERIDCLASS and
     * MASTER_CLASS_ID share "useridclass", and TABLE_LEAVE_TYPE and LEAVE_TYPE_STRING are both
     * "leavetype", a table with a column of the same name, which SQLite accepts. The BIO_
     * constants map to the literal column strings given here, so queries must go through these
     * constants.
     */
    private static final String
            DATABASE_NAME = "ta",
            TABLE_STUDENTS = "students",
            STUDENT_ID = "student_id",
            STUDENT_CLASS_ID = "class_id",
            STUDENT_NAME = "name",
            STUDENT_ROLL_NUMBER = "roll_number",
            STUDENT_PHOTO = "photo",
            STUDENT_TYPE = "type",
            STUDENT_TIMESTAMP = "timestamp",
            STUDENT_ID_KEY = "id",
            REAPEAR = "reapear",
            //
            TABLE_BIOMETRIC_DATA = "biometric_data",
            BIO_EXTRA = "bioextra",
            BIO_UPLOAD = "bioupload",
            BIO_ID = "KosTnH",
            BIO_DATE = "dhiMsw",
            BIO_Thumb = "PlkuIx",
            BIO_UPLOADED = "kOlaNV",
            //
            TABLE_ATTENDANCE = "attendance",
            ATTENDANCE_STUDENT_ID = "student_id",
            ATTENDANCE_CLASS_ID = "class_id",
            ATTENDANCE_IN_TIME = "in_time",
            ATTENDANCE_OUT_TIME = "out_time",
            ATTENDANCE_IMAGE_IN = "image_in",
            ATTENDANCE_IMAGE_OUT = "image_out",
            ATTENDANCE_DATE = "date",
            ATTENDANCE_ATTENDED = "attended",
            ATTENDANCE_TIME_SPEND = "time_spend",
            ATTENDANCE_TYPE = "type",
            ATTENDANCE_UPLOAD = "upload",
            ATTENDANCE_UPLOAD_OUT = "uploadout",
            ADMIN_ID = "adminid",
            REPEAT_FLAG = "arepeat",
            ATTENDANCE_OUT_DATE = "outdate",
            USERIDCLASS = "useridclass",
            LEAVE_FLAG = "leave_flag",
            LEAVE_STATUS = "leave_status",
            LEAVE_OTHERS = "leave_others",
            //
            TABLE_PROF_CLASS = "profclass",
            PROF_CONTACT = "profcontact",
            PROF_NAME = "profname",
            PROF_EMALI = "profemail",
            CLASS_ID = "classid",
            CLASS_NAME = "classname",
            COURSE_CODE = "coursecode",
            SLOT = "slot",
            VENUE_ID = "venueid",
            VENUE_NAME = "venuname",
            START_DATE = "startdate",
            END_DATE = "enddate",
            //
            TABLE_PROF_STUDENT = "profstudent",
            STUDENT_NAME_PROF = "studentname",
            STUDENT_ID_PROF = "studentid",
            STUDENT_CLASSID_PROF = "studentclassid",
            STUDENT_ENTRY_NO = "studententrynumber",
            STUDENT_PHOTO_PROF = "profilepic",
            STUDENT_TIME_PROF = "timestamp",
            STUDENT_TYPE_PROF = "type",

            //
            TABLE_LEAVE_TYPE = "leavetype",
            LEAVE_FLAG_TYPE = "leaveflag",
            LEAVE_TYPE_STRING = "leavetype",

            TABLE_CLASSES = "classs",
            C_ID = "c_id",
            C_NAME = "c_name",
            C_IN_TIME = "c_in_time",
            C_OUT_TIME = "c_out",
            C_TYPE = "c_type",
            C_VENU_NAME = "c_venuw",
            C_VENU_ID = "c_venuid",
            C_DATE = "c_date",
            C_EX1 = "c_ex",
            C_EX2 = "c_ex1",
            C_EXTRA = "c_extra",
            MASTER_CLASS_ID = "useridclass",


    //Alter
    sqlAlterAttendance = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default '1'", TABLE_ATTENDANCE, REPEAT_FLAG),
            sqlAlterClassesID = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default '0'", TABLE_CLASSES, MASTER_CLASS_ID),
    sqlAddOutofAtt = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default '1'", TABLE_ATTENDANCE, ATTENDANCE_UPLOAD_OUT),
            sqladdStudentID = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default ''", TABLE_STUDENTS, STUDENT_ID_KEY),
    sqladdAttOutDate = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default '1'", TABLE_STUDENTS, ATTENDANCE_OUT_DATE),
           sqladdAttRepear = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default ''", TABLE_STUDENTS, REAPEAR);
    //New Attendance
    private final static String
            TABLE_NEW_ATTENDANCE = "newattendance",
            NEW_CLASS_NAME = "class_name",
            UCODE = "ucode",
            sqlAddNewClassesName = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default ''", TABLE_NEW_ATTENDANCE, NEW_CLASS_NAME),
    sqlAddNewClassesid = String.format("ALTER TABLE %s ADD COLUMN %s TEXT Default ''", TABLE_NEW_ATTENDANCE, UCODE),
    sqlCreateNewAttendance = String.format
                    (" Create Table %s ( %s integer PRIMARY KEY AUTOINCREMENT,%s TEXT, %s TEXT , %s TEXT , %s TEXT, %s TEXT, %s TEXT, %s TEXT default '0', %s TEXT default '0', %s TEXT default ' ',  %S TEXT, %s TEXT default ' ' ,%s TEXT default '0',%s TEXT,%s TEXT default '0',%s TEXT default '0.0',%s TEXT default '0.0',%s TEXT default ' ',%s TEXT default '0.0 ', %s TEXT  ,%s TEXT default '0',%s TEXT ,%s TEXT) ",
                            TABLE_NEW_ATTENDANCE,
                            "id1",
                            "user_id", "class_id", "ins_id", "date",
                            "time", "image", "score",
                            "match_flag", "report", "update_id",
                            "remark", "becon_id",
                            "status", "lf",
                            "let", "lon",
                            "adds", "td",
                            "ct", "uf", NEW_CLASS_NAME, UCODE);


    /**
     * These instance fields are formatted when the helper is constructed. String.format throws
     * MissingFormatArgumentException if a template has more placeholders than arguments and
     * ignores extra arguments, so each placeholder count must match its column list. %S
     * upper-cases its argument: the tenth attendance column is written as TYPE, and profclass gets
     * STARTDATE. SQLite still matches these because column names are case-insensitive. In
     * students, id is the integer autoincrement primary key, so an insert that omits it gets the
     * next row id.
     */
    private String
sqlStudentCreate = String.format("Create Table %s ( %s integer, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT ,%s TEXT, %s integer PRIMARY KEY AUTOINCREMENT)",
            TABLE_STUDENTS,
            STUDENT_ID,
            STUDENT_CLASS_ID,
            STUDENT_NAME,
            STUDENT_ROLL_NUMBER,
            STUDENT_PHOTO,
            STUDENT_TYPE,
            STUDENT_TIMESTAMP,
            REAPEAR,
            STUDENT_ID_KEY

    ),
    sqlBiometricCreate = String.format(" Create Table %s ( %s TEXT , %s TEXT, %s TEXT, %s TEXT , %s TEXT, %s TEXT default '0')",
            TABLE_BIOMETRIC_DATA,
            BIO_EXTRA,
            BIO_UPLOAD,
            BIO_ID,
            BIO_DATE,
            BIO_Thumb,
            BIO_UPLOADED),

    sqlAttendanceCreate = String.format(" Create Table %s ( %s TEXT, %s TEXT default '0:0', %s TEXT default '0:0', %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %S TEXT, %s TEXT ,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT) ",

            TABLE_ATTENDANCE,
            ATTENDANCE_STUDENT_ID,
            ATTENDANCE_CLASS_ID,
            ATTENDANCE_IN_TIME,
            ATTENDANCE_OUT_TIME,
            ATTENDANCE_IMAGE_IN,
            ATTENDANCE_IMAGE_OUT,
            ATTENDANCE_DATE,
            ATTENDANCE_ATTENDED,
            ATTENDANCE_TIME_SPEND, ATTENDANCE_TYPE, ATTENDANCE_UPLOAD, ADMIN_ID, ATTENDANCE_UPLOAD_OUT, REPEAT_FLAG, ATTENDANCE_OUT_DATE, USERIDCLASS, LEAVE_FLAG, LEAVE_STATUS, LEAVE_OTHERS),


    sqlProfClassCreate = String.format(" Create Table %s ( %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %S TEXT, %s TEXT ) ",
            TABLE_PROF_CLASS,
            PROF_CONTACT,
            PROF_NAME,
            PROF_EMALI,
            CLASS_ID,
            CLASS_NAME,
            COURSE_CODE,
            SLOT,
            VENUE_ID,
            VENUE_NAME,
            START_DATE,
            END_DATE),


    sqlProfStuCreate = String.format(" Create Table %s ( %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT) ",
            TABLE_PROF_STUDENT,
            STUDENT_NAME_PROF,
            STUDENT_ID_PROF,
            STUDENT_CLASSID_PROF,
            STUDENT_ENTRY_NO, STUDENT_PHOTO_PROF, STUDENT_TIME_PROF, STUDENT_TYPE_PROF),


    sqlLeaveTypeCreate = String.format(" Create Table %s ( %s TEXT, %s TEXT) ",
            TABLE_LEAVE_TYPE, LEAVE_FLAG_TYPE, LEAVE_TYPE_STRING),
            sqlClasess = String.format(" Create Table %s ( %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %S TEXT, %s TEXT , %s TEXT) ",
                    TABLE_CLASSES, C_ID, C_NAME, C_IN_TIME, C_OUT_TIME, C_TYPE, C_VENU_NAME, C_VENU_ID, C_DATE, C_EX1, C_EX2, C_EXTRA, MASTER_CLASS_ID);

    /**
     * Nothing is opened here. The file named by DATABASE_NAME is created or upgraded lazily on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The framework runs this inside its own transaction. If any statement throws, all eight
     * tables are rolled back and no version is stored, so the next open tries again. No statement
     * refers to another table, so their order does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlStudentCreate);
        db.execSQL(sqlAttendanceCreate);
        db.execSQL(sqlProfClassCreate);
        db.execSQL(sqlProfStuCreate);
        db.execSQL(sqlClasess);
        db.execSQL(sqlBiometricCreate);
        db.execSQL(sqlLeaveTypeCreate);
        // Fresh installs get class_name and ucode through this CREATE rather than the ALTER
        // statements. In a new file those two columns therefore have no default and read NULL when
        // an insert omits them.
        db.execSQL(sqlCreateNewAttendance);

    }

    /**
     * Only the new attendance table is touched here; the other seven tables keep whatever layout
     * the older file already had.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // class_name and ucode came with version 6, so only older copies get them; SQLite rejects
        // ADD COLUMN for a name that already exists. A copy without the new attendance table gets
        // the whole table, which already carries both columns.
        if (oldVersion < 6 && DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[]{TABLE_NEW_ATTENDANCE}) == 0) {
            // queryNumEntries counts rows in sqlite_master whose type is table and whose name
            // matches the bound argument, so 0 means the table is absent.
            db.execSQL(sqlCreateNewAttendance);
        } else if (oldVersion < 6) {
            // Add the new columns to the new attendance table
            db.execSQL(sqlAddNewClassesName);
            // Both ALTERs run in the framework's upgrade transaction. If the second one throws,
            // the first is rolled back and the stored version stays below 6, so the next open
            // tries again.
            db.execSQL(sqlAddNewClassesid);

        }
    }
}
