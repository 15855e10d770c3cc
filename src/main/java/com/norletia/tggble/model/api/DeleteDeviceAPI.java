/*
 * Removes devices from the server by mac. delete turns its varargs into a Machines array of
 * one-key objects and posts it with the user's id and token; deleteAll reuses it with the single
 * value "All". Callbacks forward to the listener field, and success carries no data.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 删除设备
 */
public class DeleteDeviceAPI extends BaseAPI {
    private OnDeleteDeviceListener listener;

    public DeleteDeviceAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnDeleteDeviceListener(OnDeleteDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * 删除设备
     *
     * @param macs 设备mac数组
     */
    public void delete(String... macs) {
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

            // One object per mac, in argument order: delete("A", "B") sends
            // [{"Mac":"A"},{"Mac":"B"}]; no arguments send an empty array, and a repeated mac is
            // sent twice.
            JSONArray array = new JSONArray();
            // A null array, as opposed to null elements, throws NullPointerException here, outside
            // the JSONException catch.
            for (String mac : macs) {
                JSONObject machines = new JSONObject();
                machines.put("Mac", mac);
                array.put(machines);
            }
            json.put("Machines", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        utils.postJson("/api/delMachines", json);
    }

    /**
     * 清空设备
     */
    public void deleteAll() {
        // Sent as an ordinary mac value, so the list is [{"Mac":"All"}]; what it means is up to
        // the server.
        delete("All");
    }

    public interface OnDeleteDeviceListener {
        void onStart();

        void onSuccess();

        void onFailure(int statusCode, String msg);
    }
}
