/*
 * Splash screen that, once the needed permissions are granted, waits 1.5 seconds and then decides
 * which screen opens next. requestRequiredPermissions runs from onResume and asks only for missing
 * location, camera, phone-state and storage permissions; full grants lead to scheduleStart, while
 * a denial shows a dialog whose Ok asks again and whose Cancel ends the process. onStop and
 * onDestroy remove the pending start, so returning to the screen schedules a fresh delay.
 * startRunnable opens Setup_Activity when no database name is stored; otherwise navigateNext
 * starts the daily sync, checks Google Play services and picks a screen from the login record, the
 * attendance flags in app.prefs.AppPreferences and the class timing in the "runningclass"
 * preferences.
 */
package com.obvaza.adminv2.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.model.AppContextHolder;
import app.model.UserRecord;
import app.prefs.AppPreferences;
import app.database.DatabaseManager;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.service.DailyService;

import java.util.ArrayList;

/**
 * Every routing decision reads preferences at the moment startRunnable fires, so values written
 * before that moment take effect.
 */
public class Splash extends AppCompatActivity {

    /**
     * Set to this activity at construction; it is cast to Activity for requestPermissions and used
     * as the Context for dialogs and intents.
     */
    private Context context = this;

    /**
     * Non-null only while a start is pending; removePendingCallbacks sets it back to null, so null
     * means nothing is scheduled.
     */
    private Handler delayHandler;
    /**
     * Kept so onResume can skip asking again while the rationale dialog is on screen.
     */
    private AlertDialog permissionDialog;


    /**
     * Opened in onCreate from the "runningclass" file; navigateNext reads classstart, classend,
     * classday, date1 and repeat from it, but this class never writes them. Missing keys are read
     * as empty strings.
     */
    android.content.SharedPreferences runningPrefs;
    /**
     * A different AppPreferences class from the imported app.prefs one; it supplies the database
     * name, the getDate marker and the getDayNightFlag value.
     */
    app.prefs2.AppPreferences config;

    /* ---------------- Lifecycle ---------------- */

    @Override
    public void onBackPressed() {
        // disable back press
    }

    /**
     * Permissions are checked again on every resume, except while the "Permission Needed" dialog
     * is up: its Ok asks again. Because onStop cancels the pending start, returning to the app
     * reschedules the delay instead of leaving it lost.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (permissionDialog == null || !permissionDialog.isShowing()) requestRequiredPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        runningPrefs = getSharedPreferences("runningclass", MODE_PRIVATE);
        config = new app.prefs2.AppPreferences(context);
        android.util.Log.e("Splash", "onCreate:DBNAMW "+config.getDbName()+config.getInstId());

        // The instance is not kept here, so any effect comes from its constructor receiving the
        // application context.
        new AppContextHolder(getApplicationContext());


        // Permissions are not requested here; onResume, which follows onCreate, starts that.
        initAppCompat();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback stops startRunnable from opening another screen after this
        // activity is gone.
        removePendingCallbacks();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pending start is cancelled when the screen goes to the background; onResume
        // schedules a new one on return, so the full 1.5 second delay starts again.
        removePendingCallbacks();
    }

    /* ---------------- UI Helpers ---------------- */

    private void initAppCompat() {
        getSupportActionBar().hide();
    }

    /**
     * An earlier pending start is cancelled first, so a grant followed by onResume starts once.
     */
    private void scheduleStart() {
        removePendingCallbacks();
        delayHandler = new Handler();
        // Handler() binds to the calling thread's looper, here the main thread, so startRunnable
        // runs on the UI thread 1500 ms later.
        delayHandler.postDelayed(startRunnable, 1500);
    }

