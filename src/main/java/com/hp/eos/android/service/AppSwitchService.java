/*
 * Declares the navigation requests a script can make; each takes an AppContext that names the
 * target app, page and options.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.AppContext;

public interface AppSwitchService {
	
	public void switchApp(final AppContext context);
	
	public void pushApp(final AppContext context);
	
	public void popApp(final AppContext context);
	
	public void popPage(final AppContext context);
	
	public void switchPage(final AppContext context);
	
	public void popAndPushApp(final AppContext context);

}
