/*
 * Declares a web view widget's operations: four UI-thread calls that load HTML or a URL, run a
 * script and show a message, and per-scheme handler registration.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

public interface WebViewWidgetDelegate extends Delegate {

    @UIThread
    void loadHTML(Object url, String htmlStr);
    @UIThread
    void loadURL(String page);
    @UIThread
    void execute(String jsFunc);
    @UIThread
    void showMessage(Map<String,Object> msg);

    void setSchemeHandler(String schemeStr, LuaFunction handler);
}
