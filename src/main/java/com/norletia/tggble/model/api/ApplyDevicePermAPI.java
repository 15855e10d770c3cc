/*
 * Files the signed-in user's request for permission on a device. apply posts the user's id and
 * token with an ApplyDetail object of mac, permission, time window and reason, and its callbacks
 * forward to the listener field. Unlike the other calls here, it hands the raw reply text to
 * onSuccess, leaving the caller to read any status in it.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 申请设备使用权限
 */
public class ApplyDevicePermAPI extends BaseAPI {
    private OnApplyPermissionListener listener;

    public ApplyDevicePermAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnApplyPermissionListener(OnApplyPermissionListener listener) {
        this.listener = listener;
    }

    /**
     * 申请设备使用权限
     *
     * @param mac        设备mac
     * @param permission 使用权限
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param reason     申请原因
     */
    public void apply(String mac, int permission, String startTime, String endTime, String reason) {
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
                // No StatusCode check: any reply the HTTP layer accepts, including a refusal
                // inside the body, arrives as onSuccess(data).
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            // A null userInfo throws NullPointerException, which the JSONException catch does not
            // cover, and no request is posted.
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());

            JSONObject params = new JSONObject();
            params.put("Mac", mac);
            params.put("Permission", permission);
            params.put("StartTime", startTime);
            params.put("EndTime", endTime);
            params.put("Reason", reason);
            json.put("ApplyDetail", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        utils.postJson("/user/applyPermission", json);
    }

    public interface OnApplyPermissionListener {
        void onStart();

        void onSuccess(String data);

        void onFailure(int statusCode, String msg);
    }
}
