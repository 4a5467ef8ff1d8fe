/*
 * Turns bytes, JSON text, JSON objects or maps into ModelData. Each path ends in one of the two
 * wrappers, and null or empty input yields null.
 */
package com.hp.eos.android.model.data;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModelDataFactory  {
	
	public static ModelData parse(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		
		// Bytes are decoded with the platform default charset.
		String json = new String(bytes);
		return ModelDataFactory.parse(json);
	}
	
	public static ModelData parse(String json) {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		
		try {
			JSONObject o = new JSONObject(json);
			return ModelDataFactory.parse(o);
		} catch (JSONException e) {
			// Malformed JSON, or text that does not hold an object, gives null instead of
			// throwing.
			return null;
		}
	}
	
	public static ModelData parse(JSONObject o) {
		return (o == null) ? null : new JsonModelData(o);
	}
	
	public static ModelData parse(Map<String, ?> m) {
		return (m == null) ? null : new MapModelData(m);
	}
	
	public static ModelDataBuilder createBuilder(String qName) {
		return new MapModelDataBuilder(qName);
	}
}
