/*
 * Turns press and release events into byte commands written to a Bluetooth device, and runs a
 * dialog-driven flow that ends in a phone call to a saved number. sendCmdData first runs check,
 * which rejects the event when the device is not connected, when the offline state blocks it, or
 * when a press comes too soon after the last one. It then picks a press or release payload by
 * command type. Some presses schedule their own release on a Handler, and a successful release on
 * a network build is reported to the server. Offline state -2 goes through verifyUserPwd, whose
 * pwdVerified flag lets the replayed press and release pass check.
 */
package com.norletia.tggble.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoza.lib.magicdialog.MagicDialog;
import com.alvoza.lib.magicdialog.OnMagicDialogClickCallback;
import com.norletia.tggble.MainActivity;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.R;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.model.api.DeviceSwitcherAPI;
import com.norletia.tggble.model.api.SendCodeAPI;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HomeUtil {
	private static final String TAG = HomeUtil.class.getSimpleName();

	private Activity context;
	/**
	 * Time in ms of the last accepted press, which check compares new presses against; starting at
	 * 0 means the first press always passes the debounce.
	 */
	private long touchTime = 0;
	/**
	 * Delay in ms before the automatic release that lock and unlock presses schedule when freeop
	 * is set to something other than free1.
	 */
	private long delayTime = 500;
	public static final int TOUCH_DELAY = 1000;
	/**
	 * 5000 ms delay before a window press schedules its release call.
	 */
	public static final int WINDOW_DELAY = 5 * 1000;
	/**
	 * Passed to SendCodeAPI.send in SendSMSCloud and not reassigned anywhere in this class;
	 * sendCmdData's parameter of the same name shadows it.
	 */
	private int type = 3;
	/** The offline password re-check passed: its own press and release skip it. */
	private boolean pwdVerified = false;
	public HomeUtil(Activity context) {
		this.context = context;
	}


	/**
	 * Gate for every press and release; type is used only for logging and for the password dialog.
	 * The discovery broadcast goes out on every call, including ones rejected below, and dialogs
	 * appear only on a press so a release does not show them a second time.
	 */
	private boolean check(int type, boolean isUp){
		context.sendBroadcast(new Intent("ACTION_START_DISCOVER"));
		Log.d(TAG, "----On Touch---IsUp=" + isUp + "; Position=" + type + "----");
		// 检查连接状态
		if (!SessionManager.getInstance().isConnected()) {
			Log.e(TAG, "---- Device not connect ----");
			return false;
		}

		// 检查离线状态
		if (SessionManager.getInstance().isLogin()) {
			int offlineState = SessionManager.getInstance().offlineState();
			if (offlineState == -3) {
				if (!isUp){
					DialogUtils.showDialog(context,R.string.getui_offline,R.string.tips_getui_offline_24h,R.string.ok,-1,null);
				}
				return false;
			} else if (offlineState == -2 && !pwdVerified) {
				if (!isUp){
					verifyUserPwd(type);
				}
				return false;
			}
		}

		// ### 控车类型AND检查限时模式，限时停止按钮操作 ###
		if (!isUp) {
			long touchNowTime = System.currentTimeMillis();
			String freeMode = UsageInfoKeeper.readUsageInfo(context, "freeop");
			// Example with freeop free0: a press 600 ms after the last accepted one gives 600 <
			// 1000 and is rejected, and touchTime keeps its old value because the update below is
			// skipped.
			if ((touchNowTime - touchTime) < TOUCH_DELAY && "free0".equals(freeMode)) {
				ToastHelper.showToast("请勿频繁操作");
				return false;
			}
			// Only presses update the timestamp, so a release never restarts the debounce window.
			touchTime = touchNowTime;
		}
		return true;
	}

	/**
	 * Command codes for sendCmdData; its switch also handles raw 7 and 8, which have no constant
	 * here.
	 */
	public interface CMD_DATA_TYPE {
		int CMD_DATA_TYPE_LOCK = 1;
		int CMD_DATA_TYPE_TRUNK = 2;
		int CMD_DATA_TYPE_UNLOCK = 3;
		int CMD_DATA_TYPE_SEARCH = 4;
		int CMD_DATA_TYPE_UP_WINDOW = 5;
		int CMD_DATA_TYPE_DOWN_WINDOW = 6;
	}

	/**
	 * Kept only in source and declares no elements, so it marks the parameter without limiting its
	 * values.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface CmdType {        }

	/**
	 * Sends the press (isUp false) or release (isUp true) payload for one command type. The gates
	 * run in order: check, then the manualEnable flag, then the BLE service lookup, and any
	 * failure returns before a write. A type outside the switch leaves txValue null, so nothing is
	 * written, vibrated or reported.
	 */
	public void sendCmdData(final @CmdType int type, boolean isUp) {
		if (!check(type,isUp)){
			return;
		}

		// manualEnable defaults to 1, so only a stored 0 blocks sending and shows the reminder.
		if (UsageInfoKeeper.readUsageInfo(context, "manualEnable", 1) == 0) {
			PhoneMacUtil.ShowReminder();
			return;
		}

		String freeOperate = UsageInfoKeeper.readUsageInfo(context, "freeop");
		// 未设置或为free1时不自动发送弹起指令
		boolean isFreeMode1 = freeOperate != null ? "free1".equals(freeOperate) : true;

		// 开始发送指令
		BLEService mBLEService = MyApplication.getBLEService();
		if (mBLEService == null){
			Log.e(TAG,"mBLEService is null ......");
			return;
		}

		Log.d(TAG,"send data ......");
		byte[] txValue = null;
		boolean vibrate = false;
		switch (type) {
			case CMD_DATA_TYPE.CMD_DATA_TYPE_LOCK:
				if (isUp) {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 49, 85, 112};
				} else {

					txValue = new byte[]{66, 117, 116, 116, 111, 110, 49, 68, 111, 119, 110}; //Button1Down
					vibrate = true;
					if (!isFreeMode1){
						// new Handler() binds to the calling thread's Looper, so this method must
						// run on a thread that has one. The delayed call reenters sendCmdData and
						// passes through every gate again.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								sendCmdData(type, true);
							}
						}, delayTime);
					}
				}
				break;
			case CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK:
				if (isUp) {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 50, 85, 112};//Button2Up
				} else {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 50, 68, 111, 119, 110}; //Button2Down
					vibrate = true;
				}
				break;
			case CMD_DATA_TYPE.CMD_DATA_TYPE_UNLOCK:
				if (isUp) {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 51, 85, 112}; //Button3Up
				} else {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 51, 68, 111, 119, 110};//Button3Down
					vibrate = true;
					if (!isFreeMode1) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								sendCmdData(type, true);
							}
						}, delayTime);
					}
				}
				break;
			case CMD_DATA_TYPE.CMD_DATA_TYPE_SEARCH:
				if (isUp) {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 52, 85, 112};//Button4Up
				} else {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 52, 68, 111, 119, 110};//Button4Down
					vibrate = true;
				}
				break;

			case CMD_DATA_TYPE.CMD_DATA_TYPE_DOWN_WINDOW:
				if (isUp) {
					// Window releases return here before any write, vibration or report, so the
					// call scheduled by the press reruns check and ends at this point.
					return;
				} else {
					txValue = "windown".getBytes();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_DOWN_WINDOW, true);
						}
					}, WINDOW_DELAY);
					vibrate = true;
				}
				break;
			case CMD_DATA_TYPE.CMD_DATA_TYPE_UP_WINDOW:
				if (isUp) {
					return;
				} else {
					txValue = "winup".getBytes();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UP_WINDOW, true);
						}
					}, WINDOW_DELAY);
					vibrate = true;
				}
				break;
			// Codes 7 and 8 follow the pattern of 2 and 4: a vibrating press and a plain release,
			// with no automatic release.
			case 7:
				if (isUp) {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 55, 85, 112}; //Button7Up
				} else {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 55, 68, 111, 119, 110};//Button7Down
					vibrate = true;
				}
				break;
			case 8:
				if (isUp) {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 56, 85, 112}; //Button8Up
				} else {
					txValue = new byte[]{66, 117, 116, 116, 111, 110, 56, 68, 111, 119, 110};//Button8Down
					vibrate = true;
				}
				break;
		}

		if (txValue != null) {
			try {
				Log.d("MainFragment","===Write Value = "+ new String(txValue,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The write result gates both the vibration and the server report, so a failed write
			// does neither.
			boolean flag = mBLEService.sendDataToDevice(txValue);
			// 发送指令成功时处理
			if (flag && vibrate) {
				// 添加蓝牙指令成功后携带的震动
				Vibrator vibrator = (Vibrator) context.getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				// Only presses set vibrate, so a successful release never vibrates.
				vibrator.vibrate(300);
			}

			// 网络版，指令上报
			if (flag && isUp && SessionManager.getInstance().isNetworkVersion()){
				// Only successful releases are reported. Lock and unlock report as open, and every
				// other type reports as close.
				reportSwitchDevice(type == CMD_DATA_TYPE.CMD_DATA_TYPE_LOCK || type == CMD_DATA_TYPE.CMD_DATA_TYPE_UNLOCK);
			}
		}
	}

	/**
	 * Builds a DeviceSwitcherAPI for the current user and calls open or close with the latest
	 * device MAC from SessionManager.
	 */
	private void reportSwitchDevice(boolean isOpen){
		String mac = SessionManager.getInstance().getLatestDeviceMac();
		DeviceSwitcherAPI deviceSwitcherAPI = new DeviceSwitcherAPI(context, SessionManager.getInstance().getUserInfo());
		if (isOpen){
			deviceSwitcherAPI.open(mac);
		} else {
			deviceSwitcherAPI.close(mac);
		}
	}

	/**
	 * On a match with the stored UserInfo password, sets pwdVerified, replays the press at once
	 * and the release 400 ms later, then clears the flag. Anything sent during those 400 ms also
	 * skips the -2 check.
	 */
	private void verifyUserPwd(final int type) {
		new MagicDialog(context)
				.title("校验密码")
				.content(R.string.tips_getui_offline_10min)
				.hint("请输入您的用户密码")
				.warning()
				.positive("校验")
				.negative("取消")
				.bold(MagicDialog.MagicDialogButton.POSITIVE)
				.right(MagicDialog.MagicDialogButton.POSITIVE)
				.listener(new OnMagicDialogClickCallback() {
					@Override
					public boolean onClick(View v, MagicDialog.MagicDialogButton btn, EditText et, boolean isChecked) {
						if (btn == MagicDialog.MagicDialogButton.POSITIVE) {
							String pwd = et.getText().toString();
							// Empty input only shakes the field; nothing is compared.
							if (Utils.isEmpty(pwd)) {
								AnimUtils.sharkEditText(context, et);
								return false;
							}

							UserInfo userInfo = SessionManager.getInstance().getUserInfo();
							// With no stored UserInfo, the entered password is ignored and nothing
							// is sent.
							if (userInfo != null) {
								if (pwd.equals(userInfo.getPwd())) {
									ToastHelper.showToast("密码校验通过！");
									pwdVerified = true;
									sendCmdData(type, false);
									new Handler().postDelayed(new Runnable() {
										public void run() {
											sendCmdData(type, true);
											// Cleared only after the release, so the release
											// itself still passes check's -2 branch.
											pwdVerified = false;
										}
									}, 400);
								} else {
									ToastHelper.showToast("密码校验失败！");
								}
							}
						}
						return true;
					}

				})
				.show();
	}


	
	
	
	 /**
     * 点击短信事件
     */
	
	public void sendSms(Activity context){
		// remote_start defaults to false, so the method stops with a toast unless it is stored as
		// true.
		boolean remoteVisible = UsageInfoKeeper.readUsageInfo(context, "remote_start", false);
		if(!remoteVisible){
			ToastHelper.showToast("基础版无启动功能");
			return;
		}

		SessionManager.getInstance().getConnectDevice();
		String phone = (String) SPUtils.get(context, "ycqd_key_phone", "");
		// An empty saved phone leads to the operation-code dialog; a saved one goes straight to
		// the safety confirmation that places the call.
		if (TextUtils.isEmpty(phone)) {
			ShowRemoteStartVerifyDialog(context);
		} else {
			ShowDialogCheckSafe(phone);

		}
	}

	/**
	 * Empty or wrong input shows an error toast and returns false, and only empty input also
	 * shakes the field. A matching code hides the keyboard and opens the phone-entry dialog.
	 */
	public void ShowRemoteStartVerifyDialog(final Activity context){

		final MagicDialog mVerifyPwdDialog = new MagicDialog(context);
		mVerifyPwdDialog
				.title("请确认您的产品支持远程启动")
				.hint("请输入操作码(3位数字)")
				.positive("确定")
				.negative("取消")
				.bold(MagicDialog.MagicDialogButton.POSITIVE)
				.right(MagicDialog.MagicDialogButton.POSITIVE)
				.listener(new OnMagicDialogClickCallback() {
					@Override
					public boolean onClick(View v, MagicDialog.MagicDialogButton btn,
										   EditText et, boolean isChecked) {
						if (btn == MagicDialog.MagicDialogButton.POSITIVE) {
							String passWord = et.getText().toString();
							if (TextUtils.isEmpty(passWord)) {
								ToastHelper.showToast("操作码错误");
								AnimUtils.sharkEditText(context, et);
								return false;
							} else if (!passWord.equals("670")) {
								ToastHelper.showToast("操作码错误");
								return false;
							}
							ToastHelper.showToast("请稍等", Toast.LENGTH_LONG);
							InputMethodUtils.hideKeyboard(context,et);
							showDialog(context);
						} else if (btn == MagicDialog.MagicDialogButton.NEGATIVE){
							mVerifyPwdDialog.dissmiss();
						}
						return true;
					}
				})
				.show();

	}

	 /**
     * 发送短信指令
     */
    private void SendSMSLocal(String phone) {
        // ACTION_SENDTO with an smsto: URI opens a messaging app with the number and body filled
        // in; the user still sends it.
        Intent SMSIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        SMSIntent.putExtra("sms_body", "ABCD1234");
        context.startActivity(SMSIntent);
    }

    /**
     * 拨号呼叫指令设备
     */
    private void CallDeviceLocal(final String phone) {
        // ACTION_CALL dials at once and needs CALL_PHONE, so the intent is started only in the
        // granted callback; a denial shows the permission hint dialog.
        AndPermission.with(context).permission(Permission.CALL_PHONE).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phone));
                context.startActivity(callIntent);
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                ShowDialogCheckPermission();
            }
        }).start();
    }

	/**
	 * The callbacks cast context to MainActivity to show and dismiss a progress dialog, so the
	 * context must be a MainActivity.
	 */
	private void SendSMSCloud(String phone) {
		SendCodeAPI mSendCodeAPI = new SendCodeAPI(context);
		mSendCodeAPI.setHttpCallBack(new SendCodeAPI.SendCodeCallBack() {
			@Override
			public void onStart() {
				((MainActivity)context).showProgressDialog(R.string.loading);
			}

			@Override
			public void onSuccess(String info) {
				((MainActivity)context).dismissDialog();
				ToastHelper.showToast(info);
			}

			@Override
			public void onFailure(int code, String msg) {
				((MainActivity)context).dismissDialog();
				ToastHelper.showToast("远程命令失败，" + msg);
			}
		});
		mSendCodeAPI.send(phone, type);
	}

    /**
     * 提示设置电话、短信、网络权限的弹窗
     */
    private void ShowDialogCheckPermission() {
        AlertDialog.Builder builderQueren = new AlertDialog.Builder(context);
        builderQueren.setTitle("需要设置权限");
        builderQueren.setMessage("请在手机的应用权限设置里给APP电话、短信、网络等权限");
        // The only button has an empty handler, so the dialog just informs and closes.
        builderQueren.setPositiveButton("我已设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogQueren, int which) {
            }
        });

        builderQueren.create().show();
    }

    /**
     * 确认安全操作，再拨打电话
     */
	private void ShowDialogCheckSafe(final String phone) {
		AlertDialog alertDialog2 = new AlertDialog.Builder(context)
				.setTitle("务必确认安全操作")
				.setMessage("安全检查：停稳，锁车，P挡")
				.setPositiveButton("我已确认，继续", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only this confirmation leads on to the permission request and call; the
						// negative button just closes.
						CallDeviceLocal(phone);
					}
				}).setNegativeButton("取消本次操作", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		alertDialog2.show();

		// The buttons are styled after show(), when getButton can return them.
		Button btnPositive = alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE);//获取对话框上面得按钮
		btnPositive.setTextColor(Color.RED);//设置按钮字体颜色
		btnPositive.setTextSize(18);
		Button btnNegative = alertDialog2.getButton(DialogInterface.BUTTON_NEGATIVE);
		btnNegative.setTextColor(Color.BLACK);
		btnNegative.setTextSize(18);

		//修改标题和内容的框内颜色
		try {
			// Reaches into AlertDialog's private controller to recolor the title and message. A
			// missing field is caught and printed, and the button styling above stays in place.
			Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
			mAlert.setAccessible(true);
			Object mAlertController = mAlert.get(alertDialog2);

			Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
			mTitle.setAccessible(true);
			TextView mTitleView = (TextView) mTitle.get(mAlertController);
			mTitleView.setTextColor(Color.RED);//设置标题颜色
			mTitleView.setTextSize(18);

			Field   mMessage   = mAlertController.getClass().getDeclaredField( "mMessageView" );
			mMessage.setAccessible( true );
			TextView mMessageView = (TextView) mMessage.get( mAlertController );
			mMessageView.setTextColor(Color.BLACK);
			mMessageView .setTextSize(20);


		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 远程启动对话框
	 */
	private void showDialog(final Activity context) {

		SessionManager.getInstance().getConnectDevice();
		// Reads the same key that sendSms checks and the create button writes, so saving a number
		// here makes the next sendSms go straight to the safety dialog.
		final String phone = (String) SPUtils.get(context, "ycqd_key_phone", "");
		final Dialog mDialog = new Dialog(context, R.style.DialogTheme);

		View view = View.inflate(context, R.layout.dialog_send_sms_layout, null);
		Button create = (Button) view.findViewById(R.id.btn_create);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);
		final EditText et_phone = (EditText) view.findViewById(R.id.et_phone);
		et_phone.setText(phone);
		// Moves the cursor to the end of the number filled in from storage.
		et_phone.setSelection(et_phone.getText().length());


		ViewGroup.LayoutParams titleParams = view.findViewById(R.id.txt_dialog_title).getLayoutParams();
		// 80% of the screen width, matching the window width set below; for example, a 1080 px
		// screen gives 864 px.
		titleParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String inPhone = et_phone.getText().toString().trim();
				// Input is trimmed first, so input of only spaces counts as empty.
				if ("".equals(inPhone)) {
					AnimUtils.sharkEditText(context, et_phone);
					ToastHelper.showToast("输入手机号码不能为空");
					return;
				}
				if (!isMobileNO(inPhone)) {
					AnimUtils.sharkEditText(context, et_phone);
					ToastHelper.showToast("请输入正确的手机号码");
					return;
				}
				SPUtils.put(context, "ycqd_key_phone", inPhone);
				mDialog.dismiss();
				ShowDialogCheckPermission();

			}
		});

		mDialog.setContentView(view);
		// Not cancelable, so the dialog closes only through its two buttons.
		mDialog.setCancelable(false);
		Window dialogWindow = mDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;    //设置对话框在屏幕中显示的位置
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		mDialog.show();
	}

	/**
	 * 验证手机号码
	 */
	public static boolean isMobileNO(String mobile) {
		// Accepts 11 characters: a 3-character prefix from the listed groups followed by 8 digits.
		// Example: 13800000000 matches 13[0-9] and then eight digits, while a 10-digit number
		// fails. A null argument throws from matcher.
		String regex = "^((13[0-9])|(15[^4])|(18[0-9])|(17[0-9])|(14[0-9])|(166))\\d{8}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(mobile);
		return matcher.matches();
	}

}
