/*
 * Holds a rating view's displayed score and the highest score a user may give; mergeFromModelData
 * copies each key only when it is present, so a missing key keeps the earlier value, starting at
 * 0.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class ScoreViewModel extends UIModel {

	private float scoreValue = 0.0f;    //展示星星的个数
	private int maxCount;   //用户可打的最大分数

	public void mergeFromModelData(ModelData data) {
		super.mergeFromModelData(data);
		if(data.has("scoreValue"))  this.scoreValue = data.getFloat("scoreValue",0.0f);
		// maxCount stays 0 until a "maxCount" key arrives.
		if(data.has("maxCount")) this.maxCount = data.getInteger("maxCount");
	}

	public float getScoreValue() {
		return scoreValue;
	}

	public void setScoreValue(float scoreValue) {
		this.scoreValue = scoreValue;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
}
