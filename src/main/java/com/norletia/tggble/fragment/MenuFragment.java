/*
 * Backs the app's slide-out menu: it connects menu rows to screens, device commands, logout and
 * theme selection, and also carries an over-the-air firmware upgrade flow. Clicks land in onClick,
 * which first broadcasts a discovery request and then dispatches by view id; theme entries save a
 * choice through ThemeUtil and ThemeInfoKeeper and notify an OnThemeChangedListener. The upgrade
 * runs as a chain: requestGet probes the image URL off the main thread, myHandler turns its result
 * into downLoadBin, and a successful download tells the device to switch image and forces a
 * disconnect and rescan. mGattUpdateReceiver then reconnects, startTest polls the services until
 * startOADUpdata can load the file, and startProgramming streams 16-byte blocks from a 50 ms
 * timer. That chain keeps its state in fields shared by the UI thread, the polling thread and the
 * timer thread.
 */
package com.norletia.tggble.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.norletia.tggble.AboutActivity;
import com.norletia.tggble.ChangePwdActivity;
import com.norletia.tggble.DeviceApplysActivity;
import com.norletia.tggble.DeviceLogActivity;
import com.norletia.tggble.FeedbackActivity;
import com.norletia.tggble.LoginActivity;
import com.norletia.tggble.MainActivity;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.MyDevicesActivity;
import com.norletia.tggble.QueryPeccancyActivity;
import com.norletia.tggble.R;
import com.norletia.tggble.SettingsActivity;
import com.norletia.tggble.UserLogActivity;
import com.norletia.tggble.UserManageActivity;
import com.norletia.tggble.WebViewActivity;
import com.norletia.tggble.ble.BLEProfile;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.ble.UpgradeBleDevice;
import com.norletia.tggble.customerlistener.OnGapClickListener;
import com.norletia.tggble.db.ThemeInfoKeeper;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.BLEGattInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.api.HttpPostAPI;
import com.norletia.tggble.model.api.UserLogoutAPI;
import com.norletia.tggble.utils.Conversion;
import com.norletia.tggble.utils.NetUtil;
import com.norletia.tggble.utils.PhoneMacUtil;
import com.norletia.tggble.utils.SPUtils;
import com.norletia.tggble.utils.ThemeUtil;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.widget.IStatusDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 侧边菜单，含theme选择
 *
 */
