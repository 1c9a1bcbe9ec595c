/*
 * Shows the attendance rows returned by getAttendanceNotUploaded("0") and uploads them to the
 * server one record per request. onCreate reads the rows on a worker thread into two lists. It
 * then shows the total and either a list with a sync button or a dialog leading to a night or day
 * screen. The sync button starts image uploads and, when automatic date, time and time zone are
 * on, calls syncAttendance. syncAttendance builds a body from the first such row and hands it to
 * sendAttendance, whose success callback marks the row uploaded, drops the head of
 * pendingAttendances and calls syncAttendance again. Once no rows remain the activity restarts
 * itself.
 */
package com.obvaza.adminv2.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.builder.MultipartBodyBuilder;
import com.koushikdutta.ion.builder.RequestBuilder;
import app.model.AttendanceRecord;
import app.database.DatabaseManager;
import app.prefs.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.service.AIService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload_Attandance extends Activity {

    /**
     * Set to this again in onCreate; used for dialogs, toasts and the adapter's inflater.
     */
    private Context context = this;

    Button syncButton;
    /**
     * Overwritten each syncAttendance round with the hash for the record being sent, passed as the
     * last argument of Arcade.attendanceRecord.
     */
    private String encryptedKey;
    private DatabaseManager attendanceDb;
    private AppPreferences session;
    private FirebaseAnalytics analytics;

    TextView countText;
    ListView attendanceList;

    /**
     * Set to 1 when reading a server reply throws; onCreate's empty-list branch checks it to show
     * an error and restart instead of the "No attendances" dialog.
     */
    int uploadStatus ;
    /**
     * Replaced by each syncAttendance round; every outcome inside sendAttendance dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Backs the list adapter and loses its head entry on each confirmed upload.
     */
    ArrayList<AttendanceRecord> pendingAttendances = new ArrayList<>();
    /**
     * Filled by a separate query so it keeps the starting total; the uploaded count is its size
     * minus pendingAttendances' size, e.g. 5 and 3 give "Uploaded Attendance:  2".
     */
    ArrayList<AttendanceRecord> allAttendances = new ArrayList<>();
    /**
     * Result of the last isAutoTimeEnabled call; left unchanged when a setting cannot be read.
     */
    boolean autoTimeOn;



    /**
     * Second preferences store supplying the base URL from getText, the database name, getInstId,
     * the language value and the day/night flag.
     */
    app.prefs2.AppPreferences settings;

    public Upload_Attandance() {
        new ArrayList<>();
        new ArrayList<>();
        new HashMap<>();
    }

    /**
     * Posts one record's JSON and, on a "1" status, marks the row uploaded by attId and starts the
     * next round. scheduleId is never read here.
     */
    private void sendAttendance(String json, final String scheduleId, final String attId ){
        // Separate DatabaseManager captured by the callback to mark the row once the server
        // confirms it.
        final DatabaseManager databaseDb = new DatabaseManager(this);

        if (NetworkChecker.hasInternetConnection(this)) {

            Log.e("Upload_Attendance", "mmm: "+ json);

            // The Ion builder is cast between its builder interfaces to set the URL, a 60-second
            // timeout, the JSON content type, the session key and database name headers, and the
            // body, then the reply is read as a JsonObject.
            LoadBuilder<Builders.Any.B> builder = Ion.with(this);
            builder.load(settings.getText() +"api/web");
            RequestBuilder request = (Builders.Any.B) builder;
            request.setTimeout(60000);
            request.setHeader("Content-Type", "application/json");
            request.setHeader("API_KEY", session.getSessionKey());
            request.setHeader("Database", settings.getDbName());
            request.setStringBody(json);
            ((Builders.Any.F) request).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            System.out.println("kkkkkkkkkkk uploasd " + result + e + "\n" + json + "\n" + attId);
                            // A reply counts only if it parsed and no exception came back;
                            // otherwise the dialog closes with a connection message and the row
                            // stays not uploaded for the next tap.
                            if (result != null && e == null) {
                                try {
                                    // The reply must carry this key with string value "1"; a
                                    // missing key or any other value ends the chain with a toast.
                                    if (result.has("KsaxZm")) {
                                        if (result.get("KsaxZm").getAsString().equals("1")) {
                                            progressDialog.dismiss();
                                            Log.e("Upload_Attendance", "onCompleted: "+json );
                                            // The array is read back from the request body just
                                            // sent, not from the reply; syncAttendance puts one
                                            // element in it when the record JSON parses, so the
                                            // loop marks the row and starts the next round once.
                                            JSONArray jsonArray = new JSONObject(json.toString()).getJSONArray("AyNvTV");
                                            Log.e("Upload_Attendance", "loadatta: JSON ARRAY " + json.toString());
                                            // The sent record was the first row of the same query
                                            // that filled pendingAttendances, so the head entry is
                                            // removed, assuming both queries return rows in the
                                            // same order, and the list refresh takes it off
                                            // screen.
                                            pendingAttendances.remove(0);
                                            ((BaseAdapter) attendanceList.getAdapter()).notifyDataSetChanged();

                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                jsonArray.getJSONObject(i);
                                                // The row is marked by its id; if marking fails the
                                                // chain stops with a toast and no further round
                                                // starts.
                                                if (databaseDb.markUploadedById(attId)) {
                                                    countText.setText("Uploaded Attendance:  " + (allAttendances.size() - pendingAttendances.size()));
                                                    // Each confirmed upload starts the next round from
                                                    // inside this callback, and that round opens its own
                                                    // progress dialog.
                                                    syncAttendance();
                                                } else {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(context, "problem occure", Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        } else {
                                            progressDialog.dismiss();
                                            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e1) {
                                    // Any exception while reading the reply, such as a non-string
                                    // status or unparsable request JSON, sets uploadStatus to 1
                                    // and ends the chain.
                                    try {
                                        uploadStatus = 1;
                                        e1.printStackTrace();
                                        progressDialog.dismiss();
                                        AppLog.log("Upload", "Exception");
                                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e2) {
                                        Toast.makeText(context, e2.getMessage(), Toast.LENGTH_SHORT).show();

                                    }
                                }

                            } else {
                                try {
                                    progressDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "No internet connect", Toast.LENGTH_SHORT).show();
                                } catch (Exception e2) {
                                    Toast.makeText(context, e2.getMessage(), Toast.LENGTH_SHORT).show();

                                }
                            }
                        }
                    });

        }
        else {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }
    /**
     * One upload round: shows a non-cancelable progress dialog, reloads the rows, and either sends
     * the first one or, when none remain, restarts the activity so onCreate shows the empty state.
     */
    private void syncAttendance(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading.....");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ArrayList<AttendanceRecord> toPush = new ArrayList<>();
        // Reloaded from the database each round, so a row marked uploaded by the previous round is
        // gone and index 0 is the next record.
        toPush = attendanceDb.getAttendanceNotUploaded("0");
        Log.e("Upload_Attendance", "loadatta: list " + toPush.toString());
        if (toPush.size() > 0) {
            if (NetworkChecker.hasInternetConnection(context)) {

                String[] strJSON = new String[0];
                JSONObject jsonObjectArr = new JSONObject();
                JSONArray jsonArrayy = new JSONArray();
                String scheduleId ="";
                String id = "";
                // Runs once with i at 0; every read uses index 0, so a round sends exactly one
                // record.
                for (int i = 0; i <= 0; i++) {
                    AppLog.log("Upload_Attendance", "doInBackground Model: " + toPush.toString());
                    // The key is the SHA-256 hex of decorateValue applied to date, inTime through
                    // zeroToDefaultTime, status and userId joined in that order, with null date
                    // and userId as empty text.
                    encryptedKey = DateTimeUtils.sha256Hex(DateTimeUtils.decorateValue(DateTimeUtils.nullToEmpty(toPush.get(0).date) + DateTimeUtils.zeroToDefaultTime(toPush.get(0).inTime) + toPush.get(0).status + DateTimeUtils.nullToEmpty(toPush.get(0).userId)));
                    Log.e("Upload_Attendance", "loadatta:StudentsName " + attendanceDb.getStudentName(toPush.get(0).userId) + " " + attendanceDb.getClassName(toPush.get(0).classId + " " + attendanceDb.getUcode(toPush.get(0).userId)));
                    // Arcade.attendanceRecord returns a string array; only element 1 is used
                    // below, as one record's JSON object.
                    strJSON = Arcade.attendanceRecord(DateTimeUtils.nullToEmpty(toPush.get(0).userId), DateTimeUtils.nullToEmpty(toPush.get(0).classId), DateTimeUtils.nullToEmpty(settings.getInstId()),
                            DateTimeUtils.nullToEmpty(toPush.get(0).date), DateTimeUtils.zeroToDefaultTime(toPush.get(0).inTime), DateTimeUtils.nullToEmpty(toPush.get(0).outTime),
                            toPush.get(0).latitude, toPush.get(0).longitude,
                            toPush.get(0).address, toPush.get(0).deviceId,
                            toPush.get(0).remarks, toPush.get(0).attendanceType,
                            toPush.get(0).status, toPush.get(0).sessionStatus,
                            toPush.get(0).imageName, toPush.get(0).matchScore,
                            toPush.get(0).markedBy, toPush.get(0).timeSpent,
                            toPush.get(0).scheduleId, attendanceDb.getClassName(toPush.get(0).classId),
                            attendanceDb.getStudentName(toPush.get(0).userId), attendanceDb.getUcode(toPush.get(0).userId), encryptedKey);
                    scheduleId = toPush.get(0).scheduleId;
                    id = toPush.get(0).id;
                }
                try {

                    AppLog.log("Upload_Attendance", "night body : " + strJSON[1].toString());
                    try {
                        // If element 1 is not valid JSON the exception is printed and the array
                        // stays empty, yet the body is still built and sent.
                        jsonArrayy.put(new JSONObject(strJSON[1]));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // Envelope with the database name, the service type and the record array under
                    // the key sendAttendance reads back after success.
                    jsonObjectArr.put("dbnf", settings.getDbName());
                    jsonObjectArr.put("service_type", "V2HsAtNd");
                    jsonObjectArr.put("AyNvTV", jsonArrayy);
                    Log.e("Upload_Attendance", "loadatta: JSON ARRAY " + jsonObjectArr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String jsonPush = jsonObjectArr.toString();
                // scheduleId and id stay empty strings if the loop body did not run, which cannot happen
                // while toPush is non-empty.
                sendAttendance(jsonPush,scheduleId,id);
            } else {
                // Without a connection the round ends by restarting the activity, which reloads
                // both lists from the database.
                Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
                restartActivity();
            }
        } else {


            // No rows left: the dialog closes and the activity restarts; the catch still dismisses
            // the dialog if the restart throws.
            try {
                progressDialog.dismiss();
                restartActivity();
            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    }
    /**
     * Finishes this instance and starts a new one with the same intent, so onCreate re-reads the
     * database and the counts start fresh.
     */
    private void restartActivity() {
        finish();
        startActivity(getIntent());
    }
    /**
     * Returns true only when AUTO_TIME and AUTO_TIME_ZONE both read 1; otherwise shows an alert
     * that opens the date settings and returns false. If a setting is missing the exception is
     * printed and the previous autoTimeOn value, false on a new instance, is returned.
     */
    public boolean isAutoTimeEnabled() {
        try {
            int autoTime = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
            int autoTimeZone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            if (autoTime == 1 && autoTimeZone == 1) {
                autoTimeOn = true;

            } else {

                DateTimeUtils.showAlertThenStart(context, "Please make sure your phone's date, time and timezone are set to automatic.",
                        new Intent(Settings.ACTION_DATE_SETTINGS));
                autoTimeOn = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoTimeOn;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dismisses the progress dialog created by syncAttendance before the activity finishes.
        progressDialog.dismiss();
        finish();
    }
    /**
     * Sends one image as a multipart POST to settings.getText() + "UserAttendance/Index", with the
     * file under "image" as image/jpeg and uniqueId as the "anykey" parameter. The local file is
     * deleted only when a reply string comes back, so a failed upload keeps it for the next sync
     * tap.
     */
    private void uploadImage(final String uploaduri, String uniqueId) {

        Log.e("Upload_Attendance", "uploadLocal: "+settings.getText()+" "+uploaduri+" "+uniqueId );
        final File file = new File(uploaduri);

        LoadBuilder<Builders.Any.B> builder = Ion.with(this);
        builder.load("POST", settings.getText() + "UserAttendance/Index");
        RequestBuilder request = (Builders.Any.B) builder;
        request.uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long uploaded, long total) {


                    }
                });
        MultipartBodyBuilder multipartRequest = (Builders.Any.B) request;
        multipartRequest.setMultipartFile("image", "image/jpeg", file);
        MultipartBodyBuilder parameterRequest = (Builders.Any.M) multipartRequest;
        parameterRequest.setMultipartParameter("anykey", uniqueId);
        ((Builders.Any.M) parameterRequest).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Any non-null reply counts as success; its content is only logged.
                        if (result != null) {
                            {
                                file.delete();
                            }

                            Log.e("Upload_Attendance", "onCompleted:images " + result);


                        } else {

                            Log.e("Upload_Attendance", "onCompleted: uploadfailed");

                        }


                    }
                });
    }
    /**
     * Sets up preferences, database and views, loads the rows off the UI thread, and wires the
     * sync button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        context = this;

        session = new AppPreferences(context);
        attendanceDb = new DatabaseManager(context);
        settings = new app.prefs2.AppPreferences(context);
        TextView header = findViewById(R.id.text);
        attendanceList = findViewById(R.id.attLV);
        countText = findViewById(R.id.num);

        syncButton = findViewById(R.id.sync_btn);

        analytics = FirebaseAnalytics.getInstance(context);
        // Built here and captured by the UI runnable for the empty-list dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        getSharedPreferences("runningclass", 0);
        Log.e("Upload_Attendance", "onCreate:Database "+settings.getDbName()+settings.getText());


        countText.setVisibility(View.GONE);
        // The two database reads run on a worker thread; views are only touched inside
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Two separate queries give two list objects, so removing uploaded rows from
                // pendingAttendances leaves the total in allAttendances unchanged.
                allAttendances = attendanceDb.getAttendanceNotUploaded("0");
                pendingAttendances = attendanceDb.getAttendanceNotUploaded("0");
                Log.e("Upload_Attendance", "run: "+ pendingAttendances.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        header.setVisibility(View.VISIBLE);
                        header.setText("Total Attendance:  " + allAttendances.size());
                        // The list, counter and sync button appear only when rows are pending.
                        if (pendingAttendances.size() > 0) {

                            syncButton.setVisibility(View.VISIBLE);
                            attendanceList.setAdapter(new AttendanceAdapter());
                            countText.setVisibility(View.VISIBLE);
                        } else  {
                            // uploadStatus 1 marks a failed reply read; a message and a restart
                            // replace the empty-list dialog.
                            if(uploadStatus== 1){
                                AppLog.showMessage(getApplicationContext(),"Something went wrong");
                                restartActivity();
                            }
                            else {
                                countText.setText("0");
                                builder.setTitle("Upload");
                                builder.setMessage("No attendances to upload !");
                                // Not cancelable, so the dialog closes only through Ok, which also
                                // decides the next screen.
                                builder.setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                                // A day/night flag of "5" or "6", compared ignoring
                                                // case, leads to VenueStudentsNight_pro; any other
                                                // value leads to VenueStudents_pro.
                                                if (settings.getDayNightFlag().equalsIgnoreCase("5") || settings.getDayNightFlag().equalsIgnoreCase("6")) {
                                                    startActivity(new Intent(context, VenueStudentsNight_pro.class));
                                                } else {
                                                    startActivity(new Intent(context, VenueStudents_pro.class));
                                                }


                                            }
                                        });

                                AlertDialog alert = builder.create();

                                alert.show();
                            }


                        }


                    }
                });
            }

        }).start();
        // On tap: logs an analytics event, and with a connection sends stored images, then starts
        // the attendance upload chain if the clock settings pass.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle params = new Bundle();
                params.putString("college_id", session.getUserData().id);
                params.putString("user_id", session.getUserData().email);
                params.putString("user_type", session.getUserData().status);
                analytics.logEvent("Login_Info", params);

                if (NetworkChecker.hasInternetConnection(context)) {
                    // Language value "0" uploads each file of the compressed selfie folder here;
                    // any other value hands image upload to AIService.startMultiUpload.
                    if (settings.getLanguage().equalsIgnoreCase("0")) {
                        File directory = new File(SelfieStorage.getCompressedDir(Upload_Attandance.this));
                        // listFiles returns null if the folder is missing or unreadable; then no
                        // selfie is sent.
                        File[] files = directory.listFiles();
                        if (files == null) files = new File[0];
                        for (File file : files) {
                            String fileName = file.getName();

                            // The user id is the name text between the first and second
                            // underscore, e.g. "a_123_b.jpg" gives "123_b.jpg" and then "123"; a
                            // name with no underscore, such as "photo.jpg", is used whole.
                            String userid = fileName.substring(fileName.indexOf("_") + 1);

                            userid.trim();

                            String[] result = userid.split("_");
                            Log.e("Upload_Attendance", "onClick:userid "+ result[0] );
                            JSONObject jsonObjectParam = null;
                            try {

                                // Parameter object holding result[0], getInstId, a fixed value and
                                // the database name, sent as the upload's "anykey" text.
                                jsonObjectParam = new JSONObject();
                                jsonObjectParam.put("uyhsUn", result[0]);
                                jsonObjectParam.put("KidYhE", settings.getInstId());
                                jsonObjectParam.put("AidtUj", "13456");
                                jsonObjectParam.put("dbinf", settings.getDbName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Each uploadImage call returns at once; the attendance chain below
                            // starts without waiting for image replies.
                            uploadImage(file.getAbsolutePath(), jsonObjectParam.toString());
                        }
                    } else {
                        AIService.startMultiUpload(getApplicationContext());
                    }
                    session.getUserData();
                    // Image uploads are already under way if this check fails; only the attendance
                    // upload waits for automatic time settings.
                    if (isAutoTimeEnabled()) {
                        Upload_Attandance.this.syncAttendance();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                }







            }
        });


    }
    /**
     * Consumes the back key's key-down by returning true; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        {
            Log.v("lll", "onKeyDown: " + event.getKeyCode());
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }




    /**
     * Adapter over pendingAttendances; getItemId is the position, so ids shift as rows are removed
     * from the head.
     */
    public class AttendanceAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(context);

        @Override
        public int getCount() {
            return pendingAttendances.size();
        }

        @Override
        public Object getItem(int position) {
            return pendingAttendances.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder; // to reference the child views for later actions

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.attendance_list_items, parent, false);
                // cache view fields into the holder
                holder = new ViewHolder();

                holder.classNameView = convertView.findViewById(R.id.class_name);
                holder.dateView = convertView.findViewById(R.id.date);
                holder.inTimeView = convertView.findViewById(R.id.in);
                holder.outTimeView = convertView.findViewById(R.id.out);
                // associate the holder with the view for later lookup

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AttendanceRecord attendance = pendingAttendances.get(position);

            // Rows whose scheduleId is "3" show an " (Extra Shift) " prefix before classId; others
            // show classId and status. scheduleId must be non-null here.
            if(attendance.scheduleId.equals("3")){
                holder.inTimeView.setText(" (Extra Shift) " +attendance.classId);
            }else {
                holder.inTimeView.setText(" " + attendance.classId + "  "+attendance.status );
            }


            // Populate the data into the template view using the data object

            holder.dateView.setText(DateTimeUtils.nullToEmpty(attendance.date));
            // A new DatabaseManager is made for every row shown and replaces the activity's
            // attendanceDb field.
            attendanceDb = new DatabaseManager(context);

            attendanceDb.getStudentName(attendance.userId);
            // Field names and shown data differ: classNameView gets the student name, inTimeView
            // the class id and outTimeView the in time.
            holder.classNameView.setText(attendanceDb.getStudentName(attendance.userId));
            holder.outTimeView.setText(DateTimeUtils.zeroToDefaultTime(attendance.inTime));
            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Holds the four row views found once per inflated row and stored as that row's tag.
         */
        private class ViewHolder	{
            private TextView classNameView;
            private TextView dateView,inTimeView,outTimeView;
        }

    }


}
