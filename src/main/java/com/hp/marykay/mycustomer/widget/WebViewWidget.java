/*
 * A scriptable web-page view for the page sandbox: it wraps an Android WebView and a thin progress
 * bar in one container, loads local or remote addresses, and lets page scripts and Lua code call
 * each other. onCreateView builds and configures the views, and onCreated loads the first address.
 * TheWebViewClient routes every link the page follows, through Lua-registered scheme handlers, Lua
 * calls, external apps or ordinary loading, and shows error pages and certificate prompts.
 * VideoWebChromeClient handles full-screen video, progress and file choosing, and hands file
 * results back through take(). onDestroy releases handlers and empties the view, and later calls
 * guard against the null webView it leaves.
 */
package com.hp.marykay.mycustomer.widget;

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
import android.view.WindowInsets;
import android.view.WindowInsetsController;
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

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.WebViewWidgetDelegate;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页的widget插件
 */
public class WebViewWidget extends AbstractUIWidget<WebViewModel> implements WebViewWidgetDelegate {

    public WebView webView;
    private FrameLayout mainView;
    private ProgressBar bar;
    private WebSettings webSettings ;
    private AlertDialog alert;
    public static final String  SNAP = "snap";
    private boolean genImage = false;
    /**
     * Zero-length array used only as a monitor: getContentSnapshot waits on it while the UI thread
     * draws, and genImage is the flag both sides change under it.
     */
    private Object[] imageLock = new Object[0];
    /**
     * First address ever loaded; set by onCreated or by the first non-empty loadURL, and never
     * overwritten after that.
     */
    private String initSrc;

    /**
     * Kept as a plain Object because Lua may pass any value; the picture listener only calls it
     * when it is a LuaFunction.
     */
    private Object onPageFinished;
    private NetworkService networkService;
    /**
     * One Lua handler per URL scheme; setSchemeHandler releases the old handler before replacing
     * it, and onDestroy releases all that remain.
     */
    private HashMap<String, LuaFunction> schemeHandlerMap = new HashMap<>();
    /**
     * Text zoom the WebView had before any override, so that turning ignoreSystemFontSize off can
     * put it back.
     */
    private int oldTextZoom = 0;

    public WebViewWidget(WebViewModel model, PageSandbox sandbox) {
        super(model, sandbox);
    }

    /**
     * 创建原生view
     * @param context 上下文
     */
    @Override
    protected void onCreateView(Context context) {
        // When the activity is nested, the WebView and its container are built on its parent, or
        // on the parent's parent when there is one, so at most two levels are climbed.
        Activity activity = (Activity) context;
        if (activity.getParent() != null) {
            context = activity.getParent();
            if (activity.getParent().getParent() != null) {
                context = activity.getParent().getParent();
            }
        }
        webView = new WebView(context);

        webView.setBackgroundColor(Color.WHITE);

        mainView = new FrameLayout(context);

        // Horizontal bar whose range of 0 to 100 matches the percent that onProgressChanged passes
        // to setProgress.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mainView.addView(webView);

        networkService = getPageSandbox().getGlobalSandbox().networkService;

        // Five pixels high and full width; it is added after the WebView so the FrameLayout draws
        // it on top.
        FrameLayout.LayoutParams barLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                5);
        mainView.addView(bar, barLayoutParams);
        bar.setMax(100);


        //设置User Agent
        webSettings = webView.getSettings();
        // Any configured user agent is appended after the WebView's default string, separated by a
        // space, rather than replacing it.
        SystemConfig config = getPageSandbox().getGlobalSandbox().getConfig();
        if (config != null && !TextUtils.isEmpty(config.getHttpUserAgent())) {
            String ua = webSettings.getUserAgentString();
            ua = ua + " " + config.getHttpUserAgent();
            webSettings.setUserAgentString(ua);
        }


        webSettings.setJavaScriptEnabled(true); // 设置能够解析Javascript
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            //开启webview对http与https的混合内容支持
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (model.isEnablePlugin()) {
            webSettings.setPluginState(WebSettings.PluginState.OFF); // 设置插件状态
        }

        if (model.isZoomable()) {
            webSettings.setSupportZoom(true); // 设置可以支持缩放
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
        } else {
            webSettings.setSupportZoom(false); // 设置不支持缩放
            webSettings.setBuiltInZoomControls(false);
        }

