/*
 * UI model for an image view with mask, border and offset settings, filled from model data and
 * read back through getters. Every merge reads all of its keys without checking for them, after
 * the base class merge, so each key's value replaces the earlier one. The border accessors
 * override the base class's accessors, so border settings live in this class's own fields.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class CircleImageModel extends UIModel {

	private static final long serialVersionUID = 1L;
	private Object mMaskColor;
	/**
	 * Offsets, mask alpha and mask width are PNum values rather than plain numbers.
	 */
	private PNum mBorderWidth,mOffsetX,mOffsetY,mMaskAlpha,mMaskWidth;
    private Object mBorderColor;
    
    private Object src;
    private String scale;
    private String placeholder;
    
	@Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // maskColor and borderColor are both read as strings, so the two colours
        // arrive in the same form.
        this.mMaskColor = data.getString("maskColor");
        // Mask width comes from the "maskPadding" key; no "maskWidth" key is read.
        this.mMaskWidth = data.getPNum("maskPadding");
        this.mOffsetX = data.getPNum("offsetX");
        this.mOffsetY = data.getPNum("offsetY");
        this.mMaskAlpha = data.getPNum("maskAlpha");
        this.mBorderWidth = data.getPNum("borderWidth");
        this.mBorderColor = data.getString("borderColor");
        
        
        // src is filled from a string read, although the field and its setter take any Object.
        this.src = data.getString("src");
        this.scale = data.getString("scale");
        this.placeholder = data.getString("placeholder");
	}

	
	public PNum getOffsetX() {
		return mOffsetX;
	}


	public void setOffsetX(PNum offsetX) {
		this.mOffsetX = offsetX;
	}


	public PNum getOffsetY() {
		return mOffsetY;
	}


	public void setOffsetY(PNum offsetY) {
		this.mOffsetY = offsetY;
	}


	public PNum getMaskAlpha() {
		return mMaskAlpha;
	}


	public void setMaskAlpha(PNum maskAlpha) {
		this.mMaskAlpha = maskAlpha;
	}


	public PNum getMaskWidth() {
		return mMaskWidth;
	}


	public void setMaskWidth(PNum maskWidth) {
		this.mMaskWidth = maskWidth;
	}


	public Object getMaskColor() {
		return mMaskColor;
	}


	public void setMaskColor(Object maskColor) {
		this.mMaskColor = maskColor;
	}


	/**
	 * These four overrides point UIModel's border accessors at the fields here, so callers using
	 * the base-class methods see what mergeFromModelData stored.
	 */
	@Override
	public PNum getBorderWidth() {
		return mBorderWidth;
	}


	@Override
	public void setBorderWidth(PNum borderWidth) {
		this.mBorderWidth = borderWidth;
	}


	@Override
	public Object getBorderColor() {
		return mBorderColor;
	}


	@Override
	public void setBorderColor(Object borderColor) {
		this.mBorderColor = borderColor;
	}


	public Object getSrc() {
		return src;
	}
	
	public void setSrc(Object src) {
		this.src = src;
	}
	
	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	/**
	 * Only the class name and src are shown, as in "<...CircleImageModel src=a.png>".
	 */
	@Override
    public String toString() {
		String infoString = "<" + getClass().getName();
		infoString += (" src=" + this.src);
		infoString += ">";
		return infoString;
    }
}
