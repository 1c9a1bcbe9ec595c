/*
 * Runs a front-camera attendance capture: a face detector watches each analysis frame, and when a
 * face qualifies twice in a row, the frame is saved as a selfie and an attendance row is written
 * for the student passed in the intent. onCreate reads the student and class extras, waits for
 * both the camera provider and the permissions, and then startCamera binds a preview and an
 * analysis use case. The detection callback gates each face, then calls saveAttendance, which
 * stores the row and, when online, uploads it. It then calls showAttendanceDialog, which reads
 * session times back from the database and sends the user on. The static frame counter, the
 * awaitingCapture flag and askingPermissions tie these steps to the activity lifecycle.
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

import app.shared.DefaultValues;
import app.api.ApiTask;
import app.callbacks.StatusCallback;
import app.database.DatabaseManager;
import app.model.AttendanceRecord;
import app.model.ReportResponse;
import app.model.UserRecord;
import app.prefs.AppPreferences;

import butterknife.ButterKnife;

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

import cdflynn.android.library.checkview.CheckView;

import com.google.firebase.analytics.FirebaseAnalytics;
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

/**
 * One capture per launch: once a face has been accepted, detection is stopped and nothing sets
 * awaitingCapture back to true, and onPause finishes the activity. Leaving the screen therefore
 * ends the session.
 */
