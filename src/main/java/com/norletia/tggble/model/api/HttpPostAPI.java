/*
 * Posts a caller-built JSON body to a caller-given path and sends the outcome to static handlers
 * in PhoneMacUtil instead of to a listener. The callback compares the url it receives against
 * three paths, each with its own success and failure handler; any other path is only logged.
 * Nothing is returned to the caller, so results reach the app only through PhoneMacUtil.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;
import android.util.Log;

import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.PhoneMacUtil;

import org.json.JSONObject;

public class HttpPostAPI {
    private static final String TAG = HttpPostAPI.class.getSimpleName();
    Activity activity;
    JSONObject postJson;
    String strUrl;


    public HttpPostAPI(Activity activity, String structUrl, JSONObject js) {
        this.activity = activity;
        this.postJson = js;
        strUrl = structUrl;
    }

    /**
     * Uses the path and body stored by the constructor; each call sends one request.
     */
    public void Post() {

        AsyncHttpUtils httpUtils = new AsyncHttpUtils(activity, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {
                Log.d(TAG, "****** qmachttp post onstart *******");
            }

            @Override
            public void onFailure(String url, int statusCode, String statusMsg) {
                Log.d(TAG, "****** qmachttp post server fail *******");
                // These are separate ifs rather than else-ifs, but at most one can match because
                // the three paths differ.
                if (url.equals("/user/querymac"))
                    PhoneMacUtil.ServerFailHandle();
                if (url.equals("/user/IsEntity"))
                    PhoneMacUtil.ServerFailHandleIsEntity();
                if (url.equals("/user/GetChineseDot"))
                    PhoneMacUtil.SvrFailHint();
            }

            @Override
            public void onSuccess(String url, String response) {
                Log.d(TAG, "****** qmachttp post success *******");
                if (url.equals("/user/querymac"))
                    PhoneMacUtil.ResultHandle(response);
                if (url.equals("/user/IsEntity"))
                    PhoneMacUtil.ResultHandleIsEntity(response);
                if (url.equals("/user/GetChineseDot"))
                    PhoneMacUtil.ResultHandleGetChinese(response);
            }


        });

        httpUtils.postJson(strUrl, postJson);
    }

    public interface OnDevicePermissionListener {
        void onStart();

        void onFailure();

        void onSuccess();
    }
}
