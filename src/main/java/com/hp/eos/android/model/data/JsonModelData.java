/*
 * Reads a JSON object through the ModelData interface by delegating each typed getter to the
 * object's lenient opt methods, so a missing or mismatched key yields a default instead of an
 * exception. Nested objects are wrapped on demand, and arrays are exposed through
 * JSONArrayIterable with the shared JSON-to-ModelData converter.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

import java.util.Collections;

import org.apache.commons.lang.NullArgumentException;
import org.json.JSONArray;
import org.json.JSONObject;

class JsonModelData implements ModelData {
	private JSONObject data;
	
	public JsonModelData(JSONObject data) {
		if (data == null) {
			throw new NullArgumentException("data");
		}
		
		this.data = data;
	}
	
	@Override
	public ModelData getChild(String name) {
		JSONObject o = data.optJSONObject(name);
		// Returns null, not EMPTY, when the key is absent or holds a non-object, and each call
		// builds a new wrapper.
		return (o == null) ? null : new JsonModelData(o);
	}

	@Override
	public Iterable<ModelData> each(String name) {
		JSONArray array = data.optJSONArray(name);
		// An absent key, a non-array value and an empty array all give an empty list, so callers
		// can loop without a null check.
		if (array == null || array.length() == 0) {
			return Collections.emptyList();
		} else {
			return new JSONArrayIterable<ModelData>(array, Converter.JSON_OBJECT_TO_MODEL_DATA);
		}
	}

	@Override
	public boolean has(String name) {
		return data.has(name);
	}
	
	@Override
	public boolean getBoolean(String name) {
		return data.optBoolean(name);
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		return data.optBoolean(name, defValue);
	}
	
	@Override
	public int getInteger(String name) {
		return data.optInt(name);
	}
	
	@Override
	public int getInteger(String name, int defValue) {
		return data.optInt(name, defValue);
	}
	
	@Override
	public float getFloat(String name) {
		// Without a default, optDouble gives NaN for a missing or unparsable value, and the value
		// stays NaN after the float cast.
		return (float) data.optDouble(name);
	}
	
	@Override
	public float getFloat(String name, float defValue) {
		return (float) data.optDouble(name, defValue);
	}
	
	@Override
	public double getDouble(String name) {
		return data.optDouble(name);
	}
	
	@Override
	public double getDouble(String name, double defValue) {
		return data.optDouble(name, defValue);
	}
	
	@Override
	public String getString(String name) {
		return data.optString(name, null);
	}
	
	@Override
	public String getString(String name, String defValue) {
		return data.optString(name, defValue);
	}

	@Override
	public Object getObject(String name) {
		return data.opt(name);
	}
	
	@Override
	public PNum getPNum(String name) {
		return PNum.pnumWithObject(data.opt(name));
	}
	
	@Override
	public PNum getPNum(String name, PNum defValue) {
		return PNum.pnumWithObject(data.opt(name), (defValue == null) ? PNum.NULL : defValue);
	}


}
