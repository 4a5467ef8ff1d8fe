/*
 * Callbacks an app object receives for preload, download, install, unpack, patch, reload and
 * readiness, plus the skin_spec and _skin_spec maps; each may throw LuaErrorException.
 */
package com.hp.eos.android.event;

import java.util.Map;

public interface AppLifecycle {
    void onPreloaded() throws LuaErrorException;

    void onDownloaded() throws LuaErrorException;

    void onInstalled() throws LuaErrorException;

    void onUnpacked() throws LuaErrorException;

    void onPatched(String patchName) throws LuaErrorException;

    void onNew() throws LuaErrorException;

    void onReloaded() throws LuaErrorException;

    void onReady() throws LuaErrorException;

    Map<Object, Object> skin_spec() throws LuaErrorException;

    Map<Object, Object> _skin_spec() throws LuaErrorException;
}
