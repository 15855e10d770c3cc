/*
 * Shows a car-key control screen whose buttons send press-and-release command pairs through a
 * HomeUtil instance, and whose door image follows BLE data events delivered to onBleStateChange.
 * onCreateView builds the HomeUtil before initView wires any listener, so homeUtil is set before a
 * touch can reach the handlers. Lock, unlock, find, trunk and window go through onTouch, while the
 * start button sends an SMS on click. The windowTouched flag links onTouch and onBleStateChange:
 * touching the window button mutes door-image updates until lock or unlock is touched again.
 */
package com.norletia.tggble.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletia.tggble.BaseFragment;
import com.norletia.tggble.MainActivity;
import com.norletia.tggble.R;
import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.model.ConstantValues;
import com.norletia.tggble.utils.HomeUtil;
import com.norletia.tggble.utils.HomeUtil.CMD_DATA_TYPE;
import com.norletia.tggble.utils.SearchCarUtils;
import com.norletia.tggble.widget.WeatherView;
import com.umeng.analytics.MobclickAgent;

/**
 * 运行界面科技车钥匙的展示类
 */
public class TechnologyFragment extends BaseFragment implements View.OnTouchListener, MainActivity.OnBleStateChangeListener {
    private static final String TAG = TechnologyFragment.class.getSimpleName();
    private TextView tv_lock, tv_find, tv_open_trunk, tv_close_window, tv_start;
    private HomeUtil homeUtil;
    private TextView tv_unlock;
    /**
     * Set by the window button and cleared by lock and unlock; while true, onBleStateChange
     * ignores every event.
     */
    private boolean windowTouched = false;
    /**
     * Assumed window state, starting as open, so the first window press sends the raise command;
     * it is flipped only on button release, never from device replies.
     */
    private boolean bWindowOpen = true;
    private ImageView iv_door_open;
    /**
     * Bundle passed to onCreateView, possibly null, kept so the find-car dialog can receive it
     * later.
     */
    private Bundle mSavedInstanceState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_techology, container, false);

        mSavedInstanceState = savedInstanceState;
        // Must exist before initView registers listeners that call it.
        homeUtil = new HomeUtil(getActivity());
        initView(v);
        new WeatherView(v, getActivity()).init();
        return v;
    }

    /**
     * 布局初始化
     *
     * @param v
     */
    private void initView(View v) {
        tv_lock = (TextView) v.findViewById(R.id.tv_lock);
        tv_find = (TextView) v.findViewById(R.id.tv_find);
        tv_open_trunk = (TextView) v.findViewById(R.id.tv_open_trunk);
        tv_close_window = (TextView) v.findViewById(R.id.tv_close_window);
        tv_start = (TextView) v.findViewById(R.id.tv_start);
        tv_unlock = (TextView) v.findViewById(R.id.tv_unlock);
        iv_door_open=(ImageView) v.findViewById(R.id.iv_door_open);
        tv_lock.setOnTouchListener(this);
        tv_find.setOnTouchListener(this);
        tv_open_trunk.setOnTouchListener(this);
        tv_close_window.setOnTouchListener(this);
        // A click listener rather than a touch listener, so it fires once per completed tap and
        // sends no press/release pair.
        tv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               homeUtil.sendSms(getActivity());
            }
        });
        tv_unlock.setOnTouchListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static TechnologyFragment newInstance() {
        return new TechnologyFragment();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int act = event.getAction();
        // Lock and unlock send their release command only when free; a missing FREE_OP value
        // counts as free, and any stored value other than free1 turns it off.
        boolean isFree = true;
        String freeop = UsageInfoKeeper.readUsageInfo(getActivity(), ConstantValues.FREE_OP);
        if (freeop != null) {
            isFree = "free1".equals(freeop) ? true : false;
        }
        switch (v.getId()) {
            case R.id.tv_lock:
                windowTouched = false;
                // Returning true on ACTION_DOWN is needed for Android to deliver the later
                // ACTION_UP to this listener; each command goes out with false on press and true
                // on release.
                if (act == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_LOCK, false);
                    return true;
                } else if (act == MotionEvent.ACTION_UP) {
                    if (isFree) {
                        homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_LOCK, true);
                    }
                    // Returns false on release so the view's own touch handling still gets the up
                    // event, even when no release command was sent.
                    return false;
                }
                break;
            case R.id.tv_find:
                if (act == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_SEARCH, false);
                    return true;
                } else if (act == MotionEvent.ACTION_UP) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_SEARCH, true);
                    // On release the last stored coordinates, which may be null, are handed to a
                    // new SearchCarUtils before its dialog is shown.
                    String gpsx= UsageInfoKeeper.readUsageInfo(getActivity(),"GPSX");
                    String gpsy= UsageInfoKeeper.readUsageInfo(getActivity(),"GPSY");
                    Log.d(TAG,"btn gpsx="+gpsx+"gpsy="+gpsy);
                    SearchCarUtils searchCarUtils = new SearchCarUtils(getActivity());
                    searchCarUtils.gpsx=gpsx;
                    searchCarUtils.gpsy=gpsy;
                    searchCarUtils.showCarDialog(mSavedInstanceState);
                    return true;
                }
                break;
            case R.id.tv_open_trunk:
                if (act == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, false);
                    return true;
                } else if (act == MotionEvent.ACTION_UP) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, true);
                    return true;
                }
                break;
            case R.id.tv_close_window:
                windowTouched=true;
                // The command is chosen from bWindowOpen at each event; since it flips only on
                // release, a press and its release send the same command.
                if(bWindowOpen)
                {
                    if (act == MotionEvent.ACTION_DOWN) {
                        homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UP_WINDOW,false);
                        return true;
                    } else if (act == MotionEvent.ACTION_UP) {
                         homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UP_WINDOW,true);
                        // Flip the assumed state and relabel the button so the next press offers
                        // the opposite action.
                        bWindowOpen=false;
                        tv_close_window.setText("一键开窗");
                      return true;
                    }
                }
                else
                {
                    if (act == MotionEvent.ACTION_DOWN) {
                        homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_DOWN_WINDOW,false);
                        return true;
                    } else if (act == MotionEvent.ACTION_UP) {
                        homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_DOWN_WINDOW,true);
                        bWindowOpen=true;
                        tv_close_window.setText("一键关窗");
                        return true;
                    }
                }
                break;
            case R.id.tv_unlock:
                windowTouched = false;
                if (act == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UNLOCK, false);
                    return true;
                } else if (act == MotionEvent.ACTION_UP) {
                    if (isFree) {
                        homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UNLOCK, true);
                    }
                    return false;
                }
                break;
        }
        // Unmatched ids and other actions, such as ACTION_MOVE or ACTION_CANCEL, return false.
        return false;
    }


    /**
     * Reacts only to data events; "Button3Up OK" shows the door-open image and "Button1Up OK"
     * hides it, matching the unlock (3) and lock (1) release codes. Other payloads leave it
     * unchanged.
     */
    @Override
    public void onBleStateChange(String action, String data) {
        // Suppressed while the window button was the last touched; lock or unlock resets the flag.
        if (windowTouched) return;
        if ("ACTION_DATA_AVAILABLE".equals(action)) {
            if (data != null && !"".equals(data)) {
                if ("Button3Up OK".equals(data)) {
                    iv_door_open.setVisibility(View.VISIBLE);
                } else if ("Button1Up OK".equals(data)) {
                    iv_door_open.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page name reported to the analytics agent; onPause ends the same name to close the page
        // span.
        MobclickAgent.onPageStart("科技车钥匙");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("科技车钥匙");
    }
}
