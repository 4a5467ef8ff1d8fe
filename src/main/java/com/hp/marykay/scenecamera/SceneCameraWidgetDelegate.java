/*
 * Calls the scene camera widget exposes through Delegate: share callback, template list, back
 * navigation, continued shooting and a flag passed on to the camera fragment.
 */
package com.hp.marykay.scenecamera;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaFunction;

/**
 * 场景相机Widget代理
 *
 */
public interface SceneCameraWidgetDelegate extends Delegate{
	public void init();
	public void setOnShare(LuaFunction onShare);
	/**
	 *  设置模板列表
	 * @param sceneList {		config
				{
					name:name,
					path:template/image.png,
					thumbnail:template/thumbnail.png
				},
				{
					name:name,
					path:template/image.png,
					thumbnail:template/thumbnail.png,
				},
			}
	 */
	public void setSceneList(Object sceneList);
	/**
	 * Returns the camera fragment's answer to a back press.
	 */
	public boolean goBack();
	public void setDec29IssueFix1(boolean dec29IssueFix1);
	public void continueShoot();
}
