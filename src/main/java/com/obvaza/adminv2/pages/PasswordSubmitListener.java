/*
 * Checks the text typed into the passcode prompt against the password stored in app preferences.
 * It reaches the dialog, adapter and entry through the PasswordPromptListener that created it, so
 * the venue's dialog field must still hold that prompt. A match opens the leave dialog for the
 * entry. A mismatch closes the prompt and shows an error. An empty field keeps the prompt open
 * with a reminder.
 */
package com.obvaza.adminv2.pages;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;

class PasswordSubmitListener implements View.OnClickListener {
        private final PasswordPromptListener promptListener;

        PasswordSubmitListener(PasswordPromptListener promptListener) {
            this.promptListener = promptListener;
        }


        @Override
        public void onClick(View view) {
            EditText etPassword = promptListener.holder.adapter.venue.dialog.findViewById(R.id.et_opassword);
            // Only non-empty input is compared, and the comparison is exact and case-sensitive.
            if (etPassword.getText().toString().length() > 0) {
                promptListener.holder.adapter.venue.progressDialog = new ProgressDialog(promptListener.holder.adapter.venue.context);
                promptListener.holder.adapter.venue.progressDialog.setIndeterminate(true);
                promptListener.holder.adapter.venue.progressDialog.setMessage("Loading...");
                // Both outcomes below dismiss this progress dialog, so it does not outlive the
                // check.
                promptListener.holder.adapter.venue.progressDialog.show();
                promptListener.holder.adapter.venue.progressDialog.setCancelable(false);
                Log.e("VenueStudents_pro", "checkPassword");
                if (etPassword.getText().toString().equals(promptListener.holder.adapter.venue.appPrefs.getPwd())) {
                    promptListener.holder.adapter.venue.progressDialog.dismiss();
                    promptListener.holder.adapter.venue.dialog.dismiss();
                    promptListener.holder.adapter.showLeaveDialog(promptListener.entry);
                    return;
                }
                // A wrong password also closes the prompt, so the user must tap the entry again to
                // retry.
                promptListener.holder.adapter.venue.dialog.dismiss();
                promptListener.holder.adapter.venue.progressDialog.dismiss();
                AppLog.showMessage(promptListener.holder.adapter.venue.context, "Password is Incorrect");
            } else {
                AppLog.showMessage(promptListener.holder.adapter.venue.context, "Enter password ");
            }
        }
    }
