/*
 * Drives the main screen's side menu under Robolectric and checks each item's effect: theme and
 * colour choice, grid edit mode, logout and login, the about, settings and feedback screens, help
 * links and exit. Most tests call TestSupport.app(), open the screen with the menu shown, act
 * through clicks, flings or window taps, then idle the main looper so posted work runs before
 * asserting. Several tests destroy the activity and call TestSupport.app() again to prove a choice
 * was stored rather than held in memory. Started activities and services are read from the
 * application's shadow queues, which each read drains.
 */
package com.norletia.tggble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletia.tggble.db.ModelKeeper;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.fragment.AudiFragment;
import com.norletia.tggble.fragment.MainFragment;
import com.norletia.tggble.fragment.TechnologyFragment;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.service.QuickUnlockService;
import com.norletia.tggble.utils.LogToFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import device.CarBox;

/** The main screen's menu: themes, the button grid, login/logout, about, settings, feedback, links, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Shared application whose shadow records the activities and services the app starts; the
     * helpers and tests read those queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and fully sets up the main screen, then sends the menu key; the assertion makes every
     * caller start with the side menu shown.
     */
    private static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.menuKey(ctl.get());
        assertEquals(View.VISIBLE, ctl.get().findViewById(R.id.menu_frame).getVisibility());
        return ctl;
    }

    /** A quick swipe of a finger across the window, from x to toX. */
    private static void fling(Activity a, float x, float toX) {
        // All events share one down time; the moves are 10 ms apart at five evenly spaced x
        // positions, e.g. from 5 to 250 they fall at 54, 103, 152, 201 and 250, and the up comes
        // at 50 ms, quick enough to read as a fling. y stays at 300.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (int i = 1; i <= 5; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, 300, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 300, 0));
        // Idling runs what the gesture posted, such as showing or hiding the menu.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static int background(MainActivity main) {
        // The colour is read from the background of the grid's parent view; that background must
        // be a ColorDrawable or the cast throws.
        return ((ColorDrawable) ((View) main.findViewById(R.id.gridview).getParent()).getBackground()).getColor();
    }

    private boolean quickUnlockStarted() {
        // Each getNextStartedService call removes one intent, so this drains the queue: a later
        // call sees only services started after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(QuickUnlockService.class.getName())) return true;
        }
        return false;
    }

    /** A finger's tap on the middle of v, through the activity's window. */
    private static void tap(Activity a, View v) {
        // Dispatching through the window rather than performClick lets the touch reach whatever
        // lies at that spot, as the grid's item clicks need; x and y are the view's centre in
        // window coordinates.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling for a second lets delayed work posted by the tap run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void leftButtonOfLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeAndColourPickedInTheMenuShowAndSurviveARestart() {
        TestSupport.app();
        ActivityController<MainActivity> ctl = open();
        MainActivity main = ctl.get();
        assertTrue(content(main) instanceof TechnologyFragment);
        View themes = main.findViewById(R.id.layout_change_theme);
        // The theme list stays hidden until the theme item is clicked.
        assertFalse(themes.isShown());
        click(main, R.id.layout_theme);
        assertTrue(themes.isShown());

        // Picking a theme swaps the content fragment and closes the menu.
        click(main, R.id.tv_audi);
        assertTrue(content(main) instanceof AudiFragment);
        assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());

        // a fling from the left edge opens the menu, one back closes it
        fling(main, 5, 250);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
        fling(main, 250, 5);
        assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
        fling(main, 5, 250);
        // After reopening the menu, custom colour 3 swaps in MainFragment and paints the grid's
        // backdrop in that colour.
        click(main, R.id.view_custom_3);
        assertTrue(content(main) instanceof MainFragment);
        int colour = main.getResources().getColor(R.color.color_theme_3);
        assertEquals(colour, background(main));

        // Destroying the activity and calling TestSupport.app() before a new open shows the
        // fragment and colour come from stored state, not from the old activity.
        ctl.pause().stop().destroy();
        TestSupport.app();
        MainActivity again = open().get();
        assertTrue(content(again) instanceof MainFragment);
        assertEquals(colour, background(again));
    }

    @Test
    public void editModeAddsAButtonInAnEmptyCellAndItsDeleteMarkRemovesIt() {
        TestSupport.app();
        ActivityController<MainActivity> ctl = open();
        MainActivity main = ctl.get();
        click(main, R.id.layout_edit_model);
        assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        // In edit mode the filled cell 0 shows a delete mark while the empty cell 5 shows none.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iv_delete).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(5).findViewById(R.id.iv_delete).getVisibility());

        // a filled cell opens nothing; the lock cell's mark does not remove it
        tap(main, grid.getChildAt(2));
        grid.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        // Cell 0 still holds its model after its mark was clicked.
        assertTrue(ModelKeeper.getBLEModelList().get(0).isHasModel());

        tap(main, grid.getChildAt(5));
        // Tapping empty cell 5 opens the add screen; the main screen is paused to match the switch
        // and resumed after the add screen finishes, so the checks below see the grid after its
        // return.
        ctl.pause();
        Activity add = TestSupport.next(2000);
        assertEquals(AddButtonActivity.class, add.getClass());
        // Choosing the voice entry stores a model in cell 5 and finishes the add screen.
        click(add, R.id.layout_voice);
        assertTrue(add.isFinishing());
        ctl.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ModelKeeper.getBLEModelList().get(5).isHasModel());
        assertEquals(View.VISIBLE, grid.getChildAt(5).findViewById(R.id.iv_delete).getVisibility());

        // after a fresh start the added button shows an image; the edit item marks it again
        ctl.pause().stop().destroy();
        TestSupport.app();
        ctl = open();
        main = ctl.get();
        grid = (GridView) main.findViewById(R.id.gridview);
        assertNotNull(((ImageView) grid.getChildAt(5).findViewById(R.id.iv_state)).getDrawable());
        click(main, R.id.layout_edit_model);
        assertEquals(View.VISIBLE, grid.getChildAt(5).findViewById(R.id.iv_delete).getVisibility());

        // The mark on the added button removes it: the cell's model flag clears and its mark
        // hides.
        grid.getChildAt(5).findViewById(R.id.iv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ModelKeeper.getBLEModelList().get(5).isHasModel());
        assertEquals(View.GONE, grid.getChildAt(5).findViewById(R.id.iv_delete).getVisibility());

        // the edit item again ends edit mode: no marks, an empty cell opens nothing
        TestSupport.menuKey(main);
        click(main, R.id.layout_edit_model);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.iv_delete).getVisibility());
        tap(main, grid.getChildAt(6));
        // An empty cell tapped outside edit mode starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginItemLogsOutThenOpensLoginAndBoxItemsSayNotConnected() {
        TestSupport.app();
        TestSupport.register("13800000011", "pass11");
        // The returned activity is cast to the main screen; the menu then shows the logout label
        // and the account-only items.
        MainActivity main = (MainActivity) TestSupport.login("13800000011", "pass11");
        TestSupport.menuKey(main);
        TextView login = main.findViewById(R.id.txt_login);
        assertEquals(main.getString(R.string.logout), login.getText().toString());
        assertTrue(main.findViewById(R.id.layout_my_device).isShown());

        String notConnected = main.getString(R.string.error_device_not_connect);
        // No box is connected, so each of these items only shows the not-connected toast.
        for (int id : new int[] {R.id.layout_change_pwd, R.id.layout_user_manage,
                R.id.layout_device_log}) {
            click(main, id);
            assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        }
        click(main, R.id.layout_oad);
        // The update item shows a fixed text of its own rather than the string resource used
        // above.
        assertEquals("未连接设备", ShadowToast.getTextOfLatestToast());

        // The uid and token are read before logout so they can be sent to the server afterwards.
        int uid = SessionManager.getInstance().getUserInfo().getUid();
        String token = SessionManager.getInstance().getUserInfo().getToken();
        click(main, R.id.layout_login);
        // Logout completes asynchronously; after the session reports logged out, a request with
        // the old token must answer "login expired", showing the token was ended on the server as
        // well.
        assertTrue(TestSupport.idleUntil(8000, () -> !SessionManager.getInstance().isLogin()));
        assertTrue(TestSupport.post("/user/getMyPermissionDetail",
                "{\"UserId\":" + uid + ",\"Token\":\"" + token + "\"}").toString().contains("login expired"));
        assertEquals(main.getString(R.string.login), login.getText().toString());
        // Logged out, every account-only item is hidden.
        for (int id : new int[] {R.id.layout_user_manage, R.id.layout_my_device, R.id.layout_user_log,
                R.id.layout_device_log, R.id.layout_device_apply}) {
            assertFalse(main.findViewById(id).isShown());
        }

        click(main, R.id.layout_login);
        // With no session the same item opens the login screen and finishes the main screen.
        assertEquals(LoginActivity.class, TestSupport.next(2000).getClass());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsTheAppAndTheBoxVersion() {
        TestSupport.app();
        // The box is installed with its address before the screen opens, so TestSupport.connect
        // can reach it by that address.
        CarBox box = new CarBox("A1:B2:C3:D4:E5:01", "TuGG").install();
        MainActivity main = open().get();
        TestSupport.connect("A1:B2:C3:D4:E5:01");
        click(main, R.id.layout_about);
        // Clicking about sends "getversion" to the connected box before the about screen shows.
        assertTrue(box.received().contains("getversion"));
        Activity about = TestSupport.next(2000);
        assertEquals(AboutActivity.class, about.getClass());
        // The box's version arrives asynchronously; the wait's result is not asserted, the asserts
        // below check and print the full text list when they fail.
        TestSupport.idleUntil(2000, () -> TestSupport.texts(about.getWindow().getDecorView())
                .contains(about.getString(R.string.device_version) + "E2.1"));
        List<String> texts = TestSupport.texts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(about.getString(R.string.app_version) + ":1.0"));
        assertTrue(texts.toString(), texts.contains(about.getString(R.string.device_version) + "E2.1"));
    }

    @Test
    public void settingsSwitchAutoPairQuickUnlockAndRemoteStart() {
        TestSupport.app();
        MainActivity main = open().get();
        click(main, R.id.layout_settings);
        Activity settings = TestSupport.next(2000);
        assertEquals(SettingsActivity.class, settings.getClass());
        CheckBox pair = settings.findViewById(R.id.cb_auto_pair);
        CheckBox quick = settings.findViewById(R.id.cb_quickunlock);
        CheckBox remote = settings.findViewById(R.id.cb_remote_start);
        // Defaults: auto pair on, quick unlock and remote start off, and no quick unlock service
        // started yet.
        assertTrue(pair.isChecked());
        assertFalse(quick.isChecked());
        assertFalse(remote.isChecked());
        assertFalse(quickUnlockStarted());

        // remote start is off: the key screen's start button says so
        main.findViewById(R.id.tv_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With remote start off the start button only shows a fixed toast.
        assertEquals("基础版无启动功能", ShadowToast.getTextOfLatestToast());

        // Each click toggles its box: auto pair goes off, remote start on, and quick unlock on,
        // which starts QuickUnlockService at once.
        pair.performClick();
        remote.performClick();
        quick.performClick();
        assertFalse(SessionManager.getInstance().isAutoBond());
        assertTrue(quickUnlockStarted());

        main.findViewById(R.id.tv_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With remote start on, the start button shows a dialog instead of the toast.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // after a restart: the screen shows what was set, and the app starts quick unlock itself
        TestSupport.app();
        assertFalse(SessionManager.getInstance().isAutoBond());
        open();
        assertTrue(quickUnlockStarted());
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_auto_pair)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_quickunlock)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_remote_start)).isChecked());

        // quick unlock after its trial ended: the reminder, and the box stays off
        CheckBox quickAgain = again.findViewById(R.id.cb_quickunlock);
        // The first click unchecks quick unlock; with the stored quickKeyEnable value set to 0,
        // the second click, which would check it again, is refused: the box stays unchecked and a
        // fixed toast appears.
        quickAgain.performClick();
        UsageInfoKeeper.writeUsageInfo(app, "quickKeyEnable", 0);
        quickAgain.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(quickAgain.isChecked());
        assertEquals("此功能体验已结束，请联系客服开通", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackListsTheLogsMailsThemAndClearsThem() {
        TestSupport.app();
        // External storage is mounted and LogToFile initialised before opening, so the feedback
        // list holds a log named after the app with "_bug.log" appended.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LogToFile.init(app);
        MainActivity main = open().get();
        click(main, R.id.layout_feedback);
        assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
        Activity feedback = TestSupport.next(2000);
        assertEquals(FeedbackActivity.class, feedback.getClass());
        String name = app.getString(R.string.app_name) + "_bug.log";
        assertTrue(TestSupport.texts(feedback.findViewById(R.id.listview)).contains(name));

        click(feedback, R.id.btn_send);
        leftButtonOfLatestDialog();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File log = new File(LogToFile.getLogPath());
        assertEquals("file://" + log.getAbsolutePath(),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());

        click(feedback, R.id.txt_right);
        // Confirming the delete removes the log file; the list then shows its empty text and hides
        // the send button.
        leftButtonOfLatestDialog();
        assertFalse(log.exists());
        assertTrue(feedback.findViewById(R.id.txt_empty).isShown());
        assertFalse(feedback.findViewById(R.id.btn_send).isShown());
    }

    @Test
    @SuppressWarnings("removal")
    public void helpLinksOpenTheBrowserAndExitEndsTheApp() {
        TestSupport.app();
        MainActivity main = open().get();
        click(main, R.id.tv_qrcode);
        // The QR item and the explain item each start a view intent with a fixed address.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://qr.example/app/", view.getDataString());
        click(main, R.id.layout_explain);
        assertEquals("http://qr05.cn/E9F6Gh", shadowOf(app).getNextStartedActivity().getDataString());

        // System.exit is stopped at the JVM's exit check (a test can't let the process end)
        final int[] status = {-1};
        // The current manager is kept so it can be put back whatever the click does.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets installing this manager and every other check pass, so
            // only exit is blocked.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // The exit code is recorded, then the throw keeps the JVM running; the exception
                // comes back to the test out of the click.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            click(main, R.id.layout_exit);
        } catch (SecurityException expected) {
            // the app reached System.exit
        } finally {
            // Restoring in finally keeps later tests free of this manager even if the click throws
            // something else.
            System.setSecurityManager(before);
        }
        // status starts at -1, so 0 here shows exit was reached with code 0.
        assertEquals(0, status[0]);
        assertTrue(main.isFinishing());
    }
}
