/*
 * Checks the app's side features under Robolectric, each test launching the app from its launcher
 * and driving it by clicks, simulated GPS fixes, pushed payloads and the loopback backend. The
 * HostGeocoder shadow answers every reverse lookup with the static address that fix() sets just
 * before it simulates a location, so the address shown always comes from the last fix. Waiting
 * goes through TestSupport.idleUntil, either until a condition holds or, through idle(), for a
 * fixed time. Pushed payloads enter through PushManager.deliverMessage and are handled by running
 * the push service, and backend() exposes the server's move-car requests and their answers.
 */
package com.norletia.tggble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.igexin.sdk.PushManager;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.SPUtils;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Weather, finding the car, violations, the move-car QR code, move-car answers, push state and the dealer page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExtrasTest.HostGeocoder.class)
public class ExtrasTest {

    /** The host's geocoder: the address of the place the phone is at (set by the test). */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * This is static and stays set after a test; only fix() changes it.
         */
        static Address here;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored, so a lookup yields at most one address: the
            // one set by the last fix.
            return here == null ? Collections.emptyList() : Collections.singletonList(here);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone gets a GPS fix at lat/lng, at that address. */
    private static void fix(double lat, double lng, String province, String city, String district, String street) {
        Address a = new Address(Locale.CHINA);
        a.setCountryName("中国");
        a.setAdminArea(province);
        a.setLocality(city);
        a.setSubLocality(district);
        a.setThoroughfare(street);
        // The house number is always "1号", so the Beijing fix yields the toast
        // "中国北京市北京市东城区东长安街1号": country, province, city, district, street and number.
        a.setSubThoroughfare("1号");
        HostGeocoder.here = a;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // The address is set before the location is delivered, so any lookup the fix triggers
        // already sees it.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // A 300 ms run lets the app handle the fix.
        idle(300);
    }

    /** Starts the app from its launcher; returns the MainActivity it opens. */
    private static MainActivity start() {
        TestSupport.app();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The launcher is expected to open the main screen within 8000 ms.
        return (MainActivity) TestSupport.next(8000);
    }

    private static void push(String payload) {
        PushManager.getInstance().deliverMessage(app(), payload.getBytes(StandardCharsets.UTF_8));
        // Running the push service makes the app handle the payload just delivered.
        TestSupport.pushService();
    }