    private void removePendingCallbacks() {
        if (delayHandler != null) {
            delayHandler.removeCallbacks(startRunnable);
            delayHandler = null;
        }
    }

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("Splash", "run: "+config.getDbName());
            // getDbName is read when the runnable fires, not when it is posted. Null opens
            // Setup_Activity and closes the splash; any other value goes to navigateNext.
            if(config.getDbName()!=null){
                navigateNext();
            }else{
                startActivity(new Intent(Splash.this, Setup_Activity.class));
                finish();

            }



        }
    };

    /* ---------------- Navigation ---------------- */

    private void navigateNext() {
        android.util.Log.e("Splash", "c: "+config.getDate());
        // Both branches start the daily sync before any routing, so it starts even when Play
        // services are missing or no screen ends up opening.
        if(config.getDate().equals("mark1")) {
            DailyService.startDailySync(getApplicationContext());
            Log.e("Splash", "onCreate: fixed " );
        }else{
               DailyService.startDailySync(getApplicationContext());
        }
        // When Play services are unavailable, nothing is started and the splash stays open; a
        // resolvable problem also shows the services error dialog.
        if (checkPlayServices(Splash.this)) {
            Intent navMarkAtt;
            AppPreferences appPreferences = new AppPreferences(context);
            // A user who is not logged in goes to Login; a logged-in user whose record is null
            // gets no screen.
            if (appPreferences.isLoggedIn()) {
                UserRecord loginDetailsrecord = appPreferences.getUserData();
                if (loginDetailsrecord != null) {
                    // The label lets the time-window branches leave this if with break, skipping
                    // the startActivity and finish at its end. The isCodeThree check below runs
                    // either way.
                    markAttNavigation:
                    if (loginDetailsrecord.isCodeFour()) {

                        /* ! Mark Att from venues ! */
                        if (appPreferences.isMarkAtt() || appPreferences.isBlueAtt()) {
                            if (!appPreferences.getVenueSelect().equals("No")) {
                                if (appPreferences.getVenueSelect().equals("Yes")) {
                                    AppLog.log("yes" + appPreferences.getVenueId());
                                    // Flag values 5 and 6 use the classday rules, which compare
                                    // against today's and yesterday's day names; any other value
                                    // uses the date1 rules.
                                    if (config.getDayNightFlag().trim().equalsIgnoreCase("5") || config.getDayNightFlag().trim().equalsIgnoreCase("6")) {
                                        // The class start has been reached and classday is today,
                                        // so VenueStudentsNight_pro opens.
                                        if (System.currentTimeMillis()>=DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))&&runningPrefs.getString("classday","").equalsIgnoreCase(DateTimeUtils.dayName())){
                                            navMarkAtt = new Intent(getApplicationContext(), VenueStudentsNight_pro.class);
                                        }else  if (System.currentTimeMillis()>=DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))&&!runningPrefs.getString("classday","").equalsIgnoreCase(DateTimeUtils.dayName())){
                                            if (appPreferences.getVenueId().isEmpty()) {
                                                navMarkAtt = DeviceUtils.createClearTaskIntent(context, Venues.class);
                                            } else {
                                                if (NetworkChecker.hasInternetConnection(Splash.this)) {
                                                    navMarkAtt = DeviceUtils.createClearTaskIntent(context, VenueClasses_Fixed.class);
                                                } else {
                                                    navMarkAtt = DeviceUtils.createClearTaskIntent(context, VenueClasses_Fixed.class);

                                                }
                                            }
                                        }else if (System.currentTimeMillis()>=DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))){
                                            // class start was reached during the checks above: no screen is opened
                                            break markAttNavigation;
                                        }else{
                                            // Before today's start time, a class whose classday is
                                            // yesterday's name keeps VenueStudentsNight_pro open
                                            // until 600000 ms past classend. With classend parsed
                                            // to T, a check at T + 5 minutes opens it, while one
                                            // at T + 11 minutes falls through to the venue
                                            // fallback.
                                            if(System.currentTimeMillis()<DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classend","")) + 10*60*1000 && runningPrefs.getString("classday","").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                                navMarkAtt = new Intent(getApplicationContext(), VenueStudentsNight_pro.class);
                                            }else  {
                                                if (appPreferences.getVenueId().isEmpty()) {
                                                    navMarkAtt = DeviceUtils.createClearTaskIntent(context, Venues.class);
                                                } else {
                                                    if (NetworkChecker.hasInternetConnection(Splash.this)) {
                                                        navMarkAtt = DeviceUtils.createClearTaskIntent(context, VenueClasses_Fixed.class);
                                                    } else {
                                                        navMarkAtt = DeviceUtils.createClearTaskIntent(context, VenueClasses_Fixed.class);


                                                    }
                                                }
                                            }


                                        }

                                    } else{
                                        // When date1 is today and repeat is "4", VenueStudents_pro
                                        // opens at any time of day. Otherwise date1 must be today
                                        // and the current time must lie strictly between
                                        // classstart and classend.
                                        if (runningPrefs.getString("date1","").equals(DateTimeUtils.currentDate())&&
                                                runningPrefs.getString("repeat","").equals("4")) {
                                            navMarkAtt = new Intent(getApplicationContext(), VenueStudents_pro.class);

                                        }else if (runningPrefs.getString("date1","").equals(DateTimeUtils.currentDate())&&
                                                System.currentTimeMillis()>DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))
                                                &&System.currentTimeMillis()<DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classend",""))){

                                            navMarkAtt = new Intent(getApplicationContext(), VenueStudents_pro.class);
                                        }else {
                                            if (appPreferences.getVenueId().isEmpty()) {
                                                navMarkAtt = DeviceUtils.createClearTaskIntent(context, Venues.class);
                                            } else {
                                                if (NetworkChecker.hasInternetConnection(Splash.this)) {
                                                    navMarkAtt = DeviceUtils.createClearTaskIntent(context, VenueClasses_Fixed.class);
                                                } else {
                                                    navMarkAtt = DeviceUtils.createClearTaskIntent(context, VenueClasses_Fixed.class);

                                                }
                                            }
                                        }

                                    }

                                } else if (appPreferences.getVenueSelect().equals("YesNo")) {
                                    navMarkAtt = new Intent(context, Venues.class);
                                } else {
                                    // Any value other than "Yes", "No" or "YesNo" is stored as
                                    // "YesNo", so later starts take the branch above.
                                    appPreferences.setVenueSelect("YesNo");

                                    navMarkAtt = new Intent(context, Venues.class);
                                }
                            } else {
                                AppLog.log("lllllll" + appPreferences.isBlueAtt());
                                // Same timing rules as the "Yes" branch, except that every
                                // fallback opens Venues directly without looking at the stored
                                // venue id.
                                if (config.getDayNightFlag().trim().equalsIgnoreCase("5") || config.getDayNightFlag().trim().equalsIgnoreCase("6")) {

                                    if (System.currentTimeMillis()>=DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))&&runningPrefs.getString("classday","").equalsIgnoreCase(DateTimeUtils.dayName())){
                                        navMarkAtt = new Intent(getApplicationContext(), VenueStudentsNight_pro.class);
                                    }else if (System.currentTimeMillis()>=DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))&&!runningPrefs.getString("classday","").equalsIgnoreCase(DateTimeUtils.dayName())){
                                        navMarkAtt = DeviceUtils.createClearTaskIntent(context, Venues.class);

                                    }else if (System.currentTimeMillis()>=DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))){
                                        // class start was reached during the checks above: no screen is opened
                                        break markAttNavigation;
                                    }else{
                                        if(System.currentTimeMillis()<DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classend","")) + 10*60*1000&& runningPrefs.getString("classday","").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {
                                            navMarkAtt = new Intent(getApplicationContext(), VenueStudentsNight_pro.class);
                                        }else  {
                                            navMarkAtt = DeviceUtils.createClearTaskIntent(context, Venues.class);
                                        }
                                    }

                                } else {
                                    if (runningPrefs.getString("date1","").equals(DateTimeUtils.currentDate())&&
                                            runningPrefs.getString("repeat","").equals("4")) {
                                        navMarkAtt = new Intent(getApplicationContext(), VenueStudents_pro.class);

                                    }else if (runningPrefs.getString("date1","").equals(DateTimeUtils.currentDate())&&
                                            System.currentTimeMillis()>DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))
                                            &&System.currentTimeMillis()<DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classend",""))){

                                        navMarkAtt = new Intent(getApplicationContext(), VenueStudents_pro.class);
                                    }else {
                                        navMarkAtt = DeviceUtils.createClearTaskIntent(context, Venues.class);
                                    }
                                }
                            }

                        } else if (appPreferences.isViewAtt()) {
                            navMarkAtt = DeviceUtils.createClearTaskIntent(context, ViewPageDean.class);
                        } else {
                            // With neither marking nor viewing enabled, the venue choice is reset
                            // to "YesNo" and Venues opens.
                            appPreferences.setVenueSelect("YesNo");
                            navMarkAtt = new Intent(context, Venues.class);
                        }
                        // Every branch above either assigns navMarkAtt or leaves through the
                        // labeled break, so navMarkAtt is set when this line is reached.
                        startActivity(navMarkAtt);
                        finish();
                    }
                    // This is a separate if rather than an else, so it runs whether or not a
                    // code-four screen was just started.
                    if (loginDetailsrecord.isCodeThree()) {
                        DatabaseManager databaseManager = new DatabaseManager(Splash.this);
                        if (appPreferences.isMarkAtt() || appPreferences.isBlueAtt()) {
                            // Both windows end at classend shifted by addMinutesToTime with "05".
                            // The first condition also requires repeat "4", and either condition
                            // opens VenueStudents_pro; outside the window All_Classes opens.
                            if (runningPrefs.getString("date1","").equals(DateTimeUtils.currentDate())
                                    &&System.currentTimeMillis()>DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))
                                    &&System.currentTimeMillis()<DateTimeUtils.parseTimeToMillis(DateTimeUtils.addMinutesToTime(runningPrefs.getString("classend",""),"05"))
                                    && runningPrefs.getString("repeat","").equals("4")){

                                navMarkAtt = new Intent(getApplicationContext(), VenueStudents_pro.class);
                            }else if (runningPrefs.getString("date1","").equals(DateTimeUtils.currentDate())
                                    && System.currentTimeMillis()>DateTimeUtils.parseTimeToMillis(runningPrefs.getString("classstart",""))
                                    && System.currentTimeMillis()< DateTimeUtils.parseTimeToMillis(DateTimeUtils.addMinutesToTime(runningPrefs.getString("classend",""),"05"))){

                                navMarkAtt = new Intent(getApplicationContext(), VenueStudents_pro.class);
                            }else {
                                navMarkAtt = DeviceUtils.createClearTaskIntent(context, All_Classes.class);
                            }
                        } else if (appPreferences.isViewAtt()) {
                            navMarkAtt = DeviceUtils.createClearTaskIntent(context, All_Classes.class);
                        }else return;
                        startActivity(navMarkAtt);
                        finish();
                    }

                }
            } else {
                Intent lgn = DeviceUtils.createClearTaskIntent(context, Login.class);
                startActivity(lgn);
            }
        }
    }

    /**
     * finish alone would leave the process running; System.exit(0) ends it, so Cancel on the
     * rationale dialog quits the app entirely.
     */
    private void exitApp() {
        finish();
        System.exit(0);
    }

    /* ---------------- Permissions ---------------- */

    private boolean lacksPermission(String permission) {
        // Returns true both for a denied permission and for one never asked for.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private void requestRequiredPermissions() {
        // Below Android 6.0 permissions are granted at install time, so the start is scheduled
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            scheduleStart();
            return;
        }

        // Only permissions still missing are collected, so after a partial grant the next request
        // asks just for the rest.
        ArrayList<String> permissions = new ArrayList<>();

        if (lacksPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (lacksPermission(Manifest.permission.CAMERA))
            permissions.add(Manifest.permission.CAMERA);

        if (lacksPermission(Manifest.permission.READ_PHONE_STATE))
            permissions.add(Manifest.permission.READ_PHONE_STATE);

        if (lacksPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String[] arr = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) arr[i] = permissions.get(i);

        if (permissions.size() != 0) {
            // Request code 13 ties this call to the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) context, arr, 13);
        } else {
            scheduleStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 13) {
            // Granted entries are counted, and the start goes ahead only when every entry was
            // granted. An empty grantResults, as after an interrupted request, gives 0 == 0 and
            // also schedules the start.
            int grants = 0;
            for (int g : grantResults) if (g == PackageManager.PERMISSION_GRANTED) grants++;

            if (grantResults.length == grants) {
                scheduleStart();
            } else {
                showPermissionRationale();
            }
        }
    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it; the user must
        // press Ok or Cancel.
        builder.setCancelable(false);
        builder.setTitle("Permission Needed");
        builder.setMessage("Permission needed for marking your attendance");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asks again for whatever is still missing; if everything has been granted in the
                // meantime, this schedules the start instead.
                requestRequiredPermissions();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApp();
            }
        });
        // show returns the dialog, which is kept in permissionDialog for the isShowing check in
        // onResume.
        permissionDialog = builder.show();
    }

    /* ---------------- Google Play Services ---------------- */

    private boolean checkPlayServices(Activity activity) {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 1993;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS returns false. Only resolvable results show a dialog, so
        // an unresolvable one gives no message here.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // Request code 1993 is passed to the error dialog to identify the result of the
                // resolution screen.
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
}
