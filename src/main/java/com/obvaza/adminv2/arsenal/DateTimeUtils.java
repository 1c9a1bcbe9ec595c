package com.obvaza.adminv2.arsenal;

import android.content.Context;
import android.content.Intent;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock, text and hash helpers. Dates are "yyyy-MM-dd", times "HH:mm:ss", weekdays English names.
 */
public class DateTimeUtils {
    /**
     * A fixed 24 hours, not a calendar day. Near midnight after a clock change, previousDate can
     * repeat today or skip yesterday.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static String format(String pattern, long millis) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps digits and weekday names English on any device. The device time
        // zone applies.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    public static String currentDate() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    public static String previousDate() {
        return format("yyyy-MM-dd", System.currentTimeMillis() - DAY);
    }

    public static String dayName() {
        return format("EEEE", System.currentTimeMillis());
    }

    public static String yesterdayDayName() {
        return format("EEEE", System.currentTimeMillis() - DAY);
    }

    public static String currentTime() {
        return format("HH:mm:ss", System.currentTimeMillis());
    }

    /** Today at the given "H:mm" time of day; 0 when the text is no time. */
    public static long parseTimeToMillis(String time) {
        try {
            // The parse is lenient and ignores trailing text. "25:10" is tomorrow at 1:10, and
            // "14:05:30" is 14:05.
            return new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.ENGLISH).parse(currentDate() + " " + time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatTime(long millis) {
        return format("HH:mm:ss", millis);
    }

    /** "H:mm" that many minutes later; past midnight the hour runs on from 24, which parseTimeToMillis reads as tomorrow. */
    public static String addMinutesToTime(String time, String minutes) {
        // Minutes since midnight plus the offset. "9:45" and "30" give 615, so "10:15"; "23:50"
        // and "20" give 1450, so "24:10". A minutes text that is no number throws.
        long at = (parseTimeToMillis(time) - parseTimeToMillis("0:0")) / 60000L + Long.parseLong(minutes);
        return at / 60 + ":" + String.format(Locale.ENGLISH, "%02d", at % 60);
    }

    /** "14:05[:ss]" as "2:05 PM"; other text is returned as it is. */
    public static String formatTime12Hour(String time) {
        try {
            // The parse drops the seconds. "00:15" gives "12:15 AM".
            return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new SimpleDateFormat("H:mm", Locale.ENGLISH).parse(time));
        } catch (Exception e) {
            return time;
        }
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String nullToZero(String value) {
        return Utils.nullToZero(value);
    }

    /** A missing time becomes the placeholder "0:0". */
    public static String zeroToDefaultTime(String time) {
        return time == null ? "0:0" : time;
    }

    /** Checksum input as sent; no salt is known. */
    public static String decorateValue(String value) {
        return value;
    }

    public static String sha256Hex(String value) {
        StringBuilder hex = new StringBuilder();
        try {
            // UTF-8 fixes the bytes on every device. Two lowercase hex digits per byte give 64
            // characters. A null value is caught and gives "".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hex.toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            // Empty when the package info cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True when the available version is newer than the installed one, compared part by part as
     * numbers ("2.1.10" is newer than "2.1.9"). A part that is not a number makes parseInt throw.
     */
    public static boolean isNewerVersion(String installed, String available) {
        // split takes a regex, so the dot is escaped.
        String[] device = installed.split("\\."), server = available.split("\\.");
        int newer = 0;
        // A missing part counts as 0, so "2.1" equals "2.1.0". The first differing part decides.
        for (int i = 0; newer == 0 && i < Math.max(device.length, server.length); i++)
            newer = (i < server.length ? Integer.parseInt(server[i]) : 0) - (i < device.length ? Integer.parseInt(device[i]) : 0);
        return newer > 0;
    }

    public static void showAlertThenStart(Context context, String message, Intent intent) {
        AlertHelper.showAlertThenStart(context, message, intent);
    }
}
