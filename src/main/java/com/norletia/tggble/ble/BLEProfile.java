package com.norletia.tggble.ble;

import java.util.UUID;

/**
 * The box's serial service: the phone writes commands to TX and gets replies as notifications on RX.
 */
public class BLEProfile {
    public static final UUID UUID_BLE_SHIELD_SERVICE = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
    /**
     * RX: the box notifies on it. Nothing arrives until notifications are enabled through
     * CLIENT_CHARACTERISTIC_CONFIG.
     */
    public static final UUID UUID_BLE_SHIELD_RX = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
    /**
     * TX: commands are written here.
     */
    public static final UUID UUID_BLE_SHIELD_TX = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
    /**
     * 通知开关描述符
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
