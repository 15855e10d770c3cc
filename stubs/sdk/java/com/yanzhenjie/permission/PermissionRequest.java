// Stand-in for AndPermission's PermissionRequest (com.yanzhenjie.permission): checks permissions through the platform.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionRequest {
	private static final int REQUEST_CODE = 0x4150;

	private final Context context;
	private final String[] permissions;
	private Action<List<String>> granted;
	private Action<List<String>> denied;

	PermissionRequest(Context context, String[] permissions) {
		this.context = context;
		this.permissions = permissions;
	}

	public PermissionRequest onGranted(Action<List<String>> granted) {
		this.granted = granted;
		return this;
	}

	public PermissionRequest onDenied(Action<List<String>> denied) {
		this.denied = denied;
		return this;
	}

	/** All granted: onGranted. Otherwise an Activity asks the user for the missing ones, and onDenied gets them. */
	public void start() {
		List<String> missing = new ArrayList<>();
		for (String p : permissions) {
			if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
		}
		if (missing.isEmpty()) {
			if (granted != null) granted.onAction(Arrays.asList(permissions));
			return;
		}
		if (context instanceof Activity) {
			((Activity) context).requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
		}
		if (denied != null) denied.onAction(missing);
	}
}
