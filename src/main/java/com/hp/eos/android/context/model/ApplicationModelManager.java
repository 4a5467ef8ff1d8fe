/*
 * Process-wide singleton holding a stack of ApplicationModel instances, each with its own stack of
 * PageModel instances; the top app and its top page are the current ones. pushApp opens a new app
 * level from a page already bound to its app, while pushPage adds a page to the app on top and
 * binds it there.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.conf.CAPManager;

import java.util.Stack;

public class ApplicationModelManager {
	
	private String TAG = this.getClass().getSimpleName();
	private static final ApplicationModelManager instance = new ApplicationModelManager();
	private Stack<ApplicationModel> appStack = new Stack<ApplicationModel>();
	
	
	public  void clear(){
		appStack.clear();
	}
	
	public static ApplicationModelManager getInstance() {
		return instance;
	}

	public int appCount() {
		return appStack.size();
	}
	
	
	/**
	 * Hands out the live stack, so any change the caller makes alters this manager's state.
	 */
	public Stack<ApplicationModel> appModels() {
		return appStack;
	}

	public ApplicationModel currentApp() {
		if(appStack.size() == 0) return null;
		return appStack.peek();
	}
	
	public void pushApp(PageModel pageModel) {
		if(pageModel==null)throw new NullPointerException(CAPManager.getString("amm_page_model_error"));
		ApplicationModel appModel = pageModel.getAppModel();
		if(appModel==null)throw new NullPointerException(CAPManager.getString("amm_page_model_error"));
		appStack.push(appModel);
		appModel.getPageModels().push(pageModel);
	}
	
	public void pushPage(PageModel pageModel) {
		if(appStack.size() == 0) throw new RuntimeException(CAPManager.getString("amm_appsize_error"));
		if(pageModel==null)throw new NullPointerException(CAPManager.getString("amm_page_model_error"));
		ApplicationModel appModel = appStack.peek();
		appModel.getPageModels().push(pageModel);
		pageModel.setAppModel(appModel);
	}

	/**
	 * Removes only the top app; the returned model keeps its page stack as it was.
	 */
	public ApplicationModel popApp() {
		ApplicationModel appModel = currentApp();
		if(appModel != null) appStack.pop();
		return appModel;
	}
	
	/**
	 * Returns null rather than throwing when there is no app or the top app has no pages.
	 */
	public PageModel popPage() {
		ApplicationModel appModel = currentApp();
		if(appModel == null) return null;
		Stack<PageModel> pageModels = appModel.getPageModels();
		if(pageModels.size() == 0) return null;
		return pageModels.pop();
	}
	
}
