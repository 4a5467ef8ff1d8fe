/*
 * Callbacks for one page: creation with an AppContext, loading, readiness, fronting, idling,
 * swipes in four directions and destruction. interceptNavBack and onNavBack return booleans, and
 * every callback may throw LuaErrorException.
 */
package com.hp.eos.android.event;

import com.hp.eos.android.data.AppContext;

public interface PageLifecycle {
    void onCreated(AppContext argCtx) throws LuaErrorException;

    void onNew() throws LuaErrorException;

    void onLoaded() throws LuaErrorException;

    void onReady() throws LuaErrorException;

    void onFronted() throws LuaErrorException;

    void onIdle() throws LuaErrorException;

    boolean interceptNavBack() throws LuaErrorException;

    boolean onNavBack() throws LuaErrorException;

    void onSwipeRight() throws LuaErrorException;

    void onSwipeLeft() throws LuaErrorException;

    void onSwipeUp() throws LuaErrorException;

    void onSwipeDown() throws LuaErrorException;

    void onDestroy() throws LuaErrorException;
}
