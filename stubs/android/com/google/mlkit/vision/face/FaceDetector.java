// Stand-in for ML Kit face detection, which no registry serves or Robolectric cannot run.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ML Kit's face detector with a plain model: one face whose box bounds the pixels that
 * differ from the upright frame's top-left colour, and no face on a uniform frame.
 */
public class FaceDetector implements Closeable {

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap frame = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, false);
        }
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Any pixel unlike the top-left one counts as face; ML Kit detects real faces.
                if (pixels[y * width + x] != pixels[0]) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right >= 0) faces.add(new Face(new Rect(left, top, right + 1, bottom + 1)));
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
    }
}
