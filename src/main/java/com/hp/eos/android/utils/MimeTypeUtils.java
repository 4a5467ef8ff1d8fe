/*
 * Maps a file path to a MIME type by its extension. A fixed table of lowercase extensions is
 * filled once in the static initializer. getMimeType lowercases the extension before consulting
 * the table, and falls back to Android's MimeTypeMap for anything not listed.
 */
package com.hp.eos.android.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public final class MimeTypeUtils {
	/**
	 * Keys are lowercase extensions without the dot; several extensions may map to one type.
	 */
	private static final Map<String, String> mimeTypes = new HashMap<String, String>();

	/**
	 * Registering an extension again overwrites its earlier type.
	 */
	private static void registerMimeType(String mimeType, String... extension) {
		for (String ext : extension) {
			mimeTypes.put(ext, mimeType);
		}
	}

	static {
		registerMimeType("text/html", "htm", "html");
		registerMimeType("text/xml", "xml");
		registerMimeType("text/plain", "txt");
		registerMimeType("image/gif", "gif");
		registerMimeType("image/jpeg", "jpeg", "jpg");
		registerMimeType("image/png", "png");
		registerMimeType("image/tiff", "tif", "tiff");
		registerMimeType("image/x-ms-bmp", "bmp");
		registerMimeType("image/svg+xml", "svg", "svgz");
		registerMimeType("application/atom+xml", "atom");
		registerMimeType("application/rss+xml", "rss");
		registerMimeType("application/msword", "doc");
		registerMimeType("application/pdf", "pdf");
		registerMimeType("application/rtf", "rtf");
		registerMimeType("application/vnd.ms-excel", "xls");
		registerMimeType("application/vnd.ms-powerpoint", "ppt");
		registerMimeType("application/x-shockwave-flash", "swf");
		registerMimeType("audio/midi", "mid", "midi", "kar");
		registerMimeType("audio/mpeg", "mp3");
		registerMimeType("audio/ogg", "ogg");
		registerMimeType("audio/x-m4a", "m4a");
		registerMimeType("audio/x-realaudio", "ra");
		registerMimeType("video/3gpp", "3gpp", "3gp");
		registerMimeType("video/mp4", "mp4");
		registerMimeType("video/mpeg", "mpeg", "mpg");
		registerMimeType("video/quicktime", "mov");
		registerMimeType("video/webm", "webm");
		registerMimeType("video/x-flv", "flv");
		registerMimeType("video/x-m4v", "m4v");
		registerMimeType("video/x-mng", "mng");
		registerMimeType("video/x-ms-asf", "asx", "asf");
		registerMimeType("video/x-ms-wmv", "wmv");
		registerMimeType("video/x-msvideo", "avi");
	}

	/**
	 * For "photo.JPG" the extension "JPG" is lowercased to "jpg" and yields image/jpeg. Unlisted
	 * extensions, and paths with no extension (an empty string), go to MimeTypeMap with their
	 * original case and may return null. A null path makes getExtension return null, so
	 * toLowerCase throws.
	 */
	public static String getMimeType(String path) {
		String ext = FilenameUtils.getExtension(path);
		String mimetype = mimeTypes.get(ext.toLowerCase());

		if (mimetype == null) {
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}

		return mimetype;
	}
}
