/*
 * Marker interface that declares no methods of its own.
 */
package com.hp.marykay.plugin;

import com.hp.eos.android.delegate.Delegate;

public interface PluginManageWidgetDelegate extends Delegate {

}
