/*
 * Fetches the pending permission applications for the signed-in user. query posts the user's id,
 * phone and token; on an HTTP success the reply's "Request" field is decoded by GsonUtils into a
 * list of UserApplyInfo and handed to onSuccess. Start and transport failures pass straight
 * through to the listener field.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.UserApplyInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function  : 获取用户申请使用权限列表
 */
public class DeviceApplyListAPI extends BaseAPI {
    private OnUserApplyListListener listener;

    public DeviceApplyListAPI(Activity context, UserInfo info) {
        super(context, info);
    }

    public void setOnUserApplyListListener(OnUserApplyListListener listener) {
        this.listener = listener;
    }

    /** 获取用户申请使用权限列表 */
    public void query() {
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
                // A missing "Request" field or invalid JSON is reported as a parse failure.
                if (listener != null) {
                    // Parsing runs only when a listener is set; with none, the reply is dropped.
                    // The empty list is replaced by decodeJSON's result and never reaches
                    // onSuccess as is.
                    List<UserApplyInfo> list = new ArrayList<>();
                    try {
                        Type type = new TypeToken<List<UserApplyInfo>>() {
                        }.getType();
                        // StatusCode is not checked, so a refusal body without "Request" ends as
                        // the parse-failure callback rather than carrying the server's own code
                        // and Msg.
                        JSONObject object = new JSONObject(data);
                        // getString coerces the value, so an array arrives as its JSON text for
                        // GsonUtils to decode.
                        list = GsonUtils.decodeJSON(object.getString("Request"), type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(ServerKeys.STATUS_CODE_FAILED, "解析出错");
                        return;
                    }
                    // Reached only when both the JSON parse and the field read succeeded.
                    listener.onSuccess(list);
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            // A null userInfo throws NullPointerException here, outside the catch, and nothing is
            // posted.
            json.put("UserId", userInfo.getUid());
            json.put("Phone", userInfo.getPhone());
            json.put("Token", userInfo.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        utils.postJson("/admin/getNewRequest", json);
    }

    public interface OnUserApplyListListener {
        void onStart();

        void onSuccess(List<UserApplyInfo> data);

        void onFailure(int statusCode, String msg);
    }
}
