/*
 * Runs one timed multiple-choice question for a session and checks over Bluetooth beacons whether
 * the person's ID card is nearby. onCreate reads the session entry and code from the intent and
 * checks Bluetooth and automatic date and time. loadQuestions then fetches the question, and its
 * callback fills the views through show, which starts the countdown, the beacon scan and the scan
 * timeout. An option click or the end of the countdown opens showAnswerDialog, whose submit button
 * calls submitAnswer and moves to one of two venue screens picked by the day/night flag. The
 * fields elapsedSeconds, cardFoundStatus, answered and answerSubmitted carry state between these
 * callbacks and end up in the submitted answer.
 */
package com.obvaza.adminv2.pages;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import app.model.ReportResponse;
import app.model.StudentProfile;
import app.prefs.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AlarmHelper;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the click listener for the four option layouts; onClick tells them apart
 * by view id.
 */
public class Question_Activity extends AppCompatActivity implements View.OnClickListener {

    //views
    LinearLayout optionALayout, optionBLayout, optionCLayout, optionDLayout;
    TextView questionNativeText, questionEnglishText, nameText;
    TextView timerText, timerCircleText;
    TextView answer1NativeText, answer2NativeText, answer3NativeText, answer4NativeText;
    TextView answer1EnglishText, answer2EnglishText, answer3EnglishText, answer4EnglishText;
    /**
     * Each option has a native text, an English text and a type text; show puts the option's type
     * number in the type text, and loadQuestions treats type 1 as the correct option.
     */
    TextView answer1TypeText, answer2TypeText, answer3TypeText, answer4TypeText;
    //Vars
    StudentProfile currentQuestion;
    Animation blinkAnimation;
    CountDownTimer countDownTimer;
    Context context;
    String logTag;
    /**
     * Seconds since the countdown began, as text; null until the first tick, rewritten on every
     * tick, and sent with the answer.
     */
    String elapsedSeconds;

    LinearLayout mainLayout;
    TextView errorText;
    ProgressBar progressBar;
    Button backButton;
    /**
     * Set on every path of the submitAnswer response; while it is false and answered is "N", the
     * end of the countdown opens the unanswered dialog.
     */
    boolean answerSubmitted = false;
    /**
     * Session code from the "q2" intent extra, sent to both requests.
     */
    String sessionCode;
    private FirebaseAnalytics analytics;
    /**
     * Roll number of the session entry; isCardDetected compares it with beacon unique ids.
     */
    private String cardId;
    /**
     * One entry per beacon discovery, duplicates included; no code in this class removes entries,
     * so ids from the whole scan count.
     */
    ArrayList<String> detectedBeaconIdsList = new ArrayList<>();
    private ProximityManager proximityManager;
    AppPreferences userStore;
    app.prefs2.AppPreferences apiConfig;
    /**
     * Session entry from the "q1" intent extra; its userId, rollNumber and name are used for the
     * requests and the title.
     */
    private ReportResponse.ReportEntry sessionInfo;
    AlertDialog.Builder dialogBuilder;
    AlertDialog answerDialog;
    private Button submitButton;
    /**
     * timeSettingsOk starts true and is not assigned anywhere else in this class;
     * attendanceStarted becomes true once loadQuestions has been called.
     */
    boolean timeSettingsOk = true, attendanceStarted = false;
    // true until the resume that follows onCreate, which has just run the same checks and prompts
    boolean firstResume = true;
    /**
     * cardFoundStatus stays "NA" until the first isCardDetected sets "YES" or "NO", and it is the
     * last field sent to Arcade.answer; the correct-answer texts come from the option whose type
     * is 1.
     */
    private String cardFoundStatus = "NA", correctAnswerEnglish, correctAnswerNative;
    private TextView cardFoundText;
    /**
     * Selection defaults; answered stays "N" until an option is clicked, and the selected values
     * are what the submit button sends when an answer was chosen.
     */
    private String selectedAnswerNative = " ", selectedAnswerEnglish = " ", selectedAnswerType = " ", selectedQuestionId = "test ", answered = "N";
    /**
     * Static, so shared by every instance of this activity; show must set it before
     * startBeaconScanning and scheduleScanTimeout read it.
     */
    private static long questionDelayMillis;
    // 1 once the user closed the dialog, so the next timer finish does not open it again
    int skipNextTimeout = 0;

