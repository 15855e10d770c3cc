/*
 * Requests weather for a city name and turns the reply into a WeatherBean. Unlike the other
 * requests it carries no user id or token, only a City field. A reply reaches onSuccess only if it
 * parses and its status code equals STATUS_CODE_SUCCESS; otherwise the listener gets a message.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norletia.tggble.model.WeatherBean;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.ServerKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAPI extends BaseAPI {

	private OnWeatherListener listener;

	/**
	 * Built without user info, since the request sends no credentials.
	 */
	public WeatherAPI(Activity context) {
		super(context);
	}

	/**
	 * 设置天气监听
	 * @param listener 监听
	 */
	public void setListener(OnWeatherListener listener){
		this.listener = listener;
	}

	/**
	 * 获取天气
	 * @param city 城市名
	 */
	public void getWeather(String city) {
		AsyncHttpUtils utils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
			@Override
			public void onStart(String url) {
				if(listener != null){
					listener.onStart();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, String msg) {
				if(listener != null){
					// Only the message is passed on, and the HTTP status code is dropped because
					// the listener's onFailure takes a string alone.
					listener.onFailure(msg);
				}
			}

			@Override
			public void onSuccess(String url, String msg) {
				Log.e("TAG",""+msg);
				Gson gson = new Gson();
				// Gson returns null for an empty body, and a body that is not JSON is caught; both
				// lead to the parse-error branch below.
				WeatherBean bean = null;
				try {
					bean = gson.fromJson(msg, WeatherBean.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				if(bean != null){
					if(bean.getStatusCode() == ServerKeys.STATUS_CODE_SUCCESS){
						if(listener != null){
							listener.onSuccess(bean);
						}
					}else{
						if(listener != null){
							// A parsed reply with any other status code forwards the server's own
							// message from the bean.
							listener.onFailure(bean.getMsg());
						}
					}
				}else{
					if(listener != null){
						listener.onFailure("解析出错");
					}
				}

			}
		});

		JSONObject json = new JSONObject();
		try {
			json.put("City",city);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		utils.postJson("/api/getWeather",json);
	}

	public interface OnWeatherListener{
		void onStart();

		void onFailure(String msg);

		void onSuccess(WeatherBean bean);
	}
}
