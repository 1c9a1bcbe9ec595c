package com.obvaza.adminv2.facedetectornew;

/** Width, height and rotation of one camera frame. */
public class FrameMetadata {
    public final int width;
    public final int height;
    /**
     * Rotation in degrees. width and height are those of the frame before rotation.
     */
    public final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
