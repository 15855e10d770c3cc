package com.norletia.tggble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norletia.tggble.db.DeviceKeeper;
import com.norletia.tggble.model.BLEDevice;
import com.norletia.tggble.model.SessionManager;

import device.CarBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

/**
 * Not a *Test, so Surefire skips it; StartApp runs it. Starts the app from LauncherActivity as a
 * user would, follows each activity it starts, writes a PNG of each screen to target/screens/
 * and prints the visible texts. The phone is in Beijing and the box it used last is in range;
 * then the menu key opens the menu and a traffic violation query is made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ExtrasTest.HostGeocoder.class)
public class StartAppScreen {
    private static final String MAC = "A1:B2:C3:D4:E5:F6";
    private int shots;

    @Test
    public void start() throws Exception {
        // The box is installed and saved as the last one before TestSupport.app() builds
        // BLEService, so the first start already has a box to reconnect to.
        new CarBox(MAC, "TuGG").install();
        DeviceKeeper.save(new BLEDevice(MAC, "TuGG", "131670", "131670")); // the box the phone used last
        TestSupport.app();
        TestSupport.pushService();
        Address beijing = new Address(Locale.CHINA);
        beijing.setLocality("北京市");
        ExtrasTest.HostGeocoder.here = beijing;

        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Stops at MainActivity. A null from next means nothing started within 8 s, and main then
        // is null.
        while (!(activity instanceof MainActivity) && activity != null) {
            shot(activity);
            activity = TestSupport.next(8000);
        }
        MainActivity main = (MainActivity) activity;
        // The fix is in central Beijing, matching the locality the geocoder returns.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shot(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // BLEService reconnects on its tick
        TestSupport.idleUntil(5000, () -> SessionManager.getInstance().getState() == SessionManager.BLEDeviceState.PASSWORD_OK);
        System.out.println("BOX " + SessionManager.getInstance().getStateDescribe());
        shot(main);
        TestSupport.menuKey(main); // the menu key opens the side menu
        shot(main);

        main.findViewById(R.id.layout_query).performClick();
        Activity query = TestSupport.next(3000);
        ((EditText) query.findViewById(R.id.et_car_no)).setText("京A12345");
        ((EditText) query.findViewById(R.id.et_engine_no)).setText("E123456");
        ((EditText) query.findViewById(R.id.et_class_no)).setText("LSV1234567");
        shot(query);
        query.findViewById(R.id.tv_query).performClick();
        Activity result = TestSupport.next(3000);
        TestSupport.idleUntil(5000, () -> result.findViewById(R.id.lv_result).getVisibility() == View.VISIBLE);
        shot(result);
    }

    /** The activity's screen and the dialog shown over it, if any. */
    private void shot(Activity activity) throws Exception {
        // A condition that never holds makes this run the looper for the full 500 ms, so posted
        // work settles before the drawing.
        TestSupport.idleUntil(500, () -> false);
        String name = activity.getClass().getSimpleName();
        shot(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog owned by this activity is drawn, so one left from an earlier screen is not
        // drawn again.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            shot(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private void shot(View root, String name) throws Exception {
        // Each side is at least 1 pixel, because createBitmap rejects 0, which a view that is not
        // yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        // shots counts across the whole run, so the files sort in the order taken, e.g.
        // 01-LauncherActivity.png.
        File out = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("SCREEN " + name + " -> " + out);
        for (String t : TestSupport.texts(root)) System.out.println("  TEXT " + t);
    }
}
