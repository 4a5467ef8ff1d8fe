/*
 * Holds a progress fraction and an animation duration for a framework UI model. mergeFromModelData
 * overwrites a field only when its key is present in the ModelData, so absent keys keep the
 * current value, which is 0 on a fresh instance.
 */
package com.hp.marykay.seminarcontest.view;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class ProgressBarModel extends UIModel {
	private static final String TAG = "ProgressBarModel";
	private float progress;
	private int animationDuration;
	
	public ProgressBarModel() {
		super();
	}
	
	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		if (modelData.has("progress")) {
			progress = modelData.getFloat("progress", 0f);
		}
		if (modelData.has("animationDuration")) {
			animationDuration = modelData.getInteger("animationDuration", 5);
		}
	}

	public float getProgress() {
		return progress;
	}
	public void setProgress(float progress) {
		this.progress = progress;
	}

	public int getAnimationDuration() {
		return animationDuration;
	}

	public void setAnimationDuration(int animationDuration) {
		this.animationDuration = animationDuration;
	}

}
