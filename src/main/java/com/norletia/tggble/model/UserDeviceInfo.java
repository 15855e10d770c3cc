/*
 * Gson model of one user's permission on one device, with its validity window and the nested
 * device and user records. hasPermission and isAdmin look only at the level and ignore startTime
 * and endTime.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户对设备的权限 (服务器 PermissionDetail 列表项)
 */
public class UserDeviceInfo {

    /**
     * 0 工厂 ... 2 管理员, 3 用户, 4 访客, 5 无权限
     */
    @SerializedName(value = "Permission", alternate = {"permission"})
    private int permission = 5;
    @SerializedName(value = "StartTime", alternate = {"startTime"})
    private String startTime;
    @SerializedName(value = "EndTime", alternate = {"endTime"})
    private String endTime;
    /**
     * Three keys are accepted for the device, including the server's "MachineInfo".
     */
    @SerializedName(value = "DeviceInfo", alternate = {"deviceInfo", "MachineInfo"})
    private DeviceInfo deviceInfo;
    @SerializedName(value = "UserInfo", alternate = {"userInfo"})
    private UserInfo userInfo;

    public int getPermission() {
        return permission;
    }

    /**
     * Levels 0 to 4 count. The class builds through its default constructor, so a reply without a
     * Permission key keeps the initial 5 and has no permission.
     */
    public boolean hasPermission() {
        return permission < 5;
    }

    /**
     * Levels 0, 1 and 2 count as admin; for example, 2 returns true and 3 returns false.
     */
    public boolean isAdmin() {
        return permission <= 2;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
