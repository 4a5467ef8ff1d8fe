package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.PageSandbox;

import java.util.Map;

public interface ImageCropService {
	public interface OnCrop {
		/**
		 * Called with the path of the cropped image.
		 */
		void onSuccess(String path);
	}
	
	/**
	 * 
	 * @param image 原始图片
	 * @param sandbox pagesandbox
	 * @param params 裁剪参数
	 * @param onCrop
	 */
	void crop(String image, PageSandbox sandbox, Map<String, Object> params, OnCrop onCrop);
}
