package com.galrovel.android.sdk.zplayad.ads.intersititial;

/**
 * 类名称：IntersititialADListener<br>
 * 类描述：插屏广告事件监听，由应用实现
 */
public interface IntersititialADListener {

	void onIntersititialRequest(String msg);

	/**
	 * msg is the failure reason passed on from the request.
	 */
	void onIntersititialRequestFailed(String msg);

	void onIntersititialPrepare(String msg);

	void onIntersititialShow(String msg);

	void onIntersititialShowFailed(String msg);

	/**
	 * Click and dismiss carry no message, unlike the other events.
	 */
	void onIntersititialClick();

	void onIntersititialDismiss();
}
