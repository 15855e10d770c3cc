/*
 * Shows a generic car-key screen whose lock, unlock and trunk images send commands through a
 * HomeUtil created in onAttach, and whose search image opens the SearchCarUtils dialog. The Bundle
 * given to onCreate is kept in savedState, while the search click handler uses the Bundle passed
 * to onCreateView, and both go to showCarDialog. Touches follow press and release: commands with
 * false go out on touch down and, for trunk and search, commands with true on touch up. Analytics
 * page records open in onResume and close in onPause.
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
import com.norletia.tggble.utils.SearchCarUtils;
import com.norletia.tggble.widget.WeatherView;
import com.umeng.analytics.MobclickAgent;

public class BleKeyFragment extends BaseFragment implements View.OnTouchListener {


    private static final String TAG = BleKeyFragment.class.getSimpleName();
	
	private ImageView iv_lock;
	private ImageView iv_unlock;
	private ImageView iv_trunk;
	private ImageView iv_search;
	
	private HomeUtil homeUtil;

	/**
	 * Holds the Bundle passed to onCreate, which is null on a first creation, so that onTouch can
	 * hand it to showCarDialog.
	 */
	private Bundle savedState;

	/**
	 * 创建一个新的实例 BleKeyFragment
	 */
	public static BleKeyFragment newInstance() {
		return new BleKeyFragment();
	}

	public BleKeyFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        savedState = savedInstanceState;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        homeUtil = new HomeUtil(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View vView = inflater.inflate(R.layout.fragment_ble_key, container, false);
		iv_lock = (ImageView) vView.findViewById(R.id.iv_lock);
		iv_trunk = (ImageView) vView.findViewById(R.id.iv_trunk);
		iv_unlock = (ImageView) vView.findViewById(R.id.iv_unlock);
		iv_search = (ImageView) vView.findViewById(R.id.iv_search);

        iv_lock.setOnTouchListener(this);
		iv_trunk.setOnTouchListener(this);
		iv_unlock.setOnTouchListener(this);

        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // savedInstanceState is final so the anonymous listener can capture it, and a new
                // SearchCarUtils is built on each click.
                new SearchCarUtils(getActivity()).showCarDialog(savedInstanceState);
            }
        });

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
                    // Release of unlock is left unconsumed and sends nothing.
                    return false;
				}
                break;
            case R.id.iv_trunk:
                if (action == MotionEvent.ACTION_DOWN) {
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, false);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    // Trunk sends false on press and true on release; consuming the down event
                    // keeps the up event coming here.
                    homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_TRUNK, true);
                    return true;
                }
                break;
			case R.id.iv_search:
				if (action == MotionEvent.ACTION_DOWN) {
					homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_SEARCH, false);
					return true;
				} else if (action == MotionEvent.ACTION_UP) {
					homeUtil.sendCmdData(CMD_DATA_TYPE.CMD_DATA_TYPE_SEARCH, true);
					// After the release command, a fresh SearchCarUtils shows the dialog with the
					// Bundle saved in onCreate.
					new SearchCarUtils(getActivity()).showCarDialog(savedState);
					return true;
				}
				break;
        }
        // Unhandled actions, such as move or cancel, return false.
        return false;
    }

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("仿真-通用车钥匙");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("仿真-通用车钥匙");
	}
}
