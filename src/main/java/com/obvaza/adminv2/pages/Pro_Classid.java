/*
 * Shows the signed-in user's stored venue classes as a list and lets the user act on one,
 * depending on the attendance mode kept in AppPreferences. In mark mode, tapping a card requires a
 * network connection and automatic date, time and timezone. It then posts a request built from the
 * venue entry and opens VenueStudents for each returned record whose class window contains the
 * current time. In view mode, the tap opens ProfessorStudentList instead. The confirm button
 * switches the preferences to mark mode and opens All_Classes, and the screen finishes itself
 * whenever it is paused.
 */
package com.obvaza.adminv2.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.StudentListResponse;
import app.model.SubjectListResponse;
import app.model.UserRecord;
import app.database.DatabaseManager;
import app.listeners.DataCallback;
import app.prefs.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateFormats;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.PostJsonTask;
import com.obvaza.adminv2.proviewattendance.ProfessorStudentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Pro_Classid extends AppCompatActivity {
    private RecyclerView classList;
    private Context context = this;
    Button confirmButton;
    MenuItem refreshItem, settingsItem;
    private ProgressBar progressBar;
    private TextView errorText, versionText;
    /**
     * Replaced in onCreate by the database result. The same list object is handed to the adapter,
     * and onResume reads it to decide whether the confirm button shows.
     */
    private ArrayList<SubjectListResponse.SubjectEntry> venueClasses = new ArrayList<>();

    private AppPreferences session;
    private FirebaseAnalytics analytics;
    /**
     * Keeps the last result of checkAutoTime. If a setting cannot be read, that method returns
     * this stored value unchanged, which is false before any successful check.
     */
    boolean timeSettingsOk = false;
    /**
     * Filled by each VenueViewHolder through the activity's findViewById, not the row view. They
     * stay null until the first holder is created, which is why showTutorial checks classImage.
     */
    private ImageView venueImage,classImage;

    public Pro_Classid() {
        new ArrayList<>();
        new ArrayList<>();
        new HashMap<>();
    }

    /**
     * Maps known error prefixes to short messages and shows any other text as given; for example
     * "Unable to resolve host x" becomes "No internet connection". In every case it hides the list
     * and progress bar and shows the error text in their place.
     */
    private void showError(String error) {
        progressBar.setVisibility(View.GONE);

        if (error.startsWith("Unable to resolve host")) {
            errorText.setText("No internet connection");
            errorText.setOnClickListener(v -> {
            });
        } else if (error.startsWith("Forbidden")) {
            errorText.setText("Please Try again");
            errorText.setOnClickListener(v -> {
            });
        } else {
            errorText.setText(error);
        }
        classList.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the request array from the venue entry's day and code plus today's date, the current
     * time, the weekday name and the user id. The reply arrives on the DataCallback below, which
     * either opens student screens or switches the view to an error message.
     */
    private void loadVenueClasses(String day, String time, SubjectListResponse.SubjectEntry venueItem) {
        AppLog.log("Venues", "onSuccess: " + day);
        progressBar.setVisibility(View.VISIBLE);

        UserRecord user = session.getUserData();
        String[] requestValues = Arcade.classSessions(
                venueItem.day,
                DateFormats.todayDate(),
                DateFormats.currentTime(),
                user.id,
                DateFormats.dayOfWeekName(),
                venueItem.code
        );
        AppLog.log("Venues", "fetch: " + Arrays.toString(requestValues));
        // Only the first three values of requestValues are sent, followed by the session key as
        // the fourth argument.
        new PostJsonTask(new DataCallback() {
            @Override
            public void onSuccess(String response) {
                AppLog.log("Venues", "onSuccess: " + response);
                // A null reply ends handling here without any message or view change.
                if (response == null) return;
                try {
                    // Malformed JSON, or a null students list, throws into the catch below, which
                    // shows "Error occurred".
                    StudentListResponse studentList = new com.google.gson.Gson().fromJson(response, StudentListResponse.class);
                    // Only a total of exactly 1 goes on to the time check; 0, 2 or any other total
                    // shows the no-class message.
                    if (studentList.total == 1) {
                        AppLog.log("Venues", "onSuccess: " + studentList.total);
                        progressBar.setVisibility(View.GONE);
                        // Each record in progress opens VenueStudents; the message shows only when
                        // no record is.
                        boolean started = false;
                        for (StudentListResponse.StudentRecord item : studentList.students) {
                            // Open the venue only while its class is in progress
                            if ((System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(item.fatherName))
                                    && (System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(DateTimeUtils.addMinutesToTime(item.mobile, "05")))) {
                                started = true;
                                // The record goes under "z", with an empty "name", the user id as
                                // "clg" and the user pincode as "collgname". Starting this
                                // activity pauses the current one, and onPause then finishes it.
                                context.startActivity(new Intent(context, VenueStudents.class)
                                        .putExtra("z", item)
                                        .putExtra("name", "")
                                        .putExtra("clg", user.id)
                                        .putExtra("collgname", user.pincode));

                            }
                        }
                        if (!started) {
                            showError("Currently there is no class on going in this venue.\n Please retry after sometime.");
                        }
                    } else {
                        showError("Currently there is no class on going in this venue.\n Please retry after sometime.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError("Error occurred");
                }
            }

            @Override
            public void onError(String error) {
                AppLog.log("Venues", "onError: " + error);
                progressBar.setVisibility(View.GONE);
                AppLog.log("Venues", "onError: " + error);
                // Network-type failures get a connection toast and anything else a generic toast.
                // The list stays visible because showError is not called on this path.
                if (error.startsWith("Unable to resolve host") || error.startsWith("Network is unreachable") || error.contains("m.attendance-host.example")) {
                    Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
                } else {
                    me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), "err", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(requestValues[0], requestValues[1], requestValues[2], session.getSessionKey());
    }


    /**
     * The dialog cannot be dismissed by back or outside taps. Pressing Ok stores "Y" as the last
     * selection, so onCreate skips the dialog from then on, and then tries to start the tutorial.
     */
    private void showModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please Note");
        builder.setCancelable(false);
        builder.setMessage("Currently you are using\n'View Attendance Mode' of the app.\nIn order to shift to\n'Mark Attendance Mode' press on the 'Three Dots' icon on top right corner and select 'Settings' to change the mode.  ");
        builder.setPositiveButton("Ok", (dialog, which) -> {
            session.setLastSelected("Y");
            showTutorial();
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Reached from the refresh menu item.
     */
    private void openUploadAttendance() {
        startActivity(new Intent(getApplicationContext(), Upload_Attandance.class));
    }

    /**
     * Passes only when both AUTO_TIME and AUTO_TIME_ZONE read 1. Otherwise it shows an alert that
     * leads to the system date settings and returns false. The result gates the network request in
     * each card's click handler.
     */
    public boolean checkAutoTime() {
        try {
            int autoTime = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
            int autoTimeZone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);

            if (autoTime == 1 && autoTimeZone == 1)
                timeSettingsOk = true;
            else {
                DateTimeUtils.showAlertThenStart(context, "Please make sure your phone's date, time and timezone are set to automatic.", new Intent(Settings.ACTION_DATE_SETTINGS));
                timeSettingsOk = false;
            }
        } catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();
        }
        return timeSettingsOk;
    }

    /**
     * Runs the showcase only when the version text and classImage are both attached to the window.
     * Before any list row exists, classImage is null and nothing is shown.
     */
    public void showTutorial() {
        if (context == null) return;

        if ((versionText.isAttachedToWindow()) && classImage != null && classImage.isAttachedToWindow()) {
            uk.co.deanwild.materialshowcaseview.ShowcaseConfig config = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
            config.setDelay(500L);

            uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this, "001");
            sequence.setConfig(config);
            sequence.addSequenceItem(versionText, "This is your app version.", "GOT IT");
            sequence.addSequenceItem(classImage, "Select anyone in order to view attendance.", "GOT IT");
            sequence.start();
        }
    }

    /**
     * The order matters here. The session must exist before the database query reads the user's
     * email, and the views must be looked up before their text is set.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classid_layout);
        context = this;
        session = new AppPreferences(context);
        // Classes are looked up by the stored user's email; an empty result leaves the list unset
        // and the progress and error views as the layout defines them.
        venueClasses = new DatabaseManager(context).getClasses(session.getUserData().email);

        progressBar = findViewById(R.id.pb);
        errorText = findViewById(R.id.err);
        classList = findViewById(R.id.rv);
        confirmButton = findViewById(R.id.confir);
        TextView prof = findViewById(R.id.prof);

        analytics = FirebaseAnalytics.getInstance(context);
        versionText = findViewById(R.id.version);
        prof.setText(session.getUserData().name + " " + session.getUserData().mobile);
        versionText.setText("v" + DateTimeUtils.getAppVersionName(context));
        UserRecord user = session.getUserData();

        // The title depends on the user's status; a user matching neither check keeps the default
        // title.
        if (user.isStatusThree()) {
            setTitle("Workplace");
        } else if (user.isStatusOne()) {
            setTitle("Classes");
        }
        if (!session.getLastSelected().equals("Y"))
            showModeDialog();

        // Hidden here; onResume, which runs right after onCreate, shows it again when there are
        // classes.
        confirmButton.setVisibility(View.GONE);
        if (!venueClasses.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            classList.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            classList.setLayoutManager(layoutManager);
            classList.setAdapter(new VenueClassAdapter(venueClasses));
        }


        // Logs the venue event, then sets mark mode on and view mode off before opening
        // All_Classes, so later card taps in this mode take the request path.
        confirmButton.setOnClickListener(view -> {
            Bundle params = new Bundle();
            params.putString("college_id", session.getUserData().id);
            params.putString("user_id", session.getUserData().email);
            params.putString("user_type", session.getUserData().status);
            analytics.logEvent("Venues_Info", params);

            classList.callOnClick();
            session.setMarkAtt(true);
            session.setViewAtt(false);
            Intent intent = new Intent(context, All_Classes.class);
            startActivity(intent);

        });
    }

    /**
     * Both items are forced visible whatever the menu resource sets.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        refreshItem = menu.findItem(R.id.refresh);
        settingsItem = menu.findItem(R.id.menu_setting);
        refreshItem.setVisible(true);
        settingsItem.setVisible(true);
        return true;
    }

    /**
     * Returns true for every item, including ids not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_setting) {
            startActivity(new Intent(context, SettingsPage.class));
        }
        else if (item.getItemId() == R.id.refresh) {
            openUploadAttendance();
        }
        else if (item.getItemId() == R.id.menu_help) {
            startActivity(new Intent(context, Help.class));
        }
        return true;
    }


    /**
     * Finishing on every pause removes this screen from the back stack. Opening any other screen,
     * including the date settings prompt, means returning requires creating it anew.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onResume() {
        // Placed in onResume so it also runs after the hide done in onCreate.
        super.onResume();
        // The confirm button shows with the classes.
        confirmButton.setVisibility(venueClasses.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds each SubjectEntry to one venue card; its list is the same object as venueClasses.
     */
    class VenueClassAdapter extends RecyclerView.Adapter<VenueClassAdapter.VenueViewHolder> {
        private ArrayList<SubjectListResponse.SubjectEntry> classes = new ArrayList<>();

        VenueClassAdapter(ArrayList<SubjectListResponse.SubjectEntry> venueList) {
            classes = venueList;
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        @Override
        public void onBindViewHolder(VenueViewHolder holder, int position) {
            holder.bind(classes.get(position));
        }

        @Override
        public VenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VenueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.venue_class, parent, false));
        }

        class VenueViewHolder extends RecyclerView.ViewHolder {
            TextView classText, venueText;
            ProgressBar venueProgress;
            androidx.cardview.widget.CardView venueCard;

            /**
             * Logs the venue analytics event each time a holder is created. It also sets the
             * activity's classImage and venueImage fields that showTutorial relies on.
             */
            VenueViewHolder(View itemView) {
                super(itemView);
                Bundle params = new Bundle();
                params.putString("college_id", session.getUserData().id);
                params.putString("user_id", session.getUserData().email);
                params.putString("user_type", session.getUserData().status);
                analytics.logEvent("Venues_Info", params);

                classText = itemView.findViewById(R.id.tv_class);
                venueText = itemView.findViewById(R.id.tv_venue);
                venueProgress = itemView.findViewById(R.id.save_progress);
                venueCard = itemView.findViewById(R.id.cv);
                classImage = findViewById(R.id.imgcls);
                venueImage = findViewById(R.id.iv_venue);
            }

            /**
             * Shows the entry's teacher as the class label and its time after "Venue: ". The click
             * checks mark mode before view mode, so mark mode wins when both flags are set, and
             * nothing happens when neither is.
             */
            void bind(final SubjectListResponse.SubjectEntry venueItem) {
                classText.setText(venueItem.teacher);
                venueProgress.setVisibility(View.GONE);
                venueText.setText("Venue: " + venueItem.time);
                venueCard.setOnClickListener(v -> {
                    Bundle params = new Bundle();
                    params.putString("college_id", session.getUserData().id);
                    params.putString("user_id", session.getUserData().email);
                    params.putString("user_type", session.getUserData().status);
                    analytics.logEvent("Venues_Info", params);
                    if (session.isMarkAtt()) {
                        if (NetworkChecker.hasInternetConnection(Pro_Classid.this)) {
                            AppLog.log("postion", venueItem.teacher);
                            // The request is sent only after the automatic time check passes;
                            // otherwise the alert from checkAutoTime is all the user sees.
                            if (checkAutoTime())
                                loadVenueClasses(venueItem.day, venueItem.time, venueItem);
                        } else {
                            Toast.makeText(getApplicationContext(), "No intenet Connection", Toast.LENGTH_LONG).show();
                        }
                    } else if (session.isViewAtt()) {
                        startActivity(new Intent(context, ProfessorStudentList.class).putExtra("z", venueItem));
                    }
                });
            }
        }
    }
}
