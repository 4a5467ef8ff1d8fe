/*
 * HashMap of named values with typed readers. Each reader except isSwitchAll returns null or false
 * when the key is absent or holds a different type.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.sandbox.DefaultSandbox;

import java.util.HashMap;
import java.util.Map;

public class AppContext extends HashMap<String, Object> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Copies the given map's entries; a null map makes putAll throw NullPointerException.
	 */
	public AppContext(Map<String, Object> map) {
		super();
		this.putAll(map);
	}
	
	public String getAppId() {
		Object obj = this.get("appId");
		if (obj == null || !(obj instanceof String))
			return null;
		return (String) obj;
	}
	
	public String getPageId() {
		Object obj = this.get("pageId");
		if (obj == null || !(obj instanceof String))
			return null;
		return (String) obj;
	}
	
	public DefaultSandbox getSandbox() {
		Object obj = this.get("sandbox");
		if (obj == null || !(obj instanceof DefaultSandbox))
			return null;
		return (DefaultSandbox) obj;
	}
	
	public boolean isToTop() {
		Object obj = this.get("toTop");
		if (obj == null || !(obj instanceof Boolean))
			return false;
		return ((Boolean)obj).booleanValue();
	}
	
	/**
	 * Accepts any value by its text: Boolean true and the string "true" in any letter case give
	 * true, and everything else gives false.
	 */
	public boolean isSwitchAll() {
		Object obj = this.get("switchAll");
		return (obj != null) ? Boolean.valueOf(obj.toString()):false;
	}
}
