/*
 * Shows the app's version name from the package manager and the device version stored in
 * UsageInfoKeeper. It rereads the stored device version on every ACTION_DATA_AVAILABLE broadcast
 * while the activity is alive. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.utils.Utils;

/**
 * Shows the app version and the last known box version. The menu sends "getversion" before
 * opening this screen, so the version is shown again when a reply arrives.
 */
public class AboutActivity extends Activity {
	/**
	 * Assigned before the receiver is registered, so onReceive never finds it null.
	 */
	private TextView mBLEVersionTxt;

	/**
	 * Any broadcast with this action triggers a reread, not only version replies. The reread is
	 * cheap and only changes the text when a value is stored.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// BLEService stores a "v..." reply before it broadcasts it.
			showBLEVersion();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView versionTxt = (TextView) findViewById(R.id.txt_version);
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionTxt.setText(getResources().getString(R.string.app_version) + ":" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mBLEVersionTxt = (TextView) findViewById(R.id.ble_version);
		showBLEVersion();
		IntentFilter filter = new IntentFilter("ACTION_DATA_AVAILABLE");
		// From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out of this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mGattUpdateReceiver);
	}

	private void showBLEVersion() {
		String version = UsageInfoKeeper.readUsageInfo(this, UsageInfoKeeper.KEY_USAGE_LAST_DEVICE_VERSION);
		// A null or empty stored value leaves the previous text in place.
		if (!Utils.isEmpty(version)) {
			mBLEVersionTxt.setText(getResources().getString(R.string.device_version) + version);
		}
	}
}
