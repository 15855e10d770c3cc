/*
 * Loads one user's detail record from the admin endpoint and reports it through
 * OnUserInfoListener. The no-arg info asks about the current user, while info(uid) lets the
 * caller, identified by its own id and token, ask about any uid. On success the response's
 * StatusCode is checked, and the "UserInfo" field is Gson-decoded only when that code equals the
 * success code.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户信息
 *
 */

public class GetUserInfoAPI extends BaseAPI {

    private OnUserInfoListener listener;

    public GetUserInfoAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void setOnUserInfoListener(OnUserInfoListener listener) {
        this.listener = listener;
    }

    public void info() {
        // Shortcut that asks about the current user by passing their own uid as the target.
        info(userInfo.getUid());
    }

    public void info(int uid) {
        AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onSuccess(String url, String response) {
                // This local shadows the userInfo field inside the callback; the request body
                // built below still reads the field.
                UserInfo userInfo = null;
                try {
                    JSONObject json = new JSONObject(response);
                    // A non-success StatusCode leaves userInfo null, so the listener gets
                    // onSuccess(null) rather than onFailure.
                    if (json.getInt("StatusCode") == ServerKeys.STATUS_CODE_SUCCESS) {
                        Type type = new TypeToken<UserInfo>() {
                        }.getType();
                        userInfo = GsonUtils.decodeJSON(json.getString("UserInfo"), type);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Because this runs in finally, any exception, such as a missing key or a body
                    // that is not JSON, still ends in onSuccess with null.
                    if (listener != null) {
                        listener.onSuccess(userInfo);
                    }
                }
            }

            @Override
            public void onFailure(String url, int statusCode, String statusMsg) {
                if (listener != null) {
                    listener.onFailure(statusCode, statusMsg);
                }
            }

            @Override
            public void onStart(String url) {
                if (listener != null) {
                    listener.onStart();
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("UserId", userInfo.getUid());
            parms.put("Token", userInfo.getToken());
            // The target uid goes in a nested object, e.g. info(7) sends {"UserId":<own
            // uid>,"Token":...,"UserList":{"UserId":7}}.
            JSONObject parms_user = new JSONObject();
            parms_user.put("UserId", uid);
            parms.put("UserList", parms_user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/admin/getUserDetailInfo", parms);
    }

    public interface OnUserInfoListener {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess(UserInfo userInfo);
    }
}
