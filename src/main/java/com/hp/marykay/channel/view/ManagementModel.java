/*
 * Declares a UIModel subtype that adds no fields or behaviour of its own.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.model.UIModel;

public class ManagementModel extends UIModel {
}
