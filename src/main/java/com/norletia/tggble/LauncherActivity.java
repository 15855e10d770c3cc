/*
 * Acts as the launch screen. It shows the app version and the last known device version, checks
 * Bluetooth LE support and asks to turn Bluetooth on, then decides where the user goes. autoLogin
 * runs once per instance. On a worker thread it waits for a push client id, then either opens the
 * main screen directly or performs a silent login on the UI thread for a stored user who has not
 * logged out. A silent login that fails marks that user logged out and opens the login screen.
 * Each exit finishes this activity and flags session init as complete.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.norletia.tggble.ble.BLEPermission;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.db.UserInfoKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.model.api.UserDevicesPermAPI;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.GeTuiUtils;
import com.norletia.tggble.utils.Utils;

import java.util.List;

public class LauncherActivity extends Activity {
	private static final String TAG = LauncherActivity.class.getSimpleName();
	private TextView mVersionTxt;
	private TextView mBLEVersionTxt;
	private BluetoothAdapter mBLEAdapter;
	private boolean isLoginStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
		}

		MyApplication.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launcher);
		initView();

		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			mVersionTxt.setText(getResources().getString(R.string.app_version) + ":" + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The device version label is filled only when a version was stored earlier, otherwise the
		// layout's own text stays.
		String version = UsageInfoKeeper.readUsageInfo(this, UsageInfoKeeper.KEY_USAGE_LAST_DEVICE_VERSION);
		if (!Utils.isEmpty(version)) {
			mBLEVersionTxt = (TextView) findViewById(R.id.ble_version);
			mBLEVersionTxt.setText(getResources().getString(R.string.device_version) + version);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A null adapter means no Bluetooth LE support. Pressing OK in the dialog finishes the
		// activity without logging in.
		mBLEAdapter = Utils.checkDeviceBLESupported(this);
		if (mBLEAdapter == null) {
			DialogUtils.showDialog(LauncherActivity.this, 
					R.string.tips, 
					R.string.tips_device_not_support_ble, 
					R.string.ok, -1, new DialogUtils.OnDialogClickListener() {
						@Override
						public void onClick(boolean btnLeft) {
							LauncherActivity.this.finish();			
						}
					});
		} else {
			// When this returns false, login starts right away. Otherwise login waits until
			// onActivityResult reports the outcome of the Bluetooth request.
			if (!requestOpenBLEIfClosed()) {
				autoLogin();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().popActivity(this);
		Log.d(TAG, "LauncherActivity onDestroy");
	}

	private void initView() {
		mVersionTxt = (TextView) findViewById(R.id.txt_version);
	}

	private void autoLogin() {
		// onActivityResult and the onResume after it both come here once Bluetooth is on: one login.
		if (isLoginStarted) {
			return;
		}
		isLoginStarted = true;
		// The first read is followed by a recheck every 200 ms until an id appears or 5000 ms
		// pass, about 25 more tries. An interrupt is only logged and polling continues.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// wait up to 5 seconds for the push client id
				String pushToken = GeTuiUtils.getInstance().getClientId(LauncherActivity.this);
				long curTime = System.currentTimeMillis();
				while (Utils.isEmpty(pushToken) && (System.currentTimeMillis() - curTime < 5000)) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pushToken = GeTuiUtils.getInstance().getClientId(LauncherActivity.this);
				}

				// No push id after the wait means going to the main screen without a silent login.
				if (Utils.isEmpty(pushToken)) {
					Log.e(TAG, ">>>> Push Token is Null");
					gotoMainActivity();
				} else {
					// The stored user picks the route. With no user, or a user marked logged out,
					// the app goes straight to the main screen. A user still logged in gets a
					// silent login, started on the UI thread.
					final UserInfo userInfo = UserInfoKeeper.lastest();
					if (userInfo == null) {
						Log.e(TAG, ">>>> Do not login");
						gotoMainActivity();
					} else if (userInfo.isLogout() == false) {
						Log.e(TAG, ">>>> Do not logout");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loginSilently(userInfo);
							}
						});
					} else {
						Log.e(TAG, ">>>> Is logout");
						gotoMainActivity();
					}
				}
			}
		}).start();
	}

	/**
	 * Finishes the launcher and marks session init complete. gotoMainActivity does the same, so
	 * every exit path sets the flag.
	 */
	private void gotoLoginActivity() {
		startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
		finish();
		SessionManager.getInstance().setInitComplete(true);
	}

	private void gotoMainActivity() {
		startActivity(new Intent(LauncherActivity.this, MainActivity.class));
		finish();
		SessionManager.getInstance().setInitComplete(true);
	}

	private boolean requestOpenBLEIfClosed() {
		return BLEPermission.requestOpenBLEIfDisabled(this, mBLEAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the enable-Bluetooth request shows the no-permission tips instead of logging
		// in.
		if (requestCode == BLEPermission.REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			BLEPermission.noBLEPermissionTips(this, mBLEAdapter);
		} else {
			// Any other request code or result also reaches autoLogin, and isLoginStarted stops
			// the onResume that follows from starting a second login.
			autoLogin();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Success stores the user and their device permission list in SessionManager before the main
	 * screen opens. Failure saves the user as logged out, so the next launch takes the logged-out
	 * branch in autoLogin and goes straight to the main screen.
	 */
	private void loginSilently(final UserInfo userInfo) {
		UserDevicesPermAPI api = new UserDevicesPermAPI(this, userInfo);
		api.setOnUserDevicesPermListener(new UserDevicesPermAPI.OnUserDevicesPermListener() {
			@Override
			public void onStart() {}
			
			@Override
			public void onSuccess(List<UserDeviceInfo> userDevicePermList) {
				SessionManager.getInstance().setUserInfo(userInfo);
				SessionManager.getInstance().updateUserDevices(userDevicePermList);
				gotoMainActivity();
			}
			
			@Override
			public void onFailure(int code, String errorMsg) {
				userInfo.setLogout(true);
				UserInfoKeeper.update(userInfo);
				gotoLoginActivity();
			}
		});
		api.queryAll();
	}
}
