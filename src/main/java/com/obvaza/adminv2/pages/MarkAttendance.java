/*
 * Runs a front-camera face capture that records one attendance entry for the student and course
 * passed in the intent extras "z" and "zz". Once the camera provider arrives and every permission
 * the package requests is granted, a preview and an image analysis use case are bound, and each
 * analyzed frame goes to a face detector. The detector's listener checks the face's size,
 * position, open eyes and head angles. After two consecutive passing checks it stops the detector,
 * mirrors and compresses the frame, and hands it to saveCapturedFrame, which writes a local
 * database row and the image file and, when online, posts the record and the image. A confirmation
 * dialog then opens the next screen and finishes this one; pausing for any reason other than the
 * permission prompt also finishes the activity.
 */
package com.obvaza.adminv2.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import butterknife.ButterKnife;

import app.shared.DefaultValues;
import app.callbacks.StatusCallback;
import app.database.DatabaseManager;
import app.model.AttendanceRecord;
import app.model.ReportResponse;
import app.model.StudentListResponse;
import app.api.ApiTask;
import app.prefs.AppPreferences;

import cdflynn.android.library.checkview.CheckView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.builder.MultipartBodyBuilder;
import com.koushikdutta.ion.builder.RequestBuilder;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AlarmHelper;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.facedetectornew.CameraViewModel;
import com.obvaza.adminv2.facedetectornew.FrameMetadata;
import com.obvaza.adminv2.facedetectornew.FrameProcessor;
import com.obvaza.adminv2.facedetectornew.GraphicOverlay;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectionCallback;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectorProcessor;
import com.obvaza.adminv2.facedetectornew.settings.FaceDetectionPrefs;
import com.obvaza.adminv2.service.AIService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkAttendance extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "MarkAttendance";

    /**
     * Created in bindFaceDetection and stopped in onPause, in onDestroy, before each rebind and
     * right after a capture, so frames stop flowing once one is taken.
     */
    private FrameProcessor faceProcessor;
    private ImageAnalysis imageAnalysis;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    /**
     * bindFaceDetection overwrites this with "Face Detection" before its switch, which accepts
     * only that value.
     */
    private String selectedModel = "Object Detection";
    /**
     * Used both to build the camera selector and to tell the overlay that frames are mirrored.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    private PreviewView previewView;

    /**
     * Filled from the display metrics in onCreate; the face position test in the detector listener
     * measures against these sizes.
     */
    public static int screenWidth;
    public static int screenHeight;
    private FaceDetectionCallback detectorListener = null;
    private GraphicOverlay graphicOverlay;
    private DatabaseManager db;

    private Context context = this;
    private AppPreferences userSession;
    app.prefs2.AppPreferences apiConfig;
    private SharedPreferences prefs;
    /**
     * Set on every analyzed frame: true when the detector returned at least one face.
     */
    boolean faceDetected;
    /**
     * The student comes from extra "z" and supplies userId, name and rollNumber; course comes from
     * extra "zz" and supplies studentId, name, rollNumber and mobile.
     */
    private ReportResponse.ReportEntry student;
    private StudentListResponse.StudentRecord course;
    /**
     * Stays true until the first capture; once false, later passing frames are ignored for the
     * rest of this activity instance.
     */
    private boolean awaitingDetection = true;
    /**
     * Counts consecutive passing checks; static, so it belongs to the class rather than to one
     * activity instance. Any failing check resets it to 0, and so does a capture.
     */
    private static int detectionStreak = 0;
    private FirebaseAnalytics analytics;
    private String attendanceToken;
    /**
     * Set to true on each bind so that the first frame of the new analysis use case sizes the
     * overlay, then cleared.
     */
    private boolean needsOverlaySetup;
    /**
     * True only while the permission prompt is open, so onPause does not finish the activity
     * behind it.
     */
    private boolean askingPermissions;


    /**
     * Starts a single background upload of the saved image; when there is no connection nothing is
     * sent and the file stays where it is.
     */
    private void sendToAiService(String imagePath) {
        AppLog.log("jjjjjjjjjj", imagePath);
        if (NetworkChecker.hasInternetConnection(this)) {
            AIService.startSingleUpload(getApplicationContext(), imagePath);
        }
    }


    /**
     * Posts the image as a multipart request to the configured base address followed by
     * "UserAttendance/Index". The file goes in part "image" and the JSON text in parameter
     * "anykey"; the local file is deleted only when a response body comes back.
     */
    private void uploadLocal(String filepath, String anykey) {
        Log.e(TAG, "uploadLocal: " + apiConfig.getText());
        File fileToupload = new File(filepath);
        LoadBuilder<Builders.Any.B> builder = Ion.with(MarkAttendance.this);
        builder.load("POST", apiConfig.getText() + "UserAttendance/Index");
        // Each cast views the one builder returned by Ion.with under another of its interfaces, so
        // the address, the progress handler and both multipart parts all land on the same request.
        RequestBuilder postReq = (Builders.Any.B) builder;
        postReq.uploadProgressHandler(
                new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                    }
                });
        MultipartBodyBuilder multipart = (Builders.Any.B) postReq;
        multipart.setMultipartFile("image", "image/jpeg", fileToupload);
        Builders.Any.M form = (Builders.Any.M) multipart;
        form.setMultipartParameter("anykey", anykey);
        // The request runs asynchronously; on failure Ion calls back with an exception and a null
        // result.
        form.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    Log.e(TAG, "onCompleted:images " + result);
                    // Deletion happens only after a reply, so a failed upload keeps the file on
                    // disk.
                    fileToupload.delete();
                } else {
                    Log.e(TAG, "onCompleted: uploadfailed");
                }
            }
        });
    }

    /**
     * Wraps one attendance JSON object in an array under "AyNvTV", adds the database name and a
     * fixed service type, and posts it through ApiTask with the session key. When the reply
     * carries "KsaxZm" equal to 1, each sent entry is marked as uploaded in the local database.
     */
    private void uploadAttendance(final String values, final String courseid, final String city) {
        // This local DatabaseManager, not the field, is the one the callback uses.
        final DatabaseManager db = new DatabaseManager(this);
        final AppPreferences app = new AppPreferences(this);
        JSONObject requestBody = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            // Parsing comes first, so if values is not a valid JSON object the exception is caught
            // before anything is put and an empty body {} is still sent.
            JSONObject jsonObject2 = new JSONObject(DateTimeUtils.nullToEmpty(values));
            jArray.put(jsonObject2);
            requestBody.put("dbnf", apiConfig.getDbName());
            requestBody.put("service_type", "V2HsAtNd");
            requestBody.put("AyNvTV", jArray);
            AppLog.log(TAG, "night body :JSON \n" + requestBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The arguments after the callback are the address (base address plus "api/web"), the
        // database name, the session key and the body text.
        new ApiTask().execute(new StatusCallback() {
            @Override
            public void onResult(boolean success, String result) {
                Log.e(TAG, "r: " + result);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getInt throws when the key is missing, which lands in the catch below
                        // and shows a toast; any value other than 1 leaves the local rows
                        // unchanged.
                        if (jsonObject.getInt("KsaxZm") == 1) {
                            Log.e(TAG, "onCompleted: " + requestBody);
                            // The entries are read back from the request that was sent, not from
                            // the reply, so the rows marked are exactly the ones posted.
                            JSONObject jsonObject1 = new JSONObject(requestBody.toString());
                            final JSONArray attendance = jsonObject1.getJSONArray("AyNvTV");
                            Log.e(TAG, "loadatta: JSON ARRAY " + requestBody.toString());
                            for (int i = 0; i < attendance.length(); i++) {
                                JSONObject jsonObject2 = attendance.getJSONObject(i);

                                // Each getString throws if its key is absent; entries already
                                // marked before that stay marked, and the catch shows the toast.
                                db.markAttendanceUploaded(jsonObject2.getString("PsoRsx"), jsonObject2.getString("psRtyc")
                                        ,courseid,jsonObject2.getString("DjSdLs"),app.getUserData().email,jsonObject2.getString("kRxPsr"));
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.log("Upload", "Exception");
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "No internet connect", Toast.LENGTH_SHORT).show();
                }
            }
        }, apiConfig.getText() + "api/web"
                , apiConfig.getDbName(), app.getSessionKey(), requestBody.toString());
    }

    /**
     * Stores one attendance entry. Type "2" records status "O" together with reason and seat; any
     * other type, including the default "", records "P" with blank reason and seat "0". The local
     * row is written first, and the image file and uploads happen only if that insert succeeds.
     */
    private void saveCapturedFrame(byte[] imageBytes, String type, String reason, String seat) {
        // imageBytes must not be null; its length is read right away.
        Log.e(TAG, "save: " + imageBytes.length + "let see");
        userSession.getUserData();
        // fileName is imageFileName, so the row names the file that is saved and sent, and markTime
        // is read once for the row, the token and the payload.
        String imageFileName = String.format("%s_%s_%s_%s.jpg", course.studentId, student.userId,
                DateTimeUtils.currentDate(), DateTimeUtils.currentTime().replace(":", "_"));

        DatabaseManager db1 = new DatabaseManager(context);
        String fileName = imageFileName;
        String markTime = DateTimeUtils.currentTime();

        boolean inserted = false;

        // type is the "attentype" extra; only the exact text "2" takes the first branch.
        if (type.equals("2")) {
            inserted = db1.addAttendance(student.userId, course.studentId, apiConfig.getInstId(),
                    DeviceUtils.currentDateLocal(), markTime, imageFileName, "0",
                    "0", " ", userSession.getUserData().email, reason, "0", "O",
                    seat, "0.0", "0.0", " ", "0.0", course.name, "0"
                    , course.rollNumber, student.rollNumber);
        } else {
            inserted = db1.addAttendance(student.userId, course.studentId, apiConfig.getInstId(),
                    DeviceUtils.currentDateLocal(), markTime, imageFileName, "0",
                    "0", " ", userSession.getUserData().email, " ", "0", "P",
                    "0", "0.0", "0.0", " ", "0.0", course.name, "0",
                    course.rollNumber, student.rollNumber);
        }
        // When the insert fails, no file is saved and nothing is uploaded, yet the caller still
        // goes on to show the dialog.
        if (inserted) {
            Log.e(TAG, "save:  worplace data swved ");
            // The returned path is what both image uploaders receive.
            String imageFilepath = SelfieStorage.saveCompressedSelfie(getApplicationContext(), imageBytes, fileName);
            // When offline, the row and the compressed file are kept locally and no upload starts
            // here.
            if (NetworkChecker.hasInternetConnection(getApplicationContext())) {

                String[] data;
                // className keeps the part of the name before the first "(", e.g. "Physics (A)"
                // becomes "Physics " with its trailing space; names without "(" are used whole.
                if (student.name.contains("(")) {
                    className = student.name.substring(0, student.name.indexOf("("));
                } else {
                    className = student.name;
                }

                if (type.equals("2")) {
                    // The token hashes the local date, the time, the status letter and the user
                    // id. The status letter here must match the status passed to Arcade.attendanceRecord
                    // below.
                    attendanceToken = DateTimeUtils.sha256Hex(DateTimeUtils.decorateValue(DeviceUtils.currentDateLocal() +
                            markTime + "O" + DateTimeUtils.nullToEmpty(student.userId)));
                    // Arcade.attendanceRecord returns an array whose element 1 is passed on as the
                    // JSON text that uploadAttendance parses.
                    data = Arcade.attendanceRecord(DateTimeUtils.nullToEmpty(student.userId),
                            DateTimeUtils.nullToEmpty(course.studentId),
                            DateTimeUtils.nullToEmpty(apiConfig.getInstId()),
                            DeviceUtils.currentDateLocal(),
                            markTime,
                            DateTimeUtils.nullToEmpty(fileName),
                            "0",
                            "0",
                            " ",
                            DateTimeUtils.nullToEmpty(userSession.getUserData().email),
                            reason, "0", "O", seat, "0.0", "0.0", " ", "0", course.name, course.rollNumber, className, student.rollNumber, attendanceToken);

                } else {
                    attendanceToken =
                            DateTimeUtils.sha256Hex(DateTimeUtils.decorateValue(DeviceUtils.currentDateLocal() +
                                    markTime + "P" + DateTimeUtils.nullToEmpty(student.userId)));
                    data = Arcade.attendanceRecord(DateTimeUtils.nullToEmpty(student.userId),
                            DateTimeUtils.nullToEmpty(course.studentId),
                            DateTimeUtils.nullToEmpty(apiConfig.getInstId()),
                            DeviceUtils.currentDateLocal(),
                            markTime,
                            DateTimeUtils.nullToEmpty(fileName),
                            "0",
                            "0",
                            " ",
                            DateTimeUtils.nullToEmpty(userSession.getUserData().email),
                            " ", "0", "P", "0",
                            "0.0", "0.0",
                            " ", "0", course.name, course.rollNumber, className, student.rollNumber, attendanceToken);

                }
                Log.e(TAG, "save: 4" + getApplicationContext() + " " + data[1] + " " + course.studentId + " " + DeviceUtils.currentDateLocal() + " " + student.userId + " " + userSession.getUserData().email + " true 4");
                // When getDate() returns "mark1", neither the record nor the image is uploaded and
                // only the local copies remain.
                if (apiConfig.getDate().equals("mark1")) {
                    Log.e(TAG, "save: fdsafas");
                } else {
                    // course.name is passed as the course id that uploadAttendance uses to mark
                    // rows uploaded.
                    uploadAttendance(data[1].toString(), course.name, "");
                    // A language value of "0" sends the image with its JSON form through
                    // uploadLocal; any other value hands it to AIService.
                    if (apiConfig.getLanguage().equalsIgnoreCase("0")) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("uyhsUn", student.userId);
                            jsonObject.put("KidYhE", apiConfig.getInstId());
                            jsonObject.put("AidtUj", "12456754456,4567778999");
                            jsonObject.put("dbinf", apiConfig.getDbName());
                            String s = jsonObject.toString();
                            Log.e(TAG, "imageJson: " + s);
                            uploadLocal(imageFilepath, s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sendToAiService(imageFilepath);
                    }
                }
            }
        }
    }


    /**
     * Logs the outcome of every check, so a permission loop shows up in the log once per
     * permission.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flags are set before super.onCreate and setContentView so the first
        // layout already uses the full screen.
        if (getWindow() != null) {
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            Log.e(TAG, "Barcode scanner could not go into fullscreen mode!");

        }
        super.onCreate(savedInstanceState);

        CameraSelector.Builder builder = new CameraSelector.Builder();
        // The selector is built before any use case exists; preview and analysis are both bound
        // with it, so they use the same camera.
        builder.requireLensFacing(lensFacing);
        cameraSelector = builder.build();

        setContentView(R.layout.activity_camerax_live_preview);
        ButterKnife.bind(this);

        userSession = new AppPreferences(context);
        apiConfig = new app.prefs2.AppPreferences(context);


        db = new DatabaseManager(context);
        // This preferences file supplies the "repeat" value that filters today's records in the
        // dialog.
        prefs = getSharedPreferences("runningclass", MODE_PRIVATE);
        // getExtras() must be non-null and hold "z" and "zz"; setTitle(student.name) below throws
        // otherwise.
        student = (ReportResponse.ReportEntry) getIntent().getExtras().get("z");
        course = (StudentListResponse.StudentRecord) getIntent().getExtras().get("zz");
        attentionType = getIntent().getExtras().getString("attentype", "");
        remarks = getIntent().getExtras().getString("remarks", "");
        position = getIntent().getExtras().getString("position", "");
        analytics = FirebaseAnalytics.getInstance(context);
        setTitle(student.name);
        AlarmHelper.scheduleDailyAlarm(getApplicationContext(), course.mobile);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // The sizes are copied into DefaultValues for code that reads them there.
        DefaultValues.screenWidth = screenWidth;
        DefaultValues.screenHeight = screenHeight;
        previewView = findViewById(R.id.preview_view);
        if (previewView == null) {
            Log.d(TAG, "previewView is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }

        // The provider arrives asynchronously; the camera starts here only if all permissions are
        // already granted, otherwise onRequestPermissionsResult starts it.
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraViewModel.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            if (hasAllPermissions()) {
                                startCamera();
                            }
                        });

        // Requesting permissions sets askingPermissions first, so the pause caused by the prompt
        // does not finish the activity.
        if (!hasAllPermissions()) {
            requestMissingPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the processor releases the detector when the activity goes away.
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
        // Pausing finishes the activity, e.g. on the home button, except for the permission dialog:
        // its result comes before onResume, which starts the camera again.
        if (!askingPermissions) {
            finish();
        }
    }

    /**
     * Handles any request code; it clears the flag and starts the camera only when every
     * permission is now granted. When one is denied, the camera stays unbound.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        askingPermissions = false;
        if (hasAllPermissions()) {
            startCamera();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // startCamera returns early while the provider has not arrived yet, and the provider
        // observer covers that case.
        startCamera();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved under "selected_model" and "lens_facing".
        outState.putString("selected_model", selectedModel);
        outState.putInt("lens_facing", lensFacing);
    }

    /**
     * Returns every permission declared by this package, so the checks require all of them, not
     * only the camera. A missing list or a lookup failure yields an empty array, which
     * hasAllPermissions treats as all granted.
     */
    private String[] getRequestedPermissions() {
        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null && permissions.length > 0) {
                return permissions;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Stops at the first permission not granted; returns true for an empty list.
     */
    private boolean hasAllPermissions() {
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for the permissions still missing, with request code 1; when none are missing no
     * prompt is shown and askingPermissions stays unchanged.
     */
    private void requestMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            askingPermissions = true;
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 1);
        }
    }

    /**
     * Preview is bound before analysis; both methods return early when the provider is null.
     */
    private void startCamera() {
        bindPreview();
        bindFaceDetection();
    }


    private void bindFaceDetection() {
        selectedModel = "Face Detection";
        if (cameraProvider == null) {
            return;
        }
        // The previous analysis use case is unbound and the old processor stopped first, so
        // repeated onResume calls do not stack analyzers.
        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis);
        }
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
        try {
            switch (selectedModel) {
                case "Face Detection":
                    Log.i(TAG, "Using Face Detector Processor");
                    FaceDetectorOptions faceDetectorOptions =
                            FaceDetectionPrefs.buildDetectorOptions(this);
                    // The listener from getDetectorListener is one shared instance, so its state
                    // survives a rebind.
                    faceProcessor = new FaceDetectorProcessor(this, faceDetectorOptions, getDetectorListener());
                    break;
                default:
                    throw new IllegalStateException("Invalid model name");
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedModel, e);
            return;
        }
        // A target resolution is set only when the settings give one; otherwise CameraX picks the
        // size.
        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        Size targetResolution = FaceDetectionPrefs.getCameraAnalysisSize(this);
        if (targetResolution != null) {
            builder.setTargetResolution(targetResolution);
        }
        imageAnalysis = builder.build();

        needsOverlaySetup = true;
        // The analyzer runs on the main executor, so frame handling and the listener's UI calls
        // share the main thread.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
            if (needsOverlaySetup) {
                boolean isImageFlipped =
                        lensFacing == CameraSelector.LENS_FACING_FRONT;
                int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                // At 90 or 270 degrees width and height swap: a 640x480 frame rotated by 270 is
                // given to the overlay as 480x640.
                if (rotationDegrees == 0 || rotationDegrees == 180) {
                    graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                } else {
                    graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                }
                needsOverlaySetup = false;
            }
            try {
                faceProcessor.processImageProxy(imageProxy, graphicOverlay);
            } catch (MlKitException e) {
                Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // Bound to this activity's lifecycle, so CameraX stops the analysis when the activity
        // stops.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }


    private void bindPreview() {
        if (cameraProvider == null) {
            return;
        }
        // The old preview is unbound before a new one is built, so each startCamera leaves one
        // preview bound.
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        previewUseCase = new Preview.Builder().build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase);
    }

    AlertDialog.Builder dialogBuilder;
    AlertDialog dialog;
    Bitmap capturedBitmap;
    /**
     * Builds a dialog that cannot be cancelled and shows the captured frame, the student's name,
     * today's date and today's in and out times. Its button logs an analytics event, then opens
     * the question screen when isQuesAns is set or the venue screen otherwise, and finishes this
     * activity.
     */
    private void showAttendanceDialog() {
        dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_attendance, null);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setView(dialogView);

        TextView name = (TextView) dialogView.findViewById(R.id.name);
        TextView date = (TextView) dialogView.findViewById(R.id.date);
        TextView mintime = (TextView) dialogView.findViewById(R.id.mintime);
        TextView outtime = (TextView) dialogView.findViewById(R.id.outtime);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.profile_image);
        imageView.setImageBitmap(capturedBitmap);

        final CheckView checkView = dialogView.findViewById(R.id.check);

        name.setText(student.name);
        date.setText(DeviceUtils.currentDateDmy());
        ArrayList<AttendanceRecord> todayAttendance = new ArrayList<>();
        // The query result replaces the empty list; records are filtered by user, course id,
        // today's local date and the "repeat" preference.
        todayAttendance = db.getAttendanceByUser(student.userId, course.studentId
                , DeviceUtils.currentDateLocal(), prefs.getString("repeat", ""));

        // When there are no records, or the first has a null id, the time fields keep their layout
        // text.
        if (todayAttendance != null && todayAttendance.size() > 0
                && todayAttendance.get(0).id != null) {
            // Each record overwrites the fields, so the last record's times are the ones shown.
            for (AttendanceRecord attendance : todayAttendance) {
                mintime.setText(DateTimeUtils.formatTime12Hour(attendance.inTime));
                // The out time is shown only when it differs from the in time.
                if (!attendance.inTime.equals(attendance.outTime)) {
                    outtime.setText(DateTimeUtils.formatTime12Hour(attendance.outTime));
                }
            }
        }
        Button okButton = (Button) dialogView.findViewById(R.id.dbtn_submit);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("college_name", apiConfig.getInstName());
                bundle.putString("user_id", userSession.getUserData().email);
                bundle.putString("user_type", userSession.getUserData().status);
                analytics.logEvent("MarkAttendance_Info", bundle);

                dialog.dismiss();
                if (userSession.isQuesAns()) {
                    startActivity(new Intent(context, Question_Activity.class)
                            .putExtra("q1", student)
                            .putExtra("q2", course.studentId));
                } else {
                    startActivity(new Intent(context, VenueStudents_pro.class));
                }
                finish();
            }
        });

        dialog = dialogBuilder.create();
        dialog.show();
        // After 1000 ms the check mark animates; runOnUiThread keeps the view call on the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkView.check();
                    }
                });

            }
        }, 1000);

    }


    /**
     * Set by saveCapturedFrame from the student name and passed into the uploaded record.
     */
    private String className;
    /**
     * These three default to "" and are replaced in onCreate by the "attentype", "remarks" and
     * "position" extras, then passed to saveCapturedFrame.
     */
    String attentionType = "";
    String remarks = "";
    String position = "";

    /**
     * Creates the listener once and returns that same instance on every later bind.
     */
    private FaceDetectionCallback getDetectorListener() {
        if (detectorListener == null) {
            detectorListener = new FaceDetectionCallback() {
                @Override
                public void onFacesDetected(Bitmap bitmap, List<Face> faces, FrameMetadata currentFrameMetadata, GraphicOverlay graphicOverlay) {
                    faceDetected = faces.size() > 0;
                    for (Face face : faces) {
                        // x1 and y1 are only logged.
                        float x1 = toPreviewX(face.getBoundingBox().centerX());
                        float y1 = toPreviewY((float) face.getBoundingBox().centerY());
                        Log.d("test124334", "x: " + x1 + ", y: " + y1);

                        // Each edge is the mapped box centre plus or minus half the box size
                        // scaled by dpToPx. With scaleFactor 2 and a box 200 wide, the half width
                        // 100 becomes 200, so r minus l is 400.
                        float l = toPreviewX(face.getBoundingBox().centerX()) -
                                dpToPx((float) face.getBoundingBox().width() / 2);
                        float t = toPreviewY((float) face.getBoundingBox().centerY()) -
                                dpToPx((float) face.getBoundingBox().height() / 2);

                        float r = toPreviewX(face.getBoundingBox().centerX()) +
                                dpToPx((float) face.getBoundingBox().width() / 2);
                        float b = toPreviewY((float) face.getBoundingBox().centerY()) +
                                dpToPx((float) face.getBoundingBox().height() / 2);

                        // The face must be wide enough, cross the vertical centre and lie within the side margins
                        if ((r - l) >= screenWidth / 2 && (t < (screenHeight / 2) && b > (screenHeight / 2)) && (l > (screenWidth / 32) && l < (screenWidth / 2)) && (r < (screenWidth - (screenWidth / 32)) && r > (screenWidth / 2))) {
                            float eulerY = face.getHeadEulerAngleY();
                            float eulerZ = face.getHeadEulerAngleZ();
                            float eulerX = face.getHeadEulerAngleX();
                            try {
                                // Both eye-open probabilities must exceed 0.9; if classification
                                // is off these return null and unboxing throws, which the catch
                                // below turns into a streak reset.
                                if (face.getRightEyeOpenProbability() > 0.9 && face.getLeftEyeOpenProbability() > 0.9) {
                                    // Yaw and roll must stay within ±6 degrees and pitch between
                                    // -7 and 14 degrees.
                                    if (eulerY <= 6 && eulerY >= -6 && eulerZ <= 6 && eulerZ >= -6 && eulerX <= 14 && eulerX >= -7) {
                                        // Capture only after two consecutive frames pass the checks
                                        if (awaitingDetection) {
                                            detectionStreak++;
                                            if (detectionStreak == 2) {
                                                // Clearing the flag and stopping the processor
                                                // before the slow save keeps a later frame from
                                                // starting a second capture.
                                                awaitingDetection = false;
                                                if (faceProcessor != null)
                                                    faceProcessor.stop();
                                                detectionStreak = 0;
                                                Log.d("Frame", "draw: true" + detectionStreak);
                                                Matrix matrix = new Matrix();
                                                // preScale(-1, 1) mirrors the frame horizontally;
                                                // both bitmaps below are mirrored copies.
                                                matrix.preScale(-1, 1);
                                                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                                // This copy is compressed at JPEG quality 20 and
                                                // saved under "<userId>.jpg" through saveUserSelfie.
                                                Bitmap bitmapm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                                ByteArrayOutputStream bytem = new ByteArrayOutputStream();
                                                bitmapm.compress(Bitmap.CompressFormat.JPEG, 20, bytem);
                                                byte[] sendBytem = bytem.toByteArray();
                                                SelfieStorage.saveUserSelfie(getApplicationContext(), sendBytem, student.userId + ".jpg");
                                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                // Quality drops with height: up to 640 gives 90, up
                                                // to 1280 gives 70, up to 1920 gives 60, above that
                                                // 50; a 720-high frame gets 70.
                                                if (resizedBitmap.getHeight() <= 640) {
                                                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                                                } else if (resizedBitmap.getHeight() > 640 && resizedBitmap.getHeight() <= 1280) {
                                                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                                                } else if (resizedBitmap.getHeight() > 1280 && resizedBitmap.getHeight() <= 1920) {
                                                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                                                } else if (resizedBitmap.getHeight() > 1920) {
                                                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                                                }
                                                // The dialog shows this mirrored bitmap.
                                                capturedBitmap = resizedBitmap;
                                                byte[] sendBytes = byteArrayOutputStream.toByteArray();
                                                Log.d("MarkAttendance", "onTransform: ");

                                                try {
                                                    // The save runs before the dialog; if it throws, a
                                                    // toast is shown, the activity finishes and no
                                                    // dialog appears.
                                                    saveCapturedFrame(sendBytes, attentionType, remarks, position);
                                                    // Size in whole kilobytes by integer division, e.g.
                                                    // 150,000 bytes logs 146.
                                                    Log.e(TAG, "run:bytes " + (long) (sendBytes.length / 1024));
                                                    showAttendanceDialog();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }



                                            }


                                        }
                                    } else {
                                        detectionStreak = 0;
                                    }
                                } else {
                                    detectionStreak = 0;
                                }
                            } catch (Exception e) {

                                // Any exception in the checks, such as a null eye probability,
                                // resets the streak.
                                Log.d("TAG", "draw: " + e.toString());
                                detectionStreak = 0;
                            }
                        } else {
                            // Every failing check resets the count, so the two passing frames must
                            // come one after another.
                            detectionStreak = 0;
                        }
                    }
                }

                @Override
                public void onDetectionError(Exception e) {
                    e.printStackTrace();
                }
            };
        }
        return detectorListener;
    }

    /**
     * Multiplies by DefaultValues.scaleFactor rather than by the display density; with a factor of
     * 1.5, 100 becomes 150.
     */
    public float dpToPx(float dp) {
        return dp * DefaultValues.scaleFactor;
    }

    /**
     * This maps detector coordinates to preview pixels. The coordinate is scaled by
     * scaleFactor, then shifted by postScaleWidthOffset or postScaleHeightOffset. When isImageFlipped is
     * set, x is also flipped about overlayWidth.
     */
    public float toPreviewX(float worldX) {
        // With overlayWidth 1080, scaleFactor 2 and an offset of 60, worldX 100 gives 200 - 60 =
        // 140, flipped to 1080 - 140 = 940.
        if (DefaultValues.isImageFlipped) {
            return DefaultValues.overlayWidth - (dpToPx(worldX) - DefaultValues.postScaleWidthOffset);
        } else {
            return dpToPx(worldX) - DefaultValues.postScaleWidthOffset;
        }
    }

    /**
     * No flip applies to y: with scaleFactor 2 and an offset of 40, worldY 300 gives 600 - 40 =
     * 560.
     */
    public float toPreviewY(float worldY) {
        return dpToPx(worldY) - DefaultValues.postScaleHeightOffset;
    }


}
