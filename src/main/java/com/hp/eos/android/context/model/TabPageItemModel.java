/*
 * Plain holder filled by setters from a tab definition. Only the application list can be read
 * back, and callers fill that live list directly.
 */
package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One tab of a tab page: its label, name, image, onclick handler and badge as given by the page
 * definition, and the applications shown in it.
 */
public class TabPageItemModel implements Serializable {

	private static final long serialVersionUID = 4153212170553190337L;

	private String label;

	private String name;

	private String image;

	private String onclick;

	private String badge;

	/**
	 * Starts with room for one entry and grows as callers add applications through getAppModels.
	 */
	private final List<ApplicationModel> appModels = new ArrayList<ApplicationModel>(1);

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public List<ApplicationModel> getAppModels() {
		return appModels;
	}
}
