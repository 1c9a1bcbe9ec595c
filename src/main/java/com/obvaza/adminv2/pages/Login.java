/*
 * Admin sign-in screen. lo reads the phone number and password, checks both are not empty and the
 * device is online, then calls login. login sends Arcade.adminLogin's body, with device MAC, date
 * and institution details, to the stored base URL plus Login/AdminLogin. The reply's status picks
 * the outcome: 1 stores session flags and the user record, then opens a screen chosen by user type
 * and attendance flags. 0 and 2 show their own errors, and any other status shows a refusal. Back
 * is ignored until the session is marked logged in.
 */
package com.obvaza.adminv2.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.builder.RequestBuilder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    /**
     * Read from the intent extras "r" and "s" and only logged.
     */
    String bundleValueR, bundleValueS;
    /**
     * Intent extras, kept so that a null login result can send them as analytics parameters; null
     * when the screen starts without extras.
     */
    Bundle savedBundle;
    private ProgressDialog progressDialog;
    private Context context = this;
    private TextInputEditText etUserNumber;
    private TextInputEditText passwordField;
    private AppPreferences session;
    app.prefs2.AppPreferences config;
    private TextView welcomeTextView;
    String password;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        analytics = FirebaseAnalytics.getInstance(context);


        etUserNumber = findViewById(R.id.et_phone);
        passwordField = findViewById(R.id.et_pass);

        savedBundle = getIntent().getExtras();
        if (null != savedBundle) {
            bundleValueR = savedBundle.getString("r");
            bundleValueS = savedBundle.getString("s");
            Log.e("Login", "onCreate:Bundle " + bundleValueR + bundleValueS);
        }

        config = new app.prefs2.AppPreferences(context);
        session = new AppPreferences(context);
        progressDialog = DeviceUtils.createProgressDialog(context, "Checking Credentials...");

        hideActionBar();

        welcomeTextView = findViewById(R.id.text);
        // Shows the institution name from the app.prefs2 store.
        welcomeTextView.setText("Welcome to " + config.getInstName());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void hideActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    void login(final String number, final String userPassword) {

        progressDialog.show();
        // Not cancelable, so the user cannot dismiss the dialog while the request runs; the
        // callback dismisses it.
        progressDialog.setCancelable(false);

        // Only params[1] becomes the request body.
        String[] params = Arcade.adminLogin(number, userPassword, DeviceUtils.getWlanMacAddress(), DeviceUtils.currentDateLocal(), config.getDbName(), config.getInstId());

        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(config.getText() + "Login/AdminLogin");
        RequestBuilder request = (Builders.Any.B) requestBuilder;
        // Timeout is in milliseconds, so 60000 is one minute.
        request.setTimeout(60000);
        request.setStringBody(params[1].toString());
        ((Builders.Any.F) request).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                AppLog.log("Login", "onSuccess:Login " + result);

                // Dismissed first on every path, so the early returns below leave no dialog
                // showing.
                progressDialog.dismiss();

                // A null result means the request failed, with the cause in e; no message is
                // shown, only an analytics event.
                if (null != result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.getInt("status") == 1) {
                            // These flags and credentials are stored before the user record is
                            // parsed, so if parsing below throws they stay set.
                            session.setLoggedIn(true);
                            session.setPin("1234");
                            session.setVenueSelect("YesNo");
                            session.setPr(true);
                            config.setPwd(userPassword);
                            config.setOwnerId(number);
                            Log.e("Login", "onSuccess");
                            // The user is the first element of loginuserinformation; an empty
                            // array makes getJSONObject(0) throw, which the outer catch handles.
                            String jsonElement = response.getJSONArray("loginuserinformation").getJSONObject(0).toString();
                            UserRecord user = new Gson().fromJson(jsonElement, UserRecord.class);

                            final Bundle eventParams = new Bundle();
                            // Analytics keys take their values from user fields: id, email and
                            // status.
                            eventParams.putString("college_id", user.id);
                            eventParams.putString("user_id", user.email);
                            eventParams.putString("user_type", user.status);
                            analytics.logEvent("Login_Info", eventParams);

                            // The token is read here so a missing token fails before navigation.
                            response.getString("token_id");
                            Log.e("Login", "onCompleted");

                            // isCodeFour users go to Venues when isMarkAtt or isBlueAtt is true
                            // and to ViewPageDean when isViewAtt is true; otherwise they stay on
                            // this screen with no message.
                            if (user.isCodeFour()) {
                                session.saveUserData(jsonElement, response.getString("token_id"));
                                if (session.isMarkAtt() || session.isBlueAtt()) {
                                    startActivity(DeviceUtils.createClearTaskIntent(context, Venues.class));
                                } else if (session.isViewAtt()) {
                                    startActivity(DeviceUtils.createClearTaskIntent(context, ViewPageDean.class));
                                } else {
                                    return;
                                }
                            } else if (user.isCodeThree()) {
                                try {
                                    session.saveUserData(jsonElement, response.getString("token_id"));
                                } catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                }
                                // isCodeThree users get only the view flag set and go to
                                // All_Classes; any other user type stays here with no message.
                                session.setMarkAtt(false);
                                session.setViewAtt(true);
                                session.setBlueAtt(false);
                                startActivity(DeviceUtils.createClearTaskIntent(context, All_Classes.class));
                            } else {
                                return;
                            }
                        } else if (response.getInt("status") == 0) {
                            AppLog.showMessage(context, "Invalid Number/Password");
                        } else if (response.getInt("status") == 2) {
                            AppLog.showMessage(context, "Already login another device");
                        } else {
                            AppLog.showMessage(context, "You are not allowed to use this app");
                        }

                    } catch (Exception e1) {
                        // Any JSON or parsing failure ends here with only a stack trace and no
                        // message to the user.
                        e1.printStackTrace();
                        progressDialog.dismiss();
                    }
                } else {
                    analytics.logEvent("Login_Info", savedBundle);

                }

            }
        });

    }

    public void lo(View view) {
        // Getting user given information

        String phone = etUserNumber.getText().toString().trim();
        // The trimmed password is kept in a field before the fields are checked.
        password = passwordField.getText().toString().trim();

        if (phone.length() > 0 && password.length() > 0) {
            if (DeviceUtils.isConnected(context)) {
                login(phone, password);
            } else {
                AppLog.showMessage(context, "No Internet Connection");
            }
        } else {
            AppLog.showMessage(context, "Fields Empty");
        }
    }

    @Override
    public void onBackPressed() {

        // Before login, Back is swallowed, which keeps the user on this screen.
        if (session.isLoggedIn()) {
            super.onBackPressed();
        }
    }
}
