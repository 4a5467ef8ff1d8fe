/*
 * Reads a string-keyed map whose values may be plain Java objects or org.json objects, coercing
 * values on each call. Typed getters accept numbers, strings or other objects and fall back to the
 * default when the key is missing or parsing fails. The overloads without a default pass false, 0,
 * NaN or null. Children and arrays may be maps, lists, JSONObjects or JSONArrays.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapModelData implements ModelData {
	private Map<String, ?> data;
	
	public MapModelData(Map<String, ?> data) {
		if (data == null) {
			throw new NullArgumentException("data");
		}
		
		this.data = data;
	}
	
	@Override
	public ModelData getChild(String name) {
		// A nested map stays map-backed and a nested JSONObject becomes JsonModelData; any other
		// value, or a missing key, gives null.
		Object child = data.get(name);
		if (child instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, ?> m = (Map<String, ?>) child;
			return new MapModelData(m);
		}
		if (child instanceof JSONObject) {
			JSONObject o = (JSONObject) child;
			return new JsonModelData(o);
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterable<ModelData> each(String name) {
		Object array = data.get(name);
		if (array instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) array;
			return (jsonArray.length() == 0) ? 
					Collections.<ModelData>emptyList()
				  : new JSONArrayIterable<ModelData>(jsonArray, Converter.JSON_OBJECT_TO_MODEL_DATA);
		}
		
		// The cast to a list of maps is unchecked, but ListIterator checks each element and turns
		// any non-map into empty ModelData.
		if (array instanceof List<?>) {
			List<Map<String, ?>> list = (List<Map<String, ?>>) array;
			return list.isEmpty() ? 
					Collections.<ModelData>emptyList()
				  : new ListIterable<ModelData>(list, Converter.MAP_TO_MODEL_DATA);
		}

		return Collections.emptyList();
	}

	@Override
	public boolean has(String name) {
		return data.containsKey(name);
	}

	@Override
	public boolean getBoolean(String name) {
		return getBoolean(name, false);
	}
	
	@Override
	public boolean getBoolean(String name, boolean defValue) {
		Object obj = data.get(name);
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		
		// Numbers are truncated to int first, and then any non-zero value is true, so 0.5 becomes
		// 0 and is false while 2 is true.
		if (obj instanceof Number) {
			Number val = (Number)obj;
			return BooleanUtils.toBoolean(val.intValue());
		}
		
		// Commons Lang accepts words such as "true", "yes" or "on"; any other string, including
		// "1", gives false rather than defValue.
		if (obj instanceof String) {
			String tmpStr = (String) obj;
			return BooleanUtils.toBoolean(tmpStr);
		}
		
		return defValue;
	}
	
	@Override
	public int getInteger(String name) {
		return getInteger(name, 0);
	}
	
	@Override
	public int getInteger(String name, int defValue) {
		Object obj = data.get(name);
		if (obj instanceof Number) {
			// intValue truncates, so 3.9 gives 3.
			return ((Number) obj).intValue();
		}
		
		if (obj instanceof String) {
			// A string that does not parse as an int, such as "3.5", yields defValue rather than
			// 0.
			return NumberUtils.toInt((String)obj, defValue);
		}
		
		if (obj == null) {
			return defValue;
		}
		
		return NumberUtils.toInt(obj.toString(), defValue);
	}	

	@Override
	public float getFloat(String name) {
		return getFloat(name, Float.NaN);
	}
	
	@Override
	public float getFloat(String name, float defValue) {
		Object obj = data.get(name);
		if (obj instanceof Number) {
			return ((Number) obj).floatValue();
		}
		
		if (obj instanceof String) {
			return NumberUtils.toFloat((String)obj, defValue);
		}
		
		if (obj == null) {
			return defValue;
		}
		
		return NumberUtils.toFloat(obj.toString(), defValue);
	}
	
	@Override
	public double getDouble(String name) {
		return getDouble(name, Double.NaN);
	}
	
	@Override
	public double getDouble(String name, double defValue) {
		Object obj = data.get(name);
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		}
		
		if (obj instanceof String) {
			return NumberUtils.toDouble((String)obj, defValue);
		}
		
		if (obj == null) {
			return defValue;
		}
		
		return NumberUtils.toDouble(obj.toString(), defValue);
	}	

	@Override
	public String getString(String name) {
		return getString(name, null);
	}
	
	@Override
	public String getString(String name, String defValue) {
		String result = defValue;
		
		// A key mapped to null returns defValue just as a missing key does; any other value, such
		// as the Integer 7, is rendered by toString as "7".
		if (data.containsKey(name)) {
			Object obj = data.get(name);
			if (obj != null) {
				result = obj.toString();
			}
		}
		
		return result;
	}

	@Override
	public Object getObject(String name) {
		return data.get(name);
	}
	
	@Override
	public PNum getPNum(String name) {
		return PNum.pnumWithObject(data.get(name));
	}
	
	@Override
	public PNum getPNum(String name, PNum defValue) {
		return PNum.pnumWithObject(data.get(name), (defValue == null) ? PNum.NULL : defValue);
	}


	@Override
	public String toString() {
		return data.toString();
	}
}
