package com.hp.marykay.customwebview;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

/**
 *自定义webview.
 */
public interface CustomWebViewWidgetDelegate extends Delegate {

    /**
     * 加载网页地址。加载网络或本地地址 都统一使用这个
     *
     * @param html
     *            网页完整的网络地址（包含http://）
     */
    @UIThread
    public void loadURL(String html);

    /**
     * 加载本地文件。
     *
     * @param urlValue
     *            加载链接
     */
    @UIThread
    public void loadUrlRaw(String urlValue);

    /**
     * 加载网页字符串。
     *
     * @param htmlText html text
     * @param baseURL  base url
     */
    @UIThread
    public void loadHTML(Object baseURL, String htmlText);

    /**
     * 映射 message handler。
     *
     * @param messageHandler map
     */
    @UIThread
    public void showMessage(Map<String, Object> messageHandler);

    /**
     * 注册跳转语法handle。
     *
     * @param protocal scheme
     * @param callback handler
     */

    public void setSchemeHandler(String protocal, LuaFunction callback);

    /**
     * 注册自定义在指定的协议域名执行本地
     * lua函数格式: function(requestInfo) end
     * requestInfo{url = NSURL, handled = (true, false), responseData = table/string} responseData是返回 nil:不处理 string:返回协议字符串 table:返回一个dictionary
     *
     * @param decidePolicyCallback
     */
    public void setDecidePolicyHandler(LuaFunction decidePolicyCallback);

    /**
     * 注册webview的回调事件，当访问成功加载成功之后。回调函数至带入URL.
     *
     * @param finishHandler when finish load
     */
    public void setFinishHandler(LuaFunction finishHandler);

    /**
     * 注册webview失败的回调函数。
     *
     * @param failedHandler when load is failed
     */
    public void setFinishWithErrorHandler(LuaFunction failedHandler);

    /**
     * javascrip 调用.
     *
     * @param jsScript java script
     */
    @UIThread
    public void execute(String jsScript);

    /**
     * The navigation and loading methods are marked to run on the UI thread. The handler setters,
     * canGoBack, canGoForward and getURL carry no such mark.
     */
    @UIThread
    public void reloadPage();

    @UIThread
    void goForward();

    @UIThread
    void goBack();

    /**
     * Returns a String rather than a boolean, so callers compare the returned text instead of
     * testing it directly.
     */
    public String canGoBack();

    /**
     * Like canGoBack, this returns a String, not a boolean.
     */
    public String canGoForward();

    public String getURL();
}
