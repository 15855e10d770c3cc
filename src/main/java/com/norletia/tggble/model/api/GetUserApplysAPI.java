/*
 * Fetches the logged-in user's list of applications from the server and hands it to a listener.
 * query builds an AsyncHttpUtils whose callback passes start and failure events straight through.
 * On success it reads the "Applyings" field out of the response and Gson-decodes it into a list of
 * UserApplyInfo. The request body carries the user's id, phone and token from the UserInfo held by
 * BaseAPI, so that object must be set before query runs.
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
 * 获取我的申请列表
 *
 */

public class GetUserApplysAPI extends BaseAPI {

    /**
     * Optional: each callback checks it for null, so with no listener set the request still runs
     * and its result is dropped.
     */
    private OnDevicePermissionListener listener;

    public GetUserApplysAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void setOnDevicePermissionListener(OnDevicePermissionListener listener) {
        this.listener = listener;
    }

    /**
     * Each call creates a fresh AsyncHttpUtils and posts one request; nothing is kept between
     * calls.
     */
    public void query() {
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
                    // A response with no "Applyings" or that fails to parse is reported as a parse
                    // failure.
                    List<UserApplyInfo> userApplys = new ArrayList<>();
                    try {
                        // The anonymous TypeToken subclass keeps the generic List<UserApplyInfo>
                        // type for Gson, which a plain List.class would lose.
                        Type type = new TypeToken<List<UserApplyInfo>>() {
                        }.getType();
                        JSONObject json = new JSONObject(response);
                        userApplys = GsonUtils.decodeJSON(json.getString("Applyings"), type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(ServerKeys.STATUS_CODE_FAILED, "解析出错");
                        return;
                    }
                    // The list starts as an empty ArrayList and is replaced by whatever decodeJSON
                    // returns; it is reached only when no JSONException was thrown.
                    listener.onSuccess(userApplys);
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("UserId", userInfo.getUid());
            parms.put("Phone", userInfo.getPhone());
            parms.put("Token", userInfo.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/user/queryApplyings", parms);
    }

    public interface OnDevicePermissionListener {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess(List<UserApplyInfo> userApplyInfos);
    }
}
