/*
 * Recognises short text messages from a connected device by their fixed shape and records what
 * they carry: the battery level in SessionManager, and the version, MAC, free-op, wash and
 * auto-lock settings through UsageInfoKeeper. Each parser returns true only when the string
 * matched its own format and false otherwise, so the methods can be tried one after another on the
 * same message. notifyLowBatteryIfNeeds builds on parseBatteryData and adds a once-a-day
 * low-battery notification tracked in the "config" preferences.
 */
package com.norletia.tggble.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.norletia.tggble.R;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.SessionManager;

public class ParseDataUtils {

    /**
     * return: the battry value
     * -1 means invalid battery value
     * */
    public static int parseBatteryData(String str) {
        if(str == null || str.length() < 3) {
            return -1;
        }
        // Only the first three characters count: "85V..." yields 85, while "5V" is too short and
        // returns -1. If the first two characters are not an integer, Integer.parseInt throws
        // NumberFormatException.
        String dataStr = str.substring(0, 3);
        if(dataStr.endsWith("V")) {
            int battery = Integer.parseInt(dataStr.substring(0, dataStr.length() - 1));
            SessionManager.getInstance().setBattery(battery);
            return battery;
        }
        return -1;
    }
    /**
     * parse lock`s battery, and notify user when battery is lower than 30
     * @param str
     * @return means this is data we are expected
     */
    public static boolean notifyLowBatteryIfNeeds(String str, Context context) {
        // Returns true for any valid reading, whether or not it notifies, because the message was
        // recognised as battery data.
        int battery = parseBatteryData(str);
        if(battery != -1) {
            final SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            //notify low battery if it is needs
            long lastNotification = sp.getLong("notification", 0);
            // The stored time defaults to 0, which is never today, so the first low reading
            // notifies; after that there is at most one notification per calendar day. A reading
            // of exactly 30 does not notify.
            if (!DateUtils.isToday(lastNotification)) {
                if (battery < 30) {
                    SharedPreferences.Editor editor = sp.edit();
                    // commit writes synchronously, so the day is recorded before the notification
                    // is posted.
                    editor.putLong("notification", System.currentTimeMillis());
                    editor.commit();
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentTitle(context.getString(R.string.notification_title));
                    builder.setContentText(context.getString(R.string.notification_content));
                    builder.setWhen(System.currentTimeMillis());
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    builder.setSmallIcon(R.drawable.ic_launcher);
                    Notification notification = builder.getNotification();
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // The fixed id 1 makes a later notification replace one still shown;
                    // FLAG_AUTO_CANCEL dismisses it when tapped.
                    manager.notify(1, notification);
                    ToastHelper.showToastAbove(context.getString(R.string.notification_content), Toast.LENGTH_LONG);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * parse device version data
     * @param str
     * @param context
     * @return if we can parse the data
     */
    public static boolean parseVersionData(String str, Context context) {
        if(str != null && str.startsWith("v")) {
            // Stores the text after the leading "v": "v1.2" becomes "1.2", and a bare "v" stores
            // an empty string.
            UsageInfoKeeper.writeUsageInfo(context, "last_ble_device_version", str.substring(1, str.length()));
            return true;
        }
        return false;
    }

    /**
     * parse device mac data
     * @param str
     * @param context
     * @return if we can parse this data
     */
    public static boolean parseMacData(String str, Context context) {
        // Expects twelve characters followed by "MAC": "AABBCCDDEEFFMAC" is stored as
        // "AA:BB:CC:DD:EE:FF". The twelve characters are not checked to be hex.
        if(str != null && str.length() == 15 && str.substring(12, 15).equals("MAC")) {
            String retMac = str.substring(0, 12);
            StringBuffer sb = new StringBuffer();
            sb.append(retMac.substring(0, 2));
            sb.append(":");
            sb.append(retMac.substring(2, 4));
            sb.append(":");
            sb.append(retMac.substring(4, 6));
            sb.append(":");
            sb.append(retMac.substring(6, 8));
            sb.append(":");
            sb.append(retMac.substring(8, 10));
            sb.append(":");
            sb.append(retMac.substring(10, 12));
            UsageInfoKeeper.writeUsageInfo(context, "macs",sb.toString() );
            return true;
        }
        return false;
    }

    public static boolean parseFreeOpData(String str, Context context) {
        if (str != null && str.length() > 0) {
            if (!TextUtils.isEmpty(str)) {
                // The message is stored unchanged, including its "free" prefix.
                if(str.startsWith("free")) {
                    UsageInfoKeeper.writeUsageInfo(context, "freeop", str);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean parseWashData(String str, Context context) {
        if (str != null && str.length() > 0) {
            // Matching is exact and case-sensitive; any other non-empty string returns false
            // without writing.
            if ("washon".equals(str)) {
                UsageInfoKeeper.writeUsageInfo(context, "ble_shake_wash", true);
                return true;
            } else if ("washoff".equals(str)) {
                UsageInfoKeeper.writeUsageInfo(context, "ble_shake_wash", false);
                return true;
            }
        }
        return false;
    }

    public static boolean parseAutoLockData(String str, Context context) {
        if (str != null && str.length() > 0) {
            // The same exact-match rule applies: "mlock1" stores true and "mlock0" stores false.
            if ("mlock1".equals(str)) {
                UsageInfoKeeper.writeUsageInfo(context, "ble_shake_auto_lock", true);
                return true;
            } else if ("mlock0".equals(str)) {
                UsageInfoKeeper.writeUsageInfo(context, "ble_shake_auto_lock", false);
                return true;
            }
        }
        return false;
    }
}
