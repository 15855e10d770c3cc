/*
 * Shows a grid of car-key buttons loaded from ModelKeeper and turns presses and releases on them
 * into byte frames written through the application's BLEService. A touch on grid item n becomes
 * command n+1. It then passes a connection check, the logged-in offline states and a press
 * throttle before sendControlToDevice picks the frame, vibrates on a sent press and, on a sent
 * release in the network version, reports an open or close to the server. In edit mode, tapping an
 * empty slot from the third position on opens AddButtonActivity, and deleting a slot marks it
 * empty and saves it. The adapter is bound to mModelList itself, so refilling that list in
 * onResume and notifying the adapter is how stored changes reach the grid.
 */
package com.norletia.tggble.fragment;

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
import com.norletia.tggble.AddButtonActivity;
import com.norletia.tggble.BaseFragment;
import com.norletia.tggble.MyApplication;
import com.norletia.tggble.R;
import com.norletia.tggble.adapter.GridAdapter;
import com.norletia.tggble.ble.BLEService;
import com.norletia.tggble.db.ModelKeeper;
import com.norletia.tggble.db.ThemeInfoKeeper;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.BLEModel;
import com.norletia.tggble.model.BLEModelState;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserInfo;
import com.norletia.tggble.model.api.DeviceSwitcherAPI;
import com.norletia.tggble.utils.AnimUtils;
import com.norletia.tggble.utils.DialogUtils;
import com.norletia.tggble.utils.SearchCarUtils;
import com.norletia.tggble.utils.ToastHelper;
import com.norletia.tggble.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends BaseFragment {
    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Minimum gap in milliseconds between two accepted presses when the throttle applies; it is
     * compared against touchTime in the touch listener.
     */
    public static final int TOUCH_DELAY = 1000;

    private GridView mGridView;
    private GridAdapter mAdapter;
    /**
     * Shared with GridAdapter as the same instance, so it is only cleared and refilled, never
     * reassigned; the adapter shows changes once notifyDataSetChanged runs.
     */
    private List<BLEModel> mModelList = new ArrayList<>();
    private View mFragmentView;
    /**
     * Kept from onCreateView only to hand to SearchCarUtils.showCarDialog when command 4 is
     * released.
     */
    private Bundle savedInstanceState; //找车插件
    /**
     * Taken from MyApplication in onCreateView; every frame, including those from sendData, is
     * written through it.
     */
    private BLEService mBLEService;
    private boolean iStrue = false;
    /**
     * One Timer serves every sendData call; it is cancelled in onDestroy, and java.util.Timer
     * throws IllegalStateException if scheduled after that.
     */
    private Timer timer = new Timer();
    private TimerTask task;
    private long unusedLong1;
    private long unusedLong2;
    private long unusedLong3;
    private long unusedLong4;
    private long unusedLong5;
    private long unusedLong6;
    private long unusedLong7;
    private long unusedLong8;
    private SharedPreferences sp;
    private LinearLayout mEditLayout;
    /**
     * Time of the last accepted press, 0 until the first one; a press rejected by the throttle
     * leaves it unchanged.
     */
    private long touchTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_main, null);
        sp = getActivity().getSharedPreferences("config", getActivity().MODE_PRIVATE);
        // The stored theme index picks an entry of THEME_RES_ID; mFragmentView must already be set
        // here, because setFragmentBgResource does nothing while it is null.
        setFragmentBgResource(ThemeInfoKeeper.THEME_RES_ID[ThemeInfoKeeper.readThemeInfo(getActivity())]);

        mBLEService = MyApplication.getBLEService();

        this.savedInstanceState = savedInstanceState;

        initView(mFragmentView);
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("简约车钥匙");

        // AddButtonActivity stores the chosen button; the grid shows what is stored.
        mModelList.clear();
        mModelList.addAll(ModelKeeper.getBLEModelList());

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initView(View view) {
        mGridView = (GridView) view.findViewById(R.id.gridview);
        List<BLEModel> list = ModelKeeper.getBLEModelList();
        mModelList.clear();
        mModelList.addAll(list);
        // The adapter gets mModelList rather than the fresh list, so later reloads into mModelList
        // show up in the grid.
        mAdapter = new GridAdapter(getActivity(), mModelList);
        mGridView.setAdapter(mAdapter);

        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the row height is computed once, from the first measured
                // height, and not again on later layouts.
                mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = mGridView.getMeasuredHeight();
                int margin = Utils.dp2px(getActivity(), 10) * 3;
                // Four rows share the height left after three 10 dp gaps: a 1000 px grid at 3 px
                // per dp leaves (1000 - 90) / 4 = 227 px per item.
                int itemHeight = (height - margin) / 4;
                mAdapter.setItemHeight(itemHeight);
            }
        });
        mAdapter.notifyDataSetChanged();

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                BLEModel mModel = mModelList.get(position);
                // Positions 0 and 1 never open the editor; only an empty slot from index 2 on, and
                // only in edit mode, starts AddButtonActivity with that model.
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
                // The first two slots cannot be deleted; other slots are marked empty with 0,
                // saved through ModelKeeper and redrawn, and the list entry itself stays in place.
                if (position > 1) {
                    BLEModel mModel = mModelList.get(position);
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
                //控制车 搜索
                int pos = position + 1;
                // pos is one-based, so grid index 0 sends command 1; the discover broadcast goes
                // out on every touch, before any check can return.
                Intent intent = new Intent("ACTION_START_DISCOVER");
                getActivity().sendBroadcast(intent);

                Log.d(TAG, "----On Touch---IsUp=" + isUp + "; Position=" + pos
                        + "----");

                // Command 4 opens the find-car dialog on release, before the connection check, so the
                // dialog still shows when no device is connected.
                if (pos == 4 && isUp) {
                    new SearchCarUtils(getActivity()).showCarDialog(savedInstanceState);
                }

                // Without a connection nothing is sent and no offline prompt shows; only the
                // find-car dialog above can still appear.
                if (!SessionManager.getInstance().isConnected()) {
                    Log.e(TAG, "---- Device not connect ----");
                    return;
                }

                if (SessionManager.getInstance().isLogin()) {
                    // Offline states are checked only for a logged-in user; -3 and -2 act only on
                    // a press, and the matching release returns silently, so no release frame
                    // follows.
                    int state = SessionManager.getInstance().offlineState();

                    // 24小时未使用离线
                    if (state == -3) {
                        if (isUp) return;
                        DialogUtils.showDialog(getActivity(), R.string.getui_offline, R.string.tips_getui_offline_24h
                                , R.string.ok, -1, null);

                        return;
                    }
                    // 10分钟未使用离线
                    if (state == -2) {
                        if (isUp) return;
                        // Once the password is verified, the dialog sends both the press and the
                        // release for pos itself, in place of this touch's frames.
                        verifyUserPwd(pos);
                        return;
                    }
                }

                // Only presses are throttled, and only when the stored freeop value is free0. A
                // press 600 ms after an accepted one at 0 is rejected, and one at 1100 ms passes.
                // Releases always reach sendControlToDevice, including the release of a rejected
                // press.
                if (!isUp) {
                    String freeParams = UsageInfoKeeper.readUsageInfo(getActivity(), "freeop");
                    long curr = System.currentTimeMillis();
                    if (curr - touchTime < TOUCH_DELAY && "free0".equals(freeParams)) {
                        ToastHelper.showToast("请勿频繁操作");
                        return;
                    }
                    touchTime = curr;
                }
                sendControlToDevice(pos, isUp);
            }
        });

    }

    /**
     * position is the one-based command from the touch listener. An empty entry shakes the field
     * and returns false. Every other path returns true, including a wrong password or null user
     * info, where nothing is sent. The entry is compared with UserInfo.getPwd by equals.
     */
    private void verifyUserPwd(final int position) {
        new MagicDialog(getActivity())
                .title("校验密码").content(R.string.tips_getui_offline_10min)
                .hint("请输入您的用户密码")
                .warning()
                .positive("校验").negative("取消")
                .bold(MagicDialog.MagicDialogButton.POSITIVE)
                .right(MagicDialog.MagicDialogButton.POSITIVE)
                .listener(new OnMagicDialogClickCallback() {
                    @Override
                    public boolean onClick(View v, MagicDialog.MagicDialogButton button, EditText editText, boolean isChecked) {
                        if (button == MagicDialog.MagicDialogButton.POSITIVE) {
                            String pwd = editText.getText().toString();
                            if (Utils.isEmpty(pwd)) {
                                AnimUtils.sharkEditText(getActivity(), editText);
                                return false;
                            }

                            UserInfo userInfo = SessionManager.getInstance().getUserInfo();
                            if (userInfo != null) {
                                if (pwd.equals(userInfo.getPwd())) {
                                    ToastHelper.showToast("密码校验通过！");

                                    // The release follows 400 ms later through the main-thread
                                    // Handler, so the press is held as a finger holds it.
                                    sendControlToDevice(position, false);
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
                        return true;
                    }
                }).show();
    }

    /**
     * Maps a one-based command from 1 to 8 and a press or release to a fixed frame; any other pos
     * leaves value null, and the method then sends, vibrates and reports nothing. All frames share
     * their first six bytes; the seventh differs between cases, and within a case the press and
     * release frames differ only after it.
     */
    private void sendControlToDevice(int pos, boolean isUp) {
        Log.d(TAG, "send data ......");

        // Press frames are 11 bytes and release frames 9 bytes; needVibrate marks presses so only
        // they vibrate.
        byte[] value = null;
        boolean needVibrate = false;
        switch (pos) {
            case 1:
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 49, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 49, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
            case 2:
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 51, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 51, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
            case 3:
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 50, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 50, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
            case 4:   //找车
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 52, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 52, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
            case 5:
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 53, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 53, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
            case 6:
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 54, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 54, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
            case 7:
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 55, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 55, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
            case 8:
                if (isUp) {
                    //UP
                    value = new byte[]{66, 117, 116, 116, 111, 110, 56, 85, 112};
                } else {
                    //DOWN
                    value = new byte[]{66, 117, 116, 116, 111, 110, 56, 68, 111, 119, 110};
                    needVibrate = true;
                }
                break;
        }

        if (value != null) {
            try {
                // The frame is decoded as UTF-8 only for the log line; the array itself is what
                // gets written below.
                String val = new String(value, "UTF-8");
                Log.d("MainFragment", "===Write Value = " + val);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // flag is the write result; a failed write skips both the vibration and the server
            // report.
            boolean flag = mBLEService.sendDataToDevice(value);

            if (flag && needVibrate) {
                // Vibrates for 300 ms, and only after a successful press write.
                Vibrator vibrator = (Vibrator) getActivity().getApplication().getSystemService(getActivity().VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            }

            // Only a successful release is reported, and only in the network version; command 1
            // reports open and every other command, find-car included, reports close.
            if (flag && isUp) {
                if (SessionManager.getInstance().isNetworkVersion()) {
                    reportSwitchDevice(pos == 1);
                }
            }
        }
    }

    /**
     * Reports against the latest device MAC held by SessionManager, with the session's user info,
     * not any value tied to the button.
     */
    private void reportSwitchDevice(boolean isOpen) {
        String mac = SessionManager.getInstance().getLatestDeviceMac();

        DeviceSwitcherAPI deviceSwitcherAPI = new DeviceSwitcherAPI(getActivity(), SessionManager.getInstance().getUserInfo());

        if (isOpen) {
            deviceSwitcherAPI.open(mac);
        } else {
            deviceSwitcherAPI.close(mac);
        }
    }

    /**
     * Does nothing until onCreateView has inflated the view, so a theme passed in earlier is not
     * applied by this call.
     */
    public void setFragmentBgResource(int id) {
        if (mFragmentView != null) {
            mFragmentView.setBackgroundResource(id);
        }
    }

    /**
     * 设置模式为是否可编辑
     *
     * @param isEditable
     */
    public void setModelEditable(boolean isEditable) {
        // Before the adapter exists the call is ignored, and isModelEditable then reports false;
        // the redraw lets the grid pick up the switch between EDITABLE and NORMAL.
        if (mAdapter != null) {
            mAdapter.setState(isEditable ? BLEModelState.EDITABLE : BLEModelState.NORMAL);
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isModelEditable() {
        return mAdapter != null && mAdapter.isEditModel();
    }

    /**
     * Schedules values to be written 400 ms later. The TimerTask runs on the Timer thread and
     * posts a message, and this Handler, built on the calling thread's Looper, does the write on
     * that thread. The write happens only if at least 500 ms have passed since time when the
     * message is handled. A time taken 200 ms before the call passes, at about 600 ms. The current
     * time fails, at about 400 ms. A null array is skipped.
     */
    public void sendData(final long time, final byte[] values) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (System.currentTimeMillis() - time >= 500) {
                    if (values != null) {
                        try {
                            String valString = new String(values, "UTF-8");
                            Log.d("MainFragment", "===Write Value = " + valString);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        mBLEService.sendDataToDevice(values);
                    }
                }
                super.handleMessage(msg);
            }

        };
        // task keeps only the latest scheduled task; earlier ones stay scheduled on the shared
        // timer.
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = -1;
                handler.sendMessage(message);
            }
        };
        timer.schedule(task, 400);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics page opened in onResume under the same name.
        MobclickAgent.onPageEnd("简约车钥匙");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared timer so no pending sendData task fires after the fragment is gone;
        // sendData must not be called after this.
        timer.cancel();
    }

}
