/*
 * Reads manifest fields from a key-to-value map by name. Nothing is checked when the manifest is
 * built, so each getter converts its value at call time. Scalars go through getString, which maps
 * JSON null to Java null and anything else to its string form. Arrays go through getStrings.
 */
package com.hp.eos.android.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An app's manifest (manifest.json, or a localized manifest.&lt;lang&gt;.json), built from its parsed JSON
 * object. Keys: appId (must equal the app folder's name), version, name, category, index (the default
 * page id), libraries (ids of apps whose lua/ folders join package.path), scripts (Lua source run when
 * the app's Lua state starts), metadata (an object copied into the sandbox's metadata) and loadModel.
 */
public class Manifest {

	private final Map<String, Object> values;

	public Manifest(Map<String, Object> values) {
		this.values = values;
	}

	public String getAppId() {
		return getString("appId");
	}

	public String getVersion() {
		return getString("version");
	}

	public String getName() {
		return getString("name");
	}

	public String getCategory() {
		return getString("category");
	}

	public String getIndex() {
		return getString("index");
	}

	public Iterable<String> getLibraries() {
		return getStrings("libraries");
	}

	public Iterable<String> getScripts() {
		return getStrings("scripts");
	}

	@SuppressWarnings("unchecked")
	public Map<String, ?> getMetadata() {
		Object value = values.get("metadata");
		if (value instanceof Map) {
			// Unchecked: the keys are taken to be strings. A value of any other type, including an
			// org.json JSONObject, which is not a Map, gives the empty map.
			return (Map<String, ?>) value;
		}
		return Collections.emptyMap();
	}

	public String getLoadModel() {
		return getString("loadModel");
	}

	private String getString(String key) {
		Object value = values.get(key);
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		// Numbers and booleans come back as text: a version of 2 gives "2" and true gives "true".
		return String.valueOf(value);
	}

	/**
	 * A JSON array of strings as a list; absent gives an empty list.
	 */
	private List<String> getStrings(String key) {
		Object value = values.get(key);
		List<String> result = new ArrayList<String>();
		// Only a java.util.List counts, so a JSONArray or a single string gives an empty list.
		// Null items are skipped: ["a", null, 3] yields "a" and "3".
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				if (item != null && !JSONObject.NULL.equals(item)) {
					result.add(String.valueOf(item));
				}
			}
		}
		return result;
	}
}
