/*
 * Declares a key-value store whose entries live under a scope, with loads, saves, deletes and an
 * optional expiry on saves.
 */
package com.hp.eos.android.database;

public interface SystemDatabase {
	
	public String loadString(String key);
	
	public String loadString(String key, String scope);
	
	public Object load(String key, String scope);
	
	public void save(String key, Object value);
	
	public void save(String key, Object value, String scope);
	
	public void save(String key, Object value, String scope, Double expired);
	
	public void delete(String key, String scope);

}
