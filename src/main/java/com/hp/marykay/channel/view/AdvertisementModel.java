/*
 * Ties the advertisement widget to a UIModel subtype with no fields of its own.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.model.UIModel;

public class AdvertisementModel extends UIModel {
}
