/*
 * Wraps one SharedPreferences file named "store" with typed getters and setters for feature flags,
 * a PIN, login state, user data, a venue choice and per-weekday offline class lists. Every
 * instance shares a static handle set by the constructor, so all instances see the same values.
 * Booleans and plain strings go straight to their keys. User data and the weekday class lists are
 * kept as raw JSON strings and turned into objects with Gson only when read, giving null when
 * nothing is stored.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import app.model.UserRecord;
import app.model.StudentListResponse;

public class AppPreferences {
    /**
     * Reassigned on every construction from the newest context. It is null only until the first
     * instance exists, and no method can run before that.
     */
    private static SharedPreferences
            prefs;
    public AppPreferences(Context context){
        initPrefs(context);
    }
    private static void initPrefs(Context context){
        final String
            PREF_DATA_NAME="store";
        // MODE_PRIVATE limits the file to this app. Android caches SharedPreferences by name
        // within a process, so instances built from different contexts get the same object and the
        // same values.
        prefs=context.getSharedPreferences(PREF_DATA_NAME,Context.MODE_PRIVATE);
    }
/**
 * Getters in this group return true for a flag that was never stored, so a flag reads as set until
 * a setter writes false.
 */
public boolean isViewAtt() {
    return prefs.getBoolean("view_att", true);
}
    /**
     * Most flags have a partner stored under the same key plus "rst" with its own getter and
     * setter. Nothing here updates one when the other changes.
     */
    public boolean isPassCode(){ return prefs.getBoolean("pass_code", true); }

    public boolean isPassCodeReset(){ return prefs.getBoolean("pass_coderst", true); }

    public boolean isQuesAns(){
        return prefs.getBoolean("ques_ans", true);
    }

    public boolean isQuesAnsReset(){
        return prefs.getBoolean("ques_ansrst", true);
    }

    public boolean isDbtn() {
        return prefs.getBoolean("dbtn", true);
    }
    public boolean isDbtnReset() {
        return prefs.getBoolean("dbtnrst", true);
    }




    /**
     * This flag has no reset partner and, like the others, defaults to true.
     */
    public boolean isPr(){
        return prefs.getBoolean("pr", true);
    }

    public boolean isLoggedIn(){
        // Unlike the other flags, this one reads false until markLoggedIn or setLoggedIn stores a value.
        return prefs.getBoolean("ili", false);
    }

    public boolean isMarkAtt(){
        return prefs.getBoolean("mark_att", true);
    }

    public boolean isMarkAttReset(){
        return prefs.getBoolean("mark_attrst", true);
    }

    public boolean isBlueAtt() {
        return prefs.getBoolean("blue_att", true);
    }

    public boolean isBlueAttReset() {
        return prefs.getBoolean("blue_attrst", true);
    }


    /**
     * Returns "" when no PIN has been stored, so callers cannot tell that case from a stored empty
     * PIN.
     */
    public String getPin(){ return prefs.getString("pin", ""); }

    /**
     * apply writes to disk in the background, so a value set just before the process is killed can
     * be lost even though getPin already returned it.
     */
    public void setPin(String pin){ prefs.edit().putString("pin", pin).apply(); }



    /**
     * Uses the same key as setLoggedIn and does the same thing as setLoggedIn(true).
     */
    public void markLoggedIn(){
        prefs.edit().putBoolean("ili", true)
                .apply();
    }

    public void setLoggedIn(boolean value){
        prefs.edit().putBoolean("ili", value)
                .apply();
    }


    /**
     * The JSON and the session key go in through two separate edits, each applied on its own.
     * getUserData parses the first value and getSessionKey returns the second.
     */
    public void saveUserData(String data, String sessionKey) {
        prefs.edit().putString("user_data", data)
                .apply();
        prefs.edit().putString("r", sessionKey)
                .apply();
    }


    /**
     * Each setter opens its own editor and writes a single key, so changing several flags means
     * several separate applies.
     */
    public void setViewAtt(boolean value) {
        prefs.edit()
                .putBoolean("view_att", value)
                .apply();
    }    public void setMarkAtt(boolean value) {
        prefs.edit()
                .putBoolean("mark_att", value)
                .apply();
    }

    public void setMarkAttReset(boolean value) {
        prefs.edit()
                .putBoolean("mark_attrst", value)
                .apply();
    }

    public void setPr(boolean value){
        prefs.edit().putBoolean("pr", value)
                .apply();
    }



    public void setPassCode(boolean value){
        prefs.edit().putBoolean("pass_code", value)
                .apply();
    }    public void setPassCodeReset(boolean value){
        prefs.edit().putBoolean("pass_coderst", value)
                .apply();
    }

    public void setQuesAns(boolean value){
        prefs.edit().putBoolean("ques_ans", value)
                .apply();
    }


    public void setQuesAnsReset(boolean value){
        prefs.edit().putBoolean("ques_ansrst", value)
                .apply();
    }


    /**
     * Parses with a new Gson on each call and returns a fresh object each time. If the stored text
     * is not valid JSON for UserRecord, Gson throws JsonSyntaxException rather than returning
     * null.
     */
    public UserRecord getUserData() {
        String json = prefs.getString("user_data", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, UserRecord.class);
        }
        return null;
    }
    public void setDbtn(boolean value) {
        prefs.edit()
                .putBoolean("dbtn", value)
                .apply();
    }
    public void setDbtnReset(boolean value) {
        prefs.edit()
                .putBoolean("dbtnrst", value)
                .apply();
    }


    /**
     * Returns "" before saveUserData has stored a session key.
     */
    public String getSessionKey() {
        return prefs.getString("r", "");
    }
    //
    public void setBlueAtt(boolean value) {
        prefs.edit()
                .putBoolean("blue_att", value)
                .apply();
    } public void setBlueAttReset(boolean value) {
        prefs.edit()
                .putBoolean("blue_attrst", value)
                .apply();
    }




