/*
 * Declares photo capture entry points for a page sandbox; results come back through OnCapture as a
 * file path on success, or as a cancel.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.PageSandbox;

public interface CameraService {

	public static interface OnCapture {
		public void onSuccess(String filePath);
		public void oncancel();
	}

	public void takePhoto(PageSandbox ps,OnCapture onCapture);
	
	public void takePhotoFromCamera(PageSandbox ps,OnCapture onCapture);
	
	public void takePhotoFromPicture(PageSandbox ps,OnCapture onCapture);
	
	public void takePhoto(PageSandbox ps,OnCapture onCapture,boolean hasOriginImageMenu);
	
}
