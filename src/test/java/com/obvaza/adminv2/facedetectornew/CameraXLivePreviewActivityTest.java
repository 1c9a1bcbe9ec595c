/*
 * Drives the live preview screen's face pipeline without a real camera. The activity's private
 * frame listener is pulled out by reflection and wrapped in a FaceDetectorProcessor built from the
 * stored detector options. Synthetic frames from MarkAttendanceTest are then fed through it. After
 * two frames, each followed by draining the main looper, the activity must have started
 * FaceResultActivity with a "file" extra pointing to a JPEG under files/test, sized like the
 * overlay's source. Native graphics mode lets BitmapFactory really encode and decode that image.
 */
package com.obvaza.adminv2.facedetectornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectionCallback;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectorProcessor;
import com.obvaza.adminv2.facedetectornew.settings.FaceDetectionPrefs;
import com.obvaza.adminv2.pages.MarkAttendanceTest;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Frames with a centred face reach the capture screen's listener, which saves a JPEG and opens the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraXLivePreviewActivityTest {

    @Test
    public void twoCentredFaceFramesSaveJpegAndOpenResult() throws Exception {
        CameraXLivePreviewActivity activity =
                Robolectric.buildActivity(CameraXLivePreviewActivity.class).setup().get();
        GraphicOverlay overlay = activity.findViewById(R.id.graphic_overlay);
        // getFrameListener is private, so it is reached through getDeclaredMethod and
        // setAccessible. Renaming it makes this line throw NoSuchMethodException.
        Method listener = CameraXLivePreviewActivity.class.getDeclaredMethod("getFrameListener");
        listener.setAccessible(true);
        // The activity's analyzer does this per frame once the camera is bound (front lens: flipped).
        FaceDetectorProcessor processor = new FaceDetectorProcessor(activity,
                FaceDetectionPrefs.buildDetectorOptions(activity), (FaceDetectionCallback) listener.invoke(activity));
        // A 240 x 640 source with flipping on, as for the front lens. The saved JPEG must come out
        // at these same 240 x 640 dimensions.
        overlay.setImageSourceInfo(240, 640, true);
        // Two frames are processed. The main looper is idled after each one, so callbacks posted
        // from processing run before the next frame arrives.
        for (int i = 0; i < 2; i++) {
            processor.processImageProxy(MarkAttendanceTest.frame(48, 192), overlay);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Each call to getNextStartedActivity consumes one intent, so this must be the first
        // screen the activity started.
        assertEquals(FaceResultActivity.class.getName(), started.getComponent().getClassName());
        File file = new File(started.getStringExtra("file"));
        // The file must sit directly in a "test" folder under the app's files directory.
        assertEquals(new File(activity.getFilesDir(), "test"), file.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Passing Options fills outMimeType, outWidth and outHeight from the stored file.
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(240, options.outWidth);
        assertEquals(640, options.outHeight);
        // Starting the result screen with the same intent checks that the saved file loads into
        // face_image.
        assertTrue(Robolectric.buildActivity(FaceResultActivity.class, started).setup().get()
                .<android.widget.ImageView>findViewById(R.id.face_image).getDrawable() != null);
    }
}
