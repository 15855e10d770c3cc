/*
 * Shows the log entries of one device, identified by its MAC, in a pull-to-refresh list. The MAC
 * is fixed once in onCreate, either from a DeviceInfo passed in the intent or from the session's
 * most recent device. onResume calls onManualRefresh, which sets the widget refreshing after 200
 * ms, and the pull-down callback loads the logs with DeviceLogAPI. logList is refilled in place
 * and handed to the adapter.
 */
package com.norletia.tggble;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.norletia.tggble.adapter.DeviceLogAdapter;
import com.norletia.tggble.model.DeviceInfo;
import com.norletia.tggble.model.DeviceLogInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.DeviceLogAPI;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceLogActivity extends BaseActivity {
	private static final String TAG = DeviceLogActivity.class.getSimpleName();
	/**
	 * Key under which callers put a Serializable DeviceInfo into the intent extras.
	 */
	public static final String EXTRA_DEVICE_INFO = "device_info";
	private PullToRefreshListView mPullView;
	private ListView mListView;
	private List<DeviceLogInfo> logList = new ArrayList<DeviceLogInfo>();
	private DeviceLogAdapter mAdapter;
	private String deviceMac;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_log);
		
		// When the intent carries any extras they are read as holding a DeviceInfo under
		// EXTRA_DEVICE_INFO. Without extras the session's latest device MAC is used instead.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			DeviceInfo deviceInfo = (DeviceInfo) bundle.getSerializable(EXTRA_DEVICE_INFO);
			deviceMac = deviceInfo.getMac();
		} else {
			deviceMac = SessionManager.getInstance().getLatestDeviceMac();
		}
		
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		onManualRefresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mPullView = (PullToRefreshListView) findViewById(R.id.listview);
		// Only pull-down refresh is used, so the pull-up callback is empty.
		mPullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getDeviceLogs();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		mListView = mPullView.getRefreshableView();
		registerForContextMenu(mListView);
		mAdapter = new DeviceLogAdapter(this, logList);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}	
	
	/**
	 * Runs 200 ms later on the looper of the calling thread, the main thread when called from
	 * onResume.
	 */
	private void onManualRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullView.setRefreshing();
			}
		}, 200);
	}
	
	/**
	 * The query is scoped by deviceMac as chosen in onCreate. Success replaces all rows and treats
	 * a null list as empty. Failure keeps the old rows and shows a toast, and both paths call
	 * onRefreshComplete to stop the header.
	 */
	private void getDeviceLogs() {
		DeviceLogAPI logsAPI = new DeviceLogAPI(this, SessionManager.getInstance().getUserInfo());
		logsAPI.setOnDeviceLogListener(new DeviceLogAPI.OnDeviceLogListener() {
			@Override
			public void onStart() { }
			@Override
			public void onSuccess(List<DeviceLogInfo> appLogs) { 
				logList.clear();
				if (appLogs != null) {
					logList.addAll(appLogs);
				}
				mAdapter.notifyDataSetChanged();
				mPullView.onRefreshComplete();
			}
			@Override
			public void onFailure(int code, String errorMsg) { 
				ToastHelper.showToast(errorMsg);
				mPullView.onRefreshComplete();
			}
		});
		// The request always uses the MAC fixed in onCreate, so refreshes never switch devices.
		logsAPI.logs(deviceMac);
	}
}
