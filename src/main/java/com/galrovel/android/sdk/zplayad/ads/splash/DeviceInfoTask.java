package com.galrovel.android.sdk.zplayad.ads.splash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;
import com.galrovel.android.sdk.zplayad.util.net.AdRequest;
import com.galrovel.android.sdk.zplayad.download.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取设备信息解析--asynctask
 * 
 * 
 */
final class DeviceInfoTask extends AsyncTask<Void, Void, Void> {

	private final AdRequest request;
	SplashAD splashAD;

	DeviceInfoTask(SplashAD splash, AdRequest adRequest) {
		this.splashAD = splash;
		this.request = adRequest;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return collectDeviceInfo();
	}

	/**
	 * 收集设备信息
	 * 
	 * @return null
	 */
	private Void collectDeviceInfo() {
		// wifi信息
		WifiManager wifiManager = (WifiManager) splashAD.activity.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResults = wifiManager.getScanResults();
		List<String> wifiList = new ArrayList<String>();
		int size = scanResults.size();
		for (int i = 0; i < size; i++) {
			wifiList.add(scanResults.get(i).SSID);
		}
		request.put("wifiList", wifiList);

		// 基站信息
		CellLocation cellLocation = null;
		try {
			cellLocation = ((TelephonyManager) splashAD.activity.getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
		} catch (SecurityException e) {
			// 未授予定位权限时不提交基站id
		}
		int cellInfo = 0;
		// 判断电信还是移动的逻辑
		if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
			Logger.log("SplashAD", "GSM");
			cellInfo = ((GsmCellLocation) cellLocation).getCid();
		}

		if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
			cellInfo = ((CdmaCellLocation) cellLocation).getBaseStationId();
			Logger.log("SplashAD", "CDMA");
		}

		request.put("cellInfo", cellInfo);

		// 应用包信息
		String packageName = splashAD.activity.getPackageName();
		request.put("packageName", packageName);

		// 应用包信息：权限
		PackageManager packageManager = splashAD.activity.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String[] permissions = packageInfo.requestedPermissions;
		boolean hasLocationPermission = false, hasLocationFinePermission = false;
		// 判断APP是否申请了定位权限
		for (String permission : permissions) {
			if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
				hasLocationPermission = true;
			}

			if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
				hasLocationFinePermission = true;
			}
		}

		if (hasLocationFinePermission && hasLocationPermission) {
			Logger.log("SplashAD", "提交位置");
			LocationInfo info = DownloadUtils.getLocation(splashAD.activity);
			request.put("lat", info.latitude);
			request.put("lng", info.longitude);
		} else {
			Logger.log("SplashAD", "不提交位置");
			request.put("lat", "0.0");
			request.put("lng", "0.0");
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		request.setCallback(new SplashAdCallback(this));
		super.onPostExecute(result);
	}
}
