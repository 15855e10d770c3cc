/*
 * Asks the server to end the current session by posting the caller's UserId and Token to the
 * logout endpoint. logout creates a new AsyncHttpUtils on each call. Its callbacks forward start,
 * failure code and message, and success to the listener, if one is set when each callback fires.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogoutAPI extends BaseAPI {

	private OnLogoutListener listener;

	public UserLogoutAPI(Activity context, UserInfo userInfo) {
		super(context, userInfo);
	}

	public void setOnLogoutListener(OnLogoutListener listener) {
		this.listener = listener;
	}

	public void logout() {
		AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
			@Override
			public void onStart(String url) {
				if (UserLogoutAPI.this.listener != null) {
					UserLogoutAPI.this.listener.onStart();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, String msg) {
				if (UserLogoutAPI.this.listener != null) {
					UserLogoutAPI.this.listener.onFailure(statusCode,msg);
				}
			}

			@Override
			public void onSuccess(String url, String msg) {
				// The response body is not inspected; any response that AsyncHttpUtils reports as
				// success reaches onSuccess with no data.
				if (UserLogoutAPI.this.listener != null) {
					UserLogoutAPI.this.listener.onSuccess();
				}
			}
		});

		JSONObject params = new JSONObject();
		try {
			params.put("UserId", userInfo.getUid());
			params.put("Token", userInfo.getToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpUtils.postJson("/api/logout", params);
	}

	public interface OnLogoutListener {
		void onStart();

		void onFailure(int code, String msg);

		void onSuccess();
	}
}
