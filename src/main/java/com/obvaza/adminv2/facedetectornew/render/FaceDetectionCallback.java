/*
 * Callback contract for detection results: it receives either the frame bitmap with its detected
 * faces, metadata and overlay, or the exception that stopped detection.
 */
package com.obvaza.adminv2.facedetectornew.render;

import android.graphics.Bitmap;

import com.google.mlkit.vision.face.Face;
import com.obvaza.adminv2.facedetectornew.FrameMetadata;
import com.obvaza.adminv2.facedetectornew.GraphicOverlay;

import java.util.List;

public interface FaceDetectionCallback {

  void onFacesDetected(Bitmap bitmap, List<Face> faces, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

  void onDetectionError(Exception e);
}
