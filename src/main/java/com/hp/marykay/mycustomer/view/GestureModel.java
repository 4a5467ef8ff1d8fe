/*
 * Holds handlers for tap, double tap, long press and swipe alongside the base view model's fields.
 * mergeFromModelData copies them from the keys of the same names after the base merge. GestureView
 * reads and replaces them through the accessors and treats a String and a LuaFunction differently,
 * so the handlers are kept as plain Objects.
 */
package com.hp.marykay.mycustomer.view;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;

/**
 * View 模型
 */
public class GestureModel extends ViewModel{

	private static final long serialVersionUID = 1L;

	private Object onTouch;
	private Object onDoubleTouch;
	private Object onLongPress;
	private Object onSwipe;

	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		this.onTouch = modelData.getObject("onTouch");
		this.onDoubleTouch = modelData.getObject("onDoubleTouch");
		this.onLongPress = modelData.getObject("onLongPress");
		this.onSwipe = modelData.getObject("onSwipe");
	}

	public Object getOnTouch() {
		return onTouch;
	}

	public void setOnTouch(Object onTouch) {
		this.onTouch = onTouch;
	}

	public Object getOnDoubleTouch() {
		return onDoubleTouch;
	}

	public void setOnDoubleTouch(Object onDoubleTouch) {
		this.onDoubleTouch = onDoubleTouch;
	}

	public Object getOnLongPress() {
		return onLongPress;
	}

	public void setOnLongPress(Object onLongPress) {
		this.onLongPress = onLongPress;
	}

	public Object getOnSwipe() {
		return onSwipe;
	}

	public void setOnSwipe(Object onSwipe) {
		this.onSwipe = onSwipe;
	}
}
