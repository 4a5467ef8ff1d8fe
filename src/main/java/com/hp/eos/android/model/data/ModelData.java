/*
 * A reading interface over keyed model values, implemented over JSON objects and over maps, that
 * returns typed values, nested children or iterable arrays by key.
 */
package com.hp.eos.android.model.data;

import com.hp.eos.android.model.PNum;

import org.json.JSONObject;

public interface ModelData {
	/**
	 * A shared instance backed by an empty JSON object, so every lookup on it misses.
	 */
	public static final ModelData EMPTY = new JsonModelData(new JSONObject());

	ModelData getChild(String name);
	
	Iterable<ModelData> each(String name);
	
	boolean has(String name);
	
	boolean getBoolean(String name);
	
	boolean getBoolean(String name, boolean defValue);
	
	int getInteger(String name);
	
	int getInteger(String name, int defValue);	
	
	float getFloat(String name);
	
	float getFloat(String name, float defValue);	
	
	double getDouble(String name);
	
	double getDouble(String name, double defValue);	
	
	String getString(String name);
	
	String getString(String name, String defValue);
	
	Object getObject(String name);
	
	PNum getPNum(String name);
	
	PNum getPNum(String name, PNum defValue);	
}
