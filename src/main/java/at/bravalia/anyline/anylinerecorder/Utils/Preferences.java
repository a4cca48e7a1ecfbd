/*
 * Stores app settings and one-time dialog flags in a single private SharedPreferences file. A
 * singleton, created on first use, holds the preferences and one Editor that every setter shares.
 * Each setter puts one value and calls commit, which writes to storage synchronously on the
 * calling thread. Getters read directly from SharedPreferences with their own defaults. A key that
 * was never set therefore reads as upload-on-data off, first start true, no UUID, and every dialog
 * flag false.
 */
package at.bravalia.anyline.anylinerecorder.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String SHARED_PREFS_ANYLINE = "AnylinePreferences";
    private static final String PREFS_UPLOAD_ON_DATA = "mobile_data_upload";
    private static final String PREFS_FIRST_START = "first_start";
    private static final String PREFS_UUID = "uuid";

    private static final String PREFS_SWITCH_OFF_DIALOG_DISPLAYED_ONCE = "switch_off_dialog_displayed";
    private static final String PREFS_NO_INTERNET_DIALOG_DISPLAYED_ONCE = "no_internet_dialog_displayed";
    private static final String PREFS_SWITCH_ON_WIFI_OFF_DIALOG_DISPLAYED_ONCE = "switch_on_wifi_off_dialog_displayed";


    /**
     * Created by the first getInstance call using that call's context; contexts passed in later
     * calls are ignored.
     */
    private static Preferences instance;
    private final SharedPreferences preferences;
    /**
     * One Editor is reused for every write. Each commit flushes the pending change, so the editor
     * is empty again for the next setter.
     */
    private final SharedPreferences.Editor editor;

    private Preferences(Context context) {
        // MODE_PRIVATE restricts the file to this app.
        preferences = context.getSharedPreferences(SHARED_PREFS_ANYLINE, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
        return instance;
    }

    public boolean isSwitchOn() {
        return preferences.getBoolean(PREFS_UPLOAD_ON_DATA, false);
    }

    public boolean isFirstStart() {
        // Defaults to true, so a fresh install counts as a first start until setFirstStartFinished
        // has stored false.
        return preferences.getBoolean(PREFS_FIRST_START, true);
    }

    public void setFirstStartFinished() {
        editor.putBoolean(PREFS_FIRST_START, false);
        // commit returns a success flag, which is not checked here.
        editor.commit();
    }

    public String getUUID() {
        // Returns null until setUUID has stored a value.
        return preferences.getString(PREFS_UUID, null);
    }

    public void setUUID(String uuid) {
        editor.putString(PREFS_UUID, uuid);
        editor.commit();
    }

    public void setAllowUploadOnData() {
        editor.putBoolean(PREFS_UPLOAD_ON_DATA, true);
        editor.commit();
    }

    public void setDenyUploadOnData() {
        editor.putBoolean(PREFS_UPLOAD_ON_DATA, false);
        editor.commit();
    }

    /**
     * Each dialog flag has a setter for true, a setter for false and a reader, all working on the
     * same key.
     */
    public void setSwitchOffDialogDisplayedTrue() {
        editor.putBoolean(PREFS_SWITCH_OFF_DIALOG_DISPLAYED_ONCE, true);
        editor.commit();
    }

    public void setSwitchOffDialogDisplayedFalse() {
        editor.putBoolean(PREFS_SWITCH_OFF_DIALOG_DISPLAYED_ONCE, false);
        editor.commit();
    }

    public boolean wasSwitchOffDialogDisplayed() {
        return preferences.getBoolean(PREFS_SWITCH_OFF_DIALOG_DISPLAYED_ONCE, false);
    }

    public void setNoInternetDialogDisplayedTrue() {
        editor.putBoolean(PREFS_NO_INTERNET_DIALOG_DISPLAYED_ONCE, true);
        editor.commit();
    }

    public void setNoInternetDialogDisplayedFalse() {
        editor.putBoolean(PREFS_NO_INTERNET_DIALOG_DISPLAYED_ONCE, false);
        editor.commit();
    }

    public boolean wasNoInternetDialogDisplayed() {
        return preferences.getBoolean(PREFS_NO_INTERNET_DIALOG_DISPLAYED_ONCE, false);
    }

    public void setSwitchOnWifiOffDialogDisplayedTrue() {
        editor.putBoolean(PREFS_SWITCH_ON_WIFI_OFF_DIALOG_DISPLAYED_ONCE, true);
        editor.commit();
    }

    public void setSwitchOnWifiOffDialogDisplayedFalse() {
        editor.putBoolean(PREFS_SWITCH_ON_WIFI_OFF_DIALOG_DISPLAYED_ONCE, false);
        editor.commit();
    }

    public boolean wasSwitchOnWifiOffDialogDisplayed() {
        return preferences.getBoolean(PREFS_SWITCH_ON_WIFI_OFF_DIALOG_DISPLAYED_ONCE, false);
    }

}
