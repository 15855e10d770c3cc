/*
 * Logged-in user record with two roles. Gson fills uid, token and the profile fields from the
 * server's capitalised keys, while the afinal ORM stores the whole object locally with id as its
 * own key. pwd, logout and loginTime have no server key and are set by the app after login. uid is
 * the server's identity and id is the local row's.
 */
package com.norletia.tggble.model;

import com.google.gson.annotations.SerializedName;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 登录用户; stored by the afinal ORM (one row per uid, id is the auto key) and read from the server by Gson.
 */
@Table(name = "com_norletia_user_info")
public class UserInfo {

    /**
     * Local row key, 0 until the ORM assigns one. UserLoginAPI reads the row back after an insert
     * to learn it, or copies it from the stored row before an update.
     */
    @Id(column = "id")
    private int id;
    @SerializedName(value = "UserId", alternate = {"uid"})
    private int uid;
    @SerializedName(value = "Token", alternate = {"token"})
    private String token;
    @SerializedName(value = "Phone", alternate = {"phone"})
    private String phone;
    @SerializedName(value = "Email", alternate = {"email"})
    private String email;
    @SerializedName(value = "Name", alternate = {"name"})
    private String name;
    /**
     * 用户输入的明文密码, 离线校验用; 不由服务器返回
     */
    private String pwd;
    /**
     * 0 手机注册, 其它为邮箱注册
     */
    @SerializedName(value = "RegisterType", alternate = {"registerType"})
    private int registerType;
    /**
     * True once the user has logged out; a successful login sets it back to false.
     */
    private boolean logout;
    /**
     * Epoch milliseconds of the last successful login. It is only written, never read here apart
     * from toString.
     */
    private long loginTime;

    public UserInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getRegisterType() {
        return registerType;
    }

    public boolean isLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    @Override
    public String toString() {
        // token and pwd are left out of this text.
        return "UserInfo{uid=" + uid + ", phone=" + phone + ", email=" + email + ", name=" + name
                + ", logout=" + logout + ", loginTime=" + loginTime + "}";
    }
}
