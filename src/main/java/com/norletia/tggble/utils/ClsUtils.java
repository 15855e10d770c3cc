/*
 * Calls BluetoothDevice's setPin(byte[]) through reflection to supply a pairing PIN. btClass is
 * the class the method is looked up on, and any reflection failure is thrown to the caller. str is
 * turned into bytes with the platform's default charset.
 */
package com.norletia.tggble.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 蓝牙配对的反射调用
 */
public class ClsUtils {

    /**
     * 配对时自动输入PIN
     */
    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
        return (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
    }
}
