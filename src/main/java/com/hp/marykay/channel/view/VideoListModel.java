package com.hp.marykay.channel.view;

import com.hp.eos.android.model.UIModel;

/**
 * Empty model type that binds VideoListWidget to the UIModel framework.
 */
public class VideoListModel extends UIModel {
}
