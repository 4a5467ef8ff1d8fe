/*
 * Hosts a nested page stack inside a view: initWidget gives the view a random unused id and
 * creates a SubPageControllerImpl bound to that id and the activity's fragment manager. When the
 * model names an appId, the first global layout pushes that app and page once. Script navigation
 * calls build an Action from the given map and post it to the UI thread, so initWidget must run
 * before any of them. The static ids list is shared by every frame to keep container ids distinct.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.util.Log;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.model.FrameModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.cframe.SubPageControllerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FrameWidget extends ViewWidget<FrameModel> implements FrameWidgetDelegate, SizeManager {
	private FragmentManager fragmentManger;
	private PageController pageController;
	
	/**
	 * Ids handed out so far across all frames; getCId consults it to avoid reuse.
	 */
	public static List<Integer> ids = new ArrayList<Integer>();
	public FrameWidget(FrameModel model, PageSandbox sandbox) {
		super(model, sandbox);
	}

	public FrameWidget(FrameModel model, EOSLayout layout, PageSandbox sandbox) {
		super(model, layout, sandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);
		
		initWidget();
	}

	/**
	 * Draws a random id in 0 to 99999 and draws again, recursively, while it is already in ids.
	 */
	public int getCId() {
		int id = (int)(Math.random() * 100000);
		if (ids.contains(Integer.valueOf(id))) {
			id = getCId();
		}
		return id;
	}
	

	
	public void initWidget() {
		int id = getCId();
		ids.add(id);
		view.setId(id);
		
		// The global sandbox context must be a FragmentActivity, otherwise the cast throws.
		fragmentManger = ((FragmentActivity)pageSandbox.getGlobalSandbox().getContext()).getSupportFragmentManager();
		pageController = new SubPageControllerImpl(fragmentManger, pageSandbox.getGlobalSandbox(), id, this);
		if (!StringUtils.isEmpty(model.appId)) {
			final ViewTreeObserver vto = view.getViewTreeObserver();
			// Pushing waits for the first layout so the container has a size; the listener then
			// removes itself so the initial page is pushed only once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Action action = new Action();
					action.setApplicationId(model.appId);
					action.setPageId(model.pageId);
					pageController.push(action);
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}
	

	@Override
	public void switchApp(Map<String, Object> appInfo) {
		// Builds an Action with finish set, plus switchAll from the map, so the pushed app
		// replaces the current one; an "id" entry becomes the mark id.
		final AppContext appContext = new AppContext(appInfo);
		final Action action = new Action();
		action.setApplicationId(appContext.getAppId());
		action.setFinish(true);
		if (appInfo.containsKey("id")) {
			action.setMarkId(appInfo.get("id").toString());
		}
		action.setAppContext(appContext);
		action.setPageId(appContext.getPageId());
		action.setSwitchAll(appContext.isSwitchAll());
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.push(action);
				
			}
		});
	}

	@Override
	public void pushApp(final Map<String, Object> appInfo) {
		final AppContext appContext = new AppContext(appInfo);
		final Action action = new Action();
		action.setApplicationId(appContext.getAppId());
		action.setPageId(appContext.getPageId());
		if (appInfo.containsKey("id")) {
			action.setMarkId(appInfo.get("id").toString());
		}
		action.setAppContext(appContext);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.push(action);				
			}
		});
	}

	@Override
	public void popApp(Map<String, Object> appInfo) {
		final AppContext appContext = new AppContext(appInfo);
		final Action action = new Action();
		action.setApplicationId(appContext.getAppId());
		action.setPageId(appContext.getPageId());
		action.setAppContext(appContext);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.popApp(action);				
			}
		});
	}

	@Override
	public int getPageId() {
		return view.getId();
	}

	/**
	 * isToTop pops to the root page; otherwise a page id pops back to that page, and with no page
	 * id the top page is popped.
	 */
	@Override
	public void popPage(Map<String, Object> pageInfo) {
		final AppContext appContext = new AppContext(pageInfo);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {

					if(appContext.isToTop()){
						pageController.pop(appContext.isToTop());
					}else {
						if(appContext.getPageId()!=null){
							Action action = new Action();
							action.setApplicationId(appContext.getAppId());
							action.setPageId(appContext.getPageId());
							action.setAppContext(appContext);
							pageController.popPage(action);
						}
						else
							pageController.pop();
					}
			}
		});
	}

	@Override
	public void switchPage(Map<String, Object> pageInfo) {
		final AppContext appContext = new AppContext(pageInfo);
		final Action action = new Action();
		action.setPageId(appContext.getPageId());
		if (pageInfo.containsKey("id")) {
			action.setMarkId(pageInfo.get("id").toString());
		}
		action.setFinish(true);
		action.setAppContext(appContext);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.push(action);
				
			}
		});
	}

	@Override
	public void popAndPushApp(Map<String, Object> appInfo) {
		final AppContext appContext = new AppContext(appInfo);
		final Action action = new Action();
		action.setPageId(appContext.getPageId());
		action.setApplicationId(appContext.getAppId());
		action.setAppContext(appContext);
		if (appInfo.containsKey("id")) {
			action.setMarkId(appInfo.get("id").toString());
		}
		// Without a popToAppId entry the call is logged and dropped, and nothing is posted.
		if (!appContext.containsKey("popToAppId")) {
			Log.e(TAG, "need popToAppId");
			return;
		}
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.popAndPushApp(action);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears every page pushed into this frame after the base teardown.
		pageController.popAll();
	}
	
	ERect oldRect;
	@Override
	public void reloadRect() {
		super.reloadRect();
		ERect rect = currentRect;
		// Skips reloading the nested pages when the stored oldRect equals the new rect.
		if (oldRect != null) {
			if (oldRect.equals(rect)) {
				return;
			}
		}
		if (pageController != null) {
			pageController.reLoadRect();
		}
	}
	
	ESize rootSize;
	/**
	 * Returns the frame's own rect size when laid out, reusing one ESize instance; before that it
	 * falls back to the app window size.
	 */
	@Override
	public ESize getSize() {
		if (rect != null) {
			if (rootSize == null) rootSize = new ESize(rect.height, rect.width);
			rootSize.height = rect.height;
			rootSize.width = rect.width;
			return rootSize;
		} else {
			return pageSandbox.getGlobalSandbox().deviceService.getAppWindowSize();
		}
	}
	
	public PageController getPageController(){
		return pageController;
	}

}
