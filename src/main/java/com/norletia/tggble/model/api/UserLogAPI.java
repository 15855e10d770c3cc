/*
 * Fetches the current user's operation log from the server. logs() builds a JSON body from the
 * user's id and token, posts it through AsyncHttpUtils, and passes start, failure and success on
 * to the listener set beforehand. The list is decoded only when the reply's StatusCode equals the
 * success code. Otherwise, or on any parse error, onSuccess receives null, so listeners must treat
 * null as having no log.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.model.UserLogInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 用户操作日志
 */
public class UserLogAPI extends BaseAPI {
    /**
     * Optional. Every callback checks it for null, so the request still runs when no listener is
     * set.
     */
    private OnUserLogListener listener;

    public UserLogAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnUserLogListener(OnUserLogListener listener) {
        this.listener = listener;
    }

    /**
     * 获取当前用户的操作日志
     */
    public void logs() {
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
                // Stays null when StatusCode is not 0 or parsing fails.
                List<UserLogInfo> logList = null;
                try {
                    JSONObject object = new JSONObject(data);
                    if (object.getInt("StatusCode") == ServerKeys.STATUS_CODE_SUCCESS) {
                        // TypeToken keeps the element type, which plain List.class would lose, so
                        // Gson yields UserLogInfo objects rather than maps.
                        Type type = new TypeToken<List<UserLogInfo>>() {
                        }.getType();
                        logList = GsonUtils.decodeJSON(object.getString("UserLog"), type);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Because this is in finally, onSuccess is called for every 2xx reply, even
                    // after a JSON or Gson exception.
                    if (listener != null) {
                        listener.onSuccess(logList);
                    }
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("UserId", userInfo.getUid());
            json.put("Token", userInfo.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onStart reaches the listener inside this call, before the request leaves.
        utils.postJson(ServerKeys.END_POST_URL_USER_LOG, json);
    }

    /**
     * onFailure covers HTTP-level failures only; onSuccess may still carry null data.
     */
    public interface OnUserLogListener {
        void onStart();

        void onSuccess(List<UserLogInfo> data);

        void onFailure(int statusCode, String msg);
    }
}
