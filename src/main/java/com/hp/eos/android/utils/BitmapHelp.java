/*
 * Resolves a Uri returned by a picker to a filesystem path. getRealPathFromUriAboveApi19
 * recognises document Uris from three providers by their authority and parses each provider's own
 * id format. Any other Uri goes to getRealPathFromUriBelowAPI19, which handles only the file and
 * content schemes. Both methods send content lookups to getDataColumn, which reads the DATA column
 * of the first matching row. The cases handled here end in null rather than an exception, so
 * callers must check for null.
 */
package com.hp.eos.android.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri into a file path, or null when it has none.
 */
public final class BitmapHelp {

	private BitmapHelp() {
	}

	/**
	 * Handles document Uris (external storage, downloads and media documents) as well as plain
	 * content and file Uris.
	 */
	public static String getRealPathFromUriAboveApi19(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A document Uri from a provider not matched below falls out of this block and returns
		// null. It is never passed on to the plain resolver.
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String documentId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				String[] split = documentId.split(":");
				// Example: the id "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
				// which gives the external storage directory plus "/DCIM/a.jpg". Ids for other
				// volumes reach the final null.
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id already holds the path after its four-character prefix.
				if (documentId.startsWith("raw:")) {
					return documentId.substring(4);
				}
				// Any other downloads id must be a numeric row id. A non-numeric id makes
				// parseLong throw, and the method returns null.
				try {
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(documentId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = documentId.split(":");
				Uri contentUri = null;
				// An id such as "image:42" picks the media table from its prefix, and that table
				// is then queried for _ID 42.
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri == null || split.length < 2) {
					return null;
				}
				return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
			}
			return null;
		}
		return getRealPathFromUriBelowAPI19(context, uri);
	}

	/**
	 * Reads the data column of a content Uri; a file Uri is its own path.
	 */
	public static String getRealPathFromUriBelowAPI19(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	/**
	 * Only the first row is read. Any exception, including a missing column from
	 * getColumnIndexOrThrow, returns null, and the finally block closes the cursor on every path.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
