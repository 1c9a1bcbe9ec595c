package com.obvaza.adminv2.facedetectornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectionCallback;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectorProcessor;
import com.obvaza.adminv2.facedetectornew.settings.FaceDetectionPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Frames with a centred face reach the capture screen's listener, which saves a JPEG and opens the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraXLivePreviewActivityTest {

    /** A 240x640 upright JPEG frame as ImageCapture-style ImageProxy: grey face box on white. */
    private static ImageProxy frame() {
        Bitmap bitmap = Bitmap.createBitmap(240, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint grey = new Paint();
        grey.setColor(Color.GRAY);
        new Canvas(bitmap).drawRect(48, 32, 192, 608, grey);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        ByteBuffer buffer = ByteBuffer.wrap(jpeg.toByteArray());
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            public int getRowStride() { return 0; }
            public int getPixelStride() { return 0; }
            public ByteBuffer getBuffer() { return buffer; }
        };
        ImageInfo info = new ImageInfo() {
            public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
            public long getTimestamp() { return 0; }
            public int getRotationDegrees() { return 0; }
            public void populateExifData(ExifData.Builder exifBuilder) { }
        };
        return new ImageProxy() {
            public void close() { }
            public Rect getCropRect() { return new Rect(0, 0, 240, 640); }
            public void setCropRect(Rect rect) { }
            public int getFormat() { return ImageFormat.JPEG; }
            public int getHeight() { return 640; }
            public int getWidth() { return 240; }
            public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
            public ImageInfo getImageInfo() { return info; }
            public Image getImage() { return null; }
        };
    }

    @Test
    public void twoCentredFaceFramesSaveJpegAndOpenResult() throws Exception {
        CameraXLivePreviewActivity activity =
                Robolectric.buildActivity(CameraXLivePreviewActivity.class).setup().get();
        GraphicOverlay overlay = activity.findViewById(R.id.graphic_overlay);
        Method listener = CameraXLivePreviewActivity.class.getDeclaredMethod("getFrameListener");
        listener.setAccessible(true);
        // The activity's analyzer does this per frame once the camera is bound (front lens: flipped).
        FaceDetectorProcessor processor = new FaceDetectorProcessor(activity,
                FaceDetectionPrefs.buildDetectorOptions(activity), (FaceDetectionCallback) listener.invoke(activity));
        overlay.setImageSourceInfo(240, 640, true);
        for (int i = 0; i < 2; i++) {
            processor.processImageProxy(frame(), overlay);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceResultActivity.class.getName(), started.getComponent().getClassName());
        File file = new File(started.getStringExtra("file"));
        assertEquals(new File(activity.getFilesDir(), "test"), file.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(240, options.outWidth);
        assertEquals(640, options.outHeight);
        assertTrue(Robolectric.buildActivity(FaceResultActivity.class, started).setup().get()
                .<android.widget.ImageView>findViewById(R.id.face_image).getDrawable() != null);
    }
}
