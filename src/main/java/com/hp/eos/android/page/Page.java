/*
 * An app page whose root EOSLayout is driven by a ViewWidget built from the page model's layout.
 * onCreated reads page metadata for status bar visibility, style, transparency, double-click time
 * and font, and builds the root widget once. It then sizes the widget to the app-scaled reference
 * window size and runs the script's onCreated. Status bar, navigation bar and orientation changes
 * lead to reloadSize, which measures the root widget against contentSize. The page registers as
 * the device service's status bar listener and pushes its status bar model there when it comes to
 * the front.
 */
package com.hp.eos.android.page;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

import java.util.Map;

/**
 * 表示一个APP页面
 */
public class Page extends AbstractPagePanel implements DeviceService.OnStatusBarChangeListener {
	/**
	 * 页面内容尺寸
	 */
	private ESize contentSize;
	private DeviceService deviceService;
	protected ViewWidget<ViewModel> rootWidget;
	public StatusBarModel mCurrentStatusBarStatus;
	/**
	 * 最外层布局
	 */
	private EOSLayout root;
	private int orientation;
	
	public ViewGroup group;
	
	private GlobalSandbox globalSandbox;
	private String fontName;
	/**
	 * pageSandbox must not be null, because the root layout, global sandbox and device service are
	 * all taken from it. The orientation seen now is kept so later rotation can be detected.
	 */
	public Page(PageModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		mCurrentStatusBarStatus = new StatusBarModel();
		mCurrentStatusBarStatus.isHiddenNav = CAPManager.isIsHiddenNav();
		root = new EOSLayout(pageSandbox.getGlobalSandbox().getContext());
		orientation = root.getResources().getConfiguration().orientation;
		globalSandbox = pageSandbox.getGlobalSandbox();
		deviceService = globalSandbox.deviceService;
	}

	/**
	 * Before creation the size is only stored, and onCreated then replaces it with the reference
	 * window size.
	 */
	public void setContentSize(ESize contentSize) {
		this.contentSize = contentSize;
		if (created) {
			reloadSize(contentSize);
		}
	}

	/**
	 * Needs rootWidget, which exists only after onCreated; the measured width and height are kept,
	 * but the origin is reset to 0,0.
	 */
	public void reloadSize(ESize contentSize) {
		ERect size = rootWidget.measureRect(contentSize);
		rootWidget.setCurrentRect(new ERect(0, 0, size.width, size.height));
		rootWidget.reloadRect();
	}

