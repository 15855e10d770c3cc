/*
 * Shows toasts from a string or a string resource, with the default or a given length and
 * optionally near the top of the screen. Every public call goes through one private method that
 * posts the toast to the main thread on the application context.
 */
package com.norletia.tggble.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.norletia.tggble.MyApplication;

/**
 * Toasts on the application context; callable from any thread, the toast is posted to the main looper.
 */
public class ToastHelper {
    /**
     * Bound to the main looper when the class loads, so posting works from any thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId) {
        showToast(MyApplication.getAppContext().getString(resId));
    }

    public static void showToast(String msg, int duration) {
        show(msg, duration, false);
    }

    public static void showToastAbove(String msg, int duration) {
        show(msg, duration, true);
    }

    private static void show(final String msg, final int duration, final boolean above) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MyApplication.getAppContext(), msg, duration);
                if (above) {
                    // Places the toast top-centred, 200 pixels down, instead of at its default
                    // position.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                }
                toast.show();
            }
        });
    }
}
