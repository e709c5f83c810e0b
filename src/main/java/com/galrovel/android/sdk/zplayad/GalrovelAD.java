package com.galrovel.android.sdk.zplayad;

import android.content.Context;
import android.util.DisplayMetrics;

import com.galrovel.android.sdk.zplayad.util.Logger;
import com.galrovel.android.sdk.zplayad.util.net.AdRequest;
import com.galrovel.android.sdk.zplayad.util.net.RequestCallback;
import com.galrovel.android.sdk.zplayad.util.storage.LocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：GalrovelAD<br>
 * 类描述：sdk初始化，本地没有uuid时由广告创建时调用
 */
public final class GalrovelAD {

	/**
	 * Only static methods, so no instances.
	 */
	private GalrovelAD() {
	}

	/**
	 * 初始化sdk：保存appKey与屏幕尺寸，向服务器获取uuid与initBackData
	 * 
	 * @param context
	 *            上下文
	 * @param appKey
	 *            应用ID
	 * @param callback
	 *            初始化结果回调
	 */
	public static void init(final Context context, String appKey, final RequestCallback callback) {
		// Pixel sizes are stored as floats. LocationInfo.getStoredFloat reads them back and gives
		// 0 when they are missing.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Stored before the request, so appKey and the screen size are kept even when init fails.
		// apply() writes asynchronously.
		LocationInfo.preferences(context).edit().putString("appKey", appKey)
				.putFloat("screenWidth", metrics.widthPixels)
				.putFloat("screenHeight", metrics.heightPixels).apply();
		// The request only starts when setCallback is called below, so every put must come first.
		AdRequest request = new AdRequest("https://adserver.example/ad/ssp/1.0/init", context);
		request.put("appKey", appKey);
		request.put("packageName", context.getPackageName());
		request.put("screenWidth", metrics.widthPixels);
		request.put("screenHeight", metrics.heightPixels);
		request.setCallback(new RequestCallback() {
			@Override
			public void onResponse(String response, String stat) {
				// A null response means the request failed. stat holds the reason and is passed on
				// unchanged.
				if (response == null) {
					callback.onResponse(null, stat);
					return;
				}
				try {
					// Expects {"data":{"uuid":...,"initBackData":...}}. If either key is missing
					// this throws, and neither value is stored.
					JSONObject data = new JSONObject(response).getJSONObject("data");
					LocationInfo.preferences(context).edit().putString("uuid", data.getString("uuid"))
							.putString("initBackData", data.getString("initBackData")).apply();
				} catch (JSONException e) {
					Logger.log("GalrovelAD", "初始化json解析失败", e);
					callback.onResponse(null, "json解析失败");
					return;
				}
				// The caller gets the raw response only after both values have been saved.
				callback.onResponse(response, stat);
			}
		});
	}
}
