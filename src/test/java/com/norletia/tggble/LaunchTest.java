/*
 * Drives the launcher screen under Robolectric through three starts: Bluetooth on with a stored
 * box version, Bluetooth off until the enable request comes back approved, and Bluetooth LE
 * reported as missing. Each test calls TestSupport.app() first, then builds the launcher and
 * follows where it goes, using TestSupport.next to fetch the next activity opened, or null when
 * none comes.
 */
package com.norletia.tggble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.norletia.tggble.db.UsageInfoKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen and where it goes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashShowsVersionsThenMainWithoutStoredUser() {
        TestSupport.app();
        // The stored value is what the launcher shows after the device-version label, so the
        // second assertion expects that label followed by it.
        UsageInfoKeeper.writeUsageInfo(RuntimeEnvironment.getApplication(), "last_ble_device_version", "E1.2");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertEquals("App version:1.0", ((TextView) launcher.findViewById(R.id.txt_version)).getText().toString());
        assertEquals(launcher.getString(R.string.device_version) + "E1.2",
                ((TextView) launcher.findViewById(R.id.ble_version)).getText().toString());
        // The launcher moves on by itself, so the test waits for the next activity instead of
        // clicking anything.
        Activity next = TestSupport.next(8000);
        assertNotNull(next);
        assertEquals(MainActivity.class, next.getClass());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void bluetoothSwitchedOnFromTheSplashOpensMainOnce() {
        TestSupport.app();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        // With the adapter disabled, the launcher's first started intent is the enable request; it
        // is reused below as the request whose result is fed back.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the user says yes
        // Pausing before the result and resuming after matches the order Android uses when a
        // result returns from another activity.
        c.pause();
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, null);
        c.resume();
        assertEquals(MainActivity.class, TestSupport.next(8000).getClass());
        // A second wait that finds nothing proves the approved result opens the main screen only
        // once.
        assertNull(TestSupport.next(1500));
    }

    @Test
    public void withoutBluetoothLeTheSplashSaysSoAndCloses() {
        TestSupport.app();
        // The dialog text checked below shows this makes the launcher see no Bluetooth LE support.
        TestSupport.bluetooth(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView())
                .contains(launcher.getString(R.string.tips_device_not_support_ble)));
        // The dialog's left button closes the launcher; idling the main looper runs the posted
        // work before isFinishing is read.
        dialog.findViewById(R.id.btn_dialog_left).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }
}
