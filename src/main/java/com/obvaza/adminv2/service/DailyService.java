/*
 * Walks the attendance rows still flagged "0" on the IntentService worker thread and posts each
 * alone to the base URL's api/web, with the session key and database name. A row is marked
 * uploaded only after the server accepts it. Any failure leaves that row and every later one
 * pending for the next run.
 */
package com.obvaza.adminv2.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.PostJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.DatabaseManager;
import app.model.AttendanceRecord;
import app.prefs2.AppPreferences;

import static com.obvaza.adminv2.arsenal.DateTimeUtils.*;

/**
 * Daily sync: sends the un-uploaded attendance rows one by one, as the upload screen does, and marks
 * each row the server accepts as uploaded. Stops at the first failure.
 */
public class DailyService extends IntentService {

    public DailyService() {
        super("DailyService");
    }

    public static void startDailySync(Context context) {
        context.startService(new Intent(context, DailyService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseManager db = new DatabaseManager(this);
        AppPreferences config = new AppPreferences(this);
        String apiKey = new app.prefs.AppPreferences(this).getSessionKey();
        for (AttendanceRecord r : db.getAttendanceNotUploaded("0")) {
            // The checksum covers date, in-time (a zero time replaced by the default), status and
            // user id, concatenated in that order; changing any field or the order changes the
            // hash.
            String checksum = sha256Hex(decorateValue(nullToEmpty(r.date) + zeroToDefaultTime(r.inTime) + r.status + nullToEmpty(r.userId)));
            // Element 1 of the array attendanceRecord returns is the JSON text of one record,
            // wrapped below in a one-element AyNvTV array.
            String record = Arcade.attendanceRecord(nullToEmpty(r.userId), nullToEmpty(r.classId), nullToEmpty(config.getInstId()),
                    nullToEmpty(r.date), zeroToDefaultTime(r.inTime), nullToEmpty(r.outTime), r.latitude, r.longitude,
                    r.address, r.deviceId, r.remarks, r.attendanceType, r.status, r.sessionStatus, r.imageName,
                    r.matchScore, r.markedBy, r.timeSpent, r.scheduleId, db.getClassName(r.classId),
                    db.getStudentName(r.userId), db.getUcode(r.userId), checksum)[1];
            try {
                JSONObject body = new JSONObject().put("dbnf", config.getDbName()).put("service_type", "V2HsAtNd")
                        .put("AyNvTV", new JSONArray().put(new JSONObject(record)));
                String reply = PostJsonTask.post(config.getText() + "api/web", config.getDbName(), apiKey, body.toString());
                // A reply whose KsaxZm is not 1, or a reply that is not JSON, ends the whole run
                // rather than skipping the row, leaving this and all later rows unmarked.
                if (new JSONObject(reply).getInt("KsaxZm") != 1) return;
                db.markUploadedById(r.id);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
