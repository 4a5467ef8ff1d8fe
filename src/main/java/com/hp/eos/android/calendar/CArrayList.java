/*
 * Stores maps and strings in a raw list and reads entries back as typed values. getMap returns a
 * CHashMap entry as is, copies any other Map into a new CHashMap, and gives a new empty CHashMap
 * for anything else.
 */
package com.hp.eos.android.calendar;

import java.util.ArrayList;
import java.util.Map;

public class CArrayList extends ArrayList {
	public void pushMap(CHashMap<String, Object> map) {
		this.add(map);
	}

	public void pushString(String item) {
		this.add(item);
	}

	public CHashMap<String, Object> getMap(int index) {
		Object object = this.get(index);
		if (object instanceof CHashMap) {
			return (CHashMap<String, Object>) object;
		} else if (object instanceof Map) {
			CHashMap<String, Object> newMap = new CHashMap<String, Object>();
			newMap.putAll((Map<String, Object>) object);
			return newMap;
		} else {
			return new CHashMap<String, Object>();
		}

	}

	/**
	 * A non-string entry comes back through its toString, and a null entry returns null.
	 */
	public String getString(int index) {
		Object object = this.get(index);
		if (object instanceof String) {

			return (String) object;
		} else if (object != null) {

			return object.toString();
		} else {
			return null;
		}
	}


}
