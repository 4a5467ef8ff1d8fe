/*
 * Walks a JSON array by position and passes each element to a converter, so callers receive
 * converted values instead of raw JSON.
 */
package com.hp.eos.android.model.data;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONArrayIterator<T> implements Iterator<T> {
	private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();
	
	private JSONArray jsonArray;
	private int index;
	private Converter<JSONObject, T> converter;
	
	public JSONArrayIterator(JSONArray jsonArray, Converter<JSONObject, T> converter) {
		this.jsonArray = jsonArray;
		this.converter = converter;
		
		this.index = 0;
	}
	
	@Override
	public boolean hasNext() {
		return this.index < jsonArray.length();
	}

	@Override
	public T next() {
		JSONObject o = jsonArray.optJSONObject(index);
		index++;
		
		// Elements that are not JSON objects, such as numbers, strings or nulls, are replaced by a
		// shared empty object; an index past the end lands here too, since optJSONObject returns
		// null when out of range.
		if (o == null) {
			o = EMPTY_JSON_OBJECT;
		}
		
		return converter.convert(o);
	}

	@Override
	public void remove() {
		// add remove semantics if needed
	}
}
