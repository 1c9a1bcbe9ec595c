/*
 * Feedback screen: it shows the signed-in user's name, mobile number and the app version, and
 * sends a typed message to the server. lo checks that the message is not empty and that the device
 * is online. sendFeedback then builds the body with Arcade.feedback and sends it with Ion to the
 * stored base URL plus api/web, with database and session-key headers. A reply flag of "1" opens
 * Splash and closes this screen; other replies show a retry message. The request uses the progress
 * dialog created in onCreate, and onDestroy dismisses that dialog.
 */
package com.obvaza.adminv2.pages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.builder.RequestBuilder;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.DeviceUtils;

/**
 * Extends MenuActivity for the shared menu and for context, which MenuActivity.onCreate sets;
 * super.onCreate must run before context is used.
 */
public class Help extends MenuActivity {

    private AppPreferences session;
    TextView profileNameText, versionText;
    private EditText messageField;
    private ProgressDialog progressDialog2;

    /**
     * Whitespace-only messages are trimmed to empty and rejected with a message, so no request is
     * made.
     */
    public void lo(View view) {
        String message = messageField.getText().toString().trim();
        if (message.length() > 0) {
            if (DeviceUtils.isConnected(context)) {
                sendFeedback(message);
            } else {
                AppLog.showMessage(context, "No Internet Connection");
            }
        } else {
            AppLog.showMessage(context, "Fields Empty");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        profileNameText = findViewById(R.id.tv_profName);
        versionText = findViewById(R.id.tv_version);


        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // initializing variables
        messageField = findViewById(R.id.report_message);
        session = new AppPreferences(context);
        session.getUserData();
        progressDialog2 = DeviceUtils.createProgressDialog(context, "Sending...");

        profileNameText.setText(session.getUserData().name + " " + session.getUserData().mobile);
        versionText.setText(DateTimeUtils.getAppVersionName(context));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
    }

    private void sendFeedback(final String message) {

        UserRecord user = session.getUserData();
        // Only params[1] is used, as the request body and in the log; the rest of the returned
        // array is not read here.
        String[] params = Arcade.feedback(message, user.name + " " + user.mobile, user.address, DeviceUtils.currentDateLocal(), DateTimeUtils.currentTime());
        AppLog.log("Login", "lo: " + params[1].toString());
        progressDialog2.show();


        // Base URL and database name come from the app.prefs2 store, while the API key comes from
        // the session store.
        app.prefs2.AppPreferences config = new app.prefs2.AppPreferences(this);
        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(config.getText() + "api/web");
        // The loaded builder is reused by casting instead of chaining, so the casts succeed only
        // if that one object implements each builder interface.
        RequestBuilder request = (Builders.Any.B) requestBuilder;
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Database", config.getDbName());
        request.setHeader("API_KEY", session.getSessionKey());
        request.progressDialog(progressDialog2);
        request.setStringBody(params[1].toString());
        ((Builders.Any.F) request).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject response) {
                // Concatenation turns a null response into the text "null", so the log call never
                // gets null.
                String responseText = response + "";
                AppLog.log("ocvfile", responseText);
                try {
                    if (response != null && e == null) {
                        progressDialog2.dismiss();
                        // Success is the string "1" under this key; a missing key makes get return
                        // null and getAsString throw, which lands in the catch and shows "Try
                        // again".
                        if (response.get("KsaxZm").getAsString().equals("1")) {
                            AppLog.showMessage(context, "We will get back to you within 48 working hours");
                            // Success goes to Splash and finishes this screen, so Back does not
                            // return to the form.
                            Intent i = new Intent(context, Splash.class);
                            startActivity(i);
                            finish();
                        } else {
                            progressDialog2.dismiss();
                            AppLog.showMessage(context, "Try again");
                        }
                    } else {
                        progressDialog2.dismiss();
                       // Any transport error or empty body shows this toast, not only a lost
                       // connection.
                       me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), "no internet connect", Toast.LENGTH_SHORT).show();


                    }


                } catch (Exception x) {
                    x.printStackTrace();
                    AppLog.showMessage(context, "Try again");
                    progressDialog2.dismiss();
                }
            }
        });

    }


}
