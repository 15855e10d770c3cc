/*
 * Lists the per-user permissions held on one device. query posts the user's id and token with
 * PhoneList set to {"Phone":"All"} and a one-element MacList array. On HTTP success it decodes the
 * reply's "PermissionDetail" into UserDeviceInfo entries for onSuccess. Start and transport
 * failures go to the listener field unchanged.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 设备用户权限
 */
public class DeviceUsersPermAPI extends BaseAPI {
    private OnDevicePermissionListener listener;

    public DeviceUsersPermAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnDevicePermissionListener(OnDevicePermissionListener listener) {
        this.listener = listener;
    }

    /**
     * 获取指定设备用户权限列表
     *
     * @param mac 设备mac
     */
    public void query(String mac) {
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
                // Parsing runs only when a listener is set; with none, the reply is dropped.
                if (listener != null) {
                    // A JSONException (not JSON, or no "PermissionDetail") is reported as a parse
                    // failure.
                    List<UserDeviceInfo> list = new ArrayList<>();
                    // The empty list never reaches a caller: it is either replaced by decodeJSON's
                    // result or the method returns early on a parse failure.
                    try {
                        Type type = new TypeToken<List<UserDeviceInfo>>() {
                        }.getType();
                        // StatusCode is not checked: a refusal whose body lacks PermissionDetail
                        // becomes the parse-failure callback, while one that has it is decoded as
                        // data.
                        JSONObject object = new JSONObject(data);
                        // getString coerces the value, so an array arrives as its JSON text for
                        // GsonUtils.
                        list = GsonUtils.decodeJSON(object.getString("PermissionDetail"), type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(ServerKeys.STATUS_CODE_FAILED, "解析出错");
                        return;
                    }
                    listener.onSuccess(list);
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            // A null userInfo throws NullPointerException here, outside the JSONException catch,
            // and nothing is posted.
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());

            // PhoneList is a single object while MacList is an array; "All" is a value the server
            // interprets, not a filter applied here.
            JSONObject phoneList = new JSONObject();
            phoneList.put("Phone", "All");
            json.put("PhoneList", phoneList);

            JSONArray macList = new JSONArray();
            JSONObject macObj = new JSONObject();
            macObj.put("Mac", mac);
            macList.put(macObj);
            json.put("MacList", macList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        utils.postJson("/admin/getMachinePermissionDetail", json);
    }

    public interface OnDevicePermissionListener {
        void onStart();

        void onSuccess(List<UserDeviceInfo> data);

        void onFailure(int statusCode, String msg);
    }
}
