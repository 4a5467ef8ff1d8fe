/*
 * Immutable holder of a raw long value in point.
 */
package com.hp.eos.luajava;

public class LuaLightUserdata {
	public final long point;

	public LuaLightUserdata(long point) {
		this.point = point;
	}

}
