/*
 * Holds process-wide state for the app: the application context, its own instance, and the
 * BLEService it gets by binding at startup. onCreate binds the service, then sets up crash
 * reporting, push, file logging and analytics. Screens register themselves with pushActivity so
 * that exit() can stop auto reconnect, unbind, finish each tracked screen and end the process.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.utils.GeTuiUtils;
import com.norletia.tggble.utils.LogToFile;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;

public class MyApplication extends MultiDexApplication {
	private final static String TAG = MyApplication.class.getSimpleName();
	private static Context context = null;

	/**
	 * onCreate replaces this with the instance the system created, so getInstance is meant to be
	 * used after startup.
	 */
	private static MyApplication instance = new MyApplication();
	private static BLEService mBLEService;
	
	private ArrayList<Activity> activities = new ArrayList<Activity>();
	/**
	 * Set true only when a BLEServiceBinder connects, and cleared on disconnect or unbind; it
	 * decides whether unbindService is called.
	 */
	private boolean isServiceBound = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		instance = this;
		
		// Binding is asynchronous, so getBLEService returns null until onServiceConnected has run.
		bindBLEService();
				
		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true);
		
		GeTuiUtils.initGeTui(getAppContext());
		
		LogToFile.init(context);
		
		UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "SU_QIAN", UMConfigure.DEVICE_TYPE_PHONE, null);
		MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.openActivityDurationTrack(false);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public static MyApplication getInstance() {
	    return instance;
	}

	public static Context getAppContext() {
		return context;
	}
	
	public static BLEService getBLEService() {
		return mBLEService;
	}
	
	public void bindBLEService() {
		Intent intent = new Intent(MyApplication.this, BLEService.class);
		Log.d(TAG, "Bind BLEService");	
		
		// A true result only means the bind request was accepted; mBLEService is set later in the
		// connection callback.
		if (bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			Log.d(TAG, ">>> Bind BLEService success");
		} else {
			Log.e(TAG, ">>> Bind BLEService fialed");
		}
	}
	
	/**
	 * Stops auto reconnect while the service reference is still held, then unbinds only if bound.
	 * A second call therefore skips unbindService and just logs.
	 */
	private void unbindBLEService() {
		if (mBLEService != null) {
			mBLEService.stopAutoReconnect();
		}
		if (isServiceBound && mConnection != null) {
			unbindService(mConnection);
			isServiceBound = false;
			Log.d(TAG, "Unbind BLEService");
		} else {
			Log.e(TAG, "mConnection is NULL ");
		}
	}
	
	public void pushActivity(Activity activity) {
		// The contains check keeps each activity in the list once, even if it registers twice.
		if(!activities.contains(activity)) {
			activities.add(activity);
		}
	}
	
	public void popActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Order matters here: unbind first, then finish each tracked activity, with MainActivity also
	 * getting onDestroy called directly. The list is then cleared, and System.exit(0) ends the
	 * process.
	 */
	public void exit() {
		unbindBLEService();
		
		for(Activity activity : activities) {
			if (activity instanceof MainActivity) {
				((MainActivity)activity).onDestroy();
			}
			activity.finish();
		}
		activities.clear();
		System.exit(0);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "BLEService Disconnected");
			isServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder type is ignored, so the service stays null and isServiceBound stays
			// false.
			if (binder instanceof BLEService.BLEServiceBinder) {
				mBLEService = ((BLEService.BLEServiceBinder)binder).getService();
				if (mBLEService == null) {
					Log.e(TAG, "BLEService is null");					
				}
				else {
					Log.e(TAG, "BLEService is not null: " + mBLEService);
				}
				
				isServiceBound = true;
			}
		}
	};
}
