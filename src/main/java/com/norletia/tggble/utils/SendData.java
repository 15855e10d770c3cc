/*
 * Sends a bond number to the BLE device by writing the text "bondnum:" followed by the decimal
 * number to the TX characteristic, so 5 becomes "bondnum:5". getBTGattCharacteristic looks up that
 * characteristic and records in isConn whether a GATT service was found. sendKeyNumber returns
 * without writing when there is no service or no characteristic.
 */
package com.norletia.tggble.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.norletia.tggble.ble.BLEProfile;
import com.norletia.tggble.ble.BLEService;

public class SendData {
  	private BLEService mRBLService;
    private boolean isConn=false;
    private String keyNumberCmd = "bondnum:";


    private BluetoothGattCharacteristic getBTGattCharacteristic(){
        BluetoothGattService ser=mRBLService.getSupportedGattService();
        BluetoothGattCharacteristic c;
        if(ser!=null) {
            c = ser.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_TX);
            isConn=true;
        }
        else {
            isConn=false;
            c=null;
        }
        return c;
    }

    public void sendKeyNumber(int number){
        if(mRBLService==null)return;
        BluetoothGattCharacteristic c=getBTGattCharacteristic();
        if(mRBLService==null || c==null )return;
        c.setValue(keyNumberCmd+number);
        mRBLService.writeCharacteristic(c);
    }

}
