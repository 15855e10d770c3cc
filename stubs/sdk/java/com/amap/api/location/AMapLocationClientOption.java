// Stand-in for AMap's AMapLocationClientOption (com.amap.api.location): the settings the app gives a client (SDK defaults).
package com.amap.api.location;

public class AMapLocationClientOption {
	/** Hight_Accuracy: GPS and network; Device_Sensors: GPS only; Battery_Saving: network only. */
	public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

	AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
	boolean once, needAddress = true, mockEnable = true;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		this.mode = mode;
		return this;
	}

	public AMapLocationClientOption setOnceLocation(boolean once) {
		this.once = once;
		return this;
	}

	public AMapLocationClientOption setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
		return this;
	}

	public AMapLocationClientOption setMockEnable(boolean mockEnable) {
		this.mockEnable = mockEnable;
		return this;
	}

	/** The host's WiFi scans are its own: nothing to set here. */
	public AMapLocationClientOption setWifiActiveScan(boolean scan) {
		return this;
	}
}
