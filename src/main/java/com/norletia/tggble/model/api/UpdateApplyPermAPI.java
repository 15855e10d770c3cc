/*
 * Approves or rejects a pending application on the server. agree and refuse map to statuses 1 and
 * -1 and share one private update, which posts the admin's id and token with the application id.
 * The raw response string is handed to the listener without being parsed.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>处理申请</h1>
 * <h1>接口：/admin/updateShenQingStatus</h1>
 * <h2>请求方式：POST</h2>
 * <h3>请求参数：</h3>
 * <p>UserId 蓝牙设备服务器返回的用户ID唯一标识</p>
 * <p>Token  蓝牙设备服务器返回的Token</p>
 * <P>ShenQingId 由获取数据接口获取的申请ID</P>
 * <p>Status -1：拒绝 1：同意</p>
 *
 */

public class UpdateApplyPermAPI extends BaseAPI {

    private OnUpdateApplyStatusListener listener;

    public UpdateApplyPermAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void setOnUpdateApplyStatusListener(OnUpdateApplyStatusListener listener) {
        this.listener = listener;
    }

    public void agree(int applyId) {
        // 1 means agree, matching the Status values listed in the class doc.
        update(applyId, 1);
    }

    public void refuse(int applyId) {
        // -1 means refuse.
        update(applyId, -1);
    }

    /**
     * applyId is sent as given, e.g. agree(12) posts ShenQingId 12 with Status 1.
     */
    private void update(int applyId, int status) {
        AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onFailure(String url, int statusCode, String statusMsg) {
                if (listener != null) {
                    listener.onFailure(statusCode, statusMsg);
                }
            }

            @Override
            public void onSuccess(String url, String response) {
                if (listener != null) {
                    // The body is not checked here, so any status it carries has to be read by the
                    // listener from the string.
                    listener.onSuccess(response);
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("UserId", userInfo.getUid());
            parms.put("Token", userInfo.getToken());
            parms.put("ShenQingId", applyId);
            parms.put("Status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/admin/updateShenQingStatus", parms);
    }

    public interface OnUpdateApplyStatusListener {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess(String response);
    }
}
