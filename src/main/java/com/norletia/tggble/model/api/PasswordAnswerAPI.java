/*
 * Saves the logged-in user's security question and answer on the server. update posts the user's
 * id and token together with fields taken from the given QuestionInfo. After an HTTP success, the
 * StatusCode in the body decides whether the listener gets onFailure, with the server's code and
 * message, or onSuccess. The UserInfo from BaseAPI must be set before update is called.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.QuestionInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.ServerKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>设置密保</h1>
 * <h1>接口：/user/setPassWordAnswer</h1>
 * <h2>请求方式：POST</h2>
 * <h3>请求参数：</h3>
 * <p>UserId 蓝牙设备服务器返回的用户ID唯一标识</p>
 * <p>Token  蓝牙设备服务器返回的Token</p>
 * <p>QuestionId 问题NO</p>
 * <p>QuestionAnswer 问题结果</p>
 *
 */

public class PasswordAnswerAPI extends BaseAPI {

    /**
     * Optional; without it the request still runs and its outcome is dropped.
     */
    private OnPasswordAnswerListener listener;

    public PasswordAnswerAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void setOnPasswordAnswerListener(OnPasswordAnswerListener listener) {
        this.listener = listener;
    }

    /**
     * questionInfo must be non-null, because its getters are called while the body is built.
     */
    public void update(QuestionInfo questionInfo) {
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
                // A StatusCode other than 0 in the body is the server's refusal.
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // E.g. a body {"StatusCode":5,"Msg":"x"}, if 5 is not the success code,
                        // gives onFailure(5, "x"); optString yields "" when Msg is absent.
                        if (json.getInt("StatusCode") != ServerKeys.STATUS_CODE_SUCCESS) {
                            listener.onFailure(json.getInt("StatusCode"), json.optString("Msg"));
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onSuccess();
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("UserId", userInfo.getUid());
            parms.put("Token", userInfo.getToken());
            parms.put("QuestionId", questionInfo.getId());
            parms.put("QuestionAnswer", questionInfo.getQuestion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/user/setPassWordAnswer", parms);
    }

    public interface OnPasswordAnswerListener {
        void onStart();

        void onFailure(int statusCode, String statusMsg);

        void onSuccess();
    }
}
