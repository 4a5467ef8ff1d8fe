/*
 * A RelativeLayout base for native views that holds the widget it was built for; the widget is set
 * once in the constructor and only read afterwards.
 */
package com.hp.eos.android.nativeview;

import android.content.Context;
import android.widget.RelativeLayout;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.widget.AbstractUIWidget;

public abstract class CustomNativeView extends RelativeLayout {
	private AbstractUIWidget<? extends UIModel> widget;
	public AbstractUIWidget<? extends UIModel> getWidget() {
		return widget;
	}
	
	public CustomNativeView(Context context,AbstractUIWidget<? extends UIModel> widget) {
		super(context);
		this.widget = widget;
	}
	
	

}