	@Override
	public void onCreated() {
		// created is set only at the very end, after the script callback and the final resize, so
		// a second call does nothing.
		if (created)
			return;
		Log.d(TAG, "page:create - new log" + this);
		long time = System.currentTimeMillis();
		if (pageSandbox != null) {
			pageSandbox.loadScripts();
		}
		// group is null if the root layout is not yet attached; it receives the status bar top
		// padding later.
		group = (ViewGroup) (root.getParent());
		
		if (rootWidget == null) {
			ViewModel rootModel = pageModel.getLayout();
			if (rootModel == null) {
				// A page without a layout still gets an empty root view model.
				rootModel = new ViewModel();
			}

			Map<String, String> metaDatas = pageModel.getMetadatas();
			// 状态栏是否显示
			String str_statusBarHidden = metaDatas.get("statusBarHidden");
			// 状态栏文字样式
			String str_statusBarStyle = metaDatas.get("statusBarStyle");
			//状态栏是否透明显示 
			String str_statusBarTransparent = metaDatas
					.get("statusBarTransparent");
			// 按钮ItemView双击阈值
			String str_DoubleClickTime = metaDatas.get("DoubleClickTime");
			// 获取默认字体名称
			if (pageSandbox.getAppSandbox().getMap("metadata")!=null) {
				// The app-level defaultFontName must be an EOSList, and only its first entry is
				// used; a page-level defaultFontName overrides it.
				if (pageSandbox.getAppSandbox().getMap("metadata").get("defaultFontName")!=null) {
					Object tempObj=pageSandbox.getAppSandbox().getMap("metadata").get("defaultFontName");
					if (tempObj instanceof EOSList) {
						EOSList list=(EOSList)tempObj;
						if (list.size()>0) {
							fontName=String.valueOf(list.get(0));
						}
					}
				}
			}
			if (pageModel.getMetadatas().containsKey("defaultFontName")) {
				fontName=pageModel.getMetadatas().get("defaultFontName");//如果本页面设置了，则覆盖
			}
			pageSandbox.setFontName(fontName);
		// 针对支持padding属性的模式
		if (CAPManager.isSupportPaddingTopModel) {
			// With padding-top support, a fixed top padding of exactly 0 forces a transparent
			// status bar whatever the metadata says.
			if (rootModel.getPaddingTop() != null
					&& rootModel.getPaddingTop().isFixedValue()
					&& rootModel.getPaddingTop().value == 0.0f) {
				str_statusBarTransparent = "true";
			}
		}
					
			// Boolean.valueOf is true only for the string true, ignoring case, so a missing key
			// means the status bar is shown.
			mCurrentStatusBarStatus.isHidden = Boolean
					.valueOf(str_statusBarHidden);
			// 初始化样式
			if (str_statusBarStyle != null) {
				// Any value other than StatusBarStyleDefault maps to light content; for example a
				// value of Foo yields style.lightcontent.
				if ("StatusBarStyleDefault".equals(str_statusBarStyle)) {
					mCurrentStatusBarStatus.style = "style.default";
				} else {
					mCurrentStatusBarStatus.style = "style.lightcontent";
				}
			}

			// 如果为空的情况下
			if (TextUtils.isEmpty(mCurrentStatusBarStatus.style)) {
				// Without a page style, the device's current style is kept, and light content is
				// the last fallback.
				mCurrentStatusBarStatus.style = deviceService
						.getStatusBarStyle();
				if (TextUtils.isEmpty(mCurrentStatusBarStatus.style)) {
					mCurrentStatusBarStatus.style = "style.lightcontent";
				}
			}
			
			
			
			// A transparent or hidden status bar gets no top padding; otherwise the container is
			// padded by the status bar height when an action bar is present.
			if (Boolean.valueOf(str_statusBarTransparent)
					|| mCurrentStatusBarStatus.isHidden) {
				pageSandbox.put("statusBarEnable", true);
				mCurrentStatusBarStatus.isTransparent = Boolean
						.valueOf(str_statusBarTransparent);
			} else {
				// 处理是否显示ActionBar的情况 如果显示了的 需要展示页面的展示
				if (globalSandbox.hasActionBar()) {
					group.setPadding(0, DeviceServiceImpl.getstatusBarHeight(), 0,
							0);
				}	
				pageSandbox.put("statusBarEnable", false);
			}

		if (!TextUtils.isEmpty(str_DoubleClickTime)) {
			// parseInt throws NumberFormatException for a non-numeric value, and nothing here
			// catches it.
			pageSandbox.setButtonDoubleClickTime(Integer
					.parseInt(str_DoubleClickTime));
		}	
			
			rootWidget = new ViewWidget<ViewModel>(rootModel, root,
					pageSandbox);
			// Scripts reach the root widget under the layout's itemId, or under _root when it has
			// none.
			if (rootModel.itemId != null) {
				pageSandbox.pushGlobalObject(rootModel.itemId, rootWidget);
			} else {
				pageSandbox.pushGlobalObject("_root", rootWidget);
			}
			// The device's app window size, adjusted for a hidden or transparent status bar, is
			// converted to reference units by the app scale.
			ESize defaultSize = pageSandbox.getAppSandbox().scale
					.getRefSize(deviceService.getAppWindowSize(
							mCurrentStatusBarStatus.isHidden,
							mCurrentStatusBarStatus.isTransparent));
			contentSize = defaultSize;
			reloadSize(contentSize);
			rootWidget.createView();
		}
		deviceService.setStatusBarModelListener(this);
		if (rootWidget == null)
			return;
		if (pageSandbox != null) {
			try {
				pageSandbox.lifecycle.onCreated(context);
			} catch (LuaErrorException e) {
			}
		}
		// The size is recomputed only when orientation is unchanged since construction; after a
		// rotation the existing contentSize is reused.
		if (orientation == root.getResources().getConfiguration().orientation) {
			ESize defaultSize = pageSandbox.getAppSandbox().scale
					.getRefSize(deviceService.getAppWindowSize(
							mCurrentStatusBarStatus.isHidden,
							mCurrentStatusBarStatus.isTransparent));
			contentSize = defaultSize;
		}

		reloadSize(contentSize);

		created = true;
	}

