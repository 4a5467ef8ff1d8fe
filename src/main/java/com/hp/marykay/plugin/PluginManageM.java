/*
 * Empty UIModel subclass that serves as the model type of the plugin management widget.
 */
package com.hp.marykay.plugin;

import com.hp.eos.android.model.UIModel;

public class PluginManageM extends UIModel {

}
