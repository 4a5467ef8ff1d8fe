/*
 * UI model for a tab page. It holds a container view and a header view, tab-strip styling in the
 * controls model (font color and size for active and inactive tabs, height, left margin) and
 * footer background settings. Controls and footer start as empty instances, so their getters
 * return non-null until a setter replaces them. Container and header stay null until they are set.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;

/**
 * Metro风格的模型
 */
public class MetroTabPageModel extends UIModel {

	private static final long serialVersionUID = 4696945910807092008L;
	
	private MetroTabPageControlsModel controls=new MetroTabPageControlsModel();
	private MetroTabPageFooterModel footer=new MetroTabPageFooterModel();
	private ViewModel containerModel;
	private ViewModel header;
	
	public ViewModel getContainerModel() {
		return containerModel;
	}

	public void setContainerModel(ViewModel containerModel) {
		this.containerModel = containerModel;
	}
	
	public ViewModel getHeader() {
		return header;
	}

	public void setHeader(ViewModel header) {
		this.header = header;
	}

	public MetroTabPageControlsModel getControls() {
		return controls;
	}

	/**
	 * Accepts null, after which getControls returns null.
	 */
	public void setControls(MetroTabPageControlsModel control) {
		this.controls = control;
	}
	

	public MetroTabPageFooterModel getFooter() {
		return footer;
	}

	public void setFooter(MetroTabPageFooterModel footer) {
		this.footer = footer;
	}

	/**
	 * Styling for the tab strip, with fonts split between active and inactive tabs. As a
	 * non-static inner class, each instance is created through an enclosing MetroTabPageModel and
	 * keeps a reference to it.
	 */
	public class MetroTabPageControlsModel implements java.io.Serializable {
		private String inactiveFontColor;
		private float inactiveFontSize;
		private String activeFontColor;
		private float activeFontSize;
		private int height;
		private int marginLeft;

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getMarginLeft() {
			return marginLeft;
		}

		public void setMarginLeft(int marginLeft) {
			this.marginLeft = marginLeft;
		}

		public String getActiveFontColor() {
			return activeFontColor;
		}

		public void setActiveFontColor(String activeFontColor) {
			this.activeFontColor = activeFontColor;
		}

		public float getActiveFontSize() {
			return activeFontSize;
		}

		public void setActiveFontSize(float activeFontSize) {
			this.activeFontSize = activeFontSize;
		}

		public String getInactiveFontColor() {
			return inactiveFontColor;
		}

		public void setInactiveFontColor(String inactiveFontColor) {
			this.inactiveFontColor = inactiveFontColor;
		}

		public float getInactiveFontSize() {
			return inactiveFontSize;
		}

		public void setInactiveFontSize(float inactiveFontSize) {
			this.inactiveFontSize = inactiveFontSize;
		}
		
		
	}

	/**
	 * Background settings for the footer; both values are kept as strings and are not parsed here.
	 */
	public class MetroTabPageFooterModel implements java.io.Serializable {
		private String backgroundScale;
		private String backgroundColor;

		public String getBackgroundColor() {
			return backgroundColor;
		}

		public void setBackgroundColor(String backgroundColor) {
			this.backgroundColor = backgroundColor;
		}

		public String getBackgroundScale() {
			return backgroundScale;
		}

		public void setBackgroundScale(String backgroundScale) {
			this.backgroundScale = backgroundScale;
		}
	}
}
