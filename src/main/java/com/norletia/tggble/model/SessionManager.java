/*
 * Keeps the app-wide login and BLE session state in one eagerly created singleton: the logged-in
 * user, device grants from the server, locally saved devices, the current device and its
 * connection state. setConnectDevice and the GATT action strings given to setState(String) feed
 * it, while getLatestDeviceMac, getDevicePIN and isConnected read it when deciding whether and how
 * to connect. With a user logged in, access to a device depends on its UserDeviceInfo permission
 * and time window and on the isGeTuiOnline flag; without login the last device is used unchecked.
 */
package com.norletia.tggble.model;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.util.Log;

import com.norletia.tggble.MyApplication;
import com.norletia.tggble.db.DeviceKeeper;
import com.norletia.tggble.db.UserInfoKeeper;
import com.norletia.tggble.model.api.UserDevicesPermAPI;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.TimeZoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录用户信息
 */
public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();
    private static final String DEFAULT_USER_PIN = "131670";
    private static final String DEFAULT_ADMIN_PIN = "131670";

    /**
     * Created when the class loads, so the constructor's database and preference reads run on
     * first use of SessionManager and need the application context already available.
     */
    private static SessionManager INSTANCE = new SessionManager();
    private boolean initComplete = false;
    private boolean isGeTuiOnline = false;
    private long offlineTime = 0;
    /**
     * The only volatile field; written by setState and read by isConnected and getStateDescribe.
     */
    private volatile BLEDeviceState state = BLEDeviceState.DISCONNECTED;
    /**
     * Stays -1 until setBattery is called.
     */
    private int battery = -1;
    private long time = 0;
    private int permission = 5;
    private QuestionInfo questionInfo;
    /**
     * Device grants from the server, replaced by updateUserDevices and cleared on logout;
     * getUserDeviceInfo scans it from the end.
     */
    private List<UserDeviceInfo> userDevices = new ArrayList<>();
    /**
     * Local copy of saved devices, refreshed only by updateDBDevices; getDevicePIN looks here
     * first.
     */
    private List<BLEDevice> dbDevices = new ArrayList<>();
    private boolean isAutoBond = false;
    private UserInfo userInfo;
    private BLEDevice mBLEDevice;

    private SessionManager() {
        updateDBDevices();
        mBLEDevice = DeviceKeeper.lastest();
        SharedPreferences share = MyApplication.getAppContext().getSharedPreferences("config", Activity.MODE_PRIVATE);
        // AutoBond defaults to true when the preference was never written.
        isAutoBond = share.getBoolean("AutoBond", true);
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void updateDBDevices() {
        // Cleared first so a null result from DeviceKeeper leaves an empty list rather than stale
        // entries.
        dbDevices.clear();
        List<BLEDevice> devices = DeviceKeeper.getBLEDevices();
        if (devices != null) dbDevices.addAll(devices);
    }

    public void logout() {
        // The user record is marked logged out and saved before the reference is dropped;
        // afterwards the BLE service stops auto reconnect before it disconnects.
        if (userInfo != null) {
            userInfo.setLogout(true);
            UserInfoKeeper.update(userInfo);
        }
        userDevices.clear();
        userInfo = null;
        MyApplication.getBLEService().stopAutoReconnect();
        MyApplication.getBLEService().disconnectBLEDevice();
    }

    public boolean isLogin() {
        return userInfo != null;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo user) {
        userInfo = user;
    }

    /**
     * 设置当前连接的蓝牙设备
     *
     * @param device
     */
    public void setConnectDevice(BluetoothDevice device) {
        // A device seen for the first time is saved with the default PINs; a known one keeps its
        // stored PINs and gets its time refreshed. Either way it becomes the current device.
        BLEDevice ble = DeviceKeeper.getBLEDevice(device.getAddress());
        if (ble == null) {
            ble = new BLEDevice(device.getAddress(), device.getName(), DEFAULT_USER_PIN, DEFAULT_ADMIN_PIN);
            DeviceKeeper.save(ble);
        } else {
            ble.setTime(System.currentTimeMillis());
            DeviceKeeper.update(ble);
        }
        mBLEDevice = ble;
    }

    /**
     * 获取最后一次连接蓝牙设备的MAC
     * 如果 Session 中没有登录, 则或可用的MAC
     *
     * @return
     */
    public String getLatestDeviceMac() {
        if (mBLEDevice != null) {
            String mac = mBLEDevice.getMac();
            // When logged in, the mac is returned only if the isGeTuiOnline flag is set and a
            // currently valid grant exists, and the grant's end time is handed to the BLE service
            // as its connect limit; when not logged in the mac is returned unchecked.
            if (isLogin()) {
                if (!isGeTuiOnline()) return null;
                UserDeviceInfo info = getUserDeviceInfo(mac);
                if (info == null) return null;
                long end = TimeZoneUtils.convertTime2Unix(info.getEndTime());
                MyApplication.getBLEService().setConnectLimitTime(end);
            }
            return mac;
        }
        return null;
    }

    /**
     * 获取密码连接蓝牙设备的PIN
     *
     * @param mac 已连接的MAC
     * @return
     */
    public String getDevicePIN(String mac) {
        // Lookup order is saved devices, then the current device, then the default user PIN; the
        // result is prefixed with Password, so a stored admin password abc gives Passwordabc.
        for (BLEDevice device : dbDevices) {
            if (device.getMac().equals(mac)) {
                return "Password" + device.getAdminPwd();
            }
        }
        if (mBLEDevice != null && mBLEDevice.getMac().equals(mac)) {
            return "Password" + mBLEDevice.getAdminPwd();
        }
        return "Password" + DEFAULT_USER_PIN;
    }

    /**
     * 更新用户拥有的设备列表
     *
     * @param devices
     */
    public void updateUserDevices(List<UserDeviceInfo> devices) {
        userDevices.clear();
        if (devices != null) userDevices.addAll(devices);
    }

    public void addUserDevice(UserDeviceInfo info) {
        if (info != null) {
            userDevices.add(info);
        }
    }

    public UserDeviceInfo getUserDeviceInfo(String mac) {
        if (mac == null || userInfo == null) return null;
        // Scanning backward lets the last-added grant for a mac win; the first match decides even
        // when invalid, returning null without checking earlier entries.
        for (int i = userDevices.size() - 1; i >= 0; i--) {
            UserDeviceInfo info = userDevices.get(i);
            if (info.getDeviceInfo().getMac().equals(mac)) {
                if (info.hasPermission()) {
                    long now = System.currentTimeMillis();
                    long start = TimeZoneUtils.convertTime2Unix(info.getStartTime());
                    long end = TimeZoneUtils.convertTime2Unix(info.getEndTime());
                    // Both times 0 means no time limit; otherwise start is inclusive and end
                    // exclusive: with start 1000 and end 2000, now 1500 returns the info and now
                    // 2000 returns null.
                    if (start == 0 && end == 0) return info;
                    if ((start <= now) && (end > now)) return info;
                }
                return null;
            }
        }
        return null;
    }

    public boolean isAdmin() {
        if (mBLEDevice == null || userInfo == null) return false;
        // Any grant for the current mac with permission 2 or lower makes the user admin.
        for (UserDeviceInfo info : userDevices) {
            if (info.getDeviceInfo().getMac().equals(mBLEDevice.getMac())) {
                if (info.getPermission() <= 2) return true;
            }
        }
        return false;
    }

    public boolean isNetworkVersion() {
        Log.e(TAG, ">>>>>UserInfo: " + userInfo + ", isGeTuiOnline: " + isGeTuiOnline());
        return userInfo != null;
    }

    public BLEDevice getConnectDevice() {
        return mBLEDevice;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public BLEDeviceState getState() {
        return state;
    }

    public boolean isInitComplete() {
        return initComplete;
    }

    public void setInitComplete(boolean complete) {
        this.initComplete = complete;
    }

    public boolean isGeTuiOnline() {
        return isGeTuiOnline;
    }

    public void setGeTuiOnline(boolean online) {
        // offlineTime is stamped only on an online-to-offline change, so repeated false calls keep
        // the first drop time.
        if (isGeTuiOnline && !online) offlineTime = System.currentTimeMillis();
        isGeTuiOnline = online;
    }

    public boolean isAutoBond() {
        return isAutoBond;
    }

    public void setAutoBond(boolean autoBond) {
        isAutoBond = autoBond;
    }

    public int offlineState() {
        if (isGeTuiOnline) return 0;
        // Buckets the time since going offline: up to 10 minutes gives -1, up to 24 hours -2,
        // longer -3; e.g. 5 minutes is 300000 ms, not above 600000, so -1. If the flag was never
        // true, offlineTime is 0, the elapsed time is huge, and the result is -3.
        long time = System.currentTimeMillis() - offlineTime;
        if (time <= 10*60*1000) return -1;
        if (time <= 24*60*60*1000) return -2;
        return -3;
    }

    public String getStateDescribe() {
        // A null state keeps this default label.
        String describe = "未连接";
        if (state == BLEDeviceState.PASSWORD_OK) {
            describe = "已连接";
        } else if (state == BLEDeviceState.DISCOVERED) {
            describe = "正在校验";
        } else if (state == BLEDeviceState.CONNECTING || state == BLEDeviceState.CONNECTED) {
            describe = "正在连接";
        } else if (state == BLEDeviceState.DISCONNECTED) {
            describe = "未连接";
        } else if (state == BLEDeviceState.DISCONNECTING) {
            describe = "断开中";
        } else if (state == BLEDeviceState.WEAK_RSSI_SIGNAL) {
            describe = "信号弱";
        }
        return describe;
    }

    public void setState(BLEDeviceState state) {
        this.state = state;
    }

    /**
     * 是否已连接或连接就绪
     *
     * @return
     */
    public boolean isConnected() {
        // True only for DISCOVERED (12) and PASSWORD_OK (13) by numeric code; WEAK_RSSI_SIGNAL has
        // code 8, so a weak-signal report counts as not connected.
        return (state != null) && (state.compare(BLEDeviceState.DISCOVERED));
    }

    /**
     * 设置蓝牙状态
     *
     * @param action
     */
    public void setState(String action) {
        // Null or unrecognised actions map to DISCONNECTED; both password and net-version success
        // map to PASSWORD_OK.
        BLEDeviceState state = BLEDeviceState.DISCONNECTED;
        if (action != null) {
            if (action.equals("ACTION_GATT_CONNECTED")) {
                state = BLEDeviceState.CONNECTED;
            } else if (action.equals("ACTION_GATT_CONNECTING")) {
                state = BLEDeviceState.CONNECTING;
            } else if (action.equals("ACTION_GATT_DISCONNECTED")) {
                state = BLEDeviceState.DISCONNECTED;
            } else if (action.equals("ACTION_GATT_DISCONNECTING")) {
                state = BLEDeviceState.DISCONNECTING;
            } else if (action.equals("ACTION_GATT_SERVICES_DISCOVERED")) {
                state = BLEDeviceState.DISCOVERED;
            } else if (action.equals("ACTION_GATT_PASSWORD_OK") ||
                    action.equals("ACTION_GATT_NET_VERSION_OK")) {
                state = BLEDeviceState.PASSWORD_OK;
            } else if (action.equals("ACTION_GATT_RSSI")){
                state = BLEDeviceState.WEAK_RSSI_SIGNAL;
            }
        }
        setState(state);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void updateUserDevices(final Activity activity) {
        // Does nothing when not logged in. Success replaces the whole device list; on failure the
        // dialog's confirm button retries by calling this method again, with no retry limit.
        if (isLogin()) {
            UserDevicesPermAPI api = new UserDevicesPermAPI(activity, userInfo);
            api.setOnUserDevicesPermListener(new UserDevicesPermAPI.OnUserDevicesPermListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(List<UserDeviceInfo> ds) {
                    updateUserDevices(ds);
                }

                @Override
                public void onFailure(int code, String msg) {
                    DialogUtils.showDialog(activity, "提示", "更新用户权限信息失败", "再次尝试", "取消",
                            new DialogUtils.OnDialogClickListener() {
                                @Override
                                public void onClick(boolean confirm) {
                                    if (confirm) {
                                        updateUserDevices(activity);
                                    }
                                }
                            });
                }
            });
            api.queryAll();
        }
    }

    public QuestionInfo getQuestionInfo() {
        return questionInfo;
    }

    public void setQuestionInfo(QuestionInfo questionInfo) {
        this.questionInfo = questionInfo;
    }

    /**
     * Progress is ordered by the numeric codes, which compare uses, not by declaration order.
     */
    public enum BLEDeviceState {
        /**
         * 正在断开
         */
        DISCONNECTING(1),
        /**
         * 未连接
         */
        DISCONNECTED(2),
        /**
         * 正在连接
         */
        CONNECTING(10),
        /**
         * 已连接
         */
        CONNECTED(11),
        /**
         * 连接就绪
         */
        DISCOVERED(12),
        /**
         * 认证成功
         */
        PASSWORD_OK(13),
        /**
         * 信号弱
         */
        WEAK_RSSI_SIGNAL(8);


        private int state;

        BLEDeviceState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        /**
         * True when this state's code is at least the given one, e.g.
         * PASSWORD_OK.compare(DISCOVERED) is 13 >= 12, so true.
         */
        public boolean compare(BLEDeviceState s) {
            return this.state >= s.state;
        }

    }
}
