/*
 * A view laid over the camera preview that holds a list of Graphic objects and draws them in
 * onDraw. setImageSourceInfo and layout changes both feed updateTransformation, which computes a
 * center-crop scale and offsets from the image and view sizes. Graphic subclasses use scale,
 * translateX and translateY to map image pixels into view pixels, mirrored when the image is
 * flipped.
 */
package com.obvaza.adminv2.facedetectornew;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.ScreenSize;
import app.shared.DefaultValues;

import java.util.ArrayList;
import java.util.List;

/**
 * View drawn over the camera preview; maps image coordinates to view coordinates and publishes that
 * transform in DefaultValues and ScreenSize for the capture screens.
 */
public class GraphicOverlay extends View {
    /**
     * Guards the graphics list across add, clear and onDraw, and the image fields set in
     * setImageSourceInfo.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    /**
     * Stays 1, with zero offsets, until both the image and view sizes are known.
     */
    private float scaleFactor = 1.0f;
    private float postScaleWidthOffset;
    private float postScaleHeightOffset;
    private boolean isImageFlipped;

    /** A graphic drawn on the overlay, in image coordinates. */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scale(float imagePixel) {
            return imagePixel * overlay.scaleFactor;
        }

        public float translateX(float x) {
            if (overlay.isImageFlipped) {
                // Mirrors around the view width: with a width of 1080, a point that would map to
                // 100 maps to 980.
                return overlay.getWidth() - (scale(x) - overlay.postScaleWidthOffset);
            }
            return scale(x) - overlay.postScaleWidthOffset;
        }

        public float translateY(float y) {
            return scale(y) - overlay.postScaleHeightOffset;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Recomputes on each layout change, so a source size set before layout still takes effect.
        addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> updateTransformation());
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate works from any thread. add does not invalidate, so callers that add
        // graphics must request a redraw.
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.isImageFlipped = isFlipped;
            updateTransformation();
        }
        postInvalidate();
    }

    private void updateTransformation() {
        // Returns early until both sizes are positive, as happens before layout or before
        // setImageSourceInfo.
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float viewAspectRatio = (float) getWidth() / getHeight();
        float imageAspectRatio = (float) imageWidth / imageHeight;
        postScaleWidthOffset = 0;
        postScaleHeightOffset = 0;
        // Example: a 1080x1920 view (ratio 0.5625) and a 480x640 image (0.75) take the else
        // branch: scale is 1920/640 = 3 and the width offset is (1920 * 0.75 - 1080) / 2 = 180, so
        // image x 0 lands at view x -180.
        if (viewAspectRatio > imageAspectRatio) {
            // The image is cropped top and bottom to fill the view.
            scaleFactor = (float) getWidth() / imageWidth;
            postScaleHeightOffset = ((float) getWidth() / imageAspectRatio - getHeight()) / 2;
        } else {
            // The image is cropped left and right to fill the view.
            scaleFactor = (float) getHeight() / imageHeight;
            postScaleWidthOffset = ((float) getHeight() * imageAspectRatio - getWidth()) / 2;
        }
        // Static copies that any code reading DefaultValues or ScreenSize sees; the overlay that
        // updated last overwrites them.
        DefaultValues.scaleFactor = scaleFactor;
        DefaultValues.postScaleWidthOffset = postScaleWidthOffset;
        DefaultValues.postScaleHeightOffset = postScaleHeightOffset;
        DefaultValues.isImageFlipped = isImageFlipped;
        DefaultValues.overlayWidth = getWidth();
        ScreenSize.width = getWidth();
        ScreenSize.height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing holds the lock, so a concurrent add or clear waits until the pass ends.
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
