/*
 * Image backed by a file path. A null or empty path leaves no file, and the Base64 and copy
 * operations return null when the file is absent or reading fails.
 */
package com.hp.eos.android.data;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class FileImageWrapper extends LuaImage {

	private static final String TAG = FileImageWrapper.class.getName();

	private File imageFile;

	public FileImageWrapper(String imageFilePath) {
		if (StringUtils.isEmpty(imageFilePath))
			imageFile = null;
		else
			imageFile = new File(imageFilePath);
	}

	@Override
	public String getBase64String() {
		if (imageFile != null && imageFile.exists()) {
			try {
				return new String(Base64.encodeBase64(FileUtils.readFileToByteArray(imageFile)));
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public String writeToFile(String filePath) {
		if (imageFile != null && imageFile.exists()) {
			try {
				FileUtils.copyFile(imageFile, new File(filePath));
				return filePath;
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the path's File even when nothing exists there yet.
	 */
	@Override
	public File getImageFile() {
		return imageFile;
	}

	/**
	 * Holds no bitmap, so there is nothing to release.
	 */
	@Override
	public void recycle() {

	}

}
