/*
 * Builds a screen of six switches, each showing its stored session flag, and a button that opens
 * the Pin screen. Each toggle calls the matching AppPreferences setter at once, so there is no
 * save step.
 */
package com.obvaza.adminv2.pages;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.prefs.AppPreferences;

import com.obvaza.adminv2.R;

/** Switches for the session flags the screens read, and the way to the PIN screen. */
public class SettingsPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final AppPreferences session = new AppPreferences(this);
        bind(R.id.sw_mark_att, session.isMarkAtt(), (b, on) -> session.setMarkAtt(on));
        bind(R.id.sw_view_att, session.isViewAtt(), (b, on) -> session.setViewAtt(on));
        bind(R.id.sw_blue_att, session.isBlueAtt(), (b, on) -> session.setBlueAtt(on));
        bind(R.id.sw_ques_ans, session.isQuesAns(), (b, on) -> session.setQuesAns(on));
        bind(R.id.sw_pass_code, session.isPassCode(), (b, on) -> session.setPassCode(on));
        bind(R.id.sw_dbtn, session.isDbtn(), (b, on) -> session.setDbtn(on));
        findViewById(R.id.btn_pin).setOnClickListener(v -> startActivity(new Intent(this, Pin.class)));
    }

    private void bind(int id, boolean on, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat view = findViewById(id);
        // The state is set before the listener is attached, so showing the stored value does not
        // call the setter back.
        view.setChecked(on);
        view.setOnCheckedChangeListener(listener);
    }
}
