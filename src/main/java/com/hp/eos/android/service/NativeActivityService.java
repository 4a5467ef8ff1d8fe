/*
 * Contract for native screen navigation: registering Activity classes by name, presenting and
 * dismissing modal views, presenting views with an animation, and pushing an Activity for a page
 * sandbox.
 */
package com.hp.eos.android.service;

import android.app.Activity;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.ViewWidget;

public interface NativeActivityService {
	void regist(String name,Class<? extends Activity> clazz);
	
	void presentModal(ViewWidget<ViewModel> view,boolean animated,int style,Object animType);
	
	/**
	 * Like the overload above, plus a transparent flag.
	 */
	void presentModal(ViewWidget<ViewModel> view,boolean animated,boolean transparent,int style,Object animType);
		
	void dismissModal();

	void presentView(ViewWidget<ViewModel> view,boolean animated,int animType);

	void presentView(ViewWidget<ViewModel> view,boolean animated,boolean transparent,int animType);
	
	void pushActivity(PageSandbox ctx,String txt,Object obj);
}
