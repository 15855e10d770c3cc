/*
 * Gson model of one entry in the current user's usage log, as decoded by UserLogAPI: device name,
 * action and time. Each field comes from the server's capitalised key or a lower-case alternate.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户操作日志 (服务器 UserLog 列表项)
 */
public class UserLogInfo {

    /**
     * The server key is "MachineName", not the Java name deviceName.
     */
    @SerializedName(value = "MachineName", alternate = {"machineName"})
    private String deviceName;
    /**
     * "1" 开始使用, "2" 停止使用
     */
    @SerializedName(value = "Action", alternate = {"action"})
    private String action;
    @SerializedName(value = "Time", alternate = {"time"})
    private String time;

    public String getDeviceName() {
        return deviceName;
    }

    public String getAction() {
        return action;
    }

    public String getTime() {
        return time;
    }
}
