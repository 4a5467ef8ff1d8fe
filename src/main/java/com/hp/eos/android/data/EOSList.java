/*
 * List wrapper for script use that ignores null additions and answers out-of-range reads and
 * removals with null instead of throwing. totable and tostring turn nested EOSList and EOSMap
 * values into plain lists, maps or JSON text.
 */
package com.hp.eos.android.data;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EOSList implements LuaTableCompatible {

	private List<Object> list;

	public EOSList() {
		super();
		list = new ArrayList<Object>(2);
	}

	/**
	 * Copies with addAll, so null elements of the source are kept, unlike when adding through add.
	 */
	public EOSList(List<Object> table) {
		this();
		list.addAll(table);
	}

	/**
	 * Shallow copy: nested EOSList or EOSMap elements go into the LuaTable unconverted.
	 */
	public LuaTable toLuaTable() {
		LuaTable tab = new LuaTable();
		tab.list.addAll(list);
		return tab;
	}

	public EOSMap addMap() {
		EOSMap map = new EOSMap();
		list.add(map);
		return map;
	}

	public EOSList addList() {
		EOSList list = new EOSList();
		this.list.add(list);
		return list;
	}

	public boolean add(Object obj) {
		if (obj == null)
			return false;
		list.add(obj);
		return true;
	}

	/**
	 * Matches by equality, so an Integer argument removes an equal element, not the item at that
	 * index.
	 */
	public boolean remove(Object object) {
		return list.remove(object);
	}

	public Object removeAt(int index) {
		if (index < 0 || index >= list.size())
			return null;
		return list.remove(index);
	}

	public Object get(int index) {
		if (index < 0 || index >= list.size())
			return null;
		return list.get(index);
	}

	public boolean clear() {
		list.clear();
		return Boolean.FALSE;
	}

	public int size() {
		return list.size();
	}

	public String tostring() {
		return new JSONArray(tolua()).toString();
	}

	@Deprecated
	public List<Object> tolua() {
		return totable();
	}

	public List<Object> totable() {
		List<Object> jList = new ArrayList<Object>(list.size());
		for (Object object : list) {
			if (object instanceof EOSList)
				jList.add(((EOSList) object).totable());
			else if (object instanceof EOSMap)
				jList.add(((EOSMap) object).totable());
			else
				jList.add(object);
		}
		return jList;
	}
}
