/*
 * Image backed by an in-memory Bitmap that is written out on demand. getImageFile saves the bitmap
 * once as a PNG temp file and caches it in imageFile, and getBase64String reads through that file.
 * writeToFile copies the cached file if there is one and otherwise compresses the bitmap straight
 * to the target path.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class BitmapImageWrapper extends LuaImage {

	private static final String TAG = BitmapImageWrapper.class.getName();

	private Bitmap bitmap;

	private File imageFile;

	public BitmapImageWrapper(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.imageFile = imageFile;
	}

	@Override
	public String getBase64String() {
		File targetFile = getImageFile();
		if (targetFile == null)
			return null;
		try {
			return new String(Base64.encodeBase64(FileUtils.readFileToByteArray(targetFile)));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String writeToFile(String filePath) {
		if (StringUtils.isEmpty(filePath))
			return null;
		if (imageFile != null) {
			try {
				FileUtils.copyFile(imageFile, new File(filePath));
				return filePath;
			} catch (IOException e) {
				return null;
			}
		}

		if (bitmap == null)
			return null;

		// save bitmap
		OutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			// The format follows the extension, ignoring case: "a.PNG" gets lossless PNG, and any
			// other name gets JPEG at quality 75.
			if (filePath.toLowerCase().endsWith(".png"))
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			else
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
			return null;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
		return filePath;
	}

	@Override
	public File getImageFile() {
		if (imageFile != null)
			return imageFile;
		if (bitmap != null) {
			// Create temp file
			File targetFile;
			try {
				targetFile = File.createTempFile("image", "cache");
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
				return null;
			}
			// Save bitmap
			OutputStream out = null;
			try {
				out = new FileOutputStream(targetFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
				return null;
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
			// Caches the temp file so later calls, including writeToFile, reuse it instead of
			// compressing again; it stays usable after recycle.
			return (imageFile = targetFile);
		} else
			return null;
	}

	@Override
	public void recycle() {
		// Clearing the field makes later getImageFile and writeToFile calls return null unless the
		// temp file was already created.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
