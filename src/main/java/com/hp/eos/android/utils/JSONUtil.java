package com.hp.eos.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json trees and plain java.util Maps and Lists, recursing into nested
 * values.
 */
public class JSONUtil {

	private static String TAG = JSONUtil.class.getName();

	private JSONUtil() {
		// nothing to do
	}

	/**
	 * Converts an org.json JSONArray to java.util.ArrayList<Object>. Any
	 * contained JSON arrays and objects are converted as well.
	 * 
	 * @param array
	 * @return A representation of a JSON array as java.util.ArrayList<Object>.
	 */
	public static List<Object> toArrayList(JSONArray array) {
		final int len = array.length();
		final List<Object> results = new ArrayList<Object>(len);
		for (int i = 0; i < len; i++) {
			// opt returns null only for an index out of range, so JSON nulls pass through as the
			// library's own null marker, not Java null.
			Object value = array.opt(i);
			results.add(toJavaObject(value));
		}
		return results;
	}

	/**
	 * Converts an org.json JSONObject to java.util.HashMap<String, Object>. Any
	 * contained JSON arrays and objects are converted as well.
	 * 
	 * @param object
	 * @return A representation of a JSON object as java.util.HashMap<String,
	 *         Object>.
	 */
	public static Map<String, Object> toHashMap(JSONObject object) {
		final Map<String, Object> results = new HashMap<String, Object>();
		// The map is a HashMap, so key order from the source object is not kept.
		final Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			results.put(key, toJavaObject(object.opt(key)));
		}
		return results;
	}

	/**
	 * Parses JSON array text into java.util structures returning a
	 * ArrayList<Object>.
	 * 
	 * @return a ArrayList<Object>, null for empty input, or an empty list if
	 *         the text cannot be parsed
	 */
	public static List<Object> toArrayList(String jsonString) {
		// Empty or null text gives null, while malformed text gives an empty list, so callers can
		// tell the two apart.
		if (StringUtils.isEmpty(jsonString))
			return null;

		try {
			return toArrayList(new JSONArray(jsonString));
		} catch (JSONException e) {
			Log.w(TAG, e.getLocalizedMessage(), e);
		}
		return new ArrayList<Object>();
	}

	/**
	 * Parses JSON object text into java.util structures returning a
	 * HashMap<String, Object>.
	 * 
	 * @return a HashMap<String, Object>, null for empty input, or an empty map
	 *         if the text cannot be parsed
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toHashMap(String jsonString) {

		// Same contract as the list parser: null for empty input, an empty map when parsing fails.
		if (StringUtils.isEmpty(jsonString))
			return null;
		try {
			return toHashMap(new JSONObject(jsonString));

		} catch (JSONException e) {
			Log.w(TAG, e.getLocalizedMessage(), e);
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Scalars and null are returned as they are; only arrays and objects are copied into new
	 * collections.
	 */
	public static Object toJavaObject(Object value) {
		if (value instanceof JSONArray) {
			return toArrayList((JSONArray) value);
		} else {
			if (value instanceof JSONObject) {
				return toHashMap((JSONObject) value);
			} else {
				return value;
			}
		}
	}

	/**
	 * Note this converts a Java Map to a org.json JSONObject, converting any
	 * Java List found as values to JSONArray. Any keys are converted to String
	 * as JSONObject.putOpt(String, Object) is used.
	 * 
	 * @see {@link #fromJavaList(List)}
	 */
	public static JSONObject fromJavaMap(Map<?, ?> map) throws JSONException {
		JSONObject result = new JSONObject();
		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : map.entrySet()) {
			Object val = fromJavaObject(entry.getValue());
			// putOpt skips entries whose converted value is null, so those keys are absent from
			// the result.
			result.putOpt(entry.getKey().toString(), val);
		}
		return result;
	}

	/**
	 * Will return a JSONArray, converting any List found as a contained object
	 * into a JSONArray via recursive calls to fromJavaList. Any Maps will be
	 * converted with fromJavaMap
	 */
	public static JSONArray fromJavaList(List<?> list) throws JSONException {
		JSONArray result = new JSONArray();
		for (Object value : list) {
			// Unlike the map case, a null element is kept as an entry in the array.
			result.put(fromJavaObject(value));
		}
		return result;
	}

	/**
	 * Converts a Java Map or List to the matching org.json type; any other
	 * object is returned unchanged.
	 * 
	 * @throws JSONException
	 *             if a contained value cannot be stored in a JSONObject
	 */
	public static Object fromJavaObject(Object value) throws JSONException {
		if (value instanceof Map) {
			return fromJavaMap((Map<?, ?>) value);
		} else {
			if (value instanceof List) {
				return fromJavaList((List<?>) value);
			} else {
				return value;
			}
		}
	}

}
