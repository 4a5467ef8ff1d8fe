/*
 * Base page panel that forwards lifecycle events to the page's script sandbox. Every script
 * callback first returns early when the sandbox is null, and it swallows LuaErrorException, so a
 * script failure never reaches the caller. onCreated loads the scripts before it calls the script
 * lifecycle. onDestroy releases the icon bitmaps, notifies the script, then destroys and drops the
 * sandbox. After that the other callbacks do nothing, and the back-navigation queries return
 * false.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.graphics.Bitmap;

import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.PageSandbox;

public abstract class AbstractPagePanel implements PagePanel {
	protected final String TAG = this.getClass().getSimpleName();
	protected boolean main;
	protected PageModel pageModel;
	protected PageSandbox pageSandbox;
	protected boolean created = false;
	protected boolean front = false;

	public AbstractPagePanel() {
	}

	/**
	 * 是否已经创建了
	 * 
	 * @return
	 */
	public boolean isCreated() {
		return created;
	}

	protected Activity activity;

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public AbstractPagePanel(PageModel model, PageSandbox pageSandbox) {
		this();
		this.pageModel = model;
		this.pageSandbox = pageSandbox;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public PageSandbox getPageSandbox() {
		return pageSandbox;
	}

	protected AppContext context;

	protected String title;


	@Override
	public void onCreated() {
		if (pageSandbox == null) {
			return;
		}
		pageSandbox.loadScripts();
		try {
			// The context comes from setContext; if that was not called first, the script receives
			// null.
			pageSandbox.lifecycle.onCreated(context);
		} catch (LuaErrorException e) {
		}
	}

	protected Bitmap iconNormal;
	protected Bitmap iconHighlight;

	@Override
	public void onDestroy() {
		pageModel = null;
		// Each icon is nulled after it is recycled, so a second onDestroy skips it instead of
		// recycling it again.
		if (iconNormal != null && !iconNormal.isRecycled()) {
			iconNormal.recycle();
			iconNormal = null;
		}
		if (iconHighlight != null && !iconHighlight.isRecycled()) {
			iconHighlight.recycle();
			iconHighlight = null;
		}
		if (pageSandbox != null) {
			try {
				pageSandbox.lifecycle.onDestroy();
			} catch (LuaErrorException e) {
			}
			// The sandbox is destroyed only after the script's onDestroy callback, so the callback
			// still runs against an intact sandbox.
			pageSandbox.destroy();
			pageSandbox = null;
		}
	}

	public void onFront() {

		if (pageSandbox == null) {
			return;
		}
		try {
			pageSandbox.lifecycle.onFronted();
		} catch (LuaErrorException e) {
		}
	}

	@Override
	public void setContext(AppContext context) {
		this.context = context;
	}

	public void onBackend() {
		if (pageSandbox == null) {
			return;
		}
		// 回调脚本
		try {
			// Going to the background is reported to the script through the same onIdle hook that
			// onIdle uses.
			pageSandbox.lifecycle.onIdle();
		} catch (LuaErrorException e) {
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean interceptNavBack() {
			// Without a sandbox, or when the script fails, back navigation is not intercepted.
			if (pageSandbox==null) {
				return false;
			}
			try {
				return pageSandbox.lifecycle.interceptNavBack();
			} catch (LuaErrorException e) {
				return false;
			}		
	}

	public boolean onNavBack() {

		// Returns true only when the script's onNavBack ran without a Lua error, and false when
		// there is no sandbox or the script failed.
		if (pageSandbox == null) {
			return false;
		}
		try {
			pageSandbox.lifecycle.onNavBack();
		} catch (LuaErrorException e) {
			return false;
		}

		return true;
	}

	@Override
	public void onIdle() {
		if (pageSandbox == null) {
			return;
		}
		try {
			pageSandbox.lifecycle.onIdle();
		} catch (LuaErrorException e) {
		}
	}

	@Override
	public PageModel getModel() {
		return pageModel;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}
}