        if (model.isDisableFormData()) {
            webSettings.setSaveFormData(false);
            webView.clearFormData();
        }

        // Read before the ignore-font-size override below, so the value saved is the system-driven
        // one.
        oldTextZoom = webSettings.getTextZoom();
        if (model.isIgnoreSystemFontSize()) {
            webSettings.setTextZoom(100);
        }

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setHorizontalScrollBarEnabled(false); // 设置水平不显示
        webView.setVerticalScrollBarEnabled(false); // 设置垂直滚动条不显示
        webView.setFocusable(true);
        webView.requestFocus();

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
            }
        }catch (Exception e){
        	e.printStackTrace();
        }

        // The client keeps the possibly-parent context chosen above, and later uses it to start
        // activities and build dialogs.
        webView.setWebViewClient(new TheWebViewClient(context));
        // The chrome client is also kept in a static field, so the field ends up holding the
        // client of whichever widget ran this most recently.
        webView.setWebChromeClient(videoWebChromeclient = new VideoWebChromeClient());
        // Each new picture schedules the Lua onPageFinished callback one second later, so the
        // callback can run more than once for a single page when the content redraws.
        webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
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

    /**
     * 重加载后的处理
     */
    @Override
    protected void onReload() {
        super.onReload();
        // The opaque flag is applied only when the live model differs from the stable copy; the
        // copy is updated first so a later reload does not apply it a second time.
        if (stableModel.opaque != model.opaque) {
            stableModel.opaque = model.opaque;
            applyOpaque();
        }
    }

    public void _LUA_setOpaque(boolean _opaque) {
        // Only the model is changed here; the visible change comes from reload, through onReload
        // and applyOpaque.
        model.setOpaque(_opaque);
        reload();
    }

    public void _LUA_setIgnoreSystemFontSize(boolean ignore) {
        // Does nothing before onCreateView has obtained the settings; false restores the zoom
        // saved at creation, and true forces 100 percent.
        if (webSettings != null) {
            if (ignore) {
                webSettings.setTextZoom(100);
            } else {
                webSettings.setTextZoom(oldTextZoom);
            }
        }
    }


    public void applyOpaque(){
        // When opaque, the colour is white unless the model sets a background colour, which is
        // used together with its alpha when that alpha is a number (not NaN); when not opaque, the
        // view is fully transparent.
        if (model.isOpaque()) {
            int backgroundColor = Color.parseColor("#FFFFFF");
            if (model.backgroundColor != null) {
                if (!Float.isNaN(model.backgroundAlpha)) {
                    backgroundColor = ColorUtils.getColorFromObject(
                            model.backgroundColor,
                            model.backgroundAlpha,
                            getDefaultBackgroundColor());
                } else {
                    backgroundColor = ColorUtils.getColorFromObject(
                            model.backgroundColor,
                            getDefaultBackgroundColor());
                }
            }
            webView.setBackgroundColor(backgroundColor);
        } else {
            webView.setBackgroundColor(0x00000000);
        }
    }

    /**
     * Left empty: the web view's colour is set in onCreateView and applyOpaque instead.
     */
    @Override
    protected void applyBackground(View view) {
    }

    @Override
    public View innerView() {
        return mainView;
    }

    /**
     * Stores the flag in the model and shows or hides the bar at once; page start and finish
     * events check the same flag later.
     */
    public void _LUA_Busyhidden(boolean _busyhidden) {
        model.setBusyhidden(_busyhidden);
        if (_busyhidden) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreated() {
        super.onCreated();
        // When both src and srcPackage are set, both are loaded in turn, so the package's
        // index.html is the load started last.
        if (model.getSrc() != null) {
            loadURL(model.getSrc());
            initSrc = model.getSrc();
        }
        if (model.getSrcPackage() != null) {
        	String url = pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html";
            loadURL(url);
        }
    }

    @Override
    public void release() {
    }


    @Override
    public void setSchemeHandler(String scheme, LuaFunction handler) {
        // Releases the Lua reference held for any earlier handler of the same scheme before
        // storing the new one.
        if (schemeHandlerMap.get(scheme) != null) {
            OSUtils.unref(schemeHandlerMap.get(scheme));
        }
        schemeHandlerMap.put(scheme, handler);
    }

    @Override
    public void execute(String s) {
        Log.d(TAG, "js:----------------------------" + s);
        if (webView != null) {
            // The script is wrapped in try/catch inside a javascript: URL, so a script error is
            // dropped silently; calls made after onDestroy are ignored.
            webView.loadUrl("javascript:try{" + s + ";}catch(err){;}");
        }
    }

    @Override
    public void onBackend() {
        // The WebView is paused first, then the page's own onBackend function is called if it has
        // one; a page without it causes no error.
        if (webView != null) {
            webView.onPause();
        }
        super.onBackend();
        execute("try{" + "onBackend();" + "}catch(e){;}");
    }

    /**
     * 执行Lua脚本
     * @param luaUrl
     */
    public void processLua(String luaUrl) {
        Log.i("i", "进来了----------------2" + luaUrl);
        if (luaUrl == null) {
            return;
        }
        String js = luaUrl;
        if (js.startsWith("lua:///?")) {
            js = js.replace("lua:///?", "");
        }
        js = js.replace("lua:///", "");

        JSONObject jsOBj = null;
        try {
            // Text that is not valid JSON ends the call here, after the stack trace is printed.
            jsOBj = new JSONObject(js);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringBuilder slua = new StringBuilder();

        // An optional head chunk is placed on its own line in front of the function, so it runs
        // first within the same Lua buffer.
        String head = (String) jsOBj.opt("head");
        if (head != null) {
            slua.append(head.toString());
            slua.append("\n");
        }
        String func = (String) jsOBj.opt("func");
        // Without a func key there is nothing to call, so the request is dropped.
        if (func == null) {
            CLog.d("webview", "进来了----------------4" + js);
            return;
        }
        slua.append(func);
        CLog.d("webview", "------------------" + slua.toString());
        Object arg = jsOBj.opt("arg");
        if (arg instanceof String) {
            String sarg = (String) arg;
            // An empty string argument produces a call with no arguments: {"func":"f","arg":""}
            // runs the Lua text f() through OSUtils.execute.
            if (sarg.length() == 0) {
                slua.append("()");
                Log.d(TAG, "exe lua no arg:" + slua.toString());
                OSUtils.execute(slua.toString(), pageSandbox);
            } else {
                while (true) {
                    int indexOf = sarg.indexOf("\\u");
                    if (indexOf == -1)
                        break;
                    String subc = sarg.substring(indexOf, indexOf + 6);
                    String decodeUnicode = decodeUnicode(subc);
                    sarg = sarg.replace(subc, decodeUnicode);
                }
                // The argument goes to Lua as a global rather than being spliced into the source
                // text, so quotes or brackets in it cannot change the code that runs:
                // {"func":"f","arg":"x"} runs f(webview_process_arg) with that global set to x.
                pageSandbox.pushGlobalObject("webview_process_arg", sarg);
                slua.append("(webview_process_arg)");
                Log.d(TAG, "exe lua with arg:" + slua.toString() + "============>:" + sarg);
                pageSandbox.runLuaBufferDirect(slua.toString(), null);
            }
        } else {
            // A missing argument, or one that is not a string such as a number or object, is not
            // passed on: the function is called with no arguments.
            Log.d(TAG, "Unknown Type: " + arg);
            slua.append("()");
            Log.d(TAG, slua.toString());
            pageSandbox.runLuaBufferDirect(slua.toString(), null);
        }

        // An optional sent value names a page function that is called with no arguments once the
        // Lua call has been started; execute is posted to the UI thread because the WebView may
        // only be used there.
        final String sent = jsOBj.optString("sent");
        if (StringUtils.isNotEmpty(sent)) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    execute(sent + "()");
                }
            });
        }
    }

    /**
     * 加载指定地址
     * @param src 网址
     */
    @Override
    public void loadURL(String src) {
        // An empty address, or one that arrives after onDestroy, only hides the progress bar
        // (unless it is already meant to be hidden) and loads nothing.
        if (StringUtils.isEmpty(src) || webView == null) {
            if (model.isBusyhidden() == false) {
                bar.setVisibility(View.GONE);
            }
            return;
        }
        if (this.initSrc == null) {
            this.initSrc = src;
        }

        // The current page address is passed so that relative addresses resolve against the page
        // already shown.
        String oldSrc = webView.getUrl();
        src = parseUrl(oldSrc, src);
        // parseUrl returns null only when a relative address cannot be combined with the current
        // page, and then nothing is loaded.
        if (src != null) {
            webView.loadUrl(src);
        }
    }


    private String parseUrl(String oldSrc, String src) {
        // The secure-code and user-SN placeholders are replaced with trimmed values, or with empty
        // text when the sandbox has none.
        String code = StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getSecureCode());
        String sn = StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getUserSN());
        src = src.replace("${SECURE_CODE}", code).replace("${USER_SN}", sn);
        // Anything that is already a valid URL, such as http, https or file, goes back unchanged
        // with no file lookup.
        if (URLUtil.isValidUrl(src)) {
            return src;
        }
        src = Uri.decode(src);
        String search = null;
        // The query string is split off so that only the path is looked up as a file; it is added
        // back onto the file URI at the end.
        int qry = src.indexOf('?');
        if (qry > 0) {
            search = src.substring(0, qry);
        } else {
            search = src;
        }
        File resolveFile = pageSandbox.resolveFile(search);
        boolean relatively = false;
        if (resolveFile == null || resolveFile.exists() == false) {
            if (search.startsWith("app://")) {
                relatively = true;
            } else {
                resolveFile = pageSandbox.getDataFile(search);
                if (resolveFile == null || resolveFile.exists() == false) {
                    resolveFile = new File(search);
                    if (resolveFile.exists() == false) {
                        relatively = true;
                    }
                }
            }
        }
        if (relatively && StringUtils.isNotEmpty(oldSrc)) {
            try {
                URL url = new URL(oldSrc);
                URL url2 = new URL(url, src);
                return url2.toString();
            } catch (MalformedURLException e) {
                // The user is told that the page was not found, and null is returned so loadURL
                // loads nothing.
                CAPManager.alert("page not found", src, "ok");
            }
        } else {
            Uri res = null;
            Context context = pageSandbox.getGlobalSandbox().getContext();
            try {
                // When Uri.fromFile throws, a content URI from the FileProvider is used on API 24
                // and above; the provider authority is the package name, a dot, and the configured
                // fileprovider name.
                res = Uri.fromFile(resolveFile);
            }catch (Exception e){
                e.printStackTrace();
                //Android 7.0以上
                if (Build.VERSION.SDK_INT >= 24) {
                    res = FileProvider.getUriForFile(
                            context, context.getPackageName()
                                    + "."
                                    + pageSandbox.getGlobalSandbox()
                                    .getConfig().getFileprovider(),
                            resolveFile);
                }
            }
            // For example page.html?x=1 that resolves to a local file gives that file's URI
            // followed by ?x=1.
            if (qry > 0) {
                return res.toString() + src.substring(qry);
            } else {
                return res.toString();
            }
        }
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lua handlers hold references into the Lua state, so each one is released here; the map
        // itself is not cleared.
        for (LuaFunction function : schemeHandlerMap.values()) {
            function.unref();
        }
        // Static field, so this clears any full-screen video view for every widget, not only this
        // one.
        xCustomView = null;
        // Loading a blank page stops the current content at once; the history clear and the null
        // reference are posted to the UI thread, and every later method that checks webView for
        // null then treats the widget as gone.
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


    /**
     * unicode 转换成 中文
     *
     * @param s
     * @return
     */
    private String decodeUnicode(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i > -1) {
            i += 2;
            int next = s.indexOf("\\\\u", i);
            out.append(String.valueOf((char) Integer.parseInt(next == -1 ? s.substring(i, s.length()) : s.substring(i, next), 16)));
            i = next;
        }
        return out.toString();
    }

    @Override
    public void onFront() {
        super.onFront();
        // Undoes onBackend's pause and takes focus back, unless the widget has already been
        // destroyed.
        if (webView != null) {
            webView.onResume();
            webView.requestFocus();
        }
    }


    /**
     * Handles full-screen video by moving the video view onto the window root and hiding the
     * normal container, reports load progress to the bar, and sends file-chooser requests to
     * take().
     */
    public class VideoWebChromeClient extends WebChromeClient {

        private void hideControls() {
            // API 30 and above use the insets controller to hide the status and navigation bars;
            // older versions set immersive full-screen flags on the decor view instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                RuntimeContext.getCurrentActivity().getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController windowInsetsController = RuntimeContext.getCurrentActivity().getWindow().getInsetsController();
                if (windowInsetsController != null) {
                    windowInsetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                RuntimeContext.getCurrentActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }

        private void showControls() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                RuntimeContext.getCurrentActivity().getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController windowInsetsController = RuntimeContext.getCurrentActivity().getWindow().getInsetsController();
                if (windowInsetsController != null) {
                    windowInsetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                // Clearing every flag restores the normal system bars on versions before API 30.
                RuntimeContext.getCurrentActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(0);
            }
        }

        /**
         * 这个函数是使视频播放全屏横屏执行
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            ((Activity) webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // The widget's container is hidden even when a custom view already exists and the new
            // request is refused just below.
            mainView.setVisibility(View.GONE);	// 如果已有全屏视图，直接结束新的视图

            // Only one full-screen view at a time: a second request is refused by telling its
            // callback that the view is already hidden.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((ViewGroup) webView.getRootView()).addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
            hideControls();
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            ((Activity) webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((ViewGroup) webView.getRootView()).addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;

            hideControls();

        }

        /**
         * 视频播完或者点击返回横屏退出全屏执行代码
         */
        @Override
        public void onHideCustomView() {
            // Ignored when no full-screen view is shown, so repeated hide calls do nothing.
            if (xCustomView == null || xCustomViewCallback == null) {//不是全屏播放状态

                return;
            }
            ((Activity) webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The callback is told first, then the video view is removed from the root, then the
            // normal container, portrait orientation and system bars come back.
            xCustomViewCallback.onCustomViewHidden();
            ((ViewGroup) webView.getRootView()).removeView(xCustomView);
            xCustomView = null;
            mainView.setVisibility(View.VISIBLE);
            showControls();
        }

        @Override
        public void onProgressChanged(WebView webView, int percent) {
            bar.setProgress(percent);
        }

        /**
         * The three openFileChooser overloads only store a single-address callback;
         * onShowFileChooser stores an array callback instead, and take() answers whichever one is
         * set.
         */
        public void openFileChooser( ValueCallback<Uri> valueCallback) {
            mUploadMessage = valueCallback;
            take();
        }

        public void openFileChooser( ValueCallback<Uri> valueCallback, String acceptType ) {
            mUploadMessage = valueCallback;
            take();
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            take();
        }

        @Override
        public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            mUploadCallbackAboveL = uploadMsg;
            take();
            // Returning true tells the WebView that the app will answer the callback itself, which
            // take() does on success, on cancel and on permission refusal.
            return true;
        }
    }

    public static VideoWebChromeClient videoWebChromeclient;

    public static View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;


    /**
     * Checks the storage permission, then opens the system picker for images; the result, or null
     * on cancel or refusal, goes to the array callback when set and otherwise to the single one.
     */
    public void take() {
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(pageSandbox.getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {

            @Override
            public void getPermissionSuccess(int requestCode) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                pageSandbox.getGlobalSandbox().pageContainer.startActivityForResult(
                        i,
                        111,
                        new PageController.PageActivityIntentCallback() {
                            @Override
                            public void onResult(int requestCode, int resultCode,
                                                 Intent intent) {

                                // A cancelled pick, or any result code other than OK, is answered
                                // with null so the page learns that no file was chosen.
                                if (resultCode == android.app.Activity.RESULT_OK) {
                                    if (requestCode == 111) {
                                        Uri result = intent.getData();
                                        if (mUploadCallbackAboveL != null) {
                                            Uri results[] = new Uri[]{result};
                                            mUploadCallbackAboveL.onReceiveValue(results);
                                        } else if (mUploadMessage != null) {
                                            mUploadMessage.onReceiveValue(result);
                                        }
                                    }
                                } else {
                                    if (mUploadCallbackAboveL != null) {
                                        mUploadCallbackAboveL.onReceiveValue(null);
                                    } else if (mUploadMessage != null) {
                                        mUploadMessage.onReceiveValue(null);
                                    }
                                }
                                // Both callbacks are cleared after every answer, so the next
                                // chooser request starts with no stale callback.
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

    /**
     * Decides how each link the page follows is handled, keeps the progress bar in step with page
     * loads, and shows prompts for certificate errors and load failures.
     */
    private final class TheWebViewClient extends WebViewClient {

        private Context context;

        public TheWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (webView == null) {
                    bar.setVisibility(View.GONE);
                }
                Log.d(TAG, "shouldOverrideUrlLoading url:---------" + url);
                // Checks are made on the decoded address, but a registered scheme handler receives
                // the original address.
                String decodedUrl = networkService.urldecode(url);
                String urlScheme = null;
                URI uri;
                try {
                    // When the decoded text is not a valid URI, the scheme is taken as the text
                    // before the first ://, or the whole text when it has none.
                    uri = new URI(decodedUrl);
                    urlScheme = uri.getScheme();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        String split[] = decodedUrl.split("://");
                        urlScheme = split[0];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (schemeHandlerMap.containsKey(urlScheme)) {
                    Log.d(TAG, "execute url:" + urlScheme + "---------" + url);
                    schemeHandlerMap.get(urlScheme).executeWithoutReturnValue(DelegateFactory.create(WebViewWidget.this), url);
                    return true;
                } else if (decodedUrl.startsWith("about:")) {
                    // about: addresses are swallowed and never loaded.
                    return true;
                } else if (decodedUrl.startsWith("lua:///")) {
                    // only the app's own pages may run Lua, not one loaded from the network
                    if (!URLUtil.isNetworkUrl(view.getUrl())) {
                        processLua(decodedUrl);
                    }
                    return true;
                }  else if (decodedUrl.startsWith("external:")) {

                    //调用外部系统打开链接
                    String realUrl = decodedUrl.substring("external:".length());

                    // The remainder is resolved like loadURL, against the current page, so
                    // relative and local paths also work; a result that is not a valid URL opens
                    // nothing.
                    realUrl = parseUrl(view.getUrl(), realUrl);
                    if(realUrl != null && URLUtil.isValidUrl(realUrl)) {
                        // 使用手机中可以打开的程序来打开

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // The MIME type guessed from the address is sent with it when known, which
                        // helps the system pick a suitable app.
                        String mime = MimeTypeUtils.getMimeType(realUrl);
                        if(mime != null){
                            intent.setDataAndType(Uri.parse(realUrl), mime);
                        }else{
                            intent.setData(Uri.parse(realUrl));
                        }

                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("Unable to open the url by using external program: " + realUrl, e);
                            // When no app can open the address, it is loaded inside the WebView
                            // instead.
                            view.loadUrl(realUrl);
                        }
                    }

                    return true;
                }else if (decodedUrl.endsWith(".pdf")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(decodedUrl));
                    context.startActivity(intent);
                    return true;

                } else if (decodedUrl.startsWith("file://") || decodedUrl.startsWith("content") || decodedUrl.startsWith("http")) {
                    // Returning false lets the WebView load these addresses itself; http also
                    // covers https.
                    return false;
                } else {
                    // Other schemes, for example tel:123, go to the system as a view intent.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
                    context.startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure above, such as no activity for an intent, falls back to letting the
                // WebView load the address.
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // 进度条显示
            if (model.isBusyhidden() == false && webView != null) {
                bar.setVisibility(View.VISIBLE);
            }
            if (webView == null && model.isBusyhidden() == false) {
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
            if (model.isBusyhidden() == false) {
                bar.setVisibility(View.GONE);
            }
        }


        //返回相应的字符串资源
        public String getString(int resId) {
            return context.getResources().getString(resId);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       final SslErrorHandler handler, SslError error) {
            // The message depends on the main certificate error, with a general text for other
            // kinds; a fixed suffix is always appended, and the user's choice is passed on as
            // proceed or cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String string = getString(R.string.webview_ssl_tips);
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    string = getString(R.string.webview_ssl_tips_1);
                    break;
                case SslError.SSL_EXPIRED:
                    string = getString(R.string.webview_ssl_tips_2);
                    break;
                case SslError.SSL_IDMISMATCH:
                    string = getString(R.string.webview_ssl_tips_3);
                    break;
                case SslError.SSL_NOTYETVALID:
                    string = getString(R.string.webview_ssl_tips_4);

                    break;
                default:
                    break;
            }
            string = string + getString(R.string.webview_ssl_tips_5);
            builder.setTitle(getString(R.string.webview_ssl_tips_title));
            builder.setMessage(string);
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
            // Showing the dialog can fail, for example when its window is no longer usable; the
            // failure is only logged.
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            if (model.isBusyhidden() == false) {
                bar.setVisibility(View.GONE);
            }

            // A sandbox page named error/no-connection.html, when it exists, is shown in place of
            // the failed page.
            String errorPageUrl = pageSandbox.resolveFile("error/no-connection.html").getAbsolutePath();
            if (errorPageUrl != null && new File(errorPageUrl).exists()) {
                try {
                    BufferedReader reader = null;
                    reader = new BufferedReader(new FileReader(errorPageUrl));
                    String line = null;
                    StringBuffer sb = new StringBuffer();
                    while ((line = reader.readLine()) != null) {
                        // Every placeholder that matches the pattern, such as ${currentUrl}, is
                        // replaced with the failing address in single quotes; lines are joined
                        // without line breaks.
                        sb.append(line.replaceAll("[$]+[{]+currentUrl[}]+", "'" + failingUrl + "'"));
                    }
                    // Loaded as HTML with the error folder as its base, so the page's relative
                    // resources resolve from that folder.
                    loadHTML(sb.toString(), "error");
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // When reading the file fails, its path is loaded directly instead.
                    loadURL(errorPageUrl);
                }
            }
        }
    }

    @Override
    public void loadHTML(Object html, String baseFolder) {
        try {
            if (html instanceof String) {
                // A folder name that is empty or does not start with / is resolved through the
                // page sandbox to an absolute path.
                if (TextUtils.isEmpty(baseFolder) || !baseFolder.startsWith("/")) {
                    baseFolder = pageSandbox.getFolder(baseFolder).getAbsolutePath();
                }
                baseFolder = "file://" + baseFolder + "/";
                webView.loadDataWithBaseURL(baseFolder, (String) html, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    public void _LUA_setOnPageFinished(Object onPageFinished) {
        this.onPageFinished = onPageFinished;
    }

    @Override
    public void showMessage(Map<String, Object> toast) {
        String title = toast.get("title") != null ? toast.get("title").toString() : null;
        String message = toast.get("message") != null ? toast.get("message").toString() : null;
        // The dialog stays for one second by default; an expireTime of 0 or text that is not a
        // number (NumberUtils.toFloat gives 0) also gives one second, while "2500" keeps it for
        // 2.5 seconds.
        float expire = 1000;
        if (toast.get("expireTime") != null) {
            expire = NumberUtils.toFloat(toast.get("expireTime").toString());
            if (expire == 0f) {
                expire = 1000;
            }
        }
        final AlertDialog alertView = new AlertDialog.Builder(webView.getContext()).create();
        alertView.setTitle(title);
        alertView.setMessage(message);
        // Not cancelable, so only the delayed dismiss closes it.
        alertView.setCancelable(false);
        alertView.show();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertView.dismiss();
            }
        }, (int) expire);
    }

    @Override
    public void setData(Object data) {
        // Applies only the keys present in the map; values other than a Map are ignored. showBusy
        // is applied only while the WebView still exists.
        if (data instanceof Map) {
            Map dataMap = (Map) data;
            String src = (String) dataMap.get("src");
            if (src != null) {
                setSrc(src);
            }

            Object disable = dataMap.get("disableFormData");
            if (disable != null) {
                setDisableFormData(disable);
            }

            disable = dataMap.get("enablePlugin");
            if (disable != null) {
                setEnablePlugin(disable);
            }

            disable = dataMap.get("zoomable");
            if (disable != null) {
                setZoomable(disable);
            }

            disable = dataMap.get("showBusy");
            if (disable != null && webView != null) {
                setShowBusy(disable);
            }

            String srcPackage = (String) dataMap.get("srcPackage");
            if (srcPackage != null) {
                setSrcPackage(srcPackage);
            }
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

    public void setSrcPackage(String srcPackage) {
        model.setSrcPackage(srcPackage);
        // Each package is opened at its index.html under the sandbox data path, the same way
        // onCreated does it.
        String url = pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html";
        loadURL(url);
    }

    public void setSrc(String src) {
        model.setSrc(src);
        loadURL(model.getSrc());
    }

    public boolean getDisableFormData() {
        return model.isDisableFormData();
    }

    public void setDisableFormData(Object disable) {
        if (disable != null) {
            // Accepts a Boolean or any value whose text BooleanUtils reads as a boolean, such as
            // true, yes or on; other text counts as false.
            boolean value = disable instanceof Boolean ? ((Boolean) disable) : BooleanUtils.toBoolean(disable.toString());
            model.setDisableFormData(value);
            if (model.isDisableFormData()) {
                webSettings.setSaveFormData(false);
                webView.clearFormData();
            }
        }
    }

    public boolean getEnablePlugin() {
        return model.isEnablePlugin();
    }

    public void setEnablePlugin(Object enable) {
        if (enable != null) {
            boolean value = enable instanceof Boolean ? ((Boolean) enable) : BooleanUtils.toBoolean(enable.toString());
            model.setEnablePlugin(value);
            if (model.isEnablePlugin()) {
                webSettings.setPluginState(WebSettings.PluginState.OFF); // 设置插件状态
            }
        }
    }

    public boolean getZoomable() {
        return model.isZoomable();
    }

    public void setZoomable(Object disable) {
        if (disable != null) {
            boolean value = disable instanceof Boolean ? ((Boolean) disable) : BooleanUtils.toBoolean(disable.toString());
            model.setZoomable(value);
            if (model.isZoomable()) {
                webSettings.setSupportZoom(true); // 设置可以支持缩放
                webSettings.setBuiltInZoomControls(true);
            }
        }
    }

    public boolean getShowBusy() {
        return !model.isBusyhidden();
    }

    public void setShowBusy(Object enable) {
        if (enable != null) {
            boolean value = enable instanceof Boolean ? ((Boolean) enable) : BooleanUtils.toBoolean(enable.toString());
            // Only the model changes here; the bar's visibility follows on the next page start or
            // finish.
            model.setBusyhidden(!value);
        }
    }

    @Override
    public LuaImage getContentSnapshot() {
        if (webView == null) {
            return null;
        }
        // On the main thread the snapshot is drawn directly, since waiting for the UI thread there
        // would never end.
        if (CAPManager.isMainThread()) {
            return getContentSnapshotInner();
        }
        final LuaImage[] imageWrapper = new LuaImage[1];
        synchronized (imageLock) {
            // The flag is raised before the work is posted, so the wait loop below cannot miss the
            // UI thread clearing it.
            genImage = true;
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageWrapper[0] = getContentSnapshotInner();
                    synchronized (imageLock) {
                        genImage = false;
                        imageLock.notifyAll();
                    }
                }
            });
            while (genImage) {
                try {
                    // Waits in one-second slices, holding the lock only between waits; on
                    // interrupt it notifies and keeps looping until genImage is false, so the
                    // image or null is always produced first.
                    imageLock.wait(1000);
                } catch (InterruptedException e) {
                    imageLock.notifyAll();
                }
            }
        }
        return imageWrapper[0];
    }

    private LuaImage getContentSnapshotInner() {
        android.graphics.Bitmap bmp = null;
        try {
            Picture picture = webView.capturePicture();
            // A page picture with no size falls back to drawing the whole activity window instead.
            if(picture.getWidth() > 0 && picture.getHeight() > 0){
                bmp = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bmp);
                canvas.drawPicture(picture);
                picture.draw(canvas);
            }else{
                Activity activity = (Activity) getPageSandbox().getGlobalSandbox().getContext();
                View rootView = activity.getWindow().getDecorView();
                bmp = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.RGB_565);
                Canvas c = new Canvas(bmp);
                rootView.draw(c);
            }

            // Every snapshot writes the same temp file, replacing the last one, so an earlier
            // LuaImage path shows the newest picture.
            File imageFile = new File(getPageSandbox().getGlobalSandbox().getTempRoot(), SNAP);
            try {
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                // PNG is lossless, so the quality value 80 has no effect; any failure writing the
                // file or building the image returns null.
                bmp.compress(Bitmap.CompressFormat.PNG, 80, new FileOutputStream(imageFile));
                return LuaImage.create(imageFile.getAbsolutePath());
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
