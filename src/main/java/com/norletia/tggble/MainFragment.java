/*
 * Shows a grid of BLE button slots and turns each touch on a slot into a press or release command
 * that is written to the connected device over BLEService. Touches are gated by session state: no
 * device connection means nothing is sent, and a logged-in user who has been offline too long gets
 * either a notice or a password check first. A successful press vibrates the phone, and a
 * successful release is reported over the network when the session is a network version. The slot
 * list is reloaded from ModelKeeper on every resume, and an edit mode lets empty slots be filled
 * or filled slots be cleared.
 */
package com.norletia.tggble;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.alvoza.lib.magicdialog.MagicDialog;
import com.alvoza.lib.magicdialog.OnMagicDialogClickCallback;
import com.norletia.tggble.adapter.GridAdapter;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.db.ModelKeeper;
import com.norletia.tggble.db.ThemeInfoKeeper;
import com.norletia.tggble.model.BLEModel;
import com.norletia.tggble.model.BLEModelState;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.model.api.DeviceSwitcherAPI;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends BaseFragment {
    private static final String TAG = MainFragment.class.getSimpleName();
    private SharedPreferences sp;
    private GridView mGridView;
    private View mFragmentView;
    private LinearLayout mEditLayout;

    /**
     * Shared by the grid, the click and delete listeners and onResume; it is only ever refilled in
     * place, never reassigned, so the list object handed to GridAdapter stays the same one.
     */
    private List<BLEModel> mModelList = new ArrayList<>();
    private GridAdapter mAdapter;
    private BLEService mBLEService;

    private boolean iStrue = false;
    private long unusedTimestamp1;
    private long unusedTimestamp2;
    private long unusedTimestamp3;
    private long unusedTimestamp4;
    private long unusedTimestamp5;
    private long unusedTimestamp6;
    private long unusedTimestamp7;
    private long unusedTimestamp8;
    /**
     * One timer serves every sendData call; it is cancelled in onDestroy, and a java.util.Timer
     * that has been cancelled throws IllegalStateException on any later schedule.
     */
    private Timer timer = new Timer();
    private TimerTask task;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_main, null);
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // The stored theme value is used as an index into THEME_RES_ID to get the background
        // drawable; mFragmentView is already assigned at this point, so setFragmentBgResource does
        // apply it.
        int resId = ThemeInfoKeeper.THEME_RES_ID[ThemeInfoKeeper.readThemeInfo(getActivity())];
        setFragmentBgResource(resId);

        mBLEService = MyApplication.getBLEService();

        initView(mFragmentView);

        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing and adding to the existing list rather than assigning a new one keeps the
        // adapter's data source in step with ModelKeeper after returning from AddButtonActivity or
        // another screen.
        mModelList.clear();
        mModelList.addAll(ModelKeeper.getBLEModelList());

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    private void initView(View view) {

        mEditLayout = (LinearLayout) view.findViewById(R.id.layout_edit);
        // Tapping the edit bar flips the adapter between edit and normal state and hides the bar,
        // which setModelEditable shows again when edit mode is turned on.
        mEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.toggleState();
                mEditLayout.setVisibility(View.INVISIBLE);
            }
        });
        mGridView = (GridView) view.findViewById(R.id.gridview);

        mAdapter = new GridAdapter(getActivity(), mModelList);
        mGridView.setAdapter(mAdapter);

        ViewTreeObserver viewObserver = mGridView.getViewTreeObserver();
        // The grid's height is only known after layout, so row height is set on the first global
        // layout and the listener then removes itself so later layouts do not recompute it.
        viewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = mGridView.getMeasuredHeight();
                // Three 10dp gaps are subtracted before splitting into four rows; for example a
                // 1000px grid at density 3 gives a margin of 90px and a row height of (1000 - 90)
                // / 4 = 227.
                int margin = Utils.dp2px(getActivity(), 10) * 3;
                mAdapter.setItemHeight((height - margin) / 4);

            }
        });
        mAdapter.notifyDataSetChanged();

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                BLEModel mModel = mModelList.get(position);
                // Only an empty slot in edit mode opens AddButtonActivity, and positions 0 and 1
                // are excluded, so the first two slots can never be added or, in onDelete,
                // cleared.
                if (mAdapter.isEditModel() && !mModel.isHasModel() && position > 1) {
                    Intent intent = new Intent(getActivity(), AddButtonActivity.class);
                    intent.putExtra("Model", mModel);
                    startActivity(intent);
                }
            }
        });

        mAdapter.setOnDeleteListener(new GridAdapter.OnDeleteListener() {

            @Override
            public void onDelete(int position) {
                if (position > 1) {
                    BLEModel mModel = mModelList.get(position);
                    // Clearing the slot's flag, saving it through ModelKeeper and refreshing the
                    // grid marks the slot as empty without removing it from the list, so grid
                    // positions do not shift.
                    mModel.setHasModel(0);

                    //更新该Model数据
                    ModelKeeper.updateBLEModelList(mModel);
                    mAdapter.notifyDataSetChanged();
                }
            }

        });

        mAdapter.setOnTouchedListener(new GridAdapter.OnTouchedListener() {

            @Override
            public void onTouched(boolean isUp, int position) {
                // Grid positions start at 0 while commands are numbered from 1, so the first cell
                // sends command 1.
                int pos = position + 1;
                Log.d(TAG, "----On Touch---IsUp="+isUp+"; Position="+pos+"----");
                if (!SessionManager.getInstance().isConnected()) {
                    Log.e(TAG, "---- Device not connect ----");
                    return;
                }
                
                // 如果已登录并且离线时间值 < 0, 弹出提示框下发
                if (SessionManager.getInstance().isLogin()) {
                    int state = SessionManager.getInstance().offlineState();
                    // -3: 离线超过24小时, -2: 离线超过10分钟
                    if (state == -3) {
                        // The notice and the password dialog are shown on press only; the matching
                        // release returns early too, so in these two states no command goes out
                        // from the touch itself.
                        if (!isUp) {
                            DialogUtils.showDialog(getActivity(), 
                                    R.string.getui_offline, 
                                    R.string.tips_getui_offline_24h, 
                                    R.string.ok, -1, null);
                        }
                        return;
                    } else if (state == -2) {
                        // 弹窗验证用户密码并发送控制命令
                        if (!isUp) {
                            verifyUserPwd(pos);
                        }
                        return;
                    }
                }
                
                // 发送数据
                sendControlToDevice(pos, isUp);
            }
        });
    }
    
    private void verifyUserPwd(final int position) {
        // A password prompt for the 10-minute offline case; a correct password replays a full
        // press and release for the given position.
        new MagicDialog(getActivity())
                .title("校验密码")
                .content(R.string.tips_getui_offline_10min)
                .hint("请输入您的用户密码")
                .warning()
                .positive("校验")
                .negative("取消")
                .bold(MagicDialog.MagicDialogButton.POSITIVE)
                .right(MagicDialog.MagicDialogButton.POSITIVE)
                .listener( new OnMagicDialogClickCallback() {
                    @Override
                    public boolean onClick(View v, MagicDialog.MagicDialogButton button, 
                            EditText input, boolean isChecked) {
                        // 点击确定按钮
                        if (button == MagicDialog.MagicDialogButton.POSITIVE) {
                            // Returning false is the path for an empty entry, after the field is
                            // shaken; every other path, including a wrong password or a null
                            // UserInfo, returns true.
                            String pwd = input.getText().toString();
                            // 验证是否为空
                            if (Utils.isEmpty(pwd)) {
                                AnimUtils.sharkEditText(getActivity(), input);
                                return false;
                            } else {
                                UserInfo userInfo = SessionManager.getInstance().getUserInfo();
                                if (null != userInfo) {
                                    // 验证密码是否正确
                                    if (pwd.equals(userInfo.getPwd())) {
                                        ToastHelper.showToast("密码校验通过！");
                                        // 密码校验通过，发送蓝牙控制命令
                                        sendControlToDevice(position, false);
                                        // The release is posted 400 ms after the press on a
                                        // Handler bound to the current thread's looper, imitating
                                        // a short tap on the device.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendControlToDevice(position, true);
                                            }
                                        }, 400);
                                    } else {
                                        ToastHelper.showToast("密码校验失败！");
                                    }
                                }
                            }
                        }
                        
                        return true;
                    }
                })
                .show();
    }
    
    /**
     * 给蓝牙下发控制命令
     * @param position
     * @param isUp
     */
    private void sendControlToDevice(int position, boolean isUp) {
        Log.d(TAG, "send data ......");
        byte[] b = null;
        boolean needVibrate = false;
        // 命令为 ASCII 文本 "ButtonNDown" / "ButtonNUp"
        switch (position) {
        case 1:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 49, 68, 111, 119, 110};
                // Only press commands request vibration, so a release never vibrates.
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 49, 85, 112};
            }
            break;
        case 2:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 51, 68, 111, 119, 110};
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 51, 85, 112};
            }
            break;
        case 3:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 50, 68, 111, 119, 110};
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 50, 85, 112};
            }
            break;
        case 4:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 52, 68, 111, 119, 110};
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 52, 85, 112};
            }
            break;
        case 5:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 53, 68, 111, 119, 110};
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 53, 85, 112};
            }
            break;
        case 6:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 54, 68, 111, 119, 110};
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 54, 85, 112};
            }
            break;
        case 7:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 55, 68, 111, 119, 110};
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 55, 85, 112};
            }
            break;
        case 8:
            if (!isUp) {
                b = new byte[]{66, 117, 116, 116, 111, 110, 56, 68, 111, 119, 110};
                needVibrate = true;
            } else {
                b = new byte[]{66, 117, 116, 116, 111, 110, 56, 85, 112};
            }
            break;
        default:
            break;
        }
        
        if (null != b) {
            try {
                Log.d("MainFragment", "===Write Value = " + new String(b, "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            boolean ret = mBLEService.sendDataToDevice(b);
            
            // Vibration waits for sendDataToDevice to report success, so a failed write gives no
            // feedback; the vibrator is fetched from the Application context and runs for 300 ms.
            if (ret && needVibrate) {
                Vibrator vibrator = (Vibrator) getActivity().getApplication()
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            }
            
            // 发送成功并且为网络版本,上报蓝牙控制命令
            if (ret && isUp && SessionManager.getInstance().isNetworkVersion()) {
                reportSwitchDevice(position == 1);
            }
        }
    }
    
    private void reportSwitchDevice(boolean isOpen) {
        // The device MAC and user info are read from SessionManager at call time, so the report
        // goes to the most recent device of the current session.
        String mac = SessionManager.getInstance().getLatestDeviceMac();
        DeviceSwitcherAPI switchAPI = new DeviceSwitcherAPI(getActivity(), 
                SessionManager.getInstance().getUserInfo());
        if (isOpen) {
            switchAPI.open(mac);
        } else {
            switchAPI.close(mac);
        }
    }

    /**
     * 设置Fragment背景
     *
     * @param resId
     */
    public void setFragmentBgResource(int resId) {
        // Before onCreateView has run, mFragmentView is null and the call does nothing.
        if (mFragmentView != null) {
            mFragmentView.setBackgroundResource(resId);
        }
    }

    /**
     * 设置模式为是否可编辑
     *
     * @param isEditable
     */
    public void setModelEditable(boolean isEditable) {
        // Before initView has created the adapter this does nothing, which also keeps mEditLayout
        // from being touched while still null.
        if (mAdapter != null) {
            if (isEditable) {
                mEditLayout.setVisibility(View.VISIBLE);
            } else {
                mEditLayout.setVisibility(View.INVISIBLE);
            }

            mAdapter.setState(isEditable ? BLEModelState.EDITABLE : BLEModelState.NORMAL);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends b about 400 ms later through the shared timer, but only if at least 500 ms have passed
     * since time when the message is handled; for example, time set 200 ms before the call gives
     * about 600 ms elapsed, so the data is written.
     */
    public void sendData(final long time, final byte[] b) {
        // The timer thread cannot touch the view thread directly, so it posts message -1 to this
        // Handler, which belongs to the thread that called sendData.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        if (System.currentTimeMillis() - time >= 500) {
                            if (null != b) {
                                try {
                                    Log.d("MainFragment", "===Write Value = " + new String(b, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                mBLEService.sendDataToDevice(b);
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Each call replaces task with a new one, and earlier tasks stay scheduled on the timer.
        task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = -1;
                handler.sendMessage(message);
            }
        };
        timer.schedule(task, 400);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops pending sendData tasks so none fire after the fragment is
        // gone.
        timer.cancel();
    }
}
