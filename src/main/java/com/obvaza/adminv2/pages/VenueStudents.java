/*
 * Shows one class's roster with each row's attendance state for today, and lets the user mark
 * attendance, record leave, search, and jump to a name by its first letter. onCreate reads the
 * StudentRecord passed in the intent and calls fetchStudentsFromServer. A successful reply goes
 * through showClassAttendance, which saves the rows to the local database and reads them back. A
 * failed reply goes through reloadStudents and fetchStudentsAsync, which use only the local copy.
 * Either path builds a new StudentsAdapter and writes the class window and key into the
 * "runningclass" preferences, which back press, the marking checks and every row bind read later.
 * When venue selection and the matching flag are on, a delayed Bluetooth beacon scan records
 * detections in a local table and pushes any rows still pending to the server.
 */
package com.obvaza.adminv2.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseManager;
import app.listeners.Marker;
import app.model.AttendanceRecord;
import app.model.ReportResponse;
import app.model.ReportResponse.ReportEntry;
import app.model.StudentListResponse.StudentRecord;
import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.db.AppDatabaseHolder;
import com.obvaza.adminv2.db.BeaconRecord;
import com.obvaza.adminv2.service.DailyService;
import com.obvaza.adminv2.views.RefreshList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class VenueStudents extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners and the inner adapter can build dialogs, intents
     * and messages without naming the outer class.
     */
    Context context = this;
    RecyclerView recyclerView;
    StudentsAdapter adapter;
    TextView profileText, totalText, presentText, absentText, otherText;
    /**
     * Empty until a list is first shown. It is then set to classSchedule.studentId in the same UI
     * step that installs the adapter. Row binding uses it as the class key for every attendance
     * query.
     */
    String classId = "";
    /**
     * Comes from the intent extra. Its fields are reused throughout: studentId is the class id,
     * email equal to "4" picks the fixed key "4" (otherwise name is the key), fatherName and
     * mobile are the start and end times, gender is the fallback timestamp, and rollNumber is the
     * title.
     */
    StudentRecord classSchedule;
    ProgressBar progressBar;
    AppPreferences sessionManager;
    UserRecord userSession;
    LinearLayout errorLayout, loadingLayout;
    TextView errorText;
    Button retryButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Roster reads and writes, unuploaded counts and the attendance checks in bind go through this
     * instance. attendanceRepositoryLocal, built on the same context, serves the per-day
     * attendance reads.
     */
    DatabaseManager attendanceRepository;
    AlertDialog.Builder passwordDialogBuilder;
    /**
     * Filled by refreshUnuploadedCount. Its size decides whether the "Un-Uploaded" menu item is
     * shown and what count it carries.
     */
    ArrayList<AttendanceRecord> unuploadedRecords;
    AlertDialog.Builder dialogBuilder;
    /**
     * One slot shared by the password, leave and mark dialogs. Each dismiss() call acts on
     * whichever dialog was stored here most recently.
     */
    AlertDialog dialog;
    /**
     * Result of the last checkAutoTimeSettings call. It stays false if the settings could not be
     * read the first time.
     */
    boolean autoTimeOk;
    FirebaseAnalytics analytics;
    DatabaseManager attendanceRepositoryLocal;
    app.prefs2.AppPreferences appPrefs;
    private Button cancelButton, submitButton;
    private TextView versionText;
    /**
     * Replaced as a whole on background threads and read only inside the runOnUiThread blocks that
     * follow. The adapter keeps a reference to the same list object, not a copy.
     */
    ArrayList<ReportEntry> students = new ArrayList<>();
    /**
     * Today's attendance for the class. It is refreshed together with students, but the adapter
     * reads it only to log its size.
     */
    ArrayList<AttendanceRecord> records = new ArrayList<>();
    MenuItem unuploadedMenuItem;
    ProgressDialog progressDialog;
    Button letterButton;
    /**
     * Maps an upper-cased first letter to the index of the first row with that letter. Each
     * adapter construction adds only letters that are missing, so a letter keeps the index from
     * the first list that contained it.
     */
    HashMap<String, Integer> letterPositions;
    /**
     * One button per letter A to Z. bindLetterButtons gives all 26 the same listener, and the
     * listener uses the button's text as the key into letterPositions.
     */
    private int[] letterButtonIds = {
            R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE, R.id.btnF, R.id.btnG, R.id.btnH, R.id.btnI,
            R.id.btnJ, R.id.btnK, R.id.btnL, R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP, R.id.btnQ,
            R.id.btnR, R.id.btnS, R.id.btnT, R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX, R.id.btnY,
            R.id.btnZ
    };
    /**
     * Null until startBeaconScan runs, which happens only after the delayed Bluetooth step in
     * onCreate. onDestroy therefore checks it for null before disconnecting.
     */
    private ProximityManager proximityManager;
    private Handler handler;
    /**
     * Counter kept on the activity so the tap tutorial is started at most once per screen, even
     * though new adapters are built many times.
     */
    private int tutorialShown = 0;
    /**
     * Set by the first bind that finds a summary row. After that, the total and the absent figure
     * stay based on the list size seen at that moment, even when a search shrinks the list.
     */
    boolean totalsSet = false;
    int totalStudents = 0;
    /**
     * Limits a scan to 15 seconds; the one-second ticks do nothing. The timer is started only
     * after the scan starts, and a matching beacon cancels it.
     */
    private CountDownTimer scanTimer = new CountDownTimer(15000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Checking isScanning first means that if the beacon listener has already stopped the
            // scan, the timer does not record a second result.
            if (proximityManager.isScanning()) {
                proximityManager.stopScanning();
                // The text "No beacon found" is stored in the beacon id column, so a failed scan
                // is also saved and uploaded like a real detection.
                onBeaconMarked("No beacon found");
            }
        }
    };
    /**
     * Only discovery events matter. Updates and losses are ignored, so the first accepted beacon
     * ends the scan.
     */
    private IBeaconListener beaconListener = new IBeaconListener() {
        @Override
        public void onIBeaconDiscovered(final IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
            AppLog.log("VenueStudents", "onIBeaconDiscovered: " + iBeaconDevice.toString());
            // Only beacons listed for the venue count: the list is comma-separated, and an id
            // counts only as a whole entry. An empty list means no discovery is ever accepted.
            if (!appPrefs.getVenueBeacons().isEmpty()) {
                // nullToEmpty lets a beacon with no unique id be compared safely. An empty id
                // matches only when the configured list contains an empty entry.
                String beaconId = DateTimeUtils.nullToEmpty(iBeaconDevice.getUniqueId());
                // split(",") does not trim. With a list like "b1, b2", the second entry is " b2",
                // and a beacon whose id is "b2" would not match it.
                if (Arrays.asList(appPrefs.getVenueBeacons().split(",")).contains(beaconId)) {
                    // The scan is stopped here, before the UI post, so the timer's onFinish sees
                    // isScanning() as false and cannot record "No beacon found" as well.
                    if (proximityManager.isScanning()) {
                        proximityManager.stopScanning();
                    }
                    // The timer cancel and the save are posted to the UI thread, where the timer's
                    // own callbacks also run, so the two cannot overlap.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanTimer.cancel();
                            onBeaconMarked(iBeaconDevice.getUniqueId());
                        }
                    });
                }
            }
        }

        @Override
        public void onIBeaconsUpdated(List<IBeaconDevice> list, IBeaconRegion iBeaconRegion) {
        }

        @Override
        public void onIBeaconLost(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {
        }
    };

    /**
     * Uploads one stored detection. It posts a one-element array holding owner, institution,
     * beacon id, date and time, plus the service type and database name. When the server replies
     * with "1" in its status field, the local row with the same id is rewritten with upload "1".
     * On any other reply, error or timeout the row stays "0" and is sent again the next time
     * saveAndSyncPending runs.
     */
    private void sendAttendanceToServer(final int id, final String beaconid, final String venueName, final String venueId, final String uDate, final String uTime) {

        JSONObject jsonLeadObject = null;
        try {
            jsonLeadObject = new JSONObject();
            JSONObject jobj = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // The field keys and the service type are sent exactly as written. Renaming any of
            // them changes the payload the endpoint receives.
            jobj.put("AdicM", appPrefs.getOwnerId());
            jobj.put("OXphdg", appPrefs.getInstId());
            jobj.put("bECOVD", beaconid);
            jobj.put("TsjKH", uDate);
            jobj.put("kRxPsr", uTime);
            jsonArray.put(jobj);
            jsonLeadObject.put("service_type", "Rgujh");
            jsonLeadObject.put("dbnf", appPrefs.getDbName());
            jsonLeadObject.put("asSDT", jsonArray);
            // If building the JSON fails, jsonLeadObject is left as created or null. The body set
            // later is built from whatever it holds.
            Log.e("Parameter", jsonLeadObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoadBuilder<Builders.Any.B> builder = Ion.with(this);
        // The endpoint is the base address from appPrefs.getText() with "api/web" appended, so
        // that value has to end with a path separator.
        builder.load("POST", appPrefs.getText() + "api/web");
        // After load(), the same builder object is used as the request to set the timeout, headers
        // and body.
        Builders.Any.B request = (Builders.Any.B) builder;
        // 30 seconds, half the roster fetch timeout, because the upload may run once per pending
        // row.
        request.setTimeout(30 * 1000);
        request.setHeader("Content-Type", "application/json");
        // Every call carries the session key and database name as headers, and the database name
        // is also in the body.
        request.setHeader("API_KEY", sessionManager.getSessionKey());
        request.setHeader("Database", appPrefs.getDbName());
        request.setStringBody(jsonLeadObject.toString());

        // The exception argument is not examined. A null response is the only failure signal, and
        // it leaves the local row untouched.
        request.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception exception, String response) {
                Log.e("Response", "onSuccess:Login " + response);

                if (response != null) {
                    try {
                        Log.e("Response", response);
                        JSONObject jsonobject = new JSONObject(response);
                        // getString throws if the status key is missing. The catch below swallows
                        // that, so a malformed reply also leaves the row pending.
                        String success = jsonobject.getString("KsaxZm");
                        Log.e("Resp", success);
                        if (success.equals("1")) {
                            // The original id is passed so the update targets the row that was
                            // read as pending, not a new one.
                            saveAttendanceLocally(id, beaconid, venueName, venueId, uDate, uTime, "1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs off the UI thread as an AsyncTask and builds a complete BeaconRecord from the arguments
     * with the given id. The update call therefore replaces the stored row's values with these,
     * and the upload flag is the only one that differs from what was read.
     */
    private void saveAttendanceLocally(final int id, final String beaconid, final String venueName, final String venueId, final String uDate, final String uTime, final String upload) {
        class SaveBeaconLocal extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                BeaconRecord att = new BeaconRecord();
                att.setId(id);
                att.setAdminId(appPrefs.getOwnerId());
                att.setBeaconId(beaconid);
                att.setVenueName(venueName);
                att.setVenueId(venueId);
                att.setDate(uDate);
                att.setTime(uTime);
                att.setUpload(upload);
                AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao().update(att);
                Log.e("Updated", "Updated");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }
        new SaveBeaconLocal().execute();
    }

    /**
     * Hides the list and the loading views, then shows the error text and the retry button. Two
     * message prefixes are replaced with friendlier text. For example, "Unable to resolve host …"
     * becomes "No internet connection" and "Forbidden …" becomes "Please Try again"; any other
     * message is shown as given.
     */
    private void showError(String errorMessage) {
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);

        if (errorMessage.startsWith("Unable to resolve host")) {
            errorText.setText("No internet connection");
            Log.e("VenueStudents", "error:1 fasfdafa");
            retryButton.setVisibility(View.VISIBLE);
        } else if (errorMessage.startsWith("Forbidden")) {
            errorText.setText("Please Try again");
            retryButton.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorText.setText(errorMessage);
            retryButton.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
        }

        // The listener is set again on each call and replaces the previous one. A retry logs an
        // analytics event with the user's id, email and status, then refetches from the server.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("college_id", sessionManager.getUserData().id);
                params.putString("user_id", sessionManager.getUserData().email);
                params.putString("user_type", sessionManager.getUserData().status);
                analytics.logEvent("VenueStudents_Info", params);
                recyclerView.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                // fetchStudentsFromServer sets all the visibilities again itself, so the toggles
                // above only cover the moment before it runs.
                fetchStudentsFromServer();
            }
        });
    }


    /**
     * Used by the letter buttons. On a worker thread it reads today's attendance and the roster
     * for the given key, then rebuilds the adapter and scrolls so the chosen row sits at the top.
     * The query uses the activity's classId field; the classId argument only appears in the log
     * line.
     */
    private void loadStudentList(String classId, final String repeat, final int position) {
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // A fresh DatabaseManager is created per call instead of reusing the shared ones, so this
        // read does not depend on their state.
        final DatabaseManager dbManager = new DatabaseManager(this);
        AppLog.log("kkkkkkkkk:refresh", classId + repeat);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both lists are replaced from the worker thread and read only inside the
                // runOnUiThread block below.
                records = dbManager.getAttendanceForClass(VenueStudents.this.classId, DeviceUtils.currentDateLocal(), repeat);
                students = dbManager.getStudentsByClass(VenueStudents.this.classId, repeat);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (students.size() > 0) {
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            errorText.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(getApplicationContext());
                            linearlayoutmanager.setOrientation(RecyclerView.VERTICAL);
                            recyclerView.setLayoutManager(linearlayoutmanager);
                            // A new adapter also runs the letter-index step again. Letters already
                            // present keep their first recorded positions.
                            adapter = new StudentsAdapter(students);
                            adapter.notifyDataSetChanged();
                            recyclerView.setAdapter(adapter);
                            // With offset 0 the row at position becomes the first visible row. For
                            // example, if "M" first appears at index 12, row 12 is placed at the
                            // top.
                            linearlayoutmanager.scrollToPositionWithOffset(position, 0);

                        } else {
                            // An empty roster for this key shows the error view, and the loading
                            // views are hidden after it.
                            showError("No Users are enrolled...");
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        }

                    }
                });
            }
        }).start();
    }


    /**
     * Runs off the UI thread. It inserts a new detection row with the given upload flag
     * (onBeaconMarked always passes "0"), then reads every row still marked "0". If the device has
     * a connection, each one is sent through sendAttendanceToServer. For example, two earlier
     * failures plus this detection give three requests, and each success flips only its own row to
     * "1".
     */
    private void saveAndSyncPending(final String beaconid, final String venueName, final String venueId, final String uDate, final String uTime, final String upload) {
        class SaveAndSyncBeacons extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                BeaconRecord att = new BeaconRecord();
                att.setAdminId(appPrefs.getOwnerId());
                att.setBeaconId(beaconid);
                att.setVenueName(venueName);
                att.setVenueId(venueId);
                att.setDate(uDate);
                att.setTime(uTime);
                att.setUpload(upload);
                AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao().insert(att);
                // "0" marks a row that the server has not yet confirmed. sendAttendanceToServer's
                // success path is the only place that writes "1".
                final String non_verified = "0";
                List<BeaconRecord> pending = AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao().findByUpload(non_verified);
                if (pending.size() > 0) {
                    // Without a connection nothing is sent, and the rows wait until the next
                    // detection triggers this method again.
                    if (NetworkChecker.hasInternetConnection(getApplicationContext())) {
                        for (int i = 0; i < pending.size(); i++) {
                            // Only the beacon, date and time are sent. The venue name and id are
                            // passed along so the later local update keeps them in the row.
                            sendAttendanceToServer(pending.get(i).getId(), pending.get(i).getBeaconId(), pending.get(i).getVenueName(), pending.get(i).getVenueId(), pending.get(i).getDate(), pending.get(i).getTime());
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

        }
        new SaveAndSyncBeacons().execute();
    }

    /**
     * Fallback used when the server reply cannot be used. The message decides which error is shown
     * if the local roster is also empty.
     */
    private void reloadStudents(String message) {
        fetchStudentsAsync(message);
    }

    /**
     * Loads the roster and today's attendance from the local database on a worker thread, then
     * shows them on the UI thread. A non-empty roster writes the class window and key into
     * preferences and sets classId. An empty roster shows the given message only when it is
     * "Something went wrong"; otherwise it shows a status-based message.
     */
    private void fetchStudentsAsync(final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The key is "4" whenever email is "4", because email itself is passed. Otherwise
                // the key is name, for example "2" or "3", which onCreate uses to choose the shift
                // title.
                if (classSchedule.email.equals("4")) {
                    students = attendanceRepository.getStudentsByClass(classSchedule.studentId, classSchedule.email);
                    records = attendanceRepositoryLocal.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.email);
                } else {
                    students = attendanceRepository.getStudentsByClass(classSchedule.studentId, classSchedule.name);
                    records = attendanceRepositoryLocal.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.name);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        // The adapter is built even when the list is empty. In that case it is not
                        // installed, and only letterPositions is affected.
                        adapter = new StudentsAdapter(students);
                        if (students.size() > 0) {
                            recyclerView.setAdapter(adapter);
                            if (classSchedule.email.equals("4")) {
                                recyclerView.setAdapter(adapter);
                                // When the key is "4", the stored window is "0:0" to "23:55", so
                                // the time checks in onBackPressed and the mark action treat
                                // almost the whole day as inside the class.
                                prefsEditor.putString("repeat", "4");
                                prefsEditor.putString("timespen", DateTimeUtils.nullToZero(classSchedule.getStatusText()));
                                prefsEditor.putString("classname", classSchedule.rollNumber);
                                prefsEditor.putString("classstart", "0:0");
                                prefsEditor.putString("classend", "23:55");

                            } else {
                                prefsEditor.putString("repeat", classSchedule.name);
                                prefsEditor.putString("timespen", DateTimeUtils.nullToZero(classSchedule.getStatusText()));
                                prefsEditor.putString("classname", classSchedule.rollNumber);
                                prefsEditor.putString("classstart", classSchedule.fatherName);
                                prefsEditor.putString("classend", classSchedule.mobile);
                            }
                            // These keys are what bind, the letter buttons and the time checks
                            // read later. "classid" and "repeat" must match the key used when
                            // saving rows.
                            prefsEditor.putString("classstart1", classSchedule.gender);
                            prefsEditor.putString("classid", classSchedule.studentId);
                            prefsEditor.putString("date1", DateTimeUtils.currentDate());
                            // commit() writes synchronously, so reads of "repeat" or "classstart"
                            // that follow on the UI thread already see these values.
                            prefsEditor.commit();
                            classId = classSchedule.studentId;
                        } else if (message.equals("Something went wrong")) {
                            showError(message);
                        } else if (userSession.isStatusThree()) {
                            showError("No users are enrolled");
                        } else if (userSession.isStatusOne()) {
                            showError("No Users are enrolled");
                        }

                    }
                });
            }
        }).start();
    }


    /**
     * Closes the beacon service connection, then stores the detection with the session's venue
     * name and id, today's date and time, and upload "0". The id may be a real beacon id or the
     * "No beacon found" text from the timer.
     */
    private void onBeaconMarked(String detectedBeaconId) {
        if (proximityManager.isConnected()) {
            proximityManager.disconnect();
        }
        saveAndSyncPending(detectedBeaconId, sessionManager.getVenueName(), sessionManager.getVenueId(), DateTimeUtils.currentDate(), DateTimeUtils.currentTime(), "0");
    }

    /**
     * Shows the loading state and refreshes userSession. It then finds the newest stored timestamp
     * for this class and key, falling back to classSchedule.gender when none is stored. Only the
     * date part is passed to Arcade.roster, and element 1 of its result is sent as the request
     * body. The reply is handled in the callback below.
     */
    private void fetchStudentsFromServer() {
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // userSession is refreshed here because fetchStudentsAsync and showClassAttendance later
        // read its status to choose an error message.
        userSession = sessionManager.getUserData();
        Log.e("VenueStudents", "fetch: " + userSession.isStatusThree() + " " + userSession.isStatusOne());

        String lastupdatetime = null;

        if (classSchedule.email.equals("4")) {
            lastupdatetime = attendanceRepository.getLastTimestamp(classSchedule.studentId, classSchedule.email);

            // A null or empty stored timestamp means nothing has been saved for this key yet.
            // gender is then used instead, so it must not be null in that case.
            if (lastupdatetime == null || lastupdatetime.equals("")) {
                lastupdatetime = classSchedule.gender;
            }

        } else {
            lastupdatetime = attendanceRepository.getLastTimestamp(classSchedule.studentId, classSchedule.name);

            if (lastupdatetime == null || lastupdatetime.equals("")) {
                lastupdatetime = classSchedule.gender;
            }
        }

        // Only the part before the first space is used. For a value shaped "D T" that is "D", and
        // a value with no space is used as a whole.
        String dateTimeParts[] = lastupdatetime.split(" ");
        String studentData[] = Arcade.roster(classSchedule.studentId, userSession.id, dateTimeParts[0], appPrefs.getDbName());

        AppLog.log("VenueStudents", "fetch: data : " + Arrays.toString(studentData) + "\n " + appPrefs.getText());

        LoadBuilder<Builders.Any.B> builder = Ion.with(this);
        builder.load(appPrefs.getText() + "api/web");
        Builders.Any.B request = (Builders.Any.B) builder;
        // 60 seconds, twice the beacon upload timeout, because the reply carries the whole roster.
        request.setTimeout(60 * 1000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("API_KEY", sessionManager.getSessionKey());
        request.setHeader("Database", appPrefs.getDbName());
        request.setStringBody(studentData[1]);

        // Gson maps the reply onto ReportResponse. Any total other than 403 ends in
        // showClassAttendance. A 403, a null response or any parsing exception falls through to
        // reloadStudents with "Something went wrong", which shows the local copy instead.
        request.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception exception, String response) {

                AppLog.log("VenueStudents", "onSuccess: " + response);
                if (response != null) {
                    try {
                        Gson parser = new Gson();
                        ReportResponse packet = parser.fromJson(response, ReportResponse.class);

                        // Only a total of 1 replaces students with the server's reports. For other
                        // totals, showClassAttendance works with whatever list the field already
                        // holds, which is empty on a first load.
                        if (packet.total == 1) {
                            students = packet.reports;
                            showClassAttendance();
                        }

                        if (packet.total == 403) {
                            reloadStudents("Something went wrong");
                            return;
                        } else {
                            showClassAttendance();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                reloadStudents("Something went wrong");
                return;
            }
        });
    }

    /**
     * Counts local attendance rows still flagged "0" on a worker thread, then updates the menu on
     * the UI thread. For example, 3 such rows show "Un-Uploaded (3)" and 0 rows hide the item. It
     * is called only from onCreateOptionsMenu, after unuploadedMenuItem has been set.
     */
    private void refreshUnuploadedCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                unuploadedRecords = attendanceRepository.getAttendanceNotUploaded("0");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rows are redrawn as well, because each bind reads its own unuploaded
                        // count from the database.
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if (unuploadedRecords.size() > 0) {
                            unuploadedMenuItem.setVisible(true);
                            unuploadedMenuItem.setTitle("Un-Uploaded (" + unuploadedRecords.size() + ")");
                        } else {
                            unuploadedMenuItem.setVisible(false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Initialises the beacon SDK, creates a new manager with this activity's listener and connects
     * to the scanning service. When the service reports ready, the scan and the 15-second timer
     * start together. If the manager is not yet connected at that point, it connects once more and
     * starts only if that second attempt succeeds.
     */
    private void startBeaconScan() {
        KontaktSDK.initialize(getApplicationContext());
        proximityManager = ProximityManagerFactory.create(this);
        proximityManager.setIBeaconListener(beaconListener);
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                if (proximityManager.isConnected()) {
                    proximityManager.startScanning();
                    scanTimer.start();
                } else {
                    proximityManager.connect(new OnServiceReadyListener() {
                        @Override
                        public void onServiceReady() {
                            if (proximityManager.isConnected()) {
                                proximityManager.startScanning();
                                scanTimer.start();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Gives every letter button the same listener. A letter that has a first-row index shows the
     * floating letter button and reloads the list from the database, scrolled to that index. A
     * letter with no name shows a message instead. The scroll listener set in onCreate hides the
     * floating button again when the list is scrolled.
     */
    private void bindLetterButtons() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                if (letterPositions.containsKey(btn.getText().toString())) {
                    int position = letterPositions.get(btn.getText().toString());
                    Log.e("VenueStudents", "Position " + position);
                    letterButton.setVisibility(View.VISIBLE);
                    letterButton.setText(btn.getText().toString());
                    letterButton.setTextColor(getResources().getColor(R.color.white));
                    letterButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    // The stored class id and key are passed, so the jump works only after a list
                    // has been shown and preferences have been written. Because the list is
                    // rebuilt from the database, it also clears any active search filter.
                    loadStudentList(prefs.getString("classid", ""), prefs.getString("repeat", ""), position);
                } else {
                    AppLog.showMessage(context, "No name to this alphabet");
                }
            }
        };
        for (int id : letterButtonIds) {
            findViewById(id).setOnClickListener(clickListener);
        }
    }

    /**
     * The thread to run is chosen from the current students list. A non-empty list, which means
     * fresh server data, is saved to the database and read back. An empty list is only read from
     * the database. Both paths build a new adapter, write the class window and key into
     * preferences and set classId. Only the empty path shows an error, and only for status three
     * or one users when the database also has no rows.
     */
    private void showClassAttendance() {
        AppLog.log("ARAY", classSchedule.email);
        Thread thread = students.size() > 0 ? new Thread(new Runnable() {
            @Override
            public void run() {
                if (classSchedule.email.equals("4")) {
                    // Rows are saved under key "4" when email is "4", otherwise under name. This
                    // is the same key that the later reads and the "repeat" preference use.
                    attendanceRepository.addStudents(classSchedule.studentId, students, "4");
                    // The list is read back after saving, so the adapter shows what the database
                    // returns for this class and key, not the raw server list.
                    students = attendanceRepository.getStudentsByClass(classSchedule.studentId, "4");
                    records = attendanceRepositoryLocal.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.email);
                } else {
                    attendanceRepository.addStudents(classSchedule.studentId, students, classSchedule.name);
                    students = attendanceRepository.getStudentsByClass(classSchedule.studentId, classSchedule.name);
                    records = attendanceRepositoryLocal.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.name);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter = new StudentsAdapter(students);
                        recyclerView.setAdapter(adapter);
                        if (classSchedule.email.equals("4")) {
                            recyclerView.setAdapter(adapter);
                            prefsEditor.putString("repeat", "4");
                            prefsEditor.putString("timespen", DateTimeUtils.nullToZero(classSchedule.getStatusText()));
                            prefsEditor.putString("classname", classSchedule.rollNumber);
                            prefsEditor.putString("classstart", "0:0");
                            prefsEditor.putString("classend", "23:55");

                        } else {
                            prefsEditor.putString("repeat", classSchedule.name);
                            prefsEditor.putString("timespen", DateTimeUtils.nullToZero(classSchedule.getStatusText()));
                            prefsEditor.putString("classname", classSchedule.rollNumber);
                            prefsEditor.putString("classstart", classSchedule.fatherName);
                            prefsEditor.putString("classend", classSchedule.mobile);
                        }
                        prefsEditor.putString("classstart1", classSchedule.gender);
                        prefsEditor.putString("classid", classSchedule.studentId);
                        prefsEditor.putString("date1", DateTimeUtils.currentDate());
                        prefsEditor.commit();
                        classId = classSchedule.studentId;

                    }
                });
            }
        }) : new Thread(new Runnable() {
            @Override
            public void run() {

                if (classSchedule.email.equals("4")) {
                    students = attendanceRepository.getStudentsByClass(classSchedule.studentId, classSchedule.email);
                    records = attendanceRepositoryLocal.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.email);
                } else {
                    students = attendanceRepository.getStudentsByClass(classSchedule.studentId, classSchedule.name);
                    records = attendanceRepositoryLocal.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.name);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (students.size() > 0) {
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            errorText.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter = new StudentsAdapter(students);

                            recyclerView.setAdapter(adapter);
                            if (classSchedule.email.equals("4")) {
                                recyclerView.setAdapter(adapter);
                                // Here email is "4", so "repeat" becomes "4", the same value the
                                // other branch writes as a literal.
                                prefsEditor.putString("repeat", classSchedule.email);
                                prefsEditor.putString("timespen", DateTimeUtils.nullToZero(classSchedule.getStatusText()));
                                prefsEditor.putString("classname", classSchedule.rollNumber);
                                prefsEditor.putString("classstart", "0:0");
                                prefsEditor.putString("classend", "23:55");

                            } else {
                                prefsEditor.putString("repeat", classSchedule.name);
                                prefsEditor.putString("timespen", DateTimeUtils.nullToZero(classSchedule.getStatusText()));
                                prefsEditor.putString("classname", classSchedule.rollNumber);
                                prefsEditor.putString("classstart", classSchedule.fatherName);
                                prefsEditor.putString("classend", classSchedule.mobile);
                            }
                            prefsEditor.putString("classstart1", classSchedule.gender);
                            prefsEditor.putString("classid", classSchedule.studentId);
                            prefsEditor.putString("date1", DateTimeUtils.currentDate());
                            prefsEditor.commit();
                            classId = classSchedule.studentId;

                        } else {
                            if (userSession.isStatusThree()) {
                                showError("No users are enrolled");
                            } else if (userSession.isStatusOne()) {
                                showError("No Users are enrolled");
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Returns true only when both the automatic time setting and the automatic time zone setting
     * are 1. Otherwise it shows an alert whose action opens the date settings, and it returns
     * false. If either setting cannot be read, the exception is logged and the previous result is
     * returned. Marking attendance and picking a leave type both require this check to pass.
     */
    public boolean checkAutoTimeSettings() {
        try {
            //date time auto
            int autoTime = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
            //date time zone auto
            int autoZone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            if (autoTime == 1 && autoZone == 1) {
                autoTimeOk = true;
            } else {
                // For example, automatic time on (1) with the time zone set by hand (0) takes this
                // branch and refuses the action.
                DateTimeUtils.showAlertThenStart(context, "Please make sure your phone's date, time and timezone are set to automatic.", new Intent(Settings.ACTION_DATE_SETTINGS));
                autoTimeOk = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoTimeOk;
    }

    /**
     * Only request code 13 is handled, and its returned extra is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13) {
            if (data != null) {
                AppLog.log("VenueStudents", "onActivityResult: " + data.getStringExtra("z"));
            }
        }
    }

    /**
     * Back works only outside the stored class window: before "classstart", or after "classend"
     * shifted by addMinutesToTime with "10". In that case the activity finishes and Splash opens.
     * Inside the window the press does nothing. With the "0:0" to "23:55" window written for key
     * "4", back is ignored for almost the whole day.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(DateTimeUtils.addMinutesToTime(prefs.getString("classend", ""), "10"))) {
            super.onBackPressed();
            startActivity(new Intent(getApplicationContext(), Splash.class));
        }
        return;
    }

    /**
     * The order here matters. All views are found before the first fetch, and prefs and
     * prefsEditor are set before fetchStudentsFromServer, because its callbacks write through
     * prefsEditor. Beacon scanning is scheduled only when venue selection is "Yes", Bluetooth
     * attendance is enabled and the device has a Bluetooth adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_students);
        letterPositions = new HashMap<>();
        // The intent must carry the class under the extra key "z". Without extras, getExtras()
        // returns null and the screen fails here.
        classSchedule = (StudentRecord) getIntent().getExtras().get("z");
        sessionManager = new AppPreferences(context);
        appPrefs = new app.prefs2.AppPreferences(context);
        attendanceRepository = new DatabaseManager(context);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        errorText = (TextView) findViewById(R.id.err);
        errorLayout = (LinearLayout) findViewById(R.id.linearlayout);
        loadingLayout = (LinearLayout) findViewById(R.id.linear1);
        versionText = (TextView) findViewById(R.id.version);
        retryButton = (Button) findViewById(R.id.btn_Retry);
        letterButton = (Button) findViewById(R.id.btn_letter);
        attendanceRepositoryLocal = new DatabaseManager(context);
        analytics = FirebaseAnalytics.getInstance(context);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // Any change in scroll state hides the floating letter button that a letter jump showed.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                letterButton.setVisibility(View.INVISIBLE);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        profileText = (TextView) findViewById(R.id.prof);
        totalText = (TextView) findViewById(R.id.total);
        presentText = (TextView) findViewById(R.id.present);
        otherText = (TextView) findViewById(R.id.other);
        absentText = (TextView) findViewById(R.id.absent);
        TextView timeText = (TextView) findViewById(R.id.time);
        versionText.setText(DateTimeUtils.getAppVersionName(context));
        bindLetterButtons();
        Log.e("VenueStudents", "onCreate: " + DateTimeUtils.getAppVersionName(context));
        // The time label uses fatherName and mobile, the same fields stored later as the class
        // start and end.
        timeText.setText("Time: " + DateTimeUtils.formatTime12Hour(classSchedule.fatherName) + " -" + DateTimeUtils.formatTime12Hour(classSchedule.mobile));
        profileText.setText(sessionManager.getUserData().name);
        // Starts the daily background sync each time this screen is created.
        DailyService.startDailySync(getApplicationContext());
        prefs = getSharedPreferences("runningclass", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Without a connection, the title is still set from the key fields, but only the error
        // view is shown. The retry button is the only way to start a fetch from here.
        if (!NetworkChecker.hasInternetConnection(this)) {
            if (classSchedule.email.equals("4")) {
                setTitle(classSchedule.rollNumber + " Biometric");
            } else if (classSchedule.name.equals("3")) {
                setTitle(classSchedule.rollNumber + " (Extra Shift)");
            } else if (classSchedule.name.equals("2")) {
                setTitle(classSchedule.rollNumber + " ((Second Shift))");
            } else {
                setTitle(classSchedule.rollNumber);
            }
            showError("No Internet Connection...");
        } else {
            // The class's email field is stored as the day and night flag. bind later compares
            // that stored value with "6".
            appPrefs.setDayNightFlag(classSchedule.email);
            if (classSchedule.email.equals("4")) {
                setTitle(classSchedule.rollNumber + " Biometric");
            } else if (classSchedule.name.equals("3")) {
                setTitle(classSchedule.rollNumber + " (Extra Shift)");
            } else if (classSchedule.name.equals("2")) {
                setTitle(classSchedule.rollNumber + " (Second Shift)");
            } else {
                setTitle(classSchedule.rollNumber);
            }
            fetchStudentsFromServer();
        }

        Log.e("VenueStudents", "onCreate:Time " + System.currentTimeMillis());

        if (!sessionManager.getVenueSelect().equals("Yes")) {
            Log.e("VenueStudents", "MIght change");
        } else {
            // getDefaultAdapter() is null on devices without Bluetooth, which then scan nothing.
            if (sessionManager.isBlueAtt() && BluetoothAdapter.getDefaultAdapter() != null) {
                // The adapter is turned on now so that it has 20 minutes to come up before the
                // delayed scan begins.
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    adapter.enable();
                }
                handler = new Handler();
                // Beacon scanning starts 20 minutes after the screen opens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("VenueStudents", "Remain Fixed");
                        // The adapter is looked up again and turned on again in case Bluetooth was
                        // switched off during the delay.
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (!adapter.isEnabled()) {
                            adapter.enable();
                        }
                        try {
                            // This Handler was created on the UI thread, so the sleep holds that
                            // thread for 2 seconds while Bluetooth turns on. If it is still off
                            // afterwards, no scan starts and nothing tries again.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (adapter.isEnabled()) {
                            startBeaconScan();
                            Log.e("VenueStudents", "scanning");
                            Log.e("VenueStudents", appPrefs.getVenueBeacons());
                        }
                    }
                }, 20 * 60 * 1000);

            }
        }
    }

    /**
     * Sets up a search view with black text and no magnifier icon. Every text change filters the
     * adapter immediately, and submitting only logs. The unuploaded item starts hidden until
     * refreshUnuploadedCount has counted the pending rows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchView searchItem = (SearchView) menu.findItem(R.id.search).getActionView();
        searchItem.setIconifiedByDefault(true);
        EditText searchEditText = (EditText) searchItem.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.BLACK);
        searchEditText.setTextColor(Color.BLACK);
        ImageView searchViewIcon = (ImageView) searchItem.findViewById(R.id.search_mag_icon);
        // A zero-size layout and GONE together remove the icon's space as well as hiding it.
        searchViewIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        searchViewIcon.setVisibility(View.GONE);
        AppCompatImageView imgClose = (AppCompatImageView) searchItem.findViewById(R.id.search_close_btn);
        imgClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        searchItem.requestFocus();
        searchItem.setFocusable(true);
        searchItem.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                adapterFilter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.e("VenueStudents", "onQueryTextSubmit: " + s);
                return false;
            }
        });


        unuploadedMenuItem = menu.findItem(R.id.refresh_new);
        unuploadedMenuItem.setVisible(false);

        refreshUnuploadedCount();

        return true;
    }

    /**
     * Before any adapter exists, typed text is ignored, and it is not applied to the adapter built
     * later.
     */
    private void adapterFilter(String text) {
        if (adapter != null) adapter.filter(text);
    }

    @Override
    protected void onDestroy() {
        // The delayed scan, its timer and the beacon service end with the screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        scanTimer.cancel();
        if (proximityManager != null) {
            proximityManager.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Two menu items open the same upload screen. The reload item passes the class to RefreshList
     * under "class". Unknown ids are also reported as handled and open nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        if (item.getItemId() == R.id.menu_setting) {
            i = new Intent(this.context, SettingsPage.class);
        } else if (item.getItemId() == R.id.Upload) {
            i = new Intent(this.context, Upload_Attandance.class);
        } else if (item.getItemId() == R.id.refresh_new) {
            i = new Intent(this.context, Upload_Attandance.class);
        } else if (item.getItemId() == R.id.menu_help) {
            i = new Intent(this.context, Help.class);
        } else if (item.getItemId() == R.id.reload_data) {
            i = new Intent(this.context, RefreshList.class).putExtra("class", classSchedule);
        } else {
            return true;
        }
        startActivity(i);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Redraws rows when the user returns, for example from the marking screen, because bind
     * re-reads each row's attendance from the database.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows one row per roster entry. items is the list shown and is the same object that was
     * passed in, allItems is a fixed copy used by filter(), and sectionLetters holds the sorted
     * keys of letterPositions. It also fills the activity-wide letterPositions map that the letter
     * buttons use.
     */
    class StudentsAdapter extends RecyclerView.Adapter<StudentsAdapter.StudentViewHolder> implements Marker, SectionIndexer {
        private ArrayList<ReportEntry> items = new ArrayList<>();
        private ArrayList<ReportEntry> allItems = new ArrayList<>();
        String[] sectionLetters;

        /**
         * Records the first index of each upper-cased initial. For example, names "amber", "Basil"
         * and "ash" give A at 0 and B at 1. Every name must be non-null and non-empty, or
         * substring(0, 1) throws. The section letters are sorted from all keys in the map,
         * including letters kept from earlier lists.
         */
        StudentsAdapter(ArrayList<ReportEntry> items) {
            this.items = items;
            this.allItems.addAll(items);
            int numberOfNodes = items.size();
            for (int i = 0; i < numberOfNodes; i++) {
                String nodeName = items.get(i).name.substring(0, 1).toUpperCase();
                if (nodeName != null) {
                    if (!letterPositions.containsKey(nodeName))
                        letterPositions.put(nodeName, i);
                }
            }

            Set<String> letters = letterPositions.keySet();
            ArrayList<String> letterList = new ArrayList<String>(letters);
            Collections.sort(letterList);

            sectionLetters = new String[letterList.size()];
            letterList.toArray(sectionLetters);
        }


        /**
         * The holder finds each row view once. bind() then fills those views and sets the click
         * listeners for the given entry.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            ImageView profilePic, whoIcon, statusIcon;
            TextView idText, nameText, rollText, attendanceText, unuploadedCountText, displayNameText, clickHereText, clickOnDutyText;


            StudentViewHolder(View v) {
                super(v);
                profilePic = v.findViewById(R.id.iv_student_pic);
                whoIcon = v.findViewById(R.id.iv_who);
                nameText = v.findViewById(R.id.tv_student_name);
                rollText = v.findViewById(R.id.tv_roll_number);
                attendanceText = v.findViewById(R.id.tv_attendance);
                unuploadedCountText = v.findViewById(R.id.tv_unuploaded_count);
                idText = v.findViewById(R.id.iv_student_id);
                displayNameText = v.findViewById(R.id.tv_name);
                statusIcon = v.findViewById(R.id.img);
                clickHereText = v.findViewById(R.id.tv_clickHere);
                clickOnDutyText = v.findViewById(R.id.tv_clickOnDuty);


            }

            /**
             * Points at the first row's "tap here" text, showing after a one-second delay. The
             * fixed sequence id "0101" lets the showcase library remember that the sequence was
             * already shown.
             */
            public void showTapTutorial() {
                if (context != null) {
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(1000);
                    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(VenueStudents.this, "0101");
                    sequence.setConfig(config);
                    sequence.addSequenceItem(
                            clickHereText,
                            "Tap here to mark attendance.",
                            "GOT IT");
                    sequence.start();
                }
            }

            /**
             * Fills one row: its 1-based number, name, roll number, unuploaded count, local
             * selfie, the class totals, and the attendance text chosen by user status and today's
             * rows. It also sets the on-duty and mark click listeners and the platform icon. Every
             * call runs several database queries for this entry.
             */
            void bind(final ReportEntry student, int position) {

                Log.e("lllll", student.recordId + " " + position + "1");
                // The number shown is the row's position plus one, so it changes when a search
                // filter moves the row.
                idText.setText(String.valueOf(position + 1));
                nameText.setText(student.name);
                Log.e("VenueStudents", "bind: " + student.rollNumber);
                rollText.setText(student.rollNumber);

                // A count above 0 shows both the number and the status icon. For example, 2
                // pending rows show "2".
                int unuploaded = attendanceRepository.countUnuploaded(student.userId, classSchedule.studentId);
                if (unuploaded > 0) {
                    unuploadedCountText.setVisibility(View.VISIBLE);
                    statusIcon.setVisibility(View.VISIBLE);
                    unuploadedCountText.setText(String.valueOf(unuploaded));
                } else {
                    unuploadedCountText.setVisibility(View.INVISIBLE);
                    statusIcon.setVisibility(View.INVISIBLE);
                    unuploadedCountText.setText("0");
                }

                whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.web));

                UserRecord userData = sessionManager.getUserData();

                // The selfie is read from the user's selfie folder as "<userId>.jpg". The
                // placeholder is shown while the file loads.
                String imagePath = SelfieStorage.getUserSelfiesDir(context) + student.userId + ".jpg";
                Log.e("MyPath", imagePath);
                RequestCreator requestCreator = Picasso.get().load(new File(imagePath));
                requestCreator.placeholder(R.drawable.profile_pic);
                requestCreator.into(profilePic);

                // Each summary row sets Present and Other and derives Absent as total minus their
                // sum. For example, a total of 40 with present "30" and other "2" shows "Absent:
                // 8". Both counts must parse as integers.
                for (AttendanceRecord at : attendanceRepository.getPresentSummary(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""))) {
                    // The total is taken only from the first bind that finds a summary row. After
                    // a search shrinks the list, the total and Absent still use the earlier full
                    // size.
                    if (!totalsSet) {
                        totalText.setText("Total Count: " + items.size());
                        totalStudents = items.size();
                    }
                    totalsSet = true;
                    presentText.setText("Present: " + at.presentCount);
                    otherText.setText("Other: " + at.otherCount);
                    absentText.setText("Absent: " + String.valueOf((totalStudents) - (Integer.parseInt(at.presentCount) + Integer.parseInt(at.otherCount))));
                }


                // Status three users see the on-duty link unless isDbtn is set. Status one users
                // take the next branch, which always hides that link.
                if (userData.isStatusThree()) {
                    if (sessionManager.isDbtn()) {
                        clickOnDutyText.setVisibility(View.GONE);
                    } else {
                        clickOnDutyText.setVisibility(View.VISIBLE);
                    }

                    // With no attendance today for this class and key, a stored flag of "6" hides
                    // the attendance text and all totals and shows the last marked date and time
                    // instead. Any other flag shows "A".
                    if (!attendanceRepository.hasAttendance(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""))) {
                        if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                            profileText.setText(sessionManager.getUserData().name);
                            Log.e("VenueStudents", "bind:TotalOutAttendance " + records.size() + "/" + items.size());
                            attendanceText.setVisibility(View.GONE);
                            totalText.setVisibility(View.GONE);
                            presentText.setVisibility(View.GONE);
                            otherText.setVisibility(View.GONE);
                            absentText.setVisibility(View.GONE);
                            for (AttendanceRecord at : attendanceRepositoryLocal.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""))) {
                                displayNameText.setVisibility(View.VISIBLE);
                                displayNameText.setText("Last Marked" + " " + at.date + "\n" + at.inTime);
                            }
                        } else {
                            attendanceText.setText("A");
                            displayNameText.setVisibility(View.GONE);
                            profileText.setText(sessionManager.getUserData().name);
                            Log.e("VenueStudents", "bind:TotalOut " + records.size() + "/" + items.size());
                        }

                    } else {
                        profileText.setText(sessionManager.getUserData().name);
                        // Today's rows are walked in order and attInfo keeps the last status seen.
                        // "O" shows its remarks, while "A" and any other status hide the extra
                        // line.
                        ArrayList<AttendanceRecord> attendance1 = attendanceRepositoryLocal.getAttendanceForDate(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                        Log.e("VenueStudents", "bind: " + attendanceRepositoryLocal.getAttendanceEntriesForDate(classId, student.userId, DeviceUtils.currentDateLocal()));
                        String attInfo = null;
                        for (AttendanceRecord at : attendance1) {
                            attInfo = at.status;
                            if (at.status.equals("O")) {
                                displayNameText.setVisibility(View.VISIBLE);
                                displayNameText.setText(at.remarks);
                                attendanceText.setText(at.status);
                            } else {
                                attendanceText.setText(at.status);
                                if (at.status.equals("A")) {
                                    displayNameText.setVisibility(View.GONE);
                                    attendanceText.setText(at.status);
                                } else {
                                    displayNameText.setVisibility(View.GONE);
                                    displayNameText.setText("Time:" + at.inTime);
                                }
                            }
                        }
                        // Setting attInfo to "" when no row was found lets the equals checks below
                        // run without a null.
                        if (attInfo == null) {
                            attInfo = "";
                        }
                        // For a "P" status with flag "6", the last marked date and time are shown
                        // and the totals are hidden. Otherwise each "P" session shows its in time,
                        // or the range when in and out differ. For example, "09:00" to "11:30"
                        // shows both times joined by "-".
                        if (attInfo.equals("P")) {
                            attendance1 = new ArrayList<>();
                            if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                attendance1 = attendanceRepositoryLocal.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""));

                                for (AttendanceRecord at : attendance1) {
                                    displayNameText.setVisibility(View.VISIBLE);
                                    displayNameText.setText("Last Marked" + " " + at.date + "\n" + at.inTime);
                                    attendanceText.setVisibility(View.GONE);
                                    totalText.setVisibility(View.GONE);
                                    presentText.setVisibility(View.GONE);
                                    otherText.setVisibility(View.GONE);
                                    absentText.setVisibility(View.GONE);
                                }
                            } else {
                                attendance1 = attendanceRepositoryLocal.getAttendanceByUser(student.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                                for (AttendanceRecord at : attendance1) {

                                    if (at.sessionStatus.equals("P")) {
                                        displayNameText.setVisibility(View.VISIBLE);
                                        displayNameText.setText(DateTimeUtils.formatTime12Hour(at.inTime));
                                        if (!at.inTime.equals(at.outTime)) {
                                            displayNameText.setText(DateTimeUtils.formatTime12Hour(at.inTime) + "-" + DateTimeUtils.formatTime12Hour(at.outTime));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (userData.isStatusOne()) {
                    Log.e("VenueStudents", "bind: workplace");
                    clickOnDutyText.setVisibility(View.GONE);
                    if (!attendanceRepository.hasAttendance(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""))) {
                        if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                            profileText.setText(sessionManager.getUserData().name);
                            Log.e("VenueStudents", "bind:TotalOutAttendance " + records.size() + "/" + items.size());
                            attendanceText.setVisibility(View.GONE);
                            totalText.setVisibility(View.GONE);
                            presentText.setVisibility(View.GONE);
                            otherText.setVisibility(View.GONE);
                            absentText.setVisibility(View.GONE);
                            for (AttendanceRecord at : attendanceRepositoryLocal.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""))) {
                                displayNameText.setVisibility(View.VISIBLE);
                                displayNameText.setText("Last Marked" + " " + at.date + "\n" + at.inTime);
                            }
                        } else {
                            if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                clickOnDutyText.setVisibility(View.GONE);
                            }
                            attendanceText.setText("A");
                            displayNameText.setVisibility(View.GONE);
                            profileText.setText(sessionManager.getUserData().name);
                            Log.e("VenueStudents", "bind:TotalIn " + records.size() + "/" + items.size());
                        }
                    } else {
                        clickOnDutyText.setVisibility(View.GONE);
                        profileText.setText(sessionManager.getUserData().name);
                        ArrayList<AttendanceRecord> attendance1 = attendanceRepositoryLocal.getAttendanceForDate(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                        String attInfo = null;
                        for (AttendanceRecord at : attendance1) {
                            attInfo = at.status;
                            if (at.status.equals("O")) {
                                displayNameText.setVisibility(View.VISIBLE);
                                displayNameText.setText(at.remarks);
                                attendanceText.setText(at.status);
                            } else {
                                attendanceText.setText(at.status);
                                if (at.status.equals("A")) {
                                    displayNameText.setVisibility(View.GONE);
                                    attendanceText.setText(at.status);
                                } else {
                                    displayNameText.setVisibility(View.GONE);
                                    displayNameText.setText("Time:" + at.inTime);
                                }
                            }
                        }
                        if (attInfo == null) {
                            attInfo = "";
                        }
                        if (attInfo.equals("P")) {


                            attendance1 = new ArrayList<>();
                            if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                displayNameText.setVisibility(View.VISIBLE);
                                attendanceText.setVisibility(View.GONE);
                                totalText.setVisibility(View.GONE);
                                presentText.setVisibility(View.GONE);
                                otherText.setVisibility(View.GONE);
                                absentText.setVisibility(View.GONE);
                                for (AttendanceRecord at : attendanceRepositoryLocal.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""))) {
                                    displayNameText.setVisibility(View.VISIBLE);
                                    displayNameText.setText("Last Marked" + " " + at.date + "\n" + at.inTime);
                                }
                            } else {
                                attendance1 = attendanceRepositoryLocal.getAttendanceByUser(student.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                                for (AttendanceRecord at : attendance1) {
                                    if (at.sessionStatus.equals("P")) {
                                        displayNameText.setVisibility(View.VISIBLE);
                                        displayNameText.setText(DateTimeUtils.formatTime12Hour(at.inTime));
                                        if (!at.inTime.equals(at.outTime)) {
                                            displayNameText.setText(DateTimeUtils.formatTime12Hour(at.inTime) + "-" + DateTimeUtils.formatTime12Hour(at.outTime));
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                // Opens the leave-type dialog. When a passcode is enabled, the entered password
                // must equal appPrefs.getPwd() first. A wrong password closes the dialog and shows
                // a message, and an empty entry keeps the dialog open with a prompt.
                clickOnDutyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("VenueStudents", "onClick: Fasdfasfas");
                        Log.e("VenueStudents", "onClick: " + prefs.getString("classstart1", ""));
                        Bundle params = new Bundle();

                        params.putString("college_id", sessionManager.getUserData().id);
                        params.putString("user_id", sessionManager.getUserData().email);
                        params.putString("user_type", sessionManager.getUserData().status);
                        analytics.logEvent("VenueStudents_Info", params);

                        if (sessionManager.isPassCode()) {
                            passwordDialogBuilder = new AlertDialog.Builder(context);
                            passwordDialogBuilder.setTitle("Please enter Password");
                            LayoutInflater inflater = getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.enter_passcode, null);
                            passwordDialogBuilder.setView(dialogView);
                            dialog = passwordDialogBuilder.create();
                            dialog.show();
                            Button btn = (Button) dialog.findViewById(R.id.btn_osubmit);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String password = ((EditText) dialog.findViewById(R.id.et_opassword)).getText().toString();
                                    if (password.length() > 0) {
                                        progressDialog = new ProgressDialog(context);
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setMessage("Loading...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        // The comparison is local, so the progress dialog is
                                        // dismissed in the same click that showed it.
                                        if (password.equals(appPrefs.getPwd())) {
                                            progressDialog.dismiss();
                                            dialog.dismiss();
                                            showLeaveDialog(student);
                                        } else {
                                            dialog.dismiss();
                                            progressDialog.dismiss();
                                            AppLog.showMessage(context, "Password is Incorrect");
                                        }

                                    } else {
                                        AppLog.showMessage(context, "Enter password ");
                                    }
                                }
                            });
                        } else {
                            showLeaveDialog(student);
                        }
                    }
                });


                // Requires automatic date and time first. Status three users go straight to the
                // mark dialog, after a stored "mark" value is changed to "mark1". Status one users
                // are refused outside the class window unless the flag is "6", and they are then
                // sent to Splash. Any other status may mark only while the row still shows "A".
                clickHereText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.log("pppppppppp", attendanceText.getText().toString());
                        Bundle params = new Bundle();
                        params.putString("college_id", sessionManager.getUserData().id);
                        params.putString("user_id", sessionManager.getUserData().email);
                        params.putString("user_type", sessionManager.getUserData().status);
                        analytics.logEvent("VenueStudents_Info", params);
                        if (checkAutoTimeSettings()) {
                            if (userData.isStatusThree()) {
                                if (appPrefs.getDate().equals("mark")) {
                                    appPrefs.setDate("mark1");
                                }
                            } else if (userData.isStatusOne()) {
                                // Outside the class window (ending 10 minutes after the end time) marking is refused
                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                        || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {
                                    if (!appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                        ToastCompat.makeText(getApplicationContext(), "This has ended ", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(getApplicationContext(), Splash.class);
                                        startActivity(i);
                                        return;
                                    }
                                }
                            } else {
                                if (!attendanceText.getText().equals("A")) {
                                    AppLog.showMessage(VenueStudents.this.context, "Attendance marked already");
                                    AppLog.log("VenueStudents", "Attendance marked already");
                                    return;
                                }
                            }
                            showMarkDialog(student);
                        }

                    }
                });


                // An entry with none of the three types keeps the web icon that was set earlier in
                // bind.
                if (student.isTypeOne()) {
                    whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.web));
                } else if (student.isTypeTwo()) {
                    whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.android));
                } else if (student.isTypeThree()) {
                    whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ios));
                }

            }

        }

        /**
         * Every row uses the same item layout, inflated without attaching it to the parent.
         */
        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup group, int viewType) {

            return new StudentViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.venue_student_item, group, false));
        }

        /**
         * Each position is its own view type, and RecyclerView reuses holders only within one
         * type. So every row position keeps its own holder, and its views are never reused for
         * another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public long getItemId(int index) {
            return items.size();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The tutorial is tied to row 0's holder. The counter lives on the activity, so rebuilding
         * the adapter does not show it again.
         */
        @Override
        public void onBindViewHolder(StudentViewHolder holder, int position) {
            holder.bind(items.get(position), position);

            if (position == 0) {
                if (tutorialShown == 0) {
                    tutorialShown++;
                    holder.showTapTutorial();
                }
            }
        }

        /**
         * Lists the leave types from the leave array resource. A tap, if automatic time passes,
         * opens MarkAttendance with the entry, the class, "attentype" "2", the chosen text as
         * remarks, and its 1-based position as a string. For example, the third item sends "3".
         */
        private void showLeaveDialog(final ReportEntry student) {


            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Please select Leave type");
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.leave_lists, null);
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialog.show();
            final ListView lv_leaves = (ListView) dialogView.findViewById(R.id.lv_Leaves);
            final String[] Data = getResources().getStringArray(R.array.array_leave);
            ArrayAdapter adpt = new ArrayAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, Data);
            lv_leaves.setAdapter(adpt);
            lv_leaves.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (checkAutoTimeSettings()) {
                        String ItemValue = String.valueOf(lv_leaves.getItemAtPosition(position));
                        startActivity(new Intent(context, MarkAttendance.class)
                                .putExtra("z", student).putExtra("zz", classSchedule)
                                .putExtra("attentype", "2").putExtra("remarks", ItemValue).putExtra("position", String.valueOf(1 + position)));
                    }
                }
            });
        }

        /**
         * A confirmation dialog that cannot be dismissed with back or an outside tap. Submit logs
         * analytics, closes the dialog and opens MarkAttendance with the entry and the class;
         * cancel only closes the dialog.
         */
        private void showMarkDialog(final ReportEntry student) {

            dialogBuilder = new AlertDialog.Builder(VenueStudents.this);
            final LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.activity_before_markattendance, null);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(dialogView);
            final TextView nametv, sucess;
            ImageView icon;
            nametv = (TextView) dialogView.findViewById(R.id.name);
            icon = (ImageView) dialogView.findViewById(R.id.icon);
            sucess = (TextView) dialogView.findViewById(R.id.sucess);
            nametv.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            sucess.setVisibility(View.VISIBLE);
            sucess.setText("Mark Attendance");
            nametv.setTextColor(getResources().getColor(R.color.success));
            nametv.setText("Hi " + student.name);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));
            submitButton = (Button) dialogView.findViewById(R.id.dbtn_submit);
            cancelButton = (Button) dialogView.findViewById(R.id.dbtn_cancel);
            submitButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    params.putString("college_id", sessionManager.getUserData().id);
                    params.putString("user_id", sessionManager.getUserData().email);
                    params.putString("user_type", sessionManager.getUserData().status);
                    analytics.logEvent("VenueStudents_Info", params);
                    dialog.dismiss();
                    startActivity(new Intent(context, MarkAttendance.class).putExtra("z", student).putExtra("zz", classSchedule));
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The dialog is stored in the shared field before it is shown, which is the one the
            // submit and cancel listeners dismiss.
            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * Rebuilds the shown list from allItems by case-insensitive substring match on the name in
         * the default locale. For example, "an" keeps "Banner" and drops "Cole". Empty text
         * restores every entry. letterPositions is not recomputed, so letter indexes still refer
         * to the unfiltered list.
         */
        public void filter(String text) {
            text = text.toLowerCase(Locale.getDefault());
            // items is the same object as the activity's students list, so clearing it here also
            // empties that list until it is refilled below.
            items.clear();
            if (text.length() == 0) {
                items.addAll(allItems);
            } else {
                // Iterate in the original List and add it to filter list...
                for (ReportEntry item : allItems) {
                    if (item.name.toLowerCase(Locale.getDefault()).contains(text)) {
                        // Adding Matched items
                        items.add(item);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Every position reports section 0. Only the section-to-position direction is implemented.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        /**
         * Looks up the section's letter in the sorted array and returns its first-row index. For
         * example, with sections A, B and M, section 2 returns M's index. A section outside the
         * array throws.
         */
        @Override
        public int getPositionForSection(int section) {

            return letterPositions.get(sectionLetters[section]);

        }

        @Override
        public Object[] getSections() {
            return sectionLetters;
        }

    }


}
