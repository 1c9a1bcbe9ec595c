/*
 * Shows the students of the class stored in the "runningclass" preferences, lets the user open the
 * marking screen for a student, and keeps sending locally stored attendance and selfie images to
 * the server. onCreate loads the roster from the server when online (fetchAndDisplay, then
 * refreshStudents saves it to the local database) or straight from the database when offline. Each
 * load that finds students ends by building a new StudentAdapter, whose rows query the database
 * for each student's status. A handler task runs at once and then every five minutes to upload
 * selfies and the first pending attendance record, and each accepted record triggers the next
 * upload until none remain. The stored class start, end and day decide whether the screen stays
 * open: once the current time falls outside that window, several paths clear the day/night flag
 * and return to Splash.
 */
package com.obvaza.adminv2.pages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AlarmHelper;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.service.AIService;
import com.obvaza.adminv2.views.RefreshList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also implements Marker. Its shared state is the students list, the adapter, the
 * alphabetIndex map and the pending-upload list; the lists are assigned on worker threads during
 * loads and read on the UI thread for display. Network calls use Ion with the base URL from
 * sessionManager.getText(), and database work goes through DatabaseManager instances.
 */
public class VenueStudentsNight_pro extends  AppCompatActivity implements Marker  {

    /**
     * Id of the running class, read from the "classid" preference in onCreate before any load
     * starts. The row binding, loadStudents and the attendance queries read this field rather than
     * their arguments, so it must be set before any list is loaded.
     */
    String classId ="";
    SharedPreferences prefs;
    TextView versionText, profileNameText, totalText, presentText, otherText, absentText;
    private ProgressBar progressBar;
    private TextView errorText;
    private LinearLayout errorLayout, loadingLayout;
    private RecyclerView recyclerView;
    private StudentAdapter studentAdapter;
    private DatabaseManager localDb;
    UserRecord userInfo;
    Button retryButton, letterButton ;
    AppPreferences appPrefs;

    /**
     * Passed as the "class" extra when the reload_data menu item opens RefreshList.
     */
    StudentListResponse.StudentRecord classInfo;
    Context context = this;
    ProgressDialog progressDialog;
    Handler handler;
    FirebaseAnalytics analytics;

    /**
     * Result of the last isAutoTimeEnabled check. It starts false and keeps its previous value
     * when a setting cannot be read.
     */
    boolean autoTimeOk;
    ArrayList<String> nameList =new ArrayList<>();
    TextView timeText;
    /**
     * Pending records loaded once in onCreate. Only its size is used, for the Un-Uploaded menu
     * title.
     */
    ArrayList<AttendanceRecord> unuploadedList =new ArrayList<>();
    /**
     * Set to 1 when handling an upload response throws.
     */
    int uploadErrorState;
    /**
     * The Un-Uploaded menu item. It exists only after onCreateOptionsMenu has run, and
     * updateUploadBadge shows or hides it.
     */
    MenuItem uploadMenuItem;
    private DatabaseManager attendanceDb;
    /**
     * Today's attendance rows for the class. Every loader refreshes it before the adapter is
     * rebuilt, and bind only logs its size.
     */
    ArrayList<AttendanceRecord> totalAttendance = new ArrayList<AttendanceRecord>();
    /**
     * Row count fixed by the first bind that has summary data. Later binds and filtering do not
     * change it, and the Absent figure is derived from it.
     */
    private int totalCount;
    /**
     * Guards totalCount so that the Total Count header is written once per activity instance.
     */
    private boolean countSet =false;
    /**
     * Maps an upper-case first letter to the position of the first student with that letter. Each
     * StudentAdapter constructor fills it, and the letter buttons and getPositionForSection read
     * it.
     */
    HashMap<String,Integer> alphabetIndex;

    /**
     * View ids of the 26 A to Z jump buttons. Each gets the same click listener in
     * setupLetterButtons, which reads the letter from the button's text, not from this array.
     */
    private int[] buttonIds = new int[] {
            R.id.btnA,
            R.id.btnB,
            R.id.btnC,
            R.id.btnD,
            R.id.btnE,
            R.id.btnF,
            R.id.btnG,
            R.id.btnH,
            R.id.btnI,
            R.id.btnJ,
            R.id.btnK,
            R.id.btnL,
            R.id.btnM,
            R.id.btnN,
            R.id.btnO,
            R.id.btnP,
            R.id.btnQ,
            R.id.btnR,
            R.id.btnS,
            R.id.btnT,
            R.id.btnU,
            R.id.btnV,
            R.id.btnW,
            R.id.btnX,
            R.id.btnY,
            R.id.btnZ ,
    };
    /**
     * Periodic upload task. It reposts itself on handler, so removeCallbacks must run before each
     * new post to keep a single chain alive.
     */
    private Runnable periodicRunnable;
     app.prefs2.AppPreferences sessionManager;
    /**
     * Hash of the record being sent. It is built in uploadPendingAttendance and passed as the last
     * argument to Arcade.attendanceRecord.
     */
    String attendanceKey;

    public VenueStudentsNight_pro() {
        super();
    }

    /**
     * Roster currently shown. Each loader and the server response replace it, and it is handed to
     * StudentAdapter without copying, so the adapter's visible list and this field are the same
     * object.
     */
    private ArrayList<ReportResponse.ReportEntry> students = new ArrayList<>();
    AlertDialog.Builder alternateDialogBuilder, dialogBuilder;
    AlertDialog dialog;

    Button submitButton, cancelButton ;

