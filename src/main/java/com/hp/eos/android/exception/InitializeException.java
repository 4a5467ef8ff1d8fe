package com.hp.eos.android.exception;

/**
 * Represent exception when initialize framework error.
 * 
 *
 */
public class InitializeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception; callers must handle or declare it.
	 */
	public InitializeException(String msg) {
		super(msg);
	}
}
