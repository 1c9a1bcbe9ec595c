/*
 * Rebuilds one class's stored student list from the server. It picks the class id and repeat
 * value, posts a roster request to api/web with the session key and database name as headers, and
 * on a usable answer hands the reports to DatabaseManager.addStudents and closes. On a failed
 * request or an unreadable answer it stays open, hides the spinner and shows an error.
 */
package com.obvaza.adminv2.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.DatabaseManager;
import app.model.ReportResponse;
import app.model.StudentListResponse.StudentRecord;
import app.prefs.AppPreferences;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.Arcade;

/** Downloads a class's whole roster again (extra "class", else the running class), then returns. */
public class RefreshList extends AppCompatActivity {

    ProgressBar progressBar;
    TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh_list);
        progressBar = findViewById(R.id.pb);
        errorText = findViewById(R.id.err);
        StudentRecord classRecord = (StudentRecord) getIntent().getSerializableExtra("class");
        SharedPreferences prefs = getSharedPreferences("runningclass", MODE_PRIVATE);
        // The _pro screens send no class; they run off the running class.
        final String classId = classRecord == null ? prefs.getString("classid", "") : classRecord.studentId;
        // With a class record, an email of "4" makes the repeat value "4", otherwise the record's
        // name is used. Without a record, both values come from the runningclass preferences and
        // are empty when unset.
        final String repeat = classRecord == null ? prefs.getString("repeat", "")
                : classRecord.email.equals("4") ? "4" : classRecord.name;
        AppPreferences session = new AppPreferences(this);
        app.prefs2.AppPreferences appSettings = new app.prefs2.AppPreferences(this);
        // Element 1 of the array Arcade.roster returns is the JSON body sent below; the third
        // argument is passed empty.
        String[] request = Arcade.roster(classId, session.getUserData().id, "", appSettings.getDbName());

        Ion.with(this).load(appSettings.getText() + "api/web")
                .setTimeout(60000)
                .setHeader("Content-Type", "application/json")
                .setHeader("API_KEY", session.getSessionKey())
                .setHeader("Database", appSettings.getDbName())
                .setStringBody(request[1])
                .asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String result) {
                        if (result != null) {
                            try {
                                ReportResponse response = new Gson().fromJson(result, ReportResponse.class);
                                // Only a total of 1 stores the roster. Any other total still
                                // finishes the screen, leaving the stored list untouched and
                                // showing no error.
                                if (response.total == 1) {
                                    new DatabaseManager(RefreshList.this).addStudents(classId, response.reports, repeat);
                                }
                                finish();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        errorText.setText("Something went wrong");
                    }
                });
    }
}
