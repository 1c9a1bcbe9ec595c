package com.obvaza.adminv2.arsenal;

/**
 * Date, time and weekday texts for request arguments, as DateTimeUtils makes them.
 */
public class DateFormats {

    /**
     * Delegates, so request dates always match DateTimeUtils' format.
     */
    public static String todayDate() {
        return DateTimeUtils.currentDate();
    }

    public static String currentTime() {
        return DateTimeUtils.currentTime();
    }

    public static String dayOfWeekName() {
        return DateTimeUtils.dayName();
    }
}
