/*
 * Guards a student's leave dialog behind an optional password on a VenueStudentsNight_pro screen.
 * A click logs an analytics event with the user's id, email and status. When a passcode is turned
 * on, the click shows a passcode dialog and wires its submit button to PasswordSubmitListener.
 * Otherwise it calls adapter.showLeaveDialog for the stored report entry at once.
 * PasswordSubmitListener compares the typed text with the session password and opens the same
 * leave dialog only on a match. All dialogs live in fields of the activity, so each click replaces
 * those from the previous one.
 */
package com.obvaza.adminv2.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import app.listeners.Marker;
import app.model.ReportResponse;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;

class StudentViewHolderPasswordPromptListener
        implements android.view.View.OnClickListener
{

    /**
     * Activity whose context, preferences, analytics, session and dialog fields both listeners
     * read and overwrite.
     */
    final VenueStudentsNight_pro activity;
    final VenueStudentsNight_pro.StudentAdapter adapter;
    /**
     * Entry passed to showLeaveDialog once the password step is passed or skipped.
     */
    private final ReportResponse.ReportEntry reportEntry;

    public void onClick(View view)
    {
        // The activity's context must implement Marker or this cast throws before anything else
        // runs; the adapter's listener is reset on every click.
        adapter.listener = (Marker)activity.context;
        Bundle bundle = new Bundle();
        bundle.putString("college_id", activity.appPrefs.getUserData().id);
        bundle.putString("user_id", activity.appPrefs.getUserData().email);
        bundle.putString("user_type", activity.appPrefs.getUserData().status);
        activity.analytics.logEvent("VenueStudentsNight_pro_Info", bundle);
        // With no passcode set the leave dialog opens directly and no password dialog is shown.
        if(activity.appPrefs.isPassCode())
        {
            activity.alternateDialogBuilder = new android.app.AlertDialog.Builder(activity.context);
            activity.alternateDialogBuilder.setTitle("Please enter Password");

            View promptsView = activity.getLayoutInflater().inflate(R.layout.enter_passcode, null);

            activity.alternateDialogBuilder.setView(promptsView);
            activity.dialog = activity.alternateDialogBuilder.create();
            activity.dialog.show();
            // The submit button is looked up after show(), when the dialog's custom view is in
            // place; the submit listener reads activity.dialog, so it acts on the dialog from the
            // latest click.
            activity.dialog.findViewById(R.id.btn_osubmit).setOnClickListener(new PasswordSubmitListener());
        } else
        {
            adapter.showLeaveDialog(reportEntry);
            return;
        }
    }

    class PasswordSubmitListener
            implements android.view.View.OnClickListener
    {

        public void onClick(View view)
        {
            String password = ((EditText)activity.dialog.findViewById(R.id.et_opassword)).getText().toString();
            // Empty input only shows a message and keeps the passcode dialog open for another try.
            if(password.length() > 0)
            {
                // A non-cancelable spinner stays up while the password is compared and is
                // dismissed on both outcomes.
                activity.progressDialog = new android.app.ProgressDialog(activity.context);
                activity.progressDialog.setIndeterminate(true);
                activity.progressDialog.setMessage("Loading...");
                activity.progressDialog.show();
                activity.progressDialog.setCancelable(false);
                Log.e("VenueStudentsNight_pro", "checkPassword");
                // Plain string equality with the session manager's password, so case and spaces
                // must match exactly.
                if(password.equals(activity.sessionManager.getPwd()))
                {
                    activity.progressDialog.dismiss();
                    activity.dialog.dismiss();
                    adapter.showLeaveDialog(reportEntry);
                } else
                {
                    // On a wrong password both dialogs close, so trying again needs another click
                    // on the item.
                    activity.dialog.dismiss();
                    activity.progressDialog.dismiss();
                    AppLog.showMessage(activity.context, "Password is Incorrect");
                }
            } else
            {
                AppLog.showMessage(activity.context, "Enter password ");
            }
        }
    }

    StudentViewHolderPasswordPromptListener(VenueStudentsNight_pro venueStudentsNightPro, VenueStudentsNight_pro.StudentAdapter studentAdapter, ReportResponse.ReportEntry reportentry)
    {
        activity = venueStudentsNightPro;
        adapter = studentAdapter;
        reportEntry = reportentry;
    }
}
