/*
 * Shows a car-key screen whose lock, unlock and trunk images send commands through a HomeUtil
 * created in onAttach, which must run before any touch arrives. onCreateView inflates the layout,
 * makes this fragment the touch listener of all three images, and starts a WeatherView on that
 * layout. Lock and unlock send one command on press, while trunk sends one on touch down and
 * another on touch up. onResume and onPause open and close an analytics page record.
 */
package com.norletia.tggble.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norletia.tggble.BaseFragment;
import com.norletia.tggble.R;
import com.norletia.tggble.utils.HomeUtil;
import com.norletia.tggble.utils.HomeUtil.CMD_DATA_TYPE;
import com.norletia.tggble.widget.WeatherView;
import com.umeng.analytics.MobclickAgent;

public class AudiFragment extends BaseFragment implements View.OnTouchListener {

	private static final String TAG = AudiFragment.class.getSimpleName();
	
	private ImageView iv_lock;
	private ImageView iv_unlock;
	private ImageView iv_trunk;
	
    private HomeUtil homeUtil;

	/**
	 * 创建一个新的实例 AudiFragment
	 */
	public static AudiFragment newInstance() {
		return new AudiFragment();
	}

	public AudiFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);

        homeUtil = new HomeUtil(activity);

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vView = inflater.inflate(R.layout.fragment_audi, container, false);
		iv_lock = (ImageView) vView.findViewById(R.id.iv_lock);
		iv_trunk = (ImageView) vView.findViewById(R.id.iv_trunk);
		iv_unlock = (ImageView) vView.findViewById(R.id.iv_unlock);

		iv_lock.setOnTouchListener(this);
		iv_trunk.setOnTouchListener(this);
		iv_unlock.setOnTouchListener(this);

		new WeatherView(vView, getActivity()).init();
		return vView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (v.getId()) {
            case R.id.iv_lock:
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_LOCK, false);
                    return true;
                }
                break;
            case R.id.iv_unlock:
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_UNLOCK, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    return false;
                }
                break;
            case R.id.iv_trunk:
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, false);
                    // Consuming the down event keeps the rest of the gesture coming to this
                    // listener, which lets the matching up event send the release.
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    // true is passed on release, false on press.
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, true);
                    return true;
                }
                break;
        }
        // Other actions such as move or cancel, and the release of lock, fall through here
        // unconsumed.
        return false;
    }

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("仿真-奥迪车钥匙");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("仿真-奥迪车钥匙");
	}
}
