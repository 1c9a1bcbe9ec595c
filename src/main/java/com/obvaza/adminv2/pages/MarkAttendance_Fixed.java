/*
 * Runs a front-camera attendance capture. CameraX streams a preview and analysis frames into a
 * face detector. When a detected face passes the size, centring, eye-open and head-angle checks
 * twice with no failing face in between, the frame is captured and attendance is marked. The
 * capture is kept as a small selfie and a larger JPEG, and an attendance row goes into the local
 * database; when online, the record JSON is posted to the server and the image goes either to a
 * multipart upload or to AIService. onCreate reads the class and user from intent extras and the
 * screen size, then binds the camera once the provider arrives and every manifest permission is
 * granted. A static detection count, the captureEnabled flag and the DefaultValues scaling are
 * shared by the detection callback and the coordinate helpers, and a non-cancelable dialog ends
 * the flow.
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
import app.shared.DefaultValues;
import app.api.ApiTask;
import app.callbacks.StatusCallback;
import app.database.DatabaseManager;
import app.model.AttendanceRecord;
import app.model.ReportResponse;
import app.model.UserRecord;
import app.prefs.AppPreferences;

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
 * Capture happens at most once per instance: captureEnabled starts true, the first capture clears
 * it, and nothing in the class sets it back.
 */
public class MarkAttendance_Fixed extends AppCompatActivity {

    /**
     * The "runningclass" preferences; only the "repeat" key is read, when the dialog looks up
     * today's rows.
     */
    private SharedPreferences preferences;
    /**
     * Comes from intent extra "z" and supplies userId, name and rollNumber to the save, upload and
     * dialog code; onCreate dereferences it at once, so the extra must be present.
     */
    private ReportResponse.ReportEntry classItem;
    /**
     * Rebuilt by every startFaceDetection call; stopped on pause, on destroy, before a rebuild and
     * right after a capture so no further frames reach the callback.
     */
    private FrameProcessor imageProcessor;

