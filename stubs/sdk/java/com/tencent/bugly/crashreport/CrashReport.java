// Stand-in for Tencent Bugly's CrashReport (com.tencent.bugly.crashreport): crash telemetry service, which can't be reached; does nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}
