/*
 * Stores app settings as strings in the private shared-preferences file PREF_READ, with one key
 * per getter and setter pair. Every setter writes through the one editor made in the constructor
 * and calls apply, which updates memory at once and saves to disk in the background. Because apply
 * gives no result, each setter returns true. The getters have different defaults: some return
 * null, some an empty string and some a single space.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private SharedPreferences prefs;
    /**
     * All setters share this editor, and each apply commits whatever it holds at that moment.
     */
    private SharedPreferences.Editor editor;

    public AppPreferences(Context ctx) {
        // Set the Shared Preference File Name
        prefs = ctx.getSharedPreferences("PREF_READ", Context.MODE_PRIVATE);
        editor = prefs.edit();  // Initialise the Editor
    }

    public String getVenueBeacons() {
        return prefs.getString("venueBeacons", "");
    }

    public boolean setVenueBeacons(String value) {
        editor.putString("venueBeacons", value);
        editor.apply();
        return true;
    }

    //DATABASE RELATED STUFF
    public String getDbName() {
        // Returns null when unset, unlike the empty-string defaults, so callers need a null check;
        // getInstId and getPwd behave the same way.
        return prefs.getString("db_name", null);
    }

    public boolean setDbName(String value) {
        editor.putString("db_name", value);
        editor.apply();
        return true;
    }

    public String getDayNightFlag() {
        // An unset value reads as a single space, not empty, as with getLanguage and getDate.
        return prefs.getString("dayNightFlag", " ");
    }
    public boolean setDayNightFlag(String value) {
        editor.putString("dayNightFlag", value);
        editor.apply();
        return true;
    }
    public String getLanguage() {
        // Stored under the key lang2, the same key that setLanguage writes.
        return prefs.getString("lang2", " ");
    }
    public boolean setInstName(String value) {
        editor.putString("instname", value);
        editor.apply();
        return true;
    }
    public String getInstId() {
        return prefs.getString("instid", null);
    }
    public boolean setLanguage(String value) {
        editor.putString("lang2", value);
        editor.apply();
        return true;
    }


    public String getInstName() {
        return prefs.getString("instname", "");
    }
    public boolean setInstId(String value) {
        editor.putString("instid", value);
        editor.apply();
        return true;
    }


    public String getOwnerId() {
        return prefs.getString("ownerid", "");
    }

    public boolean setOwnerId(String value) {
        editor.putString("ownerid", value);
        editor.apply();
        return true;
    }

    public String getPwd() {
        return prefs.getString("pwd", null);
    }


    public boolean setPwd(String value) {
        editor.putString("pwd", value);
        editor.apply();
        return true;
    }


    public String getDate() {
        return prefs.getString("date2", " ");
    }
    public boolean setDate(String value) {
        editor.putString("date2", value);
        editor.apply();
        return true;
    }
    public String getText() {
        return prefs.getString("text", "");
    }
    public boolean setText(String value) {
        editor.putString("text", value);
        editor.apply();
        return true;
    }
    public String getCategory() {
        return prefs.getString("category", "");
    }

}
