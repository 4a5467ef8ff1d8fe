/*
 * Models a two-state switch widget, holding its checked flag and the images for its on and off
 * states. These are read from ModelData on top of the shared UIModel attributes.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class SwitchModel extends UIModel {
	private static final long serialVersionUID = 1L;
	private Object imageOn;
	private Object imageOff;
	private boolean checked;

	@Override
	public void mergeFromModelData(ModelData childSource) {
		super.mergeFromModelData(childSource);
		if (childSource.has("checked")) {
			this.checked = childSource.getBoolean("checked");
		}
		if (childSource.has("imageOn")) {
			this.imageOn = childSource.getObject("imageOn");
		}
		if (childSource.has("imageOff")) {
			this.imageOff = childSource.getObject("imageOff");
		}
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Object getImageOn() {
		return imageOn;
	}

	public void setImageOn(Object imageOn) {
		this.imageOn = imageOn;
	}

	public Object getImageOff() {
		return imageOff;
	}

	public void setImageOff(Object imageOff) {
		this.imageOff = imageOff;
	}

}
