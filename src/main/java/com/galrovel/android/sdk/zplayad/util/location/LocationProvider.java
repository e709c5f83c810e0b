package com.galrovel.android.sdk.zplayad.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galrovel.android.sdk.zplayad.download.DownloadUtils;

/**
 * 类名称：LocationProvider<br>
 * 类描述：从已开启的定位提供者获取最近一次位置
 */
public final class LocationProvider {

	private static final LocationProvider INSTANCE = new LocationProvider();

	private LocationProvider() {
	}

	public static LocationProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * @return 最近一次位置，没有时为null
	 */
	public Location getLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first, then network. The first non-null last-known fix wins, however old it
		// is.
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			// A provider that is turned off is skipped.
			if (!DownloadUtils.isLocationProviderEnabled(context, provider)) {
				continue;
			}
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException ignored) {
			}
		}
		// null when both providers are off or neither has a fix.
		return null;
	}
}
