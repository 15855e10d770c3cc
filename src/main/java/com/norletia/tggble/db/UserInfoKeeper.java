/*
 * Static FinalDb helpers for UserInfo rows: find the most recent login, look a user up by uid, and
 * insert or update a row, each building a FinalDb from the application context.
 */
package com.norletia.tggble.db;

import android.content.Context;
import android.util.Log;

import com.norletia.tggble.MyApplication;
import com.norletia.tggble.model.UserInfo;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class UserInfoKeeper {
	
	private static Context context = MyApplication.getAppContext();
	private static final String TAG = UserInfoKeeper.class.getSimpleName();
	
	/**
	 * 最近一次登录的用户信息
	 * 
	 * @return
	 */
	public static UserInfo lastest() {
		FinalDb db = FinalDb.create(context);
		// Newest login first.
		List<UserInfo> list = db.findAllByWhere(UserInfo.class, "", "loginTime DESC");
		Log.e(TAG, "User List: " + (list == null ? 0 : list.size()));
		if (list != null && !list.isEmpty()) {
			// Logs every stored user before returning the first, newest one.
			for (UserInfo user : list) {
				Log.e(TAG, "User: " + user.toString());
			}
			return list.get(0);
		}
		return null;
	}

	public static UserInfo query(int uid) {
		FinalDb db = FinalDb.create(context);
		// uid is an int, so the concatenation yields a plain numeric where clause such as uid=42,
		// and only the first match is returned.
		List<UserInfo> result = db.findAllByWhere(UserInfo.class, "uid=" + uid);
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}

	public static boolean insert(UserInfo u) {
		// Null input returns false without touching the database; otherwise true is returned after
		// save.
		if (u != null) {
			Log.e(TAG, "Insert new user: " + u.toString());
			FinalDb db = FinalDb.create(context);
			db.save(u);
			return true;
		}
		return false;
	}

	public static boolean update(UserInfo user) {
		if (user != null) {
			FinalDb db = FinalDb.create(context);
			db.update(user);
			return true;
		}
		return false;
	}
	
}
