/*
 * Keeps one app-wide alternative-mode flag in a static field and stores it in the private
 * preferences file "working_mode" under "is_alt_mode_on". setIsOn updates the field and then
 * writes it; loadState reads it back into the field with false as default. isOn only reports the
 * field, so it shows the saved value only after loadState has run, as MainActivity.onCreate does.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.noveogroup.android.log.Log;

public class ModeManager {

    private static final ModeManager ourInstance = new ModeManager();
    public static ModeManager getInstance() {
        return ourInstance;
    }

    /**
     * Static, so the singleton instance holds no state of its own.
     */
    private static boolean isAltModeOn = false;

    private ModeManager() {
    }

    public boolean isOn(){
        return isAltModeOn;
    }

    public static void setIsOn(Context context, boolean isAltModeOn) {
        ModeManager.isAltModeOn = isAltModeOn;
        saveState(context, isAltModeOn);
    }

    private static void saveState(Context context, boolean isAltModeOn) {

        // With a null context the flag still changes in memory but is not persisted.
        if(context == null)
            return;

        try {
            SharedPreferences preferences = context.getSharedPreferences("working_mode", context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("is_alt_mode_on", isAltModeOn);
            // commit writes synchronously; its boolean result is ignored.
            editor.commit();
        } catch(Exception ex) {
            Log.e("saveState:%s", ex.toString());
        }
    }

    /**
     * @param context Activity context.
     * @return Whether the alternative mode is on.
     */
    public static boolean loadState(Context context) {

        // A null context returns false and leaves the in-memory flag unchanged.
        if(context == null)
            return false;

        boolean isAltModeOn = false;
        SharedPreferences preferences = context.getSharedPreferences("working_mode", context.MODE_PRIVATE);

        try {
            isAltModeOn = preferences.getBoolean("is_alt_mode_on", false);
        } catch(Exception ex) {
            Log.e("loadState:%s", ex.toString());
        }
        // After a read error the flag is set to false.
        ModeManager.isAltModeOn = isAltModeOn;

        return isAltModeOn;
    }
}
