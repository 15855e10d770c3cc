// Stand-in for AndPermission (com.yanzhenjie.permission): runtime permission requests and the app's settings screen.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AndPermission {
	public static Options with(Context context) {
		return new Options(context);
	}

	public static SettingService permissionSetting(final Context context) {
		return new SettingService() {
			@Override
			public void execute() {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", context.getPackageName(), null));
				if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public void cancel() {
			}
		};
	}
}
