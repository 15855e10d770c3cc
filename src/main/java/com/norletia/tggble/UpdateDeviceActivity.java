/*
 * Runs an over-the-air firmware update of a BLE device, from downloading the image file to writing
 * it block by block to the device's OAD service. After a download succeeds, isOAD is set, and the
 * GATT broadcast receiver reacts to two events: on a disconnect it reconnects to deviceMac, and on
 * service discovery it calls check(). The chain continues through checkOad, startTest,
 * startOADUpdata and loadFile to startProgramming. startProgramming sends the image header, then
 * starts a worker thread (OadTask) that calls programBlock repeatedly, plus a timer that counts
 * elapsed time. The worker thread, the timer thread and the UI thread all share the mProgramming
 * flag, the mProgInfo counters and the file buffer.
 */
package com.norletia.tggble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.norletia.tggble.ble.BLEProfile;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.model.BLEGattInfo;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.Conversion;
import com.norletia.tggble.utils.SPUtils;
import com.norletia.tggble.utils.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateDeviceActivity extends Activity {
	public static final String TAG = "tag";
	private static final String FW_FILE_A = "SensorTagImgA.bin";
	private static final String FW_FILE_B = "SensorTagImgB.bin";

	private static final String FW_CUSTOM_DIRECTORY = Environment.DIRECTORY_DOWNLOADS;
	/**
	 * Each block packet holds a 2-byte little-endian block index followed by OAD_BLOCK_SIZE bytes
	 * of image data.
	 */
	private static final int OAD_BUFFER_SIZE = 2 + 16;
	private static final int OAD_BLOCK_SIZE = 16;
	private static final int SEND_INTERVAL = 20;
	private static final short OAD_CONN_INTERVAL = 12;// 12*1.25ms
	private static final short OAD_SUPERVISION_TIMEOUT = 50;// 50*10ms
	private static final int OAD_IMG_HDR_SIZE = 8;
	private static final int HAL_FLASH_WORD_SIZE = 4;
	/**
	 * 0x40000 is 262144 bytes; loadFile reads at most this much of the image in one call.
	 */
	private static final int FILE_BUFFER_SIZE = 0x40000;
	private static final int BLOCKS_PER_CONNECTION = 4;
	private static final int GATT_WRITE_TIMEOUT = 300; // Milliseconds
	private static final long TIMER_INTERVAL = 1000; // 定时间隔，1000ms
	private static final int PKT_INTERVAL = 20;

	private BluetoothAdapter bleAdapter;
	private BLEService bleService;
	private Button download;
	private String deviceMac;
	private int mEstDuration = 0;

	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	private ImgHdr mFileImgHdr = new ImgHdr();
	private ImgHdr mTargImgHdr = new ImgHdr();

	private Timer mTimer = null;
	private ProgInfo mProgInfo = new ProgInfo();
	private TimerTask mTimerTask = null;

	private BluetoothGattService mOadService;
	private BluetoothGattService mConnControlService;

	private List<BluetoothGattCharacteristic> mCharListOad;
	private List<BluetoothGattCharacteristic> mCharListCc;

	private boolean mServiceOk = false;
	private boolean mProgramming = false;
	private BluetoothGattCharacteristic mCharIdentify = null;
	private BluetoothGattCharacteristic mCharBlock = null;
	private BluetoothGattCharacteristic mCharConnReq = null;

	private boolean isOAD = false;
	private boolean flag_imageA_service = true;

	private List<BluetoothGattService> mServiceList = null;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_device);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
		download = (Button) findViewById(R.id.download);

		bleService = MyApplication.getBLEService();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 the receiver must declare its export mode; RECEIVER_NOT_EXPORTED
			// limits it to broadcasts sent from within this app.
			registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, initGattUpdateIntentFilter());
		}
		initListenet();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would keep a reference
		// to the destroyed activity.
		unregisterReceiver(mGattUpdateReceiver);
	}

	private IntentFilter initGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("ACTION_DATA_AVAILABLE");
		intentFilter.addAction("ACTION_GATT_RSSI");
		return intentFilter;
	}

	private void initListenet() {
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * Expects startOADUpdata to have assigned the characteristics and loadFile to have filled
	 * mFileImgHdr, because reset() derives nBlocks from the header length.
	 */
	private void startProgramming() {
		mProgramming = true;

		// Send the identify request
		byte[] buf = new byte[12];
		buf[0] = Conversion.loUint16(mFileImgHdr.ver);
		buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
		buf[2] = Conversion.loUint16(mFileImgHdr.len);
		buf[3] = Conversion.hiUint16(mFileImgHdr.len);

		System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);

		// Set OAD Image Identify Value
		mCharIdentify.setValue(buf);
		bleService.writeCharacteristic(mCharIdentify);

		// Initialize Stats
		mProgInfo.reset();

		// mProgramming must already be true here, or OadTask's loop would exit at once.
		new Thread(new OadTask()).start();

		mTimer = new Timer();
		mTimerTask = new ProgTimerTask();

		// Zero delay means the first tick runs immediately, and each tick adds TIMER_INTERVAL to
		// the elapsed time.
		mTimer.scheduleAtFixedRate(mTimerTask, 0, TIMER_INTERVAL);
	}

	/**
	 * Touches the progress bar and shows a Toast, so it is called from the UI thread through
	 * programBlock's runOnUiThread. Success means every block was sent: iBlocks equals nBlocks.
	 */
	private void stopProgramming() {
		// Stop progress timer
		mTimer.cancel();
		mTimer.purge();
		mTimerTask.cancel();
		mTimerTask = null;

		mProgramming = false;
		isOAD = false;

		mProgressBar.setProgress(0);

		if (mProgInfo.iBlocks == mProgInfo.nBlocks)
			Toast.makeText(this, "Programming complete!\n", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, "Programming cancelled\n", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called repeatedly from OadTask's thread; each call sends at most one block. Sending stops
	 * when all blocks have gone out or a write is refused. Either way mProgramming becomes false,
	 * which ends OadTask's loop and triggers stopProgramming on the UI thread.
	 */
	private void programBlock() {
		if (mProgramming == false)
			return;

		if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
			mProgramming = true;

			// Prepare block
			mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
			mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);

			// The data offset is iBytes, which grows by 16 per block, so block n carries file
			// bytes 16n to 16n+15.
			System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
			// Send block
			mCharBlock.setValue(mOadBuffer);
			// The counters advance only when the write is accepted; a refused write ends the
			// session without retrying that block.
			if (bleService.writeCharacteristic(mCharBlock)) {// 写文件正确
				// Update stats
				++mProgInfo.iBlocks;
				// Example: after block 511 is accepted, iBlocks is 512, and with nBlocks 2048 the
				// bar shows 512*100/2048 = 25.
				mProgInfo.iBytes += OAD_BLOCK_SIZE;

				// Update progress bar
				mProgressBar.setProgress(mProgInfo.iBlocks * 100 / mProgInfo.nBlocks);
			} else {// 写文件错误
				mProgramming = false;
			}
		} else {
			mProgramming = false;
		}

		// Check if this was last block
		if (!mProgramming) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayStats();
					stopProgramming();
				}
			});
		}
	}

	/**
	 * Example: a header length of 8192 words means 32768 bytes in total. With 8192 bytes sent
	 * after 10 s, the rate is 819 bytes/sec and the estimate is 32768/8192*10 = 40 sec. Nothing is
	 * computed until at least one full second has elapsed.
	 */
	private void displayStats() {
		int progress = mProgInfo.iTimeElapsed / 1000;
		if (progress > 0) {
			int bytesPerSecond = mProgInfo.iBytes / progress;
			int estimate = (int) (((float) (mFileImgHdr.len * HAL_FLASH_WORD_SIZE) / (float) mProgInfo.iBytes) * progress);
			String.format("Time: %d / %d sec", progress, estimate);
			String.format("    Bytes: %d (%d/sec)", mProgInfo.iBytes, bytesPerSecond);
		}
	}

	/**
	 * Deletes any earlier copy first through createFile. The download then runs on its own thread,
	 * and success goes straight into startOADUpdata with isOAD set, so later disconnect and
	 * discovery broadcasts drive the reconnect.
	 */
	private void downLoadBin() {
		if (createFile()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpUtils hUtils = new HttpUtils();
					hUtils.download("http://www.firmware-host.example/download/" + getFileName(), "/sdcard/QCarkey/"
							+ getFileName(), true, true, new RequestCallBack<File>() {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onLoading(long total, long current, boolean isUploading) {
							super.onLoading(total, current, isUploading);
							// Example: 512 of 2048 bytes received logs 25.
							Log.i("TAG", "onLoading =  " + (int) (current * 100 / total));
							SPUtils.put(UpdateDeviceActivity.this,
									getResources().getString(R.string.isstartprogrming), true);
							Message.obtain();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Log.e("TAG", "======" + error.getMessage() + msg);
							ToastHelper.showToast("下载失败，请重新升级");
						}

						@Override
						public void onSuccess(ResponseInfo<File> response) {
							Log.e("TAG", "==============download success===========");
							Log.e("TAG", response.reasonPhrase + "");
							Log.i("tag", "success");
							// Setting isOAD enables the reconnect and check() logic in
							// mGattUpdateReceiver.
							isOAD = true;
							deviceMac = SessionManager.getInstance().getLatestDeviceMac();
							startOADUpdata();
						}
					});
				}
			}).start();
		} else {
			Toast.makeText(this, "文件创建失败，请重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the stream in 1024-byte chunks and decodes the bytes with the platform default
	 * charset; any exception is logged and yields null.
	 */
	public String streamToString(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int len;
			while ((len = in.read(bytes)) != -1) {
				out.write(bytes, 0, len);
			}
			out.close();
			in.close();
			bytes = out.toByteArray();
			return new String(bytes);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			return null;
		}
	}

	/**
	 * Returns true only if the download directory exists or was just created, and no previous
	 * image file remains in it.
	 */
	public boolean createFile() {
		boolean dirExists = false;
		File rootDirectory = new File("/sdcard/QCarkey");
		if (!rootDirectory.exists()) {
			dirExists = rootDirectory.mkdir();

		} else {
			dirExists = true;
		}
		if (dirExists) { // remove a previously downloaded firmware file
			File binFile = new File("/sdcard/QCarkey/" + getFileName());
			if (binFile.exists()) {
				if (binFile.delete()) {
					return true;
				} else {
					return false;
				}

			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Tracks progress; iTimeElapsed is in milliseconds because the timer adds TIMER_INTERVAL each
	 * tick.
	 */
	private class ProgInfo {
		int iBytes = 0;
		short iBlocks = 0;
		short nBlocks = 0;
		int iTimeElapsed = 0;

		void reset() {
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			// The header length counts 4-byte flash words, so one 16-byte block covers 4 words.
			// Example: len 8192 gives 8192/4 = 2048 blocks.
			nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
		}
	}

	/**
	 * Header fields parsed from the image file; ver and len are signed shorts built from two
	 * little-endian bytes.
	 */
	private class ImgHdr {
		short ver;
		short len;
		Character imgType;
		byte[] uid = new byte[4];
	}

	// OAD task
	private class OadTask implements Runnable {

		@Override
		public void run() {
			// Each pass waits SEND_INTERVAL ms and then sends up to BLOCKS_PER_CONNECTION blocks,
			// stopping early once programBlock clears mProgramming.
			while (mProgramming) {
				try {
					Thread.sleep(SEND_INTERVAL);// 延时发送包
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for (int i = 0; i < BLOCKS_PER_CONNECTION & mProgramming; i++) {
					programBlock();
				}
				// Refreshes stats whenever the block counter is a multiple of 100, which includes
				// the moment it reaches 0.
				if (mProgInfo.iBlocks % 100 == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							displayStats();
						}
					});
				}
			}
		}
	}

	// Periodic progress display updater
	private class ProgTimerTask extends TimerTask {
		@Override
		public void run() {
			mProgInfo.iTimeElapsed += TIMER_INTERVAL;
		}
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Reconnection happens only during an update, 500 ms after the link drops, using the
			// MAC stored when the download succeeded or the upgrade command was sent.
			if ("ACTION_GATT_DISCONNECTED".equals(action)) {
				if (isOAD) {
					Log.e("TAG", "111111111111");
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							bleService.connectBLEDevice(deviceMac);
						}
					}, 500);
				}
			} else if ("ACTION_GATT_CONNECTED".equals(action)) {
			} else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e("TAG", "22222222222222");

				if (isOAD) {
					// The Handler is created inside onReceive, which runs on the main thread, so
					// check() also runs on the main thread after 100 ms.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							check();
						}
					}, 100);
				}
			}
		}
	};

	/**
	 * If the device has no TX characteristic but shows exactly 4 services, programming starts
	 * directly. Otherwise the text "goimagea" is written to the TX characteristic. If that write
	 * is accepted, the calling thread sleeps 1 s, auto-reconnect is paused and adapter discovery
	 * starts. After 2 s, discovery is cancelled, the GATT is closed and auto-reconnect resumes.
	 */
	private void stratPrepareUpgrade() {
		Log.e("TAG", "stratPrepareUpgrade");
		BluetoothGattCharacteristic mBGCharacter = getBTGattCharacteristic();
		if (mBGCharacter == null && bleService != null) {
			if (bleService.getSupportedGattServices().size() == 4) {
				checkOad();
				startOADUpdata();
			}
			return;
		}
		Log.e("TAG", "is mBGCharacter null ? ==" + mBGCharacter.getUuid());
		if (bleService != null) {
			if (mBGCharacter != null) {
				Log.i("tag", "goimagea");
				mBGCharacter.setValue("goimagea");
				boolean success = bleService.writeCharacteristic(mBGCharacter);
				Log.e("TAG", "write  Characteristic ? ====" + success);
				if (success) {
					Log.e("TAG", "if true ? send the upgrade cmd to device ");

					bleAdapter = bleService.getmBLEAdapter();
					deviceMac = SessionManager.getInstance().getLatestDeviceMac();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					bleService.setProgramming(true);

					bleService.disableAutoReconnect();

					if (bleAdapter != null) {
						bleAdapter.startDiscovery();
					}

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							bleAdapter.cancelDiscovery();
							bleService.closeBLEGatt();
							bleService.startAutoReconnect();

						}
					}, 2000);
				}
			}
		}
	}

	/**
	 * Sleeps 200 ms on the calling thread before inspecting services. Auto-discovery is stopped
	 * once the OAD and connection-control services are found, and restarted if they are not.
	 */
	private void check() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (checkOad()) {
			startTest();
			bleService.stopAutoDiscover();
		} else {
			bleService.startAutoDiscover();
		}
	}

	private BluetoothGattCharacteristic getBTGattCharacteristic() {

		BluetoothGattService mBGService = bleService.getSupportedGattService();
		if (mBGService == null) {
			return null;
		} else {
			return mBGService.getCharacteristic(BLEProfile.UUID_BLE_SHIELD_TX);
		}

	}

	/**
	 * After 3 s, a background thread polls every 500 ms until exactly 4 services are reported. The
	 * flag is cleared before checkOad, so at most one poll proceeds. startOADUpdata is posted to
	 * the UI thread because it can show Toasts.
	 */
	public void startTest() {
		flag_imageA_service = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// poll until the device exposes the image A service set
						while (flag_imageA_service) {
							if (bleService != null) {
								List<BluetoothGattService> mList = bleService.getSupportedGattServices();
								if (mList != null && mList.size() == 4 && flag_imageA_service) {
									flag_imageA_service = false;
									checkOad();

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											startOADUpdata();
										}
									});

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
	 * Scans the services for the OAD and connection-control UUIDs and stops early once both are
	 * found. It returns true only when both are present and the device reports exactly 4 services.
	 */
	public boolean checkOad() {
		mServiceList = new ArrayList<BluetoothGattService>();
		mServiceList = bleService.getSupportedGattServices();
		mOadService = null;
		mConnControlService = null;
		Log.i("tag", "mServiceList size = " + mServiceList.size());
		if (mServiceList != null && mServiceList.size() > 0) {
			for (int i = 0; i < mServiceList.size(); i++) {
				if (mOadService != null && mConnControlService != null) {
					break;
				}
				BluetoothGattService srv = mServiceList.get(i);
				Log.e("TAG", "uuid of the srv is ====" + srv.getUuid());
				if (srv.getUuid().equals(BLEGattInfo.OAD_SERVICE_UUID)) {
					mOadService = srv;
					Log.e("TAG", "222222222" + (mOadService == null));
				}
				if (srv.getUuid().equals(BLEGattInfo.CC_SERVICE_UUID)) {
					mConnControlService = srv;
					Log.e("TAG", "3333333333333" + (mConnControlService == null));
				}
			}
		}

		if (mServiceList.size() == 4 && mOadService != null && mConnControlService != null) {
			return true;
		} else
			return false;
	}

	/**
	 * The OAD service must expose exactly 2 characteristics (identify at index 0, block at index
	 * 1). The connection-control service needs at least 3, and the connection request is taken
	 * from index 1. Notifications are enabled on the block characteristic before any block is
	 * sent.
	 */
	public void startOADUpdata() {
		Log.e("TAG", "enter upgrade process");
		if (mOadService == null || mConnControlService == null) {
			Log.i("tag", "mOadService || mConnControlService = null");
			Toast.makeText(this, "请尝试重新下载更新", Toast.LENGTH_SHORT).show();
			return;
		}
		mCharListOad = mOadService.getCharacteristics();
		mCharListCc = mConnControlService.getCharacteristics();
		// Check characteristics
		mServiceOk = (mCharListOad.size() == 2) && (mCharListCc.size() >= 3);
		if (mServiceOk) {
			// Assign characteristics
			mCharIdentify = mCharListOad.get(0);
			mCharBlock = mCharListOad.get(1);
			bleService.setCharacteristicNotification(mCharBlock, true);
			mCharConnReq = mCharListCc.get(1);

			Log.i("tag", "UUID OK");
		}
		if (mServiceOk && loadFile()) { // programming file found
			startProgramming();
		} else {
			Toast.makeText(this, "加载文件失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The header sits at file offset 4: version in bytes 4 and 5, length in 6 and 7 (low byte
	 * first), and uid in 8 to 11. An odd version marks image B, an even one image A.
	 */
	private boolean loadFile() {
		File file;
		try {
			file = new File("/sdcard/QCarkey/" + getFileName());
			InputStream imageIn = new FileInputStream(file);
			imageIn.read(mFileBuffer, 0, mFileBuffer.length);
			imageIn.close();
		} catch (IOException e) {
			return false;
		}
		mFileImgHdr.ver = buildUint16(mFileBuffer[5], mFileBuffer[4]);

		mFileImgHdr.len = buildUint16(mFileBuffer[7], mFileBuffer[6]);

		mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 1) ? 'B' : 'A';
		System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

		// Example: len 8192 gives 8192*20*4/16/1000 = 40 seconds, using integer division at each
		// step.
		mEstDuration = mFileImgHdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE / OAD_BLOCK_SIZE / 1000;

		// Show upgrade progress
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayStats();
			}
		});

		return true;

	}

	/**
	 * Masking lo with 0xff stops a byte such as 0x80 from sign-extending to -128. Example: hi 0x12
	 * and lo 0x34 give 0x1234.
	 */
	public static short buildUint16(byte hi, byte lo) {
		return (short) ((hi << 8) + (lo & 0xff));
	}

	/**
	 * Both the download target and loadFile build their path from this name, so they always refer
	 * to the same file.
	 */
	public static String getFileName() {
		return "QCarKey.bin";
	}

}
