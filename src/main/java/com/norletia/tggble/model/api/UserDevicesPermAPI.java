/*
 * Fetches permission details for every machine and turns them into a list of UserDeviceInfo for a
 * listener. queryAll posts the caller's UserId and Token with a one-entry MacList. The success
 * callback decodes the response's PermissionDetail field with GsonUtils before handing the list
 * on. Start and failure are forwarded unchanged, and the listener is read when each callback
 * fires.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDevicesPermAPI extends BaseAPI {

	private OnUserDevicesPermListener listener;

	public UserDevicesPermAPI(Activity context, UserInfo userInfo) {
		super(context, userInfo);
	}

	public void setOnUserDevicesPermListener(OnUserDevicesPermListener listener) {
		this.listener = listener;
	}

	public void queryAll() {
		AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
			@Override
			public void onStart(String url) {
				if (UserDevicesPermAPI.this.listener != null) {
					UserDevicesPermAPI.this.listener.onStart();
				}
			}

			@Override
			public void onFailure(String url, int statusCode, String msg) {
				if (UserDevicesPermAPI.this.listener != null) {
					UserDevicesPermAPI.this.listener.onFailure(statusCode, msg);
				}
			}

			@Override
			public void onSuccess(String url, String msg) {
				// Without a listener the response is not parsed at all.
				if (listener != null) {
					List<UserDeviceInfo> list = new ArrayList<>();

					// If the response is not JSON or lacks "PermissionDetail", onFailure reports a
					// parse failure.
					try {
						Type mType = new TypeToken<List<UserDeviceInfo>>() {
						}.getType();
						JSONObject object = new JSONObject(msg);
						// getString coerces a nested array value to its JSON text, so GsonUtils
						// receives the array as a string.
						list = GsonUtils.decodeJSON(object.getString("PermissionDetail"), mType);
					} catch (JSONException e) {
						e.printStackTrace();
						// The server status is replaced by STATUS_CODE_FAILED here, and the return
						// keeps onSuccess from also firing after a failure.
						listener.onFailure(ServerKeys.STATUS_CODE_FAILED, "解析出错");
						return;
					}

					listener.onSuccess(list);
				}
			}
		});

		JSONObject params = new JSONObject();
		try {
			params.put("UserId", userInfo.getUid());
			params.put("Token", userInfo.getToken());

			JSONArray array = new JSONArray();
			JSONObject subJson = new JSONObject();
			// The literal "All" takes the place of a real address in the only MacList entry.
			subJson.put("Mac", "All");
			array.put(subJson);

			params.put("MacList", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpUtils.postJson("/admin/getMachinePermissionDetail", params);
	}

	public interface OnUserDevicesPermListener {
		void onStart();

		void onFailure(int code, String msg);

		void onSuccess(List<UserDeviceInfo> list);
	}
}
