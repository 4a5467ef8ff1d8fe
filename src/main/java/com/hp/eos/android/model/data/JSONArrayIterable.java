/*
 * Lets a JSON array be used in a for-each loop; each iterator call starts a new JSONArrayIterator
 * at index 0 that converts elements with the stored converter.
 */
package com.hp.eos.android.model.data;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONArrayIterable<T> implements Iterable<T> {
	private JSONArray jsonArray;
	private Converter<JSONObject, T> converter;
	
	public JSONArrayIterable(JSONArray jsonArray, Converter<JSONObject, T> converter) {
		this.jsonArray = jsonArray;
		this.converter = converter;
	}
	
	@Override
	public Iterator<T> iterator() {
		return new JSONArrayIterator<T>(jsonArray, converter);
	}
}
