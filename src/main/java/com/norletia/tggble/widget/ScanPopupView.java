/*
 * Shows a full-screen popup that lists Bluetooth devices found by an outside scan and lets the
 * user pick one or type a MAC address to connect to. Scan code feeds it through addDevice,
 * updateDeviceList and setScanState. Each of these posts its work to the activity's UI thread, so
 * the backing list, the adapter and the indicators change only there. Choices go back through
 * OnDeviceClickListener: a list tap reports the position and the device and then closes the popup,
 * while the connect button reports a colon-separated address built from the typed text.
 */
package com.norletia.tggble.widget;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletia.tggble.R;
import com.norletia.tggble.adapter.DeviceListAdapter;
import com.norletia.tggble.db.DeviceKeeper;
import com.norletia.tggble.model.BLEDevice;
import com.norletia.tggble.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ScanPopupView {

	private Activity activity;
	private PopupWindow mPopupMenu;

	private ProgressBar mProgressBar;

	private DeviceListAdapter mAdapter;
	private ListView mListView;
	private TextView mStateTxt, mCancelTxt, tvConnect;
	private EditText etMac;

	private boolean isScanning = false;

	/**
	 * Backing list handed to the adapter at construction. It is changed only inside runOnUiThread
	 * blocks, each followed by notifyDataSetChanged. Item-click positions index straight into it.
	 */
	private List<MyBluetoothDevice> mDeviceList = new ArrayList<>();

	private List<BLEDevice> dbDevices;

	/**
	 * Set by setOnDeviceClickListener and may stay null; then the connect button still validates
	 * input but reports nothing.
	 */
	OnDeviceClickListener listener;//点击设备的回调

	public interface OnDeviceClickListener {
		void onDeviceClick(int position, BluetoothDevice device);
		void onConnectDevice(String mac);
	}

	/**
	 * The whole view tree and its listeners are built here, so the popup is ready before
	 * showPopupCenter is first called.
	 */
	public ScanPopupView(Activity activity) {
		this.activity = activity;
		initPopupMenu();
	}


	private void initPopupMenu() {
		//设备连接弹窗
		View popView = LayoutInflater.from(activity).inflate(R.layout.layout_pop_scan, null);
		// Fills the screen in both directions; being focusable lets the MAC EditText receive
		// keyboard input inside the popup.
		mPopupMenu = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mPopupMenu.setOutsideTouchable(true);
		mPopupMenu.setFocusable(true);
		mCancelTxt = (TextView) popView.findViewById(R.id.txt_cancel);
		tvConnect = (TextView) popView.findViewById(R.id.tv_connect);
		etMac = (EditText) popView.findViewById(R.id.et_mac);

		mCancelTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		mStateTxt = (TextView) popView.findViewById(R.id.txt_scanning);
		// Scan indicators start hidden; setScanState shows and hides them together.
		mStateTxt.setVisibility(View.INVISIBLE);
		mProgressBar = (ProgressBar) popView.findViewById(R.id.progressbar);
		mProgressBar.setVisibility(View.INVISIBLE);

		mListView = (ListView) popView.findViewById(R.id.listview);
		mAdapter = new DeviceListAdapter(this.activity, mDeviceList);

		mListView.setAdapter(mAdapter);

		mAdapter.notifyDataSetChanged();

		// Saved devices are read once, when the popup is built.
		dbDevices = DeviceKeeper.getBLEDevices();

		tvConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String macAddress = etMac.getText().toString().trim();
				if (TextUtils.isEmpty(macAddress)){
					ToastHelper.showToast("如没找到TuGG，查:\r\n1,APP须公众号下载\r\n2 给足权限\r\n3盒子有电,绿灯会闪\r\n还不行就要手动连接");
					return;
				}
                // Accepts exactly twelve hex digits in either case with no separators, so an
                // address typed with colons is rejected with a toast.
                boolean isMac = Pattern.matches("^[0-9a-fA-F]{12}$", macAddress);
				if (!isMac){
					ToastHelper.showToast("地址格式错误(12位数字)");
					return;
                }
				// Validation runs even without a listener; only the callback is skipped.
				if (listener != null){
					// 每两位插入冒号，拼成 XX:XX:XX:XX:XX:XX 格式
					char[] chars = macAddress.toCharArray();
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < chars.length ; i++) {
						sb.append(chars[i]);
						// A colon follows each odd index from 1 to 9, so the last pair gets none:
						// A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6. Letter case is kept as typed.
						if (i %2 == 1 && i < 10){
							sb.append(":");
						}
					}
					listener.onConnectDevice(sb.toString());
				}
			}
		});

	}

	
	/**
	 * The anchor only supplies the window to attach to; the popup is centred with no offset.
	 */
	public void showPopupCenter(View anchor) {
		mPopupMenu.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		mPopupMenu.update();
	}

	/**
	 * May be called from a scan callback on any thread, since the flag and both indicators are set
	 * together on the UI thread.
	 */
	public void setScanState(final boolean isScanning){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ScanPopupView.this.isScanning = isScanning;
				if (ScanPopupView.this.isScanning) {
					mStateTxt.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mStateTxt.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}


	public void dismiss() {
		if(mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
		}
	}
	
	public boolean isShowing() {
		if (mPopupMenu == null) {
			return false;
		}
		
		return mPopupMenu.isShowing();
	}
	
	/**
	 * Adds a device at most once: the loop returns early if BluetoothDevice.equals, which compares
	 * hardware addresses, matches an entry already listed. The name is read at add time and can be
	 * null when the device reported none.
	 */
	public void addDevice(final BluetoothDevice device) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (MyBluetoothDevice deviceTmp : mDeviceList) {
					if (deviceTmp.getDevice().equals(device)) {
						return;
					}
				}
				
				String deviceName = device.getName();
				
				mDeviceList.add(new MyBluetoothDevice(device, deviceName));
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Replaces the whole list instead of merging; a null argument leaves it empty.
	 */
	public void updateDeviceList(final List<BluetoothDevice> deviceList) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDeviceList.clear();
				if (deviceList != null) {
					for(BluetoothDevice device : deviceList) {
						String deviceName = device.getName();
						mDeviceList.add(new MyBluetoothDevice(device, deviceName));
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Holds a device together with the name read when it was added to the list.
	 */
	public class MyBluetoothDevice {
		private BluetoothDevice device;
		private String name;
		
		public MyBluetoothDevice(BluetoothDevice device, String name) {
			this.device = device;
			this.name = name;
		}
		
		public BluetoothDevice getDevice() {
			return device;
		}
		
		public void setDevice(BluetoothDevice device) {
			this.device = device;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
	}
	
	/**
	 * A null listener is ignored instead of clearing one already set.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
		if (mPopupMenu != null && dismissListener != null) {
			mPopupMenu.setOnDismissListener(dismissListener);
		}
	}
	
	/**
	 * The field is always replaced, but the item handler is installed only for a non-null
	 * listener, so passing null keeps an earlier handler, which still calls the listener it
	 * captured.
	 */
	public void setOnDeviceClickListener(final OnDeviceClickListener listener) {
		this.listener = listener;
		if (mListView != null && listener != null) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// The position indexes mDeviceList, the list the adapter was built on; the
					// popup closes after the callback returns.
					listener.onDeviceClick(position, mDeviceList.get(position).getDevice());
					dismiss();
				}
			});
		}
	}

}
