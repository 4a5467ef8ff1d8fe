/*
 * Recursively turns nested Java maps and lists into EOSMap and EOSList trees, leaving all other
 * values as they are.
 */
package com.hp.eos.android.data;

import java.util.List;
import java.util.Map;

public class EOSCollectionHelper {

	@SuppressWarnings("unchecked")
	public static Object toEOS(Object value) {
		if (value instanceof Map<?, ?>) {
			return toEOSMap((Map<String, Object>) value);
		} else if (value instanceof List<?>) {
			return toEOSList((List<Object>) value);
		} else {
			return value;
		}
	}

	public static EOSMap toEOSMap(Map<String, Object> dic) {
		EOSMap result = new EOSMap();
		for (String key : dic.keySet()) {
			result.put_value(key, toEOS(dic.get(key)));
		}
		return result;
	}

	public static EOSList toEOSList(List<Object> list) {
		EOSList result = new EOSList();
		// Elements go through EOSList.add, which drops nulls, whereas map entries with null values
		// are kept.
		for (Object value : list) {
			result.add(toEOS(value));
		}
		return result;
	}
}
