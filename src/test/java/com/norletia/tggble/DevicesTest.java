/*
 * Drives the app end to end under Robolectric with two accounts per test, an owner and a stranger,
 * who take turns through as() against a simulated box from CarBox, while call() sets up or checks
 * server state outside the app. Each test first calls start(), which bumps the shared run counter
 * so that the MAC and both phone numbers differ from those of every earlier test in the same JVM.
 * Waiting goes through until(), which advances the main looper in 100 ms steps and sleeps briefly
 * so background replies can land; rows() and toast() build their checks on it.
 */
package com.norletia.tggble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.norletia.tggble.model.SessionManager;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import device.CarBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** A box's owner and a stranger, its users and their time windows, access requests and the logs. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    static final String PWD = "123456";
    /**
     * Tests pass this as an end year, so a window runs from today 00:00 to 1 January of next year
     * and always ends after it starts: a current year Y gives Y+1.
     */
    static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
    /** The backend replacement outlives a test: each test has its own box and users. */
    static int run;
    /**
     * start() reassigns these for each test, and as() replaces main with the MainActivity of the
     * account that has just logged in.
     */
    String MAC, OWNER, STRANGER;
    Activity main;

    /** The owner adds the box, a stranger asks for a time window, the owner grants it, the stranger uses the box and both logs show it: through the app only. */
    @Test
    public void ownerAddsTheBoxStrangerAsksIsGrantedUsesItAndBothLogsShowIt() {
        // start(false) leaves the box unowned, so connecting offers to add it; the left button
        // accepts.
        start(false);
        as(OWNER);
        TestSupport.connect(MAC);
        dialog(R.string.tips_add_device).findViewById(R.id.btn_dialog_left).performClick();
        dialog(R.string.add_success);

        as(STRANGER);
        TestSupport.connect(MAC);
        // The box now has an owner, so the stranger is offered an access request instead, which
        // opens in a popup window.
        dialog(R.string.tips_apply_device).findViewById(R.id.btn_dialog_left).performClick();
        idle();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The returned "start\nend" text is what the owner's request row must show later.
        String window = pickWindow(main, pop, NEXT_YEAR);
        pop.findViewById(R.id.btn_confirm).performClick();
        // A confirm without a reason is refused with this hint, and the popup stays open for the
        // second try.
        toast(R.string.hint_apply_reason);
        ((TextView) pop.findViewById(R.id.et_reason)).setText("Weekend trips");
        pop.findViewById(R.id.btn_confirm).performClick();
        toast(R.string.tips_send_apply_perm_success);

        as(OWNER);
        Activity applys = menu(R.id.layout_device_apply);
        // The expected text joins all of the row's texts with "|"; a request row reads phone, box
        // name, window and reason.
        rows(applys, STRANGER + "|TGG-Car|" + window + "|Weekend trips");
        // Position 1 is the first data row, because position 0 is the pull-to-refresh header that
        // rows() also skips.
        click(applys, 1);
        dialog(R.string.handle_apply).findViewById(R.id.btn_dialog_left).performClick();
        dialog(R.string.operation_success);
        // With the request handled, the list must become empty.
        rows(applys);

        as(STRANGER);
        TestSupport.connect(MAC);
        View lock = main.findViewById(R.id.tv_lock);
        // A down and an up event on the lock view act as a press, which starts a use of the box.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        String started = main.getString(R.string.action_start_use);
        // The trailing "|" makes this a prefix match, so whatever the log row shows after the
        // action text is not checked.
        rows(menu(R.id.layout_user_log), "TGG-Car|" + started + "|");

        as(OWNER);
        Activity devices = menu(R.id.layout_my_device);
        rows(devices, "TGG-Car|" + main.getString(R.string.permission_super) + "|Delete|Log");
        // row() builds a fresh view from the adapter, so this click runs the adapter's handler for
        // the log button.
        row(devices, 1).findViewById(R.id.txt_use_log).performClick();
        rows(TestSupport.next(2000), STRANGER + "|" + STRANGER + "|" + started + "|");
    }

    /** My devices (and the box's users reached from it): rows by right, a pull shows a new grant, the admin's delete is kept. */
    @Test
    public void myDevicesByRightPullToRefreshAndDelete() {
        // start(true) has the owner's account claim the box on the server before any login.
        start(true);
        as(STRANGER);
        Activity devices = menu(R.id.layout_my_device);
        rows(devices);
        // This grants permission 3 on the server; the list changes only after the pull below
        // fetches it again.
        call(OWNER, "/admin/addUserPermission", "\"UserList\":{\"Phone\":\"" + STRANGER + "\",\"Mac\":\"" + MAC + "\",\"Permission\":3}");
        pull(devices);
        String user = main.getString(R.string.permission_user);
        // A plain user's row has only two texts, with no Delete or Log buttons.
        rows(devices, "TGG-Car|" + user);
        click(devices, 1);
        toast(R.string.tip_no_perm_manage_device);

        as(OWNER);
        devices = menu(R.id.layout_my_device);
        rows(devices, "TGG-Car|" + main.getString(R.string.permission_super) + "|Delete|Log");
        click(devices, 1);
        Activity users = TestSupport.next(2000);
        // Clicking the box as its admin opens user management for that box's MAC.
        assertEquals(MAC, users.getIntent().getStringExtra(UserManageActivity.EXTRA_DEVICE_MAC));
        rows(users, OWNER + "|" + OWNER + "|" + main.getString(R.string.permission_super), STRANGER + "|" + STRANGER + "|" + user);
        row(devices, 1).findViewById(R.id.txt_delete_device).performClick();
        dialog(R.string.tips_delete_device).findViewById(R.id.btn_dialog_left).performClick();
        dialog(R.string.delete_success);
        // The row disappears at once, and the pull that follows shows the deletion has also
        // reached the server.
        rows(devices);
        pull(devices);
        rows(devices);
        // A check from outside the app, as the stranger.
        assertEquals(1, call(STRANGER, "/admin/getMachineDetailInfo", "\"MacList\":{\"Mac\":\"" + MAC + "\"}").optInt("StatusCode"));
    }

    /** User management from the menu while connected: who may use the box; a window granted, then cancelled. */
    @Test
    public void adminGrantsAndCancelsAUsersWindow() {
        start(true);
        as(OWNER);
        TestSupport.connect(MAC);
        // User management is opened while connected to the box.
        Activity users = menu(R.id.layout_user_manage);
        String owner = OWNER + "|" + OWNER + "|" + main.getString(R.string.permission_super);
        rows(users, owner);

        users.findViewById(R.id.btn_title_right).performClick();
        Activity edit = TestSupport.next(2000);
        // An end year of 0 leaves both ends at today 00:00, so the add below is refused once a
        // phone is typed.
        pickWindow(edit, edit.getWindow().getDecorView(), 0);
        edit.findViewById(R.id.btn_add_perm).performClick();
        // The first add, without a phone, is refused for the missing number before the window is
        // checked.
        toast(R.string.tip_input_phone);
        ((TextView) edit.findViewById(R.id.et_user_phone)).setText(STRANGER);
        edit.findViewById(R.id.btn_add_perm).performClick();
        until(() -> "开始时间不可大于等于结束时间".equals(ShadowToast.getTextOfLatestToast()), () -> "no start/end toast");
        // Only the end date moves, to 1 January of next year, which makes the window valid.
        pick(edit, edit.findViewById(R.id.txt_end_date), NEXT_YEAR);
        edit.findViewById(R.id.btn_add_perm).performClick();
        dialog(R.string.add_success);
        until(edit::isFinishing, () -> "add screen still open");
        // The users list is pulled so that it fetches the new grant before the check.
        pull(users);
        rows(users, owner, STRANGER + "|" + STRANGER + "|" + main.getString(R.string.permission_user));

        users.findViewById(R.id.btn_title_right).performClick();
        edit = TestSupport.next(2000);
        pickWindow(edit, edit.getWindow().getDecorView(), NEXT_YEAR);
        ((TextView) edit.findViewById(R.id.et_user_phone)).setText(STRANGER);
        // Cancelling through the same add screen keeps the stranger in the list but shows no
        // permission, as the row check below expects.
        edit.findViewById(R.id.btn_cancel_perm).performClick();
        dialog(R.string.operation_success);
        pull(users);
        rows(users, owner, STRANGER + "|" + STRANGER + "|" + main.getString(R.string.permission_no_permission));
    }

    /** A pending access request only reminds; one the owner refused offers to ask again. */
    @Test
    public void pendingRequestRemindsRefusedOneAsksAgain() {
        start(true);
        // The request is filed directly on the server, so the owner sees it unread.
        call(STRANGER, "/user/applyPermission", "\"ApplyDetail\":{\"Mac\":\"" + MAC + "\",\"Permission\":3,\"Reason\":\"Lend me\"}");
        as(STRANGER);
        TestSupport.connect(MAC);
        // While a request is pending, connecting only shows a reminder toast.
        toast(R.string.tips_apply_perm_unread);

        as(OWNER);
        Activity applys = menu(R.id.layout_device_apply);
        rows(applys, STRANGER + "|TGG-Car|");
        click(applys, 1);
        // The right button refuses the request, unlike the left button that grants one in the
        // first test.
        dialog(R.string.handle_apply).findViewById(R.id.btn_dialog_right).performClick();
        dialog(R.string.operation_success);
        rows(applys);

        as(STRANGER);
        TestSupport.connect(MAC);
        Dialog again = dialog(R.string.tips_apply_perm_rejected);
        // After a refusal the dialog's left button is relabelled to offer another request.
        assertEquals(main.getString(R.string.apply_permission_again), ((TextView) again.findViewById(R.id.btn_dialog_left)).getText());
        again.findViewById(R.id.btn_dialog_left).performClick();
        idle();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing() && pop.getContentView().findViewById(R.id.et_reason) != null);
    }

    // ---- helpers

    /** A fresh app online on the push service, both users registered, the box switched on; owned (on the server) or new. */
    void start(boolean owned) {
        run++;
        // run 1 gives D6:00:00:00:00:01, and run 10 gives D6:00:00:00:00:0A.
        MAC = String.format("D6:00:00:00:00:%02X", run);
        // run 1 gives 1390600101 for the owner and 1390600102 for the stranger; from run 10 the
        // numbers gain a digit.
        OWNER = "1390600" + run + "01";
        STRANGER = "1390600" + run + "02";
        TestSupport.app();
        TestSupport.pushService();
        // Waits until the session reports the push service online, so tests never start before
        // push state is set.
        until(() -> SessionManager.getInstance().isGeTuiOnline(), () -> "push service not online");
        TestSupport.register(OWNER, PWD);
        TestSupport.register(STRANGER, PWD);
        new CarBox(MAC, "TGG-Car").install();
        // Registers the box on the server under the owner, named as the simulated box advertises
        // it.
        if (owned) call(OWNER, "/admin/addMachines", "\"Machines\":{\"Mac\":\"" + MAC + "\",\"MachineName\":\"TGG-Car\"}");
    }

    /** A call to the backend as that user, outside the app (it ends the user's session in the app). */
    JSONObject call(String phone, String path, String fields) {
        // The login reply supplies UserId and Token, and both are put at the front of the request
        // body.
        JSONObject login = TestSupport.post("/api/login", "{\"Phone\":\"" + phone + "\",\"PassWord\":\"" + PWD + "\"}");
        // With fields "\"A\":1", the body is {"UserId":5,"Token":"t","A":1} for a login returning
        // 5 and "t"; empty fields leave just the two.
        return TestSupport.post(path, "{\"UserId\":" + login.optInt("UserId") + ",\"Token\":\"" + login.optString("Token")
                + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
    }

    /** Logs in as account, the box disconnected and the former main screen closed (MyApplication.exit's way). */
    void as(String account) {
        // Dropping the link first means the next account's connect starts with no box attached.
        MyApplication.getBLEService().disconnectBLEDevice();
        if (main != null) {
            ((MainActivity) main).onDestroy();
            main.finish();
        }
        main = TestSupport.login(account, PWD);
    }

    Activity menu(int item) {
        main.findViewById(item).performClick();
        // Returns the screen the menu item starts, waiting up to 2000 ms for it.
        return TestSupport.next(2000);
    }

    /** Picks today 00:00 to the 1st of January of endYear 00:00 (endYear 0: today) on the date and time fields under v. */
    static String pickWindow(Activity a, View v, int endYear) {
        pick(a, v.findViewById(R.id.txt_start_date), 0);
        pick(a, v.findViewById(R.id.txt_start_time), 0);
        pick(a, v.findViewById(R.id.txt_end_date), endYear);
        pick(a, v.findViewById(R.id.txt_end_time), 0);
        // Each end becomes "date time" as the fields show it, and the two ends are joined by a
        // newline.
        return text(v, R.id.txt_start_date) + " " + text(v, R.id.txt_start_time) + "\n" + text(v, R.id.txt_end_date) + " "
                + text(v, R.id.txt_end_time);
    }

    /** Taps a date or a time field, picks the 1st of January of year (0: today) or 00:00, then Done. */
    static void pick(Activity a, View field, int year) {
        field.performClick();
        // Idling lets the picker fragment be added before it is looked up by tag.
        idle();
        boolean date = field.getId() == R.id.txt_start_date || field.getId() == R.id.txt_end_date;
        DialogFragment p = (DialogFragment) ((FragmentActivity) a)
                .getSupportFragmentManager().findFragmentByTag(date ? "datepicker" : "timepicker");
        // With year 0 no day is chosen, so Done keeps the picker's preset day, which is today.
        if (date && year > 0) ((DatePickerDialog) p).onDayOfMonthSelected(year, 0, 1);
        if (!date) ((RadialPickerLayout) p.getDialog().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(0, 0);
        // The two picker layouts use different ids for their Done button.
        p.getDialog().findViewById(date ? com.fourmob.datetimepicker.R.id.done : com.fourmob.datetimepicker.R.id.done_button).performClick();
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Drags the pull-to-refresh list down and lets go, as a finger does. */
    static void pull(Activity a) {
        View p = a.findViewById(R.id.listview);
        // All four events share one down time and event time, taken once here.
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10 and moves to 60, then to 900, and is released there, at a
        // fixed x of 100.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    static View row(Activity a, int position) {
        ListView lv = a.findViewById(android.R.id.list);
        // Passing no convert view builds a new row view, so positions that are not on screen work
        // too.
        return lv.getAdapter().getView(position, null, lv);
    }

    static void click(Activity a, int position) {
        ListView lv = a.findViewById(android.R.id.list);
        // The position also serves as the row id of the click.
        lv.performItemClick(row(a, position), position, position);
    }

    /** Waits until the list (below its pull header) shows these rows: a row's texts joined by "|"; a trailing "|": at least these. */
    static void rows(Activity a, String... starts) {
        ListView lv = a.findViewById(android.R.id.list);
        Supplier<List<String>> shown = () -> {
            List<String> out = new ArrayList<>();
            // Index 0 is skipped because it holds the pull header, so starts[0] is matched against
            // adapter position 1.
            for (int i = 1; i < lv.getAdapter().getCount(); i++) out.add(String.join("|", TestSupport.texts(row(a, i))));
            return out;
        };
        until(() -> {
            List<String> s = shown.get();
            // The row count must equal the number of expected strings, so rows(a) with none waits
            // for an empty list.
            boolean ok = s.size() == starts.length;
            // A trailing "|" turns this into a prefix match: "TGG-Car|Start|" matches
            // "TGG-Car|Start|10:00"; any other string must match exactly.
            for (int i = 0; ok && i < starts.length; i++) ok = starts[i].endsWith("|") ? s.get(i).startsWith(starts[i]) : s.get(i).equals(starts[i]);
            return ok;
        }, () -> "rows " + shown.get());
    }

    Dialog dialog(int text) {
        // Looks for a dialog showing the resource's text, giving it up to 15000 ms, and fails with
        // that text when none is found.
        Dialog d = TestSupport.dialogWith(main.getString(text), 15000);
        assertNotNull("no dialog " + main.getString(text), d);
        return d;
    }

    void toast(int text) {
        String s = main.getString(text);
        // Only the latest toast counts, so an earlier toast with the same text passes at once.
        until(() -> s.equals(ShadowToast.getTextOfLatestToast()), () -> "toast " + ShadowToast.getTextOfLatestToast() + ", not " + s);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock and its background work run until done (fails after 15 s). */
    static void until(BooleanSupplier done, Supplier<String> failure) {
        // The 15 s deadline is wall-clock time, while the app's clock advances 100 ms on each
        // pass.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(failure.get(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives other threads time to deliver their replies before
                // the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked error rather than a test failure.
                throw new IllegalStateException(e);
            }
        }
    }
}
