/*
 * Immutable value holding a script's src as written in the page definition; it does no resolving
 * or loading itself.
 */
package com.hp.eos.android.model;

import java.io.Serializable;

/**
 * A script of a page definition ({"src": ...}); src is resolved by the app sandbox.
 */
public class ScriptModel implements Serializable {

	private static final long serialVersionUID = -6460396254513815472L;

	private final String src;

	public ScriptModel(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
}
