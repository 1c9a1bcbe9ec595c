/*
 * Device-side helpers for activity code: they build a clear-task intent and an unshown progress
 * dialog, give today's date and time, read the Wi-Fi MAC, and check connectivity. The date and
 * time helpers delegate to DateTimeUtils, except the dd-MM-yyyy display date.
 */
package com.obvaza.adminv2.arsenal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Device-side helpers: intents, dialogs, local date and time, Wi-Fi MAC, connectivity.
 */
public class DeviceUtils {

    public static Intent createClearTaskIntent(Context context, Class<?> target) {
        // NEW_TASK lets a non-activity context start it; CLEAR_TASK removes the existing task, so
        // the target becomes its only activity.
        return new Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * The dialog is returned unshown; the caller shows and dismisses it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        return dialog;
    }

    /** The attendance date, as DateTimeUtils.currentDate. */
    public static String currentDateLocal() {
        return DateTimeUtils.currentDate();
    }

    /** Date for display, "dd-MM-yyyy". */
    public static String currentDateDmy() {
        // For display only: request dates use yyyy-MM-dd.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
    }

    public static String currentTimeLocal() {
        return DateTimeUtils.currentTime();
    }

    /** MAC of wlan0 as "aa:bb:..", or "" when there is none. */
    public static String getWlanMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only the interface named wlan0 with a hardware address counts; every other
                // interface is skipped.
                if (nif.getName().equalsIgnoreCase("wlan0") && mac != null) {
                    StringBuilder text = new StringBuilder();
                    // Lowercase hex joined by colons: bytes 0x0A, 0x1B give "0a:1b".
                    for (byte b : mac) text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    return text.toString();
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces falls through to "".
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isConnected(Context context) {
        return NetworkChecker.hasInternetConnection(context);
    }
}
