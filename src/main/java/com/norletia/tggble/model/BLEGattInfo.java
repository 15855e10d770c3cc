package com.norletia.tggble.model;

import java.util.UUID;

/**
 * GATT services of the box's firmware update (TI OAD).
 */
public class BLEGattInfo {
    /**
     * OAD 升级服务
     */
    public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    /**
     * 连接控制服务
     */
    public static final UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
}
