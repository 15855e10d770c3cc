/*
 * Grants a user permission on a device, naming the user either by numeric id or by phone number.
 * Both add overloads build their own AsyncHttpUtils, forward start, success and failure to the
 * shared listener field and post to the same endpoint, so the server tells them apart only by what
 * UserList carries. The reply body is ignored, and success is reported without data.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 添加用户权限
 */
public class AddUserPermAPI extends BaseAPI {
    /**
     * Read at callback time, so it receives events for every request still in flight, whichever
     * overload started it.
     */
    private OnAddUserPermissionListener listener;

    public AddUserPermAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnAddUserPermissionListener(OnAddUserPermissionListener listener) {
        this.listener = listener;
    }

    /**
     * 按用户id添加设备权限
     *
     * @param uid        用户id
     * @param mac        设备mac
     * @param permission 设备权限
     * @param startTime  开始时间
     * @param endTime    结束时间
     */
    public void add(int uid, String mac, int permission, String startTime, String endTime) {
        AsyncHttpUtils utils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onFailure(String url, int statusCode, String msg) {
                if (listener != null) {
                    listener.onFailure(statusCode, msg);
                }
            }

            @Override
            public void onStart(String url) {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onSuccess(String url, String data) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            // userInfo must be non-null, or NullPointerException escapes before any post. The
            // caller's own phone goes at the top level only in this overload; the by-phone one
            // leaves it out.
            json.put("UserId", userInfo.getUid());
            json.put("Phone", userInfo.getPhone());
            json.put("Token", userInfo.getToken());

            // UserList holds one object, not an array, so each call grants one permission;
            // startTime and endTime are sent as given, with no format check here.
            JSONObject users = new JSONObject();
            users.put("UserId", uid);
            users.put("Mac", mac);
            users.put("Permission", permission);
            users.put("StartTime", startTime);
            users.put("EndTime", endTime);
            // Money is 0 in both overloads.
            users.put("Money", 0);
            json.put("UserList", users);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        utils.postJson("/admin/addUserPermission", json);
    }

    /**
     * 按手机号添加设备权限
     *
     * @param phone      用户手机号
     * @param mac        设备mac
     * @param permission 设备权限
     * @param startTime  开始时间
     * @param endTime    结束时间
     */
    public void add(String phone, String mac, int permission, String startTime, String endTime) {
        AsyncHttpUtils utils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onFailure(String url, int statusCode, String msg) {
                if (listener != null) {
                    listener.onFailure(statusCode, msg);
                }
            }

            @Override
            public void onStart(String url) {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onSuccess(String url, String data) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());

            JSONObject users = new JSONObject();
            // The grantee's id is sent as 0 and Phone carries the identity, the reverse of the
            // by-id overload, which puts no Phone inside UserList.
            users.put("UserId", 0);
            users.put("Phone", phone);
            users.put("Mac", mac);
            users.put("Permission", permission);
            users.put("StartTime", startTime);
            users.put("EndTime", endTime);
            users.put("Money", 0);
            json.put("UserList", users);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same endpoint and same data-less success callback as the by-id overload.
        utils.postJson("/admin/addUserPermission", json);
    }

    public interface OnAddUserPermissionListener {
        void onStart();

        void onSuccess();

        void onFailure(int statusCode, String msg);
    }
}
