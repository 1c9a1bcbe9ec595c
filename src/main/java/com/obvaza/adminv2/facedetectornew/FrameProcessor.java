package com.obvaza.adminv2.facedetectornew;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/** Processes the camera frames and draws the results on the overlay. */
public interface FrameProcessor {

    /**
     * The image must be closed, or CameraX delivers no further frames.
     */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    /**
     * After stop, frames are closed without processing.
     */
    void stop();
}
