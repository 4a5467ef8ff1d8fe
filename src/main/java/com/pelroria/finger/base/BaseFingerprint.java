/*
 * Only holds the exception listener type that FingerprintIdentify takes; the class adds no state
 * or behaviour.
 */
package com.pelroria.finger.base;

/**
 * Shared parts of the fingerprint helpers.
 */
public abstract class BaseFingerprint {

	/**
	 * Told of an exception the fingerprint hardware or framework threw while it was asked.
	 */
	public interface FingerprintIdentifyExceptionListener {
		void onCatchException(Throwable exception);
	}
}
