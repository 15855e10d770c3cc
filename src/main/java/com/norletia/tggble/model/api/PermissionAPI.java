/*
 * Permission-check API object whose constructor hands the activity and user info to BaseAPI; query
 * takes a package name.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;

/**
 * 检查权限
 *
 */

public class PermissionAPI extends BaseAPI {

    public PermissionAPI(Activity activity, UserInfo userInfo) {
        super(activity, userInfo);
    }

    public void query(String packageName) {

    }
}
