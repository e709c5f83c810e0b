package com.galrovel.android.sdk.zplayad.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 类名称：LocationInfo<br>
 * 类描述：位置信息，以及sdk本地存储（appKey、uuid、initBackData、屏幕尺寸）的读取
 */
public class LocationInfo {

	/**
	 * sdk的SharedPreferences名称
	 */
	private static final String PREFS_NAME = "galrovel_ad";

	/**
	 * Public and never set here.
	 */
	public String latitude;
	public String longitude;

	public static SharedPreferences preferences(Context context) {
		// One private file shared by every read and write of the SDK's stored values.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStoredValue(Context context, String key) {
		// null when the key was never stored, e.g. uuid before init.
		return preferences(context).getString(key, null);
	}

	public static float getStoredFloat(Context context, String key) {
		// 0 when the key is missing.
		return preferences(context).getFloat(key, 0F);
	}
}
