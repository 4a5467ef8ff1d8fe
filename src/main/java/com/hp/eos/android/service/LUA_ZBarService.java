/*
 * Barcode scanning for Lua, wrapping one ZbarView per service. Scripts set symbol configs, limit
 * the scan area with setScanCrop, and can supply an overlay widget description that is built into
 * a native view on the UI thread. scan stores the Lua callback, registers this object as listener
 * and starts scanning only once camera permission is granted; results arrive through scanSuccess.
 * scanImage instead decodes a still LuaImage synchronously. The LuaState from setCurrentState is
 * used to find the top page sandbox for overlays.
 */
package com.hp.eos.android.service;

import android.content.res.Resources;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.zbar.ZbarView;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class LUA_ZBarService extends AbstractLuaTableCompatible implements IService,LuaTableCompatible,LuaTableCompatibleState, ZbarView.ScanListener {
	
	private LuaState state;
	
	/**
	 * Replaced on every scan call, so only the latest callback receives results.
	 */
	private LuaFunction callBack;

	private PageSandbox pageSandbox;

	private ZbarView zbarView = new ZbarView();

	public LUA_ZBarService() {
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	/**
	 * Values that are not a Map are ignored. Exceptions thrown while building on the calling
	 * thread are printed, not propagated.
	 */
	public void setOverlay(Object overlay){
		try {
			if(overlay!=null && overlay instanceof Map){
                createView((Map<String,Object>) overlay);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
	public void cancel(){
		zbarView.cancle();
	}
	
	public void addConfig(String cfg){
		zbarView.addConfig(cfg);
	}
	
	public void removeAllConfig(){
		zbarView.removeAllConfig();
	}
	
	/**
	 * Converts an origin and size into left, top, right, bottom: (10, 20, 100, 50) becomes (10,
	 * 20, 110, 70).
	 */
	public void setScanCrop(float x,float y,float width,float height){
		zbarView.setCropRect(new RectF(x,y,width+x,height+y));
	}

	/**
	 * data must be a LuaImage, or the cast fails. Each decoded symbol becomes a map with "data"
	 * and "type", and the list is empty when the decoder returns null.
	 */
	public List<Map<String,Object>> scanImage(Object data){
		List<Map<String,Object>> datas = new ArrayList<Map<String, Object>>();
		LuaImage image = (LuaImage) data;
		int width = image.getWidth();
		int height = image.getHeight();
		SymbolSet set = zbarView.decoder(image.getPNGData(),width,height);
		if(set != null){
			for (Symbol  sb : set){
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("data",sb.getData());
				map.put("type",sb.getType());
				datas.add(map);
			}
		}
		return datas;
	}
	
	
	/**
	 * If permission is denied, scanning never starts and the callback is not called.
	 */
	public void scan(LuaFunction callBack){
		this.callBack=callBack;
		zbarView.setListener(this);
		new PermissionHelper().checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
			@Override
			public void getPermissionSuccess(int requestCode) {
				zbarView.scan();
			}

			@Override
			public void getPermissionFail(int requestCode) {

			}
		}, PermissionHelper.CAMERA.intValue());
	}

	@Override
	public boolean singleton() {
		return true;
	}


	/**
	 * The last entry in the sandbox list is treated as the top page; returns null when the list is
	 * null or empty.
	 */
	public PageSandbox getTopPageSandbox(){
		PageSandbox pageSandbox;
		List<PageSandbox> pageSandboxes = OSUtils.getSandbox(state).getPageSandboxs();
		if(pageSandboxes !=null ){
			if(pageSandboxes.size()>=1) {
				pageSandbox = pageSandboxes.get(pageSandboxes.size() - 1);
			}else{
				return null;
			}
		}else{
			return  null;
		}
		return pageSandbox;
	}

	/**
	 * The widget is built from the parsed map in the top page sandbox. It is measured against the
	 * screen size converted to reference units by ScreenScale, with layout suspended while its
	 * data is set. Off the main thread, the work is posted to the UI thread, so this method can
	 * return before the overlay is set.
	 */
	public void createView(Map<String,Object>map){
		final Map<String, Object> widgetMap = map;
		final PageSandbox pagesandbox = getTopPageSandbox();
		final AbstractUIWidget widget = WidgetFactory.createWidget(ModelDataFactory.parse(widgetMap),pagesandbox);
		final Resources res = CAPManager.getResources();
		final ScreenScale screenScale = pagesandbox.getAppSandbox().scale;
		final ERect contentRect = new ERect(0,0,screenScale.getRefLength(res.getDisplayMetrics().widthPixels),screenScale.getRefLength(res.getDisplayMetrics().heightPixels));
		{
			if(widget!=null){
				if(!CAPManager.isMainThread()){
					CAPManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							widget.suspendLayout();
							widget.setDataProvider(widgetMap);
							widget.resumeLayout();
							ERect rect = widget.measureRect(contentRect.getSize());
							widget.setCurrentRect(rect);
							widget.createView();
							widget.reloadRect();
							// An Android view can have only one parent, so the view is detached
							// before ZbarView takes it.
							if (widget.innerView().getParent() != null) {
								ViewGroup parent = (ViewGroup) widget.innerView().getParent();
								parent.removeView(widget.innerView());
							}
							zbarView.setOverlayView(widget.innerView());
						}
					});
				}else{
					widget.suspendLayout();
					widget.setDataProvider(widgetMap);
					widget.resumeLayout();
					widget.setCurrentRect(widget.measureRect(contentRect.getSize()));
					widget.createView();
					widget.reloadRect();
					if (widget.innerView().getParent() != null) {
						ViewGroup parent = (ViewGroup) widget.innerView().getParent();
						parent.removeView(widget.innerView());
					}
					zbarView.setOverlayView(widget.innerView());
				}
			}
		}


	}

	public void take(){

	}

	@Override
	public LuaTable toLuaTable() {
		return null;
	}

	@Override
	public void scanSuccess(Object data) {
		// The callback receives this service and the scan data; nothing happens if scan was never
		// called.
		if(callBack!=null && callBack instanceof LuaFunction){
			callBack.executeWithoutReturnValue(this,data);
		}
	}

	@Override
	public void scanFail() {

	}

	public	void setGbk(boolean result) {
	}

  
}
