/*
 * Hosts an Android WebView inside a FrameLayout, with a thin horizontal progress bar on top, and
 * exposes it to Lua scripts as a page widget. onCreateView builds the views and sets up
 * WebSettings from the model and system config. It then installs TheWebViewClient,
 * VideoWebChromeClient and two JavaScript bridges. Lua code registers callbacks (page finished,
 * error, URL check, per-scheme handlers) that the clients call during navigation, and loadURL
 * turns sandbox-relative paths into file URIs before loading them. onCreateView must run before
 * the setters that touch webView, webSettings, bar or theWebViewClient. File uploads, fullscreen
 * video, printing and snapshots go through the chrome client, a permission check and the UI
 * thread.
 */
package com.hp.marykay.customwebview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Implements CustomWebViewWidgetDelegate so that DelegateFactory.create can wrap this widget and
 * pass it to scheme handlers in shouldOverrideUrlLoading.
 */
public class CustomWebViewWidget extends AbstractUIWidget<CustomWebViewModel> implements CustomWebViewWidgetDelegate {
    /**
     * Name of the PNG file that getContentSnapshotInner writes under the sandbox temp root; each
     * snapshot deletes and rewrites it, so only the latest capture exists.
     */
    public static final String SNAP = "snap";
    public WebView webView;
    private FrameLayout mainView;
    TheWebViewClient theWebViewClient;
    /**
     * Static, so every new widget's onCreateView overwrites it and all instances share the latest
     * chrome client.
     */
    public static VideoWebChromeClient videoWebChromeclient;
    private NetworkService networkService;
    private ProgressBar bar;
    private String initSrc;
    private Object onPageFinished;
    private AlertDialog alert;
    /**
     * Pending upload callbacks: this one is filled by the openFileChooser overloads, the array
     * form below by onShowFileChooser; take() delivers to the array form first and clears both
     * afterwards.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Static; non-null while a fullscreen custom view is attached, which makes onShowCustomView
     * refuse further requests; onDestroy resets it.
     */
    public static View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    /**
     * Cached in onCreateView; the setDisableFormData, setEnablePlugin, setZoomable and
     * _LUA_setIgnoreSystemFontSize paths depend on it, so they need the view to exist first.
     */
    private WebSettings webSettings;

    public CustomWebViewWidget(CustomWebViewModel m, PageSandbox s) {
        super(m, s);
    }

    public String getURL() {
        return webView.getUrl();
    }

    public String getUrl() {
        return getURL();
    }

