/*
 * Gson model of one entry in a device's usage log: who acted (name and phone), which action and
 * when. Each field accepts the server's capitalised key or a lower-case alternate. time stays the
 * server's string and is not parsed.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

/**
 * 设备操作日志 (服务器 MachineLog 列表项)
 */
public class DeviceLogInfo {

    @SerializedName(value = "Name", alternate = {"name"})
    private String name;
    @SerializedName(value = "Phone", alternate = {"phone"})
    private String phone;
    /**
     * "1" 开始使用, "2" 停止使用
     */
    @SerializedName(value = "Action", alternate = {"action"})
    private String action;
    @SerializedName(value = "Time", alternate = {"time"})
    private String time;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAction() {
        return action;
    }

    public String getTime() {
        return time;
    }
}
