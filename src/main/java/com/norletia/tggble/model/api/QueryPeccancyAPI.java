/*
 * Looks up traffic violations for a vehicle and reports them through OnQueryListener.
 * queryPeccancy posts the car type, plate, engine and class numbers. The whole response is parsed
 * with Gson into a CarPeccancyBean, and its status code picks either onSuccess with the bean or
 * onFailure with the bean's message. Every failure, whether from the network or from parsing,
 * reaches the listener as a single message string, and the HTTP status code is dropped.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norletia.tggble.model.CarPeccancyBean;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.ServerKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆违章查询
 */

public class QueryPeccancyAPI extends BaseAPI {

    private OnQueryListener listener;

    public QueryPeccancyAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    /**
     * Optional; without it the request still runs and its results are dropped.
     */
    public void setListenr(OnQueryListener listener) {
        this.listener = listener;
    }

    /**
     * None of the arguments is checked; each is sent as given, and each call posts one request.
     */
    public void queryPeccancy(String carType,String plateNo,String engineNo,String classNo) {
        AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onFailure(String url, int statusCode, String statusMsg) {
                if (listener!=null){
                    // Only the text of the network failure is passed on, not its status code.
                    listener.onFailure(statusMsg);
                }
            }

            @Override
            public void onSuccess(String url, String response) {
                Log.e("TAG", ""+response);
                // An empty response, one Gson parses to null or one that is not JSON ends in the
                // parse-error failure below.
                if (!TextUtils.isEmpty(response)){
                    CarPeccancyBean carPeccancyBean = null;
                    try {
                        // Only JsonSyntaxException is caught, which leaves carPeccancyBean null
                        // and leads to the parse-error report.
                        carPeccancyBean = new Gson().fromJson(response, CarPeccancyBean.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (carPeccancyBean!=null){
                        if (carPeccancyBean.getStatusCode()==ServerKeys.STATUS_CODE_SUCCESS){
                            if (listener!=null){
                                listener.onSuccess(carPeccancyBean);
                            }
                        }else if (listener!=null){
                            // A parsed bean whose code is not the success code reports its own
                            // message as the failure text.
                            listener.onFailure(carPeccancyBean.getMsg());
                        }
                        // This return keeps a parsed bean from also falling through to the
                        // parse-error report below.
                        return;
                    }
                }
                if (listener!=null){
                    listener.onFailure("解析出错");
                }
            }
        });
        JSONObject parms = new JSONObject();
        try {
            parms.put("UserId", "");
            parms.put("Token", "");
            parms.put("CarType", carType);
            parms.put("PlateNo", plateNo);
            parms.put("EngineNo", engineNo);
            parms.put("ClassNo", classNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postJson("/api/queryViolation", parms);
    }

    public interface OnQueryListener {
        void onStart();

        void onFailure(String msg);

        void onSuccess(CarPeccancyBean bean);
    }
}
