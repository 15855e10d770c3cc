// Stand-in for AMap's AMapLocationListener (com.amap.api.location): where a client hands its results.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