public class MenuFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = MenuFragment.class.getSimpleName();
	/**
	 * Upper bound on how much of the image file loadFile reads into mFileBuffer; blocks are only
	 * ever copied from inside this buffer.
	 */
	private static final int FILE_BUFFER_SIZE = 0x40000;
	/**
	 * One block packet: two bytes of block index followed by OAD_BLOCK_SIZE bytes of image data.
	 */
	private static final int OAD_BUFFER_SIZE = 2 + 16;
	/**
	 * ProgInfo.reset divides the header length by OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE, that is 4,
	 * so header lengths count these 4-byte words.
	 */
	private static final int HAL_FLASH_WORD_SIZE = 4;
	private static final int OAD_BLOCK_SIZE = 16;
	private static final int OAD_IMG_HDR_SIZE = 8;
	/**
	 * Timer period in milliseconds between block writes; also the step added to ProgInfo.duration
	 * on each tick and a factor in loadFile's time estimate.
	 */
	private static final int PKT_INTERVAL = 50;
	/**
	 * myHandler message codes: PROGRESS carries a download percentage in arg1, START opens the
	 * download dialog, UNKONW_ERROR_CODE reports a failed probe, and DOWNLOAD_START_FLAG begins
	 * downLoadBin.
	 */
	public static final int UPGRADE_PROGRESS_FLAG = 1;
	public static final int UPGRADE_FININISH_FLAG = 2;
	public static final int UPGRADE_START_FLAG = 3;
	public static final int UPGRADE_FINISH_PROCESS = 4;
	public static final int UPGRADE_FINISH_END = 5;
	public static final int UNKONW_ERROR_CODE = 6;
	public static final int DOWNLOAD_START_FLAG = 7;
	/**
	 * 升级需要的变量
	 */
	private ProgressDialog upgradeDialog;
	private boolean isRemoveSuccess = false;
	private List<BluetoothGattService> mServiceList = null;
	/**
	 * MAC of the device being upgraded, captured when the download succeeds and used by the
	 * reconnect paths.
	 */
	private String deviceMac = null;
	private boolean flag_test = true;
	/**
	 * True from a successful image download until stopProgramming; while it is set, a GATT
	 * disconnect triggers a reconnect to deviceMac after 1.5 s.
	 */
	private boolean isOAD = false;
	/**
	 * Keeps startTest's polling thread looping; cleared when the expected service list appears or
	 * in onDestroy.
	 */
	private boolean flag_imageA_service = true;
	private boolean isFileDownLoadSuccess = false;
	private BluetoothGattService mOadService;
	private BluetoothGattService mConnControlService;
	private List<BluetoothGattCharacteristic> mCharListOad;
	private List<BluetoothGattCharacteristic> mCharListCc;
	/**
	 * Block and identify characteristics from the OAD service, picked by position in
	 * startOADUpdata; startProgramming and the timer use them directly, so they must be set first.
	 */
	private BluetoothGattCharacteristic mCharBlock = null;
	private BluetoothGattCharacteristic mCharIdentify = null;
	private BluetoothGattCharacteristic mCharConnReq = null;
	private boolean mServiceOk = false;
	/**
	 * Holds the raw image read by loadFile; header fields are parsed from bytes 4-11, and blocks
	 * are copied out of it starting at offset 0.
	 */
	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	/**
	 * 数据包：2字节块序号加16字节Block数据
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	/**
	 * Header parsed from the loaded file by loadFile and sent as the identify packet.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	private ImgHdr mTargImgHdr = new ImgHdr();
	/**
	 * Progress counters shared between startProgramming on the UI thread and the timer thread.
	 */
	private ProgInfo mProgInfo = new ProgInfo();
	/**
	 * Estimated programming time in seconds, set by loadFile and shown by displayStats.
	 */
	private int mEstDuration = 0;
	/**
	 * Set by startProgramming and cleared when blocks run out or a write is refused; the timer
	 * only sends blocks while it is true.
	 */
	private boolean mProgramming = false;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;

	/**
	 * 镜像文件头
	 */
	private static class ImgHdr {
		int ver; // version of program
		/**
		 * len is treated as a count of 4-byte flash words: ProgInfo.reset divides it by 4 for the
		 * block count, and loadFile multiplies it back for the time estimate.
		 */
		int len; // length of program in bytes
		byte uid[] = new byte[4];
		/**
		 * Set from the low bit of ver in loadFile: odd means 'B', even means 'A'.
		 */
		Character imgType; // Type of image: A or B
	}

	/**
	 * 用于OAD处理进度显示
	 *
	 */
	private class ProgInfo {
		/**
		 * writeBytes is the offset in mFileBuffer of the next block; reset sets both counters to
		 * zero and they only advance together, so it always equals writeBlocks * 16.
		 */
		int writeBytes = 0;
		short writeBlocks = 0;
		short totalBlocks = 0;
		/**
		 * duration grows by PKT_INTERVAL on each sending tick; times counts every timer run and
		 * paces the stats refresh.
		 */
		int duration = 0;
		int times = 0;

		void reset() {
			writeBytes = 0;
			writeBlocks = 0;
			duration = 0;
			times = 0;
			// The block count is len / 4; for example, len 8000 gives 2000 blocks of 16 bytes, or
			// 32000 bytes of image. This must run after loadFile has set mFileImgHdr.len.
			totalBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));

		}
	}

	/**
	 * 定时发送数据块
	 */
	private class ProgTimerTask extends TimerTask {
		/**
		 * Sends the next block if any remain. It leaves mProgramming false when the last block has
		 * gone or a write is refused, and that schedules displayStats and stopProgramming on the
		 * UI thread.
		 */
		private void onBlockTimer() {
			if (mProgInfo.writeBlocks < mProgInfo.totalBlocks) {
				mProgramming = true;
				// Packet layout: the index goes in bytes 0-1 (loUint16 then hiUint16), followed by
				// 16 image bytes taken from offset writeBytes.
				mOadBuffer[0] = Conversion.loUint16(mProgInfo.writeBlocks);
				mOadBuffer[1] = Conversion.hiUint16(mProgInfo.writeBlocks);
				System.arraycopy(mFileBuffer, mProgInfo.writeBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
				mCharBlock.setValue(mOadBuffer);
				// The counters advance only when the write call returns true, so a refused write
				// leaves writeBlocks unchanged and ends programming instead of retrying.
				if (mBLEService.writeCharacteristic(mCharBlock)) {
					mProgInfo.writeBlocks++;
					mProgInfo.writeBytes += OAD_BLOCK_SIZE;
					if (upgradeDialog != null && upgradeDialog.isShowing()) {
						// Percent done, for example 500 of 2000 blocks gives 25.
						upgradeDialog.setProgress((mProgInfo.writeBlocks * 100) / mProgInfo.totalBlocks);
					}
				} else {
					mProgramming = false;
				}
			} else {
				mProgramming = false;
			}

			// Also added on the final tick that sends nothing, so duration equals the number of
			// sending ticks times 50 ms.
			mProgInfo.duration += PKT_INTERVAL;

			if (mProgramming == false) {
				// The timer runs on its own thread, so dialog and view changes are posted to the
				// UI thread; getActivity() must still be non-null at this point.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayStats();
						stopProgramming();
					}
				});
			}
		}

		@Override
		public void run() {
			// With a 50 ms period, the every-20th check below refreshes the title about once a
			// second.
			mProgInfo.times++;

			if (mProgramming) {
				onBlockTimer();

				if ((mProgInfo.times % 20) == 0) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							displayStats();
						}
					});
				}
			}

		}
	}

	/**
	 * @return 支持的gatt service中的TX特征，无服务时为null
	 */
	private BluetoothGattCharacteristic getBTGattCharacteristic() {// onReceive接收的是RX，发送改用TX
		// Returns the TX characteristic of the service BLEService reports as supported, or null
		// when there is none; downLoadBin writes the image-switch command through it.
		BluetoothGattService gattService = mBLEService.getSupportedGattService();
		if (gattService != null) {
			return gattService.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_TX);
		}

		return null;
	}

	public void sendDefaultSetting() {
		if (mBLEService != null) {
			// Sends the literal command text as bytes; the toast follows immediately and does not
			// wait for any reply.
			mBLEService.sendDataToDevice("reset".getBytes());
			Toast.makeText(getActivity(), getResources().getString(R.string.defaultsucces), Toast.LENGTH_SHORT).show();
		}
	}

	private SharedPreferences sp;
	private BluetoothAdapter adapter;
	private TextView tv_weather, tv_temp, tv_wash_index;
	private BLEService mBLEService;
	private LinearLayout mSearchLayout;
	private LinearLayout mLoginLayout;
	private LinearLayout layout_tip;
	private LinearLayout ll_weather;
	private LinearLayout mEditLayout;
	private LinearLayout mThemeLayout;
	private LinearLayout mChangeThemeLayout;// 修改theme
	private LinearLayout mSettingsLayout;
	private LinearLayout mChangePwdLayout;
	private LinearLayout mMyLogLayout;
	private LinearLayout mDeviceLogLayout;
	private LinearLayout mAboutLayout;
	private LinearLayout mUserManageLayout;
	private LinearLayout mMyDeviceLayout;
	private LinearLayout mApplysLayout;
	private LinearLayout mResetLayout;
	private LinearLayout mUnbindLayout;
	private LinearLayout mOADLayout;// 升级车主端软件目录

	private LinearLayout ll_color; // theme简洁样式
	private LinearLayout ll_simulation; // 仿真样式
	private LinearLayout ll_science; // 科幻样式
	private LinearLayout layout_query; // 调用查询违章

	private TextView mLoginTxt;
	private RadioGroup rg_style; // theme样式选择，选择时显示相应theme内容

	private BluetoothAdapter bleadapter = null;// adapter创建蓝牙适配器类变量
	private OnThemeChangedListener mThemeListener;
	private OnEditStateChangedListener mStateListener;
	private String bleSaveAddr;

	/**
	 * Registered in onCreateView for five GATT actions, but it only reacts to disconnects, and
	 * only while isOAD is set.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("ACTION_GATT_DISCONNECTED".equals(action)) {
				// OAD过程中断开后重连
				if (isOAD) {
					// Reconnects to the device recorded in deviceMac 1.5 s after the drop, which
					// lets startTest's polling see the device's services again.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							mBLEService.connectBLEDevice(deviceMac);
						}
					}, 1500);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the shared BLEService from MyApplication; many later paths call mBLEService
		// directly.
		mBLEService = MyApplication.getBLEService();
		adapter = BluetoothAdapter.getDefaultAdapter();
		View view = inflater.inflate(R.layout.layout_menu, null);
		bleadapter = BluetoothAdapter.getDefaultAdapter();
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// from this app or the system reach it. It stays registered until onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter());
		}
		initView(view);
		return view;
	}

	/**
	 * Looks up each menu row and sets this fragment as the click handler, so those rows end up in
	 * onClick; the search row uses OnGapClickListener and the color swatches use
	 * OnThemeClickListener instead.
	 */
	private void initView(View view) {
		mSearchLayout = (LinearLayout) view.findViewById(R.id.layout_search);
		mSearchLayout.setOnClickListener(new OnGapClickListener() {

			@Override
			public void onGapClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity != null) {
					mainActivity.searchDevice();
				}
			}
		});
		mLoginLayout = (LinearLayout) view.findViewById(R.id.layout_login);// 登陆跳转外部界面
		layout_tip = (LinearLayout) view.findViewById(R.id.layout_tip);
		mLoginLayout.setOnClickListener(this);
		mLoginTxt = (TextView) view.findViewById(R.id.txt_login);
		mMyLogLayout = (LinearLayout) view.findViewById(R.id.layout_user_log);// 用户日志跳转原有界面
		mMyLogLayout.setOnClickListener(this);
		mDeviceLogLayout = (LinearLayout) view.findViewById(R.id.layout_device_log);// 设备日志跳转原有界面
		mDeviceLogLayout.setOnClickListener(this);
		mApplysLayout = (LinearLayout) view.findViewById(R.id.layout_device_apply);// 设备申请跳转原有界面
		mApplysLayout.setOnClickListener(this);
		mUserManageLayout = (LinearLayout) view.findViewById(R.id.layout_user_manage);// 用户管理跳转原有界面
		mUserManageLayout.setOnClickListener(this);
		mMyDeviceLayout = (LinearLayout) view.findViewById(R.id.layout_my_device);// 我的设备跳转原有界面
		mMyDeviceLayout.setOnClickListener(this);

		ll_weather = (LinearLayout) view.findViewById(R.id.ll_weather);
		tv_temp = (TextView) view.findViewById(R.id.tv_temp);
		tv_weather = (TextView) view.findViewById(R.id.tv_weather);
		tv_wash_index = (TextView) view.findViewById(R.id.tv_wash_index);
		mChangePwdLayout = (LinearLayout) view.findViewById(R.id.layout_change_pwd);// 车主端密码界面跳转
		mChangePwdLayout.setOnClickListener(this);

		mEditLayout = (LinearLayout) view.findViewById(R.id.layout_edit_model);// 按钮编辑页面跳转
		mEditLayout.setOnClickListener(this);

		mThemeLayout = (LinearLayout) view.findViewById(R.id.layout_theme);// 改变主题跳转
		mThemeLayout.setOnClickListener(this);
		mSettingsLayout = (LinearLayout) view.findViewById(R.id.layout_settings);// 系统设置跳转
		mSettingsLayout.setOnClickListener(this);
		mOADLayout = (LinearLayout) view.findViewById(R.id.layout_oad);// 车主端软件升级跳转
		mOADLayout.setOnClickListener(this);
		layout_query = (LinearLayout) view.findViewById(R.id.layout_query);
		layout_query.setOnClickListener(this);
		// The query row is wired up but hidden from the start.
		layout_query.setVisibility(View.GONE);
		mResetLayout = (LinearLayout) view.findViewById(R.id.layout_reset_settings);// 模块恢复出厂设置
		mResetLayout.setOnClickListener(this);

		mAboutLayout = (LinearLayout) view.findViewById(R.id.layout_about);// 关于跳转
		mAboutLayout.setOnClickListener(this);
		// mAboutLayout is reassigned to the feedback row; the about row keeps the listener
		// attached just above and still reaches the layout_about case.
		mAboutLayout = (LinearLayout) view.findViewById(R.id.layout_feedback);// 反馈跳转意见反馈界面
		mAboutLayout.setOnClickListener(this);
		view.findViewById(R.id.layout_exit).setOnClickListener(this);

		view.findViewById(R.id.layout_explain).setOnClickListener(this);
		mChangeThemeLayout = (LinearLayout) view.findViewById(R.id.layout_change_theme);
		// Nine swatches share OnThemeClickListener, which maps each view id to a theme index from
		// 0 to 8.
		view.findViewById(R.id.view_default).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_1).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_2).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_3).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_4).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_5).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_6).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_7).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.view_custom_8).setOnClickListener(new OnThemeClickListener());
		view.findViewById(R.id.txt_theme_default).setOnClickListener(this);
		initTheme(view);

		view.findViewById(R.id.tv_qrcode).setOnClickListener(this);// 二维码车商界面
		view.findViewById(R.id.tv_reqing).setOnClickListener(this);// 请车商
	}

	/**
	 * 初始化theme选择界面
	 * 
	 * @param view
	 */
	private void initTheme(View view) {
		// Restores which style tab and panel are shown from the saved theme name: flat selects the
		// color panel, audi or blekey the simulation panel, and any other value, including science
		// and technology, the science panel.
		rg_style = (RadioGroup) view.findViewById(R.id.rg_style);
		view.findViewById(R.id.tv_simulation).setOnClickListener(this);
		view.findViewById(R.id.tv_audi).setOnClickListener(this);
		view.findViewById(R.id.tv_custom).setOnClickListener(this);
		view.findViewById(R.id.tv_science).setOnClickListener(this);
		view.findViewById(R.id.tv_science_theme).setOnClickListener(this);// 科幻theme
		view.findViewById(R.id.tv_technology).setOnClickListener(this);// 科技theme
		ll_simulation = (LinearLayout) view.findViewById(R.id.ll_simulation);
		ll_color = (LinearLayout) view.findViewById(R.id.ll_color);
		ll_science = (LinearLayout) view.findViewById(R.id.ll_science);

		String theme = ThemeUtil.getTheme(getActivity());
		if ("com.norletia.tggble.theme.flat".equals(theme)) {
			rg_style.check(R.id.txt_theme_default);
			ll_color.setVisibility(View.VISIBLE);
			ll_simulation.setVisibility(View.GONE);
			ll_science.setVisibility(View.GONE);
		} else if ("com.norletia.tggble.theme.audi".equals(theme) || "com.norletia.tggble.theme.blekey".equals(theme)) {
			rg_style.check(R.id.tv_simulation);
			ll_color.setVisibility(View.GONE);
			ll_science.setVisibility(View.GONE);
			ll_simulation.setVisibility(View.VISIBLE);
		} else {
			rg_style.check(R.id.tv_science);
			ll_color.setVisibility(View.GONE);
			ll_science.setVisibility(View.VISIBLE);
			ll_simulation.setVisibility(View.GONE);
		}
		// Switching tabs only swaps the visible panel; the theme itself changes when an entry
		// inside a panel is clicked.
		rg_style.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tv_science:
					ll_color.setVisibility(View.GONE);
					ll_simulation.setVisibility(View.GONE);
					ll_science.setVisibility(View.VISIBLE);
					break;
				case R.id.tv_simulation:
					ll_color.setVisibility(View.GONE);
					ll_science.setVisibility(View.GONE);
					ll_simulation.setVisibility(View.VISIBLE);
					break;
				case R.id.txt_theme_default:
					ll_color.setVisibility(View.VISIBLE);
					ll_simulation.setVisibility(View.GONE);
					ll_science.setVisibility(View.GONE);
					break;
				}
			}

		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Prepares the download folder and removes any old image file. It returns true when the folder
	 * exists or was created and no old file remains, and false when mkdir or the delete fails.
	 */
	public boolean createFile() {
		boolean flag = false;

		File mSDFileDir = new File("/sdcard/QCarkey"); // 将要存入的文件夹的路径
		// 判断文件夹是否存在
		if (!mSDFileDir.exists()) {
			// 如果文件夹不存在，则创建新的的文件夹
			if (mSDFileDir.mkdir()) {
				// Every branch that sets flag returns right after it, so the final return is
				// reached only when mkdir fails, and it yields false.
				flag = true;
				File mSDFile = new File("/sdcard/QCarkey/" + UpgradeBleDevice.getFileName());
				// 判断文件是否存在
				if (mSDFile.exists()) {
					return mSDFile.delete();
				} else {
					return true;
				}
			}
		} else {
			flag = true;
			File mSDFile = new File("/sdcard/QCarkey/" + UpgradeBleDevice.getFileName());
			// 判断文件是否存在
			if (mSDFile.exists()) {
				return mSDFile.delete();
			} else {
				return true;
			}
		}
		return flag;
	}

	// 根据BusinessPhone查询Business，1有结果，0无结果
	public void queryB() {
		// A stored non-empty bBusiness sets PhoneMacUtil.bB to 1, and a missing bphone sets it to
		// 0.
		MainActivity mainActivity = (MainActivity) getActivity();
		PhoneMacUtil.InitActivity(mainActivity);

		String vBusiness = UsageInfoKeeper.readUsageInfo(mainActivity, "bBusiness");
		String vPhone = UsageInfoKeeper.readUsageInfo(mainActivity, "bphone");

		// 已有Business则为1，无BusinessPhone则为0
		if (vBusiness != null && !vBusiness.equals("")) {
			PhoneMacUtil.bB = 1;
		} else {

			if (vPhone == null) {
				PhoneMacUtil.bB = 0;
			} else {
				// 调用库，获取BusinessPhone对应的Business
				JSONObject sender = new JSONObject();
				try {
					sender.put("phone", vPhone);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This branch does not set bB itself, so the check below sees whatever value bB
				// holds once this call returns.
				new HttpPostAPI(mainActivity, "/user/IsEntity", sender).Post();// 查询business
			}

		}
		// When bB is 1, the stored phone is appended to the page URL and opened in
		// WebViewActivity; otherwise PhoneMacUtil asks the user for a phone number.
		if (PhoneMacUtil.bB == 1) {
			String BusinessPhoneSave = UsageInfoKeeper.readUsageInfo(PhoneMacUtil.context_public, "bphone");
			String url = "http://web.example/?p=" + BusinessPhoneSave;
			Intent i = new Intent(mainActivity, WebViewActivity.class);
			i.putExtra("url", url);
			startActivity(i);
		} else {
			PhoneMacUtil.InputBusinessPhone();// 弹出对话框
		}
	}

	@Override
	public void onClick(View v) {
		// Every click, whatever the row, first broadcasts ACTION_START_DISCOVER before the switch
		// below runs.
		MainActivity mainActivity = (MainActivity) getActivity();
		Intent intentReceiverDiscover = new Intent("ACTION_START_DISCOVER");
		mainActivity.sendBroadcast(intentReceiverDiscover);
		switch (v.getId()) {
		case R.id.tv_reqing:// 请车商按钮判定
			queryB();
			break;
		case R.id.tv_simulation:
			break;
		case R.id.txt_theme_default:
			break;
		case R.id.layout_login:
			if (mainActivity != null) {
				// When logged in, this logs out and stays on the menu. When logged out, it stops
				// auto-reconnect and drops the BLE link before opening LoginActivity and closing
				// MainActivity.
				if (SessionManager.getInstance().isLogin()) {
					doLogout();
				} else {
					MyApplication.getBLEService().stopAutoReconnect();
					MyApplication.getBLEService().disconnectBLEDevice();
					Intent intent = new Intent(mainActivity, LoginActivity.class);
					startActivity(intent);
					mainActivity.finish();
				}
			}
			break;
		case R.id.layout_change_pwd:
			// Allowed only while a device is connected; the first character of the queried version
			// decides which devices get the registration-day limit.
			if (SessionManager.getInstance().isConnected()) {
				String strFront = PhoneMacUtil.QueryVersion();
				if (strFront != null) {
					// If the version text starts with E or W and registration is seven days old or
					// less, the change is refused; for example, 7 days blocks it and 8 allows it.
					String tagFront = strFront.substring(0, 1);
					if (tagFront.equals("E") || tagFront.equals("W")) {
						if (PhoneMacUtil.GetRegDays() <= 7) {
							ToastHelper.showToast("非车主，禁止修改");// 不满足开通天数，禁止修改
							return;
						}
					}
				}
				if (mainActivity != null) {
					Intent driveIntent = new Intent(mainActivity, ChangePwdActivity.class);
					startActivity(driveIntent);
				}
			} else {
				ToastHelper.showToast(R.string.error_device_not_connect);
			}
			break;
		case R.id.layout_edit_model:
			if (mStateListener != null) {
				mStateListener.onChanged();
			}
			break;
		case R.id.layout_theme:
			toggleThemeLayout();
			break;
		case R.id.layout_settings:
			if (mainActivity != null) {
				Intent i = new Intent(mainActivity, SettingsActivity.class);
				SettingsActivity.mParenntActivity = mainActivity;
				// Request code 1 is matched in onActivityResult, which finishes the host activity
				// on RESULT_OK.
				startActivityForResult(i, 1);
			}
			break;
		case R.id.layout_about:
			if (mainActivity != null) {
				if (SessionManager.getInstance().isConnected()) {// 当前蓝牙连接
					if (mBLEService != null) {
						// Asks the device for its version before AboutActivity opens; without a
						// connected device the request is skipped, but the screen still opens.
						mBLEService.sendDataToDevice("getversion".getBytes());
						Log.d(TAG, "Send get version");
					}

				}

				Intent i = new Intent(mainActivity, AboutActivity.class);
				startActivity(i);
			}
			break;
		case R.id.layout_feedback:
			if (mainActivity != null) {
				mainActivity.toggle();

				Intent i = new Intent(mainActivity, FeedbackActivity.class);
				startActivity(i);
			}
			break;
		case R.id.layout_my_device:
			if (mainActivity != null) {
				Intent i = new Intent(mainActivity, MyDevicesActivity.class);
				startActivity(i);
			}
			break;
		case R.id.layout_user_manage:
			// User management and the device log both need a connected device and an admin
			// session; each failed check shows its own toast.
			if (SessionManager.getInstance().isConnected()) {
				if (SessionManager.getInstance().isAdmin()) {
					if (mainActivity != null) {
						Intent i = new Intent(mainActivity, UserManageActivity.class);
						startActivity(i);
					}
				} else {
					ToastHelper.showToast(R.string.error_user_no_permission);
				}
			} else {
				ToastHelper.showToast(R.string.error_device_not_connect);
			}
			break;
		case R.id.layout_device_log:
			if (SessionManager.getInstance().isConnected()) {
				if (SessionManager.getInstance().isAdmin()) {
					if (mainActivity != null) {
						Intent i = new Intent(mainActivity, DeviceLogActivity.class);
						startActivity(i);
					}
				} else {
					ToastHelper.showToast(R.string.error_user_no_permission);
				}
			} else {
				ToastHelper.showToast(R.string.error_device_not_connect);
			}
			break;
		case R.id.layout_user_log:
			if (mainActivity != null) {
				Intent i = new Intent(mainActivity, UserLogActivity.class);
				startActivity(i);
			}
			break;
		case R.id.layout_device_apply:
			if (mainActivity != null) {
				Intent i = new Intent(mainActivity, DeviceApplysActivity.class);
				startActivity(i);
			}
			break;
		// The audi and blekey entries both store theme index 0 and differ only in the theme name;
		// science stores 9 and technology 10. Each case notifies the listener, saves the index,
		// sets the theme and swaps the main content fragment.
		case R.id.tv_audi:
			if (mThemeListener != null) {
				mThemeListener.onChanged(ThemeInfoKeeper.THEME_RES_ID[0]);
			}
			ThemeInfoKeeper.writeThemeInfo(getActivity(), 0);
			ThemeUtil.setTheme(mainActivity, "com.norletia.tggble.theme.audi");
			mainActivity.switchContent(ThemeUtil.getThemeFragment(mainActivity));
			break;
		case R.id.tv_custom:
			if (mThemeListener != null) {
				mThemeListener.onChanged(ThemeInfoKeeper.THEME_RES_ID[0]);
			}
			ThemeInfoKeeper.writeThemeInfo(getActivity(), 0);
			ThemeUtil.setTheme(mainActivity, "com.norletia.tggble.theme.blekey");
			mainActivity.switchContent(ThemeUtil.getThemeFragment(mainActivity));
			break;
		case R.id.tv_science_theme:
			if (mThemeListener != null) {
				mThemeListener.onChanged(ThemeInfoKeeper.THEME_RES_ID[9]);
			}
			ThemeInfoKeeper.writeThemeInfo(getActivity(), 9);
			ThemeUtil.setTheme(mainActivity, "com.norletia.tggble.theme.science");
			mainActivity.switchContent(ThemeUtil.getThemeFragment(mainActivity));
			break;
		case R.id.tv_technology:
			if (mThemeListener != null) {
				mThemeListener.onChanged(ThemeInfoKeeper.THEME_RES_ID[10]);
			}
			ThemeInfoKeeper.writeThemeInfo(getActivity(), 10);
			ThemeUtil.setTheme(mainActivity, "com.norletia.tggble.theme.technology");
			mainActivity.switchContent(ThemeUtil.getThemeFragment(mainActivity));
			break;
		case R.id.tv_qrcode:
			Intent intentQRCode = new Intent();
			intentQRCode.setAction("android.intent.action.VIEW");
			intentQRCode.setData(Uri.parse("http://qr.example/app/"));
			startActivity(intentQRCode);
			break;
		case R.id.layout_reset_settings:
			resetDeviecPairedPwd();
			break;
		case R.id.layout_oad:
			if (SessionManager.getInstance().isConnected()) {
				// Upgrades started from this menu go through UpgradeBleDevice, and only while a
				// device is connected.
				new UpgradeBleDevice(getActivity()).showVerifyDialog();
			} else {
				ToastHelper.showToast("未连接设备");
			}
			break;
		case R.id.layout_query:
			startActivity(new Intent(getActivity(), QueryPeccancyActivity.class));
			break;
		case R.id.layout_exit:
			MyApplication.getInstance().exit();
			break;
		case R.id.layout_explain:
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse("http://qr05.cn/E9F6Gh"));
			startActivity(intent);
			break;
		case R.id.layout_change_theme: // theme界面图片展示导航
			break;
		default:
			break;
		}
	}

	/**
	 * SettingsActivity返回RESULT_OK时finish所在Activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the settings request (code 1) returning RESULT_OK closes the host activity.
		if (requestCode == 1 && resultCode == MainActivity.RESULT_OK) {
			getActivity().finish();
		}
	}

	// 模块恢复出厂设置
	private void resetDeviecPairedPwd() {
		// Asks for confirmation. On yes, it sends the reset command and opens the system Bluetooth
		// settings screen; on no, it just closes the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());// 提示框
		alertDialog.setTitle(getResources().getString(R.string.promptinformation));
		alertDialog.setMessage(getResources().getString(R.string.restore));
		alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendDefaultSetting();

				Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			}
		});
		alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}

	/**
	 * 升级需要的处理
	 */
	private String pwd_upgrade = "";
	/**
	 * progressDialog is the download progress bar, created when myHandler gets UPGRADE_START_FLAG.
	 * pwd_upgrade holds the code typed in deviceOAD and is checked again in downLoadBin.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Shows the tip banner and a non-cancelable dialog that asks for an upgrade code. With a
	 * network and the expected code it starts requestGet; otherwise it hides the banner and either
	 * reports a wrong code or opens network settings.
	 */
	private void deviceOAD() {
		layout_tip.setVisibility(View.VISIBLE);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.layout_oadpassword, null);
		final EditText et_oadpassword = (EditText) v.findViewById(R.id.et_oadpassword);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setMessage(getResources().getString(R.string.isupdate));
		alertDialog.setView(v);
		alertDialog.setCancelable(false);

		alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				pwd_upgrade = et_oadpassword.getText().toString().trim();
				if (NetUtil.isConnected(getActivity())) {
					if (!TextUtils.isEmpty(pwd_upgrade) && pwd_upgrade.equals("131")) {
						requestGet();
					} else {
						layout_tip.setVisibility(View.GONE);
						ToastHelper.showToast("输入密码错误");
					}
				} else {
					layout_tip.setVisibility(View.GONE);
					NetUtil.openSetting(getActivity());
				}
			}
		});
		alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				layout_tip.setVisibility(View.GONE);
			}
		});
		alertDialog.create().show();
	}

	private void requestGet() {
		// Probes the image URL on a worker thread with 5 s connect and read timeouts, and reports
		// back only through myHandler messages.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String url = "http://firmware.example/download/" + UpgradeBleDevice.getFileName();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setUseCaches(true);
					conn.setRequestMethod("GET"); // 必须要大写
					conn.setRequestProperty("Content-Type", "application/json");
					conn.addRequestProperty("Connection", "Keep-Alive");
					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						String response = streamToString(is);
						// An HTTP 200 whose body equals the server's not-found text counts as
						// missing, and any other 200 body triggers the download; non-200 codes and
						// exceptions report an error.
						if ("Not Found Error 404".equals(response)) {
							myHandler.sendEmptyMessage(UNKONW_ERROR_CODE);
						} else {
							myHandler.sendEmptyMessage(DOWNLOAD_START_FLAG);
						}
						conn.disconnect();
					} else {
						Log.e("TAG", "请求失败");
						myHandler.sendEmptyMessage(UNKONW_ERROR_CODE);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					myHandler.sendEmptyMessage(UNKONW_ERROR_CODE);
				}
			}
		}.start();
	}

	/**
	 * Reads the stream in 1 KB chunks until end of stream, decodes it with the platform default
	 * charset and closes the stream; it returns null if reading fails.
	 */
	public String streamToString(InputStream is) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 将流中的数据全部读出来存到ByteArrayOutputStream中
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.close();
			is.close();
			// 将ByteArrayOutputStream按默认编码转换成字符串
			byte[] byteArray = baos.toByteArray();
			return new String(byteArray);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	private void downLoadBin() {
		// Checks the stored code again. The download code fetches a fresh image, a second fixed
		// code skips the download and programs the file already on storage, and any other code
		// shows a toast.
		if (!TextUtils.isEmpty(pwd_upgrade) && pwd_upgrade.equals("131")) {
			boolean create_file = createFile();

			if (!create_file) {
				Toast.makeText(getActivity(), "文件创建失败，请重试", Toast.LENGTH_SHORT).show();
				return;
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						HttpUtils httpUtils = new HttpUtils();
						String fileUrl = "http://firmware.example/download/" + UpgradeBleDevice.getFileName();
						final String targetUrl = "/sdcard/QCarkey/" + UpgradeBleDevice.getFileName();// 保存的位置
						// Download with resume enabled and renaming from the response allowed; the
						// callbacks feed myHandler for the dialog and, on success, start the image
						// switch.
						httpUtils.download(fileUrl, targetUrl, true, // true：支持断点续传
								true, // true：如果从请求返回信息中获取到文件名，下载完成后自动重命名
								new RequestCallBack<File>() {
									@Override
									public void onStart() {
										super.onStart();
										Log.i(TAG, "onStart");
										myHandler.sendEmptyMessage(UPGRADE_START_FLAG);
									}

									@Override
									public void onLoading(long total, long current, boolean isUploading) {
										super.onLoading(total, current, isUploading);
										// The percent is current*100/total in long arithmetic, for
										// example 300 of 1200 bytes gives 25; the preference flag
										// set here is cleared again in startProgramming.
										int percents = (int) ((current * 100) / total);
										Log.i(TAG, "onLoading =  " + percents);
										SPUtils.put(getActivity(), getResources().getString(R.string.isstartprogrming), true);
										Message message = Message.obtain();
										message.what = UPGRADE_PROGRESS_FLAG;
										message.arg1 = percents;
										myHandler.sendMessage(message);
									}

									@Override
									public void onFailure(HttpException error, String msg) {
										Log.i(TAG, "onFailure");
										Log.e("TAG", "======" + error.getMessage() + msg);
										progressDialog.dismiss();
										ToastHelper.showToast("服务器异常");
										layout_tip.setVisibility(View.GONE);

										myHandler.removeCallbacksAndMessages(null);

									}

									@Override
									public void onSuccess(ResponseInfo<File> responseInfo) {
										Log.e("TAG", responseInfo.reasonPhrase + "");
										Log.i(TAG, "success");
										progressDialog.dismiss();
										// Writes the image-switch command to the TX
										// characteristic, disables auto-reconnect, records the MAC
										// and sets isOAD so the disconnect receiver reconnects.
										// After 2 s the link is dropped and a scan starts.
										BluetoothGattCharacteristic characteristic = getBTGattCharacteristic();

										if (mBLEService != null && characteristic != null) {
											Log.i(TAG, "goimagea");
											characteristic.setValue("goimagea");
											boolean success = mBLEService.writeCharacteristic(characteristic);
											Log.e("TAG", "write  Characteristic ? ====" + success);
											mBLEService.disableAutoReconnect();
											deviceMac = SessionManager.getInstance().getLatestDeviceMac();

											isOAD = true;
											// 断开当前连接并重新扫描
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													if (mBLEService != null) {
														mBLEService.disconnectBLEDevice();
														mBLEService.startScanDevice();
													}
												}
											}, 2000);
										}
										// startTest runs even if the command could not be sent;
										// its polling waits for the reconnected device to list
										// four services.
										startTest();
										isFileDownLoadSuccess = true;
									}
								});
					}
				}).start();
			}
		} else {
			if (pwd_upgrade.equals("111")) {
				checkOad();
				startOADUpdata();
			} else {
				Toast.makeText(getActivity(), "升级密码不正确", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructs the fragment.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPGRADE_PROGRESS_FLAG:
				if (progressDialog != null) {
					// At 100 the bar is filled and closed in one step.
					if (msg.arg1 == 100) {
						progressDialog.setProgress(msg.arg1);
						progressDialog.dismiss();
					} else {
						progressDialog.setProgress(msg.arg1);
					}
				}
				// Each case clears every message still queued on this handler, so only messages
				// sent after this point are handled.
				this.removeCallbacksAndMessages(null);
				break;
			case UNKONW_ERROR_CODE:
				ToastHelper.showToast("文件资源未找到");
				layout_tip.setVisibility(View.GONE);
				this.removeCallbacksAndMessages(null);
				break;

			case UPGRADE_START_FLAG:
				// A fresh horizontal 0-100 dialog is built for each download start, replacing any
				// earlier one.
				progressDialog = null;
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle("正在下载更新包");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
				this.removeCallbacksAndMessages(null);
				break;
			case DOWNLOAD_START_FLAG:
				myHandler.removeCallbacksAndMessages(null);
				// The probe succeeded; downLoadBin checks the code again before fetching.
				downLoadBin();
				break;
			default:
				break;
			}

		}

	};

	/***************************************
	 * OAD
	 ***************************************************************/
	public void checkOad() {
		// Finds mOadService and mConnControlService by UUID in the current service list, resetting
		// both first so a match from an earlier connection is not reused.
		mServiceList = new ArrayList<BluetoothGattService>();
		mServiceList = mBLEService.getSupportedGattServices();
		mOadService = null;
		mConnControlService = null;
		Log.i(TAG, "mServiceList" + " size = " + mServiceList.size());
		if (mServiceList != null && mServiceList.size() > 0) {
			// in the loop,we need to find two services, one is OAD service
			// and the other is Connection Control

			for (int i = 0; i < mServiceList.size(); i++) {
				// Once both services are found, the remaining entries are skipped.
				if (mOadService == null || mConnControlService == null) {// stop once both have a value
					BluetoothGattService srv = mServiceList.get(i);
					Log.e("TAG", "uuid of the srv is ====" + srv.getUuid());
					if (srv.getUuid().equals(BLEGattInfo.OAD_SERVICE_UUID)) {
						mOadService = srv;
					}

					if (srv.getUuid().equals(BLEGattInfo.CC_SERVICE_UUID)) {
						mConnControlService = srv;
					}
				}
			}
		}

	}

	public void startOADUpdata() {
		Log.e("TAG", "enter upgrade process");
		// Needs the OAD service with exactly two characteristics and the connection-control
		// service with at least three; characteristics are taken by position, not by UUID.
		if (mOadService != null && mConnControlService != null) {
			mCharListOad = mOadService.getCharacteristics();
			mCharListCc = mConnControlService.getCharacteristics();
			mServiceOk = mCharListOad.size() == 2 && mCharListCc.size() >= 3;

			if (mServiceOk) {
				mCharIdentify = mCharListOad.get(0); // 找到对应的Characteristic
				mCharBlock = mCharListOad.get(1);
				mCharConnReq = mCharListCc.get(1);
				Log.i(TAG, "UUID OK");
			}
			// The file is loaded even when the service check fails. Programming starts only if
			// both succeed; otherwise the dialogs close and a load-failure toast appears.
			boolean bFileLoaded = loadFile();
			if (mServiceOk && bFileLoaded) {
				startProgramming();
			} else { // 判断是否弹窗
				if (upgradeDialog != null && upgradeDialog.isShowing()) {
					layout_tip.setVisibility(View.GONE);
					upgradeDialog.dismiss();
				}
				layout_tip.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "加载文件失败", Toast.LENGTH_SHORT).show();// 用户提示
			}
		} else {
			Log.i(TAG, "mOadService || mConnControlService = null");
			Toast.makeText(getActivity(), "请尝试重新下载更新", Toast.LENGTH_SHORT).show();
			layout_tip.setVisibility(View.GONE);
			// Without both services, it reconnects to deviceMac so the device can be tried again.
			mBLEService.connectBLEDevice(deviceMac);

		}
	}

	public void startTest() {

		// Arms the polling loop and runs checkOad once right away; after 3 s it starts a thread
		// that polls the service list every 500 ms.
		flag_imageA_service = true;
		checkOad();
		final IStatusDialog mStatusDialog = new IStatusDialog(getActivity(), R.string.airupdata, IStatusDialog.DialogStyle.PROGRESS);

		mStatusDialog.setCancelable(false);
		mStatusDialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mStatusDialog != null && mStatusDialog.isShowing()) {
							mStatusDialog.dismiss();
						}
						// 轮询直到设备提供4个服务后开始升级
						while (flag_imageA_service) {
							if (mBLEService != null) {
								List<BluetoothGattService> serviceList = new ArrayList<BluetoothGattService>();
								serviceList = mBLEService.getSupportedGattServices();// 从远程设备取服务列表
								// The upgrade starts only when exactly four services are listed.
								// The flag is cleared first, so the loop ends and startOADUpdata
								// runs once per startTest call, on the UI thread.
								if (serviceList != null && serviceList.size() == 4) {

									if (flag_imageA_service) {
										flag_imageA_service = false;
										checkOad();

										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// upgradeDialog is created once and shown again on
												// later upgrades.
												if (upgradeDialog == null) {
													upgradeDialog = new ProgressDialog(getActivity());
													upgradeDialog.setTitle("升级中...");
													upgradeDialog.setMax(100);
													upgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
													upgradeDialog.setCancelable(false);
													upgradeDialog.setCanceledOnTouchOutside(false);
													upgradeDialog.show();
												} else {
													upgradeDialog.show();
												}
												startOADUpdata();
											}
										});

									}
								}
							}

							try {

								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}, 3000);
	}

	/**
	 * OAD 开始编程。
	 */
	private void startProgramming() {
		// 发送镜像头以识别目标，然后定时发送数据块
		byte[] tmpBuf = new byte[12];
		// Set before the timer starts, so the first tick already sends block 0.
		mProgramming = true;

		// Clears the preference flag that onLoading set to true during the download.
		SPUtils.put(getActivity(), getResources().getString(R.string.isstartprogrming), false);
		// prepare identify packet
		tmpBuf[0] = Conversion.loUint16(mFileImgHdr.ver);
		tmpBuf[1] = Conversion.hiUint16(mFileImgHdr.ver);
		tmpBuf[2] = Conversion.loUint16(mFileImgHdr.len);
		tmpBuf[3] = Conversion.hiUint16(mFileImgHdr.len);

		System.arraycopy(mFileImgHdr.uid, 0, tmpBuf, 4, 4);

		mCharIdentify.setValue(tmpBuf);
		// The identify write is sent without response, and its result is not checked before the
		// timer starts.
		mCharIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		mBLEService.writeCharacteristic(mCharIdentify);
		mProgInfo.reset();
		mTimer = null;
		mTimer = new Timer();
		mTimerTask = new ProgTimerTask();
		// Ticks start at once and repeat every PKT_INTERVAL ms on the Timer's own thread;
		// ProgTimerTask sends one block per tick.
		mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);

	}

	/**
	 * OAD 结束编程。
	 */
	private void stopProgramming() {
		// Expects startProgramming to have created mTimer and mTimerTask. Clearing isOAD stops the
		// receiver from reconnecting on the next disconnect.
		mTimer.cancel();
		mTimer.purge();
		mTimerTask.cancel();
		mTimerTask = null;
		mProgramming = false;
		isOAD = false;
		layout_tip.setVisibility(View.GONE);
		if (upgradeDialog != null && upgradeDialog.isShowing()) {
			upgradeDialog.setTitle("更新完成");
			upgradeDialog.dismiss();
		}
		Log.i(TAG, "OAD SUCCESS");
	}

	private void displayStats() {
		// Whole seconds elapsed, for example 12,550 ms gives 12; the title shows elapsed time
		// against the estimate from loadFile.
		int duration = mProgInfo.duration / 1000;
		int throughput = 0;
		if (duration > 0) {
			throughput = mProgInfo.writeBytes / duration;
		}

		if (upgradeDialog != null && upgradeDialog.isShowing()) {
			upgradeDialog.setTitle("升级剩余时间" + duration + "/" + mEstDuration + " 秒");
		}
	}

	/*
	 * Loads the specified file
	 */
	private boolean loadFile() {
		// Reads up to mFileBuffer.length bytes in a single read call; an IOException, including a
		// missing file, returns false without touching the header.
		boolean status = true;
		String fileName = "/sdcard/QCarkey/" + UpgradeBleDevice.getFileName();
		File mSDFile = new File(fileName);

		FileInputStream fis;

		try {
			fis = new FileInputStream(mSDFile);
			fis.read(mFileBuffer, 0, mFileBuffer.length);
			fis.close();
		} catch (IOException e1) {
			status = false;
		}

		// Header fields come from fixed offsets: version from bytes 4-5, length from bytes 6-7 and
		// uid from bytes 8-11.
		if (status) {
			// Store the file version bytes
			mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);

			// Store the file length bytes
			mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);

			// Check image type
			if ((mFileImgHdr.ver & 1) == 1) {
				mFileImgHdr.imgType = 'B';
			} else {
				mFileImgHdr.imgType = 'A';
			}

			// Store the file UID bytes
			System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

			// Calculate and display time estimate for programming
			mEstDuration = (int) ((mFileImgHdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE) / OAD_BLOCK_SIZE) / 1000;

			// mEstDuration above is len*50*4/16/1000 seconds; for example, len 8000 gives 100 s,
			// which matches 2000 blocks at 50 ms each. The stats refresh is posted to the UI
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayStats();
				}
			});
		}
		return status;
	}

	private void toggleThemeLayout() {
		// isShown also needs every ancestor to be visible, so a panel inside a hidden parent
		// counts as hidden and is set to VISIBLE.
		if (mChangeThemeLayout.isShown())
			mChangeThemeLayout.setVisibility(View.GONE);
		else
			mChangeThemeLayout.setVisibility(View.VISIBLE);
	}

	public void hideChangeThemeLayout() {
		mChangeThemeLayout.setVisibility(View.GONE);
	}

	// 是否显示登录
	public void showLoginLayout(boolean isLogout) {
		// true hides the five account rows and labels the row for login; false shows them and
		// labels it for logout. The login row stays visible in both cases.
		if (isLogout) {
			mLoginTxt.setText(R.string.login);
			mUserManageLayout.setVisibility(View.GONE);
			mMyDeviceLayout.setVisibility(View.GONE);
			mMyLogLayout.setVisibility(View.GONE);
			mDeviceLogLayout.setVisibility(View.GONE);
			mApplysLayout.setVisibility(View.GONE);
			mLoginLayout.setVisibility(View.VISIBLE);
		} else {
			mLoginTxt.setText(R.string.logout);
			mLoginLayout.setVisibility(View.VISIBLE);
			mUserManageLayout.setVisibility(View.VISIBLE);
			mMyDeviceLayout.setVisibility(View.VISIBLE);
			mMyLogLayout.setVisibility(View.VISIBLE);
			mDeviceLogLayout.setVisibility(View.VISIBLE);
			mApplysLayout.setVisibility(View.VISIBLE);
		}
	}

	private void doLogout() {
		// Logs out the current session user remotely. Only on success is the local session cleared
		// and the menu switched to the logged-out layout; a failure shows the returned message.
		UserLogoutAPI userLogoutAPI = new UserLogoutAPI(getActivity(), SessionManager.getInstance().getUserInfo());
		userLogoutAPI.setOnLogoutListener(new UserLogoutAPI.OnLogoutListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(int errorCode, String mess) {
				ToastHelper.showToast(mess);

			}

			@Override
			public void onSuccess() {
				SessionManager.getInstance().logout();
				showLoginLayout(true);
			}

		});
		userLogoutAPI.logout();
	}

	/**
	 * 编辑状态变化的回调接口
	 * 
	 */
	public interface OnEditStateChangedListener {
		public void onChanged();
	}

	public void setOnEditStateChangedListener(OnEditStateChangedListener listener) {
		this.mStateListener = listener;
	}

	/**
	 * theme变化的回调接口，传入主题资源id
	 * 
	 */
	public interface OnThemeChangedListener {
		public void onChanged(int resId);
	}

	public void setOnThemeChangedListener(OnThemeChangedListener listener) {
		this.mThemeListener = listener;
	}

	/**
	 * Each swatch first switches to the flat theme if another theme is active. It then maps its
	 * view id to an index from 0 to 8, notifies the listener with that THEME_RES_ID entry and
	 * saves the index; an unlisted id falls back to 0.
	 */
	private class OnThemeClickListener implements View.OnClickListener { // 简洁样式颜色选择

		@Override
		public void onClick(View v) {
			MainActivity mainActivity = (MainActivity) getActivity();
			String theme = ThemeUtil.getTheme(mainActivity);
			if (!"com.norletia.tggble.theme.flat".equals(theme)) {
				ThemeUtil.setTheme(mainActivity, "com.norletia.tggble.theme.flat");
				mainActivity.switchContent(ThemeUtil.getThemeFragment(mainActivity));
			}

			int index = 0;
			switch (v.getId()) {
			case R.id.view_custom_1:
				index = 1;
				break;
			case R.id.view_custom_2:
				index = 2;
				break;
			case R.id.view_custom_3:
				index = 3;
				break;
			case R.id.view_custom_4:
				index = 4;
				break;
			case R.id.view_custom_5:
				index = 5;
				break;
			case R.id.view_custom_6:
				index = 6;
				break;
			case R.id.view_custom_7:
				index = 7;
				break;
			case R.id.view_custom_8:
				index = 8;
				break;
			case R.id.view_default:
				index = 0;
				break;
			}
			if (mThemeListener != null) {
				mThemeListener.onChanged(ThemeInfoKeeper.THEME_RES_ID[index]);
			}

			ThemeInfoKeeper.writeThemeInfo(getActivity(), index);
		}
	}

	/**
	 * Ends startTest's polling loop, cancels any block timer and unregisters the receiver
	 * registered in onCreateView; getActivity() must still be attached here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		flag_test = false;
		flag_imageA_service = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
		getActivity().unregisterReceiver(mGattUpdateReceiver);
	}

	/**
	 * 
	 * @return 监听GATT连接状态和数据的IntentFilter
	 */
	private static IntentFilter initGattUpdateIntentFilter() {
		// Five action names are matched as plain strings; mGattUpdateReceiver acts only on
		// ACTION_GATT_DISCONNECTED.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_DATA_AVAILABLE");
		intentFilter.addAction("ACTION_GATT_RSSI");
		return intentFilter;
	}

}
