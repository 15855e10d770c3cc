/*
 * Asks the server to send an SMS code to a phone and reports the server's "Msg" text back. The
 * object is built with only an activity, so no user id or token is needed. send posts the SMS
 * type, a fixed AppSource value and the phone.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送短信
 * 接口：/api/smsCode
 * 请求方式：POST
 * 请求参数（POST）：Phone 手机号 Type 短信类型
 * 返回数据：Msg
 */

public class SendCodeAPI extends BaseAPI {
    private SendCodeCallBack httpCallBack;

    public SendCodeAPI(Activity activity) {
        super(activity);
    }

    public void setHttpCallBack(SendCodeCallBack httpCallBack) {
        this.httpCallBack = httpCallBack;
    }
    /**
     * Each call posts one request; phone and type are sent as given.
     */
    public void send(String phone, int type) {
        AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {
                if (httpCallBack != null) {
                    httpCallBack.onStart();
                }
            }

            @Override
            public void onFailure(String url, int statusCode, String statusMsg) {
                if (httpCallBack != null) {
                    httpCallBack.onFailure(statusCode, statusMsg);
                }
            }

            @Override
            public void onSuccess(String url, String response) {
                if (httpCallBack != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // optString returns "" when Msg is absent, so callers get an empty string
                        // rather than null.
                        httpCallBack.onSuccess(json.optString("Msg"));
                    } catch (JSONException e) {
                        // A body that is not JSON is only logged here: the callback has already
                        // seen onStart but then gets neither onSuccess nor onFailure.
                        e.printStackTrace();
                    }
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("Type", type);
            // This value is the same on every call and does not depend on any argument.
            parms.put("AppSource", 2);
            parms.put("Phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/api/smsCode", parms);
    }

    public interface SendCodeCallBack {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess(String msg);
    }
}
