// Stand-in for ML Kit face detection, which no registry serves or Robolectric cannot run.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

/** Stands in for ML Kit's FaceContour; the stand-in model finds no contours. */
public class FaceContour {

    private final List<PointF> points;

    FaceContour(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
