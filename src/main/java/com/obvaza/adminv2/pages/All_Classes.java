/*
 * Lists a signed-in user's classes, fetched from the server or read from the local database, and
 * lets the user act on one. Tapping a class follows the stored mode: view mode opens the student
 * list for that class. Mark or Bluetooth mode first checks device settings, then asks the server
 * for today's sessions and finds the one running now. In Bluetooth mode that session opens only
 * after a nearby beacon matches the record. The scan uses either the Kontakt proximity manager or
 * BeaconScanner, limited by a shared 15-second timer. The "beacon" preferences key "beaco" and the
 * fields selectedRecord, useKontakt and the three beacon lists link the scan steps.
 */
package com.obvaza.adminv2.pages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.beacon.Beacon;
import app.beacon.BeaconListener;
import app.beacon.BeaconScanner;
import app.database.DatabaseManager;
import app.model.StudentListResponse;
import app.model.StudentListResponse.StudentRecord;
import app.model.SubjectListResponse;
import app.model.SubjectListResponse.SubjectEntry;
import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.gson.Gson;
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
import com.kontakt.sdk.android.common.model.Device;
import com.kontakt.sdk.android.common.model.IBeaconId;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AlarmHelper;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DateFormats;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.proviewattendance.ProfessorStudentList;

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class All_Classes extends MenuActivity
{
      static final String TAG = All_Classes.class.getSimpleName();
    private Context context = this;
    /**
     * Counts scan starts, beginning at 1, and is raised by startScanner() and startKontakt();
     * chooseScanMode() uses its parity to pick a scanner, so with no stored choice the first tap
     * (count 1, odd) uses Kontakt and the next (count 2, even) uses BeaconScanner.
     */
    private int attemptCount = 1;
    private ProgressBar progressBar;
    private TextView errorText,headerNameText,profileText,contactText,versionText;
    private RecyclerView recyclerView;
    private AppPreferences prefs;
    /**
     * Second preferences store, used by openSubject() to fill the Database header of the sessions
     * request.
     */
    app.prefs2.AppPreferences dbPrefs ;
    private DatabaseManager database;
    private ProximityManager proximityManager;
    /**
     * These three strings are built in loadBeaconIds() as comma-joined lists, one entry per iBeacon
     * id at the same position in each, and a scanned beacon must match all three at one position.
     */
    String beaconUuids = "";
    String beaconMajors = "";
    String beaconMinors = "";
    /**
     * Battery power of the Kontakt beacon that last matched, kept as text.
     */
    private String beaconBattery;
    /**
     * useKontakt records which scanner the latest start used, so scanTimer stops the right one;
     * ready is what checkDeviceSettings() returns once every check passes and starts as true;
     * discoveryDone and timerDone are set when tickTimer ends.
     */
    private boolean useKontakt,ready = true,pending = false,discoveryDone,timerDone;
    private ArrayList<SubjectEntry> subjects = new ArrayList<>();
    /**
     * Collects each current record found in the branch of openSubject() that runs when absent
     * students exist.
     */
    private ArrayList<StudentRecord> records = new ArrayList<>();
    BeaconScanner beaconScanner;
    /**
     * Whole seconds left on tickTimer, updated on each one-second tick.
     */
    private int remainingSeconds;
    private ImageView classImage;
    private  ImageView venueImage;
    ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
   UserRecord userRecord;
    /**
     * Session record being checked for the venue; openSubject() sets it before initProximity(),
     * and the Kontakt listener and loadBeaconIds() read it, so it must be set before any scan
     * starts.
     */
    StudentRecord selectedRecord;
    Button confirmButton ;
    /**
     * Result of checkAutoTime(); it keeps its earlier value when a setting cannot be read, and
     * starts false.
     */
    boolean dateSettingsOk = false;


    /**
     * Caps each venue scan at 15 seconds. startScanner() starts it at once and startKontakt()
     * starts it when the service is ready, and a beacon match cancels it. If it runs out first,
     * the scanner is stopped and the user is told they are at the wrong venue.
     */
    CountDownTimer scanTimer = new CountDownTimer(15000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A scanner that has already stopped means a match was handled, so the method returns
            // without showing the toast.
            if(useKontakt){
                if(!proximityManager.isScanning()){
                    return;
                }else {
                    // Only this timeout path disconnects from the Kontakt service; the match path
                    // only stops scanning.
                    proximityManager.stopScanning();
                    proximityManager.disconnect();
                }
            }else{
                // beaconScanner is created only in startScanner(), so it is null if only Kontakt
                // has run.
                if(beaconScanner == null || !beaconScanner.isScanning()){
                    return;
                }else {
                    beaconScanner.stopScan();
                }
            }

            // Passing true shows the wrong-venue toast instead of opening the list, and dismisses
            // the progress dialog.
            openStudentList(true,selectedRecord);
        }
    };


    /**
     * Twelve-second counter started with each scan by chooseScanMode(); it only updates
     * remainingSeconds and the two done flags.
     */
    private CountDownTimer tickTimer = new CountDownTimer(12000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            remainingSeconds = (int) (millisUntilFinished / 1000);

        }

        @Override
        public void onFinish() {
            discoveryDone = true;
            timerDone = true;

        }
    };


    /**
     * Registered on each new ProximityManager in initProximity(); only discovery reacts, while
     * lost and updated events are ignored.
     */
    private IBeaconListener beaconListener = new IBeaconListener() {



        @Override
        public void onIBeaconDiscovered(IBeaconDevice iBeaconDevice, IBeaconRegion iBeaconRegion) {

            AppLog.log(TAG, "onIBeaconDiscovered: "+iBeaconDevice.toString());


            // The unique id must be one of the comma-separated ids in the record's photo field.
            if (Arrays.asList(selectedRecord.photo.split(",")).contains(iBeaconDevice.getUniqueId()))
            {
                // Storing 1 makes chooseScanMode() use Kontakt for every later attempt on this
                // device.
                SharedPreferences sharedPreferences= getSharedPreferences("beacon",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("beaco",1);
                editor.commit();
                // getBatteryPower() is turned into text here.
                beaconBattery = String.valueOf(iBeaconDevice.getBatteryPower());
                if(proximityManager.isScanning()){
                    proximityManager.stopScanning();
                }
                // The timer cancel and the screen change are posted to the UI thread, and the
                // cancel runs first, so scanTimer cannot also report a wrong venue afterwards.
                runOnUiThread(new Runnable() {
                    public void run() {
                        scanTimer.cancel();
                        openStudentList(false,selectedRecord);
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
     * With showToast false it starts VenueStudents with the record under "z", an empty "name", the
     * user id as "clg" and the user's pincode as "collgname"; with true it only shows the
     * wrong-venue toast. Either way it dismisses progressDialog, so openSubject() must have
     * created it first.
     */
    private void openStudentList(boolean showToast,StudentRecord selectedRecord){

       UserRecord userRecord = prefs.getUserData();
        DatabaseManager db = new DatabaseManager(this);
        if(!showToast){

        context.startActivity(new Intent(context, VenueStudents.class).putExtra("z", selectedRecord).putExtra("name", "").             putExtra("clg", userRecord.id).             putExtra("collgname", userRecord.pincode));

        }else{
            me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), "You are not at the correct venue", Toast.LENGTH_SHORT).show();

        }
        progressDialog.dismiss();
    }


    /**
     * Hides the list and shows the message in the error text, which then works as a retry button.
     * Tapping it logs an "Allclass_Info" analytics event, shows the spinner again and reruns
     * fetchClasses().
     */
    private void showError(String message){
        progressBar.setVisibility(View.GONE);
        // Two known prefixes get friendlier text, so "Unable to resolve host ..." shows "No
        // internet connection" and "Forbidden ..." shows "Please Try again"; any other message is
        // shown as it is.
        if(message.startsWith("Unable to resolve host")){
            errorText.setText("No internet connection");
        }else if(message.startsWith("Forbidden")){
            errorText.setText("Please Try again");
        }else {
            errorText.setText(message);
        }
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("college_id",prefs.getUserData().id);
                bundle.putString("user_id",prefs.getUserData().email);
                bundle.putString("user_type",prefs.getUserData().status);
                analytics.logEvent("Allclass_Info",bundle);
                recyclerView.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                fetchClasses();
            }
        });
    }


    /**
     * Reads the scanner choice stored under "beaco", with 2 when nothing is stored. For 2 or 0 the
     * count's parity decides (odd Kontakt, even BeaconScanner), and for 1 Kontakt is used. Any
     * other stored value starts no scan and no tickTimer.
     */
    private void chooseScanMode(StudentRecord studentRecord){
        SharedPreferences sharedPreferences = getSharedPreferences("beacon",MODE_PRIVATE);
        int b = sharedPreferences.getInt("beaco",2);
        if(b == 2) {
            if (attemptCount % 2 == 0) {
                startScanner(studentRecord);
            } else {
                startKontakt(studentRecord);
            }
            tickTimer.start();
        }else if(b == 1){
            startKontakt(studentRecord);
            tickTimer.start();
        }
        // This is a separate if, not part of the chain above; 0 is what a BeaconScanner match
        // stores, and it still alternates by parity rather than fixing BeaconScanner.
        if(b == 0) {
            if (attemptCount % 2 != 0) {
                startKontakt(studentRecord);
            } else {
                startScanner(studentRecord);
            }
            tickTimer.start();
        }


    }

    /**
     * Creates a new BeaconScanner on every call. On a match the listener stores 0 under "beaco",
     * stops the scan and opens the list on the UI thread. Scanning and scanTimer start here at
     * once, and useKontakt is cleared so a timeout stops this scanner.
     */
    private void startScanner(StudentRecord studentRecord){
        AppLog.log(TAG, "onIBeaconDiscovered: startScanner");
        attemptCount++;

        AppLog.log(TAG, "onBeaconDiscovered: KKKKKKKKKKK");
        beaconScanner = new BeaconScanner(this, new BeaconListener() {
            @Override
            public void onBeaconFound(Beacon beacon) {
                AppLog.log(TAG, "onBeaconDiscovered: " + beacon.toString());
                // The beacon's UUID is compared against beaconUuids, which loadBeaconIds() fills
                // lowercase and without dashes.
                String uuid = beacon.getUuid();

                // The uuid, major and minor must be whole entries at one position of the joined
                // lists, so values of different beacons never match together. Before
                // loadBeaconIds() finishes, the lists are empty, so nothing matches.
                if (!uuid.isEmpty() && beacon.isIn(beaconUuids, beaconMajors, beaconMinors)) {
                    // commit() writes the choice at once, before the list screen opens.
                    SharedPreferences sharedPreferences= getSharedPreferences("beacon",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("beaco",0);
                    editor.commit();
                    // Stops the scan only if it is still running, since the timeout may already
                    // have stopped it.
                    if (beaconScanner != null) {
                        if (beaconScanner.isScanning()) {
                            beaconScanner.stopScan();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            scanTimer.cancel();
                            openStudentList(false,studentRecord);
                        }
                    });

                }
            }
        });
        // Matches can arrive as soon as scanning starts, and the timer starts right after.
        beaconScanner.startScan();
        scanTimer.start();
        useKontakt = false;
    }

    /**
     * connect() reports back through onServiceReady(), so useKontakt, scanning and the 15-second
     * timer all begin only then; the count is raised before the connection exists.
     */
    private void startKontakt(final StudentRecord studentRecord){
        AppLog.log(TAG, "onIBeaconDiscovered: startKontakt");
        attemptCount++;
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                useKontakt = true;
                proximityManager.startScanning();
                scanTimer.start();
            }
        });
    }

    /**
     * Runs three gates in order: Bluetooth on, then automatic date and time zone, then the GPS
     * provider on. Each failure shows a dialog and returns false; a pass returns ready. Bluetooth
     * off shows a non-cancelable prompt whose Ok asks the system to turn it on, with request code
     * 19.
     */
    private boolean checkDeviceSettings(){
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (!bluetoothManager.getAdapter().isEnabled()) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setTitle("Please enable");
            builder1.setCancelable(false);
            builder1.setMessage("Please enable your bluetooth");
            builder1.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(turnBTon, 19);
                        }
                    });

                    builder1.show();

            return false;
        }else{

            // Both stay 0 if a setting cannot be read, so a missing setting is treated as not
            // automatic and shows the date-settings dialog.
            int time = 0, zone = 0;
            try {
                time = Settings.Global.getInt(getContentResolver(),Settings.Global.AUTO_TIME);
                zone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);

            } catch (Settings.SettingNotFoundException e) { e.printStackTrace(); }

            // Both settings must be exactly 1; the location check runs only after the time check
            // passes.
            if(time == 1 && zone == 1){
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlarmHelper.showEnableDialog(context, "Please enable your location on high accuracy", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    return false;
                }
            }else{
                AlarmHelper.showEnableDialog(context, "Please turn on date,time and timezone to automatic", new Intent(Settings.ACTION_DATE_SETTINGS));
                return false;
            }
        }
        // ready starts as true.
        return ready;
    }

    /**
     * Shown once until accepted. Tapping Ok stores "Y" as the last selection, which
     * saveAndShowSubjects() checks, and then starts the tutorial.
     */
    private void showViewModeNote(){
        // The dialog cannot be cancelled, so Ok is the only way out and it always stores the
        // acceptance.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(false);
        builder1.setTitle("Please Note");

        builder1.setMessage("Currently you are using\n'View Attendance Mode' of the app.\nIn order to shift to\n'Mark Attendance Mode' press on the 'Three Dots' icon on top right corner and select 'Settings' to change the mode.  ");

        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        prefs.setLastSelected("Y");
                        dialog.dismiss();
                        showTutorial();
                    }
                });

        builder1.show();

    }

    /**
     * Resolves each comma-separated device id in the selected record's photo field to its shuffled
     * iBeacon ids through Kontakt Cloud, and appends the UUIDs (lowercase, without dashes), majors
     * and minors to the lists used by startScanner(). Callbacks are asynchronous and may arrive
     * after scanning has begun.
     */
    private void loadBeaconIds(){
        // Any failure while setting up the requests is logged and leaves the lists as they are.
        try {
            final KontaktCloud cloud = KontaktCloudFactory.create();
                // An empty photo field sends no request, even though splitting it still yields one
                // empty id.
                String[] photo = selectedRecord.photo.split(",");
                if(!selectedRecord.photo.isEmpty()) {
                    for (String iD : photo) {
                        // One fetch per id, with answers arriving in any order. Each answer
                        // appends a UUID, a major and a minor together for every shuffle, so the
                        // three lists stay aligned by position.
                        cloud.devices().fetch().withIds(iD).execute(new CloudCallback<Devices>() {
                            @Override
                            public void onSuccess(Devices response, CloudHeaders headers) {
                                try {
                                    List<Device> content = response.getContent();
                                    // Only the first device in the reply is used; an empty reply
                                    // throws here, is caught, and that id adds nothing.
                                    Device device = content.get(0);
                                    List<IBeaconId> IBeaconShuffles = device.getShuffles().getIBeaconShuffles();
                                    for (int i = 0; i < IBeaconShuffles.size(); i++) {
                                        IBeaconId ibid = IBeaconShuffles.get(i);
                                        // A proximity of "AB12-CD34" is added as "ab12cd34,", so
                                        // each list ends with a trailing comma after its last
                                        // entry.
                                        beaconUuids = beaconUuids + ibid.getProximity().toString().replace("-", "").toLowerCase() + ",";
                                        beaconMajors = beaconMajors + String.valueOf(ibid.getMajor()) + ",";
                                        beaconMinors = beaconMinors + String.valueOf(ibid.getMinor()) + ",";
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // A failed lookup is ignored, and its beacons can then never match.
                            @Override
                            public void onError(CloudError error) {
                            }
                        });
                    }

                }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the request built by Arcade.profClasses from the user's email to <server>/api/web. total 1 means
     * the list is valid and is stored. total 0 means there are no classes. total 403, a parse
     * failure or no reply all fall back to the classes cached in the local database.
     */
    private void fetchClasses(){
        // Clears the list before the async reply, so any earlier content is gone even if the
        // request fails.
        subjects.clear();
        final UserRecord userRecord = prefs.getUserData();
        // Arcade.profClasses builds the request from the email; only lo[1] is sent, as the body,
        // while the whole array is logged.
        String[] lo = Arcade.profClasses(userRecord.email);
        AppLog.log(TAG, "lo: "+Arrays.toString(lo));
        app.prefs2.AppPreferences serverPrefs = new app.prefs2.AppPreferences(this);
        LoadBuilder loadBuilder = Ion.with(this);
        // The stored server text is joined directly with "api/web", so it must end with a slash to
        // form a path.
        loadBuilder.load(serverPrefs.getText()+"api/web");
        RequestBuilder request = (Builders.Any.B) loadBuilder;
        // Allows up to 60 seconds for a reply.
        request.setTimeout(60000);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Database", serverPrefs.getDbName());
        // The session key goes in the API_KEY header and the database name in the Database header.
        request.setHeader("API_KEY", this.prefs.getSessionKey());
        request.setStringBody(lo[1].toString());
        ((Builders.Any.F) request).asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String json) {

                AppLog.log(TAG, "onSuccess: " + json);
                AppLog.log(TAG, "json : "+json);
                // A failed request leaves json null; the exception itself is not read, and the
                // cache is used instead.
                if (json != null) {
                    try {
                        SubjectListResponse jsonResponse = new Gson().fromJson(json, SubjectListResponse.class);
                        // Only total 1 replaces the list with server data, which is then saved and
                        // shown.
                        if (jsonResponse.total == 1) {
                            subjects = jsonResponse.subjects;

                            saveAndShowSubjects();
                        } else if (jsonResponse.total == 0) {

                            showError("No Classes found...");
                        }else if(jsonResponse.total == 403){
                            subjects = database.getClasses(userRecord.email);
                                if (subjects.size() > 0) {
                                    showSubjects();
                            }else{
                                    showError("Some thing went wrong");
                                }
                        }else {
                            showError("No Classes found...");
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // A reply that cannot be parsed, or that lacks a field the branches read,
                        // also falls back to the cache.
                        subjects = database.getClasses(userRecord.email);
                        if (subjects.size() > 0) {
                            showSubjects();
                        }else{
                            showError("Some thing went wrong");
                        }

                    }

                }else{
                    subjects = database.getClasses(userRecord.email);
                    if (subjects.size() > 0) {
                        showSubjects();
                    }else{
                        showError("Some thing went wrong");
                    }
                }
            }
        });
    }

    /*
     * Method to initialise and configure proximity
     * manager with any desired listeners.
     */
    private void initProximity() {
        // Initialises the Kontakt SDK, builds a new proximity manager with beaconListener, resets
        // and reloads the beacon lists, then starts a scan. chooseScanMode() runs right after the
        // Kontakt Cloud requests are sent, so a BeaconScanner attempt may start before any ids
        // have arrived.
        KontaktSDK.initialize(getApplicationContext());

        //Create ProximityManager
         proximityManager = ProximityManagerFactory.create(this);

        //Setting up iBeacon Listener
        proximityManager.setIBeaconListener(beaconListener);
        // The beacon lists are emptied of an earlier record's ids and load only when online.
        // Offline, BeaconScanner attempts have nothing to match.
        beaconUuids = beaconMajors = beaconMinors = "";
        if (NetworkChecker.hasInternetConnection(getApplicationContext())) {
            loadBeaconIds();
        }
        // selectedRecord must already be set, since both scanners and loadBeaconIds() read it.
        chooseScanMode(selectedRecord);

    }

    @SuppressLint("WrongConstant")
    private void showSubjects(){
        final UserRecord userRecord = prefs.getUserData();
        // Rebuilds the list and a new adapter on each call, so the list reflects the database at
        // this moment.
        subjects = database.getClasses(userRecord.email);
        if (subjects.size() > 0) {
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);

            SubjectAdapter eventCard = new SubjectAdapter(subjects);
            recyclerView.setAdapter(eventCard);

        } else {
            // Status one gets class wording, and any other status gets workplace wording.
            showError(userRecord.isStatusOne()?"No Classes are enrolled...":"No Workplace are enrolled...");
        }


    }

    @SuppressLint("WrongConstant")
    private void saveAndShowSubjects(){
        progressBar.setVisibility(View.GONE);
        UserRecord userRecord = prefs.getUserData();
        if (subjects.size() > 0) {
            database.addClasses(subjects, userRecord.email);
            database.addProfClasses(subjects);
            subjects = database.getClasses(userRecord.email);
            errorText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);

            SubjectAdapter eventCard = new SubjectAdapter(subjects);
            recyclerView.setAdapter(eventCard);
            confirmButton.setVisibility(View.GONE);
            // Any stored value other than "Y" brings back the note and, through it, the tutorial.
            if(!prefs.getLastSelected().equals("Y"))
            {
                showViewModeNote();
            }
        } else {
                   showSubjects();
        }
    }

    /**
     * Both branches build the same dismiss-only alert; status one gets class wording and any other
     * status gets workplace wording.
     */
    public void showNoClassDialog() {
        AlertDialog.Builder builder;
        if(prefs.getUserData().isStatusOne()) {
              builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert !");
            builder.setMessage("Currently there is no class on going in this venue.\nPlease retry after sometime.");

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }else{
             builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert !");
            builder.setMessage("Currently there is no Workplace on going in this venue.\nPlease retry after sometime.");

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns early when the two target views are not attached to a window, such as after the
     * screen has closed. The sequence id "001" lets the showcase library remember that the
     * tutorial was seen.
     */
    public void showTutorial(){
        if(context == null || !versionText.isAttachedToWindow() || !recyclerView.isAttachedToWindow()){
            return;
        }

        ShowcaseConfig config = new ShowcaseConfig();
        // Waits 500 ms before each tutorial step.
        config.setDelay(500);

        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this, "001");
        sequence.setConfig(config);

        sequence.addSequenceItem(

                versionText, "This is your app version.", "GOT IT");
        sequence.addSequenceItem(
                recyclerView, "Select anyone in order to view attendance.", "GOT IT");

        sequence.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.classid_layout);

        context = this;
        prefs = new AppPreferences(context);
        dbPrefs = new app.prefs2.AppPreferences(context);
        database = new DatabaseManager(context);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        errorText = (TextView) findViewById(R.id.err);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        confirmButton = (Button) findViewById(R.id.confir);

        profileText = (TextView) findViewById(R.id.tv_prof);
        contactText = (TextView) findViewById(R.id.tv_contact);
        userRecord = prefs.getUserData();
        profileText.setText(userRecord.name + " " + userRecord.mobile);
        contactText.setText(userRecord.address);
        classImage = (ImageView) findViewById(R.id.img_circle);
        // Glide loads the image from the user's state field into the header image; analytics is
        // also set up on this line, before any tap can log events.
        com.bumptech.glide.Glide
                .with(this)
                .load(userRecord.state)
                .into(classImage);        analytics = FirebaseAnalytics.getInstance(this);


        headerNameText = (TextView) findViewById(R.id.prof);
        versionText = (TextView)findViewById(R.id.version);
        // The venue icon opens ProfessorClassAndVenue.
        findViewById(R.id.iv_venue).setOnClickListener(v -> startActivity(new Intent(context, com.obvaza.adminv2.proviewattendance.ProfessorClassAndVenue.class)));
        headerNameText.setText(prefs.getUserData().name + " " + prefs.getUserData().mobile);
        versionText.setText("v" + DateTimeUtils.getAppVersionName(context));
        // Status three is checked before status one, and a user with neither keeps the default
        // title.
        if (userRecord.isStatusThree())
            setTitle("Workplace");
        else if (userRecord.isStatusOne())
            setTitle("Classes");
        // Offline, the cache is read directly; online, fetchClasses() falls back to the same cache
        // on failure.
        if (NetworkChecker.hasInternetConnection(this)) {
            fetchClasses();
        } else {
            subjects = database.getClasses(userRecord.email);
            if (subjects.size() > 0) {
                showSubjects();
            } else {
                showError("No Student Enroll");
            }
        }

        Log.e(TAG, "onCreate: " + prefs.getLastSelected());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the confirm button each time the screen comes back into view.
        confirmButton.setVisibility(View.GONE);
    }

    /**
     * Holds the list it is given, not a copy, so later reassignments of subjects in the activity
     * do not change an adapter already set.
     */
    class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.SubjectHolder> {
        private ArrayList<SubjectEntry> items = new ArrayList<>();

        SubjectAdapter(ArrayList<SubjectEntry> subjects){
            items = subjects;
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
        public void onBindViewHolder(SubjectHolder holder, int position) {
            holder.bind(items.get(position));


        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a row view is never
            // reused for a different position.
            return position;
        }

        /**
         * Returns true only when automatic date and time zone are both 1. Otherwise it shows an
         * alert that opens date settings. If a setting is missing, the exception is logged and the
         * earlier dateSettingsOk value is returned.
         */
        public boolean checkAutoTime(){
            try {
                int autoTime = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
                int autoZone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);

                if(autoTime == 1 && autoZone == 1){
                    dateSettingsOk = true;
                } else{
                    DateTimeUtils.showAlertThenStart(context, "Please make sure your phone's date, time and timezone are set to automatic.", new Intent(Settings.ACTION_DATE_SETTINGS));
                    dateSettingsOk = false;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return dateSettingsOk;
        }

        @Override
        public SubjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubjectHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.venue_class, parent, false));
        }


        /**
         * Loads today's sessions for the class. The first parameter is logged and the second is
         * unused. A student record counts as current from fatherName until mobile plus 5 minutes,
         * or plus 4 minutes when there are no absent students. A current record either starts
         * the Bluetooth venue check or opens the student list directly; an absent record does so
         * only while none has yet. The no-class dialog shows once, and only when no record is
         * current.
         */
        private void openSubject( final String day,final String time,final SubjectEntry subjectEntry){
            // This new dialog replaces the activity-wide one that openStudentList() dismisses and
            // that the Bluetooth path shows again as "Venue fetching...".
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading");
            progressDialog.show();
            AppLog.log(TAG, "onSuccess: " +day);
            progressBar.setVisibility(View.GONE);
            final UserRecord userRecord  = prefs.getUserData();
            // The body is built from the class code, today's date, the current time, the user id
            // and today's weekday name, and only lo[1] is sent.
            String[] lo = Arcade.adminClassSessions(subjectEntry.code,DateFormats.todayDate(),DateFormats.currentTime(),userRecord.id,DateFormats.dayOfWeekName());

            AppLog.log(TAG, "fetch: "+Arrays.toString(lo));
            LoadBuilder<Builders.Any.B> loadBuilder = Ion.with(context);
            // The sessions URL comes from default preferences under "sessions_url", falling back
            // to the app resource when unset.
            loadBuilder.load(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("sessions_url", getString(R.string.sessions_url)));
            RequestBuilder request = (Builders.Any.B) loadBuilder;
            request.setTimeout(60000);
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Database",dbPrefs.getDbName());
            request.setHeader("API_KEY",prefs.getSessionKey());
            request.progressDialog(progressDialog);
            request.setStringBody(lo[1].toString());
            ((Builders.Any.F) request).asString().setCallback(new FutureCallback<String>() {
                                 @Override
                                 public void onCompleted(Exception exception, String s) {
                                     AppLog.log("result", s);
                                     // Dismissed before parsing in every case; a Bluetooth check
                                     // shows it again with a new message.
                                     progressDialog.dismiss();
                                     // Either a null body or any exception counts as no
                                     // connection, and nothing else happens.
                                     if (s == null || exception != null) {
                                         me.drakeet.support.toast.ToastCompat.makeText(context, "No internet connection.", Toast.LENGTH_SHORT).show();
                                         return;
                                     }

                                     try {
                                         StudentListResponse jsonResponse = new Gson().fromJson(s, StudentListResponse.class);
                                         // Only total 1 carries sessions; total 0 and 403 give
                                         // toasts, and any other total does nothing.
                                         if (jsonResponse.total == 1) {
                                             AppLog.log(TAG, "onSuccessgggggggggg: " + jsonResponse.total);
                                             progressBar.setVisibility(View.GONE);
                                             boolean started = false;
                                             // The window end depends on the absent list. If
                                             // fatherName is 10:00 and mobile is 10:50, then at
                                             // 10:54 a record is current when absent students
                                             // exist (end 10:55). With none, the end is 10:54 and
                                             // excludes that moment.
                                             if (jsonResponse.absentStudents.size() > 0) {
                                                 for (StudentRecord sr : jsonResponse.students) {
                                                     // No break follows a match, so every current record
                                                     // in the list starts its own check or list screen,
                                                     // and selectedRecord ends as the last one.
                                                     if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(sr.fatherName) && System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(DateTimeUtils.addMinutesToTime(sr.mobile, "05"))) {
                                                         records.add(sr);
                                                         selectedRecord = sr;
                                                         started = true;
                                                        // Bluetooth mode checks the venue by beacon first;
                                                        // mark mode opens the list at once with the same
                                                        // extras as openStudentList().
                                                        if(prefs.isBlueAtt()) {
                                                            progressDialog.setMessage("Venue fetching...");
                                                            progressDialog.show();
                                                            initProximity();
                                                        }else{
                                                            context.startActivity(new Intent(context,VenueStudents.class).putExtra("z",sr).putExtra("name", "").putExtra("clg", userRecord.id).putExtra("collgname", userRecord.pincode));

                                                        }

                                                     } else {
                                                         // This runs for each current-window miss in the
                                                         // outer loop, so the absent list can be scanned more
                                                         // than once; a record opens only the first time.
                                                         for (StudentRecord ab : jsonResponse.absentStudents) {
                                                             if (!started && System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(ab.fatherName) && System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(DateTimeUtils.addMinutesToTime(ab.mobile, "05"))) {

                                                                 selectedRecord = ab;
                                                                 started = true;
                                                                 if(prefs.isBlueAtt()) {
                                                                     progressDialog.setMessage("Venue fetching...");
                                                                     progressDialog.show();
                                                                     initProximity();
                                                                 }else{
                                                                     context.startActivity(new Intent(context,VenueStudents.class).putExtra("z",ab).putExtra("name", "").putExtra("clg", userRecord.id).putExtra("collgname", userRecord.pincode));

                                                                 }
                                                             }
                                                         }
                                                     }
                                                 }
                                             } else {

                                                 // With no absent students only the main list is
                                                 // checked, using the four-minute end.
                                                 for (StudentRecord sr : jsonResponse.students) {
                                                     if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(sr.fatherName) && System.currentTimeMillis() < DateTimeUtils.parseTimeToMillis(DateTimeUtils.addMinutesToTime(sr.mobile, "04"))) {

                                                         selectedRecord = sr;
                                                         started = true;
                                                         if(prefs.isBlueAtt()) {
                                                             progressDialog.setMessage("Venue fetching...");
                                                             progressDialog.show();
                                                             initProximity();
                                                         }else{
                                                             context.startActivity(new Intent(context,VenueStudents.class).putExtra("z",sr).putExtra("name", "").putExtra("clg", userRecord.id).putExtra("collgname", userRecord.pincode));

                                                         }
                                                     }
                                                 }
                                             }
                                             // The dialog shows only when no record in either list
                                             // matched.
                                             if (!started) {
                                                 showNoClassDialog();
                                             }
                                         } else if(jsonResponse.total == 0) {
                                             me.drakeet.support.toast.ToastCompat.makeText(context, "No student found.", Toast.LENGTH_SHORT).show();
                                         }else if(jsonResponse.total == 403){
                                             me.drakeet.support.toast.ToastCompat.makeText(context, "Something went wrong..", Toast.LENGTH_SHORT).show();
                                         }

                                     } catch (Exception e) {
                                         e.printStackTrace();
                                         me.drakeet.support.toast.ToastCompat.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show();
                                     }
                                 }
                             });

        }

        class SubjectHolder extends RecyclerView.ViewHolder{
            TextView titleText ,venueText;
            ProgressBar saveProgress;
            CardView card;

            SubjectHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.tv_class);
                venueText = (TextView) itemView.findViewById(R.id.tv_venue);
                saveProgress = (ProgressBar) itemView.findViewById(R.id.save_progress);
                card = (CardView) itemView.findViewById(R.id.cv);
                classImage = (ImageView)findViewById(R.id.imgcls);
                venueImage = (ImageView)findViewById(R.id.iv_venue);
            }

            void bind(final SubjectEntry subjectEntry){
                // The row title shows the entry's teacher field.
                titleText.setText(subjectEntry.teacher);
                saveProgress.setVisibility(View.GONE);
                // Shows the subject's time field after "Venue:", and passes the same field to
                // openSubject() as its time argument.
                venueText.setText("Venue: "+subjectEntry.time);

                // Each tap logs an analytics event. Mark or Bluetooth mode needs internet, then
                // one settings check, before openSubject(). Otherwise view mode opens the student
                // list, and with no mode set the tap does nothing else.
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("college_id",prefs.getUserData().id);
                        bundle.putString("user_id",prefs.getUserData().email);
                        bundle.putString("user_type",prefs.getUserData().status);
                        analytics.logEvent("Allclass_Info",bundle);
                        // Mark and Bluetooth modes are tested before view mode, so they win if
                        // more than one is set.
                        if (prefs.isMarkAtt() || prefs.isBlueAtt()) {
                            if (NetworkChecker.hasInternetConnection(All_Classes.this)) {
                                // Only one check runs: Bluetooth mode uses the full device check,
                                // and mark mode checks only automatic time.
                                if (prefs.isBlueAtt() ?checkDeviceSettings(): checkAutoTime()) {
                                    openSubject(subjectEntry.day, subjectEntry.time, subjectEntry);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "No intenet Connection", Toast.LENGTH_LONG).show();
                            }

                        } else if (prefs.isViewAtt()) {
                            // View mode needs no network or settings check and passes the whole
                            // entry under "z".
                            startActivity(new Intent(context, ProfessorStudentList.class).putExtra("z", subjectEntry));

                        }
                    }
                });

            }
        }
    }
}
