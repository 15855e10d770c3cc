/*
 * Retrieves the operation log for one device. logs posts the user's id and token with a
 * one-element MacList array; on HTTP success the reply is parsed, its StatusCode checked and
 * "MachineLog" decoded into DeviceLogInfo entries. The finally block then sends exactly one of
 * onSuccess or onFailure, so a parse error, a refusal and a good reply each end in a single
 * callback.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.DeviceLogInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 设备操作日志
 */
public class DeviceLogAPI extends BaseAPI {
    private OnDeviceLogListener listener;

    public DeviceLogAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnDeviceLogListener(OnDeviceLogListener listener) {
        this.listener = listener;
    }

    /**
     * 获取设备操作日志
     *
     * @param mac 设备mac
     */
    public void logs(String mac) {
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
                // A StatusCode other than 0 is the server's refusal and a reply that can't be
                // parsed a parse failure; both go to onFailure.
                List<DeviceLogInfo> logList = null;
                // failMsg doubles as the outcome flag: it starts as the parse-error text, becomes
                // null only after a successful decode, and takes the server's Msg on refusal.
                int failCode = ServerKeys.STATUS_CODE_FAILED;
                String failMsg = "解析出错";
                try {
                    JSONObject object = new JSONObject(data);
                    // getInt throws if StatusCode is absent or not a number, which lands in the
                    // catch with the parse-error defaults; the Integer is unboxed for the
                    // comparison below.
                    Integer statusCode = object.getInt("StatusCode");
                    if (statusCode == ServerKeys.STATUS_CODE_SUCCESS) {
                        Type type = new TypeToken<List<DeviceLogInfo>>() {
                        }.getType();
                        logList = GsonUtils.decodeJSON(object.getString("MachineLog"), type);
                        // Cleared only after decodeJSON returns, so an exception from decoding
                        // keeps the parse-error message.
                        failMsg = null;
                    } else {
                        failCode = statusCode;
                        // optString gives "" when Msg is absent; "" is not null, so this still
                        // takes the failure path.
                        failMsg = object.optString("Msg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Parsing runs even with no listener; the result is then dropped.
                    if (listener != null) {
                        if (failMsg == null) {
                            listener.onSuccess(logList);
                        } else {
                            listener.onFailure(failCode, failMsg);
                        }
                    }
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());

            // MacList is an array even for one device: [{"Mac": mac}].
            JSONArray macList = new JSONArray();
            JSONObject macObj = new JSONObject();
            macObj.put("Mac", mac);
            macList.put(macObj);

            json.put("MacList", macList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        utils.postJson("/admin/getMachineLog", json);
    }

    public interface OnDeviceLogListener {
        void onStart();

        void onSuccess(List<DeviceLogInfo> data);

        void onFailure(int statusCode, String msg);
    }
}
