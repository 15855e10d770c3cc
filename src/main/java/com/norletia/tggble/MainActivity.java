package com.norletia.tggble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.norletia.tggble.ble.BLEProfile;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.fragment.MainFragment;
import com.norletia.tggble.fragment.MenuFragment;
import com.norletia.tggble.model.BLEDevice;
import com.norletia.tggble.model.DeviceInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserApplyInfo;
import com.norletia.tggble.model.api.AddDeviceAPI;
import com.norletia.tggble.model.api.ApplyDevicePermAPI;
import com.norletia.tggble.model.api.GetDeviceInfoAPI;
import com.norletia.tggble.model.api.GetUserApplysAPI;
import com.norletia.tggble.service.GeTuiMsgService;
import com.norletia.tggble.service.QuickUnlockService;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.PhoneMacUtil;
import com.norletia.tggble.utils.ServerKeys;
import com.norletia.tggble.utils.ThemeUtil;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.ApplyPermissionPopView;
import com.norletia.tggble.widget.ScanPopupView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Main screen: the theme's key fragment in the content frame, fragment.MenuFragment in the menu
 * frame over it (toggle() shows or hides it; a fling from the left edge, the menu key and back do
 * too). It hands BLEService's broadcasts to the OnBleStateChangeListener, runs the device scan and
 * shows GeTuiMsgService's push messages.
 */
