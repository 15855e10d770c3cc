/*
 * Lists the access applications waiting on the signed-in user's devices and lets that user permit
 * or refuse each one. onResume, and every successful decision, go through onManualRefresh, which
 * puts the pull-to-refresh widget into its refreshing state rather than calling getApplys itself,
 * so loading always runs from the pull-down callback. Tapping a row opens a dialog. Permit first
 * grants the permission through AddUserPermAPI and only then marks the application agreed, while
 * refuse marks it refused at once. applyList is the list handed to the adapter, is refilled in
 * place, and is what row clicks index into.
 */
package com.norletia.tggble;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norletia.tggble.adapter.ApplyListAdapter;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserApplyInfo;
import com.norletia.tggble.model.api.AddUserPermAPI;
import com.norletia.tggble.model.api.DeviceApplyListAPI;
import com.norletia.tggble.model.api.UpdateApplyPermAPI;
import com.norletia.tggble.utils.Constants;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceApplysActivity extends BaseActivity {
	private static final String TAG = DeviceApplysActivity.class.getSimpleName();
	private PullToRefreshListView mPullView;
	private ListView mListView;
	private List<UserApplyInfo> applyList = new ArrayList<UserApplyInfo>();
	private ApplyListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_apply_list);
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
		// Only pull-down is enabled, so the pull-up callback below is left empty.
		mPullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getApplys();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		mListView = mPullView.getRefreshableView();
		registerForContextMenu(mListView);
		mAdapter = new ApplyListAdapter(this, applyList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listener);
		mAdapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the pull-to-refresh header occupies position 0
			int pos = position - 1;
			// Tapping the first application row gives position 1, which maps to index 0 in
			// applyList.
			final UserApplyInfo apply = applyList.get(pos);
			showHandleApplyDialog(apply);
		}
	};
	
	private void showHandleApplyDialog(final UserApplyInfo apply) {
		String applicant = apply.getUserInfo().getName();
		String deviceName = apply.getDeviceInfo().getName();
		int permStrId = Constants.Permission.getPermissionTitle(apply.getNeedPermission());
		String permStr = getString(permStrId);
		String reason = apply.getReason();
		
		// The body names the applicant, the device and the readable title of the requested
		// permission, then the start and end time and the stated reason.
		String msgBody = "用户 [" + applicant + "] 申请成为设备 [" + deviceName 
				+ "] 的 [" + permStr + "]。 \n"
				+ "开始时间: [" + apply.getStartTime() + "], \n"
				+ "结束时间: [" + apply.getEndTime() + "], \n"
				+ "申请原因: " + reason;
		// The left button is permit and the right is refuse, so btnLeft picks between granting the
		// permission and a plain refusal.
		DialogUtils.showDialog(this, getString(R.string.handle_apply), 
				msgBody, 
				getString(R.string.permit_access), 
				getString(R.string.refuse_access), new DialogUtils.OnDialogClickListener() {
			@Override
			public void onClick(boolean btnLeft) {
				if (btnLeft) {
					addUserPermission(apply);
				} else {
					updateApplyStatus(false, apply.getId());
				}
			}
		});
	}
	
	/**
	 * The grant covers the applicant's user id on the device MAC, with the requested permission
	 * and its start and end time. The application is marked agreed only inside onSuccess. On
	 * failure a toast is the only effect, and the application keeps its current status.
	 */
	private void addUserPermission(final UserApplyInfo apply) {
		AddUserPermAPI addPermAPI = new AddUserPermAPI(this, SessionManager.getInstance().getUserInfo());
		addPermAPI.setOnAddUserPermissionListener(new AddUserPermAPI.OnAddUserPermissionListener() {
			@Override
			public void onStart() { }
			@Override
			public void onSuccess() { 
				updateApplyStatus(true, apply.getId());
			}
			@Override
			public void onFailure(int code, String errorMsg) { 
				ToastHelper.showToast(errorMsg);
			}
		});
		addPermAPI.add(apply.getUserId(), 
				apply.getDeviceMac(), 
				apply.getNeedPermission(), 
				apply.getStartTime(), 
				apply.getEndTime());
	}
	
	/**
	 * agree selects the agree or refuse call on the same API object. On success a status dialog is
	 * shown and the list reloads through onManualRefresh. On failure only a toast appears and the
	 * list is left as it is.
	 */
	private void updateApplyStatus(boolean agree, int applyId) {
		UpdateApplyPermAPI updateAPI = new UpdateApplyPermAPI(
				this, 
				SessionManager.getInstance().getUserInfo());
		updateAPI.setOnUpdateApplyStatusListener(new UpdateApplyPermAPI.OnUpdateApplyStatusListener() {
			@Override
			public void onStart() { }
			@Override
			public void onSuccess(String message) {
				showStatusDialog(R.string.operation_success, true);
				onManualRefresh();
			}
			@Override
			public void onFailure(int code, String errorMsg) {
				ToastHelper.showToast(errorMsg);
			}
		});
		if (agree) {
			updateAPI.agree(applyId);
		} else {
			updateAPI.refuse(applyId);
		}
	}

	/**
	 * The Handler is built on the thread calling this, which is the main thread from onResume and
	 * from the API callbacks. setRefreshing therefore runs on that looper 200 ms later.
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
	 * Both callbacks end with onRefreshComplete so the header never stays spinning. A null list on
	 * success empties the screen, while a failure keeps the previous rows and shows the error
	 * text.
	 */
	private void getApplys() {
		DeviceApplyListAPI getApplysAPI = new DeviceApplyListAPI(
				this, 
				SessionManager.getInstance().getUserInfo());
		getApplysAPI.setOnUserApplyListListener(new DeviceApplyListAPI.OnUserApplyListListener() {
			@Override
			public void onStart() { }
			@Override
			public void onSuccess(List<UserApplyInfo> list) {
				applyList.clear();
				if (list != null) {
					applyList.addAll(list);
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
		getApplysAPI.query();
	}
}
