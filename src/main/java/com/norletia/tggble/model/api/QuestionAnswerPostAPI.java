/*
 * Resets a password by proving the security answer. update posts the phone, question id, answer
 * and new password without any logged-in id or token. The listener gets onStart, then either
 * onFailure with the transport's code and message or onSuccess.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>验证密保答案</h1>
 * <h1>接口：/user/updatePassword</h1>
 * <h2>请求方式：POST</h2>
 * <h3>请求参数：</h3>
 * <p>Phone 用户手机号</p>
 * <p>QuestionId 问题NO</p>
 * <p>QuestionAnswer 问题结果</p>
 * <p>NewPassWord  密码新密码</p>
 *
 */

public class QuestionAnswerPostAPI extends BaseAPI {

    private OnQuestionAnswerPostListener listener;

    public QuestionAnswerPostAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void setOnQuestionAnswerPostListener(OnQuestionAnswerPostListener listener) {
        this.listener = listener;
    }

    /**
     * The parameter order is phone, answer, newPwd, questionId, which differs from the order the
     * fields are written into the body, so callers passing positional strings must follow it.
     */
    public void update(String phone, String answer, String newPwd, String questionId) {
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
                    // The body is not read, so any response that AsyncHttpUtils counts as a
                    // success reports onSuccess, whatever it contains.
                    listener.onSuccess();
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("Phone", phone);
            // QuestionId goes out as a JSON string here, because the parameter is a String.
            parms.put("QuestionId", questionId);
            parms.put("QuestionAnswer", answer);
            parms.put("NewPassWord", newPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/user/updatePassword", parms);
    }

    public interface OnQuestionAnswerPostListener {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess();
    }
}
