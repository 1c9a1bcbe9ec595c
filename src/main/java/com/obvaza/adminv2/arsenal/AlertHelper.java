package com.obvaza.adminv2.arsenal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialogs that send the user to a settings screen.
 */
public class AlertHelper {

    /** Shows the message; its Ok button starts the intent. */
    public static void showAlertThenStart(final Context context, String message, final Intent intent) {
        // The dialog cannot be cancelled, so the only way out is Ok, which always starts the
        // intent. The context must be able to show a dialog.
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(intent);
                    }
                }).show();
    }
}
