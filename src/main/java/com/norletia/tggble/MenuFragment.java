/*
 * Drives the app's menu screen and an over-the-air image update for a Bluetooth LE device.
 * onCreateView registers a GATT broadcast receiver and wires the menu rows to onClick, which gates
 * some screens on connection and admin state and sends short text commands through the shield TX
 * characteristic. The update path either downloads an image file, sends a text command,
 * disconnects, rescans and polls until four services appear, or works on the current connection.
 * Both branches end in startOADUpdata, which finds the two update services, loads the file and
 * starts a 50 ms timer that writes one 16-byte block per tick. The receiver reconnects after a
 * disconnect while isOAD is set, and onDestroy stops the polling thread and the timer and
 * unregisters the receiver.
 */
package com.norletia.tggble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.db.ThemeInfoKeeper;
import com.norletia.tggble.model.BLEGattInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.UserLogoutAPI;
import com.norletia.tggble.utils.Conversion;
import com.norletia.tggble.utils.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MenuFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = MenuFragment.class.getSimpleName();

    private BluetoothAdapter adapter;
    private TextView mLoginTxt;
    private LinearLayout mLoginLayout, mChangeThemeLayout;
    private LinearLayout mUserManageLayout, mMyDeviceLayout;
    private LinearLayout mMyLogLayout, mDeviceLogLayout;
    private LinearLayout mApplysLayout;
    private LinearLayout mEditLayout, mThemeLayout, mSettingsLayout,
            mResetLayout, mAboutLayout;
    private LinearLayout mSearchLayout;
    /**
     * Looked up nowhere in this class; kept alongside the other menu rows.
     */
    private LinearLayout mUnbindLayout; //解绑设备
    /**
     * Taken from MyApplication in onCreateView and shared by every command write, service lookup,
     * scan and reconnect in this class.
     */
    private BLEService mBLEService;
    private OnThemeChangedListener mThemeListener;
    private OnEditStateChangedListener mStateListener;

    /**
     * Only ever initialised to false here; no method in this class changes it.
     */
    private boolean isRemoveSuccess = false;

    private LinearLayout mChangePwdLayout;
    private BluetoothAdapter bleadapter;
    /**
     * Not assigned anywhere in this class.
     */
    private String bleSaveAddr;
    //get bluetooth seavices
    private List<BluetoothGattService> mServiceList = null;
    /**
     * Set from the session's latest device MAC once the image download succeeds; the reconnect in
     * the receiver and in startOADUpdata use it.
     */
    private String deviceMac = null;
    /**
     * Only cleared in onDestroy; nothing in this class reads it.
     */
    private boolean flag_test = true;
    /**
     * True from the moment the "goimagea" command is sent until stopProgramming, and while true
     * every GATT disconnect broadcast triggers a delayed reconnect to deviceMac.
     */
    private boolean isOAD = false;
    /**
     * Loop condition of the polling thread started by startTest; cleared by the thread itself once
     * four services are seen, or by onDestroy so the thread ends with the fragment.
     */
    private boolean flag_imageA_service = true;
    /**
     * Set after a successful download but not read anywhere in this class.
     */
    private boolean isFileDownLoadSuccess = false;
    //get gatt characteristic
    private BluetoothGattCharacteristic mCharBlock = null;
    /**
     * Filled from the update service's characteristic list in startOADUpdata: index 0 receives the
     * image header and index 1 (mCharBlock) receives the numbered data blocks.
     */
    private BluetoothGattCharacteristic mCharIdentify = null;
    /**
     * Taken from index 1 of the connection-control service's characteristics; no write to it
     * appears in this class.
     */
    private BluetoothGattCharacteristic mCharConnReq = null;
    /**
     * True only when the update service has exactly two characteristics and the connection-control
     * service has at least three, so the index lookups in startOADUpdata stay in range.
     */
    private boolean mServiceOk = false;

    /**
     * Shows percent progress, first of the download and then of the block transfer.
     */
    private ProgressBar pb_updataBle;
    private TextView tv_updata;
    //recourd SP
    private SharedPreferences sp;
    /**
     * Asks the connected device to restore its defaults by writing the text "reset" to the TX
     * characteristic. Nothing is sent and no toast appears when the service or characteristic is
     * missing.
     */
    public void sendDefaultSetting()
    {
        BluetoothGattCharacteristic mBGCharacter = getBTGattCharacteristic();
        if (mBLEService != null && mBGCharacter != null) {
            String msg = "reset";
            mBGCharacter.setValue(msg);
            mBLEService.writeCharacteristic(mBGCharacter);
            Toast.makeText(getActivity(), getResources().getString(R.string.defaultsucces), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns the TX characteristic of the service BLEService reports as supported, or null when
     * that service has not been discovered. sendDefaultSetting, the About entry and the
     * post-download "goimagea" command all send their text through it.
     */
    private BluetoothGattCharacteristic getBTGattCharacteristic() {
        BluetoothGattService mBGService = mBLEService.getSupportedGattService();
        BluetoothGattCharacteristic mBGCharacter = null;
        if (mBGService != null) {
            mBGCharacter = mBGService.getCharacteristic(BLEService.UUID_BLE_SHIELD_TX);
        }
        return mBGCharacter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mBLEService must be set before any click can call a command or update method, since they
        // dereference it.
        mBLEService = MyApplication.getBLEService();
        adapter = BluetoothAdapter.getDefaultAdapter();
        View view = inflater.inflate(R.layout.layout_menu, null);
        //handle bluetooth event
        bleadapter = BluetoothAdapter.getDefaultAdapter();
        // From Android 13 (TIRAMISU) a context-registered receiver can be flagged not exported, so
        // only broadcasts from this app reach it. The receiver is unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter());
        }
        initView(view);
        return view;
    }

    /**
     * Binds every menu row to this fragment's onClick and each theme swatch to its own
     * OnThemeClickListener. The update progress row starts hidden and is shown only once an update
     * code is accepted.
     */
    private void initView(View view) {
        mSearchLayout = (LinearLayout) view.findViewById(R.id.layout_search);
        mSearchLayout.setOnClickListener(this);
        mLoginLayout = (LinearLayout) view.findViewById(R.id.layout_login);
        mLoginLayout.setOnClickListener(this);
        mLoginTxt = (TextView) view.findViewById(R.id.txt_login);
        mMyLogLayout = (LinearLayout) view.findViewById(R.id.layout_user_log);
        mMyLogLayout.setOnClickListener(this);
        mDeviceLogLayout = (LinearLayout) view
                .findViewById(R.id.layout_device_log);
        mDeviceLogLayout.setOnClickListener(this);
        mApplysLayout = (LinearLayout) view
                .findViewById(R.id.layout_device_apply);
        mApplysLayout.setOnClickListener(this);
        mUserManageLayout = (LinearLayout) view
                .findViewById(R.id.layout_user_manage);
        mUserManageLayout.setOnClickListener(this);
        mMyDeviceLayout = (LinearLayout) view
                .findViewById(R.id.layout_my_device);
        mMyDeviceLayout.setOnClickListener(this);
        mChangePwdLayout = (LinearLayout) view
                .findViewById(R.id.layout_change_pwd);
        mChangePwdLayout.setOnClickListener(this);

        mEditLayout = (LinearLayout) view.findViewById(R.id.layout_edit_model);
        mEditLayout.setOnClickListener(this);

        mThemeLayout = (LinearLayout) view.findViewById(R.id.layout_theme);
        mThemeLayout.setOnClickListener(this);

        mSettingsLayout = (LinearLayout) view
                .findViewById(R.id.layout_settings);
        mSettingsLayout.setOnClickListener(this);

        mOADLayout = (LinearLayout) view
                .findViewById(R.id.layout_oad);
        mOADLayout.setOnClickListener(this);

        //updata
        pb_updataBle = (ProgressBar) view.findViewById(R.id.pb_updata);
        tv_updata = (TextView) view.findViewById(R.id.tv_updata);
        ll_updata = (LinearLayout) view.findViewById(R.id.ll_updata);
        ll_updata.setVisibility(View.GONE);
        mResetLayout = (LinearLayout) view
                .findViewById(R.id.layout_reset_settings);
        mResetLayout.setOnClickListener(this);
        mAboutLayout = (LinearLayout) view.findViewById(R.id.layout_about);
        mAboutLayout.setOnClickListener(this);
        // mAboutLayout is reassigned to the feedback row here, so after initView the field refers
        // to the feedback row; both rows still keep this fragment as their click listener.
        mAboutLayout = (LinearLayout) view.findViewById(R.id.layout_feedback);
        mAboutLayout.setOnClickListener(this);
        view.findViewById(R.id.layout_exit).setOnClickListener(this);
        view.findViewById(R.id.layout_explain).setOnClickListener(this);
        mChangeThemeLayout = (LinearLayout) view.findViewById(R.id.layout_change_theme);
        // Nine swatches, view_default and view_custom_1 to view_custom_8, map to theme indexes 0
        // to 8 inside OnThemeClickListener.
        View mThemView = view.findViewById(R.id.view_default);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_1);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_2);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_3);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_4);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_5);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_6);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_7);
        mThemView.setOnClickListener(new OnThemeClickListener());
        mThemView = view.findViewById(R.id.view_custom_8);
        mThemView.setOnClickListener(new OnThemeClickListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Makes sure the download directory exists and removes any old image file, so the download
     * that follows starts from an empty target instead of resuming a stale file.
     */
    public void createFile()
    {
        // mkdir creates only the last path segment, so the parent storage path must already exist.
        File file = new File("/sdcard/QCarkey") ;//The path where the file

        if (!file.exists()) {
            file.mkdir();
        }
        File fileTagre = new File("/sdcard/QCarkey/QCarKey.bin");
        if (fileTagre.exists()) {
            fileTagre.delete();
        }
    }

    /**
     * Dispatches menu clicks by view id. Most branches skip the action when the fragment is no
     * longer attached, because getActivity then returns null.
     */
    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        switch (view.getId()) {
            case R.id.layout_search:
                if (activity != null) {
                    activity.searchDevice();
                }
                break;
            case R.id.layout_login:
                if (activity != null) {
                    // The same row logs in or out: when logged in it calls the logout API,
                    // otherwise it stops auto-reconnect and drops the BLE link before replacing
                    // this activity with the login screen.
                    if (SessionManager.getInstance().isLogin()) {
                        doLogout();
                    } else {
                        MyApplication.getBLEService().stopAutoReconnect();
                        MyApplication.getBLEService().disconnectBLEDevice();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);
                        activity.finish();
                    }
                }
                break;
            case R.id.layout_user_log:
                if (activity != null) {
                    Intent intent = new Intent(activity, UserLogActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.layout_my_device:
                if (activity != null) {
                    Intent intent = new Intent(activity,
                            MyDevicesActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.layout_device_log:
                // Device log and user management both require a connected device and an admin
                // session; otherwise a toast explains which of the two is missing.
                if (!SessionManager.getInstance().isConnected()) {
                    ToastHelper.showToast(R.string.error_device_not_connect);
                } else {
                    if (SessionManager.getInstance().isAdmin()) {
                        if (activity != null) {
                            Intent intent = new Intent(activity,
                                    DeviceLogActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        ToastHelper.showToast(R.string.error_user_no_permission);
                    }
                }
                break;
            case R.id.layout_device_apply:
                if (activity != null) {
                    Intent intent = new Intent(activity,
                            DeviceApplysActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.layout_user_manage:
                if (!SessionManager.getInstance().isConnected()) {
                    ToastHelper.showToast(R.string.error_device_not_connect);
                } else {
                    if (SessionManager.getInstance().isAdmin()) {
                        if (activity != null) {
                            Intent intent = new Intent(activity, UserManageActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        ToastHelper.showToast(R.string.error_user_no_permission);
                    }
                }
                break;
            case R.id.layout_change_pwd:
                // Password change needs a connected device but not admin rights.
                if (!SessionManager.getInstance().isConnected()) {
                    ToastHelper.showToast(R.string.error_device_not_connect);
                } else {
                    if (activity != null) {
                        Intent intent = new Intent(activity, ChangePwdActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.layout_edit_model:
                // Edit mode belongs to whoever registered the listener; without a listener the
                // click does nothing.
                if (mStateListener != null) {
                    mStateListener.onChanged();
                }
                break;
            case R.id.layout_theme:
                toggleThemeLayout();
                break;
            case R.id.layout_settings:
                if (activity != null) {
                    Intent intent_setting = new Intent(activity,
                            SettingsActivity.class);
                    startActivity(intent_setting);
                }
                break;
            case R.id.layout_oad:
                deviceOAD();
                break;
            case R.id.layout_reset_settings:
                resetDeviecPairedPwd();
                break;
            case R.id.layout_explain: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://www.vendor.example/download/qkey/qcarkeyUserManual.pdf");
                intent.setData(content_url);
                startActivity(intent);
                break;
            }
            case R.id.layout_about:
                if (activity != null) {
                    //add retrieve hw and sw version
                    if (SessionManager.getInstance().isConnected())
                    {
                        // When a device is connected, "getversion" is written before About opens,
                        // so the device can answer with its hardware and software versions; when
                        // disconnected, About opens without the request.
                        BluetoothGattCharacteristic mBGCharacter = getBTGattCharacteristic();
                        if (mBLEService != null && mBGCharacter != null) {
                            String msg = "getversion";
                            mBGCharacter.setValue(msg);
                            mBLEService.writeCharacteristic(mBGCharacter);
                            Log.d(TAG, "Send get version");
                        }
                    }
                    Intent intent1 = new Intent(activity, AboutActivity.class);
                    startActivity(intent1);
                }
                break;
            case R.id.layout_feedback:
                if (activity != null) {
                    // Calls activity.toggle() before opening the feedback screen.
                    activity.toggle();
                    Intent intent1 = new Intent(activity, FeedbackActivity.class);
                    startActivity(intent1);
                }
                break;
            case R.id.layout_exit: {
                // Ends the whole process, not only this activity.
                System.exit(0);
            }
            break;
            default:
                break;
        }
    }
    /**
     * Confirmation dialog for restoring defaults: "yes" writes "reset" through sendDefaultSetting
     * and then opens the system Bluetooth settings screen; "no" only dismisses.
     */
    private void resetDeviecPairedPwd()
    {
        AlertDialog.Builder builderDefaultSetting = new AlertDialog.Builder(getActivity());
        builderDefaultSetting.setTitle(getResources().getString(R.string.promptinformation));
        builderDefaultSetting.setMessage(getResources().getString(R.string.restore));
        builderDefaultSetting.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sendDefaultSetting();
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        builderDefaultSetting.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builderDefaultSetting.create().show();
    }
    private LinearLayout mOADLayout;
    private  LinearLayout ll_updata;
    /**
     * Prompts for an update code and starts one of two paths. One code downloads a new image first
     * and puts the device into its update mode; the other updates over the current connection
     * using the file already on storage. Any other text only shows an error toast.
     */
    private void deviceOAD() {
        View OadPasswordView = LayoutInflater
                .from(getActivity()).inflate(
                        R.layout.layout_oadpassword, null);
        final EditText et_oadpassword = (EditText) OadPasswordView
                .findViewById(R.id.et_oadpassword);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.isupdate));
        builder.setView(OadPasswordView);
        //confirm
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            // The dialog click runs on the UI thread, so the download is started on a new thread
            // while the progress row is shown here first.
            public void onClick(DialogInterface dialog, int whichButton) {
                if(et_oadpassword.getText().toString().equals("131"))
                {
                    ll_updata.setVisibility(View.VISIBLE);
                    // Clears the old file before downloading so the resume flag below never
                    // continues a previous partial image.
                    createFile();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HttpUtils http = new HttpUtils();
                            // The two boolean flags ask the library to resume an existing partial
                            // file and to rename it from the response's file name when done.
                            http.download("http://www.vendor.example/download/QCarKey.bin",
                                    "/sdcard/QCarkey/QCarKey.bin",
                                    true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
                                    true, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
                                    new RequestCallBack<File>() {

                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                            Log.i(TAG, "onStart");
                                            tv_updata.setText("正在进行蓝牙控制盒升级");
                                        }

                                        @Override
                                        public void onLoading(long total, long current,
                                                              boolean isUploading) {
                                            super.onLoading(total, current, isUploading);
                                            // Scales bytes into a 0–100 percentage: with total
                                            // 40000 and current 10000 the bar shows 25.
                                            Log.i(TAG, "onLoading =  " + (int)(current * 100 / total));
                                            pb_updataBle.setProgress((int)(current * 100 / total));
                                        }

                                        @Override
                                        public void onFailure(HttpException arg0, String arg1) {
                                            Log.i(TAG, "onFailure");
                                            Toast.makeText(getActivity(), "请确认当前网络畅通", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onSuccess(ResponseInfo<File> arg0) {
                                            Log.i(TAG, "success");
                                            // After the file is saved, "goimagea" asks the device
                                            // to switch to its update image. Auto-reconnect is
                                            // turned off and isOAD is set so that the coming
                                            // disconnect is handled by this fragment's receiver,
                                            // which reconnects to the stored MAC.
                                            BluetoothGattCharacteristic mBGCharacter = getBTGattCharacteristic();
                                            if (mBLEService != null && mBGCharacter != null) {
                                                //goimagea
                                                Log.i(TAG, "goimagea");
                                                String msg = "goimagea";
                                                mBGCharacter.setValue(msg);
                                                mBLEService.writeCharacteristic(mBGCharacter);

                                                mBLEService.disableAutoReconnect();
                                                deviceMac = SessionManager.getInstance().getLatestDeviceMac();
                                                isOAD = true;

                                                // Waits 2 s so the command write can go out before
                                                // the link is dropped and a new scan begins.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        //disconnect device
                                                        mBLEService.disconnectBLEDevice();
                                                        //start scan device
                                                        mBLEService.startScanDevice();
                                                    }
                                                }, 2000);
                                            }
                                            // startTest starts polling for the device's update
                                            // services once it comes back.
                                            startTest();
                                            isFileDownLoadSuccess = true;
                                            pb_updataBle.setProgress(100);
                                            tv_updata.setText("蓝牙控制盒升级成功");

                                        }
                                    });
                        }
                    }).start();

                }else if(et_oadpassword.getText().toString().equals("111")){
                    // This path expects the device to be connected already and the image file to
                    // be on storage from an earlier download.
                    ll_updata.setVisibility(View.VISIBLE);
                    Log.i(TAG,"111");
                    checkOad();
                    startOADUpdata();
                }
                else {
                    Toast.makeText(getActivity(), "升级密码不正确", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 取消按钮
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Scans the services BLEService reports and remembers the update service and the
     * connection-control service by UUID. The loop stops early once both are found; either field
     * stays null when its UUID is absent.
     */
    public void checkOad() {
        // This fresh list is replaced at once by the list returned from BLEService.
        mServiceList = new ArrayList<BluetoothGattService>();
        mServiceList = mBLEService.getSupportedGattServices();
        mOadService = null;
        mConnControlService = null;

        Log.i(TAG, "mServiceList size = "+mServiceList.size());
        //if contains OAD service and CC service
        if (mServiceList.size() > 0) {
            for (int i1 = 0; i1 < mServiceList.size()
                    && (mOadService == null || mConnControlService == null); i1++) {
                BluetoothGattService srv = mServiceList.get(i1);
                if (srv.getUuid().equals(BLEGattInfo.OAD_SERVICE_UUID)) {
                    mOadService = srv;
                }
                if (srv.getUuid().equals(BLEGattInfo.CC_SERVICE_UUID)) {
                    mConnControlService = srv;
                }
            }
        }
    }
    private BluetoothGattService mOadService;
    private BluetoothGattService mConnControlService;
    //get characteristic from service
    private List<BluetoothGattCharacteristic> mCharListOad;
    private List<BluetoothGattCharacteristic> mCharListCc;
    /**
     * Needs checkOad to have run first. With either service missing it only asks BLEService to
     * connect to deviceMac and returns, and the transfer does not start from that call. With both
     * present and the expected characteristic counts, it loads the file and starts the timed block
     * transfer.
     */
    public void startOADUpdata() {
        if (mOadService == null || mConnControlService == null) {
            //if service is empty reconnect the device
            Log.i(TAG, "mOadService || mConnControlService = null");
            // deviceMac is assigned only in the download-success branch, so this reconnect targets
            // the device that was just told to switch images.
            mBLEService.connectBLEDevice(deviceMac);
            return;
        }
        //get following characteristics
        mCharListOad = mOadService.getCharacteristics();
        mCharListCc = mConnControlService.getCharacteristics();
        // Example: an update service with 2 characteristics and a connection-control service with
        // 3 passes; 3 update characteristics fail, and nothing is written.
        mServiceOk = mCharListOad.size() == 2 && mCharListCc.size() >= 3;
        //assign char with uitl char
        if (mServiceOk) {

            mCharIdentify = mCharListOad.get(0);
            mCharBlock = mCharListOad.get(1);
            mCharConnReq = mCharListCc.get(1);
            Log.i(TAG, "UUID OK");
        }
        // loadFile reads the image and its header, which startProgramming and ProgInfo.reset need,
        // so it must succeed before programming starts.
        if (mServiceOk && loadFile()) {
            startProgramming();
        }
    }
    /**
     * Waits 3 s, then starts a thread that checks every 500 ms for a service list of exactly four
     * entries. The first time it sees four, it clears the flag, which ends the loop, and runs
     * checkOad and startOADUpdata from that background thread.
     */
    public void startTest() {
        flag_imageA_service = true;
        checkOad();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                new Thread(new Runnable() {
                    public void run() {
                        while (flag_imageA_service) {
                            if (mBLEService != null) {
                                List<BluetoothGattService> s = mBLEService.getSupportedGattServices();
                                if (s != null)
                                {
                                    // Re-checking the flag inside keeps startOADUpdata to a single
                                    // run if onDestroy clears it between checks.
                                    if(s.size() == 4 && flag_imageA_service)
                                    {
                                        flag_imageA_service = false;
                                        checkOad();
                                        startOADUpdata();
                                    }
                                }
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }).start();
            }
        }, 3000);
    }

    /**
     * Receives the chosen theme's resource id each time a swatch is clicked.
     */
    public void setOnThemeChangedListener(OnThemeChangedListener listener) {
        mThemeListener = listener;
    }

    public void setOnEditStateChangedListener(
            OnEditStateChangedListener listener) {
        mStateListener = listener;
    }
    public interface OnEditStateChangedListener {
        public void onChanged();
    }
    public interface OnThemeChangedListener {
        public void onChanged(int resId);
    }

    /**
     * Hides the theme picker without toggling it.
     */
    public void hideChangeThemeLayout() {
        mChangeThemeLayout.setVisibility(View.GONE);
    }
    /**
     * true puts the menu in its logged-out form: the row reads "login" and the user-only rows are
     * hidden. false shows those rows and labels the row "logout".
     */
    public void showLoginLayout(boolean show) {
        if (show) {
            // Login text
            mLoginTxt.setText(R.string.login);
            mUserManageLayout.setVisibility(View.GONE);
            mMyDeviceLayout.setVisibility(View.GONE);
            mMyLogLayout.setVisibility(View.GONE);
            mDeviceLogLayout.setVisibility(View.GONE);
            mApplysLayout.setVisibility(View.GONE);
            mLoginLayout.setVisibility(View.VISIBLE);
        } else {
            // Login text
            mLoginTxt.setText(R.string.logout);
            mLoginLayout.setVisibility(View.VISIBLE);
            mUserManageLayout.setVisibility(View.VISIBLE);
            mMyDeviceLayout.setVisibility(View.VISIBLE);
            mMyLogLayout.setVisibility(View.VISIBLE);
            mDeviceLogLayout.setVisibility(View.VISIBLE);
            mApplysLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the logout request for the current session's user. Only a successful reply clears the
     * local session and switches the menu back to logged-out; a failure shows the server's message
     * and leaves the session as it is.
     */
    private void doLogout() {
        UserLogoutAPI logoutAPI = new UserLogoutAPI(getActivity(), SessionManager
                .getInstance().getUserInfo());
        logoutAPI.setOnLogoutListener(new UserLogoutAPI.OnLogoutListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                SessionManager.getInstance().logout();
                showLoginLayout(true);
            }

            @Override
            public void onFailure(int errNo, String errMsg) {
                ToastHelper.showToast(errMsg);
            }

        });
        logoutAPI.logout();
    }

    /**
     * Maps the clicked swatch to a theme index from 0 to 8, tells the listener the matching
     * resource id from THEME_RES_ID and saves the index through ThemeInfoKeeper. An unknown view
     * id keeps index 0.
     */
    private class OnThemeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = 0;
            switch (view.getId()) {
                case R.id.view_default:
                    id = 0;
                    break;
                case R.id.view_custom_1:
                    id = 1;
                    break;
                case R.id.view_custom_2:
                    id = 2;
                    break;
                case R.id.view_custom_3:
                    id = 3;
                    break;
                case R.id.view_custom_4:
                    id = 4;
                    break;
                case R.id.view_custom_5:
                    id = 5;
                    break;
                case R.id.view_custom_6:
                    id = 6;
                    break;
                case R.id.view_custom_7:
                    id = 7;
                    break;
                case R.id.view_custom_8:
                    id = 8;
                    break;
                default:
                    break;
            }
            if (mThemeListener != null) {
                mThemeListener.onChanged(ThemeInfoKeeper.THEME_RES_ID[id]);
            }
            ThemeInfoKeeper.writeThemeInfo(getActivity(), id);
        }

    }

    private void toggleThemeLayout() {
        if (mChangeThemeLayout.isShown()) {
            mChangeThemeLayout.setVisibility(View.GONE);
        } else {
            mChangeThemeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both loop flags so the polling thread exits on its next check, cancels the block
     * timer if programming started, and unregisters the receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        flag_test = false;
        flag_imageA_service = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Listens for the GATT broadcasts named in initGattUpdateIntentFilter. Only disconnects during
     * an update trigger work; connect does nothing and service discovery only logs the count.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                //when oad need to reconnect
                if (isOAD) {
                    // A 1.5 s pause before reconnecting lets the device come back in its update
                    // image after "goimagea".
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBLEService.connectBLEDevice(deviceMac);
                        }
                    }, 1500);
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                if (mBLEService != null) {
                    Log.i(TAG, "service find success size = "+mBLEService.getSupportedGattServices().size());
                }
            }
        }
    };

    /**
     * Plain action strings are matched here, so the sender must broadcast exactly these names;
     * data and RSSI actions are registered but the receiver does not handle them.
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
    /**
     * Each block carries 16 image bytes behind a 2-byte little-endian block index, giving the
     * 18-byte mOadBuffer.
     */
    private static final int OAD_BLOCK_SIZE = 16;
    /**
     * The header length counts 4-byte words, so bytes = len × 4 and blocks = len × 4 / 16.
     */
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    private static final int OAD_IMG_HDR_SIZE = 8;
    /**
     * 0x40000 is 262144 bytes, the most loadFile reads from the image file.
     */
    private static final int FILE_BUFFER_SIZE = 0x40000;
    /**
     * Milliseconds between timer ticks, each of which sends at most one block.
     */
    private static final int PKT_INTERVAL = 50;
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
    private ImgHdr mFileImgHdr = new ImgHdr();
    private ImgHdr mTargImgHdr = new ImgHdr();
    private ProgInfo mProgInfo = new ProgInfo();
    /**
     * Estimated transfer time in seconds, computed in loadFile and shown by displayStats.
     */
    private int mEstDuration = 0;
    private boolean mProgramming = false;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * Writes the image header to the identify characteristic, resets the counters and starts a
     * fixed-rate timer whose first tick fires at once and then every 50 ms. Runs on whichever
     * thread called startOADUpdata.
     */
    private void startProgramming() {

        mProgramming = true;

        // Send image notification
        byte[] buf = new byte[OAD_IMG_HDR_SIZE+4];
        // The 12-byte notification holds version and length low byte first, then the 4 uid bytes;
        // bytes 8–11 stay zero. Example: version 0x0102 and length 0x1000 give 02 01 00 10.
        buf[0] = Conversion.loUint16(mFileImgHdr.ver);
        buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
        buf[2] = Conversion.loUint16(mFileImgHdr.len);
        buf[3] = Conversion.hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
        mCharIdentify.setValue(buf);
        mBLEService.writeCharacteristic(mCharIdentify);

        // Initialise state variables
        mProgInfo.reset();

        // Setup timer - Android isn't a real-time OS so timing won't be exact, but should be close enough.
        mTimer = null;
        // ProgInfo.reset, called above, derives totalBlocks from mFileImgHdr.len, so loadFile must
        // have filled the header before this point.
        mTimer = new Timer();
        mTimerTask = new ProgTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);
    }

    /**
     * Called on the UI thread after the last block or a failed write. It stops the timer and its
     * task and clears isOAD, so later disconnects no longer trigger automatic reconnects.
     */
    private void stopProgramming() {
        // Stop the timer
        mTimer.cancel();
        // purge drops the cancelled task from the timer's queue.
        mTimer.purge();
        mTimerTask.cancel();
        mTimerTask = null;

        mProgramming = false;
        isOAD = false;
        Log.i(TAG, "OAD SUCCESS");

    }

    /**
     * Builds the elapsed and estimated time plus bytes sent and byte rate. Example: duration 5000
     * ms and 1600 bytes written show 5 sec and 320/sec. In the first second the rate stays 0 to
     * avoid dividing by zero.
     */
    private void displayStats() {
        int sec = mProgInfo.duration / 1000;
        int rate = 0;
        if (sec > 0)
        {
            rate = mProgInfo.writeBytes / sec;
        }
        String txt = String.format("Time: %d / %d sec", sec, mEstDuration);
        txt += String.format("    Bytes: %d (%d/sec)", mProgInfo.writeBytes, rate);
        tv_updata.setText(txt);
    }

    /**
     * Reads up to 256 KiB of the downloaded image into mFileBuffer and decodes its header. It
     * returns false only when the file cannot be opened or read; the stats text is then refreshed
     * on the UI thread.
     */
    private boolean loadFile() {

        try {

            File f = new File("/sdcard/QCarkey/QCarKey.bin");

            InputStream stream = new FileInputStream(f);
            stream.read(mFileBuffer, 0, mFileBuffer.length);
            stream.close();

        } catch (IOException e1) {
            return false;
        }

        // Load image header
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        // Bytes 4–5 give the version and bytes 6–7 the length in 4-byte words, each built from a
        // high and a low byte by Conversion.buildUint16.
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        // The low bit of the version picks the image type: 3 gives 'B', 2 gives 'A'.
        mFileImgHdr.imgType = (mFileImgHdr.ver & 1) == 1 ? 'B' : 'A';
        // Bytes 8–11 are the 4-byte uid that startProgramming sends with the header.
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
        // Example: len 4096 words is 16384 bytes, or 1024 blocks; at 50 ms each that is 51200 ms,
        // shown as 51 seconds after integer division.
        mEstDuration = mFileImgHdr.len * HAL_FLASH_WORD_SIZE * PKT_INTERVAL / OAD_BLOCK_SIZE / 1000;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayStats();
            }
        });
        return true;
    }

    /**
     * Header fields decoded by loadFile; ver and len are 16-bit values kept in ints, and imgType
     * is 'A' or 'B'.
     */
    private class ImgHdr {

        int ver;
        int len;
        byte[] uid = new byte[4];
        Character imgType;
    }

    /**
     * Transfer counters shared by the timer thread and displayStats. writeBytes always equals
     * writeBlocks × 16 because both advance together after each accepted write.
     */
    private class ProgInfo {

        int writeBytes = 0;
        short writeBlocks = 0;
        short totalBlocks = 0;
        int duration = 0;
        int times = 0;

        void reset() {

            writeBytes = 0;
            writeBlocks = 0;
            duration = 0;
            times = 0;
            // Example: len 4096 gives 1024 blocks. The count is kept in a short, so values above
            // 32767 blocks would not fit.
            totalBlocks = (short) (mFileImgHdr.len / HAL_FLASH_WORD_SIZE);
        }
    }

    /**
     * Runs on the Timer's own thread. Each tick counts itself and, while programming, sends one
     * block.
     */
    private class ProgTimerTask extends TimerTask {

        @Override
        public void run() {

            mProgInfo.times++;

            if (mProgramming) {onBlockTimer();
                // At 50 ms per tick, every 20th tick is one second, so the stats refresh once per
                // second on the UI thread.
                if (mProgInfo.times % 20 == 0) {
                    //Update the stats every second
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayStats();
                        }
                    });
                }
            }
        }

        /**
         * Sends the next block while blocks remain. A rejected write or the end of the image
         * clears mProgramming, after which the stats are shown a last time and programming is
         * stopped on the UI thread.
         */
        private void onBlockTimer() {

            if (mProgInfo.writeBlocks < mProgInfo.totalBlocks) {


                mProgramming = true;

                // Prepare block
                mOadBuffer[0] = Conversion.loUint16(mProgInfo.writeBlocks);
                // The block number goes first, low byte then high: block 258 is written as 0x02
                // 0x01, followed by 16 bytes read at offset 258 × 16 = 4128.
                mOadBuffer[1] = Conversion.hiUint16(mProgInfo.writeBlocks);
                System.arraycopy(mFileBuffer, mProgInfo.writeBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

                // Send block
                mCharBlock.setValue(mOadBuffer);
                // writeCharacteristic's boolean decides whether to advance; on false the same
                // block is not retried and the transfer ends.
                boolean success = mBLEService.writeCharacteristic(mCharBlock);

                if (success) {

                    mProgInfo.writeBlocks++;
                    mProgInfo.writeBytes += OAD_BLOCK_SIZE;
                    // Integer progress: block 512 of 1024 gives 50.
                    pb_updataBle.setProgress(mProgInfo.writeBlocks * 100 / mProgInfo.totalBlocks);
                } else {
                    mProgramming = false;
                }
            } else {
                // Done
                mProgramming = false;
            }

            // Elapsed time is counted in ticks rather than clock time, so each tick adds 50 ms
            // whether or not a block went out.
            mProgInfo.duration += PKT_INTERVAL;

            if (!mProgramming) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayStats();
                        stopProgramming();

                    }
                });
            }
        }
    }
}
