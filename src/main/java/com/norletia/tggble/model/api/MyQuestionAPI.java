/*
 * Fetches a user's security question by phone number and hands it to OnMyQuestionListener. update
 * posts only the phone, so it needs no logged-in UserInfo. On success the "MyQuestion" field is
 * Gson-decoded into a QuestionInfo, and the listener is told the result even when that step fails.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.QuestionInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>获取密保问题</h1>
 * <h1>接口：/user/getMyQuestion</h1>
 * <h2>请求方式：POST</h2>
 * <h3>请求参数：Phone</h3>
 * <p>Phone 用户手机号</p>
 * <p>返回数据：MyQuestion 密保问题</p>
 *
 */

public class MyQuestionAPI extends BaseAPI {

    private OnMyQuestionListener listener;

    public MyQuestionAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void setOnMyQuestionListener(OnMyQuestionListener listener) {
        this.listener = listener;
    }

    /**
     * The phone string is sent as given, with no check for null or empty; each call posts one
     * request.
     */
    public void update(String phone) {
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
                    // It starts as null so that a failed parse still reaches the listener below.
                    QuestionInfo questionInfo = null;
                    try {
                        Type type = new TypeToken<QuestionInfo>() {
                        }.getType();
                        JSONObject json = new JSONObject(response);
                        questionInfo = GsonUtils.decodeJSON(json.getString("MyQuestion"), type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onSuccess(questionInfo);
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("Phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/user/getMyQuestion", parms);
    }

    public interface OnMyQuestionListener {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess(QuestionInfo questionInfo);
    }
}
