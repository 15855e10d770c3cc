/*
 * Gets the phone's BluetoothAdapter through the system BluetoothManager and asks the user to turn
 * Bluetooth on when it is off. The calling activity receives the answer in its onActivityResult
 * under REQUEST_ENABLE_BT. After a refusal it can call noBLEPermissionTips, which asks again or
 * finishes the activity.
 */
package com.norletia.tggble.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.norletia.tggble.MyApplication;
import com.norletia.tggble.R;
import com.norletia.tggble.utils.DialogUtils;

/**
 * 蓝牙开关的检查与请求
 */
public class BLEPermission {
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Uses the application context, so no activity is held. It returns null when the system gives
     * no Bluetooth manager.
     */
    public static BluetoothAdapter initBLE() {
        BluetoothManager manager = (BluetoothManager) MyApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * 蓝牙未开启时请求用户开启
     *
     * @return true if the request was started; its answer comes to onActivityResult with code 1
     */
    public static boolean requestOpenBLEIfDisabled(Activity activity, BluetoothAdapter adapter) {
        // A null adapter and an already enabled one both return false. The caller can then go on
        // without waiting for a result.
        if (adapter != null && !adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return true;
        }
        return false;
    }

    /**
     * 用户拒绝开启蓝牙: ask again, or leave the app
     */
    public static void noBLEPermissionTips(final Activity activity, final BluetoothAdapter adapter) {
        // The dialog's confirm button asks again and the other button finishes the activity.
        // Cancelling the dialog, if DialogUtils allows it, does neither.
        DialogUtils.showDialog(activity, R.string.tips, R.string.ble_not_open_tips, R.string.open_ble_now, R.string.exit_app,
                new DialogUtils.OnDialogClickListener() {
                    @Override
                    public void onClick(boolean confirm) {
                        if (confirm) {
                            // Asking again brings the answer back to onActivityResult. A user who
                            // keeps refusing can cycle through this dialog until they accept or
                            // leave.
                            requestOpenBLEIfDisabled(activity, adapter);
                        } else {
                            activity.finish();
                        }
                    }
                });
    }
}
