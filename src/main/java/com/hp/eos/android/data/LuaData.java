/*
 * Wraps a byte array for script use; getRaw returns the same array given to the constructor, not a
 * copy.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

public class LuaData extends AbstractLuaTableCompatible {
	public final byte[] data;

	public LuaData(byte[] data) {
		super();
		this.data = data;
	}

	public byte[] getRaw() {
		return data;
	}
}
