/*
 * Opens an image-editing activity to crop a picture to a requested output size, then reports the
 * edited file's path through a callback. crop checks the source path and fills in default
 * dimensions. It packs size and quality into an Intent and stores the sandbox and input path in
 * static fields of ViewImage and EditImage2. It then starts the activity from the root container.
 * The result callback hands OnCrop the output path or null and clears the static sandbox fields,
 * which every call to crop shares.
 */
package com.hp.marykay.lua;

import android.app.Activity;
import android.content.Intent;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.ImageCropService;
import com.hp.marykay.utils.imagehandle.EditImage2;
import com.hp.marykay.utils.imagehandle.ViewImage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.math.NumberUtils;

public class ImageCropServiceImpl implements ImageCropService{
	/**
	 * Shared instance handed to callers of the service.
	 */
	public static final ImageCropService imageCropService = new ImageCropServiceImpl();
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Fallback output size, 210 wide by 300 high, used when width or height is absent.
	 */
	private static final int default_out_width_put = 210;
	private static final int default_out_height_put = 300;
	/**
	 * Request code sent with the launch; onResult ignores results that carry any other code.
	 */
	private int EDIT_PICTURE=3;
	@Override
	public void crop(String imgPath, final PageSandbox pageSandbox,
			Map<String, Object> options, final OnCrop crop) {
		if(imgPath == null){
			throw new NullArgumentException("src");
		}
		
		// If either dimension is missing, the whole map is replaced, so a quality passed with it
		// is lost; {width:120, quality:0.5} crops at 210x300 with quality 1.
		if(options == null || options.size() == 0 || options.get("width")==null || options.get("height") == null){
			options = new HashMap<String, Object>();
			options.put("width", default_out_width_put);
			options.put("height", default_out_height_put);
		}
		
        Intent intent = new Intent(RuntimeContext.getRootActivity(),
                EditImage2.class);
        // Width and height may come as Lua numbers ("120.0"); a fraction is dropped.
        int outWidth = (int) Double.parseDouble(options.get("width").toString());
        int outHeight = (int) Double.parseDouble(options.get("height").toString());
        // a missing quality falls back to 1
        float quality = NumberUtils.toFloat(String.valueOf(options.get("quality")) , 1);
        intent.putExtra("outputX", outWidth);
        intent.putExtra("outputY", outHeight);
        // The aspect ratio is the output size itself, so a 210x300 request asks for a 7:10 frame.
        intent.putExtra("aspectX",outWidth);
        intent.putExtra("aspectY", outHeight);
        intent.putExtra("quality", quality);

        // These statics are set before the activity starts, so they are already in place when it
        // launches; INPUT_SRC is not reset after the result.
        ViewImage.pageSandbox = pageSandbox;
        EditImage2.INPUT_SRC = imgPath;
        EditImage2.pageSandbox = pageSandbox;
        // The cast throws ClassCastException unless the root activity is a PageContainerActivity.
        PageContainerActivity container = (PageContainerActivity) RuntimeContext.getRootActivity();
        container.startActivityForResult(intent, EDIT_PICTURE,new PageController.PageActivityIntentCallback() {
        	
          	    @Override
          	    public void onResult(int requestCode, int resultCode, Intent data) { 
          	    	// A cancelled edit hands OnCrop no path, which the caller takes as a cancel.
          	    	if(requestCode==EDIT_PICTURE)
                    {   
                      	crop.onSuccess(resultCode == Activity.RESULT_OK ? EditImage2.OUTPUT_SRC : null);
                    }
          	    	// Cleared whatever the request code, so the sandbox is not kept once the
          	    	// editor returns.
          	    	ViewImage.pageSandbox = null;
          	    	EditImage2.pageSandbox = null;
          		}
        	});
        
	}

}
