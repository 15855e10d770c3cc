/*
 * Lists the users holding permissions on one device and opens the permission editor for that
 * device. The device MAC is fixed in onCreate, from the intent extras or else the session's latest
 * device. It is then used both for the query run on pull-down and as the extra passed to
 * UpdateUserPermActivity. Each resume requests a refresh after 200 ms, and results replace the
 * shared list in place.
 */
package com.norletia.tggble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;

import com.norletia.tggble.adapter.DeviceUserAdapter;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.model.api.DeviceUsersPermAPI;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase.Mode;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase.OnRefreshListener2;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UserManageActivity extends BaseActivity {
	private final static String TAG = UserManageActivity.class.getSimpleName();
	/**
	 * Same key UpdateUserPermActivity reads, so the MAC travels under one name in both directions.
	 */
	public final static String EXTRA_DEVICE_MAC = "DeviceMac";
	
	private ListView mListView;
	private DeviceUserAdapter mAdapter;
	private List<UserDeviceInfo> userList = new ArrayList<UserDeviceInfo>();
	private PullToRefreshListView mPullView;
	
    private String mac = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_manage);
		Bundle bundle = getIntent().getExtras();
		// With extras present, getString falls back to the session's latest MAC when the key is
		// absent or null; with no extras the same fallback is used directly.
		if(bundle != null)
		{
		    mac = bundle.getString(EXTRA_DEVICE_MAC, SessionManager.getInstance().getLatestDeviceMac());
		}else
		{
		    mac = SessionManager.getInstance().getLatestDeviceMac();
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
		findViewById(R.id.btn_title_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Opens the editor for the current MAC; when it finishes and this screen resumes, onResume
		// reloads the list.
		findViewById(R.id.btn_title_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(UserManageActivity.this, UpdateUserPermActivity.class);
                intent.putExtra(EXTRA_DEVICE_MAC, mac);    
		        startActivity(intent);
			}
		});
		
		mPullView = (PullToRefreshListView) findViewById(R.id.listview);
		mPullView.setMode(Mode.PULL_FROM_START);
		mPullView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Uses the field set in onCreate, so every pull queries the same device.
				getDevicePermission(mac);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
		
		mListView = mPullView.getRefreshableView();
		registerForContextMenu(mListView);
		// Adapter and activity share userList; only its contents change afterwards.
		mAdapter = new DeviceUserAdapter(this, userList);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	private void onManualRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullView.setRefreshing();
			}
		}, 200);
	}
	
	private void getDevicePermission(String mac) {
		DeviceUsersPermAPI usersPermAPI = new DeviceUsersPermAPI(this, SessionManager.getInstance().getUserInfo());
		usersPermAPI.setOnDevicePermissionListener(new DeviceUsersPermAPI.OnDevicePermissionListener() {
			@Override
			public void onSuccess(List<UserDeviceInfo> list) {
				// Clearing first makes each successful query a full replacement, never an append.
				userList.clear();
				userList.addAll(list);
				mAdapter.notifyDataSetChanged();
				mPullView.onRefreshComplete();
			}
			@Override
			public void onStart() {

			}
			@Override
			public void onFailure(int errorCode, String message) {
				// Failure keeps the old list and only stops the refresh indicator.
				ToastHelper.showToast(message);
				mPullView.onRefreshComplete();
			}
		});
		usersPermAPI.query(mac);
	}
}
