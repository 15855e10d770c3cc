/*
 * A sticky background service that turns media-volume key presses made while the screen is off
 * into door commands for the connected BLE device. Volume down sends one fixed 12-byte command and
 * volume up sends another. The screen receiver sets isScreenOff and moves the volume off 0 and off
 * the maximum, so that both directions stay reachable. The volume receiver compares each change
 * with lastVolume to find the direction, then applies the same adjustment. Commands go out only
 * when MyApplication has a BLEService and SessionManager reports PASSWORD_OK. All three receivers
 * are registered in onCreate and unregistered in onDestroy.
 */
package com.norletia.tggble.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.norletia.tggble.MyApplication;
import com.norletia.tggble.ble.BLEProfile;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.LogToFile;

import java.util.Timer;

public class QuickUnlockService extends Service {

    private static final String TAG = QuickUnlockService.class.getSimpleName();
    private KeyguardManager keyguardManager;
    private PowerManager powerManager;


    /**
     * 上次记录的媒体音量
     */
    public int lastVolume = -1;

    /**
     * AudioManager对象
     */
    public AudioManager mAudioManager;

    /**
     * 最大媒体音量
     */
    private int maxVolumeMusic;
    /**
     * 音频流类型
     */
    private int streamType;
    /**
     * 锁屏
     */
    private boolean isScreenOff;


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("ACTION_GATT_DISCONNECTED".equals(action)) {

            } else if ("ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("ACTION_GATT_NET_VERSION_OK".equals(action)) {

                Log.d(TAG, "Notify Quick Unlock Thread");

            }
        }
    };


    public QuickUnlockService() {
        maxVolumeMusic = 0;
        // streamType has to be set here, before onCreate reads the maximum and current volume for
        // it.
        streamType = AudioManager.STREAM_MUSIC;
        isScreenOff = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Quick service is start......");

        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);//获取系统服务
        maxVolumeMusic = mAudioManager.getStreamMaxVolume(streamType);
        lastVolume = mAudioManager.getStreamVolume(streamType);// 当前的媒体音量

        //电源锁
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //键盘锁
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Each registration here is paired with an unregisterReceiver in onDestroy; adding or
        // removing one on only one side makes unregisterReceiver throw IllegalArgumentException.
        registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter());

        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mScreenReceiver, screenIntentFilter);

        registerReceiver(volumeReceive, new IntentFilter(
                "android.media.VOLUME_CHANGED_ACTION")); //屏幕开门控制
    }

    @Override
    public void onDestroy() {
        LogToFile.e(TAG, "Quick service is destory..");
        unregisterReceiver(mGattUpdateReceiver);
        unregisterReceiver(mScreenReceiver);
        unregisterReceiver(volumeReceive);
        super.onDestroy();
    }

    /**
     * 锁屏时监听媒体音量变化：音量减发送开门指令，音量加发送关门指令。
     */
    private BroadcastReceiver volumeReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 音频设备类型
            final String extra_streamId = "android.media.EXTRA_VOLUME_STREAM_TYPE";
            // A missing extra gives -1, which never equals STREAM_MUSIC, so such broadcasts are
            // ignored.
            int streamId = intent.getIntExtra(extra_streamId, -1);
            Log.e(TAG, "stream type ==> " + streamId);

            if (isScreenOff
                    && intent.getAction().equals(
                    "android.media.VOLUME_CHANGED_ACTION")
                    && streamId == AudioManager.STREAM_MUSIC) { // STREAM_MUSIC为固定值
                Log.e(TAG, "volume change");

                int nowVolume = mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);

                // Example with a maximum of 15: lastVolume 7, a press down reads 6, which sends
                // the down command and stores 6. At 1 a press down reads 0; the command is sent,
                // the volume is put back to 1 and lastVolume set to 1, so every later press down
                // is seen again. The top edge mirrors this: from 14 a press up reads 15, sends the
                // up command and resets to 14. If the write-back raises its own change broadcast,
                // it finds lastVolume equal to nowVolume and matches neither branch.
                if (lastVolume > nowVolume || nowVolume == 0) {
                    onVolumeDown();

                    lastVolume = nowVolume;
                    if (nowVolume == 0) {
                        lastVolume = 1;
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }

                } else if (lastVolume < nowVolume || nowVolume == maxVolumeMusic) {
                    onVolumeUp();

                    lastVolume = nowVolume;
                    if (nowVolume == maxVolumeMusic) {
                        lastVolume = maxVolumeMusic - 1;
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMusic - 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
            }
        }

    };


    private MediaPlayer mediaPlayertempOpen;
    private MediaPlayer mediaPlayertempClose;


    /**
     * 屏幕锁屏/开启广播
     */
    BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive");
            // At screen-off, lastVolume is resynced because changes made while the screen was on
            // were not tracked. Volume at 0 or at the maximum is moved one step inward; with a
            // maximum of 15, a volume of 15 becomes 14.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d(TAG, "screen off");
                int volumeMusic = mAudioManager
                        .getStreamVolume(streamType);// 当前的媒体音量
                lastVolume = mAudioManager
                        .getStreamVolume(streamType);
                if (volumeMusic == 0) {
                    lastVolume = 1;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                } else if (volumeMusic == maxVolumeMusic) {
                    lastVolume = maxVolumeMusic - 1;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMusic - 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                isScreenOff = true;

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(TAG, "screen on");
                isScreenOff = false;

            }

        }
    };

    private boolean isCurrentTime = true;

    private int count = 0;

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then
     * registers the receivers again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timer timer = new Timer();

        return START_STICKY;

    }

    /**
     * Requires both a BLEService and PASSWORD_OK from SessionManager. Otherwise the press is only
     * logged and is not queued or retried.
     */
    private void onVolumeDown() {
        final BLEService mBLEService = MyApplication.getBLEService();

        boolean passwordOk = SessionManager.BLEDeviceState.PASSWORD_OK ==
                SessionManager.getInstance().getState();
        Log.d(TAG, "Open the door...");

        // The down and up commands differ only in their seventh byte.
        byte[] sentKey = {'B', 'u', 't', 't', 'o', 'n', '3', 'D', 'o', 'w', 'n', '1'};
        if (mBLEService != null && passwordOk) {
            mBLEService.sendDataToDevice(sentKey);
        } else {
            Log.e(TAG, "Device don't connected");
        }


    }

    private void onVolumeUp() {
        final BLEService mBLEService = MyApplication.getBLEService();

        boolean passwordOk = SessionManager.BLEDeviceState.PASSWORD_OK ==
                SessionManager.getInstance().getState();
        Log.d(TAG, "Close the door...");

        byte[] sentKey = {'B', 'u', 't', 't', 'o', 'n', '1', 'D', 'o', 'w', 'n', '1'};
        if (mBLEService != null && passwordOk) {
            mBLEService.sendDataToDevice(sentKey);
        } else {

            Log.e(TAG, "Device don't connected");
        }

    }

    /**
     * These action strings must match the ones compared in mGattUpdateReceiver.
     */
    private static IntentFilter initGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_PASSWORD_OK");
        intentFilter.addAction("ACTION_GATT_NET_VERSION_OK");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Writes the text command "useautokey" followed by the index straight to the TX
     * characteristic; index 2 gives "useautokey2". Unlike the volume commands, it does not check
     * PASSWORD_OK, and it silently does nothing when the service or characteristic is absent.
     */
    public void sendAutoUnlock(int index) {
        final BLEService mBLEService = MyApplication.getBLEService();
        final BluetoothGattCharacteristic characteristic = getBTGattCharacteristic();

        if (mBLEService != null && characteristic != null) {

            String command = "useautokey" + index;
            characteristic.setValue(command);
            mBLEService.writeCharacteristic(characteristic);
        }
    }

    /**
     * Returns null when there is no BLEService or no supported GATT service. getCharacteristic
     * also gives null when the TX UUID is not present.
     */
    private BluetoothGattCharacteristic getBTGattCharacteristic() {
        BLEService bleService = MyApplication.getBLEService();
        if (bleService == null) {
            return null;
        }
        BluetoothGattService gattService = bleService.getSupportedGattService();
        if (gattService != null) {
            return gattService.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_TX);
        } else {
            return null;
        }
    }

}