    /**
     * Builds a confirmation dialog for one student. dialogBuilder and dialog are fields shared
     * with showLeaveDialog, so only the most recently created dialog can be dismissed through
     * them.
     */
    private void showMarkDialog(final ReportResponse.ReportEntry student) {

        dialogBuilder = new AlertDialog.Builder(VenueStudentsNight_pro.this);

        View dialogView = getLayoutInflater().inflate(R.layout.activity_before_markattendance, null);

        // The dialog is not cancelable, so it closes only through the submit or cancel button.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogView);

        TextView name = (TextView) dialogView.findViewById(R.id.name);

        ImageView pic = (ImageView) dialogView.findViewById(R.id.icon);

        TextView success = (TextView) dialogView.findViewById(R.id.sucess);

        success.setVisibility(View.VISIBLE);
        success.setText("Mark Attendance");

        pic.setVisibility(View.VISIBLE);
        pic.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));

        name.setVisibility(View.VISIBLE);
        name.setText("Hi " + student.name);

        name.setTextColor(getResources().getColor(R.color.success));


        submitButton = (Button) dialogView.findViewById(R.id.dbtn_submit);
        cancelButton = (Button) dialogView.findViewById(R.id.dbtn_cancel);
        submitButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));


        // Submit logs the analytics event, closes the dialog and hands the student to the marking
        // screen.
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("college_id", appPrefs.getUserData().id);
                params.putString("user_id",  appPrefs.getUserData().email);
                params.putString("user_type",  appPrefs.getUserData().status);
                analytics.logEvent("VenueStudentsNight_pro_Info", params);
                dialog.dismiss();
                // Opening the mark screen stops the periodic upload task, so it does not run
                // alongside the marking screen. onResume starts it again.
                handler.removeCallbacks(periodicRunnable);

                // Request code 13 is the one onActivityResult checks. The extras copy the class
                // id, start, end, repeat, time spent and name from the runningclass preferences,
                // and the student travels as the "z" extra.
                startActivityForResult(new Intent(context, MarkAttendanceNight_Fixed.class)
                        .putExtra("z", student)
                        .putExtra("classid", prefs.getString("classid", ""))
                        .putExtra("end", prefs.getString("classend", ""))
                        .putExtra("start", prefs.getString("classstart", ""))
                        .putExtra("repeat", prefs.getString("repeat", ""))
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


        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Switches the screen to the error state and wires Retry to reload from the server. After the
     * visibility changes in this method, the error text, error layout and retry button are visible
     * and the progress bar, loading layout and list are hidden.
     */
    private void showError(String error) {
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);

        // Known message prefixes are replaced by short texts. A host-resolution failure becomes
        // "No internet connection", and a message starting with Forbidden becomes "Please Try
        // again". Any other text, such as "No Users are enrolled...", is shown as given.
        if (error.startsWith("Unable to resolve host")) {
            errorText.setText("No internet connection");
            Log.e("VenueStudentsNight_pro", "error: 1 Fsadfas");
        } else if (error.startsWith("Forbidden")) {
            errorText.setText("Please Try again");
        } else {
            errorText.setText(error);
        }
        retryButton.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.VISIBLE);

        // Each call sets a new listener that replaces the previous one, so repeated errors do not
        // stack retries.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("college_id", appPrefs.getUserData().id);
                params.putString("user_id",  appPrefs.getUserData().email);
                params.putString("user_type",  appPrefs.getUserData().status);
                analytics.logEvent("VenueStudentsNight_pro_Info", params);
                // Retry shows the list area and the loading layout, and then fetchAndDisplay hides
                // the list again until data arrives.
                recyclerView.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                // Uses the same arguments as onCreate, including "classstart1" as the fallback
                // start time when the database holds no last timestamp.
                fetchAndDisplay(
                        prefs.getString("classname", ""),
                        prefs.getString("classstart1", ""),
                        prefs.getString("classid", ""),
                        prefs.getString("repeat", ""));

            }
        });
    }

    /**
     * Reloads the roster and today's attendance from the local database on a worker thread, then
     * rebuilds the adapter on the UI thread. The queries use the classId field. The classid
     * argument is only logged, and repeat is passed to getStudentsByClass.
     */
    private void loadStudents(String classid, final String repeat) {
        progressBar.setVisibility(View.VISIBLE);
        final DatabaseManager manager = new DatabaseManager(this);
        AppLog.log("kkkkkkkkk:refresh", classid + repeat);
        (new Thread(new Runnable() {
            @Override
            public void run() {

                // Both reads run off the main thread. totalAttendance and students are assigned
                // here and read only after runOnUiThread posts the display step.
                totalAttendance = attendanceDb.getAttendanceForClass(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                students = manager.getStudentsByClass(classId, repeat);

                runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("WrongConstant")
                    public void run() {
                        // An empty roster leads to showError, which wires Retry to a server
                        // reload.
                        if (students.size() > 0) {

                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            errorText.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);

                            recyclerView.setVisibility(View.VISIBLE);
                            // A new layout manager and adapter are built on every load. Scroll
                            // position and any filter applied earlier are therefore dropped, and
                            // the new adapter adds any new letters to alphabetIndex.
                            LinearLayoutManager layoutManager = new LinearLayoutManager(VenueStudentsNight_pro.this.getApplicationContext());
                            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            recyclerView.setLayoutManager(layoutManager);
                            studentAdapter = new StudentAdapter(students);
                            studentAdapter.notifyDataSetChanged();
                            recyclerView.setAdapter(studentAdapter);
                        } else {

                            showError("No Users are enrolled...");
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Does the same load as loadStudents, but keeps the loading layout visible during the read and
     * scrolls to the requested row once the new adapter is set.
     */
    private void loadStudentsAndScroll(String classid, final String repeat, final int position) {
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        final DatabaseManager manager = new DatabaseManager(this);
        AppLog.log("kkkkkkkkk:refresh", classid + repeat);
        (new Thread(new Runnable() {
            @Override
            public void run() {

                totalAttendance = attendanceDb.getAttendanceForClass(classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                students = manager.getStudentsByClass(classId, repeat);

                runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("WrongConstant")
                    public void run() {
                        if (students.size() > 0) {

                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            errorText.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(VenueStudentsNight_pro.this.getApplicationContext());
                            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            recyclerView.setLayoutManager(layoutManager);
                            studentAdapter = new StudentAdapter(students);
                            studentAdapter.notifyDataSetChanged();
                            recyclerView.setAdapter(studentAdapter);

                            // Offset 0 puts the row at the top edge. For example, a tap on M with
                            // M mapped to 12 in alphabetIndex brings the thirteenth row to the
                            // top.
                            layoutManager.scrollToPositionWithOffset(position,0);

                        } else {

                            showError("No Users are enrolled...");
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Posts one attendance JSON body and, when the server accepts it, marks the local row as
     * uploaded and starts the next upload. With no connection nothing is sent, and the row stays
     * pending for the next periodic run.
     */
    private void uploadAttendanceJson(final String body, final String scheduleId, final String recordId){
        final DatabaseManager db = new DatabaseManager(this);
        if (NetworkChecker.hasInternetConnection(this)) {
            Log.e("VenueStudentsNight_pro", "mmm: "+body);
            // The request carries the session key and the database name as headers and waits up to
            // 60000 ms, which is 60 seconds.
            Ion.with(this)
                    .load(sessionManager.getText() + "api/web")
                    .setTimeout(60000)
                    .setHeader("Content-Type", "application/json")
                    .setHeader("API_KEY", appPrefs.getSessionKey())
                    .setHeader("Database", sessionManager.getDbName())
                    .setStringBody(body)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Log.e("kkkkkkkkkkk uploasd ", ":- "+result+e+"\n"+body+"\n"+recordId);
                            // A network error or a missing response ends the chain silently. The
                            // record stays unmarked, and the next five-minute run sends it again.
                            if ((result != null) && (e == null)) {
                                try {
                                    // Only a response whose "KsaxZm" value is "1" counts as
                                    // accepted; any other value leaves the record pending.
                                    if(result.has("KsaxZm")){

                                        String status = result.get("KsaxZm").getAsString();
                                        if (status.equals("1")) {

                                            Log.e("VenueStudentsNight_pro", "onCompleted: "+body);
                                            // The array is read back from the sent body, so the
                                            // loop below runs once per record in that body.
                                            // uploadPendingAttendance puts at most one record
                                            // there.
                                            JSONArray jsonArray = new JSONObject(body.toString()).getJSONArray("AyNvTV");
                                            Log.e("VenueStudentsNight_pro", "loadatta: JSON ARRAY "+body.toString());
                                            // This drops the head of the in-memory pending list to
                                            // match the single record just accepted. The list
                                            // feeds the badge count in updateUploadBadge. A record
                                            // marked after onCreate is not in it.
                                            if (!unuploadedList.isEmpty()) {
                                                unuploadedList.remove(0);
                                            }
                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(j);


                                                // The result of markUploadedById decides whether the
                                                // chain continues. On true, uploadPendingAttendance
                                                // sends the next pending record and the badge is
                                                // refreshed; on false, uploads pause until the
                                                // periodic task runs again.
                                                if (db.markUploadedById(recordId)) {
                                                    uploadPendingAttendance();
                                                    updateUploadBadge();
                                                } else {
                                                    Log.e("VenueStudentsNight_pro", "problem occure");
                                                }


                                            }
                                        }
                                    }
                                } catch (Exception e1) {
                                    // Any JSON or database exception from the steps above lands
                                    // here, leaving the record pending and setting state 1.
                                    uploadErrorState = 1;
                                    e1.printStackTrace();
                                    AppLog.log("Upload", "Exception " + e1.getMessage());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Loads the roster from the server, starting from the last locally stored timestamp for the
     * class, and hands the outcome to refreshStudents. A failed or unreadable response falls back
     * to the local copy through refreshHeader.
     */
    private void fetchAndDisplay(final String className, final String classStartTime ,final String classId, final String repeat) {
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        Handler handler = new Handler();

        // The last timestamp stored for this class and repeat value sets the starting point. When
        // none exists, the given class start time is used instead.
        String time = localDb.getLastTimestamp(classId, repeat);

        if (time == null || time.equals("")) {
            time = classStartTime;
        }
        // Only the part before the first space is sent. For example, "d 10:30" gives "d", and a
        // value with no space is sent whole.
        String parts[] = time.split(" ");

        // Arcade.roster returns an array. Element 1 is the JSON body posted below, and the whole
        // array is logged.
        final String[] params = Arcade.roster(classId, userInfo.id, parts[0],sessionManager.getDbName());
        AppLog.log("VenueStudentsNight_pro", "fetch: " + Arrays.toString(params));

        Ion.with(this)
                .load(sessionManager.getText() + "api/web")
                .setTimeout(60000)
                .setHeader("Content-Type", "application/json")
                .setHeader("API_KEY", appPrefs.getSessionKey())
                .setHeader("Database", sessionManager.getDbName())
                .setStringBody(params[1].toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        AppLog.log("VenueStudentsNight_pro", "onSuccess: " + result + params[1].toString());
                        // A null result means the request failed, and control then skips to
                        // refreshHeader.
                        if (result != null) {
                            try {

                                final ReportResponse report = new Gson().fromJson(result, ReportResponse.class);

                                // When total is 1, the response list replaces students. Otherwise
                                // students keeps its previous contents, and refreshStudents reads
                                // the database. An exception here, including one thrown inside
                                // refreshStudents, also ends in refreshHeader.
                                if (report.total == 1) {
                                    students = report.reports;

                                    refreshStudents(classId, className,classStartTime,  repeat);
                                }else {
                                    refreshStudents(classId, className,classStartTime,  repeat);
                                }

                                // This return skips refreshHeader after a parsed response, so the
                                // local fallback runs only for a null result or an exception.
                                return;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }


                        refreshHeader();

                    }
                });


    }

    /**
     * Inflates the search menu, styles the SearchView and wires it to filterStudents, then hides
     * the Un-Uploaded item until updateUploadBadge finds pending records.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setIconifiedByDefault(true);
        // The inner EditText is reached through the appcompat view id so that its hint and text
        // can be set to black.
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);


        searchEditText.setHintTextColor(Color.BLACK);
        searchEditText.setTextColor(Color.BLACK);

        ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_mag_icon);

        // Set Width Zero
        searchButton.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        searchButton.setVisibility(View.GONE);

        androidx.appcompat.widget.AppCompatImageView ico = searchView.findViewById(R.id.search_close_btn);
        // The close button uses the platform clear-cancel icon.
        ico.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        searchView.requestFocus();

        searchView.setFocusable(true);
        searchView.performClick();

        // Every text change filters the list at once; submitting does nothing extra.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("VenueStudentsNight_pro", "onQueryTextChange: " + newText);
                filterStudents(newText);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("VenueStudentsNight_pro", "onQueryTextSubmit: " + query);
                return false;
            }
        });
        // The item is stored so that updateUploadBadge can change it later, including from upload
        // callbacks.
        uploadMenuItem = menu.findItem(R.id.refresh_new);

        uploadMenuItem.setVisible(false);
        updateUploadBadge();
        return true;
    }

    /**
     * Sets up views, preferences and databases, loads the roster from the server or the database,
     * schedules the end-of-class alarm and starts the periodic upload task. prefs must be assigned
     * before fetchAndDisplay or loadLocalStudents, because both read class values from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_students_night);

        analytics = FirebaseAnalytics.getInstance(context);
        // The index must exist before any StudentAdapter is built, because the adapter constructor
        // writes into it.
        alphabetIndex = new HashMap<String,Integer>();

        appPrefs = new AppPreferences(context);
        userInfo = appPrefs.getUserData();

        localDb = new DatabaseManager(context);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        errorText = (TextView) findViewById(R.id.err);
        errorLayout = (LinearLayout) findViewById(R.id.linearlayout);
        loadingLayout = (LinearLayout) findViewById(R.id.linear1);
        versionText = (TextView) findViewById(R.id.version);
        retryButton = (Button) findViewById(R.id.btn_Retry);
        letterButton = (Button) findViewById(R.id.btn_letter);
        recyclerView = (RecyclerView) findViewById(R.id.rv);

        // Any change in scroll state hides the floating letter shown after a letter jump.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                letterButton.setVisibility(View.INVISIBLE);
            }
        });

        profileNameText = (TextView) findViewById(R.id.prof);
        // This second preferences class supplies the server base used in request URLs, the
        // database name, the institution id and the day/night flag used throughout.
        sessionManager = new app.prefs2.AppPreferences(context);
        totalText = (TextView) findViewById(R.id.total);
        presentText = (TextView) findViewById(R.id.present);
        otherText = (TextView) findViewById(R.id.other);
        absentText = (TextView) findViewById(R.id.absent);
        attendanceDb = new DatabaseManager(context);

        Log.e("VenueStudentsNight_pro", "onCreate:Database " + attendanceDb.countTodayPresent());
        // The first call's result is discarded; the second call fills unuploadedList for the badge
        // count.
        localDb.getAttendanceNotUploaded("0");
        unuploadedList = localDb.getAttendanceNotUploaded("0");
        versionText.setText(DateTimeUtils.getAppVersionName(context));
        // Letter buttons are wired before any data arrives. A tap before alphabetIndex is filled
        // shows the no-name message.
        setupLetterButtons();

        new Handler();
        new Timer();
        Log.e("VenueStudentsNight_pro", "onCompleted:Db Name " + sessionManager.getDbName());

        // The runningclass preferences hold the current class: id, name, start, end, day, repeat
        // and time spent. All are read as strings with empty defaults.
        prefs = getSharedPreferences("runningclass", Context.MODE_PRIVATE);
        classId = prefs.getString("classid", "");

        // When online, the roster comes from the server; when offline, only the local copy is
        // shown.
        if (NetworkChecker.hasInternetConnection(this)) {
            fetchAndDisplay(prefs.getString("classname", ""), prefs.getString("classstart1", ""),
                    prefs.getString("classid", ""), prefs.getString("repeat", ""));
            timeText = (TextView) findViewById(R.id.time);

            // The title suffix depends on repeat: "3" adds Extra Shift, "2" adds Second Shift, and
            // any other value adds only the (N) mark.
            if (prefs.getString("repeat", "").equals("3")) {
                setTitle(prefs.getString("classname", "") + " (Extra Shift)" + " (N)");
            } else if (prefs.getString("repeat", "").equals("2")) {
                setTitle(prefs.getString("classname", "") + " (Second Shift)" + " (N)");
            } else {
                setTitle(prefs.getString("classname", "") + "  (N)");
            }
            // The time line shows the stored start and end times converted with formatTime12Hour.
            timeText.setText("Time: " + DateTimeUtils.formatTime12Hour(prefs.getString("classstart", "")) + " -" + DateTimeUtils.formatTime12Hour(prefs.getString("classend", "")));

        }else {
            // The offline path applies the same title rules and then loads the roster from the
            // database.
            loadLocalStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));
            if (prefs.getString("repeat", "").equals("3")) {
                setTitle(prefs.getString("classname", "") + " (Extra Shift)" + " (N)");
            } else if (prefs.getString("repeat", "").equals("2")) {
                setTitle(prefs.getString("classname", "") + " ((Second Shift))" + " (N)");
            } else {
                setTitle(prefs.getString("classname", "") + "  (N)");
            }

            ((TextView) findViewById(R.id.time)).setText("Time: " + DateTimeUtils.formatTime12Hour(prefs.getString("classstart", "")) + " -" + DateTimeUtils.formatTime12Hour(prefs.getString("classend", "")));

        }

        profileNameText.setText(appPrefs.getUserData().name);
        // Schedules the daily alarm for the stored class end time.
        AlarmHelper.scheduleDailyAlarm(getApplicationContext(), prefs.getString("classend", ""));
        Log.e("VenueStudentsNight_pro", "onCreate: " + prefs.getString("classend", ""));

        Log.e("VenueStudentsNight_pro", "onCreate: new data " + attendanceDb.getAttendanceNotUploaded("0"));

   Log.e("VenueStudentsNight_pro", "onCreate:Time " + System.currentTimeMillis());
        // The handler is created on the main thread, so the periodic task runs on the UI thread.
        // The Ion requests it starts are asynchronous.
        handler = new Handler();
       // On each run, when online, the task sends selfie files or starts AIService, then sends the
       // first pending attendance record. When offline it does nothing but still reschedules
       // itself.
       periodicRunnable = new Runnable() {
            @Override
            public void run() {
                if (NetworkChecker.hasInternetConnection(context)) {
                    // A getLanguage() value of "0" selects direct upload of each compressed
                    // selfie; any other value hands the work to AIService.startMultiUpload.
                    if (sessionManager.getLanguage().equalsIgnoreCase("0")) {
                        final File selfiesDir = new File(SelfieStorage.getCompressedDir(context));
                        // listFiles() is null when the folder cannot be read; then no selfie is sent.
                        for (final File selfie : selfiesDir.listFiles() != null ? selfiesDir.listFiles() : new File[0]) {

                            String fileName = selfie.getName();
                            // The user id is the text between the first and second underscores of
                            // the file name. For example, "x_42_y.jpg" becomes "42_y.jpg", and
                            // nameParts[0] is "42". A name without a second underscore keeps the
                            // whole remainder, extension included.
                            fileName = fileName.substring(fileName.indexOf("_") + 1);
                            fileName.trim();
                            final String[] nameParts = fileName.split("_");
                            Log.e("VenueStudentsNight_pro", "onClick:userid " + nameParts[0]);

                            JSONObject uploadParams = null;
                            try {
                                // The form field carries the user id, the institution id, a fixed
                                // value and the database name, under the keys written here.
                                uploadParams = new JSONObject();
                                uploadParams.put("uyhsUn", nameParts[0]);
                                uploadParams.put("KidYhE", sessionManager.getInstId());
                                uploadParams.put("AidtUj", "13456");
                                uploadParams.put("dbinf", sessionManager.getDbName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            final String params = uploadParams.toString();
                            // Each file is sent separately, and uploadImage deletes it after a
                            // response so the next run does not resend it.
                            uploadImage(selfie.getAbsolutePath(), params);

                        }
                    } else {

                        AIService.startMultiUpload(getApplicationContext());

                    }
                    // The attendance upload runs on every online tick, after the selfies are
                    // queued, whichever selfie path was taken.
                    uploadPendingAttendance();

                } else {
                    Log.e("VenueStudentsNight_pro", "no internet");
                }
                // Runs again every five minutes
                handler.postDelayed(this, 300000);
            }
        };
// Start the initial runnable task by posting through the handler
        handler.post(periodicRunnable);
    }

    /**
     * Filtering is skipped until the first adapter exists, so text typed before the roster loads
     * has no effect.
     */
    private void filterStudents(String newText) {
        if (studentAdapter != null) {
            studentAdapter.filter(newText);
        }
    }

    /**
     * Returns true only when automatic time and automatic time zone both read 1. Otherwise it
     * opens an alert leading to the date settings and returns false. The row tap and the leave
     * picker use it to stop marking on a device with a manual clock.
     */
    public boolean isAutoTimeEnabled() {

        try {
            int autoTime = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME);
            int autoTimeZone = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);

            if (autoTime == 1 && autoTimeZone == 1)
                autoTimeOk = true;
            else {
                DateTimeUtils.showAlertThenStart(context, "Please make sure your phone's date, time and timezone are set to automatic.", new Intent(Settings.ACTION_DATE_SETTINGS));
                autoTimeOk = false;
            }

        } catch (Settings.SettingNotFoundException e) {
            // If either setting is missing, the exception is only printed, and the previous
            // autoTimeOk value is returned.
            e.printStackTrace();
        }
        return autoTimeOk;
    }
    /**
     * Only request code 13, from the marking screen, is handled, and only by logging the returned
     * "z" extra. The list itself refreshes through onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13) {
            if (data != null) {
                AppLog.log("VenueStudentsNight_pro", "onActivityResult: " + data.getStringExtra("z"));
            }
        }
    }


    /**
     * Back is ignored while the class window is open. The window is open when the current time is
     * at or after the parsed start on the class day, or before the start on the day after the
     * class day while still under the parsed end plus 600000 ms, which is ten minutes. Outside the
     * window, back clears the day/night flag, closes this screen and opens Splash.
     */
    @Override
    public void onBackPressed() {
        long runningTime = System.currentTimeMillis();
        String classStartAt = prefs.getString("classstart", "");
        long classStartAtValue = DateTimeUtils.parseTimeToMillis(classStartAt);

        String classDay = prefs.getString("classday", "");
        String currentDay = DateTimeUtils.dayName();
        String yesterdayDay = DateTimeUtils.yesterdayDayName();

        if (runningTime >= classStartAtValue && classDay.equalsIgnoreCase(currentDay)) {
        } else if (runningTime >= classStartAtValue && !classDay.equalsIgnoreCase(currentDay)) {
            sessionManager.setDayNightFlag("");

            super.onBackPressed();
            startActivity(new Intent(getApplicationContext(), Splash.class));
        } else if (runningTime >= classStartAtValue) {
        } else if (runningTime < classStartAtValue) {
            String classEndedAt = prefs.getString("classend", "");
            long classEndedAtValue = DateTimeUtils.parseTimeToMillis(classEndedAt);
            // For example, with the class day equal to yesterday and the current time 9 minutes
            // past the parsed end, this check holds and back does nothing. At 11 minutes past, the
            // screen closes.
            if (runningTime < classEndedAtValue + 600000 && classDay.equalsIgnoreCase(yesterdayDay)) {
            } else {
                sessionManager.setDayNightFlag("");

                super.onBackPressed();
                startActivity(new Intent(getApplicationContext(), Splash.class));
            }
        }

    }

    /**
     * The offline and fallback loader. It reads the roster and today's attendance from localDb on
     * a worker thread and shows them. The roster query uses the classId argument, and the
     * attendance query uses the classId field.
     */
    private void loadLocalStudents(final String classId, final String repeat) {
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                totalAttendance = attendanceDb.getAttendanceForClass(VenueStudentsNight_pro.this.classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                students = localDb.getStudentsByClass(classId, repeat);

                runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("WrongConstant")
                    public void run() {
                        if (students.size() > 0) {
                            errorText.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);

                            recyclerView.setVisibility(View.VISIBLE);

                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(VenueStudentsNight_pro.this.getApplicationContext());
                            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            recyclerView.setLayoutManager(layoutManager);
                            studentAdapter = new StudentAdapter(students);
                            // The profile text shows the roster size over the nameList size, such
                            // as "25/0" when nameList is empty.
                            profileNameText.setText(students.size()+"/"+nameList.size());
                            recyclerView.setAdapter(studentAdapter);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            showError("No Users are enrolled...");
                        }
                    }
                });
            }
        })).start();


    }

    /**
     * Shows the roster after a server fetch. When the server returned rows, it saves them with
     * addStudents and re-reads them. When it returned none, it falls back to a background database
     * read.
     */
    private void refreshStudents(final String classId, String className, String classStartTime, final String repeat) {
        final DatabaseManager manager = new DatabaseManager(this);
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);

        if (students.size() > 0) {
            // The save and re-read run inside runOnUiThread, so they execute on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manager.addStudents(classId, students, repeat);
                    // Re-reading means the adapter receives the rows as getStudentsByClass returns
                    // them from storage, not the server's list object.
                    students = manager.getStudentsByClass(classId, repeat);
                    errorText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);

                    recyclerView.setVisibility(View.VISIBLE);

                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    studentAdapter = new StudentAdapter(students);
                    recyclerView.setAdapter(studentAdapter);
                }
            });

        } else {
            // With an empty server list, the loading views are shown again while a worker reads
            // the stored roster. An empty result there ends in showError.
            progressBar.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            Thread backgroundThread = new Thread(new Runnable() {


                @Override
                public void run() {
                    // Both queries here use the classId field, not the method argument.
                    totalAttendance = attendanceDb.getAttendanceForClass(VenueStudentsNight_pro.this.classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));
                    students = manager.getStudentsByClass(VenueStudentsNight_pro.this.classId, repeat);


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

                                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                studentAdapter = new StudentAdapter(students);
                                recyclerView.setAdapter(studentAdapter);
                            } else {

                                showError("No Users are enrolled...");
                            }

                        }
                    });
                }
            });

            backgroundThread.start();
        }

    }

    /**
     * Sends one selfie file as a multipart POST to UserAttendance/Index, with the JSON text in the
     * "anykey" field. The progress callback is empty, so no progress is shown.
     */
    private void uploadImage(final String path, String jsonParam) {
        Log.e("VenueStudentsNight_pro", "uploadLocal: " + sessionManager.getText() + " " + path + " " + jsonParam);

        final File file = new File(path);
        Ion.with(VenueStudentsNight_pro.this)
                .load("POST", sessionManager.getText() + "UserAttendance/Index")
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                    }
                })
                .setMultipartFile("image", "image/jpeg", file)
                .setMultipartParameter("anykey", jsonParam)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String status) {

                        String s;
                        // Any non-null response body, whatever its content, deletes the local
                        // file. A null response keeps the file for the next periodic run.
                        if (status != null) {

                            file.delete();
                            s = "onCompleted:images " + status;
                        } else {
                            s = "onCompleted: uploadfailed";
                        }

                        Log.e("VenueStudentsNight_pro", s);
                    }
                });
    }

    /**
     * Fallback after a failed server fetch. It loads the local roster and resets the title, time
     * line and profile name. The title here adds only Extra Shift for repeat "3" and has no (N)
     * mark.
     */
    private void refreshHeader() {
        loadLocalStudents(prefs.getString("classid", ""), prefs.getString("repeat", ""));

        if (prefs.getString("repeat", "").equals("3")) {
            setTitle(prefs.getString("classname", "") + " (Extra Shift)");
        } else {
            setTitle(prefs.getString("classname", ""));
        }

        ((TextView) findViewById(R.id.time)).setText("Time: " + DateTimeUtils.formatTime12Hour(prefs.getString("classstart", "")) + " -" + DateTimeUtils.formatTime12Hour(prefs.getString("classend", "")));

        profileNameText.setText(appPrefs.getUserData().name);
    }

    //for "unuploaded report"
    private void updateUploadBadge() {
        // The worker thread only posts to the UI thread. There, all rows are rebound and the menu
        // item shows the pending count, such as "Un-Uploaded (3)" for three entries in
        // unuploadedList, or is hidden when the list is empty.
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (studentAdapter != null) {
                            studentAdapter.notifyDataSetChanged();
                        }

                        if (unuploadedList.size() > 0) {
                            uploadMenuItem.setVisible(true);
                            uploadMenuItem.setTitle("Un-Uploaded (" + unuploadedList.size() + ")");
                        } else {
                            uploadMenuItem.setVisible(false);
                        }
                    }
                });


            }

        });
        backgroundThread.start();
    }


    // Letter buttons jump to the first student whose name starts with that letter
    private void setupLetterButtons()
    {
        // One listener serves all 26 buttons, and the button's own text is the key looked up in
        // alphabetIndex.
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button)v;
                // A letter with no student, or any tap before an adapter exists, shows a message
                // instead of scrolling.
                if (alphabetIndex.containsKey(b.getText().toString())){
                    int position  = (alphabetIndex.get(b.getText().toString()));
                    Log.e("VenueStudentsNight_pro","Position "+position);

                    // The floating letter confirms the jump and stays visible until the list next
                    // scrolls.
                    letterButton.setVisibility(View.VISIBLE);
                    letterButton.setText(b.getText().toString());
                    letterButton.setTextColor(getResources().getColor(R.color.white));
                    letterButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                    // The jump reloads the whole roster from the database and scrolls once the new
                    // adapter is set, rather than scrolling the current list.
                    loadStudentsAndScroll(prefs.getString("classid", ""),prefs.getString("repeat", ""), position);

                }else {
                    AppLog.showMessage(context,"No name to this alphabet");
                }
            }
        };

        // findViewById must return a view for every id, so the layout needs all 26 buttons.
        for (int id : buttonIds)
        {
            View v = findViewById(id);
            v.setOnClickListener(btnClickListener);
        }
    }

