/*
 * Opens registered Activity classes by name, and shows view widgets either in a full-screen modal
 * Dialog or directly inside the current page container. regist fills a name-to-class map that
 * pushActivity reads. pushActivity builds an Intent, puts the page sandbox into the target's
 * static pageSandbox field when one exists, and passes params either as an extra or through the
 * static params field. presentModal and presentView share modalDialog, and each dismisses it
 * first. Both measure the widget against the app window size, build and lay out its view, and
 * detach it from any old parent before attaching it, while dismissModal tears down both forms. A
 * lifecycle listener registered in the constructor reapplies immersive flags to a showing dialog
 * when the activity resumes in landscape.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.CapLifeListener;
import com.hp.eos.android.conf.CapLifeManager;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class NativeActivityServiceImpl implements NativeActivityService{
	GlobalSandbox globalSandbox;
	
	/**
	 * Static holder for params that do not travel in the Intent: a HashMap whose "success" entry
	 * is a LuaFunction, or any params after a failed start. It is shared by all instances and
	 * overwritten by each such push.
	 */
	public static Object params;
	/**
	 * Name-to-class registry; registering a name again replaces the earlier class.
	 */
	private final Map<String, Class<? extends Activity>> map = new HashMap();
	/**
	 * Only one dialog is tracked; presentModal and presentView dismiss and drop the previous one
	 * before continuing.
	 */
	private Dialog modalDialog;  
	/**
	 * Widget that presentView added to the page container; dismissModal removes its view and
	 * clears this field.
	 */
	ViewWidget viewWidget;
	/**
	 * Copied from presentView's autoDestory1; dismissModal destroys the widget only when it is
	 * set, then resets it to false.
	 */
	boolean autoDestory;
	CapLifeListener capLifeListener = new CapLifeListener() {
		
		@Override
		public void onResume() {
			// 横屏时恢复弹窗的全屏沉浸模式
			if (modalDialog!=null && modalDialog.isShowing()){
				// The check uses the requested orientation, so the flags are reapplied only when
				// the activity asked for landscape.
				if (CAPManager.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
					modalDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					modalDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
			}
		}
		
		@Override
		public boolean onDestroy() {
			return false;
		}

		@Override
		public void onPause() {
			
		}
	};
	
	public NativeActivityServiceImpl(final GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
		CapLifeManager.registerActivityLife(capLifeListener);
		
	}

	@Override
	public void regist(String name, Class<? extends Activity> cls) {
		map.put(name, cls);
	}

	/**
	 * Returns null for an unregistered name; pushActivity then opens nothing.
	 */
	public Class<? extends Activity> classByName(String name) {
		return map.get(name);
	}
	
	@Override
	public void pushActivity(PageSandbox p, String n, Object params) {
		Class<? extends Activity> cls = classByName(n);
		if (cls == null) return;
		Intent intent = new Intent(p.getGlobalSandbox().getContext(), cls);
		// 若目标Activity声明了静态pageSandbox字段，则把当前页面沙箱注入进去
		Field field;
		// getField finds only public fields, and set(null, p) assigns a static one; a target
		// without such a field, or with one that cannot be set, is skipped silently and the launch
		// goes on.
		try {
			field = cls.getField("pageSandbox");
			field.set(null, p);
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}
		// Routing: a Serializable HashMap such as {"success": fn} with a LuaFunction goes to the
		// static field, while {"id": 1} or any other Serializable goes in the "param" extra. A
		// non-Serializable value is sent as its toString(), and null adds no extra.
		if (params instanceof Serializable){
			if (params instanceof HashMap){
				Object success  = ((HashMap<String, Object>)params).get("success");
				if (success instanceof LuaFunction){
					NativeActivityServiceImpl.params = params;
				} else {
					intent.putExtra("param", (Serializable)params);
				}
			} else {
				intent.putExtra("param", (Serializable)params);
			}
		} else {
			if (params!=null) intent.putExtra("param", params.toString());
		}

		// If the start throws, the retry uses a fresh Intent with no extras and hands params over
		// through the static field; the retry itself is not caught, so a second failure
		// propagates.
		try {
			CAPManager.startActivity(intent);
		} catch (Exception e){
			intent = new Intent(p.getGlobalSandbox().getContext(), cls);
			NativeActivityServiceImpl.params = params;
			CAPManager.startActivity(intent);
			e.printStackTrace();
		}

	}
	


	@Override
	public void presentModal(final ViewWidget<ViewModel> w, boolean locked, int navigationBarHeight, final Object callBack) {
		// Delegates with auto-destroy off, so the widget is only sent to the background when the
		// dialog closes.
		presentModal(w, locked, false, navigationBarHeight, callBack);
	}

	/**
	 * Looks up the platform's navigation_bar_height dimension by name and returns 0 when no such
	 * resource id exists, otherwise its size in pixels.
	 */
	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId == 0) {
			return 0;
		}
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}

	@Override
	public void presentModal(final ViewWidget<ViewModel> w, boolean locked, boolean autoDestory1, int navigationBarHeight, final Object callBack) {
		if (modalDialog!=null){
			if (modalDialog.isShowing()) modalDialog.dismiss();
			modalDialog = null;
		}
		// The theme is looked up by the name "fulltransparent" in the app package; if it is not
		// found, the id is 0 and Dialog falls back to its default theme.
		modalDialog = new Dialog(CAPManager.getCurrentActivity(), CAPManager.getContext().getResources().getIdentifier("fulltransparent", "style", CAPManager.getContext().getPackageName()));
		ESize size = globalSandbox.deviceService.getAppWindowSize();

		if (CAPManager.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			modalDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			modalDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			// The longer display edge becomes the width and the shorter one the height, whichever
			// way the metrics report them; for example, 1080×2340 gives width 2340 and height
			// 1080.
			float width = Math.max(modalDialog.getWindow().getContext().getResources().getDisplayMetrics().widthPixels, modalDialog.getWindow().getContext().getResources().getDisplayMetrics().heightPixels);
			float height = Math.min(modalDialog.getWindow().getContext().getResources().getDisplayMetrics().widthPixels, modalDialog.getWindow().getContext().getResources().getDisplayMetrics().heightPixels);
			int navigatebarheight = getNavigationBarHeight(modalDialog.getContext());
			int screenHeight = CAPManager.getScreenHeight();
			size.width = width;
			// Width becomes the screen height only when the gap screenHeight − width exceeds the
			// status bar height but is at most the navigation bar height. For example, with screen
			// 2400 and width 2340 the gap is 60: a status bar of 60 keeps 2340, while a status bar
			// of 50 with a nav bar of 126 gives 2400.
			if (screenHeight - width <= DeviceServiceImpl.getstatusBarHeight()){
				size.width = width;
			} else if (3040 == screenHeight && 2898 == width){
				size.width = width;
			} else if (screenHeight - width <= navigatebarheight){
				size.width = CAPManager.getScreenHeight();
			}
			size.height = height;
		}
		// The size is converted to reference units before measuring; only the measured width and
		// height are kept, and the origin is forced to 0,0.
		ERect rect = w.measureRect(w.getPageSandbox().getAppSandbox().scale.getRefSize(size));
		w.setCurrentRect(new ERect(0, 0, rect.width, rect.height));
		// The view is created, sized, laid out and brought to front before it is attached
		// anywhere.
		w.createView();
		w.reloadRect();
		w.reLayoutChildren();
		w.onFront();
		// A view can have only one parent, and setContentView would throw if it were still
		// attached elsewhere, so it is detached first.
		if (w.innerView().getParent()!=null) ((ViewGroup)w.innerView().getParent()).removeView(w.innerView());
		modalDialog.setContentView(w.innerView());

		modalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Runs the callback only on back-key release; returning false leaves the dialog's
				// normal back handling in place, so an unlocked dialog still cancels.
				if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP){
					if (callBack!=null && callBack instanceof LuaFunction){
						((LuaFunction)callBack).executeWithoutReturnValue();
					}
				}
				return false;
			}
		});


		modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (locked){
			modalDialog.setCancelable(false);
		} else {
			modalDialog.setCancelable(true);
			// Canceling goes through dismissModal, which also removes any widget that presentView
			// added.
			modalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					Log.d("presentModal", "onCancel");
					dismissModal();
				}
			});
		}
		// Runs on every dismissal, including one caused by a later presentModal or presentView
		// call; it sends the widget to the background and destroys it only when autoDestory1 was
		// true.
		modalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				Log.d("presentModal", "onDismiss");
				if(w != null) {
					w.onBackend();
					if(autoDestory1) {
						w.onDestroy();
					}
				}
			}
		});
		modalDialog.show();
	}
	
	@Override
	public void dismissModal() {
		// Removes the presentView widget from the container found by its layout ID in the current
		// activity.
		if (viewWidget!=null && viewWidget.innerView()!=null){
			((ViewGroup)CAPManager.getCurrentActivity().findViewById(globalSandbox.pageContainer.getLayoutID())).removeView(viewWidget.innerView());
			viewWidget.onBackend();
			if (autoDestory){
				viewWidget.onDestroy();
				autoDestory = false;
			}
			viewWidget = null;
		}
		// The field is cleared only when the dialog is showing; a dialog that is not showing stays
		// referenced until the next present call replaces it.
		if (modalDialog!=null && modalDialog.isShowing()){
			modalDialog.dismiss();
			modalDialog = null;
		}
	}
	/*******
	 * 将视图直接填充到当前页面容器中
	 */
	@Override
	public void presentView(ViewWidget<ViewModel> w, boolean locked,int navigationBarHeight) {
		// Delegates with auto-destroy off.
		presentView(w, locked, false, navigationBarHeight);
    }

	@Override
	public void presentView(ViewWidget<ViewModel> w, boolean locked,boolean autoDestory1,int navigationBarHeight) {
		// Dismissing the dialog here fires its dismiss listener for the widget that dialog was
		// showing.
		if (modalDialog!=null){
			if (modalDialog.isShowing()) modalDialog.dismiss();
			modalDialog = null;
		}
		ESize size = globalSandbox.deviceService.getAppWindowSize();
		// In landscape only the width is replaced by the screen height; the height stays as the
		// app window reports it, unlike in presentModal.
		if (CAPManager.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			size.width = CAPManager.getScreenHeight();
		}
		ERect rect = w.measureRect(w.getPageSandbox().getAppSandbox().scale.getRefSize(size));
		w.setCurrentRect(new ERect(0, 0, rect.width, rect.height));
		w.createView();
		w.reloadRect();
		w.reLayoutChildren();
		w.onFront();
		if (w.innerView().getParent()!=null) ((ViewGroup)w.innerView().getParent()).removeView(w.innerView());
		// Records the widget and flag that dismissModal later uses for teardown.
		autoDestory = autoDestory1;
		viewWidget = w;
		( (ViewGroup)CAPManager.getCurrentActivity().findViewById(globalSandbox.pageContainer.getLayoutID())).addView(w.innerView());
	}
}
