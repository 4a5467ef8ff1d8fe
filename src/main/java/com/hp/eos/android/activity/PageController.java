/*
 * Contract for the page stack behind the container view. It pushes and pops applications and pages
 * described by Action objects, forwards activity results to a registered callback, and reports
 * back-key state as one of the ONKEY_BACK constants.
 */
package com.hp.eos.android.activity;

import android.content.Intent;

import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModelManager;

import java.util.List;

public interface PageController {
	/**
	 * Value 0; alongside CANBACK (2) and LASTBACK (1), one of the states onKeyBack can report.
	 */
	public static final int ONKEY_BACK_STATE_NONE = 0;
	/**
	 * 当前状态可以点击返回按钮
	 */
	public static final int ONKEY_BACK_STATE_CANBACK = 2;
	/**
	 * 当前状态是最后一页，只能再次点击之后才可以返回
	 */
	public static final int ONKEY_BACK_STATE_LASTBACK = 1;
	/**
	 * Receives the result for a request started through startActivityForResult.
	 */
	public static interface PageActivityIntentCallback {
		public void onResult(int requestCode, int resultCode, Intent data);
	}
	public void push(Action action);

	public ApplicationModelManager getModelManager();

	public void popApp(Action action);

	public void popAll();
	public void pop();
	public void pop(boolean fade);

	public void dismiss(List<String> mPageList);

	public void popPage(Action popPage);

	public void popAndPushApp(Action action);

	public int getLayoutID();
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public void setPageActivityIntentCallback(PageActivityIntentCallback callback);
	
	public void startActivityForResult(Intent intent, int requestCode,  PageActivityIntentCallback callback);

	public int onKeyBack();

	public void reLoadRect();
	
	public SizeManager getPageContainerSize();
	
	public void setOnFragmentRemove(OnFragmentRemove onFragmentRemove);


}
