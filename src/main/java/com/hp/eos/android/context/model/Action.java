/*
 * Serializable description of a navigation step: the application and page to open, a mark id,
 * whether to finish or switch all, an animation type, and an optional AppContext that can override
 * that type.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;

import java.io.Serializable;

public class Action implements Serializable {

	private static final long serialVersionUID = 7517439601139297759L;

	private boolean switchAll;
	private String applicationId;
	private String pageId;
	private boolean finish;
	private int animType;
	private String markId;
	private AppContext appContext;
	
	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
	
	/**
	 * An "animationType" entry in appContext wins over setType and is written back into animType.
	 * The text is parsed as a float and then truncated, so "2.9" gives 2, and a non-numeric value
	 * throws NumberFormatException.
	 */
	public int getType() {
		if(appContext!=null&&appContext.containsKey("animationType"))
			animType= (int) Float.parseFloat(appContext.get("animationType").toString());
		return animType;
	}

	public String getMarkId() {
		return markId;
	}

	public void setMarkId(String markId) {
		this.markId = markId;
	}

	public void setType(int type) {
		this.animType=type;
	}

	public boolean isSwitchAll() {
		return switchAll;
	}

	public void setSwitchAll(boolean switchAll) {
		this.switchAll = switchAll;
	}
}
