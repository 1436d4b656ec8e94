package com.quadarix.core;

import android.content.Context;
import android.os.Build;

import json.JsonField;

import java.util.UUID;

/**
 * Describes the device and session under the JsonField names. Device fields are fixed at
 * construction; the session fields are set by startNewSession and markSessionEnd.
 */
final class SessionInfo {

	@JsonField("component")
	private final String component;
	@JsonField("componentVersion")
	private final String componentVersion;
	@JsonField("deviceModel")
	private final String deviceModel;
	@JsonField("deviceBrand")
	private final String deviceBrand;
	@JsonField("deviceType")
	private final String deviceType;
	@JsonField("deviceOS")
	private String deviceOS = "android";
	@JsonField("deviceOSVersion")
	private final String deviceOSVersion;
	@JsonField("hostApplicationName")
	private final String hostApplicationName;
	@JsonField("deviceUserAgent")
	private final String deviceUserAgent = null;
	@JsonField("sessionId")
	private String sessionId;
	@JsonField("sessionStartDate")
	private String sessionStartDate;
	@JsonField("sessionEnd")
	private String sessionEnd;

	/**
	 * Each call takes a fresh random id and start time. sessionEnd is not cleared here, so it
	 * keeps any value from an earlier markSessionEnd.
	 */
	final void startNewSession(){
		sessionStartDate = DateUtils.currentTimestamp();
		sessionId = UUID.randomUUID().toString();
	}

	final void markSessionEnd(){
		sessionEnd = DateUtils.currentTimestamp();
	}
	SessionInfo(Context context){
		component = "android SDK";
		componentVersion = MPSDKVersion.getSDKVersion();
		deviceModel = Build.DEVICE;
		deviceBrand = Build.MANUFACTURER;
		deviceType = FormatUtils.isLargeScreen(context) ? "tablet" : "mobile";
		// This is the numeric API level, for example "33", not the release name.
		deviceOSVersion = String.valueOf(Build.VERSION.SDK_INT);
		hostApplicationName = context.getPackageName();
	}
}
