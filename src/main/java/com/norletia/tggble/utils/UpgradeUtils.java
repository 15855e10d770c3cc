/*
 * Drives an over-the-air firmware update of a BLE device. After a password prompt, it checks that
 * the firmware image can be fetched over HTTP, downloads it to external storage, sends the
 * connected device a command on its TX characteristic, then drops the link and starts a scan. A
 * background thread then polls until the device lists four GATT services, finds the OAD and
 * connection-control services, loads the image and streams it in 16-byte blocks from a 50 ms
 * timer. Network results reach the UI through myHandler messages. The timer thread, the UI thread
 * and the polling thread share the progress and flag fields without locking.
 */
package com.norletia.tggble.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.norletia.tggble.ble.BLEProfile;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.model.BLEGattInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.widget.IStatusDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class UpgradeUtils {

    /**
     * TAG is used for most log calls; some calls pass the literal "TAG" instead.
     */
    private static final String TAG = UpgradeUtils.class.getSimpleName();

    /**--------------------------- DOWN LOAD BEGIN -----------------------------------------**/
    private static final String BIN_DIR_NAME = "/tgg/upgrade";
    /**
     * createFile appends this to the directory path, so its leading slash supplies the separator.
     */
    private static final String BIN_FILE_NAME = "/QCarKey.bin";
    /**
     * requestGet probes this address, and downLoadBin downloads the image from it.
     */
    private static final String URL_UPGRADE_BIN = "http://www.upgrade-server.example/download/QCarKey.bin";
    /**--------------------------- DOWN LOAD END -----------------------------------------**/

    private ProgressDialog upgradeDialog;

    /**--------------------------- OAD UPGRADE BEGIN -----------------------------------------**/
    private static final short HAL_FLASH_WORD_SIZE = 4;//字长
    /**
     * One block carries 16 image bytes, which is four words of HAL_FLASH_WORD_SIZE bytes; this
     * ratio is why totalBlocks is the header length divided by 4.
     */
    private static final short OAD_BLOCK_SIZE = 16;//块的大小
    /**
     * Each block write is the 2-byte block index followed by the 16 data bytes, 18 bytes in all.
     */
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;//OAD缓冲区大小

    /**
     * 0x40000 is 262144 bytes, the most that loadFile reads from the image file in its single read
     * call.
     */
    private static final int FILE_BUFFER_SIZE = 0x40000;//文件缓冲区大小
    /**
     * Size of the header part that startProgramming places after version and length in the
     * identify request.
     */
    private static final int OAD_IMG_HDR_SIZE = 8;//OAD_img 的头部大小
    /**
     * The same amount is added to mProgInfo.duration on each tick, so duration is the elapsed
     * programming time in milliseconds.
     */
    private static final int PKT_INTERVAL = 50; // 50 ms, the block timer's period

    /**
     * 文件缓冲区
     */
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];

    /**
     * OAD 缓冲区
     */
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
    /**
     * Message codes for myHandler. Its switch handles DOWNLOAD_START_FLAG, UPGRADE_START_FLAG,
     * UPGRADE_PROGRESS_FLAG and UNKONW_ERROR_CODE.
     */
    public static final int UPGRADE_PROGRESS_FLAG = 1;
    public static final int UPGRADE_FININISH_FLAG = 2;
    public static final int UPGRADE_START_FLAG = 3;
    public static final int UPGRADE_FINISH_PROCESS = 4;
    public static final int UPGRADE_FINISH_END = 5;
    public static final int UNKONW_ERROR_CODE = 6;
    public static final int DOWNLOAD_START_FLAG = 7;

    /**
     * Android BLE Service
     */
    private BLEService mBLEService;

    /**
     * Filled by checkOad from the BLE service's current list of GATT services.
     */
    private List<BluetoothGattService> mServiceList = null;

    /**
     * startTest sets this to true, and its polling thread clears it once the upgrade is launched;
     * the poll loop runs while it stays true.
     */
    private boolean flag_imageA_service = true;

    /**
     * 是否有升级服务
     */
    private boolean mServiceOk = false;

    /**
     * Set by startOADUpdata by position: identify and block are the OAD service's first and second
     * characteristics, and connection request is the connection-control service's second.
     */
    private BluetoothGattCharacteristic mCharBlock = null;
    private BluetoothGattCharacteristic mCharIdentify = null;
    private BluetoothGattCharacteristic mCharConnReq = null;

    /**
     * 升级的服务
     */
    private BluetoothGattService mOADService;
    /**
     * checkOad resets both services to null and sets each only when a service with the matching
     * UUID is found; startOADUpdata needs both to be non-null.
     */
    private BluetoothGattService mConnCtlService;

    /**
     * 升级的特征
     */
    private List<BluetoothGattCharacteristic> mCharListOad;
    private List<BluetoothGattCharacteristic> mCharListCc;

    /**
     * Filled by loadFile from bytes 4 to 11 of the loaded image.
     */
    private ImgHdr mFileImgHdr = new ImgHdr();    //文件头缓存
    private ImgHdr mTargImgHdr = new ImgHdr();    //目标头缓存
    /**
     * The timer thread advances this, and displayStats reads it on the UI thread.
     */
    private ProgInfo mProgInfo = new ProgInfo();    //当前写入的块的索引
    /**
     * Estimated seconds, computed in loadFile and shown as the denominator in the dialog title.
     */
    private int mEstDuration = 0;   //估计了写文件时间
    /**
     * Gates ProgTimerTask.run: ticks do nothing while this is false, and onBlockTimer clears it to
     * end the run.
     */
    private boolean mProgramming = false;   //判断是否正在编程
    /**
     * Created for each run in startProgramming and cancelled in stopProgramming.
     */
    private Timer mTimer = null;    //定时器
    private TimerTask mTimerTask = null;    //定时任务
    private Activity activity;

    private ProgressDialog progressDialog = null;
    /**
     * Trimmed text from the password dialog; downLoadBin checks it again to choose between
     * downloading and upgrading directly.
     */
    private String pwd_upgrade = "";

    private OnUpgradeListener listener;
    private String devMac;
    /**
     * Cached result of getBinPath.
     */
    private String path = null;
    /**
     * Set from the session manager's latest device MAC after a successful download, and used to
     * reconnect when the OAD services are missing.
     */
    private String deviceMac;
    /**
     * Handler() binds to the Looper of the thread that builds this object, so work posted by the
     * request and download threads runs there. Every case also clears all pending messages, so
     * anything queued behind the current message is dropped.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DOWNLOAD_START_FLAG:

                    // Starting the download from the handler moves the hand-off from requestGet's
                    // worker thread onto the looper thread.
                    myHandler.removeCallbacksAndMessages(null);
                    downLoadBin();
                    break;
                case UPGRADE_START_FLAG:

                    // A new dialog is built for each download; the old reference is replaced
                    // rather than reused.
                    progressDialog = null;
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle("正在下载更新包");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    myHandler.removeCallbacksAndMessages(null);
                    break;
                case UPGRADE_PROGRESS_FLAG:

                    if (progressDialog != null) {
                        // At 100 the bar is filled and the dialog closed; the download's onSuccess
                        // also dismisses it.
                        if (msg.arg1 == 100) {
                            progressDialog.setProgress(msg.arg1);
                            progressDialog.dismiss();
                        } else
                            progressDialog.setProgress(msg.arg1);
                    }

                    myHandler.removeCallbacksAndMessages(null);
                    break;
                case UNKONW_ERROR_CODE:

                    // Sent for a non-200 status, a not-found body or any exception in requestGet.
                    ToastHelper.showToast("文件资源未找到");
                    myHandler.removeCallbacksAndMessages(null);
                    break;

            }

        }
    };


    /**
     * Callback listener
     */
    public interface OnUpgradeListener {

        void onSuccess(int type);

        void onFailure(String message, int errorCode);

        void onUpgrading(int current, int total);

        void onStart(int type);

    }

    public void setOnUpgradeListener(OnUpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * OAD升级包解析
     */
    private class ImgHdr {
        /**
         * Bit 0 of ver selects the image type in loadFile: odd is B, even is A.
         */
        int ver;                    // 版本号
        /**
         * Counted in 4-byte words: a len of 16384 gives 4096 blocks of 16 bytes, or 65536 bytes.
         */
        int len;                    //长度
        byte[] uid = new byte[4];   // 唯一ID
        Character imgType;          // Image type, A or B
    }

    /**
     * 状态参数
     */
    private class ProgInfo {
        int writeBytes = 0;
        short writeBlocks = 0;
        short totalBlocks = 0;  //总块数
        int duration = 0;       //持续时间
        int times = 0;

        /**
         * totalBlocks is derived from mFileImgHdr, so reset must run after loadFile has parsed the
         * header.
         */
        void reset() {
            writeBytes = 0;
            writeBlocks = 0;
            duration = 0;
            times = 0;
            totalBlocks = (short) (mFileImgHdr.len / HAL_FLASH_WORD_SIZE);
        }
    }

    /**
     * 计时器任务
     */
    private class ProgTimerTask extends TimerTask {

        /**
         * Each tick sends one block: bytes 0 and 1 hold the block index, and bytes 2 to 17 hold
         * the 16 file bytes at writeBytes. The index and the offset advance only after a write
         * that the BLE service accepts.
         */
        private void onBlockTimer() {

            if (mProgInfo.writeBlocks < mProgInfo.totalBlocks) {
                mProgramming = true;
                mOadBuffer[0] = Conversion.loUint16(mProgInfo.writeBlocks);
                mOadBuffer[1] = Conversion.hiUint16(mProgInfo.writeBlocks);
                System.arraycopy(mFileBuffer, mProgInfo.writeBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
                mCharBlock.setValue(mOadBuffer);
                if (mBLEService.writeCharacteristic(mCharBlock)) {
                    mProgInfo.writeBlocks++;
                    mProgInfo.writeBytes += OAD_BLOCK_SIZE;
                    // Percentage from block counts, for example 2048 of 4096 blocks gives 50; this
                    // setter is called from the timer thread.
                    upgradeDialog.setProgress(mProgInfo.writeBlocks * 100 / mProgInfo.totalBlocks);
                } else {
                    // A refused write ends the run by the same path as sending the last block.
                    mProgramming = false;
                }
            } else {
                mProgramming = false;
            }

            // Counts every tick that reaches here, so after 20 ticks duration is 1000 ms.
            mProgInfo.duration += PKT_INTERVAL;

            // Done?
            if (!mProgramming) {
                // Posted to the UI thread because displayStats and stopProgramming touch the
                // dialog.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayStats();
                        stopProgramming();
                    }
                });
            }
        }

        @Override
        public void run() {
            // times counts every tick, whether or not programming is active.
            mProgInfo.times++;
            if (mProgramming) {
                onBlockTimer();
                // With a 50 ms period, every 20th tick is about once a second, so the title
                // refreshes once per second rather than once per block.
                if (mProgInfo.times % 20 == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayStats();
                        }
                    });
                }
            }
        }
    }


    /**
     * 构造方法
     *
     * @param activity activity
     */
    public UpgradeUtils(Activity activity) {
        // The BLE service is taken from the application once, and every later call uses this
        // reference.
        this.activity = activity;
        mBLEService = MyApplication.getBLEService();
        // upgradeDialog is built here and reused: startTest shows it, and success or error closes
        // it.
        upgradeDialog = new ProgressDialog(activity);
        upgradeDialog.setTitle("升级中...");
        upgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        upgradeDialog.setCancelable(false);
    }


    /**
     * 开始OAD升级
     */
    public void startOADUpgrade() {

        // The flow begins with the password dialog; nothing BLE-related happens until a code is
        // accepted there.
        showPwdDialog();
    }

    /**
     * Runs on the UI thread because callers include the timer thread; it dismisses the upgrade
     * dialog and shows the message.
     */
    private void success(String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                upgradeDialog.dismiss();
                ToastHelper.showToast(title);

            }
        });
    }

    private void error(String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The guard lets error be called before the dialog has ever been shown.
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }

                ToastHelper.showToast(title);

            }
        });
    }

    /**
     * Returns the TX characteristic of the BLE service's supported GATT service, or null when that
     * service or characteristic is absent.
     */
    private BluetoothGattCharacteristic getBTGattCharacteristic() {

        BluetoothGattService gattService = mBLEService.getSupportedGattService();

        BluetoothGattCharacteristic gattCharacteristic = null;

        if (gattService != null) {

            gattCharacteristic = gattService.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_TX);

        }


        return gattCharacteristic;
    }

    /**
     * The first checkOad records the current services. After 3000 ms a worker thread polls every
     * 500 ms until the device lists exactly four services, then looks them up again and starts the
     * upgrade once. The status dialog covers only the delay.
     */
    public void startTest() {
        flag_imageA_service = true;
        checkOad();
        final IStatusDialog mStatusDialog = new IStatusDialog(activity, R.string.airupdata, IStatusDialog.DialogStyle.PROGRESS);
        mStatusDialog.setCancelable(false);
        mStatusDialog.show();

        // new Handler() uses the caller's Looper, so the delayed runnable runs on that thread and
        // only the poll loop moves to the worker.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatusDialog != null && mStatusDialog.isShowing())
                            mStatusDialog.dismiss();
                        while (flag_imageA_service) {
                            if (mBLEService != null) {
                                List<BluetoothGattService> gattServices = mBLEService.getSupportedGattServices();
                                if (gattServices != null) {
                                    if (gattServices.size() == 4) {
                                        // The flag is checked and cleared before starting, so the
                                        // loop ends after this pass and the upgrade launches only
                                        // once.
                                        if (flag_imageA_service) {
                                            flag_imageA_service = false;
                                            // checkOad runs again because the list captured at the
                                            // start of startTest may not match the device's
                                            // current services.
                                            checkOad();
                                            startOADUpdata();

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    upgradeDialog.show();
                                                }
                                            });
                                        }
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
     * Reads the services stored by checkOad, so checkOad must run first. With both services
     * present, it takes characteristics by position, loads the image and starts programming.
     * Otherwise it reports an error and asks the BLE service to reconnect to deviceMac.
     */
    public void startOADUpdata() {
        Log.e("TAG", "enter upgrade process");

        // 检查OAD服务
        if (mOADService != null && mConnCtlService != null) {

            // 通过OAD获得特征值
            mCharListOad = mOADService.getCharacteristics();
            mCharListCc = mConnCtlService.getCharacteristics();

            // 验证升级服务是否开启
            mServiceOk = mCharListOad.size() == 2 && mCharListCc.size() >= 3;

            if (mServiceOk) {
                mCharIdentify = mCharListOad.get(0);
                mCharBlock = mCharListOad.get(1);
                mCharConnReq = mCharListCc.get(1);
                Log.i(TAG, "UUID OK");
            }

            // Because && short-circuits, loadFile runs only when the characteristic layout is
            // valid.
            if (mServiceOk && loadFile()) {
                startProgramming();
            } else {
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                ToastHelper.showToast("未知错误发生");
            }

        } else {
            Log.i(TAG, "mOadService || mConnControlService = null");
            error("更新出错");
            ToastHelper.showToast("请尝试重新下载更新");
            mBLEService.connectBLEDevice(deviceMac);
        }
    }

    /**
     * 开始编程
     */
    private void startProgramming() {

        // Writes false under the isstartprogrming key; onLoading writes true there during the
        // download.
        SPUtils.put(activity, activity.getResources().getString(R.string.isstartprogrming), false);
        // 设置标志位
        mProgramming = true;

        // 设定图片文件头
        byte[] request = new byte[2 + 2 + OAD_IMG_HDR_SIZE];
        // The request is 2+2+OAD_IMG_HDR_SIZE = 12 bytes: bytes 0 and 1 hold the version, 2 and 3
        // the length, 4 to 7 the UID, and 8 to 11 stay zero.
        request[0] = Conversion.loUint16(mFileImgHdr.ver);
        request[1] = Conversion.hiUint16(mFileImgHdr.ver);
        request[2] = Conversion.loUint16(mFileImgHdr.len);
        request[3] = Conversion.hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, request, 4, 4);
        mCharIdentify.setValue(request);
        // Sent without response, and the result of this write is not checked before blocks start.
        mCharIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEService.writeCharacteristic(mCharIdentify);

        // 初始化升级
        mProgInfo.reset();

        // 开始计时器任务
        mTimer = null;
        mTimer = new Timer();
        mTimerTask = new ProgTimerTask();
        // No initial delay, so the first tick fires at once; ticks then run every PKT_INTERVAL on
        // the Timer's own thread.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);
    }


    /**
     * Reads the image from the path that downLoadBin writes to, parses its header and computes the
     * time estimate; it returns false only if opening or reading the file throws.
     */
    private boolean loadFile() {
        // 加载文件
        try {
            File file = new File("/sdcard/QCarkey/QCarKey.bin");
            InputStream is = new FileInputStream(file);
            // A single read of up to 262144 bytes.
            is.read(mFileBuffer, 0, mFileBuffer.length);
            is.close();
        } catch (IOException e) {
            return false;
        }

        // Get file image header
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        // Header fields sit at offsets 4 and 5 (version), 6 and 7 (length) and 8 to 11 (UID); each
        // 16-bit value is built with the higher offset passed first.
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01) ? 'B' : 'A';
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

        // 计算估计编程持续时间 /4 =="HAL_FLASH_WORD_SIZE"
        mEstDuration = (mFileImgHdr.len * HAL_FLASH_WORD_SIZE * PKT_INTERVAL / OAD_BLOCK_SIZE / 1000);

        // 显示加载的文件的信息
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayStats();
            }
        });
        return true;
    }

    /**
     * Only the title changes: elapsed whole seconds over mEstDuration. loadFile computes the
     * estimate as len*4*50/16/1000, so a len of 16384 gives 204 seconds. Integer division shows 0
     * elapsed seconds until 1000 ms have passed.
     */
    private void displayStats() {

        int duration = mProgInfo.duration / 1000;

        int bytesPerSecond = (duration > 0) ? mProgInfo.writeBytes / duration : 0;

        upgradeDialog.setTitle("升级剩余时间" + duration + "/" + mEstDuration + " 秒");
    }

    /**
     * Cancelling both the timer and its task stops further ticks; success then reports on the UI
     * thread.
     */
    private void stopProgramming() {
        // Cancel timer task
        mTimer.cancel();
        mTimer.purge();
        mTimerTask.cancel();
        mTimerTask = null;

        // Update UI
        mProgramming = false;
        success("更新成功，正在尝试重连...");
        Log.i(TAG, "OAD SUCCESS");
    }

    /**
     * Rebuilds the OAD and connection-control references from the BLE service's current list. The
     * loop stops early once both are found, and both stay null when the list is null or empty.
     */
    private void checkOad() {
        mServiceList = new ArrayList<>();
        mServiceList = mBLEService.getSupportedGattServices();
        mOADService = null;
        mConnCtlService = null;
        if (null != mServiceList) {
            Log.i(TAG, "mServiceList size = " + mServiceList.size());
        }
        // Find OAD and Connection Control service
        if (mServiceList != null && mServiceList.size() > 0) {
            for (int i = 0; i < mServiceList.size(); i++) {
                if (mOADService != null && mConnCtlService != null) {
                    break;
                }
                BluetoothGattService mService = mServiceList.get(i);
                Log.e("TAG", "uuid of the srv is ====" + mService.getUuid());
                if (mService.getUuid().equals(BLEGattInfo.OAD_SERVICE_UUID)) {
                    mOADService = mService;
                }
                if (mService.getUuid().equals(BLEGattInfo.CC_SERVICE_UUID)) {
                    mConnCtlService = mService;
                }
            }

        }
    }

    /**
     * An accepted code starts requestGet only when the network is connected; the trimmed text is
     * kept in pwd_upgrade for downLoadBin.
     */
    public void showPwdDialog() {
        new MagicDialog(activity)
                .title("设备升级")
                .hint("请输入三位升级密码")
                .positive("确定")
                .negative("取消")
                .bold(MagicDialog.MagicDialogButton.POSITIVE)
                .right(MagicDialog.MagicDialogButton.POSITIVE)
                .listener(new OnMagicDialogClickCallback() {
                    @Override
                    public boolean onClick(View v, MagicDialog.MagicDialogButton button, EditText input, boolean verify) {

                        if (button == MagicDialog.MagicDialogButton.POSITIVE) {
                            String upgradePassword = input.getText().toString().trim();
                            pwd_upgrade = input.getText().toString().trim();

                            // Empty input shakes the field and returns false, and a wrong code
                            // also returns false; the accepted code and the negative button return
                            // true.
                            if (TextUtils.isEmpty(upgradePassword)) {
                                ToastHelper.showToast("密码不能为空");
                                AnimUtils.sharkEditText(activity, input);

                                return false;
                            } else if (!upgradePassword.equals("131")) {
                                ToastHelper.showToast("密码错误");

                                return false;
                            } else {

                                if (NetUtil.isConnected(activity)) {
                                    requestGet();
                                } else {
                                    ToastHelper.showToast("网络错误");
                                }


                            }

                        }

                        return true;
                    }
                })
                .show();
    }

    /**
     * Probes the firmware address on a new thread before any download. A 200 response whose body
     * is not the not-found text posts DOWNLOAD_START_FLAG; any other outcome posts
     * UNKONW_ERROR_CODE.
     */
    private void requestGet() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    StringBuilder stringBuilder = new StringBuilder();

                    URL url = new URL(URL_UPGRADE_BIN);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // Both timeouts are 5000 ms; a timeout throws, and the catch below handles it.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setUseCaches(true);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.addRequestProperty("Connection", "Keep-Alive");
                    connection.connect();

                    if (connection.getResponseCode() == 200) {
                        // streamToString returns null on failure, and null does not equal the
                        // not-found text, so that case also leads to the download.
                        String response = streamToString(connection.getInputStream());
                        if ("Not Found Error 404".equals(response)) {
                            myHandler.sendEmptyMessage(UNKONW_ERROR_CODE);
                        } else {

                            myHandler.sendEmptyMessage(DOWNLOAD_START_FLAG);
                        }

                        connection.disconnect();
                    } else {
                        // 请求失败
                        Log.e("TAG", "请求失败");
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
     * 把字节数转换为字符串
     *
     * @param is 输入流
     * @return 读取到的字符串，出错时返回null
     */
    public String streamToString(InputStream is) {
        try {

            // Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes
            // with the platform default charset; the input stream is closed only on the success
            // path.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

            baos.close();
            is.close();

            return new String(baos.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }
    /**
     * Builds the path once and caches it. mkdir creates only the last directory level, and a
     * failure is only logged, so the returned path can point into a directory that does not exist.
     */
    public String getBinPath() {

        if (path != null)
            return path;
        String binDir = MyApplication.getAppContext().getCacheDir() + BIN_DIR_NAME;
        File file = new File(binDir);
        boolean isOk = true;
        if (!file.exists()) {
            isOk = file.mkdir();
        }
        if (!isOk) {
            Log.e(TAG, "Mkdir failure: " + binDir);
        }
        path = binDir + "/QCarKey.bin";
        return path;
    }
    /**
     * Branches on pwd_upgrade. The download code prepares the file and downloads it on a new
     * thread, a second fixed code upgrades directly from the file already on storage, and anything
     * else shows an error toast.
     */
    private void downLoadBin() {
        if (!TextUtils.isEmpty(pwd_upgrade) && pwd_upgrade.equals("131")) {
            // 返回文件
            if (createFile()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        HttpUtils httpUtils = new HttpUtils();
                        // The start and loading callbacks post to myHandler, while onFailure and
                        // onSuccess dismiss progressDialog directly.
                        httpUtils.download(URL_UPGRADE_BIN, "/sdcard/QCarkey/QCarKey.bin", true, true, new RequestCallBack<File>() {

                            @Override
                            public void onStart() {
                                super.onStart();
                                Log.i(TAG, "onStart");
                                myHandler.sendEmptyMessage(UPGRADE_START_FLAG);

                            }

                            @Override
                            public void onLoading(long total, long current, boolean isUploading) {
                                super.onLoading(total, current, isUploading);
                                // Percent of bytes received, for example 512 of 2048 gives 25.
                                int progress = (int) (current * 100 / total);
                                Log.i(TAG, "onLoading =  " + progress);

                                // Marks the stored isstartprogrming flag true while bytes arrive;
                                // startProgramming later writes false.
                                SPUtils.put(activity, activity.getResources().getString(R.string.isstartprogrming), true);

                                Message message = Message.obtain();
                                message.what = UPGRADE_PROGRESS_FLAG;
                                message.arg1 = progress;
                                myHandler.sendMessage(message);

                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                Log.i(TAG, "onFailure");
                                Log.e("TAG", "======" + e.getMessage() + s);
                                progressDialog.dismiss();
                                ToastHelper.showToast("服务器异常");
                                myHandler.removeCallbacksAndMessages(null);
                            }


                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo) {
                                Log.e("TAG", responseInfo.reasonPhrase + "");
                                Log.i(TAG, "success");
                                progressDialog.dismiss();

                                //返回活动
                                BluetoothGattCharacteristic characteristic = getBTGattCharacteristic();

                                if (mBLEService != null && characteristic != null) {
                                    Log.i(TAG, "goimagea");
                                    characteristic.setValue("goimagea");
                                    Log.e("TAG", "write  Characteristic ? ====" + mBLEService.writeCharacteristic(characteristic));

                                    //关闭自动重连功能
                                    mBLEService.disableAutoReconnect();

                                    deviceMac = SessionManager.getInstance().getLatestDeviceMac();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mBLEService != null) {
                                                mBLEService.disconnectBLEDevice();
                                                mBLEService.startScanDevice();
                                            }

                                        }
                                    }, 2000);
                                }


                                // startTest runs whether or not the characteristic was found and
                                // written.
                                startTest();
                            }
                        });
                    }
                }).start();
            } else {
                Toast.makeText(activity, "文件创建失败，请重试", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The direct path skips the download and uses the file left on storage by an earlier
            // download.
            if (pwd_upgrade.equals("111")) {
                //直接升级
                checkOad();
                startOADUpdata();
            } else {

                Log.e("TAG", "升级密码不正确");
                Toast.makeText(activity, "升级密码不正确", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * 创建文件
     *
     * @return 创建成功则返回true
     */
    public boolean createFile() {

        // Ensures that /sdcard/QCarkey exists and that no old image remains in it. Returns false
        // if the directory cannot be made or the old file cannot be deleted.
        boolean mCreate = true;


        File file = new File("/sdcard/QCarkey");

        if (!file.exists())
            mCreate = file.mkdir();

        if (mCreate) {
            File binFile = new File(file + BIN_FILE_NAME);

            if (binFile.exists()) {
                return binFile.delete();
            }

            return true;
        }


        return false;
    }

    /**--------------------------- OAD UPGRADE END -----------------------------------------**/

}
