/*
 * Feeds CameraX frames to an ML Kit face detector and reports the results. Each frame's size and
 * rotation are recorded, and the frame is copied to a bitmap and closed; the bitmap is then
 * rotated upright and run through detection. On success the overlay is cleared, filled with one
 * FaceGraphic per face and redrawn before the callback gets the bitmap, faces and metadata. After
 * stop, incoming frames are only closed.
 */
package com.obvaza.adminv2.facedetectornew.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.obvaza.adminv2.facedetectornew.FrameMetadata;
import com.obvaza.adminv2.facedetectornew.FrameProcessor;
import com.obvaza.adminv2.facedetectornew.GraphicOverlay;

import java.util.concurrent.Executor;

/** Runs ML Kit face detection on each camera frame, draws the faces and reports them to the callback. */
public class FaceDetectorProcessor implements FrameProcessor {
    private final Context context;
    private final FaceDetector detector;
    private final FaceDetectionCallback callback;
    private final Executor executor;
    private boolean isShutdown;

    public FaceDetectorProcessor(Context context, FaceDetectorOptions options, FaceDetectionCallback callback) {
        this.context = context;
        this.detector = FaceDetection.getClient(options);
        this.callback = callback;
        this.executor = ContextCompat.getMainExecutor(context);
    }

    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        // Frames are still closed after stop, because CameraX holds back the next frame until the
        // current one is closed.
        if (isShutdown) {
            image.close();
            return;
        }
        // The frame is turned upright, so the faces and the bitmap share the overlay's coordinates.
        int rotation = image.getImageInfo().getRotationDegrees();
        // Width and height are those of the unrotated frame, read before close makes the proxy
        // unusable.
        FrameMetadata frameMetadata = new FrameMetadata(image.getWidth(), image.getHeight(), rotation);
        Bitmap frame;
        try {
            frame = image.toBitmap();
        } finally {
            // Closes the frame even if toBitmap throws, so the analyzer is not left waiting.
            image.close();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        // Rotation 0, because the bitmap is already upright.
        detector.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(executor, faces -> {
                    graphicOverlay.clear();
                    for (Face face : faces) {
                        graphicOverlay.add(new FaceGraphic(graphicOverlay, face, bitmap, context));
                    }
                    graphicOverlay.postInvalidate();
                    callback.onFacesDetected(bitmap, faces, frameMetadata, graphicOverlay);
                })
                .addOnFailureListener(executor, callback::onDetectionError);
    }

    @Override
    public void stop() {
        isShutdown = true;
        detector.close();
    }
}
