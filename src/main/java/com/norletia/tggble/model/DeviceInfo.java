/*
 * Gson model of a device as the server sends it: MAC, name and both passwords. Each field reads
 * either the server's capitalised key or a lower-case alternate, so JSON in either naming decodes
 * into it. Being Serializable, it can be passed whole wherever Java serialization is used.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 设备信息 (服务器 MachineInfo)
 */
public class DeviceInfo implements Serializable {

    @SerializedName(value = "Mac", alternate = {"mac"})
    private String mac;
    @SerializedName(value = "MachineName", alternate = {"name"})
    private String name;
    @SerializedName(value = "AdminPass", alternate = {"adminPwd"})
    private String adminPwd;
    @SerializedName(value = "UserPass", alternate = {"userPwd"})
    private String userPwd;

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getAdminPwd() {
        return adminPwd;
    }

    /**
     * The admin password is the only field with a setter, so it is the only one that can change
     * after decoding.
     */
    public void setAdminPwd(String adminPwd) {
        this.adminPwd = adminPwd;
    }

    public String getUserPwd() {
        return userPwd;
    }
}
