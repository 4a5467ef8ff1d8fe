/*
 * Declares what a page sandbox exposes: its page and app ids, app version, linked app and global
 * sandboxes, scale factors, file name resolution and evaluation of a code chunk.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;

public interface PageSandboxDelegate extends Delegate, LuaTableCompatibleDelegate {
    String getPageId();

    @Deprecated
    String getAppPath();

    @Deprecated
    String getDataPath();

    String getAppId();

    String getAppVersion();

    Delegate getAppSandbox();

    Delegate getGlobalSandbox();

    String _LUA_resolveFile(String name);

    float getScale();

    float getFontScale();

    int eval(String chunk);
}
