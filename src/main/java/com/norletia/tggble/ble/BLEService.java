/*
 * Runs the app's single GATT link. mBluetoothGatt is set only in connectBLEDevice and cleared only
 * in closeBLEGatt, and a null value is what lets the service reconnect. Three sources drive the
 * link: calls from bound screens, the ACTION_START_DISCOVER receiver, and a main-thread tick every
 * three seconds. The tick ends the link after the permitted time, repeats discovery, polls the
 * signal or reconnects. GATT callbacks then move the link through connect, discovery, the RX
 * notification, the PIN, the version reply and the queued queries. Every state broadcast first
 * updates SessionManager.
 */
package com.norletia.tggble.ble;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.BLEGattInfo;
import com.norletia.tggble.model.ConstantValues;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.ParseDataUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙服务: one GATT link to the box. It connects, discovers the serial (TX/RX) and OAD services,
 * enables RX notifications, sends the PIN, and reports every step as a plain-action broadcast; the
 * action names are also SessionManager's states. Replies from the box arrive as ACTION_DATA_AVAILABLE
 * with EXTRA_RX_MSG_DATA (bytes) and "uuid" (the characteristic).
 */
public class BLEService extends Service {
    private static final String TAG = BLEService.class.getSimpleName();

    /**
     * Kept for the older callers; the same as BLEProfile.UUID_BLE_SHIELD_TX.
     */
    public static final UUID UUID_BLE_SHIELD_TX = BLEProfile.UUID_BLE_SHIELD_TX;
    /**
     * Discovery checks the OAD service for this characteristic, and its presence sets bleType to
     * 1.
     */
    private static final UUID UUID_OAD_STATUS = UUID.fromString("f000ffc4-0451-4000-b000-000000000000");

    public static final String ACTION_GATT_CONNECTING = "ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTING = "ACTION_GATT_DISCONNECTING";
    public static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_PASSWORD_OK = "ACTION_GATT_PASSWORD_OK";
    public static final String ACTION_GATT_NET_VERSION_OK = "ACTION_GATT_NET_VERSION_OK";
    /**
     * 信号弱; extra EXTRA_RSSI. Sent once when the signal drops below WEAK_RSSI, PASSWORD_OK again when it recovers.
     */
    public static final String ACTION_GATT_RSSI = "ACTION_GATT_RSSI";
    /**
     * The box offers only its OAD service: it waits for a firmware image (an upgrade left unfinished).
     */
    public static final String ACTION_GATT_SERVICES_UPGRADE = "ACTION_GATT_SERVICES_UPGRADE";
    public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String ACTION_BLE_ON_DESCRIPTOR_WRITE = "ACTION_BLE_ON_DESCRIPTOR_WRITE";
    /**
     * Sent by the screens on every touch: connect or discover now.
     */
    public static final String ACTION_START_DISCOVER = "ACTION_START_DISCOVER";
    public static final String EXTRA_RX_MSG_DATA = "EXTRA_RX_MSG_DATA";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_RSSI = "rssi";

    /**
     * Readings below -90 dBm count as weak. For example, -95 is weak, while -90 itself is not.
     */
    private static final int WEAK_RSSI = -90;
    /**
     * The tick period is in milliseconds: 3000 means one tick every three seconds.
     */
    private static final long TICK_PERIOD = 3000;
    /**
     * An attempt that has not connected within 15000 ms is closed by mConnectTimeout.
     */
    private static final long CONNECT_TIMEOUT = 15000;
    /**
     * A scan is stopped by mStopScan 10000 ms after it starts.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * 扫描结果的回调, called on the main thread
     */
    public interface OnScanListener {
        void onScanStateChanged(boolean scanning);

        void onDeviceFound(BluetoothDevice device);
    }

    public class BLEServiceBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    private final IBinder mBinder = new BLEServiceBinder();
    /**
     * Every timer, the tick, the connect timeout and the delivery of scan results run on the main
     * looper. The flags below are volatile because GATT callbacks read and write them as well.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mBLEAdapter;
    /**
     * The methods copy this field into a local before use, so a concurrent closeBLEGatt cannot
     * null it between a check and a call.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    /**
     * Holds one of the BluetoothProfile STATE_ values. closeBLEGatt broadcasts DISCONNECTED only
     * when this is not already DISCONNECTED, so repeated closes send one broadcast.
     */
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean isAutoReconnect = true;
    private volatile boolean isAutoDiscover = false;
    private volatile boolean isProgramming = false;
    private volatile boolean isWeakSignal = false;
    /**
     * The end time is in System.currentTimeMillis units, and 0 disables the check.
     */
    private volatile long connectLimitTime = 0;
    /**
     * Rewritten on every successful discovery, so it describes the box most recently discovered.
     */
    private volatile int bleType = 0;
    /**
     * Queries sent after the PIN is accepted, one per finished write.
     */
    private final LinkedList<String> mQueries = new LinkedList<>();
    /**
     * Guards start and stop, so the listener gets one true and one false per scan.
     */
    private boolean isScanning = false;
    private OnScanListener mScanListener;

