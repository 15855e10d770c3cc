/*
 * Sends one machine's details to the admin update endpoint as JSON and reports the outcome through
 * an optional listener. updateMachineInfo builds a fresh AsyncHttpUtils whose callbacks forward
 * start, failure and success to the listener. It then posts a body that nests the machine fields
 * under the caller's UserId and Token. The listener field is read when each callback fires, so it
 * can be set or replaced before the response arrives; with no listener the request is still sent
 * and its result is dropped.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;
import android.util.Log;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMachineInfoAPI extends BaseAPI {

    private OnUpdateMachineInfoListener listener;

    public UpdateMachineInfoAPI(Activity context, UserInfo userInfo) {
        super(context, userInfo);
    }

    public void setOnUpdateMachineInfoListener(OnUpdateMachineInfoListener listener) {
        this.listener = listener;
    }

    /**
     * mac goes out unchanged, and an empty name (as judged by Utils.isEmpty) is replaced by a
     * fixed default name. MachineType, MachineMoney and both passwords are fixed values, not
     * parameters.
     */
    public void updateMachineInfo(String mac, String name) {
        AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {
                if (UpdateMachineInfoAPI.this.listener != null) {
                    UpdateMachineInfoAPI.this.listener.onStart();
                }
            }

            @Override
            public void onFailure(String url, int statusCode, String msg) {
                if (UpdateMachineInfoAPI.this.listener != null) {
                    UpdateMachineInfoAPI.this.listener.onFailure(statusCode, msg);
                }
            }

            @Override
            public void onSuccess(String url, String msg) {
                // The response body is ignored, so success carries no data.
                if (UpdateMachineInfoAPI.this.listener != null) {
                    UpdateMachineInfoAPI.this.listener.onSuccess();
                }
            }
        });

        JSONObject params = new JSONObject();
        // A JSONException here is only printed, and the post below still goes out with whatever
        // fields were added before it.
        try {
            params.put("UserId", userInfo.getUid());
            params.put("Token", userInfo.getToken());

            JSONObject machineInfo = new JSONObject();
            machineInfo.put("Mac", mac);
            machineInfo.put("MachineName", Utils.isEmpty(name) ? "unkown" : name);
            machineInfo.put("MachineType", 0x01);
            machineInfo.put("MachineMoney", 200);
            machineInfo.put("AdminPass", "ADMIN_PASS_PLACEHOLDER");
            machineInfo.put("UserPass", "USER_PASS_PLACEHOLDER");
            Log.e("lloo", "UserId =" + userInfo.getUid() +
                    "Mac =" + mac +
                    "MachineName =" + (Utils.isEmpty(name) ? "unkown" : name) +
                    "MachineType =" + 0 +
                    "MachineMoney =" + 100);

            params.put("MachineInfo", machineInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        httpUtils.postJson("/admin/updateMachineInfo", params);
    }

    public interface OnUpdateMachineInfoListener {
        void onStart();

        void onFailure(int code, String msg);

        void onSuccess();
    }
}
