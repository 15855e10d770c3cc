/*
 * Updates one field of a device record on the server, keyed by its MAC. Each public updater wraps
 * its single field in a map, and updateMachineInfo copies that map into a MachineInfo object next
 * to the Mac. It then posts that object with the user's id and token. With no logged-in user it
 * reports a failure at once and sends nothing.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新设备信息
 *
 */

public class UpdateDeviceInfoAPI extends BaseAPI {

    private OnUpdateMachineInfoListener listener;

    public UpdateDeviceInfoAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void setOnUpdateMachineInfoListener(OnUpdateMachineInfoListener listener) {
        this.listener = listener;
    }

    public void updateName(String mac, String name) {
        // One-entry map so the shared method can merge any field, e.g. updateName("AA","Door")
        // posts MachineInfo {"Mac":"AA","MachineName":"Door"}.
        Map<String, Object> maps = new HashMap<>();
        maps.put("MachineName", name);
        updateMachineInfo(mac, maps);
    }

    public void updateType(String mac, int machineType) {
        Map<String, Object> maps = new HashMap<>();
        maps.put("MachineType", machineType);
        updateMachineInfo(mac, maps);
    }

    public void updatePwd(String mac, String adminPass) {
        Map<String, Object> maps = new HashMap<>();
        maps.put("AdminPass", adminPass);
        updateMachineInfo(mac, maps);
    }

    private void updateMachineInfo(String mac, Map<String, Object> maps) {
        // When userInfo is null, the listener gets onFailure(-1, "未登录") directly, with no onStart
        // before it.
        if (userInfo != null) {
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
                    // Only the HTTP outcome counts; the response body is ignored.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            });
            JSONObject parms = new JSONObject();
            try {
                parms.put("UserId", userInfo.getUid());
                parms.put("Token", userInfo.getToken());
                JSONObject machine = new JSONObject();
                machine.put("Mac", mac);
                // Map entries are written after Mac, so a map key "Mac" would replace it; the
                // public updaters never pass one.
                if (maps != null) {
                    for (Map.Entry<String, Object> entry : maps.entrySet()) {
                        // JSONObject.put with a null value removes the key, so, e.g., updateName
                        // with a null name sends MachineInfo without MachineName.
                        machine.put(entry.getKey(), entry.getValue());
                    }
                }
                parms.put("MachineInfo", machine);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            httpUtils.postJson("/admin/updateMachineInfo", parms);
        } else {
            if (listener != null) {
                listener.onFailure(-1, "未登录");
            }
        }
    }

    public interface OnUpdateMachineInfoListener {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess();
    }
}
