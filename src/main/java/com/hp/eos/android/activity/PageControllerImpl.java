/*
 * Keeps a stack of application models, each holding a stack of page models, and mirrors that stack
 * into fragments tagged with each PageModel's toString(). Each navigation method (push, the pops,
 * popApp, popAndPushApp, popPage, popAll, dismiss) works the same way. It locks on the fragment
 * manager, opens one transaction and edits the model stacks through ApplicationModelManager. It
 * then removes the fragments of dropped pages, brings the new top page forward with addFragment,
 * and commits allowing state loss. The shared field oldFragment_tag tracks the front fragment, so
 * the next addFragment can send it to the background. The class also relays activity results to a
 * one-shot callback and decides how a back press is handled.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.WebViewWidget;
import com.hp.eos.android.widget.cframe.SubNormalFragment;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class PageControllerImpl implements PageController {
	public static final String TAG = "PageController";
	/**
	 * Tag of the fragment most recently brought to the front. addFragment sets it, removeFragment
	 * clears it when that fragment is removed, and reLoadRect uses it to find the page to re-lay
	 * out.
	 */
	public String oldFragment_tag;
	public Handler handler = new Handler();
	private ApplicationModelManager modelManager = ApplicationModelManager
			.getInstance();
	public int layoutId;
	public SizeManager pageContainerSize;
	public FragmentManager fragmentManger;
	public GlobalSandbox globalSandbox;

	/**
	 * Paired in and out animations indexed by the action type. Index 0 is the eos_fragment_*_alpha
	 * pair, which every plain pop, popAll and dismiss uses.
	 */
	int[] anims_in = new int[] {};
	int[] anims_out = new int[] {};

	private PageActivityIntentCallback pageActivityIntentCallback;
	private OnFragmentRemove onFragmentRemove;

	public PageControllerImpl(final FragmentManager fragmentManger,
			GlobalSandbox globalSandbox, final int layoutId,
			SizeManager pageContainerSize) {
		this.fragmentManger = fragmentManger;
		this.globalSandbox = globalSandbox;
		// globalSandbox is assigned first because getAnimId reads its context to resolve the
		// resource names.
		anims_in = new int[] { getAnimId("eos_fragment_in_alpha"),
				getAnimId("eos_in_from_right"),
				getAnimId("eos_in_from_left"), };
		anims_out = new int[] { getAnimId("eos_fragment_out_alpha"),
				getAnimId("eos_out_from_right"),
				getAnimId("eos_out_from_left") };
		this.layoutId = layoutId;
		this.pageContainerSize = pageContainerSize;
	}

	@Override
	public void setOnFragmentRemove(OnFragmentRemove onFragmentRemove) {
		this.onFragmentRemove = onFragmentRemove;
	}

	/**
	 * Resolves an anim resource by name in the app's own package; getIdentifier returns 0 when no
	 * such resource exists.
	 */
	public int getAnimId(String anim_name) {
		Context context = globalSandbox.getContext();
		int res_id = context.getResources().getIdentifier(anim_name,
				"anim", context.getPackageName());
		return res_id;
	}

	/**
	 * Opens a new page, either in the current app or as a new app on top, and can first drop the
	 * pages it replaces when the action is a finish.
	 */
	@Override
	public void push(Action action) {
		synchronized (fragmentManger) {
			ApplicationModelManager modelManager = getModelManager();

			FragmentTransaction fragmentTrasaction = fragmentManger
					.beginTransaction();

			// Only types 0 to 2 pick a custom animation pair; a type such as 3 or -1 leaves the
			// transaction's default animations.
			int ani_index = action.getType();
			if (ani_index >= 0 && ani_index < anims_in.length) {
				int ani_in = anims_in[ani_index];
				int ani_out = anims_out[ani_index];
				fragmentTrasaction.setCustomAnimations(ani_in, ani_out);
			}

			ApplicationModel currentAppModel = modelManager.currentApp();
			PageModel pageModel = new PageModel(action.getPageId(),
					action.getMarkId());
			pageModel.setAppContext(action.getAppContext());
			boolean isSameApp = false;
			// The action targets the current app when both ids are non-empty and equal.
			if (currentAppModel != null
					&& StringUtils.isNotEmpty(currentAppModel.getId())
					&& StringUtils.isNotEmpty(action.getApplicationId())
					&& currentAppModel.getId().equals(action.getApplicationId())) {
				isSameApp = true;
			}

			// An empty app id means the page belongs to the current app
			if (StringUtils.isEmpty(action.getApplicationId())) {
				isSameApp = true;
			}

			// Collects the page models whose fragments this push must remove; it is filled only
			// when the action is a finish.
			Stack<PageModel> containerRemove = new Stack<PageModel>();
			if (isSameApp) {
				// Finishing within the same app pops the current top page first, so the new page
				// replaces it rather than stacking above it.
				if (action.isFinish() && currentAppModel != null) {
					containerRemove.add(currentAppModel.getPageModels().pop());
				}
				if (currentAppModel != null) {
					pageModel.setAppModel(currentAppModel);
				}
				modelManager.pushPage(pageModel);
			} else {
				// appPageCount is the number of apps taken before any pop, so with switchAll the
				// loop pops exactly that many. For example, 3 apps means 3 pops. Their pages are
				// queued for removal only when the action is a finish.
				int appPageCount = modelManager.appModels().size();
				int n = 0;
				if (action.isSwitchAll()) {
					while (n++ < appPageCount) {
						ApplicationModel app = modelManager.popApp();
						if (action.isFinish() && app != null) {
							containerRemove.addAll(app.getPageModels());
						}
					}
				} else {
					// Without switchAll, only the current app is popped, and only for a finish;
					// otherwise the old app stays beneath the new one.
					if (action.isFinish()) {
						ApplicationModel app = modelManager.popApp();
						if (app != null) {
							containerRemove.addAll(app.getPageModels());
						}
					}
				}
				// A different app gets a fresh ApplicationModel, pushed together with its first
				// page.
				pageModel.setAppModel(new ApplicationModel(action
						.getApplicationId()));
				modelManager.pushApp(pageModel);
			}
			// With no sandbox for the target app, the method returns before the transaction is
			// committed, so no fragment changes.
			if (globalSandbox.getAppSandbox(pageModel.getAppModel().getId()) == null) {
				Log.e(TAG,
						"there is no app named " + pageModel.getAppModel().getId());
				return;
			}
			WidgetFactory.fillPageModel(pageModel, globalSandbox);

			// Removes the fragments of every page gathered from the apps popped above.
			if (!isSameApp && action.isFinish() && currentAppModel != null) {
				for (PageModel model : containerRemove) {
					String tag = model.toString();
					removeFragment(tag, fragmentTrasaction, true);
				}
			} else if (isSameApp && action.isFinish()) {
				for (PageModel model : containerRemove) {
					String tag = model.toString();
					removeFragment(tag, fragmentTrasaction, true);
				}
			}
			// addFragment reuses an existing fragment with this tag instead of adding a second
			// one.
			String tag = pageModel.toString();
			addFragment(tag, fragmentTrasaction);
			fragmentTrasaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Brings the page tagged tag to the front: an existing fragment gets onFront, otherwise a new
	 * NormalFragment is added to the container view. The previous front fragment is first sent to
	 * the background, unless it carries the same tag.
	 */
	public void addFragment(String tag, final FragmentTransaction fragmentTrasaction) {
		NormalFragment fragment = (NormalFragment) fragmentManger
				.findFragmentByTag(tag);

		if (null != oldFragment_tag && !tag.equals(oldFragment_tag)) {
			NormalFragment oldfragment = (NormalFragment) fragmentManger
					.findFragmentByTag(oldFragment_tag);
			if (null != oldfragment)
				oldfragment.setBackend();
		}

		if (fragment != null) {
			// onFront is called only when every fragment from this one's position up to the top is
			// a NormalFragment or SubNormalFragment. When the fragment is already on top, oldPos
			// equals topPos, the loop is skipped and onFront is called.
			List<Fragment> fragmentList = OSUtils.filter(fragmentManger);
			int oldPos = fragmentList.indexOf(fragment);
			int topPos = fragmentList.size() - 1;
			boolean allSubFragment = true;
			if (oldPos < topPos) {
				for (int i = oldPos; i < topPos + 1; i++) {
					allSubFragment = allSubFragment
							&& ( (fragmentList.get(i) instanceof NormalFragment) ||
									(fragmentList.get(i) instanceof SubNormalFragment));
				}
			}
			if (allSubFragment) {
				fragment.onFront();
			}
			this.oldFragment_tag = fragment.getTag();
			return;
		}
		fragment = new NormalFragment();
		this.oldFragment_tag = tag;
		fragment.initLayout(null, globalSandbox);
		// A failing add is only printed, and the caller still commits the transaction.
		try {
			// A layoutId of 0 means no container id was given to the constructor. It is then taken
			// from pageContainerSize.getPageId() on first use and kept.
			if (layoutId == 0) {
				layoutId = pageContainerSize.getPageId();
			}
			fragmentTrasaction.add(layoutId, fragment, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Defaults add_to_back to false, so onFragmentRemove is told about the removal.
	 */
	public void removeFragment(String tag, FragmentTransaction fragmentTrasaction){
		removeFragment(tag, fragmentTrasaction, false);
	}

	/**
	 * Does nothing when no fragment has the tag. Clearing oldFragment_tag keeps the next
	 * addFragment from calling setBackend on a removed fragment. onRemove receives the fragment's
	 * position in the filtered list, read before the transaction commits. Passing add_to_back as
	 * true, as push does, skips that callback.
	 */
	public void removeFragment(String tag, FragmentTransaction fragmentTrasaction, boolean add_to_back) {
		NormalFragment fragment = (NormalFragment) fragmentManger
				.findFragmentByTag(tag);
		if (fragment != null) {
			if (oldFragment_tag != null
					&& oldFragment_tag.equals(fragment.getTag())) {
				oldFragment_tag = null;
			}

			if (!fragment.isDetached()) {
				fragment.setBackend();
			}

			fragmentTrasaction.remove(fragment);

			if (onFragmentRemove != null && !add_to_back) {
				List<Fragment> fragmentList = OSUtils.filter(fragmentManger);
				int pos = fragmentList.indexOf(fragment);
				onFragmentRemove.onRemove(pos);
			}
		}
	}

	/**
	 * Detaches rather than removes, so the fragment stays in the manager and a later addFragment
	 * with the same tag finds and reuses it.
	 */
	public void hideFragment(String tag,
			final FragmentTransaction fragmentTrasaction) {
		Fragment fragment = fragmentManger.findFragmentByTag(tag);
		if (fragment != null && !fragment.isDetached()) {
			NormalFragment nfragment = (NormalFragment) fragment;
			nfragment.setBackend();
			fragmentTrasaction.detach(fragment);
		}
	}

	/**
	 * Goes back one page. With one app holding one page, it removes that page and the app, then
	 * calls onPopAll once no apps remain. With one app holding several pages, it pops the top page
	 * and brings the new top forward. With several apps, it pops the top page, or the whole app
	 * when that was its last page. The page below is then brought forward unless it is a tab page.
	 * With no apps, an empty transaction is committed.
	 */
	@Override
	public void pop() {
		synchronized (fragmentManger) {
			FragmentTransaction fragmentTrasaction = fragmentManger
					.beginTransaction();
			fragmentTrasaction.setCustomAnimations(anims_in[0], anims_out[0]);
			ApplicationModelManager modelManager = getModelManager();
			if (modelManager.appCount() == 1) {
				ApplicationModel model = modelManager.currentApp();
				if ((model != null)
						&& (model.getPageModels().size() == 1)) {
					// The stack holds exactly one page here, so this loop runs once.
					while (model.getPageModels().size() != 0) {
						PageModel pageModel = model.getPageModels().pop();
						String tag = pageModel.toString();
						removeFragment(tag, fragmentTrasaction);
					}
					modelManager.popApp();
					if (modelManager.appCount() == 0) {
						globalSandbox.globalPath.onPopAll();
					}
				}
				else if ((null != model)
						&& (model.getPageModels().size() > 1)) {

					PageModel pageModel = model.getPageModels().pop();
					PageModel cur_pageModel = model.getPageModels().peek();

					String tag = pageModel.toString();
					removeFragment(tag, fragmentTrasaction);

					tag = cur_pageModel.toString();
					addFragment(tag, fragmentTrasaction);
				}
			} else if (modelManager.appCount() > 1) {
				ApplicationModel model = modelManager.currentApp();
				if (model != null && model.getPageModels().size() > 1) {
					String tag = model.getPageModels().pop().toString();
					removeFragment(tag, fragmentTrasaction);

					if (model.getPageModels().size() > 0) {
						PageModel curModel = model.getPageModels().peek();
						if (!curModel.isTab()) {
							tag = curModel.toString();
							addFragment(tag, fragmentTrasaction);
						}
					}
				} else if (null != model) {
					PageModel pageModel = model.getPageModels().pop();
					modelManager.popApp();
					ApplicationModel runningModel = modelManager.currentApp();
					String removetag = pageModel.toString();
					removeFragment(removetag, fragmentTrasaction);
					if (runningModel.getPageModels().size() > 0) {
						PageModel currentPageModel = runningModel.getPageModels()
								.peek();
						if(!currentPageModel.isTab()){
							String tag = currentPageModel.toString();
							addFragment(tag, fragmentTrasaction);
						}
					}
				}
			}
			fragmentTrasaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Pops every app above the one named by popToAppId in the action's app context, then pushes
	 * the action's page. If popToAppId equals the action's app id, the page goes into that app;
	 * otherwise it starts a new app above it. An unknown target is logged and nothing changes. For
	 * example, with apps A, B, C (C on top) and popToAppId A, the pages of C and then B are
	 * removed and A ends on top.
	 */
	@Override
	public void popAndPushApp(Action action) {
		synchronized (fragmentManger) {
			ApplicationModelManager modelManager = getModelManager();
			String popAppID = action.getAppContext().get("popToAppId")
					.toString();
			String pushAppId = action.getApplicationId();
			boolean isFound = false;
			for (ApplicationModel model : modelManager.appModels()) {
				if (model == null) {
					continue;
				}
				if (model.getId().equals(popAppID)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				Log.e(TAG, "There is no " + popAppID + " app. ");
				return;
			}
			FragmentTransaction fragmentTrasaction = fragmentManger
					.beginTransaction();
			fragmentTrasaction.setCustomAnimations(anims_in[action.getType()],
					anims_out[action.getType()]);

			ApplicationModel model = modelManager.currentApp();
			if (model == null) {
				return;
			}
			// The loop also stops when a single app is left.
			while (!model.getId().equals(popAppID) &&
					modelManager.appCount() > 1) {
				model = modelManager.currentApp();
				while (model != null && model.getPageModels().size() != 0) {
					PageModel pageModel = model.getPageModels().pop();
					String tag = pageModel.toString();
					removeFragment(tag, fragmentTrasaction);
				}
				modelManager.popApp();
				model = modelManager.currentApp();
			}
			PageModel pageModel = new PageModel(action.getPageId(),
					action.getMarkId());
			pageModel.setAppContext(action.getAppContext());
			if (popAppID.equals(pushAppId)) {
				modelManager.pushPage(pageModel);
			} else {
				pageModel.setAppModel(new ApplicationModel(action.getApplicationId()));
				modelManager.pushApp(pageModel);
			}
			WidgetFactory.fillPageModel(pageModel, globalSandbox);
			String tag = pageModel.toString();
			addFragment(tag, fragmentTrasaction);
			fragmentTrasaction.commitAllowingStateLoss();
		}
	}

	/**
	 * With an app id, pops apps until that app is on top or one app is left; an unknown id is
	 * logged and nothing changes. Without an id, it pops the current app with all its pages and
	 * calls onPopAll when none remain. Either way, the top page of whichever app is then current
	 * is brought forward.
	 */
	@Override
	public void popApp(Action action) {
		synchronized (fragmentManger) {
			ApplicationModelManager modelManager = getModelManager();
			ApplicationModel topModel = modelManager.currentApp();
			if (topModel == null) {
				return;
			}
			FragmentTransaction fragmentTrasaction = fragmentManger
					.beginTransaction();
			fragmentTrasaction.setCustomAnimations(anims_in[action.getType()],
					anims_out[action.getType()]);

			String appId = action.getApplicationId();
			if (!StringUtils.isEmpty(appId)) {
				boolean isFound = false;
				for (ApplicationModel model : modelManager.appModels()) {
					if (model.getId().equals(appId)) {
						isFound = true;
						break;
					}
				}
				if (!isFound) {
					Log.e(TAG, "There is no " + appId + " app. ");
					return;
				}
				ApplicationModel model = modelManager.currentApp();
				while (model != null
						&& !model.getId().equals(appId) &&
						modelManager.appCount() > 1) {
					model = modelManager.currentApp();
					while (model != null && model.getPageModels().size() != 0) {
						PageModel pageModel = model.getPageModels().pop();
						String tag = pageModel.toString();
						removeFragment(tag, fragmentTrasaction);
					}
					modelManager.popApp();
					model = modelManager.currentApp();
				}
			} else {
				if (modelManager.appCount() >= 1) {
					ApplicationModel model = modelManager.currentApp();
					while (model.getPageModels().size() != 0) {
						PageModel pageModel = model.getPageModels().pop();
						String tag = pageModel.toString();
						removeFragment(tag, fragmentTrasaction);
					}
					modelManager.popApp();
					if (modelManager.appCount() == 0) {
						globalSandbox.globalPath.onPopAll();
					}
				}
			}
			if (modelManager.currentApp() != null) {
				PageModel pageModel = modelManager.currentApp().getPageModels()
						.peek();
				String tag = pageModel.toString();
				addFragment(tag, fragmentTrasaction);
			}
			fragmentTrasaction.commitAllowingStateLoss();
		}

	}

	/**
	 * With keepTop set, it pops every page of the current app except the bottom one, removes their
	 * fragments and brings the bottom page forward; otherwise it behaves as pop().
	 */
	@Override
	public void pop(boolean keepTop) {
		if (keepTop) {
			synchronized (fragmentManger) {
				ApplicationModelManager modelManager = getModelManager();
				ApplicationModel model = modelManager.currentApp();
				if (model == null) {
					return;
				}
				FragmentTransaction fragmentTrasaction = fragmentManger
						.beginTransaction();

				fragmentTrasaction.setCustomAnimations(anims_in[0],
						anims_out[0]);

				Stack<PageModel> pageModelStack = model.getPageModels();
				Stack<PageModel> stackTmp = new Stack<PageModel>();
				while (pageModelStack.size() > 1) {
					stackTmp.add(pageModelStack.pop());
				}
				PageModel cur_pageModel = pageModelStack.peek();
				for (PageModel pageModel : stackTmp) {
					// A popped entry that is the same object as the remaining bottom page keeps
					// its fragment.
					if (pageModel == cur_pageModel) {
						continue;
					}
					String tag = pageModel.toString();
					removeFragment(tag, fragmentTrasaction);
				}
				String tag = cur_pageModel.toString();
				addFragment(tag, fragmentTrasaction);
				fragmentTrasaction.commitAllowingStateLoss();
			}
		} else {
			this.pop();
		}
	}

	/**
	 * Removes every page fragment and empties the app stack in one transaction; unlike pop and
	 * popApp, it does not call onPopAll.
	 */
	@Override
	public void popAll() {
		if (fragmentManger == null) {
			return;
		}
		synchronized (fragmentManger) {
			FragmentTransaction fragmentTrasaction = fragmentManger
					.beginTransaction();
			fragmentTrasaction.setCustomAnimations(anims_in[0], anims_out[0]);
			ApplicationModelManager modelManager = getModelManager();

			while (modelManager.appCount() > 0) {
				ApplicationModel model = modelManager.currentApp();
				while (model != null && model.getPageModels().size() != 0) {
					PageModel pageModel = model.getPageModels().pop();
					String tag = pageModel.toString();
					removeFragment(tag, fragmentTrasaction);
				}
				modelManager.popApp();
			}
			fragmentTrasaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Removes the pages whose toString(), which is also their fragment tag, appears in
	 * pageModelIds, wherever they sit in any app. Apps left without pages are dropped, and
	 * onPopAll runs when none remain. No page is brought forward afterwards.
	 */
	@Override
	public void dismiss(List<String> pageModelIds) {
		if (fragmentManger == null) {
			return;
		}
		synchronized (fragmentManger) {
			if(pageModelIds == null || pageModelIds.size() == 0){
				// Java monitors are reentrant, so the synchronized block inside popAll does not
				// block this thread.
				this.popAll();
				return ;
			}
			FragmentTransaction fragmentTrasaction = fragmentManger
					.beginTransaction();

			fragmentTrasaction.setCustomAnimations(anims_in[0], anims_out[0]);

			ApplicationModelManager manager = getModelManager();
			Stack<ApplicationModel> appModelStack = manager.appModels();
			for (Iterator<ApplicationModel> iter = appModelStack.iterator(); iter
					.hasNext();) {
				ApplicationModel appModel = iter.next();
				for (Iterator<PageModel> p_iter = appModel.getPageModels()
						.iterator(); p_iter.hasNext();) {
					PageModel pageModel = p_iter.next();
					if (pageModel == null
							||
							!pageModelIds.contains(pageModel.toString())
							)
						continue;
					String tag = pageModel.toString();
					removeFragment(tag, fragmentTrasaction);

					// Removing through the iterators avoids a ConcurrentModificationException
					// while walking the stacks.
					p_iter.remove();
				}
				if(appModel.getPageModels().size() == 0)
					iter.remove();
			}
			if (appModelStack.size() == 0){
				globalSandbox.globalPath.onPopAll();
			}

			fragmentTrasaction.commitAllowingStateLoss();
		}

	}

	/**
	 * Pops the current app's pages above the topmost page whose id matches the action's page id,
	 * then brings that page forward; an unknown id is logged and nothing changes. For example,
	 * with P1, P2, P3 (P3 on top) and id P1, P3 and P2 are removed.
	 */
	@Override
	public void popPage(Action action) {
		synchronized (fragmentManger) {
			ApplicationModel model = getModelManager().currentApp();
			if (model == null) {
				return;
			}
			FragmentTransaction fragmentTrasaction = fragmentManger
					.beginTransaction();

			fragmentTrasaction.setCustomAnimations(anims_in[action.getType()],
					anims_out[action.getType()]);

			Stack<PageModel> pageModelStack = model.getPageModels();

			String pageId = action.getPageId();

			boolean isFound = false;
			for (PageModel page : pageModelStack) {
				if (page.getId().equals(pageId)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				Log.e(TAG, "There is no this page. ");
				return;
			}

			Stack<PageModel> stackTmp = new Stack<PageModel>();
			PageModel cur_pageModel = pageModelStack.peek();
			while (!cur_pageModel.getId().equals(pageId)) {
				stackTmp.add(pageModelStack.pop());
				cur_pageModel = pageModelStack.peek();
			}
			cur_pageModel = pageModelStack.peek();
			for (PageModel pageModel : stackTmp) {
				if (pageModel == cur_pageModel) {
					continue;
				}
				String tag = pageModel.toString();
				removeFragment(tag, fragmentTrasaction);
			}
			String tag = cur_pageModel.toString();
			addFragment(tag, fragmentTrasaction);
			fragmentTrasaction.commitAllowingStateLoss();
		}
	}

	@Override
	public SizeManager getPageContainerSize() {
		return pageContainerSize;
	}

	/**
	 * Replaces any earlier callback and launches from the sandbox context, which must be an
	 * Activity.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			PageActivityIntentCallback callback) {
		setPageActivityIntentCallback(callback);
		Log.d(TAG, "regist a callback:" + callback);
		Activity act = (Activity) globalSandbox.getContext();
		act.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PageActivityIntentCallback callback = pageActivityIntentCallback;
		// The callback is cleared before its single result, so each startActivityForResult delivers
		// at most one result, and the callback may set the next one.
		pageActivityIntentCallback = null;
		if (callback != null) {
			callback.onResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void setPageActivityIntentCallback(
			PageActivityIntentCallback callback) {
		this.pageActivityIntentCallback = callback;
	}

	// Returns 0 while a dialog is showing, 1 when the back press is left to
	// the activity and 2 when it has been handled here.
	@Override
	public int onKeyBack() {

		ApplicationModelManager modelManager = getModelManager();

		DialogService dialogService = globalSandbox.dialogService;
        if (dialogService != null && dialogService.isShowing()) {
            return 0;
		}
		
		// An open full-screen web view is closed before any page sees the back press.
		if (WebViewWidget.xCustomView != null &&
				WebViewWidget.videoWebChromeclient != null) {
			WebViewWidget.videoWebChromeclient.onHideCustomView();
			return 2;
		}

		if ((modelManager == null) || (modelManager.appModels().size() == 0)) {
            return 1;
		} else {
			ApplicationModel model = modelManager.currentApp();
			if (model == null || model.getPageModels().size() == 0) {
				Log.e(TAG, "getModelManager().currentApp() is null");
				return 1;
			}
			PageModel pageModel = model.getPageModels().peek();
			NormalFragment fragment = (NormalFragment) fragmentManger
					.findFragmentByTag(pageModel.toString());

			// 先向页面传递back事件
			boolean disable_back_event = false;
			if (fragment != null) {
				disable_back_event = fragment.getPagePanel()
						.interceptNavBack();
			}

			if (!disable_back_event) {
				// With a single app holding a single page, a page that does not handle onNavBack
				// is popped, which also triggers onPopAll, and 2 is returned. The result is 1 only
				// when no fragment carries the top page's tag or the page count is not 1.
				int appCount = modelManager.appModels().size();
				int pageCount = modelManager.appModels().peek()
						.getPageModels().size();
				if (appCount <= 1 && pageCount <= 1) {
                    if (fragment != null) {
                        if (fragment.getPagePanel().onNavBack()) {
                            return 2;
                        }else{
                        	if(pageCount==1){
                        		pop();
                        		return 2;
                        	}
                        }
                    }
                    return 1;
				} else if (fragment != null) {
					// 然后有页面决定是否需要pop
					if (!fragment.getPagePanel().onNavBack()) {
						pop();
					}
				}
				return 2;
			} else {
				return 2;
			}
		}
	}

	@Override
	public ApplicationModelManager getModelManager() {

		return modelManager;
	}

	@Override
	public int getLayoutID() {
		return layoutId;
	}

	@Override
	public void reLoadRect() {
		// Only the front fragment, as recorded in oldFragment_tag, is re-laid out.
		NormalFragment fragment = (NormalFragment) fragmentManger.findFragmentByTag(oldFragment_tag);
		if(fragment!=null){
			fragment.getPagePanel().reLoadRect();
		}
	}
}
