/*
 * Registers one device with the server for the signed-in user. add builds a fresh AsyncHttpUtils
 * whose callbacks forward start, success and failure to the listener field, then posts a JSON body
 * with the user's id and token and one Machines entry. The reply body is never read: any success
 * from the HTTP layer becomes a bare onSuccess.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;
import android.util.Log;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 添加设备
 */
public class AddDeviceAPI extends BaseAPI {
    /**
     * Read when each callback fires, not when add is called, so a listener set or replaced after
     * add still gets that request's events; while it is null, events are dropped.
     */
    private OnAddDeviceListener listener;

    public AddDeviceAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnAddDeviceListener(OnAddDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * 添加设备
     *
     * @param mac         设备mac
     * @param machineName 设备名
     */
    public void add(String mac, String machineName) {
        // A new AsyncHttpUtils per call, so two add calls are separate requests that report to the
        // same listener.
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
            // userInfo must be non-null; otherwise NullPointerException escapes here, since the
            // catch below only takes JSONException, and nothing is posted.
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());
            // Machines is a single object, not an array; an empty name falls back to "unkown" by
            // Utils.isEmpty, and type and money are fixed at 0 and 100 for every device added
            // here.
            JSONObject machines = new JSONObject();
            machines.put("Mac", mac);
            machines.put("MachineName", Utils.isEmpty(machineName) ? "unkown" : machineName);
            machines.put("MachineType", 0);
            machines.put("MachineMoney", 100);
            machines.put("AdminPass", "ADMIN_PASS_PLACEHOLDER");
            machines.put("UserPass", "USER_PASS_PLACEHOLDER");
            Log.e("lloo", "UserId =" + userInfo.getUid() +
                    "Mac =" + mac +
                    "MachineName =" + (Utils.isEmpty(machineName) ? "unkown" : machineName) +
                    "MachineType =" + 0 +
                    "MachineMoney =" + 100);
            json.put("Machines", machines);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The catch above only prints, so the post goes ahead with whatever fields were set.
        utils.postJson("/admin/addMachines", json);
    }

    public interface OnAddDeviceListener {
        void onStart();

        void onSuccess();

        void onFailure(int statusCode, String msg);
    }
}
