/*
 * Answers a Bluetooth pairing request by looking up the PIN stored in SessionManager for the
 * requesting device's address and setting it on the device through ClsUtils, so pairing finishes
 * without user input. It then aborts the ordered broadcast so that receivers after this one never
 * see the request.
 */
package com.norletia.tggble.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.ClsUtils;

public class BluetoothBondReceiver extends BroadcastReceiver {
    private static final String TAG = BluetoothBondReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        //如果是配对广播
        if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
            //拿到device
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.e(TAG, "ACTION_PAIRING_REQUEST: " + bluetoothDevice.getName() + " (" + bluetoothDevice.getAddress() + ")");

            //自动输入密码
            try {
                String pin = SessionManager.getInstance().getDevicePIN(bluetoothDevice.getAddress());
                ClsUtils.setPin(bluetoothDevice.getClass(), bluetoothDevice, pin);
                // Before KitKat the pairing is also confirmed explicitly; on newer releases only
                // the PIN is set.
                if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.KITKAT) {
                    bluetoothDevice.setPairingConfirmation(true);
                }
                this.abortBroadcast();//后面的都不会收到该广播
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
