/*
 * Shows the camera preview for the selected lens with a face detector overlay. Once a suitable
 * face holds still, it saves a mirrored JPEG in the app's files and opens FaceResultActivity with
 * the file's path. The camera provider arrives through CameraViewModel's LiveData. startCamera
 * runs on each resume, and also on provider delivery or a permission result once every requested
 * permission is granted; it binds a Preview and an ImageAnalysis use case to this activity's
 * lifecycle. Each analysed frame goes to a FaceDetectorProcessor built with the listener from
 * getFrameListener. That listener maps face boxes to screen pixels using the scale and offsets
 * kept in DefaultValues, and tests them against the screen size that onCreate records.
 */
package com.obvaza.adminv2.facedetectornew;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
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

import com.google.android.gms.common.annotation.KeepName;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectionCallback;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectorProcessor;
import com.obvaza.adminv2.facedetectornew.settings.FaceDetectionPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Live camera preview with face detection using CameraX. */
@KeepName
public final class CameraXLivePreviewActivity extends AppCompatActivity
        implements  ActivityCompat.OnRequestPermissionsResultCallback{
    private static final String TAG = "CameraXLivePreview";

    /**
     * Display size in pixels, filled in onCreate and read by the frame listener's framing tests;
     * being static, it is shared by every instance.
     */
    public static int screenWidth,screenHeight;
    /**
     * Set in onCreate; the listener uses it to save snapshots and to start the result screen.
     */
    Context activityContext;

    private static final String OBJECT_DETECTION = "Object Detection";
    private static final String FACE_DETECTION = "Face Detection";

    private static final String STATE_SELECTED_MODEL = "selected_model";
    private static final String STATE_LENS_FACING = "lens_facing";

    /**
     * Request code for the permission dialog; onRequestPermissionsResult does not compare it.
     */
    private static final int PERMISSION_REQUESTS = 1;

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;

    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis imageAnalysis;
    private Preview preview;
    /**
     * Stopped on pause, on destroy and before bindAnalysisUseCase replaces it.
     */
    private FrameProcessor imageProcessor;
    /**
     * Set true on each analysis bind, so only the first frame after a bind sizes the overlay.
     */
    private boolean needsOverlaySetup;
    private CameraSelector cameraSelector;

    /**
     * Built once by getFrameListener and reused by every processor created afterwards.
     */
    private FaceDetectionCallback frameListener = null;
    /**
     * bindAnalysisUseCase overwrites this with FACE_DETECTION before use, so a restored value does
     * not change the processor.
     */
    private String selectedModel = OBJECT_DETECTION;
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    /**
     * Count of consecutive qualifying faces; being static, it is shared across activity instances
     * and survives recreation.
     */
    private static int hitCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Below API 21 the activity shows a toast and returns without a layout or camera.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(
                    getApplicationContext(),
                    "CameraX is only supported on SDK version >=21. Current SDK version is "
                            + Build.VERSION.SDK_INT,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (savedInstanceState != null) {
            selectedModel =
                    savedInstanceState.getString(STATE_SELECTED_MODEL, OBJECT_DETECTION);
            lensFacing = savedInstanceState.getInt(STATE_LENS_FACING, CameraSelector.LENS_FACING_FRONT);
        }
        // Built once from the restored or default lens; every later bind uses this selector.
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        setContentView(R.layout.activity_camerax_live_preview);

        activityContext = CameraXLivePreviewActivity.this;

        // Pixel sizes of the default display, copied into the statics and into DefaultValues.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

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

        // The provider arrives asynchronously through the view model's LiveData, observed with
        // this activity as lifecycle owner; the camera starts here only if permissions are already
        // granted.
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraViewModel.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            if (allPermissionsGranted()) {
                                startCamera();
                            }
                        });


        // Asks only for permissions that are still missing; the answer comes back in
        // onRequestPermissionsResult.
        if (!allPermissionsGranted()) {
            requestMissingPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageProcessor != null) {
            // Stops detection while paused; onResume rebinds and builds a new processor.
            imageProcessor.stop();
        }
    }

    /**
     * Runs for any request code and starts the camera only if every requested permission is now
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        if (allPermissionsGranted()) {
            startCamera();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean hasPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * An empty permission list counts as all granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequestedPermissions()) {
            if (!hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Preview binds before analysis; both return early while cameraProvider is null, as in an
     * onResume before the LiveData delivers.
     */
    private void startCamera() {
        bindPreviewUseCase();
        bindAnalysisUseCase();
    }

    private void bindAnalysisUseCase() {
        // Forces face detection, so the switch below always takes its first case.
        selectedModel = FACE_DETECTION;
        if (cameraProvider == null) {
            return;
        }
        // startCamera runs on every resume and on every permission result, so the previous use
        // case is unbound before a new one replaces it.
        if (imageAnalysis != null) {
            cameraProvider.unbind(imageAnalysis);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        // Any exception while building the processor is logged and leaves analysis unbound, while
        // the preview stays bound.
        try {
            switch ((selectedModel)) {
                case FACE_DETECTION:
                    Log.i(TAG, "Using Face Detector Processor");
                    FaceDetectorOptions faceDetectorOptions = FaceDetectionPrefs.buildDetectorOptions(this);
                    imageProcessor = new FaceDetectorProcessor(this, faceDetectorOptions, getFrameListener());
                    break;
                default:
                    throw new IllegalStateException("Invalid model name");
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedModel, e);
            return;
        }

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();

        // A null size leaves the resolution choice to CameraX.
        Size targetResolution = FaceDetectionPrefs.getCameraAnalysisSize(this);
        if (targetResolution != null) {
            builder.setTargetResolution(targetResolution);
        }
        imageAnalysis = builder.build();

        needsOverlaySetup = true;
        // Frames go to the main executor, so the analyzer, needsOverlaySetup and the overlay calls
        // all run on the UI thread.
        imageAnalysis.setAnalyzer(
                ContextCompat.getMainExecutor(this),
                image -> {
                    if (needsOverlaySetup) {
                        // Front lens images are reported as flipped, so the overlay mirrors its
                        // drawings.
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;

                        int rotationDegrees = image.getImageInfo().getRotationDegrees();
                        // At 90 or 270 degrees the frame is sideways, so width and height are
                        // swapped: a 640x480 frame at 90 becomes a 480x640 source.
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(image.getWidth(), image.getHeight(), isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(image.getHeight(), image.getWidth(), isImageFlipped);
                        }
                        needsOverlaySetup = false;
                    }
                    try {
                        // A detector failure is logged and shown as a toast.
                        imageProcessor.processImageProxy(image, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                });

        // Bound separately from the preview; both use this activity's lifecycle and the same
        // selector.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }

    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        // Unbinding the old preview first keeps repeated startCamera calls from stacking preview
        // use cases.
        if (preview != null) {
            cameraProvider.unbind(preview);
        }

        preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        cameraProvider.bindToLifecycle(this, cameraSelector, preview);

    }

    // Saves a mirrored snapshot and opens the result screen once a large, centered face
    // with both scores above 0.9 and all head angles within 5 degrees is seen twice in a row.
    private FaceDetectionCallback getFrameListener() {
        // Created on the first call only, so each rebind keeps the same listener.
        if (frameListener == null) {
            frameListener = new FaceDetectionCallback() {

                @Override
                public void onFacesDetected(Bitmap mBitmap, List<Face> mResults, FrameMetadata frameMetadata, GraphicOverlay mOverlay) {
                    // Each face is tested on its own; a face that fails any geometry test resets
                    // hitCount at the end of the loop body.
                    for (Face mResult : mResults) {

                        // The box center is mapped from image coordinates to overlay coordinates.
                        float x =  translateX(mResult.getBoundingBox().centerX()) ;
                        float y = translateY(mResult.getBoundingBox().centerY());

        Log.d("test124334","x: " + x + ", y: " + y);

                        // Edges are the center plus or minus half the box size scaled by dpToPx:
                        // with factor 2 and a box 300 wide, they lie 300 either side of x, giving
                        // a width of 600.
                        float xLeftDp = x - dpToPx(mResult.getBoundingBox().width() / 2.0f);
                        float yTopDp = y - dpToPx(mResult.getBoundingBox().height() / 2.0f);
                        float xRightDp = x + dpToPx(mResult.getBoundingBox().width() / 2.0f);
                        float yBottomDp = y + dpToPx(mResult.getBoundingBox().height() / 2.0f);

                        float diff = (xRightDp - xLeftDp);
                        // Face width must be at least half the screen; with screenWidth 1080 the
                        // limit is 540, so the 600 example passes.
                        if (diff>=screenWidth/2) {
                            // The box must cross the horizontal line through the middle of the
                            // screen.
                            if (yTopDp< (screenHeight / 2) && yBottomDp>(screenHeight / 2)) {
                                // Left edge must lie between one eighth and one half of the width,
                                // right edge between one half and seven eighths: for 1080 that is
                                // left in (135, 540) and right in (540, 945), using integer
                                // division.
                                if ((xLeftDp > screenWidth/8 && xLeftDp < (screenWidth / 2)) && (xRightDp < screenWidth-screenWidth/8 && xRightDp> (screenWidth / 2))) {
                                    float rotX = mResult.getHeadEulerAngleX();
                                    float rotY = mResult.getHeadEulerAngleY();
                                    float rotZ = mResult.getHeadEulerAngleZ();

                                    try {
                                        // Both eyes must be open above 0.9 and each head angle
                                        // within plus or minus 5 degrees; a null probability makes
                                        // floatValue throw, which the catch logs before the count
                                        // resets.
                                        if (mResult.getRightEyeOpenProbability().floatValue() > 0.9 && mResult.getLeftEyeOpenProbability().floatValue() > 0.9 && rotY <= 5.0 && rotY >= -5.0 && rotX <= 5.0 && rotX >= -5.0 && rotZ <= 5.0 && rotZ >= -5.0 ) {
                                            hitCount++;
                                              // The second hit in a row triggers a capture and
                                              // resets the count, so the next capture needs two
                                              // fresh hits.
                                              if(hitCount==2){
                                               hitCount =0;
                                                Log.d("Frame","draw: true"+hitCount);

                                                Matrix matrix = new Matrix();
                                                // Scaling x by -1 mirrors the frame left to right
                                                // before it is saved.
                                                matrix.preScale(-1.0f, 1.0f);
                                                Bitmap mirroredBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
                                                // saveBitmap returns an empty string when the write
                                                // fails, after its toast; the preview then stays open
                                                // without the result screen.
                                                String file_path = saveBitmap(mirroredBitmap);
                                                if (file_path.isEmpty()) continue;

                                                Intent intent = new Intent(activityContext,FaceResultActivity.class);
                                                intent.putExtra("file",file_path);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                // CLEAR_TASK together with NEW_TASK clears the
                                                // current task, so the result screen replaces this
                                                // activity instead of stacking on it.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                activityContext.startActivity(intent);

                                              }
                                              // Skips the reset below, so a first hit carries over
                                              // to the next face or frame.
                                              continue;
                                        }else {
                                            // A miss on the eye or angle thresholds resets the
                                            // count.
                                            hitCount=0;
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        Log.d("TAG", "draw: " + e.toString());
                                    }
                                }
                            }
                        }
                        // Reached after a failed geometry test or a caught exception.
                        hitCount = 0;
                    }

                }

                @Override
                public void onDetectionError(Exception e) {
                    e.printStackTrace();
                }
            };
        }
        return frameListener;
    }

    /**
     * Permissions declared in the manifest; a lookup failure, or no declared permissions, gives an
     * empty array, which allPermissionsGranted treats as all granted.
     */
    private String[] getRequestedPermissions() {
        PackageInfo packageInfo;
        try {
            packageInfo =
                    getPackageManager()
                            .getPackageInfo(getPackageName(),  PackageManager.GET_PERMISSIONS);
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
     * Collects every missing permission into one request; nothing is requested when none is
     * missing.
     */
    private void requestMissingPermissions(){
        List<String> missing_permissions = new ArrayList<>() ;
        for(String permission : getRequestedPermissions()){
            if(!hasPermission(this,permission)){
                missing_permissions.add(permission);
            }
        }
        if (!missing_permissions.isEmpty()){
            ActivityCompat.requestPermissions(this,missing_permissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume without a permission check, replacing the use cases bound
        // earlier.
        startCamera();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_SELECTED_MODEL, selectedModel);
        outState.putInt(STATE_LENS_FACING, lensFacing);
    }

    /**
     * Multiplies by DefaultValues.scaleFactor; with factor 2, 50 becomes 100.
     */
    public float dpToPx(float dp) {
        return (dp * DefaultValues.scaleFactor);
    }
    /**
     * Scales a detector x value and subtracts the width offset to reach overlay coordinates.
     */
    public float translateX(float x) {
        if (DefaultValues.isImageFlipped) {
            // When isImageFlipped is set, x is mirrored around overlayWidth. With scale 2,
            // padding 10, columns 1080 and x 100 this gives 1080 - (200 - 10) = 890; otherwise it
            // gives 190.
            return DefaultValues.overlayWidth - (dpToPx(x) - DefaultValues.postScaleWidthOffset);
        } else {
            return dpToPx(x) - DefaultValues.postScaleWidthOffset;
        }
    }

    /**
     * Y is never mirrored: with factor 2, offset 10 and y 100 this gives 190.
     */
    public float translateY(float y) {
        return dpToPx(y) - DefaultValues.postScaleHeightOffset;
    }
    /**
     * Encodes the bitmap as JPEG at quality 90 in memory, then writes it to a file named by the
     * current millisecond under the app's files directory and returns its absolute path.
     */
    public String saveBitmap(Bitmap bitmap){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File wallpaperDirectory = new File(
                activityContext.getFilesDir(), "test");
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {

            wallpaperDirectory.mkdirs();
        }

        try {
            File f = new File(wallpaperDirectory, Calendar.getInstance()
                    .getTimeInMillis() + ".jpg");
            f.createNewFile();
            // Try-with-resources closes the stream even when the write throws.
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
            Log.d("TAG", "File Saved::--->" + f.getAbsolutePath());
            return f.getAbsolutePath();
        }
        catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activityContext, "Exception: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            return "";
        }
    }
}