    /**
     * Fills the question and option views and starts the timed parts. For a Time_Out of 30 the
     * delay is 30 * 1000 - 2000 = 28000 ms, so scanning stops 2 s before the countdown reaches
     * zero. The delay is set before the scan calls because they read it.
     */
    private void show(StudentProfile question) {

        Log.e(logTag, "show: " + question.getAge() + " " + question.getYearId() + " " + question.getSchoolId() + " " + question.getUserId() + " " + question.getRemarks() + " qNat" + question.getEmail() + "qEng " + question.getPhone() + "qType " + question.getYear() + " time " + question.getTotal());
        startCountdown(question.getTotal());
        // The question id sent with the answer comes from getClassId, which loadQuestions fills
        // from Question_Id.
        selectedQuestionId = String.valueOf(question.getClassId());
        questionDelayMillis = question.getTotal() * 1000 - 2000;
        startBeaconScanning();
        scheduleScanTimeout();
        questionNativeText.setText(question.getLastName());
        questionEnglishText.setText(question.getFirstName());
        answer1NativeText.setText(question.getEmail());
        answer1EnglishText.setText(question.getPhone());
        // Option A's type is read through getYear, filled from A_Type; B, C and D use getGrade,
        // getSection and getAttendance.
        answer1TypeText.setText(String.valueOf(question.getYear()));
        answer2NativeText.setText(question.getPhotoUrl());
        answer2EnglishText.setText(question.getAddress());
        answer2TypeText.setText(String.valueOf(question.getGrade()));
        answer3NativeText.setText(question.getFatherName());
        answer3EnglishText.setText(question.getMotherName());
        answer3TypeText.setText(String.valueOf(question.getSection()));
        answer4NativeText.setText(question.getDob());
        answer4EnglishText.setText(question.getGender());
        answer4TypeText.setText(String.valueOf(question.getAttendance()));


    }


