/*
 * Turns AppContext navigation requests into Action objects and runs them on a PageController
 * through CAPManager.runOnUiThread. Every method picks its controller when the runnable runs. It
 * uses the context's PageSandbox controller when the sandbox is a PageSandbox with a non-null
 * controller, and otherwise the one given at construction. The Action is built on the caller's
 * thread, except in popPage, which builds it inside the runnable. The switch variants set finish
 * to true, while pushApp and popAndPushApp do not.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.sandbox.PageSandbox;

public class AppSwitchServiceImpl implements AppSwitchService{
	
	private String TAG = getClass().getName();
	
	/**
	 * Fallback controller, used when the context's sandbox supplies none.
	 */
	private PageController pageContainer;
	
	public AppSwitchServiceImpl(PageController pc){
		pageContainer = pc;
	} 

	@Override
	public void switchApp(final AppContext context) {
		Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setFinish(true);
		action.setAppContext(context);
		action.setPageId(context.getPageId());
		if (context.containsKey("id")) {
			action.setMarkId(context.get("id").toString());
		}
		action.setSwitchAll(context.isSwitchAll());
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PageController _pageContainer = pageContainer;
				if(context.getSandbox() instanceof PageSandbox){
					if(((PageSandbox) context.getSandbox()).getPageController() != null){
						_pageContainer = ((PageSandbox) context.getSandbox()).getPageController();
					}
				}
				// The same controller lookup is repeated in every method below.
				_pageContainer.push(action);
			}
		});
	}

	@Override
	public void pushApp(final AppContext context) {
		Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setPageId(context.getPageId());
		if (context.containsKey("id")) {
			action.setMarkId(context.get("id").toString());
		}
		action.setAppContext(context);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PageController _pageContainer = pageContainer;
				if(context.getSandbox() instanceof PageSandbox){
					if(((PageSandbox) context.getSandbox()).getPageController() != null){
						_pageContainer = ((PageSandbox) context.getSandbox()).getPageController();
					}
				}
				_pageContainer.push(action);
			}
		});
	}

	@Override
	public void popApp(final AppContext context) {
		final Action action = new Action();
		action.setApplicationId(context.getAppId());
		action.setPageId(context.getPageId());
		action.setAppContext(context);
		
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PageController _pageContainer = pageContainer;
				if(context.getSandbox() instanceof PageSandbox){
					if(((PageSandbox) context.getSandbox()).getPageController() != null){
						_pageContainer = ((PageSandbox) context.getSandbox()).getPageController();
					}
				}
				_pageContainer.popApp(action);
			}
		});
		
	}

	@Override
	public void popPage(final AppContext context) {
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PageController _pageContainer = pageContainer;
				if(context.getSandbox() instanceof PageSandbox){
					if(((PageSandbox) context.getSandbox()).getPageController() != null){
						_pageContainer = ((PageSandbox) context.getSandbox()).getPageController();
					}
				}
				// There are three cases: toTop pops to the top; a page id pops to that page
				// through a built Action; anything else pops a single page.
				if (context.isToTop()) {
					_pageContainer.pop(context.isToTop());
				} else if (context.getPageId() != null) {
					Action action = new Action();
					action.setApplicationId(context.getAppId());
					if (context.containsKey("id")) {
						action.setMarkId(context.get("id").toString());
					}
					action.setPageId(context.getPageId());
					action.setAppContext(context);
					_pageContainer.popPage(action);
				} else {
					_pageContainer.pop();
				}
			}
		});
	}

	@Override
	public void switchPage(final AppContext context) {
		Action action = new Action();
		action.setPageId(context.getPageId());
		action.setFinish(true);
		if (context.containsKey("id")) {
			action.setMarkId(context.get("id").toString());
		}
		action.setAppContext(context);
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PageController _pageContainer = pageContainer;
				if(context.getSandbox() instanceof PageSandbox){
					if(((PageSandbox) context.getSandbox()).getPageController() != null){
						_pageContainer = ((PageSandbox) context.getSandbox()).getPageController();
					}
				}
				_pageContainer.push(action);
			}
		});
	}

	@Override
	public void popAndPushApp(final AppContext context) {
		Action action = new Action();
		action.setPageId(context.getPageId());
		action.setApplicationId(context.getAppId());
		action.setAppContext(context);
		if (context.containsKey("id")) {
			action.setMarkId(context.get("id").toString());
		}
		// The check runs after the Action is built. A missing "popToAppId" logs an error and
		// returns without posting anything, and its value is not copied into the Action, which
		// reaches it only through the attached AppContext.
		if (!context.containsKey("popToAppId")) {
			Log.e(TAG, "need popToAppId");
			return;
		}
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PageController _pageContainer = pageContainer;
				if(context.getSandbox() instanceof PageSandbox){
					if(((PageSandbox) context.getSandbox()).getPageController() != null){
						_pageContainer = ((PageSandbox) context.getSandbox()).getPageController();
					}
				}
				_pageContainer.popAndPushApp(action);
			}
		});
	}

}
