/*
 * Declares the hook that reports a Lua error message for an app id.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.event.LuaErrorException;

public interface ILuaError {
    public void traceException(String appId,String str) throws LuaErrorException;
}
