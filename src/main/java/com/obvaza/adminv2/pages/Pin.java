/*
 * Lets a user create a four-character PIN by typing it twice, or unlock with the stored PIN, and
 * then routes to a landing screen chosen by user type and attendance rights. Two layouts share the
 * screen: setLayout, with pinInput and confirmButton, drives onPinSubmit, while getLayout, with
 * pinEditText, is checked by ok. onStart switches to getLayout once the session is marked logged
 * in, and forgetView switches back to setLayout so a new PIN can be set. The confirm, forget and
 * ok actions each log a Pin_Info analytics event with the user's id, email and status.
 */
package com.obvaza.adminv2.pages;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.views.PinEntryEditText;

public class Pin extends AppCompatActivity {
   private Context context = this;

   /**
    * firstPin holds the first entry between the two submits; secondPin holds only the latest
    * confirmation attempt.
    */
   private String firstPin, secondPin;

   /**
    * pinEditText is the unlock field read by ok; pinInput is the create field read by onPinSubmit.
    */
   private PinEntryEditText pinEditText;
   private PinEntryEditText pinInput;
   private TextView pinHint;
   private Button confirmButton;
    private TextView forgetView;
   private TextView reenterView;
   /**
    * When false, the next submit captures firstPin. When true, it compares against firstPin. A
    * mismatch clears it, so the user enters a new first PIN.
    */
   private boolean pinSet = false;
   private LinearLayout getLayout;
   private LinearLayout setLayout;

   private AppPreferences session;
    private FirebaseAnalytics analytics;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_pin);
      setTitle("Set a PIN");

      session = new AppPreferences(context);
      getLayout = (LinearLayout) findViewById(R.id.ll_get);
      setLayout = (LinearLayout) findViewById(R.id.ll_set);
      pinEditText = (PinEntryEditText) findViewById(R.id.et_pin);
      pinInput = (PinEntryEditText) findViewById(R.id.et_set_pin);
      pinHint = (TextView) findViewById(R.id.tv_pin_hint);
       forgetView = (TextView) findViewById(R.id.forget);
      reenterView = (TextView) findViewById(R.id.reenter);
       forgetView.setVisibility(View.VISIBLE);
       analytics = FirebaseAnalytics.getInstance(context);

      confirmButton = (Button) findViewById(R.id.btn_set_pin);
       confirmButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               Bundle params = new Bundle();
               params.putString("college_id", session.getUserData().id);
               params.putString("user_id", session.getUserData().email);
               params.putString("user_type", session.getUserData().status);
               analytics.logEvent("Pin_Info",params);
               // The label changes on every press, before onPinSubmit runs.
               reenterView.setText("Re-Enter Pin");
               onPinSubmit();
           }
       });
       forgetView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Bundle params = new Bundle();
               params.putString("college_id", session.getUserData().id);
               params.putString("user_id", session.getUserData().email);
               params.putString("user_type", session.getUserData().status);
               analytics.logEvent("Pin_Info",params);
               // Switches from unlock to create without clearing the stored PIN or pinSet; a later
               // successful create overwrites the stored PIN.
               getLayout.setVisibility(View.GONE);
               setLayout.setVisibility(View.VISIBLE);
               reenterView.setText("Re-Enter Pin");
           }
       });
   }
    public void forgot(View view) {
    }
   /**
    * Two-step create. The first call stores the trimmed entry if it is exactly four characters
    * long; the second call must match it. For example, 1234 then 1234 saves the PIN; 1234 then
    * 1243 shows "Incorrect Pin" and restarts at step one; 123 at step one only shows "Enter Pin"
    * and stays there.
    */
   public void onPinSubmit() {
      if (!pinSet) {
         firstPin = pinInput.getText().toString().trim();
         if (firstPin.length() == 4) {
            pinSet = true;
            pinHint.setText(R.string.re_enter);
            pinInput.setText("");
            confirmButton.setText(R.string.confirm_pin);
         } else {
            AppLog.showMessage(context, "Enter Pin");
         }
      } else {
         secondPin = pinInput.getText().toString().trim();
         if (secondPin.length() == 4 && secondPin.equals(firstPin)) {
            // The stored value is firstPin, which equals secondPin at this point.
            session.setPin(firstPin);
             // markLoggedIn is called together with setPin, so that onStart shows the entry layout on
             // later visits.
             session.markLoggedIn();
            UserRecord userData = session.getUserData();
            if (userData != null) {
               // After a PIN is set, code-four users go on by their rights and code-three users to
               // Pro_Classid. A code-four user with neither mark nor view attendance is not
               // navigated.
               if (userData.isCodeFour()) {
                  if (session.isMarkAtt()) {
                     startActivity(DeviceUtils.createClearTaskIntent(context, Venues.class));
                  } else if (session.isViewAtt()) {
                     startActivity(DeviceUtils.createClearTaskIntent(context, ViewPageDean.class));
                  }
               } else if (userData.isCodeThree()) {
                  startActivity(DeviceUtils.createClearTaskIntent(context, Pro_Classid.class));
               }
            }
            Log.e("Pin", "set: class load");
         } else {
            AppLog.showMessage(context, "Incorrect Pin");
            pinSet = false;
            pinHint.setText("Enter a 4 digit PIN");
            pinInput.setText("");
            confirmButton.setText("Set PIN");
         }
      }
   }

   /**
    * Unlock: compares the trimmed entry with the stored PIN and, on a match, routes like
    * onPinSubmit, except that isBlueAtt also sends a code-four user to Venues.
    */
   public void ok(View view) {
       Bundle params = new Bundle();
       params.putString("college_id", session.getUserData().id);
       params.putString("user_id", session.getUserData().email);
       params.putString("user_type", session.getUserData().status);
       analytics.logEvent("Pin_Info",params);
      if (pinEditText.getText().toString().trim().equals(session.getPin())) {
         UserRecord userData = session.getUserData();
         if (userData != null) {
            if (userData.isCodeFour()) {
               if (session.isMarkAtt() || session.isBlueAtt()) {
                  startActivity(DeviceUtils.createClearTaskIntent(context, Venues.class));
               } else if (session.isViewAtt()) {
                  startActivity(DeviceUtils.createClearTaskIntent(context, ViewPageDean.class));
               }
            } else if (userData.isCodeThree())
            {
               startActivity(DeviceUtils.createClearTaskIntent(context, Pro_Classid.class));
            }
         }
      } else {
         AppLog.showMessage(context, "Pin mismatch");
      }
   }

   /**
    * Runs after onCreate and on each return to the screen, so once markLoggedIn has been called
    * the unlock layout is shown; otherwise the layout from the XML stays.
    */
   @Override
   protected void onStart() {
      super.onStart();
       if(session.isLoggedIn()) {
           getLayout.setVisibility(View.VISIBLE);
           setLayout.setVisibility(View.GONE);
           reenterView.setText("ENTER PIN");
       }
   }

}
