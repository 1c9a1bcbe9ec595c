/*
 * Handles beacon sightings for a single student record on behalf of a VenueClasses_Fixed screen. A
 * found beacon passes only when its uuid, major and minor are non-empty and match the screen's
 * lists. On a pass, the listener writes 0 under "beaco" in the "beacon" preferences and stops the
 * screen's scanner if it is running. It then posts DismissRunnable to the UI thread, which cancels
 * the screen's timer and opens the student screen for the record with false. Any other beacon is
 * only logged.
 */
package com.obvaza.adminv2.pages;

import android.content.SharedPreferences;

import app.beacon.Beacon;
import app.model.StudentListResponse;

import com.obvaza.adminv2.arsenal.AppLog;

class BeaconListener
        implements app.beacon.BeaconListener
{

    /**
     * The record handed to openStudentScreen once a matching beacon is seen.
     */
    private final StudentListResponse.StudentRecord studentRecord;


    /**
     * Posted to the activity's UI thread after a match, so the timer cancel and the screen change
     * run there whatever thread delivered the beacon.
     */
    class DismissRunnable implements Runnable
    {

        public void run()
        {
            outer.timer.cancel();
            outer.openStudentScreen(false, studentRecord);
        }
    }


    final VenueClasses_Fixed outer;

    BeaconListener(VenueClasses_Fixed venueclasses_fixed, final StudentListResponse.StudentRecord studentRecord)
    {
        outer = venueclasses_fixed;


        this.studentRecord = studentRecord;


    }

    public void onBeaconFound(Beacon beacon)
    {
        AppLog.log("VenueClasses_Fixed", (new StringBuilder("onBeaconDiscovered: ")).append(beacon.toString()).toString());
        String uuid = beacon.getUuid();
        String major = beacon.getMajor();
        String minor = beacon.getMinor();
        // The uuid, major and minor must be whole entries at one position of the venue's lists, so
        // values of different beacons never pass together.
        if(!major.isEmpty() && !minor.isEmpty() && !uuid.isEmpty() && beacon.isIn(outer.proxi, outer.majorr, outer.minorr))
        {
            SharedPreferences.Editor editor = outer.getSharedPreferences("beacon", 0).edit();
            editor.putInt("beaco", 0);
            // commit writes synchronously and returns only after the value is stored, before the
            // scan is stopped.
            editor.commit();
            // stopScan is called only when a scanner exists and reports scanning, so a missing or
            // idle scanner is left alone.
            if(outer.beaconScanner != null && outer.beaconScanner.isScanning())
                outer.beaconScanner.stopScan();
            outer.runOnUiThread(new DismissRunnable());
        }
    }
}
