/*
 * Records device and host application details once, at construction. The session id and start time
 * are set only by startNewSession and the end time only by markSessionEnd, so each stays null
 * until its method has run.
 */
package com.quadarix.core;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Describes the device and session under the SerializedName names. Device fields are fixed at
 * construction; the session fields are set by startNewSession and markSessionEnd.
 */
final class SessionInfo {

	@SerializedName("component")
	private final String component;
	@SerializedName("componentVersion")
	private final String componentVersion;
	@SerializedName("deviceModel")
	private final String deviceModel;
	@SerializedName("deviceBrand")
	private final String deviceBrand;
	@SerializedName("deviceType")
	private final String deviceType;
	@SerializedName("deviceOS")
	private String deviceOS = "android";
	@SerializedName("deviceOSVersion")
	private final String deviceOSVersion;
	@SerializedName("hostApplicationName")
	private final String hostApplicationName;
	@SerializedName("deviceUserAgent")
	private final String deviceUserAgent = null;
	@SerializedName("sessionId")
	private String sessionId;
	@SerializedName("sessionStartDate")
	private String sessionStartDate;
	@SerializedName("sessionEnd")
	private String sessionEnd;

	/**
	 * Each call gives a fresh random UUID and start time. It leaves sessionEnd as it was, so a
	 * value from an earlier markSessionEnd stays.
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
		// The device type is "tablet" when the context reports a large screen, and "mobile"
		// otherwise.
		deviceType = FormatUtils.isLargeScreen(context) ? "tablet" : "mobile";
		// The OS version is the API level number as text, such as "33".
		deviceOSVersion = String.valueOf(Build.VERSION.SDK_INT);
		hostApplicationName = context.getPackageName();
	}
}
