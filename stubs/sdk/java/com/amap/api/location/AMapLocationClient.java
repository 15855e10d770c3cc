// Stand-in for AMap's AMapLocationClient (com.amap.api.location), whose location service can't be reached: fixes come
// from Android's LocationManager, the address from android.location.Geocoder; results reach the listener on the main looper.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
	private final Context context;
	private final LocationManager manager;
	private final LocationListener fixes = this::deliver;
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	/** Listens to the mode's enabled providers (every 2 s, the SDK's interval); fails at once without permission or provider. */
	public void startLocation() {
		stopLocation();
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
			return;
		}
		boolean listening = false;
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			boolean wanted = option.mode == AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
					|| (option.mode == AMapLocationClientOption.AMapLocationMode.Device_Sensors) == provider.equals(LocationManager.GPS_PROVIDER);
			if (wanted && manager.isProviderEnabled(provider)) {
				// The interval is fixed at 2 s with no minimum distance; AMap's client takes its
				// interval from the option, which this stub's option cannot set.
				manager.requestLocationUpdates(provider, 2000, 0, fixes, Looper.getMainLooper());
				listening = true;
			}
		}
		if (!listening) fail(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "定位失败，GPS与网络定位均不可用");
	}

	public void stopLocation() {
		manager.removeUpdates(fixes);
	}

	/** Stops listening and drops the listener; the client is not used again. */
	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	private void deliver(Location fix) {
		if (option.once) stopLocation();
		if (!option.mockEnable && fix.isMock()) {
			fail(AMapLocation.ERROR_CODE_FAILURE_SIMULATION_LOCATION, "模拟位置");
			return;
		}
		Address address = null;
		if (option.needAddress) {
			try {
				List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (found != null && !found.isEmpty()) address = found.get(0);
			} catch (IOException e) {
				// no address for this fix: the location comes without one
			}
		}
		if (listener != null) listener.onLocationChanged(new AMapLocation(fix, address));
	}

	private void fail(final int code, final String info) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) listener.onLocationChanged(new AMapLocation(code, info));
		});
	}
}
