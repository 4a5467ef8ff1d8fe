/*
 * Declares what an app-scoped sandbox offers: Lua evaluation, file resolution, app identity,
 * display and font scale, named calls with a LuaFunction callback, and links to the global and app
 * sandboxes, all convertible to a Lua table.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTableCompatible;

public interface AppSandboxDelegate extends Delegate,LuaTableCompatible{
    String _LUA_resolveFile(String file);
    int eval(String lua_code);
    String getAppVersion();
    String getAppId();
    float getScale();
    float getFontScale();
    boolean call(String funcName,Object arg3,LuaFunction callback);
    String getLoadModel();
    @Deprecated
    String getDataPath();
    @Deprecated
    String getAppPath();
    Delegate getGlobalSandbox();
    Delegate getAppSandbox();
}
