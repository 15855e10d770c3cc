/*
 * Shows a second key layout whose buttons send lock, unlock, trunk, window and find-car commands
 * through HomeUtil, together with a device name, a Bluetooth state icon, a battery icon and a
 * weather view. A broadcast receiver registered in onCreate and removed in onDetach turns GATT
 * actions into icon changes, battery redraws and an upgrade prompt. onBleStateChange, the
 * MainActivity.OnBleStateChangeListener callback, updates SmartCarView from reply text. The
 * windowTouched flag links the two paths: window touches set it and silence reply handling until a
 * lock or unlock touch clears it.
 */
package com.norletia.tggble.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoza.lib.magicdialog.MagicDialog;
import com.alvoza.lib.magicdialog.OnMagicDialogClickCallback;
import com.norletia.tggble.BaseFragment;
import com.norletia.tggble.MainActivity;
import com.norletia.tggble.R;
import com.norletia.tggble.ble.UpgradeBleDevice;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.utils.HomeUtil;
import com.norletia.tggble.utils.HomeUtil.CMD_DATA_TYPE;
import com.norletia.tggble.utils.SPUtils;
import com.norletia.tggble.utils.SearchCarUtils;
import com.norletia.tggble.utils.Utils;
import com.norletia.tggble.view.SmartCarView;
import com.norletia.tggble.widget.WeatherView;
import com.umeng.analytics.MobclickAgent;

public class ScienceFragment extends BaseFragment implements View.OnTouchListener, MainActivity.OnBleStateChangeListener {
    private static final String TAG = MainFragment.class.getSimpleName();
    private View mFragmentView;
    private Bundle mSavedInstanceState;
    private TextView tv_license_plate;
    private ImageView iv_ble;
    private ImageView iv_power;
    /**
     * Set by drop and rise touches, cleared by lock and unlock touches and left alone by trunk;
     * while it is true, onBleStateChange ignores every reply.
     */
    private boolean windowTouched;
    private SmartCarView smartview;
    private boolean isShowPasswordDialog = false;