    /** Lets the app run for ms milliseconds (replies from the loopback server included). */
    private static void idle(long ms) {
        // The condition is never true, so this always runs for the full time.
        TestSupport.idleUntil(ms, () -> false);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void press(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up event comes 50 ms after the down event, a short press.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(300);
    }

    private static void menu(MainActivity main, int... ids) {
        // Opens the side menu, then clicks each id in order, such as a theme entry and then one
        // theme.
        main.toggle();
        for (int id : ids) main.findViewById(id).performClick();
        idle(300);
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be closed, and its texts are still returned; with no
        // dialog at all the list is empty.
        return d == null ? Collections.emptyList() : TestSupport.texts(d.getWindow().getDecorView());
    }

    private static boolean weather(MainActivity main, String temp, String weather, String wash) {
        // Only the temperature is waited for, up to 5000 ms; the weather and wash texts are then
        // read once.
        return TestSupport.idleUntil(5000, () -> text(main, R.id.tv_temp).equals(temp))
                && text(main, R.id.tv_weather).equals(weather) && text(main, R.id.tv_wash_index).equals(wash);
    }

    @Test
    public void weatherLineShowsTheCityOfTheFix() {
        MainActivity main = start();
        fix(39.9087, 116.3975, "北京市", "北京市", "东城区", "东长安街");
        assertTrue(weather(main, "24℃", "晴", "洗车指数  适宜"));

        // another key screen, in another city
        menu(main, R.id.layout_theme, R.id.tv_science_theme);
        fix(31.2304, 121.4737, "上海市", "上海市", "黄浦区", "南京东路");
        assertTrue(weather(main, "19℃", "小雨", "洗车指数  不宜"));

        // a city the weather data doesn't cover: the line keeps its placeholder
        menu(main, R.id.layout_theme, R.id.tv_technology);
        fix(23.1291, 113.2644, "广东省", "广州市", "越秀区", "北京路");
        // No change is awaited here, so a fixed 1500 ms run stands in for the wait.
        idle(1500);
        assertEquals("--", text(main, R.id.tv_temp));
        assertEquals("", text(main, R.id.tv_weather) + text(main, R.id.tv_wash_index));
    }

    @Test
    public void findCarMarksTheSavedPositionOnTheMap() {
        MainActivity main = start();
        // KEY_GPSX holds the latitude and KEY_GPSY the longitude of the car's saved position.
        UsageInfoKeeper.writeUsageInfo(main, UsageInfoKeeper.KEY_GPSX, "39.9090");
        UsageInfoKeeper.writeUsageInfo(main, UsageInfoKeeper.KEY_GPSY, "116.3980");
        press(main.findViewById(R.id.tv_find));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The fix arrives after the map dialog opens; the camera centres on the phone while the
        // marker stays on the saved car position.
        fix(39.9087, 116.3975, "北京市", "北京市", "东城区", "东长安街");
        assertEquals("中国北京市北京市东城区东长安街1号", ShadowToast.getTextOfLatestToast());
        assertMap(dialog, new LatLng(39.9087, 116.3975), new LatLng(39.9090, 116.3980));
        dialog.findViewById(R.id.btn_create).performClick();
        assertFalse(dialog.isShowing());

        // location switched off: the map says it can't locate
        ShadowLocationManager location = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // With both providers off, pressing find reports a failure toast instead of opening a
        // located map.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        press(main.findViewById(R.id.tv_find));
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());

        // the science key, in Shanghai: its seek button marks where the phone is
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        menu(main, R.id.layout_theme, R.id.tv_science_theme);
        press(main.findViewById(R.id.fl_seek));

        dialog = ShadowDialog.getLatestDialog();
        fix(31.2304, 121.4737, "上海市", "上海市", "黄浦区", "南京东路");
        assertEquals("中国上海市上海市黄浦区南京东路1号", ShadowToast.getTextOfLatestToast());
        // The seek button marks the phone's own place, so the camera and the marker coincide.
        assertMap(dialog, new LatLng(31.2304, 121.4737), new LatLng(31.2304, 121.4737));

        // the grid's find-car cell: one tap, one dialog
        menu(main, R.id.layout_theme, R.id.view_default);
        int shown = ShadowDialog.getShownDialogs().size();
        // Child 3 of the grid is the find-car cell, and one press must add exactly one shown
        // dialog.
        press(((GridView) main.findViewById(R.id.gridview)).getChildAt(3).findViewById(R.id.btn_item));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    private static void assertMap(Dialog dialog, LatLng camera, LatLng marker) {
        AMap map = ((MapView) dialog.findViewById(R.id.map)).getMap();
        // The map is expected at zoom 17, with positions compared within 1e-5 degrees.
        assertEquals(17f, map.getCameraPosition().zoom, 0.01);
        assertEquals(camera.latitude, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(camera.longitude, map.getCameraPosition().target.longitude, 1e-5);
        List<Marker> marks = map.getMapScreenMarkers();
        // Exactly one marker must be on screen.
        assertEquals(1, marks.size());
        assertEquals(marker.latitude, marks.get(0).getPosition().latitude, 1e-5);
        assertEquals(marker.longitude, marks.get(0).getPosition().longitude, 1e-5);
    }

    @Test
    public void violationsOfEachPlateAndRefusedInput() {
        MainActivity main = start();
        main.toggle();
        View item = main.findViewById(R.id.layout_query);
        assertEquals(View.GONE, item.getVisibility()); // hidden by MenuFragment; its click handler stays
        item.performClick();
        Activity query = TestSupport.next(3000);

        // A six-character plate is refused; the valid plate below has seven.
        type(query, R.id.et_car_no, "京A1234");
        type(query, R.id.et_engine_no, "E123456");
        type(query, R.id.et_class_no, "LSV1234567");
        assertEquals("请输入正确的车牌号码", queryToast(query));
        type(query, R.id.et_car_no, "京A12345");
        type(query, R.id.et_engine_no, " ");
        assertEquals("请输入发动机号", queryToast(query));
        // Neither refused input starts the result screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        type(query, R.id.et_engine_no, "E123456");
        List<List<String>> rows = rows(query(query));
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("2024-03-02 08:15:00", "未处理", "驾驶机动车违反道路交通信号灯通行", "北京",
                "东长安街与东单北大街路口", "Code: ", "16250", "Points: ", "6", "Fine: ", "200"), rows.get(0));
        // Only the first three texts of the second row are checked.
        assertEquals(Arrays.asList("2024-01-18 17:40:00", "已处理", "机动车违反规定停放"), rows.get(1).subList(0, 3));

        type(query, R.id.et_car_no, "沪B67890");
        rows = rows(query(query));
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList("2024-04-11 09:02:00", "未处理"), rows.get(0).subList(0, 2));

        // a plate with a clean record, and one the look-up doesn't know
        type(query, R.id.et_car_no, "粤C00000");
        Activity result = query(query);
        assertTrue(rows(result).isEmpty());
        // A known plate with no records and an unknown plate both give an empty list but different
        // messages in the nothing view.
        assertEquals("暂无违章记录,请继续保持！", text(result, R.id.tv_nothing));
        type(query, R.id.et_car_no, "粤B12345");
        result = query(query);
        assertTrue(rows(result).isEmpty());
        assertEquals("no vehicle found with plate 粤B12345", text(result, R.id.tv_nothing));

        // the next visit starts from the last query
        Activity again = Robolectric.buildActivity(QueryPeccancyActivity.class).setup().get();
        assertEquals("粤B12345", text(again, R.id.et_car_no));
        assertEquals("LSV1234567", text(again, R.id.et_class_no));
    }

