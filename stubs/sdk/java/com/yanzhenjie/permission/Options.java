// Stand-in for AndPermission's Options (com.yanzhenjie.permission): starts a request for the given permissions.
package com.yanzhenjie.permission;

import android.content.Context;

public class Options {
	private final Context context;

	Options(Context context) {
		this.context = context;
	}

	public PermissionRequest permission(String... permissions) {
		return new PermissionRequest(context, permissions);
	}
}
