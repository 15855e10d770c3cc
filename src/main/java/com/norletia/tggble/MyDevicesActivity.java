/*
 * Shows the devices the current user has permission on, in a pull-to-refresh list. Each onResume
 * asks the list to show refreshing after 200 ms. The query itself runs from onPullDownToRefresh,
 * through UserDevicesPermAPI.queryAll. A successful result is stored in SessionManager and
 * replaces deviceList, which the adapter displays. Tapping a device the user administers opens
 * UserManageActivity for its MAC; tapping any other device shows a toast.
 */
package com.norletia.tggble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norletia.tggble.adapter.UserDeviceListAdapter;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserDeviceInfo;
import com.norletia.tggble.model.api.UserDevicesPermAPI;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshBase;
import com.norletia.tggble.widget.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyDevicesActivity extends BaseActivity {
  private static final String TAG  = MyDevicesActivity.class.getSimpleName();
  private PullToRefreshListView mPullView;
  private ListView mListView;
  private UserDeviceListAdapter mAdapter;
  /**
   * The same list object is handed to the adapter. The success callback edits it in place and then
   * notifies the adapter.
   */
  private List<UserDeviceInfo> deviceList = new ArrayList<UserDeviceInfo>();
 
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MyApplication.getInstance().pushActivity(this);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_my_devices);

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
    // Only pull-down is enabled, which is why onPullUpToRefresh is empty.
    mPullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
          getUserDevicesPermission();
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

      }
    });

    mListView = mPullView.getRefreshableView();
    registerForContextMenu(mListView);
    
    mAdapter = new UserDeviceListAdapter(this, deviceList);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(listener);
    mAdapter.notifyDataSetChanged();
  }

  private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
  {
     @Override
     public void onItemClick(AdapterView<?> parent, View view, int position, long id)
     {
          // Subtracts one from the clicked position before indexing, so position 1 maps to the
          // first device at index 0.
          UserDeviceInfo deviceInfo = deviceList.get(position - 1);
          if(deviceInfo.isAdmin())
          {
              Intent intent = new Intent(MyDevicesActivity.this, UserManageActivity.class);
              intent.putExtra("DeviceMac", deviceInfo.getDeviceInfo().getMac());
              startActivity(intent);     
          }
          else
		  {
              ToastHelper.showToast(R.string.tip_no_perm_manage_device);
		  }
     }
  };

  private void onManualRefresh() {
    // The Handler is created in onResume on the main thread, so setRefreshing runs there 200 ms
    // later.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        mPullView.setRefreshing();
      }
    }, 200);
  }
  
  private void getUserDevicesPermission() {
  	UserDevicesPermAPI api = new UserDevicesPermAPI(this, SessionManager.getInstance().getUserInfo());
  	
  	api.setOnUserDevicesPermListener(new UserDevicesPermAPI.OnUserDevicesPermListener() {
  		@Override
  		public void onStart() {
  		}

  		@Override
  		public void onSuccess(List<UserDeviceInfo> permlist) {
  			// The session copy is updated before the screen's own list.
  			SessionManager.getInstance().updateUserDevices(permlist);
  			deviceList.clear();
  			// A null result leaves the list empty rather than keeping the old devices.
  			if (permlist != null) {
  				deviceList.addAll(permlist);
  			}
  			
  			mAdapter.notifyDataSetChanged();
  			// Both callbacks end the refresh indicator, so it does not keep spinning after a
  			// failure.
  			mPullView.onRefreshComplete();
  		}

  		@Override
  		public void onFailure(int code, String error) {
  			ToastHelper.showToast(error);
  			mPullView.onRefreshComplete();
  		}
  	});
  	
  	api.queryAll();
  }
}
