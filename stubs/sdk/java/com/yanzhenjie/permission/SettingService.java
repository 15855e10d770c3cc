// Stand-in for AndPermission's SettingService (com.yanzhenjie.permission): opens, or declines to open, the app's settings screen.
package com.yanzhenjie.permission;

public interface SettingService {
	void execute();

	void cancel();
}
