/*
 * Describes how the system status bar should look: transparency, background color, hidden flags
 * for the status and navigation bars, and a style string. equals and hashCode compare the same
 * five fields, so two instances with equal settings match in hash-based collections and in
 * equality checks.
 */
package com.hp.eos.android.model;

import android.graphics.Color;

public class StatusBarModel {
	
	public final static String STATUSBAR_STYLE_DEFAULT = "style.default";
	public final static String STATUSBAR_STYLE_LIGHTCONTENT = "style.lightcontent";
	
	public boolean isTransparent;
	public int backgroundColor;
	public boolean isHidden;
	public boolean isHiddenNav;
	public String style;
	
	/**
	 * The defaults are a white background and an empty style, with every flag false.
	 */
	public StatusBarModel() {
		backgroundColor = Color.WHITE;
		style = "";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		StatusBarModel that = (StatusBarModel) o;

		if (isTransparent != that.isTransparent)
			return false;
		if (backgroundColor != that.backgroundColor)
			return false;
		if (isHidden != that.isHidden)
			return false;
		if (isHiddenNav != that.isHiddenNav)
			return false;
		return style != null ? style.equals(that.style) : that.style == null;
	}

	@Override
	public int hashCode() {
		int result = (isTransparent ? 1 : 0);
		result = 31 * result + backgroundColor;
		result = 31 * result + (isHidden ? 1 : 0);
		result = 31 * result + (isHiddenNav ? 1 : 0);
		result = 31 * result + (style != null ? style.hashCode() : 0);
		return result;
	}
}
