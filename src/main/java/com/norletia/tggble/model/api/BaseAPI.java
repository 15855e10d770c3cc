/*
 * Holds the activity and the signed-in user that each request class here reads its id and token
 * from.
 */
package com.norletia.tggble.model.api;

import android.app.Activity;

import com.norletia.tggble.model.UserInfo;

public class BaseAPI {
    public Activity context;
    public UserInfo userInfo;

    /**
     * userInfo stays null here.
     */
    public BaseAPI(Activity context) {
        this.context = context;
    }

    public BaseAPI(Activity context, UserInfo info) {
        this.context = context;
        this.userInfo = info;
    }

}