	/**
	 * Acts only when the orientation differs from the remembered one and then updates it, so
	 * repeated calls for one rotation resize once. Unlike reLoadRect, it ignores the status bar
	 * flags.
	 */
	public void onConfigurationChanged() {
		if (orientation != root.getResources().getConfiguration().orientation) {
			ESize defaultSize = pageSandbox.getAppSandbox().scale
					.getRefSize(deviceService.getAppWindowSize());
			contentSize = defaultSize;
			orientation = root.getResources().getConfiguration().orientation;
			reloadSize(contentSize);
		}
	}

	/**
	 * 刷新尺寸
	 */
	public void reLoadRect() {
		// Does nothing before the root widget exists or after onDestroy has dropped the sandbox.
		if (rootWidget != null && pageSandbox != null) {
			ESize defaultSize = pageSandbox.getAppSandbox().scale
					.getRefSize(deviceService.getAppWindowSize(
							mCurrentStatusBarStatus.isHidden,
							mCurrentStatusBarStatus.isTransparent));
			contentSize = defaultSize;
			reloadSize(contentSize);
		}
	}

	public boolean isFront() {
		return front;
	}

	@Override
	public void onFront() {
		// front makes repeated calls do nothing until onBackend clears it.
		if (front)
			return;
		long time = System.currentTimeMillis();
		// 导航栏显示状态变化时重新计算尺寸，处理虚拟按键遮挡的问题
		if (deviceService.getNavigationBarHidden() != mCurrentStatusBarStatus.isHiddenNav) {
			reLoadRect();
			mCurrentStatusBarStatus.isHiddenNav = deviceService
					.getNavigationBarHidden();
		}
		if (rootWidget != null) {
			// The device receives this page's status bar settings, with the page as listener,
			// before the widgets and the script are notified.
			deviceService.setStatusBarModel(mCurrentStatusBarStatus, this);
			rootWidget.onFront();
		}
		super.onFront();
		front = true;
		Log.d(TAG, "page:onFront - use time new log ----" + (System.currentTimeMillis() - time) + "===" +this);
	}

	@Override
	public void onBackend() {
				// Only a page in front handles this, so each onBackend pairs with one onFront.
				if(this.isFront()){
		Log.d(TAG, "page:backend - " + this);
		if (rootWidget != null)
			rootWidget.onBackend();
		super.onBackend();
		front = false;
				}
	}

	@Override
	public void onDestroy() {
		// Widgets are torn down only for a created page; the base class then clears the model,
		// icons and sandbox.
		if (isCreated()) {
			Log.d(TAG, "page:destory - " + this);
			if (rootWidget != null) {
				rootWidget.onDestroy();
			}
		}
		globalSandbox = null;
		super.onDestroy();
	}

	@Override
	public View getView() {
		return root;
	}

	@Override
	public String toString() {
		return "<" + Page.class.getName() + " model=" + pageModel + ">";
	}

	@Override
	public void onChange(StatusBarModel status) {
		// Each branch resets the padding and recomputes the size only when the current top padding
		// differs from the target. For example, a hidden status bar with padding already 0 changes
		// nothing.
		ESize windowSize = deviceService.getAppWindowSize();
		if (status.isHidden) {
			if (group.getPaddingTop() != 0) {
				group.setPadding(0, 0, 0, 0);
				contentSize = pageSandbox.getAppSandbox().scale.getRefSize(windowSize);
				reloadSize(contentSize);
			}
		} else {
			if (!status.isTransparent) {
				if (group.getPaddingTop() != DeviceServiceImpl.getstatusBarHeight()) {
					// 处理是否显示ActionBar的情况 如果显示了的 需要展示页面的展示
					if (globalSandbox.hasActionBar()) {
						group.setPadding(0,
								DeviceServiceImpl.getstatusBarHeight(), 0, 0);
					}
					contentSize = pageSandbox.getAppSandbox().scale.getRefSize(windowSize);
					reloadSize(contentSize);
				}
			} else {
				if (group.getPaddingTop() != 0) {
					group.setPadding(0, 0, 0, 0);
					contentSize = pageSandbox.getAppSandbox().scale.getRefSize(windowSize);
					reloadSize(contentSize);
				}
			}
		}
		// The new status is stored after the layout work, so the next onFront pushes the updated
		// state.
		mCurrentStatusBarStatus.isHidden = status.isHidden;
		mCurrentStatusBarStatus.isTransparent = status.isTransparent;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
}
