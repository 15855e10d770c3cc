package com.norletia.tggble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.norletia.tggble.db.DeviceKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.service.QuickUnlockService;
import com.norletia.tggble.utils.PhoneMacUtil;
import com.norletia.tggble.utils.ThemeUtil;
import com.norletia.tggble.view.SmartCarView;

import device.CarBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Bluetooth car key: connecting, the key screens, the box password, reset, the volume keys and remote start, against the box stand-in and the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CarKeyTest {
    /**
     * as() logs in with this password, so every user in these tests shares it.
     */
    private static final String PWD = "secret1";

    /** Menu search lists the box, a row connects it (PIN), the box is kept and a new start reconnects by itself. */
    @Test
    public void searchConnectsTheBoxAndANewStartReconnectsIt() throws Exception {
        TestSupport.app();
        ThemeUtil.setTheme(RuntimeEnvironment.getApplication(), ThemeUtil.Theme.SCIENCE);
        CarBox box = new CarBox("A1:B2:C3:D4:E5:01", "TuGG").install();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        MainActivity main = (MainActivity) TestSupport.next(8000);
        // The side menu is opened before each of its items is tapped.
        main.toggle();
        main.findViewById(R.id.layout_search).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View pop = popup.getContentView();
        ListView list = pop.findViewById(R.id.listview);
        // Scanning is asynchronous, so wait for the first result.
        TestSupport.idleUntil(3000, () -> list.getAdapter().getCount() > 0);
        assertEquals(asList("TuGG\nA1:B2:C3:D4:E5:01"), TestSupport.texts(list));
        ((EditText) pop.findViewById(R.id.et_mac)).setText("A1B2C3");
        // A manual address must have 12 digits. Six are refused with a toast, and no connection is
        // made.
        pop.findViewById(R.id.tv_connect).performClick();
        idle();
        assertEquals("地址格式错误(12位数字)", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        TestSupport.idleUntil(5000, CarKeyTest::connected);
        assertFalse(popup.isShowing());
        assertEquals("已连接", SessionManager.getInstance().getStateDescribe());
        assertEquals(R.drawable.icon_ble_connect_03, drawable(main, R.id.iv_ble));
        // The box's first received line after connecting is the password line.
        assertEquals("Password131670", box.received().get(0));
        assertEquals("TuGG", DeviceKeeper.lastest().getName());
        // the phone pairs with the box: the bond receiver answers the system's PIN request
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, box.getDevice()), null);
        idle();
        // The PIN given for pairing is the same string that was sent as the password.
        assertEquals("Password131670", new String(shadowOf(box.getDevice()).getPin()));

        MyApplication.getBLEService().onDestroy(); // the app's process ends, a new one starts
        TestSupport.app();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        main = (MainActivity) TestSupport.next(8000);
        // The kept device name shows before any reconnection.
        assertEquals("TuGG", ((TextView) main.findViewById(R.id.tv_license_plate)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // BLEService's next tick
        assertTrue(TestSupport.idleUntil(5000, CarKeyTest::connected));
        assertEquals(R.drawable.icon_ble_connect_03, drawable(main, R.id.iv_ble));
    }

    /** Without login: each key screen sends its press and release, the screens show the box's answers; the checks refuse. */
    @Test
    public void eachKeyScreenWorksTheCar() throws Exception {
        TestSupport.app();
        CarBox box = new CarBox("A1:B2:C3:D4:E5:02", "TuGG").install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.id.tv_unlock); // not connected: nothing goes out
        assertTrue(box.received().isEmpty());
        TestSupport.connect("A1:B2:C3:D4:E5:02");
        // n marks what the box had already received, so from(box, n) checks only the lines sent
        // after it.
        int n = box.received().size();
        press(main, R.id.tv_unlock);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_door_open).getVisibility());
        press(main, R.id.tv_lock);
        assertEquals(View.GONE, main.findViewById(R.id.iv_door_open).getVisibility());
        press(main, R.id.tv_open_trunk);
        press(main, R.id.tv_close_window);
        assertEquals("一键开窗", ((TextView) main.findViewById(R.id.tv_close_window)).getText().toString());
        // Unlock, lock and trunk each send a Down and an Up for buttons 3, 1 and 2. The window key
        // sends a single line.
        assertEquals(asList("Button3Down", "Button3Up", "Button1Down", "Button1Up", "Button2Down", "Button2Up", "winup"), from(box, n));

        MyApplication.getBLEService().sendDataToDevice("fixop".getBytes()); // the box in fixed mode (free0)
        idle();
        n = box.received().size();
        theme(main, R.id.tv_science_theme);
        press(main, R.id.fl_unlock); // its release goes out by itself after 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Field locked = SmartCarView.class.getDeclaredField("isLocked");
        locked.setAccessible(true);
        assertFalse(((boolean[]) locked.get(main.findViewById(R.id.smartview)))[8]);
        press(main, R.id.fl_trunk); // too soon after the last press
        assertEquals("请勿频繁操作", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Button3Down", "Button3Up", "Button2Up"), from(box, n)); // a release always goes out

        n = box.received().size();
        theme(main, R.id.tv_audi);
        press(main, R.id.iv_trunk);
        theme(main, R.id.tv_custom);
        press(main, R.id.iv_unlock);
        theme(main, R.id.view_default);
        // Lets the grid lay out its cells before one is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = main.findViewById(R.id.gridview);
        press(main, grid.getChildAt(0).findViewById(R.id.btn_item));
        // Only the first five lines are checked.
        assertEquals(asList("Button2Down", "Button2Up", "Button3Down", "Button1Down", "Button1Up"), from(box, n).subList(0, 5));
    }

    /** Logged in: presses are logged on the server; a push service never online or offline over 10 min refuses as written. */
    @Test
    public void loggedInPressesAreLoggedAndOfflinePushIsChecked() throws Exception {
        TestSupport.app();
        Application app = RuntimeEnvironment.getApplication();
        CarBox box = new CarBox("A1:B2:C3:D4:E5:03", "TuGG").install();
        String phone = "13944440003";
        TestSupport.register(phone, PWD);
        // Binds the box to the user on the server, which gives the user the right to it.
        as(phone, "/admin/addMachines", "\"Machines\":{\"Mac\":\"A1:B2:C3:D4:E5:03\"}");
        MainActivity main = (MainActivity) TestSupport.login(phone, PWD);
        TestSupport.connect("A1:B2:C3:D4:E5:03");
        int n = box.received().size();
        press(main, R.id.tv_unlock);
        // With the push service never online, the first unlock only shows this dialog; nothing
        // reaches the box.
        TestSupport.dialogWith(main.getString(R.string.tips_getui_offline_24h), 3000).dismiss();
        pushService(true); // the push service comes online
        press(main, R.id.tv_unlock);
        press(main, R.id.tv_open_trunk);

        PushManager.getInstance().setOnline(app, false);
        pushService(false);
        Field offline = SessionManager.class.getDeclaredField("offlineTime");
        offline.setAccessible(true);
        // Backdates the offline time by 11 minutes, past the 10-minute limit, so a lock now asks
        // for the account password.
        offline.setLong(SessionManager.getInstance(), System.currentTimeMillis() - 11 * 60 * 1000);
        press(main, R.id.tv_lock);
        // A wrong password is refused, and nothing is sent.
        answer("123456");
        assertEquals("密码校验失败！", ShadowToast.getTextOfLatestToast());
        press(main, R.id.tv_lock);
        answer(PWD);
        assertEquals("Button1Down", box.received().get(box.received().size() - 1)); // held, as a finger holds it
        // The release follows within 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(asList("Button3Down", "Button3Up", "Button2Down", "Button2Up", "Button1Down", "Button1Up"), from(box, n));
        List<String> actions = new ArrayList<>();
        TestSupport.idleUntil(5000, () -> {
            JSONArray logs = as(phone, "/admin/getUserLog", "\"x\":0").optJSONArray("UserLog");
            actions.clear();
            for (int i = 0; i < logs.length(); i++) actions.add(logs.optJSONObject(i).optString("Action"));
            return actions.size() >= 2;
        });
        assertEquals(asList("2", "1"), actions); // offline, the lock is not reported

        // the grid's lock cell, checked the same way
        theme(main, R.id.view_default);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        n = box.received().size();
        press(main, ((GridView) main.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.btn_item));
        answer(PWD);
        // The grid cell sends only the press until the release arrives 500 ms later.
        assertEquals(asList("Button1Down"), from(box, n));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(asList("Button1Down", "Button1Up"), from(box, n));
    }

    /** The box password: six digits twice from the menu's item; the box takes them, the phone and the server keep them, the link comes back; not for a user without the right. */
    @Test
    public void changeTheBoxPassword() throws Exception {
        TestSupport.app();
        CarBox box = new CarBox("A1:B2:C3:D4:E5:04", "TuGG").version("vT2.1", "vT2.2").install();
        String phone = "13944440004";
        TestSupport.register(phone, PWD);
        as(phone, "/admin/addMachines", "\"Machines\":{\"Mac\":\"A1:B2:C3:D4:E5:04\"}");
        MainActivity main = (MainActivity) TestSupport.login(phone, PWD);
        main.toggle();
        main.findViewById(R.id.layout_change_pwd).performClick();
        idle();
        // Not connected yet, so the menu item shows a toast instead of opening the screen.
        assertEquals(main.getString(R.string.error_device_not_connect), ShadowToast.getTextOfLatestToast());
        TestSupport.connect("A1:B2:C3:D4:E5:04");
        PhoneMacUtil.QueryMac(main, ""); // the trial check after a connection: a T box is not checked
        main.findViewById(R.id.layout_change_pwd).performClick();
        ChangePwdActivity change = (ChangePwdActivity) TestSupport.next(3000);
        assertEquals("已连接", ((TextView) change.findViewById(R.id.txt_right)).getText().toString());
        // Five digits fail the length check and differing entries fail the match check. Only six
        // matching digits reach the box.
        submit(change, "24681", "24681");
        assertEquals(change.getString(R.string.passwordnumber), ShadowToast.getTextOfLatestToast());
        submit(change, "246810", "246811");
        assertEquals(change.getString(R.string.passwordsame), ShadowToast.getTextOfLatestToast());
        submit(change, "246810", "246810");
        assertEquals("246810", box.getPassword());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // Bluetooth off and on, then reconnect
        assertTrue(TestSupport.idleUntil(5000, CarKeyTest::connected));
        // The reconnect sends the new password. Three more lines follow it, hence the index
        // counted from the end.
        assertEquals("Password246810", box.received().get(box.received().size() - 4));
        assertEquals("246810", DeviceKeeper.getBLEDevice("A1:B2:C3:D4:E5:04").getAdminPwd());
        JSONObject machine = as(phone, "/admin/getMachineDetailInfo", "\"MacList\":{\"Mac\":\"A1:B2:C3:D4:E5:04\"}");
        assertEquals("246810", machine.optJSONObject("MachineInfo").optString("AdminPass"));
        // The change screen closes a few seconds after success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(change.isFinishing());

        // a user without the right to the box (who declines to ask for it) is refused; the box keeps its password
        TestSupport.register("13944440014", PWD);
        // Drops the first user's link and screen before the second user logs in.
        MyApplication.getBLEService().disconnectBLEDevice();
        main.onDestroy();
        main.finish();
        main = (MainActivity) TestSupport.login("13944440014", PWD);
        TestSupport.connect("A1:B2:C3:D4:E5:04");
        // The right button declines to ask for the right to the box.
        TestSupport.dialogWith(main.getString(R.string.tips_apply_device), 5000).findViewById(R.id.btn_dialog_right).performClick();
        main.toggle();
        main.findViewById(R.id.layout_change_pwd).performClick();
        submit(TestSupport.next(3000), "135790", "135790");
        assertEquals(main.getString(R.string.error_user_no_permission), ShadowToast.getTextOfLatestToast());
        assertEquals("246810", box.getPassword());
    }

    /** The menu's reset asks first; yes resets the box and opens the system's Bluetooth settings to unpair. */
    @Test
    public void resetTheBoxPairing() throws Exception {
        TestSupport.app();
        CarBox box = new CarBox("A1:B2:C3:D4:E5:05", "TuGG").install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.connect("A1:B2:C3:D4:E5:05");
        main.toggle();
        main.findViewById(R.id.layout_reset_settings).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(ask).contains(main.getString(R.string.restore)));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        main.findViewById(R.id.layout_reset_settings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one reset line is sent, because the cancelled dialog sent none.
        assertEquals(1, box.received().stream().filter("reset"::equals).count());
        assertEquals(main.getString(R.string.defaultsucces), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** Settings turn on the volume keys; with the screen off, down unlocks and up locks. */
    @Test
    public void volumeKeysWorkTheCarWithTheScreenOff() throws Exception {
        TestSupport.app();
        Application app = RuntimeEnvironment.getApplication();
        CarBox box = new CarBox("A1:B2:C3:D4:E5:06", "TuGG").install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.connect("A1:B2:C3:D4:E5:06");
        main.toggle();
        main.findViewById(R.id.layout_settings).performClick();
        Activity settings = TestSupport.next(3000);
        settings.findViewById(R.id.cb_quickunlock).performClick();
        // Settings may start other services first, so skip to QuickUnlockService.
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!QuickUnlockService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(QuickUnlockService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services, so the test creates and starts this one
        // itself.
        Robolectric.buildService(QuickUnlockService.class, started).create().startCommand(0, 1);
        int n = box.received().size();
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        volume(audio, -1); // screen on: the keys only change the volume
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        volume(audio, -1);
        volume(audio, +1);
        // With the screen off, down sends the unlock line and up sends the lock line, once each.
        assertEquals(asList("Button3Down1", "Button1Down1"), from(box, n));
    }

    /** Remote start needs the setting, then the operation code and a phone number once; later it calls that number. */
    @Test
    public void remoteStartCallsTheSavedNumber() throws Exception {
        TestSupport.app();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before the setting is on, start is refused with a toast.
        main.findViewById(R.id.tv_start).performClick();
        idle();
        assertEquals("基础版无启动功能", ShadowToast.getTextOfLatestToast());
        main.toggle();
        main.findViewById(R.id.layout_settings).performClick();
        TestSupport.next(3000).findViewById(R.id.cb_remote_start).performClick();
        main.findViewById(R.id.tv_start).performClick();
        // A wrong operation code is refused; the right one opens the phone-number dialog.
        answer("123");
        assertEquals("操作码错误", ShadowToast.getTextOfLatestToast());
        answer("670");
        Dialog sms = ShadowDialog.getLatestDialog();
        ((EditText) sms.findViewById(R.id.et_phone)).setText("1380013800");
        // Ten digits are refused as a phone number; eleven are accepted and saved.
        sms.findViewById(R.id.btn_create).performClick();
        idle();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) sms.findViewById(R.id.et_phone)).setText("13800138000");
        sms.findViewById(R.id.btn_create).performClick();
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains("请在手机的应用权限设置里给APP电话、短信、网络等权限"));
        // without the phone right the app asks for it instead of calling
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.tv_start).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent ask = shadowOf(main).getNextStartedActivity();
        // The permission screen receives just the missing permission in its extra.
        assertEquals(asList(Manifest.permission.CALL_PHONE), asList(ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.tv_start).performClick();
        AlertDialog safe = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(safe).contains("安全检查：停稳，锁车，P挡"));
        safe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the number saved earlier.
        assertEquals("tel:13800138000", call.getDataString());
    }

    /**
     * A new app process: the statics it would start afresh (Robolectric keeps them from test to test), then
     * TestSupport.app(). The keepers' context names the app whose database they use.
     */
    private static boolean connected() {
        // Connected here means the box has accepted the password.
        return SessionManager.getInstance().getState() == SessionManager.BLEDeviceState.PASSWORD_OK;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's press and release on the view, through the activity's window. */
    private static void press(Activity a, int id) {
        press(a, a.findViewById(id));
    }

    private static void press(Activity a, View v) {
        // Sums offsets up to the first ancestor attached to a window, then adds that ancestor's
        // window position, so the touch lands at the view's centre in window coordinates.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        View p = v; // a grid's cells may not know their window
        for (; !p.isAttachedToWindow(); p = (View) p.getParent()) {
            x += p.getLeft();
            y += p.getTop();
        }
        int[] at = new int[2];
        p.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        // Both events share down time t, so they form one gesture. Idling after each lets its
        // handlers run.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0));
            idle();
        }
    }

    /** Picks a key screen in the menu. */
    private static void theme(MainActivity main, int id) {
        main.toggle();
        main.findViewById(id).performClick();
        idle();
    }

    private static List<String> from(CarBox box, int n) {
        List<String> all = box.received();
        return all.subList(n, all.size());
    }

    private static int drawable(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> texts(Dialog d) {
        return TestSupport.texts(d.getWindow().getDecorView());
    }

    /** Types into the latest input dialog and presses its positive button. */
    private static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_dialog_input)).setText(text);
        d.findViewById(R.id.btn_dialog_positive).performClick();
        idle();
    }

    private static void submit(Activity a, String pwd, String again) {
        ((EditText) a.findViewById(R.id.et_password)).setText(pwd);
        ((EditText) a.findViewById(R.id.et_password_again)).setText(again);
        a.findViewById(R.id.btn_submit).performClick();
        idle();
    }

    private static void volume(AudioManager audio, int step) {
        // Moves the music volume one step, then sends the volume-changed broadcast for that stream
        // from the test.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + step, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        idle();
    }

    /** Runs the push services the GeTui SDK started, as the system would, until the session is online or offline. */
    private static void pushService(boolean online) {
        TestSupport.pushService();
        TestSupport.idleUntil(3000, () -> SessionManager.getInstance().isGeTuiOnline() == online);
    }

    /** The server as the user on another client (setup and checks): logs in there, then posts body with the new token. */
    private static JSONObject as(String phone, String path, String body) {
        JSONObject t = TestSupport.post("/api/login", "{\"Phone\":\"" + phone + "\",\"PassWord\":\"" + PWD + "\"}");
        // The body is spliced in after the UserId and the new Token from that login.
        return TestSupport.post(path, "{\"UserId\":" + t.optInt("UserId") + ",\"Token\":\"" + t.optString("Token") + "\"," + body + "}");
    }
}
