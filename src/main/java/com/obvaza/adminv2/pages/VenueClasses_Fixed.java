/*
 * Lists the classes running at the user's venue and starts attendance for the one tapped, with an
 * optional bluetooth beacon check. Each resume runs a session check against the server; once it
 * passes, fetch() loads today's schedule, caches the raw reply under today's weekday and merges
 * the student, present, late and absent lists into classes, which ClassAdapter shows. Without
 * internet, the cached schedule can be loaded into OfflineClassAdapter instead. Tapping a row goes
 * through device checks, the server login and version check (online rows only) and startClass or
 * startNightClass. These route the class by its day or night code, time window and user status,
 * then either open a student screen at once or run a 15-second beacon scan with the Kontakt
 * manager or BeaconScanner. When bluetooth attendance is on, a handler also scans for the venue's
 * own beacons every 10 minutes and stores each result in the local database, uploading rows still
 * flagged "0" when online.
 */
package com.obvaza.adminv2.pages;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.beacon.BeaconScanner;
import app.database.DatabaseManager;
import app.model.StudentListResponse;
import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.builder.RequestBuilder;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.cloud.KontaktCloud;
import com.kontakt.sdk.android.cloud.KontaktCloudFactory;
import com.kontakt.sdk.android.cloud.response.CloudCallback;
import com.kontakt.sdk.android.cloud.response.CloudError;
import com.kontakt.sdk.android.cloud.response.CloudHeaders;
import com.kontakt.sdk.android.cloud.response.paginated.Devices;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.model.IBeaconId;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AlertHelper;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateFormats;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.db.AppDatabaseHolder;
import com.obvaza.adminv2.db.BeaconRecord;
import com.obvaza.adminv2.service.DailyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VenueClasses_Fixed extends MenuActivity {
    /**
     * Second preference store. This class reads from it the server base address (getText), the
     * database name, the owner and institute ids and the venue beacon list, and writes to it the
     * date tag and the day/night flag.
     */
    app.prefs2.AppPreferences preferences2;
    /**
     * Set by startClass and startNightClass to the parsed class end plus 600000 ms, a 10-minute
     * grace period. showClassTimeDialog and showClassTimeDialogPro let attendance start without a
     * prompt up to this moment; an end that parses to 36,000,000 gives 36,600,000.
     */
    Long gracetime;
    private TextView err;
    Button retryButton;
    private RecyclerView rv;
    private ImageView venueImage;
    /**
     * The class being started. startClass and startNightClass set it before any scan, and
     * iBeaconListener, the scan timeout and loadBeaconIds read it. It is null until a class is
     * tapped, so the first onResume passes null on to verifyVenueLogin.
     */
    StudentListResponse.StudentRecord cls;
    /**
     * Kontakt manager for the class-beacon check. initBeaconScanner creates a new one for every
     * check, and the 15-second timer stops it when usingKontakt is true.
     */
    private ProximityManager proximityManager;
    /**
     * Separate Kontakt manager for the periodic venue-beacon scan, with its own listener and its
     * own countDownTimer, so stopping one scan leaves the other running.
     */
    private ProximityManager proximityManager1;
    private AppPreferences preferences1;
    /**
     * Whole seconds left on tickTimer; for example, 11999 ms left gives 11.
     */
    private int sec;
    ProgressDialog progressDialog;
    /**
     * Battery power of the last matched class beacon, written by both class-beacon listeners at
     * the moment of a match.
     */
    private String batteryLevel;
    /**
     * Result of Arcade.sessionCheck, rebuilt on each resume and each row tap; element 1 is the
     * body sent to the login endpoint.
     */
    private String[] authData;
    private ProgressBar pb;
    /**
     * Tells the shared 15-second timer which scanner to stop. It becomes true only once the
     * Kontakt service reports ready, and false as soon as startScanner runs.
     */
    private boolean usingKontakt;
    private boolean scanFinished;
    private boolean timedOut;
    BeaconScanner beaconScanner;
    LinearLayout contentLayout;
    LinearLayout errorLayout;
    AlertDialog.Builder dialogBuilder;
    /**
     * Holds the most recent mark dialog or offline-schedule prompt. showMarkDialog's buttons
     * dismiss through this field, and onResume dismisses whatever it holds if it is still showing.
     */
    AlertDialog dialog;
    private Button submitButton;
    private Button cancelButton;
    /**
     * Editor of the "runningclass" preferences opened in onCreate; saveClass writes through it, so
     * onCreate must have run before any class is saved.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * Created only when bluetooth attendance is on, which is why onDestroy checks it for null
     * before removing its callbacks.
     */
    Handler mHandler;
    private Runnable mRunnable;
    private FirebaseAnalytics mfirebaseAnalytics;
    boolean autoTimeEnabled = false;
    /**
     * The activity itself, used as the Context for dialogs, intents and preference stores.
     */
    private Context context5 = this;
    /**
     * Compared case-insensitively with DateTimeUtils.dayName() to pick the per-weekday offline
     * cache: index 0 selects the Monday getters and setters, index 6 the Sunday ones. If dayName()
     * matches none of the seven, no cache is read or written.
     */
    String[] weekdays = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /**
     * Rows of the current list. fetch() and loadOfflineClasses() clear and refill it, and
     * startClass and startNightClass scan it for other shifts of the same studentId.
     */
    private ArrayList<StudentListResponse.StudentRecord> classes = new ArrayList<>();
    /**
     * Set by startNightClass so that a beacon match in openStudentScreen opens the _pro screens;
     * onResume clears it again.
     */
    boolean proMode = false;
    /**
     * Counts the class-beacon scans started; startKontakt and startScanner both increment it, and
     * chooseScanType uses its parity to pick the next scanner.
     */
    private int attempt = 1;
    /**
     * Comma-terminated proximity, major and minor lists that loadBeaconIds builds from cloud
     * replies; initBeaconScanner empties all three before each check.
     */
    String proxi = "";
    String majorr = "";
    String minorr = "";
    /**
     * Last gate of checkDeviceSettings; it starts as true and no code in this class assigns it
     * again.
     */
    private boolean locationReady = true;
    private boolean beaconFound = false;

    // Scan timeout for the class beacon: if still scanning, the user is treated as not at the venue
    CountDownTimer timer = new CountDownTimer(15000L, 1000L) {
        @Override
        public void onFinish() {
            // The timer is shared by both scanners, so usingKontakt decides which one to check. If
            // that scanner has already stopped, a listener matched the beacon and has opened the
            // screen, so nothing more happens. Otherwise the scan is stopped and
            // openStudentScreen(true) shows "You are not at the correct venue" and closes the
            // progress dialog.
            if (usingKontakt) {
                if (!proximityManager.isScanning()) {
                    return;
                }
                proximityManager.stopScanning();
                proximityManager.disconnect();
            } else {
                // beaconScanner stays null until startScanner first runs, so the null test covers
                // a timer that fires before any scanner scan was made.
                if (beaconScanner == null || !beaconScanner.isScanning()) {
                    return;
                }
                beaconScanner.stopScan();
            }
            openStudentScreen(true, cls);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    /**
     * Started by chooseScanType together with each scan. It runs for 12 seconds, writing the
     * seconds left into sec on every tick, and on finish sets timedOut and scanFinished.
     */
    private CountDownTimer tickTimer = new CountDownTimer(12000L, 1000L) {
        @Override
        public void onFinish() {
            timedOut = true;
            scanFinished = true;
            boolean found = beaconFound;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 4500 ms left becomes 4.
            sec = (int) (millisUntilFinished / 1000L);
        }
    };

    /**
     * Timeout for the periodic venue scan, started by startVenueBeaconScan. After 15 seconds, a
     * scan that is still running is stopped and stored through sendAttendAlert with the beacon id
     * "No beacon found", so each scan leaves a row whether or not a beacon was seen.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(15000L, 1000L) {
        @Override
        public void onFinish() {
            if (proximityManager1.isScanning()) {
                proximityManager1.stopScanning();
                sendAttendAlert("No beacon found");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    /**
     * Receives Kontakt discoveries during the class-beacon check; a match with one of cls's beacon
     * ids is what lets the class screen open.
     */
    private IBeaconListener iBeaconListener = new IBeaconListener() {
        @Override
        public void onIBeaconDiscovered(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
            AppLog.log("VenueClasses_Fixed", "onIBeaconDiscovered: " + iBeaconDevice.toString());
            // cls.photo holds the comma-separated ids of the class beacons, and a match is a whole
            // id of it. An empty list never matches.
            if (!cls.photo.isEmpty() && Arrays.asList(cls.photo.split(",")).contains(iBeaconDevice.getUniqueId())) {
                // Storing 1 under "beaco" makes chooseScanType use Kontakt for every later class
                // check. commit() writes synchronously, so the choice is stored before the screen
                // changes.
                SharedPreferences.Editor e = getSharedPreferences("beacon", 0).edit();
                e.putInt("beaco", 1);
                e.commit();
                batteryLevel = String.valueOf(iBeaconDevice.getBatteryPower());
                // Stopping the scan here makes the timeout's isScanning() test fail, so a timer
                // that fires late cannot also report the user as not at the venue.
                if (proximityManager.isScanning()) {
                    proximityManager.stopScanning();
                }
                // runOnUiThread runs the timer cancel and the activity start on the main thread,
                // whatever thread delivered the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timer.cancel();
                        openStudentScreen(false, cls);
                    }
                });
            }
        }

        @Override
        public void onIBeaconLost(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
        }

        @Override
        public void onIBeaconsUpdated(List<IBeaconDevice> list, IBeaconRegion iBeaconRegion) {
        }
    };

    /**
     * Receives discoveries from the periodic venue scan on proximityManager1. Unlike the class
     * check it opens no screen; it only records which venue beacon was seen.
     */
    private IBeaconListener venueBeaconListener = new IBeaconListener() {
        @Override
        public void onIBeaconDiscovered(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
            AppLog.log("VenueClasses_Fixed", "onIBeaconDiscovered: " + iBeaconDevice.toString());
            // Venue beacons are matched as whole ids of the stored id list, the same way as the
            // class beacons.
            if (!preferences2.getVenueBeacons().isEmpty()
                    && Arrays.asList(preferences2.getVenueBeacons().split(",")).contains(iBeaconDevice.getUniqueId())) {
                if (proximityManager1.isScanning()) {
                    proximityManager1.stopScanning();
                }
                // Cancelling countDownTimer keeps the timeout from storing a second, "No beacon
                // found" row for the same scan.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countDownTimer.cancel();
                        sendAttendAlert(iBeaconDevice.getUniqueId());
                    }
                });
            }
        }

        @Override
        public void onIBeaconLost(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
        }

        @Override
        public void onIBeaconsUpdated(List<IBeaconDevice> list, IBeaconRegion iBeaconRegion) {
        }
    };

    public VenueClasses_Fixed() {
        new ArrayList<>();
    }

    /**
     * Uploads one stored attendance row. The body is a JSON object with service_type, the database
     * name under "dbnf" and a one-element "asSDT" array holding the owner id, the institute id,
     * the beacon id, and the fifth and sixth arguments (the row's date and time). The venue name
     * and venue id are not sent; they are passed through so that saveAttendance can rewrite the
     * full row.
     */
    private void postAttendance(int id, String proxity, String j, String lol, String j1, String j2) {
        JSONObject ld = null;

        try {
            ld = new JSONObject();
            JSONObject j3 = new JSONObject();
            JSONArray ja = new JSONArray();
            j3.put("AdicM", preferences2.getOwnerId());
            j3.put("OXphdg", preferences2.getInstId());
            j3.put("bECOVD", proxity);
            j3.put("TsjKH", j1);
            j3.put("kRxPsr", j2);
            ja.put(j3);
            ld.put("service_type", "Rgujh");
            ld.put("dbnf", preferences2.getDbName());
            ld.put("asSDT", ja);
            Log.e("Parameter", ld.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request goes to the base address from preferences2 plus "api/web", with a 30-second
        // timeout, the session key as API_KEY and the database name as a header.
        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load("POST", preferences2.getText() + "api/web");
        RequestBuilder request = (Builders.Any.B) requestBuilder;
        request.setTimeout(30000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("API_KEY", preferences1.getSessionKey());
        request.setHeader("Database", preferences2.getDbName());
        request.setStringBody(ld.toString());
        ((Builders.Any.F) request).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Only a reply whose "KsaxZm" is "1" marks the row uploaded. A null result, a
                // network error, any other value or unparsable JSON leaves the row at "0", so the
                // next syncLocalAttendance sends it again.
                if (result != null) {
                    try {
                        Log.e("Response", result);
                        String resp = new JSONObject(result).getString("KsaxZm");
                        Log.e("Resp", resp);
                        if (resp.equals("1")) {
                            saveAttendance(id, proxity, j, lol, j1, j2, "1");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rewrites the row with the given id on a background AsyncTask, setting the upload flag to the
     * last argument; postAttendance passes "1". A complete BeaconRecord is built from the
     * arguments because the DAO's update receives the whole object, not just the flag.
     */
    private void saveAttendance(int id, String log, String j, String lol, String j1, String j2, String s1) {

        class SaveTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {
                BeaconRecord bh = new BeaconRecord();
                bh.setId(id);
                bh.setAdminId(preferences2.getOwnerId());
                bh.setBeaconId(log);
                bh.setVenueName(j);
                bh.setVenueId(lol);
                bh.setDate(j1);
                bh.setTime(j2);
                bh.setUpload(s1);
                AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao()
                        .update(bh);
                Log.e("Updated", "Updated");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }

        SaveTask st = new SaveTask();
        st.execute();
    }

    /**
     * Hands the upload flag and the date straight to the DAO's deleteByUploadAndDateBefore on a
     * background AsyncTask. onCreate calls it with "1" and today's date on every creation of this
     * screen.
     */
    private void deleteFromDB(String log, String j1) {

        Log.d("Update", "Update to DB");

        class DeleteTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {
                AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao()
                        .deleteByUploadAndDateBefore(log, j1);
                Log.e("Deleted", "Deleted");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }

        DeleteTask st = new DeleteTask();
        st.execute();
    }

    public void openOrInstallApp(String appName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(appName);

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appName));
        }

        startActivity(intent);
    }

    /**
     * Starts an online class once verifyLogin has accepted the session. A record whose fatherName
     * fetch replaced with "holiday" stops here with a dialog. Otherwise the progress dialog is
     * shown, gracetime and cls are set, and the record is routed by its email code: "5" or "6" is
     * a night class checked against today's and yesterday's weekday; anything else is a day class
     * checked against other shifts of the same class.
     */
    private void startClass(StudentListResponse.StudentRecord studentRecord) {
        boolean holi = studentRecord.fatherName.equalsIgnoreCase("holiday");

        if (holi) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context5);
            builder.setMessage("Today is holiday");
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
            builder.create().show();
            return;
        }

        showProgressDialog();

        // fatherName and mobile hold the start and end times here, so this is the end plus 600000
        // ms (10 minutes).
        gracetime = DateTimeUtils.parseTimeToMillis(studentRecord.mobile) + 600000L;

        Log.e("VenueClasses_Fixed", "data:jjj " + studentRecord.fatherName + " " + studentRecord.mobile);
        // Stores the "tyol" date tag. Because it is neither "mark1" nor "mar", the next onResume
        // starts DailyService.startDailySync.
        preferences2.setDate("tyol");

        // cls must be set before any path below can reach initBeaconScanner, which scans for cls's
        // beacons.
        cls = studentRecord;
        UserRecord us = preferences1.getUserData();

        if (!studentRecord.email.equalsIgnoreCase("5") && !studentRecord.email.equalsIgnoreCase("6")) {
            long from1 = 0L;
            long to1 = 0L;
            String n = "";
            int repeat3 = 0;
            int repeat1 = 0;
            int repeat2 = 0;

            // In name, "1", "2" and "3" mark the normal, second and extra shift. For the normal
            // shift, its rollNumber and parsed start and end are kept; if several rows match, the
            // last one wins.
            for (int i = 0; i < classes.size(); i++) {
                if (studentRecord.studentId.equalsIgnoreCase(classes.get(i).studentId) && classes.get(i).name.equalsIgnoreCase("3")) {
                    repeat3 = 1;
                } else if (studentRecord.studentId.equalsIgnoreCase(classes.get(i).studentId) && classes.get(i).name.equalsIgnoreCase("2")) {
                    repeat2 = 1;
                } else if (studentRecord.studentId.equalsIgnoreCase(classes.get(i).studentId) && classes.get(i).name.equalsIgnoreCase("1")) {
                    n = classes.get(i).rollNumber;
                    from1 = DateTimeUtils.parseTimeToMillis(classes.get(i).fatherName);
                    to1 = DateTimeUtils.parseTimeToMillis(classes.get(i).mobile);
                    repeat1 = 1;
                }
            }

            if (repeat3 != 0) {
                Log.d("Repeat", "Extra");
            }
            if (repeat1 != 0) {
                Log.d("Repeat", "Normal");
            }
            if (repeat2 != 0) {
                Log.d("Repeat", "Repeat");
            }
            // The selected shift is compared with the normal shift only when one exists. An extra
            // or second shift that starts at or after the normal start and ends at or before the
            // normal end lies inside it. For example, an extra shift from 10:00 to 11:00 inside a
            // normal one from 09:00 to 12:00 makes the user pick the normal shift instead.
            if (repeat1 != 0) {
                if (studentRecord.name.equalsIgnoreCase("3")) {
                    if (repeat3 == 0) {
                        return;
                    }
                    Log.d("StartTime", String.valueOf(from1));
                    Log.d("EndTime", String.valueOf(to1));
                    Log.d("StartTime2", String.valueOf(DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)));
                    Log.d("EndTime2", String.valueOf(DateTimeUtils.parseTimeToMillis(studentRecord.mobile)));
                    if (DateTimeUtils.parseTimeToMillis(studentRecord.fatherName) >= from1
                            && DateTimeUtils.parseTimeToMillis(studentRecord.mobile) <= to1) {
                        showSelectMessage(n);
                        return;
                    }
                } else if (studentRecord.name.equalsIgnoreCase("2")) {
                    if (repeat2 == 0) {
                        return;
                    }
                    if (DateTimeUtils.parseTimeToMillis(studentRecord.fatherName) >= from1
                            && DateTimeUtils.parseTimeToMillis(studentRecord.mobile) <= to1) {
                        showSelectMessage(n);
                        return;
                    }
                }
            }

            // With no overlap found, or no normal shift listed, the decision moves on to the
            // start/end-time dialog.
            showClassTimeDialog(us, studentRecord);
        } else {
            Log.d("CurrentDay", studentRecord.dob);
            // A night class whose start has passed and whose weekday (dob) is today is running
            // now.
            if (System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)
                    && studentRecord.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                // With bluetooth attendance on, the class screen opens only after
                // initBeaconScanner's scan matches a beacon. A failed device check ends the
                // attempt here, and the progress dialog stays up.
                if (preferences1.isBlueAtt()) {
                    if (!checkDeviceSettings()) {
                        return;
                    }
                    initBeaconScanner();
                    return;
                }
                hideProgressDialog();
                context5.startActivity(new Intent(context5, VenueStudentsNight.class).putExtra("z", studentRecord));
            } else {
                // Already past start but not on today's weekday, so nothing is shown but the progress
                // dialog is taken down.
                if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)) {
                    hideProgressDialog();
                    return;
                }
                Log.d("CurrentDayClass: ", studentRecord.dob);
                Log.d("CurrentDay: ", DateTimeUtils.dayName());
                // Before today's start time, a class from yesterday's weekday whose end plus 10
                // minutes is still ahead began last night and is still running. For example, with
                // start 22:00 and end 02:00 read as today's clock times, at 01:00 the start is
                // still ahead, 02:10 is ahead too, and a Monday class passes on Tuesday.
                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(studentRecord.mobile) + 600000L
                        && studentRecord.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                    if (preferences1.isBlueAtt()) {
                        if (!checkDeviceSettings()) {
                            return;
                        }
                        initBeaconScanner();
                        return;
                    }
                    hideProgressDialog();
                    context5.startActivity(new Intent(context5, VenueStudentsNight.class).putExtra("z", studentRecord));
                } else if (System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(studentRecord.mobile) + 600000L
                        && !studentRecord.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                    showClassEndedDialog(us, studentRecord);
                } else {
                    showClassStartDialog(us, studentRecord);
                }
            }
        }
    }

    /**
     * Server session and version check that runs before a tapped online class starts; the first
     * argument is the body from Arcade.sessionCheck. If "KsaxZm" and "UaSfBuT" are both "1", the
     * version check follows. If "KsaxZm" is "1" and "UaSfBuT" is "0", the relogin dialog opens.
     * Other values do nothing, and no response or an error gives a "No internet connection" toast.
     */
    private void verifyLogin(String s, StudentListResponse.StudentRecord mRecord) {
        Log.e("VenueClasses_Fixed", "Auth request");

        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(preferences2.getText() + "Login/UaBuDaTkN");
        RequestBuilder request = (Builders.Any.B) requestBuilder;
        // 60-second timeout. Unlike fetch and postAttendance, this request sends no API_KEY
        // header.
        request.setTimeout(60000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Database", preferences2.getDbName());
        request.setStringBody(s);

        ((Builders.Any.F) request).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject response) {

                Log.e("VenueClasses_Fixed", "kkkkkkkkkkk Auth :- " + response + "\n" + e);
                if (response != null && e == null) {
                    try {
                        // The reply is parsed a second time with org.json to reach the first
                        // object of the "DrvUAv" array, whose "VeTaTvAd" holds the server's
                        // version name.
                        JSONObject json = new JSONObject(String.valueOf(response));
                        if (response.has("KsaxZm")) {
                            String status = response.get("KsaxZm").getAsString();
                            String validate = response.get("UaSfBuT").getAsString();
                            if (status.equals("1") && validate.equals("1")) {
                                String first = json.getJSONArray("DrvUAv").getJSONObject(0).toString();
                                JSONObject jsonObject = new JSONObject(String.valueOf(first));

                                Log.e("VenueClasses_Fixed", "version : " + jsonObject.getString("VeTaTvAd"));

                                String apVersionName = getVersionName();
                                String serverVersionName = jsonObject.getString("VeTaTvAd");

                                Log.d("NewDeviceVer", apVersionName);
                                Log.d("NewServerVer", serverVersionName);

                                // Versions are compared part by part as integers, e.g. "2.1.9"
                                // and "2.1.10" differ first in 9 < 10, so an update
                                // is offered. An empty local version name makes parseInt throw;
                                // the catch below swallows it and no dialog is shown.
                                if (DateTimeUtils.isNewerVersion(apVersionName, serverVersionName)) {
                                    // Tag "N" makes the dialog's Ignore button go on with
                                    // startClass, so an update is offered but not forced.
                                    showMarkDialog("You are using " + getVersionName() + " version,  " + jsonObject.getString("VeTaTvAd") + " version is available. \n Do you want to download it", "Update", "N", mRecord);
                                } else {
                                    startClass(mRecord);
                                }
                            } else if (status.equals("1") && validate.equals("0")) {
                                // The relogin dialog has no Ignore button, so the only way on is
                                // Login.
                                showMarkDialog("Seems like you are using someone else's phone.\n Relogin to continue.", "Relogin", "", mRecord);
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        AppLog.log("Upload", "Exception " + e1.getMessage());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shared dialog for the update and relogin prompts. btnLabel names the main button and also
     * picks its action: "Update" opens this app's store page, and any other label clears the
     * attendance flags and login state and opens Login. b3 tags what Ignore does: "N" starts
     * mRecord's class, "VN" loads the class list, and anything else just closes.
     */
    private void showMarkDialog(String m, String btnLabel, String b3, StudentListResponse.StudentRecord mRecord) {

        dialogBuilder = new AlertDialog.Builder(this);

        // The view is inflated with a null parent because the AlertDialog, not a layout, will hold
        // it.
        View view = getLayoutInflater().inflate(R.layout.activity_before_markattendance, null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(view);
        TextView textView = view.findViewById(R.id.name);
        TextView textView2 = view.findViewById(R.id.sucess);
        textView2.setVisibility(View.VISIBLE);
        textView2.setText(m);

        textView.setTextColor(getResources().getColor(R.color.success));
        submitButton = view.findViewById(R.id.dbtn_submit);
        cancelButton = view.findViewById(R.id.dbtn_cancel);
        cancelButton.setText("Ignore");
        if (btnLabel.equalsIgnoreCase("Update")) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        submitButton.setText(btnLabel);

        submitButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("college_id", preferences1.getUserData().id);
                params.putString("user_id", preferences1.getUserData().email);
                params.putString("user_type", preferences1.getUserData().status);

                mfirebaseAnalytics.logEvent("VenueClasses_Fixed_Info", params);

                dialog.dismiss();
                if (btnLabel.equalsIgnoreCase("Update")) {
                    // The app's own package always has a launch intent, so the store page is opened.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvaza.adminv2")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // Relogin switches the attendance mode to mark, with bluetooth, questions,
                    // passcode and the dbtn flag off, and logs out before Login opens.
                    preferences1.setMarkAtt(true);
                    preferences1.setBlueAtt(false);
                    preferences1.setQuesAns(false);
                    preferences1.setPassCode(false);
                    preferences1.setDbtn(false);
                    preferences1.setLoggedIn(false);
                    startActivity(new Intent(context5, Login.class));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For "N", the class starts and the dialog is then dismissed below. For "VN", the
                // dialog is dismissed first and the handler returns right after fetch().
                if (b3.equalsIgnoreCase("N")) {
                    startClass(mRecord);
                } else if (b3.equalsIgnoreCase("VN")) {
                    dialog.dismiss();
                    fetch();
                    return;
                }

                dialog.dismiss();
            }
        });
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Stores one venue-scan result and then uploads the backlog, all on a background AsyncTask.
     * The new row is inserted with upload flag s1, and sendAttendAlert passes "0". Then every row
     * that findByUpload("0") returns, including rows from earlier scans that never got a "1"
     * reply, goes to postAttendance when the device is online. Offline, rows pile up until a later
     * scan finds a connection.
     */
    private void syncLocalAttendance(String log, String j, String lol, String j1, String j2, String s1) {

        class SyncTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {
                BeaconRecord bh = new BeaconRecord();
                bh.setAdminId(preferences2.getOwnerId());
                bh.setBeaconId(log);
                bh.setVenueName(j);
                bh.setVenueId(lol);
                bh.setDate(j1);
                bh.setTime(j2);
                bh.setUpload(s1);
                AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao()
                        .insert(bh);

                List<BeaconRecord> arr1 = AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao()
                        .findByUpload("0");

                // The network check happens once per sync; a connection lost midway lets the
                // remaining posts fail, and their rows stay at "0".
                if (arr1.size() > 0 && NetworkChecker.hasInternetConnection(getApplicationContext())) {
                    for (int i = 0; i < arr1.size(); i++) {
                        // postAttendance passes the row's venue name and id on to saveAttendance for
                        // the row update.
                        postAttendance(arr1.get(i).getId(), arr1.get(i).getBeaconId(), arr1.get(i).getVenueName(), arr1.get(i).getVenueId(), arr1.get(i).getDate(), arr1.get(i).getTime());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }

        SyncTask st = new SyncTask();
        st.execute();
    }

    /**
     * Shows the fetched classes in a ClassAdapter, or shows the "no class ongoing" error with
     * Retry when the list is empty.
     */
    private void showClassList(ArrayList<StudentListResponse.StudentRecord> studentRecordArrayList) {
        pb.setVisibility(View.GONE);
        if (studentRecordArrayList.size() > 0) {
            err.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
            rv.setAdapter(new ClassAdapter(studentRecordArrayList));
        } else {
            showError("Currently there is no class ongoing in this venue.\n Please retry after sometime.");
        }
    }

    /**
     * Last step of a class-beacon check. A listener calls it with offline false on a match, and
     * the timeout calls it with offline true. A match opens the class screen picked by proMode and
     * the email code: "5" or "6" opens the night screen, anything else the day screen. The non-pro
     * screens get the record as extra "z"; the _pro screens get no extra, and startNightClass has
     * already written the class to the "runningclass" preferences. Both outcomes close the
     * progress dialog.
     */
    void openStudentScreen(boolean offline, StudentListResponse.StudentRecord studentRecord) {

        preferences1.getUserData();
        new DatabaseManager(this);
        if (!offline) {
            if (!proMode) {
                Log.d("OnlineClaass", "OnlineClass");
                if (!studentRecord.email.equalsIgnoreCase("5") && !studentRecord.email.equalsIgnoreCase("6")) {
                    context5.startActivity(new Intent(context5, VenueStudents.class).putExtra("z", studentRecord));
                } else {
                    context5.startActivity(new Intent(context5, VenueStudentsNight.class).putExtra("z", studentRecord));
                }
            } else if (!studentRecord.email.equalsIgnoreCase("5") && !studentRecord.email.equalsIgnoreCase("6")) {
                context5.startActivity(new Intent(context5, VenueStudents_pro.class));
            } else {
                context5.startActivity(new Intent(context5, VenueStudentsNight_pro.class));
            }
        } else {
            me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), "You are not at the correct venue", Toast.LENGTH_SHORT).show();
        }

        hideProgressDialog();
    }

    /**
     * Offline-row counterpart of startClass. The holiday, shift-overlap and time-window rules are
     * the same, but it first saves the record to the "runningclass" preferences, sets proMode so
     * that a beacon match opens the _pro screens, and uses the Pro dialogs, which also open _pro
     * screens. No server login check runs before it.
     */
    private void startNightClass(StudentListResponse.StudentRecord studentRecord) {
        // Unlike startClass, the progress dialog is shown before the holiday check, so the holiday
        // dialog's ok is what closes it.
        showProgressDialog();
        boolean holi = studentRecord.fatherName.equalsIgnoreCase("holiday");

        if (holi) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context5);
            builder.setMessage("Today is holiday");
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
            builder.create().show();
            return;
        }

        // The class is saved before any time check, so the stored class reflects the last tap even
        // when that class is later turned away.
        saveClass(studentRecord);

        gracetime = DateTimeUtils.parseTimeToMillis(studentRecord.mobile) + 600000L;

        Log.e("VenueClasses_Fixed", "data:jjj " + studentRecord.fatherName + " " + studentRecord.mobile);
        preferences2.setDate("tyol");

        cls = studentRecord;
        proMode = true;
        UserRecord us = preferences1.getUserData();

        if (!studentRecord.email.equalsIgnoreCase("5") && !studentRecord.email.equalsIgnoreCase("6")) {
            long from1 = 0L;
            long to1 = 0L;
            String n = "";
            int repeat3 = 0;
            int repeat1 = 0;
            int repeat2 = 0;

            for (int i = 0; i < classes.size(); i++) {
                if (studentRecord.studentId.equalsIgnoreCase(classes.get(i).studentId) && classes.get(i).name.equalsIgnoreCase("3")) {
                    repeat3 = 1;
                } else if (studentRecord.studentId.equalsIgnoreCase(classes.get(i).studentId) && classes.get(i).name.equalsIgnoreCase("2")) {
                    repeat2 = 1;
                } else if (studentRecord.studentId.equalsIgnoreCase(classes.get(i).studentId) && classes.get(i).name.equalsIgnoreCase("1")) {
                    n = classes.get(i).rollNumber;
                    from1 = DateTimeUtils.parseTimeToMillis(classes.get(i).fatherName);
                    to1 = DateTimeUtils.parseTimeToMillis(classes.get(i).mobile);
                    repeat1 = 1;
                }
            }

            if (repeat3 != 0) {
                Log.d("Repeat", "Extra");
            }
            if (repeat1 != 0) {
                Log.d("Repeat", "Normal");
            }
            if (repeat2 != 0) {
                Log.d("Repeat", "Repeat");
            }
            if (repeat1 != 0) {
                if (studentRecord.name.equalsIgnoreCase("3")) {
                    if (repeat3 == 0) {
                        return;
                    }
                    Log.d("StartTime", String.valueOf(from1));
                    Log.d("EndTime", String.valueOf(to1));
                    Log.d("StartTime2", String.valueOf(DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)));
                    Log.d("EndTime2", String.valueOf(DateTimeUtils.parseTimeToMillis(studentRecord.mobile)));
                    if (DateTimeUtils.parseTimeToMillis(studentRecord.fatherName) >= from1
                            && DateTimeUtils.parseTimeToMillis(studentRecord.mobile) <= to1) {
                        showSelectMessage(n);
                        return;
                    }
                } else if (studentRecord.name.equalsIgnoreCase("2")) {
                    if (repeat2 == 0) {
                        return;
                    }
                    if (DateTimeUtils.parseTimeToMillis(studentRecord.fatherName) >= from1
                            && DateTimeUtils.parseTimeToMillis(studentRecord.mobile) <= to1) {
                        showSelectMessage(n);
                        return;
                    }
                }
            }

            showClassTimeDialogPro(us, studentRecord);
        } else {
            Log.d("CurrentDay", studentRecord.dob);
            if (System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)
                    && studentRecord.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                if (preferences1.isBlueAtt()) {
                    if (!checkDeviceSettings()) {
                        return;
                    }
                    initBeaconScanner();
                    return;
                }
                hideProgressDialog();
                context5.startActivity(new Intent(context5, VenueStudentsNight_pro.class));
            } else {
                if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)) {
                    // Here the progress dialog shown at the top stays up, unlike the matching
                    // branch in startClass.
                    return;
                }
                Log.d("CurrentDayClass: ", studentRecord.dob);
                Log.d("CurrentDay: ", DateTimeUtils.dayName());
                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(studentRecord.mobile) + 600000L
                        && studentRecord.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                    if (preferences1.isBlueAtt()) {
                        if (!checkDeviceSettings()) {
                            return;
                        }
                        initBeaconScanner();
                        return;
                    }
                    hideProgressDialog();
                    context5.startActivity(new Intent(context5, VenueStudentsNight_pro.class));
                } else if (System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(studentRecord.mobile) + 600000L
                        && !studentRecord.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                    showClassEndedDialogPro(us, studentRecord);
                } else {
                    showClassStartDialogPro(us, studentRecord);
                }
            }
        }
    }

    /**
     * Session and version check that gates loading the class list; onResume calls it on every
     * resume when online. Success leads to fetch(). A newer server version shows the update dialog
     * tagged "VN", whose Ignore still fetches. A failed request shows the error view and, when
     * today's cache exists, the offline-schedule prompt. mRecord is only passed on to
     * showMarkDialog, whose "VN" and relogin paths do not read it, so a null cls from onResume is
     * not dereferenced here.
     */
    private void verifyVenueLogin(String s, StudentListResponse.StudentRecord mRecord) {
        Log.e("VenueClasses_Fixed", "Auth request");

        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(preferences2.getText() + "Login/UaBuDaTkN");
        RequestBuilder request = (Builders.Any.B) requestBuilder;
        request.setTimeout(60000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Database", preferences2.getDbName());
        request.setStringBody(s);

        ((Builders.Any.F) request).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject response) {

                Log.e("VenueClasses_Fixed", "kkkkkkkkkkk venueAuth :- " + response + "\n" + e);
                Log.d("MYTEST", "MYTEST");
                if (response != null && e == null) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(response));
                        if (response.has("KsaxZm")) {
                            String status = response.get("KsaxZm").getAsString();
                            String validate = response.get("UaSfBuT").getAsString();
                            if (status.equals("1") && validate.equals("1")) {
                                String first = json.getJSONArray("DrvUAv").getJSONObject(0).toString();
                                JSONObject jsonObject = new JSONObject(String.valueOf(first));

                                Log.e("VenueClasses_Fixed", "version : " + jsonObject.getString("VeTaTvAd"));

                                String apVersionName = getVersionName();
                                String serverVersionName = jsonObject.getString("VeTaTvAd");

                                Log.d("NewDeviceVer", apVersionName);
                                Log.d("NewServerVer", serverVersionName);

                                // Same part-by-part integer comparison as in verifyLogin; the "VN"
                                // tag makes Ignore go on to fetch() instead of starting a class.
                                if (DateTimeUtils.isNewerVersion(apVersionName, serverVersionName)) {
                                    showMarkDialog("You are using " + getVersionName() + " version,  " + jsonObject.getString("VeTaTvAd") + " version is available. \n Do you want to download it.", "Update", "VN", mRecord);
                                } else {
                                    // With an up-to-date version the list loads straight away; no
                                    // dialog is shown.
                                    fetch();
                                }
                            } else if (status.equals("1") && validate.equals("0")) {
                                showMarkDialog("Seems like you are using someone else's phone.\n Relogin to continue.", "Relogin", "", mRecord);
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        AppLog.log("Upload", "Exception " + e1.getMessage());
                    }
                } else {
                    // The error text comes from the exception when it has a message. showError
                    // then turns text starting "Unable to resolve host" into "No internet
                    // connection".
                    String message = e == null || e.getMessage() == null ? "Unable to fetch data." : e.getMessage();
                    Log.d("MYTEST2", message);
                    showError(message);

                    StudentListResponse course = null;

                    try {
                        // This only checks that today's cache exists; loadOfflineClasses builds
                        // the list later, if the user accepts the prompt.
                        if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[0])) {
                            course = preferences1.getOfflineClassesMon();
                        } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[1])) {
                            course = preferences1.getOfflineClassesTue();
                        } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[2])) {
                            course = preferences1.getOfflineClassesWed();
                        } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[3])) {
                            course = preferences1.getOfflineClassesThu();
                        } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[4])) {
                            course = preferences1.getOfflineClassesFri();
                        } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[5])) {
                            course = preferences1.getOfflineClassesSat();
                        } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[6])) {
                            course = preferences1.getOfflineClassesSun();
                        }

                        if (course != null) {
                            promptOfflineSchedule();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same as showClassList, but rows use OfflineClassAdapter, which labels them as offline data
     * and starts them through startNightClass.
     */
    private void showOfflineClassList(ArrayList<StudentListResponse.StudentRecord> studentRecordArrayList) {
        pb.setVisibility(View.GONE);
        if (studentRecordArrayList.size() > 0) {
            err.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
            rv.setAdapter(new OfflineClassAdapter(studentRecordArrayList));
        } else {
            showError("Currently there is no class ongoing in this venue.\n Please retry after sometime.");
        }
    }

    // Alternates between the Kontakt scan and the scanner scan, preferring the one that last found a beacon
    private void chooseScanType(StudentListResponse.StudentRecord student) {

        // The default of 2 applies when the "beacon" preferences have no "beaco" yet; the two
        // listeners write 1 (Kontakt match) and 0 (nested BeaconListener match).
        int lastScanner = getSharedPreferences("beacon", 0).getInt("beaco", 2);

        // With no stored preference, the two scanners alternate by attempt count. attempt starts
        // at 1 and startKontakt()/startScanner() both increment it, so the first try uses Kontakt
        // and the next uses the scanner.
        if (lastScanner == 2) {
            if (attempt % 2 == 0) {
                startScanner(student);
            } else {
                startKontakt(student);
            }
            tickTimer.start();
        } else if (lastScanner == 1) {
            startKontakt(student);
            tickTimer.start();
        }

        // 0 keeps the odd/even alternation, for example attempt 3 uses Kontakt and attempt 4 the
        // scanner. A stored value other than 0, 1 or 2 starts no scan and no tickTimer.
        if (lastScanner == 0) {
            if (attempt % 2 != 0) {
                startKontakt(student);
            } else {
                startScanner(student);
            }
            tickTimer.start();
        }
    }

    /**
     * Runtime permissions arrived with API 23 (M); below that level a permission declared in the
     * manifest counts as granted.
     */
    private boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the tapped class to the "runningclass" preferences and sets the day/night flag from
     * its email code. The keys map repeat to the shift code, classname to rollNumber, classstart
     * and classend to the start and end times, classid to studentId, classday to the weekday, and
     * date1 to today.
     */
    private void saveClass(StudentListResponse.StudentRecord remo) {
        editor.putString("repeat", remo.name);
        // A null status text is stored through nullToZero rather than as null.
        editor.putString("timespen", DateTimeUtils.nullToZero(remo.getStatusText()));
        editor.putString("classname", remo.rollNumber);
        editor.putString("classstart", remo.fatherName);
        editor.putString("classend", remo.mobile);
        editor.putString("classstart1", remo.gender);
        editor.putString("classid", remo.studentId);
        editor.putString("date1", DateTimeUtils.currentDate());
        editor.putString("classday", remo.dob);
        // commit() is synchronous, so the values are stored before startNightClass goes on to open
        // a screen.
        editor.commit();
        preferences2.setDayNightFlag(remo.email);
    }

    /**
     * Switches to the error view with Retry. Messages starting "Unable to resolve host" become "No
     * internet connection", those starting "Forbidden" become "Please Try again", and the rest are
     * shown as given.
     */
    public void showError(String o) {
        contentLayout.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
        rv.setVisibility(View.GONE);
        err.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);

        if (o.startsWith("Unable to resolve host")) {
            err.setText("No internet connection");
        } else if (!o.startsWith("Forbidden")) {
            err.setText(o);
        } else {
            err.setText("Please Try again");
        }

        // Retry calls onResume() directly, which reruns the session check and fetch, or the
        // offline prompt. Each showError call replaces the listener set by the call before it.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle params = new Bundle();
                params.putString("college_id", preferences1.getUserData().id);
                params.putString("user_id", preferences1.getUserData().email);
                params.putString("user_type", preferences1.getUserData().status);

                mfirebaseAnalytics.logEvent("VenueClasses_Fixed_Info", params);

                rv.setVisibility(View.VISIBLE);
                err.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                onResume();
            }
        });
    }

    /**
     * Kontakt scan for the class beacon. attempt goes up at once, but scanning and the 15-second
     * timer start only once the proximity service reports ready. usingKontakt is also set there,
     * so the timer stops the right scanner.
     */
    public void startKontakt(StudentListResponse.StudentRecord st) {
        AppLog.log("VenueClasses_Fixed", "onIBeaconDiscovered: startKontakt");
        attempt++;

        AppLog.log("VenueClasses_Fixed", "onBeaconDiscovered: KKKKKKKKKKK");
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                usingKontakt = true;
                proximityManager.startScanning();
                timer.start();
            }
        });
    }

    /**
     * Ends a venue scan and records its result. proximityManager1 is disconnected if it is still
     * connected, then the beacon id, or "No beacon found", is stored with the current venue name
     * and id, date and time and upload flag "0".
     */
    private void sendAttendAlert(String uniqueId) {
        if (proximityManager1.isConnected()) {
            proximityManager1.disconnect();
        }
        syncLocalAttendance(uniqueId, preferences1.getVenueName(), preferences1.getVenueId(), DateTimeUtils.currentDate(), DateTimeUtils.currentTime(), "0");
    }

    /**
     * Class-beacon scan with a new BeaconScanner each time, guarded by the same 15-second timer as
     * the Kontakt path; its listener gets this activity and st, the tapped record.
     */
    public void startScanner(StudentListResponse.StudentRecord st) {
        AppLog.log("VenueClasses_Fixed", "onIBeaconDiscovered: startScanner");
        attempt++;
        AppLog.log("VenueClasses_Fixed", "onBeaconDiscovered: KKKKKKKKKKK");
        beaconScanner = new BeaconScanner(this, new com.obvaza.adminv2.pages.BeaconListener(this, st));
        beaconScanner.startScan();
        timer.start();
        usingKontakt = false;
    }

    /**
     * Gate before any class-beacon scan. It returns true only if bluetooth is on, automatic time
     * and automatic timezone are both 1, fine location is granted and locationReady holds. Each
     * failure returns false, and every failure except locationReady first shows its own prompt, so
     * the caller stops and the user taps the class again.
     */
    private boolean checkDeviceSettings() {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager.getAdapter().isEnabled()) {
            int autoTime = 0;
            int autoTimeZone;
            try {
                autoTime = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
                autoTimeZone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                autoTimeZone = 0;
            }
            if (autoTime == 1 && autoTimeZone == 1) {
                // The permission request uses code 1, and false is returned at once rather than
                // waiting for the user's answer.
                if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                    return false;
                }
                return locationReady;
            }
            // If either time setting is not automatic, an alert leads the user to the system date
            // settings.
            AlertHelper.showAlertThenStart(context5, "Please turn on date,time and timezone to automatic",
                    new Intent(Settings.ACTION_DATE_SETTINGS));
            return false;
        }

        // With bluetooth off, the Ok button asks the system to turn it on, using request code 19;
        // the dialog cannot be cancelled any other way.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context5);
        alertDialog.setTitle("Please enable");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Please enable your bluetooth");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 19);
            }
        });
        alertDialog.show();
        return false;
    }

    /**
     * Looks up each comma-separated id in cls.photo on the Kontakt cloud and collects the iBeacon
     * shuffles of the first device returned. Each id is a separate request, so a list of three ids
     * makes three calls. Replies arrive asynchronously in no fixed order, and failed lookups are
     * ignored.
     */
    private void loadBeaconIds() {
        try {
            KontaktCloud cloudClient = KontaktCloudFactory.create();
            Log.e("VenueClasses_Fixed", "cloud:Fixed " + cls.toString());
            // Each listed id is looked up, a single id as well.
            if (!cls.photo.isEmpty()) {
                for (String proxim : cls.photo.split(",")) {
                    cloudClient.devices().fetch().withIds(proxim)
                            .execute(new CloudCallback<Devices>() {
                                @Override
                                public void onSuccess(Devices devices, CloudHeaders cloudHeaders) {
                                    try {
                                        // Only the first device of each reply is read; an empty
                                        // reply throws inside the try and adds nothing.
                                        for (IBeaconId id : devices.getContent().get(0).getShuffles().getIBeaconShuffles()) {
                                            // proxi, majorr and minorr grow with each reply as
                                            // comma-terminated lists, emptied in initBeaconScanner().
                                            proxi = proxi + id.getProximity().toString().replace("-", "").toLowerCase() + ",";
                                            majorr = majorr + String.valueOf(id.getMajor()) + ",";
                                            minorr = minorr + String.valueOf(id.getMinor()) + ",";
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(CloudError cloudError) {
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the progress dialog was never created or is already hidden, so dialog
     * buttons and onDestroy can call it without checking first.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Loads today's classes for the venue and rebuilds classes from the reply. The body is element
     * 1 of Arcade.venueClasses, built from the venue id, the date, the time, the user id, the
     * weekday name and the database. With total 1, the reply is cached under today's weekday and
     * the lists are merged as below and shown. Total 0 or 403, a null reply or a parse failure
     * each show an error.
     */
    private void fetch() {
        contentLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        // The list is cleared before the request, so a failed fetch leaves no stale rows behind.
        classes.clear();

        UserRecord user = preferences1.getUserData();
        String[] params = Arcade.venueClasses(preferences1.getVenueId(), DateFormats.todayDate(), DateFormats.currentTime(), user.id, DateFormats.dayOfWeekName(), preferences2.getDbName());
        AppLog.log("VenueClasses_Fixed", "fetch: " + Arrays.toString(params));

        Log.e("VenueClasses_Fixed", "fetch:URL " + preferences2.getText());

        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(preferences2.getText() + "api/web");
        RequestBuilder request = (Builders.Any.B) requestBuilder;
        request.setTimeout(60000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("API_KEY", preferences1.getSessionKey());
        request.setHeader("Database", preferences2.getDbName());
        request.setStringBody(params[1].toString());

        ((Builders.Any.F) request).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                AppLog.log("VenueClasses_Fixed", "onSuccess: " + result);

                if (result != null) {
                    try {
                        // The loading layout is hidden as soon as a reply arrives; any total other
                        // than 0, 1 or 403 changes nothing else.
                        contentLayout.setVisibility(View.GONE);
                        StudentListResponse course = new Gson().fromJson(result, StudentListResponse.class);
                        if (course.total == 1) {
                            classes.clear();

                            if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[0])) {
                                // The raw JSON, not the parsed object, goes into the weekday
                                // cache, so loadOfflineClasses can parse it again later.
                                preferences1.setOfflineClassesMon(result);
                                preferences1.setOfflineDateMon(DateTimeUtils.currentDate());
                            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[1])) {
                                preferences1.setOfflineClassesTue(result);
                                preferences1.setOfflineDateTue(DateTimeUtils.currentDate());
                            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[2])) {
                                preferences1.setOfflineClassesWed(result);
                                preferences1.setOfflineDateWed(DateTimeUtils.currentDate());
                            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[3])) {
                                preferences1.setOfflineClassesThu(result);
                                preferences1.setOfflineDateThu(DateTimeUtils.currentDate());
                            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[4])) {
                                preferences1.setOfflineClassesFri(result);
                                preferences1.setOfflineDateFri(DateTimeUtils.currentDate());
                            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[5])) {
                                preferences1.setOfflineClassesSat(result);
                                preferences1.setOfflineDateSat(DateTimeUtils.currentDate());
                            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[6])) {
                                preferences1.setOfflineClassesSun(result);
                                preferences1.setOfflineDateSun(DateTimeUtils.currentDate());
                            }

                            // Collects leave entries whose address is today's or yesterday's date.
                            // A class on such a date gets fatherName "holiday", which startClass
                            // and startNightClass turn into the holiday dialog.
                            List<String> holidays = new ArrayList<>();
                            if (course.leaveStudents.size() > 0) {
                                for (StudentListResponse.StudentRecord studentRecord : course.leaveStudents) {
                                    if (studentRecord.address.equalsIgnoreCase(DateTimeUtils.currentDate()) || studentRecord.address.equalsIgnoreCase(DateTimeUtils.previousDate())) {
                                        holidays.add(studentRecord.address);
                                    }
                                }
                            }

                            // Without late or absent entries, the list is the day classes from
                            // students (email not "5" or "6"), plus present entries for today and
                            // present entries for yesterday that are still within their end plus
                            // 10 minutes.
                            if (course.absentStudents.size() <= 0 && course.lateStudents.size() <= 0) {
                                for (StudentListResponse.StudentRecord record : course.students) {
                                    AppLog.log("VenueClasses_Fixed", "onSuccess: Result12 " + record.fatherName);
                                    AppLog.log("VenueClasses_Fixed", "onSuccess: Result12 " + record.statusCode);

                                    if (!record.email.equalsIgnoreCase("5") && !record.email.equalsIgnoreCase("6")) {
                                        classes.add(record);
                                    }
                                }
                                if (course.presentStudents.size() > 0) {
                                    for (StudentListResponse.StudentRecord record : course.presentStudents) {
                                        AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                                        // A present entry from yesterday's weekday is shown only
                                        // until 10 minutes after its end, labelled " (Ongoing)".
                                        // For example, a class ending at 02:00, read as today's
                                        // time, is listed until 02:10.
                                        if (record.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                            Log.d("CurrentDay", "Searching Previous");
                                            if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(record.mobile) + 600000L) {
                                                if (holidays.size() > 0) {
                                                    for (int k = 0; k < holidays.size(); k++) {
                                                        if (DateTimeUtils.previousDate().equalsIgnoreCase(holidays.get(k))) {
                                                            record.fatherName = "holiday";
                                                        }
                                                    }
                                                }
                                                Log.d("CurrentDay", "Previous");
                                                record.rollNumber = record.rollNumber + " (Ongoing)";
                                                classes.add(record);
                                            }
                                        }
                                        // A present entry for today is listed whatever the time;
                                        // startClass applies the time rules when it is tapped.
                                        if (record.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                                            Log.d("CurrentDay", "Today");
                                            if (holidays.size() > 0) {
                                                for (int k = 0; k < holidays.size(); k++) {
                                                    if (DateTimeUtils.currentDate().equalsIgnoreCase(holidays.get(k))) {
                                                        record.fatherName = "holiday";
                                                    }
                                                }
                                            }
                                            classes.add(record);
                                        }
                                    }
                                }
                            } else {
                                // exc collects the studentIds of today's late entries, so an
                                // absent entry for the same class is not listed a second time.
                                List<String> exc = new ArrayList<>();

                                if (course.lateStudents.size() > 0) {
                                    for (StudentListResponse.StudentRecord record : course.lateStudents) {
                                        AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                                        // A late entry must match both its weekday and the date in
                                        // address: yesterday's weekday with yesterday's date, or
                                        // today's weekday with today's date.
                                        if (record.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName()) && record.address.equalsIgnoreCase(DateTimeUtils.previousDate())) {
                                            Log.d("CurrentDay", "Searching Previous");
                                            if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(record.mobile) + 600000L) {
                                                if (holidays.size() > 0) {
                                                    for (int k = 0; k < holidays.size(); k++) {
                                                        if (DateTimeUtils.previousDate().equalsIgnoreCase(holidays.get(k))) {
                                                            record.fatherName = "holiday";
                                                        }
                                                    }
                                                }
                                                // Late entries are forced to email "5", so
                                                // startClass routes them down the night path and
                                                // openStudentScreen opens the night screen.
                                                record.email = "5";
                                                Log.d("CurrentDay", "Previous");
                                                record.rollNumber = record.rollNumber + " (Ongoing)";
                                                classes.add(record);
                                            }
                                        }
                                        if (record.dob.equalsIgnoreCase(DateTimeUtils.dayName()) && record.address.equalsIgnoreCase(DateTimeUtils.currentDate())) {
                                            if (holidays.size() > 0) {
                                                for (int k = 0; k < holidays.size(); k++) {
                                                    if (DateTimeUtils.currentDate().equalsIgnoreCase(holidays.get(k))) {
                                                        record.fatherName = "holiday";
                                                    }
                                                }
                                            }
                                            record.email = "5";
                                            Log.d("CurrentDay", "Today");
                                            exc.add(record.studentId.trim());
                                            classes.add(record);
                                        }
                                    }
                                }

                                if (course.absentStudents.size() > 0) {
                                    if (!exc.isEmpty()) {
                                        Log.d("ExtraNightSize", String.valueOf(exc.size()));
                                        for (StudentListResponse.StudentRecord record : course.absentStudents) {
                                            AppLog.log("VenueClasses_Fixed", "onSuccess: Result" + record.fatherName);
                                            boolean excluded = false;
                                            for (int k = 0; k < exc.size(); k++) {
                                                // The comparison trims and ignores case, so " C12 "
                                                // in the absent list matches "c12" in exc.
                                                if (record.studentId.trim().equalsIgnoreCase(exc.get(k))) {
                                                    excluded = true;
                                                }
                                            }
                                            if (!excluded) {
                                                classes.add(record);
                                            }
                                        }
                                    } else {
                                        for (StudentListResponse.StudentRecord record : course.absentStudents) {
                                            AppLog.log("VenueClasses_Fixed", "onSuccess:Name" + record.fatherName);
                                            classes.add(record);
                                        }
                                    }
                                }

                                // Day classes are added after the late and absent entries and
                                // before the present ones, so the list shows late, absent, day and
                                // present entries in that order.
                                for (StudentListResponse.StudentRecord record : course.students) {
                                    AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                                    if (!record.email.equalsIgnoreCase("5") && !record.email.equalsIgnoreCase("6")) {
                                        Log.d("Danger", "Danger");
                                        Log.d("Danger", String.valueOf(record.email));
                                        classes.add(record);
                                    }
                                }

                                if (course.presentStudents.size() > 0) {
                                    for (StudentListResponse.StudentRecord record : course.presentStudents) {
                                        AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                                        if (record.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                            Log.d("CurrentDay", "Searching Previous");
                                            if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(record.mobile) + 600000L) {
                                                if (holidays.size() > 0) {
                                                    for (int k = 0; k < holidays.size(); k++) {
                                                        if (DateTimeUtils.previousDate().equalsIgnoreCase(holidays.get(k))) {
                                                            record.fatherName = "holiday";
                                                        }
                                                    }
                                                }
                                                Log.d("CurrentDay", "Previous");
                                                record.rollNumber = record.rollNumber + " (Ongoing)";
                                                classes.add(record);
                                            }
                                        }
                                        if (record.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                                            Log.d("CurrentDay", "Today");
                                            if (holidays.size() > 0) {
                                                for (int k = 0; k < holidays.size(); k++) {
                                                    if (DateTimeUtils.currentDate().equalsIgnoreCase(holidays.get(k))) {
                                                        record.fatherName = "holiday";
                                                    }
                                                }
                                            }
                                            classes.add(record);
                                        }
                                    }
                                }
                            }
                            showClassList(classes);
                        } else if (course.total == 0) {
                            showError("No data found for this location.\nEither no enrollments have been done or there is some problem.\n\nPlease tap to Retry Again ");
                        } else if (course.total == 403) {
                            showError("Some thing went wrong");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showError("Some thing went wrong");
                    }
                } else {
                    showError("Unable to fetch data.");
                }
            }
        });
    }

    /**
     * Returns the installed versionName, or "" if the package info cannot be read.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prepares and starts a class-beacon check for cls: a new Kontakt manager wired to
     * iBeaconListener, then the cloud id lookup when online, then chooseScanType. cls must already
     * be set, and startClass and startNightClass set it before any path reaches here.
     */
    private void initBeaconScanner() {
        KontaktSDK.initialize(getApplicationContext());

        proximityManager = ProximityManagerFactory.create(this);
        proximityManager.setIBeaconListener(iBeaconListener);

        Log.e("VenueClasses_Fixed", "initKontakt: Fdsafsadff");
        // The ids of an earlier class are dropped before this class's ids are fetched.
        proxi = majorr = minorr = "";

        if (NetworkChecker.hasInternetConnection(getApplicationContext())) {
            loadBeaconIds();
        }
        // The scan starts right away without waiting for the cloud lookups, which finish on their
        // own.
        chooseScanType(cls);
    }

    /**
     * Builds the list from today's weekday cache with the same merge rules as fetch and shows it
     * in OfflineClassAdapter. The cache is keyed only by weekday, so it may come from an earlier
     * week; the date stored with it only gates the absent entries. Without a cache, the error view
     * is shown.
     */
    private void loadOfflineClasses() {
        try {
            StudentListResponse course = null;
            String date = "";

            if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[0])) {
                course = preferences1.getOfflineClassesMon();
                date = preferences1.getOfflineDateMon();
            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[1])) {
                course = preferences1.getOfflineClassesTue();
                date = preferences1.getOfflineDateTue();
            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[2])) {
                course = preferences1.getOfflineClassesWed();
                date = preferences1.getOfflineDateWed();
            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[3])) {
                course = preferences1.getOfflineClassesThu();
                date = preferences1.getOfflineDateThu();
            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[4])) {
                course = preferences1.getOfflineClassesFri();
                date = preferences1.getOfflineDateFri();
            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[5])) {
                course = preferences1.getOfflineClassesSat();
                date = preferences1.getOfflineDateSat();
            } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[6])) {
                course = preferences1.getOfflineClassesSun();
                date = preferences1.getOfflineDateSun();
            }

            // The views switch to the list before merging; a parse failure later on still ends in
            // the catch block's error view.
            if (course != null) {
                classes.clear();
                contentLayout.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                err.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                List<String> holidays = new ArrayList<>();
                if (course.leaveStudents.size() > 0) {
                    for (StudentListResponse.StudentRecord studentRecord : course.leaveStudents) {
                        if (studentRecord.address.equalsIgnoreCase(DateTimeUtils.currentDate()) || studentRecord.address.equalsIgnoreCase(DateTimeUtils.previousDate())) {
                            holidays.add(studentRecord.address);
                        }
                    }
                }

                if (course.absentStudents.size() <= 0 && course.lateStudents.size() <= 0) {
                    for (StudentListResponse.StudentRecord record : course.students) {
                        AppLog.log("VenueClasses_Fixed", "onSuccess: Result12 " + record.fatherName);
                        AppLog.log("VenueClasses_Fixed", "onSuccess: Result12 " + record.statusCode);

                        if (!record.email.equalsIgnoreCase("5") && !record.email.equalsIgnoreCase("6")) {
                            classes.add(record);
                        }
                    }
                    if (course.presentStudents.size() > 0) {
                        for (StudentListResponse.StudentRecord record : course.presentStudents) {
                            AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                            if (record.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                Log.d("CurrentDay", "Searching Previous");
                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(record.mobile) + 600000L) {
                                    if (holidays.size() > 0) {
                                        for (int k = 0; k < holidays.size(); k++) {
                                            if (DateTimeUtils.previousDate().equalsIgnoreCase(holidays.get(k))) {
                                                record.fatherName = "holiday";
                                            }
                                        }
                                    }
                                    Log.d("CurrentDay", "Previous");
                                    record.rollNumber = record.rollNumber + " (Ongoing)";
                                    classes.add(record);
                                }
                            }
                            if (record.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                                if (holidays.size() > 0) {
                                    for (int k = 0; k < holidays.size(); k++) {
                                        if (DateTimeUtils.currentDate().equalsIgnoreCase(holidays.get(k))) {
                                            record.fatherName = "holiday";
                                        }
                                    }
                                }
                                Log.d("CurrentDay", "Today");
                                classes.add(record);
                            }
                        }
                    }
                    // The absent and late lists are both empty here, so the cached date plays no
                    // part in this branch.
                    showOfflineClassList(classes);
                } else {
                    List<String> exc = new ArrayList<>();

                    if (course.lateStudents.size() > 0) {
                        for (StudentListResponse.StudentRecord record : course.lateStudents) {
                            AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                            if (record.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName()) && record.address.equalsIgnoreCase(DateTimeUtils.previousDate())) {
                                Log.d("CurrentDay", "Searching Previous");
                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(record.mobile) + 600000L) {
                                    if (holidays.size() > 0) {
                                        for (int k = 0; k < holidays.size(); k++) {
                                            if (DateTimeUtils.previousDate().equalsIgnoreCase(holidays.get(k))) {
                                                record.fatherName = "holiday";
                                            }
                                        }
                                    }
                                    record.email = "5";
                                    Log.d("CurrentDay", "Previous");
                                    record.rollNumber = record.rollNumber + " (Ongoing)";
                                    classes.add(record);
                                }
                            }
                            if (record.dob.equalsIgnoreCase(DateTimeUtils.dayName()) && record.address.equalsIgnoreCase(DateTimeUtils.currentDate())) {
                                if (holidays.size() > 0) {
                                    for (int k = 0; k < holidays.size(); k++) {
                                        if (DateTimeUtils.currentDate().equalsIgnoreCase(holidays.get(k))) {
                                            record.fatherName = "holiday";
                                        }
                                    }
                                }
                                record.email = "5";
                                Log.d("CurrentDay", "Today");
                                exc.add(record.studentId.trim());
                                classes.add(record);
                            }
                        }
                    }

                    // Absent-list classes are only shown when the stored schedule is from today
                    if (course.absentStudents.size() > 0 && date.equalsIgnoreCase(DateTimeUtils.currentDate())) {
                        if (!exc.isEmpty()) {
                            Log.d("ExtraNightSize", String.valueOf(exc.size()));
                            for (StudentListResponse.StudentRecord record : course.absentStudents) {
                                AppLog.log("VenueClasses_Fixed", "onSuccess: Result" + record.fatherName);
                                boolean excluded = false;
                                for (int k = 0; k < exc.size(); k++) {
                                    if (record.studentId.trim().equalsIgnoreCase(exc.get(k))) {
                                        excluded = true;
                                    }
                                }
                                if (!excluded) {
                                    classes.add(record);
                                }
                            }
                        } else {
                            for (StudentListResponse.StudentRecord record : course.absentStudents) {
                                AppLog.log("VenueClasses_Fixed", "onSuccess:Name" + record.fatherName);
                                classes.add(record);
                            }
                        }
                    }

                    for (StudentListResponse.StudentRecord record : course.students) {
                        AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                        if (!record.email.equalsIgnoreCase("5") && !record.email.equalsIgnoreCase("6")) {
                            Log.d("Danger", "Danger");
                            Log.d("Danger", String.valueOf(record.email));
                            classes.add(record);
                        }
                    }

                    if (course.presentStudents.size() > 0) {
                        for (StudentListResponse.StudentRecord record : course.presentStudents) {
                            AppLog.log("VenueClasses_Fixed", "onSuccess:Result11 " + record.fatherName);

                            if (record.dob.equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                Log.d("CurrentDay", "Searching Previous");
                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(record.mobile) + 600000L) {
                                    if (holidays.size() > 0) {
                                        for (int k = 0; k < holidays.size(); k++) {
                                            if (DateTimeUtils.previousDate().equalsIgnoreCase(holidays.get(k))) {
                                                record.fatherName = "holiday";
                                            }
                                        }
                                    }
                                    Log.d("CurrentDay", "Previous");
                                    record.rollNumber = record.rollNumber + " (Ongoing)";
                                    classes.add(record);
                                }
                            }
                            if (record.dob.equalsIgnoreCase(DateTimeUtils.dayName())) {
                                if (holidays.size() > 0) {
                                    for (int k = 0; k < holidays.size(); k++) {
                                        if (DateTimeUtils.currentDate().equalsIgnoreCase(holidays.get(k))) {
                                            record.fatherName = "holiday";
                                        }
                                    }
                                }
                                Log.d("CurrentDay", "Today");
                                classes.add(record);
                            }
                        }
                    }
                    // All four sources merged, in the same late, absent, day, present order as
                    // fetch.
                    showOfflineClassList(classes);
                }
            } else {
                showError("Some thing went wrong");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError("Some thing went wrong");
        }
    }

    // Scans for the venue's own beacons and records them as attendance alerts
    private void startVenueBeaconScan() {
        // Runs on every tick of the 10-minute runnable and creates a new proximityManager1 each
        // time. If the service is ready but not connected, it connects once more; if that also
        // fails, neither a scan nor the timeout starts.
        KontaktSDK.initialize(getApplicationContext());
        proximityManager1 = ProximityManagerFactory.create(this);
        proximityManager1.setIBeaconListener(venueBeaconListener);
        proximityManager1.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                if (proximityManager1.isConnected()) {
                    proximityManager1.startScanning();
                    countDownTimer.start();
                } else {
                    proximityManager1.connect(new OnServiceReadyListener() {
                        @Override
                        public void onServiceReady() {
                            if (proximityManager1.isConnected()) {
                                proximityManager1.startScanning();
                                countDownTimer.start();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers today's cached schedule when the network is unavailable: Yes builds it with
     * loadOfflineClasses, and No leaves the error view in place. The dialog is kept in the dialog
     * field so that onResume can dismiss it.
     */
    private void promptOfflineSchedule() {
        AlertDialog.Builder d1 = new AlertDialog.Builder(context5);
        d1.setTitle("No internet connection!");
        d1.setMessage("We have found a schedule offline. \nDo you want to load the offline schedule?");
        d1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadOfflineClasses();
            }
        });

        d1.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog = d1.create();
        dialog.show();
    }

    /**
     * Created once and reused. Since it cannot be cancelled, only hideProgressDialog takes it
     * down; the dialog buttons, openStudentScreen and onDestroy call it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context5);
            progressDialog.setMessage("Checking for venue.....");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    /**
     * For a night class that ended more than 10 minutes ago. A user with isStatusOne() only sees
     * the end time. An isStatusThree() user may still mark attendance, which stores the "mark"
     * date tag and then scans or opens VenueStudentsNight. Any other user gets no dialog.
     */
    public void showClassEndedDialog(UserRecord us, StudentListResponse.StudentRecord studentRecord) {
        AlertDialog.Builder builder;
        if (us.isStatusOne()) {
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile));
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        } else {
            if (!us.isStatusThree()) {
                return;
            }
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile)
                    + ".\n Do you still want to mark attendance ?");
            builder.setCancelable(false);
            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // "mark" is neither "mark1" nor "mar", so the next onResume starts the daily
                    // sync.
                    preferences2.setDate("mark");
                    if (preferences1.isBlueAtt()) {
                        if (checkDeviceSettings()) {
                            initBeaconScanner();
                        }
                    } else {
                        hideProgressDialog();
                        context5.startActivity(new Intent(context5, VenueStudentsNight.class).putExtra("z", studentRecord));
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Tells the user to pick the normal-shift row, named by n, instead of an overlapping shift;
     * its ok button also closes the progress dialog.
     */
    public void showSelectMessage(String n) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context5);
        alert.setMessage("Please select \"" + n + "\"");
        alert.setCancelable(false);
        alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                hideProgressDialog();
            }
        });

        alert.create().show();
    }

    /**
     * Same rules as showClassEndedDialog, but a direct open goes to VenueStudentsNight_pro with no
     * extra.
     */
    public void showClassEndedDialogPro(UserRecord us, StudentListResponse.StudentRecord studentRecord) {
        AlertDialog.Builder builder;
        if (us.isStatusOne()) {
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile));
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        } else {
            if (!us.isStatusThree()) {
                return;
            }
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile)
                    + ".\n Do you still want to mark attendance ?");
            builder.setCancelable(false);
            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    preferences2.setDate("mark");
                    if (preferences1.isBlueAtt()) {
                        if (checkDeviceSettings()) {
                            initBeaconScanner();
                        }
                    } else {
                        hideProgressDialog();
                        context5.startActivity(new Intent(context5, VenueStudentsNight_pro.class));
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        }
        builder.create().show();
    }

    /**
     * For a night class that has not started yet. It checks isStatusThree() first: those users may
     * start early, with "mark" stored. isStatusOne() users only see the start time, and any other
     * user gets no dialog.
     */
    public void showClassStartDialog(UserRecord us, StudentListResponse.StudentRecord studentRecord) {
        AlertDialog.Builder builder;
        if (us.isStatusThree()) {
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName)
                    + ".\n Do you still want to mark attendance ?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    preferences2.setDate("mark");
                    if (preferences1.isBlueAtt()) {
                        if (checkDeviceSettings()) {
                            initBeaconScanner();
                        }
                    } else {
                        hideProgressDialog();
                        context5.startActivity(new Intent(context5, VenueStudentsNight.class).putExtra("z", studentRecord));
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        } else {
            if (!us.isStatusOne()) {
                return;
            }
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName));
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Same rules as showClassStartDialog, but a direct open goes to VenueStudentsNight_pro with no
     * extra.
     */
    public void showClassStartDialogPro(UserRecord us, StudentListResponse.StudentRecord studentRecord) {
        AlertDialog.Builder builder;
        if (us.isStatusThree()) {
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName)
                    + ".\n Do you still want to mark attendance ?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    preferences2.setDate("mark");
                    if (preferences1.isBlueAtt()) {
                        if (checkDeviceSettings()) {
                            initBeaconScanner();
                        }
                    } else {
                        hideProgressDialog();
                        context5.startActivity(new Intent(context5, VenueStudentsNight_pro.class));
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        } else {
            if (!us.isStatusOne()) {
                return;
            }
            builder = new AlertDialog.Builder(context5);
            builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName));
            builder.setCancelable(false);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    hideProgressDialog();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Day-class timing. Before the start time it acts like the start dialog. From the start until
     * gracetime, the class opens at once, after a beacon scan when bluetooth attendance is on.
     * After gracetime it acts like the ended dialog. With times read as today's 09:00 and 10:00,
     * the class opens at 10:05 and the ended dialog shows at 10:15.
     */
    public void showClassTimeDialog(UserRecord us, StudentListResponse.StudentRecord studentRecord) {
        AlertDialog.Builder builder;
        if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)) {
            if (us.isStatusThree()) {
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName)
                        + ".\n Do you still want to mark attendance ?");
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        preferences2.setDate("mark");
                        if (preferences1.isBlueAtt()) {
                            if (checkDeviceSettings()) {
                                initBeaconScanner();
                            }
                        } else {
                            hideProgressDialog();
                            context5.startActivity(new Intent(context5, VenueStudents.class).putExtra("z", studentRecord));
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            } else {
                if (!us.isStatusOne()) {
                    return;
                }
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName));
                builder.setCancelable(false);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            }
        } else {
            // gracetime was set by startClass to the end time plus 10 minutes.
            if (System.currentTimeMillis() <= gracetime) {
                if (preferences1.isBlueAtt()) {
                    if (checkDeviceSettings()) {
                        initBeaconScanner();
                    }
                    return;
                }
                hideProgressDialog();
                context5.startActivity(new Intent(context5, VenueStudents.class).putExtra("z", studentRecord));
                return;
            }
            if (!us.isStatusOne()) {
                if (!us.isStatusThree()) {
                    return;
                }
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile)
                        + ".\n Do you still want to mark attendance ?");
                builder.setCancelable(false);
                builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        preferences2.setDate("mark");
                        if (preferences1.isBlueAtt()) {
                            if (checkDeviceSettings()) {
                                initBeaconScanner();
                            }
                        } else {
                            hideProgressDialog();
                            context5.startActivity(new Intent(context5, VenueStudents.class).putExtra("z", studentRecord));
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            } else {
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile));
                builder.setCancelable(false);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            }
        }
        builder.create().show();
    }

    /**
     * Same rules as showClassTimeDialog, but direct opens go to VenueStudents_pro without an
     * extra.
     */
    public void showClassTimeDialogPro(UserRecord us, StudentListResponse.StudentRecord studentRecord) {
        Log.d("STARTTIME", studentRecord.fatherName);
        Log.d("ENDTIME", studentRecord.mobile);
        AlertDialog.Builder builder;
        if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(studentRecord.fatherName)) {
            if (us.isStatusThree()) {
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName)
                        + ".\n Do you still want to mark attendance ?");
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        preferences2.setDate("mark");
                        if (preferences1.isBlueAtt()) {
                            if (checkDeviceSettings()) {
                                initBeaconScanner();
                            }
                        } else {
                            hideProgressDialog();
                            context5.startActivity(new Intent(context5, VenueStudents_pro.class));
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            } else {
                if (!us.isStatusOne()) {
                    return;
                }
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This will start at " + DateTimeUtils.formatTime12Hour(studentRecord.fatherName));
                builder.setCancelable(false);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            }
        } else {
            if (System.currentTimeMillis() <= gracetime) {
                if (preferences1.isBlueAtt()) {
                    if (checkDeviceSettings()) {
                        initBeaconScanner();
                    }
                    return;
                }
                hideProgressDialog();
                context5.startActivity(new Intent(context5, VenueStudents_pro.class));
                return;
            }
            if (!us.isStatusOne()) {
                if (!us.isStatusThree()) {
                    return;
                }
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile)
                        + ".\n Do you still want to mark attendance ?");
                builder.setCancelable(false);
                builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        preferences2.setDate("mark");
                        if (preferences1.isBlueAtt()) {
                            if (checkDeviceSettings()) {
                                initBeaconScanner();
                            }
                        } else {
                            hideProgressDialog();
                            context5.startActivity(new Intent(context5, VenueStudents_pro.class));
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            } else {
                builder = new AlertDialog.Builder(context5);
                builder.setMessage("This ended at " + DateTimeUtils.formatTime12Hour(studentRecord.mobile));
                builder.setCancelable(false);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        hideProgressDialog();
                    }
                });
            }
        }
        builder.create().show();
    }

    /**
     * Like checkDeviceSettings, but for non-bluetooth mode it only checks automatic time. A
     * missing setting returns the previous value of autoTimeEnabled.
     */
    public boolean checkAutoTime() {
        try {
            int acLt = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
            int tmZa = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            // Both settings must read 1; any other value shows the alert that leads to the date
            // settings and stores false.
            if (acLt == 1 && tmZa == 1) {
                autoTimeEnabled = true;
            } else {
                DateTimeUtils.showAlertThenStart(context5, "Please make sure your phone's date, time and timezone are set to automatic.", new Intent(Settings.ACTION_DATE_SETTINGS));
                autoTimeEnabled = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoTimeEnabled;
    }

    /**
     * Order matters: both preference stores must exist before the title, views and deleteFromDB
     * use them, and the "runningclass" editor must exist before any saveClass.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_venue_classes);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        TextView profView = findViewById(R.id.prof);
        TextView versionView = findViewById(R.id.version);
        mfirebaseAnalytics = FirebaseAnalytics.getInstance(context5);
        preferences1 = new AppPreferences(context5);
        preferences2 = new app.prefs2.AppPreferences(context5);
        // Storing "mark1" makes the check just below skip the daily sync on create; startClass and
        // the dialogs later store other tags, which onResume reacts to.
        preferences2.setDate("mark1");
        Log.e("VenueClasses_Fixed", "onCompleted:Db Name " + preferences2.getDbName());
        if (!preferences2.getDate().equals("mark1") && !preferences2.getDate().equals("mar")) {
            DailyService.startDailySync(context5);
        } else {
            Log.e("VenueClasses_Fixed", "onCreate: fixed ");
        }
        actionBar.setTitle("At - " + preferences1.getVenueName());
        profView.setText(preferences1.getUserData().name);
        versionView.setText("v" + DateTimeUtils.getAppVersionName(context5));
        pb = findViewById(R.id.pb);
        contentLayout = findViewById(R.id.linear1);
        errorLayout = findViewById(R.id.linearlayout);
        err = findViewById(R.id.err);
        retryButton = findViewById(R.id.btn_Retry);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(context5));
        preferences = getSharedPreferences("runningclass", 0);
        editor = preferences.edit();
        // Passes upload flag "1" and today's date to the DAO's date-based delete each time the
        // screen is created.
        deleteFromDB("1", DateTimeUtils.currentDate());
        // With bluetooth attendance on, bluetooth is turned on if needed and the venue-scan
        // runnable is posted to run at once.
        if (preferences1.isBlueAtt()) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!defaultAdapter.isEnabled()) {
                defaultAdapter.enable();
            }
            mHandler = new Handler();
            // Every 10 minutes: make sure bluetooth is on and scan for the venue beacons
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (!adapter.isEnabled()) {
                        adapter.enable();
                    }
                    // Gives an adapter still turning on 2 seconds before the check below, without
                    // holding up the main thread.
                    mHandler.postDelayed(() -> {
                        if (adapter.isEnabled()) {
                            startVenueBeaconScan();
                            Log.e("VenueClasses_Fixed", "scanning");
                            Log.e("VenueClasses_Fixed", preferences2.getVenueBeacons());
                        }
                    }, adapter.isEnabled() ? 0L : 2000L);
                    // Reposts itself every 10 minutes (600000 ms) until the screen is destroyed.
                    mHandler.postDelayed(this, 600000L);
                }
            };
            mHandler.post(mRunnable);
        }
    }

    /**
     * Hides both refresh items and shows settings; the help item keeps its state from the inflated
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        MenuItem refreshItem = menu.findItem(R.id.refresh);
        MenuItem settingItem = menu.findItem(R.id.menu_setting);
        menu.findItem(R.id.refresh_new).setVisible(false);
        refreshItem.setVisible(false);
        settingItem.setVisible(true);
        return true;
    }

    /**
     * Removing all callbacks and messages from mHandler stops the 10-minute venue-scan loop, and
     * closing the progress dialog keeps it from staying attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        hideProgressDialog();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        finish();
    }

    /**
     * Settings and help open their pages, home goes back, and refresh or any other item is
     * consumed here without any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.menu_setting) {
            intent = new Intent(context5, SettingsPage.class);
        } else {
            if (item.getItemId() == R.id.refresh) {
                return true;
            }
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
            if (item.getItemId() != R.id.menu_help) {
                return true;
            }
            intent = new Intent(context5, Help.class);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on every return to this screen and from Retry. It clears proMode, may start the daily
     * sync, rebuilds the session-check body, and then either verifies the session online, which
     * goes on to fetch, or shows the offline error and offers today's cache.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Any leftover mark dialog or offline prompt is closed so that a new one can follow.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        proMode = false;
        if (!preferences2.getDate().equals("mark1") && !preferences2.getDate().equals("mar")) {
            DailyService.startDailySync(getApplicationContext());
        } else {
            Log.e("VenueClasses_Fixed", "onCreate: fixed ");
        }
        authData = Arcade.sessionCheck(preferences2.getDbName(), DateTimeUtils.nullToEmpty(preferences1.getUserData().email), getVersionName(), preferences1.getSessionKey());
        if (NetworkChecker.hasInternetConnection(getApplicationContext())) {
            verifyVenueLogin(authData[1].toString(), cls);
        } else {
            showError("No internet connection");
            StudentListResponse course = null;
            try {
                if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[0])) {
                    course = preferences1.getOfflineClassesMon();
                } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[1])) {
                    course = preferences1.getOfflineClassesTue();
                } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[2])) {
                    course = preferences1.getOfflineClassesWed();
                } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[3])) {
                    course = preferences1.getOfflineClassesThu();
                } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[4])) {
                    course = preferences1.getOfflineClassesFri();
                } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[5])) {
                    course = preferences1.getOfflineClassesSat();
                } else if (DateTimeUtils.dayName().equalsIgnoreCase(weekdays[6])) {
                    course = preferences1.getOfflineClassesSun();
                }
                if (course != null) {
                    promptOfflineSchedule();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Class-beacon listener that keeps its own activity and record instead of reading cls. On a
     * match it stores 0 under "beaco", which keeps chooseScanType alternating, stops the
     * activity's BeaconScanner, and opens the student screen through the activity on the main
     * thread.
     */
    static class BeaconListener implements IBeaconListener {

        private final VenueClasses_Fixed activity;
        private final StudentListResponse.StudentRecord record;

        BeaconListener(VenueClasses_Fixed activity, StudentListResponse.StudentRecord record) {
            this.activity = activity;
            this.record = record;
        }

        @Override
        public void onIBeaconDiscovered(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
            AppLog.log("VenueClasses_Fixed", "onIBeaconDiscovered: " + iBeaconDevice.getUniqueId());
            if (!record.photo.isEmpty() && Arrays.asList(record.photo.split(",")).contains(iBeaconDevice.getUniqueId())) {
                SharedPreferences.Editor e = activity.getSharedPreferences("beacon", 0).edit();
                e.putInt("beaco", 0);
                e.commit();
                activity.batteryLevel = String.valueOf(iBeaconDevice.getBatteryPower());
                if (activity.beaconScanner != null) {
                    activity.beaconScanner.stopScan();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.timer.cancel();
                        activity.openStudentScreen(false, record);
                    }
                });
            }
        }

        @Override
        public void onIBeaconLost(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
        }

        @Override
        public void onIBeaconsUpdated(List<IBeaconDevice> list, IBeaconRegion iBeaconRegion) {
        }
    }

    /**
     * Adapter for rows from the cached schedule. A tapped row runs the bluetooth check or the
     * automatic-time check and then startNightClass, with no server login check.
     */
    class OfflineClassAdapter extends RecyclerView.Adapter<OfflineClassAdapter.ViewHolder> {
        private ArrayList<StudentListResponse.StudentRecord> items = new ArrayList<>();

        OfflineClassAdapter(ArrayList<StudentListResponse.StudentRecord> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so RecyclerView keeps a
            // holder per position instead of reusing one row's holder for another.
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return new ViewHolder(LayoutInflater.from(group.getContext())
                    .inflate(R.layout.venue_item, group, false));
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            private CardView card;

            /**
             * The constructor runs once for each holder created, so one analytics event is logged
             * per created row.
             */
            ViewHolder(View view) {
                super(view);
                Bundle bundle = new Bundle();
                bundle.putString("college_id", preferences1.getUserData().id);
                bundle.putString("user_id", preferences1.getUserData().email);
                bundle.putString("user_type", preferences1.getUserData().status);
                mfirebaseAnalytics.logEvent("VenueClasses_Fixed_Info", bundle);
                title = view.findViewById(R.id.tv_venue_name);
                card = view.findViewById(R.id.lcv);
                venueImage = view.findViewById(R.id.iv_venue);
            }

            void bind(StudentListResponse.StudentRecord record) {
                String text;
                // contains, not equals: a name of "3" or "4", or any text holding either digit
                // such as "23", is labelled Extra Shift, and "2" without a 3 or 4 is labelled
                // Second Shift.
                if (record.name.contains("3")) {
                    text = record.rollNumber + "  (Extra Shift)  (Offline Data)";
                } else if (!record.name.contains("4")) {
                    if (record.name.contains("2")) {
                        text = record.rollNumber + "  (Second Shift)  (Offline Data)";
                    } else {
                        text = record.rollNumber + "  (Offline Data)";
                    }
                } else {
                    text = record.rollNumber + "  (Extra Shift)  (Offline Data)";
                }
                title.setText(text);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("college_id", preferences1.getUserData().id);
                        bundle.putString("user_id", preferences1.getUserData().email);
                        bundle.putString("user_type", preferences1.getUserData().status);
                        mfirebaseAnalytics.logEvent("VenueClasses_Fixed_Info", bundle);
                        authData = Arcade.sessionCheck(preferences2.getDbName(),
                                DateTimeUtils.nullToEmpty(preferences1.getUserData().email),
                                getVersionName(), preferences1.getSessionKey());
                        // With bluetooth attendance on, the full device check applies; otherwise
                        // only automatic time and timezone are checked.
                        if (preferences1.isBlueAtt() ? checkDeviceSettings() : checkAutoTime()) {
                            startNightClass(record);
                        }
                    }
                });
            }
        }
    }

    /**
     * Adapter for the online list. A tapped row runs the same device check and then verifyLogin,
     * which calls startClass once the session and version are accepted.
     */
    class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ViewHolder> {
        private ArrayList<StudentListResponse.StudentRecord> items = new ArrayList<>();

        ClassAdapter(ArrayList<StudentListResponse.StudentRecord> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // As in the offline adapter, each position gets its own view type and therefore its
            // own holder.
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return new ViewHolder(LayoutInflater.from(group.getContext())
                    .inflate(R.layout.venue_item, group, false));
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            private CardView card;

            ViewHolder(View view) {
                super(view);
                Bundle bundle = new Bundle();
                bundle.putString("college_id", preferences1.getUserData().id);
                bundle.putString("user_id", preferences1.getUserData().email);
                bundle.putString("user_type", preferences1.getUserData().status);
                mfirebaseAnalytics.logEvent("VenueClasses_Fixed_Info", bundle);
                title = view.findViewById(R.id.tv_venue_name);
                card = view.findViewById(R.id.lcv);
                venueImage = view.findViewById(R.id.iv_venue);
            }

            /**
             * Same label rules as the offline adapter, without the "(Offline Data)" suffix.
             */
            void bind(StudentListResponse.StudentRecord record) {
                String text;
                if (record.name.contains("3")) {
                    text = record.rollNumber + "  (Extra Shift)";
                } else if (!record.name.contains("4")) {
                    if (record.name.contains("2")) {
                        text = record.rollNumber + "  (Second Shift)";
                    } else {
                        text = record.rollNumber;
                    }
                } else {
                    text = record.rollNumber + "  (Extra Shift)";
                }
                title.setText(text);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("college_id", preferences1.getUserData().id);
                        bundle.putString("user_id", preferences1.getUserData().email);
                        bundle.putString("user_type", preferences1.getUserData().status);
                        mfirebaseAnalytics.logEvent("VenueClasses_Fixed_Info", bundle);
                        authData = Arcade.sessionCheck(preferences2.getDbName(),
                                DateTimeUtils.nullToEmpty(preferences1.getUserData().email),
                                getVersionName(), preferences1.getSessionKey());
                        if (preferences1.isBlueAtt()) {
                            if (!checkDeviceSettings()) {
                                return;
                            }
                        } else {
                            if (!checkAutoTime()) {
                                return;
                            }
                        }
                        // authData was rebuilt just above, so the login body carries the current
                        // session key and version name.
                        verifyLogin(authData[1].toString(), record);
                    }
                });
            }
        }
    }
}
