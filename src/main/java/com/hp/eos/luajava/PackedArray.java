/*
 * Lets invoke push each wrapped value as a separate result.
 */
package com.hp.eos.luajava;

public class PackedArray<T> {
	public final Object[] array;

	public PackedArray(Object... objects) {
		array = objects;
	}

}
