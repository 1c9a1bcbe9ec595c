/*
 * Reads face-detection and camera settings from the default shared preferences, using string
 * resources as the keys. buildDetectorOptions turns these settings into ML Kit
 * FaceDetectorOptions. getCameraAnalysisSize and isCameraViewportEnabled are separate lookups that
 * callers can make in any order.
 */
package com.obvaza.adminv2.facedetectornew.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Size;

import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.obvaza.adminv2.R;

/** Utility class to retrieve shared preference for the face-detection info. */
public class FaceDetectionPrefs {
  /**
   * Integer settings are stored as strings and parsed here; a stored non-numeric string makes
   * parseInt throw NumberFormatException, which is not caught.
   */
  private static int getIntPref(Context context, int prefKeyId, int defaultValue) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String prefKey = context.getString(prefKeyId);
    return Integer.parseInt(sharedPreferences.getString(prefKey, String.valueOf(defaultValue)));
  }

  /**
   * Returns null when no size is stored or the stored text is not in a form Size.parseSize
   * accepts, such as 640x480.
   */
  public static Size getCameraAnalysisSize(Context context) {
    String prefKey = context.getString(R.string.pref_key_camerax_target_analysis_size);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    try {
      return Size.parseSize(sharedPreferences.getString(prefKey, null));
    } catch (Exception e) {
      return null;
    }
  }

  public static FaceDetectorOptions buildDetectorOptions(Context context) {
    int landmarkModeId =
        getIntPref(
            context,
            R.string.pref_key_live_preview_face_detection_landmark_mode,
            2);
    int contourModeId =
        getIntPref(
            context,
            R.string.pref_key_live_preview_face_detection_contour_mode,
            2);
    int classificationModeId =
        getIntPref(
            context,
            R.string.pref_key_live_preview_face_detection_classification_mode,
            2);
    int performanceModeId =
        getIntPref(
            context,
            R.string.pref_key_live_preview_face_detection_performance_mode,
            2);

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // For face tracking.
    boolean enableFaceTracking =
        sharedPreferences.getBoolean(
            context.getString(R.string.pref_key_live_preview_face_detection_face_tracking), false);
    // For smallest detectable face size.
    String minFaceSizePrefKey =
        context.getString(R.string.pref_key_live_preview_face_detection_min_face_size);
    // A stored value that is not a number makes parseFloat throw, which stops the options from
    // being built.
    float minFaceSize = Float.parseFloat(sharedPreferences.getString(minFaceSizePrefKey, "0.5"));

    // The stored modes and face size are read, but the detector is always built with fixed values.
    FaceDetectorOptions.Builder optionsBuilder =
        new FaceDetectorOptions.Builder();
    optionsBuilder
        .setLandmarkMode(2)
        .setContourMode(2)
        .setClassificationMode(2)
        .setPerformanceMode(2)
        .setMinFaceSize(0.5F);

    // Tracking is off unless the preference is set; with it on, faces carry tracking ids, which
    // FaceGraphic uses to choose a colour slot.
    if (enableFaceTracking) {
      optionsBuilder.enableTracking();
    }

    return optionsBuilder.build();
  }

  /**
   * Defaults to false when the preference has never been saved.
   */
  public static boolean isCameraViewportEnabled(Context context) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String prefKey = context.getString(R.string.pref_key_camera_live_viewport);
    return sharedPreferences.getBoolean(prefKey, false);
  }
}