    // --------ONDESTROY START -----
    @Override
    protected void onDestroy() {
        // Stopping here is idempotent in effect: onPause has normally stopped the processor
        // already, and the null check covers a destroy that happens before any binding.
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop(); // Release the image processor when the activity is destroyed
        }
    }

    // --------ONDESTROY END-----

    String classId, endTime, timeSpent, repeatType, className;

    // --------ONPAUSE START -----

    @Override
    protected void onPause() {
        // The activity finishes on every pause but the permission dialog's, so it never resumes
        // from the background. The capture flow restarts only in a new instance.
        super.onPause();
        if (imageProcessor != null) {
            imageProcessor.stop(); // Release the image processor when the activity is paused
        }
        // The flag is raised by requestMissingPermissions and cleared in
        // onRequestPermissionsResult, so only the pause caused by the system prompt skips
        // finish().
        if (!askingPermissions) {
            finish();
        }
    }

    // --------ONPAUSE END-----

    AlertDialog.Builder dialogBuilder;
    /**
     * Created and shown in showAttendanceDialog; its submit button is the only place that
     * dismisses it.
     */
    AlertDialog dialog;
    /**
     * Static pixel size of the display, set in onCreate and mirrored into DefaultValues; the
     * face-position checks compare mapped face edges against these values.
     */
    public static int screenWidth, screenHeight;
    /**
     * "2" selects the branch that stores status "O" together with remarks and position; any other
     * value, including the default "", stores "P".
     */
    String attendanceType = "";
    String remarks = "";
    String position = "";
    private static final String TAG = "MarkAttendance_Fixed";

    /**
     * The only name startFaceDetection's switch accepts; any other name reaches the
     * IllegalStateException branch.
     */
    private static final String FACE_DETECTION = "Face Detection";
    boolean faceDetected;
    /**
     * Two preference stores: userSession gives the user's email, name, status and session key,
     * while appConfig gives the institution id, server base URL (getText), database name and the
     * getDate/getLanguage switches read by saveAttendance.
     */
    private AppPreferences userSession;
    app.prefs2.AppPreferences appConfig;

    /**
     * Raised when a new analyzer is installed so the first frame it receives passes its size to
     * the overlay; lowered after that one frame.
     */
    private boolean overlayPending;

    /**
     * Maps an x value from detector image space to screen pixels using the shared DefaultValues
     * settings. When isImageFlipped is true the result is subtracted from overlayWidth, which
     * flips the axis.
     */
    public float translateX(float x) {
        // Example with scaleFactor 2, postScaleWidthOffset 20 and overlayWidth 1080: x = 100
        // scales to 200 and becomes 180 unflipped, or 1080 - 180 = 900 when flipped.
        if (DefaultValues.isImageFlipped) {
            return DefaultValues.overlayWidth - (dpToPx(x) - DefaultValues.postScaleWidthOffset);
        } else {
            return dpToPx(x) - DefaultValues.postScaleWidthOffset;
        }
    }

    /**
     * Same scaling as translateX but without the flip: scale the value, then subtract
     * postScaleHeightOffset.
     */
    public float translateY(float y) {
        // Example with scaleFactor 2 and postScaleHeightOffset 30: y = 150 becomes 300 - 30 = 270.
        return dpToPx(y) - DefaultValues.postScaleHeightOffset;
    }

    /**
     * Despite the name, this scales by DefaultValues.scaleFactor rather than by display
     * density.
     */
    public float dpToPx(float dp) {
        return dp * DefaultValues.scaleFactor;
    }

    /**
     * Static, so the count is shared by every instance of this activity and outlives any one of
     * them. A capture clears it and every failing frame sets it back to 0.
     */
    private static int detectionCount = 0;

    //to take the the picture
    Bitmap capturedBitmap;


    /**
     * Writes the local row first and continues only if the insert succeeds; then it stores the
     * compressed image, and if online it builds the hashed record through Arcade, posts it and
     * sends the image. Requires classItem, appConfig and userSession to be set, which onCreate
     * does.
     */
    private void saveAttendance(byte[] bytes, String attendanceType,
                                String remarks, String position) {

        String userId =  classItem.userId;
        // Colons in the time are replaced so the name is usable as a file name; for class "C1",
        // user "U7" and time "09:30:15" the name is "C1_U7_<date>_09_30_15.jpg".
        String imageName = String.format("%s_%s_%s_%s.jpg", classId,
                userId, DateTimeUtils.currentDate(),
                DateTimeUtils.currentTime().replace(":", "_"));
            // A separate manager from the database field; context here is the activity itself.
            DatabaseManager database = new DatabaseManager(context);

        Log.e(TAG, "save: "+bytes.length );
        UserRecord userData = userSession.getUserData();
        Log.e(TAG, "save: " + userData.isStatusOne()+userData.isStatusThree() );

        // The stored file keeps the name in the row, and one time serves the row, hash and payload.
        String compressedName = imageName;
        String markTime = DateTimeUtils.currentTime();
        boolean inserted = false;

        // The two inserts differ only in remarks, status letter and position: "2" stores the
        // passed remarks, "O" and position, while every other type stores " ", "P" and "0".
        if(attendanceType.equals("2")) {
            inserted = database.addAttendance(
                    classItem.userId,
                    classId,
                    appConfig.getInstId(),
                    DeviceUtils.currentDateLocal(),
                    markTime,
                    imageName,
                    "0",
                    "0",
                    " ",
                    userSession.getUserData().email,
                    remarks,
                    "0",
                    "O",
                    position,
                    "0.0", "0.0", " ",
                    "0.0",
                    repeatType,
                    "0",
                    className,
                    classItem.rollNumber
            );
        } else {
            inserted = database.addAttendance(
                    classItem.userId,
                    classId,
                    appConfig.getInstId(),
                    DeviceUtils.currentDateLocal(),
                    markTime,
                    imageName,
                    "0", "0", " ",
                    userSession.getUserData().email,
                    " ",

                    "0", "P", "0",
                    "0.0", "0.0", " ", "0.0",
                            repeatType,
                    "0", className, classItem.rollNumber);
        }


        // When the insert fails nothing is written to storage and nothing is uploaded; the method
        // just ends.
        if (inserted ) {
            Log.e(TAG, "save: "+" worplace data swved ");
            // The returned path is what both image senders below receive.
            String storedImage = SelfieStorage.saveCompressedSelfie(getApplicationContext(), bytes, compressedName);

            // Offline, the method stops after the local row and the stored file; neither upload is
            // attempted.
            if (!NetworkChecker.hasInternetConnection(getApplicationContext())) {
               return;
            } else {



                // The venue name is the class name up to its first "(": "Physics Lab (B2)" gives
                // "Physics Lab " with the trailing space kept, and a name without "(" is used
                // whole.
                String CollegeName = classItem.name;
            if(classItem.name.contains("(")) {
                CollegeName = classItem.name.substring(0, classItem.name.indexOf("("));
            } else {

                CollegeName = classItem.name;
            }
                // Kept in a field because the record builder below reads it from there.
                this.venueName = CollegeName;
                if(attendanceType.equals("2")) {
                    // The hash input joins local date, the shared markTime, the status letter and
                    // the user id (null becomes ""), so each branch hashes its own letter; the
                    // result is also the last field of the record.
                    this.attendanceHash = DateTimeUtils.sha256Hex(
                            DateTimeUtils.decorateValue(DeviceUtils.currentDateLocal() + markTime + "O" + DateTimeUtils.nullToEmpty(classItem.userId))
                    );
                    // Only element 1 of the returned array is used below; uploadAttendance parses
                    // it as a JSON object, so it must hold object text.
                    String[] artifacts = Arcade.attendanceRecord(
                            DateTimeUtils.nullToEmpty(classItem.userId),
                            DateTimeUtils.nullToEmpty(classId),
                            DateTimeUtils.nullToEmpty(appConfig.getInstId()),
                            DeviceUtils.currentDateLocal(),
                            markTime,
                            DateTimeUtils.nullToEmpty(compressedName),
                            "0",
                            "0",
                            " ",
                            DateTimeUtils.nullToEmpty(userSession.getUserData().email),
                            remarks,
                            "0",
                            "O",
                            position,
                            "0.0", "0.0", " ",
                            "0",
                            repeatType,
                            className,
                            venueName,
                            classItem.rollNumber,
                            attendanceHash
                    );
                    Log.e(TAG, "save: 4"+artifacts[1].toString() );
                    Log.e(TAG, "save:UserName "+ userSession.getUserData().name
                            +  userSession.getUserData().mobile + " "+ userSession.getUserData().email + " "+classItem.name);
                    // When getDate returns "mark1" the record is only logged; neither the record
                    // nor the image leaves the device.
                    if(appConfig.getDate().equals("mark1")) {
                        Log.e(TAG, "save: " + "fdsafas");

                    } else {
                        Log.e(TAG, "save:toString " + artifacts[1].toString());
                        // repeatType is passed as the clssId argument, which uploadAttendance
                        // hands to markAttendanceUploaded as its third value.
                        uploadAttendance(artifacts[1].toString(), repeatType,"");

                        // getLanguage "0" sends the image to the server as multipart; any other
                        // value hands the stored path to AIService.
                        if (appConfig.getLanguage().equalsIgnoreCase("0")) {

                            try {
                                // This JSON goes out as the "anykey" multipart text field; if
                                // building it throws, the exception is only printed and the image
                                // is not uploaded.
                                JSONObject imageJson = new JSONObject();
                                imageJson.put("uyhsUn", classItem.userId);
                                imageJson.put("KidYhE", appConfig.getInstId());
                                imageJson.put("AidtUj", "12456754456,4567778999");
                                imageJson.put("dbinf", appConfig.getDbName());
                                String json = imageJson.toString();
                                Log.e(TAG, "imageJson: " +  json);
                                uploadImage(storedImage, json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // sendToAiService checks the connection again before starting the
                            // upload.
                            sendToAiService(storedImage);
                        }
                    }
                } else {
                    // Same sequence as the "2" branch, with "P" in the hash input and the fixed "
                    // ", "P", "0" values in the record.
                    this.attendanceHash = DateTimeUtils.sha256Hex(
                            DateTimeUtils.decorateValue(DeviceUtils.currentDateLocal() + markTime + "P" + DateTimeUtils.nullToEmpty(classItem.userId))
                    );
                    String[] artifacts = Arcade.attendanceRecord(
                            DateTimeUtils.nullToEmpty(classItem.userId),
                            DateTimeUtils.nullToEmpty(classId),
                            DateTimeUtils.nullToEmpty(appConfig.getInstId()),
                            DeviceUtils.currentDateLocal(),
                            markTime,
                            DateTimeUtils.nullToEmpty(compressedName),
                            "0", "0", " ",
                            DateTimeUtils.nullToEmpty(userSession.getUserData().email),
                            " ",


                            "0", "P", "0",
                            "0.0", "0.0", " ", "0",
                            repeatType,
                            className,
                            venueName,
                            classItem.rollNumber,
                            attendanceHash
                    );
                    Log.e(TAG, "save: 4"+artifacts[1].toString() );
                    Log.e(TAG, "save:UserName "+ userSession.getUserData().name
                            +  userSession.getUserData().mobile + " "+ userSession.getUserData().email + " "+classItem.name);
                    // Same gating as the other branch: "mark1" keeps everything local, otherwise
                    // the record is posted and the image routed by getLanguage.
                    if(appConfig.getDate().equals("mark1")) {
                        Log.e(TAG, "save: " + "fdsafas");

                    } else {
                        Log.e(TAG, "save:toString " + artifacts[1].toString());
                        uploadAttendance(artifacts[1].toString(), repeatType,"");

                        if (appConfig.getLanguage().equalsIgnoreCase("0")) {

                            try {
                                JSONObject imageJson = new JSONObject();
                                imageJson.put("uyhsUn", classItem.userId);
                                imageJson.put("KidYhE", appConfig.getInstId());
                                imageJson.put("AidtUj", "12456754456,4567778999");
                                imageJson.put("dbinf", appConfig.getDbName());
                                String json = imageJson.toString();
                                Log.e(TAG, "imageJson: " +  json);
                                uploadImage(storedImage, json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            sendToAiService(storedImage);
                        }
                    }
                }
            }
        }
    }

    //image upload start
    private void uploadImage(String imgPath, String anykey) {
        // Posts the stored image asynchronously to the base URL plus "UserAttendance/Index" as a
        // multipart request, with file part "image" and text part "anykey"; the method returns
        // before the request finishes.
        Log.e(TAG, "uploadLocal: "+ appConfig.getText());
        File file = new File(imgPath);

        LoadBuilder builder = Ion.with(MarkAttendance_Fixed.this);
        builder.load("POST", appConfig.getText() + "UserAttendance/Index");
        // These casts only change the static type; every variable refers to the same request
        // object, so calls made through any of them configure that one request.
        RequestBuilder request = (Builders.Any.B) builder;
        request.uploadProgressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long uploaded, long total) {

            }
        });
        MultipartBodyBuilder multipart = (Builders.Any.B) request;
        multipart.setMultipartFile("image", "image/jpeg", file);
        Builders.Any.M keyedMultipart = (Builders.Any.M) multipart;
        keyedMultipart.setMultipartParameter("anykey", anykey);
        keyedMultipart.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // A non-null result means a response body came back; the exception argument is not
                // inspected, and a null result just logs.
                if (result != null) {

                    Log.e(TAG, "onCompleted:images " + result);
                    // The local copy is deleted only after a response arrives; after a failed
                    // upload the file stays on disk.
                    file.delete();


                    return;
                } else {
                    Log.e(TAG, "onCompleted: " + "uploadfailed");
                }
            }
        });


    }

    /**
     * Wraps one record in an array under "AyNvTV", adds the database name and service type, and
     * posts it through ApiTask; on a success code each record in the sent body is marked uploaded
     * in the local database.
     */
    private void uploadAttendance(String key, String clssId,String presDate) {
        // uploading the attendance to the server
        Log.e(TAG, "UploadAttendance: " + appConfig.getText());
        // Created here so the callback can use them after this method returns.
        DatabaseManager databaseHelper = new DatabaseManager(MarkAttendance_Fixed.this);
        AppPreferences sessionManager = new AppPreferences(MarkAttendance_Fixed.this);

        JSONObject argJsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // A null key becomes "", which JSONObject rejects; the exception is only printed, and
            // the request still goes out with an empty body object because the array is added
            // before the other fields.
            jsonArray.put(new JSONObject(DateTimeUtils.nullToEmpty(key)));
            argJsonObj.put("dbnf", appConfig.getDbName());
            argJsonObj.put("service_type", "V2HsAtNd");
            argJsonObj.put("AyNvTV", jsonArray);
            AppLog.log("MarkAttendance_Fixed", "college body :JSON \n" + argJsonObj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Arguments after the callback are the endpoint (base URL plus "api/web"), the database
        // name, the session key and the body text.
        new ApiTask().execute(new StatusCallback() {
            @Override
            public void onResult(boolean status, String resultStatus) {
                Log.e(TAG, "r: 00  " +  resultStatus);
                if(resultStatus!=null){
                    try {
                        JSONObject jsonObject = new JSONObject(resultStatus);
                        // Only a code of 1 counts as success; a missing code throws into the catch
                        // below, which shows a toast, and any other code leaves the rows unmarked
                        // with no message.
                        if(jsonObject.getInt("KsaxZm")==1){

                            Log.e(TAG, "onCompletedResponse: " + jsonObject);

                            Log.e(TAG, "onCompleted: " + argJsonObj);
                            // The sent body is parsed again from its text, so the loop reads
                            // exactly what went to the server; each item must carry all four keys
                            // read below, and a missing one throws and stops the loop at that
                            // item.
                            JSONObject body = new JSONObject(argJsonObj.toString());
                            JSONArray data = body.getJSONArray("AyNvTV");
                            Log.e(TAG, "loadatta: JSON ARRAY "+ argJsonObj.toString());
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject dataitem = data.getJSONObject(i);
                                databaseHelper.markAttendanceUploaded(dataitem.getString("PsoRsx"),
                                        dataitem.getString("psRtyc"),
                                        clssId, dataitem.getString("DjSdLs") ,sessionManager.getUserData().email, dataitem.getString("kRxPsr"));
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.log("Upload", "Exception");

                        Toast.makeText(context,"Something went wrong",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // A null response is treated as a connectivity failure.
                    Toast.makeText(getApplicationContext(),"No internet connect",Toast.LENGTH_SHORT).show();
                }
            }
        }, appConfig.getText() + "api/web", appConfig.getDbName(), sessionManager.getSessionKey(),
                argJsonObj.toString());



    }
    //api for uploading image end here

    // AI Service
    private void sendToAiService(String imagePath) {
        // Without a connection the path is dropped here; the stored file stays where
        // saveAttendance wrote it.
        AppLog.log("jjjjjjjjjj", imagePath);
        if (NetworkChecker.hasInternetConnection(this)) {
            AIService.startSingleUpload(getApplicationContext(), imagePath);
        }
    }
    /**
     * Both are set by saveAttendance before the record is built and are read only there.
     */
    private String venueName;
    private String attendanceHash;


    /**
     * Checks one permission and logs the outcome; used by both the missing-permission scan and
     * hasAllPermissions.
     */
    private static boolean hasPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }
    /**
     * Delivered asynchronously by CameraViewModel; until it arrives the bind methods return
     * without doing anything.
     */
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis imageAnalysis;
    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    /**
     * Preview is bound first, then analysis; each bind method unbinds its own previous use case,
     * so repeated calls from onResume, the provider observer and the permission result do not
     * stack use cases.
     */
    private void bindCameraUseCases() {
        bindPreview();
        startFaceDetection();
    }

    /**
     * Replaces any earlier analysis use case and processor with a fresh pair; if creating the
     * processor throws, it logs and returns before binding analysis, leaving only the preview
     * running.
     */
    private void startFaceDetection() {
        selectedModel = FACE_DETECTION;
        if (cameraProvider == null) {
            return;
        }
        // The old analysis is unbound and the old processor stopped before the new ones exist, so
        // frames never reach two processors.
        if (this.imageAnalysis != null) {
            cameraProvider.unbind(this.imageAnalysis);
        }

        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            switch (selectedModel) {
                case FACE_DETECTION:
                    Log.i(TAG, "Using Face Detector Processor");
                    FaceDetectorOptions faceDetectorOptions =
                            FaceDetectionPrefs.buildDetectorOptions(this);
                    imageProcessor =
                            new FaceDetectorProcessor(this, faceDetectorOptions, getDetectionListener());
                    break;

                default:
                    throw new IllegalStateException("Invalid model name");
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedModel, e);

            return;
        }
        // Set up the analysis pipeline
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
        // A null size leaves the resolution to CameraX's default.
        Size size =
                FaceDetectionPrefs.getCameraAnalysisSize(/* context= */ this);
        if (size != null) {
            analysisBuilder.setTargetResolution(size);
        }
        this.imageAnalysis = analysisBuilder.build();

        // Update graphic overlay with the image size and flip the image if necessary
        this.overlayPending = true;
        // The analyzer runs on the main executor, so overlay setup and processImageProxy are
        // called on the UI thread.
        this.imageAnalysis.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                imageProxy -> {

                    if (overlayPending) {
                        // Only the front lens is treated as mirrored; lensFacing defaults to the
                        // front lens.
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        // For 90 or 270 degrees the overlay gets the sides swapped: a 640x480
                        // buffer rotated 90 is reported as 480 wide and 640 tall.
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getWidth(),
                                    imageProxy.getHeight(),
                                    isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getHeight(),
                                    imageProxy.getWidth(),
                                    isImageFlipped);
                        }
                        overlayPending = false;
                    }
                    try {
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(
                                TAG,
                                "Failed to process image. Error: "
                                        + e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                });


        // Binds analysis to this activity's lifecycle with the selector built in onCreate.
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, this.cameraSelector, imageAnalysis);

    }

    /**
     * Returns early until the camera provider has arrived; otherwise swaps in a new preview
     * connected to previewView.
     */
    private void bindPreview() {
        if (cameraProvider == null) {
            return;
        }
        if (this.preview != null) {
            cameraProvider.unbind(this.preview);
        }

        this.preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, preview);
    }


    /**
     * Built once per activity and reused, so every processor created by startFaceDetection reports
     * to the same callback and shares its count and flags.
     */
    private FaceDetectionCallback detectionListener = null;
    private FaceDetectionCallback getDetectionListener() {
        if (this.detectionListener == null) {
            this.detectionListener = new FaceDetectionCallback() {
                @Override
                public void onFacesDetected(Bitmap image, List<Face> results, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
                    faceDetected = results.size() > 0;
                    for (Face face : results) {

                        // The box centre is mapped to screen pixels and half the scaled box size
                        // is added or subtracted: centre 200,300, width 160, scaleFactor 3,
                        // offsets 0, unflipped gives x = 600, left = 360, right = 840.
                        float x = translateX(face.getBoundingBox().centerX());
                        float y = translateY(face.getBoundingBox().centerY());
                        Log.d("test124334", "x: " + x + ", y: " + y);
                        float left = x - dpToPx(face.getBoundingBox().width() / 2.0f);
                        float top = y - dpToPx(face.getBoundingBox().height() / 2.0f);
                        float right = x + dpToPx(face.getBoundingBox().width() / 2.0f);
                        float bottom = y + dpToPx(face.getBoundingBox().height() / 2.0f);

                        // the face has to be large, centred on screen and looking straight at the camera
                        if (right - left >= screenWidth / 2) {
                            if (top < screenHeight / 2 && bottom > screenHeight / 2) {
                                // With a 1080x2340 screen the face must be at least 540 wide, have
                                // top below and bottom above 1170, left between 33 and 540, and
                                // right between 540 and 1047, all strict except the width test.
                                if (left > screenWidth / 32 && left < screenWidth / 2) {
                                    if (right < (screenWidth - screenWidth / 32)  && right > screenWidth / 2) {

                                        // Limits in degrees: Y and Z within -6 to 6, X within -7
                                        // to 14, all inclusive.
                                        float headEulerAngleY = face.getHeadEulerAngleY();
                                        float headEulerAngleZ = face.getHeadEulerAngleZ();
                                        float headEulerAngleX = face.getHeadEulerAngleX();
                                        try {
                                            // Both values have to be above 0.9. If either check
                                            // throws, the handler below logs the error and
                                            // resets the count instead of crashing the callback.
                                            if (face.getRightEyeOpenProbability() > 0.9 && face.getLeftEyeOpenProbability() > 0.9) {

                                                if (headEulerAngleY <= 6 && headEulerAngleY >= -6) {

                                                    if (headEulerAngleZ <= 6 && headEulerAngleZ >= -6) {

                                                        if (headEulerAngleX <= 14 && headEulerAngleX >= -7) {

                                                            // Once captureEnabled is false, qualifying faces
                                                            // neither count nor capture; frames with no faces
                                                            // leave the count unchanged.
                                                            if (captureEnabled) {
                                                                detectionCount++;
                                                                if (detectionCount == 2) {
                                                                    // Cleared before the processor stops and before the
                                                                    // save, so a callback already in flight cannot start
                                                                    // a second capture.
                                                                    captureEnabled = false;
                                                                    if (imageProcessor != null) {
                                                                        imageProcessor.stop();
                                                                    }
                                                                    detectionCount = 0;//reset after
                                                                    Log.d("Frame", "draw: true" + detectionCount);

                                                                    Matrix matrix = new Matrix();
                                                                    // Scaling x by -1 mirrors the frame horizontally;
                                                                    // both bitmaps below get the same mirrored copy.
                                                                    matrix.preScale(-1.0f, 1.0f);


                                                                    // workbitmap becomes the attendance JPEG and the
                                                                    // dialog image; selfieBitmap is stored separately at
                                                                    // quality 20 under "<userId>.jpg".
                                                                    Bitmap workbitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                                                                    Bitmap selfieBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

                                                                    ByteArrayOutputStream selfieStream = new ByteArrayOutputStream();
                                                                    selfieBitmap.compress(Bitmap.CompressFormat.JPEG, 20, selfieStream);
                                                                    byte[] selfieBytes = selfieStream.toByteArray();
                                                                    SelfieStorage.saveUserSelfie(getApplicationContext(), selfieBytes,
                                                                            String.format("%s.jpg",  classItem.userId));

                                                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                                                    // checks whether the image small or big to compress
                                                                    if (workbitmap.getHeight() <= 640) {
                                                                        workbitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                                                                    } else if (workbitmap.getHeight() > 640 && workbitmap.getHeight() <= 1280) {
                                                                        workbitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);

                                                                    } else if (workbitmap.getHeight() > 1280 && workbitmap.getHeight() <= 1920) {
                                                                        workbitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

                                                                    } else if (workbitmap.getHeight() > 1920) {
                                                                        workbitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

                                                                    }



                                                                    // Kept in a field because showAttendanceDialog reads
                                                                    // it from there.
                                                                    capturedBitmap = workbitmap;

                                                                    byte[] dataWorkArea = bos.toByteArray();

                                                                    Log.d(TAG, "onTransform: ");
                                                                    try {
                                                                        // The save runs before the dialog is shown. If it
                                                                        // throws, the catch below tells the user and closes
                                                                        // the screen; the dialog is never shown.
                                                                        saveAttendance(dataWorkArea, attendanceType, remarks, position);
                                                                        // Logs the size in whole kilobytes: 150,000 bytes
                                                                        // prints 146.
                                                                        Log.e(TAG, "run:bytes "+ (long) (dataWorkArea.length / 1024));

                                                                        showAttendanceDialog();

                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                                                        finish();

                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // Every failed check resets the count, so the two
                                                            // qualifying detections must come with no failing
                                                            // face between them.
                                                            detectionCount = 0;
                                                        }
                                                    } else {
                                                        detectionCount = 0;
                                                    }
                                                } else {
                                                    detectionCount = 0;
                                                }
                                            } else {
                                                detectionCount = 0;
                                            }
                                        } catch (Exception e) {
                                            Log.d("TAG", "draw: " + e.toString());
                                            detectionCount = 0;

                                        }
                                    } else {
                                        detectionCount = 0;
                                    }
                                } else {
                                    detectionCount = 0;
                                }

                            } else {
                                detectionCount = 0;
                            }
                        } else {
                            detectionCount = 0;
                        }
                    }
                }

                @Override
                public void onDetectionError(Exception e) {

                    // Detection errors are only printed; the count and captureEnabled stay as they
                    // were.
                    e.printStackTrace();
                }
            };
        }

        return this.detectionListener;
    }


    // Whether a frame may still be captured
    private boolean captureEnabled = true;
    /**
     * True only while the permission prompt is showing; onPause reads it to avoid finishing.
     */
    private boolean askingPermissions;
    /**
     * Holds the activity itself; used for the database, dialogs, toasts and analytics.
     */
    private Context context = this;




    /**
     * Returns every permission the manifest requests, not just the camera; if the lookup fails or
     * the list is null or empty it returns an empty array, which makes hasAllPermissions true.
     */
    private String[] getRequestedPermissions() {
        PackageInfo packageInfo;
        try {
            packageInfo =
                    getPackageManager()
                            .getPackageInfo(
                                    getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            return new String[0];
        }

        String[] permissions = packageInfo.requestedPermissions;
        if (permissions != null && permissions.length > 0) {
            return permissions;
        } else {
            return new String[0];
        }
    }


    /**
     * Asks only for the permissions not yet granted, with request code 1; when all are granted
     * nothing is requested and askingPermissions stays false.
     */
    private void requestMissingPermissions() {
        String[] permissions = getRequestedPermissions();
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String perm : permissions) {
            if (!hasPermission(this, perm)) {
                listPermissionsNeeded.add(perm);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Request missing permissions
            askingPermissions = true;
            ActivityCompat.requestPermissions(
                    this,
                    listPermissionsNeeded.toArray(new String[0]),
                    1);
        }
    }

    /**
     * Restored from the saved bundle, then overwritten with FACE_DETECTION by startFaceDetection.
     */
    private String selectedModel = "Object Detection";
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;

    /**
     * Built in onCreate from lensFacing and used by both bind calls.
     */
    private CameraSelector cameraSelector;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // --------- oncreate start -----

    private FirebaseAnalytics analytics;

    /**
     * Window flags are set before super.onCreate and setContentView. Intent extras must be
     * present, because getExtras() is dereferenced with no null check and the camera setup comes
     * after the extras are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            Log.e(TAG, "Barcode scanner could not go into fullscreen mode!");
        }
        super.onCreate(savedInstanceState);

        // Restores the model name and lens after recreation, with the same defaults as the field
        // initialisers.
        if (savedInstanceState != null) {
            selectedModel =
                    savedInstanceState.getString("selected_model", "Object Detection");
            lensFacing =
                    savedInstanceState.getInt("lens_facing", CameraSelector.LENS_FACING_FRONT);
        }

        CameraSelector.Builder lensBuilder = new CameraSelector.Builder();
        lensBuilder.requireLensFacing(lensFacing);
        cameraSelector = lensBuilder.build();

        setContentView(R.layout.activity_camerax_live_preview);


        ButterKnife.bind(this);

        userSession = new AppPreferences(MarkAttendance_Fixed.this);
        appConfig = new app.prefs2.AppPreferences(MarkAttendance_Fixed.this);
        database = new DatabaseManager(MarkAttendance_Fixed.this);
        // ------------- initializing preferences -----------
        analytics = FirebaseAnalytics.getInstance(context);

        preferences = getSharedPreferences("runningclass", MODE_PRIVATE);
//---------- getting passing intent -----------------
        classItem = (ReportResponse.ReportEntry) getIntent().getExtras().get("z");
        // Besides "z", the extras "classid", "end", "start", "repeat", "classname" and "timespen"
        // are read without defaults.
        classId = getIntent().getExtras().getString("classid");
        endTime = getIntent().getExtras().getString("end");
        String startTime = getIntent().getExtras().getString("start");
        repeatType = getIntent().getExtras().getString("repeat");
        className = getIntent().getExtras().getString("classname");
        timeSpent = getIntent().getExtras().getString("timespen");
        // These three extras default to "", which saveAttendance treats as the "P" case.
        attendanceType = getIntent().getExtras().getString("attentype", "");
        remarks = getIntent().getExtras().getString("remarks", "");
        position = getIntent().getExtras().getString("position", "");
        AppLog.log("hhhhhhhhhhhhh", timeSpent);
        setTitle(classItem.name);

        // Passes the class end time from the "end" extra to AlarmHelper.
        AlarmHelper.scheduleDailyAlarm(getApplicationContext(), endTime);


        // The pixel size is stored in this class's statics and copied into DefaultValues, where
        // the coordinate helpers read their scaling values.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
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

        // The observer fires whenever the provider becomes available; it stores it and binds only
        // if every requested permission is already granted.
        ViewModelProvider viewModelProvider =
                new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()));
        viewModelProvider
                .get(CameraViewModel.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            if (hasAllPermissions()) {
                                bindCameraUseCases();
                            }
                        });

        // When something is missing, the prompt is raised and binding is left to
        // onRequestPermissionsResult.
        if (!hasAllPermissions()) {
            requestMissingPermissions();
        }





    }
    // --------- oncreate end -----

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        // Cleared whatever the user answered; the camera binds only if every requested permission
        // is now granted, otherwise the screen shows no camera until it is paused and finished.
        askingPermissions = false;
        if (hasAllPermissions()) {
            bindCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * An empty permission list counts as all granted.
     */
    private boolean hasAllPermissions() {
        String[] permissions = getRequestedPermissions();
        for (String permission : permissions) {
            if (!hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Binds on every resume; until the provider has arrived both bind methods return at once,
        // and the observer binds later.
        bindCameraUseCases();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saves the two values that onCreate restores.
        super.onSaveInstanceState(bundle);
        bundle.putString("selected_model", selectedModel);
        bundle.putInt("lens_facing", lensFacing);
    }

    /**
     * Builds the non-cancelable confirmation dialog from the captured bitmap, the class name,
     * today's date and the in and out times in the local database; its check animation starts one
     * second after showing.
     */
    private void showAttendanceDialog() {


        dialogBuilder = new AlertDialog.Builder(context);

        View layoutView = getLayoutInflater().inflate(R.layout.dialog_attendance, null);


        dialogBuilder.setView(layoutView);
        dialogBuilder.setCancelable(false);

        TextView name, date, mintimetcv, outtimetcv;
        ImageView profile_image;
        name = layoutView.findViewById(R.id.name);
        date = layoutView.findViewById(R.id.date);
        mintimetcv = layoutView.findViewById(R.id.mintime);
        outtimetcv = layoutView.findViewById(R.id.outtime);
        profile_image = layoutView.findViewById(R.id.profile_image);
        profile_image.setImageBitmap(capturedBitmap);
        final CheckView check = (CheckView) layoutView.findViewById(R.id.check);
        name.setText(classItem.name);
        date.setText(DeviceUtils.currentDateDmy());

        Log.e(TAG, "run:   "+
                database.getPresentSummary(classId, DeviceUtils.currentDateLocal(),
                preferences.getString("repeat","")));

        // The repeat value comes from the "runningclass" preferences, not from the intent's
        // repeatType; times are shown only when a first row exists with a non-null id.
        ArrayList<AttendanceRecord> records = database.getAttendanceByUser(classItem.userId, classId,
                DeviceUtils.currentDateLocal(),preferences.getString("repeat","")
        );
        if (records != null && records.size() > 0
                && records.get(0).id != null) {


            // Each row overwrites the text, so the last row's times remain; an out time equal to
            // the in time (09:00 and 09:00) is left blank.
            for (AttendanceRecord presentData : records) {

                mintimetcv.setText(DateTimeUtils.formatTime12Hour(presentData.inTime));
                if (!presentData.inTime.equals(presentData.outTime)) {
                    outtimetcv.setText(DateTimeUtils.formatTime12Hour(presentData.outTime));
                }
            }
        }
        Button submit = layoutView.findViewById(R.id.dbtn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logs the institution name, user email and user status as an analytics event
                // before leaving.
                Bundle params = new Bundle();
                params.putString("college_name", appConfig.getInstName());
                params.putString("user_id", userSession.getUserData().email);
                params.putString("user_type", userSession.getUserData().status);
                analytics.logEvent("MarkAttendance_fixed_Info", params);
                dialog.dismiss();

                // isQuesAns chooses Question_Activity, which gets classItem as "q1" and classId as
                // "q2", over VenueStudents_pro; both paths then finish this activity.
                if (userSession.isQuesAns()) {

                    Intent person_list_intent = new Intent(context, Question_Activity.class).
                            putExtra("q1", classItem).putExtra("q2", classId);
                    startActivity(person_list_intent);

                } else {
                    Intent person_list_intent = new Intent(context, VenueStudents_pro.class);
                    startActivity(person_list_intent);


                }
               finish();

            }
        });
        // Kept in the field so the submit listener can dismiss it.
        dialog = dialogBuilder.create();
        dialog.show();

        // Delays the check animation by 1000 ms; runOnUiThread makes sure the CheckView is touched
        // on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        check.check();
                    }
                });
            }
        }, 1000);


    }
   // ------------- alert dailog end---
    // ----------- database ---------
    private DatabaseManager database;
}
