package com.hp.eos.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.hp.eos.android.R;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewWidget extends AbstractUIWidget<WebViewModel> implements WebViewWidgetDelegate {

    /**
     * File name under the sandbox temp root where each snapshot is written; each new snapshot
     * deletes and replaces the previous one.
     */
    public static final String SNAP = "snap";

    private NetworkService networkService;

    public WebView webView;
    private WebSettings webSettings;
    private ProgressBar bar;
    /**
     * Kept as Object because Lua can pass any value; it is only called when it is a LuaFunction,
     * one second after each new picture the WebView reports.
     */
    private Object onPageFinished;
    private FrameLayout mainView;
    /**
     * Static, so it is shared by every instance. It is non-null while a fullscreen custom view is
     * attached to the window root, and while it is set, further onShowCustomView requests are
     * refused.
     */
    public static View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    /**
     * Static and reassigned in each onCreateView, so it holds the client of the most recently
     * created widget.
     */
    public static VideoWebChromeClient videoWebChromeclient;

    /**
     * Pending file-chooser callbacks. When both are set, only the array form is answered. Both are
     * cleared after an answer is sent from take.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Monitor and flag for the snapshot handoff: a background caller waits on imageLock while
     * genImage is true, and the UI-thread runnable clears the flag and notifies.
     */
    private Object[] imageLock = new Object[]{};
    private boolean genImage = false;

    /**
     * Maps a URL scheme to a Lua handler. A replaced handler is unref'd in setSchemeHandler, and
     * all remaining handlers are unref'd in onDestroy.
     */
    private HashMap<String, LuaFunction> schemeHandlerMap = new HashMap<String, LuaFunction>();

    private AlertDialog alert;

    /**
     * First URL loaded into the view, set by onCreated or by the first non-empty loadURL call.
     */
    private String initSrc;

    /**
     * Text zoom read before ignoreSystemFontSize is applied; _LUA_setIgnoreSystemFontSize(false)
     * restores it.
     */
    private int oldTextZoom = 0;

    public WebViewWidget(WebViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);

    }

    @Override
    protected void onCreateView(Context context) {
        // When the activity is embedded in a parent activity, the WebView is built with the
        // outermost of up to two parent levels as its context; dialogs and intents from
        // TheWebViewClient use that same context.
        Activity activity = (Activity) context;
        if (activity.getParent() != null) {
            context = activity.getParent();
            if (activity.getParent().getParent() != null) {
                context = activity.getParent().getParent();
            }
        }
        webView = new WebView(context);
        mainView = new FrameLayout(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mainView.addView(webView);
        networkService = pageSandbox.getGlobalSandbox().networkService;
        // Full width and 5 pixels high. It is added after the WebView, so it is drawn over the top
        // edge of the page.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 5);

        mainView.addView(bar, params);
        // Matches the 0 to 100 progress values that onProgressChanged passes straight to
        // setProgress.
        bar.setMax(100);

        // webview settings init
        webSettings = webView.getSettings();
        SystemConfig systemConfig = this.getPageSandbox().getGlobalSandbox().getConfig();
        // The configured agent is appended after a space, so the platform default stays at the
        // front of the string.
        if (systemConfig != null && !TextUtils.isEmpty(systemConfig.getHttpUserAgent())) {
            String userAgent = webSettings.getUserAgentString();
            userAgent += " " + systemConfig.getHttpUserAgent();
            webSettings.setUserAgentString(userAgent);
        }
        webSettings.setJavaScriptEnabled(true);

        //兼容http与https
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (model.isEnablePlugin()) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        if(model.isZoomable()){
            webSettings.setSupportZoom(true);//支持缩放
            webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
            webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件,，若为false，则该WebView不可缩放
        } else {
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
        }

        if (model.isDisableFormData()) {
            webSettings.setSaveFormData(false);
            webView.clearFormData();
        }
        //保存字体大小
        oldTextZoom = webSettings.getTextZoom();
        if (model.isIgnoreSystemFontSize()) {
            // INTEGER_ONE * 100 is 100, that is 100% text zoom whatever the system font scale is.
            webSettings.setTextZoom(NumberUtils.INTEGER_ONE * 100);
        }

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setFocusable(true);
        webView.requestFocus();

        try{
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                // Pages may read file and content URLs, but script in a file URL may not read
                // other file URLs.
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        webView.setWebViewClient(new TheWebViewClient(context));

        videoWebChromeclient = new VideoWebChromeClient();
        webView.setWebChromeClient(videoWebChromeclient);

        webView.setPictureListener(new WebView.PictureListener() {

            @Override
            public void onNewPicture(WebView view, Picture picture) {
                // Runs once per new picture, and repaints produce new pictures, so the Lua
                // callback can fire many times for one page, each one second after its picture.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (onPageFinished != null && onPageFinished instanceof LuaFunction) {
                            ((LuaFunction) onPageFinished).executeWithoutReturnValue();
                        }
                    }
                }, 1000);
            }

        });
        webView.requestFocus();

    }

    @Override
    protected void onReload() {
        super.onReload();
        // The background is reapplied only when the opaque flag differs from the last stable
        // model, so reloads that change other fields leave the WebView color alone.
        if(this.stableModel.opaque != this.model.opaque){
            this.stableModel.opaque = this.model.opaque;
            applyOpaque();
        }
    }

    /**
     * Sets whether the widget change to opaque.
     *
     * @param opaque Whether view is opaque.
     */
    public void _LUA_setOpaque(boolean opaque) {
        // Only the model is changed here; reload runs onReload, which compares the flag and calls
        // applyOpaque.
        this.model.setOpaque(opaque);
        reload();

    }
    /**
     * Sets whether the widget ignore system font size.
     *
     * @param isIgnore 是否忽略系统字体大小。
     */
    public void _LUA_setIgnoreSystemFontSize(boolean isIgnore) {
        if (webSettings != null) {
            if (isIgnore) {
                // INTEGER_ZERO + 100 is 100, meaning 100% zoom.
                webSettings.setTextZoom((NumberUtils.INTEGER_ZERO + 100));
            } else {
                webSettings.setTextZoom(oldTextZoom);
            }
        }
    }


    /**
     * Opaque uses the model background color, with the model alpha when one is set, and falls back
     * to white when no color is given. Not opaque sets color 0, which is fully transparent, so
     * whatever lies behind the view shows through the page.
     */
    public void applyOpaque(){
        if(this.model.isOpaque()){
            int backgroundColor = 0xFFFFFFFF;
            if (this.model.backgroundColor == null) {
                backgroundColor = Color.parseColor("#FFFFFF");
            } else {
                // NaN marks "no alpha set", and in that case the color's own alpha is used.
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    backgroundColor = ColorUtils.getColorFromObject(this.model.backgroundColor, this.model.backgroundAlpha, getDefaultBackgroundColor());
                } else {
                    backgroundColor = ColorUtils.getColorFromObject(this.model.backgroundColor, getDefaultBackgroundColor());
                }
            }
            this.webView.setBackgroundColor(backgroundColor);
        }else{
            this.webView.setBackgroundColor(0);
        }
    }

    @Override
    public View innerView() {
        return mainView;
    }

    /**
     * Changes the bar at once and also stores the flag, which onPageStarted and onPageFinished
     * read on later loads.
     */
    public void _LUA_Busyhidden(boolean hidden) {
        this.model.setBusyhidden(hidden);
        if (hidden) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreated() {
        super.onCreated();
        // src and srcPackage can both load; the package page is requested second. For example,
        // srcPackage "demo" loads dataPath + "/demo/index.html".
        if (this.model.getSrc() != null) {
            loadURL(this.model.getSrc());
            initSrc = this.model.getSrc();
        }
        if (this.model.getSrcPackage() != null) {
            loadURL(pageSandbox.getDataPath() + "/" + this.model.getSrcPackage() + "/index.html");
        }
    }

    @Override
    public void setSchemeHandler(String scheme, LuaFunction f) {
        // The old handler's Lua reference is released before it is overwritten. A null f is stored
        // as is, and containsKey still matches it.
        if (schemeHandlerMap.get(scheme) != null) {
            OSUtils.unref(schemeHandlerMap.get(scheme));
        }
        schemeHandlerMap.put(scheme, f);
    }

    @Override
    public void execute(String js) {
        Log.d(TAG, "js:----------------------------" + js);
        if (webView != null) {
            // The script is wrapped so that errors are swallowed in the page. For example,
            // execute("foo()") loads "javascript:try{foo();}catch(err){;}".
            webView.loadUrl("javascript:try{" + js + ";}catch(err){;}");
        }
    }

    @Override
    public void onBackend() {
        if (webView != null) {
            // The WebView is paused before the base class is told. After that, the page's own
            // onBackend function is called if it exists.
            webView.onPause();
        }
        super.onBackend();
        execute("try{onBackend();}catch(e){;}");
    }

    public void processLua(String url) {
        Log.i("i", "进来了----------------2" + url);
        if (url == null) {
            return;
        }

        String cmd = url;

        if (cmd.startsWith("lua:///?")) {
            cmd = cmd.replace("lua:///?", "");
        }
        cmd = cmd.replace("lua:///", "");

        JSONObject json = null;
        try {
            json = new JSONObject(cmd);
        } catch (JSONException e) {
            e.printStackTrace();
            // Bodies that are not JSON are dropped without running anything.
            return;
        }

        StringBuilder sb = new StringBuilder();
        // head and func are cast to String, so both must be JSON strings when present.
        String head = (String) json.opt("head");
        if (head != null) {
            sb.append(head.toString());
            sb.append("\n");
        }

        String func = (String) json.opt("func");

        // With no func, nothing runs and the sent callback is not invoked either.
        if (func == null) {
            CLog.d("webview", "进来了----------------4" + cmd);
            return;
        }

        sb.append(func);

        CLog.d("webview", "------------------" + sb.toString());

        Object argObject = json.opt("arg");
        if (argObject instanceof String) {
            String arg = (String) argObject;

            if (arg.length() != 0) {
                while (true) {
                    int escapeIndex = arg.indexOf("\\u");
                    if (escapeIndex == -1) {
                        break;
                    }
                    String escaped = arg.substring(escapeIndex, escapeIndex + 6);
                    String decoded = decodeUnicode(escaped);

                    arg = arg.replace(escaped, decoded);
                }

                // The argument is passed as a Lua global instead of being pasted into the source
                // text, so quotes in it cannot break the generated chunk.
                this.pageSandbox.pushGlobalObject("webview_process_arg", arg);
                sb.append("(webview_process_arg)");
                Log.d(TAG, "exe lua with arg:" + sb.toString() + "============>:" + arg);
                this.pageSandbox.runLuaBufferDirect(sb.toString(), null);
            } else {
                sb.append("()");
                Log.d(TAG, "exe lua no arg:" + sb.toString());
                // An empty string argument calls the function with no arguments through
                // OSUtils.execute instead of runLuaBufferDirect.
                OSUtils.execute(sb.toString(), this.pageSandbox);
            }
        } else {
            Log.d(TAG, "Unknown Type: " + argObject);
            //非string类型的数据，保持(nil)
            sb.append("()");
            Log.d(TAG, sb.toString());
            this.pageSandbox.runLuaBufferDirect(sb.toString(), null);
        }

        final String sent = json.optString("sent");
        if (StringUtils.isNotEmpty(sent)) {
            // The callback is posted to the UI thread, where WebView calls must be made. For
            // example, sent "done" becomes execute("done()").
            CAPManager.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    execute(sent + "()");
                }

            });
        }

    }

    @Override
    public void loadURL(String url) {
        // An empty URL, or a view already torn down by onDestroy, hides the bar when it is in use
        // and loads nothing.
        if (StringUtils.isEmpty(url) || webView == null) {
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
            return;
        }
        if(initSrc == null) {
            initSrc = url;
        }
        // Relative paths are resolved against the page now shown. When parseUrl returns null
        // (after it has shown an alert), nothing is loaded.
        url = parseUrl(webView.getUrl(), url);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private String parseUrl(String baseUrl, String url) {

        url = url.replace("${SECURE_CODE}", StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getSecureCode()));

        url = url.replace("${USER_SN}", StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getUserSN()));

        if (URLUtil.isValidUrl(url)) {
            return url;
        }

        boolean pass = false;
        int i = -1;
        File f = null;

        // The URL is decoded before the query is split off, so an encoded '?' also splits it.
        // Because the check is i > 0, a '?' at index 0 stays in the path.
        String decodedUrl = Uri.decode(url);
        i = decodedUrl.indexOf('?');
        String path = null;
        if (i > 0) {
            path = decodedUrl.substring(0, i);
        } else {
            path = decodedUrl;
        }

        f = pageSandbox.resolveFile(path);

        if (f == null || !f.exists()) {
            if (!path.startsWith("app://")) {
                f = pageSandbox.getDataFile(path);
                if (f == null || !f.exists()) {
                    f = new File(path);
                    pass = !f.exists();
                }
            } else {
                pass = true;
            }
        }

        if (pass && StringUtils.isNotEmpty(baseUrl)) {
            try {
                URL base = new URL(baseUrl);
                URL absolute = new URL(base, url);
                return absolute.toString();
            } catch (MalformedURLException e) {
                CAPManager.alert("page not found", url, "ok");
                return null;
            }
        }

        Context context = pageSandbox.getGlobalSandbox().getContext();
        Uri uri = null;
        try {
            // On N and later, when fromFile throws, the file is exposed through the FileProvider
            // authority formed as package name + "." + the configured fileprovider name.
            uri = Uri.fromFile(f);
        } catch (Exception e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + "." + pageSandbox.getGlobalSandbox().getConfig().getFileprovider(), f);
            }
        }
        // The query is added back from the decoded URL. For example, "page.html?x=1" becomes the
        // file URI of page.html followed by "?x=1".
        if (i > 0) {
            return uri.toString() + decodedUrl.substring(i);
        } else {
            return uri.toString();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every Lua handler reference is released so that the sandbox can free it.
        Iterator<LuaFunction> it = schemeHandlerMap.values().iterator();
        while (it.hasNext()) {
            LuaFunction f = it.next();
            f.unref();
        }

        xCustomView = null;

        // The page is blanked and memory freed before the view is cleared on the UI thread; after
        // that, webView is null, which loadURL, execute and the snapshot code check for.
        webView.loadUrl("about:blank");
        webView.freeMemory();
        CAPManager.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mainView.setVisibility(View.GONE);
                webView.clearHistory();
                webView = null;
            }

        });
    }

    private String decodeUnicode(String theString) {
        StringBuilder outBuffer = new StringBuilder();
        int x = 0;
        while (x > -1) {
            x = x + 2;
            int offset = theString.indexOf("\\\\u", x);
            if (offset == -1) {
                String str = String.valueOf((char) (Integer.parseInt(theString.substring(x, theString.length()), 16)));
                outBuffer.append(str);
            } else {
                String str = String.valueOf((char) (Integer.parseInt(theString.substring(x, offset), 16)));
                outBuffer.append(str);
            }

            x = offset;

        }
        return outBuffer.toString();
    }

    @Override
    public void onFront() {
        super.onFront();
        if (webView != null) {
            webView.onResume();
            webView.requestFocus();
        }
    }

    @Override
    public void showMessage(Map<String, Object> message) {
        // Missing title or message keys leave the dialog without that text.
        String title = null;
        if (message.get("title") != null) {
            title = message.get("title").toString();
        }
        String msg = null;
        if (message.get("message") != null) {
            msg = message.get("message").toString();
        }
        // Defaults to 1000 ms. An expireTime of zero, or one that is not numeric (toFloat gives
        // 0), keeps the default, while "2500" closes the dialog after 2.5 seconds.
        float duration = 1000;
        if (message.get("expireTime") != null && NumberUtils.toFloat(message.get("expireTime").toString()) != 0) {
            duration = NumberUtils.toFloat(message.get("expireTime").toString());
        }

        final AlertDialog alertView = new AlertDialog.Builder(webView.getContext()).create();
        alertView.setTitle(title);
        alertView.setMessage(msg);
        // The dialog cannot be cancelled, so only the delayed dismiss below closes it.
        alertView.setCancelable(false);
        alertView.show();

        webView.postDelayed(new Runnable() {

            @Override
            public void run() {
                alertView.dismiss();
            }
        }, (int) duration);
    }

    /**
     * Sets the callback of the WebView.
     *
     * @param onPageFinished Callback function executed a second after the WebView renders new content.
     */
    public void _LUA_setOnPageFinished(Object onPageFinished) {
        // Any value is stored; the picture listener calls it only when it is a LuaFunction.
        this.onPageFinished = onPageFinished;
    }

    @Override
    public void loadHTML(Object o, String baseurl) {
        try {
            if (o instanceof String) {
                if (TextUtils.isEmpty(baseurl) || !baseurl.startsWith("/")) {
                    File folder = pageSandbox.getFolder(baseurl);
                    baseurl = folder.getAbsolutePath();
                }
                baseurl = "file://" + baseurl + "/";

                webView.loadDataWithBaseURL(baseurl, (String) o, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the state of the web view.
     *
     * @param data A map which contains the data (Table<String, Object>).
     */
    @Override
    public void setData(Object data) {
        // Keys are applied in a fixed order, so src is loaded before srcPackage when both are
        // present. showBusy is applied only while the WebView exists.
        if (data instanceof Map) {
            Map<String, Object> state = (Map<String, Object>) data;
            String src = (String) state.get("src");
            if (src != null) {
                this.setSrc(src);
            }

            Object disableFormData = state.get("disableFormData");
            if (disableFormData != null) {
                this.setDisableFormData(disableFormData);
            }
            Object enablePlugin = state.get("enablePlugin");
            if (enablePlugin != null) {
                this.setEnablePlugin(enablePlugin);
            }

            Object zoomable = state.get("zoomable");
            if (zoomable != null) {
                this.setZoomable(zoomable);
            }

            Object showBusy = state.get("showBusy");
            if(showBusy != null && webView != null) {
                this.setShowBusy(showBusy);
            }

            String srcPackage = (String) state.get("srcPackage");
            if (srcPackage != null) {
                this.setSrcPackage(srcPackage);
            }
        }
    }

    private void setCoverMessage(String msg) {
        alert.setMessage(msg);
        alert.show();
    }

    private void hideCoverMessage() {
        alert.dismiss();
    }

    /**
     * Returns the url of the WebView content.
     */
    public String getSrc() {
        return this.model.getSrc();
    }

    public String getSrcPackage() {
        return this.model.getSrcPackage();
    }

    public void setSrcPackage(String srcPackage) {
        this.model.setSrcPackage(srcPackage);

        // Assigning a package loads its index.html at once through loadURL.
        loadURL(pageSandbox.getDataPath() + "/" + this.model.getSrcPackage() + "/index.html");
    }

    /**
     * Sets the url.
     */
    public void setSrc(String src) {
        this.model.setSrc(src);
        loadURL(this.model.getSrc());
    }

    /**
     * Returns whether to disable the form data.
     */
    public boolean getDisableFormData() {
        return this.model.isDisableFormData();
    }

    /**
     * Sets whether to disable the form data.
     *
     * @param value The value
     */
    public void setDisableFormData(Object value) {
        // A Boolean is used directly. Other values go through BooleanUtils.toBoolean, so "true",
        // "yes" and "on" count as true. Setting it to true stops form saving and clears saved
        // data; setting it to false changes only the model.
        if (value != null) {
            boolean xvalue;
            if (value instanceof Boolean) {
                xvalue = ((Boolean) value).booleanValue();
            } else {
                xvalue = BooleanUtils.toBoolean(value.toString());
            }
            this.model.setDisableFormData(xvalue);

            if (this.model.isDisableFormData()) {
                webSettings.setSaveFormData(false);
                webView.clearFormData();
            }
        }
    }

    /**
     * Returns whether to enable webview plugin.
     */
    public boolean getEnablePlugin() {
        return this.model.isEnablePlugin();
    }

    /**
     * Sets whether to enable webview plugin.
     */
    public void setEnablePlugin(Object value) {
        if (value != null) {
            boolean xvalue;
            if (value instanceof Boolean) {
                xvalue = ((Boolean) value).booleanValue();
            } else {
                xvalue = BooleanUtils.toBoolean(value.toString());
            }
            this.model.setEnablePlugin(xvalue);

            // Only true changes the WebView; false updates the model alone.
            if (this.model.isEnablePlugin()) {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }
        }
    }

    public boolean getZoomable() {
        return this.model.isZoomable();
    }

    /**
     * 设置webview是否可缩放。
     */
    public void setZoomable(Object value) {
        if (value != null) {
            boolean xvalue;
            if (value instanceof Boolean) {
                xvalue = ((Boolean) value).booleanValue();
            } else {
                xvalue = BooleanUtils.toBoolean(value.toString());
            }
            this.model.setZoomable(xvalue);

            // Only true turns zoom on; false leaves the current zoom settings unchanged.
            if (this.model.isZoomable()) {
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
            }
        }
    }

    public boolean getShowBusy() {
        return !this.model.isBusyhidden();
    }

    /**
     * 设置webview加载时是否显示进度条。
     */
    public void setShowBusy(Object value) {
        // Only the stored flag is inverted. The bar's visibility changes at the next page start or
        // finish, while _LUA_Busyhidden changes it immediately.
        if (value != null) {
            boolean xvalue;
            if (value instanceof Boolean) {
                xvalue = ((Boolean) value).booleanValue();
            } else {
                xvalue = BooleanUtils.toBoolean(value.toString());
            }
            this.model.setBusyhidden(!xvalue);
        }
    }

    public class VideoWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // The activity is forced to landscape and the normal page container is hidden before
            // the fullscreen view is attached to the window root.
            Activity a = (Activity) webView.getContext();
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);

            // While another custom view is showing, the new one is told at once that it is hidden.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            ViewGroup vgroup = (ViewGroup) webView.getRootView();
            vgroup.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;

        }

        @Override
        public void onShowCustomView(View view, int requestCode, CustomViewCallback callback) {
            // Same handling as the two-argument form, for the variant that also carries a
            // requested orientation code.
            Activity a = (Activity) webView.getContext();
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);

            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ViewGroup vgroup = (ViewGroup) webView.getRootView();
            vgroup.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // When a custom view is showing and its callback was kept, this restores portrait,
            // notifies the page, detaches the view, clears the static field and shows the page
            // container again.
            if (xCustomView == null) {
                return;
            } else {
                if (xCustomViewCallback != null) {
                    Activity a = (Activity) webView.getContext();
                    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    xCustomViewCallback.onCustomViewHidden();
                    ViewGroup vgroup = (ViewGroup) webView.getRootView();
                    vgroup.removeView(xCustomView);
                    xCustomView = null;
                    mainView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            bar.setProgress(progress);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // Returning true tells the WebView that the callback will be answered later, from
            // take.
            mUploadCallbackAboveL = filePathCallback;
            take();
            return true;
        }

        /**
         * The single-Uri variants store their callback and start the same image picker as
         * onShowFileChooser.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            mUploadMessage = valueCallback;
            take();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            mUploadMessage = valueCallback;
            take();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            mUploadMessage = valueCallback;
            take();
        }

    }

    /**
     * Requests storage permission, then starts an image picker for ACTION_GET_CONTENT with request
     * code 111. The chosen Uri goes to whichever callback is pending, and a cancel or a denied
     * permission sends null so that the page's file input is released. Both callbacks are cleared
     * after each answer.
     */
    public void take() {
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(pageSandbox.getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestCode) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                // The result comes back through the page container's callback rather than through
                // onActivityResult of this class.
                pageSandbox.getGlobalSandbox().pageContainer.startActivityForResult(i, 111, new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            switch (requestCode) {
                                case 111:
                                    Uri result = data.getData();
                                    //这里是将选择的图片信息返回给js
                                    if (mUploadCallbackAboveL != null) {
                                        Uri[] uris = {result};
                                        mUploadCallbackAboveL.onReceiveValue(uris);
                                    } else if (mUploadMessage != null) {
                                        mUploadMessage.onReceiveValue(result);
                                    }
                                    break;
                            }
                        } else {
                            if (mUploadCallbackAboveL != null) {
                                mUploadCallbackAboveL.onReceiveValue(null);
                            } else if (mUploadMessage != null) {
                                mUploadMessage.onReceiveValue(null);
                            }
                        }
                        mUploadMessage = null;
                        mUploadCallbackAboveL = null;
                    }
                });

            }

            @Override
            public void getPermissionFail(int requestCode) {
                if (mUploadCallbackAboveL != null) {
                    mUploadCallbackAboveL.onReceiveValue(null);
                } else if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = null;
                mUploadCallbackAboveL = null;
            }
        }, PermissionHelper.STORAGE);
    }

    private final class TheWebViewClient extends WebViewClient {
        private Context context;

        public TheWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // After onDestroy the bar is hidden, but URL handling continues.
                if(webView == null) bar.setVisibility(View.GONE);
                Log.d(TAG, "shouldOverrideUrlLoading url:---------" + url);
                String rawUrl = url;
                // The decoded URL is used to find the scheme and to check prefixes, but scheme
                // handlers receive rawUrl unchanged.
                url = networkService.urldecode(url);
                String scheme = null;
                try {
                    URI uri = new URI(url);
                    scheme = uri.getScheme();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // When URI parsing fails, the scheme is the text before the first "://";
                        // if there is no "://", the whole URL is used as the scheme.
                        scheme = url.split("://")[0];
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Registered handlers win over all built-in handling; they get a delegate for this
                // widget and the raw URL, and the WebView does not load it.
                if (schemeHandlerMap.containsKey(scheme)) {
                    Log.d(TAG, "execute url:" + scheme + "---------" + rawUrl);
                    schemeHandlerMap.get(scheme).executeWithoutReturnValue(DelegateFactory.create(WebViewWidget.this), rawUrl);
                    return true;
                }
                // about: links are consumed and never loaded.
                if (url.startsWith("about:")) {
                    return true;
                }

                if (url.startsWith("lua:///")) {
                    // only the app's own pages may run Lua, not one loaded from the network
                    if (!URLUtil.isNetworkUrl(view.getUrl())) {
                        processLua(url);
                    }
                    return true;
                }

                if (url.startsWith("external:")) {
                    // 9 is the length of "external:". The rest is resolved like loadURL, and a
                    // MIME type guessed from it is set on the intent. For example,
                    // "external:docs/a.xlsx" opens the local file in another app.
                    String url_new = url.substring(9);
                    url_new = parseUrl(view.getUrl(), url_new);
                    if (url_new != null && URLUtil.isValidUrl(url_new)) {
                        Intent excelintent = new Intent(Intent.ACTION_VIEW);
                        String subfix = MimeTypeUtils.getMimeType(url_new);
                        if (subfix != null) {
                            excelintent.setDataAndType(Uri.parse(url_new), subfix);
                        } else {
                            excelintent.setData(Uri.parse(url_new));
                        }

                        try {
                            context.startActivity(excelintent);
                        } catch (Exception e) {
                            // When no activity accepts the intent, the URL is loaded in the
                            // WebView instead.
                            Log.w("Unable to open the url by using external program: " + url_new, e);
                            view.loadUrl(url_new);
                        }
                    }
                    return true;
                }
                // Links ending in .pdf are handed to a VIEW intent rather than loaded.
                if (url.endsWith(".pdf")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    context.startActivity(intent);
                    return true;
                }
                // file, content and http or https URLs are left to the WebView. Other schemes,
                // such as tel: or mailto:, go to a VIEW intent. Any exception falls through to
                // false, so the WebView then tries to load the URL.
                if (url.startsWith("file://") || url.startsWith("content") || url.startsWith("http")) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar is shown only when it is in use and the view is still alive.
            if (!model.isBusyhidden() && webView != null) {
               bar.setVisibility(View.VISIBLE);
            }
            if(webView == null && !model.isBusyhidden()){
                bar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
        }

        /**
         * Resources are read through the context given to the client.
         */
        public String getString(int stringId) {
            return context.getResources().getString(stringId);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String errorMsg = getString(R.string.webview_ssl_tips);
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    errorMsg = getString(R.string.webview_ssl_tips_1);
                    break;
                case SslError.SSL_EXPIRED:
                    errorMsg = getString(R.string.webview_ssl_tips_2);
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorMsg = getString(R.string.webview_ssl_tips_3);
                    break;
                case SslError.SSL_NOTYETVALID:
                    errorMsg = getString(R.string.webview_ssl_tips_4);
                    break;
            }
            errorMsg += getString(R.string.webview_ssl_tips_5);

            builder.setTitle(getString(R.string.webview_ssl_tips_title));
            builder.setMessage(errorMsg);
            builder.setPositiveButton(getString(R.string.webview_ssl_tips_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(getString(R.string.webview_ssl_tips_cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
                // ignore.
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }

            File file = pageSandbox.resolveFile("error/no-connection.html");
            String path = file.getAbsolutePath();
            if (path == null || !new File(path).exists()) {
                return;
            }

            try {
                BufferedReader reader = new BufferedReader(new FileReader(path));
                StringBuffer buffer = new StringBuffer();
                String line;
                // Lines are joined without newlines, so the template must not depend on line
                // breaks.
                while ((line = reader.readLine()) != null) {
                    line = line.replaceAll("[$]+[{]+currentUrl[}]+", "'" + failingUrl + "'");
                    buffer.append(line);
                }
                // Loaded with base "error" so that relative assets resolve in that sandbox folder.
                loadHTML(buffer.toString(), "error");
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
                // When reading or substituting fails, the template file is loaded as it is,
                // without the URL filled in.
                loadURL(path);
            }

        }
    }

    /**
     * Empty, so no background is applied to the view passed in; the WebView's color is set only by
     * applyOpaque.
     */
    @Override
    protected void applyBackground(View view) {

    }

    /**
     * Generate the snapshot of the WebView content.
     *
     * @return a LuaImage instance of the snapshot.
     */
    @Override
    public LuaImage getContentSnapshot() {
        // Returns null once onDestroy has cleared the view.
        if (webView == null) {
            return null;
        }

        // On the main thread the snapshot is taken directly. On other threads it is posted to the
        // UI thread while imageLock is held; wait releases the lock, so the runnable can take it,
        // clear genImage and notify.
        if (CAPManager.isMainThread()) {
            return getContentSnapshotInner();
        } else {
            final LuaImage[] holder = new LuaImage[1];
            synchronized (imageLock) {
                genImage = true;
                CAPManager.runOnUiThread(new Runnable() {
                    public void run() {
                        holder[0] = getContentSnapshotInner();

                        synchronized (imageLock) {
                            genImage = false;
                            imageLock.notifyAll();
                        }
                    }
                });

                // Waits in one-second slices and rechecks the flag, so it returns only after the
                // UI runnable has run.
                while (genImage) {
                    try {
                        imageLock.wait(1000);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait; the loop goes on until genImage is
                        // cleared.
                        imageLock.notifyAll();
                    }
                }
            }

            return holder[0];
        }
    }

    /**
     * Draws the whole page content from capturePicture. When the picture has zero width or height,
     * the activity's decor view (the whole window) is drawn instead. RGB_565 drops alpha. The PNG
     * quality argument has no effect, since PNG is lossless. Returns the LuaImage of the file, or
     * null on any error.
     */
    private LuaImage getContentSnapshotInner() {
        try {
            Picture originPicture = webView.capturePicture();
            Bitmap webviewBitmap;
            if (originPicture.getWidth() > 0 && originPicture.getHeight() > 0) {
                webviewBitmap = Bitmap.createBitmap(originPicture.getWidth(), originPicture.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(webviewBitmap);
                canvas.drawPicture(originPicture);
                originPicture.draw(canvas);
            } else {
                Activity activity = (Activity) getPageSandbox().getGlobalSandbox().getContext();
                View decorView = activity.getWindow().getDecorView();
                webviewBitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.RGB_565);
                Canvas cas = new Canvas(webviewBitmap);
                decorView.draw(cas);
            }
            FileOutputStream fos = null;
            File capture = new File(getPageSandbox().getGlobalSandbox().getTempRoot(), SNAP);
            try {
                if (capture.exists()) {
                    capture.delete();
                }

                fos = new FileOutputStream(capture);

                webviewBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);

                return LuaImage.create(capture.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void release() {

    }

    @Override
    public void onRemove() {
        super.onRemove();

    }
}
