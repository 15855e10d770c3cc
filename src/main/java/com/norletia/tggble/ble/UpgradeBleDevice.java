/*
 * Runs an over-the-air firmware upgrade of the connected BLE device. An operator code is accepted
 * in a dialog, the firmware URL is probed over HTTP, the image is downloaded to external storage,
 * and it is then written to the device in 16-byte blocks over GATT. When the service reports BLE
 * type 1, notifications are enabled on three OAD characteristics one after another and the device
 * asks for each block by index. For the other type, a command sends the device into its update
 * image, the app reconnects, and blocks go out on a 20 ms handler loop. Two main-thread handlers
 * drive the stages: myHandler runs the download steps and handler paces the blocks. mProgInfo,
 * mFileBuffer, mProgramming and mode are shared state, and stopProgramming reads them to end a
 * session.
 */
package com.norletia.tggble.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alvoza.lib.magicdialog.MagicDialog;
import com.alvoza.lib.magicdialog.OnMagicDialogClickCallback;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.R;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.BLEGattInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.Conversion;
import com.norletia.tggble.utils.EncryptUtils;
import com.norletia.tggble.utils.InputMethodUtils;
import com.norletia.tggble.utils.NetUtil;
import com.norletia.tggble.utils.PhoneMacUtil;
import com.norletia.tggble.utils.SPUtils;
import com.norletia.tggble.utils.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Construct on a thread with a Looper, normally the UI thread. myHandler is built with the
 * no-argument Handler constructor, and the constructor both registers mGattUpdateReceiver and
 * builds the progress dialog. The public entry point is showVerifyDialog. The error and finishing
 * branches unregister the receiver again.
 */
public class UpgradeBleDevice {
    public static final String TAG = UpgradeBleDevice.class.getSimpleName();

    /**
     * Values of Message.what dispatched by myHandler. Background threads and download callbacks
     * post them so that dialog changes happen on the handler's thread.
     */
    public static final int DOWNLOAD_START_FLAG = 7;    // 开始下载 FLAG
    public static final int UNKONW_ERROR_CODE = 6;  // 下载文件出错 FLAG
    public static final int UPGRADE_FINISH_END = 5; // 升级结束 FLAG
    public static final int UPGRADE_ERROR_PROCESS = 4;  //升级程序出错 FLAG
    public static final int UPGRADE_START_FLAG = 3; // 开始升级 FLAG
    public static final int UPGRADE_FININISH_FLAG = 2;  //升级完成 FLAG
    public static final int UPGRADE_PROGRESS_FLAG = 1;  // 升级进度 FLAG

    public static final int UPGRADE_START = 8;

    /**
     * Milliseconds between BLE 4 block messages. It is also the tick added to mProgInfo.duration
     * and the modulus for refreshing stats every 20 ticks.
     */
    private static final int PKT_INTERVAL = 20;
    /**
     * Image lengths in headers are counted in 4-byte flash words, so a byte count is word length
     * times this value.
     */
    private static final int HAL_FLASH_WORD_SIZE = 4;

    /**
     * Image bytes carried per block write. One block therefore spans 16 / 4 = 4 flash words.
     */
    private static final int OAD5_BLOCK_SIZE = 16;
    private static final int OAD_IMG_HDR_SIZE = 8;
    /**
     * A single file read fills at most 262144 bytes. That is 65536 words, or 16384 blocks, so
     * block counts fit the short fields in ProgInfo.
     */
    private static final int FILE_BUFFER_SIZE = 256 * 1024;
    /**
     * Each block write is 18 bytes: a 2-byte block index followed by 16 image bytes copied from
     * mFileBuffer.
     */
    private static final int OAD_BUFFER_SIZE = 2 + OAD5_BLOCK_SIZE;
    /**
     * The three OAD characteristics used in the BLE 5 path. ble5StartOADUpdata takes C1 as
     * identify, C2 as block and C4 as status, and the receiver compares notification UUID extras
     * against these strings.
     */
    public static final String UUID_C1 = "f000ffc1-0451-4000-b000-000000000000";
    public static final String UUID_C2 = "f000ffc2-0451-4000-b000-000000000000";
    public static final String UUID_C4 = "f000ffc4-0451-4000-b000-000000000000";

    private Activity mContext;
    private ProgressDialog upgradeDialog = null;

    private BLEService mBLEService = null;

    /**
     * Filled by startOADUpdata. The BLE 4 path takes identify and block by index 0 and 1 of the
     * OAD list.
     */
    private List<BluetoothGattCharacteristic> mCharListOad;          // OAD Profile Characteristics
    private List<BluetoothGattCharacteristic> mCharListCc;          // Connection Control Service Characteristics

    // Used to load and store program image file
    private ImgHdr mFileImgHdr = new ImgHdr();
    private ImgHdr mTargImgHdr = new ImgHdr();

    /**
     * Block counters and elapsed time of the current session. They are reset at each start, after
     * the image header has been loaded.
     */
    private ProgInfo mProgInfo = new ProgInfo();

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * The BLE 5 path sets both from the OAD service. The BLE 4 path sets only mCharBlock, from the
     * characteristic list.
     */
    private BluetoothGattCharacteristic mCharBlock;
    private BluetoothGattCharacteristic mCharStatus;

    /**
     * True between start of programming and stopProgramming. It gates the block loop in handler
     * and the receiver's handling of C2 and C4 notifications and "v" version replies. While it is
     * false, the "motoyes" and "nomoto" replies are acted on instead.
     */
    private boolean mProgramming = false;

    /**
     * Captured before the BLE 4 disconnect. Every later reconnect in this class targets this
     * address.
     */
    private String deviceMac = null;

