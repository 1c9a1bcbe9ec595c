/*
 * Runs a front-camera face check that marks one night attendance. Once a frontal face with open
 * eyes fills the centre of the screen on two qualifying frames in a row, it captures the frame,
 * stores an attendance row and image locally, and, when online, sends an encoded record and the
 * photo to the server. CameraX preview and image analysis are bound on resume and after permission
 * results, and analysed frames go to a FaceDetectorProcessor whose callback applies the position
 * and pose gates. captureEnabled and faceFrameCount control the capture. saveAttendance must run
 * before showAttendanceDialog because it sets markTime, which the dialog reads.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import app.callbacks.StatusCallback;
import app.database.DatabaseManager;
import app.model.AttendanceRecord;
import app.model.ReportResponse;
import app.model.StudentListResponse;
import app.api.ApiTask;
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

public class MarkAttendanceNight extends AppCompatActivity {

  private static final String TAG = "MarkAttendanceNight";


  /**
   * Created once by getDetectionCallback, so every processor rebuilt in bindFaceDetection reports
   * to the same callback object.
   */
  private FaceDetectionCallback detectionCallback = null;

  /**
   * Filled in onCreate from the display metrics and copied into DefaultValues; the callback
   * compares screen-space face boxes against these sizes.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * bindFaceDetection sets this to "Face Detection" before its switch reads it, so that method
   * always takes the face-detector branch.
   */
  private String selectedModel = "Object Detection";
  /**
   * Front lens; bindFaceDetection also uses it to tell the overlay that frames are mirrored.
   */
  private int lensFacing = CameraSelector.LENS_FACING_FRONT;
  private CameraSelector cameraSelector;
  /**
   * Replaced on every bindFaceDetection call and stopped before replacement, on capture, in
   * onPause and in onDestroy.
   */
  private @Nullable
  FrameProcessor processor;

  /**
   * Arrives asynchronously through CameraViewModel; both bind methods return early while it is
   * null.
   */
  @Nullable private ProcessCameraProvider cameraProvider;
  @Nullable private Preview preview;
  @Nullable private ImageAnalysis imageAnalysis;
  @Nullable private PreviewView previewView;
  @Nullable private GraphicOverlay graphicOverlay;

  /**
   * Set to true after each analysis rebind, so that only the first frame afterwards pushes its
   * size into the overlay.
   */
  private boolean sizeUpdatePending;

  private Context context = MarkAttendanceNight.this;

  private AppPreferences userPref;

  private app.prefs2.AppPreferences session;

  private StudentListResponse.StudentRecord classdata;

  private ReportResponse.ReportEntry studentdata;

  private DatabaseManager db;

  /**
   * Cleared at the moment of capture and not set back to true anywhere in this class, so each
   * screen instance saves at most one attendance.
   */
  private boolean captureEnabled = true;
  /**
   * True while the system permission dialog is up, so that onPause does not finish the activity.
   */
  private boolean askingPermissions;
  /**
   * Counts qualifying faces in a row and drops to 0 on any failed gate. Because it is static, its
   * value carries across instances of this activity.
   */
  private static int faceFrameCount=0;

  AlertDialog.Builder dialogBuilder;
  AlertDialog dialog;

  /**
   * Set for each analysed frame: true when at least one face was found.
   */
  boolean faceDetected;
  /**
   * The mirrored capture; showAttendanceDialog puts it in the dialog's profile image.
   */
  Bitmap capturedBitmap;
  /**
   * Set in saveAttendance; it is the time stored in the row, hashed into the checksum and shown in
   * the dialog.
   */
  String markTime;
  private String checksum,subjct;
  /**
   * The "runningclass" preferences; the dialog reads classstart, classend, classday and repeat
   * from it.
   */
  private SharedPreferences classDetails;
  private FirebaseAnalytics analytics;
  /**
   * Read from intent extras in onCreate. A type of "2" saves status "O" with these remarks and
   * position; any other value saves "P".
   */
  String attendancetype ="",remarks="",position ="";

  /**
   * Passes a stored image path to AIService only when a connection is available; when offline,
   * nothing is queued from here.
   */
  private void sendToService(String image){
    AppLog.log("jjjjjjjjjj",image);

    if(NetworkChecker.hasInternetConnection(MarkAttendanceNight.this))
    {


      AIService.startSingleUpload(getApplicationContext(), image);
    }
  }


  /**
   * Sends a multipart POST to the session base URL plus "UserAttendance/Index", with the JPEG as
   * part "image" and the JSON text as parameter "anykey". The casts step through Ion's builder
   * interfaces on the same builder object.
   */
  private void uploadImage(String file_path, String json) {
    Log.e(TAG, "uploadLocal: "+session.getText());
    File files = new File(file_path);
    LoadBuilder builder = Ion.with(this);
    builder.load("POST", session.getText() + "UserAttendance/Index");

    RequestBuilder request = ((Builders.Any.B)builder);
    // The progress callback is empty, so upload progress is not reported anywhere.
    request.uploadProgressHandler(new ProgressCallback() {
      @Override
      public void onProgress(long l, long l1) {
      }
    });

    MultipartBodyBuilder fileUploadBuilder = ((Builders.Any.B)request);
    fileUploadBuilder.setMultipartFile("image", "image/jpeg", files);

    Builders.Any.M formBodyBuilder = ((Builders.Any.M)fileUploadBuilder);

    formBodyBuilder.setMultipartParameter("anykey", json);
    formBodyBuilder.asString().setCallback(new FutureCallback<String>() {

      @Override
      public void onCompleted(Exception e, String result) {
        // Only a non-null response deletes the local image. On failure the file stays on disk, and
        // the exception e is not logged.
        if (result != null) {
          Log.e(TAG, "onCompleted:images " +result);
          files.delete();
        }
        else Log.e(TAG, "onCompleted: uploadfailed");



      }
    });
  }


  /**
   * Wraps one record in a request body that holds the database name, a fixed service type and a
   * one-element array, then posts it through ApiTask to the base URL plus "api/web" with the
   * session key. When the reply carries 1 under "KsaxZm", each sent record is marked uploaded in
   * the local database.
   */
  private void syncNightAttendance(String attendanceJson,String s,String sub) {
    DatabaseManager db = new DatabaseManager(this);
    AppPreferences userpref = new AppPreferences(this);


    JSONObject maptoJson = new JSONObject();
    JSONArray jArray = new JSONArray();
    try {

      // The attendanceJson argument must be the text of a JSON object. Otherwise the JSONException is
      // only printed, and the request is still sent with whatever was put into the body before the
      // failure.
      jArray.put(new JSONObject(DateTimeUtils.nullToEmpty(attendanceJson)));


      // These key names and the service type are fixed strings the server reads; they are sent
      // unchanged.
      maptoJson.put("dbnf", session.getDbName());
      maptoJson.put("service_type", "V2HsAtNd");
      maptoJson.put("AyNvTV", jArray);

      AppLog.log("MarkAttendanceNight", "night body :JSON \n" + maptoJson.toString());

    } catch (JSONException e) {
      e.printStackTrace();
    }
    ApiTask task =  new ApiTask();
    task.execute(new StatusCallback() {
      @Override
      public void onResult(boolean success, String r) {
        Log.e(TAG, "r: "+r );
        // A null response is treated as no connection: a toast is shown and the local row stays
        // unmarked.
        if (r!= null)
        {
          try {
            JSONObject jsonObject = new JSONObject(r);
            // If "KsaxZm" is missing or not an int, getInt throws, and the catch below shows the
            // generic toast.
            int resultCode = jsonObject.getInt("KsaxZm");
            if (resultCode == Integer.parseInt("1")) {
              Log.e(TAG, "onCompleted: " + maptoJson);
              // Re-parses the body that was just sent, so that each array entry can be read back.
              // There is exactly one entry, taken from attendanceJson.
              JSONObject jObj = new JSONObject(maptoJson.toString());
              JSONArray ja = null;
              ja = jObj.getJSONArray("AyNvTV");
              Log.e(TAG, "loadatta: JSON ARRAY " + maptoJson.toString());
              for (int i = 0; i < ja.length(); i++) {
                JSONObject obj = ja.getJSONObject(i);


                // The record must contain "PsoRsx", "psRtyc", "DjSdLs" and "kRxPsr". If one is
                // missing, getString throws, no row is marked, and the catch shows the toast. s is
                // the class name from the caller, and the email is the logged-in user's.
                db.markAttendanceUploaded(obj.getString("PsoRsx"), obj.getString("psRtyc"), s, obj.getString("DjSdLs"), userpref.getUserData().email, obj.getString("kRxPsr"));

              }
            }
          } catch (Exception e)
          {
            e.printStackTrace();
            AppLog.log("Upload","Exception");
            Toast.makeText(context,"Something went wrong", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(getApplicationContext(),"No internet connect", Toast.LENGTH_SHORT).show();
        }
      }
    },session.getText()+"api/web",session.getDbName(),userpref.getSessionKey(),maptoJson.toString());


  }


  /**
   * Inserts a 22-field row into the local database. Only when that insert succeeds does it store
   * the compressed image and, when online, build the checksum and encoded record and send them.
   * When session.getDate() is "mark1", nothing is sent and the row stays local.
   */
  private void saveAttendance(byte[] imgBytes,String attentype,String remarks,String position){
    Log.e(TAG, "save: "+imgBytes.length+"let see");
    userPref.getUserData();
    // imageName is the same name: file_timestamp is later replaced by the stored file's path,
    // while imageName keeps the bare name that goes into the encrypted record.
    String file_timestamp = String.format("%s_%s_%s_%s.jpg", classdata.studentId, studentdata.userId, DateTimeUtils.currentDate(), DateTimeUtils.currentTime().replace(":", "_"));
    boolean inserted = false;
    DatabaseManager db = new DatabaseManager(context);
    String imageName = file_timestamp;
    markTime = DateTimeUtils.currentTime();
    // attentype comes from an extra that defaults to "", so it is never null here. "2" selects
    // status "O" with remarks and position; any other value gives "P", blank remarks and position
    // "0".
    if (attentype.equals("2")) {
      inserted = db.addAttendance(new String[]{
          studentdata.userId,           classdata.studentId,                          session.getInstId(),         DeviceUtils.currentDateLocal(),
          markTime ,          file_timestamp,             "0",                           "0",
          " ",                             userPref.getUserData().email,                   remarks,                                 "0",
          "O",                             position,                           "0.0",                     "0.0",
          " ",                               "0.0",                            classdata.name,                "0",
          classdata.rollNumber,                     studentdata.rollNumber
      });
    }else {
      inserted = db.addAttendance(new String[]{
          studentdata.userId,           classdata.studentId,                          session.getInstId(),         DeviceUtils.currentDateLocal(),
          markTime,           file_timestamp,             "0",                           "0",
          " ",                             userPref.getUserData().email,                   " ",                                 "0",
          "P",                             "0",                           "0.0",                     "0.0",
          " ",                               "0.0",                            classdata.name,                "0",
          classdata.rollNumber,                     studentdata.rollNumber
      });
    }
    // A failed insert skips the image store and every upload, and the method returns without
    // telling the user.
    if (inserted) {
      Log.e(TAG, "save:  worplace data swved ");

      file_timestamp =  (SelfieStorage.saveCompressedSelfie

          (getApplicationContext(), imgBytes, imageName));
      if(NetworkChecker.hasInternetConnection(getApplicationContext())){
        // subjct keeps the text before the first "(": "Hall A (Night)" becomes "Hall A ", trailing
        // space included. A name without "(" is used as is.
        if(studentdata.name.contains("(")) {
          subjct = studentdata.name.substring(0,studentdata.name.indexOf("("));
        }
        else {
          subjct =studentdata.name;        }

        String[] aes;
        if(attentype.equals("2")) {
          // The checksum input is date + time + status + user id, passed through decorateValue and
          // then SHA-256 hex. The time is markTime, the one stored and sent.
          checksum = DateTimeUtils.decorateValue(DeviceUtils.currentDateLocal() + markTime + "O" + DateTimeUtils.nullToEmpty(studentdata.userId));
          checksum = DateTimeUtils.sha256Hex(checksum);
          // Arcade.attendanceRecord takes a 23-field array: the row's fields plus subject and
          // checksum. Its element 1 is the record text later handed to syncNightAttendance.
          aes = Arcade.attendanceRecord(new String[]{
              DateTimeUtils.nullToEmpty(studentdata.userId),
              DateTimeUtils.nullToEmpty(classdata.studentId),
              DateTimeUtils.nullToEmpty(session.getInstId()),
              DeviceUtils.currentDateLocal(),
              markTime,
              DateTimeUtils.nullToEmpty(imageName),
              "0",
              "0",
              " ",
              DateTimeUtils.nullToEmpty(userPref.getUserData().email),
              remarks,
              "0",
              "O",
              position,
              "0.0",
              "0.0",
              " ",
              "0",
              classdata.name,
              classdata.rollNumber,
              subjct,
              studentdata.rollNumber,
              checksum

          });
        }else {
          // Same as the "O" branch with status "P": for date D, markTime 21:05:30 and user U9, the
          // text before decorateValue and hashing is D21:05:30PU9.
          checksum = DateTimeUtils.decorateValue(DeviceUtils.currentDateLocal() + markTime + "P" + DateTimeUtils.nullToEmpty(studentdata.userId));
          checksum = DateTimeUtils.sha256Hex(checksum);
          aes = Arcade.attendanceRecord(new String[]{
              DateTimeUtils.nullToEmpty(studentdata.userId),
              DateTimeUtils.nullToEmpty(classdata.studentId),
              DateTimeUtils.nullToEmpty(session.getInstId()),
              DeviceUtils.currentDateLocal(),
              markTime,
              DateTimeUtils.nullToEmpty(imageName),
              "0",
              "0",
              " ",
              DateTimeUtils.nullToEmpty(userPref.getUserData().email),
              " ",
              "0",
              "P",
              "0",
              "0.0",
              "0.0",
              " ",
              "0",
              classdata.name,
              classdata.rollNumber,
              subjct,
              studentdata.rollNumber, checksum
          });
        }

        Log.e(TAG, "save: 4"+getApplicationContext()+" "+aes[1].toString()+" "+classdata.studentId+" "+
                DeviceUtils.currentDateLocal()+" "+studentdata.userId+" "+userPref.getUserData().email+" true 4");

        // The "mark1" value from session.getDate() suppresses both the record sync and the image
        // upload.
        if(session.getDate().equals("mark1")){
          Log.e(TAG, "save: fdsafas");
        } else {

          // aes[1] must be the text of a JSON object, because syncNightAttendance parses it as
          // one.
          syncNightAttendance(aes[1].toString(), classdata.name, "");
          // A language setting of "0" uploads the stored image directly here; any other value
          // hands its path to AIService.
          if (session.getLanguage().equalsIgnoreCase("0")) {
            JSONObject jsonObj = new JSONObject();
            try {
              jsonObj.put("uyhsUn", studentdata.userId);
              jsonObj.put("KidYhE", session.getInstId());
              jsonObj.put("AidtUj", "12456754456,4567778999");
              jsonObj.put("dbinf", session.getDbName());
              String json = jsonObj.toString();
              Log.e(TAG, "imageJson: " + json.toString());
              // file_timestamp now holds the path returned by saveCompressedSelfie, not the bare
              // file name.
              uploadImage(file_timestamp, json);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }else{

            sendToService(file_timestamp);
          }

        }

      }
    }





  }


  /**
   * Logs the outcome for each permission checked.
   */
  private static boolean isPermissionGranted(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return false;
  }

  /**
   * Checks every permission the manifest requests, not just the camera. One denial keeps the
   * camera off, and an empty list counts as all granted.
   */
  private boolean hasAllPermissions() {
    String[] permissions = getRequestedPermissions();
    for (String permission : permissions) {
      if (!isPermissionGranted(this, permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Binds the preview first, then analysis. Both do nothing until cameraProvider arrives. This is
   * called from onResume, from the provider observer and after permission results, so each bind
   * first unbinds its earlier use case.
   */
  private void startCamera() {
    bindPreview();
    bindFaceDetection();
  }


  /**
   * Unbinds the old analysis and stops the old processor before building a new one, so that only
   * one analyzer draws on the overlay at a time.
   */
  private void bindFaceDetection() {

    selectedModel = "Face Detection";
    if (cameraProvider == null) {
      return;
    }
    if (imageAnalysis != null) {
      cameraProvider.unbind(imageAnalysis);
    }
    if (processor != null) {
      processor.stop();
    }
    try {
      switch (selectedModel) {
        case "Face Detection": {
          Log.i(TAG, "Using Face Detector Processor");
          FaceDetectorOptions faceDetectorOptions =
          FaceDetectionPrefs.buildDetectorOptions(this);
          processor = new FaceDetectorProcessor(this, faceDetectorOptions,getDetectionCallback());
          break;
        }

        default:
          throw new IllegalStateException("Invalid model name");
      }
    } catch (Exception e) {
      // If the processor cannot be built, analysis stays unbound; the preview still runs, but no
      // capture can happen.
      Log.e(TAG, "Can not create image processor: " + selectedModel, e);
      return;
    }

    ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
    // A null size from the preferences leaves CameraX to choose the analysis resolution.
    Size targetAnalysisSize = FaceDetectionPrefs.getCameraAnalysisSize(this);
    if (targetAnalysisSize != null) {
      builder.setTargetResolution(targetAnalysisSize);
    }
    imageAnalysis = builder.build();
    sizeUpdatePending = true;
    // The analyzer runs on the main executor, the same thread that handles the views and the
    // overlay.
    imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
      if (sizeUpdatePending) {
        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        // At 90 or 270 degrees, width and height are swapped so that the overlay sees the upright
        // size: a 640x480 buffer at 90 degrees is reported as 480x640.
        if (rotation == 0 || rotation == 180) {
          graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
        } else {
          graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
        }
        sizeUpdatePending = false;
      }
      try {
        // ML Kit failures are shown as a toast; the frame is then dropped, and the next frame is
        // tried.
        processor.processImageProxy(imageProxy, graphicOverlay);
      } catch (MlKitException e) {
        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
      }
    });

    // Binding to this activity's lifecycle starts and stops analysis together with the activity.
    cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
  }

  /**
   * Replaces any earlier preview use case and attaches the new one to previewView's surface.
   */
  private void bindPreview() {
    if (cameraProvider == null) {
      return;
    }
    if (preview != null) {
      cameraProvider.unbind(preview);
    }
    preview = new Preview.Builder().build();
    preview.setSurfaceProvider(previewView.getSurfaceProvider());
    cameraProvider.bindToLifecycle(this, cameraSelector, preview);

  }


  /**
   * The callback maps each face box into screen pixels and applies gates in order: size and
   * vertical position, horizontal margins, open eyes, then head angles. When enough faces pass in
   * a row, it captures, saves and shows the dialog.
   */
  private FaceDetectionCallback getDetectionCallback() {
    if (detectionCallback == null) {
      detectionCallback = new FaceDetectionCallback() {
        @Override
        public void onFacesDetected(Bitmap bitmap, List<Face> faces, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {

          faceDetected = faces.size() > 0;
          for (Face face : faces
               ) {
            // The box centre is mapped with toScreenX and toScreenY; the half-width and
            // half-height are scaled by the same factor and added to or subtracted from that
            // centre.
            float x = toScreenX(face.getBoundingBox().centerX());
            float y = toScreenY(face.getBoundingBox().centerY());
            Log.d("test124334", "x: "+x+", y: "+y );

            float left = x-dpToPixels(face.getBoundingBox().width()/2.0f);
            float top = y-dpToPixels(face.getBoundingBox().height()/2.0f);
            float right = x+dpToPixels(face.getBoundingBox().width()/2.0f);
            float bottom = y+dpToPixels(face.getBoundingBox().height()/2.0f);



            // The face must be wide enough and cover the vertical centre of the screen
            if((right-left)>=(screenWidth /2)
                && top < (screenHeight /2)
                && bottom > (screenHeight /2))
            {
              // On a 1080-wide screen, 1080/32 is 33 in integer division, so left must lie in (33,
              // 540) and right in (540, 1047). The box has to straddle the horizontal middle, with
              // margins at both edges.
              if(left>(screenWidth /32)&& left<(screenWidth /2)
                  &&right < (screenWidth -(screenWidth /32))
                  &&right > (screenWidth /2))
              {

                float euller_y = face.getHeadEulerAngleY();
                float euller_z = face.getHeadEulerAngleZ();
                float euller_x = face.getHeadEulerAngleX();

                try {
                    // Both eyes need an open probability above 0.9. If classification gives null,
                    // the unboxing throws, and the catch below resets the count.
                    if(face.getRightEyeOpenProbability() > 0.9 && face.getLeftEyeOpenProbability() > 0.9)
                    {
                      // Yaw and roll must stay within ±6 degrees, and pitch within -7 to 14
                      // degrees. Any miss resets the count.
                      if( euller_y<=6 &&euller_y>=-6){
                        if( euller_z<=6 &&euller_z>=-6){
                          if( euller_x<=14 &&euller_x>=-7){
                            if(captureEnabled) {
                              // Capture once the face has been steady for two frames
                              faceFrameCount++;
                              // The count rises once per qualifying face. Every face in a frame is
                              // looped over, so two qualifying faces in one frame also reach 2.
                              if (faceFrameCount == 2) {
                                captureEnabled = false;
                                // Stopping the processor before saving halts further frames, so
                                // the capture is not repeated while saving and the dialog are in
                                // progress.
                                if (processor != null) processor.stop();
                                faceFrameCount = 0;
                                Log.d("Frame", "draw: true" + faceFrameCount);
                                Matrix mtx = new Matrix();
                                // A horizontal mirror (x scaled by -1), applied to both copies
                                // below.
                                mtx.preScale(-1.0f, 1.0f);

                                Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
                                // Two identical mirrored copies are made. This one is saved at
                                // JPEG quality 20 as the user's selfie, named after the user id.
                                Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                bitmap1.compress(Bitmap.CompressFormat.JPEG, 20, outputStream);
                                byte[] bs = outputStream.toByteArray();
                                SelfieStorage.saveUserSelfie(getApplicationContext(), bs, studentdata.userId + ".jpg");


                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Quality falls as height rises: up to 640 px gives 90, up to 1280
                                // gives 70, up to 1920 gives 60, and above that 50. A
                                // 1280-pixel-high frame is therefore saved at 70.
                                if (flipped.getHeight() <= 640) {
                                  flipped.compress(Bitmap.CompressFormat.JPEG, 90, baos);//quality number maybe from 0-100
                                } else if (flipped.getHeight() > 640 && flipped.getHeight() <= 1280) {
                                  flipped.compress(Bitmap.CompressFormat.JPEG, 70, baos);//quality number maybe from 0-100
                                } else if (flipped.getHeight() > 1280 && flipped.getHeight() <= 1920) {
                                  flipped.compress(Bitmap.CompressFormat.JPEG, 60, baos);//quality number maybe from 0-100
                                } else if (flipped.getHeight() > 1920) {
                                  flipped.compress(Bitmap.CompressFormat.JPEG, 50, baos);//quality number maybe from 0-100
                                }
                                capturedBitmap = flipped;
                                byte[] attendanceimg = baos.toByteArray();
                                Log.d(TAG, "onTransform: ");

                                try {
                                  // Any exception from saving or from the dialog shows a toast and
                                  // ends the screen; captureEnabled stays false.
                                  saveAttendance(attendanceimg, attendancetype, remarks, position);
                                  Log.e(TAG, "run:bytes " + attendanceimg.length / 1024);
                                  showAttendanceDialog();
                                } catch (Exception e) {
                                  e.printStackTrace();
                                  Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                  finish();
                                }

                              }

                            }

                          }
                          else faceFrameCount=0;

                        }
                        else faceFrameCount=0;

                      }
                      else faceFrameCount=0;

                    }
                    else faceFrameCount=0;


                }catch (Exception e){
                  // A failure anywhere in the eye or angle checks resets the count instead of
                  // ending the loop.
                  Log.d("TAG", "draw: "+e.toString());
                  faceFrameCount=0;
                }

              }
              else {
                faceFrameCount=0;

              }
            }
            else {
              faceFrameCount=0;

            }

          }
        }



        @Override
        public void onDetectionError(Exception e) {
          e.printStackTrace();
        }
      };
    }
    return detectionCallback;
  }


  public float dpToPixels(float dp) {
    // A plain multiplication by DefaultValues.scaleFactor, which must be set before the first
    // frame arrives.
    return dp * DefaultValues.scaleFactor;
  }

  /**
   * When DefaultValues.isImageFlipped is set, x is mirrored against overlayWidth, so that the
   * overlay matches the mirrored preview.
   */
  public float toScreenX(float x) {
    if (DefaultValues.isImageFlipped) {
      // With overlayWidth 1080, scale 2, offset 0 and x = 100, the mirrored result is 1080 - 200 =
      // 880.
      return DefaultValues.overlayWidth - (dpToPixels(x) - DefaultValues.postScaleWidthOffset);
    } else {
      return dpToPixels(x) - DefaultValues.postScaleWidthOffset;
    }
  }
  public float toScreenY(float y) {

    // Only scale and offset are applied; y is never mirrored.
    return dpToPixels(y) - DefaultValues.postScaleHeightOffset;

  }
  /**
   * Reads the permissions the manifest requests. If the lookup fails or the list is empty, an
   * empty array is returned, which hasAllPermissions treats as all granted.
   */
  private String[] getRequestedPermissions() {
    PackageInfo packageInfo;
    try {
      packageInfo = getPackageManager()
          .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
    } catch (Exception e) {
      return new String[0];
    }

    String[] permissions = packageInfo.requestedPermissions;
    return (permissions != null && permissions.length > 0) ? permissions : new String[0];
  }

  /**
   * Asks only for the permissions not yet granted, and sets askingPermissions first so that the
   * pause caused by the dialog does not finish the activity.
   */
  private void requestMissingPermissions() {
    List<String> permissionsToRequest = new ArrayList<>();
    for (String permission : getRequestedPermissions()) {
      if (!isPermissionGranted(this, permission)) {
        permissionsToRequest.add(permission);
      }
    }

    if (!permissionsToRequest.isEmpty()) {
      askingPermissions = true;
      ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 1);
    }
  }

  @Override
  public void onBackPressed() {
    // Calling finish after super also ends the activity if the default back handling did not.
    super.onBackPressed();
    finish();
  }

  /**
   * Shows a dialog that cannot be cancelled, with the captured photo, the name, the date and the
   * in and out times. The times are chosen by where the current time falls against the stored
   * class start, end and day. Submit then moves on to the next screen.
   */
  private void showAttendanceDialog() {

    dialogBuilder = new AlertDialog.Builder(context);
    final View v = getLayoutInflater().inflate(R.layout.dialog_attendance, null);
    dialogBuilder.setCancelable(false);
    dialogBuilder.setView(v);
    final TextView name = (TextView) v.findViewById(R.id.name);
    final TextView date = (TextView) v.findViewById(R.id.date);
    final TextView time = (TextView) v.findViewById(R.id.mintime);
    final TextView maxtime = (TextView) v.findViewById(R.id.outtime);
    final ImageView profile = (ImageView) v.findViewById(R.id.profile_image);
    profile.setImageBitmap(capturedBitmap);
    final CheckView check = (CheckView) v.findViewById(R.id.check);


    name.setText(studentdata.name);
    date.setText(DeviceUtils.currentDateDmy());

    Button submitButton = (Button) v.findViewById(R.id.dbtn_submit);


    List<AttendanceRecord> data = new ArrayList<>();

    long currenttimeinmilis = System.currentTimeMillis();
    long startTimeInMillis = DateTimeUtils.parseTimeToMillis(classDetails.getString("classstart", ""));

    //check for current class running or not
    //if condition executes for current time is greater than class start time && that class is marked as today's class then we display today's in and out time
    if ((currenttimeinmilis >= startTimeInMillis) && classDetails.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName())) {

      // Each returned record overwrites the same views, so the last record's times are the ones
      // shown; the out time is set only when it differs from the in time.
      data = db.getSessionAttendance(studentdata.userId, classdata.studentId, DeviceUtils.currentDateLocal(), classDetails.getString("repeat", ""), "today");
      if (data != null && data.size() > 0 && data.get(0).status != null) {
        for (AttendanceRecord i : data) {
          time.setText(DateTimeUtils.formatTime12Hour(i.inTime));
          if (!i.inTime.equals(i.outTime))
            maxtime.setText(DateTimeUtils.formatTime12Hour(i.outTime));
        }
      }
    }

    else if ((currenttimeinmilis < startTimeInMillis)) {
      long currentTime = System.currentTimeMillis();
      long endTimeInMillis = DateTimeUtils.parseTimeToMillis(classDetails.getString("classend", ""));

      if(currentTime < endTimeInMillis + (10*60*1000) && classDetails.getString("classday", "").equalsIgnoreCase(DateTimeUtils.yesterdayDayName())){
        //last day's attendance
        data = db.getSessionAttendance(studentdata.userId, classdata.studentId, DateTimeUtils.previousDate(), classDetails.getString("repeat", ""), "previous");

        if (data != null && data.size() > 0 && data.get(0).status != null) {

          for (AttendanceRecord i : data) {
            time.setText(DateTimeUtils.formatTime12Hour(i.inTime));
            // For the previous-date session, the stored in time is shown and the out time is this
            // mark's markTime, unless they are equal.
            if (!i.inTime.equals(markTime))
              maxtime.setText(DateTimeUtils.formatTime12Hour(markTime));
          }

        }else {

          // With no previous-date record, today's date is queried with "next", and its in and out
          // times are shown.
          data = db.getSessionAttendance(studentdata.userId, classdata.studentId, DeviceUtils.currentDateLocal(), classDetails.getString("repeat", ""), "next");

          if (data != null && data.size() > 0 && data.get(0).status != null)
          {
            for(AttendanceRecord i : data) {
              time.setText(DateTimeUtils.formatTime12Hour(i.inTime));

              if(!i.inTime.equals(i.outTime))
                maxtime.setText(DateTimeUtils.formatTime12Hour(i.outTime));
            }
          }
        }
      }else {
        long endtime = DateTimeUtils.parseTimeToMillis(classDetails.getString("classend", ""));
        long currentime = System.currentTimeMillis();
        if (currentime > endtime + (10 * 60 * 1000)){
          classDetails.getString("classday", "").equalsIgnoreCase(DateTimeUtils.dayName());
        }
        // In every other pre-start case, only this mark's time is shown as the in time, and the
        // out time is left blank.
        time.setText(DateTimeUtils.formatTime12Hour(markTime));
        maxtime.setText("");

      }
    }else {
      // After the start but on another day, the user is sent back to Splash with a cleared task.
      // The dialog below is still created and shown.
      me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), "Your class has been finished ", Toast.LENGTH_LONG).show();
      session.setDayNightFlag("");
      startActivity(DeviceUtils.createClearTaskIntent(context, Splash.class));
    }
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Logs the analytics event with the institute name, user email and user type before moving
        // on.
        Bundle bundle=new Bundle();
        bundle.putString("college_name",session.getInstName());
        bundle.putString("user_id",userPref.getUserData().email);
        bundle.putString("user_type",userPref.getUserData().status);
        analytics.logEvent("MarkAttendanceNight_Info",bundle);
        dialog.dismiss();
        // When questions are enabled, the student data and class id are passed to
        // Question_Activity; otherwise the venue list opens. This screen finishes either way.
        if(userPref.isQuesAns()) {
          startActivity(new Intent(context, Question_Activity.class).putExtra(
              "q1", studentdata
          ).putExtra("q2", classdata.studentId));
        }
        else
          startActivity(new Intent(context, VenueStudentsNight_pro.class));
        finish();

      }
    });

    // Kept in a field so that the submit listener can dismiss it.
    dialog = dialogBuilder.create();
    dialog.show();

    //Change image After one second to imageview successfully image
    Handler handler = new Handler();
    final Runnable r = new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {//write the code in run on ui thread
            check.check();
          }
        });
      }
    };
    // The check mark animates 1000 ms after the dialog appears.
    handler.postDelayed(r, 1000);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    if (getWindow() != null) {
      // Fullscreen flags are set before super.onCreate and setContentView so the first layout
      // already covers the status bar.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      Log.e("MarkAttendanceNight", "Barcode scanner could not go into fullscreen mode!");
    }
    super.onCreate(savedInstanceState);

    CameraSelector.Builder builder = new CameraSelector.Builder();
    builder.requireLensFacing(lensFacing);
    // The selector has to exist before the provider observer can call startCamera.
    cameraSelector = builder.build();

    setContentView(R.layout.activity_camerax_live_preview);
    ButterKnife.bind(this);
    userPref = new AppPreferences(context);
    session = new app.prefs2.AppPreferences(context);
    db = new DatabaseManager(context);
    classDetails = getSharedPreferences("runningclass",Context.MODE_PRIVATE);

    // Extras "z" and "zz" are required; if the extras or either value is missing, the reads below
    // throw.
    studentdata =  (ReportResponse.ReportEntry) getIntent().getExtras().get("z");
    classdata = (StudentListResponse.StudentRecord)getIntent().getExtras().get("zz");

    attendancetype = getIntent().getExtras().getString("attentype","");
    remarks  = getIntent().getExtras().getString("remarks","");
    position = getIntent().getExtras().getString("position","");
    analytics = FirebaseAnalytics.getInstance(context);
    setTitle(studentdata.name);

    // Schedules the daily alarm with the class data's mobile value.
    AlarmHelper.scheduleDailyAlarm(getApplicationContext(), classdata.mobile);


    // These pixel sizes are the bounds that the face gates check against.
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    screenHeight = displayMetrics.heightPixels;
    screenWidth = displayMetrics.widthPixels;
    DefaultValues.screenWidth = screenWidth;
    DefaultValues.screenHeight = screenHeight;

    previewView = (PreviewView) findViewById(R.id.preview_view);
    if (previewView == null) {
      Log.d(TAG, "previewView is null");
    }


    graphicOverlay = (GraphicOverlay) findViewById(R.id.graphic_overlay);
    if (graphicOverlay == null) {
      Log.d(TAG, "graphicOverlay is null");
    }

    // The ViewModel supplies the camera provider asynchronously. Each delivery stores it and
    // starts the camera if every permission is held.
    CameraViewModel cameraViewModel =
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
            .get(CameraViewModel.class);
    cameraViewModel
        .getProcessCameraProvider()
        .observe(this, cameraProvider -> {
          this.cameraProvider = cameraProvider;
          if (hasAllPermissions()) {
            startCamera();
          }
        });



    // Otherwise the camera starts later from onRequestPermissionsResult once all permissions are
    // granted.
    if (!hasAllPermissions()) {
      requestMissingPermissions();
    }
  }

  /**
   * Stopping the processor releases the detector when the activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (processor != null) {
      processor.stop();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Analysis stops on every pause, whether or not the activity finishes.
    if (processor != null) {
      processor.stop();
    }
    // Pausing ends this screen, so a capture cannot resume after the app returns from the
    // background. The permission dialog's pause does not: its result comes before onResume.
    if (!askingPermissions) {
      finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
      int[] grantResults) {
    Log.i(TAG, "Permission granted!");
    // Cleared whatever the result, so a later pause finishes the activity again. If any permission
    // was denied, the camera stays off and no new request is made here.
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
    // Rebinds on every resume; before the provider arrives, this does nothing.
    startCamera();
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Saves the model name and lens direction under these keys.
    bundle.putString("selected_model", selectedModel);
    bundle.putInt("lens_facing", lensFacing);
  }
}