public class MainActivity extends BaseActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	private MenuFragment mMenuFragment;
	private Fragment mContent;
	private View mMenuFrame;
	private ScanPopupView mScanPopupView;
	private OnBleStateChangeListener mBleStateListener;
	private GestureDetector mGestureDetector;

	/**
	 * BLE state and replies for the key fragment; data is the received text for
	 * ACTION_DATA_AVAILABLE, null for the state actions.
	 */
	public interface OnBleStateChangeListener {
		void onBleStateChange(String action, String data);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// rx is null for the state actions, which carry no data.
			byte[] rx = intent.getByteArrayExtra(BLEService.EXTRA_RX_MSG_DATA);
			// The box's version reply (ParseDataUtils has stored it) hands on to the trial check, once per start.
			if (rx != null && new String(rx).startsWith("v")
					&& BLEProfile.UUID_BLE_SHIELD_RX.toString().equals(intent.getStringExtra(BLEService.EXTRA_UUID))) {
				PhoneMacUtil.QueryMac(MainActivity.this, "");
			}
			// Not an else branch: this action still goes on to the key fragment's listener below.
			if (BLEService.ACTION_GATT_NET_VERSION_OK.equals(action)) checkDeviceRight();
			// Push messages go to a dialog and never to the key fragment; everything else goes to
			// the listener if one is set.
			if (GeTuiMsgService.ACTION_RECEIVED_PUSH_MESSAGE.equals(action)) {
				onPushMessage(intent.getStringExtra(GeTuiMsgService.KEY_MESSAGE));
			} else if (mBleStateListener != null) {
				mBleStateListener.onBleStateChange(action, rx == null ? null : new String(rx));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().pushActivity(this);
		setContentView(R.layout.slidingmenumain);
		mMenuFrame = findViewById(R.id.menu_frame);
		findViewById(R.id.show_move_car_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CarMovingActivity.startAct(MainActivity.this);
			}
		});

		mMenuFragment = new MenuFragment();
		mMenuFragment.setOnThemeChangedListener(new MenuFragment.OnThemeChangedListener() {
			@Override
			public void onChanged(int resId) {
				// mContent is only typed as Fragment, and the base class method is a no-op unless
				// a theme's fragment overrides it.
				if (mContent instanceof BaseFragment) {
					((BaseFragment) mContent).setFragmentBgResource(resId);
				}
			}
		});
		mMenuFragment.setOnEditStateChangedListener(new MenuFragment.OnEditStateChangedListener() {
			@Override
			public void onChanged() {
				// The menu is closed first, so edit mode is seen on the key screen.
				showContent();
				onEditModelChanged();
			}
		});
		mContent = ThemeUtil.getThemeFragment(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent)
				.replace(R.id.menu_frame, mMenuFragment)
				.commit();

		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the down event was not seen. A mostly vertical fling is left
				// to the views.
				if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				boolean shown = mMenuFrame.getVisibility() == View.VISIBLE;
				// Opening needs a rightward fling that starts within the left tenth, e.g. 108 px
				// on a 1080 px wide screen. Closing takes a leftward fling from anywhere.
				int edge = getResources().getDisplayMetrics().widthPixels / 10;
				if ((!shown && velocityX > 0 && e1.getX() < edge) || (shown && velocityX < 0)) {
					toggle();
					return true;
				}
				return false;
			}
		});

		// PhoneMacUtil keeps the context its trial and dealer checks (menu) write with.
		PhoneMacUtil.Init(getApplicationContext());
		// The quick unlock service is restarted at launch only if the setting is on; it is off
		// when never set.
		if (UsageInfoKeeper.readUsageInfo(this, UsageInfoKeeper.KEY_USAGE_BLE_QUICK, false)) {
			startService(new Intent(this, QuickUnlockService.class));
		}

		IntentFilter filter = new IntentFilter(GeTuiMsgService.ACTION_RECEIVED_PUSH_MESSAGE);
		filter.addAction(BLEService.ACTION_GATT_CONNECTING);
		filter.addAction(BLEService.ACTION_GATT_CONNECTED);
		filter.addAction(BLEService.ACTION_GATT_DISCONNECTING);
		filter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
		filter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BLEService.ACTION_GATT_PASSWORD_OK);
		filter.addAction(BLEService.ACTION_GATT_NET_VERSION_OK);
		filter.addAction(BLEService.ACTION_GATT_RSSI);
		filter.addAction(BLEService.ACTION_DATA_AVAILABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, not once, so the menu follows a login state changed while this
		// screen was stopped.
		mMenuFragment.showLoginLayout(!SessionManager.getInstance().isLogin());
	}

	/**
	 * Public: MyApplication.exit() calls it before finishing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		BLEService bleService = MyApplication.getBLEService();
		// The scan listener is only cleared if this activity set one through searchDevice().
		if (mScanPopupView != null && bleService != null) {
			bleService.setOnScanListener(null);
		}
		// MyApplication.exit() calls this while it walks its list, before it finishes the activity.
		if (isFinishing()) {
			MyApplication.getInstance().popActivity(this);
		}
	}

	/**
	 * The views still get every event, so a key pressed where a fling starts is also released.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			toggle();
		} else {
			super.onBackPressed();
		}
	}

	public void setOnBleStateChangeListener(OnBleStateChangeListener listener) {
		mBleStateListener = listener;
	}

	/**
	 * Shows or hides the menu.
	 */
	public void toggle() {
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			mMenuFrame.setVisibility(View.GONE);
			// The theme picker is closed with the menu, so it is not still open the next time the
			// menu shows.
			mMenuFragment.hideChangeThemeLayout();
		} else {
			mMenuFrame.setVisibility(View.VISIBLE);
		}
	}

	private void showContent() {
		if (mMenuFrame.getVisibility() == View.VISIBLE) {
			toggle();
		}
	}

	/**
	 * Puts the fragment in the content frame and closes the menu. ThemeUtil has already set the
	 * listener for a fragment that takes BLE replies; any other one drops it.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		// Dropping the listener keeps BLE replies from reaching the fragment being replaced.
		if (!(fragment instanceof OnBleStateChangeListener)) {
			mBleStateListener = null;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		showContent();
	}

	/**
	 * The menu's edit entry switches the button grid (fragment.MainFragment, the flat theme's key
	 * screen, shown first if another theme is) in or out of edit mode.
	 */
	private void onEditModelChanged() {
		if (!(mContent instanceof MainFragment)) {
			ThemeUtil.setTheme(this, ThemeUtil.Theme.FLAT);
			switchContent(ThemeUtil.getThemeFragment(this));
			// The commit is asynchronous; running it now attaches the new grid before its edit
			// mode is set below.
			getSupportFragmentManager().executePendingTransactions();
		}
		MainFragment grid = (MainFragment) mContent;
		grid.setModelEditable(!grid.isModelEditable());
	}

	/**
	 * Opens the scan list; a picked or typed device is connected through BLEService.
	 */
	public void searchDevice() {
		final BLEService bleService = MyApplication.getBLEService();
		// Without a running BLEService neither the list nor the scan starts.
		if (bleService == null) {
			return;
		}
		showContent();
		mScanPopupView = new ScanPopupView(this);
		mScanPopupView.setOnDeviceClickListener(new ScanPopupView.OnDeviceClickListener() {
			@Override
			public void onDeviceClick(int position, BluetoothDevice device) {
				bleService.connectBLEDevice(device.getAddress());
			}

			@Override
			public void onConnectDevice(String mac) {
				// Dismissing first also stops the scan through the dismiss listener before the
				// typed address is connected. A picked device leaves the list open.
				mScanPopupView.dismiss();
				bleService.connectBLEDevice(mac);
			}
		});
		mScanPopupView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				bleService.stopScanDevice();
			}
		});
		bleService.setOnScanListener(new BLEService.OnScanListener() {
			@Override
			public void onScanStateChanged(boolean scanning) {
				mScanPopupView.setScanState(scanning);
			}

			@Override
			public void onDeviceFound(BluetoothDevice device) {
				mScanPopupView.addDevice(device);
			}
		});
		mScanPopupView.showPopupCenter(findViewById(R.id.content_frame));
		// The scan starts only after its listener is set and the list is shown, so no state change
		// or found device is lost.
		bleService.startScanDevice();
	}

	/**
	 * The push service's online changes ({"Action":"GeTuiPushStateChanged","IsOnLine":..}) are
	 * toasted; any other message is shown, its "Msg" when it is JSON with one.
	 */
	private void onPushMessage(String msg) {
		if (msg == null) {
			return;
		}
		String text = msg;
		try {
			JSONObject object = new JSONObject(msg);
			if ("GeTuiPushStateChanged".equals(object.optString("Action"))) {
				ToastHelper.showToast(object.optBoolean("IsOnLine") ? R.string.getui_online : R.string.getui_offline);
				return;
			}
			// A JSON message without "Msg" is shown whole.
			text = object.optString(ServerKeys.KEY_MSG, msg);
		} catch (JSONException e) {
			Log.d(TAG, "Push message is not JSON: " + msg);
		}
		DialogUtils.showDialog(this, getString(R.string.newmessage), text, getString(R.string.ok), null, null);
	}

	/**
	 * A box the logged-in user has no valid right to, once it took the PIN: one the server does not
	 * know is offered for adding (the user becomes its admin), one of another owner for an access
	 * request, unless the user's last request for it is still unread.
	 */
	private void checkDeviceRight() {
		final SessionManager session = SessionManager.getInstance();
		final BLEDevice device = session.getConnectDevice();
		// Nothing is checked without a login or a connected box, or when the user already has a
		// right to it.
		if (!session.isLogin() || device == null || session.getUserDeviceInfo(device.getMac()) != null) {
			return;
		}
		GetDeviceInfoAPI api = new GetDeviceInfoAPI(MainActivity.this, session.getUserInfo());
		api.setOnDeviceInfoListener(new GetDeviceInfoAPI.OnDeviceInfoListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(DeviceInfo info) {
				// A non-null info means the server knows this box, so the question is about
				// access, not adding.
				if (info != null) {
					checkUserApplys(device.getMac());
					return;
				}
				DialogUtils.showDialog(MainActivity.this, R.string.tips, R.string.tips_add_device, R.string.add_device_now,
						R.string.cancel, new DialogUtils.OnDialogClickListener() {
							@Override
							public void onClick(boolean ok) {
								if (ok) addDevice(device);
							}
						});
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				ToastHelper.showToast(msg);
			}
		});
		api.info(device.getMac());
	}

	private void addDevice(BLEDevice device) {
		AddDeviceAPI api = new AddDeviceAPI(MainActivity.this, SessionManager.getInstance().getUserInfo());
		api.setOnAddDeviceListener(new AddDeviceAPI.OnAddDeviceListener() {
			@Override
			public void onStart() {
				showProgressDialog(R.string.adding_device);
			}

			@Override
			public void onSuccess() {
				showStatusDialog(R.string.add_success, true);
				// The user's device list is refreshed, so the next check finds this box.
				SessionManager.getInstance().updateUserDevices(MainActivity.this);
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				dismissDialog();
				ToastHelper.showToast(msg);
			}
		});
		api.add(device.getMac(), device.getName());
	}

	private void checkUserApplys(final String mac) {
		GetUserApplysAPI api = new GetUserApplysAPI(MainActivity.this, SessionManager.getInstance().getUserInfo());
		api.setOnDevicePermissionListener(new GetUserApplysAPI.OnDevicePermissionListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				ToastHelper.showToast(msg);
			}

			@Override
			public void onSuccess(List<UserApplyInfo> applys) {
				// With no request for this box the status stays 1 and the user is offered a first
				// request. 0 means unread, and a negative value means rejected. The first matching
				// request decides.
				int status = 1;
				for (UserApplyInfo apply : applys) {
					if (mac.equalsIgnoreCase(apply.getDeviceMac())) {
						status = apply.getStatus();
						break;
					}
				}
				if (status == 0) {
					ToastHelper.showToast(R.string.tips_apply_perm_unread);
					return;
				}
				DialogUtils.showDialog(MainActivity.this, R.string.tips,
						status < 0 ? R.string.tips_apply_perm_rejected : R.string.tips_apply_device,
						status < 0 ? R.string.apply_permission_again : R.string.apply_device_now, R.string.cancel,
						new DialogUtils.OnDialogClickListener() {
							@Override
							public void onClick(boolean ok) {
								if (ok) showApplyPopView(mac);
							}
						});
			}
		});
		api.query();
	}

	private void showApplyPopView(final String mac) {
		new ApplyPermissionPopView(MainActivity.this, new ApplyPermissionPopView.OnSetApplyPermListener() {
			@Override
			public void onSet(String startDate, String startTime, String endDate, String endTime, String reason) {
				ApplyDevicePermAPI api = new ApplyDevicePermAPI(MainActivity.this, SessionManager.getInstance().getUserInfo());
				api.setOnApplyPermissionListener(new ApplyDevicePermAPI.OnApplyPermissionListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(String data) {
						ToastHelper.showToast(R.string.tips_send_apply_perm_success);
					}

					@Override
					public void onFailure(int statusCode, String msg) {
						ToastHelper.showToast(msg);
					}
				});
				// Start and end are each sent as the date and time joined by one space.
				api.apply(mac, 3, startDate + " " + startTime, endDate + " " + endTime, reason);
			}
		}).showPopup(findViewById(R.id.content_frame));
	}
}
