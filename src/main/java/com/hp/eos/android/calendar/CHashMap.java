/*
 * A HashMap with typed getters that read loosely typed values. Each getter returns a value that
 * already has the wanted type, otherwise converts it through toString and parsing. An absent key
 * gives null, false, 0 or an empty container. getType sorts values into ReadableType kinds, and
 * getMap and getArray copy plain containers into this package's wrapper types.
 */
package com.hp.eos.android.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CHashMap<T, V> extends HashMap<T, V> {

	@Override
	public V get(Object key) {
		return super.get(key);
	}

	public String getString(Object key) {
		V object = this.get(key);
		if (object instanceof String) {

			return (String) object;
		} else if (object != null) {

			return object.toString();
		} else {
			return null;
		}
	}

	public boolean hasKey(T key) {
		return this.containsKey(key);
	}

	public Integer getInt(T key) {
		V object = this.get(key);
		if (object instanceof Integer) {
			return (Integer) object;
		} else if (object != null) {

			// A string such as "12" parses to 12, but "1.5" or "abc" makes parseInt throw
			// NumberFormatException.
			return Integer.parseInt(object.toString());
		} else {
			return null;
		}
	}
	

	public boolean getBoolean(T key) {
		V object = this.get(key);
		if (object instanceof Boolean) {
			return (Boolean) object;
		} else if (object != null) {
			// Only a case-insensitive "true" parses to true, so "yes" or "1" gives false.
			return Boolean.parseBoolean(object.toString());
		} else {
			return false;
		}
	}

	public ReadableType getType(T key) {
		V object = this.get(key);
		if (object instanceof String) {
			return ReadableType.String;
		} else if (object instanceof Integer) {
			return ReadableType.Number;
		} else if (object instanceof Long) {
			return ReadableType.Number;
		} else if (object instanceof Float) {
			return ReadableType.Number;
		} else if (object instanceof Double) {
			return ReadableType.Number;
		} else{
			return ReadableType.NONE;
		}
	}

	public double getDouble(T key) {
		V object = this.get(key);
		if (object instanceof Double) {
			return (Double) object;
		} else if (object != null) {

			// An Integer 3 parses through "3" to 3.0, while non-numeric text throws
			// NumberFormatException.
			return Double.parseDouble(object.toString());
		} else {
			return 0;
		}
	}

	public CHashMap<T, V> getMap(T key) {
		V object = this.get(key);
		if (object instanceof CHashMap) {
			return (CHashMap<T, V>) object;
		} else if (object instanceof Map) {
			// The copy is shallow: it is a new map, but nested values are shared with the stored
			// one.
			CHashMap<T, V> newMap = new CHashMap<T, V>();
			newMap.putAll((Map<T, V>) object);
			return newMap;
		} else {
			return new CHashMap<T, V>();
		}

	}

	public CArrayList getArray(T key) {
		V object = this.get(key);
		if (object instanceof CArrayList) {
			return (CArrayList) object;
		} else if (object instanceof ArrayList) {
			// Elements go into a new list, so adding to the result does not change the stored
			// ArrayList.
			CArrayList newArray = new CArrayList();
			newArray.addAll((List<T>) object);
			return newArray;
		} else {
			return new CArrayList();
		}

	}

	/**
	 * Each put variant stores the value unchanged; the type in the name is not checked.
	 */
	public void putString(T key, V value) {
		this.put(key, value);
	}

	public void putMap(T key, V value) {
		this.put(key, value);
	}

	public void putBoolean(T key, V value) {
		this.put(key, value);
	}

	public void putArray(T key, V value) {
		this.put(key, value);
	}

	public void putInt(T key, V value) {
		this.put(key, value);
	}

}
