/*
 * Callback contract with eight methods: installing resources, setting up environment and global
 * services on a GlobalSandbox, and registering widgets may throw InitializeException, while the
 * other four cannot.
 */
package com.hp.eos.android.activity;

import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;

public interface InstallControllCallBack {

    public void installResources() throws InitializeException;

    public void initialEnvironment(GlobalSandbox globalSandbox) throws InitializeException;

    public void registerWidgets() throws InitializeException;

    public void registerGlobalServices(GlobalSandbox globalSandbox) throws InitializeException;

    public void onSystemStop();

    public void initLuaPages();

    public void dealInitializeException();

    public String getWeixinID();
}
