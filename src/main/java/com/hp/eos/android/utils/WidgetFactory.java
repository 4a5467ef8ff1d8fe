/*
 * Builds UI models from parsed page data and widgets from those models by reflection, using two
 * static maps that the static block fills when the class loads: layout tag name to model class,
 * and model class to widget class. A page definition file is read and parsed into a PageModel that
 * holds metadata, scripts, a layout tree and optional tab pages, and each tab's sub-page is filled
 * by calling back into fillPageModel. When a widget is created through the two-argument path and
 * its model has an item id, the widget is stored in the page's Lua environment table under that
 * id. Any earlier widget bound there has its registry reference released first.
 */
package com.hp.eos.android.utils;

import android.util.Log;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.MetroTabPageModel;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.model.FrameModel;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.VideoModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.BusyWidget;
import com.hp.eos.android.widget.ButtonWidget;
import com.hp.eos.android.widget.FrameWidget;
import com.hp.eos.android.widget.HBoxWidget;
import com.hp.eos.android.widget.ImageWidget;
import com.hp.eos.android.widget.LabelWidget;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.SwitchWidget;
import com.hp.eos.android.widget.TextAreaWidget;
import com.hp.eos.android.widget.TextFieldWidget;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.eos.android.widget.VBoxWidget;
import com.hp.eos.android.widget.VideoWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.android.widget.WebViewWidget;
import com.hp.eos.android.widget.cframe.SubPage;
import com.hp.eos.luajava.LuaState;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

public final class WidgetFactory {

	private static final String TAG = WidgetFactory.class.getName();

	/**
	 * Maps the tag name read from page data to a model class; createModel uses it, and registering
	 * a name again replaces its class.
	 */
	private static final Map<String, Class<? extends UIModel>> modelMapping;

	/**
	 * Keyed by the exact model class, because createWidget looks up model.getClass(); a subclass
	 * of a registered model finds no widget unless it is registered itself.
	 */
	private static final Map<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>> widgetMapping;

	static {
		modelMapping = new HashMap<String, Class<? extends UIModel>>();
		widgetMapping = new HashMap<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>>();

		register("view", ViewModel.class, (Class<? extends AbstractUIWidget<?>>) (Class<?>) ViewWidget.class);
		register("image", ImageModel.class, ImageWidget.class);
		register("button", ButtonModel.class, ButtonWidget.class);
		register("switch", SwitchModel.class, SwitchWidget.class);
		register("vbox", VBoxModel.class, VBoxWidget.class);
		register("hbox", HBoxModel.class, HBoxWidget.class);
		register("textfield", TextFieldModel.class, TextFieldWidget.class);
		register("label", LabelModel.class, LabelWidget.class);
		register("textarea", TextAreaModel.class, TextAreaWidget.class);
		register("webview", WebViewModel.class, WebViewWidget.class);
		register("toolbar", ToolBarModel.class, ToolBarWidget.class);
		register("scrollview", ScrollViewModel.class, ScrollViewWidget.class);
		register("video", VideoModel.class, VideoWidget.class);
		register("frame", FrameModel.class, FrameWidget.class);
		register("list", SectionListModel.class, SectionListWidget.class);
		register("busy", BusyModel.class, BusyWidget.class);
	}

	/**
	 * Checks run before either put, so a rejected call leaves both maps unchanged. Two names that
	 * share one model class both resolve, but the widget registered last wins for that class. A
	 * null model class falls back to UIModel.class, so it rebinds the widget for plain UIModel
	 * instances.
	 */
	public static void register(String qName, Class<? extends UIModel> modelClass,
			Class<? extends AbstractUIWidget<?>> widgetClass) {
		if (StringUtils.isEmpty(qName)) {
			throw new IllegalArgumentException("qName must not be empty.");
		}

		if (modelClass == null) {
			modelClass = UIModel.class;
		}

		if (widgetClass == null) {
			throw new NullArgumentException("widgetClass");
		}

		modelMapping.put(qName, modelClass);
		widgetMapping.put(modelClass, widgetClass);
	}

	/**
	 * Takes the tag name from the data's "qName" field.
	 */
	public static <T extends UIModel> T createModel(ModelData data) {
		return createModel((String) null, data);
	}

