/*
 * Storage choices parsed from the upper-cased storage setting by SystemConfig.
 */
package com.hp.eos.android.conf;

public enum Storage {
	AUTO,
	SDCARD,
	RAM
}