//    Upload un-uploaded attendance
private void uploadPendingAttendance() {
    // Sends the first record that getAttendanceNotUploaded("0") returns, one record per call. The
    // upload callback calls this method again after marking that record, so records go out one
    // after another until the list is empty.
    ArrayList<AttendanceRecord> totalStudents = new ArrayList<AttendanceRecord>();
    totalStudents = localDb.getAttendanceNotUploaded("0");
    Log.e("VenueStudentsNight_pro", "List " + totalStudents.toString());
    String scheduleId="",recordId="";
    // With no pending records nothing is sent, which ends the chain until the next periodic run.
    if (totalStudents.size() > 0) {
        JSONObject markAttendancePost = new JSONObject();
        JSONObject jsonparams1 = new JSONObject();
        JSONArray arraydata = new JSONArray();
        String payload[] = new String[0];
        // The loop runs once, for index 0, so scheduleId and recordId name that record.
        for (int i = 0; i <=0; i++)     {
            AppLog.log("VenueStudentsNight_pro", "doInBackground Model: " + totalStudents.toString());
            // The key hashes the date, the in time (after zeroToDefaultTime), the status and the
            // user id, joined in that order and passed through decorateValue. A null date or user
            // id counts as empty text.
            attendanceKey = DateTimeUtils.sha256Hex(DateTimeUtils.decorateValue(DateTimeUtils.nullToEmpty(totalStudents.get(i).date)
                    + DateTimeUtils.zeroToDefaultTime(totalStudents.get(i).inTime) + totalStudents.get(i).status + DateTimeUtils.nullToEmpty(totalStudents.get(i).userId)));

            Log.e("VenueStudentsNight_pro","loadatta:StudentsName "+(localDb.getStudentName(totalStudents.get(i).userId))+" "+localDb.getClassName(totalStudents.get(i).classId+" "+localDb.getUcode(totalStudents.get(i).userId)));
            // Arcade.attendanceRecord packs the record fields together with the class name,
            // student name and code looked up in localDb. Element 1 of the returned array is the
            // record's JSON text.
            payload = Arcade.attendanceRecord(DateTimeUtils.nullToEmpty(totalStudents.get(i).userId),
                    DateTimeUtils.nullToEmpty(totalStudents.get(i).classId),
                    DateTimeUtils.nullToEmpty(sessionManager.getInstId()),
                    DateTimeUtils.nullToEmpty(totalStudents.get(i).date),
                    DateTimeUtils.zeroToDefaultTime(totalStudents.get(i).inTime),
                    DateTimeUtils.nullToEmpty(totalStudents.get(i).outTime),
                    totalStudents.get(i).latitude,
                    totalStudents.get(i).longitude,
                    totalStudents.get(i).address,
                    totalStudents.get(i).deviceId,
                    totalStudents.get(i).remarks,
                    totalStudents.get(i).attendanceType,
                    totalStudents.get(i).status,
                    totalStudents.get(i).sessionStatus,
                    totalStudents.get(i).imageName,
                    totalStudents.get(i).matchScore,
                    totalStudents.get(i).markedBy,
                    totalStudents.get(i).timeSpent,
                    totalStudents.get(i).scheduleId,
                    localDb.getClassName(totalStudents.get(i).classId),
                    localDb.getStudentName(totalStudents.get(i).userId),
                    localDb.getUcode(totalStudents.get(i).userId),attendanceKey
            );
            scheduleId = totalStudents.get(i).scheduleId;
            recordId=totalStudents.get(i).id;

        }
        try {
            AppLog.log("VenueStudentsNight_pro", "Body1 : " + payload[1].toString());
            try {
                // If element 1 is not valid JSON, the error is printed and the array stays empty.
                // The server then receives a body with no records, and the callback loop marks
                // nothing.
                arraydata.put(new JSONObject(payload[1]));

            } catch (JSONException e) {
                // Handle JSON exception
                e.printStackTrace();
            }

            // The wrapper adds the database name, the service type and the one-record array under
            // "AyNvTV", the key the upload callback reads back.
            markAttendancePost.put("dbnf", sessionManager.getDbName());
            markAttendancePost.put("service_type", "V2HsAtNd");
            markAttendancePost.put("AyNvTV", arraydata);
            Log.e("VenueStudentsNight_pro", "loadatta: JSON ARRAY "+markAttendancePost.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // recordId is the id that markUploadedById flags after the server accepts the body.
        uploadAttendanceJson(markAttendancePost.toString(), scheduleId, recordId);
        return;
    }
}

//========================Student Adapter==========================


    class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> implements SectionIndexer {
        /**
         * The adapter keeps the roster list it was given as visibleStudents, a full copy in
         * allStudents for filtering, and the sorted letters in sections. It also registers
         * first-letter positions in the activity's alphabetIndex.
         */
        private ArrayList<ReportResponse.ReportEntry> visibleStudents = new ArrayList<>();
        /**
         * This copy is only read, so filter can always rebuild the view from the full roster.
         */
        private ArrayList<ReportResponse.ReportEntry> allStudents = new ArrayList<>();
        /**
         * Sorted upper-case letters taken from the alphabetIndex keys, returned as the
         * SectionIndexer sections.
         */
        String sections[];


        public StudentAdapter(ArrayList<ReportResponse.ReportEntry> students) {
            super();
            // The given list is kept, not copied, so the clear and add calls in filter change the
            // activity's students list too.
            this.visibleStudents = students;

            allStudents.addAll(students);

            // Walks the roster in order and records the first position of each first letter. A
            // letter already present keeps its old position, even one stored by an earlier
            // adapter. For names "ant", "Bear" and "apple", the map gets A=0 and B=1, and sections
            // becomes [A, B].
            for(int i=0,cnt=students.size();i<cnt;i++) {
                // Each name must be non-null and non-empty, because substring(0, 1) throws on an
                // empty string.
                String key = students.get(i).name.substring(0, 1).toUpperCase();
                if(key!=null && !alphabetIndex.containsKey(key))
                    alphabetIndex.put(key,i);
            }
            Log.e("lllll",alphabetIndex.toString());
            // Sections come from every key in the shared map, so letters recorded by earlier
            // adapters appear as well.
            Set<String> sectionLetters = alphabetIndex.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);

        }

        /**
         * Shows the leave types from R.array.array_leave. Picking one opens the marking screen
         * with attendance type "2", the leave text as remarks and the position counted from 1, so
         * the third entry sends "3".
         */
        void showLeaveDialog(final ReportResponse.ReportEntry student) {
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Please select Leave type");
            View dialogView = getLayoutInflater().inflate(R.layout.leave_lists, null);
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialog.show();

            final ListView leaveList = (ListView) dialogView.findViewById(R.id.lv_Leaves);
            String[] leaveTypes = getResources().getStringArray(R.array.array_leave);
            leaveList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                    android.R.id.text1, leaveTypes));
            leaveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap does nothing when the automatic time check fails, and
                    // isAutoTimeEnabled then shows its settings alert.
                    if (isAutoTimeEnabled()) {
                        String leaveType = String.valueOf(leaveList.getItemAtPosition(position));
                        startActivityForResult(new Intent(context, MarkAttendanceNight_Fixed.class)
                                .putExtra("z", student)
                                .putExtra("classid", prefs.getString("classid", ""))
                                .putExtra("end", prefs.getString("classend", ""))
                                .putExtra("start", prefs.getString("classstart", ""))
                                .putExtra("repeat", prefs.getString("repeat", ""))
                                .putExtra("timespen", prefs.getString("timespen", ""))
                                .putExtra("classname", prefs.getString("classname", ""))
                                .putExtra("attentype", "2").putExtra("remarks", leaveType)
                                .putExtra("position", String.valueOf(position + 1)), 13);
                    }
                }
            });
        }

        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.venue_student_item, parent, false);
            return new StudentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(StudentViewHolder holder, int position) {
            // Binds from visibleStudents, so after filtering, positions refer to the filtered list
            // and the shown number restarts at 1.
            holder.bind(visibleStudents.get(position), position);
        }


        @Override
        public int getItemCount() {
            return visibleStudents.size();
        }

        /**
         * Lower-cases the query with the default locale and keeps the rows whose lower-cased name
         * contains it; an empty query restores every row. For the query "an", both "Ant" and
         * "Banana" match.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            visibleStudents.clear();

            if (charText.length() == 0) {
                visibleStudents.addAll(allStudents);
            } else {
                for (ReportResponse.ReportEntry entry : allStudents) {
                    if (entry.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        visibleStudents.add(entry);
                    }
                }
                Log.e("VenueStudentsNight_pro", "filter: mvo");
            }
            // notifyDataSetChanged redraws every row, which also re-runs the database queries in
            // bind for each visible row.
            notifyDataSetChanged();
        }

        Marker listener;

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so an id does not follow a student across filtering.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView never reuses a row's holder at
            // another position. Every newly shown position inflates a new row.
            return position;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Looks up the first position of a section letter. Sections are built from the map's
            // keys, so the lookup finds a value.
            return alphabetIndex.get(sections[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        /**
         * Holds the views of one row; bind fills them from the database each time the row is
         * shown.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            ImageView profilePic, whoIcon, imageView;

            TextView studentNameText,nameText, rollNumberText, attendanceText,unuploadedCountText, studentIdText ,clickHereText, onDutyText;

            StudentViewHolder(View itemView) {
                super(itemView);

                LinearLayout ll = (LinearLayout) itemView.findViewById(R.id.ll_student_container);
                profilePic = (ImageView) itemView.findViewById(R.id.iv_student_pic);
                whoIcon = (ImageView) itemView.findViewById(R.id.iv_who);
                studentNameText = (TextView) itemView.findViewById(R.id.tv_student_name);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                unuploadedCountText = (TextView) itemView.findViewById(R.id.tv_unuploaded_count);
                rollNumberText = (TextView) itemView.findViewById(R.id.tv_roll_number);
                imageView = (ImageView) itemView.findViewById(R.id.img);

                attendanceText = (TextView) itemView.findViewById(R.id.tv_attendance);
                studentIdText = (TextView) itemView.findViewById(R.id.iv_student_id);
                clickHereText = (TextView) itemView.findViewById(R.id.tv_clickHere);
                onDutyText = (TextView) itemView.findViewById(R.id.tv_clickOnDuty);
                // Each new holder empties nameList. Because every position has its own view type,
                // this runs for every newly shown position.
                nameList.clear();
            }

            /**
             * Fills one row: the pending-upload badge, the header counts, the attendance status
             * and time text by user role and time window, the photo, and the click handlers.
             * Several database queries run here on the UI thread on every bind, and a row bound
             * outside the class window can close the activity.
             */
            void bind(final ReportResponse.ReportEntry record, final int position) {
                Log.e("lllllddddd", record.recordId);
                studentIdText.setText((position + 1) + "");
                // Counts this student's rows still pending upload for the class; for example, a
                // count of 2 shows the badge with "2".
                int unuploadedStudentCount = localDb.countUnuploaded(record.userId, classId);

                if ((unuploadedStudentCount > 0)) {
                    unuploadedCountText.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    unuploadedCountText.setText(unuploadedStudentCount + "");
                } else {
                    // INVISIBLE keeps the badge's space, so the rows stay aligned.
                    unuploadedCountText.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                    unuploadedCountText.setText("0");
                }
   Log.d("UserID", record.userId);
                 UserRecord user =appPrefs.getUserData();
                ArrayList<AttendanceRecord> summaryList = new ArrayList<>();
                String p;

                // Each summary row overwrites the header, so the counts of the last row are the
                // ones left on screen.
                summaryList = localDb.getAttendanceSummary(classId, DeviceUtils.currentDateLocal(),prefs.getString("repeat", ""));
                for (AttendanceRecord summaryData : summaryList) {

                    // The total comes from the visible list only at the first bind that has
                    // summary data, so a later filter does not change it.
                    if (!countSet) {
                        totalText.setText("Total Count: " + (visibleStudents.size()));
                        totalCount = visibleStudents.size();

                    }
                    countSet = true;

                    presentText.setText("Present: " + (summaryData.presentCount));
                    otherText.setText("Other: " + summaryData.otherCount);
                    // Absent is the total minus Present minus Other; with total 40, present "25"
                    // and other "5", it shows 10. Both counts must be numeric strings, or parseInt
                    // throws.
                    absentText.setText("Absent: " + (totalCount - (Integer.parseInt(summaryData.presentCount)+Integer.parseInt(summaryData.otherCount))));

                }

                // Role-specific display: status three may show the on-duty link, status one never
                // does, and any other role skips straight to the photo and the handlers.
                if (user.isStatusThree()){
                    Log.e("VenueStudentsNight_pro", "bind: workplace");
                    // The on-duty link shows only when isDbtn() returns false.
                    onDutyText.setVisibility(appPrefs.isDbtn() ? View.GONE : View.VISIBLE);
                    String today = DeviceUtils.currentDateLocal();
                    // isPresent decides between showing stored statuses and defaulting the row to
                    // absent.
                    boolean isPresent = localDb.isStudentPresent(classId, record.userId, today, prefs.getString("repeat", ""));
                    Log.d("IsAtt", isPresent ? "True" : "False");

                    if (isPresent) {

                        onDutyText.setVisibility(appPrefs.isDbtn() ? View.GONE : View.VISIBLE);
                        String punchInTimeText;
                        profileNameText.setText(appPrefs.getUserData().name);
                        // All of today's rows for this student are walked. The status of the last
                        // one stays in p and decides the time display below.
                        ArrayList<AttendanceRecord> studentRecords = attendanceDb.getClassAttendance(classId, record.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));

                        p = "";

                        if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {

                            for (AttendanceRecord z : studentRecords) {
                                p = z.status;

                                // Status O shows its remarks. Other statuses except A prepare a
                                // "Time:" text but keep it hidden, and A hides the time line.
                                if (p.equals("O")) {
                                    nameText.setVisibility(View.VISIBLE);
                                    nameText.setText(z.remarks);
                                    attendanceText.setText(z.status);
                                }
                                else {
                                    attendanceText.setText(z.status);
                                    if (!z.status.equals("A")) {
                                        nameText.setVisibility(View.GONE);
                                        punchInTimeText = "Time:" + (z.inTime);
                                        nameText.setText(punchInTimeText);
                                    } else {
                                        nameText.setVisibility(View.GONE);
                                        attendanceText.setText(z.status);
                                    }
                                }


                            }
                        } else {

                            for (AttendanceRecord z : studentRecords) {
                                p = z.status;

                                if (p.equals("O")) {
                                    nameText.setVisibility(View.VISIBLE);
                                    nameText.setText(z.remarks);
                                    attendanceText.setText(z.status);
                                }
                                else {
                                    attendanceText.setText(z.status);
                                    if (!z.status.equals("A")) {
                                        nameText.setVisibility(View.GONE);
                                        punchInTimeText = "Time:" + (z.inTime);
                                        nameText.setText(punchInTimeText);
                                    } else {
                                        nameText.setVisibility(View.GONE);
                                        attendanceText.setText(z.status);
                                    }
                                }


                            }
                        }

                        // A present student gets time details chosen by the day/night flag and the
                        // class window.
                        if (p.equals("P")) {

                            ArrayList<AttendanceRecord> pStudents = new ArrayList<AttendanceRecord>();
                            ArrayList<AttendanceRecord> previousP = new ArrayList<AttendanceRecord>();

                            // Flag "7" hides the status and the header counts and shows the latest
                            // marked date and in time instead.
                            if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {
                                nameText.setVisibility(View.VISIBLE);
                                attendanceText.setVisibility(View.GONE);
                                totalText.setVisibility(View.GONE);
                                presentText.setVisibility(View.GONE);
                                otherText.setVisibility(View.GONE);
                                absentText.setVisibility(View.GONE);


                                for (AttendanceRecord z : attendanceDb.getLatestAttendance(record.userId, classId, prefs.getString("repeat", ""))) {
                                    nameText.setVisibility(View.VISIBLE);
                                    nameText.setText("Last Marked " + z.date + "\n" + z.inTime);
                                }
                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                    && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {

                                // During the window on the class day, today's session rows are
                                // shown. A row with session status P gives its in time, or
                                // "in-out" when the two times differ.
                                pStudents = attendanceDb.getSessionAttendance(record.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""), "today");

                                if (pStudents != null && pStudents.size() > 0) {
                                    if (pStudents.get(0).classId != null) {
                                        for (AttendanceRecord z : pStudents) {
                                            p = z.sessionStatus;

                                            if (p != null && p.equals("P")) {
                                                nameText.setVisibility(View.VISIBLE);

                                                nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));

                                                if (!z.inTime.equals(z.outTime)) {
                                                    nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));

                                                }
                                            }
                                        }
                                    }

                                }
                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                    && !prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                // After the start time on a day other than the class day, the
                                // session has ended. The flag is cleared and the app returns to
                                // Splash.
                                // Only the first row bound after the class ended leaves the screen.
                                if (!isFinishing()) {
                                    sessionManager.setDayNightFlag("");
                                    startActivity(new Intent(getApplicationContext(), Splash.class));
                                    ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                            } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                // Before the start time, the student belongs to the night that
                                // began yesterday, as long as the current time is under the parsed
                                // end plus 600000 ms, which is ten minutes.
                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + 600000
                                        && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {

                                    // Yesterday's "previous" rows hold the start of the night, and
                                    // today's "next" rows hold its end.
                                    previousP = attendanceDb.getSessionAttendance(record.userId, classId, DateTimeUtils.previousDate(), prefs.getString("repeat", ""), "previous");
                                    pStudents = attendanceDb.getSessionAttendance(record.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""), "next");

                                    if (pStudents != null && pStudents.size() > 0 && pStudents.get(0).classId != null) {
                                        for (AttendanceRecord z : pStudents) {
                                            p = z.sessionStatus;

                                            if (p != null && p.equals("P")) {
                                                nameText.setVisibility(View.VISIBLE);

                                                nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));

                                                // When both exist, the text runs from yesterday's
                                                // first in time to today's out time, covering a
                                                // night that crosses midnight.
                                                if (previousP != null && previousP.size() > 0 && previousP.get(0).classId != null) {

                                                    nameText.setText(DateTimeUtils.formatTime12Hour((previousP.get(0).inTime)) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));
                                                } else {
                                                    nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));
                                                    if (!z.inTime.equals(z.outTime)) {
                                                        nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));
                                                    }

                                                }
                                            }
                                        }
                                    } else if (previousP != null && previousP.size() > 0 && previousP.get(0).classId != null) {

                                        // With only yesterday's rows, each P row shows its own in
                                        // time or in-out range.
                                        for (AttendanceRecord z : previousP) {
                                            p = z.sessionStatus;

                                            if (p != null && p.equals("P")) {
                                                nameText.setVisibility(View.VISIBLE);

                                                nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));
                                                if (!z.inTime.equals(z.outTime)) {
                                                    nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));

                                                }
                                            }
                                        }
                                    }

                                } else {
                                    // Only the first row bound after the class ended leaves the screen.
                                    if (!isFinishing()) {
                                        sessionManager.setDayNightFlag("");
                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            }
                        }
                    } else if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {
                        // Absent with flag "7": the header counts are hidden, and the row shows
                        // when the student was last marked.
                        profileNameText.setText(appPrefs.getUserData().name);
                        Log.e("VenueStudentsNight_pro", "bind:TotalOutAttendance " + totalAttendance.size() + "/" + visibleStudents.size());
                        attendanceText.setVisibility(View.GONE);
                        totalText.setVisibility(View.GONE);
                        presentText.setVisibility(View.GONE);
                        otherText.setVisibility(View.GONE);
                        absentText.setVisibility(View.GONE);

                        for (AttendanceRecord z : attendanceDb.getLatestAttendance(record.userId, classId, prefs.getString("repeat", ""))) {
                            nameText.setVisibility(View.VISIBLE);
                            nameText.setText("Last Marked " + z.date + "\n" + z.inTime);

                        }
                    } else {
                        if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {
                            if (appPrefs.isDbtn()) {
                                onDutyText.setVisibility(View.GONE);
                            } else {

                                onDutyText.setVisibility(View.VISIBLE);
                            }
                        }
                        // In every other case the row defaults to A with no time text.
                        attendanceText.setText("A");
                        nameText.setVisibility(View.GONE);
                        profileNameText.setText(appPrefs.getUserData().name);
                        Log.e("VenueStudentsNight_pro", "bind:TotalIn " + totalAttendance.size() + "/" + visibleStudents.size());

                    }


                }else if (user.isStatusOne()) {
                    // Status one follows the same display rules as status three, except that the
                    // on-duty link is always hidden.
                    Log.e("VenueStudentsNight_pro","bind: workplace");
                    onDutyText.setVisibility(View.GONE);
                    String today = DeviceUtils.currentDateLocal();

                    boolean isPresent = localDb.isStudentPresent(classId, record.userId, today, prefs.getString("repeat", ""));

                    if (isPresent) {

                        onDutyText.setVisibility(View.GONE);
                        String punchInTimeText;
                        profileNameText.setText(appPrefs.getUserData().name);
                        ArrayList<AttendanceRecord> studentRecords = attendanceDb.getClassAttendance(classId, record.userId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));

                        p = "";

                        if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {
                            for (AttendanceRecord z : studentRecords) {
                                p = z.status;

                                if (p.equals("O")) {
                                    nameText.setVisibility(View.VISIBLE);
                                    nameText.setText(z.remarks);
                                    attendanceText.setText(z.status);
                                }
                                else {
                                    attendanceText.setText(z.status);
                                    if (!z.status.equals("A")) {
                                        nameText.setVisibility(View.GONE);
                                        punchInTimeText = "Time:" + (z.inTime);
                                        nameText.setText(punchInTimeText);
                                    } else {
                                        nameText.setVisibility(View.GONE);
                                        attendanceText.setText(z.status);
                                    }
                                }
                            }
                        } else {

                            for (AttendanceRecord z : studentRecords) {
                                p = z.status;
                                if (p.equals("O")) {
                                    nameText.setVisibility(View.VISIBLE);
                                    nameText.setText(z.remarks);
                                    attendanceText.setText(z.status);
                                }
                                else {
                                    attendanceText.setText(z.status);
                                    if (!z.status.equals("A")) {
                                        nameText.setVisibility(View.GONE);
                                        punchInTimeText = "Time:" + (z.inTime);
                                        nameText.setText(punchInTimeText);
                                    } else {
                                        nameText.setVisibility(View.GONE);
                                        attendanceText.setText(z.status);
                                    }
                                }
                            }
                        }
                        if (p.equals("P")) {


                            ArrayList<AttendanceRecord> pStudents = new ArrayList<AttendanceRecord>();
                            ArrayList<AttendanceRecord> previousP = new ArrayList<AttendanceRecord>();

                            if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {
                                nameText.setVisibility(View.VISIBLE);
                                attendanceText.setVisibility(View.GONE);
                                totalText.setVisibility(View.GONE);
                                presentText.setVisibility(View.GONE);
                                otherText.setVisibility(View.GONE);
                                absentText.setVisibility(View.GONE);

                                for (AttendanceRecord z : attendanceDb.getLatestAttendance(record.userId, classId, prefs.getString("repeat", ""))) {
                                    nameText.setVisibility(View.VISIBLE);
                                    nameText.setText("Last Marked " + z.date + "\n" + z.inTime);

                                }
                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                    && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {

                                pStudents = attendanceDb.getSessionAttendance(record.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""), "today");

                                if (pStudents != null && pStudents.size() > 0) {
                                    if (pStudents.get(0).classId != null) {
                                        for (AttendanceRecord z : pStudents) {
                                            p = z.sessionStatus;

                                            if (p != null && p.equals("P")) {
                                                nameText.setVisibility(View.VISIBLE);
                                                nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));

                                                if (!z.inTime.equals(z.outTime)) {
                                                    nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));

                                                }
                                            }
                                        }
                                    }

                                }
                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                    && !prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                // Only the first row bound after the class ended leaves the screen.
                                if (!isFinishing()) {
                                    sessionManager.setDayNightFlag("");
                                    startActivity(new Intent(getApplicationContext(), Splash.class));
                                    ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                            } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + 600000
                                        && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {

                                    previousP = attendanceDb.getSessionAttendance(record.userId, classId, DateTimeUtils.previousDate(), prefs.getString("repeat", ""), "previous");
                                    pStudents = attendanceDb.getSessionAttendance(record.userId, classId, DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""), "next");

                                    if (pStudents != null && pStudents.size() > 0 && pStudents.get(0).classId != null) {
                                        for (AttendanceRecord z : pStudents) {
                                            p = z.sessionStatus;
                                            if (p != null && p.equals("P")) {
                                                nameText.setVisibility(View.VISIBLE);
                                                nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));

                                                if (previousP != null && previousP.size() > 0 && previousP.get(0).classId != null) {

                                                    nameText.setText(DateTimeUtils.formatTime12Hour((previousP.get(0).inTime)) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));
                                                }else {
                                                    nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));
                                                    if (!z.inTime.equals(z.outTime)) {
                                                        nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));

                                                    }
                                                }
                                            }
                                        }
                                    } else if (previousP != null && previousP.size() > 0 && previousP.get(0).classId != null) {
                                        for (AttendanceRecord z : previousP) {
                                            p = z.sessionStatus;

                                            if (p != null && p.equals("P")) {
                                                nameText.setVisibility(View.VISIBLE);
                                                nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime));

                                                if (!z.inTime.equals(z.outTime)) {
                                                    nameText.setText(DateTimeUtils.formatTime12Hour(z.inTime) + "-" + DateTimeUtils.formatTime12Hour(z.outTime));

                                                }
                                            }
                                        }
                                    }

                                } else {
                                    // Only the first row bound after the class ended leaves the screen.
                                    if (!isFinishing()) {
                                        sessionManager.setDayNightFlag("");
                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            }
                        }
                    } else if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {
                        profileNameText.setText(appPrefs.getUserData().name);
                        Log.e("VenueStudentsNight_pro", "bind:TotalOutAttendance " + totalAttendance.size() + "/" + visibleStudents.size());
                        attendanceText.setVisibility(View.GONE);
                        totalText.setVisibility(View.GONE);
                        presentText.setVisibility(View.GONE);
                        otherText.setVisibility(View.GONE);
                        absentText.setVisibility(View.GONE);

                        for (AttendanceRecord z : attendanceDb.getLatestAttendance(record.userId, classId, prefs.getString("repeat", ""))) {
                            nameText.setVisibility(View.VISIBLE);
                            nameText.setText("Last Marked " + z.date + "\n" + z.inTime);
                        }
                    } else {
                        if (sessionManager.getDayNightFlag().equalsIgnoreCase("7")) {
                            onDutyText.setVisibility(View.GONE);
                        }

                        // This is the absent default for status one.
                        attendanceText.setText("A");
                        nameText.setVisibility(View.GONE);
                        profileNameText.setText(appPrefs.getUserData().name);
                        Log.e("VenueStudentsNight_pro", "bind:TotalIn " + totalAttendance.size() + "/" + visibleStudents.size());
                    }
                }
                // The photo path is the user selfies folder plus the userId and ".jpg". The
                // placeholder shows while Picasso loads the file.
                String imagePath = SelfieStorage.getUserSelfiesDir(context)+record.userId+".jpg";
                Log.e("MyPath",imagePath);
                RequestCreator requestCreator = Picasso.get().load(new File(imagePath));
                requestCreator.placeholder(R.drawable.profile_pic);
                requestCreator.into(profilePic);
                studentNameText.setText(record.name);
                rollNumberText.setText(record.rollNumber);
                // The web icon is the default, replaced below for record types two and three.
                whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.web));
                // On-duty click opens the leave type picker
                onDutyText.setOnClickListener(new OnDutyClickListener(record));

                // A row tap logs analytics, then decides whether marking is allowed. When
                // getDate() is "mark", the value is changed and the dialog opens without any
                // checks.
                clickHereText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLog.log("repeat", prefs.getString("repeat", ""));
                        Bundle params = new Bundle();
                        params.putString("college_id", appPrefs.getUserData().id);
                        params.putString("user_id",  appPrefs.getUserData().email);
                        params.putString("user_type",  appPrefs.getUserData().status);
                        analytics.logEvent("VenueStudentsNight_pro_Info", params);


                        if (!sessionManager.getDate().equals("mark")) {

                            // A manual device clock stops the tap here, and isAutoTimeEnabled has
                            // already shown the settings alert.
                            if (!isAutoTimeEnabled()) {
                                return;
                            }

                            // Any repeat value other than "4" is checked against the class window.
                            // Repeat "4" instead requires date1 to equal today's date.
                            if (!prefs.getString("repeat", "").equals("4")) {

                                if (user.isStatusThree()) {
                                    try {
                                        // Both branches of this test apply the same window rule.
                                        // Inside the window, the mark dialog opens; outside it,
                                        // the flag is cleared, Splash opens and a toast says the
                                        // class has ended, while this screen stays open.
                                        if (nameText.getText().toString().equals("0:0")) {
                                            if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                showMarkDialog(record);
                                                return;
                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && !prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                sessionManager.setDayNightFlag("");

                                                startActivity(new Intent(getApplicationContext(), Splash.class));
                                                ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();

                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                            } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                                // Before the start time, marking is still allowed on
                                                // the morning after the class day, until ten minutes
                                                // after the parsed end.
                                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + 600000
                                                        && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {

                                                    showMarkDialog(record);

                                                    return;
                                                } else {
                                                    sessionManager.setDayNightFlag("");

                                                    startActivity(new Intent(getApplicationContext(), Splash.class));
                                                    ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else {
                                            if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                showMarkDialog(record);
                                                return;
                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && !prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                sessionManager.setDayNightFlag("");

                                                startActivity(new Intent(getApplicationContext(), Splash.class));
                                                ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();

                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                            } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + 600000
                                                        && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {

                                                    showMarkDialog(record);

                                                    return;
                                                } else {
                                                    sessionManager.setDayNightFlag("");

                                                    startActivity(new Intent(getApplicationContext(), Splash.class));
                                                    ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                } else if (user.isStatusOne()) {
                                    // Status one uses the same window rule.
                                    try {

                                        if (nameText.getText().toString().equals("0:0")) {
                                            if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                showMarkDialog(record);
                                                return;
                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && !prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                sessionManager.setDayNightFlag("");

                                                startActivity(new Intent(getApplicationContext(), Splash.class));
                                                ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();

                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                            } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + 600000
                                                        && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                                    showMarkDialog(record);

                                                    return;
                                                } else {
                                                    sessionManager.setDayNightFlag("");

                                                    startActivity(new Intent(getApplicationContext(), Splash.class));
                                                    ToastCompat.makeText(getApplicationContext(), "Class has ended 1", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                        } else {
                                            if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                showMarkDialog(record);
                                                return;
                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))
                                                    && !prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                                sessionManager.setDayNightFlag("");

                                                startActivity(new Intent(getApplicationContext(), Splash.class));
                                                ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();

                                            } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                            } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classstart", ""))) {
                                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(prefs.getString("classend", "")) + 600000
                                                        && prefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                                    showMarkDialog(record);

                                                    return;
                                                } else {
                                                    sessionManager.setDayNightFlag("");

                                                    startActivity(new Intent(getApplicationContext(), Splash.class));
                                                    ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                } else if (attendanceText.getText().equals("A")) {

                                    // Other roles apply the same window rule to the row.
                                    long runningTime = System.currentTimeMillis();
                                    String classStartAt = prefs.getString("classstart", "");
                                    long classStartAtValue = DateTimeUtils.parseTimeToMillis(classStartAt);

                                    String classDay = prefs.getString("classday", "");
                                    String currentDay = DateTimeUtils.dayName();
                                    String yesterdayDay = DateTimeUtils.yesterdayDayName();


                                    if (runningTime >= classStartAtValue && classDay.equalsIgnoreCase(currentDay)) {
                                        showMarkDialog(record);
                                    } else if (runningTime >= classStartAtValue && !classDay.equalsIgnoreCase(currentDay)) {
                                        sessionManager.setDayNightFlag("");

                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();

                                    } else if (runningTime >= classStartAtValue) {
                                    } else if (runningTime < classStartAtValue) {
                                        String classEndedAt = prefs.getString("classend", "");
                                        long classEndedAtValue = DateTimeUtils.parseTimeToMillis(classEndedAt);
                                        if (runningTime < classEndedAtValue + 600000 && classDay.equalsIgnoreCase(yesterdayDay)) {
                                            showMarkDialog(record);
                                        } else {
                                            sessionManager.setDayNightFlag("");

                                            startActivity(new Intent(getApplicationContext(), Splash.class));
                                            ToastCompat.makeText(getApplicationContext(), "Class has ended 1", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {

                                    long runningTime = System.currentTimeMillis();
                                    String classStartAt = prefs.getString("classstart", "");
                                    long classStartAtValue = DateTimeUtils.parseTimeToMillis(classStartAt);

                                    String classDay = prefs.getString("classday", "");
                                    String currentDay = DateTimeUtils.dayName();
                                    String yesterdayDay = DateTimeUtils.yesterdayDayName();


                                    if (runningTime >= classStartAtValue && classDay.equalsIgnoreCase(currentDay)) {
                                        showMarkDialog(record);
                                    } else if (runningTime >= classStartAtValue && !classDay.equalsIgnoreCase(currentDay)) {
                                        sessionManager.setDayNightFlag("");

                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();

                                    } else if (runningTime >= classStartAtValue) {
                                    } else if (runningTime < classStartAtValue) {
                                        String classEndedAt = prefs.getString("classend", "");
                                        long classEndedAtValue = DateTimeUtils.parseTimeToMillis(classEndedAt);
                                        if (runningTime < classEndedAtValue + 600000 && classDay.equalsIgnoreCase(yesterdayDay)) {
                                            showMarkDialog(record);
                                            AppLog.log("VenueStudentsNight_pro", "Attendance marked already");
                                        } else {
                                            sessionManager.setDayNightFlag("");

                                            startActivity(new Intent(getApplicationContext(), Splash.class));
                                            ToastCompat.makeText(getApplicationContext(), "Class has ended 1", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                // Taps checked against the window never reach the date1 test or
                                // the final showMarkDialog below.
                                return;
                            }

                            // With repeat "4", marking is allowed only on the day stored in date1.
                            // Otherwise Splash opens with a toast, and this screen stays open.
                            if (!prefs.getString("date1", "").equals(DateTimeUtils.currentDate())
                                    || !prefs.getString("repeat", "").equals("4")) {
                                startActivity(new Intent(getApplicationContext(), Splash.class));

                                ToastCompat.makeText(getApplicationContext(), "This has ended ", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } else {
                            // "mark" becomes "mark1", so the next tap goes through the checks.
                            sessionManager.setDate("mark1");
                        }
                        showMarkDialog(record);
                    }
                });

                // Type one keeps the web icon, type two shows the android icon and type three the
                // ios icon. Any other type keeps the default set above.
                if(record.isTypeOne()){
                    whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.web));
                }else if (record.isTypeTwo()){
                    whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.android));
                }else if (record.isTypeThree()){
                    whoIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ios));
                }
            }

            /**
             * Holds the row's record so the on-duty tap opens the leave picker for the right
             * student.
             */
            class OnDutyClickListener implements View.OnClickListener {
                private final ReportResponse.ReportEntry record;

                OnDutyClickListener(ReportResponse.ReportEntry record) {
                    this.record = record;
                }

                @Override
                public void onClick(View view) {
                    showLeaveDialog(record);
                }
            }

        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic task so it no longer posts after the activity is gone, then closes
        // localDb.
        handler.removeCallbacks(periodicRunnable);
        if (localDb != null) {
            localDb.close();
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Maps menu items to screens. Both the Upload item and the Un-Uploaded badge open
        // Upload_Attandance, and unknown items are consumed without any action.
        if (item.getItemId() == R.id.menu_setting) {
            intent = new Intent(context, SettingsPage.class);

        } else if (item.getItemId() == R.id.Upload) {
            intent = new Intent(context, Upload_Attandance.class);
        } else if (item.getItemId() == R.id.refresh_new) {
            intent = new Intent(context, Upload_Attandance.class);
        } else if (item.getItemId() == R.id.menu_help) {
            intent = new Intent(context, Help.class);
        }else if (item.getItemId() == R.id.reload_data) {
            intent = new Intent(context, RefreshList.class)
                    .putExtra("class", classInfo);
        } else {
            return true;
        }

        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume() {
        // Restarts the periodic task, then decides whether to reload or leave. Repeat "4" needs
        // date1 to be today, a "mark" date value reloads at once, and other cases apply the class
        // window rule. Inside the window the roster reloads from the database; outside it the flag
        // is cleared and Splash opens.
        super.onResume();
        // The periodic upload task runs again once the screen is back from a mark screen.
        handler.removeCallbacks(periodicRunnable);
        handler.post(periodicRunnable);
        Intent intent;
        if (prefs.getString("repeat", "").equals("4")){
            if (prefs.getString("date1", "").equals(DateTimeUtils.currentDate())) {
                // Both branches read the local database. With a connection, loadStudents uses a
                // new DatabaseManager and the classId field; without one, loadLocalStudents uses
                // localDb.
                if (NetworkChecker.hasInternetConnection(VenueStudentsNight_pro.this)) {
                    // notifyDataSetChanged rebinds the current rows at once, before the reload
                    // replaces the adapter.
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }
                    loadStudents(prefs.getString("classid", ""),prefs.getString("repeat",""));

                } else {
                    if (studentAdapter != null) {
                        studentAdapter.notifyDataSetChanged();
                    }

                    loadLocalStudents(prefs.getString("classid",""), prefs.getString("repeat",""));
                    return;
                }
            } else {
                ToastCompat.makeText(getApplicationContext(), "Your class has been finished ", Toast.LENGTH_SHORT).show();
                intent = new Intent(getApplicationContext(), Splash.class);
                startActivity(intent);
                return;
            }
        } else if (sessionManager.getDate().equals("mark")) {

            if (NetworkChecker.hasInternetConnection(VenueStudentsNight_pro.this)) {
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }

                loadStudents(prefs.getString("classid",""), prefs.getString("repeat",""));
                 return;
            } else {
                if (studentAdapter != null) {
                    studentAdapter.notifyDataSetChanged();
                }

                loadLocalStudents(prefs.getString("classid",""),  prefs.getString("repeat",""));
                return;

                }
        } else {
                long runningTime = System.currentTimeMillis();
                String classStartAt = prefs.getString("classstart", "");
                long classStartAtValue = DateTimeUtils.parseTimeToMillis(classStartAt);

                String classDay = prefs.getString("classday", "");
                String currentDay = DateTimeUtils.dayName();
                String yesterdayDay = DateTimeUtils.yesterdayDayName();


                // On the class day after the start time, the list reloads.
                if (runningTime >= classStartAtValue && classDay.equalsIgnoreCase(currentDay)) {
                    if (NetworkChecker.hasInternetConnection(VenueStudentsNight_pro.this)) {
                        if (studentAdapter != null) {
                            studentAdapter.notifyDataSetChanged();
                        }

                        loadStudents(prefs.getString("classid",""),prefs.getString("repeat",""));
                        return;

                    } else {
                        if (studentAdapter != null) {
                            studentAdapter.notifyDataSetChanged();
                        }

                        loadLocalStudents(prefs.getString("classid",""), prefs.getString("repeat",""));
                        return;

                        }
                } else if (runningTime >= classStartAtValue && !classDay.equalsIgnoreCase(currentDay)) {
                    sessionManager.setDayNightFlag("");

                    ToastCompat.makeText(getApplicationContext(), "Your class has been finished ", Toast.LENGTH_SHORT).show();
                    intent = new Intent(getApplicationContext(), Splash.class);
                    startActivity(intent);
                    return;
                } else if (runningTime >= classStartAtValue) {
                } else if (runningTime < classStartAtValue) {
                    String classEndedAt = prefs.getString("classend", "");
                    long classEndedAtValue = DateTimeUtils.parseTimeToMillis(classEndedAt);
                    // Before the start time, the list reloads only on the day after the class day,
                    // and only until ten minutes past the parsed end.
                    if (runningTime < classEndedAtValue + 600000 && classDay.equalsIgnoreCase(yesterdayDay)) {

                        if (NetworkChecker.hasInternetConnection(VenueStudentsNight_pro.this)) {
                            if (studentAdapter != null) {
                                studentAdapter.notifyDataSetChanged();
                            }

                            loadStudents(prefs.getString("classid",""),prefs.getString("repeat",""));
                            return;

                        } else {
                            if (studentAdapter != null) {
                                studentAdapter.notifyDataSetChanged();
                            }

                            loadLocalStudents(prefs.getString("classid",""), prefs.getString("repeat",""));
                            return;

                        }
                    } else {
                        sessionManager.setDayNightFlag("");

                        ToastCompat.makeText(getApplicationContext(), "Your class has been finished ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(getApplicationContext(), Splash.class);
                        startActivity(intent);
                        return;
                    }
                }
            }
        }
}
