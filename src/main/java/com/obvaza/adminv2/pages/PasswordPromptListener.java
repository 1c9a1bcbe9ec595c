/*
 * Handles a tap on a student entry. It logs an analytics event with the signed-in user's data,
 * then either opens the leave dialog for that entry right away or, when a passcode is set, shows a
 * password prompt. The prompt's submit button gets a PasswordSubmitListener built from this
 * listener, and the prompt is stored on the venue so the submit listener can reach it.
 */
package com.obvaza.adminv2.pages;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.listeners.Marker;
import app.model.ReportResponse;

import com.obvaza.adminv2.R;

class PasswordPromptListener implements View.OnClickListener {
        final ReportResponse.ReportEntry entry;

        PasswordPromptListener(VenueStudents_pro.StudentAdapter.StudentViewHolder holder, ReportResponse.ReportEntry entry) {
            this.holder = holder;
            this.entry = entry;
        }

        final VenueStudents_pro.StudentAdapter.StudentViewHolder holder;

        @Override public void onClick(View v){
            // The venue's context is cast to Marker, so the host context must implement that
            // interface or this throws ClassCastException.
            holder.adapter.listener = (Marker) holder.adapter.venue.context;
            Bundle bundle = new Bundle();
            bundle.putString("college_id", holder.adapter.venue.sessionPrefs.getUserData().id);
            bundle.putString("user_id", holder.adapter.venue.sessionPrefs.getUserData().email);
            bundle.putString("user_type", holder.adapter.venue.sessionPrefs.getUserData().status);
            holder.adapter.venue.analytics.logEvent("VenueStudents_pro_Info", bundle);
            if(holder.adapter.venue.sessionPrefs.isPassCode()) {
                // ask for the password before going on
                holder.adapter.venue.alertDialogBuilder = new AlertDialog.Builder(holder.adapter.venue.context);
                holder.adapter.venue.alertDialogBuilder.setTitle("Please enter Password");
                View promptsView = holder.adapter.venue.getLayoutInflater().inflate(R.layout.enter_passcode, null);
                holder.adapter.venue.alertDialogBuilder.setView(promptsView);

                holder.adapter.venue.dialog = holder.adapter.venue.alertDialogBuilder.create();
                holder.adapter.venue.dialog.show();
                // The button is looked up on the shown dialog, so it comes from the inflated
                // passcode layout.
                Button btnOsubmit = holder.adapter.venue.dialog.findViewById(R.id.btn_osubmit);
                // handle the password submit button
                btnOsubmit.setOnClickListener(new PasswordSubmitListener(this));
            }
            else {
                // With no passcode set, the tap goes straight to the leave dialog.
                holder.adapter.showLeaveDialog(entry);
            }
        }
    }