    private BluetoothGattService mConnControlService;
    /**
     * Holds the downloaded image. Loaders fill it and onBlockTimer copies blocks out of it at
     * offset mProgInfo.writeBytes.
     */
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    /**
     * Reused for every block, so each write overwrites the previous block's bytes before setValue.
     */
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];


    private BluetoothGattCharacteristic mCharIdentify;

    private BluetoothAdapter bleAdapter;


    /**
     * Outcome flag read by stopProgramming: 1 shows the failure dialog and any other value shows
     * success. stopProgramming resets it to 0 afterwards.
     */
    private int mode = 0;


    /**
     * Loop flag of the polling thread in startTest. Nothing in this class sets it back to true, so
     * that polling can start the update at most once per instance.
     */
    private boolean flag_imageA_service = true;

    private List<BluetoothGattService> mServiceList=null;



    private boolean mServiceOk = false;

    private BluetoothGattCharacteristic mCharConnReq;

    private BluetoothGattService mOadService;

    /**
     * Set from the accepted operator code in showVerifyDialog. downLoadBin calls equals on it, so
     * it must be set before a download starts.
     */
    public String  strOadCode;

    /**
     * downloadUrl serves BLE type 0. downloadBle5Url serves the other type and is rewritten by
     * downLoadBin and by the receiver's "motoyes"/"nomoto" handling before use.
     */
    private String downloadUrl = "http://downloads.example/download/QCarKey.bin";
    private String downloadBle5Url = "http://firmware.example/download/tgg.bin";

    /**
     * Null until loadBle5File runs. ProgInfo.reset reads its len on the BLE 5 path, so loading
     * must happen before reset.
     */
    private Img5Hdr mFileImg5Hdr = null;

    public String str_device_version ;

    //httpUtils -> get非阻塞  用这个来显示进度
    private Handler myHandler = new Handler() {
        // Every case starts by removing all pending callbacks and messages on myHandler. This also
        // cancels the 5-second version-timeout toast posted in showVerifyDialog.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //进度
                case UPGRADE_PROGRESS_FLAG://下载中
                    myHandler.removeCallbacksAndMessages(null);
                    if (upgradeDialog != null)
                        upgradeDialog.setProgress(msg.arg1);
                    break;
                // Second stage: the dialog switches to the flashing step with progress reset to 0
                // of 100. The stored flag marks that programming has begun, then the path for the
                // device type is chosen.
                case UPGRADE_START_FLAG://开始升级
                    myHandler.removeCallbacksAndMessages(null);
                    Log.e("TAG", "enter upgrade start main thread ");
                    if (upgradeDialog != null) {

                        Log.e("TAG", "change the  dialog message");
                        upgradeDialog.setTitle("第2步(共2步)刷机...(保持不黑屏，如中断，重来");
                        upgradeDialog.setProgress(0);
                        upgradeDialog.setMax(100);
                    }
                    SPUtils.put(mContext,mContext.getResources().getString(R.string.isstartprogrming),true);
                    startPrepareUpgrade();
                    break;
                // Reached from requestGet when the probe fails. The flow ends here without a
                // download.
                case UNKONW_ERROR_CODE://下载文件出错
                    myHandler.removeCallbacksAndMessages(null);
                    ToastHelper.showToast(R.string.check_error);
                    mContext.unregisterReceiver(mGattUpdateReceiver);
                    break;
                // The dialog may have been set to null by a previous stopProgramming, so it is
                // rebuilt here with the same settings as initDialog.
                case DOWNLOAD_START_FLAG://开始下载
                    myHandler.removeCallbacksAndMessages(null);
                    if (upgradeDialog == null) {
                        upgradeDialog = new ProgressDialog(mContext);
                        upgradeDialog.setTitle("第1步(共2步)下载...(如不动，检查手机网络");
                        upgradeDialog.setMax(100);
                        upgradeDialog.setProgress(0);
                        upgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        upgradeDialog.setCancelable(false);
                        upgradeDialog.setCanceledOnTouchOutside(false);
                    }

                    upgradeDialog.show();

                    // Window attributes are changed after show(), once the dialog has a window, so
                    // it is centred at full width.
                    WindowManager.LayoutParams lp = upgradeDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.CENTER;
                    lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    upgradeDialog.getWindow().setAttributes(lp);

                    // Called on the handler's thread. downLoadBin then does the network work on
                    // its own worker thread.
                    downLoadBin();
                    break;
            }
        }
    };

    /**
     * The receiver is registered before any command is sent, so no reply or descriptor-write
     * broadcast arrives unheard.
     */
    public UpgradeBleDevice(Activity context){
        mContext = context;
        mBLEService = MyApplication.getBLEService();
        //注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the registration can carry an export flag. Not exported limits
            // delivery to broadcasts sent by this app.
            context.registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter());
        }
        //初始化OAD升级框
        initDialog();

    }


    /**
     * Type 1 takes the BLE 5 path. Any other value takes the BLE 4 path.
     */
    private void startPrepareUpgrade() {
        Log.e("TAG","startPrepareUpgrade");
        if(mBLEService.getBleType()==1){
            //BLE 5.0 升级流程
            ble5StartOADUpdata();
        }else{
            //BLE 4.0 升级流程
            ble4StartOADUpdata();
        }
    }



    /**
     * Starts the BLE 5 notification chain. The receiver continues it when a descriptor-write
     * broadcast for C1 arrives. If the OAD service is missing, this only logs and the flow goes no
     * further.
     */
    private void ble5StartOADUpdata() {
        Log.e("TAG", "======>  enter BLE 5.0 upgrade process");
        if(mBLEService !=null){
            mOadService = mBLEService.getOadService();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                BluetoothGatt bluetoothGatt = mBLEService.getConnBLEGatt();
                if (bluetoothGatt != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // High connection priority shortens the connection interval, which speeds
                        // up the many small block writes. It needs API 21, hence the version
                        // check.
                        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }
            }
            if(mOadService!=null){
                mCharIdentify = mOadService.getCharacteristic(UUID.fromString(UUID_C1));
                mCharBlock = mOadService.getCharacteristic(UUID.fromString(UUID_C2));
                mCharStatus = mOadService.getCharacteristic(UUID.fromString(UUID_C4));
                mCharStatus.setWriteType(16);
                // Block writes go without response. Pacing comes from the device's C2
                // notifications instead.
                mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                Log.e("TAG","mCharIdentify  is  "+mCharIdentify.getUuid());
                mBLEService.setCharacteristicNotification(mCharIdentify,true);
            }else{
                Log.e("TAG","======> 升级服务发现失败====");
            }
        }
    }

    /**
     * Sends the 16-byte image request to C1. No block is written here; the device answers on C2
     * with the first block index it wants, and the receiver turns that into handler ticks.
     */
    private void startBle5Programming() {
        if (mCharIdentify == null) {
            if (mProgramming) {
                mode = 1;//升级失败
                stopProgramming();
            }
            return;
        }
        mProgramming = true;
        SPUtils.put(mContext,mContext.getResources().getString(R.string.isstartprogrming),false);
        mCharIdentify.setValue(mFileImg5Hdr.getRequest());
        mBLEService.writeCharacteristic(mCharIdentify);
        // reset runs after the header exists because totalBlocks comes from mFileImg5Hdr.len. For
        // example, len 16384 words gives 16384 / 4 = 4096 blocks.
        mProgInfo.reset();
        mBLEService.setProgramming(true);
    }

    /**
     * The byte count of one read becomes the image length. The header is built from the buffer
     * rather than parsed from the file.
     */
    private boolean loadBle5File() {
        int nBytes;
        try {
            File fn = new File("/sdcard/QCarkey/" + getFileName());
            try (InputStream inputStream = new FileInputStream(fn)) {
                nBytes = inputStream.read(mFileBuffer, 0, mFileBuffer.length);
            }
        } catch (IOException e1) {
            return false;
        }

        mFileImg5Hdr = new Img5Hdr(mFileBuffer, nBytes);
        // Integer arithmetic runs left to right. For a 65536-byte file, len is 16384 words, and
        // 16384 × 20 × 4 / 16 / 1000 gives 81 seconds.
        mEstDuration = mFileImg5Hdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE / OAD5_BLOCK_SIZE / 1000;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayStats();
            }
        });
        return true;
    }

    /**
     * The BLE 4 path has two routes. If the command characteristic is absent and exactly four
     * services are present, the device is taken as already in update mode and the update starts
     * directly. Otherwise "goimagea" is written, the link is dropped and a reconnect is scheduled.
     */
    private void ble4StartOADUpdata() {
            //4.0升级步骤
            BluetoothGattCharacteristic characteristic = getBTGattCharacteristic();
            // A missing characteristic with any service count other than 4 returns with nothing
            // scheduled.
            if(characteristic==null && mBLEService!=null){
                if(mBLEService.getSupportedGattServices().size()==4){
                    checkOad();
                    startOADUpdata();
                }
                return;
            }
            Log.e("TAG","is mBGCharacter null ? ==" + characteristic.getUuid());
            if(mBLEService !=null && characteristic!=null){
                Log.i(TAG, "goimagea");
                characteristic.setValue("goimagea");
                boolean b = mBLEService.writeCharacteristic(characteristic);
                Log.e("TAG","write  Characteristic ? ===="+ b);
                if (b) {
                    Log.e("TAG","if true ? send the upgrade cmd to device ");
                    // Adapter and address are captured before disconnecting, because the delayed
                    // runnable below reconnects with them.
                    bleAdapter = mBLEService.getmBLEAdapter();
                    deviceMac  = SessionManager.getInstance().getLatestDeviceMac();
                    try {
                        // The one-second pause blocks the calling thread before the disconnect,
                        // giving the command time to go out.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mBLEService.disconnectBLEDevice(false);
                    // Marks the service as programming before the disconnect takes effect.
                    mBLEService.setProgramming(true);
                    if(bleAdapter!=null){
                        bleAdapter.startDiscovery();
                    }
                    // After two seconds of discovery, the old GATT is closed and a fresh
                    // connection opened. Its service-discovered broadcast reaches the receiver,
                    // which calls check while isOAD is set.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleAdapter.cancelDiscovery();
                            mBLEService.closeBLEGatt();
                            mBLEService.connectBLEDevice(deviceMac);
                        }
                    }, 2000);
                }
            }
    }

    /**
     * Runs 100 ms after service discovery on the BLE 4 path. If the OAD and CC services are
     * already present, startTest polls for them and starts writing. Auto-reconnect is restarted in
     * both cases.
     */
    private void check(){
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(checkOad()){
            startTest();
            mBLEService.startAutoReconnect();
        }else{
            mBLEService.startAutoReconnect();
        }
    }

    /**
     * createFile removes the old image first, so a failed download never leaves stale data for the
     * loaders. The device version from PhoneMacUtil and the operator code pick the firmware
     * variant. The download then streams to the fixed file with progress sent to myHandler.
     */
    private void downLoadBin() {
        if(createFile()){
            new Thread() {
                public void run() {
                    HttpUtils httpUtils = new HttpUtils();
                    String qmacver = PhoneMacUtil.QueryVersion();
                    if(qmacver!=null){
                        // Only the first character of the version string decides the variant
                        // family.
                        String substring = qmacver.substring(0, 1);
                        // A URL already set for the motor image by a "motoyes" reply is kept as it
                        // is.
                        if(downloadBle5Url.endsWith("tggh.bin")){
                            Log.d(TAG,"****** motor image *******");
                        }else if(substring.equals("E") || substring.equals("W")){
                            // The family starting with E or W uses code 142 for one image and the
                            // other codes for a second. Otherwise, code 132 picks a third image
                            // and the rest the default.
                            if(strOadCode.equals("142")){
                                downloadBle5Url = "http://firmware.example/download/tggW.bin";
                            }else{
                                downloadBle5Url = "http://firmware.example/download/tggE.bin";
                            }
                        }else{
                            Log.d(TAG,"****** qmacver not E W *******");
                            if(strOadCode.equals("132")){
                                downloadBle5Url = "http://firmware.example/download/tggU.bin";
                            }else{
                                downloadBle5Url = "http://firmware.example/download/tgg.bin";
                            }
                        }
                        // Type 0 always downloads downloadUrl. The choice above only affects the
                        // other type.
                        httpUtils.download(mBLEService.getBleType()==0?downloadUrl:downloadBle5Url,
                                "/sdcard/QCarkey/" +getFileName(), true, true,
                                new RequestCallBack<File>() {
                                    @Override
                                    public void onStart() {
                                        super.onStart();
                                        Log.i(TAG, "onStart");
                                    }

                                    @Override
                                    public void onLoading(long total, long current, boolean isUploading) {
                                        super.onLoading(total, current, isUploading);
                                        // Percent uses integer math. For example, 51200 of 204800
                                        // bytes gives 25.
                                        int percent = (int) (current * 100 / total);
                                        Log.i(TAG, "onLoading =  " + percent);
                                        // The started flag is written on every progress callback,
                                        // so an interrupted download also leaves it set.
                                        SPUtils.put(mContext,mContext.getResources().getString(R.string.isstartprogrming),true);
                                        Message msg = Message.obtain();
                                        msg.what = UPGRADE_PROGRESS_FLAG;
                                        msg.arg1 = percent;
                                        myHandler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onFailure(HttpException error, String msg) {
                                        if(upgradeDialog != null && upgradeDialog.isShowing()){
                                            upgradeDialog.dismiss();
                                        }
                                        ToastHelper.showToast("下载失败，请重新升级");
                                        mContext.unregisterReceiver(mGattUpdateReceiver);
                                        myHandler.removeCallbacksAndMessages(null);
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<File> responseInfo) {
                                        Log.e("TAG","==============download success===========");
                                        Log.i(TAG, "success");
                                        isOAD = true ;
                                        Log.e("TAG","myHandler is null "+(myHandler==null));
                                        myHandler.removeCallbacksAndMessages(null);
                                        myHandler.sendEmptyMessage(UPGRADE_START_FLAG);
                                    }
                                });
                    }else{
                        // Dialog and receiver work is moved to the UI thread because this branch
                        // runs on the worker thread.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                upgradeDialog.dismiss();
                                ToastHelper.showToast("版本还没同步，请重连，稍后再试");
                                mContext.unregisterReceiver(mGattUpdateReceiver);
                            }
                        });
                    }

                }
            }.start();
        }else{
            if(upgradeDialog!=null){
                upgradeDialog.dismiss();
            }
            Toast.makeText(mContext,"文件创建失败，请重试",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The one file name shared by createFile, the download target and both loaders.
     */
    public static String getFileName(){
        return "HeiMao.bin";
    }

    /**
     * Builds the step-one dialog only once. The DOWNLOAD_START_FLAG case repeats this after
     * stopProgramming has set it to null.
     */
    private void initDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new ProgressDialog(mContext);
            upgradeDialog.setTitle("第1步(共2步)下载...(如不动，检查手机网络");
            upgradeDialog.setMax(100);
            upgradeDialog.setProgress(0);
            upgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            upgradeDialog.setCancelable(false);
            upgradeDialog.setCanceledOnTouchOutside(false);

        }

    }

    //显示验证客户权限负责操作
    public void showVerifyDialog(){
        // Only the four listed three-digit codes are accepted. An empty entry shows a toast and
        // shakes the field. A missing network or BLE link ends the flow and unregisters the
        // receiver.
        MagicDialog mVerifyPwdDialog = new MagicDialog(mContext);
        mVerifyPwdDialog.title("刷机有风险,请联系售后后确认")
                .hint( "请输入操作码(3位数字)")
                .positive( "确定")
                .negative( "取消")
                .bold(MagicDialog.MagicDialogButton.POSITIVE)
                .right(MagicDialog.MagicDialogButton.POSITIVE)
                .listener(new OnMagicDialogClickCallback() {
                    @Override
                    public boolean onClick(View view, MagicDialog.MagicDialogButton magicDialogButton, EditText editText, boolean b) {

                        if (magicDialogButton == MagicDialog.MagicDialogButton.POSITIVE) {

                            String pwd = editText.getText().toString();

                            if (TextUtils.isEmpty(pwd)) {
                                ToastHelper.showToast("密码不能为空");
                                AnimUtils.sharkEditText(mContext, editText);
                                return false;
                            } else if (pwd.equals("131") || pwd.equals("132") || pwd.equals("141") || pwd.equals("142") ) {
                                strOadCode = pwd;
                            } else {
                                ToastHelper.showToast("密码错误");
                                return false;
                            }
                            ToastHelper.showToast("请稍等",Toast.LENGTH_LONG);
                            InputMethodUtils.hideKeyboard(mContext, editText);

                            if(!NetUtil.isConnected(mContext)) {
                                ToastHelper.showToast("网络错误");
                                mContext.unregisterReceiver(mGattUpdateReceiver);
                                return  true;
                            }

                            // This local shadows the field and is read fresh from the application,
                            // so the connection check uses the current service.
                            BLEService mBLEService = MyApplication.getBLEService();
                            if(mBLEService ==null || !SessionManager.getInstance().isConnected()){
                                ToastHelper.showToast("蓝牙未连接");
                                mContext.unregisterReceiver(mGattUpdateReceiver);
                                return true;
                            }
                            //向设备发送 getmoto 指令，等待设备返回结果
                            if(mBLEService.getBleType()==1){
                                // The device is asked which image it needs. "motoyes" or "nomoto"
                                // comes back through the receiver, whose myHandler cleanup cancels
                                // this 5-second timeout toast.
                                mBLEService.sendDataToDevice("getmoto".getBytes());
                                myHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast("获取版本信息失败，请重试！");
                                    }
                                },5000);
                            }else{
                                // Type 0 has a single image, so the probe starts at once.
                                requestGet();
                            }

                            return true;
                        } else if (magicDialogButton == MagicDialog.MagicDialogButton.NEGATIVE) {
                            mVerifyPwdDialog.dissmiss();
                            mContext.unregisterReceiver(mGattUpdateReceiver);
                        }

                        return true;
                    }
                })
                .show();
    }

    /**
     * A GET on the chosen URL with 5-second connect and read timeouts, run on a worker thread. A
     * 200 response whose body is not the not-found text starts the download. Any other status or
     * any exception posts UNKONW_ERROR_CODE.
     */
    public void requestGet(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                HttpURLConnection conn;
                try {
                    final String url = mBLEService.getBleType()==0?downloadUrl:downloadBle5Url;
                    // 把字符串转成URL类对象
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);//设置连接超时为5s
                    conn.setReadTimeout(5000);//设置读取超时为5s
                    conn.setUseCaches(true);//开启缓存
                    conn.setRequestMethod("GET");//设置请求方式为GET
                    conn.setRequestProperty("Content-Type", "application/json");//设置头信息
                    conn.addRequestProperty("Connection","Keep-Alive");
                    conn.connect();
                    if (conn.getResponseCode() == 200){
                        //利用输入流——>字符流——>字符串转换拿到网络返回的字符串
                        String data = streamToString(conn.getInputStream());
                        if("Not Found Error 404".equals(data)){
                            myHandler.sendEmptyMessage(UNKONW_ERROR_CODE);
                        }else{
                            myHandler.sendEmptyMessage(DOWNLOAD_START_FLAG);
                        }
                        // The connection is only disconnected on the 200 path.
                        conn.disconnect();
                    }else {
                        Log.e("TAG","请求失败");
                        myHandler.sendEmptyMessage(UNKONW_ERROR_CODE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    myHandler.sendEmptyMessage(UNKONW_ERROR_CODE);
                }
            }
        }.start();
    }


    /**
     * Reads the whole stream into memory in 1 KB chunks and decodes it with the platform default
     * charset. Any exception is logged and null is returned.
     */
    public String streamToString(InputStream is) {
        try  {
            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            /* 循环读取数据 */
            int len;
            byte[] buf = new byte[1024];
            while((len=is.read(buf))!=-1){
                baos.write(buf,0,len);
            }
            baos.close();
            is.close();
            return new String(baos.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    //创建文件
    public boolean createFile() {
        // mkdir creates only the last directory level. The parent storage path must already exist,
        // or the result is false.
        File path = new File("/sdcard/QCarkey");
        boolean exists = true;
        if (!path.exists()) {
            exists = path.mkdir();
        }
        if(!exists){
            return false;
        }else{
            // The old image is deleted so the downloader writes a fresh file. If the delete fails,
            // the whole call reports failure.
            File binFile = new File("/sdcard/QCarkey/" + getFileName());
            boolean delete = true;
            if (binFile.exists()){
                delete = binFile.delete();
            }
            if(!delete){
                return false;
            }
        }

        return true;
    }


    /**
     * Looks up the command characteristic on the main supported service. null is returned when
     * that service is absent.
     */
    private BluetoothGattCharacteristic getBTGattCharacteristic() {
        BluetoothGattCharacteristic characteristic = null;
        BluetoothGattService service = mBLEService.getSupportedGattService();
        if (service != null) {
            characteristic = service.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_TX);
        }
        return characteristic;
    }


    /**
     * After a 3-second delay, a worker thread polls every 500 ms until the service list has
     * exactly four entries. It then calls checkOad and runs startOADUpdata on the UI thread. Until
     * then it keeps polling.
     */
    public void startTest(){
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while(flag_imageA_service){
                            if (mBLEService!=null){
                                List<BluetoothGattService> supportedGattServices = mBLEService.getSupportedGattServices();
                                // The flag is checked again inside the condition and cleared
                                // before starting, so the update is started at most once.
                                if(supportedGattServices!=null && supportedGattServices.size()==4&&flag_imageA_service){
                                    flag_imageA_service=false;
                                    checkOad();
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startOADUpdata();
                                        }
                                    });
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
        },3000);
    }

    /**
     * Scans the service list for the OAD and connection-control service UUIDs. The loop stops as
     * soon as both are found.
     */
    public boolean checkOad(){
        mServiceList = mBLEService.getSupportedGattServices();
        // Both fields are cleared first, so a failed scan cannot leave services from an earlier
        // connection. They are still set even when the result is false.
        mOadService = null;
        mConnControlService = null;

        if (mServiceList != null && mServiceList.size()>0) {
            BluetoothGattService srv;

            Log.i(TAG, "mServiceList size = " + mServiceList.size());

            for (int i = 0; (i < mServiceList.size()) && (mOadService == null || mConnControlService == null); i++) {
                srv = mServiceList.get(i);
                Log.e("TAG","uuid of the srv is ===="+srv.getUuid());
                if(srv.getUuid().equals(BLEGattInfo.OAD_SERVICE_UUID)){
                    mOadService = srv;
                    Log.e("TAG",""+"222222222"+(mOadService==null));
                }
                if(srv.getUuid().equals(BLEGattInfo.CC_SERVICE_UUID)){
                    mConnControlService = srv;
                    Log.e("TAG",""+"3333333333333"+(mConnControlService==null));
                }

            }
        }

        // True only with exactly four services and both services found. Five services containing
        // both still give false.
        return  !(mServiceList == null || mServiceList.size() != 4 || mOadService == null || mConnControlService == null);
    }


    /**
     * Set on download success and cleared in stopProgramming. It limits the BLE 4 reconnect and
     * service-check reactions to an active upgrade.
     */
    private boolean isOAD=false;
    /**
     * Takes identify and block by position from the OAD service and enables notifications on the
     * block characteristic. It loads the image and starts the block loop. Missing services cause a
     * reconnect to deviceMac instead.
     */
    public void  startOADUpdata(){
        Log.e("TAG","enter upgrade process");
        if (mOadService == null || mConnControlService == null){
            Log.i(TAG, "mOadService || mConnControlService = null");
            Toast.makeText(mContext, "请尝试重新下载更新", Toast.LENGTH_SHORT).show();
            mBLEService.connectBLEDevice(deviceMac);
            return;
        }

        mCharListOad = mOadService.getCharacteristics();
        mCharListCc = mConnControlService.getCharacteristics();

        // Verify OAD Service is configured properly
        mServiceOk = (mCharListOad.size() == 2)
                && (mCharListCc.size() >= 3);

        // The service counts as correctly set up with exactly two OAD characteristics and at least
        // three connection-control ones.
        if (mServiceOk) {
            mCharIdentify = mCharListOad.get(0);
            mCharBlock = mCharListOad.get(1);
            mBLEService.setCharacteristicNotification(mCharBlock,true);

            mCharConnReq = mCharListCc.get(1);
            Log.i(TAG, "UUID OK");
        }

        // Attempt to load the file
        if (mServiceOk && loadFile()) {
            // If the service check failed, the && skips loadFile, so the file is not even read.
            startProgramming();
        } else {
            if(upgradeDialog!=null && upgradeDialog.isShowing()){
                upgradeDialog.dismiss();
            }
            Toast.makeText(mContext,"加载文件失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the BLE 4 image header from the first 12 bytes of the buffer. The read's byte count
     * is not checked; only an IOException fails the load.
     */
    private boolean loadFile() {
        try {
            File fn = new File("/sdcard/QCarkey/" + getFileName());
            try (InputStream inputStream = new FileInputStream(fn)) {
                inputStream.read(mFileBuffer, 0, mFileBuffer.length);
            }
        } catch (IOException e1) {
            return false;
        }

        // Version comes from bytes 4 and 5 and length in words from bytes 6 and 7. Each pair is
        // passed to buildUint16 with the higher-index byte first.
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);

        // The low version bit selects the image slot. For example, ver 3 has bit 0 set and gives
        // 'B', and ver 2 gives 'A'.
        mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01) ? 'B' : 'A';

        // The 4 uid bytes follow the header at offsets 8 to 11. startProgramming copies them into
        // the request.
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
        mEstDuration = mFileImgHdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE / OAD5_BLOCK_SIZE / 1000;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayStats();
            }
        });

        return true;
    }


    // Parameters to keep track of progress
    private int mEstDuration = 0;
    /**
     * Counters for one session. mEstDuration, declared just above, holds the estimated seconds
     * shown next to the elapsed time. totalBlocks is the header's word length divided by 4 words
     * per block: a 16-bit BLE 4 length of at most 65535 words gives at most 16383 blocks, which
     * fits a short.
     */
    private class ProgInfo {
        int writeBytes = 0;
        short writeBlocks = 0;
        short totalBlocks = 0;
        int duration = 0;
        /**
         * Counts handler ticks. Every 20th tick refreshes the dialog title.
         */
        int times = 0;

        void reset() {
            writeBytes = 0;
            writeBlocks = 0;
            duration = 0;
            times = 0;
            if(mBLEService!=null &&mBLEService.getBleType()==1) {
                totalBlocks = (short) (mFileImg5Hdr.len / (OAD5_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
            }else{
                totalBlocks = (short) (mFileImgHdr.len / (OAD5_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
            }
        }
    }

    /**
     * BLE 4 header values parsed by loadFile. len is in 4-byte words and imgType is 'A' or 'B'.
     */
    private class ImgHdr {
        Character imgType;
        int len;
        int ver;
        byte[] uid = new byte[4];
    }

    /**
     * BLE 5 header synthesised from the raw file rather than read from it. Version and address are
     * 0, uid is four 'E' bytes, imgType is 1 and crc1 is -1 (0xFFFF). Only crc0 is computed from
     * the image.
     */
    private class Img5Hdr {
        byte[] uid;
        int len;
        short ver;
        short addr;
        byte imgType;
        short crc0;
        short crc1;

        Img5Hdr(byte[] buf, int fileLen) {
            uid = new byte[4];
            // Integer division by 4 drops any trailing 1 to 3 bytes from the length and from the
            // CRC range.
            len = fileLen / HAL_FLASH_WORD_SIZE;
            ver = 0;
            uid[3] = 'E';
            uid[2] = 'E';
            uid[1] = 'E';
            uid[0] = 'E';
            addr = 0;
            imgType = 1;
            // The CRC needs len, so it is computed after len is set.
            crc0 = calcImageCRC(0, buf);
            crc1 = -1;
            Log.e("TAG", "ImgHdr.len = " + len);
            Log.e("TAG", "ImgHdr.ver = " + ver);
            Log.e("TAG", String.format("ImgHdr.uid = %02x%02x%02x%02x", uid[0], uid[1], uid[2], uid[3]));
            Log.e("TAG", "ImgHdr.addr = " + addr);
            Log.e("TAG", "ImgHdr.imgType = " + imgType);
            Log.e("TAG", String.format("ImgHdr.crc0 = %04x", crc0));
        }

        /**
         * Builds the 16-byte identify request. Each 16-bit field is written as loUint16 then
         * hiUint16 in this order: crc0, crc1, version, length in words, then address. Bytes 8 to
         * 11 repeat uid[0], byte 14 is the image type and byte 15 is 0xFF.
         */
        byte[] getRequest() {
            byte[] request = new byte[16];
            request[0] = Conversion.loUint16(crc0);
            request[1] = Conversion.hiUint16(crc0);
            request[2] = Conversion.loUint16(crc1);
            request[3] = Conversion.hiUint16(crc1);
            request[4] = Conversion.loUint16(ver);
            request[5] = Conversion.hiUint16(ver);
            request[6] = Conversion.loUint16((short) len);
            request[7] = Conversion.hiUint16((short) len);
            byte uidByte = uid[0];
            request[11] = uidByte;
            request[10] = uidByte;
            request[9] = uidByte;
            request[8] = uidByte;
            request[12] = Conversion.loUint16(addr);
            request[13] = Conversion.hiUint16(addr);
            request[14] = imgType;
            request[15] = -1;
            return request;
        }

        /**
         * Runs the CRC over 4096-byte pages (1024 words each) from the given page. The first 4
         * bytes of the first page are skipped. It stops at the word length, then feeds two zero
         * bytes. For example, len 2500 words gives pageCount 2 and endOffset (2500 − 2048) × 4 =
         * 1808, so bytes 4 to 9999 are covered.
         */
        short calcImageCRC(int page, byte[] buf) {
            long addr = page * 4096;
            byte startPage = (byte) page;
            int wordLen = this.len;
            byte pageCount = (byte) (wordLen / 1024);
            int endOffset = (wordLen - pageCount * 1024) * 4;
            byte endPage = (byte) (pageCount + startPage);
            short crc = 0;
            while (true) {
                for (int offset = 0; offset < 4096; offset++) {
                    // offset += 3 plus the loop's ++ moves straight to offset 4, so bytes 0 to 3
                    // of the start page stay out of the CRC.
                    if (page == startPage && offset == 0) {
                        // 跳过镜像头部前 4 个字节
                        offset += 3;
                    } else {
                        // On the last page the walk ends at the byte just past the final full
                        // word. The two zero bytes flush the 16-bit register.
                        if (page == endPage && offset == endOffset) {
                            return crc16(crc16(crc, (byte) 0), (byte) 0);
                        }
                        crc = crc16(crc, buf[(int) (offset + addr)]);
                    }
                }
                page++;
                addr = page * 4096;
            }
        }

        /**
         * Bitwise CRC with polynomial 0x1021. Each byte is fed most significant bit first into the
         * low bit of the register, and the polynomial is XORed in when bit 15 shifted out.
         */
        short crc16(short crc, byte val) {
            for (int i = 0; i < 8; i++) {
                // crc is a short, so it sign-extends when promoted to int. Masking with 0x8000
                // still tests bit 15 alone.
                boolean msb = (crc & 0x8000) == 0x8000;
                // The compound shift casts back to short, dropping the old bit 15. For val, the
                // shift walks each input bit into bit 7 in turn.
                crc <<= 1;
                if ((val & 0x80) == 0x80) {
                    crc |= 1;
                }
                if (msb) {
                    crc ^= 0x1021;
                }
                val <<= 1;
            }
            return crc;
        }
    }

    /**
     * duration grows 20 ms per tick, so 250 ticks give 5000 ms and timeSec 5. The title then shows
     * elapsed against estimated seconds, and only while the dialog is showing.
     */
    private void displayStats() {
        // 显示OAD升级速度
        int timeSec = mProgInfo.duration / 1000;
        int bps = 0;

        if (timeSec > 0)
            bps = mProgInfo.writeBytes / timeSec; // bytes per second

        if (upgradeDialog != null && upgradeDialog.isShowing()){
            upgradeDialog.setTitle("\"第2步(共2步)刷机(保持不黑屏，如中断，重来)，进度"+timeSec+"/" + mEstDuration+" 秒");
        }
    }


    private void onBlockTimer() {
        // Prepare block

        if (mProgInfo.writeBlocks < mProgInfo.totalBlocks) {
            // Copies the block at writeBytes behind a 2-byte index. Type 0 advances the counters
            // only when the write call returns true, so a rejected write resends the same block on
            // the next tick. Type 1 leaves the counters to the receiver, which sets them from the
            // index the device asks for.
            mProgramming = true;
            Log.e(TAG, String.format("writing %d", mProgInfo.writeBlocks));
            mOadBuffer[0] = Conversion.loUint16(mProgInfo.writeBlocks);
            mOadBuffer[1] = Conversion.hiUint16(mProgInfo.writeBlocks);
            System.arraycopy(mFileBuffer, mProgInfo.writeBytes, mOadBuffer, 2, OAD5_BLOCK_SIZE);
            mCharBlock.setValue(mOadBuffer);
            boolean b = mBLEService.writeCharacteristic(mCharBlock);
            Log.e(TAG, "writeCharacteristic == "+b);
            if (b && mBLEService.getBleType() == 0) {
                mProgInfo.writeBlocks++;
                mProgInfo.writeBytes += OAD5_BLOCK_SIZE;
                // Progress is in whole percent. For example, block 1024 of 4096 shows 25.
                upgradeDialog.setProgress(mProgInfo.writeBlocks * 100 / mProgInfo.totalBlocks);
            }
        } else {
            // Done!
            mProgramming = false;
        }

        // Always increment duration
        mProgInfo.duration += PKT_INTERVAL;

        // Once every block is sent, the session finishes through stopProgramming on the UI thread.
        if (!mProgramming) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayStats();
                    stopProgramming();
                }
            });
        }
    }

    /**
     * Information dialogs only. The confirm button does nothing beyond closing.
     */
    private void ShowOADSuccess() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("刷机完成");
        dialog.setMessage("请看版本号(在APP菜单，关于),进一步确认刷机成功");
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }

    private void ShowOADFail() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("刷机失败");
        dialog.setMessage("请重新操作，注意手机不要黑屏");
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }


    /**
     * Starts BLE 4 programming. A 12-byte identify request carries version, length and uid, with
     * the last 4 bytes left at zero. It is written without response, then the first tick is sent
     * to handler at once.
     */
    private void startProgramming() {
        mProgramming = true;
        SPUtils.put(mContext,mContext.getResources().getString(R.string.isstartprogrming),false);
        byte[] request = new byte[2 + 2 + 4 + 4];
        request[0] = Conversion.loUint16(mFileImgHdr.ver);
        request[1] = Conversion.hiUint16(mFileImgHdr.ver);
        request[2] = Conversion.loUint16(mFileImgHdr.len);
        request[3] = Conversion.hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, request, 4, 4);
        mCharIdentify.setValue(request);
        mCharIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEService.writeCharacteristic(mCharIdentify);
        mProgInfo.reset();
        //通知底层，正在升级,勿断开
        mBLEService.setProgramming(true);
        handler.sendEmptyMessage(1);
    }

    /**
     * Shared end of both paths. Pending block ticks are cancelled and mode picks the success or
     * failure dialog. After a disconnect, auto-reconnect starts 30 seconds later on the main
     * looper. The preference reset and receiver unregistration happen only if the dialog is still
     * showing.
     */
    private void stopProgramming() {
        Boolean b = false;
        isOAD = false;
        handler.removeMessages(1);
        mTimerTask = null;
        mProgramming = false;
        if(upgradeDialog!=null && upgradeDialog.isShowing()){
            upgradeDialog.setTitle("更新完成");
            upgradeDialog.dismiss();
            SPUtils.put(mContext,mContext.getResources().getString(R.string.isstartprogrming),b);
            mContext.unregisterReceiver(mGattUpdateReceiver);

        }
        if (mode ==1){
            ToastHelper.showToast("升级失败，请重试");
            ShowOADFail();
        }else{
            Log.i(TAG, "OAD SUCCESS");
            SPUtils.put(mContext,"oadupdate",b);
            ToastHelper.showToast("升级成功，蓝牙固件重启中(约30秒左右)，请勿退出...");
            ShowOADSuccess();
        }

        if(mBLEService!=null){
            mBLEService.setProgramming(false);
            mBLEService.disconnectBLEDevice(false);
            //30秒后开启自动重连
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBLEService.startAutoReconnect();
                }
            },30000);

        }
        // Setting the dialog to null makes the next DOWNLOAD_START_FLAG build a new one. mode is
        // reset after it has been read.
        upgradeDialog = null;
        mode=0;
    }

    /**
     * Block pacing on the main looper with message what 1. Each tick counts and, while
     * programming, sends one block. Only type 0 schedules the next tick itself, 20 ms later. Type
     * 1 gets its next tick from the receiver on each C2 notification.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                mProgInfo.times++;
                if (mProgramming) {
                    onBlockTimer();
                    if (mProgramming && mBLEService.getBleType() == 0) sendEmptyMessageDelayed(1, PKT_INTERVAL);
                    // Every 20th tick refreshes the title, which is every 400 ms on the type 0
                    // loop.
                    if ((mProgInfo.times % PKT_INTERVAL) == 0) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayStats();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Plain action strings. They must match the actions the BLE service broadcasts.
     */
    private static IntentFilter initGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_RSSI");
        intentFilter.addAction("ACTION_BLE_ON_DESCRIPTOR_WRITE");
        return intentFilter;
    }

    /**
     * For BLE type 1, the receiver handles the descriptor-write chain, block requests, status and
     * version replies, then returns early. For other types it handles reconnecting during an
     * active upgrade.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            BLEService mBtService = MyApplication.getBLEService();
            if(mBtService!=null && mBtService.getBleType()==1){
                // 5.0 升级流程的广播
                String action = intent.getAction();
                // Each completed descriptor write enables the next notification in order C1, C2,
                // C4. After C4, the image is loaded and the request sent.
                if ("ACTION_BLE_ON_DESCRIPTOR_WRITE".equals(action)) {
                    String str_uuid = intent.getStringExtra("uuid");
                    if(UUID_C1.equals(str_uuid)){
                        if (mCharBlock == null ) {
                            if (mProgramming) {
                                mode = 1;
                                stopProgramming();
                            }
                            return;
                        }
                        //开启C2的：enable notification
                        mBLEService.setCharacteristicNotification(mCharBlock, true);
                    }else if(UUID_C2.equals(str_uuid)){
                        if (mCharStatus == null ) {
                            if (mProgramming) {
                                mode = 1;
                                stopProgramming();
                            }
                            return;
                        }
                        mBLEService.setCharacteristicNotification(mCharStatus, true);
                    }else if(UUID_C4.equals(str_uuid)){
                        if (loadBle5File()) {
                            startBle5Programming();
                        } else {
                            if (upgradeDialog != null && upgradeDialog.isShowing()) {
                                upgradeDialog.dismiss();
                            }
                            Toast.makeText(mContext, "加载文件失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                }else if("ACTION_DATA_AVAILABLE".equals(action)){
                    String str_uuid = intent.getStringExtra("uuid");
                    // A C2 notification carries the index of the block the device wants. The
                    // pending tick is cancelled first, so each request produces exactly one block
                    // write.
                    if(mProgramming && UUID_C2.equals(str_uuid)){
                        handler.removeMessages(1);
                        byte[] value = intent.getByteArrayExtra("EXTRA_RX_MSG_DATA");

                        // Two zero bytes mean block 0. The counters are already 0 after reset, so
                        // the tick is sent without updating them.
                        if(value!=null && value.length==2 && value[0]==0 && value[1]==0) {
                            handler.sendEmptyMessage(1);
                        } else {
                            // Two additions of 128 turn a negative byte into its unsigned value.
                            // For example, {0x10, 0x01} gives lo 16 and hi 1, so block 272 with
                            // writeBytes 4352.
                            int lo = value[0];
                            if (lo < 0) {
                                lo += 128;
                                lo += 128;
                            }
                            int hi = value[1];
                            if (hi < 0) {
                                hi += 128;
                                hi += 128;
                            }
                            short blkNum = (short)(hi*256 + lo);
                            Log.e(TAG, String.format("blk idx %d",blkNum));


                            // A jump to any index, forward or back, resets the byte offset, so the
                            // device decides which block goes next.
                            if (blkNum != mProgInfo.writeBlocks) {
                                mProgInfo.writeBlocks = blkNum;
                                mProgInfo.writeBytes = blkNum * OAD5_BLOCK_SIZE;
                            }
                            if(upgradeDialog!=null && upgradeDialog.isShowing()){
                                upgradeDialog.setProgress(mProgInfo.writeBlocks * 100 / mProgInfo.totalBlocks);
                            }
                            handler.sendEmptyMessage(1);
                        }
                    }else if(mProgramming && UUID_C4.equals(str_uuid)){
                        //升级失败或成功的字符
                        handler.removeMessages(1);
                        // A status notification ends the session. A hex string of exactly "00"
                        // means success and anything else means failure.
                        byte[] value = intent.getByteArrayExtra("EXTRA_RX_MSG_DATA");
                        String data = EncryptUtils.bytes2HexString(value);
                        Log.e(TAG,data);
                        if("00".equals(data)){
                            //升级成功
                            mode = 0;

                        }else{
                            //升级失败
                            mode = 1;
                        }
                        stopProgramming();
                    }else{

                        // Other notifications are read as text: version replies while programming,
                        // and image-type replies to "getmoto" when not programming.
                        byte[] value = intent.getByteArrayExtra("EXTRA_RX_MSG_DATA");

                        if(value==null)
                            return;

                        String s = new String(value);

                        if(mProgramming && s.startsWith("v")){

                            // The reply is saved as the last device version before comparing. The
                            // stored value loses its last character and the reply loses its first
                            // and last. New at least old means success; a parse error leaves mode
                            // unchanged.
                            String oldversion =  UsageInfoKeeper.readUsageInfo(MyApplication.getInstance(),"last_ble_device_version");
                            String oldvernum = oldversion.substring(0, oldversion.length()-1);
                            String newvernum = s.substring(1, s.length()-1);
                            UsageInfoKeeper.writeUsageInfo(MyApplication.getInstance(),"last_ble_device_version",s);
                            try {
                                float v_oldversion = Float.parseFloat(oldvernum);
                                float v_newversion = Float.parseFloat(newvernum);

                                if(v_newversion >= v_oldversion){
                                    mode = 0;
                                }else{
                                    mode = 1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            stopProgramming();
                        }else if(!mProgramming && "motoyes".equals(s)){
                            // Cancels the 5-second timeout toast, then probes the motor image URL.
                            // downLoadBin keeps this URL because of its file-name check.
                            myHandler.removeCallbacksAndMessages(null);
                            downloadBle5Url = "http://firmware.example/download/tggh.bin";
                            requestGet();
                        }else if(!mProgramming && "nomoto".equals(s)){
                            // Same as above, but for the default image URL.
                            myHandler.removeCallbacksAndMessages(null);
                            downloadBle5Url = "http://firmware.example/download/tgg.bin";
                            requestGet();
                        }
                    }

                }
                // Returning here keeps type 1 broadcasts out of the BLE 4 handling below.
                return;
            }

            String action = intent.getAction();
            // During an active BLE 4 upgrade, a dropped link is reconnected to deviceMac after 5
            // seconds.
            if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                if(isOAD){
                    Log.e(TAG,"ACTION_GATT_DISCONNECTED ");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBLEService.connectBLEDevice(deviceMac);
                        }
                    }, 5000);
                }

            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // After services are found on a type 0 device during an upgrade, check runs 100 ms
                // later to look for the OAD services.
                if(mBtService.getBleType() ==0) {
                    Log.e(TAG , "ACTION_GATT_SERVICES_DISCOVERED ");
                    //服务发现完成,延迟100ms后检查OAD服务
                    if (isOAD) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                check();
                            }
                        }, 100);
                    }
                }
            }

        }
    };


}
