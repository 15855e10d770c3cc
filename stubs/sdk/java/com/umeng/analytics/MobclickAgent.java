// Stand-in for Umeng's MobclickAgent (com.umeng.analytics): analytics service, which can't be reached; does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}

	public static void openActivityDurationTrack(boolean enable) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
