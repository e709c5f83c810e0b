package com.galrovel.android.sdk.zplayad.util.net;

/**
 * 类名称：RequestCallback<br>
 * 类描述：网络请求回调，在主线程中执行
 */
public interface RequestCallback {

	/**
	 * @param response
	 *            服务器返回的内容，请求失败时为null
	 * @param stat
	 *            请求状态，失败时为失败原因
	 */
	void onResponse(String response, String stat);
}
