// Stand-in for ML Kit face detection, which no registry serves or Robolectric cannot run.
package com.google.mlkit.vision.face;

/** Stands in for ML Kit's FaceDetectorOptions; the stand-in model gives the same answer for every setting. */
public class FaceDetectorOptions {

    private FaceDetectorOptions() {
    }

    public static class Builder {

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setContourMode(int contourMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            return this;
        }

        public Builder enableTracking() {
            return this;
        }

        /**
         * Settings are ignored here; ML Kit's detector applies them.
         */
        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
