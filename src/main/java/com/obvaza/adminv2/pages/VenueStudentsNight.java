/*
 * Shows a night-shift attendance screen for one class schedule, which arrives in the launching
 * intent under "z", and lets the operator open a mark-attendance or leave flow for each student.
 * When online, onCreate posts a roster request with Ion. A usable reply is stored through
 * DatabaseManager, and the roster and today's attendance are then reread on a worker thread and
 * handed to StudentListAdapter on the UI thread. Every load writes the running class's keys into
 * the "runningclass" preferences. Row binding, the tap handlers and onBackPressed read those keys
 * back to decide whether the class window is still open.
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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.service.DailyService;
import com.obvaza.adminv2.views.RefreshList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import me.drakeet.support.toast.ToastCompat;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * State is shared across threads. studentEntries and recordList are replaced on worker threads and
 * reach the adapter only inside runOnUiThread. classPrefs and prefsEditor carry the running-class
 * keys that each time-window check reads. letterPositions is filled by every adapter that gets
 * built.
 */
public class VenueStudentsNight extends AppCompatActivity {



    Context context = this;
    /**
     * Class id used by loadStudents and by each attendance query in row binding. It stays empty
     * until a load finds at least one student and sets it to classSchedule.studentId.
     */
    String currentClassId = "";
    TextView profileText;


    ArrayList<AttendanceRecord> recordList = new ArrayList<>();
    private TextView versionText;
    ProgressBar progressBar;
    TextView otherText;
    StudentListAdapter adapter;
    Button retryButton;
    TextView errorText;
    app.prefs2.AppPreferences appSettings;
    MenuItem refreshMenuItem;
    FirebaseAnalytics analytics;
    /**
     * Layout ids of the 26 index buttons. setupLetterButtons gives them one shared listener that
     * reads the tapped button's own text, so each label must match the uppercase first letters
     * used as keys in letterPositions.
     */
    private int[] letterButtonIds = {
            R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD,
            R.id.btnE, R.id.btnF, R.id.btnG, R.id.btnH,
            R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL,
            R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP,
            R.id.btnQ, R.id.btnR, R.id.btnS, R.id.btnT,
            R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX,
            R.id.btnY, R.id.btnZ,
    };
    /**
     * Latches on the first row bind that finds an attendance summary. "Total Count" and
     * totalStudents are captured once, from the list size at that moment, and the absent figure is
     * always computed against that captured total.
     */
    boolean totalCounted = false;
    RecyclerView studentList;
    ArrayList<ReportEntry> studentEntries = new ArrayList<>();
    int totalStudents = 0;
    /**
     * Maps an uppercase first letter to the adapter position of the first student with that
     * letter. It is created once in onCreate and only added to, so a letter keeps the position
     * from the first list that introduced it.
     */
    HashMap<String, Integer> letterPositions;
    AppPreferences session;
    /**
     * Schedule taken from the intent; its fields serve as the class keys. studentId is the class
     * id and name the repeat value, replaced by "4" when email is "4". rollNumber is the class
     * name, fatherName and mobile the start and end, dob the class day, gender the fallback sync
     * timestamp.
     */
    StudentRecord classSchedule;
    private Button submitButton;
    /**
     * The "runningclass" preferences. Loads write the class keys here with commit. The time-window
     * checks in bind, the click handlers and onBackPressed read classstart, classend, classday and
     * repeat back from here.
     */
    SharedPreferences classPrefs;
    SharedPreferences.Editor prefsEditor;
    private Button cancelButton;
    DatabaseManager attendanceDb;
    DatabaseManager recordDb;
    UserRecord userInfo;
    TextView totalText;
    TextView presentText;
    TextView absentText;
    Button letterButton;

    AlertDialog.Builder dialogBuilder;
    AlertDialog.Builder passcodeDialogBuilder;
    ProgressDialog progressDialog;
    AlertDialog activeDialog;
    /**
     * Rows from getAttendanceNotUploaded, replaced on each call of loadUnuploadedCount; only its
     * size is used, as the count in the menu title.
     */
    ArrayList<AttendanceRecord> unuploadedList;
    LinearLayout errorLayout;
    LinearLayout loadingLayout;
    /**
     * Result of the last checkAutoTimeSettings call. It is kept as a field, so when a setting
     * can't be read the previous value is returned; that value starts as false.
     */
    boolean autoTimeOk;
    /**
     * Counter that lets onBindViewHolder start the tutorial at most once per activity instance.
     */
    private int tutorialShown = 0;

