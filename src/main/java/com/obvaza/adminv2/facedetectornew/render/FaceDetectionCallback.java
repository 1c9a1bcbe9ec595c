package com.obvaza.adminv2.facedetectornew.render;

import android.graphics.Bitmap;

import c.b.e.b.b.a_2;

import com.obvaza.adminv2.facedetectornew.FrameMetadata;
import com.obvaza.adminv2.facedetectornew.GraphicOverlay;

import java.util.List;

public interface FaceDetectionCallback {

  void onFacesDetected(Bitmap bitmap, List<a_2> faces, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

  void onDetectionError(Exception e);
}
