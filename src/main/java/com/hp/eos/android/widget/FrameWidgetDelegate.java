/*
 * Lists the navigation operations a Lua script can invoke on a frame; each takes a map that
 * FrameWidget reads through AppContext, plus an optional "id" entry used as mark id.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

import java.util.Map;

/**
 * FrameWidget's delegate that be used by LUA script.
 *
 */
public interface FrameWidgetDelegate extends Delegate {
    void switchApp(Map<String, Object> appInfo);

    void pushApp(Map<String, Object> appInfo);

    void popApp(Map<String, Object> appInfo);

    void popPage(Map<String, Object> pageInfo);

    void switchPage(Map<String, Object> pageInfo);

    /**
     * The map must contain popToAppId, otherwise FrameWidget ignores the call.
     */
    void popAndPushApp(Map<String, Object> appInfo);

}
