/*
 * Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationClient. No AMap service:
 * startLocation delivers one AMapLocation to the listener on the main thread, made from the
 * newest last known fix of Android's LocationManager (error code and info when there is none).
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

	/** 没有可用的定位结果 */
	private static final int ERROR_NO_FIX = 6;
	/** 缺少定位权限 */
	private static final int ERROR_NO_PERMISSION = 12;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			AMapLocationListener l = listener;
			if (l != null) {
				l.onLocationChanged(lastKnown());
			}
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	/**
	 * Each call queues a single result on the main thread, built from Android's last known fix.
	 * The real AMap client locates through its own service and, unless once-location is set, keeps
	 * reporting at the option's interval.
	 */
	public void startLocation() {
		handler.removeCallbacks(locate);
		handler.post(locate);
	}

	public void onDestroy() {
		handler.removeCallbacks(locate);
		listener = null;
	}

	private AMapLocation lastKnown() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return new AMapLocation("lbs", ERROR_NO_FIX, "no location service");
		}
		String[] providers;
		switch (option.locationMode) {
		case Device_Sensors:
			providers = new String[] { LocationManager.GPS_PROVIDER };
			break;
		case Battery_Saving:
			providers = new String[] { LocationManager.NETWORK_PROVIDER };
			break;
		default:
			providers = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
					LocationManager.PASSIVE_PROVIDER };
		}
		Location best = null;
		try {
			for (String p : providers) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (option.mockEnable || !l.isMock())
						&& (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			return new AMapLocation("lbs", ERROR_NO_PERMISSION, "no location permission");
		}
		if (best == null) {
			return new AMapLocation("lbs", ERROR_NO_FIX, "no last known location");
		}
		return new AMapLocation(best);
	}
}
