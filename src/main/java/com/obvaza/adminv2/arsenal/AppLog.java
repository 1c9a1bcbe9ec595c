/*
 * Writes debug lines to Logcat under a given or default tag, and shows short toasts.
 */
package com.obvaza.adminv2.arsenal;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Debug logging and short toasts.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        log("AppLog", msg);
    }

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
