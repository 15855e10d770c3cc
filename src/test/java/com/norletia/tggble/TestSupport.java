package com.norletia.tggble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.widget.EditText;

import backend.BackendServer;

import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.customerlistener.OnGapClickListener;
import com.norletia.tggble.db.DeviceKeeper;
import com.norletia.tggble.db.ModelKeeper;
import com.norletia.tggble.db.UserInfoKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.service.GeTuiMsgService;
import com.norletia.tggble.utils.PhoneMacUtil;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Shared by the tests and the start: the host's Bluetooth, and following the activities the app starts. */
public class TestSupport {
    /**
     * One server for the JVM. Later calls reuse it and its port.
     */
    private static BackendServer server;

    /** The backend replacement on a free loopback port, the app and the firmware hosts pointed at it. */
    public static synchronized BackendServer backend() {
        if (server == null) {
            // Port 0 lets the system choose a free port; port() gives the one chosen.
            server = BackendServer.start(0);
            System.setProperty("server.address", "http://127.0.0.1:" + server.port());
            // The proxy properties send plain-http requests for any host to the same server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /**
     * A fresh start of the app on a phone with Bluetooth LE, pointed at the backend replacement:
     * the session singleton is new and MyApplication is bound to a real BLEService, as on a phone.
     */
    public static BLEService app() {
        // The backend comes first, so server.address and the proxy are set before any app code
        // runs.
        backend();
        bluetooth(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // INSTANCE is replaced through the private constructor, so no session state carries over
        // from an earlier test in the same JVM.
        try {
            Constructor<SessionManager> fresh = SessionManager.class.getDeclaredConstructor();
            fresh.setAccessible(true);
            Field instance = SessionManager.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, fresh.newInstance());
            // statics a new process would start without: the keepers hold the first app's context (a new
            // app has its own database), PhoneMacUtil the first context and box version, the menu its last click,
            // MyApplication the activities of earlier runs
            for (Object[] f : new Object[][] {{UserInfoKeeper.class, "context", app}, {DeviceKeeper.class, "mContext", app},
                    {ModelKeeper.class, "mContext", app}, {PhoneMacUtil.class, "context", null},
                    {PhoneMacUtil.class, "strDeviceVersion", "E"}, {OnGapClickListener.class, "lastClickTime", 0L},
                    {MyApplication.class, "instance", new MyApplication()}}) {
                // Each row holds a class, the name of a static field and the value to set.
                Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
                field.setAccessible(true);
                field.set(null, f[2]);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails here at once instead of leaving old state in place.
            throw new IllegalStateException(e);
        }
        // This service's binder is registered for bindService, so bindBLEService gets this same
        // instance. The idle delivers the connection.
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.onBind(new Intent(app, BLEService.class)));
        ((MyApplication) app).bindBLEService();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Sends a JSON body to the backend replacement, as a client other than the app would (a test's own setup). */
    public static JSONObject post(String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend().port() + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            // Status 400 and above is read from the error stream, because getInputStream throws
            // for it. The body is parsed as JSON either way.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a user on the backend replacement (setup for tests that need an account). */
    public static void register(String phone, String password) {
        // The values go into the JSON unescaped, so they must not contain quotes or backslashes.
        post("/api/register", "{\"Phone\":\"" + phone + "\",\"PassWord\":\"" + password + "\",\"RegisterType\":0}");
    }

    /** Logs in through LoginActivity as a user does; returns the MainActivity it opens. */
    public static Activity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_name)).setText(account);
        ((EditText) login.findViewById(R.id.txt_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Returns null if nothing starts within 8 s.
        return next(8000);
    }

    /** Connects the app to the box through BLEService and waits until the box took the PIN. */
    public static void connect(String mac) {
        MyApplication.getBLEService().connectBLEDevice(mac);
        // Throws with the state reached if PASSWORD_OK is not seen within 8 s.
        if (!idleUntil(8000, () -> SessionManager.getInstance().getState() == SessionManager.BLEDeviceState.PASSWORD_OK)) {
            throw new IllegalStateException("box not connected: " + SessionManager.getInstance().getState());
        }
    }

    /** The menu key pressed and released, as a user does. */
    public static void menuKey(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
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
        // The deadline is in real time. idle() runs only work that is already due and what other
        // threads have posted; it does not advance the looper's clock.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // done is checked at least once, even when ms is 0.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The pause gives background threads time to post. An interrupt ends the wait with
                // false.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next activity the app starts within ms milliseconds, created and shown; null if none. */
    public static Activity next(long ms) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // returned once. started[0] keeps it out of the lambda.
        idleUntil(ms, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (started[0] == null) return null;
        try {
            // The intent needs an explicit component; the class is loaded from its name.
            Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            // The activity is built with the intent that started it, so it sees that intent's
            // extras.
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
        // A view that is not visible is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are left out. getText gives the shown text, never the hint.
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Runs the push service that the GeTui SDK started, as the system would: each intent it was started with. */
    public static void pushService() {
        Intent i;
        // Drains every started service. Those other than GeTuiMsgService are dropped.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (GeTuiMsgService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(GeTuiMsgService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** The showing dialog that shows text, waited for up to ms (after connecting, the trial check's dialog may show too). */
    public static Dialog dialogWith(String text, long ms) {
        Dialog[] found = new Dialog[1];
        idleUntil(ms, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A later match overwrites an earlier one, so the last matching dialog is
                // returned.
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
