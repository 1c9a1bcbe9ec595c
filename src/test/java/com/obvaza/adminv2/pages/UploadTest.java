/*
 * Covers attendance rows kept on the device until they are uploaded: the Upload_Attandance
 * screen's list and sync button, the dialogs and toasts it shows when the server is down or
 * refuses the session, and DailyService sending the same rows in the background. Setup logs the
 * admin in and marks two students through DayRosterTest, one present and one on medical leave, so
 * each test starts with two rows whose upload flag is "0". Results are checked both in the local
 * database and on the stub server through MarkAttendanceTest helpers.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.SelfieStorage;
import com.obvaza.adminv2.service.DailyService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseManager;

/** Pending attendance rows and selfies: the upload screen and the daily sync. */
public class UploadTest extends ServerTest {

    @Before
    public void setUpDevice() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        DayRosterTest.mark(app, "5001", "P", " ");
        DayRosterTest.mark(app, "5002", "O", "Medical Leave");
    }

    @Test
    public void pendingRowsAndSelfiesAreUploadedOneByOne() throws Exception {
        // A two-byte selfie named with class 103 and student 5002 is stored first so the sync has
        // a photo to send; the file must be gone after the upload.
        File selfie = new File(SelfieStorage.saveCompressedSelfie(app, new byte[]{1, 2}, "103_5002_x_y.jpg"));
        Upload_Attandance screen = Robolectric.buildActivity(Upload_Attandance.class).setup().get();
        // The adapter is set only once the rows have loaded, so await polls until it is non-null.
        await(() -> ((ListView) screen.findViewById(R.id.attLV)).getAdapter());
        assertEquals("Total Attendance:  2", ((TextView) screen.findViewById(R.id.text)).getText().toString());

        screen.findViewById(R.id.sync_btn).performClick();
        // The sync ends by starting an activity; the test keeps that intent to rebuild the screen
        // below.
        Intent restart = await(() -> shadowOf(screen).getNextStartedActivity());
        // "0" is the not-uploaded flag, so an empty result means every row was sent.
        assertTrue(new DatabaseManager(app).getAttendanceNotUploaded("0").isEmpty());
        assertEquals("Uploaded Attendance:  2", ((TextView) screen.findViewById(R.id.num)).getText().toString());
        assertEquals("P", MarkAttendanceTest.serverStatus(app, "103", "5001"));
        assertEquals("O", MarkAttendanceTest.serverStatus(app, "103", "5002"));
        // The selfie file is deleted asynchronously after its upload, so the check polls.
        await(() -> !selfie.exists());
        assertEquals(2, (int) MarkAttendanceTest.photo(server, "5002"));

        // Reopened with nothing pending, the screen shows the empty dialog, and its OK must lead
        // to the roster.
        Upload_Attandance again = Robolectric.buildActivity(Upload_Attandance.class, restart).setup().get();
        AlertDialog done = (AlertDialog) await(ShadowDialog::getLatestDialog);
        assertEquals("No attendances to upload !", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(VenueStudents_pro.class.getName(), await(() -> shadowOf(again).getNextStartedActivity()).getComponent().getClassName());
    }

    @Test
    public void uploadErrorLeavesRowsPending() {
        Upload_Attandance screen = Robolectric.buildActivity(Upload_Attandance.class).setup().get();
        await(() -> ((ListView) screen.findViewById(R.id.attLV)).getAdapter());
        // Stopping the server after the list has loaded makes only the upload fail.
        server.stop();
        screen.findViewById(R.id.sync_btn).performClick();
        assertEquals("No internet connect", await(ShadowToast::getTextOfLatestToast));
        // The progress dialog must not stay open after the failure.
        assertFalse(((Dialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(2, new DatabaseManager(app).getAttendanceNotUploaded("0").size());
    }

    @Test
    public void refusedUploadClosesItsDialogAndLeavesRowsPending() {
        // An unknown session key makes the server refuse the upload, a different path from a dead
        // server with its own toast.
        sessionKey("expired");
        Upload_Attandance screen = Robolectric.buildActivity(Upload_Attandance.class).setup().get();
        await(() -> ((ListView) screen.findViewById(R.id.attLV)).getAdapter());
        screen.findViewById(R.id.sync_btn).performClick();
        assertEquals("Something went wrong", await(ShadowToast::getTextOfLatestToast));
        assertFalse(((Dialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(2, new DatabaseManager(app).getAttendanceNotUploaded("0").size());
    }

    @Test
    public void dailySyncSendsPendingRowsUntilTheServerFails() throws Exception {
        // Creating the Open Lab roster starts DailyService; Robolectric does not run started
        // services by itself, so the intent is taken from the shadow app.
        Robolectric.buildActivity(VenueStudents.class,
                new Intent(app, VenueStudents.class).putExtra("z", MarkAttendanceTest.openLab(app))).create();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(DailyService.class.getName(), sync.getComponent().getClassName());
        // handleIntent runs the service's work synchronously, so the database can be checked right
        // after it.
        Robolectric.buildIntentService(DailyService.class, sync).create().handleIntent();
        assertTrue(new DatabaseManager(app).getAttendanceNotUploaded("0").isEmpty());
        assertEquals("O", MarkAttendanceTest.serverStatus(app, "103", "5002"));

        // A third row then meets a stopped server, and the service must leave exactly that one row
        // pending.
        DayRosterTest.mark(app, "5003", "P", " ");
        server.stop();
        Robolectric.buildIntentService(DailyService.class, sync).create().handleIntent();
        assertEquals(1, new DatabaseManager(app).getAttendanceNotUploaded("0").size());
    }
}