    /**
     * Builds and shows the result dialog. qType alone picks the wording: "12" shows the unanswered
     * text, any value other than "1" shows the incorrect text, and "1" keeps the layout's own
     * texts. The submit handler captures elapsedSeconds from the argument, not from the field.
     */
    private void showAnswerDialog(final String qNative, final String qEnglish, final String qType, final String elapsedSeconds) {
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_answer, null);
        // Not cancelable, so the dialog closes through the submit button or the dismiss in the
        // submit response.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogView);
        TextView name = (TextView) dialogView.findViewById(R.id.name);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.icon);


        TextView date = (TextView) dialogView.findViewById(R.id.date);
        TextView success = (TextView) dialogView.findViewById(R.id.sucess);
        // Kept in a field so that isCardDetected can update the card line if the scan finishes
        // while this dialog is open.
        cardFoundText = (TextView) dialogView.findViewById(R.id.cardfound);


        // The correct answer is shown in every case, English text above native text.
        date.setText(correctAnswerEnglish + "\n" + correctAnswerNative);

        submitButton = dialogView.findViewById(R.id.dbtn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Analytics event with the user's id, email and status, logged before the dialog
                // closes.
                Bundle p = new Bundle();
                p.putString("college_id", userStore.getUserData().id);
                p.putString("user_id", userStore.getUserData().email);
                p.putString("user_type", userStore.getUserData().status);
                analytics.logEvent(logTag + "_Info", p);

                answerDialog.dismiss();
                // Tells the next onFinish not to open the unanswered dialog again after this one
                // was closed.
                skipNextTimeout = 1;
                // No option was chosen and no submit response has arrived yet, so a blank answer
                // is sent with type "0" and status "Not Answered".
                if (!answerSubmitted && answered.equalsIgnoreCase("N")) {
                    submitAnswer(" ", "", "0", elapsedSeconds, apiConfig.getDbName(), "Not Answered");

                    // Flag "5" or "6" selects the night venue screen, any other value the day one.
                    // The screen starts right away; submitAnswer's request completes in the
                    // background.
                    if (apiConfig.getDayNightFlag().equalsIgnoreCase("5") || apiConfig.getDayNightFlag().equalsIgnoreCase("6")) {
                        startActivity(new Intent(context, VenueStudentsNight_pro.class));
                    } else {
                        startActivity(new Intent(context, VenueStudents_pro.class));
                    }
                } else {
                    // Sends the option stored by onClick, with a blank status.
                    submitAnswer(selectedAnswerNative, selectedAnswerEnglish, selectedAnswerType, elapsedSeconds, apiConfig.getDbName(), " ");

                    if (apiConfig.getDayNightFlag().equalsIgnoreCase("5") || apiConfig.getDayNightFlag().equalsIgnoreCase("6")) {
                        startActivity(new Intent(context, VenueStudentsNight_pro.class));
                    } else {
                        startActivity(new Intent(context, VenueStudents_pro.class));
                    }
                }
            }
        });

        // "12" marks a question whose time ran out without an answer
        if (qType.equalsIgnoreCase("12")) {
            name.setText("You did not answer the question");
            // On API levels above 23 the drawable is loaded with the application theme; older
            // levels use the single-argument getDrawable.
            icon.setImageDrawable(Build.VERSION.SDK_INT > 23 ? getResources().getDrawable(R.drawable.incorrect, getApplicationContext().getTheme()) : getResources().getDrawable(R.drawable.incorrect));
            name.setTextColor(getResources().getColor(R.color.incorrect));
            date.setText(correctAnswerEnglish + "\n" + correctAnswerNative);
            success.setText("Correct ans of the question is ");
            submitButton.setBackgroundColor(getBaseContext().getResources().getColor(R.color.colorPrimary));
            submitButton.setEnabled(true);

        } else if (!qType.equalsIgnoreCase("1")) {
            name.setText("Your answer was Incorrect");
            icon.setImageDrawable(Build.VERSION.SDK_INT > 17 ? getResources().getDrawable(R.drawable.incorrect) : getResources().getDrawable(R.drawable.incorrect));
            name.setTextColor(getResources().getColor(R.color.incorrect));
            date.setText(correctAnswerEnglish + "\n" + correctAnswerNative);
            success.setText("Correct answer of the question is ");
        }

        // Card status at the time the dialog opens; "NA" matches neither branch, so the card line
        // keeps the layout's text until isCardDetected runs.
        if (cardFoundStatus.equalsIgnoreCase("YES") && cardFoundText != null) {
            cardFoundText.setTextColor(getResources().getColor(R.color.success));
            cardFoundText.setText("Your ID card " + cardId + " found");
        } else if (cardFoundStatus.equalsIgnoreCase("NO") && cardFoundText != null) {
            cardFoundStatus = "NO";
            cardFoundText.setTextColor(getResources().getColor(R.color.incorrect));
        }

        // The dialog is kept in a field so that the submit response can dismiss it.
        answerDialog = dialogBuilder.create();
        answerDialog.show();

    }

    /**
     * Fetches the question for this session and shows it. The request body is the second element
     * returned by Arcade.question, and the request times out after 30 s.
     */
    private void loadQuestions(String token, String db, String batch, String cat, String atCode) {

        userStore.getUserData();
        Log.e(logTag, "fetch:Details " + token + " " + db + " " + batch + " " + cat + " " + atCode);

        // Arcade.question receives the five arguments in this order; the whole result array is
        // logged, and its element 1 is the request body.
        String[] logDet = Arcade.question(token, db, batch, cat, atCode);
        AppLog.log(logTag, "fetch: " + Arrays.toString(logDet) + " " +
                apiConfig.getText());

        // The same builder object is used through its Builders.Any.B and Builders.Any.F types, as
        // Ion's request builder implements both; load's return value is not kept.
        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        // Base URL from preferences plus "api/web"; submitAnswer posts to the same endpoint.
        requestBuilder.load(apiConfig.getText() + "api/web");

        ((Builders.Any.B) requestBuilder).setTimeout(30 * 1000);
        ((Builders.Any.B) requestBuilder).setHeader("Content-Type", "application/json");
        ((Builders.Any.B) requestBuilder).setHeader("API_KEY", userStore.getSessionKey());
        ((Builders.Any.B) requestBuilder).setHeader("Database", apiConfig.getDbName());
        ((Builders.Any.B) requestBuilder).setStringBody(logDet[1].toString());

        Builders.Any.F executableRequest = (Builders.Any.F) requestBuilder;
        executableRequest.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                AppLog.log(logTag, "onSuccess: " + result);
                // 0 and 8 are View.VISIBLE and View.GONE; the progress bar shows until a result is
                // checked.
                progressBar.setVisibility(0);
                mainLayout.setVisibility(8);
                errorText.setVisibility(8);

                // Ion gives a null result when the request fails or times out; e is not read, and
                // the else branch shows the error and the back button.
                if (result != null) {
                    progressBar.setVisibility(8);
                    errorText.setVisibility(8);
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // An integer under "KsaxZm" equal to 1 selects the question path; if the
                        // key is missing, getInt throws JSONException and the catch below runs.
                        int val = jsonObject.getInt("KsaxZm");
                        if (val == 1) {
                            mainLayout.setVisibility(0);
                            // Each array element is written into the same currentQuestion and
                            // passed to show; an empty array leaves the main layout visible
                            // without show being called.
                            JSONArray jArray = jsonObject.getJSONArray("DrvThQ");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jsonObj = jArray.getJSONObject(i);
                                currentQuestion.setUserId(jsonObj.getInt("SNo"));
                                currentQuestion.setClassId(jsonObj.getInt("Question_Id"));
                                currentQuestion.setSchoolId(jsonObj.getInt("Institute_id"));
                                currentQuestion.setAge(jsonObj.getInt("Department_Id"));
                                currentQuestion.resetYear(jsonObj.getInt("Class_Id"));
                                currentQuestion.setLastName(jsonObj.getString("Q_Native"));
                                currentQuestion.setFirstName(jsonObj.getString("Q_English"));
                                currentQuestion.setEmail(jsonObj.getString("A_Native"));
                                currentQuestion.setPhone(jsonObj.getString("A_English"));
                                currentQuestion.setYear(jsonObj.getInt("A_Type"));
                                currentQuestion.setPhotoUrl(jsonObj.getString("B_Native"));
                                currentQuestion.setAddress(jsonObj.getString("B_English"));
                                currentQuestion.setGrade(jsonObj.getInt("B_Type"));
                                currentQuestion.setFatherName(jsonObj.getString("C_Native"));
                                currentQuestion.setMotherName(jsonObj.getString("C_English"));
                                currentQuestion.setSection(jsonObj.getInt("C_Type"));
                                currentQuestion.setDob(jsonObj.getString("D_Native"));
                                currentQuestion.setGender(jsonObj.getString("D_English"));
                                currentQuestion.setAttendance(jsonObj.getInt("D_Type"));
                                currentQuestion.setTotal(jsonObj.getInt("Time_Out"));
                                currentQuestion.setRemarks(jsonObj.getString("Q_Genres_Name"));

                                // Each check overwrites the previous one, so the last option with
                                // type 1 wins: if both B_Type and D_Type are 1, D's texts are
                                // kept.
                                if (jsonObj.getInt("A_Type") == 1) {
                                    correctAnswerNative = String.valueOf(jsonObj.getString("A_Native"));
                                    correctAnswerEnglish = String.valueOf(jsonObj.getString("A_English"));
                                }
                                if (jsonObj.getInt("B_Type") == 1) {
                                    correctAnswerNative = String.valueOf(jsonObj.getString("B_Native"));
                                    correctAnswerEnglish = String.valueOf(jsonObj.getString("B_English"));
                                }
                                if (jsonObj.getInt("C_Type") == 1) {
                                    correctAnswerNative = String.valueOf(jsonObj.getString("C_Native"));
                                    correctAnswerEnglish = String.valueOf(jsonObj.getString("C_English"));
                                }
                                if (jsonObj.getInt("D_Type") == 1) {
                                    correctAnswerNative = String.valueOf(jsonObj.getString("D_Native"));
                                    correctAnswerEnglish = String.valueOf(jsonObj.getString("D_English"));
                                }
                                show(currentQuestion);
                            }

                        } else {
                            // Any other status value shows the message and then starts the venue
                            // screen at once.
                            progressBar.setVisibility(8);
                            mainLayout.setVisibility(8);
                            errorText.setVisibility(0);
                            timerText.setVisibility(8);
                            timerCircleText.setVisibility(8);
                            errorText.setText("No Question found for you");
                            if (apiConfig.getDayNightFlag().equalsIgnoreCase("5") || apiConfig.getDayNightFlag().equalsIgnoreCase("6")) {
                                startActivity(new Intent(context, VenueStudentsNight_pro.class));
                            } else {
                                startActivity(new Intent(context, VenueStudents_pro.class));
                            }
                        }
                    } catch (JSONException e1) {
                        // Malformed JSON or a missing key shows the message and the back button
                        // instead of moving on.
                        e1.printStackTrace();
                        mainLayout.setVisibility(8);
                        errorText.setVisibility(0);
                        errorText.setText("No Question found for you");
                        backButton.setVisibility(0);
                    }
                } else {
                    progressBar.setVisibility(8);
                    mainLayout.setVisibility(8);
                    errorText.setVisibility(0);
                    timerText.setVisibility(8);
                    timerCircleText.setVisibility(8);
                    errorText.setText("No Question found for you");
                    backButton.setVisibility(0);

                }
            }
        });
    }

    /**
     * Sends the answer. The arguments are passed in this fixed order to Arcade.answer,
     * together with session, question and card fields, and its second result element is used as
     * the body. The timeout is 60 s, twice the fetch timeout.
     */
    private void submitAnswer(String answerNative, String answerEnglish, String type, String elapsed, String db, String answerStatus) {
        progressBar.setVisibility(0);
        mainLayout.setVisibility(8);
        errorText.setVisibility(8);

        userStore.getUserData();

        // Local date and time joined by one space, sent as the answer time.
        String attendDateTime = DeviceUtils.currentDateLocal() + " " + DeviceUtils.currentTimeLocal();


        // Arcade.answer reads the 16 values by position: serial number (SNo), category, institute
        // id, session code, session user id and roll number, then the answer texts, type, elapsed
        // seconds, genre name, status, local time, database, question id and card status.
        String[] logDet = Arcade.answer(new String[]{currentQuestion.getUserId() + "", apiConfig.getCategory(), currentQuestion.getSchoolId() + "", sessionCode, sessionInfo.userId, sessionInfo.rollNumber, answerNative, answerEnglish, type, elapsed,
                currentQuestion.getRemarks(), answerStatus, attendDateTime, db, selectedQuestionId, cardFoundStatus});

        Bundle p = new Bundle();
        // The full request body is logged to analytics under "Ans".
        p.putString("Ans", logDet[1].toString() + "");
        p.putString("user_id", userStore.getUserData().email);
        p.putString("user_type", userStore.getUserData().status);
        analytics.logEvent(logTag + "_Info", p);

        AppLog.log(logTag, "fetch: " + Arrays.toString(logDet));

        // The request is built the same way as in loadQuestions, with a 60 s timeout.
        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(apiConfig.getText() + "api/web");

        ((Builders.Any.B) requestBuilder).setTimeout(60 * 1000);
        ((Builders.Any.B) requestBuilder).setHeader("Content-Type", "application/json");
        ((Builders.Any.B) requestBuilder).setHeader("API_KEY", userStore.getSessionKey());
        ((Builders.Any.B) requestBuilder).setHeader("Database", apiConfig.getDbName());
        ((Builders.Any.B) requestBuilder).setStringBody(logDet[1].toString());

        Builders.Any.F executableRequest = (Builders.Any.F) requestBuilder;
        executableRequest.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                AppLog.log(logTag, "onSuccess: submit answer " + result);
                AppLog.log(logTag, "onSuccess: " + e);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        int val1 = jsonObject.getInt("KsaxZm");
                        // Success returns without changing the views; submitAnswer is called only
                        // from the submit button, which has already started the venue screen.
                        if (val1 == 1) {
                            answerSubmitted = true;
                            return;
                        } else {
                            // A status other than 1 shows the error, closes the dialog if it is
                            // still open and starts the venue screen again.
                            progressBar.setVisibility(8);
                            mainLayout.setVisibility(8);
                            errorText.setVisibility(0);
                            errorText.setText("Answer not submitted");
                            answerSubmitted = true;
                            if (answerDialog != null && answerDialog.isShowing()) {
                                answerDialog.dismiss();
                            }
                            if (apiConfig.getDayNightFlag().equalsIgnoreCase("5") || apiConfig.getDayNightFlag().equalsIgnoreCase("6")) {
                                startActivity(new Intent(context, VenueStudentsNight_pro.class));
                            } else {
                                startActivity(new Intent(context, VenueStudents_pro.class));
                            }
                            return;
                        }
                    } catch (Exception e1) {
                        // A parse failure falls through to the generic error below.
                        e1.printStackTrace();
                    }
                }
                // Reached on a null result or a parse failure; every path of this callback sets
                // answerSubmitted.
                answerSubmitted = true;
                progressBar.setVisibility(8);
                mainLayout.setVisibility(8);
                errorText.setVisibility(0);
                errorText.setText("Something went wrong");

            }
        });


    }

    /**
     * Returns true only when Bluetooth is on and both the automatic time and automatic time zone
     * settings are 1. Otherwise it shows a prompt and returns false, and onResume retries when the
     * user comes back.
     */
    private boolean checkDeviceSettings() {
        if (((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            //bluetooth is enabled
            int autoTime = 0;
            int autoTimeZone;
            try {
                autoTime = android.provider.Settings.Global.getInt(getContentResolver(), android.provider.Settings.Global.AUTO_TIME);
                autoTimeZone = android.provider.Settings.Global.getInt(getContentResolver(), android.provider.Settings.Global.AUTO_TIME_ZONE);
            } catch (android.provider.Settings.SettingNotFoundException e1) {
                e1.printStackTrace();
                // A missing setting counts as off, so it always leads to the date settings prompt.
                autoTimeZone = 0;
            }

            // Both settings must be 1; for example AUTO_TIME 1 and AUTO_TIME_ZONE 0 opens the date
            // settings prompt.
            if (autoTime != 1 || autoTimeZone != 1) {
                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                AlarmHelper.showEnableDialog(context, "Please turn on date,time and timezone to automatic", intent);
                return false;
            } else {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return timeSettingsOk;
                }

                return timeSettingsOk;
            }

        } else {
            // Returns false at once, without waiting for the dialog; Ok starts the system
            // Bluetooth enable request with request code 19.
            new AlertDialog.Builder(context).setTitle("Please enable").setCancelable(false).setMessage("Please enable your bluetooth").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(i, 19);
                }
            }).show();

            return false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Kontakt SDK is initialized before initProximityManager creates the proximity
        // manager.
        KontaktSDK.initialize(this);
        setContentView(R.layout.activity_question_);
        getSupportActionBar().hide();

        logTag = Question_Activity.class.getSimpleName();
        context = this;

        // The activity must be started with both the "q1" entry and the "q2" code extras; cardId
        // is taken from the entry right away.
        sessionInfo = (ReportResponse.ReportEntry) getIntent().getExtras().get("q1");
        sessionCode = getIntent().getExtras().getString("q2");
        cardId = sessionInfo.rollNumber;

        apiConfig = new app.prefs2.AppPreferences(context);
        userStore = new AppPreferences(context);
        currentQuestion = new StudentProfile();

        progressBar = (ProgressBar) findViewById(R.id.pb_Question);
        backButton = (Button) findViewById(R.id.back);
        errorText = (TextView) findViewById(R.id.err);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        questionNativeText = (TextView) findViewById(R.id.tv_Q_Native);
        questionEnglishText = (TextView) findViewById(R.id.tv_Q_English);
        nameText = (TextView) findViewById(R.id.tv_name);
        nameText.setText("Question for " + sessionInfo.name);

        optionALayout = (LinearLayout) findViewById(R.id.ll_aLayout);
        optionALayout.setOnClickListener(this);
        optionBLayout = (LinearLayout) findViewById(R.id.ll_bLayout);
        optionBLayout.setOnClickListener(this);
        optionCLayout = (LinearLayout) findViewById(R.id.ll_cLayout);
        optionCLayout.setOnClickListener(this);
        optionDLayout = (LinearLayout) findViewById(R.id.ll_dLayout);
        // All four option layouts send their clicks to this activity's onClick.
        optionDLayout.setOnClickListener(this);

        timerText = (TextView) findViewById(R.id.tv_timer_count);
        timerCircleText = (TextView) findViewById(R.id.tv_timer_count_circle);
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
        // The timer views stay hidden until the first countdown tick shows them.
        timerText.setVisibility(View.GONE);
        timerCircleText.setVisibility(View.GONE);

        answer1NativeText = findViewById(R.id.tv_ans1_native);
        answer1EnglishText = findViewById(R.id.tv_ans1_eng);
        answer2NativeText = findViewById(R.id.tv_ans2_native);
        answer2EnglishText = findViewById(R.id.tv_ans2_english);
        answer3NativeText = findViewById(R.id.tv_ans3_native);
        answer3EnglishText = findViewById(R.id.tv_ans3_eng);
        answer4NativeText = findViewById(R.id.tv_ans4_native);
        answer4EnglishText = findViewById(R.id.tv_ans4_eng);
        answer1TypeText = findViewById(R.id.tv_ans1_type);
        answer2TypeText = findViewById(R.id.tv_ans2_type);
        answer3TypeText = findViewById(R.id.tv_ans3_type);
        answer4TypeText = findViewById(R.id.tv_ans4_type);

        analytics = FirebaseAnalytics.getInstance(context);
        // Without a connection, no load is made and attendanceStarted stays false, so a later
        // resume tries again.
        if (NetworkChecker.hasInternetConnection(context)) {
            progressBar.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            if (checkDeviceSettings()) {
                attendanceStarted = true;
                // Passed to loadQuestions in this order: session user id, roll number, session
                // code, category, database name.
                loadQuestions(sessionInfo.userId, sessionInfo.rollNumber, sessionCode, apiConfig.getCategory(),
                        apiConfig.getDbName());
            } else {
                attendanceStarted = false;
            }
        } else {
            progressBar.setVisibility(View.GONE);
            mainLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            errorText.setText(
                    "Your attendance has been marked but not uploaded.\nWe are not able to connect to the internet, please make sure you have a working internet connection.");
        }
        // show is reached only from the fetch callback, and it uses the proximity manager created
        // here.
        initProximityManager();
    }

    /**
     * Adds each discovered Eddystone's unique id to the shared list; updates and losses are
     * ignored.
     */
    private EddystoneListener createEddystoneListener() {
        return new EddystoneListener() {
            @Override
            public void onEddystoneDiscovered(IEddystoneDevice eddystone,
                                              IEddystoneNamespace namespace) {
                Log.e(logTag, "onEddystoneDiscovered: " + eddystone.getUniqueId());
                if (eddystone.getUniqueId() != null) {
                    detectedBeaconIdsList.add(DateTimeUtils.nullToEmpty(eddystone.getUniqueId()));
                    Log.i(logTag, "onIBeaconDiscovered: shuffled device " + detectedBeaconIdsList.toString());
                }
            }

            @Override
            public void onEddystonesUpdated(List<IEddystoneDevice> eddystones,
                                            IEddystoneNamespace namespace) {
            }

            @Override
            public void onEddystoneLost(IEddystoneDevice eddystone, IEddystoneNamespace namespace) {
            }
        };
    }

    /**
     * Same as the Eddystone listener, for iBeacons; both feed detectedBeaconIdsList.
     */
    private IBeaconListener createIBeaconListener() {
        return new IBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                if (ibeacon.getUniqueId() != null) {
                    detectedBeaconIdsList.add(DateTimeUtils.nullToEmpty(ibeacon.getUniqueId()));
                    Log.i(logTag, "onIBeaconDiscovered: shuffled device " + detectedBeaconIdsList.toString());
                }
            }

            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> ibeacons, IBeaconRegion region) {
            }

            @Override
            public void onIBeaconLost(IBeaconDevice ibeacon, IBeaconRegion region) {
            }
        };
    }

    private void initProximityManager() {
        proximityManager = ProximityManagerFactory.create(this);
        proximityManager.setIBeaconListener(createIBeaconListener());
        proximityManager.setEddystoneListener(createEddystoneListener());
    }

    /**
     * Connecting is asynchronous, so scanning starts in onServiceReady. The timeout is posted
     * right away, so its delay counts from this call and not from the connection.
     */
    private void startBeaconScanning() {
        proximityManager.connect(new OnServiceReadyListener() {

            @Override
            public void onServiceReady() {
                if (proximityManager.isConnected()) {
                    proximityManager.startScanning();
                } else {
                    // not connected yet: connect once more and then scan
                    proximityManager.connect(new OnServiceReadyListener() {
                        @Override
                        public void onServiceReady() {
                            if (proximityManager.isConnected()) {
                                proximityManager.startScanning();
                            }
                        }
                    });
                }
            }

        });
        scheduleScanTimeout();
    }

    // stops the scan shortly before the question times out and checks whether the card was seen
    private void scheduleScanTimeout() {
        // The Handler is created on the calling thread, here the main thread, so run executes
        // there and can update the dialog views.
        Handler closeHandler = new Handler();
        closeHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Scanning stops before the check, so the list no longer grows while
                // isCardDetected reads it.
                if (proximityManager != null) {
                    if (proximityManager.isScanning()) {
                        proximityManager.stopScanning();
                    }
                    if (proximityManager.isConnected()) {
                        proximityManager.disconnect();
                    }
                }
                // The boolean result is not used here; what matters is the cardFoundStatus it
                // sets, which submitAnswer sends.
                isCardDetected();
            }
        }, questionDelayMillis);
    }

    /**
     * seconds is the time limit in whole seconds, and the timer ticks once per second.
     */
    void startCountdown(final int seconds) {
        // Total length is seconds * 1000 ms with one tick per 1000 ms.
        countDownTimer = new CountDownTimer((seconds) * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setVisibility(View.VISIBLE);
                timerCircleText.setVisibility(View.VISIBLE);
                timerText.setText(String.valueOf(millisUntilFinished / 1000));
                // Integer division gives whole seconds; at exactly 10 left, the timer turns red
                // and starts blinking.
                if ((millisUntilFinished / 1000) == 10) {
                    timerText.setTextColor(getResources().getColor(R.color.red));
                    timerCircleText.setBackground(getResources().getDrawable(R.drawable.circular_layout_red));
                    timerText.startAnimation(blinkAnimation);
                }
                if ((millisUntilFinished / 1000) == 0) {
                    timerText.clearAnimation();
                }
                // seconds + 1 minus the whole seconds left; with a 30 s limit and 25000 ms left it
                // is 31 - 25 = 6.
                elapsedSeconds = String.valueOf((seconds + 1) - (millisUntilFinished / 1000));
                Log.e(logTag, "onTick:times " + elapsedSeconds);

            }

            @Override
            public void onFinish() {
                // The submit button is enabled at the end of the countdown if the dialog has
                // already been built.
                if (submitButton != null) {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    submitButton.setEnabled(true);
                }
                // The flag set by the submit button is used up by one finish and then cleared.
                if (skipNextTimeout == 1) {
                    skipNextTimeout = 0;
                } else if (!answerSubmitted && answered.equalsIgnoreCase("N")) {

                    // Opens the dialog as unanswered, with type "12".
                    showAnswerDialog(selectedAnswerNative, selectedAnswerEnglish, "12", elapsedSeconds);
                }

            }
        }.start();
    }

    /**
     * Takes a View so it can act as a click handler; logs the analytics event and opens the venue
     * screen chosen by the day/night flag.
     */
    public void goBack(View view) {
        Bundle p = new Bundle();
        p.putString("college_id", userStore.getUserData().id);
        p.putString("user_id", userStore.getUserData().email);
        p.putString("user_type", userStore.getUserData().status);
        analytics.logEvent(logTag + "_Info", p);

        if (apiConfig.getDayNightFlag().equalsIgnoreCase("5") || apiConfig.getDayNightFlag().equalsIgnoreCase("6")) {
            startActivity(new Intent(getApplicationContext(), VenueStudentsNight_pro.class));
        } else {
            startActivity(new Intent(getApplicationContext(), VenueStudents_pro.class));
        }

    }

    /**
     * Returns whether cardId is among the detected ids, using exact string equality through
     * contains. An empty list gives "NO". On a match the manager is disconnected, and the dialog's
     * card line is updated if it exists.
     */
    public boolean isCardDetected() {
        boolean cardFound = false;
        Log.e(logTag, "isBeaconValidate: 2 " + detectedBeaconIdsList.toString());
        Log.e(logTag, "isBeaconValidate:  " + cardId);
        for (int i = 0; i < detectedBeaconIdsList.size(); i++) {

            if (detectedBeaconIdsList.contains(cardId)) {
                proximityManager.disconnect();

                cardFound = true;
                break;
            }
        }
        if (cardFound) {
            cardFoundStatus = "YES";
            if (cardFoundText != null) {
                cardFoundText.setTextColor(getResources().getColor(R.color.success));
                cardFoundText.setText("Your ID card " + cardId + " found");
            }
        } else {
            cardFoundStatus = "NO";
            if (cardFoundText != null) {
                cardFoundText.setTextColor(getResources().getColor(R.color.incorrect));
            }

        }

        return cardFound;
    }

    /**
     * The countdown is cancelled so that its onFinish does not open a dialog after the activity
     * has gone back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Logs the analytics event for every click, then handles the four option layouts by id.
     */
    @Override
    public void onClick(View view) {

        Bundle p = new Bundle();
        p.putString("college_id", userStore.getUserData().id);
        p.putString("user_id", userStore.getUserData().email);
        p.putString("user_type", userStore.getUserData().status);
        analytics.logEvent(logTag + "_Info", p);

        // A click keeps the countdown's elapsed time; "0" is sent only if no tick has run yet.
        if (elapsedSeconds == null) elapsedSeconds = "0";
        switch (view.getId()) {
            // Highlights option A and stores its texts and type as the selection; answered "Y"
            // stops the end of the countdown from opening the unanswered dialog.
            case R.id.ll_aLayout:
                optionALayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                answer1NativeText.setTextColor(getResources().getColor(R.color.white));
                answer1EnglishText.setTextColor(getResources().getColor(R.color.white));

                selectedAnswerNative = currentQuestion.getEmail();
                selectedAnswerEnglish = currentQuestion.getPhone();
                selectedAnswerType = String.valueOf(currentQuestion.getYear());
                selectedQuestionId = String.valueOf(currentQuestion.getClassId());
                answered = "Y";
                showAnswerDialog(currentQuestion.getEmail(), currentQuestion.getPhone(), String.valueOf(currentQuestion.getYear()),
                        elapsedSeconds);
                break;
            // Option B, stored from its B_ fields in the same way.
            case R.id.ll_bLayout:
                optionBLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                answer2NativeText.setTextColor(getResources().getColor(R.color.white));
                answer2EnglishText.setTextColor(getResources().getColor(R.color.white));

                selectedAnswerNative = currentQuestion.getPhotoUrl();
                selectedAnswerEnglish = currentQuestion.getAddress();
                selectedAnswerType = String.valueOf(currentQuestion.getGrade());
                selectedQuestionId = String.valueOf(currentQuestion.getClassId());
                answered = "Y";
                showAnswerDialog(currentQuestion.getPhotoUrl(), currentQuestion.getAddress(), String.valueOf(currentQuestion.getGrade()),
                        elapsedSeconds);
                break;
            // Option C, stored from its C_ fields in the same way.
            case R.id.ll_cLayout:
                optionCLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                answer3NativeText.setTextColor(getResources().getColor(R.color.white));
                answer3EnglishText.setTextColor(getResources().getColor(R.color.white));

                selectedAnswerNative = currentQuestion.getFatherName();
                selectedAnswerEnglish = currentQuestion.getMotherName();
                selectedAnswerType = String.valueOf(currentQuestion.getSection());
                selectedQuestionId = String.valueOf(currentQuestion.getClassId());
                answered = "Y";
                showAnswerDialog(currentQuestion.getFatherName(), currentQuestion.getMotherName(), String.valueOf(currentQuestion.getSection()),
                        elapsedSeconds);
                break;
            // Option D, stored from its D_ fields in the same way.
            case R.id.ll_dLayout:
                optionDLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                answer4NativeText.setTextColor(getResources().getColor(R.color.white));
                answer4EnglishText.setTextColor(getResources().getColor(R.color.white));


                selectedAnswerNative = currentQuestion.getDob();
                selectedAnswerEnglish = currentQuestion.getGender();
                selectedAnswerType = String.valueOf(currentQuestion.getAttendance());
                selectedQuestionId = String.valueOf(currentQuestion.getClassId());
                answered = "Y";
                showAnswerDialog(currentQuestion.getDob(), currentQuestion.getGender(), String.valueOf(currentQuestion.getAttendance()),
                        elapsedSeconds);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This retries the load only while it has not started, for example after returning from
        // the Bluetooth or date settings. The first resume skips it, so a prompt is not shown twice.
        if (!attendanceStarted && !firstResume) {
            if (NetworkChecker.hasInternetConnection(context)) {
                progressBar.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                if (checkDeviceSettings()) {
                    attendanceStarted = true;
                    loadQuestions(sessionInfo.userId, sessionInfo.rollNumber, sessionCode, apiConfig.getCategory(),
                            apiConfig.getDbName());
                } else {
                    attendanceStarted = false;
                }
            } else {
                progressBar.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                errorText.setText(
                        "Your attendance has been marked but not uploaded.\nWe are not able to connect to the internet,\n Please make sure you have a working internet connection.");
            }
        }
        // Cleared on every resume, so only the resume right after onCreate is skipped.
        firstResume = false;
    }

    @Override
    protected void onPause() {
        // Scanning stops whenever the activity is paused; onResume does not restart it, since only
        // show starts a scan.
        super.onPause();
        if (proximityManager != null && proximityManager.isConnected()) {
            proximityManager.disconnect();
            proximityManager.stopScanning();
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown is cancelled so that onFinish cannot build a dialog for a destroyed
        // activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (proximityManager != null) {
            proximityManager.disconnect();
        }
        if (proximityManager != null && proximityManager.isConnected()) {
            proximityManager.disconnect();
            proximityManager.stopScanning();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Disconnects and stops scanning when the activity leaves the screen, then does both again
        // if the manager still reports a connection.
        if (proximityManager != null) {
            proximityManager.disconnect();
        }
        if (proximityManager != null) {
            proximityManager.stopScanning();
        }
        if (proximityManager != null && proximityManager.isConnected()) {
            proximityManager.disconnect();
            proximityManager.stopScanning();
        }
        super.onStop();
    }
}