    /**
     * Switches the screen to its error state and maps the given text to a message. The retry
     * listener is set again on every call. Pressing retry logs an analytics event, restores the
     * loading state and calls fetchStudentsFromServer, so retry always goes back to the network
     * rather than to the stored roster.
     */
    private void showError(String reason) {

        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        studentList.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        // The match is a case-sensitive prefix test. The "No Internet Connection..." text passed
        // by onCreate does not match either prefix, so it is shown as written.
        if (reason.startsWith("Unable to resolve host")) {
            errorText.setText("No internet connection");
            Log.e("VenueStudentsNight", "error:1 fasfdafa");
            retryButton.setVisibility(View.VISIBLE);

        } else {
            if (reason.startsWith("Forbidden")) {
                errorText.setText("Please Try again");
            } else {
                errorText.setText(reason);
            }
            retryButton.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("college_id", session.getUserData().id);
                params.putString("user_id", session.getUserData().email);
                params.putString("user_type", session.getUserData().status);
                analytics.logEvent("VenueStudentsNight_Info", params);
                studentList.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);

                errorLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                fetchStudentsFromServer();
            }

        });

    }

    /**
     * Rereads the roster and today's attendance from the local database on a new thread, then
     * rebuilds the adapter on the UI thread. The letter buttons call this with a position from
     * letterPositions. classId is only logged: the queries use currentClassId, so a call made
     * before any load has set it queries with an empty id.
     */
    private void loadStudents(final String classId, final String repeat, final int scrollPosition) {

        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // A separate DatabaseManager instance is opened for each call; this one is not the
        // attendanceDb that onDestroy closes.
        final DatabaseManager db = new DatabaseManager(this);
        AppLog.log("kkkkkkkkk:refresh", classId + repeat);
        new Thread(new Runnable() {
            @Override
            public void run() {

                String classId1 = currentClassId;
                recordList = db.getAttendanceForClass(classId1, DeviceUtils.currentDateLocal(), repeat);
                //load students
                studentEntries = db.getStudentsByClass(classId1, repeat);
                // Views may only be changed on the UI thread, so the result is applied inside
                // runOnUiThread after both queries have finished.
                runOnUiThread(new Runnable() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void run() {

                        if (studentEntries.size() > 0) {
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            errorText.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            studentList.setVisibility(View.VISIBLE);
                            // A new layout manager is attached so that the scroll call below acts
                            // on the manager the list actually uses. Offset 0 puts the target row
                            // flush with the top; for example, if "M" maps to 12, row 12 becomes
                            // the first visible row.
                            LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
                            llm.setOrientation(LinearLayoutManager.VERTICAL);
                            studentList.setLayoutManager(llm);
                            // The new adapter's constructor also adds any new first letters of
                            // this list to letterPositions.
                            adapter = new StudentListAdapter(studentEntries);
                            adapter.notifyDataSetChanged();
                            studentList.setAdapter(adapter);
                            llm.scrollToPositionWithOffset(scrollPosition, 0);

                        } else {
                            showError("No Users are enrolled...");
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);

                        }
                    }

                });

            }
        }).start();
    }

    //-------filter records based on search query-------
    private void filterStudents(String query) {
        if (adapter != null) {
            adapter.filter(query);
        }
    }

    /**
     * Entry point for the server-failure paths: a 403 reply, a null result or a parse exception.
     * It reuses the stored-roster load.
     */
    private void fallBackToStoredStudents(final String message) {
        startLoadStudents(message);

    }

    /**
     * Loads the roster stored earlier for this class, without any network call. On a non-empty
     * roster it shows the list and records the running class in classPrefs. On an empty one the
     * error shown depends on message and then on user status. Every shown caller passes "Something
     * went wrong", so that is the text an empty stored roster shows.
     */
    private void startLoadStudents(final String message) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The repeat key is email when email is "4" and name otherwise. The same choice
                // recurs in every load and store, so reads and writes use matching keys.
                if (classSchedule.email.equals("4")) {
                    studentEntries = attendanceDb.getStudentsByClass(classSchedule.studentId, classSchedule.email);
                    recordList = recordDb.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.email);
                } else {
                    studentEntries = attendanceDb.getStudentsByClass(classSchedule.studentId, classSchedule.name);
                    recordList = recordDb.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.name);
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        errorText.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        studentList.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        // The adapter is built before the size check, so letterPositions picks up
                        // this list's letters even though the list view gets the adapter only when
                        // the roster is non-empty.
                        adapter = new StudentListAdapter(studentEntries);
                        if (studentEntries.size() > 0) {
                            studentList.setAdapter(adapter);
                            currentClassId = classSchedule.studentId;
                            // For the "4" schedule the window is stored as "0:0" to "23:55", so
                            // the time checks treat the class as running all day. Other schedules
                            // store fatherName and mobile.
                            if (classSchedule.email.equals("4")) {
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
                            // classstart1 holds the gender field, the same value
                            // fetchStudentsFromServer falls back to as its last timestamp; the
                            // click handler logs it.
                            prefsEditor.putString("classstart1", classSchedule.gender);
                            prefsEditor.putString("classid", classSchedule.studentId);
                            // date1 and classday are stored with the other keys, so the
                            // preferences always describe the class loaded most recently.
                            prefsEditor.putString("date1", DateTimeUtils.currentDate());
                            prefsEditor.putString("classday", classSchedule.dob);
                            // commit writes synchronously, so the keys are persisted before this
                            // runnable returns and before any row bind reads them.
                            prefsEditor.commit();
                        } else if (message.equals("Something went wrong")) {
                            showError(message);
                        } else if (userInfo.isStatusThree()) {
                            showError("No users are enrolled");
                        } else if (userInfo.isStatusOne()) {
                            showError("No Users are enrolled");
                        }
                    }

                });

            }
        }).start();
    }

    /**
     * Asks the server for roster entries changed since the newest stored timestamp, then always
     * ends in a local-database load. A reply whose total is not 403 goes to saveAndLoadRecords. A
     * 403, a null result or a parse exception goes to fallBackToStoredStudents. The views are put
     * into the loading state first, so a slow reply shows the progress views for up to the
     * 60-second timeout.
     */
    private void fetchStudentsFromServer() {

        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        studentList.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // userInfo is refreshed here because the empty-roster branches of the later loads choose
        // their message from its status.
        userInfo = session.getUserData();
        Log.e("VenueStudentsNight", "fetch: " + userInfo.isStatusThree() + " " + userInfo.isStatusOne());


        // Newest stored timestamp for this class and repeat key. If none exists, the schedule's
        // gender field is used instead.
        String lastTime = classSchedule.email.equals("4") ? attendanceDb.getLastTimestamp(classSchedule.studentId, classSchedule.email) :
                attendanceDb.getLastTimestamp(classSchedule.studentId, classSchedule.name);
        if (lastTime == null || lastTime.equals(""))
            lastTime = classSchedule.gender;

        // Only the text before the first space is sent. A value "X Y" sends "X", and a value
        // without a space is sent whole.
        lastTime = lastTime.split(" ")[0];

        // Arcade.roster builds the request, and only element 1 is sent as the body.
        String data[] = Arcade.roster(classSchedule.studentId, userInfo.id, lastTime, appSettings.getDbName());

        AppLog.log("VenueStudentsNight", "fetch: data : " + Arrays.toString(data) + "\n " + appSettings.getText());

        // The endpoint is the base address from appSettings plus "api/web". The session key and
        // database name go in headers, and the body is the JSON string from the roster helper.
        Builders.Any.B req = Ion.with(this).load(appSettings.getText() + "api/web");
        req.setTimeout(60000);
        req.setHeader("Content-Type", "application/json");
        req.setHeader("API_KEY", session.getSessionKey());
        req.setHeader("Database", appSettings.getDbName());

        req.setStringBody(data[1].toString()).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception exception, String result) {
                AppLog.log("VenueStudentsNight", "onSuccess: " + result);
                if (result != null) {
                    try {
                        ReportResponse response = new Gson().fromJson(result, ReportResponse.class);
                        // total works as a status code here, not as a count. When it is 1,
                        // studentEntries is replaced by the server reports before storing. Every
                        // value other than 403 then reaches saveAndLoadRecords. With any other
                        // value, the entries already held are stored and reread.
                        if (response.total == 1) {
                            studentEntries = response.reports;
                            saveAndLoadRecords();

                        }

                        if (response.total == 403) {
                            fallBackToStoredStudents("Something went wrong");
                            return;
                        }
                        saveAndLoadRecords();

                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                fallBackToStoredStudents("Something went wrong");
            }

        });

    }

    /**
     * Counts attendance rows not yet uploaded on a worker thread. The menu item shows the count as
     * "Un-Uploaded (n)" and is hidden when the count is zero. refreshMenuItem must exist first,
     * which is why onCreateOptionsMenu calls this only after looking it up. The adapter refresh
     * also recomputes each row's un-uploaded badge.
     */
    private void loadUnuploadedCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                unuploadedList = new ArrayList<>();
                unuploadedList = attendanceDb.getAttendanceNotUploaded("0");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if (unuploadedList.size() > 0) {
                            refreshMenuItem.setVisible(true);
                            refreshMenuItem.setTitle("Un-Uploaded (" + unuploadedList.size() + ")");
                        } else {
                            refreshMenuItem.setVisible(false);
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Gives all 26 letter buttons one listener. A letter found in letterPositions appears in the
     * floating badge, and the list is reloaded from the database scrolled to that letter's first
     * row. A missing letter shows a message instead. The scroll listener set in onCreate hides the
     * badge again when the list's scroll state changes.
     */
    private void setupLetterButtons() {

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;


                // The lookup uses the button label as the key, so it relies on the constructor
                // having stored uppercase letters.
                if (letterPositions.containsKey(button.getText().toString())) {

                    int position = letterPositions.get(button.getText().toString());
                    Log.e("VenueStudentsNight", "Position " + position);
                    letterButton.setVisibility(View.VISIBLE);
                    letterButton.setText(button.getText().toString());
                    letterButton.setTextColor(getResources().getColor(R.color.white));
                    letterButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                    // The class id and repeat key come from classPrefs, which were written by the
                    // last successful load.
                    loadStudents(classPrefs.getString("classid", ""), classPrefs.getString("repeat", ""), position);
                } else {
                    AppLog.showMessage(context, "No name to this alphabet");

                }
            }
        };


        for (int id : letterButtonIds) {
            findViewById(id).setOnClickListener(onClick);
        }
    }

    /**
     * Stores the server roster when it has entries, then rereads roster and today's attendance, so
     * the list always shows stored rows rather than the raw reply. The thread body is chosen once,
     * from studentEntries.size() at call time. A non-empty list is written, reread and shown
     * without a further check. An empty list skips the write and shows either the stored roster or
     * an error. Both bodies write the running-class keys and set currentClassId.
     */
    private void saveAndLoadRecords() {

        AppLog.log("ARAY", classSchedule.email);
        Thread t = studentEntries.size() > 0 ? new Thread(new Runnable() {
            @Override
            public void run() {
                // The list reference is taken before the reread below replaces the field, so
                // exactly the server entries are written.
                ArrayList<ReportEntry> students = studentEntries;

                if (classSchedule.email.equals("4"))
                    attendanceDb.addStudents(classSchedule.studentId, students, "4");
                else
                    attendanceDb.addStudents(classSchedule.studentId, students, classSchedule.name);

                //load students
                if (classSchedule.email.equals("4"))
                    studentEntries = attendanceDb.getStudentsByClass(classSchedule.studentId, "4");
                else
                    studentEntries = attendanceDb.getStudentsByClass(classSchedule.studentId, classSchedule.name);
                if (classSchedule.email.equals("4"))
                    recordList = recordDb.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.email);

                else
                    recordList = recordDb.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.name);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        studentList.setVisibility(View.VISIBLE);
                        // The adapter is built from the reread list. Row positions and letter
                        // positions therefore follow the database order, not the order of the
                        // server reply.
                        adapter = new StudentListAdapter(studentEntries);
                        studentList.setAdapter(adapter);
                        if (classSchedule.email.equals("4")) {
                            studentList.setAdapter(adapter);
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
                        prefsEditor.putString("classday", classSchedule.dob);
                        prefsEditor.commit();
                        currentClassId = classSchedule.studentId;
                    }
                });

            }
        }) : new Thread(new Runnable() {
            @Override
            public void run() {

                // Nothing came from the server, so the roster stored by earlier syncs is shown if
                // there is one.
                if (classSchedule.email.equals("4"))
                    studentEntries = attendanceDb.getStudentsByClass(classSchedule.studentId, classSchedule.email);
                else
                    studentEntries = attendanceDb.getStudentsByClass(classSchedule.studentId, classSchedule.name);
                if (classSchedule.email.equals("4"))
                    recordList = recordDb.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.email);
                else
                    recordList = recordDb.getAttendanceForClass(classSchedule.studentId, DeviceUtils.currentDateLocal(), classSchedule.name);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (studentEntries.size() > 0) {
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            errorText.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);
                            studentList.setVisibility(View.VISIBLE);
                            adapter = new StudentListAdapter(studentEntries);


                            studentList.setAdapter(adapter);
                            // In this path the repeat key is taken from email when it is "4",
                            // which gives the same "4" value as the other path. A biometric class
                            // spans the whole day here too; others store their own start and end.
                            if (classSchedule.email.equals("4")) {
                                studentList.setAdapter(adapter);
                                prefsEditor.putString("repeat", classSchedule.email);

                            } else {
                                prefsEditor.putString("repeat", classSchedule.name);

                            }
                            prefsEditor.putString("timespen", DateTimeUtils.nullToZero(classSchedule.getStatusText()));
                            prefsEditor.putString("classname", classSchedule.rollNumber);
                            prefsEditor.putString("classstart", classSchedule.email.equals("4") ? "0:0" : classSchedule.fatherName);
                            prefsEditor.putString("classend", classSchedule.email.equals("4") ? "23:55" : classSchedule.mobile);
                            prefsEditor.putString("classstart1", classSchedule.gender);
                            prefsEditor.putString("classid", classSchedule.studentId);
                            prefsEditor.putString("date1", DateTimeUtils.currentDate());
                            prefsEditor.putString("classday", classSchedule.dob);
                            prefsEditor.commit();
                            currentClassId = classSchedule.studentId;

                        } else {
                            // An empty stored roster shows a status-based message. For a user who
                            // is neither status three nor status one, the progress views simply
                            // stay up.
                            if (userInfo.isStatusThree()) {
                                showError("No users are enrolled");
                            } else if (userInfo.isStatusOne())
                                showError("No Users are enrolled");

                        }

                    }
                });

            }
        });
        // Started here so that whichever body was chosen runs off the UI thread; the callers
        // return without waiting for it.
        t.start();

    }


    /**
     * Adapter over the roster entries. students is the visible list and allStudents a copy taken
     * at construction, and filter rebuilds students from that copy. students is the very list
     * object the activity passed in, so filtering also changes the contents of the activity's
     * studentEntries. As a SectionIndexer it exposes the sorted first letters and maps each to its
     * first row through letterPositions.
     */
    class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.StudentViewHolder> implements Marker, SectionIndexer {

        private ArrayList<ReportEntry> students = new ArrayList<>();
        private ArrayList<ReportEntry> allStudents =
                new ArrayList<>();
        String sections[];

        /**
         * Each entry's name is uppercased to its first letter, and only a letter's first
         * occurrence is kept. For example, "anu", "Arun", "bala" give A→0 and B→2. sections is the
         * sorted key set of the whole shared map, so it can include letters kept from an earlier
         * list.
         */
        StudentListAdapter(ArrayList<ReportEntry> students) {
            this.students = students;
            this.allStudents.addAll(students);

            for (int i = 0, size = students.size(); i < size; i++) {
                String name = students.get(i).name.substring(0, 1).toUpperCase();

                if (name != null && !letterPositions.containsKey(name)) {

                    letterPositions.put(name, i);
                }
            }
            Set<String> keys = letterPositions.keySet();

            ArrayList<String> keyList = new ArrayList<String>(keys);
            Collections.sort(keyList);

            sections = new String[keyList.size()];
            keyList.toArray(sections);


        }

        /**
         * Shows a confirmation dialog greeting the student. Confirming logs an analytics event,
         * dismisses the dialog and opens MarkAttendanceNight with the entry under "z" and the
         * schedule under "zz". The dialog is stored in activeDialog so the button handlers can
         * close it; any dialog opened later replaces that reference.
         */
        private void showMarkAttendanceDialog(final ReportEntry entry) {

            dialogBuilder = new AlertDialog.Builder(VenueStudentsNight.this);
            View layoutView = getLayoutInflater().inflate(R.layout.activity_before_markattendance, null);
            // Not cancelable, so only the submit or cancel button can close it.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(layoutView);
            TextView name, sucess;
            ImageView icon;
            name = layoutView.findViewById(R.id.name);
            icon = layoutView.findViewById(R.id.icon);
            sucess = layoutView.findViewById(R.id.sucess);

            name.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            sucess.setVisibility(View.VISIBLE);
            sucess.setText("Mark Attendance");
            name.setTextColor(getResources().getColor(R.color.success));
            name.setText("Hi " + entry.name);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));


            submitButton = layoutView.findViewById(R.id.dbtn_submit);
            cancelButton = layoutView.findViewById(R.id.dbtn_cancel);
            submitButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    params.putString("college_id", session.getUserData().id);
                    params.putString("user_id", session.getUserData().email);
                    params.putString("user_type", session.getUserData().status);
                    analytics.logEvent("VenueStudentsNight_Info", params);
                    activeDialog.dismiss();
                    startActivity(new Intent(context, MarkAttendanceNight.class).putExtra("z", entry).
                            putExtra("zz", classSchedule));
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activeDialog.dismiss();
                }
            });
            activeDialog = dialogBuilder.create();
            activeDialog.show();


        }


        /**
         * Lists the leave types from the array resource. Picking one, once the automatic-time
         * check passes, opens MarkAttendanceNight with attentype "2", the picked text as remarks
         * and the position counted from 1; the first item sends "1".
         */
        private void showLeaveDialog(final ReportEntry entry) {
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Please select Leave type");

            View leave = getLayoutInflater().inflate(R.layout.leave_lists, null);
            dialogBuilder.setView(leave);
            activeDialog = dialogBuilder.create();
            activeDialog.show();
            final ListView leaveList = leave.findViewById(R.id.lv_Leaves);
            String[] leaveTypes = getResources().getStringArray(R.array.array_leave);
            leaveList.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, leaveTypes));
            leaveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long l) {


                    if (checkAutoTimeSettings()) {
                        String remarks = String.valueOf(leaveList.getItemAtPosition(position));
                        startActivity(new Intent(context, MarkAttendanceNight.class).putExtra("z", entry).
                                putExtra("zz", classSchedule).putExtra("attentype", "2").
                                putExtra("remarks", remarks).
                                putExtra("position", String.valueOf(position + 1)));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public long getItemId(int i) {

            return students.size();
        }

        /**
         * Rows are bound on the UI thread, and bind runs several database queries for each row.
         */
        @Override
        public void onBindViewHolder(final StudentViewHolder studentViewHolder, final int i) {
            studentViewHolder.bind(students.get(i), i);

            // show the tap-here hint once, on the first row
            if (i == 0 && tutorialShown == 0) {
                tutorialShown++;
                studentViewHolder.showTutorial();
            }

        }

        /**
         * Case-insensitive substring match on the name, using the default locale; an empty query
         * restores the full list. For example, "ra" keeps "Arun" and "Ravi" but not "Bala".
         * letterPositions is left as the constructor built it.
         */
        public void filter(String searchQuery) {
            searchQuery = searchQuery.toLowerCase(Locale.getDefault());
            students.clear();
            if (searchQuery.length() == 0) {
                students.addAll(allStudents);
            } else {
                for (ReportEntry entry : allStudents) {
                    String first = entry.name.toLowerCase(Locale.getDefault());

                    if (first.contains(searchQuery)) {
                        students.add(entry);


                    }
                }
            }
            notifyDataSetChanged();
        }


        /**
         * Using the position as the view type gives every row its own type, so a holder is never
         * reused for a different position.
         */
        @Override
        public int getItemViewType(int i) {
            return i;
        }

        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            return new StudentViewHolder(LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.venue_student_item, viewGroup, false));
        }

        /**
         * Returns the first row of section i's letter; i must be a valid index into sections.
         */
        @Override
        public int getPositionForSection(int i) {
            return letterPositions.get(sections[i]);
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }


        class StudentViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, rollNumberView, attendanceView, unuploadedCountView,
                    studentIdView, clickHereView, nameTextView, clickOnDutyView;
            ImageView picView, iconView, imageView;


            StudentViewHolder(View itemView) {
                super(itemView);
                picView = itemView.findViewById(R.id.iv_student_pic);
                iconView = itemView.findViewById(R.id.iv_who);
                nameView = itemView.findViewById(R.id.tv_student_name);
                unuploadedCountView = itemView.findViewById(R.id.tv_unuploaded_count);
                rollNumberView = itemView.findViewById(R.id.tv_roll_number);
                imageView = itemView.findViewById(R.id.img);
                attendanceView = itemView.findViewById(R.id.tv_attendance);
                studentIdView = itemView.findViewById(R.id.iv_student_id);
                nameTextView = itemView.findViewById(R.id.tv_name);
                clickHereView = itemView.findViewById(R.id.tv_clickHere);
                clickOnDutyView = itemView.findViewById(R.id.tv_clickOnDuty);

            }

            /**
             * Starts a one-item showcase on this row's tap-here view after a one-second delay. It
             * is skipped when context is null.
             */
            public void showTutorial() {

                if (context != null) {
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(1000);
                    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(VenueStudentsNight.this, "0101");
                    sequence.setConfig(config);

                    sequence.addSequenceItem(clickHereView, "Tap here to mark attendance.", "GOT IT");
                    sequence.start();
                }
            }

            /**
             * Fills one row and, as a side effect, the screen-wide counts and profile views. It
             * queries the database for the row's un-uploaded count, today's summary and the
             * student's own records, then branches on user status and on whether the student is
             * present. For a present student whose last status is "P" it shows the session times,
             * and once the class window has closed it leaves for Splash.
             */
            void bind(final ReportEntry student, int position) {
                Log.e("lllll", student.recordId + " " + position + "1");
                // The serial number is the position counted from 1, so it renumbers after
                // filtering.
                studentIdView.setText(String.valueOf(position + 1));


                nameView.setText(student.name);
                Log.e("VenueStudentsNight", "bind: " + student.rollNumber);
                rollNumberView.setText(student.rollNumber);
                // Badge count of this student's un-uploaded records for the current class; the
                // badge and its image stay hidden at zero.
                int countUnUploaded = attendanceDb.countUnuploaded(student.userId, classSchedule.studentId);


                if (countUnUploaded > 0) {
                    unuploadedCountView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    unuploadedCountView.setText(String.valueOf(countUnUploaded));
                } else {
                    unuploadedCountView.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                    unuploadedCountView.setText("0");
                }


                iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.web));


                final UserRecord user = session.getUserData();


                // Selfie file named after the student's userId; Picasso shows the placeholder
                // while loading or when the file does not exist.
                String fullPath = SelfieStorage.getUserSelfiesDir(context) + student.userId + ".jpg";
                Log.e("MyPath", fullPath);
                RequestCreator picassoData = Picasso.get().load(new File(fullPath));
                picassoData.placeholder(R.drawable.profile_pic);
                picassoData.into(picView);


                // Each summary record overwrites the header counts, and absent is derived from
                // them. With 40 students, present "25" and other "3", the header shows Absent: 12.
                // The counts arrive as strings and are parsed here.
                ArrayList<AttendanceRecord> records = new ArrayList<>();
                records = attendanceDb.getAttendanceSummary(currentClassId, DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""));


                for (AttendanceRecord record : records) {
                    if (!totalCounted) {
                        totalText.setText("Total Count: " + students.size());
                        totalStudents = students.size();
                    }
                    totalCounted = true;

                    presentText.setText("Present: " + record.presentCount);
                    otherText.setText("Other: " + record.otherCount);
                    absentText.setText("Absent: " + String.valueOf(totalStudents - (Integer.parseInt(record.presentCount) + (Integer.parseInt(record.otherCount)))));
                }


                if (user.isStatusThree()) {


                    // Status-three users see the on-duty link unless isDbtn is set in the session.
                    if (session.isDbtn())
                        clickOnDutyView.setVisibility(View.GONE);
                    else
                        clickOnDutyView.setVisibility(View.VISIBLE);


                    boolean isPresent = attendanceDb.isStudentPresent(currentClassId, student.userId, DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""));
                    Log.d("IsAtt", isPresent ? "True" : "False");

                    if (isPresent) {
                        profileText.setText(session.getUserData().name);


                        ArrayList<AttendanceRecord> records1 = recordDb.getClassAttendance(currentClassId, student.userId, DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""));
                        Log.e("VenueStudentsNight", "bind: " + recordDb.getAttendanceEntriesForDate(currentClassId, student.userId, DeviceUtils.currentDateLocal()));

                        String status = null;
                        // When several records exist, the last one sets the status and the final
                        // text. "O" shows its remarks, "A" hides the detail line, and any other
                        // status fills the time text but leaves it hidden.
                        for (AttendanceRecord msg : records1) {
                            status = msg.status;
                            if (msg.status.equals("O")) {
                                nameTextView.setVisibility(View.VISIBLE);
                                nameTextView.setText(msg.remarks);
                                attendanceView.setText(msg.status);
                            } else {
                                attendanceView.setText(msg.status);
                                if (!msg.status.equals("A")) {
                                    nameTextView.setVisibility(View.GONE);
                                    nameTextView.setText("Time:" + msg.inTime);
                                } else {
                                    nameTextView.setVisibility(View.GONE);
                                    attendanceView.setText(msg.status);
                                }

                            }


                        }
                        // With no records the status becomes empty, so the time-span display below
                        // is skipped.
                        if (status == null)
                            status = "";
                        if (status.equals("P")) {
                            ArrayList<AttendanceRecord> dataSet = new ArrayList<>();
                            ArrayList<AttendanceRecord> dataSetNight = new ArrayList<>();


                            // onCreate stores the schedule's email field as this flag when online.
                            // With "7", the row shows the last marked date and time instead of
                            // session spans, and the screen-wide counts are hidden.
                            if (appSettings.getDayNightFlag().equalsIgnoreCase("7")) {
                                for (AttendanceRecord record1 : recordDb.getLatestAttendance(student.userId, currentClassId, classPrefs.getString("repeat", ""))) {
                                    nameTextView.setVisibility(View.VISIBLE);
                                    nameTextView.setText("Last Marked " + record1.date + "\n" + record1.inTime);
                                    attendanceView.setVisibility(View.GONE);
                                    totalText.setVisibility(View.GONE);
                                    presentText.setVisibility(View.GONE);
                                    otherText.setVisibility(View.GONE);
                                    absentText.setVisibility(View.GONE);
                                }

                            } else {
                                // The window comes from classPrefs. At or after classstart on
                                // classday, today's session is shown. At or after classstart on
                                // another day, the class has ended. Before classstart, an
                                // overnight class from yesterday stays open until 600000 ms, ten
                                // minutes, past classend, but only when classday is yesterday's
                                // day name.
                                if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                                        && classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                    dataSet = recordDb.getSessionAttendance(student.userId, currentClassId, DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""), "today");
                                    if (dataSet != null && dataSet.size() > 0 && dataSet.get(0).date != null) {
                                        for (AttendanceRecord record1 : dataSet) {
                                            if (record1.sessionStatus != null) {
                                                if (record1.sessionStatus.equals("P")) {
                                                    nameTextView.setVisibility(View.VISIBLE);
                                                    nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));
                                                    // Equal in and out times mean only one mark, so a
                                                    // single time is shown; otherwise the range "in-out"
                                                    // is shown.
                                                    if (!record1.inTime.equals(record1.outTime)) {
                                                        nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));
                                                    }
                                                }

                                            }


                                        }
                                    }
                                } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                                        && !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                    // Only the first row bound after the class ended leaves the screen.
                                    if (!isFinishing()) {
                                        // The flag is cleared before Splash starts, so the next
                                        // screen does not see the old schedule's flag.
                                        appSettings.setDayNightFlag("");
                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }

                                } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))) {
                                    if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classend", "")) + 600000L
                                            || !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                        // Only the first row bound after the class ended leaves the screen.
                                        if (!isFinishing()) {
                                            appSettings.setDayNightFlag("");
                                            startActivity(new Intent(getApplicationContext(), Splash.class));
                                            ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }

                                    } else {
                                        // Inside the overnight window two sets are read: the
                                        // previous date under "previous" and today under "next".
                                        // When both exist, the span runs from yesterday's first
                                        // in-time to today's out-time; for example, in 22:00 and
                                        // out 05:30 are joined by a dash in their 12-hour forms.
                                        dataSet = recordDb.getSessionAttendance(student.userId, currentClassId, DateTimeUtils.previousDate(), classPrefs.getString("repeat", ""), "previous");
                                        dataSetNight = recordDb.getSessionAttendance(student.userId, currentClassId, DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""), "next");
                                        if (dataSetNight != null && dataSetNight.size() > 0 && dataSetNight.get(0).date != null) {
                                            for (AttendanceRecord record1 : dataSetNight) {
                                                if (record1.sessionStatus != null) {
                                                    if (record1.sessionStatus.equals("P")) {
                                                        nameTextView.setVisibility(View.VISIBLE);
                                                        nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));

                                                        if (dataSet != null && dataSet.size() > 0 && dataSet.get(0).date != null) {
                                                            nameTextView.setText(DateTimeUtils.formatTime12Hour(dataSet.get(0).inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));
                                                        } else {
                                                            nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));

                                                            if (!record1.inTime.equals(record1.outTime)) {
                                                                nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));

                                                            }
                                                        }

                                                    }

                                                }
                                            }
                                        } else if (dataSet != null && dataSet.size() > 0 && dataSet.get(0).date != null) {
                                            for (AttendanceRecord record1 : dataSet) {
                                                if (record1.sessionStatus != null) {
                                                    if (record1.sessionStatus.equals("P")) {
                                                        nameTextView.setVisibility(View.VISIBLE);
                                                        nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));
                                                        if (!record1.inTime.equals(record1.outTime)) {
                                                            nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));

                                                        }
                                                    }
                                                }

                                            }

                                        }
                                    }
                                }
                            }

                        }

                    } else {
                        // Absent student while the flag is "7": the row still shows the last
                        // marked time, if any, and the screen-wide counts are hidden.
                        if (appSettings.getDayNightFlag().equalsIgnoreCase("7")) {
                            profileText.setText(session.getUserData().name);
                            Log.e("VenueStudentsNight", "bind:TotalOutAttendance " + recordList.size() + "/" + students.size());


                            attendanceView.setVisibility(View.GONE);
                            totalText.setVisibility(View.GONE);
                            presentText.setVisibility(View.GONE);
                            otherText.setVisibility(View.GONE);
                            absentText.setVisibility(View.GONE);
                            for (AttendanceRecord record1 : recordDb.getLatestAttendance(student.userId, currentClassId, classPrefs.getString("repeat", ""))) {
                                nameTextView.setVisibility(View.VISIBLE);
                                nameTextView.setText("Last Marked " + record1.date + "\n" + record1.inTime);
                            }

                        } else {
                            // No record for today means the row shows "A". That text is what the
                            // tap handler checks for users who are neither status three nor status
                            // one.
                            attendanceView.setText("A");
                            nameTextView.setVisibility(View.GONE);
                            profileText.setText(session.getUserData().name);
                            Log.e("VenueStudentsNight", "bind:TotalOut " + recordList.size() + "/" + students.size());
                        }

                    }


                } else if (user.isStatusOne()) {
                    // Status-one users get the same display rules as status three, but the on-duty
                    // link is always hidden, so the leave flow cannot be opened from their rows.
                    Log.e("VenueStudentsNight", "bind: workplace");
                    clickOnDutyView.setVisibility(View.GONE);
                    if (attendanceDb.isStudentPresent(currentClassId, student.userId,
                            DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""))) {

                        clickOnDutyView.setVisibility(View.GONE);


                        profileText.setText(session.getUserData().name);
                        ArrayList<AttendanceRecord> records1 = recordDb.getClassAttendance(currentClassId, student.userId,
                                DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""));
                        String status = null;
                        boolean lastMarkedMode = appSettings.getDayNightFlag().equalsIgnoreCase("7");
                        if (lastMarkedMode) {
                            for (AttendanceRecord msg : records1) {
                                status = msg.status;
                                if (msg.status.equals("O")) {

                                    nameTextView.setVisibility(View.VISIBLE);
                                    nameTextView.setText(msg.remarks);
                                    attendanceView.setText(msg.status);
                                } else {
                                    attendanceView.setText(msg.status);
                                    if (!msg.status.equals("A")) {
                                        nameTextView.setVisibility(View.GONE);
                                        nameTextView.setText("Time:" + msg.inTime);

                                    } else {
                                        nameTextView.setVisibility(View.GONE);
                                        attendanceView.setText(msg.status);
                                    }

                                }


                            }
                        } else {
                            for (AttendanceRecord msg : records1) {
                                status = msg.status;
                                if (msg.status.equals("O")) {

                                    nameTextView.setVisibility(View.VISIBLE);
                                    nameTextView.setText(msg.remarks);
                                    attendanceView.setText(msg.status);
                                } else {
                                    attendanceView.setText(msg.status);
                                    if (!msg.status.equals("A")) {
                                        nameTextView.setVisibility(View.GONE);
                                        nameTextView.setText("Time:" + msg.inTime);

                                    } else {
                                        nameTextView.setVisibility(View.GONE);
                                        attendanceView.setText(msg.status);
                                    }

                                }


                            }
                        }

                        if (status == null)
                            status = "";
                        if (status.equals("P")) {
                            ArrayList<AttendanceRecord> dataSet = new ArrayList<>();
                            ArrayList<AttendanceRecord> dataSetNight = new ArrayList<>();

                            if (appSettings.getDayNightFlag().equalsIgnoreCase("7")) {
                                nameTextView.setVisibility(View.VISIBLE);
                                attendanceView.setVisibility(View.GONE);
                                totalText.setVisibility(View.GONE);
                                presentText.setVisibility(View.GONE);
                                otherText.setVisibility(View.GONE);
                                absentText.setVisibility(View.GONE);

                                for (AttendanceRecord record1 : recordDb.getLatestAttendance(student.userId, currentClassId, classPrefs.getString("repeat", ""))) {
                                    nameTextView.setVisibility(View.VISIBLE);
                                    nameTextView.setText("Last Marked " + record1.date + "\n" + record1.inTime);
                                }

                            } else {
                                if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                                        && classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                    dataSet = recordDb.getSessionAttendance(student.userId, currentClassId, DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""), "today");
                                    if (dataSet != null && dataSet.size() > 0 && dataSet.get(0).date != null) {
                                        for (AttendanceRecord record1 : dataSet) {
                                            if (record1.sessionStatus != null) {
                                                if (record1.sessionStatus.equals("P")) {
                                                    nameTextView.setVisibility(View.VISIBLE);
                                                    nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));
                                                    if (!record1.inTime.equals(record1.outTime)) {
                                                        nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));
                                                    }
                                                }
                                            }


                                        }
                                    }
                                } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                                        && !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                    // Only the first row bound after the class ended leaves the screen.
                                    if (!isFinishing()) {
                                        appSettings.setDayNightFlag("");
                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }

                                } else if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))) {
                                    if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classend", "")) + 600000L
                                            || !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                        // Only the first row bound after the class ended leaves the screen.
                                        if (!isFinishing()) {
                                            appSettings.setDayNightFlag("");
                                            startActivity(new Intent(getApplicationContext(), Splash.class));
                                            ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }

                                    } else {
                                        dataSet = recordDb.getSessionAttendance(student.userId, currentClassId, DateTimeUtils.previousDate(), classPrefs.getString("repeat", ""), "previous");
                                        dataSetNight = recordDb.getSessionAttendance(student.userId, currentClassId, DeviceUtils.currentDateLocal(), classPrefs.getString("repeat", ""), "next");
                                        if (dataSetNight != null && dataSetNight.size() > 0 && dataSetNight.get(0).date != null) {
                                            for (AttendanceRecord record1 : dataSetNight) {
                                                if (record1.sessionStatus != null) {
                                                    if (record1.sessionStatus.equals("P")) {
                                                        nameTextView.setVisibility(View.VISIBLE);
                                                        nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));

                                                        if (dataSet != null && dataSet.size() > 0 && dataSet.get(0).date != null) {
                                                            nameTextView.setText(DateTimeUtils.formatTime12Hour(dataSet.get(0).inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));
                                                        } else {
                                                            nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));

                                                            if (!record1.inTime.equals(record1.outTime)) {
                                                                nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));

                                                            }
                                                        }

                                                    }

                                                }
                                            }
                                        } else if (dataSet != null && dataSet.size() > 0 && dataSet.get(0).date != null) {
                                            for (AttendanceRecord record1 : dataSet) {
                                                if (record1.sessionStatus != null) {
                                                    if (record1.sessionStatus.equals("P")) {
                                                        nameTextView.setVisibility(View.VISIBLE);
                                                        nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime));
                                                        if (!record1.inTime.equals(record1.outTime)) {
                                                            nameTextView.setText(DateTimeUtils.formatTime12Hour(record1.inTime) + "-" + DateTimeUtils.formatTime12Hour(record1.outTime));

                                                        }
                                                    }
                                                }

                                            }

                                        }
                                    }
                                }
                            }
                        }

                    } else {

                        if (appSettings.getDayNightFlag().equalsIgnoreCase("7")) {
                            profileText.setText(session.getUserData().name);
                            Log.e("VenueStudentsNight", "bind:TotalOutAttendance " + recordList.size() + "/" + students.size());

                            attendanceView.setVisibility(View.GONE);
                            totalText.setVisibility(View.GONE);
                            presentText.setVisibility(View.GONE);
                            otherText.setVisibility(View.GONE);
                            absentText.setVisibility(View.GONE);

                            for (AttendanceRecord record1 : recordDb.getLatestAttendance(student.userId, currentClassId, classPrefs.getString("repeat", ""))) {
                                nameTextView.setVisibility(View.VISIBLE);
                                nameTextView.setText("Last Marked " + record1.date + "\n" + record1.inTime);

                            }


                        } else {
                            if (appSettings.getDayNightFlag().equalsIgnoreCase("7"))
                                clickOnDutyView.setVisibility(View.GONE);


                            attendanceView.setText("A");
                            nameTextView.setVisibility(View.GONE);
                            profileText.setText(session.getUserData().name);
                            Log.e("VenueStudentsNight", "bind:TotalIn " + recordList.size() + "/" + students.size());
                        }

                    }
                }
                // Opens the leave flow. When the session requires a passcode, a password dialog
                // comes first. A non-empty entry equal to appSettings.getPwd() opens the leave
                // list, another non-empty entry closes the dialog with an error, and an empty
                // entry keeps the dialog open with a prompt.
                clickOnDutyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Log.e("VenueStudentsNight", "onClick: Fasdfasfas");


                        Log.e("VenueStudentsNight", "onClick: " + classPrefs.getString("classstart1", ""));

                        Bundle params = new Bundle();
                        params.putString("college_id", session.getUserData().id);
                        params.putString("user_id", session.getUserData().email);
                        params.putString("user_type", session.getUserData().status);
                        analytics.logEvent("VenueStudentsNight_Info", params);
                        appSettings.getPwd();
                        if (session.isPassCode()) {
                            passcodeDialogBuilder = new AlertDialog.Builder(context);
                            passcodeDialogBuilder.setTitle("Please enter Password");
                            View leave = getLayoutInflater().inflate(R.layout.enter_passcode, null);
                            passcodeDialogBuilder.setView(leave);
                            activeDialog = passcodeDialogBuilder.create();
                            activeDialog.show();
                            // Looked up only after show(), since an AlertDialog installs its
                            // content views when it is first shown.
                            Button submit = activeDialog.findViewById(R.id.btn_osubmit);
                            submit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String passCode = ((EditText) activeDialog.findViewById(R.id.et_opassword)).getText().toString();


                                    if (passCode.length() > 0) {
                                        // The progress dialog is shown and dismissed within the
                                        // same click, because the password comparison is
                                        // synchronous.
                                        progressDialog = new ProgressDialog(context);
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setMessage("Loading...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        if (passCode.equals(appSettings.getPwd()))
                                        { progressDialog.dismiss();
                                            activeDialog.dismiss();
                                            showLeaveDialog(student);
                                        }
                                        else
                                            {
                                            activeDialog.dismiss();
                                            progressDialog.dismiss();
                                            AppLog.showMessage(context,"Password is Incorrect");

                                        }

                                    } else {
                                        AppLog.showMessage(context, "Enter password ");
                                    }
                                }
                            });


                        } else
                            showLeaveDialog(student);

                    }
                });


                // Checks run before the mark-attendance dialog opens, starting with the
                // automatic-time check. Status three flips a "mark" date value to "mark1" and
                // always reaches the dialog. Status one reaches it only inside the class window,
                // and leaves for Splash when the class has ended. Other users reach it only while
                // the row shows "A".
                clickHereView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppLog.log("pppppppppp", attendanceView.getText().toString());

                        Bundle params = new Bundle();
                        params.putString("college_id", session.getUserData().id);
                        params.putString("user_id", session.getUserData().email);
                        params.putString("user_type", session.getUserData().status);
                        analytics.logEvent("VenueStudentsNight_Info", params);
                        if (checkAutoTimeSettings()) {
                            if (user.isStatusThree()) {
                                if (appSettings.getDate().equals("mark")) {
                                    appSettings.setDate("mark1");


                                }
                            } else if (user.isStatusOne()) {

                                // The outer test lets a status-one tap through when it is at or
                                // after classstart on classday, the normal in-class case.
                                if (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                                        || !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {

                                    if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                                            && !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
                                        appSettings.setDayNightFlag("");
                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))) {
                                        return;
                                    }
                                    // Before classstart, the tap is allowed only on the day after
                                    // classday and within ten minutes of classend; otherwise the
                                    // class has ended.
                                    if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classend", "")) + 600000L
                                            || !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                        appSettings.setDayNightFlag("");
                                        startActivity(new Intent(getApplicationContext(), Splash.class));
                                        ToastCompat.makeText(getApplicationContext(), "Class has ended", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            } else if (!attendanceView.getText().equals("A")) {
                                AppLog.showMessage(context, "Attendance marked already");
                                AppLog.log("VenueStudentsNight", "Attendance marked already");
                                return;
                            }
                            showMarkAttendanceDialog(student);
                        }
                    }
                });
                // The platform icon follows the entry's type, overwriting the default icon set
                // earlier. The final return only ends bind and skips no later step.
                if (student.isTypeOne()) {
                    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.web));
                } else if (student.isTypeTwo()) {
                    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.android));
                } else if (student.isTypeThree()) {
                    iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ios));
                } else
                    return;
            }
        }
    }


    /**
     * Returns true only when automatic time and automatic time zone are both set to 1. Otherwise
     * it shows an alert that opens the system date settings and returns false. Each attendance
     * action calls this first. If either setting cannot be read, the stack trace is printed and
     * the previous result is returned.
     */
    public boolean checkAutoTimeSettings() {

        try {

            // load the settings
            int autoTime = Settings.Global.getInt(
                    getContentResolver(),
                    Settings.Global.AUTO_TIME);


            int autoTimeZone = Settings.Global.getInt(
                    getContentResolver(),
                    Settings.Global.AUTO_TIME_ZONE);


            if (autoTime == 1 && autoTimeZone == 1)
                autoTimeOk = true;
            else {
                DateTimeUtils.showAlertThenStart(context, "Please make sure your phone's date, time and timezone are set to automatic.",
                        new Intent(Settings.ACTION_DATE_SETTINGS));

                autoTimeOk = false;
            }


        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return autoTimeOk;
    }

    /**
     * Only request code 13 is handled, and only by logging the "z" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            if (data != null) {
                AppLog.log("VenueStudentsNight", "onActivityResult: " + data.getStringExtra("z"));


            }
        }

    }


    /**
     * Back is ignored while the class runs: on classday at or after classstart, or before
     * classstart on the day after classday until ten minutes past classend. In every other case
     * the day-night flag is cleared, the activity finishes through the superclass, and Splash is
     * started.
     */
    @Override
    public void onBackPressed() {

        if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                && classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {

            return;
        } else if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                && !classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
            appSettings.setDayNightFlag("");
            super.onBackPressed();
            startActivity(new Intent(getApplicationContext(), Splash.class));

        } else {
            if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))) {
                return;


            } else {

                // End of the grace period after class: classend plus 600000 ms, ten minutes. A
                // classend of 06:00 keeps back disabled until 06:10.
                long graceEnd = DateTimeUtils.parseTimeToMillis(classPrefs.getString("classend", "")) + 600000L;
                if (System.currentTimeMillis() < graceEnd && classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName()))
                    return;
                else {

                    appSettings.setDayNightFlag("");
                    super.onBackPressed();

                    startActivity(new Intent(getApplicationContext(), Splash.class));


                }
            }
        }
    }

    /**
     * Order matters here. letterPositions must exist before any adapter is built. classPrefs and
     * prefsEditor are assigned before fetchStudentsFromServer, whose follow-up threads write
     * through prefsEditor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_venue_students_night);
        letterPositions = new HashMap<>();
        // The launcher must put a StudentRecord under "z"; every later step reads this schedule,
        // and there is no fallback.
        classSchedule = (StudentRecord) getIntent().getExtras().get("z");
        session = new AppPreferences(context);
        appSettings = new app.prefs2.AppPreferences(context);

        attendanceDb = new DatabaseManager(context);

        progressBar = findViewById(R.id.pb);
        errorText = findViewById(R.id.err);
        errorLayout = findViewById(R.id.linearlayout);

        loadingLayout = findViewById(R.id.linear1);
        versionText = this.findViewById(R.id.version);
        retryButton = findViewById(R.id.btn_Retry);

        letterButton = findViewById(R.id.btn_letter);

        recordDb = new DatabaseManager(context);
        analytics = FirebaseAnalytics.getInstance(context);
        studentList = findViewById(R.id.rv);


        // Any change in scroll state hides the letter badge that a letter tap showed.
        studentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                letterButton.setVisibility(View.INVISIBLE);
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        studentList.setLayoutManager(llm);
        profileText = findViewById(R.id.prof);
        totalText = findViewById(R.id.total);
        presentText = findViewById(R.id.present);
        otherText = findViewById(R.id.other);
        absentText = findViewById(R.id.absent);
        TextView timeView = findViewById(R.id.time);
        versionText.setText(DateTimeUtils.getAppVersionName(context));
        setupLetterButtons();


        Log.e("VenueStudentsNight", "onCreate: " + DateTimeUtils.getAppVersionName(context));
        // The header shows the schedule's start and end, taken from fatherName and mobile, in
        // 12-hour form.
        timeView.setText("Time: " + DateTimeUtils.formatTime12Hour(classSchedule.fatherName) + " -" + DateTimeUtils.formatTime12Hour(classSchedule.mobile));
        profileText.setText(session.getUserData().name);
        DailyService.startDailySync(getApplicationContext());
        classPrefs = getSharedPreferences("runningclass", Context.MODE_PRIVATE);
        prefsEditor = classPrefs.edit();
        // Online, the schedule's email becomes the day-night flag and the server roster is
        // fetched. The title follows email and then name: "4" adds " Biometric", name "3" adds
        // Extra Shift, "2" adds Second Shift, and any other value adds only "(N)". Offline, the
        // flag is left as it was and no stored roster is loaded.
        if (NetworkChecker.hasInternetConnection(this)) {
            appSettings.setDayNightFlag(classSchedule.email);
            if (classSchedule.email.equals("4"))
                setTitle(classSchedule.rollNumber + " Biometric");

            else if (classSchedule.name.equals("3"))
                setTitle(classSchedule.rollNumber + " (Extra Shift) (N)");

            else if (classSchedule.name.equals("2"))
                setTitle(classSchedule.rollNumber + " (Second Shift) (N)");
            else
                setTitle(classSchedule.rollNumber + " (N)");
            fetchStudentsFromServer();

        } else {
            if (classSchedule.email.equals("4"))
                setTitle(classSchedule.rollNumber + " Biometric");
            else if (classSchedule.name.equals("3"))
                setTitle(classSchedule.rollNumber + " (Extra Shift) (N)");
            else if (classSchedule.name.equals("2"))
                setTitle(classSchedule.rollNumber + " ((Second Shift)) (N)");
            else
                setTitle(classSchedule.rollNumber + " (N)");

            // Only the error view is shown; its retry button tries the server again rather than
            // reading the stored roster.
            showError("No Internet Connection...");

        }

        Log.e("VenueStudentsNight", "onCreate:Time " + System.currentTimeMillis());


    }


    /**
     * Sets up the search box so each text change filters the list. It then hides the un-uploaded
     * item and starts the count that decides whether that item is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.BLACK);
        searchEditText.setTextColor(Color.BLACK);
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        // Zero-size layout params combined with GONE collapse the magnifier icon, so the text
        // field starts at the left edge.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        searchIcon.setLayoutParams(lp);
        searchIcon.setVisibility(View.GONE);
        AppCompatImageView v = (AppCompatImageView) searchView.findViewById(R.id.search_close_btn);
        v.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);


        searchView.requestFocus();
        searchView.setFocusable(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Filters on each keystroke. Returning false leaves the SearchView's default
                // handling in place.
                filterStudents(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.e("VenueStudentsNight", "onQueryTextSubmit: " + s);
                return false;
            }
        });


        refreshMenuItem = menu.findItem(R.id.refresh_new);
        refreshMenuItem.setVisible(false);
        loadUnuploadedCount();
        return true;
    }


    @Override
    protected void onDestroy() {
        Log.d("Destroyed", "Destroyed");
        super.onDestroy();
        // Closes the attendanceDb instance when the activity is destroyed.
        if (attendanceDb != null)
            attendanceDb.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        Intent intent;
        // Upload and refresh_new open the same upload screen, and reload_data passes the schedule
        // under "class". Ids not listed are reported as handled without starting anything.
        if (item.getItemId() == R.id.menu_setting) {
            intent = new Intent(context, SettingsPage.class);
        } else if (item.getItemId() == R.id.Upload) {
            intent = new Intent(context, Upload_Attandance.class);
        } else if (item.getItemId() == R.id.refresh_new) {
            intent = new Intent(context, Upload_Attandance.class);
        } else if (item.getItemId() == R.id.menu_help) {
            intent = new Intent(context, Help.class);
        } else if (item.getItemId() == R.id.reload_data) {
            intent = new Intent(context, RefreshList.class).putExtra("class", classSchedule);
        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding every row rereads attendance from the database, so records stored while
        // another screen was open appear when the user returns.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
