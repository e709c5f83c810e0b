package com.galrovel.android.sdk.zplayad.entity;

import java.io.Serializable;

/**
 * 类名称：AdEventEntity<br>
 * 类描述：广告事件（0展示，1点击，2开始下载，4下载完成），由ADEventReport上报
 */
public class AdEventEntity implements Serializable {

	/**
	 * Travels as the "entity" Intent extra to ADEventReport, so every field must stay
	 * Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public final String appKey;
	public final String uuid;
	public final String requestId;
	public final String adId;
	/**
	 * Only 0 (display) and 1 (click) also call a tracker URL in ADEventReport. Other codes are
	 * only reported.
	 */
	public final int eventType;
	public final int eventCount;
	public final int sspId;
	public final int platform;
	public final String initBackData;
	public final String requestBackData;
	/**
	 * Read only for event type 0 (display tracker) or 1 (click tracker).
	 */
	public final String displayTrackerUrl;
	public final String clickTrackerUrl;

	public AdEventEntity(String appKey, String uuid, String requestId, String adId, int eventType,
			int eventCount, int sspId, int platform, String initBackData, String requestBackData,
			String displayTrackerUrl, String clickTrackerUrl) {
		this.appKey = appKey;
		this.uuid = uuid;
		this.requestId = requestId;
		this.adId = adId;
		this.eventType = eventType;
		this.eventCount = eventCount;
		this.sspId = sspId;
		this.platform = platform;
		this.initBackData = initBackData;
		this.requestBackData = requestBackData;
		this.displayTrackerUrl = displayTrackerUrl;
		this.clickTrackerUrl = clickTrackerUrl;
	}
}
