/*
 * Buzzes the device for 200 ms. vibrate is throttled through the shared static lastVibrateTime,
 * while vibrateNormal always vibrates and leaves that timestamp untouched.
 */
package com.norletia.tggble.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动工具类
 */
public class VibratorUtils {
    private static final long VIBRATE_PERIOD = 200;
    private static final long MIN_VIBRATE_INTERVAL = VIBRATE_PERIOD * 25;
    private static long lastVibrateTime = 0;

    public static void vibrate(Context context) {

        // Zero means nothing has vibrated yet, so the first call always runs. The interval is 200
        // * 25 = 5000 ms: if the last accepted call was at 1000 ms, a call at 5500 ms is skipped
        // and one at 6001 ms runs.
        if (lastVibrateTime == 0 || System.currentTimeMillis() - lastVibrateTime > MIN_VIBRATE_INTERVAL) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PERIOD);
            lastVibrateTime = System.currentTimeMillis();
        }

    }

    public static void vibrateNormal(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_PERIOD);
    }
}
