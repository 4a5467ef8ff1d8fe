/*
 * Converts a value of one type into another; the two shared instances wrap a JSON object or a
 * string-keyed map as ModelData through ModelDataFactory.
 */
package com.hp.eos.android.model.data;

import java.util.Map;

import org.json.JSONObject;

interface Converter<FromT, ToT> {
	ToT convert(FromT object);
	
	/**
	 * A null input yields null rather than an empty ModelData.
	 */
	Converter<JSONObject, ModelData> JSON_OBJECT_TO_MODEL_DATA = new Converter<JSONObject, ModelData>() {
		@Override
		public ModelData convert(JSONObject object) {
			return ModelDataFactory.parse(object);
		}
	};
	
	Converter<Map<String, ?>, ModelData> MAP_TO_MODEL_DATA = new Converter<Map<String, ?>, ModelData>() {
		@Override
		public ModelData convert(Map<String, ?> map) {
			return ModelDataFactory.parse(map);
		}
	};
}
