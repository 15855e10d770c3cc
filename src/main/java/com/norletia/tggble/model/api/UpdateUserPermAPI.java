/*
 * Posts one user-permission record to the admin endpoint and forwards start, failure and success
 * to an optional listener, which is looked up when each callback fires. update wraps the record
 * under the caller's UserId and Token. The response body is not read, so success carries no data.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserPermAPI extends BaseAPI {

	private OnUpdateUserPermissionListener listener;

	public UpdateUserPermAPI(Activity context, UserInfo userInfo) {
		super(context, userInfo);
	}

	public void setOnUpdateUserPermissionListener(OnUpdateUserPermissionListener listener) {
		this.listener = listener;
	}

	/**
	 * phone, mac, permission and both time strings are copied into the record unchanged. The
	 * record's UserId and Money are always sent as 0, so the caller's own id travels only at the
	 * top level.
	 */
	public void update(String phone, String mac, int permission, String startTime, String endTime) {
		AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
			@Override
			public void onStart(String url) {
				if (UpdateUserPermAPI.this.listener != null) {
					UpdateUserPermAPI.this.listener.onStart();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, String msg) {
				if (UpdateUserPermAPI.this.listener != null) {
					UpdateUserPermAPI.this.listener.onFailure(statusCode, msg);
				}
			}

			@Override
			public void onSuccess(String url, String msg) {
				if (UpdateUserPermAPI.this.listener != null) {
					UpdateUserPermAPI.this.listener.onSuccess();
				}
			}
		});

		JSONObject params = new JSONObject();
		try {
			params.put("UserId", userInfo.getUid());
			params.put("Token", userInfo.getToken());

			JSONObject list = new JSONObject();
			list.put("UserId", 0);
			list.put("Phone", phone);
			list.put("Mac", mac);
			list.put("Permission", permission);
			list.put("StartTime", startTime);
			list.put("EndTime", endTime);
			list.put("Money", 0);

			params.put("UserPermissionList", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpUtils.postJson("/admin/updateUserPermission", params);
	}

	public interface OnUpdateUserPermissionListener {
		void onStart();

		void onFailure(int code, String msg);

		void onSuccess();
	}
}