// location values
    public String getVenueSelect(){ return prefs.getString("venuselct", ""); }

    /**
     * Stored exactly as given, with no check. getVenueSelect reads it back, or "" when unset.
     */
    public void setVenueSelect(String venue){ prefs.edit().putString("venuselct", venue).apply(); }

    /**
     * Venue keys are used exactly as spelled, such as "VenNmae" and "Venuid". Changing a spelling
     * makes values stored under the old key unreachable.
     */
    public void setVenueName(String name) {
        prefs.edit()
                .putString("VenNmae", name)
                .apply();
    }

    public void setVenueId(String id) {
        prefs.edit()
                .putString("Venuid", id)
                .apply();
    }


    /**
     * Returns "" until setVenueName has stored a value.
     */
    public String getVenueName() {
        return prefs.getString("VenNmae", "");
    }

    public String getVenueId() {
        return prefs.getString("Venuid", "");
    }

/* -----------------------------------------------------CLASSES FOR ACTIVE MONDAY------------------------------------------------------------------------*/

    public void setOfflineClassesMon(String offlineClassesMon){
        // The week has seven independent slots, Monday to Sunday, each holding a classes JSON
        // string and a separate date string. The JSON is stored as given and parsed only when
        // read, so malformed text shows up as an exception in the matching getter.
        prefs.edit().putString("classes_offline_mon", offlineClassesMon).apply();
    }

    /**
     * Returns null when the key is unset, and otherwise parses the JSON into a new
     * StudentListResponse.
     */
    public StudentListResponse getOfflineClassesMon(){
        String json = prefs.getString("classes_offline_mon", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, StudentListResponse.class);
        }
        return null;
    }

/* -----------------------------------------------------DATE FOR ACTIVE MONDAY-----------------------------------------------------------------------*/

    public void setOfflineDateMon(String offlineDateMon){
        // Kept under its own key, so nothing here keeps it in step with the Monday classes JSON.
        prefs.edit().putString("date_offline_mon", offlineDateMon).apply();
    }

    public String getOfflineDateMon() {
        return prefs.getString("date_offline_mon", "");
    }

/* -----------------------------Set and Get last selected value for offline classes---------------------------------------------------------------------*/

    public void setLastSelected(String datecodeID){
        // Stored under the key "Y" and read back as "" when unset.
        prefs.edit()
                .putString("Y", datecodeID)
                .apply();
    }

    public String getLastSelected(){
        return prefs.getString("Y", "");
    }

/* ------------------------------------CLASSES FOR ACTIVE TUESDAY----------------------------------------------------------------------*/

    public void setOfflineClassesTue(String offlineClassesTue){
        // Follows the Monday pattern, using the "_tue" keys.
        prefs.edit().putString("classes_offline_tue", offlineClassesTue).apply();
    }

    /**
     * Returns null when nothing is stored for Tuesday, and otherwise a newly parsed object.
     */
    public StudentListResponse getOfflineClassesTue(){
        String json = prefs.getString("classes_offline_tue", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, StudentListResponse.class);
        }
        return null;
    }

/* ---------------------------------DATE FOR ACTIVE TUESDAY-------------------------------------------------------------------------*/

    public void setOfflineDateTue(String offlineDateTue){
        prefs.edit().putString("date_offline_tue", offlineDateTue).apply();
    }

    /**
     * Returns "" when no Tuesday date has been stored.
     */
    public String getOfflineDateTue(){
        return prefs.getString("date_offline_tue", "");
    }

