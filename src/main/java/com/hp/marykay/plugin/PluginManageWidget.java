/*
 * Builds the plugin management page entirely in code as a vertical LinearLayout with two sections.
 * The first, under a "main program" title, shows a fixed status text. The second, under an
 * "extension modules" title, holds a ListView of plugins. The constructor builds all views, and
 * innerView hands the root layout to the framework. Each time the page comes to the front, onFront
 * attaches a new PluginAdapter, which reloads the plugin list and its install states.
 */
package com.hp.marykay.plugin;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;

public class PluginManageWidget extends 
AbstractUIWidget<PluginManageM> implements PluginManageWidgetDelegate {

	/**
	 * Root view returned by innerView; both sections are added to it in constructor order.
	 */
	private LinearLayout layout	= null;
	/**
	 * Created in initPlugins and given its adapter in onFront, so onFront relies on the
	 * constructor having run.
	 */
	private ListView lvPlugins	= null;
	
	@Override
	public View innerView() {
		return layout;
	}

	public PluginManageWidget(final PluginManageM model, final PageSandbox pageSandbox) {
		super(model, pageSandbox);
		// Views are built with the root activity as their context, and all later views reuse this
		// layout's context.
		layout	= new LinearLayout(RuntimeContext.getRootActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// Call order sets the top-to-bottom order of the two sections in the vertical layout.
		initMain();
		initPlugins();
	}
	
	private void initMain(){
		RelativeLayout main	= new RelativeLayout(layout.getContext());
			// Fixed 76 dp height with 16 dp side and top margins for the main-program block.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,OSUtils.dip2pix(76.0f));
			params.leftMargin	= OSUtils.dip2pix(16.0f);
			params.rightMargin	= OSUtils.dip2pix(16.0f);
			params.topMargin	= OSUtils.dip2pix(16.0f);
			// Id of the main-program block; no rule in this file refers to it.
			main.setId(9171);
			main.setLayoutParams(params);
		layout.addView(main);
		RelativeLayout titleLayout	= new RelativeLayout(layout.getContext());//标题
			titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			titleLayout.setBackgroundColor(0xFF696969);
			// The info text's BELOW rule refers to this id, which places the text under the title
			// bar.
			titleLayout.setId(917);
			
			LinearLayout titleLine	= new LinearLayout(layout.getContext());
			// Narrow 6×34 dp colour bar at the left edge of the title strip.
			titleLine.setLayoutParams(new RelativeLayout.LayoutParams(OSUtils.dip2pix(6),OSUtils.dip2pix(34)));
			titleLine.setBackgroundColor(0xFFFF928D);
			titleLayout.addView(titleLine);
			
			TextView title	= new TextView(layout.getContext());
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			titleParams.leftMargin = OSUtils.dip2pix(10);
			titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
			title.setLayoutParams(titleParams);
			title.setTextColor(Color.WHITE);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			title.setText("主程序");
			titleLayout.addView(title);
		main.addView(titleLayout);
		
		TextView infoText	= new TextView(layout.getContext());//信息
		RelativeLayout.LayoutParams infoTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		infoTextParams.leftMargin = OSUtils.dip2pix(18);
		infoTextParams.topMargin = OSUtils.dip2pix(5f);
		infoTextParams.addRule(RelativeLayout.BELOW,917);
		infoText.setLayoutParams(infoTextParams);
		infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
		infoText.setTextColor(0xFFBABABA);
		// Set once here and not updated anywhere in this class.
		infoText.setText("已是最新版本，无需升级");
		main.addView(infoText);
	}
	private void initPlugins(){
		RelativeLayout main	= new RelativeLayout(layout.getContext());
			// Unlike the main block, this one wraps its content, so its height follows the list.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			params.leftMargin	= OSUtils.dip2pix(16.0f);
			params.rightMargin	= OSUtils.dip2pix(16.0f);
			params.topMargin	= OSUtils.dip2pix(12.0f);
			main.setLayoutParams(params);
		layout.addView(main);
		
		RelativeLayout titleLayout	= new RelativeLayout(layout.getContext());//标题
		titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		titleLayout.setBackgroundColor(0xFF696969);
		// The ListView's BELOW rule refers to this id, which keeps the list under the title bar.
		titleLayout.setId(918);
		
		LinearLayout titleLine	= new LinearLayout(layout.getContext());
		titleLine.setLayoutParams(new RelativeLayout.LayoutParams(OSUtils.dip2pix(6),OSUtils.dip2pix(34)));
		titleLine.setBackgroundColor(0xFF3CB7F3);
		titleLayout.addView(titleLine);
		
		TextView title	= new TextView(layout.getContext());
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		titleParams.leftMargin = OSUtils.dip2pix(10);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		title.setLayoutParams(titleParams);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
		title.setText("扩展模块");
		titleLayout.addView(title);
		main.addView(titleLayout);
		
		
		 lvPlugins	= new ListView(layout.getContext());
		RelativeLayout.LayoutParams lvPluginsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lvPluginsParams.leftMargin = OSUtils.dip2pix(10);
		lvPluginsParams.rightMargin = OSUtils.dip2pix(10);
		lvPluginsParams.topMargin = OSUtils.dip2pix(5f);
		lvPluginsParams.addRule(RelativeLayout.BELOW,918);
		lvPlugins.setLayoutParams(lvPluginsParams);
		main.addView(lvPlugins);
	}
	
	@Override
	public void onFront() {
		super.onFront();
		// A new adapter on every return to the front reruns reset(), so install states changed
		// elsewhere show up.
		PluginAdapter adapter	= new PluginAdapter(layout.getContext());
		lvPlugins.setAdapter(adapter);
	}
	
	@Override
	public void onBackend() {
		super.onBackend();
	}

	@Override
	public void release() {
	}

}
