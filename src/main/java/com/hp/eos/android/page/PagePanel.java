/*
 * Lifecycle and layout contract for a panel that hosts script-driven UI. It covers creation, front
 * and backend transitions, idle, back navigation and destruction, along with the activity,
 * context, title, model, view and sandbox a panel carries.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.view.View;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * 对应UI上控件，表示一个面板，用于承载整个APP渲染的UI或者一个子节点区域
 */
public interface PagePanel {

	/**
	 * onCreated触发相关事件
	 * 
	 */
	public abstract void onCreated();

	/**
	 * 触发相关事件
	 * 
	 */
	public abstract void onFront();

	/**
	 * 触发相关事件
	 * 
	 */
	public abstract void onBackend();

	/**
	 * 触发相关事件
	 * 
	 */
	public abstract boolean onNavBack();

	/**
	 * 处理空闲事件
	 */
	public abstract void onIdle();

	/**
	 * 触发相关事件
	 * 
	 */
	public abstract void onDestroy();

	/**
	 * 赋值必要属性
	 */
	public abstract void setContext(AppContext context);

	/**
	 * Page applies the size at once only after creation; before that it just stores it.
	 */
	public abstract void setContentSize(ESize contentSize);

	public abstract String getTitle();

	/**
	 * 获取当前Activity对象
	 * 
	 * @return
	 */
	public abstract Activity getActivity();

	/**
	 * 给Activity赋值
	 */
	public void setActivity(Activity activity);

	public abstract View getView();

	/**
	 * 获取Model模型
	 * 
	 * @return
	 */
	public abstract PageModel getModel();

	public void setMain(boolean main);

	PageSandbox getPageSandbox();

	public boolean interceptNavBack();

	void setTitle(String pageTitle);

	/**
	 * Page recomputes the size from the current window size and status bar state.
	 */
	public void reLoadRect();

	/**
	 * Page resizes here only when the orientation actually changed.
	 */
	void onConfigurationChanged();

}
