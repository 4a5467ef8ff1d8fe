/*
 * Lets pages and Lua scripts get a photo from the camera or the gallery. takePhoto shows a
 * three-choice dialog on the UI thread that routes to camera capture or gallery picking, and each
 * of those first asks PermissionHelper for a permission. Camera capture points its output at a
 * timestamped file under the external cache and reports the path only if that file exists
 * afterward. Gallery picking turns the returned Uri into a file path through BitmapHelp. Results
 * go back through OnCapture's onSuccess or oncancel, with request codes 1 and 2 matched in the
 * callbacks given to globalSandbox.pageContainer.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.hp.eos.android.activity.CameraActivity;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapHelp;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CameraServiceImpl implements CameraService,IService{

	private String TAG = getClass().getName();
	private GlobalSandbox globalSandbox;
	/**
	 * Request code matched in the camera result callback so that it only reacts to its own launch.
	 */
	private int TAKE_PICTURE = 1;
	/**
	 * Request code matched in the gallery result callback.
	 */
	private int SELECT_PICTURE = 2;

	public CameraServiceImpl(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
	}


	/**
	 * Integer division gives whole megabytes, e.g. 157,286,400 bytes / 1,048,576 = 150.
	 */
	private long getAvailMemory(Context context) {// 獲取android當前可用記憶體大小 (MB)
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem / (1024 * 1024);
	}
	
	@Override
	public void takePhotoFromCamera(final PageSandbox pageSandbox, final OnCapture capture) {
		new PermissionHelper().checkPermission(globalSandbox.getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestCode) {
                Intent intent = null;
				//如果記憶體比較寬裕且未指定自訂相機，就使用原生攝像頭
				if (getAvailMemory(CAPManager.getCurrentActivity()) < 100 || (pageSandbox != null && Boolean.valueOf(String.valueOf(pageSandbox.get("useCustomCamera"))))) {
					// Reached when free memory is under 100 MB, or when the page's useCustomCamera
					// value, turned into a string, parses as "true"; a missing value becomes
					// "null", which parses as false.
					intent = new Intent(pageSandbox != null ? pageSandbox.getPage().getActivity() : CAPManager.getCurrentActivity(), CameraActivity.class);
				} else {
					intent = new Intent("android.media.action.IMAGE_CAPTURE");
					//extra為拍照的配比物件  0為低畫質，1為高畫質
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					intent.putExtra("orientation", 180);
				}
				// With no page, as advancedTakePhoto calls it, the service's own sandbox supplies
				// the context and config.
				final GlobalSandbox sandbox = pageSandbox != null ? pageSandbox.getGlobalSandbox() : globalSandbox;
				Context context = sandbox.getContext();
				// The file name is the local time to the second followed by ".jpg".
				String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
				String basePath = context.getExternalCacheDir().getAbsolutePath()+"/tmppic";
				File directory = new File(basePath);
				if(!directory.exists()){
					directory.mkdirs();
				}
				final String tmpPath = new File(directory,fileName).getAbsolutePath();
				Uri imageUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					imageUri = FileProvider.getUriForFile(sandbox.getContext(), sandbox.getContext().getPackageName() + "." + sandbox.getConfig().getFileprovider(), new File(tmpPath));
				} else {
					imageUri = Uri.fromFile(new File(tmpPath));
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				globalSandbox.pageContainer.startActivityForResult(intent, TAKE_PICTURE, new PageController.PageActivityIntentCallback() {
					@Override
					public void onResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == TAKE_PICTURE) {
                            // resultCode is not checked here; whether the output file exists is
                            // the only test for success.
                            if (new File(tmpPath).exists()) {
                                capture.onSuccess(tmpPath);
							} else {
                                capture.oncancel();
                            }
                        }
					}
				});
            }

            // A denied permission reports oncancel.
            @Override
            public void getPermissionFail(int requestCode) {
                capture.oncancel();
            }
        }, PermissionHelper.CAMERA);
	}

	@Override
	public void takePhotoFromPicture(final PageSandbox pageSandbox, final OnCapture capture) {
		new PermissionHelper().checkPermission(globalSandbox.getContext(), new PermissionHelper.PermissionHelperListener() {
			@Override
			public void getPermissionSuccess(int requestCode) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                globalSandbox.pageContainer.startActivityForResult(intent, SELECT_PICTURE, new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // Non-OK results for this request report oncancel, and OK results report
                        // the resolved path. The API 19 split follows the document Uris introduced
                        // in that release.
                        if(resultCode == Activity.RESULT_OK) {
                            if (requestCode == SELECT_PICTURE) {
                                String pathResult = null;
                                if (Build.VERSION.SDK_INT >= 19) {
                                    pathResult = BitmapHelp.getRealPathFromUriAboveApi19(CAPManager.getCurrentActivity(), data.getData());
                                } else {
                                    pathResult = BitmapHelp.getRealPathFromUriBelowAPI19(CAPManager.getCurrentActivity(), data.getData());
                                }

                                capture.onSuccess(pathResult);
                            }
                        }
                        else if(requestCode == SELECT_PICTURE){
                            capture.oncancel();
                        }
                    }
                });
			}

			@Override
			public void getPermissionFail(int requestCode) {
				capture.oncancel();
			}
		}, PermissionHelper.STORAGE);
	}

	/**
	 * Takes the media id from the last path segment, keeping only what follows the last ':'. For
	 * example, "/document/image:42" and "/external/images/media/42" both give "42". It then looks
	 * up that id's DATA column in the image store chosen by getUri. A null Uri returns without
	 * calling capture at all, and any exception reports oncancel.
	 */
	public void getImagePath(Intent data, OnCapture capture){
		Uri uri = data.getData();
		if(uri == null){
			return;
		}

		try {
			String uriPath = uri.getPath();
			String[] strs = uriPath.split("/");
			String id = strs[strs.length - 1];
			if (id.contains(":")){
				id = uriPath.substring(uriPath.lastIndexOf(":")+1, uriPath.length());
			}else{
				id = uriPath.substring(uriPath.lastIndexOf("/")+1, uriPath.length());
			}

			String image_data = uriPath;
			String[] proj = {MediaStore.Images.Media.DATA};   

			ContentResolver cr = CAPManager.getCurrentActivity().getContentResolver();  
			Cursor cursor = cr.query(getUri(),
					proj, MediaStore.Images.Media._ID + "=?", new String[] { id }, null);  

			if (cursor != null) {  

				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  

				// If no row matches, image_data becomes "", and the check below then falls back to
				// the raw Uri path. If the cursor is null, image_data keeps that path already.
				if (cursor.moveToFirst())  
					image_data = cursor.getString(column_index);  
				else
					image_data = "";
				cursor.close();  
			}

			if(! "".equals(image_data)){
				uriPath = image_data;  
			}
			capture.onSuccess(uriPath);
		} catch (Exception e) {
			e.printStackTrace();
			capture.oncancel();
		}

	}

	/**
	 * Uses the internal image store whenever external storage is not in the mounted state.
	 */
	private Uri getUri(){  
		String state = Environment.getExternalStorageState();  
		if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){  
			return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		}	  
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;   
	}

	@Override
	public void takePhoto(final PageSandbox pageSandbox,final OnCapture capture){
		// The item order fixes the indices checked below: 0 is camera, 1 is gallery, 2 is cancel.
		final AlertDialog.Builder alert = new AlertDialog.Builder(CAPManager.getCurrentActivity())
				.setTitle(CAPManager.getString("csni_alert_choise_title"));
		alert.setItems(new String[]{CAPManager.getString("csni_alert_choise_1"),CAPManager.getString("csni_alert_choise_2"),CAPManager.getString("csni_alert_choise_cancel")}
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							takePhotoFromCamera(pageSandbox,capture);
						}
						if(which == 1){
							takePhotoFromPicture(pageSandbox,capture);
						}
						if(which == 2){
							capture.oncancel();
						}
					}
				});

		// Being non-cancelable, the dialog cannot be dismissed without a choice, so back or
		// outside touches never leave it closed without a callback.
		alert.setCancelable(false);

		// The builder can be made on any thread, but show is posted to the UI thread.
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert.show();
			}
		});
	}

	//給LUA 使用的進階攝影機服務
	@SuppressWarnings("unchecked")
	public void advancedTakePhoto(Map<String,Object> config){
		// Both values are cast to LuaFunction only inside the callbacks, so a wrong type fails
		// only when that callback runs.
		Object onSuccess = config.get("onsuccess");// 如果成功的話
		Object onCancel = config.get("oncancel");// 如果取消的話

		// Passing no page makes camera capture use the global sandbox and CAPManager's current
		// activity.
		globalSandbox.cameraService.takePhoto(null, new OnCapture() {
			@Override
			public void onSuccess(String path) {
				// A null path or a missing file invokes neither Lua callback.
				if( path != null && new File(path).exists() ){
					try {
						//把檔案路徑傳給 LUA
						((LuaFunction)onSuccess).executeWithoutReturnValue(path);
						//移除掉在暫存目錄中的檔案
						if ( path.startsWith( globalSandbox.getTempRoot().getAbsolutePath() ) ) {
							// Only files under the sandbox temp root are deleted, and only after
							// the Lua callback has returned.
							FileUtils.deleteQuietly(new File(path));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void oncancel() {
				((LuaFunction)onCancel).executeWithoutReturnValue();
			}

		});
	}


	@Override
	public void takePhoto(PageSandbox pageSandbox, OnCapture onCapture, boolean b) {
		if(b){
			takePhotoFromCamera(pageSandbox, onCapture);
		}else{
			takePhotoFromPicture(pageSandbox, onCapture);
		}

	}

	/**
	 * true marks the service as single-instance.
	 */
	@Override
	public boolean singleton() {
		return true;
	}

}
