/*
 * Gson model of one user's request for a permission level on a device, as the server lists it. It
 * carries the requested level, the time window, the reason and a status, plus the nested requester
 * and device records. Each field is read from the server key or a lower-case alternate. Times stay
 * strings as sent, and nothing here checks the window or the status.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

/**
 * 权限申请
 */
public class UserApplyInfo {

    @SerializedName(value = "ShenQingId", alternate = {"id"})
    private int id;
    @SerializedName(value = "UserId", alternate = {"userId"})
    private int userId;
    @SerializedName(value = "Mac", alternate = {"deviceMac"})
    private String deviceMac;
    @SerializedName(value = "Permission", alternate = {"needPermission"})
    private int needPermission;
    @SerializedName(value = "StartTime", alternate = {"startTime"})
    private String startTime;
    @SerializedName(value = "EndTime", alternate = {"endTime"})
    private String endTime;
    @SerializedName(value = "Reason", alternate = {"reason"})
    private String reason;
    /**
     * 0 未处理, 1 已同意, -1 已拒绝
     */
    @SerializedName(value = "Status", alternate = {"status"})
    private int status;
    @SerializedName(value = "UserInfo", alternate = {"userInfo"})
    private UserInfo userInfo;
    /**
     * The server sends the device under "MachineInfo", and it decodes as DeviceInfo.
     */
    @SerializedName(value = "MachineInfo", alternate = {"deviceInfo"})
    private DeviceInfo deviceInfo;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getNeedPermission() {
        return needPermission;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
