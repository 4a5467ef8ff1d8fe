/*
 * Pairs a mutable ArrayList and HashMap; the fields are final, their contents are not.
 */
package com.hp.eos.luajava;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaTable {
	public final List<Object> list = new ArrayList<Object>();
	public final Map<Object, Object> map = new HashMap<Object, Object>();

}
