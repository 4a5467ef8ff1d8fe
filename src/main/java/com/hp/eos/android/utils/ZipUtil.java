/*
 * Extracts zip archives into a folder. The path and File overloads pass the work to
 * LuaState.unzip, while the stream overload extracts in Java: it checks each entry's canonical
 * path against the target folder, creates each directory path once, and copies file entries out
 * one by one.
 */
package com.hp.eos.android.utils;

import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtil {

	private static final String TAG = ZipUtil.class.getName();

	private ZipUtil() {

	}

	/**
	 * Only the InputStream overloads go through the Java checks below.
	 */
	public static void unzip(String zip, String folder) throws IOException {
		LuaState.unzip(zip, folder);
	}

	public static void unzip(File zip, File folder) throws IOException {
		unzip(zip.getAbsolutePath(), folder.getAbsolutePath());
	}

	public static void unzip(File zip, String folder) throws IOException {
		unzip(zip.getAbsolutePath(), folder);
	}

	public static void unzip(InputStream zip, File folder) throws IOException {
		unzip(zip, folder.getAbsolutePath());
	}

	public static void unzip(InputStream zip, String folder) throws IOException {
		// Makes folder + entry name a path inside the folder rather than a sibling name.
		if (!folder.endsWith("/")) {
			folder += "/";
		}

		ZipInputStream stream = zip instanceof ZipInputStream ? (ZipInputStream) zip : new ZipInputStream(zip);
		try {
			String basePath = new File(folder).getCanonicalPath();
			// The trailing separator stops a base of /data/app from accepting /data/app2/x.
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			// Holds directory paths already handled, so repeated entries skip the exists and
			// mkdirs calls.
			Set<String> folders = new HashSet<String>();

			ZipEntry entry = null;
			while ((entry = stream.getNextEntry()) != null) {

				String target = folder + entry.getName();
				File targetFile = new File(target);

				String targetPath = targetFile.getCanonicalPath();
				// An entry such as "../x" resolves outside the base and aborts extraction; files
				// written before it stay on disk.
				if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
					throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
				}

				if (entry.isDirectory()) {
					if (!folders.contains(target)) {
						folders.add(target);

						if (!targetFile.exists()) {
							targetFile.mkdirs();
						}
					}

					continue;
				}

				FileOutputStream os = null;

				String parent = targetFile.getParent();
				if (!folders.contains(parent)) {
					folders.add(parent);

					File parentFile = targetFile.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
				}

				try {
					os = new FileOutputStream(targetFile);
					IOUtils.copy(stream, os);
				} finally {
					// The entry is closed even when the copy fails, and errors from closing it are
					// ignored.
					IOUtils.closeQuietly(os);

					try {
						stream.closeEntry();
					} catch (IOException e) {
					}
				}
			}
		} finally {
			// Closes the stream even when the caller passed a ZipInputStream, and closing it also
			// closes the wrapped input.
			IOUtils.closeQuietly(stream);
		}
	}
}
