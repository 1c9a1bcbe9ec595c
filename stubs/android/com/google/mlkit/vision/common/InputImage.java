// Stand-in for ML Kit face detection, which no registry serves or Robolectric cannot run.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stands in for ML Kit's InputImage (the served one needs an initialised ML Kit context): a bitmap and its rotation. */
public class InputImage {

    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
