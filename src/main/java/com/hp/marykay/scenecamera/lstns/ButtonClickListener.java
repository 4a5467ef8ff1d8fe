/*
 * Routes clicks from the camera screen's buttons to actions on a shared CameraFragment: capture,
 * camera switching, toggling between the scene and effect panels, saving, opening the gallery, and
 * a title action. Capture turns the camera's JPEG bytes into a 1280x1280 square bitmap and hands
 * it to the fragment. Saving draws the picture with the current mask on top, writes it to
 * temp.jpg, and records it in an album through a Lua proxy with scene, effect and source tags.
 * Both capture and save show a busy dialog that is cleared once the fragment has been given the
 * result.
 */
package com.hp.marykay.scenecamera.lstns;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.util.BitmapUtil;
import com.hp.marykay.scenecamera.util.ISaveAlbum;
import com.hp.marykay.scenecamera.util.PicProcessor;
import com.hp.marykay.scenecamera.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ButtonClickListener implements View.OnClickListener{
	
	private CameraFragment fragment;
	/**
	 * Tracks which panel is showing; it starts true, so the first scene button click does nothing.
	 */
	private boolean isOnScene = true;
	
	private int clickCount=0;
	
	public ButtonClickListener(CameraFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		
		// Clicks from view ids not listed here are ignored.
		switch(v.getId()){
		case R.id.takePicBtn:
			takePic();
			break;
		case R.id.switchCameraBtn:
			switchCamera();
			break;
		case R.id.sceneBtn:
			switchToScene();
			break;
		case R.id.effectBtn:
			switchToEffect();
			break;
		case R.id.savePicBtn:
			savePic(); 
			break;
		case R.id.gotoGalleryBtn:
			gotoGallery();
			break;
		 case R.id.succTitleBtn:
				onSuccessTitleClick();
			 break;
		}
	}
	
	private void onSuccessTitleClick() {
		PageSandbox pageSandbox = fragment.getPageSandbox();
		// Lua errors from this call are only printed and are not passed on to the caller.
		ISaveAlbum albumSaver = (ISaveAlbum) LuaProxyBuilder.buildProxy(ISaveAlbum.class, pageSandbox.getState(), pageSandbox.envRef);
		try {
			albumSaver.dec31Issue2();
		} catch (LuaErrorException e) {
			e.printStackTrace();
		}
	}
	
	public void switchToScene(){
		// This guard and the one in switchToEffect make repeated clicks on the active panel's
		// button a no-op.
		if(isOnScene){
			return;
		}
		
		isOnScene = true;
		fragment.switchToScenePanel();
		
	}
	public void switchToEffect(){
		if(!isOnScene){
			return;
		}
		
		isOnScene = false;
		fragment.switchToEffectPanel();
		
	}
	
	private void savePic(){
		// Stopped at the end of this method, after onPictureSaved.
		CAPManager.getLastGlobalSandbox().dialogService.startBusy(null, null);
		//准备文件
		 
		AppManagementService fileService = (AppManagementService) CAPManager.getLastGlobalSandbox().getESRegistry().getService("appmanagement");
		// The path is fixed, so each save overwrites the previous temp.jpg.
		File file = fileService.getAppSandbox("scenecamera").resolveFile("data://scenecamera/temp.jpg");
		//生成内容
		Bitmap bmp_mask ;
		
		ZoomImageView imgbox = fragment.getImagePreview();
		
		ViewGroup.LayoutParams params = imgbox.getLayoutParams();
		int boxHeight = params.height;
		int boxWidth = params.width;
		
		Bitmap bmp_bg ;
		// Editable: start from a blank 1280x1280 ARGB canvas and have the preview draw its image
		// scaled to 1280. Otherwise draw straight onto the processor's bitmap.
		if(fragment.isEditable()){
			bmp_bg = Bitmap.createBitmap(1280, 1280, Bitmap.Config.ARGB_8888);
		}else{
			bmp_bg = PicProcessor.get().getBitmap();
		}
		
		
		Canvas cs = new Canvas(bmp_bg);
		
		if(fragment.isEditable()){
			imgbox.drawScale(cs,1280);
		}
		
		bmp_mask = PicProcessor.get().getMaskBitmap();
		// The mask is drawn last at the origin, so it sits over the photo.
		cs.drawBitmap(bmp_mask, 0, 0, null);
		
		
		//保存内容
		try {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				// JPEG at quality 100. Write errors are only printed, and the album step below
				// still runs with this path.
				bmp_bg.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
			}
		} finally {
		}
		
		
		LuaImage gimg = null;
		PageSandbox pageSandbox = fragment.getPageSandbox();
		// With no page sandbox, the album step is skipped and onPictureSaved receives a null
		// thumbnail.
		if(pageSandbox != null){
			ISaveAlbum albumSaver = (ISaveAlbum) LuaProxyBuilder.buildProxy(ISaveAlbum.class, pageSandbox.getAppSandbox().getLua(), pageSandbox.envRef);
			try {
				Map<String, String> map = new HashMap<String, String>();
				String maskName = PicProcessor.get().getMaskName();
				String filterName = PicProcessor.get().getFilterName();
				map.put("scene", maskName);
				map.put("effect", filterName);
				// "photo" when the fragment is editable, "camera" otherwise.
				map.put("source", fragment.isEditable()?"photo":"camera");
				albumSaver.saveAlbum("SceneCamera", file.getAbsolutePath(), "jpeg", map);
				
				Log.i("scenecamera", String.format("saved into album: source: %s, path: %s, type: %s, data: %s", "SceneCamera", file.getAbsolutePath(), "jpeg", map));
				
				LuaImage limg = LuaImage.create(file.getAbsolutePath());
				// Only the thumbnail is kept; the full image is recycled right away.
				gimg = limg.getThumbnail();
				limg.recycle();
			} catch (LuaErrorException e) {
				e.printStackTrace();
				Log.e("scenecamera",e.getMessage());
			}
		}
		
		
		fragment.onPictureSaved(gimg, file);
		CAPManager.getLastGlobalSandbox().dialogService.stopBusy();
		
		
	}
	/**
	 * Writes the bitmap to <name>.jpg in the same sandbox folder. The File is returned even when
	 * the write fails.
	 */
	private File saveTempPicture(Bitmap bitmap, String name){
		//准备文件
		AppManagementService fileService = (AppManagementService) CAPManager.getLastGlobalSandbox().getESRegistry().getService("appmanagement");
		File file = fileService.getAppSandbox("scenecamera").resolveFile("data://scenecamera/" +name+".jpg");
		//生成内容
		try{
			try{
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			} finally{
			}
		} finally {
		}
		
		return file;
	};
	
	private void takePic(){
		Camera camera = fragment.getCamera();
		
		// Stopped inside the capture callback, just before onPictureTaked.
		CAPManager.getLastGlobalSandbox().dialogService.startBusy(null, null);
		camera.takePicture(null, null,new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				
				//保留原始照片
				Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The full-resolution decode is saved as original.jpg and recycled before the
				// downsampled decode, so the two bitmaps are never in memory together.
				saveTempPicture(originalBitmap, "original");
				originalBitmap.recycle();
				
				int mapTag = fragment.getCurrentCameraInfo().facing;
				boolean mirror = false;
				if(mapTag == Camera.CameraInfo.CAMERA_FACING_FRONT){
					mirror = true;
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only pass reads the width and height without allocating pixels.
				options.inJustDecodeBounds = true;
				
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				Log.i("scenecamera", String.format("w = %s, h = %s", options.outWidth, options.outHeight));
				
				// The sample size is computed against a pixel budget of 1280*1280 = 1,638,400.
				options.inSampleSize = BitmapUtil.computeSampleSize(options, -1, 1280*1280);
				options.inJustDecodeBounds = false;
				
				Bitmap rawBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				
				int rawW = rawBitmap.getWidth();
				int rawH = rawBitmap.getHeight();
				
				//裁切正方形
				Bitmap cropBitmap = Bitmap.createBitmap(rawBitmap, 0+(rawW-rawH)/2, 0, rawH, rawH);
				// createBitmap can return its source, so the bitmap is recycled only when a new
				// one was made.
				if(rawBitmap != cropBitmap)
					rawBitmap.recycle();
				
				//旋转
				Matrix matrix = new Matrix();
				int rotateAngle = fragment.getRotateDegree();
				
				//如果是前置摄像头. 需要翻转图片
				if(mirror) {
		            // postScale comes before postRotate, so the front camera image is mirrored
		            // first and then rotated.
		            matrix.postScale(-1, 1);
				}
				matrix.postRotate(rotateAngle);
				
				Bitmap rotateBitmap = Bitmap.createBitmap( cropBitmap, 0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(),matrix, true);
				if(cropBitmap != rotateBitmap)
					cropBitmap.recycle();
					
				// The output is always exactly 1280x1280, whatever the sample size left.
				Bitmap resultBitmap = Bitmap.createScaledBitmap(rotateBitmap, 1280, 1280, false);
				if(rotateBitmap != resultBitmap)
					rotateBitmap.recycle();
				
				CAPManager.getLastGlobalSandbox().dialogService.stopBusy();
				fragment.onPictureTaked(resultBitmap,false);
				
			}
		});
		
	}
	
	private void switchCamera(){
		clickCount++;
		
		// Cycles through the camera ids modulo the count. With 2 cameras: 0→1→0.
		fragment.setCurrentCameraId((fragment.getCurrentCameraId()+1)%Camera.getNumberOfCameras());
		// The old camera is released, then the camera area is rebuilt so the new id takes effect.
		fragment.releaseCamera();
		
		fragment.initCameraArea(fragment.getRoot());
	}
	
	private void gotoGallery(){
		PermissionHelper permissionHelper=new PermissionHelper();
		// The album opens only when storage permission is granted. On failure nothing happens.
		permissionHelper.checkPermission(CAPManager.getLastGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
			@Override
			public void getPermissionSuccess(int requestCode) {
				fragment.showAlbum();
			}
			@Override
			public void getPermissionFail(int requestCode) {
				
			}
		},PermissionHelper.STORAGE.intValue());
		
	}
}
