/*
 * Coarse kinds of stored value that CHashMap.getType reports.
 */
package com.hp.eos.android.calendar;

public enum ReadableType {
	String, Number, NONE
}
