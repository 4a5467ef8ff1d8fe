package com.hp.marykay.scenecamera.util;

import com.hp.eos.android.event.LuaErrorException;

import java.util.Map;

/**
 * Functions of the page's Lua environment that the scene camera calls through
 * LuaProxyBuilder.
 */
public interface ISaveAlbum {
	/**
	 * Called when the title shown after a save is tapped.
	 */
	public void dec31Issue2() throws LuaErrorException;

	/**
	 * Hands a saved picture to the page: source is the album source name, path the file, type the
	 * image format and data the scene, effect and picture source.
	 */
	public void saveAlbum(String source, String path, String type, Map<String, String> data) throws LuaErrorException;
}
