package com.norletia.tggble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/** Shared by the tests and the start: the host's Bluetooth, and following the activities the app starts. */
public class TestSupport {
    private static BackendServer server;

    /** The backend replacement on a free loopback port, the app and the firmware hosts pointed at it. */
    public static synchronized BackendServer backend() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("server.address", "http://127.0.0.1:" + server.port());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** A phone with Bluetooth LE, switched on (or, with supported false, without Bluetooth). */
    public static void bluetooth(boolean supported) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
        ShadowBluetoothAdapter.setIsBluetoothSupported(supported);
        if (supported) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
    }

    /** Runs the main looper (and lets background threads post to it) for up to ms milliseconds, until done is true. */
    public static boolean idleUntil(long ms, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next activity the app starts within ms milliseconds, created and shown; null if none. */
    public static Activity next(long ms) {
        final Intent[] started = new Intent[1];
        idleUntil(ms, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (started[0] == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews (buttons and fields included) under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
