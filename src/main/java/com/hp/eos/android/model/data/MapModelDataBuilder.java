/*
 * Gathers chosen entries from other ModelData into a new HashMap that already holds a qName entry.
 */
package com.hp.eos.android.model.data;

import java.util.HashMap;
import java.util.Map;

class MapModelDataBuilder implements ModelDataBuilder {
	private Map<String, Object> map = new HashMap<String, Object>();
	
	public MapModelDataBuilder(String qName) {
		map.put("qName", qName);
	}
	
	@Override
	public ModelDataBuilder copy(ModelData data, String name) {
		if (data.has(name)) {
			map.put(name, data.getObject(name));
		}
		return this;
	}

	@Override
	public ModelData done() {
		// Wraps the builder's own map, so a later copy call also changes data returned earlier.
		return new MapModelData(map);
	}
}
