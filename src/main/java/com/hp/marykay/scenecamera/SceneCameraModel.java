/*
 * Model for the scene camera widget; its merge only defers to UIModel.
 */
package com.hp.marykay.scenecamera;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

/**
 * 场景相机Model
 */
public class SceneCameraModel extends UIModel{
	
	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
	}
	
}
