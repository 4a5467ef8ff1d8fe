/*
 * Supplies a device id and a network generation label. getDeviceUUID prefers a name-based UUID
 * made from the Android id. Without one, it uses a random UUID saved once through PerfHelper under
 * a single key, so that value persists until the app's preferences are cleared. getNetName is a
 * pure mapping from TelephonyManager network type constants to one of five labels.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device facts: a stable device id and the name of the mobile network generation.
 */
public class SysInfo {

	private static final String DEVICE_UUID_KEY = "device_uuid";

	/**
	 * A stable id: derived from the Android id, or a random one made once and kept.
	 */
	public static String getDeviceUUID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(androidId)) {
			// nameUUIDFromBytes derives a version 3 UUID from the bytes, so the same Android id
			// always yields the same UUID rather than the raw id.
			return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
		}
		String uuid = PerfHelper.getStringData(DEVICE_UUID_KEY);
		// The first call without an Android id generates and saves the UUID, and later calls read
		// the saved value back.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			PerfHelper.setInfo(DEVICE_UUID_KEY, uuid);
		}
		return uuid;
	}

	/**
	 * @param networkType a TelephonyManager.NETWORK_TYPE_* value
	 * @return NETWORK_TYPE_2G, _3G, _4G, _5G or NETWORK_TYPE_UNKNOWN
	 */
	public static String getNetName(int networkType) {
		// IWLAN is counted as 4G here. Any constant not listed, including NETWORK_TYPE_UNKNOWN,
		// falls to the default label.
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "NETWORK_TYPE_2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "NETWORK_TYPE_3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "NETWORK_TYPE_4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "NETWORK_TYPE_5G";
			default:
				return "NETWORK_TYPE_UNKNOWN";
		}
	}
}
