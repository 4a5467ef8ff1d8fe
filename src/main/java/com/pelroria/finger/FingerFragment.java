/*
 * Shows the fingerprint prompt and turns every way it can end into one callback. onResume starts a
 * sensor request with a fresh CancellationSignal. The request's success or error, the cancel
 * button, onCancel and onPause all lead into finish, and the finished flag lets only the first one
 * through. finish cancels the request, dismisses the dialog and only then calls the callback, so
 * the caller always sees a closed prompt. setTv_msg and setmFragmentCallBack must be called before
 * the dialog is created, because the message is read only in onCreateDialog.
 */
package com.pelroria.finger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * The fingerprint prompt: a dialog with the caller's message that listens to the sensor while it
 * shows. The callback hears once: onSuccess(), or onError(code) with a FingerprintIdentify.Auth_*
 * code (the cancel button or the back key give Auth_UserCancel, leaving the screen
 * Auth_SystemCancel).
 */
@SuppressWarnings("deprecation")
public class FingerFragment extends DialogFragment {

	public interface Callback {
		void onSuccess();

		void onError(int error);
	}

	private String tv_msg;
	private Callback mFragmentCallBack;
	private CancellationSignal cancellationSignal;
	/**
	 * Set by the first finish and never reset, so an instance is single-use and a later onResume
	 * starts no new request.
	 */
	private boolean finished = false;

	public boolean isSupport(Activity activity) {
		// Builds a throwaway FingerprintIdentify with no exception listener; only the answer 1
		// counts as supported, and any Auth_* code counts as not.
		return new FingerprintIdentify(activity, null).isSupport() == 1;
	}

	public void setTv_msg(String tv_msg) {
		this.tv_msg = tv_msg;
	}

	public void setmFragmentCallBack(Callback mFragmentCallBack) {
		this.mFragmentCallBack = mFragmentCallBack;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(tv_msg)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish(FingerprintIdentify.Auth_UserCancel);
					}
				})
				.create();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The outcome has already been delivered, for example when the screen comes back after
		// onPause, so the sensor is not asked again.
		if (finished) {
			return;
		}
		FingerprintManager manager = getActivity().getSystemService(FingerprintManager.class);
		// A new signal for each request lets finish stop exactly this authenticate call.
		cancellationSignal = new CancellationSignal();
		// Passes no crypto object and flags 0. onAuthenticationFailed is not overridden, so a
		// wrong finger leaves the prompt open until an error or a success arrives.
		manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				finish(0);
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				// The cancel that finish itself sends also arrives here as a CANCELED error, but
				// by then finished is set and finish drops it.
				finish(toAuthCode(errorCode));
			}
		}, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any pause ends the prompt with Auth_SystemCancel. When finish dismissed the dialog
		// first, the removal also pauses the fragment, and the finished flag drops this call.
		finish(FingerprintIdentify.Auth_SystemCancel);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The back key cancels the dialog and ends up here; the cancel button calls finish
		// directly instead.
		finish(FingerprintIdentify.Auth_UserCancel);
	}

	/**
	 * For example, FINGERPRINT_ERROR_LOCKOUT_PERMANENT gives -8 (Auth_TouchIDLockout), and any
	 * code not listed gives -1 (Auth_AuthenticationFailed).
	 */
	private static int toAuthCode(int errorCode) {
		switch (errorCode) {
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
				return FingerprintIdentify.Auth_TouchIDLockout;
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				return FingerprintIdentify.Auth_SystemCancel;
			case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
				return FingerprintIdentify.Auth_UserCancel;
			case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
			case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
				return FingerprintIdentify.Auth_TouchIDNotAvailable;
			case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
				return FingerprintIdentify.Auth_TouchIDNotEnrolled;
			default:
				return FingerprintIdentify.Auth_AuthenticationFailed;
		}
	}

	/**
	 * code 0 is success; the first outcome wins and later ones are dropped.
	 */
	private void finish(int code) {
		if (finished) {
			return;
		}
		// Set before the cancel below, whose CANCELED error comes back through
		// onAuthenticationError and must be dropped.
		finished = true;
		if (cancellationSignal != null) {
			cancellationSignal.cancel();
		}
		// dismissAllowingStateLoss avoids the state exception a plain dismiss would throw when
		// finish runs from onPause after the state was saved.
		if (getDialog() != null && getDialog().isShowing()) {
			dismissAllowingStateLoss();
		}
		// Without a callback the outcome is dropped with no notice.
		if (mFragmentCallBack != null) {
			if (code == 0) {
				mFragmentCallBack.onSuccess();
			} else {
				mFragmentCallBack.onError(code);
			}
		}
	}
}
