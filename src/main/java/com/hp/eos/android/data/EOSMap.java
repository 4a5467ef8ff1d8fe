/*
 * String-keyed map for script use that creates nested containers on demand and converts back to
 * plain Java maps or JSON text. put and remove report true whatever the previous contents.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EOSMap extends AbstractLuaTableCompatible {

	protected final String TAG = this.getClass().getSimpleName();

	private Map<String, Object> map;

	public EOSMap() {
		super();
		map = new HashMap<String, Object>(2);
	}

	/**
	 * Returns the EOSMap under key, storing a new empty one if the key is missing or holds another
	 * type; a String stored under "a" is thus replaced and lost.
	 */
	public EOSMap getMap(String key) {
		Object value = map.get(key);
		if (value == null || !(value instanceof EOSMap)) {
			value = new EOSMap();
			map.put(key, value);
		}
		return (EOSMap) value;
	}

	public EOSList getList(String key) {
		Object value = map.get(key);
		if (value == null || !(value instanceof EOSList)) {
			value = new EOSList();
			map.put(key, value);
		}
		return (EOSList) value;
	}

	public boolean put(String key, Object value) {
		map.put(key, value);
		return true;
	}

	public boolean put_value(String key, Object value) {
		return put(key, value);
	}

	public boolean remove(String key) {
		map.remove(key);
		return true;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public boolean clear() {
		map.clear();
		return true;
	}

	/**
	 * Takes a snapshot in a new EOSList through its copying constructor, so null values survive;
	 * later map changes are not reflected.
	 */
	public EOSList keys() {
		return new EOSList(new ArrayList<Object>(map.keySet()));
	}

	public EOSList values() {
		return new EOSList(new ArrayList<Object>(map.values()));
	}

	public String tostring() {
		return new JSONObject(totable()).toString();
	}

	@Deprecated
	public Map<String, Object> tolua() {
		return totable();
	}

	/**
	 * Nested values are converted recursively through tolua, which delegates back to totable.
	 */
	public Map<String, Object> totable() {
		Map<String, Object> jMap = new HashMap<String, Object>(map.size());
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object object = entry.getValue();
			if (object instanceof EOSList)
				jMap.put(key, ((EOSList) object).tolua());
			else if (object instanceof EOSMap)
				jMap.put(key, ((EOSMap) object).tolua());
			else
				jMap.put(key, object);
		}
		return jMap;
	}
}