    private HomeUtil homeUtil;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                iv_ble.setImageResource(R.drawable.icon_ble_disconnect);
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                iv_ble.setImageResource(R.drawable.icon_ble_connect_01);
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                iv_ble.setImageResource(R.drawable.icon_ble_connect_02);
            } else if ("ACTION_GATT_NET_VERSION_OK".equals(action)) {
                iv_ble.setImageResource(R.drawable.icon_ble_connect_03);
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                if (intent.hasExtra("EXTRA_RX_MSG_DATA")) {
                    // The level is read from SessionManager, not from the intent extra; the extra
                    // being present is what triggers the redraw.
                    int battery = SessionManager.getInstance().getBattery();
                    showBattery(battery);
                }
            } else if ("ACTION_GATT_SERVICES_UPGRADE".equals(action)) {
                judgeUpgrade();
            }
        }
    };

    public static ScienceFragment newInstance() {
        return new ScienceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeUtil = new HomeUtil(getActivity());
        // The filter covers six actions, and each one is handled by a separate branch of
        // mGattUpdateReceiver.
        IntentFilter filter = new IntentFilter("ACTION_GATT_DISCONNECTED");
        for (String a : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_GATT_NET_VERSION_OK",
                "ACTION_DATA_AVAILABLE", "ACTION_GATT_SERVICES_UPGRADE"}) filter.addAction(a);
        // From Android 13 on, the receiver is registered as not exported, so other apps cannot
        // send these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mGattUpdateReceiver, filter);
        }
    }

    private void initView(View mFragmentView) {
        tv_license_plate = (TextView) mFragmentView.findViewById(R.id.tv_license_plate);
        iv_ble = (ImageView) mFragmentView.findViewById(R.id.iv_ble);
        iv_power = (ImageView) mFragmentView.findViewById(R.id.iv_power);
        smartview = (SmartCarView) mFragmentView.findViewById(R.id.smartview);

        smartview.setVisibility(8, 1);
        smartview.setStatus(8, 1);
        // Lock, unlock, trunk and both window buttons go through onTouch, which sends on press
        // and, except for lock and unlock, on release too; seek and start react only to a click.
        mFragmentView.findViewById(R.id.fl_lock).setOnTouchListener(this);
        mFragmentView.findViewById(R.id.fl_unlock).setOnTouchListener(this);
        mFragmentView.findViewById(R.id.fl_trunk).setOnTouchListener(this);
        mFragmentView.findViewById(R.id.fl_drop).setOnTouchListener(this);
        mFragmentView.findViewById(R.id.fl_rise).setOnTouchListener(this);

        mFragmentView.findViewById(R.id.fl_seek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SearchCarUtils(getActivity()).showCarDialog(mSavedInstanceState);
            }
        });
        mFragmentView.findViewById(R.id.fl_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeUtil.sendSms(getActivity());
            }
        });

        // Shows the connected device's name, or its MAC when the name is empty; with no connected
        // device the label keeps its layout text.
        if (SessionManager.getInstance().getConnectDevice() != null) {
            String name = Utils.isEmpty(SessionManager.getInstance().getConnectDevice().getName()) ?
                    SessionManager.getInstance().getConnectDevice().getMac()
                    : SessionManager.getInstance().getConnectDevice().getName();

            tv_license_plate.setText(name);
        }

        tv_license_plate.setOnClickListener(new View.OnClickListener() {
            long[] mHints = new long[4];

            @Override
            public void onClick(View v) {
            }
        });

        // Starts with the ready icon when already connected, since the receiver only reacts to
        // later broadcasts.
        if (SessionManager.getInstance().isConnected()) {
            iv_ble.setImageResource(R.drawable.icon_ble_connect_03);
        }

        // A stored oadupdate flag of true shows the continue-upgrade prompt as soon as the view is
        // built; judgeUpgrade itself still requires a connection.
        boolean isUpdateDelay = (Boolean) SPUtils.get(getActivity(), "oadupdate", false);
        if (isUpdateDelay) {
            judgeUpgrade();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated before initView because initView looks up every child view from this root; the
        // weather view is set up on the same root afterwards.
        mFragmentView = inflater.inflate(R.layout.fragment_science, container, false);
        this.mSavedInstanceState = savedInstanceState;

        initView(mFragmentView);

        new WeatherView(mFragmentView, getActivity()).init();

        return mFragmentView;
    }

    /**
     * Ignored until onCreateView has set mFragmentView.
     */
    public void setFragmentBgResource(int id){
        if(mFragmentView!=null){
            mFragmentView.setBackgroundResource(id);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onCreate, so the receiver stays live from creation to
        // detach.
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    //蓝牙电量
    private void showBattery(int battery) {
        // Five bands by threshold: 33 and above shows icon 06, 32 shows icon 05, 31 shows icon 04,
        // 30 shows icon 02, and anything lower shows icon 01. For example, 31 fails the first two
        // tests and shows icon_power_04.
        if (battery >= 33) {
            iv_power.setImageResource(R.drawable.icon_power_06);
        } else if(battery >= 32){
            iv_power.setImageResource(R.drawable.icon_power_05);
        } else if(battery >= 31){
            iv_power.setImageResource(R.drawable.icon_power_04);
        } else if(battery >= 30){
            iv_power.setImageResource(R.drawable.icon_power_02);
        } else {
            iv_power.setImageResource(R.drawable.icon_power_01);
        }
    }

    private void judgeUpgrade() {
        // The prompt shows only while connected; otherwise nothing happens, and the stored flag is
        // not changed here.
        if (SessionManager.getInstance().isConnected()) {
            final MagicDialog magicDialog=new MagicDialog(getActivity());
            // Not cancelable, so the user must pick a button. Continuing opens the
            // UpgradeBleDevice verification dialog and then dismisses this one; the listener runs
            // no code for cancel.
            magicDialog.cancelable(false)
                    .title("提示")
                    .content("检测到上次升级未完成,是否继续？")
                    .negative("取消").positive("继续")
                    .bold(MagicDialog.MagicDialogButton.POSITIVE)
                    .right(MagicDialog.MagicDialogButton.POSITIVE)
                    .listener(new OnMagicDialogClickCallback() {
                        @Override
                        public void onClick(View v, MagicDialog.MagicDialogButton button, boolean isChecked) {
                            if (button == MagicDialog.MagicDialogButton.POSITIVE) {
                                new UpgradeBleDevice(getActivity()).showVerifyDialog();

                                magicDialog.dissmiss();
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this listener, so
        // the release reaches the same case; presses send with false and releases with true as the
        // second argument.
        final int action = ev.getAction();
        switch (v.getId()) {
            case R.id.fl_drop:
                windowTouched=true;
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_DOWN_WINDOW, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_DOWN_WINDOW, true);
                    return true;
                }
                break;
            case R.id.fl_rise:
                windowTouched=true;
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UP_WINDOW, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UP_WINDOW, true);
                    return true;
                }
                break;

            case R.id.fl_trunk:
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, true);
                    return true;
                }
                break;
            case R.id.fl_lock:
                windowTouched=false;
                // Lock and unlock send only on press; their release sends nothing and returns
                // false.
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_LOCK, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    return false;
                }
                break;
            case R.id.fl_unlock:
                windowTouched=false;
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UNLOCK, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    return false;
                }
                break;
            case R.id.fl_seek:
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_SEARCH, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_SEARCH, true);
                    new SearchCarUtils(getActivity()).showCarDialog(mSavedInstanceState);
                    return true;
                }
                break;
            default:
                break;

        }
        // Other actions such as MOVE or CANCEL, and other views, end here with false, so a
        // cancelled gesture sends no release command.
        return false;
    }

    @Override
    public void onBleStateChange(String state, String data) {
        // Replies are ignored from a drop or rise touch until the next lock or unlock touch.
        if(windowTouched==true){
            return;
        }
        // Only ACTION_DATA_AVAILABLE with a non-null payload counts; the two reply strings set the
        // car view's status to 0 or 1, and any other text leaves it unchanged.
        if ("ACTION_DATA_AVAILABLE".equals(state)) {
            if (data != null) {
                if ("Button3Up OK".equals(data)) {
                    smartview.setStatus(8, 0);
                } else if ("Button1Up OK".equals(data)) {
                    smartview.setStatus(8, 1);
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // This page start and the page end in onPause use the same name, so the two analytics
        // calls pair up.
        MobclickAgent.onPageStart("科幻车钥匙");

    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("科幻车钥匙");
    }

}