public class MarkAttendanceNight_Fixed extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    // =================== STATIC FIELDS ===================
    private static int consecutiveFaceFrames = 0;
    /**
     * Filled from the display metrics in onCreate and used by the detection callback as the frame
     * of reference for the face box gates. Both values are also copied into DefaultValues.
     */
    public static int screenHeight, screenWidth;

    // =================== CAMERA + FACE DETECTION ===================
    private FaceDetectionCallback detectionListener = null;
    /**
     * Saved in onSaveInstanceState. startFaceDetection overwrites it with "Face Detection" before
     * its switch, so the initial text here never chooses a processor.
     */
    private String detectorName = "Object Detection"; // default selection
    /**
     * Drives both the camera selector built in onCreate and the mirror flag handed to the overlay
     * for each new analyzer.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    /**
     * Starts true and is cleared at the moment a capture fires. This stops later qualifying
     * frames, which may still arrive before the processor stops, from saving a second attendance
     * row.
     */
    private boolean awaitingCapture = true;

    /**
     * Receives the preview surface in bindPreview. onCreate only logs if the layout lacks it.
     */
    private PreviewView previewView;
    /**
     * Receives the detector's drawings. Its source size and mirroring are set from the first frame
     * of each new analyzer.
     */
    private GraphicOverlay graphicOverlay;
    /**
     * Null until the CameraViewModel delivers it. bindPreview and startFaceDetection both return
     * early while it is null.
     */
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    /**
     * Rebuilt on each startFaceDetection call, which unbinds the previous one first so analyzers
     * never stack up.
     */
    private ImageAnalysis imageAnalyzer;
    private CameraSelector cameraSelector;
    /**
     * Stopped on capture, on pause, on destroy, and before a replacement is built.
     */
    private FrameProcessor faceProcessor; // the face/object processor
    /**
     * Set true whenever a new analyzer is installed, so that only its first frame configures the
     * overlay size and mirroring.
     */
    private boolean overlayPending;
    /**
     * True only between requestPermissions and its result. onPause reads it so that the system
     * permission dialog does not finish the activity.
     */
    private boolean askingPermissions;

    // =================== CLASS / STATE FIELDS ===================
    private Context context = this;
    /**
     * Logs one event when the dialog's submit button is pressed.
     */
    private FirebaseAnalytics analytics;

    // user/session and db
    app.prefs2.AppPreferences session;
    /**
     * Supplies the user record (email, status, name), the session key sent with uploads, and the
     * isQuesAns switch that picks the next screen.
     */
    private AppPreferences userSession;
    /**
     * Used only by the dialog for reads. saveAttendance and uploadAttendanceRecord each open their
     * own DatabaseManager.
     */
    private DatabaseManager attendanceDb;

    // current class/student info
    private SharedPreferences classPrefs;
    /**
     * Taken from the intent extra "z". Its userId, name and rollNumber appear in file names, in
     * database rows, in the upload and in the dialog.
     */
    private ReportResponse.ReportEntry selectedStudent;
    /**
     * Read from intent extras in onCreate; repeatType and className are written into every
     * attendance row.
     */
    String classId, classEnd, repeatType, className, timeSpan;

    // dialog
    AlertDialog.Builder dialogBuilder;
    /**
     * Kept as a field so the submit listener, built before the dialog exists, can dismiss it.
     */
    AlertDialog dialog;

    /**
     * The student name with everything from the first "(" onward removed, sent with the attendance
     * record.
     */
    private String displayName;
    private String attendanceToken;
    /**
     * Intent extra "attentype"; the value "2" chooses the "O" row with remark and position, and
     * any other value, including the default "", chooses the "P" row.
     */
    String attendanceType = "";
    String remarks = "";
    String position = "";
    /**
     * The mirrored full-size capture, set just before showAttendanceDialog, which displays it.
     */
    Bitmap profileBitmap;

    /**
     * Refreshed on every detection callback to whether that frame had at least one face.
     */
    boolean faceDetected;
    /**
     * Set once per save and reused for the database row, the token and the record, so all three
     * carry the same time. The dialog shows it as the capture time.
     */
    String currentTimeText;

    // =================== METHODS ===================
    /**
     * Sends image to AI service
     */
    private void sendToAiService(String filePath) {

        AppLog.log("jjjjjjjjjj", filePath);
        // Nothing is queued here when offline; the compressed selfie written by saveAttendance
        // stays on disk.
        if (NetworkChecker.hasInternetConnection(this)) {

            AIService.startSingleUpload(
                    getApplicationContext(),
                    filePath);
        }
    }

    /**
     * Uploads image directly to server
     */
    private void uploadImageFile(String filePath, String optionalKey) {
        // Sends the saved selfie as multipart field "image" with a JSON text part "anykey". The
        // upload goes to the base address from session.getText() followed by
        // "UserAttendance/Index".
        Log.e("MarkAttendanceNight_Fixed", "uploadLocal: " + session.getText());
        File imageFile = new File(filePath);
        LoadBuilder builder = Ion.with(this);
        builder.load(
                "POST",
                session.getText() + "UserAttendance/Index");
        // Each cast views the same Ion builder through the next interface of its chain, so the
        // steps must run in this order: load, then progress handler, then file part, then text
        // part.
        RequestBuilder request = (Builders.Any.B) builder;
        request.uploadProgressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long uploaded, long total) {
                // progress is not tracked
            }
        });

        MultipartBodyBuilder multi = (Builders.Any.B) request;
        multi.setMultipartFile("image",
                "image/jpeg",
                imageFile);
        Builders.Any.M textPart = (Builders.Any.M) multi;
        textPart.setMultipartParameter("anykey",
                optionalKey);
        // The request runs asynchronously and this method returns at once. A non-null reply
        // deletes the local file. On a null reply, only a log line is written and the file is kept
        // for a later attempt elsewhere.
        textPart.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    String serverResponse = result;
                    Log.e("MarkAttendanceNight_Fixed", "onCompleted:images " + serverResponse);
                    imageFile.delete();
                } else {
                    Log.e("MarkAttendanceNight_Fixed", "onCompleted: uploadfailed");
                }
            }
        });
    }

    /**
     * Upload attendance JSON to server
     */
    private void uploadAttendanceRecord(String encryptedPayload, String repeatParameter, String dateParameter) {
        // Wraps the record into a one-element array under "AyNvTV", together with "dbnf" and
        // "service_type", and posts it through ApiTask. On success, the same entries are marked
        // uploaded in the local database.
        Log.e("MarkAttendanceNight_Fixed", "UploadAttendance: " + userSession.getSessionKey() + " " + session.getText());
        DatabaseManager localDb = new DatabaseManager(this);
        AppPreferences userPrefs = new AppPreferences(this);

        // build request body
        JSONObject body = new JSONObject();
        JSONArray attendanceArray = new JSONArray();
        try {
            // The payload must be a JSON object string. If parsing fails, the exception skips
            // every body.put call, so an empty object "{}" is still sent.
            attendanceArray.put(new JSONObject(DateTimeUtils.nullToEmpty(encryptedPayload)));
            body.put("dbnf", session.getDbName());
            body.put("service_type", "V2HsAtNd");
            body.put("AyNvTV", attendanceArray);
            AppLog.log("MarkAttendanceNight_Fixed", "college body :JSON \n" + body.toString() + "\n" + userPrefs.getSessionKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // send request
        new ApiTask().execute(
                new StatusCallback() {
                    @Override
                    public void onResult(boolean success, String responseData) {

                        Log.e("MarkAttendanceNight_Fixed", "r: 00  " + responseData);
                        // A null reply is reported as no connection; nothing is marked and no
                        // retry happens here.
                        if (responseData != null) {
                            try {
                                JSONObject response = new JSONObject(responseData);
                                // Only a reply whose "KsaxZm" is the integer 1 marks rows. Any
                                // other value does nothing, and a missing key or a non-JSON reply
                                // ends in the catch below with a toast.
                                if (response.getInt("KsaxZm") == 1) {
                                    // mark synced in local DB
                                    Log.e("MarkAttendanceNight_Fixed", "onCompleted: " + body);
                                    // Re-parsing body.toString() walks exactly the entries that
                                    // were sent, which is one entry here. Each is marked by its
                                    // "PsoRsx", "psRtyc", "DjSdLs" and "kRxPsr" values plus the
                                    // repeat type and the current user's email.
                                    JSONArray dataArray = new JSONObject(body.toString()).getJSONArray("AyNvTV");
                                    Log.e("MarkAttendanceNight_Fixed", "loadatta: JSON ARRAY " + body.toString());

                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject item = dataArray.getJSONObject(i);
                                        localDb.markAttendanceUploaded(item.getString("PsoRsx"),
                                                item.getString("psRtyc"),
                                                repeatParameter,
                                                item.getString("DjSdLs"),
                                                userPrefs.getUserData().email,
                                                item.getString("kRxPsr"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.log("Upload", "Exception");
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "No internet connect", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                session.getText() + "api/web",
                session.getDbName(),
                userPrefs.getSessionKey(),
                body.toString());
    }

    /**
     * Save attendance locally and trigger upload
     */
    private void saveAttendance(byte[] imageBytes, String attType, String remark, String position) {
        // filename is built from class id, student id, date and time
        // with ':' replaced by '_'. For example, class 7, student 42 at 21:05:09 gives
        // "7_42_<date>_21_05_09.jpg".
        String filename = classId + "_" + selectedStudent.userId + "_" + DateTimeUtils.currentDate() + "_"
                + DateTimeUtils.currentTime().replace(":", "_") + ".jpg";
        // A fresh DatabaseManager on the activity context, separate from attendanceDb.
        DatabaseManager localDb = new DatabaseManager(context);
        Log.e("MarkAttendanceNight_Fixed", "save: " + imageBytes.length);
        UserRecord currentUser = userSession.getUserData();
        Log.e("MarkAttendanceNight_Fixed", "save: " + currentUser.isStatusOne() + currentUser.isStatusThree());
        currentTimeText = DateTimeUtils.currentTime();
        boolean inserted = false;
        // The two inserts differ only in status ("O" or "P"), remark and position. For "P", a
        // single space stands in for the remark and "0" for the position.
        if (attType.equals("2")) {
            inserted = localDb.addAttendance(selectedStudent.userId, this.classId, session.getInstId(), DeviceUtils.currentDateLocal(),
                    currentTimeText, filename, "0", "0", " ", userSession.getUserData().email, remark, "0", "O",
                    position, "0.0", "0.0", " ", "0.0", repeatType, "0", className, selectedStudent.rollNumber);
        } else {

            inserted = localDb.addAttendance(selectedStudent.userId, this.classId, session.getInstId(), DeviceUtils.currentDateLocal(),
                    currentTimeText, filename, "0", "0", " ", userSession.getUserData().email, " ", "0", "P",
                    "0", "0.0", "0.0", " ", "0.0", repeatType, "0", className, selectedStudent.rollNumber);
        }

        // A failed insert skips the selfie save and all uploads. The caller still shows the dialog
        // afterwards.
        if (inserted) {
            Log.e("MarkAttendanceNight_Fixed", "save:  worplace data swved ");
            // The returned path is used by both upload routes below.
            String localFilePath = SelfieStorage.saveCompressedSelfie(getApplicationContext(), imageBytes, filename);

            // Offline, the method stops after the local row and the selfie file.
            if (NetworkChecker.hasInternetConnection(getApplicationContext())) {
                // handle name formatting for external use
                String nameToSend = "";
                // Everything from the first "(" is dropped, so "Student (B)" becomes "Student "
                // with its trailing space kept.
                if (selectedStudent.name.contains("(")) {
                    nameToSend = selectedStudent.name.substring(0, selectedStudent.name.indexOf("("));
                } else {
                    nameToSend = selectedStudent.name;
                }
                this.displayName = nameToSend;

                String[] callForBack = null;
                // The token hashes the local date, capture time, status letter and user id
                // together. Swapping "O" for "P" therefore changes the token even at the same
                // moment.
                if (attType.equals("2")) {
                    // unique token per attendance
                    attendanceToken = DateTimeUtils.sha256Hex(DateTimeUtils
                            .decorateValue(DeviceUtils.currentDateLocal() + currentTimeText
                                    + "O" + DateTimeUtils.nullToEmpty(selectedStudent.userId)));
                    // Arcade.attendanceRecord receives the same values as the database row, plus
                    // the display name, roll number and token.
                    callForBack = Arcade.attendanceRecord(
                            DateTimeUtils.nullToEmpty(selectedStudent.userId),
                            DateTimeUtils.nullToEmpty(this.classId),
                            DateTimeUtils.nullToEmpty(session.getInstId()),
                            DeviceUtils.currentDateLocal(),
                            currentTimeText,
                            DateTimeUtils.nullToEmpty(filename),
                            "0",
                            "0",
                            " ",
                            DateTimeUtils.nullToEmpty(userSession.getUserData().email),
                            remark,
                            "0",
                            "O",
                            position,
                            "0.0",
                            "0.0",
                            " ",
                            "0", repeatType, className, displayName, selectedStudent.rollNumber, attendanceToken);
                } else {
                    attendanceToken = DateTimeUtils.sha256Hex(DateTimeUtils
                            .decorateValue(DeviceUtils.currentDateLocal() + currentTimeText
                                    + "P" + DateTimeUtils.nullToEmpty(selectedStudent.userId)));
                    callForBack = Arcade.attendanceRecord(
                            DateTimeUtils.nullToEmpty(selectedStudent.userId),
                            DateTimeUtils.nullToEmpty(this.classId),
                            DateTimeUtils.nullToEmpty(session.getInstId()),
                            DeviceUtils.currentDateLocal(),
                            currentTimeText,
                            DateTimeUtils.nullToEmpty(filename),
                            "0",
                            "0",
                            " ",
                            DateTimeUtils.nullToEmpty(userSession.getUserData().email),
                            " ",
                            "0",
                            "P",
                            "0",
                            "0.0",
                            "0.0",
                            " ", "0", repeatType, className, displayName, selectedStudent.rollNumber,
                            attendanceToken);
                }
                // Index 1 of the array from Arcade.attendanceRecord is the payload that gets uploaded. An array
                // with fewer than two entries would throw here.
                Log.e("MarkAttendanceNight_Fixed", "save: 4" + callForBack[1].toString());
                Log.e("MarkAttendanceNight_Fixed", "save:UserName " + userSession.getUserData().name
                        + userSession.getUserData().mobile + " "
                        + userSession.getUserData().email + " " + selectedStudent.name);
                // When session.getDate() returns "mark1", both uploads are skipped and only the
                // local row and file remain.
                if (session.getDate().equals("mark1")) {
                    Log.e("MarkAttendanceNight_Fixed", "save: fdsafas");
                } else {
                    Log.e("MarkAttendanceNight_Fixed", "save:toString " + callForBack[1].toString());
                    // The record is sent with an empty date parameter, whatever session.getDate()
                    // holds.
                    uploadAttendanceRecord(callForBack[1].toString(), repeatType, "");
                    // A language setting of "0" sends the image directly with a JSON part naming
                    // the student, institution and database. Any other setting hands the file to
                    // AIService.
                    if (session.getLanguage().equalsIgnoreCase("0")) {

                        try {
                            JSONObject imgJson = new JSONObject();
                            imgJson.put("uyhsUn", selectedStudent.userId);
                            imgJson.put("KidYhE", session.getInstId());
                            imgJson.put("AidtUj", "12456754456,4567778999");
                            imgJson.put("dbinf", session.getDbName());
                            String payload = imgJson.toString();
                            Log.e("MarkAttendanceNight_Fixed", "imageJson: " + payload);
                            uploadImageFile(localFilePath, payload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sendToAiService(localFilePath);
                    }
                }

            }

        }
    }

    /**
     * Confirm runtime permission for a single permission.
     */
    private static boolean hasPermission(Context context, String permission) {
        // Returns true only for PERMISSION_GRANTED. Install-time permissions report granted, so
        // only runtime ones can fail.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i("MarkAttendanceNight_Fixed", "Permission granted: " + permission);
            return true;
        }
        Log.i("MarkAttendanceNight_Fixed", "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * Checks all runtime permissions are granted.
     */
    private boolean hasAllPermissions() {
        // Stops at the first missing permission. An empty list from getRequestedPermissions counts
        // as all granted.
        String[] requestedPermissions = getRequestedPermissions();
        for (String perm : requestedPermissions) {
            if (!hasPermission(this, perm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts both preview + detection.
     */
    private void startCamera() {
        // Preview is bound before analysis. Both calls return early while cameraProvider is null,
        // so a call from onResume before the provider arrives does nothing, and the provider
        // observer starts the camera later.
        bindPreview();
        startFaceDetection();
    }

    /**
     * Initializes and binds face detection processor.
     */
    private void startFaceDetection() {
        // Replaces any running analyzer and processor before building new ones, so the repeated
        // calls from onResume, the provider observer and the permission result leave only one
        // analyzer bound.
        detectorName = "Face Detection";
        if (cameraProvider == null)
            return;
        if (imageAnalyzer != null) {
            cameraProvider.unbind(imageAnalyzer);
        }

        // stop old processor if exists
        if (faceProcessor != null) {
            faceProcessor.stop();
        }

        try {
            FrameProcessor processor;
            // Only the "Face Detection" case builds a processor. Any other name throws, the catch
            // logs it, and the method returns without binding analysis.
            switch (detectorName) {
                case "Face Detection" -> {
                    Log.i("MarkAttendanceNight_Fixed", "Using Face Detector Processor");
                    FaceDetectorOptions options = FaceDetectionPrefs.buildDetectorOptions(this);
                    processor = new FaceDetectorProcessor(this, options, getDetectionListener());
                }
                default -> throw new IllegalStateException("Invalid model name");
            }

            faceProcessor = processor;
        } catch (Exception e) {
            Log.e("MarkAttendanceNight_Fixed", "Can not create image processor: " + detectorName, e);
            return;
        }

        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
        // A null size from the settings leaves CameraX to choose the analysis resolution.
        Size targetSize = FaceDetectionPrefs.getCameraAnalysisSize(this);
        if (targetSize != null)
            analysisBuilder.setTargetResolution(targetSize);
        imageAnalyzer = analysisBuilder.build();

        overlayPending = true;
        imageAnalyzer.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                image -> {
                    if (overlayPending) {
                        // For a rotation of 0 or 180, the buffer's width and height are passed as
                        // they are. For 90 or 270 they are swapped, so a 640x480 buffer rotated 90
                        // is reported to the overlay as 480 wide by 640 high.
                        boolean previewIsFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotation = image.getImageInfo().getRotationDegrees();
                        if (rotation == 0 || rotation == 180) {
                            graphicOverlay.setImageSourceInfo(
                                    image.getWidth(),
                                    image.getHeight(),
                                    previewIsFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(
                                    image.getHeight(),
                                    image.getWidth(),
                                    previewIsFlipped);
                        }
                        overlayPending = false;
                    }
                    try {
                        // The analyzer runs on the main executor, so the detection callback,
                        // saveAttendance and the dialog all run on the UI thread. An
                        // MlKitException is shown as a toast and the next frame is tried.
                        faceProcessor.processImageProxy(image, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e("MarkAttendanceNight_Fixed", "Failed to process image. Error: " + e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        // Uses the front-facing selector built in onCreate.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalyzer);
    }

    /**
     * Prepares camera preview.
     */
    private void bindPreview() {
        // The previous preview is unbound first so only one preview use case stays bound across
        // repeated startCamera calls.
        if (cameraProvider == null)
            return;
        if (preview != null) {
            cameraProvider.unbind(preview);
        }
        preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, preview);
    }

    /**
     * Creates a callback for face detection logic.
     * Handles attendance capture when valid face is detected.
     */
    private FaceDetectionCallback getDetectionListener() {
        // Built once and cached, so every FaceDetectorProcessor created by startFaceDetection
        // reports to the same callback.
        if (detectionListener == null) {
            detectionListener = new FaceDetectionCallback() {
                @Override
                public void onFacesDetected(Bitmap frameBitmap, List<Face> faces, FrameMetadata frameMetadata,
                        GraphicOverlay graphicOverlay) {

                    faceDetected = faces.size() > 0;
                    for (Face face : faces) {
                        // The box centre is mapped from image coordinates to screen coordinates by
                        // translateX and translateY.
                        float cx = translateX(face.getBoundingBox().centerX());
                        float cy = translateY(face.getBoundingBox().centerY());

                        Log.d("test124334", "x: " + cx + ", y: " + cy);

                        // The edges come from the mapped centre plus or minus half of the scaled
                        // box size.
                        float left = cx - scaleValue((float) face.getBoundingBox().width() / 2);
                        float top = cy - scaleValue((float) face.getBoundingBox().height() / 2);
                        float right = cx + scaleValue((float) face.getBoundingBox().width() / 2);
                        float bottom = cy + scaleValue((float) face.getBoundingBox().height() / 2);

                        // check screen-based gating
                        if (right - left >= screenWidth / 2) {
                            // Gates for a 1080 by 1920 screen: the box must be at least 540 wide
                            // and must span y 960. Its left edge must lie between 33 and 540, and
                            // its right edge between 540 and 1047, because 1080/32 truncates to
                            // 33.
                            if (top < (screenHeight / 2) && bottom > (screenHeight / 2)) {
                                if ((left > screenWidth / 32) && (left < screenWidth / 2)) {
                                    if ((right < (screenWidth - (screenWidth / 32)))
                                            && (right > screenWidth / 2)) {

                                        float rotY = face.getHeadEulerAngleY();
                                        float rotZ = face.getHeadEulerAngleZ();
                                        float rotX = face.getHeadEulerAngleX();

                                        try {
                                            // Both eyes must have an open probability above 0.9.
                                            // If ML Kit returns null because classification is
                                            // off, unboxing throws; the catch logs it, and the
                                            // face falls through to the reset at the end of the
                                            // loop.
                                            if (face.getRightEyeOpenProbability() > 0.9 && face.getLeftEyeOpenProbability() > 0.9) {
                                                // Yaw and roll must lie within plus or minus 6
                                                // degrees, and pitch between -7 and 14 degrees.
                                                if (rotY <= 6 && rotY >= -6) {
                                                    if ((rotZ <= 6) && (rotZ >= -6)) {
                                                        if ((rotX <= 14) && rotX >= -7) {

                                                            // capture only once after 2 good frames
                                                            if (awaitingCapture) {
                                                                // The counter rises once per qualifying face, and
                                                                // any face failing a gate resets it. Two good frames
                                                                // in a row, or two qualifying faces in one frame,
                                                                // reach 2 and trigger the capture.
                                                                consecutiveFaceFrames++;
                                                                if (consecutiveFaceFrames == 2) {
                                                                    awaitingCapture = false;
                                                                    if (faceProcessor != null) {
                                                                        // Stopping the processor ends detection, so no
                                                                        // further callbacks drive the counter after the
                                                                        // capture.
                                                                        faceProcessor.stop();
                                                                    }
                                                                    consecutiveFaceFrames = 0;

                                                                    Log.d("Frame", "draw: " + true
                                                                            + consecutiveFaceFrames);

                                                                    // Both bitmaps are horizontal mirrors of the frame.
                                                                    // One becomes the 20-quality thumbnail; the other is
                                                                    // kept for the dialog and compressed for the
                                                                    // attendance file.
                                                                    Matrix matrix = new Matrix();
                                                                    matrix.preScale(-1f, 1f);
                                                                    Bitmap realScreenBitmap = Bitmap.createBitmap(
                                                                            frameBitmap, 0, 0,
                                                                            frameBitmap.getWidth(),
                                                                            frameBitmap.getHeight(), matrix, true);
                                                                    Bitmap bitmap = Bitmap.createBitmap(frameBitmap, 0,
                                                                            0, frameBitmap.getWidth(),
                                                                            frameBitmap.getHeight(), matrix, true);

                                                                    // profile thumbnail (low-res)
                                                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20,
                                                                            baos);
                                                                    byte[] profileBytes = baos.toByteArray();
                                                                    // The thumbnail is stored under the student's user
                                                                    // id, so a later capture for the same student writes
                                                                    // to the same name.
                                                                    SelfieStorage.saveUserSelfie(
                                                                            getApplicationContext(),
                                                                            profileBytes,
                                                                            selectedStudent.userId + ".jpg");

                                                                    // high-res selfie, quality chosen by height
                                                                    ByteArrayOutputStream resBaos = new ByteArrayOutputStream();
                                                                    // JPEG quality falls as the height grows: up to 640
                                                                    // uses 90, up to 1280 uses 70, up to 1920 uses 60,
                                                                    // and anything larger uses 50. A 1080-high frame is
                                                                    // written at 70.
                                                                    if (realScreenBitmap.getHeight() <= 640) {
                                                                        realScreenBitmap.compress(
                                                                                Bitmap.CompressFormat.JPEG, 90,
                                                                                resBaos);
                                                                    } else if (realScreenBitmap.getHeight() > 640
                                                                            && realScreenBitmap.getHeight() <= 1280) {
                                                                        realScreenBitmap.compress(
                                                                                Bitmap.CompressFormat.JPEG, 70,
                                                                                resBaos);
                                                                    } else if (realScreenBitmap.getHeight() > 1280
                                                                            && realScreenBitmap.getHeight() <= 1920) {
                                                                        realScreenBitmap.compress(
                                                                                Bitmap.CompressFormat.JPEG, 60,
                                                                                resBaos);
                                                                    } else if (realScreenBitmap.getHeight() > 1920) {
                                                                        realScreenBitmap.compress(
                                                                                Bitmap.CompressFormat.JPEG, 50,
                                                                                resBaos);
                                                                    }
                                                                    profileBitmap = realScreenBitmap;
                                                                    byte[] highResBytes = resBaos.toByteArray();
                                                                    Log.d("MarkAttendanceNight_Fixed", "onTransform: ");
                                                                    try {
                                                                        // Any exception from saving or building the dialog
                                                                        // shows a toast and closes the activity.
                                                                        saveAttendance(highResBytes, attendanceType,
                                                                                remarks, position);
                                                                        Log.e("MarkAttendanceNight_Fixed",
                                                                                "run:bytes "
                                                                                        + highResBytes.length / 1024);
                                                                        showAttendanceDialog();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                                                        finish();
                                                                    }
                                                                }
                                                            }
                                                            // After a qualifying face, continue skips the reset
                                                            // at the end of the loop body, so the count survives
                                                            // to the next frame.
                                                            continue;
                                                        }
                                                    }
                                                }
                                            }
                                            // reset counter if invalid face pose
                                            consecutiveFaceFrames = 0;
                                            continue;
                                        } catch (Exception e) {
                                            Log.d("TAG", "draw: " + e.toString());
                                        }
                                    }
                                }
                            }
                        }
                        // Reached when a size or position gate fails, or after the caught
                        // exception, so such a face also restarts the count.
                        consecutiveFaceFrames = 0;
                    }
                }

                @Override
                public void onDetectionError(Exception e) {
                    // Detection errors are only printed; the analyzer keeps feeding frames.
                    e.printStackTrace();
                }
            };
        }
        return detectionListener;
    }

    /**
     * Lists permissions declared in manifest.
     */
    private String[] getRequestedPermissions() {
        // Lists every permission the manifest requests. A missing list or a failed lookup yields
        // an empty array, which the callers treat as nothing to request.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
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
     * Requests runtime permissions for those missing.
     */
    private void requestMissingPermissions() {
        // Only permissions not yet granted are requested, with request code 1. The flag is set
        // before the request so the onPause caused by the system dialog does not finish the
        // activity.
        String[] all = getRequestedPermissions();
        List<String> notGranted = new ArrayList<>();
        for (String perm : all) {
            if (!hasPermission(this, perm)) {
                notGranted.add(perm);
            }
        }
        if (!notGranted.isEmpty()) {
            askingPermissions = true;
            ActivityCompat.requestPermissions(
                    this,
                    notGranted.toArray(new String[0]),
                    1);
        }
    }

    /**
     * Shows popup dialog after successful attendance capture.
     */
    private void showAttendanceDialog() {

        TextView mintime, outtime, dateText;
        Button submitBtn;
        TextView nameTextView;
        ImageView dialogProfile;
        CheckView check;

        // The dialog cannot be cancelled, so the submit button is the only way forward.
        dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_attendance, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        nameTextView = dialogView.findViewById(R.id.name);
        dateText = dialogView.findViewById(R.id.date);
        mintime = dialogView.findViewById(R.id.mintime);
        outtime = dialogView.findViewById(R.id.outtime);

        dialogProfile = (ImageView) dialogView.findViewById(R.id.profile_image);
        dialogProfile.setImageBitmap(profileBitmap);
        check = dialogView.findViewById(R.id.check);

        nameTextView.setText(selectedStudent.name);
        dateText.setText(DeviceUtils.currentDateDmy());
        ArrayList<AttendanceRecord> todayStatusList = new ArrayList<AttendanceRecord>();

        // Reads the class timing from the "runningclass" preferences: "classstart", "classend",
        // "classday" and "repeat".
        Log.e("MarkAttendanceNight_Fixed", "run:   " + attendanceDb.getAttendanceSummary(this.classId, DeviceUtils.currentDateLocal(),
                classPrefs.getString("repeat", "")));
        // decide which session to show (today/previous/next)
        if (System.currentTimeMillis() >= DateTimeUtils.parseTimeToMillis(classPrefs.getString("classstart", ""))
                && classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {
            // Branch one: the class start has passed and "classday" is today's day name, so
            // today's session rows fill the times. Branch two: the start is still ahead, the case
            // of a class that ran past midnight. Otherwise the class counts as finished.
            todayStatusList.clear();

            todayStatusList = attendanceDb.getSessionAttendance(selectedStudent.userId, this.classId, DeviceUtils.currentDateLocal(),
                    classPrefs.getString("repeat", ""), "today");
            if (todayStatusList != null && todayStatusList.size() > 0) {
                if (todayStatusList.get(0).id != null) {

                    // With several rows, the last row's times remain on screen. The out time is
                    // left blank while it equals the in time.
                    for (AttendanceRecord coordinate : todayStatusList) {
                        mintime.setText(DateTimeUtils.formatTime12Hour(coordinate.inTime));
                        if (!coordinate.inTime.equals(coordinate.outTime)) {
                            outtime.setText(DateTimeUtils.formatTime12Hour(coordinate.outTime));
                        }
                    }
                }
            }

        } else if (System.currentTimeMillis() < DateTimeUtils
                .parseTimeToMillis(classPrefs.getString("classstart", ""))) {
            // Yesterday's session is used only while now is before the class end plus 600000 ms
            // (ten minutes) and "classday" names yesterday.
            if (System.currentTimeMillis() < DateTimeUtils
                    .parseTimeToMillis(classPrefs.getString("classend", "")) + 10 * 60 * 1000
                    && classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())) {

                todayStatusList.clear();
                todayStatusList = attendanceDb.getSessionAttendance(selectedStudent.userId, classId, DateTimeUtils.previousDate(),
                        classPrefs.getString("repeat", ""), "previous");
                if (todayStatusList != null && todayStatusList.size() > 0
                        && todayStatusList.get(0).id != null) {

                    for (AttendanceRecord coordinate : todayStatusList) {
                        mintime.setText(DateTimeUtils.formatTime12Hour(coordinate.inTime));
                        // For a previous-day session, the out time shown is this capture's time,
                        // unless it matches the stored in time.
                        if (!coordinate.inTime.equals(currentTimeText)) {
                            outtime.setText(DateTimeUtils.formatTime12Hour(currentTimeText));
                        }
                    }
                } else {

                    // With no rows for the previous date, today's rows of kind "next" are used
                    // instead.
                    todayStatusList = attendanceDb.getSessionAttendance(selectedStudent.userId, this.classId, DeviceUtils.currentDateLocal(),
                            classPrefs.getString("repeat", ""), "next");
                    if (todayStatusList != null && todayStatusList.size() > 0) {
                        if (todayStatusList.get(0).id != null) {

                            for (AttendanceRecord coordinate : todayStatusList) {
                                mintime.setText(DateTimeUtils.formatTime12Hour(coordinate.inTime));
                                if (!coordinate.inTime.equals(coordinate.outTime)) {
                                    outtime.setText(DateTimeUtils.formatTime12Hour(coordinate.outTime));
                                }
                            }
                        }
                    }
                }

            } else {
                if (System.currentTimeMillis() > DateTimeUtils.parseTimeToMillis(classPrefs.getString("classend", "")) + 10 * 60 * 1000) {
                    classPrefs.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName());
                }

                // Outside that window, the capture time is shown as the in time and the out time
                // is cleared.
                mintime.setText(DateTimeUtils.formatTime12Hour(currentTimeText));
                outtime.setText("");
            }

        } else {
            // The class is treated as over: the day/night flag is cleared and Splash is started
            // with a clear-task intent. The dialog below is still built and shown.
            me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), "Your class has been finished ", Toast.LENGTH_LONG).show();
            session.setDayNightFlag("");
            startActivity(DeviceUtils.createClearTaskIntent(context, Splash.class));

        }

        submitBtn = (Button) dialogView.findViewById(R.id.dbtn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics bundle carries the institution name, user email and user status.
                Bundle bundle = new Bundle();
                bundle.putString("college_name", session.getInstName());
                bundle.putString("user_id", userSession.getUserData().email);
                bundle.putString("user_type", userSession.getUserData().status);
                analytics.logEvent("MarkAttendanceNight_fixed_Info", bundle);

                dialog.dismiss();
                // When question mode is on, the student and class id go to Question_Activity.
                // Otherwise the flow returns to VenueStudentsNight_pro. Both paths finish this
                // screen.
                if (userSession.isQuesAns()) {
                    startActivity(new Intent(context, Question_Activity.class)
                            .putExtra("q1", selectedStudent)
                            .putExtra("q2", classId));

                } else {
                    startActivity(new Intent(context, VenueStudentsNight_pro.class));
                }

                finish();

            }
        });

        dialog = dialogBuilder.create();
        dialog.show();
        // play the check animation after a second
        // The check animation starts about one second after the dialog appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed Runnable is posted to a Handler created on the main thread, so the
                // extra runOnUiThread also runs on that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        check.check();
                    }
                });
            }
        }, 1000);
    }

    // --- scaling helpers ---

    public float scaleValue(float value) {
        // Multiplies by the shared scale factor, so with a factor of 1.5 a width of 200 becomes
        // 300.
        return value * DefaultValues.scaleFactor;
    }

    public float translateX(float x) {
        if (DefaultValues.isImageFlipped) {
            // When the flag is set, x is mirrored against DefaultValues.overlayWidth so boxes
            // line up with a flipped preview.
            return DefaultValues.overlayWidth - (scaleValue(x) - DefaultValues.postScaleWidthOffset);
        } else {
            // With a factor of 2 and a width offset of 40, x = 100 maps to 160. With the flip flag
            // set and an overlay width of 1080, it maps to 920.
            return scaleValue(x) - DefaultValues.postScaleWidthOffset;
        }
    }

    public float translateY(float y) {
        // The same as translateX but with the height offset and no mirroring.
        return scaleValue(y) - DefaultValues.postScaleHeightOffset;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish follows the default back handling so the capture screen closes.
        finish();

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fullscreen flags are set before super.onCreate and setContentView, so the first
        // layout already fills the screen that the face gates measure.
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            Log.e("MarkAttendanceNight_Fixed", "Barcode scanner could not go into fullscreen mode!");
        }

        super.onCreate(savedInstanceState);

        // Built once here; bindPreview and startFaceDetection bind with this front-camera
        // selector.
        CameraSelector.Builder builder = new CameraSelector.Builder();
        builder.requireLensFacing(lensFacing);
        cameraSelector = builder.build();

        setContentView(R.layout.activity_camerax_live_preview);
        // ButterKnife binds any annotated views after setContentView. The views used here are
        // looked up by id below.
        ButterKnife.bind(this);

        // init session, db, analytics
        userSession = new AppPreferences(context);
        session = new app.prefs2.AppPreferences(context);
        attendanceDb = new DatabaseManager(context);
        analytics = FirebaseAnalytics.getInstance(context);
        classPrefs = getSharedPreferences(
                "runningclass",
                Context.MODE_PRIVATE);

        // read intent extras
        selectedStudent = (ReportResponse.ReportEntry) getIntent().getExtras().get("z");
        // getExtras() must be non-null and hold "z", or onCreate fails. Missing string extras
        // without a default come back as null.
        classId = getIntent().getExtras().getString("classid");
        classEnd = getIntent().getExtras().getString("end");
        getIntent().getExtras().getString("start");
        repeatType = getIntent().getExtras().getString("repeat");
        className = getIntent().getExtras().getString("classname");
        timeSpan = getIntent().getExtras().getString("timespen");
        // These three extras default to "" when absent.
        attendanceType = getIntent().getExtras().getString("attentype", "");
        remarks = getIntent().getExtras().getString("remarks", "");
        position = getIntent().getExtras().getString("position", "");
        AppLog.log("hhhhhhhhhhhhh", timeSpan);
        this.setTitle(selectedStudent.name);
        // The class end time from the extras is passed to AlarmHelper.scheduleDailyAlarm.
        AlarmHelper.scheduleDailyAlarm(getApplicationContext(), classEnd);
        // get screen size for ui scaling
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // These sizes must be set before any detection callback, because the face gates divide
        // them.
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        DefaultValues.screenWidth = screenWidth;
        DefaultValues.screenHeight = screenHeight;

        previewView = findViewById(R.id.preview_view);
        if (previewView == null) {
            Log.d("MarkAttendanceNight_Fixed", "previewView is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d("MarkAttendanceNight_Fixed", "graphicOverlay is null");
        }

        ViewModelProvider provider = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()));

        // Each time the ViewModel delivers a provider, it is stored, and the camera starts only if
        // all permissions are already granted.
        provider.get(CameraViewModel.class)
                .getProcessCameraProvider().observe(this,
                        pro -> {
                            this.cameraProvider = pro;
                            if (hasAllPermissions()) {
                                startCamera();
                            }
                        });

        // permissions check
        if (!hasAllPermissions()) {
            // Granted permissions lead to startCamera through onRequestPermissionsResult.
            requestMissingPermissions();
        }
    }

    /**
     * Stop face detector when activity destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the processor releases the detector along with the activity.
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
    }

    /**
     * Stops detection and closes the screen when paused, but for the permission dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here prevents frames from reaching the detector while the screen is hidden.
        if (faceProcessor != null) {
            faceProcessor.stop();
        }
        // Leaving the screen finishes it, so a capture session never resumes. onResume runs only
        // for the first start and after the permission dialog, whose result comes before it.
        if (!askingPermissions) {
            finish();
        }
    }

    /**
     * Handle results of permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("MarkAttendanceNight_Fixed", "Permission granted!");
        // The flag is cleared whatever the user chose. If any permission was denied, startCamera
        // is not called and no capture can happen.
        askingPermissions = false;
        if (hasAllPermissions()) {
            startCamera();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Resume by restarting camera + detection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MarkAttendanceNight_Fixed", "onResume: ");
        // Runs after onCreate and after each return from the permission dialog. Without a provider
        // it returns early inside bindPreview and startFaceDetection.
        startCamera();
    }

    /**
     * Remember current detector + lens facing in saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the detector name under "selected_model" and the lens under "lens_facing".
        savedInstanceState.putString("selected_model", detectorName);
        savedInstanceState.putInt("lens_facing", lensFacing);
    }
}