	@SuppressWarnings("unchecked")
	private static <T extends UIModel> T createModel(String qName, ModelData data) {
		if (data == null) {
			throw new NullArgumentException("data");
		}

		if (qName == null) {
			qName = data.getString("qName");

			if (qName == null) {
				Log.w(TAG, String.format("Unable to create widget model is null"));
				return null;
			}
		}

		Class<? extends UIModel> modelClass = modelMapping.get(qName);

		if (modelClass == null) {
			Log.w(TAG, String.format("Unable to find widget model: %s.", qName));
			return null;
		}

		try {
			// getConstructor finds only a public no-argument constructor, so a model class without
			// one ends in the catch below.
			T result = (T) modelClass.getConstructor().newInstance();
			result.mergeFromModelData(data);
			return result;
		} catch (Exception e) {
			Log.w(TAG, String.format("Unable to create widget model: %s.", qName), e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model, PageSandbox sandbox) {
		if (model == null) {
			throw new NullArgumentException("model");
		}

		if (sandbox == null) {
			throw new NullArgumentException("globalSandbox");
		}

		Class<? extends UIModel> modelClass = model.getClass();
		Class<? extends AbstractUIWidget<?>> widgetClass = widgetMapping.get(modelClass);

		if (widgetClass == null) {
			Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
			return null;
		}

		try {
			Constructor<? extends AbstractUIWidget<?>> constructor = null;
			try {
				constructor = widgetClass.getConstructor(modelClass, PageSandbox.class);
			} catch (NoSuchMethodException e) {
				constructor = widgetClass.getConstructor(UIModel.class, PageSandbox.class);
			}
			T result = (T) constructor.newInstance(model, sandbox);

			// Binding happens only when the model has an item id and the page sandbox holds an
			// environment reference (not LUA_NOREF).
			String itemId = model.getItemId();
			if (StringUtils.isNotEmpty(itemId) && result.getPageSandbox().envRef != LuaState.LUA_NOREF) {
				// Stack trace: rawGetI pushes the environment table, and getField pushes
				// env[itemId] above it.
				LuaState lua = result.getPageSandbox().getAppSandbox().getLua();
				lua.lock();
				lua.rawGetI(LuaState.LUA_REGISTRYINDEX, result.getPageSandbox().envRef);
				lua.getField(-1, itemId);
				// A value that is not a Java object counts as no earlier binding.
				Object obj = lua.isJavaObject(-1) ? lua.toJavaObject(-1) : null;
				// Pops only the looked-up value and leaves the environment table at -1 for the
				// setTable below.
				lua.pop(1);
				if(obj instanceof AbstractUIWidget<?>) {
					AbstractUIWidget<?> widget = (AbstractUIWidget<?>) obj;
					// -2 is the value written after a release, so a widget already set to -2 is
					// skipped. Only a reference made in this same root state is released.
					if (widget.getRef() != -2
							&& widget.getRefState().equals(lua.rootState())) {

						// release the reference held by the widget previously bound to this id
						lua.rawGetI(LuaState.LUA_REGISTRYINDEX, widget.getEnvRef());
						// Frees the old widget's slot in its own environment table, which is
						// pushed just above, then pops that table.
						lua.LunRef(-1, widget.getRef());
						lua.pop(1);

						widget.setRef(-2, null);
					}
				}

				// With key and value pushed, setTable(-3) stores env[itemId] = result and pops
				// both; the pop after it removes the environment table, so the stack ends as it
				// began.
				lua.pushObject(itemId);
				lua.pushObject(result);
				lua.setTable(-3);
				lua.pop(1);

				lua.unlock();
			}

			return result;
		} catch (Exception e) {
			Log.w(TAG, String.format("Unable to create widget: %s.", widgetClass), e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model, EOSLayout parent, PageSandbox sandbox) {
		if (model == null) {
			throw new NullArgumentException("model");
		}

		if (sandbox == null) {
			throw new NullArgumentException("globalSandbox");
		}

		Class<? extends UIModel> modelClass = model.getClass();
		Class<? extends AbstractUIWidget<?>> widgetClass = widgetMapping.get(modelClass);

		if (widgetClass == null) {
			Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
			return null;
		}

		try {
			try {
				Constructor<? extends AbstractUIWidget<?>> constructor = widgetClass.getConstructor(modelClass,
						EOSLayout.class, PageSandbox.class);
				return (T) constructor.newInstance(model, parent, sandbox);
			} catch (NoSuchMethodException e) {
				Constructor<? extends AbstractUIWidget<?>> constructor = null;
				try {
					constructor = widgetClass.getConstructor(modelClass, PageSandbox.class);
				} catch (NoSuchMethodException ee) {
					constructor = widgetClass.getConstructor(UIModel.class, PageSandbox.class);
				}
				return (T) constructor.newInstance(model, sandbox);
			}
		} catch (Exception e) {
			Log.w(TAG, String.format("Unable to create widget: %s.", widgetClass), e);
			return null;
		}
	}

	/**
	 * A null name makes createModel read the name from the data.
	 */
	public static <T extends AbstractUIWidget<?>> T createWidget(ModelData data, PageSandbox sandbox) {
		return createWidget((String) null, data, sandbox);
	}

	/**
	 * Returns null before any widget lookup when no model can be built, so an unknown name yields
	 * null rather than an exception.
	 */
	public static <T extends AbstractUIWidget<?>> T createWidget(String qName, ModelData data, PageSandbox sandbox) {
		UIModel model = createModel(qName, data);
		if (model == null) {
			return null;
		}

		return createWidget(model, sandbox);
	}

	/**
	 * The sandbox is registered with the app sandbox before the Page is built, and the page is set
	 * on it only afterwards, so the Page constructor receives a sandbox that has no page yet.
	 */
	public static PagePanel createPage(PageModel pageModel, AppSandbox appSandbox) {
		PageSandbox pageSandbox = new PageSandbox(appSandbox, pageModel);
		appSandbox.addPageSandbox(pageSandbox);

		final Page page = new Page(pageModel, pageSandbox);
		pageSandbox.setPage(page);
		return page;
	}
	
	/**
	 * Same order as createPage, with the page controller set on the sandbox before registration,
	 * and a SubPage built in place of a Page.
	 */
	public static PagePanel createSubPage(PageModel pageModel, AppSandbox appSandbox, PageController pageController) {
		PageSandbox pageSandbox = new PageSandbox(appSandbox, pageModel);
		pageSandbox.setPageController(pageController);
		appSandbox.addPageSandbox(pageSandbox);

		final SubPage page = new SubPage(pageModel, pageSandbox);
		pageSandbox.setPage(page);
		return page;
	}

	/**
	 * Runs in this order: resolve the page id, read and parse the definition, add metadata and
	 * scripts, build the layout, then add tabs. Every failure logs and returns, which leaves the
	 * model filled only up to that step. A page with no id takes the manifest's index page.
	 */
	public static void fillPageModel(PageModel pageModel, GlobalSandbox globalSandbox) {
		if (pageModel == null || pageModel.getAppModel() == null) {
			Log.e(TAG, "pageModel or appModel is null");
			return;
		}

		AppSandbox appSandbox = globalSandbox.getAppSandbox(pageModel.getAppModel().getId());
		if (StringUtils.isEmpty(pageModel.getId())) {
			pageModel.setId(appSandbox.getManifest().getIndex());
			if (StringUtils.isEmpty(pageModel.getId())) {
				Log.e(TAG, String.format("Unable to find the index page for %s %s.", pageModel.getAppModel().getId(),
						appSandbox.getAppVersion()));
				return;
			}
		}

		// read definition file
		byte[] instruction = FileCache.readFile(appSandbox.getPageDefinition(pageModel.getId()), globalSandbox);
		// Null means the definition file could not be read for this page id.
		if (instruction == null) {
			Log.e(TAG, "page not found: " + pageModel.getId());
			return;
		}

		// parse json
		ModelData modelData = ModelDataFactory.parse(instruction);
		if (modelData == null) {
			Log.e(TAG, "Unable to parse the model file.");
			return;
		}

		for (ModelData metaData : modelData.each("metadata")) {
			// Entries are added to the existing map, so a repeated key keeps the last value.
			pageModel.getMetadatas().put(metaData.getString("key"), metaData.getString("value"));
		}

		for (ModelData script : modelData.each("scripts")) {
			// Each script is kept by its "src" value and added to the existing list.
			pageModel.getScripts().add(new ScriptModel(script.getString("src")));
		}

		// Schema "v1" in any letter case holds one layout object, which is built as "view"
		// whatever its own name says. Any other schema holds an array of items, each built from
		// its own name and put under a new root view; items that fail are skipped.
		if (StringUtils.equalsIgnoreCase(modelData.getString("schema"), "v1")) {
			ModelData data = modelData.getChild("layout");
			if (data != null) {
				// The cast holds because "view" is registered to ViewModel in the static block.
				ViewModel layout = (ViewModel) createModel("view", data);
				if (layout != null) {
					// Overflow defaults to hidden only when the data does not set it.
					if (!data.has("overflow")) {
						layout.overflow = ViewModel.OverflowType.OverflowTypeHidden;
					}
					pageModel.setLayout(layout);
				}
			}
		} else {
			ViewModel layout = new ViewModel();
			layout.overflow = ViewModel.OverflowType.OverflowTypeHidden;
			for (ModelData data : modelData.each("layout")) {
				UIModel subItem = createModel(data);
				if (subItem != null) {
					layout.addSubItem(subItem);
				}
			}

			pageModel.setLayout(layout);
		}

		// a metro tab definition takes precedence over a plain tab control
		ModelData tabIdxModel = modelData.getChild("metrotab");
		if (tabIdxModel != null) {
			fillMetroTabPageModel(pageModel, tabIdxModel, globalSandbox);
		} else {
			tabIdxModel = modelData.getChild("tabcontrol");
			if (tabIdxModel != null) {
				fillTabPageModel(pageModel, tabIdxModel, globalSandbox);
			}
		}
	}

	/**
	 * The container view gets only the four background keys copied from the tab data, and the
	 * header comes from the "header" child. Each subitem becomes a tab whose app id falls back to
	 * the parent page's app, and whose sub-page is filled with the same fillPageModel, so nested
	 * tabs are handled the same way.
	 */
	protected static void fillMetroTabPageModel(PageModel pageModel, ModelData tabIdxModel, GlobalSandbox globalSandbox) {
		MetroTabPageModel metroTabPageModel = new MetroTabPageModel();
		pageModel.setTab(true);
		// Uses the one-argument getInteger, while fillTabPageModel passes a default of 0.
		pageModel.setSelectedTab(tabIdxModel.getInteger("selected"));
		{
			ModelData container = ModelDataFactory.createBuilder("view")
					.copy(tabIdxModel, "backgroundAlpha")
					.copy(tabIdxModel, "backgroundColor")
					.copy(tabIdxModel, "backgroundImage")
					.copy(tabIdxModel, "backgroundScale")
					.done();
			ViewModel containerModel = new ViewModel();
			containerModel.mergeFromModelData(container);
			metroTabPageModel.setContainerModel(containerModel);
		}
		{
			ViewModel headerModel = new ViewModel();
			headerModel.mergeFromModelData(tabIdxModel.getChild("header"));
			metroTabPageModel.setHeader(headerModel);
		}
		{
			ModelData controls = tabIdxModel.getChild("controls");
			metroTabPageModel.getControls().setHeight(controls.getInteger("height"));
			metroTabPageModel.getControls().setMarginLeft(controls.getInteger("marginLeft"));
			metroTabPageModel.getControls().setActiveFontColor(controls.getString("activeFontColor"));
			metroTabPageModel.getControls().setActiveFontSize(controls.getFloat("activeFontSize"));
			metroTabPageModel.getControls().setInactiveFontColor(controls.getString("inactiveFontColor"));
			metroTabPageModel.getControls().setInactiveFontSize(controls.getFloat("inactiveFontSize"));
		}

		for (ModelData subitem : tabIdxModel.each("subitems")) {
			TabPageItemModel tabItem = new TabPageItemModel();
			tabItem.setLabel(subitem.getString("label"));
			tabItem.setName(subitem.getString("name"));

			ApplicationModel appModel = new ApplicationModel(subitem.getString("appId"));
			PageModel subPageModel = new PageModel(subitem.getString("page"));
			// The sub-page goes onto the app's page stack and gets its app back-link before
			// fillPageModel, which needs getAppModel() to be non-null.
			appModel.getPageModels().push(subPageModel);
			subPageModel.setAppModel(appModel);
			if (appModel.getId() == null) {
				appModel.setId(pageModel.getAppModel().getId());
			}

			tabItem.getAppModels().add(appModel);
			pageModel.getTabs().add(tabItem);
			// A tab without a "page" is still listed but its page model stays empty.
			if (subPageModel.getId() == null) {
				continue;
			}
			fillPageModel(subPageModel, globalSandbox);
		}

		// Attached only after every sub-page has been filled.
		pageModel.setMetroTabPageModel(metroTabPageModel);
	}

	/**
	 * Plain tabs also read image, onclick and badge per item, and they have no container, header
	 * or controls model.
	 */
	protected static void fillTabPageModel(PageModel pageModel, ModelData tabIdxModel, GlobalSandbox globalSandbox) {
		pageModel.setTab(true);
		pageModel.setSelectedTab(tabIdxModel.getInteger("selected", 0));
		
		for (ModelData subitem : tabIdxModel.each("subitems")) {
			TabPageItemModel tabItem = new TabPageItemModel();
			tabItem.setLabel(subitem.getString("label"));
			tabItem.setImage(subitem.getString("image"));
			tabItem.setOnclick(subitem.getString("onclick"));
			tabItem.setName(subitem.getString("name"));
			tabItem.setBadge(subitem.getString("badge"));

			ApplicationModel appModel = new ApplicationModel(subitem.getString("appId"));
			PageModel subPageModel = new PageModel(subitem.getString("page"));
			appModel.getPageModels().push(subPageModel);
			subPageModel.setAppModel(appModel);
			if (appModel.getId() == null) {
				appModel.setId(pageModel.getAppModel().getId());
			}

			tabItem.getAppModels().add(appModel);
			pageModel.getTabs().add(tabItem);
			if (subPageModel.getId() == null) {
				continue;
			}
			fillPageModel(subPageModel, globalSandbox);
		}
	}
}
