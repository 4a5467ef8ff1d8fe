/*
 * Connects a scriptable model to a MoveUpLayout. onCreateView creates each child widget's view and
 * pre-scrolls every page after the first. It then builds the header from a map description and
 * passes the scaled heights, the pages and the change callbacks to the layout. Most setters only
 * store values in the model, and onCreateView reads them later. keepHeader and header are also
 * applied at once when the layout already exists.
 */
package com.pelroria.widget.moveup;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import androidx.collection.SparseArrayCompat;

import com.pelroria.widget.moveup.model.MoveUpModel;
import com.pelroria.widget.moveup.view.MoveUpLayout;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ScrollTabHolder;
import com.hp.eos.android.widget.ViewWidget;

import java.util.Map;

public class MoveUpWidget extends ViewWidget<MoveUpModel> implements MoveUpWidgetDelegate {

	MoveUpLayout mMoveuplayout;

	public Object _LUA_getSwipe(){
		return model.swipe;
	}

	public Object _LUA_getKeepHeader(){
		return model.keepHeader ;
	}

	public void _LUA_setKeepHeader(Object keepHeader){
		model.keepHeader = keepHeader;
		// Before the layout exists the value is only stored; onCreateView applies it.
		if (model.keepHeader != null && mMoveuplayout != null) {
			// The value is turned into text and parsed, so any value whose text is not "true"
			// (ignoring case) gives false.
			mMoveuplayout.showAllHeader = new Boolean(model.keepHeader.toString());
		}
	}

	public MoveUpWidget(MoveUpModel model, PageSandbox app) {
		super(model, app);
	}

	@Override
	protected void onCreateView(Context context) {
		// innerView may already have created the layout from the current activity, and that
		// instance is reused.
		if (mMoveuplayout == null)
			mMoveuplayout = new MoveUpLayout(context);
		ScreenScale scale = getPageSandbox().getAppSandbox().scale;
		SparseArrayCompat<ScrollTabHolder> views = new SparseArrayCompat<ScrollTabHolder>();
		// headerKeep and headerHeight are unboxed below, so both must be set before the view is
		// created or unboxing throws.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) scale.getActualLength(model.headerKeep.floatValue()));
		int size = this.subitems.size();

		if (model.keepHeader != null) {
			mMoveuplayout.showAllHeader = new Boolean(model.keepHeader.toString());
		}

		// Every subitem must implement ScrollTabHolder or the cast fails. Page 0 gets no offset.
		// With headerHeight 200 and headerKeep 50, later pages are offset by scaled 200 when all
		// headers show, otherwise by scaled 50.
		for (int i = 0; i < size; i++) {
			AbstractUIWidget<?> widget = this.subitems.get(i);
			widget.createView();
			if (mMoveuplayout.showAllHeader) {
				if (i != 0)
					((ScrollTabHolder) widget).adjustScroll(0,
							(int) scale.getActualLength(model.headerHeight));
			} else {
				if (i != 0)
					((ScrollTabHolder) widget).adjustScroll(0,
						(int) scale.getActualLength(model.headerKeep));
			}

			views.put(i, (ScrollTabHolder) widget);
		}
		if (model.header != null)
			initHeader();
		// The layout receives only the collapsible part of the header. For example, 200 - 50 gives
		// scaled 150.
		mMoveuplayout.setHeaderHeigth(scale.getActualLength(model.headerHeight - model.headerKeep));
		mMoveuplayout.setWidget(this);
		mMoveuplayout.setKeepHeigth((scale.getActualLength(model.headerKeep)));
		// setPages fires page 0 selection and onchange right away, so the widget and heights must
		// already be set on the layout.
		if (views.size() > 0) {
			mMoveuplayout.setPages(views, model.onchange, model.onWillChange);
		}
		if(model.swipe != null)
		mMoveuplayout.setSwipeAble(new Boolean(model.swipe.toString()));
	}

	@Override
	protected void applyViewFrame(View outerView, ERect frame) {
		super.applyViewFrame(outerView, frame);
	}

	@Override
	public View innerView() {
		if (mMoveuplayout == null) {
			mMoveuplayout = new MoveUpLayout(CAPManager.getCurrentActivity());
		}
		return mMoveuplayout;
	}

	public void _LUA_setHeader(Object obj) {
		model.header = obj;
		if (model.header != null)
			initHeader();
	}

	/**
	 * Only a Map description builds a header; other values are ignored. Each call replaces the
	 * views previously placed in the header.
	 */
	public void initHeader() {
		Object header = model.header;
		if (header instanceof Map) {

			ModelData modeData = ModelDataFactory.parse((Map) header);
			AbstractUIWidget<?> w2 = WidgetFactory.createWidget(modeData, pageSandbox);
			// The header is measured at this widget's content width and the unscaled model
			// headerHeight, so contentRect and the layout must already exist.
			w2.currentRect = w2.measureRect(new ESize(this.contentRect.getSize().width, model.headerHeight));
			w2.createView();
			((AbstractUIWidget<?>) w2).reloadRect();
			mMoveuplayout.header.removeAllViews();
			mMoveuplayout.header.addView(w2.innerView());
		}
	}

	/**
	 * Stored only; onCreateView reads it at the next view creation.
	 */
	public void _LUA_setHeaderHeight(Float height) {
		model.headerHeight = height;
	}

	public void _LUA_setHeaderKeep(Float height) {
		model.headerKeep = height;
	}

	@Override
	public void _LUA_setOnchange(Object obj) {
		model.onchange = obj;
	}

	@Override
	@UIThread
	public void _LUA_switch(int index) {
		// The layout must already exist, through onCreateView or innerView.
		mMoveuplayout.switch_(index);
	}

	public void _LUA_setOnwillchange(Object obj) {
		model.onWillChange = obj;
	}

	public void _LUA_setSwipe(Object swipe) {
	}
}
