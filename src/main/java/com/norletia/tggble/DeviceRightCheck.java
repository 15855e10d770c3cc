package com.norletia.tggble;

import com.norletia.tggble.model.BLEDevice;
import com.norletia.tggble.model.DeviceInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserApplyInfo;
import com.norletia.tggble.model.api.AddDeviceAPI;
import com.norletia.tggble.model.api.ApplyDevicePermAPI;
import com.norletia.tggble.model.api.GetDeviceInfoAPI;
import com.norletia.tggble.model.api.GetUserApplysAPI;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.ApplyPermissionPopView;

import java.util.List;

/**
 * MainActivity's part of the connect flow on the network version: run when a box took the PIN.
 */
public class DeviceRightCheck {
	private final MainActivity activity;

	public DeviceRightCheck(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * A box the logged-in user has no valid right to, once it took the PIN: one the server does not
	 * know is offered for adding (the user becomes its admin), one of another owner for an access
	 * request, unless the user's last request for it is still unread.
	 */
	public void check() {
		final SessionManager session = SessionManager.getInstance();
		final BLEDevice device = session.getConnectDevice();
		if (!session.isLogin() || device == null || session.getUserDeviceInfo(device.getMac()) != null) {
			return;
		}
		GetDeviceInfoAPI api = new GetDeviceInfoAPI(activity, session.getUserInfo());
		api.setOnDeviceInfoListener(new GetDeviceInfoAPI.OnDeviceInfoListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(DeviceInfo info) {
				if (info != null) {
					checkUserApplys(device.getMac());
					return;
				}
				DialogUtils.showDialog(activity, R.string.tips, R.string.tips_add_device, R.string.add_device_now,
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
		AddDeviceAPI api = new AddDeviceAPI(activity, SessionManager.getInstance().getUserInfo());
		api.setOnAddDeviceListener(new AddDeviceAPI.OnAddDeviceListener() {
			@Override
			public void onStart() {
				activity.showProgressDialog(R.string.adding_device);
			}

			@Override
			public void onSuccess() {
				activity.showStatusDialog(R.string.add_success, true);
				SessionManager.getInstance().updateUserDevices(activity);
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				activity.dismissDialog();
				ToastHelper.showToast(msg);
			}
		});
		api.add(device.getMac(), device.getName());
	}

	private void checkUserApplys(final String mac) {
		GetUserApplysAPI api = new GetUserApplysAPI(activity, SessionManager.getInstance().getUserInfo());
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
				DialogUtils.showDialog(activity, R.string.tips,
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
		new ApplyPermissionPopView(activity, new ApplyPermissionPopView.OnSetApplyPermListener() {
			@Override
			public void onSet(String startDate, String startTime, String endDate, String endTime, String reason) {
				ApplyDevicePermAPI api = new ApplyDevicePermAPI(activity, SessionManager.getInstance().getUserInfo());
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
				api.apply(mac, 3, startDate + " " + startTime, endDate + " " + endTime, reason);
			}
		}).showPopup(activity.findViewById(R.id.content_frame));
	}
}
