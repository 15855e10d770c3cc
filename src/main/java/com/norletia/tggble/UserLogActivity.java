/*
 * Shows the current user's log entries in a pull-to-refresh list. Entries are fetched only from
 * the pull-down listener, and each time the activity resumes a refresh is requested 200 ms later.
 * A successful load replaces the whole list in place and redraws the adapter; success and failure
 * both end the refresh indicator.
 */
package com.norletia.tggble;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;

import com.norletia.tggble.adapter.UserLogAdapter;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserLogInfo;
import com.norletia.tggble.model.api.UserLogAPI;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase.Mode;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase.OnRefreshListener2;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UserLogActivity extends BaseActivity {
	private final static String TAG = UserLogActivity.class.getSimpleName();
	
	private ListView mListView;
	private UserLogAdapter mAdapter;
	/**
	 * Shared with the adapter; it is cleared and refilled rather than reassigned, so the adapter
	 * keeps reading the same object.
	 */
	private List<UserLogInfo> logList = new ArrayList<UserLogInfo>();
	private PullToRefreshListView mPullView;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_log);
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
		
		mPullView = (PullToRefreshListView) findViewById(R.id.listview);
		// Only pulling from the top is enabled, so the pull-up callback below stays empty.
		mPullView.setMode(Mode.PULL_FROM_START);
		mPullView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getUserLogs();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
		
		mListView = mPullView.getRefreshableView();
		registerForContextMenu(mListView);
		mAdapter = new UserLogAdapter(this, logList);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called from onResume, so every return to this screen asks for a refresh; the Handler is
	 * created there and runs setRefreshing on the main thread after 200 ms.
	 */
	private void onManualRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullView.setRefreshing();
			}
		}, 200);
	}
	
	private void getUserLogs() {
		UserLogAPI userLogAPI = new UserLogAPI(this, SessionManager.getInstance().getUserInfo());
		userLogAPI.setOnUserLogListener(new UserLogAPI.OnUserLogListener() {
			@Override
			public void onSuccess(List<UserLogInfo> list) {
				// A null result leaves the list empty instead of throwing.
				logList.clear();
				if(list != null)
				{
				  logList.addAll(list);
				}
				mAdapter.notifyDataSetChanged();
				mPullView.onRefreshComplete();
			}
			@Override
			public void onStart() {

			}
			@Override
			public void onFailure(int errorCode, String message) {
				// On failure the previous entries stay on screen.
				ToastHelper.showToast(message);
				mPullView.onRefreshComplete();
			}
		});
		userLogAPI.logs();
	}
}
