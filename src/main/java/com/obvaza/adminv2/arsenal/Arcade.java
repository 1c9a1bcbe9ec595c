/*
 * Turns each server call into a three-element array: the full URL (configured base text plus a
 * path), a JSON body, and the configured database name. The body holds the database under "dbnf",
 * an optional "service_type" and the call's named fields. Most calls go through web, which targets
 * "api/web"; the login, session and admin calls name their own path. answer and attendanceRecord
 * take positional values and match them by index to a fixed key list.
 */
package com.obvaza.adminv2.arsenal;

import com.google.gson.JsonObject;

import app.model.AppContextHolder;
import app.prefs2.AppPreferences;

/**
 * Builds each server request as {full URL, JSON body, database name}.
 */
public class Arcade {

    /**
     * Field names for attendanceRecord, matched to its values by position; a value past the 23rd
     * is dropped, and a missing value leaves its key out.
     */
    private static final String[] RECORD_KEYS = {"DjSdLs", "PsoRsx", "instId", "psRtyc", "kRxPsr", "image", "score",
            "matchFlag", "report", "updateId", "remark", "beaconId", "status", "position", "lat", "lon", "address",
            "timeSpent", "ct", "className", "studentName", "ucode", "checksum"};

    /**
     * Field names for answer, by position; index 13 is "dbnf", so the 14th value is both the
     * body's database and the db that answer passes on.
     */
    private static final String[] ANSWER_KEYS = {"sno", "category", "instituteId", "classId", "studentId", "roll",
            "answerNative", "answerEnglish", "answerType", "elapsed", "genre", "cardFound", "dateTime", "dbnf",
            "questionId", "cardStatus"};

    /** path is relative to the configured base; db null means the configured database; kv are name/value pairs. */
    private static String[] build(String path, String service, String db, String... kv) {
        AppPreferences prefs = new AppPreferences(AppContextHolder.getContext());
        JsonObject body = new JsonObject();
        // A null db falls back to the configured name, but the third returned element is always
        // the configured name, whatever db is.
        body.addProperty("dbnf", db != null ? db : prefs.getDbName());
        if (service != null) body.addProperty("service_type", service);
        // Names and values are read two at a time, so an odd trailing name is dropped:
        // ("a","1","b") adds only a=1. A later duplicate name replaces the earlier value,
        // including "dbnf" or "service_type".
        for (int i = 0; i + 1 < kv.length; i += 2) body.addProperty(kv[i], kv[i + 1]);
        // The URL is plain concatenation, so the configured base must end with a slash for paths
        // such as "api/web".
        return new String[]{prefs.getText() + path, body.toString(), prefs.getDbName()};
    }

    private static String[] web(String service, String db, String... kv) {
        return build("api/web", service, db, kv);
    }

    public static String[] adminLogin(String phone, String password, String mac, String date, String dbName, String instId) {
        return build("Login/AdminLogin", null, dbName, "phone", phone, "password", password, "mac", mac, "date", date, "instId", instId);
    }

    public static String[] sessionCheck(String dbName, String userId, String version, String sessionKey) {
        return build("Login/UaBuDaTkN", null, dbName, "userId", userId, "version", version, "sessionKey", sessionKey);
    }

    public static String[] feedback(String message, String name, String contact, String date, String time) {
        return web("feedback", null, "message", message, "name", name, "contact", contact, "date", date, "time", time);
    }

    public static String[] venues(String collegeId, String dbName) {
        return web("venues", dbName, "collegeId", collegeId);
    }

    public static String[] venueClasses(String venueId, String date, String time, String userId, String day, String dbName) {
        return web("venue_classes", dbName, "venueId", venueId, "date", date, "time", time, "userId", userId, "day", day);
    }

    public static String[] profClasses(String email) {
        return web("prof_classes", null, "email", email);
    }

    /**
     * Unlike classSessions, this posts to "Api/admin2" and names its service in the body.
     */
    public static String[] adminClassSessions(String code, String date, String time, String userId, String day) {
        return build("Api/admin2", "class_sessions", null, "code", code, "date", date, "time", time, "userId", userId, "day", day);
    }

    public static String[] classSessions(String classDay, String date, String time, String userId, String day, String code) {
        return web("class_sessions", null, "classDay", classDay, "date", date, "time", time, "userId", userId, "day", day, "code", code);
    }

    public static String[] roster(String classId, String userId, String lastDate, String dbName) {
        return web("roster", dbName, "classId", classId, "userId", userId, "lastDate", lastDate);
    }

    /**
     * The same request against the configured database.
     */
    public static String[] roster(String classId, String userId, String lastDate) {
        return roster(classId, userId, lastDate, null);
    }

    public static String[] classSummary(String classId, String userId, String teacherName) {
        return web("class_summary", null, "classId", classId, "userId", userId, "teacherName", teacherName);
    }

    public static String[] studentSummary(String classId, String userId) {
        return web("student_summary", null, "classId", classId, "userId", userId);
    }

    public static String[] monthAttendance(String userId, String classCode, String year, String month) {
        return web("month_attendance", null, "userId", userId, "classCode", classCode, "year", year, "month", month);
    }

    public static String[] classSearch(String query, String id, String email, String date) {
        return web("class_search", null, "query", query, "id", id, "email", email, "date", date);
    }

    public static String[] studentSearch(String query, String id, String email, String date) {
        return web("student_search", null, "query", query, "id", id, "email", email, "date", date);
    }

    public static String[] question(String studentId, String roll, String classId, String category, String dbName) {
        return web("question", dbName, "studentId", studentId, "roll", roll, "classId", classId, "category", category);
    }

    /**
     * Needs at least 14 values, or values[13] throws. Values past the 16th are ignored, and
     * missing ones after the 14th become null fields.
     */
    public static String[] answer(String... values) {
        return web("answer", values[13], pairs(ANSWER_KEYS, values));
    }

    /** One attendance record; the caller wraps [1] in the V2HsAtNd body. */
    public static String[] attendanceRecord(String... values) {
        JsonObject record = new JsonObject();
        for (int i = 0; i < RECORD_KEYS.length && i < values.length; i++) record.addProperty(RECORD_KEYS[i], values[i]);
        // web(null, null) supplies the "api/web" URL and the configured database. Its body is then
        // replaced by the record alone, which carries no "dbnf" or "service_type".
        String[] r = web(null, null);
        r[1] = record.toString();
        return r;
    }

    /**
     * Interleaves keys and values in the name/value form that build reads; for example, keys {a,b}
     * with values {x} give {a,x,b,null}.
     */
    private static String[] pairs(String[] keys, String[] values) {
        String[] kv = new String[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            kv[2 * i] = keys[i];
            kv[2 * i + 1] = i < values.length ? values[i] : null;
        }
        return kv;
    }
}
