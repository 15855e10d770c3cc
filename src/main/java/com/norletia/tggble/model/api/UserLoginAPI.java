/*
 * Runs a two-step login: first a post to the login endpoint, then, inside its success callback, a
 * UserDevicesPermAPI query for the new user. The listener sees onStart from the login request
 * only. After that it gets onFailure for an HTTP error or an undecodable reply, or onSuccess once
 * the permission query reports back either way. Success rests only on the reply holding a
 * decodable UserInfo key.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.db.UserInfoKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.utils.AsyncHttpUtils;
import com.norletia.tggble.utils.GsonUtils;
import com.norletia.tggble.utils.ServerKeys;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录: on success the user (with the typed password, for the offline checks) is stored as the latest login,
 * becomes the session user, and the user's device permissions are loaded before onSuccess.
 */
public class UserLoginAPI extends BaseAPI {

    /**
     * Optional; each callback is skipped while it is null.
     */
    private OnLoginListener listener;

    public UserLoginAPI(Activity context) {
        super(context);
    }

    public void setOnLoginListener(OnLoginListener listener) {
        this.listener = listener;
    }

    /**
     * @param account  手机号或邮箱
     * @param password 密码
     * @param clientId 个推ClientId
     */
    public void login(String account, final String password, String clientId) {
        AsyncHttpUtils httpUtils = new AsyncHttpUtils(context, new AsyncHttpUtils.OnHttpRequestListener() {
            @Override
            public void onStart(String url) {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onFailure(String url, int statusCode, String msg) {
                if (listener != null) {
                    listener.onFailure(statusCode, msg);
                }
            }

            @Override
            public void onSuccess(String url, String response) {
                // Stays null if the reply is not JSON, lacks a UserInfo key, or Gson yields
                // nothing; that case is reported as a failure with STATUS_CODE_FAILED.
                UserInfo info = null;
                try {
                    JSONObject json = new JSONObject(response);
                    info = GsonUtils.decodeJSON(json.getString("UserInfo"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (info == null) {
                    if (listener != null) {
                        listener.onFailure(ServerKeys.STATUS_CODE_FAILED, "解析出错");
                    }
                    return;
                }
                // None of these three come from the server, so they are set after decoding and
                // before saving, and the stored row carries them.
                info.setPwd(password);
                info.setLoginTime(System.currentTimeMillis());
                info.setLogout(false);
                // one row per uid: update the stored one, else insert and read it back for its id
                UserInfo stored = UserInfoKeeper.query(info.getUid());
                if (stored != null) {
                    // Copying the stored id makes update replace the existing row instead of
                    // adding a second one for the same uid.
                    info.setId(stored.getId());
                    UserInfoKeeper.update(info);
                } else {
                    UserInfoKeeper.insert(info);
                    // Read back so that info carries the id the store assigned; the session then
                    // holds this stored copy.
                    info = UserInfoKeeper.query(info.getUid());
                }
                // Set before the permission query starts, so the session user is in place before
                // any listener callback runs.
                SessionManager.getInstance().setUserInfo(info);
                loadUserDevices(info);
            }
        });

        JSONObject params = new JSONObject();
        try {
            params.put(account.contains("@") ? "Email" : "Phone", account);
            params.put("PassWord", password);
            params.put("PushToken", clientId);
            params.put("AppSource", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onStart fires inside this call, before the request leaves.
        httpUtils.postJson(ServerKeys.END_POST_URL_LOGIN, params);
    }

    /**
     * The login stands even when the device list can't be had; it is loaded again later.
     */
    private void loadUserDevices(final UserInfo info) {
        UserDevicesPermAPI api = new UserDevicesPermAPI(context, info);
        api.setOnUserDevicesPermListener(new UserDevicesPermAPI.OnUserDevicesPermListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onSuccess(info);
                }
            }

            @Override
            public void onSuccess(List<UserDeviceInfo> list) {
                // The session's device permissions are replaced before the caller hears of
                // success.
                SessionManager.getInstance().updateUserDevices(list);
                if (listener != null) {
                    listener.onSuccess(info);
                }
            }
        });
        api.queryAll();
    }

    /**
     * onSuccess gets the stored copy of the user, with its local id.
     */
    public interface OnLoginListener {
        void onStart();

        void onSuccess(UserInfo info);

        void onFailure(int code, String msg);
    }
}
