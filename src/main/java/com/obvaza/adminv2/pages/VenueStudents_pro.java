/*
 * Shows the students enrolled in the class stored under the "runningclass" preferences and opens
 * an attendance mark screen for the student tapped. onCreate loads the roster from the server when
 * online, through fetchStudents and refreshStudents, or from the local database when offline.
 * StudentAdapter rows query the local attendance tables on every bind. A Handler task, started in
 * onCreate and restarted in onResume, uploads pending selfies and one pending attendance record
 * every five minutes, and each accepted record upload chains into the next. With venue selection
 * and Bluetooth attendance on, a delayed beacon scan stores the first matching venue beacon, or a
 * no-beacon result, in a Room table and posts the pending beacon rows.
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
import app.model.StudentListResponse;
import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.builder.MultipartBodyBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvaza.adminv2.arsenal.AlarmHelper;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.db.AppDatabaseHolder;
import com.obvaza.adminv2.db.BeaconRecord;
import com.obvaza.adminv2.service.AIService;
import com.obvaza.adminv2.views.RefreshList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared by the adapter, its view holders, background loader threads and network
 * callbacks. The views, preference objects and databases they use are assigned in onCreate, so no
 * loader or callback may run before it; only context and students are set earlier, in the
 * constructor.
 */
public class VenueStudents_pro extends AppCompatActivity implements Marker {
    private Button cancelButton, submitButton;
    /**
     * showLeaveDialog and showMarkAttendanceDialog both store into these fields, so a dismiss
     * inside a click handler acts on whichever dialog was created last.
     */
    AlertDialog dialog;
    AlertDialog.Builder dialogBuilder, alertDialogBuilder;

    /**
     * Passed as the "class" extra to RefreshList when the reload_data menu item is chosen.
     */
    private StudentListResponse.StudentRecord classInfo;
    /**
     * Written by uploadPendingRecords for the record being sent. It is DateTimeUtils.sha256Hex of
     * DateTimeUtils.decorateValue applied to the record's date, in-time, status and user id joined
     * together, and it is passed as the last argument of Arcade.attendanceRecord.
     */
    String attendanceKey;
    TextView profileText, versionText, timeText;
    Button retryButton;
    ProgressDialog progressDialog;
    /**
     * The "runningclass" preferences, opened in onCreate after the views are found. The keys read
     * across the class are classid, classname, classstart, classstart1, classend, repeat, date1
     * and timespen.
     */
    SharedPreferences prefs;
    /**
     * Read once in onCreate. The loader threads and bind query with this field, while intents, the
     * letter buttons and onResume read "classid" from prefs again each time.
     */
    String classId = "";
    /**
     * Cleared by every StudentViewHolder constructor; its size is the second number of the count
     * text that loadLocalStudents writes into profileText.
     */
    ArrayList<String> enrolledNames = new ArrayList<>();
    /**
     * Snapshot of pending attendance taken in onCreate. uploadRecord removes its head after each
     * accepted upload and updateUploadMenu shows its size, e.g. 3 records at start and one
     * accepted upload give the menu title "Un-Uploaded (2)".
     */
    ArrayList<AttendanceRecord> unuploadedRecords = new ArrayList<>();
    /**
     * Created in onCreate on the main thread, so the periodic upload task and the delayed beacon
     * start both run there; onDestroy removes everything posted to it.
     */
    Handler handler;
    DatabaseManager attendanceDb;
    /**
     * Re-posts itself every five minutes. showMarkAttendanceDialog removes it, and onResume
     * removes any pending run before posting it again, so a single chain stays queued.
     */
    private Runnable periodicTask;
    /**
     * Second preferences store. getText() is the prefix of every request URL; it also supplies the
     * database name, getInstId(), getLanguage(), the getDayNightFlag() value, the venue beacon
     * list and the getDate() flag that holds "mark".
     */
    app.prefs2.AppPreferences appPrefs;

    UserRecord userSession;
    StudentAdapter studentAdapter;
    /**
     * Result of the last isAutoTimeEnabled call; it keeps its previous value, false at first, when
     * a setting cannot be read.
     */
    boolean autoTimeEnabled;
    /**
     * Set to 1 when handling an accepted upload response throws.
     */
    int uploadErrorState;
    /**
     * In onResume, when no reload branch applies and getDayNightFlag() is "6", a current time past
     * this value sends the user to Splash.
     */
    long finishTime;
    /**
     * The first bind that finds a present-summary row fixes totalCount to the current list size
     * and sets this flag, so the total stays put when later binds run on a filtered list.
     */
    boolean countSet;
    /**
     * Base for the absent figure: with 40 students, presentCount "30" and otherCount "2", bind
     * shows "Absent: 8", since 40 - (30 + 2) = 8.
     */
    int totalCount;

    /**
     * Summary texts written by bind; when getDayNightFlag() is "6", bind hides them instead.
     */
    private TextView totalText;
    private TextView presentText;
    private TextView absentText;
    private TextView otherText;


