/*
 * Hosts a CameraFragment inside an inflated layout and passes the page's calls on to it. On the
 * first onFront it hands the fragment its sandbox, flag and context, then asks for storage
 * permission and, once that is granted, for camera permission. Only when both are granted does it
 * size and build the camera UI and mark itself initialised. A denial leaves it uninitialised, so
 * the next onFront asks again. setSceneList turns a list of maps into Masks whose file paths are
 * resolved in the scenecamera app sandbox.
 */
package com.hp.marykay.scenecamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.model.Mask;
import com.hp.marykay.scenecamera.util.SizeUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 场景相机Widget
 *
 */
public class SceneCameraWidget extends AbstractUIWidget<SceneCameraModel>
	implements SceneCameraWidgetDelegate{

	private boolean isInited = false;//标记是否已经初始化
	/**
	 * Field initialisers run during construction, so the layout is inflated before innerView is
	 * first called.
	 */
	private Context context = RuntimeContext.getContext();
	private SizeUtil sizeUtil = SizeUtil.getInstance(context);
	private View view = LayoutInflater.from(context).inflate(R.layout.scenecamera, null);//最外层的view
	public LuaFunction onShare;
	private CameraFragment cameraFrament = new CameraFragment();
	/**
	 * Stored only; it reaches the fragment on the first onFront, so setting it after
	 * initialisation has no effect.
	 */
	private boolean dec29IssueFix1;

	public SceneCameraWidget(SceneCameraModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return view;
	}

	@Override
	public void onFront() {
		super.onFront();
		// Guarded so that permission requests and the camera UI setup happen once per widget.
		if(!isInited){//未初始化时先请求权限
			cameraFrament.setPageSandbox(getPageSandbox());
			cameraFrament.setDec29IssueFix1(dec29IssueFix1);
			cameraFrament.setContext(context);
			//检查SD卡的存储权限
			PermissionHelper helper=new PermissionHelper();
			helper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
				@Override
				public void getPermissionSuccess(int requestCode) {
					//判断有无相机权限
					PermissionHelper camereHelper=new PermissionHelper();
					camereHelper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
						@Override
						public void getPermissionSuccess(int requestCode) {
							// Runs only after both permissions are granted; the fragment needs the
							// root view before it can calculate sizes.
							cameraFrament.setRoot(view);
							cameraFrament.calcViewSize();//计算尺寸
							cameraFrament.initUIForCamera((ViewGroup) view);//初始化相机和UI
							view.invalidate();
							// Set only on full success, so any denial lets a later onFront retry.
							isInited = true;
						}
						
						@Override
						public void getPermissionFail(int requestCode) {
						}
					}, PermissionHelper.CAMERA);
				}
				
				@Override
				public void getPermissionFail(int requestCode) {
				}
			}, PermissionHelper.STORAGE);
		}
	}
	
	@Override
	public void setOnShare(LuaFunction onShare) {
		this.cameraFrament.setOnShare(onShare);
	}
	
	@Override
	public boolean goBack() {
		// Back navigation is decided by the fragment; continueShoot calls the same method with
		// true.
		return cameraFrament.goBack(false);
	}

	@Override
	public void init() {
	}
	
	@Override
	public void setSceneList(Object sceneList){
		// Input that is not a List is ignored and leaves the current masks in place.
		if(sceneList instanceof List){
			List<Mask> masks = new LinkedList<Mask>(); 
			// Template paths are relative to the scenecamera app, so they are resolved through its
			// sandbox.
			AppSandbox appSandbox = ((AppManagementService)getPageSandbox().getGlobalSandbox().getESRegistry().getService("appmanagement")).getAppSandbox("scenecamera");
			for(Object obj : (List<Map>)sceneList){
				Mask mask = new Mask();
				Map mObj = (Map)obj;
				mask.setName((String)((Map) mObj).get("name"));
				// A value such as "template/image.png" becomes that file's absolute path inside
				// the scenecamera sandbox.
				mask.setPath(appSandbox.resolveFile((String) mObj.get("path")).getAbsolutePath());
				mask.setThumbnail(appSandbox.resolveFile((String) mObj.get("thumbnail")).getAbsolutePath());
				masks.add(mask);
			}
			// Replaces the fragment's masks with this list in the order given.
			this.cameraFrament.setMasks(masks);
		}
	}
	@Override
	public void setDec29IssueFix1(boolean dec29IssueFix1) {
		this.dec29IssueFix1 = dec29IssueFix1;
	}
	@Override
	public void continueShoot() {
		cameraFrament.goBack(true);
	}
}
