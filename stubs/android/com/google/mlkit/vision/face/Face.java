// Stand-in for ML Kit face detection, which no registry serves or Robolectric cannot run.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** Stands in for ML Kit's Face: a box, no tracking id or contours, head angles 0, eye-open and smiling probabilities 1. */
public class Face {

    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return null;
    }

    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    /**
     * Always 1 here; ML Kit gives null without classification.
     */
    public Float getLeftEyeOpenProbability() {
        return 1f;
    }

    public Float getRightEyeOpenProbability() {
        return 1f;
    }

    public Float getSmilingProbability() {
        return 1f;
    }

    public List<FaceContour> getAllContours() {
        return new ArrayList<>();
    }
}
