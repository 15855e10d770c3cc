/*
 * Wraps one private SharedPreferences file for usage settings, with overloaded writeUsageInfo and
 * readUsageInfo methods for boolean, String, long and int values, plus a clear method. The public
 * constants name entries in that file, and OnGapClickListener reads its "freeop" flag here through
 * the String reader. Every writer commits synchronously and returns commit's result, or false when
 * context or key is null; every reader returns its default in that case. The static type of the
 * value or default argument chooses the overload, so an int literal default picks the int reader.
 */
package com.norletia.tggble.db;

import android.content.Context;
import android.content.SharedPreferences;

public class UsageInfoKeeper {

    /**
     * All entries share this file name, so clearUsageInfo wipes every key below.
     */
    private static final String PERFER_NAME = "com_sf_ble_usage";

    public static final String KEY_USAGE_BLE_INTENSITY = "intensity";
    public static final String KEY_USAGE_BLE_QUICK = "quick";
    public static final String KEY_USAGE_BLE_OPEN_SOUND = "open_sound";
    public static final String KEY_USAGE_BLE_CLOSE_SOUND = "close_sound";
    public static final String KEY_USAGE_BLE_RSSI_SOUND = "rssi_sound";
    public static final String KEY_USAGE_BLE_BLE_CONNECT_SOUND= "ble_connect_sound";
    public static final String KEY_USAGE_BLE_CONNECTED_TIME= "ble_device_connected_time";

    public static final String KEY_USAGE_BLE_TRUNK = "ble_shake_trunk";
    public static final String KEY_USAGE_BLE_WASH = "ble_shake_wash";
    public static final String KEY_USAGE_BLE_AUTO_LOCK = "ble_shake_auto_lock"; // AutoLock自动锁车
    public static final String KEY_USAGE_REMOTE_START = "remote_start"; //remote start 远程启动

    public static final String KEY_USAGE_BLE_AUTO_UNLOCK = "AutoUnlock"; // AutoUnlock自动解锁
    public static final String KEY_USAGE_BLE_AUTO_LOCK_WINDOW = "AutoLockWindow"; // AutoLock锁车时窗户自动上升
    public static final String KEY_USAGE_BLE_LOCK_WINDOW_DELAY = "LockWindowDelay"; // AutoLock锁车时窗户自动上升的延时

    public static final String KEY_USAGE_LAST_DEVICE_VERSION = "last_ble_device_version";
    public static final String LAST_MAC = "last_mac";
    public static final String KEY_GPSX = "GPSX";
    public static final String KEY_GPSY = "GPSY";

    /**
     * 写入使用信息
     *
     * @param context
     * @param boolValue
     * @return
     */
    public static boolean writeUsageInfo(Context context, String key, boolean boolValue) {
        if (context == null || key == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, boolValue);
        // commit blocks until the data is written and returns true on success.
        return editor.commit();
    }

    /**
     * 读取使用信息
     *
     * @param context
     * @return
     */
    public static boolean readUsageInfo(Context context, String key, boolean defaultValue) {
        // A value must be read back with the overload matching the type it was stored with,
        // because SharedPreferences getters throw ClassCastException when the stored type differs.
        if (context == null || key == null) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * 写入String
     *
     * @param context
     * @param data
     * @return
     */
    public static boolean writeUsageInfo(Context context, String key, String data) {
        // Unlike the other writers, this one rejects a null data string and returns false instead
        // of storing it.
        if (context == null || key == null || data == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, data);
        return editor.commit();
    }

    public static String readUsageInfo(Context context, String key) {
        // Returns null when the key is absent or when context or key is null, so callers such as
        // OnGapClickListener put the constant on the left of equals.
        if (context == null || key == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * 写入Long
     *
     * @param context
     * @param longValue
     * @return
     */
    public static boolean writeUsageInfo(Context context, String key, long longValue) {
        if (context == null || key == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored as a long, so read it back with a long default such as 0L.
        editor.putLong(key, longValue);
        return editor.commit();
    }

    /**
     * 读取Long
     *
     * @param context
     * @return
     */
    public static long readUsageInfo(Context context, String key, long defaultValue) {
        // Selecting this overload needs a long default such as 0L; a plain 0 picks the int reader
        // instead.
        if (context == null || key == null) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        return pref.getLong(key,
                defaultValue);
    }

    /**
     * 写入Int
     *
     * @param context
     * @param intValue
     * @return
     */
    public static boolean writeUsageInfo(Context context, String key, int
            intValue) {
        if (context == null || key == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored as an int, so the long reader on the same key throws ClassCastException.
        editor.putInt(key, intValue);
        return editor.commit();
    }

    /**
     * 读取Int
     *
     * @param context
     * @return
     */
    public static int readUsageInfo(Context context, String key, int
            defaultValue) {
        if (context == null || key == null) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        return pref.getInt(key,
                defaultValue);
    }

    /**
     * 清除使用信息
     *
     * @param context
     * @return
     */
    public static boolean clearUsageInfo(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PERFER_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Removes every key in the usage file, including the connection time, GPS and last MAC
        // entries.
        editor.clear();
        return editor.commit();
    }

}
