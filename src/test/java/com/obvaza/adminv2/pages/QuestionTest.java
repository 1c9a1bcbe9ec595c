/*
 * Drives Question_Activity under Robolectric against the stub server from ServerTest. Each test
 * builds the screen from the hand-over intent, advances the looper clock, and checks what the
 * question dialog shows and what the server records. Setup installs the institute and logs the
 * admin in before any screen opens, and turns Bluetooth on for the ID-card scan. The beacon list
 * comes from a system property that teardown clears. The submit helper ties the dialog to the
 * server: after a submit, the server must serve the next question.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.PostJsonTask;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.ReportResponse;
import app.prefs.AppPreferences;

/** The question after a mark: the timed question, the ID-card beacon scan, the answer on the server. */
public class QuestionTest extends ServerTest {

    @Before
    public void setUpDevice() {
        // Order matters: the institute must exist before the login, and the login stores the
        // session key that the submit helper's question request sends.
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        // Enabled so the ID-card beacon scan in these tests runs with Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void clearBeacons() {
        // Tests set the fake beacon list through this system property; clearing it keeps one
        // test's beacons out of the next.
        System.clearProperty("kontakt.beacons");
    }

    @Test
    public void answerWithIdCardInRangeIsSubmitted() throws Exception {
        // Puts card R001 in range, the roll number in the hand-over intent, so the scan finds the
        // student's own card.
        System.setProperty("kontakt.beacons", "R001");
        Question_Activity screen = open();
        // Advances 29 of the 30 seconds, so the question is still open with a small count left on
        // the timer.
        idle(Duration.ofSeconds(29));
        // The seconds left are read off the timer text before the answer is picked, for the
        // elapsed check below.
        int left = Integer.parseInt(((TextView) screen.findViewById(R.id.tv_timer_count)).getText().toString());
        screen.findViewById(R.id.ll_bLayout).performClick();
        assertEquals("Your ID card R001 found", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.cardfound));
        submit(screen);
        // The answer carries the countdown's second it was picked in (of 30), not 0.
        assertEquals(String.valueOf(31 - left), server.answers().get(0).get("elapsed").getAsString());
    }

    @Test
    public void timedOutQuestionIsSubmittedAsNotAnswered() throws Exception {
        Question_Activity screen = open();
        // 31 seconds runs past the 30-second countdown, so the timeout dialog opens without any
        // tap.
        idle(Duration.ofSeconds(31));
        assertEquals("You did not answer the question", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.name));
        submit(screen);
    }

    @Test
    public void noServerShowsBackToRoster() {
        // Stopping the server first makes the question request fail, which is the case under test.
        server.stop();
        // Built directly rather than through open(), which would wait for question text that never
        // arrives.
        Question_Activity screen = Robolectric.buildActivity(Question_Activity.class, intent()).setup().get();
        // The back button becomes visible only once the failed request has been handled, so the
        // test waits for it.
        await(() -> screen.findViewById(R.id.back).getVisibility() == View.VISIBLE);
        assertEquals("No Question found for you", ((TextView) screen.findViewById(R.id.err)).getText().toString());
        screen.findViewById(R.id.back).performClick();
        assertEquals(VenueStudents_pro.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The capture screen's hand-over after Asha Rao (R001) was marked in class 103. */
    private Intent intent() {
        // q1 carries the marked student's report entry, with roll number R001 and id 5001 that
        // submit later asks the server about; q2 carries class id 103.
        return new Intent(app, Question_Activity.class)
                .putExtra("q1", new ReportResponse.ReportEntry("Asha Rao", "R001", "5001", "", "2", "2024-01-08 09:00:00", "1"))
                .putExtra("q2", "103");
    }

    private Question_Activity open() {
        // setup() runs create, start and resume, but the question loads asynchronously.
        Question_Activity screen = Robolectric.buildActivity(Question_Activity.class, intent()).setup().get();
        // Waits until the English question text arrives before the test acts on the screen.
        await(() -> "What is the capital of India?".contentEquals(((TextView) screen.findViewById(R.id.tv_Q_English)).getText()));
        return screen;
    }

    /** Submits the answer dialog; the server then holds the answer, so it asks the next question. */
    private void submit(Question_Activity screen) throws Exception {
        // Submitting must send the screen back to the roster, checked on the next line.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dbtn_submit).performClick();
        assertEquals(VenueStudents_pro.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The answer reaches the server asynchronously, so the check polls: it asks for a question
        // for the same student, roll number and class, and passes once the server serves question
        // 2.
        await(() -> {
            try {
                String[] ask = Arcade.question("5001", "R001", "103", "", null);
                return new JSONObject(PostJsonTask.post(ask[0], ask[2], new AppPreferences(app).getSessionKey(), ask[1]))
                        .getJSONArray("DrvThQ").getJSONObject(0).getInt("Question_Id") == 2;
            } catch (Exception e) {
                // Checked exceptions cannot leave the lambda, so they are rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
    }
}
