/*
 * Holds one Bluetooth device the app has connected to, as a row for the afinal ORM with the MAC as
 * primary key. The four-argument constructor stamps time with the current clock, so a freshly
 * built record counts as the newest connection. setTime lets a caller refresh that stamp when the
 * device is reached again.
 */
package com.norletia.tggble.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 连接过的蓝牙设备; stored by the afinal ORM, keyed by its MAC, newest connection in time.
 */
@Table(name = "com_norletia_ble_device")
public class BLEDevice {

    /**
     * 主键: 设备MAC
     */
    @Id(column = "mac")
    private String mac;
    private String name;
    private String userPwd;
    private String adminPwd;
    /**
     * 最后连接时间
     */
    private long time;

    /**
     * Leaves every field null and time at 0 until something fills them.
     */
    public BLEDevice() {
    }

    public BLEDevice(String mac, String name, String userPwd, String adminPwd) {
        this.mac = mac;
        this.name = name;
        this.userPwd = userPwd;
        this.adminPwd = adminPwd;
        this.time = System.currentTimeMillis();
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public String getAdminPwd() {
        return adminPwd;
    }

    public void setAdminPwd(String adminPwd) {
        this.adminPwd = adminPwd;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