    private static String queryToast(Activity query) {
        query.findViewById(R.id.tv_query).performClick();
        idle(200);
        // If no toast is shown, an earlier toast is returned.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Queries the plate typed in; the result screen, once it has the answer. */
    private static Activity query(Activity query) {
        query.findViewById(R.id.tv_query).performClick();
        Activity result = TestSupport.next(3000);
        // The answer has arrived once either the result list or the nothing view is visible.
        assertTrue(TestSupport.idleUntil(5000, () -> result.findViewById(R.id.lv_result).getVisibility() == View.VISIBLE
                || result.findViewById(R.id.tv_nothing).getVisibility() == View.VISIBLE));
        return result;
    }

    /** The result list's rows, each as the texts it shows. */
    private static List<List<String>> rows(Activity result) {
        ListView list = result.findViewById(R.id.lv_result);
        List<List<String>> rows = new ArrayList<>();
        // With no adapter set, the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(TestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery decodes the saved picture
    public void moveCarCodeCarriesThePushIdAndIsSavedWithStoragePermission() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.show_move_car_code).performClick();
        Activity moving = TestSupport.next(3000);
        moving.findViewById(R.id.tv_create_qrcode).performClick();
        idle(300);
        Bitmap qr = ((BitmapDrawable) ((ImageView) moving.findViewById(R.id.iv_new_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The PURE_BARCODE hint suits an image that holds only the code, as the generated one
        // does.
        String url = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The URL carries the push client id as PushToken, so a scan can reach this phone.
        assertEquals("https://api.example:5656/qc_code/move_car.html?PhoneType=android&PushToken="
                + PushManager.getInstance().getClientid(app()) + "&Action=movecar", url);

        // storage refused: the library asks in its PermissionActivity (the test plays the system and denies),
        // then the app explains and offers the settings
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        moving.findViewById(R.id.tv_save).performClick();
        // The save click starts the library's PermissionActivity with the requested permissions in
        // its extras.
        Intent ask = shadowOf(app()).getNextStartedActivity();
        String[] asked = ask.getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The test builds that activity from the same intent and reports every requested
        // permission as denied, with request code 1.
        Robolectric.buildActivity(PermissionActivity.class, ask).setup().get().onRequestPermissionsResult(1, asked, denied);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the library answers after a short delay
        assertTrue(dialogTexts().contains("保存二维码需要您授权以下权限：Storage"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        // The explanation dialog's positive button opens this app's system details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM); // the phone's camera folder
        // The camera folder must exist before saving; mkdirs returns false when it already does,
        // hence the second check.
        assertTrue(dcim.mkdirs() || dcim.isDirectory());
        moving.findViewById(R.id.tv_save).performClick();
        File saved = new File(dcim, "tggMovingCarQrcode.png");
        // The success toast names the saved file's full path.
        assertTrue(TestSupport.idleUntil(2000, () -> ("保存成功，图片路径：" + saved.getPath()).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void moveCarRequestsAreAnsweredFromThePush() {
        start();
        TestSupport.pushService();
        String cid = PushManager.getInstance().getClientid(app());
        // Both requests carry the same client id, so both are pushed to this phone.
        int first = TestSupport.backend().createMoveCarRequest(cid), second = TestSupport.backend().createMoveCarRequest(cid);
        // Confirm records answer 1 and ignore records answer 0; in each case the screen closes.
        assertEquals(Integer.valueOf(1), answer(first, R.id.tv_confirm, true));
        assertEquals(Integer.valueOf(0), answer(second, R.id.tv_ignore, true));
        // the same request pushed again: the server refuses a second answer and the screen stays
        assertEquals(Integer.valueOf(0), answer(second, R.id.tv_confirm, false));
    }

    private static Integer answer(int code, int button, boolean closes) {
        push("{\"Action\":\"movecar\",\"Check_Code\":" + code + "}");
        Activity ask = TestSupport.next(5000);
        assertEquals(CarMoveMsgActivity.class, ask.getClass());
        ask.findViewById(button).performClick();
        // A screen meant to close gets up to 5000 ms; one meant to stay is watched for 1500 ms and
        // must not finish.
        assertEquals(closes, TestSupport.idleUntil(closes ? 5000 : 1500, ask::isFinishing));
        // The backend's stored answer for the code, read after the button press.
        return TestSupport.backend().moveCarAnswer(code);
    }

    @Test
    public void pushStateAndMessagesReachTheMainScreen() {
        MainActivity main = start();
        TestSupport.pushService();
        // The online toast shows once the push service reports this client online.
        assertTrue(TestSupport.idleUntil(5000, () -> main.getString(R.string.getui_online).equals(ShadowToast.getTextOfLatestToast())));
        // The client id is saved under this preference key.
        assertEquals(PushManager.getInstance().getClientid(app()), SPUtils.get(app(), "ge_tui_push_client_id", ""));
        // offlineState is 0 while online and -1 after the service goes offline.
        assertEquals(0, SessionManager.getInstance().offlineState());
        PushManager.getInstance().setOnline(app(), false);
        TestSupport.pushService();
        assertTrue(TestSupport.idleUntil(5000, () -> main.getString(R.string.getui_offline).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(-1, SessionManager.getInstance().offlineState());

        push("{\"Action\":\"notice\",\"Msg\":\"Your share of 京A12345 ends tomorrow\"}");
        // A notice payload's Msg is shown in a dialog.
        assertTrue(TestSupport.idleUntil(5000, () -> dialogTexts().contains("Your share of 京A12345 ends tomorrow")));
        // a payload that isn't JSON is shown as it came
        push("Car wash at 5 pm");
        assertTrue(TestSupport.idleUntil(5000, () -> dialogTexts().contains("Car wash at 5 pm")));
    }

    @Test
    public void dealerPageAsksForTheDealerPhoneAndStaysRefused() {
        MainActivity main = start();
        menu(main, R.id.tv_reqing);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The first text of the dialog is its prompt for merchants.
        assertEquals("如您是商户可联系客服开通", dialogTexts().get(0));
        ask.findViewById(R.id.btn_dialog_positive).performClick();
        idle(200);
        // An empty phone is refused with a toast and the dialog stays open.
        assertEquals("没有输入", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());

        ((EditText) ask.findViewById(R.id.et_dialog_input)).setText("13800001111");
        ask.findViewById(R.id.btn_dialog_positive).performClick();
        // A typed phone closes the dialog.
        assertFalse(ask.isShowing());
        idle(1500);
        // not a merchant: the menu asks again, with the phone it kept, and opens no dealer page
        menu(main, R.id.tv_reqing);
        idle(1500);
        // The second visit opens a new dialog instead of reusing the closed one.
        assertTrue(ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
        // No dealer page is started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
