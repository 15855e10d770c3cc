/*
 * Tracks a trial and registration state for the connected BLE device and turns it into stored
 * feature flags, expiry dates, notifications and dialogs. QueryMac posts the stored MAC, the
 * current time and an optional phone to the server. The ResultHandle methods parse JSON reply
 * strings into those effects. ServerFailHandle and the non-positive reply codes fall back to
 * QueryMacLocal, which works from the locally stored end date. All state is static, kept in fields
 * and in UsageInfoKeeper entries keyed by "last_mac", by the MAC itself (end date) and by the MAC
 * plus " func" (feature level); Init must run first, since most methods read storage through the
 * static context.
 */
package com.norletia.tggble.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alvoza.lib.magicdialog.MagicDialog;
import com.alvoza.lib.magicdialog.OnMagicDialogClickCallback;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.R;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.api.HttpPostAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is no instance and one shared state serves the whole process.
 */
public class PhoneMacUtil {
    private static final String TAG = PhoneMacUtil.class.getSimpleName();
    /**
     * Set to 1 only by ResultHandleIsEntity on a positive StatusCode. A non-positive code, a JSON
     * error or ServerFailHandleIsEntity sets it back to 0.
     */
    public static int bB = 0;
    /**
     * Fetched again from MyApplication on every Init call. ResultHandleGetChinese returns early
     * while it is null.
     */
    static BLEService mBLEService;
    /**
     * Only the first Init call sets this; later calls keep the earlier context. context_public
     * always mirrors it.
     */
    static Context context = null;
    public static Context context_public = null;
    /**
     * InitActivity sets this only once, but QueryMac overwrites it on every call, so dialogs
     * attach to the activity from the latest query.
     */
    static Activity activity = null;
    /**
     * When true, ReminderExp posts a notification instead of opening the order-phone dialog.
     */
    static boolean bScreenOff = false;
    /**
     * Counts queries with an empty phone, capped at 2. After Init resets it, the first such query
     * moves it to 1 and goes through; the second moves it to 2 and returns; all later ones stay at
     * 2 and return.
     */
    static int nQueryMac = 0;
    /**
     * Only the first character is used, to choose between a server query, a local unlock or
     * nothing.
     */
    static String strDeviceVersion = "E";
    static String bphone = "";

    /**
     * The counter is reset on every call, so each Init re-allows one automatic query, while the
     * context is kept from the first call.
     */
    public static void Init( Context con_ ) {
        nQueryMac = 0;
        if (context == null) {
            context = con_;
            context_public = context;
        }
        Log.d(TAG, "****** qmacinit *******");
        mBLEService = MyApplication.getBLEService();
    }

    /**
     * Does nothing once an activity is stored, whether it came from here or from QueryMac.
     */
    public static void InitActivity( Activity act ) {
        if (activity == null) {
            activity = act;
        }
    }

    public static String QueryVersion() {
        return strDeviceVersion;
    }

