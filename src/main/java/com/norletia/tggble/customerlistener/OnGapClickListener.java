/*
 * Forwards a click to onGapClick only when at least five seconds have passed since the last
 * accepted click, or when the stored "freeop" usage value equals "free1"; otherwise it shows a
 * toast.
 */
package com.norletia.tggble.customerlistener;

import android.view.View;

import com.norletia.tggble.db.UsageInfoKeeper;
import com.norletia.tggble.utils.ToastHelper;

/**
 * 控制点击响应的间隔
 */
public abstract class OnGapClickListener implements View.OnClickListener {
	private static long lastClickTime;
	private final static int MIN_CLICK_DELAY_TIME = 5000; //设定间隔5秒响应一次
	
	/**
	 * 控制点击响应的间隔
	 */
	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		String freeMode = UsageInfoKeeper.readUsageInfo(v.getContext(), "freeop");
		//如果点击时间间隔大于设定时间，则允许响应onClick，否则不响应
		//标记为 free1 时不加以时间限制
		if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME && !"free1".equals(freeMode)) {
			ToastHelper.showToast("请勿频繁点击");
		} else {
			// lastClickTime is static, so an accepted click on any subclass starts the window for
			// all of them, and rejected clicks leave it unchanged.
			lastClickTime = currentTime;
			onGapClick(v);
		}
	}

	public abstract void onGapClick(View view);
	

}
