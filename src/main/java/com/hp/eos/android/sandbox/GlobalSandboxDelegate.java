/*
 * Declares the global sandbox's lookups of page and app sandboxes by id, with the Lua-facing
 * _LUA_getAppSandbox beside two deprecated forms.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;

import java.util.List;

public interface GlobalSandboxDelegate extends Delegate {
    Delegate getPageSandbox(String appId,String pageId);

    @Deprecated
    Delegate getAppSandboxById(String appId);
    @Deprecated
    List<AppSandbox> listApps(String type);

    Delegate _LUA_getAppSandbox(String appId);
}
