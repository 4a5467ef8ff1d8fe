/*
 * Gives the Lua side picture selection and deletion, URL opening, clipboard copying and a
 * low-memory check. For "select", selectPicture passes the save path, file name, crop flag and
 * select callback to SelectPictureActivity through its static fields, then starts it from the root
 * activity. For "delete", it asks for confirmation on the UI thread and reports the file name to
 * the delete callback. The callbacks are set through the setters and are read when selectPicture
 * or the dialog runs. The saveFileName field carries the name from selectPicture to the dialog's
 * button handler.
 */
package com.hp.marykay.beautycontest.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.beautycontest.SelectPictureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BeautyContestServiceImpl extends
		AbstractLuaTableCompatible implements IService {

	private static final String TAG = BeautyContestServiceImpl.class.getSimpleName();
	
	private Context context;
	private LuaFunction callback_selectPicture;
	private LuaFunction callback_deletePicture;
	/**
	 * Holds the name from the latest selectPicture call. The confirm button reads it when pressed,
	 * so it reports whatever name was stored last.
	 */
	private String saveFileName;

	private static final String ACTIONTYPE_SELECT = "select";
	private static final String ACTIONTYPE_DELETE = "delete";

	public BeautyContestServiceImpl(Context context) {
		this.context = context;
	}

	
	/**
	 * Each name is joined to path with the separator, e.g. "/a" and "x.jpg" give "/a/x.jpg".
	 * Missing files are skipped, and delete results are ignored.
	 */
	public void deletepictures(String path,String pictureOne,String pictureTwo,String pictureThree) {
		// 删除目录下存在的三个图片文件
		File filename = new File(path + File.separatorChar + pictureOne);
		if (filename.exists()){
			filename.delete();
		}

		File filename4 = new File(path + File.separatorChar + pictureTwo);
		if (filename4.exists()){
			filename4.delete();
		}

		File filename5 = new File(path + File.separatorChar + pictureThree);
		if (filename5.exists()){
			filename5.delete();
		}
	}

	/**
	 * 选择图片或删除已保存的图片
	 * @param mSavePath ： 需要操作的图片保存路径
	 * @param mSaveFileName  ： 需要操作的图片文件名
	 * @param mIsCut  ： 选择是否需要缩放 true:缩放 false:不缩放
	 * @param actionType  ： 操作类型 select:选择图片 delete:删除图片
	 */
	public void selectPicture(String mSavePath, String mSaveFileName, boolean mIsCut, String actionType) {
	   // 判断是选择图片生成还是删除图片
		this.saveFileName = mSaveFileName;  
		Log.d(TAG, mSavePath + ", " + mSaveFileName + "," + mIsCut + "," + actionType);
		final Activity rootActivity = RuntimeContext.getRootActivity();
		if (ACTIONTYPE_SELECT.equals(actionType)) {
			Intent intent = new Intent(context,SelectPictureActivity.class);
			// The values reach the activity through static fields, so they are assigned before
			// startActivity is called.
			SelectPictureActivity.mSavePath = mSavePath;
			SelectPictureActivity.mSaveFileName = mSaveFileName;
			SelectPictureActivity.mIsCut = mIsCut;
			SelectPictureActivity.mCallback_selectPicture = callback_selectPicture;
			rootActivity.startActivity(intent);
		} else if (ACTIONTYPE_DELETE.equals(actionType)) {
			// For example, "/sdcard/bc" and "p1.jpg" give "/sdcard/bc/p1.jpg".
			String path = mSavePath + File.separatorChar + mSaveFileName;
			final File saveFile = new File(path);
			if(saveFile.exists()){
				// The dialog is built and shown inside a Runnable posted to the root activity's UI
				// thread.
				rootActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deleteConfirmFileDialog(rootActivity, saveFile).show();
					}
				});
			}else{
				// A file that is already absent is reported to Lua at once, the same way as a
				// confirmed deletion. callback_deletePicture must be set before this point.
				callback_deletePicture.executeWithReturnValue(mSaveFileName);
			}
		}
	}
	
	/**
	 * 打开url
	 * @param url
	 */
	public void openUrl(String url){
		Log.d(TAG, "url:"+url);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(uri);
		// NEW_TASK is needed because context is not guaranteed to be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	/**
	 * 拷贝剪贴板
	 * @param text
	 */
	@SuppressWarnings("deprecation")
	public void copyClipboard(String text) {
		ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// setPrimaryClip with ClipData exists from API 11. Older devices fall back to the
		// deprecated setText.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mClipboardManager.setPrimaryClip(ClipData.newPlainText("data", text));
		} else {
			mClipboardManager.setText(text);
		}
	}

	/**
	 * 删除确认框
	 * @param context
	 * @param targetFile
	 */
	private Dialog deleteConfirmFileDialog(Context context,
			final File targetFile) {
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.bcs_alert_dialog_title))
				.setPositiveButton(
						context.getString(R.string.bcs_alert_dialog_lable_sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The Lua callback runs only when the delete succeeds. Cancel or a
								// failed delete leaves Lua uncalled.
								if(targetFile.delete()){
									// 执行Lua的回调函数
									callback_deletePicture.executeWithReturnValue(saveFileName);
								}
							}
						})
				.setNeutralButton(
						context.getString(R.string.bcs_alert_dialog_lable_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setCancelable(false);

		Dialog customDialog = customBuilder.create();
		return customDialog;
	}

	public boolean isLowMemory(){
		Log.d("getTotalMemory()", String.valueOf((int) getTotalMemory()));
		// The total is in kB, so 512*1024 means 512 MB. For example, 2048000 kB returns false. A
		// failed read leaves 0, which returns true.
		if ((int) getTotalMemory() <= 512*1024){ //512M以下
			return true;
		}
		return false;
	}
	/**
	 * 获取总的内存大小
	 */
	private  long getTotalMemory() {
		long total = 0;
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			String str = bufferedReader.readLine();
			// A first line like "MemTotal:   2048000 kB" splits into "MemTotal:", "2048000" and
			// "kB", so index 1 holds the number.
			String[] str1= str.split("\\s+"); // 按多个空格拆分
			for (String s : str1) {
				Log.i(str, s + "\t");
			}
			total = Integer.valueOf(str1[1]).intValue();
			bufferedReader.close();
		} catch (IOException ioe) {
		}
		return total;
	}

	// ----super method
	@Override
	public boolean singleton() {
		// Returning true marks this service as a single shared instance, so the callbacks and
		// saveFileName persist between calls.
		return true;
	}
	
	public LuaFunction getCallback_selectPicture() {
		return callback_selectPicture;
	}
	
	public void setCallback_selectPicture(LuaFunction callback) {
		this.callback_selectPicture = callback;
	}
	
	public LuaFunction getCallback_deletePicture() {
		return callback_deletePicture;
	}
	
	public void setCallback_deletePicture(LuaFunction callback) {
		this.callback_deletePicture = callback;
	}
}