    public void reloadPage() {
        webView.reload();
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    /**
     * Reports the WebView state as the string "true" or "false" rather than a boolean.
     */
    public String canGoBack() {
        if (webView.canGoBack()) {
            return "true";
        } else {
            return "false";
        }
    }

    public String canGoForward() {
        if (webView.canGoForward()) {
            return "true";
        } else {
            return "false";
        }
    }

    //    ShouldOverrideUrlLoading
    public void setDecidePolicyHandler(LuaFunction onShouldOverrideUrlLoading) {
        // theWebViewClient is null until onCreateView runs; the assignment then throws, and the
        // catch only logs it, so the handler is dropped rather than kept for later.
        try {
            theWebViewClient.checkUrl = onShouldOverrideUrlLoading;
        } catch (Throwable throwable) {
            Log.e(TAG, "setDecidePolicyHandler: " + throwable);
        }
    }


    /**
     * Both prefixed entry points share setFinishHandler, so the callback always ends up in
     * TheWebViewClient.onFinish.
     */
    public void _COROUTINE_setFinishHandler(LuaFunction onPageFinished) {
        setFinishHandler(onPageFinished);
    }

    public void _LUA_setFinishHandler(LuaFunction onPageFinished) {
        setFinishHandler(onPageFinished);
    }

    public void setFinishHandler(LuaFunction onPageFinished) {
        try {
            theWebViewClient.onFinish = onPageFinished;
        } catch (Throwable throwable) {
            Log.e(TAG, "setFinishHandler: " + throwable);
        }
    }

    public void setFinishWithErrorHandler(LuaFunction onError) {
        try {
            theWebViewClient.onError = onError;
        } catch (Throwable throwable) {
            Log.e(TAG, "setFinishWithErrorHandler: " + throwable);
        }
    }

    public void setURL(String url) {
        try {
            loadURL(url);
        } catch (Throwable throwable) {
            Log.e(TAG, "setFinishWithErrorHandler: " + throwable);
        }
    }

    /**
     * Wraps the script in a JavaScript try/catch and runs it as a javascript: URL, so page errors
     * are swallowed; execute("foo()") loads "javascript:try{foo();}catch(err){;}". It does nothing
     * once onDestroy has cleared webView.
     */
    public void execute(String js) {
        Log.d(TAG, "js:----------------------------" + js);
        if (webView != null) {
            try {
                webView.loadUrl("javascript:try{" + js + ";}catch(err){;}");

            } catch (Throwable t) {
                Log.e(TAG, "setFinishWithErrorHandler: " + t);
            }
        }
    }

    /**
     * Walks up at most two Activity parents and builds the views with the outermost one; for an
     * activity A whose parent is B, and B's parent is C, the context used is C. The context must
     * be an Activity, because VideoWebChromeClient casts webView.getContext() back to one.
     */
    protected void onCreateView(Context context) {
        Context originContext = context;
        if (((Activity) context).getParent() != null) {
            context = ((Activity) context).getParent();
            if (((Activity) originContext).getParent().getParent() != null) {
                context = ((Activity) originContext).getParent().getParent();
            }
        }
        webView = new WebView(context);
        webView.setBackgroundColor(Color.WHITE);
        mainView = new FrameLayout(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mainView.addView(webView);
        networkService = pageSandbox.getGlobalSandbox().networkService;
        // Full width and 5 pixels high; added after the WebView, so the bar is drawn over the top
        // edge of the page.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 5);
        mainView.addView(bar, params);
        bar.setMax(100);
        webSettings = webView.getSettings();
        SystemConfig config = getPageSandbox().getGlobalSandbox().getConfig();
        // Keeps the platform's default agent and appends the configured one after a space, so
        // servers see both.
        if (config != null && !TextUtils.isEmpty(config.getHttpUserAgent())) {
            String userAgent = webSettings.getUserAgentString();
            webSettings.setUserAgentString(userAgent + " " + config.getHttpUserAgent());
        }
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        // Compatibility mode lets an HTTPS page load some insecure content instead of blocking all
        // of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (model.isEnablePlugin()) {
            webSettings.setPluginState(WebSettings.PluginState.OFF);
        }
        // Only the zoomable branch turns on the wide viewport; the other branch leaves that
        // setting at its default.
        if(model.isZoomable()){
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
        }else{
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
        }
        if (model.isDisableFormData()) {
            webSettings.setSaveFormData(false);
            webView.clearFormData();
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Before KitKat the database path must be set by hand for the web database to be stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String dir =
                    webView.getContext().getFilesDir().getPath() + "/data/"
                            + webView.getContext().getPackageName() + "/databases/";
            webView.getSettings().setDatabasePath(dir);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Saves the platform's text zoom before it is forced to 100, so
        // _LUA_setIgnoreSystemFontSize(false) can restore it later.
        oldTextZoom=webSettings.getTextZoom();
        if(model.isIgnoreSystemFontSize()){
            webSettings.setTextZoom(100);
        }
        webView.setFocusable(true);
        webView.requestFocus();
        theWebViewClient = new TheWebViewClient(context);
        webView.setWebViewClient(theWebViewClient);
        videoWebChromeclient = new VideoWebChromeClient();
        webView.setWebChromeClient(videoWebChromeclient);
        // Exposes WebViewJavaScriptInterface to page scripts as window.WebPrint; onPageFinished
        // relies on this exact name when it replaces window.print.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(webView), "WebPrint");
        // From API 17 the bridge exposes only methods annotated with @JavascriptInterface, and
        // this bridge is added only on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new AnalyticsWebInterface(context), "AnalyticsWebInterface");
        } else {
            Log.w(TAG, "Not adding JavaScriptInterface, API Version: " + android.os.Build.VERSION.SDK_INT);
        }

        webView.requestFocus();
    }

    /**
     * Called while reloading this widget.
     */
    @Override
    protected void onReload() {
        // Reapplies the background only when the opaque flag differs from the stableModel copy,
        // then syncs the copy so later reloads skip the work.
        super.onReload();
        if(stableModel.opaque != model.opaque){
            stableModel.opaque = model.opaque;
            applyOpaque();
        }
    }

    private int oldTextZoom=0;
    /**
     * Changes only the model; the visible background follows when onReload sees the flag differ
     * from stableModel.
     */
    public void _LUA_setOpaque(boolean opaque) {
        model.setOpaque(opaque);
        reload();
    }
    /**
     * Opaque uses white unless the model has a backgroundColor, which is combined with
     * backgroundAlpha when that is not NaN; non-opaque makes the WebView transparent.
     * applyBackground is empty, so this is the only place the background is set.
     */
    public void applyOpaque() {
        if(model.isOpaque()){
            int bgColor = Color.parseColor("#FFFFFF");
            if (model.backgroundColor != null) {
                if (!Float.isNaN(model.backgroundAlpha)) {
                    bgColor = ColorUtils.getColorFromObject(model.backgroundColor, model.backgroundAlpha, getDefaultBackgroundColor());
                } else {
                    bgColor = ColorUtils.getColorFromObject(model.backgroundColor, getDefaultBackgroundColor());
                }
            }
            webView.setBackgroundColor(bgColor);
        }else{
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    /**
     * True pins text to 100% whatever the system font scale is; false restores the zoom saved in
     * onCreateView. It does nothing before onCreateView.
     */
    public void _LUA_setIgnoreSystemFontSize(boolean fontSize){
        if(webSettings!=null){
            if(fontSize){
                webSettings.setTextZoom(100);
            }else{
                webSettings.setTextZoom(oldTextZoom);
            }
        }
    }

    @Override
    public View innerView() {
        return mainView;
    }

    /**
     * Updates the model as well as the bar, so onPageStarted and loadURL follow the same setting
     * later.
     */
    public void _LUA_Busyhidden(boolean hidden) {
        model.setBusyhidden(hidden);
        if (hidden) {
            bar.setVisibility(View.GONE);
        } else
            bar.setVisibility(View.VISIBLE);
    }


    @Override
    public void onCreated() {
        super.onCreated();
    }

    @Override
    public void release() {

    }

    /**
     * Maps a URL scheme to its Lua handler; keys are matched exactly, so "Tel" and "tel" are
     * different entries.
     */
    private Map<String, LuaFunction> schemeHandlerMap = new HashMap<>();

    @Override
    public void setSchemeHandler(String scheme, LuaFunction handler) {
        // Replacing a handler unrefs the old one first, so each stored LuaFunction is unref'd
        // once, here or in onDestroy.
        if (schemeHandlerMap.get(scheme) != null) {
            OSUtils.unref(schemeHandlerMap.get(scheme));
        }
        schemeHandlerMap.put(scheme, handler);

    }

    @Override
    public void onBackend() {
        super.onBackend();
        // Calls the page's global onBackend function if one is defined; the inner try keeps pages
        // without it from failing.
        execute("try{onBackend();}catch(e){;}");
    }

    @Override
    public void loadUrlRaw(String url) {
        // Passes the URL straight to the WebView, without the sandbox path resolution done by
        // loadURL.
        if (!StringUtils.isEmpty(url) && webView != null) {
            webView.loadUrl(url);
        }

    }

    @Override
    public void loadURL(String src) {
        if (!StringUtils.isEmpty(src) && webView != null) {
            // Only the first non-empty source is recorded; later loads leave initSrc unchanged.
            if (initSrc == null) {
                initSrc = src;
            }
            if (URLUtil.isValidUrl(src)) {
                webView.loadUrl(src);
                return;
            }
            String decodeSrc = Uri.decode(src);
            int index = decodeSrc.indexOf('?');
            String url = decodeSrc;
            // index > 0 means a string that starts with '?' is treated as a path with no query.
            if (index > 0) {
                url = decodeSrc.substring(0, index);
            }
            // Despite the name, this ends up true when no local file was found, and that skips
            // loading.
            boolean isFile = false;
            File file = pageSandbox.resolveFile(url);
            if ((file == null || !file.exists())) {
                if (!url.startsWith("app://")) {
                    file = pageSandbox.getDataFile(url);
                    if (file == null || !file.exists()) {
                        isFile = true;
                    }
                } else {
                    isFile = true;
                }
            }
            if (!isFile) {
                Uri uri = Uri.fromFile(file);
                if (index > 0) {
                    String query = decodeSrc.substring(index);
                    webView.loadUrl(uri.toString() + query);
                } else {
                    webView.loadUrl(uri.toString());
                }
            }


        } else {
            // An empty source or a destroyed view means no page will start, so the bar is hidden
            // unless it is already hidden by the model.
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }

        }
    }


    private String parseUrl(String referUrl, String url) {
        String resultURL = null;
        String secureCode = StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getSecureCode());
        String userSN = StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getUserSN());
        resultURL = url.replace("${SECURE_CODE}", secureCode).replace("${USER_SN}", userSN);
        if (URLUtil.isValidUrl(resultURL)) {
            return resultURL;
        }
        String decodedURL = Uri.decode(resultURL);
        int index = decodedURL.indexOf('?');
        String decodeSrc = decodedURL;
        if (index > 0) {
            decodeSrc = decodedURL.substring(0, index);
        }
        boolean isFile = false;
        File file = pageSandbox.resolveFile(decodeSrc);
        if (file == null || !file.exists()) {
            if (!decodeSrc.startsWith("app://")) {
                file = pageSandbox.getDataFile(decodeSrc);
                if (file == null || !file.exists()) {
                    file = new File(decodeSrc);
                    if (!file.exists()) {
                        isFile = true;
                    }
                }
            } else {
                isFile = true;
            }
        }
        if (isFile && StringUtils.isNotEmpty(referUrl)) {
            try {
                URL base = new URL(referUrl);
                URL u = new URL(base, resultURL);
                return u.toString();
            } catch (MalformedURLException e) {
                CAPManager.alert("page not found", resultURL, "ok");
            }
            return null;
        } else {
            Uri uri = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(webView.getContext(), webView.getContext().getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            if (index > 0) {
                String query = decodedURL.substring(index);
                return uri.toString() + query;
            } else {
                return uri.toString();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases every registered scheme handler; the map is not cleared, so the widget must not
        // be used again after this.
        for (LuaFunction handler : schemeHandlerMap.values()) {
            handler.unref();
        }
        xCustomView = null;
        // Blanking the page first stops its scripts and media before the view is hidden and
        // dropped on the UI thread.
        webView.loadUrl("about:blank");
        webView.freeMemory();
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainView.setVisibility(View.GONE);
                webView.clearHistory();
                // Clearing webView makes execute, loadURL, loadUrlRaw, onFront and
                // getContentSnapshot do nothing after destruction.
                webView = null;
            }
        });
    }