    /**
     * Reloads today's attendance and the enrolled students from the local database on a worker
     * thread, then rebuilds the list on the UI thread. Both queries use the classId field, the
     * student query uses the repeat argument and the attendance query uses prefs "repeat";
     * classKey only appears in the log.
     */
    private void loadStudents(String classKey, String repeat) {
        progressBar.setVisibility(View.VISIBLE);

        DatabaseManager db = new DatabaseManager(this);

        AppLog.log("kkkkkkkkk:refresh", classKey + repeat);
        // students and outRecords are written from this worker thread and read by bind on the main
        // thread, after the adapter is set inside runOnUiThread.
        new Thread(() -> {
            outRecords = attendanceDb.getAttendanceForClass(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
            students = db.getStudentsByClass(classId, repeat);

            runOnUiThread(() -> {
                // An empty result shows "No Users are enrolled..." with the retry button instead
                // of the list.
                if (students.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // A new layout manager and adapter are built on every load, so the scroll
                    // position resets; the adapter constructor also adds letter positions to the
                    // shared letterPositions map.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                    layoutManager.setOrientation(RecyclerView.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    studentAdapter = new StudentAdapter(students);
                    studentAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(studentAdapter);
                } else {
                    showError("No Users are enrolled...");
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    // Loads the students again and scrolls to the position of the selected letter
    private void loadStudentsAndScroll(String classKey, String repeat, int position) {
        // Unlike loadStudents, this also shows loadingLayout while the worker thread reads.
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        DatabaseManager db = new DatabaseManager(this);

        AppLog.log("kkkkkkkkk:refresh", classKey + repeat);
        new Thread(() -> {
            outRecords = attendanceDb.getAttendanceForClass(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
            students = db.getStudentsByClass(classId, repeat);
            runOnUiThread(() -> {
                if (students.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                    layoutManager.setOrientation(RecyclerView.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    studentAdapter = new StudentAdapter(students);
                    studentAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(studentAdapter);
                    // Puts the row at the given index at the top with no offset. The index comes
                    // from letterPositions, e.g. if the first name starting with "M" is at index
                    // 12, the thirteenth row lands at the top.
                    layoutManager.scrollToPositionWithOffset(position, 0);
                } else {
                    showError("No Users are enrolled...");
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /**
     * Runs before onCreate: context is the activity itself, and students starts as an empty list
     * so size checks on it work before the first load.
     */
    public VenueStudents_pro() {
        context = this;
        students = new ArrayList<>();
    }

    // Method for Searching Student
    private void filterStudents(String query) {
        // Typing before the first adapter exists does nothing, and that query is not replayed once
        // the list loads.
        if (studentAdapter != null) {
            studentAdapter.filter(query);
        }
    }

    /**
     * Offline loader. It follows the same flow as loadStudents but reads students through localDb
     * with the classKey argument, and writes a students/enrolledNames count into profileText.
     */
    private void loadLocalStudents(String classKey, String repeat) {
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        new Thread(() -> {
            outRecords = attendanceDb.getAttendanceForClass(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
            students = localDb.getStudentsByClass(classKey, repeat);
            runOnUiThread(() -> {
                if (students.size() > 0) {
                    errorText.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    //we have data
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                    layoutManager.setOrientation(RecyclerView.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);

                    studentAdapter = new StudentAdapter(students);
                    // Later binds replace this text with the user's name in both the status-three
                    // and status-one branches.
                    profileText.setText(students.size() + "/" + enrolledNames.size());
                    recyclerView.setAdapter(studentAdapter);

                } else {
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    showError("No Users are enrolled...");
                }

            });
        }).start();
    }


    /**
     * Views, preference objects and databases are set up before any load starts, because the
     * loaders and their UI callbacks touch them. prefs is assigned only further down, which works
     * because the letter-button listeners read it at click time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(com.obvaza.adminv2.R.layout.activity_venue_students);

        //initialize views
        analytics = FirebaseAnalytics.getInstance(context);
        // Created here because each StudentAdapter constructor writes into it.
        letterPositions = new HashMap<>();
        sessionPrefs = new AppPreferences(context);
        // userSession supplies the user id that fetchStudents sends.
        userSession = sessionPrefs.getUserData();
        localDb = new DatabaseManager(context);
        progressBar = findViewById(com.obvaza.adminv2.R.id.pb);
        errorText = findViewById(com.obvaza.adminv2.R.id.err);
        retryLayout = findViewById(com.obvaza.adminv2.R.id.linearlayout);
        loadingLayout = findViewById(com.obvaza.adminv2.R.id.linear1);
        versionText = findViewById(com.obvaza.adminv2.R.id.version);
        retryButton = findViewById(com.obvaza.adminv2.R.id.btn_Retry);
//        this Button Is Used for SHowing Alphabet
        letterButton = findViewById(com.obvaza.adminv2.R.id.btn_letter);

        recyclerView = findViewById(com.obvaza.adminv2.R.id.rv);
        // Any scroll state change, such as the user starting a drag, hides the letter badge that a
        // letter button shows.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                letterButton.setVisibility(View.INVISIBLE);
            }
        });
        profileText = findViewById(com.obvaza.adminv2.R.id.prof);
        appPrefs = new app.prefs2.AppPreferences(context);
        totalText = findViewById(com.obvaza.adminv2.R.id.total);
        presentText = findViewById(com.obvaza.adminv2.R.id.present);
        otherText = findViewById(com.obvaza.adminv2.R.id.other);
        absentText = findViewById(com.obvaza.adminv2.R.id.absent);

        attendanceDb = new DatabaseManager(context);
        Log.e("VenueStudents_pro", "onCreate:Database " + attendanceDb.countTodayPresent());

        localDb.getAttendanceNotUploaded("0");

        // Pending records with upload flag "0" at start. This list only drives the menu count;
        // uploadPendingRecords reads the database afresh each time.
        unuploadedRecords = localDb.getAttendanceNotUploaded("0");
        versionText.setText(DateTimeUtils.getAppVersionName(context));

        // Needs letterPositions and letterButton, both set above.
        setupLetterButtons();
        new Timer();


        Log.e("VenueStudents_pro", "onCompleted:Db Name " + appPrefs.getDbName());


        //retrieve data from preference
        prefs = getSharedPreferences("runningclass", Context.MODE_PRIVATE);

        // Must be set before any loader runs, since the loaders query with it.
        classId = prefs.getString("classid", "");

        // Online goes through the server roster; offline shows only what the local database holds
        // for classid and repeat.
        if (NetworkChecker.hasInternetConnection(this)) {
            //Make http request to fetch students who are enrolled in class
            fetchStudents(
                    prefs.getString("classname", ""),
                    prefs.getString("classstart1", ""),
                    prefs.getString("classid", ""),
                    prefs.getString("repeat", "")

            );

            timeText = findViewById(com.obvaza.adminv2.R.id.time);
            // The title suffix depends on repeat: "3" gives " (Extra Shift)", "2" gives " (Second
            // Shift)", and anything else the bare class name, e.g. "Math" with repeat "2" shows
            // "Math (Second Shift)".
            setTitle(prefs.getString("repeat", "").equals("3") ? prefs.getString("classname", "") + " (Extra Shift)" : prefs.getString("repeat", "").equals("2") ? prefs.getString("classname", "") + " (Second Shift)" : prefs.getString("classname", ""));
            // Both times go through DateTimeUtils.formatTime12Hour and are joined as "Time: " +
            // start + " -" + end.
            timeText.setText("Time: " + DateTimeUtils.formatTime12Hour(prefs.getString("classstart", ""))
                    + " -" + DateTimeUtils.formatTime12Hour(prefs.getString("classend", "")));


        } else {
            //fetch locally
            loadLocalStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));

            setTitle(prefs.getString("repeat", "").equals("3") ? prefs.getString("classname", "") + " (Extra Shift)" : prefs.getString("repeat", "").equals("2") ? prefs.getString("classname", "") + " ((Second Shift))" : prefs.getString("classname", ""));

            ((TextView) findViewById(com.obvaza.adminv2.R.id.time)).setText("Time: " + DateTimeUtils.formatTime12Hour(prefs.getString("classstart", ""))
                    + " -" + DateTimeUtils.formatTime12Hour(prefs.getString("classend", "")));
        }

        // In the offline branch, the UI callback of loadLocalStudents runs after this and can
        // overwrite the name with its count text until rows bind.
        profileText.setText(sessionPrefs.getUserData().name);


        // Scheduled with the classend string from prefs; the following logs also show the pending
        // records and the current time.
        AlarmHelper.scheduleDailyAlarm(getApplicationContext(), prefs.getString("classend", ""));
        Log.e("VenueStudents_pro", "onCreate: " + prefs.getString("classend", ""));
        Log.e("VenueStudents_pro", "onCreate: new data " + attendanceDb.getAttendanceNotUploaded("0"));
        Log.e("VenueStudents_pro", "onCreate:Time " + System.currentTimeMillis());
        // Handler() with no arguments uses the current thread's looper, here the main thread, so
        // the periodic task's file listing, JSON building and request setup happen on the UI
        // thread.
        handler = new Handler();

// Define the periodic task: uploads pending selfies and attendance records
        periodicTask = new Runnable() {
            @Override
            public void run() {
                if (NetworkChecker.hasInternetConnection(context)) {
                    if (appPrefs.getLanguage().equalsIgnoreCase("0")) {
                        // listFiles() returns null when the directory cannot be read; then no
                        // selfie is sent.
                        File[] files = new File(SelfieStorage.getCompressedDir(context)).listFiles();
                        if (files == null) files = new File[0];
                        for (File file : files) {
                            String fileName = file.getName();
                            // The user id is the text between the first and second underscore,
                            // e.g. "a_123_456.jpg" gives suffix "123_456.jpg" and parts[0] "123".
                            // A name with no underscore yields the whole name, since indexOf
                            // returns -1 and substring(0) is the full string.
                            String suffix = fileName.substring(fileName.indexOf("_") + 1);
                            suffix.trim();
                            String parts[] = suffix.split("_");
                            Log.e("VenueStudents_pro", "onClick:userid " + parts[0]);
                            JSONObject params = null;
                            try {
                                params = new JSONObject();
                                params.put("uyhsUn", parts[0]);  //userID
                                params.put("KidYhE", appPrefs.getInstId());  // instatute id
                                params.put("AidtUj", "13456");  //station id
                                params.put("dbinf", appPrefs.getDbName()); //account-name


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A selfie file is deleted only after a non-null response, so files
                            // that failed to send are found and sent again on the next run.
                            uploadImage(file.getAbsolutePath(), params.toString());


                        }
                    } else {
                        AIService.startMultiUpload(getApplicationContext());

                    }

                    // Sends only the first pending record; the rest follow through the success
                    // chain in uploadRecord.
                    uploadPendingRecords();


                } else {
                    Log.e("VenueStudents_pro", "no internet");
                }

                // 300000 ms is 5 × 60 × 1000, so the task re-posts itself every five minutes
                // whether or not the device is online. It stops while a mark screen is open and
                // when the screen is destroyed.
                long timeInMilliseconds = 300000L;  // 5 minute
                // Reschedule the task to run again after 5 minutes
                handler.postDelayed(this, timeInMilliseconds);
            }
        };

// Start the initial task
        handler.post(periodicTask);


        // Beacon attendance needs getVenueSelect() equal to "Yes" and isBlueAtt() true.
        if (sessionPrefs.getVenueSelect().equals("Yes")) {
            // getDefaultAdapter() is null on devices without Bluetooth, which then scan nothing.
            if (sessionPrefs.isBlueAtt() && BluetoothAdapter.getDefaultAdapter() != null) {
                // enable() only asks the system to turn Bluetooth on; the delayed task below
                // checks the state again.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // Check if Bluetooth is enabled
                if (!bluetoothAdapter.isEnabled()) {
                    // Enable Bluetooth if not enabled
                    bluetoothAdapter.enable();
                }

                // 1200000 ms is 20 × 60 × 1000, so scanning starts twenty minutes after the screen
                // opens, unless onDestroy removes this callback first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("VenueStudents_pro", "Remain Fixed");
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (!bluetoothAdapter.isEnabled()) {
                            // Enable Bluetooth
                            bluetoothAdapter.enable();
                        }
                        // This sleep runs on the main thread and blocks the UI for two seconds,
                        // giving Bluetooth time to turn on before the isEnabled check. If
                        // Bluetooth is still off, no scan starts and nothing retries.
                        try {
                            Thread.sleep(2000L); // Sleep for 2000 milliseconds (2 seconds)
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (bluetoothAdapter.isEnabled()) {
                            startBeaconScanning();
                            Log.e("VenueStudents_pro", "scanning");
                            Log.e("VenueStudents_pro", appPrefs.getVenueBeacons());
                        }
                    }
                }, 1200000L);

            }
        } else {
            Log.e("VenueStudents_pro", "MIght change");
        }


    }


    //adapter class for RecyclerView
    class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> implements SectionIndexer {
        Marker listener;
        VenueStudents_pro venue = VenueStudents_pro.this;
        /**
         * The constructor stores the passed list itself here, the same object as the activity's
         * students field, so filter() clearing and refilling it changes that list too. allStudents
         * is a separate copy that filter() rebuilds from.
         */
        private ArrayList<ReportResponse.ReportEntry> filteredStudents = new ArrayList<>();
        private ArrayList<ReportResponse.ReportEntry> allStudents = new ArrayList<>();
        /**
         * Sorted first letters that have a recorded position, returned by getSections.
         */
        String sectionsNumberLetter[];

        /**
         * For each name, its upper-cased first character maps to the first index where that letter
         * appears. Keys already in letterPositions are left alone, and the map is shared across
         * adapters and not cleared here. Example: "amy", "Bob", "anil" record A→0 and B→1, and the
         * sections become ["A", "B"]. An empty name makes substring throw.
         */
        public StudentAdapter(ArrayList<ReportResponse.ReportEntry> students) {

            super();
            this.filteredStudents = students;
            allStudents.addAll(students);
            for (int i = 0; i < students.size(); i++) {
                String alphabet = students.get(i).name.substring(0, 1).toUpperCase();
                if (alphabet != null)
                    if (!letterPositions.containsKey(alphabet)) {

//                    If HashMap Dont have Key then it will add Set positon to HAsMaP
                        letterPositions.put(alphabet, i);
                    }
            }
            Log.e("lllll", letterPositions.toString());

//            Add alphabet to list button
            Set<String> markerKey = letterPositions.keySet();
            ArrayList<String> markerSet = new ArrayList<>(markerKey);
            Collections.sort(markerSet);
            sectionsNumberLetter = new String[markerSet.size()];
            markerSet.toArray(sectionsNumberLetter);


        }

        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot false leaves adding the row to RecyclerView, as its adapter contract
            // requires.
            return new StudentViewHolder(
                    LayoutInflater.from(viewGroup.getContext()).inflate(com.obvaza.adminv2.R.layout.venue_student_item, viewGroup, false)
            );
        }

        @Override
        public void onBindViewHolder(StudentViewHolder studentViewHolder, int i) {
            // i is the position in the filtered list, so the serial number shown follows the
            // current filter.
            studentViewHolder.bind(filteredStudents.get(i), i);
        }

        /**
         * Case-insensitive substring match on the name using the default locale; an empty query
         * restores every student. Example: "an" keeps "Dana" and "Anil". notifyDataSetChanged then
         * rebinds every visible row, which runs bind's database queries again.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            filteredStudents.clear();
            if (charText.length() == 0) {
                filteredStudents.addAll(allStudents);
            } else {
                for (ReportResponse.ReportEntry wp : allStudents) {
                    if (wp.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        filteredStudents.add(wp);
                    }
                }
                Log.e("VenueStudents_pro", "filter: mvo");
            }

            notifyDataSetChanged();

        }

        @Override
        public int getItemCount() {
            return filteredStudents.size();
        }

        @Override
        public long getItemId(int i) {
            return filteredStudents.size();
        }

        @Override
        public int getItemViewType(int i) {
            // Using the position as the view type gives every row its own type, so a holder is
            // only reused for the same position.
            return i;
        }

        @Override
        public Object[] getSections() {
            return sectionsNumberLetter;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Returns the first index recorded for the section's letter; a section index outside
            // sectionsNumberLetter throws.
            return letterPositions.get(this.sectionsNumberLetter[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }

        /**
         * Lists the array_leave entries. Picking one opens MarkAttendance_Fixed under request code
         * 13, with attentype "2", the entry text as remarks and its 1-based position, e.g. the
         * third entry sends "3".
         */
        void showLeaveDialog(ReportResponse.ReportEntry student) {
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Please select Leave type");
            View v = getLayoutInflater().inflate(com.obvaza.adminv2.R.layout.leave_lists, null);
            dialogBuilder.setView(v);
            dialog = dialogBuilder.create();
            dialog.show();

            ListView lv_LeaveList = v.findViewById(com.obvaza.adminv2.R.id.lv_Leaves);
            String[] data = getResources().getStringArray(com.obvaza.adminv2.R.array.array_leave);
            ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, data);
            lv_LeaveList.setAdapter(adapter);

            lv_LeaveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With automatic date or time zone off, isAutoTimeEnabled has already shown
                    // the settings alert, and the pick is ignored.
                    if (!isAutoTimeEnabled()) {
                        return;
                    }
                    String remarks = String.valueOf(lv_LeaveList.getItemAtPosition(position));
                    startActivityForResult(new Intent(context, MarkAttendance_Fixed.class)
                            .putExtra("z", student)
                            .putExtra("classid", prefs.getString("classid", ""))
                            .putExtra("end", prefs.getString("classend", ""))
                            .putExtra("start", prefs.getString("classstart", ""))
                            .putExtra("repeat", prefs.getString("repeat", ""))
                            .putExtra("timespen", prefs.getString("timespen", ""))
                            .putExtra("classname", prefs.getString("classname", "")).putExtra("attentype", "2")
                            .putExtra("remarks", remarks).putExtra("position", String.valueOf(position + 1)), 13);


                }
            });

        }

        //view holder is the views of each item of recyclerview
        class StudentViewHolder extends RecyclerView.ViewHolder {
            ImageView studentPhoto, whoImage;
            TextView nameView;
            ImageView time;
            TextView count, nameAttendance;
            TextView studentName;
            TextView rollNumber;
            TextView iv_student_id;
            TextView clickHereText;
            TextView onDutyText;

            StudentAdapter adapter = StudentAdapter.this;

            StudentViewHolder(View itemView) {

                super(itemView);
                LinearLayout linearLayout = itemView.findViewById(com.obvaza.adminv2.R.id.ll_student_container);
                studentPhoto = itemView.findViewById(com.obvaza.adminv2.R.id.iv_student_pic);

                whoImage = itemView.findViewById(com.obvaza.adminv2.R.id.iv_who);
                studentName = itemView.findViewById(com.obvaza.adminv2.R.id.tv_student_name);
                nameView = itemView.findViewById(com.obvaza.adminv2.R.id.tv_name);
                time = itemView.findViewById(com.obvaza.adminv2.R.id.img);
                count = itemView.findViewById(com.obvaza.adminv2.R.id.tv_unuploaded_count);
                rollNumber = itemView.findViewById(com.obvaza.adminv2.R.id.tv_roll_number);
                nameAttendance = itemView.findViewById(com.obvaza.adminv2.R.id.tv_attendance);
                iv_student_id = itemView.findViewById(com.obvaza.adminv2.R.id.iv_student_id);
                clickHereText = itemView.findViewById(com.obvaza.adminv2.R.id.tv_clickHere);
                onDutyText = itemView.findViewById(com.obvaza.adminv2.R.id.tv_clickOnDuty);
                // Runs for every new holder, clearing the list whose size loadLocalStudents shows.
                enrolledNames.clear();
            }

            /**
             * Runs on the main thread and queries the local database several times per row: the
             * unuploaded count, the present summary, today's attendance and the latest records.
             * Only status-three and status-one users get the attendance labels; other users see
             * name, roll number, photo and platform icon.
             */
            void bind(final ReportResponse.ReportEntry student, final int i) {
                Log.e("lllllddddd", student.recordId);
                iv_student_id.setText(String.valueOf(i + 1));

                // Badge for this student's records not yet uploaded: 2 shows "2" with the time
                // image; 0 hides both with INVISIBLE, which keeps their space in the row.
                int totalUnuploadedByStudent = localDb.countUnuploaded(student.userId, classId);
                if (totalUnuploadedByStudent > 0) {
                    count.setVisibility(View.VISIBLE);
                    time.setVisibility(View.VISIBLE);
                    count.setText(String.valueOf(totalUnuploadedByStudent));
                } else {
                    count.setVisibility(View.INVISIBLE);
                    time.setVisibility(View.INVISIBLE);
                    count.setText("0");
                }
                UserRecord userRecord = sessionPrefs.getUserData();
                // presentCount and otherCount must be numeric strings, since Integer.parseInt
                // throws on anything else and the exception leaves bind. Every summary row is
                // written in turn, so the last one decides the figures.
                ArrayList<AttendanceRecord> toatalPresentrecord = localDb.getPresentSummary(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                for (AttendanceRecord attencne : toatalPresentrecord) {
                    if (!countSet) {
                        totalText.setText("Total Count: " + filteredStudents.size());
                        totalCount = filteredStudents.size();
                    }
                    countSet = true;
                    presentText.setText("Present: " + attencne.presentCount);
                    otherText.setText("Other: " + attencne.otherCount);
                    absentText.setText("Absent: " + (totalCount - (Integer.parseInt(attencne.presentCount) + Integer.parseInt(attencne.otherCount))));

                }
                if (userRecord.isStatusThree()) {
                    Log.e("VenueStudents_pro", "bind: workplace");
                    // Status-three users see the on-duty link unless isDbtn() is true.
                    onDutyText.setVisibility(sessionPrefs.isDbtn() ? View.GONE : View.VISIBLE);
                    // Today's records are walked in order and the last one decides ATTENDANCE and
                    // the labels. Status "O" shows its remarks and other statuses hide nameView,
                    // e.g. a "P" followed by an "O" shows "O" with its remarks and skips the time
                    // block below.
                    if (localDb.hasAttendance(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""))) {
                        onDutyText.setVisibility(sessionPrefs.isDbtn() ? View.GONE : View.VISIBLE);
                        profileText.setText(sessionPrefs.getUserData().name);

                        ArrayList<AttendanceRecord> records = attendanceDb.getAttendanceForDate(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                        //get prsent,absent,on duty from attendance
                        String ATTENDANCE = "";
                        if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                            for (AttendanceRecord a : records) {
                                ATTENDANCE = a.status;
                                if (ATTENDANCE.equals("O")) {
                                    nameView.setVisibility(View.VISIBLE);
                                    nameView.setText(a.remarks);
                                    nameAttendance.setText(a.status);
                                } else {
                                    nameAttendance.setText(a.status);
                                    if (!a.status.equals("A")) {

                                        nameView.setVisibility(View.GONE);
                                        nameView.setText("Time:" + a.inTime);
                                    } else {
                                        nameView.setVisibility(View.GONE);
                                    }
                                    nameAttendance.setText(a.status);
                                }
                            }
                        } else {
                            for (AttendanceRecord a : records) {
                                ATTENDANCE = a.status;
                                if (ATTENDANCE.equals("O")) {
                                    nameView.setVisibility(View.VISIBLE);
                                    nameView.setText(a.remarks);
                                    nameAttendance.setText(a.status);
                                } else {
                                    nameAttendance.setText(a.status);
                                    if (!a.status.equals("A")) {

                                        nameView.setVisibility(View.GONE);
                                        nameView.setText("Time:" + a.inTime);
                                    } else {
                                        nameView.setVisibility(View.GONE);
                                        nameAttendance.setText(a.status);
                                    }
                                }
                            }
                        }
                        // For "P" with getDayNightFlag() "6", the summary texts are hidden and the
                        // last mark shows as "Last Marked " + date + a newline + in-time.
                        // Otherwise each session with sessionStatus "P" writes its formatted
                        // in-time, adding "-" and the formatted out-time when the two differ, and
                        // the last such session wins.
                        if (ATTENDANCE.equals("P")) {
                            ArrayList<AttendanceRecord> recordList = new ArrayList<>();
                            if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                nameView.setVisibility(View.VISIBLE);
                                nameAttendance.setVisibility(View.GONE);
                                totalText.setVisibility(View.GONE);
                                presentText.setVisibility(View.GONE);
                                otherText.setVisibility(View.GONE);
                                absentText.setVisibility(View.GONE);
                                recordList = attendanceDb.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""));
                                for (AttendanceRecord at1 : recordList) {
                                    nameView.setVisibility(View.VISIBLE);
                                    nameView.setText("Last Marked " + at1.date + "\n" + at1.inTime);
                                }
                            } else {
                                recordList = attendanceDb.getAttendanceByUser(student.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                                for (AttendanceRecord at1 : recordList) {
                                    if (at1.sessionStatus.equals("P")) {
                                        nameView.setVisibility(View.VISIBLE);
                                        nameView.setText(DateTimeUtils.formatTime12Hour(at1.inTime));
                                        if (!at1.inTime.equals(at1.outTime))
                                            nameView.setText(DateTimeUtils.formatTime12Hour(at1.inTime) + "-" + DateTimeUtils.formatTime12Hour(at1.outTime));
                                    }
                                }

                            }

                        }


                    } else {
                        // No attendance today: with getDayNightFlag() "6", the latest mark from
                        // any date is shown and the summary hidden; otherwise the label reads "A".
                        if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                            profileText.setText(sessionPrefs.getUserData().name);
                            Log.e("VenueStudents_pro", "bind:TotalOutAttendance " + outRecords.size() + "/" + filteredStudents.size());
                            ArrayList<AttendanceRecord> recordList = new ArrayList<>();
                            nameAttendance.setVisibility(View.GONE);
                            totalText.setVisibility(View.GONE);
                            presentText.setVisibility(View.GONE);
                            otherText.setVisibility(View.GONE);
                            absentText.setVisibility(View.GONE);
                            recordList = attendanceDb.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""));
                            for (AttendanceRecord at1 : recordList) {
                                nameView.setVisibility(View.VISIBLE);
                                nameView.setText("Last Marked " + at1.date + "\n" + at1.inTime);
                            }

                        } else {
                            if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                onDutyText.setVisibility(sessionPrefs.isDbtn() ? View.GONE : View.VISIBLE);
                            }
                            nameAttendance.setText("A");
                            nameView.setVisibility(View.GONE);
                            profileText.setText(sessionPrefs.getUserData().name);
                            Log.e("VenueStudents_pro", "bind:TotalIn " + outRecords.size() + "/" + filteredStudents.size());

                        }
                    }
                } else if (userRecord.isStatusOne()) {
                    // Mirrors the status-three branch, except that the on-duty link is always
                    // hidden.
                    Log.e("VenueStudents_pro", "bind: workplace");
                    onDutyText.setVisibility(View.GONE);

                    if (localDb.hasAttendance(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""))) {
                        onDutyText.setVisibility(View.GONE);
                        profileText.setText(sessionPrefs.getUserData().name);

                        ArrayList<AttendanceRecord> records = attendanceDb.getAttendanceForDate(classId, student.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                        //get prsent,absent,on duty from attendance
                        String ATTENDANCE = "";
                        if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                            for (AttendanceRecord a : records) {
                                ATTENDANCE = a.status;
                                if (ATTENDANCE.equals("O")) {
                                    nameView.setVisibility(View.VISIBLE);
                                    nameView.setText(a.remarks);
                                    nameAttendance.setText(a.status);
                                } else {
                                    nameAttendance.setText(a.status);
                                    if (!a.status.equals("A")) {

                                        nameView.setVisibility(View.GONE);
                                        nameView.setText("Time:" + a.inTime);
                                    } else {
                                        nameView.setVisibility(View.GONE);
                                    }
                                    nameAttendance.setText(a.status);
                                }
                            }
                        } else {
                            for (AttendanceRecord a : records) {
                                ATTENDANCE = a.status;
                                if (ATTENDANCE.equals("O")) {
                                    nameView.setVisibility(View.VISIBLE);
                                    nameView.setText(a.remarks);
                                    nameAttendance.setText(a.status);
                                } else {
                                    nameAttendance.setText(a.status);
                                    if (!a.status.equals("A")) {

                                        nameView.setVisibility(View.GONE);
                                        nameView.setText("Time:" + a.inTime);
                                    } else {
                                        nameView.setVisibility(View.GONE);
                                        nameAttendance.setText(a.status);
                                    }
                                }
                            }
                        }

                        if (ATTENDANCE.equals("P")) {
                            ArrayList<AttendanceRecord> recordList = new ArrayList<>();
                            if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                nameView.setVisibility(View.VISIBLE);
                                nameAttendance.setVisibility(View.GONE);
                                totalText.setVisibility(View.GONE);
                                presentText.setVisibility(View.GONE);
                                otherText.setVisibility(View.GONE);
                                absentText.setVisibility(View.GONE);
                                recordList = attendanceDb.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""));
                                for (AttendanceRecord at1 : recordList) {
                                    nameView.setVisibility(View.VISIBLE);
                                    nameView.setText("Last Marked " + at1.date + "\n" + at1.inTime);
                                }
                            } else {
                                recordList = attendanceDb.getAttendanceByUser(student.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                                for (AttendanceRecord at1 : recordList) {
                                    if (at1.sessionStatus.equals("P")) {
                                        nameView.setVisibility(View.VISIBLE);
                                        nameView.setText(DateTimeUtils.formatTime12Hour(at1.inTime));
                                        if (!at1.inTime.equals(at1.outTime))
                                            nameView.setText(DateTimeUtils.formatTime12Hour(at1.inTime) + "-" + DateTimeUtils.formatTime12Hour(at1.outTime));
                                    }
                                }
                            }


                        }


                    } else {
                        if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                            profileText.setText(sessionPrefs.getUserData().name);
                            Log.e("VenueStudents_pro", "bind:TotalOutAttendance " + outRecords.size() + "/" + filteredStudents.size());
                            ArrayList<AttendanceRecord> recordList = new ArrayList<>();
                            nameAttendance.setVisibility(View.GONE);
                            totalText.setVisibility(View.GONE);
                            presentText.setVisibility(View.GONE);
                            otherText.setVisibility(View.GONE);
                            absentText.setVisibility(View.GONE);
                            recordList = attendanceDb.getLatestAttendance(student.userId, classId, prefs.getString("repeat", ""));
                            for (AttendanceRecord at1 : recordList) {
                                nameView.setVisibility(View.VISIBLE);
                                nameView.setText("Last Marked " + at1.date + "\n" + at1.inTime);
                            }

                        } else {
                            if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                onDutyText.setVisibility(View.GONE);
                            }
                            nameAttendance.setText("A");
                            nameView.setVisibility(View.GONE);
                            profileText.setText(sessionPrefs.getUserData().name);
                            Log.e("VenueStudents_pro", "bind:TotalIn " + outRecords.size() + "/" + filteredStudents.size());

                        }
                    }
                }


                // The photo file is the user selfie directory + user id + ".jpg"; Picasso shows
                // profile_pic while loading.
                String path = SelfieStorage.getUserSelfiesDir(context) + student.userId + ".jpg";
                Log.e("MyPath", path);
                RequestCreator p = Picasso.get().load(new File(path));
                p.placeholder(com.obvaza.adminv2.R.drawable.profile_pic);
                p.into(studentPhoto);

                studentName.setText(student.name);

                rollNumber.setText(student.rollNumber);

                // Default platform icon; the type checks at the end of bind replace it for types
                // two and three.
                whoImage.setImageDrawable(ContextCompat.getDrawable(context, com.obvaza.adminv2.R.drawable.web));
//                Leave Layout Show Up and onClick
                onDutyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the leave picker for this row's student.
                        showLeaveDialog(student);
                    }
                });

                // Decides whether a tap opens the mark dialog. A getDate() of "mark" is changed to
                // "mark1" and opens the dialog once with no other check. Otherwise automatic time
                // must be on, repeat "4" needs date1 equal to today, and the remaining paths check
                // the class window from classstart to classend plus 10 × 60 × 1000 = 600000 ms.
                // Outside the window the user is sent to Splash, except where the flags below
                // allow a late mark.
                clickHereText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.log("repeat", prefs.getString("repeat", ""));
                        Bundle b = new Bundle();
                        b.putString("college_id", sessionPrefs.getUserData().id);
                        b.putString("user_id", sessionPrefs.getUserData().email);
                        b.putString("user_type", sessionPrefs.getUserData().status);
                        analytics.logEvent("VenueStudents_pro_Info", b);
                        if (appPrefs.getDate().equals("mark")) {
                            appPrefs.setDate("mark1");
                            showMarkAttendanceDialog(student);
                            return;
                        } else {
                            if (!isAutoTimeEnabled()) {
                                return;
                            }
                            if (prefs.getString("repeat", "").equals("4")) {
                                // Repeat "4" is allowed only on the day stored in date1; on any
                                // other day the tap opens Splash with "This has ended ".
                                if (prefs.getString("date1", "").equals(DateTimeUtils.currentDate()) && prefs.getString("repeat", "").equals("4")) {
                                    showMarkAttendanceDialog(student);
                                    return;

                                } else {

                                    Intent i = new Intent(getApplicationContext(), Splash.class);
                                    startActivity(i);
                                    ToastCompat.makeText(getApplicationContext(), "This has ended ", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            if (userRecord.isStatusThree()) {
                                try {

                                    // When the row's time text is "0:0", status-three users get no
                                    // ten-minute grace after classend.
                                    if (nameView.getText().toString().equals("0:0")) {
                                        if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", ""))) {
                                            Intent i = new Intent(getApplicationContext(), Splash.class);
                                            startActivity(i);
                                            ToastCompat.makeText(getApplicationContext(), "Class has ended 1", Toast.LENGTH_SHORT).show();
                                            return;
                                        } else {
                                            showMarkAttendanceDialog(student);
                                        }
                                    } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {
                                        // Outside the window with grace, getDayNightFlag() "6"
                                        // still opens the dialog. Example: with classend 10:00, a
                                        // tap at 10:05 falls inside the grace and opens it, while
                                        // a tap at 10:11 opens it only when the flag is "6".
                                        if (!appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
                                            ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                            Intent i = new Intent(getApplicationContext(), Splash.class);
                                            startActivity(i);
                                            return;
                                        }
                                        showMarkAttendanceDialog(student);
                                    } else {
                                        showMarkAttendanceDialog(student);
                                        return;
                                    }
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    ex.printStackTrace();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (userRecord.isStatusOne()) {
                                try {
                                    // For status-one users the "0:0" case also gets the ten-minute
                                    // grace.
                                    if (nameView.getText().toString().equals("0:0")) {
                                        if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {
                                            Intent i = new Intent(getApplicationContext(), Splash.class);
                                            startActivity(i);
                                            ToastCompat.makeText(getApplicationContext(), "Class has ended 1", Toast.LENGTH_SHORT).show();
                                            return;
                                        } else {
                                            showMarkAttendanceDialog(student);
                                        }
                                    } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {
                                        // Here the value that still allows a late mark is "5", not
                                        // "6".
                                        if (!appPrefs.getDayNightFlag().equalsIgnoreCase("5")) {
                                            ToastCompat.makeText(getApplicationContext(), "This has ended ", Toast.LENGTH_SHORT).show();
                                            Intent i = new Intent(getApplicationContext(), Splash.class);
                                            startActivity(i);
                                            return;
                                        }
                                        showMarkAttendanceDialog(student);
                                    } else {
                                        showMarkAttendanceDialog(student);
                                        return;
                                    }
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    ex.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // For other users the same window decides whether or not the label
                                // is "A"; the two branches differ only in the log line and the
                                // order of toast and Splash.
                                final boolean isAbsent = nameAttendance.getText().equals("A");

                                if (isAbsent) {
                                    if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {
                                        Intent i = new Intent(getApplicationContext(), Splash.class);
                                        startActivity(i);
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                    } else {
                                        showMarkAttendanceDialog(student);
                                    }
                                } else {
                                    if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(getApplicationContext(), Splash.class);
                                        startActivity(i);
                                    } else {
                                        showMarkAttendanceDialog(student);
                                        AppLog.log("VenueStudents_pro", "Attendance marked already");
                                        return;
                                    }
                                }


                            }
                        }
                    }
                });

                // Platform icon of the student
                if (student.isTypeOne()) {
                    // Type one shows web, type two android and type three ios; any other type
                    // keeps the default set above.
                    whoImage.setImageDrawable(ContextCompat.getDrawable(context, com.obvaza.adminv2.R.drawable.web));
                } else if (student.isTypeTwo()) {
                    whoImage.setImageDrawable(ContextCompat.getDrawable(context, com.obvaza.adminv2.R.drawable.android));
                } else if (student.isTypeThree()) {
                    whoImage.setImageDrawable(ContextCompat.getDrawable(context, com.obvaza.adminv2.R.drawable.ios));
                }
            }
        }


    }

    /**
     * Reads Settings.Global "auto_time" and "auto_time_zone". When both are 1 it returns true;
     * anything else shows an alert that opens the date settings and returns false. If either
     * setting is missing, the exception is caught and the previous result is returned.
     */
    public boolean isAutoTimeEnabled() {
        try {
            int autoTime = Settings.Global.getInt(getContentResolver(), "auto_time");
            int autoTimeZone = Settings.Global.getInt(getContentResolver(), "auto_time_zone");
            if (autoTime == 1 && autoTimeZone == 1) {
                autoTimeEnabled = true;
            } else {
                DateTimeUtils.showAlertThenStart(context,
                        "Please make sure your phone's date, time and timezone are set to automatic.",
                        new Intent("android.settings.DATE_SETTINGS"));
                autoTimeEnabled = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoTimeEnabled;
    }

    /**
     * Confirmation dialog shown before the mark screen. setCancelable(false) means back presses
     * and outside taps do not close it; only its two buttons do.
     */
    private void showMarkAttendanceDialog(final ReportResponse.ReportEntry student) {
        dialogBuilder = new AlertDialog.Builder(this);
        View i = getLayoutInflater().inflate(com.obvaza.adminv2.R.layout.activity_before_markattendance, null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(i);
        TextView nameView = i.findViewById(com.obvaza.adminv2.R.id.name);
        ImageView iconView = i.findViewById(com.obvaza.adminv2.R.id.icon);
        TextView title = i.findViewById(com.obvaza.adminv2.R.id.sucess);
        title.setVisibility(View.VISIBLE);
        title.setText("Mark Attendance");
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(getResources().getDrawable(com.obvaza.adminv2.R.drawable.profile_pic));
        nameView.setVisibility(View.VISIBLE);

        nameView.setText("Hi " + student.name);
        nameView.setTextColor(getResources().getColor(com.obvaza.adminv2.R.color.success));
        submitButton = i.findViewById(com.obvaza.adminv2.R.id.dbtn_submit);
        cancelButton = i.findViewById(com.obvaza.adminv2.R.id.dbtn_cancel);

        submitButton.setBackgroundColor(getResources().getColor(com.obvaza.adminv2.R.color.colorPrimary));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                Firebase Analytics
                Bundle b = new Bundle();
                b.putString("college_id", sessionPrefs.getUserData().id);
                b.putString("user_id", sessionPrefs.getUserData().email);
                b.putString("user_type", sessionPrefs.getUserData().status);
                analytics.logEvent("VenueStudents_pro_Info", b);

                dialog.dismiss();
                // Opening the mark screen stops the five-minute upload task; onResume starts it
                // again.
                handler.removeCallbacks(periodicTask);
                // Request code 13 matches onActivityResult. "z" carries the student entry, and the
                // other extras copy the class values from prefs at tap time.
                startActivityForResult(new Intent(context, MarkAttendance_Fixed.class).
                        putExtra("z", student).putExtra("classid", prefs.getString("classid", "")).
                        putExtra("end", prefs.getString("classend", "")).
                        putExtra("start", prefs.getString("classstart", "")).
                        putExtra("repeat", prefs.getString("repeat", ""))
                        .putExtra("timespen", prefs.getString("timespen", ""))
                        .putExtra("classname", prefs.getString("classname", "")), 13);
            }
        });

        // Cancel only closes the dialog; the periodic task keeps running.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // dialog is assigned before show, so the button handlers find it set when they run.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    //method used to show error views
    private void showError(String message) {
        // Error state: the list is hidden and the message and retry are shown. Messages starting
        // with "Unable to resolve host" read "No internet connection", those starting with
        // "Forbidden" read "Please Try again", and others appear as given.
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        if (message.startsWith("Unable to resolve host")) {
            errorText.setText("No internet connection");
            Log.e("VenueStudents_pro", "error: 1 Fsadfas");
        } else if (message.startsWith("Forbidden")) {
            errorText.setText("Please Try again");
        } else {
            errorText.setText(message);
        }
        retryButton.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.VISIBLE);
        // Each call replaces the retry listener. A retry logs the analytics event and fetches the
        // roster from the server again with the current prefs.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("college_id", sessionPrefs.getUserData().id);
                b.putString("user_id", sessionPrefs.getUserData().email);
                b.putString("user_type", sessionPrefs.getUserData().status);
                analytics.logEvent("VenueStudents_pro_Info", b);
                recyclerView.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                retryLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                fetchStudents(
                        prefs.getString("classname", ""),
                        prefs.getString("classstart1", ""),
                        prefs.getString("classid", ""),
                        prefs.getString("repeat", "")
                );
            }
        });
    }


    /**
     * Multipart POST to getText() + "UserAttendance/Index", with the file as the "image" part
     * (image/jpeg) and the JSON params string as "anykey". The progress callback does nothing.
     */
    private void uploadImage(String localPath, final String parms) {

        Log.e("VenueStudents_pro", "uploadLocal: " + appPrefs.getText() + " " + localPath + " " + parms);
        final File file = new File(localPath);
        LoadBuilder<Builders.Any.B> builder = Ion.with(this);
        builder.load("POST", appPrefs.getText() + "UserAttendance/Index");
        Builders.Any.B progressRequest = (Builders.Any.B) builder;
        progressRequest.uploadProgressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long read, long total) {
            }
        });
        MultipartBodyBuilder multipartRequest = progressRequest;
        multipartRequest.setMultipartFile("image", "image/jpeg", file);
        multipartRequest.setMultipartParameter("anykey", parms);
        ((Builders.Any.M) multipartRequest).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                String res1;
                // Any non-null result counts as sent and deletes the local file; a null result, as
                // on a network failure, keeps the file for the next periodic run.
                if (result != null) {

                    file.delete();
                    res1 = "onCompleted:images " + result;
                } else {
                    res1 = "onCompleted: uploadfailed";
                }
                Log.e("VenueStudents_pro", res1);

            }
        });
    }

    /**
     * Shows loading, then asks the server for the roster. The request date is the first
     * space-separated token of the last timestamp stored for classid and repeat, or of classstart
     * when none is stored, e.g. a stored "X Y" sends "X".
     */
    private void fetchStudents(final String classname, final String classstart, final String classid, final String repeat) {
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        String storedTimeStamp = localDb.getLastTimestamp(classid, repeat);
        if (storedTimeStamp == null || storedTimeStamp.equals("")) {
            storedTimeStamp = classstart;
        }
        String splitDateTime[] = storedTimeStamp.split(" ");

        final String[] params = Arcade.roster(
                classid,
                userSession.id, splitDateTime[0], appPrefs.getDbName()

        );

        AppLog.log("VenueStudents_pro", "fetch: " + Arrays.toString(params));

//        When an admin fetch Class.. on which student may present
        LoadBuilder<Builders.Any.B> builder = Ion.with(this);
        builder.load(appPrefs.getText() + "api/web");
        Builders.Any.B request = (Builders.Any.B) builder;
        // 60-second timeout. The headers carry the JSON content type, the session key and the
        // database name.
        request.setTimeout(60000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("API_KEY", sessionPrefs.getSessionKey());
        request.setHeader("Database", appPrefs.getDbName());
        // The body sent is element 1 of the array returned by Arcade.roster, not the whole array.
        request.setStringBody(params[1]);
        request.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                AppLog.log("VenueStudents_pro", "onSuccess: " + result + params[1]);
                // A result is parsed with Gson. A total of 1 replaces students with the reports,
                // and any other total keeps the current list; both cases go to refreshStudents and
                // return. A null result, or an exception from parsing or from refreshStudents,
                // falls through to refreshHeader, which loads from the local database.
                if (result != null) {


                    try {
                        ReportResponse record = new Gson().fromJson(result, ReportResponse.class);
                        if (record.total == 1) {
                            students = record.reports;
                            refreshStudents(classid, classname, classstart, repeat);
                        } else {
                            refreshStudents(classid, classname, classstart, repeat);

                        }

                        return;

                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
                refreshHeader();
            }
        });
    }

    /**
     * Inserts the beacon result as a new Room row, then, when online, posts every row whose upload
     * flag is "0", including the one just inserted. The Room calls run on the AsyncTask background
     * thread; the postAttendance calls made there only start Ion requests.
     */
    private void saveAndUploadAll(String beaconid, String venueName, String venueId, String date, String time, String upload) {
        class SaveAndUploadAll extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                BeaconRecord model = new BeaconRecord();
                model.setAdminId(appPrefs.getOwnerId());
                model.setBeaconId(beaconid);
                model.setVenueName(venueName);
                model.setVenueId(venueId);
                model.setDate(date);
                model.setTime(time);
                model.setUpload(upload);
                // Save Attendance to RoomDb
                AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao().insert(model);
                // Pending rows are found by their upload flag "0"; rows marked "1" by
                // saveAttendanceRecord are not sent again.
                List<BeaconRecord> pending = AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase()
                        .getBeaconDao().findByUpload("0");
                // Uplaod all Remaining attendance
                if (pending.size() > 0 && NetworkChecker.hasInternetConnection(getApplicationContext())) {
                    for (int i = 0; i < pending.size(); i++) {
                        postAttendance(pending.get(i).getId(), pending.get(i).getBeaconId(), "", "",
                                pending.get(i).getDate(), pending.get(i).getTime());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }

        SaveAndUploadAll su = new SaveAndUploadAll();
        su.execute();

    }

    /**
     * Builds a body holding service_type, the database name and a one-element array of owner id,
     * getInstId(), beacon id, date and time, and posts it with a 30-second timeout.
     */
    private void postAttendance(int id, String beaconid, String venueName, String venueId, String date, String time) {
        JSONObject params = null;
        try {
            params = new JSONObject();
            JSONObject paraObject = new JSONObject();
            JSONArray paraArray = new JSONArray();
            paraObject.put("AdicM", appPrefs.getOwnerId());
            paraObject.put("OXphdg", appPrefs.getInstId());
            paraObject.put("bECOVD", beaconid);
            paraObject.put("TsjKH", date);
            paraObject.put("kRxPsr", time);
            paraArray.put(paraObject);
            params.put("service_type", "Rgujh");
            params.put("dbnf", appPrefs.getDbName());
            params.put("asSDT", paraArray);
            Log.e("Parameter", params.toString());


        } catch (Exception e) {
            e.printStackTrace();
        }
        LoadBuilder<Builders.Any.B> builder = Ion.with(this);
        builder.load("POST", appPrefs.getText() + "api/web");
        Builders.Any.B request = (Builders.Any.B) builder;
        request.setTimeout(30000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("API_KEY", sessionPrefs.getSessionKey());
        request.setHeader("Database", appPrefs.getDbName());
        request.setStringBody(params.toString());
        request.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    try {
                        Log.e("Response", result);
                        JSONObject parent = new JSONObject(result);
                        String resp = parent.getString("KsaxZm");
                        Log.e("Resp", resp);
                        // Only a "KsaxZm" value of "1" marks the row uploaded. Any other answer, a
                        // null result or a parse error leaves the row at "0" for the next
                        // saveAndUploadAll.
                        if (resp.equals("1")) {
                            saveAttendanceRecord(id, beaconid, venueName, venueId, date, time, "1");

                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        });

    }

    /**
     * Writes the row back through the DAO's update on a background thread, with the id it was read
     * with and the given upload flag.
     */
    private void saveAttendanceRecord(int id, String beaconid, String venueName, String venueId, String date, String time, String upload) {
        class SaveAttendanceRecord extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                BeaconRecord model = new BeaconRecord();
                model.setId(id);
                model.setAdminId(appPrefs.getOwnerId());
                model.setBeaconId(beaconid);
                model.setVenueName(venueName);
                model.setVenueId(venueId);
                model.setDate(date);
                model.setTime(time);
                model.setUpload(upload);
                // Save Attendance to RoomDb
                AppDatabaseHolder.getInstance(getApplicationContext()).getDatabase().getBeaconDao().update(model);
                Log.e("Updated", "Updated");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }

        SaveAttendanceRecord su = new SaveAttendanceRecord();
        su.execute();

    }

    /**
     * Sends one attendance body. Offline, nothing is sent and the record stays pending for the
     * next periodic run.
     */
    private void uploadRecord(final String parms, final String scheduleId, final String recordId) {
        final DatabaseManager db = new DatabaseManager(this);
        if (NetworkChecker.hasInternetConnection(this)) {
            Log.e("VenueStudents_pro", "mmm: " + parms);

            LoadBuilder<Builders.Any.B> builder = Ion.with(this);
            builder.load(appPrefs.getText() + "api/web");
            Builders.Any.B request = (Builders.Any.B) builder;
            request.setTimeout(60000);
            request.setHeader("Content-Type", "application/json");
            request.setHeader("API_KEY", sessionPrefs.getSessionKey());
            request.setHeader("Database", appPrefs.getDbName());
            request.setStringBody(parms);
            request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    Log.e("kkkkkkkkkkk uploasd ", ":- " + result + e + "\n" + parms + "\n" + recordId);
                    // A record counts as accepted only when there is no exception and "KsaxZm"
                    // equals "1".
                    if (result != null) {
                        if (e == null) {
                            try {
                                if (result.has("KsaxZm")) {
                                    if (result.get("KsaxZm").getAsString().equals("1")) {
                                        Log.e("VenueStudents_pro", "onCompleted: " + parms);

                                        JSONObject obj = new JSONObject(parms.toString());
                                        JSONArray paraArray = obj.getJSONArray("AyNvTV");
                                        Log.e("VenueStudents_pro", "loadatta: JSON ARRAY " + parms.toString());
                                        // The head is removed whichever record was sent, since
                                        // this list only feeds the menu count.
                                        if (!unuploadedRecords.isEmpty()) {
                                            unuploadedRecords.remove(0);
                                        }
                                        // markUploadedById is called with the same recordId once per
                                        // element of the sent array. Each success starts the next
                                        // pending upload, so a body holding one record triggers
                                        // exactly one follow-up.
                                        for (int a = 0; a < paraArray.length(); a++) {
                                            JSONObject countItem = paraArray.getJSONObject(a);
                                            if (db.markUploadedById(recordId)) {
                                                uploadPendingRecords();
                                                updateUploadMenu();
                                            } else {
                                                Log.e("VenueStudents_pro", "problem occure");
                                            }
                                        }


                                    }
                                }
                            } catch (Exception ex) {
                                // Nothing is marked after a failure here, so the chain stops until
                                // the next periodic run.
                                uploadErrorState = 1;
                                ex.printStackTrace();
                                AppLog.log("Upload", "Exception " + ex.getMessage());
                            }
                        }
                    }
                }

            });

        }
    }

    /**
     * Reads the pending records and sends only the first; the loop below runs once, for index 0.
     */
    private void uploadPendingRecords() {
        ArrayList<AttendanceRecord> attendanceRecords = new ArrayList<>();
        attendanceRecords = localDb.getAttendanceNotUploaded("0");
        Log.e("VenueStudents_pro", "List " + attendanceRecords.toString());

        if (attendanceRecords.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            JSONObject paraObject = new JSONObject();
            JSONArray paraArray = new JSONArray();
            String[] finalParams = {};
            String scheduleId = "";
            String recordId = "";
            for (int i = 0; i <= 0; i++) {
                AppLog.log("VenueStudents_pro", "doInBackground Model: " + attendanceRecords.toString());

                // The key input joins date, in-time (through zeroToDefaultTime), status and user
                // id with no separator, e.g. "D", "T", "P" and "7" give "DTP7". The decorated and
                // hashed result becomes attendanceKey.
                String raw = DateTimeUtils.nullToEmpty(attendanceRecords.get(0).date) + DateTimeUtils.zeroToDefaultTime(attendanceRecords.get(0).inTime) + attendanceRecords.get(0).status + DateTimeUtils.nullToEmpty(attendanceRecords.get(0).userId);
                String encrypted = DateTimeUtils.decorateValue(raw);
                String hash = DateTimeUtils.sha256Hex(encrypted);
                attendanceKey = hash;
                Log.e("VenueStudents_pro", "loadatta:StudentsName " + localDb.getStudentName(attendanceRecords.get(0).userId) + " " + localDb.getClassName(attendanceRecords.get(0).classId + " " + localDb.getUcode(attendanceRecords.get(0).userId)));

                finalParams = Arcade.attendanceRecord(
                        DateTimeUtils.nullToEmpty(attendanceRecords.get(0).userId),
                        DateTimeUtils.nullToEmpty(attendanceRecords.get(0).classId),
                        DateTimeUtils.nullToEmpty(appPrefs.getInstId()),
                        DateTimeUtils.nullToEmpty(attendanceRecords.get(0).date),
                        DateTimeUtils.zeroToDefaultTime(attendanceRecords.get(0).inTime),
                        DateTimeUtils.nullToEmpty(attendanceRecords.get(0).outTime),
                        attendanceRecords.get(0).latitude,
                        attendanceRecords.get(0).longitude,
                        attendanceRecords.get(0).address,
                        attendanceRecords.get(0).deviceId,
                        attendanceRecords.get(0).remarks,
                        attendanceRecords.get(0).attendanceType,
                        attendanceRecords.get(0).status,
                        attendanceRecords.get(0).sessionStatus,
                        attendanceRecords.get(0).imageName,
                        attendanceRecords.get(0).matchScore,
                        attendanceRecords.get(0).markedBy,
                        attendanceRecords.get(0).timeSpent,
                        attendanceRecords.get(0).scheduleId,
                        localDb.getClassName(attendanceRecords.get(0).classId),
                        localDb.getStudentName(attendanceRecords.get(0).userId),
                        localDb.getUcode(attendanceRecords.get(0).userId),
                        attendanceKey

                );
                // Kept for uploadRecord; recordId is the id that markUploadedById receives after
                // an accepted upload.
                scheduleId = attendanceRecords.get(0).scheduleId;
                recordId = attendanceRecords.get(0).id;
            }


            try {

                // Only the element at index 1 of the array returned by Arcade.attendanceRecord is used as the
                // record body. It is parsed as a JSON object and wrapped in a one-element array.
                AppLog.log("VenueStudents_pro", "Body1 : " + finalParams[1]);
                try {
                    // If element 1 is not valid JSON, the array stays empty and an empty batch is
                    // still sent. An accepted reply then marks nothing, because the marking loop
                    // walks the sent array.
                    paraArray.put(new JSONObject(finalParams[1]));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The batch is sent under the keys dbnf, service_type and AyNvTV.
                jsonObject.put("dbnf", appPrefs.getDbName());
                jsonObject.put("service_type", "V2HsAtNd");
                jsonObject.put("AyNvTV", paraArray);
                Log.e("VenueStudents_pro", "loadatta: JSON ARRAY " + jsonObject.toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // scheduleId and recordId stay empty strings when the list is empty, but this line is
            // reached only when at least one record exists.
            uploadRecord(jsonObject.toString(), scheduleId, recordId);

        }
    }

    /**
     * Called from fetchStudents. A non-empty server list is saved with addStudents and read back,
     * so the rows come from the local store; an empty one falls back to a local reload on a worker
     * thread.
     */
    private void refreshStudents(final String classid, final String classname, final String classstart, final String repeat) {

        final DatabaseManager db = new DatabaseManager(this);
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);

        if (students.size() > 0) {
            //we have data

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Storing and reloading run on the UI thread inside runOnUiThread; addStudents
                    // stores the list under classid and repeat.
                    db.addStudents(classid, students, repeat);
                    students = db.getStudentsByClass(classid, repeat);

                    errorText.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    studentAdapter = new StudentAdapter(students);
                    recyclerView.setAdapter(studentAdapter);

                }
            });

        } else {
            progressBar.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);


            // The fallback reload queries by the classId field rather than the classid argument.
            new Thread(() -> {
                outRecords = attendanceDb.getAttendanceForClass(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                students = db.getStudentsByClass(classId, repeat);
                runOnUiThread(() -> {
                    if (students.size() > 0) {
                        progressBar.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        studentAdapter = new StudentAdapter(students);
                        recyclerView.setAdapter(studentAdapter);
                    } else {
                        // With no local rows either, the error view with retry is shown.
                        showError("No Users are enrolled...");
                    }
                });
            }).start();

        }

    }


    /**
     * Fallback after a failed fetch: a local load plus the header. Only repeat "3" adds a title
     * suffix here, so a second shift shows the bare class name.
     */
    private void refreshHeader() {

        loadLocalStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));

        setTitle(prefs.getString("repeat", "").equals("3") ? prefs.getString("classname", "") + " (Extra Shift)" : prefs.getString("classname", ""));

        ((TextView) findViewById(com.obvaza.adminv2.R.id.time)).setText("Time: " + DateTimeUtils.formatTime12Hour(prefs.getString("classstart", ""))
                + " -" + DateTimeUtils.formatTime12Hour(prefs.getString("classend", "")));
        profileText.setText(sessionPrefs.getUserData().name);
    }

    private void updateUploadMenu() {
        // Rebinds all rows so the unuploaded badges refresh, then shows the upload item titled
        // with the pending count, e.g. 2 gives "Un-Uploaded (2)", or hides it when none are
        // pending.
        new Thread(() ->
                runOnUiThread(() -> {
//                    The one Which Notify Changes
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }

                    if (unuploadedRecords.size() > 0) {
                        uploadMenuItem.setVisible(true);
                        uploadMenuItem.setTitle("Un-Uploaded (" + unuploadedRecords.size() + ")");
                    } else {
                        uploadMenuItem.setVisible(false);
                    }

                })).start();
    }


    /**
     * Assigned in onCreateOptionsMenu; updateUploadMenu reads it.
     */
    MenuItem uploadMenuItem;
    Context context;
    AppPreferences sessionPrefs;

    /**
     * Current roster. Loaders replace it from worker threads, fetchStudents replaces it from the
     * server reply, and each new adapter wraps it.
     */
    private ArrayList<ReportResponse.ReportEntry> students;
    /**
     * Today's attendance for the class; bind only logs its size.
     */
    ArrayList<AttendanceRecord> outRecords = new ArrayList<>();
    /**
     * Closed in onDestroy.
     */
    private DatabaseManager localDb;

    FirebaseAnalytics analytics;
    //Now displays the students who are in class or failed marking
    private RecyclerView recyclerView;

    //error views and loading
    private LinearLayout loadingLayout;
    private LinearLayout retryLayout;

    private ProgressBar progressBar;
    private TextView errorText;

    /**
     * Search view with black text, the search icon hidden and a system close icon; every change of
     * text filters the list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.obvaza.adminv2.R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(com.obvaza.adminv2.R.id.search).getActionView();

        searchView.setIconifiedByDefault(true);
        EditText txtSearch = ((EditText) searchView.findViewById(com.obvaza.adminv2.R.id.search_src_text));
        txtSearch.setHintTextColor(Color.BLACK);
        txtSearch.setTextColor(Color.BLACK);

        ImageView searchIcon = (ImageView) searchView.findViewById(com.obvaza.adminv2.R.id.search_mag_icon);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));//Hide Search Icon
        searchIcon.setVisibility(View.GONE);

        /*Set Custom Close Icon for closing search view*/
        AppCompatImageView searchCloseIcon = searchView.findViewById(com.obvaza.adminv2.R.id.search_close_btn);
        searchCloseIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        searchView.requestFocus();
        searchView.setFocusable(true);
        searchView.performClick();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String searchText) {
                Log.e("VenueStudents_pro", "onQueryTextChange: " + searchText);

                filterStudents(searchText);
                // Returning false leaves the default SearchView handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("VenueStudents_pro", "onQueryTextSubmit: " + query);
                return false;
            }


        });

        // Starts hidden; updateUploadMenu shows it when records are pending.
        uploadMenuItem = menu.findItem(com.obvaza.adminv2.R.id.refresh_new);
        uploadMenuItem.setVisible(false);


        updateUploadMenu();
        return true;


    }

    //option menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Upload and refresh_new both open Upload_Attandance. Unmatched ids return true without
        // calling super, so nothing else handles them.
        int id = item.getItemId();
        if (id == com.obvaza.adminv2.R.id.menu_setting) {
            intent = new Intent(context, SettingsPage.class);
        } else if (id == com.obvaza.adminv2.R.id.Upload) {
            intent = new Intent(context, Upload_Attandance.class);
        } else if (id == com.obvaza.adminv2.R.id.refresh_new) {
            intent = new Intent(context, Upload_Attandance.class);
        } else if (id == com.obvaza.adminv2.R.id.menu_help) {
            intent = new Intent(context, Help.class);

        } else if (id == com.obvaza.adminv2.R.id.reload_data) {
            intent = new Intent(context, RefreshList.class)
                    .putExtra("class", classInfo);

        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 13 only logs the "z" extra; the list refresh comes from onResume, which runs
        // when the mark screen closes.
        if (requestCode == 13 && data != null) {
            AppLog.log("VenueStudents_pro", "onActivityResult: " + data.getStringExtra("z"));
        }
    }

    @Override
    protected void onDestroy() {
        // localDb is closed here. attendanceDb and the per-call DatabaseManager instances are not
        // closed in this class. The upload task, the delayed beacon scan, its timer and the beacon
        // service end with the screen.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        beaconTimer.cancel();
        if (proximityManager != null) {
            proximityManager.disconnect();
        }

        if (localDb != null) {
            localDb.close();
        }

        finish();
    }


    @Override
    public void onBackPressed() {

        // Back works only outside the class window, that is before classstart or more than ten
        // minutes after classend, and it then also opens Splash; inside the window it is ignored.
        // With classend 10:00, back is ignored at 10:05 and leaves at 10:11.
        if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) || System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {
            super.onBackPressed();
            startActivity(new Intent(getApplicationContext(), Splash.class));
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // The five-minute upload task runs again once the screen is back from a mark screen.
        handler.removeCallbacks(periodicTask);
        handler.post(periodicTask);
        // Reload rules: repeat "4" reloads only when date1 is today; a getDate() of "mark"
        // reloads; otherwise date1 must be today with classstart < now < classend + 10 minutes.
        // Failing those, getDayNightFlag() "6" checks finishTime, and anything else says the class
        // finished and opens Splash without finishing this screen. Online reloads use loadStudents
        // and offline ones loadLocalStudents, and both read the local database. On first start
        // this follows onCreate's own load, so the list can load twice.
        if (prefs.getString("repeat", "").equals("4")) {

            if (prefs.getString("date1", "").equals(DateTimeUtils.currentDate())) {
                if (NetworkChecker.hasInternetConnection(this)) {//if app get an internet connection
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }

                    loadStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));
                } else {
                    //app is offline so fetch from sqlite data if exists
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }

                    loadLocalStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));
                }
            } else {
                ToastCompat.makeText(getApplicationContext(), "Your class has been finished ", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getApplicationContext(), Splash.class);
                startActivity(i);
            }

        } else if (appPrefs.getDate().equals("mark")) {
            if (NetworkChecker.hasInternetConnection(this)) {//if app get an internet connection
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }

                loadStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));
            } else {
                //app is offline so fetch from sqlite data if exists
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }

                loadLocalStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));
            }

        } else if (prefs.getString("date1", "").equals(DateTimeUtils.currentDate())
                && System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", "")) && System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + (10 * 60 * 1000)) {

            if (NetworkChecker.hasInternetConnection(this)) {//if app get an internet connection
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }

                loadStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));
            } else {
                //app is offline so fetch from sqlite data if exists
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }
                loadLocalStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));
            }

        } else if (appPrefs.getDayNightFlag().equalsIgnoreCase("6")) {
            if (System.currentTimeMillis() > finishTime) {
                Log.e("VenueStudents_pro", "onResume: " + System.currentTimeMillis() + " " + finishTime);
                ToastCompat.makeText(getApplicationContext(), "Your class has been finished1 ", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getApplicationContext(), Splash.class);
                startActivity(i);
            }
        } else {
            ToastCompat.makeText(getApplicationContext(), "Your class has been finished ", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(), Splash.class);
            startActivity(i);
        }
    }

    Button letterButton;
    private int[] letterButtonIds;
    /**
     * Maps each letter to its first index in the roster order the adapters saw; StudentAdapter
     * constructors fill it.
     */
    HashMap<String, Integer> letterPositions;

    /**
     * Wires the 26 buttons A to Z. A letter with a recorded position shows the badge, reloads the
     * list and scrolls to the first student with that letter; any other letter shows "No name to
     * this alphabet".
     */
    private void setupLetterButtons() {
        letterButtonIds = new int[]{com.obvaza.adminv2.R.id.btnA, com.obvaza.adminv2.R.id.btnB, com.obvaza.adminv2.R.id.btnC, com.obvaza.adminv2.R.id.btnD, com.obvaza.adminv2.R.id.btnE, com.obvaza.adminv2.R.id.btnF, com.obvaza.adminv2.R.id.btnG, com.obvaza.adminv2.R.id.btnH, com.obvaza.adminv2.R.id.btnI, com.obvaza.adminv2.R.id.btnJ, com.obvaza.adminv2.R.id.btnK, com.obvaza.adminv2.R.id.btnL, com.obvaza.adminv2.R.id.btnM, com.obvaza.adminv2.R.id.btnN, com.obvaza.adminv2.R.id.btnO, com.obvaza.adminv2.R.id.btnP, com.obvaza.adminv2.R.id.btnQ, com.obvaza.adminv2.R.id.btnR, com.obvaza.adminv2.R.id.btnS, com.obvaza.adminv2.R.id.btnT, com.obvaza.adminv2.R.id.btnU, com.obvaza.adminv2.R.id.btnV, com.obvaza.adminv2.R.id.btnW, com.obvaza.adminv2.R.id.btnX, com.obvaza.adminv2.R.id.btnY, com.obvaza.adminv2.R.id.btnZ};

        // Set OnClickListener for all buttons
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;

                // The key is the button text, so it must be the same upper-case letter that the
                // adapter stored.
                if (letterPositions.containsKey(button.getText().toString())) {


                    int mysection = letterPositions.get(button.getText().toString());

                    Log.e("VenueStudents_pro", "Position " + mysection);
                    letterButton.setVisibility(View.VISIBLE);
                    letterButton.setText(button.getText().toString());
                    letterButton.setTextColor(getResources().getColor(com.obvaza.adminv2.R.color.white));
                    letterButton.setBackgroundColor(getResources().getColor(com.obvaza.adminv2.R.color.colorPrimary));


                    // Reloads from the local database instead of scrolling the current adapter, so
                    // an active search filter is dropped.
                    loadStudentsAndScroll(prefs.getString("classid", ""), prefs.getString("repeat", ""), mysection);

                } else {
                    AppLog.showMessage(context, "No name to this alphabet");
                }
            }


        };

        // Iterate through all button IDs and set OnClickListener
        for (int id : letterButtonIds) {
            findViewById(id).setOnClickListener(onClickListener);
        }
    }


    //Method is Used for Geo Attendance via Bluetooth
    private void startBeaconScanning() {
        // Initialises the Kontakt SDK and connects. Once the service is ready, scanning and the
        // 15-second timer start together. If the manager is not connected at that point, one more
        // connect is tried, with no further retry.
        KontaktSDK.initialize(getApplicationContext());
        proximityManager = ProximityManagerFactory.create(this);
        proximityManager.setIBeaconListener(beaconListener);
        proximityManager.connect(new OnServiceReadyListener() {
                                     @Override
                                     public void onServiceReady() {

                                         if (proximityManager.isConnected()) {
                                             proximityManager.startScanning();
                                             beaconTimer.start();
                                         } else {
                                             proximityManager.connect(new OnServiceReadyListener() {
                                                 @Override
                                                 public void onServiceReady() {
                                                     if (proximityManager.isConnected()) {
                                                         proximityManager.startScanning();

                                                         beaconTimer.start();
                                                     }
                                                 }
                                             });
                                         }
                                     }
                                 }

        );
    }

    private ProximityManager proximityManager;

    // Stops scanning after 15 seconds if no matching beacon was found
    private CountDownTimer beaconTimer = new CountDownTimer(15000L, 1000L) {
        @Override
        public void onFinish() {
            // The 1000 ms ticks do nothing. When the timer finishes and scanning is still running,
            // scanning stops and the text "No beacon found" is stored as the beacon id.
            if (proximityManager.isScanning()) {
                proximityManager.stopScanning();
                onBeaconFound("No beacon found");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    private IBeaconListener beaconListener = new IBeaconListener() {
        @Override
        public void onIBeaconDiscovered(final IBeaconDevice device, IBeaconRegion region) {

            AppLog.log("VenueStudents_pro", "onIBeaconDiscovered: " + device.toString());
            // A beacon matches when its unique id is one of the entries of the stored,
            // comma-separated venue beacon list. With an empty list nothing matches, and the
            // 15-second timer decides the outcome.
            if (!appPrefs.getVenueBeacons().isEmpty()) {
                if (Arrays.asList(appPrefs.getVenueBeacons().split(",")).contains(DateTimeUtils.nullToEmpty(device.getUniqueId()))) {
                    // A match stops scanning on the listener's thread, then cancels the timer and
                    // records the beacon on the UI thread, so the timer's isScanning check finds
                    // scanning stopped.
                    if (proximityManager.isScanning()) {
                        proximityManager.stopScanning();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            beaconTimer.cancel();
                            onBeaconFound(device.getUniqueId());

                        }
                    });
                }
            }


        }

        @Override
        public void onIBeaconLost(IBeaconDevice iBeacon, IBeaconRegion region) {

        }

        @Override
        public void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region) {

        }
    };

    /**
     * Disconnects the manager, then stores the result with the session venue name and id, the
     * current date and time and upload "0", which also tries to send every pending beacon row.
     */
    private void onBeaconFound(final String beaconid) {
        if (proximityManager.isConnected()) {
            proximityManager.disconnect();
        }
        saveAndUploadAll(beaconid, sessionPrefs.getVenueName(), sessionPrefs.getVenueId(), DateTimeUtils.currentDate(), DateTimeUtils.currentTime(), "0");
    }
}
