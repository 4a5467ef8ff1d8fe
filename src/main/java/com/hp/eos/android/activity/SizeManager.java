/*
 * Reports a page container's size and the id of the view that holds page fragments.
 */
package com.hp.eos.android.activity;

import com.hp.eos.android.adapter.ESize;

public interface SizeManager {
	ESize getSize();

	int getPageId();
}
