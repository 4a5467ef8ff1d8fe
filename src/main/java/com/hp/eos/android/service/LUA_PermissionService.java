/*
 * Finds PermissionHelper's code for a Lua group name by searching its permission_group table for
 * the matching android.permission-group string. check then tests every permission listed for that
 * group. request passes the code to PermissionHelper.checkPermission and relays its answer to fn.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.LuaFunction;

import java.util.Locale;

/**
 * Runtime permissions for Lua, by group name: "storage", "location", "camera", "contacts",
 * "microphone", "phone", "sensors", "sms" or "calendar" (the groups of PermissionHelper).
 */
public class LUA_PermissionService extends AbstractLuaTableCompatible implements IService {

	public LUA_PermissionService() {
	}

	/**
	 * Returns the PermissionHelper group code for a name, or null for an unknown name.
	 */
	private static Integer groupOf(String name) {
		if (name == null) {
			return null;
		}
		// Upper-cased with Locale.US so "Location" and "location" both become
		// android.permission-group.LOCATION; under a Turkish locale, i would otherwise become a
		// dotted capital.
		String group = "android.permission-group." + name.toUpperCase(Locale.US);
		// Linear search; the first entry whose group string matches wins.
		for (int i = 0; i < PermissionHelper.permission_group.size(); i++) {
			if (group.equals(PermissionHelper.permission_group.valueAt(i))) {
				return PermissionHelper.permission_group.keyAt(i);
			}
		}
		return null;
	}

	/**
	 * True when every permission of the group is held; an unknown group gives false.
	 */
	public boolean check(String name) {
		Integer group = groupOf(name);
		if (group == null) {
			return false;
		}
		// Goes from the code back to the group string, then to its permission list. The group
		// counts as held only if every permission in that list is held.
		String[] values = PermissionHelper.permissions.get(PermissionHelper.permission_group.get(group));
		return PermissionHelper.hasSelfPermissions(CAPManager.getContext(), values);
	}

	/**
	 * Asks for the group on the current activity (nothing is asked when it is held) and calls
	 * fn(true) or fn(false) with the answer. Returns false for an unknown group.
	 */
	public boolean request(String name, final LuaFunction fn) {
		Integer group = groupOf(name);
		if (group == null) {
			return false;
		}
		new PermissionHelper().checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
			@Override
			public void getPermissionSuccess(int requestCode) {
				if (fn != null) {
					fn.executeWithoutReturnValue(true);
				}
			}

			@Override
			public void getPermissionFail(int requestCode) {
				if (fn != null) {
					fn.executeWithoutReturnValue(false);
				}
			}
		}, group);
		// true means the name was known and the request went out; fn may be nil, in which case the
		// answer is dropped.
		return true;
	}

	@Override
	public boolean singleton() {
		return true;
	}
}
