package com.norletia.tggble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.utils.PhoneMacUtil;

import device.CarBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The box's firmware upgrade (OAD) from the menu, and the trial check after connecting. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String MAC = "A1:B2:C3:D4:E5:F6";
    private static final File SDCARD = new File("/sdcard");
    private final CarBox box = new CarBox(MAC, "TuGG");
    private boolean madeSdcard;

    /** The app keeps the firmware under the phone's fixed path /sdcard/QCarkey: the host provides /sdcard. */
    @Before
    public void sdcard() {
        // Set only when this test created /sdcard, so cleanUp never deletes a directory that was
        // already there.
        madeSdcard = !SDCARD.exists() && SDCARD.mkdir();
    }

    @After
    public void cleanUp() {
        // The file goes first: File.delete fails on a directory that is not empty.
        new File("/sdcard/QCarkey/HeiMao.bin").delete();
        new File("/sdcard/QCarkey").delete();
        if (madeSdcard) SDCARD.delete();
    }

    /** The app started from the splash screen and connected to the box, its first replies read; returns MainActivity. */
    private Activity started() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity main = TestSupport.next(8000);
        TestSupport.connect(MAC);
        // The test waits until the box has received getsetstate, so the connection's first
        // exchanges are over before it acts.
        TestSupport.idleUntil(5000, () -> box.received().contains("getsetstate"));
        return main;
    }

    /** The dialog on screen that shows text, or null. */
    private static Dialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches a substring of the joined texts. TestSupport.dialogWith needs one whole text
            // instead.
            if (d.isShowing() && TestSupport.texts(d.getWindow().getDecorView()).toString().contains(text)) return d;
        }
        return null;
    }

    /** Firmware update chosen from the menu that the menu key opens, the code entered and confirmed. */
    private static void upgradeFromTheMenuKey(Activity main, String code) {
        TestSupport.menuKey(main);
        main.findViewById(R.id.layout_oad).performClick();
        Dialog dialog = shown("刷机有风险");
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(code);
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
    }

    private static String version(Activity a) {
        return UsageInfoKeeper.readUsageInfo(a, UsageInfoKeeper.KEY_USAGE_LAST_DEVICE_VERSION);
    }

    @Test
    public void upgradeFromTheMenuTakesTheCodeThenWritesTheServedImageToTheBox() throws Exception {
        TestSupport.app();
        box.install();
        MainActivity main = (MainActivity) started();
        // Opens the side menu directly instead of with the menu key.
        main.toggle();
        main.findViewById(R.id.layout_oad).performClick();
        Dialog code = shown("刷机有风险");
        EditText input = code.findViewById(R.id.et_dialog_input);
        input.setText("999");
        code.findViewById(R.id.btn_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong code only shows a toast: the dialog stays open and nothing reaches the box.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(code.isShowing());
        assertFalse(box.received().contains("getmoto"));

        input.setText("141");
        code.findViewById(R.id.btn_dialog_positive).performClick();
        assertFalse(code.isShowing());
        // getmoto, the probe, the download, then the image block by block; the box restarts with it
        assertTrue(TestSupport.idleUntil(20000, () -> shown("刷机完成") != null));
        // The box's image must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/firmware/tggE.bin")), box.image());
        assertEquals("E2.1", version(main));
        // Right after flashing the box restarts, so the app has no connection.
        main.findViewById(R.id.layout_oad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未连接设备", ShadowToast.getTextOfLatestToast());
        // 30 s later the app connects again and reads the new version
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestSupport.idleUntil(5000, () -> "E2.2".equals(version(main))));
    }

    @Test
    public void aBle4BoxRestartsInImageAAndTakesTheServedImageBlockAfterBlock() throws Exception {
        TestSupport.app();
        CarBox ble4 = new CarBox(MAC, "TuGG").ble5(false);
        ble4.install();
        MainActivity main = (MainActivity) started();
        upgradeFromTheMenuKey(main, "141");
        // the download, goimagea: the box restarts in image A; 2 s later the app connects again, 3 s on it
        // finds the box's four services and writes the image header, then a block every 20 ms
        assertTrue(TestSupport.idleUntil(20000, ble4::isImageA));
        assertTrue(TestSupport.idleUntil(10000, () -> {
            // Each round advances the looper's clock by 500 ms. The 2 s and 3 s delays and the 20
            // ms block timer are delayed posts that idle() alone would never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shown("刷机完成") != null;
        }));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/firmware/QCarKey.bin")), ble4.image());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestSupport.idleUntil(5000, () -> "E2.2".equals(version(main))));
    }

    @Test
    public void aBoxWithAMotorTakesTheMotorImage() throws Exception {
        TestSupport.app();
        box.moto(true).install();
        MainActivity main = (MainActivity) started();
        upgradeFromTheMenuKey(main, "141");
        assertTrue(TestSupport.idleUntil(20000, () -> shown("刷机完成") != null));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/firmware/tggh.bin")), box.image());
    }

    @Test
    public void anUpgradeCutOffAfterItsDownloadIsOfferedAgainOnTheScienceScreen() {
        TestSupport.app();
        box.install();
        MainActivity main = (MainActivity) started();
        main.toggle();
        main.findViewById(R.id.layout_oad).performClick();
        Dialog code = shown("刷机有风险");
        ((EditText) code.findViewById(R.id.et_dialog_input)).setText("131");
        code.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(TestSupport.idleUntil(5000, () -> box.received().contains("getmoto")));
        box.disconnect(); // out of range while the image downloads: step 2 can't start
        assertTrue(TestSupport.idleUntil(8000, () -> shown("第2步") != null));
        // Not a single block of the image was written.
        assertEquals(null, box.image());

        // A second start on the same app, as the next launch.
        main = (MainActivity) started();
        main.toggle();
        main.findViewById(R.id.tv_science_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown("检测到上次升级未完成,是否继续？").findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(shown("刷机有风险") != null);
    }

    private static void pressLock(Activity main) {
        View lock = main.findViewById(R.id.tv_lock);
        // The touch lands at (1, 1) inside the view. The down and the up are both needed for a
        // press.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterConnectingTheServerRefusesTheLicenceAndTheLocalTrialDecides() {
        TestSupport.app();
        box.install();
        Activity main = started();
        // the refusal (not a failed request, which only notifies) opens the order-phone dialog of a new 7-day trial
        assertTrue(TestSupport.idleUntil(5000, () -> shown("您的体验时间还有7天") != null));
        pressLock(main);
        assertTrue(TestSupport.idleUntil(3000, () -> box.received().contains("Button1Down")));

        // 11 days on (the host's clock stays: the trial's stored end moves back instead), the next start
        UsageInfoKeeper.writeUsageInfo(main, MAC, PhoneMacUtil.GetMoreDays(7 - 11));
        box.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        main = started();
        assertTrue(TestSupport.idleUntil(5000, () -> shown("体验已过期，即将失去体验功能") != null));
        assertTrue(box.received().contains("useautokey0"));
        // The count before the press. The same count after it means the expired trial sent nothing
        // to the box.
        int sent = box.received().size();
        pressLock(main);
        assertEquals("此功能体验已结束，请联系客服开通", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, box.received().size());
    }
}
