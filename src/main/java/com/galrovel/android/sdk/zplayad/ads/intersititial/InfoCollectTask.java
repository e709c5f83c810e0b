/*
 * Gathers device data for an ad request on a background thread, then attaches AdRequestCallback on
 * the main thread. It reads the SSIDs of the last WiFi scan, the serving cell id and the package
 * name. When the app declares both location permissions it also reads coordinates. Each value goes
 * into the shared AdRequest built by requestAd.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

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
import com.galrovel.android.sdk.zplayad.util.net.AdRequest;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;
import com.galrovel.android.sdk.zplayad.download.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名称：InfoCollectTask<br>
 * 类描述：异步任务，用于收集插屏广告请求信息并发起网络请求<br>
 */
final class InfoCollectTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Request shared with the owner; fields are added to it on the worker thread and the callback
	 * is attached afterwards.
	 */
	private final AdRequest request;
	IntersititialAD owner;

	InfoCollectTask(IntersititialAD host, AdRequest adRequest) {
		owner = host;
		request = adRequest;
	}

	/**
	 * Fills the request field by field and always returns null, since the task has no result
	 * value.
	 */
	private Void collectInfo() {

		/**
		 * 获取周边wifi列表
		 */
		WifiManager wifiManager = (WifiManager) owner.activity
				.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> wifiList = wifiManager.getScanResults();
		int len = wifiList.size();
		List<String> wifis = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			String ssid = wifiList.get(i).SSID;
			wifis.add(ssid);
		}
		request.put("wifiList", wifis);

		/**
		 * 获取周边基站id
		 */
		TelephonyManager manager = (TelephonyManager) owner.activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation location = null;
		try {
			location = manager.getCellLocation();
		} catch (SecurityException e) {
			// 未授予定位权限时不提交基站id
		}
		// Stays 0 when no location is available, permission is refused or the cell is neither GSM
		// nor CDMA.
		int cellInfo = 0;
		if (location != null && location instanceof GsmCellLocation) {
			Logger.log("IntersititialAD", "GSM");
			cellInfo = ((GsmCellLocation) location).getCid();
		}
		if (location != null && location instanceof CdmaCellLocation) {
			cellInfo = ((CdmaCellLocation) location).getBaseStationId();
			Logger.log("IntersititialAD", "CDMA");
		}
		request.put("cellInfo", cellInfo);
		/**
		 * 获取应用包名
		 */
		String packageName = owner.activity != null ? owner.activity
				.getPackageName() : null;
		request.put("packageName", packageName);
		/**
		 * 判断应用是否支持获取位置信息
		 */
		// 获取到包管理者对象
		PackageManager pm = owner.activity != null ? owner.activity
				.getPackageManager() : null;
		// 获取指定包名的程序的相关信息，加入权限
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean coarseSupported = false;
		boolean fineSupported = false;
		// Coordinates are sent only when the manifest requests both coarse and fine location;
		// otherwise the strings "0.0" are sent.
		for (String permission : info.requestedPermissions) {
			if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
				coarseSupported = true;
			}
			if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
				fineSupported = true;
			}
		}
		if (fineSupported && coarseSupported) {// 应用声明了位置获取权限
			Logger.log("IntersititialAD", "提交位置");
			LocationInfo locationInfo = DownloadUtils
					.getLocation(owner.activity);
			request.put("lat", locationInfo.latitude);
			request.put("lng", locationInfo.longitude);
		} else {
			Logger.log("IntersititialAD", "不提交位置");
			request.put("lat", "0.0");
			request.put("lng", "0.0");
		}
		return null;

	}

	@Override
	protected Void doInBackground(Void... params) {

		// Runs on the AsyncTask worker thread, keeping the system service queries off the UI
		// thread.
		return collectInfo();
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread after collection ends, so the callback is attached only once
		// every field is in the request.
		request.setCallback(new AdRequestCallback(this));
		super.onPostExecute(result);
	}
}