    public static void QueryMac( Activity act, String phone ) {
        activity = act;
        // An empty phone marks an automatic check and is rate-limited by nQueryMac. A typed phone
        // from InputOrderPhone always passes.
        if (phone == "") {
            if (nQueryMac < 2) {
                nQueryMac++;
            }
            if (nQueryMac != 1) {
                return;
            }
        }
        Log.d(TAG, "****** qmacQueryMac *******");
        // First character "E" or "W" asks the server. "0", "U", "6" or "7" enables all three
        // features locally with no request. Any other character does nothing at all.
        strDeviceVersion = UsageInfoKeeper.readUsageInfo(context, "last_ble_device_version");
        String bver = strDeviceVersion.substring(0, 1);
        if (bver.equals("E") || bver.equals("W")) {
            String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
            String time = GetNowDateStr();
            // The body carries the phone (empty for automatic checks), the stored MAC and the
            // local time in "yyyy-MM-dd HH:mm:ss" form.
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phone);
                json.put("mac", mac);
                json.put("time", time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "****** qmac time" + time);
            new HttpPostAPI(activity, "/user/querymac", json).Post();
            Log.d(TAG, "****** qmacQueryMac done *******");
        } else {
            Log.d(TAG, "****** qmacver not E W *******");
            // other device versions get all functions enabled locally
            if (bver.equals("0") || bver.equals("U") || bver.equals("6") || bver.equals("7")) {
                EnableManual();
                EnableVol();
                EnableAuto();
            }
            return;
        }

    }

    /**
     * Asks for a business phone. On confirm it stores the phone under "bphone" and posts it to
     * /user/IsEntity; ResultHandleIsEntity is the parser in this class for a reply of that shape.
     */
    public static void InputBusinessPhone() {
        final MagicDialog mVerifyPwdDialog = new MagicDialog(activity);
        mVerifyPwdDialog.title("如您是商户可联系客服开通").hint("输入商户手机号刷新").positive("确定").negative("取消")
                .bold(MagicDialog.MagicDialogButton.POSITIVE).right(MagicDialog.MagicDialogButton.POSITIVE)
                .listener(new OnMagicDialogClickCallback() {
                    @Override
                    public boolean onClick(View view, MagicDialog.MagicDialogButton magicDialogButton, EditText editText, boolean b) {
                        if (magicDialogButton == MagicDialog.MagicDialogButton.POSITIVE) {
                            String phone = editText.getText().toString();

                            // Empty input gets a toast and a shake of the field, and the callback
                            // returns false instead of true.
                            if (TextUtils.isEmpty(phone)) {
                                ToastHelper.showToast("没有输入");
                                AnimUtils.sharkEditText(activity, editText);
                                return false;
                            }
                            // The phone is stored before any server answer, so it stays saved even
                            // if the server later rejects it.
                            UsageInfoKeeper.writeUsageInfo(context, "bphone", phone);    //保存商户电话

                            JSONObject json = new JSONObject();
                            try {
                                json.put("phone", phone);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new HttpPostAPI(activity, "/user/IsEntity", json).Post();
                        } else if (magicDialogButton == MagicDialog.MagicDialogButton.NEGATIVE) {
                            mVerifyPwdDialog.dissmiss();
                        }
                        return true;
                    }
                }).show();
    }

    /**
     * On a positive StatusCode, sends "CLEAR" to the device at once. It then streams the
     * comma-separated integers in "Result" as 20-byte "CHAR" packets, and then sends "FINISH".
     * Each integer becomes a char and then a byte, so only its low 8 bits reach the device.
     */
    public static void ResultHandleGetChinese(String Result) {
        if (mBLEService == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(Result);
            int Code = json.getInt("StatusCode");
            if (Code > 0) {
                mBLEService.sendDataToDevice("CLEAR".getBytes());
                String Output = json.getString("Result");
                String[] array = Output.split(",");
                // Example: "65,66" gives len 2 and chars 65 and 66. A non-numeric entry throws
                // NumberFormatException, which the JSONException catch does not cover, so it
                // leaves the method.
                final char[] charArr = new char[array.length];
                int i = 0;
                int len = array.length;
                for (i = 0; i < len; i++) {
                    int tmp = Integer.parseInt(array[i]);
                    charArr[i] = (char) tmp;
                }

                // sends "CHAR" followed by 16 values every 100 ms (the last packet: the rest, then zeros)
                final Timer ledtimer = new Timer();
                // Runs first after 100 ms and then every 100 ms. index is a field of the task, so
                // it carries over between runs. With len 20, run one sends entries 0 to 15, and
                // run two sends entries 16 to 19 with bytes 8 to 19 left zero in the fresh array;
                // index is then 20, so the timer is cancelled.
                ledtimer.schedule(new TimerTask() {
                    int index = 0;

                    @Override
                    public void run() {
                        byte[] buf = new byte[20];
                        buf[0] = 'C';
                        buf[1] = 'H';
                        buf[2] = 'A';
                        buf[3] = 'R';
                        for (int j = 0; j < 16 && index < len; j++) {
                            buf[j + 4] = (byte)charArr[index];
                            index++;
                        }
                        mBLEService.sendDataToDevice(buf);
                        if (index >= len) {
                            // Cancelling from inside run makes the current run the last one, so no
                            // empty packet follows.
                            ledtimer.cancel();
                        }
                    }
                }, 100, 100);
                final Timer ledtimer_finish = new Timer();
                // Delay is 100 + len*100/16 ms in integer math, placed after the last CHAR packet.
                // For len 20 that is 225 ms, against packets at 100 and 200 ms. For len 17 it is
                // 206 ms, against the second packet at 200 ms. The task cancels itself after the
                // first run, so the 500 ms period never repeats.
                ledtimer_finish.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        byte[] buf = "FINISH".getBytes();
                        mBLEService.sendDataToDevice(buf);
                        ledtimer_finish.cancel();
                    }
                }, 100 + len*100/16, 500);
            } else {
                ToastHelper.showToast("嗯...貌似有点问题...请联系客服");
            }
        } catch (JSONException e) {
                ToastHelper.showToast("嗯...貌似有点问题...请联系客服");
                e.printStackTrace();
        }
    }

    public static void SvrFailHint() {
        ToastHelper.showToast("哦...服务器好像在打盹儿...请稍后尝试，或联系客服");
    }

    /**
     * A positive code also persists "bBusiness" as "1". A non-positive code only clears the
     * in-memory bB and leaves any stored flag as it was.
     */
    public static void ResultHandleIsEntity( String Result ) {
        try {
            JSONObject json = new JSONObject(Result);
            int Code = json.getInt("StatusCode");
            if (Code > 0) {
                UsageInfoKeeper.writeUsageInfo(context, "bBusiness", "1");
                bB = 1;
            } else {
                bB = 0;
            }
        } catch (JSONException e) {
            bB = 0;
            ToastHelper.showToast("嗯...貌似有点问题...请联系客服");
            e.printStackTrace();
        }
    }

    /**
     * Main reply parser. A positive code resets the "timeDiffSrv" counter. Codes 1, 2 and 3 set
     * bPrompt, so ReminderExp posts a notification; other codes below 100 lead to the order-phone
     * dialog, unless the screen is off. Code 8 also forwards "Cmd" to the device, and codes from
     * 100 up only post a notification.
     */
    public static void ResultHandle( String Result ) {
        try {
            JSONObject json = new JSONObject(Result);
            int Code = json.getInt("StatusCode");
            if (Code > 0) {
                UsageInfoKeeper.writeUsageInfo(context, "timeDiffSrv", 0);
                String date = "";
                // "Exp" is read only for codes below 100; code 2 then replaces it with the marker
                // that ReminderExp turns into a register-now message.
                if (Code < 100) {
                    date = json.getString("Exp");
                }
                int bPrompt = 0;
                if (Code == 2) {
                    date = "无号";
                    bPrompt = 1;
                }
                if (Code == 1 || Code == 3) {
                    bPrompt = 1;
                }
                if (Code == 8) {
                    String cmd = json.getString("Cmd");
                    if( cmd != null) {
                        mBLEService.sendDataToDevice(cmd.getBytes());
                    }
                }
                if (Code >= 100) {
                    NotifyMsg("已加入商户版");
                } else {
                    int days = json.getInt("ExpDays");
                    int func = json.getInt("Func");
                    // Code 2 with at least 28 days is treated as code 3, so its days get stored.
                    // Example: code 2 with 40 days stores "40" under "regdays-<mac>", while the
                    // message stays the one for code 2.
                    if (Code == 2 && days >= 28) {
                        Code = 3;
                    }
                    if (Code == 3) {
                        String key = "regdays-" + UsageInfoKeeper.readUsageInfo(context, "last_mac");
                        String value = Integer.toString(days);
                        UsageInfoKeeper.writeUsageInfo(context, key, value);
                    }
                    // A device with no stored registration days is capped at 7 days. Example: code
                    // 1 with 30 days and no "regdays-" entry stores an end date 7 days ahead.
                    if (GetRegDays() == 0 && days > 7) {
                        days = 7;  //强制测试时间
                    }
                    // Stores the new end date and feature level first, then ReminderExp applies
                    // the level and shows the message.
                    UpdateLocalExpDate(days, func);
                    ReminderExp(date, days, bPrompt, func);

                    //上传Token
                    String Token = GeTuiUtils.getInstance().getClientId(context);
                    String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
                    JSONObject json2 = new JSONObject();
                    try {
                        json2.put("mac", mac);
                        json2.put("token", Token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new HttpPostAPI(activity, "/user/PutToken", json2).Post();
                }
            } else {
                // Counts -3 replies in a row. Replies 11 to 20 post a warning, and from the 21st
                // on all three features are disabled. Any positive reply or other non-positive
                // code resets the count. The return skips the local fallback.
                if (Code == -3) {
                    int times = 1 + UsageInfoKeeper.readUsageInfo(context, "timeDiffSrv", 0);
                    UsageInfoKeeper.writeUsageInfo(context, "timeDiffSrv", times);
                    if (times > 20) {
                        DisableAuto();
                        DisableVol();
                        DisableManual();
                        NotifyMsg("手机时间不对，请检查修正，APP已被禁用");
                    } else if (times > 10) {
                        NotifyMsg("手机时间不对，请检查修正，否则即将禁用");
                    }
                    return;
                }
                UsageInfoKeeper.writeUsageInfo(context, "timeDiffSrv", "0");    //写0
                // Type 1 makes QueryMacLocal choose the dialog path rather than a notification.
                QueryMacLocal(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void ServerFailHandleIsEntity() {
        bB = 0;
        SvrFailHint();
    }

    public static void ServerFailHandle() {
        // Type 0 makes QueryMacLocal post notifications instead of dialogs.
        QueryMacLocal( 0 );
    }

    /**
     * The Enable methods set only their own flag to 1. They do not restore the extra keys that
     * DisableAuto and DisableVol clear.
     */
    public static void EnableAuto() {
        UsageInfoKeeper.writeUsageInfo(context, "autoOpenKeyEnable", 1);
    }

    public static void EnableVol() {
        UsageInfoKeeper.writeUsageInfo(context, "quickKeyEnable", 1);
    }

    public static void EnableManual() {
        UsageInfoKeeper.writeUsageInfo(context, "manualEnable", 1);
    }

    /**
     * Also tells the device "useautokey0" and zeroes two more stored settings.
     */
    public static void DisableAuto() {
        mBLEService.sendDataToDevice("useautokey0".getBytes());
        UsageInfoKeeper.writeUsageInfo(context, "autoOpenKeyEnable", 0);
        UsageInfoKeeper.writeUsageInfo(context, "AutoUnlock", 0);
        UsageInfoKeeper.writeUsageInfo(context, "ble_shake_auto_lock", 0);
    }

    /**
     * Also stores boolean false under "quick", next to the int flag.
     */
    public static void DisableVol() {
        UsageInfoKeeper.writeUsageInfo(context, "quick", false);
        UsageInfoKeeper.writeUsageInfo(context, "quickKeyEnable", 0);
    }

    public static void DisableManual() {
        UsageInfoKeeper.writeUsageInfo(context, "manualEnable", 0);
    }

    public static void ShowReminder() {
        ToastHelper.showToast("此功能体验已结束，请联系客服开通", 0);
    }

    public static void SaveString(String str, String key) {
        UsageInfoKeeper.writeUsageInfo(context, key, str);
    }

    public static String ReadString(String key) {
        return UsageInfoKeeper.readUsageInfo(context, key);
    }

    /**
     * Stores the full timestamp down to the second.
     */
    public static void saveReminderDate() {
        SaveString(GetNowDateStr(), "remind-date");
    }

    /**
     * Returns 1 when a date is stored and differs from the current "yyyy-MM-dd HH:mm:ss" string.
     * It returns 0 when nothing is stored or the stored value matches the current second.
     */
    public static int chkReminderDate() {
        int res = 0;
        String date = ReadString("remind-date");
        if (date == null) {
            res = 0;
        } else {
            if (GetNowDateStr().equals(date)) {
                res = 0;
            } else {
                res = 1;
            }
        }
        return res;
    }

    /**
     * Returns 30 when there is no MAC or no end date. Otherwise it returns whole days left,
     * truncated toward zero: 36 hours ahead gives 1, and 36 hours past gives -1.
     */
    public static int GetRemainDaysN() {
        String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
        if (mac == null) {
            return 30;
        }
        String EndDate = UsageInfoKeeper.readUsageInfo(context, mac);
        if (EndDate == null) {
            return 30;
        }
        Date now = GetNowTime();
        Date StrDate = StrDate2Date(EndDate);
        long diff = StrDate.getTime() - now.getTime();
        long days = diff / (1000 * 60 * 60 * 24);
        return (int) days;
    }

    /**
     * Reads the count that ResultHandle stores for code 3. It returns 0 when no MAC or no entry
     * exists.
     */
    public static int GetRegDays() {
        String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
        if (mac == null) {
            return 0;
        }
        String key = "regdays-" + mac;
        String value = UsageInfoKeeper.readUsageInfo(context, key);
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value);
    }

    /**
     * Label for the current device: "" with no MAC and "V" with no end date. More than 365 days
     * keeps the full-version label, a negative count gives an expired-N-days text, and 0 to 365
     * gives a trial-N-days text. Truncation means 12 hours past the end still reads as 0 days of
     * trial.
     */
    public static String GetRemainDays() {
        String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
        if (mac == null) {
            return "";
        }
        String EndDate = UsageInfoKeeper.readUsageInfo(context, mac);
        if (EndDate == null) {
            return "V";
        }
        Date now = GetNowTime();
        Date StrDate = StrDate2Date(EndDate);
        long diff = StrDate.getTime() - now.getTime();
        long days = diff / (1000 * 60 * 60 * 24);
        String warning = "V正式版";
        if (days > 365) {
            // more than a year left keeps the full-version label
        } else if (days < 0) {
            warning = "体验过期" + Long.toString(-days) + "天";
        } else {
            warning = " 体验";
            warning += Long.toString(days);
            warning += "天";
        }
        return warning;
    }

    /**
     * type 0 marks a failed request and type 1 a non-positive server reply. With no stored end
     * date it grants 7 days at level 3. Otherwise it grades the days left, truncated toward zero:
     * below -3 is expired with level 0; -3 to -1 is just expired and keeps the level; 30 and up is
     * not expired with no prompt; 0 to 29 keeps the expiring-soon text.
     */
    public static void QueryMacLocal(int type) {
        String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
        String EndDate = UsageInfoKeeper.readUsageInfo(context, mac);
        int func = 3;
        String date = "快过期";
        if (EndDate == null) {
            // no local record yet: start with a 7 day trial
            UpdateLocalExpDate(7, func);
            ReminderExp(date, 7, 1 - type, func);
        } else {
            String key = mac;
            key += " func";
            String value = UsageInfoKeeper.readUsageInfo(context, key);
            // Expects the " func" entry whenever an end date exists, as UpdateLocalExpDate(int,
            // int) writes both. The one-argument overload writes only the date.
            func = Integer.parseInt(value);
            Date now = GetNowTime();
            Date StrDate = StrDate2Date(EndDate);
            long diff = StrDate.getTime() - now.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            int bPrompt = ( type == 0 ) ? 1 : 0;
            // Example: 3.5 days past gives -3, so the just-expired branch. 5 days past with type 0
            // gives level 0 with bPrompt 1, so all features are disabled and a notification
            // follows.
            if (days < -3) {
                date = "过期";
                func = 0;
                bPrompt = ( type == 0 ) ? 1 : 0;
            } else if (days < 0) {
                date = "刚过期";
                bPrompt = ( type == 0 ) ? 1 : 0;
            } else if (days >= 30) {
                date = "未过期";
                bPrompt = 0;
            }
            ReminderExp(date, (int) days, bPrompt, func);
        }
    }

    public static void UpdateScreenStatus(boolean bScreen) {
        bScreenOff = bScreen;
        Log.d(TAG, "****** qmacscreen " + bScreen);
    }
    // 参数：未注册/快过期，剩余天数，bPrompt显示对话框还是本文，要开通的功能
    public static void ReminderExp(String date, int days, int bPrompt, int func) {
        UpdateExpFunc(func);
        if (date.equals("无号")) {
            // The no-number marker with more than 30 days keeps its raw text.
            if (days <= 7) {
                String pn = Integer.toString(days);
                date = "体验" + pn + "天，请注册";
            } else if (days <= 30) {
                String pn = Integer.toString(days);
                date = "体验" + pn + "天，请注册正式版";
            }
        }
        if (date.equals("过期")) {
            date = "不在体验期，无功能体验";
        }
        if (date.equals("刚过期")) {
            date = "体验已到期，请及时续费";
        }
        if (date.equals("快过期")) {
            String pn = Integer.toString(days);
            date = "体验还有" + pn + "天，请注册正式版";
        }
        int regdays = GetRegDays();
        if (date.equals("未过期")) {
            if (regdays > 0) {
                return;
            }
            date = "待注册";
        }
        if (bScreenOff || bPrompt == 1) {
            NotifyMsg(date);
        } else {
            InputOrderPhone(days);
            Log.d(TAG, "****** qmac  prompt " + date);
        }
    }

    /**
     * Always uses notification id 1, so each message replaces the previous one. The flags
     * assignment replaces any builder flags with auto-cancel alone. The same text is also shown as
     * a toast.
     */
    public static void NotifyMsgWithTitle(String head, String msg) {
        NotificationManager manger = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notifiBuilder = new NotificationCompat.Builder(context);
        notifiBuilder.setContentTitle(head);
        notifiBuilder.setContentText(msg);
        notifiBuilder.setWhen(System.currentTimeMillis());
        notifiBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        notifiBuilder.setSmallIcon(R.drawable.ic_launcher);
        Notification notif = notifiBuilder.getNotification();
        notif.flags = Notification.FLAG_AUTO_CANCEL;
        manger.notify(1, notif);
        ToastHelper.showToast(msg);
        Log.d(TAG, "****** qmac  notify " + msg);
    }

    public static void NotifyMsg(String msg) {
        NotifyMsgWithTitle("正在体验", msg);
    }


    /**
     * Title by days: 0 or more shows days left, -30 to -1 says expiring, and below -30 says ended.
     * A confirmed phone is non-empty, so the QueryMac call skips the nQueryMac limit.
     */
    public static void InputOrderPhone(int days) {
        String title;
        if (days >= 0) {
            title = "您的体验时间还有" + Integer.toString(days) + "天";
        } else if (days >= -30) {
            title = "体验已过期，即将失去体验功能";
        } else {
            title = "体验已结束，有疑问请联系客服";
        }
        final MagicDialog mVerifyPwdDialog = new MagicDialog(activity);
        mVerifyPwdDialog.title(title).hint("输入订单手机号刷新").positive("确定").negative("取消")
                .bold(MagicDialog.MagicDialogButton.POSITIVE).right(MagicDialog.MagicDialogButton.POSITIVE)
                .listener(new OnMagicDialogClickCallback() {
                    @Override
                    public boolean onClick(View view, MagicDialog.MagicDialogButton magicDialogButton, EditText editText, boolean b) {
                        if (magicDialogButton == MagicDialog.MagicDialogButton.POSITIVE) {
                            String phone = editText.getText().toString();

                            if (TextUtils.isEmpty(phone)) {
                                ToastHelper.showToast("没有输入");
                                AnimUtils.sharkEditText(activity, editText);
                                return false;
                            }
                            ToastHelper.showToast("请稍等", 1);
                            InputMethodUtils.hideKeyboard(context, editText);
                            QueryMac(activity, phone);
                        } else if (magicDialogButton == MagicDialog.MagicDialogButton.NEGATIVE) {
                            mVerifyPwdDialog.dissmiss();
                        }
                        return true;
                    }
                }).show();
    }

    /**
     * Levels are cumulative: below 1 (negatives included) disables all three; 1 is manual only; 2
     * adds the volume key; 3 and above adds auto-open.
     */
    public static void UpdateExpFunc(int func) {
        if (func < 1) {
            DisableAuto();
            DisableVol();
            DisableManual();
        } else if (func < 2) {
            EnableManual();
            DisableVol();
            DisableAuto();
        } else if (func < 3) {
            EnableManual();
            EnableVol();
            DisableAuto();
        } else {
            EnableManual();
            EnableVol();
            EnableAuto();
        }
    }

    /**
     * Writes the end date only, leaving the " func" entry unchanged.
     */
    public static void UpdateLocalExpDate(int days) {
        String EndDate = GetMoreDays(days);
        String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
        UsageInfoKeeper.writeUsageInfo(context, mac, EndDate);
        Log.d(TAG, "****** qmacstore local enddate" + EndDate);
    }

    public static void UpdateLocalExpDate(int days, int func) {
        // Checked before the new date is written, so it compares the old state with the new one.
        // It fires when 30 or fewer days were left (including the default 30 with no record) and
        // more than 30 are granted; example: 5 days left, 365 granted. It needs a stored activity.
        if ( GetRemainDaysN() <= 30 && days > 30 ) {
            //弹窗
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("您已成功注册");
            builder.setMessage("已解除体验时间限制。推荐朋友有奖!");
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
        String EndDate = GetMoreDays(days);
        String mac = UsageInfoKeeper.readUsageInfo(context, "last_mac");
        String key = mac;
        key += " func";
        String value = Integer.toString(func);
        UsageInfoKeeper.writeUsageInfo(context, mac, EndDate);
        UsageInfoKeeper.writeUsageInfo(context, key, value);
        Log.d(TAG, "****** qmacstore local enddate" + EndDate);

    }

    /**
     * The 24L factor makes the product long, so large day counts do not overflow int. Negative
     * days give past times, and the result is formatted in the default time zone to the second.
     */
    public static String GetMoreDays(int days) {
        final Date oldData = new Date(System.currentTimeMillis());    //获取当前时间
        Date newData = new Date(oldData.getTime() + days * 24L * 3600L * 1000L); //Date型
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置时间格式
        String newTime = sdf.format(newData);  //格式转换
        return newTime;
    }

    public static Date GetNowTime() {   //现在的时间
        final Date oldData = new Date(System.currentTimeMillis());
        return oldData;
    }

    public static String GetNowDateStr() {
        return GetMoreDays(0);
    }

    public static String Date2Str(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = sdf.format(date);
        return str;
    }

    /**
     * Returns null when the text does not match the format, after printing the stack trace.
     */
    public static Date StrDate2Date(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date StrDate = null;
        try {
            StrDate = format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return StrDate;
    }

}
