/*
 * Reads and writes app settings as key/value pairs in one private SharedPreferences file named
 * "HesabdarPlusSettings", through static helpers that each open that file again from the Context
 * they are given. Every writer commits synchronously and then sets isSettingsUpdated to -1. The
 * string and int writers also raise isUnitUpdated when the key is UNIT, so other code can poll
 * these flags to notice changes; nothing here clears them. The typed getters return the caller's
 * default both when the key is absent and when the stored value has another type.
 */
package ir.pritevel.hesabdarplus;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingHelper {

    public static final String APPLICATION_FIRST_RUN = "app_first_run";

    public static final String AUTO_BACKUP = "auto_backup";
    public static final String APPLICATION_MODE = "application_mode";

    public static final String DROPBOX_KEY = "main_number1";
    public static final String DROPBOX_SECRET = "main_number2";

    public static final String ALARM_CONTROLLER = "main_alarm";
    public static final String CHECK_ALARM_DAY = "check_alarm_day";
    public static final String ALARM_TIME = "main_alarm_time";

    public static final String MESSAGE_COUNTER = "main_msg_counter";
    /** The address the update check reads the newest version from. */
    public static final String UPDATE_URL = "update_url";

    public static final String ACCOUNT_VISIBILITY = "stat_account_visibility";
    public static final String OVERVIEW_VISIBILITY = "stat_overview_visibility";
    public static final String PERSON_VISIBILITY = "stat_person_visibility";

    public static final String TRANSACTIONS_SORT_ASC = "transaction_sort_asc";

    /**
     * Unlike the keys above, these are not final, so assigning to one changes which preference key
     * every later caller reads and writes.
     */
    public static String PASS_ON = "key_flag";
    public static String PASS = "key";
    public static String LAST_STATISTICS_VIEW = "last_statistics_view";
    public static String UNIT = "unit";
    public static String ALL_ACCOUNT = "all_account";

    /**
     * Set to -1 by every write and by remove below, and never reset in this class.
     */
    public static byte isSettingsUpdated = 0;
    /**
     * Raised only by putString and putInt when the key equals UNIT; putLong, putBoolean and remove
     * leave it unchanged.
     */
    public static boolean isUnitUpdated = false;

    public static void putString(Context con, String key, String value) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shp.edit();
        edit.putString(key, value);
        // commit writes to disk before returning, so a read made right after this sees the new
        // value; the calling thread blocks while it writes.
        edit.commit();
        isSettingsUpdated=-1;
        // The UNIT check runs after the commit, so the flag is raised only once the new unit is
        // stored.
        if(key.equals(UNIT))
            isUnitUpdated=true;

    }

    public static void putInt(Context con, String key, int value) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shp.edit();
        edit.putInt(key, value);
        edit.commit();
        isSettingsUpdated=-1;
        if(key.equals(UNIT))
            isUnitUpdated=true;
    }

    public static void putLong(Context con, String key, long value) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shp.edit();
        edit.putLong(key, value);
        edit.commit();
        isSettingsUpdated=-1;
    }

    public static void putBoolean(Context con, String key, boolean value) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shp.edit();
        edit.putBoolean(key, value);
        edit.commit();
        isSettingsUpdated=-1;
    }

    /**
     * Works like getString with a null default: an absent key gives null. It has no catch, so a
     * key that holds a non-string value throws ClassCastException here.
     */
    public static String loadSetting(Context con, String key) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String str = shp.getString(key, null);
        return str;
    }

    public static String getString(Context con, String key, String defaultValue) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String str = shp.getString(key, defaultValue);
        return str;
    }

    public static int getInt(Context con, String key, int defaultValue) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        int result;
        // SharedPreferences.getInt throws ClassCastException when the key holds another type, and
        // the catch turns that into defaultValue. For example, a key written with putLong and read
        // here returns defaultValue, not the stored number.
        try {
            result = shp.getInt(key, defaultValue);
        }catch (Exception e){
            result=defaultValue;
        }
        return result;
    }

    public static long getLong(Context con, String key, long defaultValue) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        long result;
        // Same fallback as getInt: a key stored as an int or string returns defaultValue instead
        // of throwing.
        try {
            result = shp.getLong(key, defaultValue);
        }catch (Exception e){
            result=defaultValue;
        }
        return result;
    }

    public static boolean getBoolean(Context con, String key, boolean defaultValue) {
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        boolean result;
        try {
            result = shp.getBoolean(key, defaultValue);
        }catch (Exception e){
            result=defaultValue;
        }
        return result;
    }

    /**
     * After this, the getters return their defaults for the key. The updated flag is set, but
     * isUnitUpdated is left alone even for UNIT.
     */
    public static void remove(Context con, String key){
        String preferenceName = "HesabdarPlusSettings";
        SharedPreferences shp = con.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shp.edit();
        edit.remove(key);
        edit.commit();
        isSettingsUpdated=-1;
    }
}
