/*
 * Declares URL encode/decode operations and a callback with failure and success hooks that each
 * take a map.
 */
package com.hp.eos.android.service;

import java.util.Map;

public interface NetworkService {
	public static interface HttpCallBack{
		void onfail(Map<String,Object> param);
		void onsuccess(Map<String,Object> param);
	}
	String urlencode(String str);
	String urldecode(String str);
}
