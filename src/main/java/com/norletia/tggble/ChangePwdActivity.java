/*
 * Changes a device's six-character admin password. The target device comes from the
 * EXTRA_DEVICE_INFO extra, or else from the session's connected device. When the target is the
 * connected device and the link is up, "pass"+password is sent over BLE and the screen waits for a
 * "SET PASS OK" broadcast. It then stores the password locally and on the server, restarts
 * Bluetooth and reconnects. Otherwise, and also for network-version non-admin users who opened the
 * screen with the extra, only the local database and the server are updated. The receiver
 * registered in onCreate drives the connected path and is unregistered in onDestroy.
 */
package com.norletia.tggble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norletia.tggble.ble.BLEPermission;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.db.DeviceKeeper;
import com.norletia.tggble.model.BLEDevice;
import com.norletia.tggble.model.DeviceInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.UpdateDeviceInfoAPI;
import com.norletia.tggble.utils.LogToFile;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.Utils;

public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ChangePwdActivity.class.getSimpleName();

    /**
     * Key for the Serializable DeviceInfo that callers put in the intent extras.
     */
    public static final String EXTRA_DEVICE_INFO = "device_info";

    private BLEService mBLEService;
    private ImageButton mBackBtn;
    private Button mSubmitBtn, mCancelBtn;
    private EditText mPwdEditText, mConfirmPwdEditText;
    private TextView mStateTxt;
    private String msg;
    private String deviceMac = null;
    private DeviceInfo deviceInfo = null;
    /**
     * True when the target MAC matches the session's connected device; this decides between the
     * BLE path and the offline update path.
     */
    private boolean isConnectDevice = false;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Set on submit and read later by updateDeviceInfo, including from the broadcast callback, so
     * it must be assigned before "SET PASS OK" arrives.
     */
    private String toPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        prefs = getSharedPreferences("config", MODE_PRIVATE);
        editor = prefs.edit();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceInfo = (DeviceInfo) bundle.getSerializable(EXTRA_DEVICE_INFO);
        }

        mBLEService = MyApplication.getBLEService();
        // From Android 13 (TIRAMISU) the receiver is registered as not exported, so only
        // broadcasts from this app with these action names reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter());
        }

        TextView title = (TextView) findViewById(R.id.txt_title);
        mSubmitBtn = (Button) findViewById(R.id.btn_submit);
        mSubmitBtn.setOnClickListener(this);
        mCancelBtn = (Button) findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(this);
        mPwdEditText = (EditText) findViewById(R.id.et_password);
        mConfirmPwdEditText = (EditText) findViewById(R.id.et_password_again);
        mStateTxt = (TextView) findViewById(R.id.txt_right);

        mBackBtn = (ImageButton) findViewById(R.id.btn_title_left);
        mBackBtn.setOnClickListener(this);

        // Without the extra the session must already hold a connected device, because the else
        // branch reads its MAC and name with no null check.
        BLEDevice connectDevice = SessionManager.getInstance().getConnectDevice();
        if (deviceInfo != null) {
            deviceMac = deviceInfo.getMac();
            //设置deviceName
            title.setText(Utils.isEmpty(deviceInfo.getName()) ? deviceInfo.getMac() : deviceInfo.getName());
            // The target counts as connected only if its MAC equals the session device's MAC; the
            // status text then shows the session's state description.
            if (connectDevice != null && connectDevice.getMac().equals(deviceInfo.getMac())) {
                isConnectDevice = true;
                mStateTxt.setText(SessionManager.getInstance().getStateDescribe());
            } else {
                isConnectDevice = false;
                mStateTxt.setText("未连接");
            }
        } else {
            deviceMac = SessionManager.getInstance().getConnectDevice().getMac();
            isConnectDevice = true;
            mStateTxt.setText(SessionManager.getInstance().getStateDescribe());
            title.setText(Utils.isEmpty(connectDevice.getName()) ? connectDevice.getMac() : connectDevice.getName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mGattUpdateReceiver) {
            unregisterReceiver(mGattUpdateReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                onBackPressed();
                break;
            case R.id.btn_cancel:
                mPwdEditText.setText("");
                mConfirmPwdEditText.setText("");
                break;
            case R.id.btn_submit:
                if (checkPassword(mPwdEditText.getText().toString(),
                        mConfirmPwdEditText.getText().toString())) {
                    toPwd = mPwdEditText.getText().toString();
                    if (isConnectDevice) {
                        if (!SessionManager.getInstance().isConnected()) {
                            ToastHelper.showToast("设备连接断开，请先重新连接！", Toast.LENGTH_LONG);
                        } else {
                            // In the network version a non-admin user may not change the password
                            // over BLE. With device info present, only the local and server
                            // records are updated; without it, a permission error is shown. The
                            // break then skips the BLE send.
                            if (SessionManager.getInstance().isNetworkVersion()) {
                                if (!SessionManager.getInstance().isConnected() || !SessionManager.getInstance().isAdmin()) {
                                    if (deviceInfo == null) {
                                        ToastHelper.showToast(R.string.error_user_no_permission);
                                    } else {
                                        updateDeviceInfo(false);
                                    }
                                    break;
                                }
                            }
                            // The progress dialog stays up until the receiver gets "SET PASS OK",
                            // or until sendPassword fails and dismisses it.
                            showProgressDialog(R.string.operating);
                            sendPassword(toPwd);
                        }
                    } else {
                        updateDeviceInfo(false); // 设备未连接的情况，也需要刷新列表
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Accepts only a password of exactly six characters that equals the confirmation; length is
     * checked, character type is not. "12345" fails the length check, and "123456" against
     * "123457" fails the match check.
     */
    public boolean checkPassword(final String pwd, final String confirmPwd) {
        if (pwd == null || confirmPwd == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.passwordnotnull), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (pwd.length() != 6) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.passwordnumber), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!pwd.equals(confirmPwd)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.passwordsame), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // 处理广播事件
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Action names are plain strings matched literally. The payload bytes are decoded with
            // the platform default charset and must equal "SET PASS OK" exactly.
            if ("ACTION_DATA_AVAILABLE".equals(action)) {
                if (intent.hasExtra("EXTRA_RX_MSG_DATA")) {
                    byte[] rx_data = intent.getByteArrayExtra("EXTRA_RX_MSG_DATA");
                    if (rx_data != null) {
                        String receiveData = new String(rx_data);
                        if (receiveData.equals("SET PASS OK")) {
                            // 密码修改成功
                            dismissDialog();
                            // The new password is stored from the session's connected device
                            // before restartBLE disconnects the link.
                            updateDeviceInfo(true);
                            restartBLE();
                        }
                    }
                }
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                mStateTxt.setText("未连接");
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                mStateTxt.setText("已连接");
            }
        }
    };

    /**
     * Sequence: disconnect, turn the adapter off, turn it back on after 2000 ms, then 4000 ms
     * later re-enable auto-reconnect and connect to deviceMac, about 6 s in total. Dismissing the
     * success dialog finishes the screen.
     */
    private void restartBLE() {
        // 断开已连接的设备
        mBLEService.disconnectBLEDevice();
        ToastHelper.showToast("修改密码成功", Toast.LENGTH_LONG);
        showProgressDialog(R.string.restart_ble);
        BluetoothAdapter mBLEAdapter = BLEPermission.initBLE();
        if (mBLEAdapter != null) {
            mBLEAdapter.disable();//调用关闭蓝牙接口
            // The handler is created on the main thread, where onReceive runs, so both delayed
            // steps run on the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBLEAdapter.enable();
                    //调用重连
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBLEService.enableAutoReconnect();
                            mBLEService.connectBLEDevice(deviceMac);
                            showStatusDialog(R.string.restart_ble_success, true, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ToastHelper.showToast("重新连接设备...", Toast.LENGTH_LONG);
                                    finish();
                                }
                            });
                        }
                    }, 4000);
                }
            }, 2000);
        } else {
            Log.e(TAG, "BluetoothAdapter is Null");
        }
    }

    public void sendPassword(String pwd) {
        if (mBLEService != null) {
            LogToFile.e(TAG, "修改密码页面，正在修改设备密码");
            // For example, password 123456 is sent as the bytes of "pass123456".
            msg = "pass" + pwd;
            mBLEService.sendDataToDevice(msg.getBytes());
        } else {
            dismissDialog();
            ToastHelper.showToast("发送数据失败，请重新尝试！");
        }
    }

    /**
     * The parameter shadows the field. When true, the session's connected device is updated and no
     * dialog is shown. When false, deviceInfo is used; every false call happens only when
     * deviceInfo is non-null, either because of the explicit check or because isConnectDevice is
     * false only in that case.
     */
    public void updateDeviceInfo(boolean isConnectDevice) {
        if (isConnectDevice) {
            BLEDevice bleDevice = SessionManager.getInstance().getConnectDevice();
            if (bleDevice != null) {
                bleDevice.setAdminPwd(toPwd);
                DeviceKeeper.update(bleDevice);
                updateMachineInfoToServer(bleDevice.getMac(), toPwd);
            }
        } else {
            deviceInfo.setAdminPwd(toPwd);
            // 更新本地数据库
            BLEDevice bleDevice = DeviceKeeper.getBLEDevice(deviceInfo.getMac());
            // A device not yet in the local database is created from deviceInfo, whose admin
            // password has just been set to toPwd.
            if (bleDevice == null) {
                bleDevice = new BLEDevice(deviceInfo.getMac(), deviceInfo.getName(), deviceInfo.getUserPwd(), deviceInfo.getAdminPwd());
                DeviceKeeper.save(bleDevice);
            } else {
                bleDevice.setAdminPwd(toPwd);
                DeviceKeeper.update(bleDevice);
            }
            // 更新到服务器
            updateMachineInfoToServer(bleDevice.getMac(), toPwd);
            // On the offline path the success dialog closes the screen when it is dismissed.
            showStatusDialog(R.string.passwordsuccess, true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        // Runs after either path, so the session's device list reflects the new password.
        SessionManager.getInstance().updateDBDevices();
    }

    private void updateMachineInfoToServer(String mac, String password) {
        // Sends the MAC and new password along with the current user info; this method does not
        // handle the response.
        UpdateDeviceInfoAPI updateInfoApi = new UpdateDeviceInfoAPI(this, SessionManager.getInstance().getUserInfo());
        updateInfoApi.updatePwd(mac, password);
    }

    /**
     * These action names must match the broadcasts that onReceive compares against.
     */
    private static IntentFilter initGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_RSSI");
        return intentFilter;
    }
}