    private String decodeUnicode(String theString) {
        char aChar;
        StringBuilder outBuffer = new StringBuilder();
        int x = 0;
        while (x > -1) {
            x = x + 2;
            int y = theString.indexOf("\\\\u", x);
            String outstring = "";
            if (y == -1) {
                outstring = theString.substring(x, theString.length());
            } else {
                outstring = theString.substring(x, y);
            }
            aChar = (char) Integer.parseInt(outstring, 16);
            outBuffer.append(String.valueOf(aChar));
            x = y;
        }
        return outBuffer.toString();

    }


    @Override
    public void onFront() {
        super.onFront();
        if (webView != null) {
            webView.requestFocus();
        }

    }

    /**
     * Shows a non-cancelable dialog and dismisses it after expireTime milliseconds. The default is
     * 1000; a zero or unparseable value also gives 1000, because NumberUtils.toFloat returns 0 on
     * failure. "2500" gives 2500 ms.
     */
    public void showMessage(Map<String, Object> message) {
        String tempTitle = null;
        String tempMessage = null;
        float expireTime = 1000;
        if (message.get("title") != null) {
            tempTitle = message.get("title").toString();
        }
        if (message.get("message") != null) {
            tempMessage = message.get("message").toString();
        }
        if (message.get("expireTime") != null) {
            expireTime = NumberUtils.toFloat(message.get("expireTime").toString()) == 0f ? 1000 : NumberUtils.toFloat(message.get("expireTime").toString());
        }
        final AlertDialog alertView = new AlertDialog.Builder(webView.getContext()).create();
        alertView.setTitle(tempTitle);
        alertView.setMessage(tempMessage);
        alertView.setCancelable(false);
        alertView.show();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertView.dismiss();
            }
        }, (int) expireTime);
    }

    public void _LUA_setOnPageFinished(Object onPageFinished) {
        this.onPageFinished = onPageFinished;
    }

    @Override
    public void loadHTML(Object html, String baseURL) {
        try {
            if (html instanceof String) {
                String tbaseUrl = "file://";

                if (TextUtils.isEmpty(baseURL) || !baseURL.startsWith("/")) {
                    tbaseUrl += pageSandbox.getFolder(baseURL).getAbsolutePath();
                } else {
                    tbaseUrl += baseURL;
                }
                tbaseUrl += "/";

                String data = (String) html;
                String mimeType = "text/html";
                String encoding = "utf-8";
                String historyUrl = null;

                webView.loadDataWithBaseURL(tbaseUrl, data, mimeType, encoding, historyUrl);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Applies each known key through its setter. showBusy is skipped before the view exists, and
     * srcPackage is handled after src, so when both are given its loadURL call comes second.
     */
    @Override
    public void setData(Object data) {
        if (data instanceof Map) {
            Map t = (Map) data;
            String src = (String) t.get("src");
            if (src != null) {
                setSrc(src);
            }

            Object tsrc = t.get("disableFormData");
            if (tsrc != null) {
                setDisableFormData(tsrc);
            }
            tsrc = t.get("enablePlugin");
            if (tsrc != null) {
                setEnablePlugin(tsrc);
            }
            tsrc = t.get("zoomable");
            if (tsrc != null) {
                setZoomable(tsrc);
            }
            tsrc = t.get("showBusy");
            if (tsrc != null && webView != null) {
                setShowBusy(tsrc);
            }
            String srcPackage = (String) t.get("srcPackage");
            if (srcPackage != null) {
                setSrcPackage(srcPackage);
            }
        }
    }

    /**
     * Holds the three Lua callbacks, each null until a setter assigns it; a null callback simply
     * does nothing when its event fires.
     */
    private final class TheWebViewClient extends WebViewClient {
        public LuaFunction onFinish = null;
        public LuaFunction onError = null;
        public LuaFunction checkUrl = null;
        private Context context;

        public TheWebViewClient(Context c) {
            this.context = c;
        }


        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

        }


        // A URL of a registered scheme goes to its handler; otherwise a Lua result starting with
        // 'f' (false) blocks the navigation
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.i(TAG, "called shouldOverrideUrlLoading " + url);
            super.shouldOverrideUrlLoading(view, url);
            // Uri.parse gives a null scheme for URLs without one; a HashMap lookup with a null key
            // then finds nothing unless a handler was stored under null.
            LuaFunction handler = schemeHandlerMap.get(Uri.parse(url).getScheme());
            if (handler != null) {
                // A scheme handler receives a delegate for this widget plus the URL, and returning
                // true cancels the WebView's own navigation.
                handler.executeWithoutReturnValue(DelegateFactory.create(CustomWebViewWidget.this), url);
                return true;
            }
            if (checkUrl == null) {
                return false;
            }
            try {
                // Appending "" turns a null result into "null", which lets the navigation go on;
                // only a result starting with 'f', such as "false", blocks it. An exception blocks
                // it as well.
                String r = checkUrl.executeWithReturnValue(url) + "";
                if (r.length() > 0 && r.charAt(0) == 'f') {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar appears for each page start unless the model hides it; onProgressChanged
            // then fills it.
            if (!model.isBusyhidden() && webView != null) {
                bar.setVisibility(View.VISIBLE);
            }
            if (webView == null && !model.isBusyhidden()) {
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

            // Runs after every page load: window.print is redirected to the WebPrint bridge. The
            // jQuery rebinding calls off before on so repeated finishes never stack click
            // handlers; pages without jQuery only log the error to the console.
            view.loadUrl("javascript:try{window.print=function(){WebPrint.print();};}catch(err){console.log(err);}");
            view.loadUrl("javascript:try{$(\"[data-print-order-confirmation-pdf]\").off(\"click\");$(\"[data-print-order-confirmation-pdf]\").on(\"click\", function(){window.print();})}catch(err){console.log(err);}");

            try {
                // A null onFinish throws here, and the empty catch turns that into a no-op.
                onFinish.executeWithoutReturnValue(url);
            } catch (Throwable throwable) {
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                // Same pattern as onPageFinished: a missing onError handler is silently skipped.
                onError.executeWithoutReturnValue(failingUrl);
            } catch (Throwable throwable) {
            }
            Log.i(TAG, "onError");
        }

    }


    /**
     * Handles fullscreen video, load progress and file chooser requests for the widget's WebView,
     * sharing state through the outer class fields.
     */
    public class VideoWebChromeClient extends WebChromeClient {


        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Landscape is requested and the widget is hidden before the duplicate check, so a
            // refused second request still leaves those changes in place.
            Activity activity = (Activity) webView.getContext();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((ViewGroup) webView.getRootView()).addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }


        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }


        @Override
        public void onHideCustomView() {
            if (xCustomView == null || xCustomViewCallback == null) {
                return;
            }
            // Always switches back to portrait, not to whatever orientation was active before
            // fullscreen.
            Activity activity = (Activity) webView.getContext();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomViewCallback.onCustomViewHidden();
            ((ViewGroup) webView.getRootView()).removeView(xCustomView);
            xCustomView = null;
            mainView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The WebView reports progress from 0 to 100, which matches the bar's max set in
            // onCreateView.
            bar.setProgress(progress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the result will arrive through the callback; take()
            // always delivers a value or null.
            mUploadCallbackAboveL = filePathCallback;
            take();
            return true;
        }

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


    private void setCoverMessage(String message) {
        alert.setMessage(message);
        alert.show();
    }

    private void hideCoverMessage() {
        alert.dismiss();
    }

    public String getSrc() {
        return model.getSrc();
    }

    public String getSrcPackage() {
        return model.getSrcPackage();
    }

    /**
     * Loads the package's index.html from the sandbox data path; "shop" gives
     * "<dataPath>/shop/index.html", which loadURL then resolves to a local file.
     */
    public void setSrcPackage(String str) {
        model.setSrcPackage(str);
        loadURL(pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html");
    }

    public void setSrc(String str) {
        model.setSrc(str);
        loadURL(model.getSrc());

    }


    public boolean getDisableFormData() {
        return model.isDisableFormData();
    }

    /**
     * Accepts a Boolean or a string parsed by BooleanUtils.toBoolean, where "true", "on" and "yes"
     * count as true and anything else as false. Passing false updates the model but does not turn
     * form saving back on.
     */
    public void setDisableFormData(Object tsrc) {

        if (tsrc != null) {
            boolean res = false;
            if (tsrc instanceof Boolean) {
                res = (Boolean) tsrc;

            } else {
                res = BooleanUtils.toBoolean(tsrc.toString());
            }
            model.setDisableFormData(res);
            if (model.isDisableFormData()) {
                webSettings.setSaveFormData(false);
                webView.clearFormData();
            }

        }
    }

    public boolean getEnablePlugin() {
        return model.isEnablePlugin();
    }

    /**
     * Parses the flag the same way as setDisableFormData; the settings are changed only when the
     * flag is true.
     */
    public void setEnablePlugin(Object tsrc) {

        if (tsrc != null) {
            boolean res = false;
            if (tsrc instanceof Boolean) {
                res = (Boolean) tsrc;

            } else {
                res = BooleanUtils.toBoolean(tsrc.toString());
            }
            model.setEnablePlugin(res);
            if (model.isEnablePlugin()) {
                webSettings.setPluginState(WebSettings.PluginState.OFF);
            }
        }
    }

    public boolean getZoomable() {
        return model.isZoomable();
    }

    /**
     * Only turns zoom on; passing false updates the model but leaves the current zoom settings
     * alone.
     */
    public void setZoomable(Object tsrc) {

        if (tsrc != null) {
            boolean res = false;
            if (tsrc instanceof Boolean) {
                res = (Boolean) tsrc;
            } else {
                res = BooleanUtils.toBoolean(tsrc.toString());
            }
            model.setZoomable(res);
            if(model.isZoomable()){
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
            }
        }
    }

    public boolean getShowBusy() {
        return !model.isBusyhidden();
    }

    /**
     * Stores the inverse in busyhidden; the bar itself is not touched here, so the change shows at
     * the next onPageStarted.
     */
    public void setShowBusy(Object tsrc) {

        if (tsrc != null) {
            boolean res = false;
            if (tsrc instanceof Boolean) {
                res = (Boolean) tsrc;
            } else {
                res = BooleanUtils.toBoolean(tsrc.toString());
            }
            model.setBusyhidden(!res);
        }
    }

    /**
     * A zero-length array used only as a monitor; genImage is read and written under it so the
     * waiting thread and the UI runnable agree on completion.
     */
    private Object[] imageLock = new Object[0];
    private boolean genImage = false;

    /**
     * On the main thread it captures directly. Elsewhere it posts the capture to the UI thread and
     * waits in one-second slices until the runnable clears genImage. wait releases imageLock, so
     * the runnable can take it. An interrupt clears the thread's interrupted flag and the loop
     * keeps waiting.
     */
    public LuaImage getContentSnapshot() {

        if (webView == null) {
            return null;
        }
        if (CAPManager.isMainThread()) {
            LuaImage image = getContentSnapshotInner();
            return image;
        } else {
            final LuaImage[] _image = new LuaImage[1];

            synchronized (imageLock) {
                genImage = true;

                CAPManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _image[0] = getContentSnapshotInner();
                        synchronized (imageLock) {
                            genImage = false;
                            imageLock.notifyAll();
                        }
                    }
                });

                while (genImage) {
                    try {
                        imageLock.wait(1000);
                    } catch (InterruptedException e) {
                        imageLock.notifyAll();
                    }
                }
                return _image[0];
            }
        }
    }

    /**
     * Draws the WebView's captured picture into an RGB_565 bitmap, or the whole activity decor
     * view when the picture has no size. It saves the bitmap as PNG to the shared snap file, where
     * the quality value has no effect. Any exception gives null.
     */
    private LuaImage getContentSnapshotInner() {
        try {
            Picture picture = webView.capturePicture();
            Bitmap bitmap = null;
            if (picture.getWidth() > 0 && picture.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
                        Bitmap.Config.RGB_565);
                Canvas cas = new Canvas(bitmap);
                cas.drawPicture(picture);
                picture.draw(cas);
            } else {
                Activity activity = (Activity) getPageSandbox().getGlobalSandbox().getContext();
                View rootView = activity.getWindow().getDecorView();
                bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(),
                        Bitmap.Config.RGB_565);
                Canvas cas = new Canvas(bitmap);
                rootView.draw(cas);
            }
            File dir = getPageSandbox().getGlobalSandbox().getTempRoot();
            File snap = new File(dir, SNAP);
            try {
                if (snap.exists()) {
                    snap.delete();
                }
                bitmap.compress(Bitmap.CompressFormat.PNG, 80,
                        new FileOutputStream(snap));
                return LuaImage.create(snap.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    @Override
    protected void applyBackground(View v) {

    }

    /**
     * Asks for storage permission, then opens an image picker with request code 111. A picked URI
     * goes to the pending callback, the array form first; cancel or denial sends null. Both
     * callbacks are cleared afterwards, because the WebView will not open another chooser until
     * the previous callback has received a value.
     */
    public void take() {
        PermissionHelper helper = new PermissionHelper();
        helper.checkPermission(pageSandbox.getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int permission) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                pageSandbox.getGlobalSandbox().pageContainer.startActivityForResult(i, 111, new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            switch (requestCode) {
                                case 111:
                                    Uri uri = data.getData();
                                    if (mUploadCallbackAboveL != null) {
                                        Uri[] results = new Uri[]{uri};
                                        mUploadCallbackAboveL.onReceiveValue(results);
                                    } else if (mUploadMessage != null) {
                                        mUploadMessage.onReceiveValue(uri);
                                    }
                                    break;
                                default:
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
            public void getPermissionFail(int permission) {
                if (mUploadCallbackAboveL != null) {
                    mUploadCallbackAboveL.onReceiveValue(null);
                } else if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = null;
                mUploadCallbackAboveL = null;
            }
        }, PermissionHelper.STORAGE.intValue());
    }

    /**
     * Page-facing bridge registered as WebPrint; it keeps its own reference to the WebView it
     * prints.
     */
    public class WebViewJavaScriptInterface {

        WebView webView;

        public WebViewJavaScriptInterface(WebView context) {
            webView = context;
        }

        @JavascriptInterface
        public void print() {
            // JavaScript bridge calls arrive on a background thread, so the print job is started
            // on the UI thread. The job is named after the app name plus " Document", and failures
            // are only logged.
            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PrintManager printManager = (PrintManager) RuntimeContext.getCurrentActivity()
                                .getSystemService(Context.PRINT_SERVICE);
                        String jobName = RuntimeContext.getCurrentActivity().getString(R.string.app_name) + " Document";
                        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
                        printManager.print(jobName, printAdapter,
                                new PrintAttributes.Builder().build());
                    } catch (Throwable th) {
                        Log.e(TAG, th + "");
                    }
                }
            });
        }
    }


}
