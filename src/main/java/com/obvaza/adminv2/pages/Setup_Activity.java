/*
 * Takes an institute code and posts it as {"code": ...} to the setup server's Setup/Lookup. When
 * the answer's KsaxZm is "1", it stores the institute's server address, database, id, name,
 * language flag and password in the app.prefs2 settings, sets two session flags, then opens Login
 * and finishes. setup is the button's click handler and reads only the text field, so it may be
 * called with a null view.
 */
package com.obvaza.adminv2.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.model.InstituteInfo;
import app.prefs.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;

/** First run: looks the institute code up on the server and stores what it answers. */
public class Setup_Activity extends AppCompatActivity {
    private Context context = this;
    private EditText codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        codeField = findViewById(R.id.et_code);
    }

    public void setup(View view) {
        String code = codeField.getText().toString().trim();
        if (code.length() == 0) {
            AppLog.showMessage(context, "Fields Empty");
            return;
        }
        // A setup_url in the default shared preferences overrides the built-in address;
        // Setup/Lookup is appended directly, so the value is expected to end with a separator.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("setup_url", getString(R.string.setup_url));
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        Ion.with(this).load(url + "Setup/Lookup").setTimeout(60000).setJsonObjectBody(body).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null || result == null) {
                            // A failed request shows the exception's text; an empty answer with no
                            // exception shows "null".
                            AppLog.showMessage(context, String.valueOf(e));
                        } else if (!result.has("KsaxZm") || !result.get("KsaxZm").getAsString().equals("1")) {
                            AppLog.showMessage(context, "Invalid institute code");
                        } else {
                            InstituteInfo info = new Gson().fromJson(result, InstituteInfo.class);
                            app.prefs2.AppPreferences config = new app.prefs2.AppPreferences(context);
                            // The address the server returns becomes the base URL that the
                            // services and screens later put before their API paths through
                            // getText.
                            config.setText(info.url);
                            config.setDbName(info.dbName);
                            config.setInstId(info.instituteId);
                            config.setInstName(info.instName);
                            config.setLanguage(info.imageFlag);
                            config.setPwd(info.password);
                            AppPreferences session = new AppPreferences(context);
                            // Only the literal "1" turns a flag on; any other value, or a missing
                            // field, leaves it off.
                            session.setBlueAtt("1".equals(info.bluetooth));
                            session.setQuesAns("1".equals(info.question));
                            startActivity(new Intent(context, Login.class));
                            finish();
                        }
                    }
                });
    }
}
