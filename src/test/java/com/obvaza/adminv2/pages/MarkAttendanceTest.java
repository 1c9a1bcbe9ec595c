/*
 * Drives the whole mark-attendance flow against the stub server through Robolectric. Each test
 * opens a roster screen and taps a row's action, which yields the capture screen's intent. It
 * builds that screen and feeds it synthetic face frames through the screen's own detector
 * callback. It then checks what reached the server (status, selfie), the local pending-upload
 * table and files, and where the result dialog leads. The static helpers (`frontCamera`,
 * `grantInDialog`, `serverStatus`, `photo`, `openLab`, `capture`, `frame`) are package-visible,
 * and `NightRosterTest` reuses `capture`.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.util.Size;
import android.widget.ListView;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.AlarmReceiver;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DateFormats;
import com.obvaza.adminv2.arsenal.PostJsonTask;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.facedetectornew.GraphicOverlay;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectionCallback;
import com.obvaza.adminv2.facedetectornew.render.FaceDetectorProcessor;
import com.obvaza.adminv2.facedetectornew.settings.FaceDetectionPrefs;
import com.obvaza.adminv2.service.AIService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import app.database.DatabaseManager;
import app.model.StudentListResponse;
import app.prefs.AppPreferences;
import stubserver.StubServer;

/** Marking attendance: the roster's "click here", the face frames, the row and selfie on the server, the result dialog. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkAttendanceTest extends ServerTest {
    /**
     * Runs before every test, so each one starts from the institute state that `setUpInstitute`
     * prepares on the stub server.
     */
    @Before
    public void setUpDevice() {
        setUpInstitute();
    }

    /**
     * Full happy path as an admin, from "click here" on the day roster to the result dialog, then
     * back to the roster to see the new mark.
     */
    @Test
    public void markedStudentShowsPresentOnRosterAndServer() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        ActivityController<VenueStudents> controller = Robolectric.buildActivity(VenueStudents.class,
                new Intent(app, VenueStudents.class).putExtra("z", openLab(app))).setup();
        VenueStudents roster = controller.get();
        RecyclerView rv = roster.findViewById(R.id.rv);
        // `markFirstRow` only returns the started intent, so the capture screen is built here by
        // hand from it.
        MarkAttendance screen = Robolectric.buildActivity(MarkAttendance.class, markFirstRow(roster)).setup().get();
        // With no flags, `capture` sends two centred frames, which are enough to produce a mark.
        capture(screen, "getDetectorListener");
        // `serverStatus` is null until the server has a non-"Not marked" row for user 5001 in
        // class 103, so this waits until the upload lands.
        assertEquals("P", await(() -> serverStatus(app, "103", "5001")));
        // The pending-upload list for "0" must drain before the selfie checks, because the photo
        // upload follows the row upload.
        await(() -> new DatabaseManager(app).getAttendanceNotUploaded("0").isEmpty());
        assertTrue(await(() -> photo(server, "5001")) > 0);
        // The selfie is also kept locally under the user id, here as 5001.jpg in the selfies
        // directory.
        assertTrue(new File(SelfieStorage.getUserSelfiesDir(app) + "5001.jpg").exists());
        // Submitting the result dialog leaves the capture screen for `Question_Activity` in this
        // setup; compare the pro-roster test, which turns the question preference off first.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        assertEquals(Question_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The roster is paused and resumed, as on returning from the capture screen, and must then
        // rebind row 0 with the new status and the present count.
        controller.pause().resume();
        idle();
        TextView status = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_attendance);
        assertEquals("P", status.getText().toString());
        assertEquals("Present: 1", ((TextView) roster.findViewById(R.id.present)).getText().toString());
    }

    /**
     * Staff marks a leave from the day roster with the pass-code preference off. The server stores
     * it as "O", and the result dialog still leads to the questions.
     */
    @Test
    public void leaveFromDayRosterEndsInResultDialog() throws Exception {
        logIn(STAFF, STAFF_PASSWORD);
        new AppPreferences(app).setPassCode(false);
        VenueStudents roster = Robolectric.buildActivity(VenueStudents.class,
                new Intent(app, VenueStudents.class).putExtra("z", openLab(app))).setup().get();
        MarkAttendance screen = Robolectric.buildActivity(MarkAttendance.class, leaveFirstRow(roster)).setup().get();
        capture(screen, "getDetectorListener");
        assertEquals("O", await(() -> serverStatus(app, "103", "5001")));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        assertEquals(Question_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Leave from the pro roster. The pro roster opens `MarkAttendance_Fixed`, the selfie reaches
     * the server through `AIService`, and with questions off, submit returns to the pro roster.
     */
    @Test
    public void leaveFromProRosterIsKeptAndUploadedAsOtherWithAiSelfie() throws Exception {
        logIn(STAFF, STAFF_PASSWORD);
        new AppPreferences(app).setDbtn(false);
        new app.prefs2.AppPreferences(app).setLanguage("1");
        // The day roster is opened first and waited on; the pro roster is then built with no
        // extras, so it depends on what the day roster has already set up for the class.
        VenueStudents day = Robolectric.buildActivity(VenueStudents.class, new Intent(app, VenueStudents.class).putExtra("z", openLab(app))).setup().get();
        await(() -> ((RecyclerView) day.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0));
        ActivityController<VenueStudents_pro> controller = Robolectric.buildActivity(VenueStudents_pro.class).setup();
        VenueStudents_pro roster = controller.get();
        RecyclerView rv = roster.findViewById(R.id.rv);
        Intent mark = leaveFirstRow(roster);
        assertEquals(MarkAttendance_Fixed.class.getName(), mark.getComponent().getClassName());

        MarkAttendance_Fixed screen = Robolectric.buildActivity(MarkAttendance_Fixed.class, mark).setup().get();
        capture(screen, "getDetectionListener");
        assertEquals("O", await(() -> serverStatus(app, "103", "5001")));
        // Services that were started without a "path" extra are skipped until the one carrying the
        // selfie path comes up.
        Intent ai = shadowOf(app).getNextStartedService();
        while (ai.getStringExtra("path") == null) ai = shadowOf(app).getNextStartedService();
        assertEquals(AIService.class.getName(), ai.getComponent().getClassName());
        // `handleIntent` runs the `IntentService` work on the test thread, so the upload happens
        // before the next line polls the server.
        Robolectric.buildIntentService(AIService.class, ai).create().handleIntent();
        assertTrue(await(() -> photo(server, "5001")) > 0);
        // An empty compressed directory shows the service removed its working copy after
        // uploading.
        assertEquals(0, new File(SelfieStorage.getCompressedDir(app)).list().length);
        new AppPreferences(app).setQuesAns(false);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        assertEquals(VenueStudents_pro.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        controller.pause().resume();
        await(() -> "O".contentEquals(((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_attendance)).getText()));
        // The second leave type, picked at list position 1 by `leaveFirstRow`, shows in the row's
        // name field.
        assertEquals("Medical Leave", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name)).getText().toString());
    }

    /**
     * Server stopped before capture: the mark stays pending locally with its compressed selfie,
     * and the class-end alarm is scheduled and fires into `Splash`.
     */
    @Test
    public void markWithServerDownStaysPendingAndClassEndAlarmIsSet() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        VenueStudents roster = Robolectric.buildActivity(VenueStudents.class,
                new Intent(app, VenueStudents.class).putExtra("z", openLab(app))).setup().get();
        Intent mark = markFirstRow(roster);
        // Stopped after the roster has loaded its class, so only the capture screen's upload meets
        // a dead server.
        server.stop();
        MarkAttendance screen = Robolectric.buildActivity(MarkAttendance.class, mark).setup().get();
        // A small-face frame between two centred ones must store nothing. The next call adds one
        // more centred frame straight after the last, and the test expects that one to store the
        // mark.
        capture(screen, "getDetectorListener", true, false, true);
        assertTrue(new DatabaseManager(app).getAttendanceNotUploaded("0").isEmpty());
        capture(screen, "getDetectorListener", true);
        assertEquals("No internet connect", await(ShadowToast::getTextOfLatestToast));
        assertEquals(1, new DatabaseManager(app).getAttendanceNotUploaded("0").size());
        assertEquals(1, new File(SelfieStorage.getCompressedDir(app)).list().length);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The next alarm the app scheduled should fire at today's 23:55. For example, if the test
        // runs at 23:58, `end` is already past, so one `INTERVAL_DAY` (86,400,000 ms) is added.
        // The alarm then repeats daily.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long end = DateTimeUtils.parseTimeToMillis("23:55");
        assertEquals(end > System.currentTimeMillis() ? end : end + AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's saved `PendingIntent` intent is delivered by hand to `AlarmReceiver`.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The permission dialog pauses a capture screen: it stays open and marks after the answer; a later pause closes it. */
    @Test
    public void permissionDialogKeepsCaptureScreensOpen() throws Exception {
        logIn(ADMIN, ADMIN_PASSWORD);
        VenueStudents roster = Robolectric.buildActivity(VenueStudents.class,
                new Intent(app, VenueStudents.class).putExtra("z", openLab(app))).setup().get();
        Intent mark = markFirstRow(roster);
        frontCamera(app);
        ActivityController<MarkAttendance> plain = Robolectric.buildActivity(MarkAttendance.class, mark).setup();
        // The fixed screen gets the same class record by hand, plus the class id 103 and an end
        // time of 23:55.
        ActivityController<MarkAttendance_Fixed> fixed = Robolectric.buildActivity(MarkAttendance_Fixed.class, new Intent(app,
                MarkAttendance_Fixed.class).putExtra("z", mark.getSerializableExtra("z")).putExtra("classid", "103").putExtra("end", "23:55")).setup();
        grantInDialog(plain);
        grantInDialog(fixed);
        // Only the plain screen is marked; the fixed one just has to survive the dialog.
        capture(plain.get(), "getDetectorListener");
        assertEquals("P", await(() -> serverStatus(app, "103", "5001")));
        assertTrue(plain.pause().get().isFinishing());
        assertTrue(fixed.pause().get().isFinishing());
    }

    /** A front camera on the device, seen by CameraX from a fresh start, so the capture screens can bind it. */
    static void frontCamera(Context app) throws Exception {
        // Builds the characteristics CameraX needs to accept a camera: a front lens, LIMITED
        // level, backward-compatible capability, 270° sensor and a 1920x1080 active array.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(camera).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21 /* JPEG as the HAL names it */}) {
            // Each format gets four 16:9 sizes, computed by integer division. 1080 gives 1920x1080
            // and 720 gives 1280x720, while 480 gives 853x480 (7680/9 = 853.3) and 240 gives
            // 426x240.
            for (int height : new int[]{1080, 720, 480, 240}) sizes.addOutputSize(format, new Size(height * 16 / 9, height));
        }
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", camera);
        // Both futures are awaited, so the shutdown is complete before any capture screen asks
        // CameraX for cameras.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get();
    }

    /** The system dialog for the permissions the screen asked for: it pauses the screen, is granted, and the screen resumes. */
    static void grantInDialog(ActivityController<? extends Activity> controller) {
        Activity screen = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Pausing stands in for the system dialog covering the screen; the screen must not finish
        // on this pause.
        controller.pause();
        assertFalse(screen.isFinishing());
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        // A zero-filled results array means every permission is `PERMISSION_GRANTED`, which is 0.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        controller.resume();
        assertFalse(screen.isFinishing());
    }

    /** Taps "click here" on the roster's first row and submits the dialog; returns the capture screen's intent. */
    private static Intent markFirstRow(Activity roster) {
        RecyclerView rv = roster.findViewById(R.id.rv);
        // The adapter binds rows asynchronously, so this waits until row 0 has a view holder.
        await(() -> rv.findViewHolderForAdapterPosition(0));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_clickHere).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        // Robolectric records the start instead of launching the screen; the caller builds the
        // capture screen from this intent.
        return shadowOf(roster).getNextStartedActivity();
    }

    /** Taps "on duty" on the roster's first row and picks the second leave type; returns the capture screen's intent. */
    private static Intent leaveFirstRow(Activity roster) {
        RecyclerView rv = roster.findViewById(R.id.rv);
        await(() -> rv.findViewHolderForAdapterPosition(0));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_clickOnDuty).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_Leaves)).performItemClick(null, 1, 1);
        return shadowOf(roster).getNextStartedActivity();
    }

    /** The student's latest status in the class as the server's class summary reports it, null before any. */
    static String serverStatus(Context app, String classId, String userId) {
        try {
            String[] request = Arcade.classSummary(classId, "11", "");
            // The array slots are passed to `post` in the order 0, 2, 1, as the app's other
            // callers here do, with the logged-in session key.
            JSONArray list = new JSONObject(PostJsonTask.post(request[0], request[2], new AppPreferences(app).getSessionKey(), request[1]))
                    .getJSONArray("ksArat");
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                // Rows for other users and rows still at "Not marked" are skipped; the first other
                // row for the user wins.
                if (row.getString("UnfTsB").equals(userId) && !row.getString("LMxeAx").equals("Not marked")) {
                    // Only the text before the first space is returned, which is what the tests
                    // compare with "P" or "O".
                    return row.getString("LMxeAx").split(" ")[0];
                }
            }
            return null;
        } catch (Exception e) {
            // Any request or JSON failure becomes an `AssertionError`, so a broken summary fails
            // the test instead of reading as "no mark yet".
            throw new AssertionError(e);
        }
    }

    /** Bytes of the user's selfie as the server serves it, null before any. */
    static Integer photo(StubServer server, String userId) {
        // `openStream` throws an `IOException` for a missing photo, which is mapped to null so a
        // caller can keep polling.
        try (java.io.InputStream in = new java.net.URL(server.baseUrl() + "photos/" + userId + ".jpg").openStream()) {
            return in.readAllBytes().length;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Class 103 "Open Lab" of venue 1 as the venue screen gets it from the server. */
    static StudentListResponse.StudentRecord openLab(Context app) throws Exception {
        // Asks for venue 1's classes for today's date, time and weekday, the same request the
        // venue screen makes.
        String[] request = Arcade.venueClasses("1", DateFormats.todayDate(), DateFormats.currentTime(), "11", DateFormats.dayOfWeekName(), null);
        String reply = PostJsonTask.post(request[0], request[2], new AppPreferences(app).getSessionKey(), request[1]);
        for (StudentListResponse.StudentRecord c : new Gson().fromJson(reply, StudentListResponse.class).students) {
            if (c.studentId.equals("103")) return c;
        }
        // If class 103 is not in the reply, the test fails with the raw reply as its message.
        throw new AssertionError(reply);
    }

    /** Hands centred-face frames (false: a face too small) to the screen's own detector callback, as its camera analyzer does. */
    static void capture(Activity screen, String listenerGetter, boolean... faces) throws Exception {
        // `getDeclaredMethod` looks only at the screen's own class, and `setAccessible` allows a
        // private getter, so each screen type passes its own getter name.
        Method getter = screen.getClass().getDeclaredMethod(listenerGetter);
        getter.setAccessible(true);
        GraphicOverlay overlay = screen.findViewById(R.id.graphic_overlay);
        // A real processor with the app's detector options is wired to the screen's callback, so
        // detection results reach the screen as they do from the camera.
        FaceDetectorProcessor processor = new FaceDetectorProcessor(screen,
                FaceDetectionPrefs.buildDetectorOptions(screen), (FaceDetectionCallback) getter.invoke(screen));
        // Matches the overlay's source to the 240x640 synthetic frame, so face boxes map onto the
        // overlay at the frame's scale.
        overlay.setImageSourceInfo(240, 640, true);
        for (boolean centred : faces.length > 0 ? faces : new boolean[]{true, true}) {
            // A centred box spans x 48–192, 144 px or 60% of the 240 px width. A small box spans
            // 100–140, 40 px or about 17%. Both are centred on x = 120.
            processor.processImageProxy(frame(centred ? 48 : 100, centred ? 192 : 140), overlay);
            // Work the frame posted to the main looper runs before the next frame is sent.
            idle();
        }
    }

    /** A 240x640 upright JPEG frame: a grey face box from left to right on white. */
    public static ImageProxy frame(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(240, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint grey = new Paint();
        grey.setColor(Color.GRAY);
        // The box runs from y 32 to 608, nearly the full 640 px height.
        new Canvas(bitmap).drawRect(left, 32, right, 608, grey);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The whole JPEG goes into one plane, which is how a JPEG-format `ImageProxy` carries its
        // data.
        ByteBuffer buffer = ByteBuffer.wrap(jpeg.toByteArray());
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            public int getRowStride() { return 0; }
            public int getPixelStride() { return 0; }
            public ByteBuffer getBuffer() { return buffer; }
        };
        ImageInfo info = new ImageInfo() {
            public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
            public long getTimestamp() { return 0; }
            // Rotation 0 keeps the frame upright, so detection sees the box as drawn.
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
            // No backing media `Image` exists; the processor has to work from the JPEG plane
            // alone.
            public Image getImage() { return null; }
        };
    }
}
