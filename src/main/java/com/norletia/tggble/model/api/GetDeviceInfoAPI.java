/*
 * Fetches the details of one device. info posts the user's id and token with MacList as a single
 * {"Mac": mac} object, and on HTTP success decodes the reply's "MachineInfo" into a DeviceInfo.
 * Any reply the HTTP layer accepts ends in onSuccess; only transport failures reach onFailure.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.DeviceInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 获取设备详情
 */
public class GetDeviceInfoAPI extends BaseAPI {
    private OnDeviceInfoListener listener;

    public GetDeviceInfoAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnDeviceInfoListener(OnDeviceInfoListener listener) {
        this.listener = listener;
    }

    /**
     * 获取设备详情
     *
     * @param mac 设备mac
     */
    public void info(String mac) {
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
                // Stays null unless StatusCode equals the success code and decoding returns, so
                // onSuccess(null) covers a refusal, a missing field and an unparsable body alike;
                // callers must check for null.
                DeviceInfo deviceInfo = null;
                try {
                    JSONObject object = new JSONObject(data);
                    Integer statusCode = object.getInt("StatusCode");
                    // The Integer is unboxed against the int constant, so this compares values,
                    // not references.
                    if (statusCode == ServerKeys.STATUS_CODE_SUCCESS) {
                        Type type = new TypeToken<DeviceInfo>() {
                        }.getType();
                        // getString coerces a nested object to its JSON text, which GsonUtils then
                        // decodes with the DeviceInfo type.
                        deviceInfo = GsonUtils.decodeJSON(object.getString("MachineInfo"), type);
                    }
                } catch (Exception e) {
                    // Any exception, GsonUtils' included, is only printed; the finally still calls
                    // onSuccess.
                    e.printStackTrace();
                } finally {
                    if (listener != null) {
                        listener.onSuccess(deviceInfo);
                    }
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());

            // An object here, whereas DeviceLogAPI and DeviceUsersPermAPI send MacList as an
            // array.
            JSONObject macList = new JSONObject();
            macList.put("Mac", mac);
            json.put("MacList", macList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        utils.postJson("/admin/getMachineDetailInfo", json);
    }

    public interface OnDeviceInfoListener {
        void onStart();

        void onSuccess(DeviceInfo data);

        void onFailure(int statusCode, String msg);
    }
}