/* -----------------------------------CLASSES FOR ACTIVE WEDNESDAY----------------------------------------------------------------------*/

    public void setOfflineClassesWed(String offlineClassesWed){
        prefs.edit().putString("classes_offline_wed", offlineClassesWed).apply();
    }

    /**
     * Returns null for an unset Wednesday slot, and otherwise parses it like the other days.
     */
    public StudentListResponse getOfflineClassesWed(){
        String json = prefs.getString("classes_offline_wed", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, StudentListResponse.class);
        }
        return null;
    }

/* ---------------------------------DATE FOR ACTIVE WEDNESDAY-------------------------------------------------------------------------*/

    public void setOfflineDateWed(String offlineDateWed){
        prefs.edit().putString("date_offline_wed", offlineDateWed).apply();
    }

    public String getOfflineDateWed(){
        return prefs.getString("date_offline_wed", "");
    }

/* -----------------------------------CLASSES FOR ACTIVE THURSDAY----------------------------------------------------------------------*/

    public void setOfflineClassesThu(String offlineClassesThu){
        prefs.edit().putString("classes_offline_thu", offlineClassesThu).apply();
    }

    /**
     * Returns null for an unset Thursday slot, and otherwise parses it like the other days.
     */
    public StudentListResponse getOfflineClassesThu(){
        String json = prefs.getString("classes_offline_thu", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, StudentListResponse.class);
        }
        return null;
    }

/* ---------------------------------DATE FOR ACTIVE THURSDAY-------------------------------------------------------------------------*/

    public void setOfflineDateThu(String offlineDateThu){
        prefs.edit().putString("date_offline_thu", offlineDateThu).apply();
    }

    public String getOfflineDateThu(){
        return prefs.getString("date_offline_thu", "");
    }

/* -----------------------------------CLASSES FOR ACTIVE FRIDAY----------------------------------------------------------------------*/

    public void setOfflineClassesFri(String offlineClassesFri){
        prefs.edit().putString("classes_offline_fri", offlineClassesFri).apply();
    }

    /**
     * Returns null for an unset Friday slot, and otherwise parses it like the other days.
     */
    public StudentListResponse getOfflineClassesFri(){
        String json = prefs.getString("classes_offline_fri", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, StudentListResponse.class);
        }
        return null;
    }

/* ---------------------------------DATE FOR ACTIVE FRIDAY-------------------------------------------------------------------------*/

    public void setOfflineDateFri(String offlineDateFri){
        prefs.edit().putString("date_offline_fri", offlineDateFri).apply();
    }

    public String getOfflineDateFri(){
        return prefs.getString("date_offline_fri", "");
    }

/* -----------------------------------CLASSES FOR ACTIVE SATURDAY----------------------------------------------------------------------*/

    public void setOfflineClassesSat(String offlineClassesSat){
        prefs.edit().putString("classes_offline_sat", offlineClassesSat).apply();
    }

    /**
     * Returns null for an unset Saturday slot, and otherwise parses it like the other days.
     */
    public StudentListResponse getOfflineClassesSat(){
        String json = prefs.getString("classes_offline_sat", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, StudentListResponse.class);
        }
        return null;
    }

/* ---------------------------------DATE FOR ACTIVE SATURDAY-------------------------------------------------------------------------*/

    public void setOfflineDateSat(String offlineDateSat){
        prefs.edit().putString("date_offline_sat", offlineDateSat).apply();
    }

    public String getOfflineDateSat(){
        return prefs.getString("date_offline_sat", "");
    }

/* -----------------------------------CLASSES FOR ACTIVE SUNDAY----------------------------------------------------------------------*/

    public void setOfflineClassesSun(String offlineClassesSun){
        prefs.edit().putString("classes_offline_sun", offlineClassesSun).apply();
    }

    /**
     * Returns null for an unset Sunday slot, and otherwise parses it like the other days.
     */
    public StudentListResponse getOfflineClassesSun(){
        String json = prefs.getString("classes_offline_sun", "");
        if (json.length() > 0) {
            return new Gson().fromJson(json, StudentListResponse.class);
        }
        return null;
    }

/* ---------------------------------DATE FOR ACTIVE SUNDAY-------------------------------------------------------------------------*/

    public void setOfflineDateSun(String offlineDateSun){
        prefs.edit().putString("date_offline_sun", offlineDateSun).apply();
    }

    /**
     * Returns "" when no Sunday date has been stored.
     */
    public String getOfflineDateSun(){
        return prefs.getString("date_offline_sun", "");
    }


}
