/*
 * Serializable state of one page inside an application: its id and optional mark id, the owning
 * ApplicationModel, metadata and event maps, scripts, tab items with the selected index, a layout,
 * an optional metro tab model and an AppContext. Each instance gets a random UUID at construction.
 * Identity in equals and hashCode depends only on the owning app and the id.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PageModel implements Serializable {

	public static final String KEY = "PAGE_MODEL";

	private static final long serialVersionUID = 8562020893784259589L;

	private String id;

	private String markId;

	private ApplicationModel appModel;

	private String uuid;

	private Map<String, String> metadatas;
	
	private Map<String, String> events;
	
	private List<ScriptModel> scripts;

	private int selectedTab;

	private List<TabPageItemModel> tabs;

	private boolean tab;
	
	private ViewModel layout;
	
	private MetroTabPageModel metroTabPageModel;
	
	private AppContext appContext;

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * Both constructors give the collections empty, small-capacity containers, so the getters
	 * return non-null until a setter replaces them. appModel stays null until setAppModel or
	 * ApplicationModelManager.pushPage sets it.
	 */
	public PageModel(String id) {
		uuid = UUID.randomUUID().toString();
		this.id = id;
		metadatas = new HashMap<String, String>();
		events = new HashMap<String, String>(2);
		scripts = new ArrayList<ScriptModel>(2);
		tabs = new ArrayList<TabPageItemModel>(4);
	}

	public PageModel(String id, String markId) {
		uuid = UUID.randomUUID().toString();
		this.id = id;
		this.markId = markId;
		metadatas = new HashMap<String, String>();
		events = new HashMap<String, String>(2);
		scripts = new ArrayList<ScriptModel>(2);
		tabs = new ArrayList<TabPageItemModel>(4);
	}

	public String getId() {
		return id;
	}

	public String getMarkId() {
		return markId;
	}

	public void setMarkId(String markId) {
		this.markId = markId;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Formats as appId:pageId:uuid. appModel must be set first, since a null appModel makes this
	 * throw NullPointerException.
	 */
	public String toString() {
		return appModel.getId() + ":" + id + ":" + uuid;
	}

	public ApplicationModel getAppModel() {
		return appModel;
	}

	public void setAppModel(ApplicationModel appModel) {
		this.appModel = appModel;
	}

	/**
	 * Hashes the same two fields that equals compares, appModel and id, so equal pages share a
	 * hash; uuid and markId are left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appModel == null) ? 0 : appModel.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two pages created with the same id under the same app are equal even though their uuids
	 * differ. This matters for any lookup or removal in collections of pages.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageModel other = (PageModel) obj;
		if (appModel == null) {
			if (other.appModel != null)
				return false;
		} else if (!appModel.equals(other.appModel))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public Map<String, String> getEvents() {
		return events;
	}

	public void setEvents(Map<String, String> events) {
		this.events = events;
	}

	public List<ScriptModel> getScripts() {
		return scripts;
	}

	public void setScripts(List<ScriptModel> scripts) {
		this.scripts = scripts;
	}

	public boolean isTab() {
		return tab;
	}

	public void setTab(boolean tab) {
		this.tab = tab;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	public List<TabPageItemModel> getTabs() {
		return tabs;
	}

	public void setTabs(List<TabPageItemModel> tabs) {
		this.tabs = tabs;
	}

	public void setLayout(ViewModel layout) {
		this.layout = layout;
	}

	public ViewModel getLayout() {
		return layout;
	}

	public MetroTabPageModel getMetroTabPageModel() {
		return metroTabPageModel;
	}

	public void setMetroTabPageModel(MetroTabPageModel metroTabPageModel) {
		this.metroTabPageModel = metroTabPageModel;
	}

	public Map<String, String> getMetadatas() {
		return metadatas;
	}

	public void setMetadatas(Map<String, String> metadatas) {
		this.metadatas = metadatas;
	}
	
}
