/*
 * Asks the server to start or stop the signed-in user's use of a device. open and close both go
 * through switcher, which picks the endpoint from isOpen and posts the user's id, token and mac at
 * the top level. On HTTP success the reply's StatusCode decides between onFailure with the
 * server's code and Msg, and onSuccess echoing the requested state.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.ServerKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 设备开关
 */
public class DeviceSwitcherAPI extends BaseAPI {
    private OnDeviceSwitchListener listener;

    public DeviceSwitcherAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnDeviceSwitchListener(OnDeviceSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * isOpen is final so the anonymous callback can read it; onSuccess reports the state that was
     * asked for, not one read from the reply.
     */
    private void switcher(String mac, final boolean isOpen) {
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
                    // A StatusCode other than 0 is the server's refusal; otherwise the requested
                    // state (isOpen) is reported.
                    try {
                        JSONObject object = new JSONObject(data);
                        // StatusCode is read again for the failure code; that second read cannot
                        // throw once this one has returned.
                        if (object.getInt("StatusCode") != ServerKeys.STATUS_CODE_SUCCESS) {
                            listener.onFailure(object.getInt("StatusCode"), object.optString("Msg"));
                            return;
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON or lacks StatusCode lands here and then falls
                        // through to onSuccess(isOpen), so only an explicit non-success code
                        // counts as refusal.
                        e.printStackTrace();
                    }
                    listener.onSuccess(isOpen);
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());
            json.put("Mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, close("X") posts {"UserId", "Token", "Mac":"X"} to
        // /user/infoStopUseMachine.
        utils.postJson(isOpen ? "/user/infoUseMachine" : "/user/infoStopUseMachine", json);
    }

    public interface OnDeviceSwitchListener {
        void onStart();

        void onSuccess(boolean isOpen);

        void onFailure(int statusCode, String msg);
    }

    /**
     * 打开设备
     *
     * @param mac 设备mac
     */
    public void open(String mac) {
        switcher(mac, true);
    }

    /**
     * 关闭设备
     *
     * @param mac 设备mac
     */
    public void close(String mac) {
        switcher(mac, false);
    }
}
