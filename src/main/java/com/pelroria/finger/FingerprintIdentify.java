/*
 * Reports whether a fingerprint can be used on this device, as 1 or as a negative Auth_* code, and
 * FingerFragment delivers the same codes through its callback. The checks run cheapest first:
 * activity, API level, sensor, then enrolment. Any exception the framework throws is passed to the
 * optional listener and read as no sensor.
 */
package com.pelroria.finger;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.pelroria.finger.base.BaseFingerprint;

/**
 * Whether the phone can authenticate with a fingerprint. The Auth_* codes are the error codes the
 * Lua side knows (the same numbers as iOS's LocalAuthentication errors); isSupport() answers 1 or
 * one of them.
 */
@SuppressWarnings("deprecation")
public class FingerprintIdentify {

	/**
	 * All the codes are negative, so they never clash with 1 from isSupport or with 0, which
	 * FingerFragment.finish uses for success.
	 */
	public static final int Auth_AuthenticationFailed = -1;
	public static final int Auth_UserCancel = -2;
	public static final int Auth_UserFallback = -3;
	public static final int Auth_SystemCancel = -4;
	public static final int Auth_PasscodeNotSet = -5;
	public static final int Auth_TouchIDNotAvailable = -6;
	public static final int Auth_TouchIDNotEnrolled = -7;
	public static final int Auth_TouchIDLockout = -8;
	public static final int Auth_AppCancel = -9;
	public static final int Auth_InvalidContext = -10;
	public static final int Auth_NotInteractive = -1004;

	private final Activity activity;
	private final BaseFingerprint.FingerprintIdentifyExceptionListener exceptionListener;

	public FingerprintIdentify(Activity activity, BaseFingerprint.FingerprintIdentifyExceptionListener exceptionListener) {
		this.activity = activity;
		this.exceptionListener = exceptionListener;
	}

	/**
	 * 1 when a sensor is there and a finger is enrolled; otherwise Auth_TouchIDNotAvailable or
	 * Auth_TouchIDNotEnrolled (Auth_InvalidContext without an activity).
	 */
	public int isSupport() {
		if (activity == null) {
			return Auth_InvalidContext;
		}
		// FingerprintManager exists only from API 23 (M), so older devices report that they have
		// no sensor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return Auth_TouchIDNotAvailable;
		}
		try {
			FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
			// A null service counts the same as missing hardware.
			if (manager == null || !manager.isHardwareDetected()) {
				return Auth_TouchIDNotAvailable;
			}
			if (!manager.hasEnrolledFingerprints()) {
				return Auth_TouchIDNotEnrolled;
			}
			return 1;
		} catch (Throwable t) {
			if (exceptionListener != null) {
				exceptionListener.onCatchException(t);
			}
			return Auth_TouchIDNotAvailable;
		}
	}
}
