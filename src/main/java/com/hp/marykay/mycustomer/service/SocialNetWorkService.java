/*
 * Declares sharing of a map-described item with Lua callbacks for success, failure, cancel and
 * completion.
 */
package com.hp.marykay.mycustomer.service;

import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

public interface SocialNetWorkService {

	void share(Map<String, Object> item, LuaFunction cbSuccess, 
			LuaFunction cbFail, LuaFunction cbCancel, LuaFunction cbComplete);
}
