/*
 * Marker delegate for the score widget, adding no methods to Delegate.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;

public interface ScoreViewWidgetDelegate extends Delegate {

}