    @Override
    public void onCreate() {
        super.onCreate();
        mBLEAdapter = BLEPermission.initBLE();
        IntentFilter filter = new IntentFilter(ACTION_START_DISCOVER);
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps cannot trigger discovery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDiscoverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDiscoverReceiver, filter);
        }
        // Starts the tick loop. The tick reposts itself until onDestroy removes all handler posts.
        mHandler.postDelayed(mTick, TICK_PERIOD);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The receiver and every pending post (tick, connect timeout, scan stop) are removed
        // before the link closes. Nothing can then start a reconnect during teardown.
        unregisterReceiver(mDiscoverReceiver);
        mHandler.removeCallbacksAndMessages(null);
        stopScanDevice();
        closeBLEGatt();
        super.onDestroy();
    }

    private final BroadcastReceiver mDiscoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothGatt gatt = mBluetoothGatt;
            if (gatt == null) {
                // With no link, this only asks for a reconnect, and reconnect applies its own
                // conditions.
                reconnect();
            } else if (mConnectionState == BluetoothProfile.STATE_CONNECTED && getSupportedGattService() == null
                    && !isProgramming) {
                // With a connected link whose serial service is still missing, discovery is run
                // again. During an upgrade it is not.
                gatt.discoverServices();
            }
        }
    };

    /**
     * 定时: the connect limit, auto discover, the signal, and auto reconnect
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Reposting first keeps the three-second loop going whichever branch below runs.
            mHandler.postDelayed(this, TICK_PERIOD);
            BluetoothGatt gatt = mBluetoothGatt;
            // The branches are checked in order, so an expired permission wins over discovery and
            // signal polling. For example, with connectLimitTime 1000 and a current time of 1001,
            // the tick disconnects unless an upgrade is running.
            if (gatt != null && connectLimitTime > 0 && System.currentTimeMillis() > connectLimitTime && !isProgramming) {
                Log.e(TAG, "Permission time is over, disconnect");
                disconnectBLEDevice();
            } else if (gatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                // Auto discovery replaces signal polling on every tick while it is on.
                if (isAutoDiscover) {
                    gatt.discoverServices();
                } else if (SessionManager.getInstance().getState().compare(SessionManager.BLEDeviceState.PASSWORD_OK)
                        || isWeakSignal) {
                    // The signal is read when the session state compares true against PASSWORD_OK,
                    // or while it is weak, so a recovery can be noticed.
                    gatt.readRemoteRssi();
                }
            } else if (gatt == null) {
                // Only a null link reconnects. While connecting or disconnecting, the tick does
                // nothing.
                reconnect();
            }
        }
    };

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            // Posted by connectBLEDevice and removed on connect and on close. An attempt still
            // short of CONNECTED after 15 s is closed, which nulls the link so a later tick can
            // try again.
            if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "Connect timeout");
                closeBLEGatt();
            }
        }
    };

    private void reconnect() {
        // Any one of these conditions stops the attempt. A non-null gatt means a link is already
        // pending or held, so a reconnect never replaces it.
        if (!isAutoReconnect || isProgramming || mBluetoothGatt != null || mBLEAdapter == null || !mBLEAdapter.isEnabled()
                || !hasPermission(Manifest.permission.BLUETOOTH_CONNECT) || !SessionManager.getInstance().isInitComplete()) {
            return;
        }
        // The target is the box SessionManager names as latest. With no such address, nothing
        // happens.
        String mac = SessionManager.getInstance().getLatestDeviceMac();
        if (mac != null) {
            connectBLEDevice(mac);
        }
    }

    private boolean hasPermission(String permission) {
        // Before Android 12 the Bluetooth runtime permissions do not exist, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void broadcastUpdate(String action) {
        // State actions first update the session, so a receiver reads the new state.
        SessionManager.getInstance().setState(action);
        // setPackage restricts delivery to this app's receivers.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    private void broadcastUpdate(String action, UUID uuid, byte[] data) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        // Data broadcasts leave SessionManager's state alone. The uuid must not be null, because
        // toString is called on it.
        intent.putExtra(EXTRA_UUID, uuid.toString());
        if (data != null) intent.putExtra(EXTRA_RX_MSG_DATA, data);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events from a GATT that is no longer current, whether replaced or closed, only close
            // that GATT. A late callback from an old attempt therefore cannot change the state.
            if (gatt != mBluetoothGatt) {
                gatt.close();
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to " + gatt.getDevice().getAddress());
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                // The connect timeout is cancelled first, so it cannot close a link that has just
                // succeeded.
                mHandler.removeCallbacks(mConnectTimeout);
                isWeakSignal = false;
                // The session's device and the saved LAST_MAC are both set before the CONNECTED
                // broadcast, so receivers of that broadcast can read them.
                SessionManager.getInstance().setConnectDevice(gatt.getDevice());
                UsageInfoKeeper.writeUsageInfo(BLEService.this, UsageInfoKeeper.LAST_MAC, gatt.getDevice().getAddress());
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected, status " + status);
                // A remote drop, a local disconnect and a failed connect all end here. Nulling the
                // link lets the tick reconnect.
                closeBLEGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || gatt != mBluetoothGatt) return;
            BluetoothGattService oad = getOadService();
            // An OAD service with the status characteristic gives 1. An OAD service without it, or
            // no OAD service, gives 0.
            bleType = (oad != null && oad.getCharacteristic(UUID_OAD_STATUS) != null) ? 1 : 0;
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            BluetoothGattService service = getSupportedGattService();
            if (service != null) {
                // The PIN goes out once RX notifications are on (onDescriptorWrite).
                setCharacteristicNotification(service.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_RX), true);
            } else if (oad != null && !isProgramming) {
                // A box with OAD but no serial service is reported for upgrade, except while an
                // upgrade is already running.
                broadcastUpdate(ACTION_GATT_SERVICES_UPGRADE, oad.getUuid(), null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Broadcast for every descriptor write, whatever its status. The PIN is sent only
            // after a successful write on the RX descriptor.
            broadcastUpdate(ACTION_BLE_ON_DESCRIPTOR_WRITE, uuid, null);
            if (BLEProfile.UUID_BLE_SHIELD_RX.equals(uuid) && status == BluetoothGatt.GATT_SUCCESS) {
                // The PIN is looked up by the box's address and sent as the bytes of its string.
                String pin = SessionManager.getInstance().getDevicePIN(gatt.getDevice().getAddress());
                sendDataToDevice(pin.getBytes());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each finished TX write, whatever its status, sends the next queued query, so only
            // one write is pending at a time. After the version reply, the chain runs:
            // GET_DEV_VERSION completes, GET_DEV_POWER is sent; that completes, GETBLESETTING is
            // sent; then the empty queue ends the chain.
            if (BLEProfile.UUID_BLE_SHIELD_TX.equals(characteristic.getUuid())) {
                String query;
                synchronized (mQueries) {
                    query = mQueries.poll();
                }
                if (query != null) sendDataToDevice(query.getBytes());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (data == null) return;
            if (BLEProfile.UUID_BLE_SHIELD_RX.equals(characteristic.getUuid())) {
                // Only RX notifications are decoded as text and handled here.
                onReply(gatt, new String(data));
            }
            // Every changed characteristic, RX included, is also broadcast with its raw bytes.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getUuid(), data);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            boolean weak = rssi < WEAK_RSSI;
            // Only changes of side are reported. For example, -85 then -95 sends RSSI, a following
            // -96 sends nothing, and a later -80 sends PASSWORD_OK again.
            if (weak == isWeakSignal) return;
            isWeakSignal = weak;
            if (weak) {
                // The state is set here by hand because this broadcast carries the rssi extra,
                // which broadcastUpdate cannot add.
                SessionManager.getInstance().setState(ACTION_GATT_RSSI);
                sendBroadcast(new Intent(ACTION_GATT_RSSI).setPackage(getPackageName()).putExtra(EXTRA_RSSI, rssi));
            } else {
                broadcastUpdate(ACTION_GATT_PASSWORD_OK);
            }
        }
    };

    /**
     * 处理设备回复的文本: the PIN answer opens the session, the rest goes to ParseDataUtils.
     */
    private void onReply(BluetoothGatt gatt, String text) {
        Log.d(TAG, "Receive: " + text);
        // Either net-version answer means the box accepted the PIN. PASSWORD_OK is set before
        // NET_VERSION_OK, so the session ends in the second state.
        if (ConstantValues.NET_VERSION_NETWORK.equals(text) || ConstantValues.NET_VERSION_SINGLE.equals(text)) {
            broadcastUpdate(ACTION_GATT_PASSWORD_OK);
            broadcastUpdate(ACTION_GATT_NET_VERSION_OK);
            BluetoothDevice device = gatt.getDevice();
            // Bonding is requested only when the session asks for it and the box is not yet
            // bonded.
            if (SessionManager.getInstance().isAutoBond() && device.getBondState() == BluetoothDevice.BOND_NONE) {
                device.createBond();
            }
            // The queue is refilled before the version write, so that write's completion finds the
            // next query. Any older entries are dropped.
            synchronized (mQueries) {
                mQueries.clear();
                mQueries.add(ConstantValues.GET_DEV_POWER);
                mQueries.add(ConstantValues.GETBLESETTING);
            }
            sendDataToDevice(ConstantValues.GET_DEV_VERSION.getBytes());
            return;
        }
        // The parsers are tried in this order, and the first that returns true stops the chain.
        // parseAutoLockData is tried only when all the others decline.
        if (!ParseDataUtils.notifyLowBatteryIfNeeds(text, this) && !ParseDataUtils.parseVersionData(text, this)
                && !ParseDataUtils.parseMacData(text, this) && !ParseDataUtils.parseFreeOpData(text, this)
                && !ParseDataUtils.parseWashData(text, this)) {
            ParseDataUtils.parseAutoLockData(text, this);
        }
    }

    public void connectBLEDevice(String mac) {
        if (mBLEAdapter == null || mac == null) return;
        // The address is upper-cased before checkBluetoothAddress, which accepts only upper-case
        // hex. A lower-case address is therefore accepted.
        mac = mac.toUpperCase();
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            Log.e(TAG, "Invalid MAC: " + mac);
            return;
        }
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null) {
            // The same box already current returns at once, even if it is still connecting. A
            // different box closes the old link first.
            if (gatt.getDevice().getAddress().equals(mac)) return;
            closeBLEGatt();
        }
        BluetoothDevice device = mBLEAdapter.getRemoteDevice(mac);
        Log.i(TAG, "Connect to " + mac);
        // State, broadcast and timeout are all set up before connectGatt, so a quick callback
        // finds the timeout in place to cancel.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        broadcastUpdate(ACTION_GATT_CONNECTING);
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
        // From Android 6 the LE transport is requested explicitly. autoConnect false makes this a
        // direct, one-off attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
    }

    public void disconnectBLEDevice() {
        disconnectBLEDevice(true);
    }

    /**
     * @param autoReconnect false also stops auto reconnect, until startAutoReconnect/enableAutoReconnect
     */
    public void disconnectBLEDevice(boolean autoReconnect) {
        if (!autoReconnect) isAutoReconnect = false;
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) return;
        // A connected link is asked to disconnect, and the close follows in
        // onConnectionStateChange. A link that is still connecting is closed at once.
        if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
            broadcastUpdate(ACTION_GATT_DISCONNECTING);
            gatt.disconnect();
        } else {
            closeBLEGatt();
        }
    }

    /**
     * 关闭GATT: drops the link without waiting for the box
     */
    public void closeBLEGatt() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before close, so callbacks still coming from this GATT fail the
        // current-GATT check and are ignored.
        mBluetoothGatt = null;
        mHandler.removeCallbacks(mConnectTimeout);
        synchronized (mQueries) {
            mQueries.clear();
        }
        if (gatt != null) gatt.close();
        // The DISCONNECTED broadcast goes out only on the first close after a link.
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    /**
     * 发送文本指令 to the TX characteristic
     *
     * @return false when not connected or the write was refused
     */
    public boolean sendDataToDevice(byte[] data) {
        // Writing needs a link on which discovery has already found the serial service.
        BluetoothGattService service = getSupportedGattService();
        if (service == null || data == null) return false;
        BluetoothGattCharacteristic tx = service.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_TX);
        if (tx == null) return false;
        tx.setValue(data);
        // The write can be refused while another GATT operation is pending. This is why queries
        // wait for onCharacteristicWrite.
        return writeCharacteristic(tx);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) return false;
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * 开关通知: also writes the characteristic's configuration descriptor; its answer is
     * ACTION_BLE_ON_DESCRIPTOR_WRITE with the characteristic's uuid.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null) return;
        // Enabling locally only routes notifications. The box starts sending once the
        // configuration descriptor below has been written.
        gatt.setCharacteristicNotification(characteristic, enabled);
        // If the characteristic has no such descriptor, nothing is written and no
        // ACTION_BLE_ON_DESCRIPTOR_WRITE follows.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLEProfile.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * @return the serial (TX/RX) service, or null
     */
    public BluetoothGattService getSupportedGattService() {
        BluetoothGatt gatt = mBluetoothGatt;
        return gatt == null ? null : gatt.getService(BLEProfile.UUID_BLE_SHIELD_SERVICE);
    }

    /**
     * @return the discovered services, empty when not connected
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        BluetoothGatt gatt = mBluetoothGatt;
        // Returns a new empty list without a link, so callers can iterate without a null check.
        return gatt == null ? new ArrayList<BluetoothGattService>() : gatt.getServices();
    }

    public BluetoothGattService getOadService() {
        BluetoothGatt gatt = mBluetoothGatt;
        // Null without a link or before discovery has found the OAD service.
        return gatt == null ? null : gatt.getService(BLEGattInfo.OAD_SERVICE_UUID);
    }

    public BluetoothGatt getConnBLEGatt() {
        return mBluetoothGatt;
    }

    public BluetoothAdapter getmBLEAdapter() {
        return mBLEAdapter;
    }

    /**
     * @return 0 for a BLE4 box (TI OAD), 1 for a BLE5 box (its OAD service has the status characteristic)
     */
    public int getBleType() {
        return bleType;
    }

    /**
     * 升级中: no auto reconnect, no limit check, no upgrade prompt
     */
    public void setProgramming(boolean programming) {
        isProgramming = programming;
    }

    /**
     * @param endMillis end of the user's permission; 0 for none
     */
    public void setConnectLimitTime(long endMillis) {
        connectLimitTime = endMillis;
    }

    public void startAutoReconnect() {
        isAutoReconnect = true;
        // Posted to the main handler, so reconnect runs on the same thread as the tick.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        });
    }

    public void stopAutoReconnect() {
        isAutoReconnect = false;
    }

    /**
     * Like startAutoReconnect, but waits for the next tick.
     */
    public void enableAutoReconnect() {
        isAutoReconnect = true;
    }

    /**
     * Has the same effect as stopAutoReconnect.
     */
    public void disableAutoReconnect() {
        isAutoReconnect = false;
    }

    /**
     * 自动发现: repeats service discovery every tick while connected
     */
    public void startAutoDiscover() {
        isAutoDiscover = true;
    }

    public void stopAutoDiscover() {
        isAutoDiscover = false;
    }

    public void setOnScanListener(OnScanListener listener) {
        mScanListener = listener;
    }

    /**
     * 扫描设备 for SCAN_PERIOD; results go to the OnScanListener
     */
    public void startScanDevice() {
        BluetoothLeScanner scanner = mBLEAdapter == null || !mBLEAdapter.isEnabled() ? null : mBLEAdapter.getBluetoothLeScanner();
        // With no adapter, Bluetooth off, a scan already running or no scan permission, it returns
        // without telling the listener.
        if (scanner == null || isScanning || !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) return;
        isScanning = true;
        if (mScanListener != null) mScanListener.onScanStateChanged(true);
        // The stop timer is armed before the scan starts, so every started scan ends after
        // SCAN_PERIOD.
        mHandler.postDelayed(mStopScan, SCAN_PERIOD);
        // No filter is given, so any advertising device can be reported.
        scanner.startScan(mScanCallback);
    }

    public void stopScanDevice() {
        if (!isScanning) return;
        isScanning = false;
        mHandler.removeCallbacks(mStopScan);
        // If Bluetooth was turned off meanwhile, stopScan is skipped, but the listener is still
        // told the scan ended.
        BluetoothLeScanner scanner = mBLEAdapter == null || !mBLEAdapter.isEnabled() ? null : mBLEAdapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(mScanCallback);
        if (mScanListener != null) mScanListener.onScanStateChanged(false);
    }

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScanDevice();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Results are moved to the main thread and checked again there, so a result
                    // arriving after stopScanDevice is dropped.
                    if (isScanning && mScanListener != null) mScanListener.onDeviceFound(result.getDevice());
                }
            });
        }
    };
}
