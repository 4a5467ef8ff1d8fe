/*
 * Bridges script calls onto the platform services held by a GlobalSandbox: the constructor copies
 * each service reference out of the sandbox, and most public methods simply forward their
 * arguments to one of them. Calls that need to know which app or page is active resolve it from
 * the LuaState stored by setCurrentState, so that method must run before getTopPageSandbox,
 * presentModal, unzip, reset, exit or the photo methods. Two pieces of state are shared across
 * calls: currentOrientation links presentModal to dismissModal, and currentState links successive
 * setScreenAutoRotation calls. The modal and photo flows are asynchronous; they finish on
 * background or UI threads and report back through callbacks taken from the parameter map.
 */
package com.hp.eos.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.BaseService;
import com.hp.eos.android.service.CameraService;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.ImageCropService;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class LuaHelper implements LuaTableCompatibleState{

    private static final String TAG = LuaHelper.class.getSimpleName();

    /**
     * Null until setCurrentState runs; OSUtils.getSandbox turns it into the owning AppSandbox
     * whenever a call needs the current app or page.
     */
    private LuaState state;
    GlobalSandbox globalSandbox;
    /**
     * The services are read from globalSandbox once, in the constructor, so if the sandbox's
     * fields are later reassigned, these references will not change with them.
     */
    private BaseService baseService;
    private NetworkService networkService;
    private AppSwitchService appSwitchService;
    private NativeActivityService nativeActivityService;
    private DeviceService deviceService;
    private CameraService cameraService;
    private HttpService httpService;
    private DialogService dialogService;
    /**
     * Holds -1 when no orientation is saved. presentModal stores the activity's requested
     * orientation here before forcing a direction, and dismissModal restores it and sets the field
     * back to -1.
     */
    int currentOrientation = -1;
    /**
     * Request code for the crop activity; onResult accepts a result only when its request code
     * equals this value.
     */
    private int EDIT_PICTURE = 0x39f;
    /**
     * Configuration orientation captured when auto-rotation is switched on. Its initial 0 matches
     * neither the portrait nor the landscape constant, so switching rotation off before it was
     * ever on leaves the orientation as it is.
     */
    public int currentState = 0;

    public LuaHelper(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
        baseService = globalSandbox.baseService;
        networkService = globalSandbox.networkService;
        appSwitchService = globalSandbox.appSwitchService;
        nativeActivityService = globalSandbox.nativeActivityService;
        deviceService = globalSandbox.deviceService;
        cameraService = globalSandbox.cameraService;
        httpService = globalSandbox.httpService;
        dialogService = globalSandbox.dialogService;


    }

    /**
     * Must be called before any method that resolves the sandbox from the state.
     */
    @Override
    public void setCurrentState(LuaState state) {
        this.state = state;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public String dump(Object object){
        return baseService.dump(object);
    }


    /**
     * Each navigation method wraps the raw script map in an AppContext and hands it to the
     * app-switch service.
     */
    public void switchApp(Map<String, Object> params) {
        appSwitchService.switchApp(new AppContext(params));
    }

    public void popAndPushApp(Map<String, Object> params) {
        appSwitchService.popAndPushApp(new AppContext(params));
    }

    public void pushApp(Map<String, Object> params) {
        appSwitchService.pushApp(new AppContext(params));
    }

    public void switchPage(Map<String, Object> params) {
        appSwitchService.switchPage(new AppContext(params));
    }

    public void pushPage(Map<String, Object> params) {
        appSwitchService.pushApp(new AppContext(params));
    }

    public void popApp(Map<String,Object> params){
        appSwitchService.popApp(new AppContext(params));
    }

    public void popPage(Map<String, Object> params) {
        appSwitchService.popPage(new AppContext(params));
    }

    /**
     * The page sandboxes form a stack whose last element is the visible page; with pages [A, B, C]
     * this returns C. A null or empty list yields null.
     */
    public PageSandbox getTopPageSandbox() {
        AppSandbox appSandbox = OSUtils.getSandbox(this.state);
        List<PageSandbox> pageSandboxStack = appSandbox.getPageSandboxs();
        return pageSandboxStack == null ||
                pageSandboxStack.size() < 1 ? null : pageSandboxStack.get(pageSandboxStack.size() - 1);
    }

    /**
     * The target page is taken from the sandbox in the parameters when that sandbox is a
     * PageSandbox; otherwise the top page of the current app is used.
     */
    public void presentModal(Map<String,Object> param){
        PageSandbox pageSandbox = null;
        DefaultSandbox defaultSandbox = new AppContext(param).getSandbox();
        if (defaultSandbox instanceof PageSandbox) {
            pageSandbox = (PageSandbox) defaultSandbox;
        } else {
            pageSandbox = getTopPageSandbox();
        }

        final PageSandbox page = pageSandbox;
        // Concatenating with "" turns a missing value into the text "null", which parses as false;
        // only a case-insensitive "true" enables the flag.
        boolean autoDestory = Boolean.parseBoolean(String.valueOf("" + param.get("autoDestory")));
        final boolean isautodestroy = autoDestory;
        boolean isUseview = Boolean.parseBoolean(""+param.get("useview"));
        final boolean isView = isUseview;
        final Object callBack = param.get("onNavBack");
        // When a direction is given, the current requested orientation is saved for dismissModal
        // first. The value "right" forces landscape; any other value, including null, forces
        // portrait.
        if(param.containsKey("direction")) {
            currentOrientation = CAPManager.getCurrentActivity().getRequestedOrientation();
            if ("right".equals("" + param.get("direction"))) {
                CAPManager.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                CAPManager.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // If the model map fails to parse or yields no model, the method returns here, so no
        // background presentation is scheduled.
        if(param.get("model") instanceof Map) {
            ModelData data = ModelDataFactory.parse((Map<String, Object>) param.get("model"));
            if(data == null) return;
            ViewModel viewModel = (ViewModel) WidgetFactory.createModel(data);
            if(viewModel == null) return;
            ViewWidget _widget = (ViewWidget) WidgetFactory.createWidget(viewModel, page);
            _widget.setHidden(false);

        }
        final Map<String, Object> context = param;
        // The widget is built from the model on a background thread, and only the present call is
        // posted to the UI thread. The model path always passes true for auto-destroy; the
        // supplied-widget path honours the autoDestory flag instead.
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                if (context.get("model") instanceof Map) {
                    ModelData data = ModelDataFactory.parse((Map<String, Object>) context.get("model"));
                    if(data == null) return;
                    ViewModel viewModel = (ViewModel) WidgetFactory.createModel(data);
                    if(viewModel == null) return;
                    ViewWidget _widget = (ViewWidget) WidgetFactory.createWidget(viewModel, page);
                    _widget.setHidden(false);
                    final ViewWidget _pWidget = _widget;
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // useview selects presentView, which takes no callback; otherwise
                            // presentModal also receives the onNavBack value.
                            if (isView) {
                                nativeActivityService.presentView(_pWidget, true, true, currentOrientation);
                            } else {
                                nativeActivityService.presentModal(_pWidget, true, true, currentOrientation, callBack);
                            }
                        }
                    });
                } else if (context.get("widget") instanceof ViewWidget) {
                    final ViewWidget _pWidget = (ViewWidget) context.get("widget");
                    _pWidget.setHidden(false);
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isView) {
                                nativeActivityService.presentView(_pWidget, true, isautodestroy, currentOrientation);
                            } else {
                                nativeActivityService.presentModal(_pWidget, true, isautodestroy, currentOrientation, callBack);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread. It reapplies the saved orientation only if one was saved and it
     * differs from the current request, then clears it to -1 so a second dismiss restores nothing.
     */
    public void dismissModal() {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((currentOrientation != -1) && currentOrientation != CAPManager.getCurrentActivity().getRequestedOrientation()) {
                    CAPManager.getCurrentActivity().setRequestedOrientation(currentOrientation);
                }
                currentOrientation = -1;
                nativeActivityService.dismissModal();
            }
        });

    }

    /**
     * params must be a Map, or the cast throws ClassCastException; the activity is pushed on top
     * of the current top page, using the "name" entry.
     */
    public void pushActivity(Object params){
        AppContext context = new AppContext((Map<String, Object>) params);
        nativeActivityService.pushActivity(this.getTopPageSandbox(), String.valueOf(context.get("name")), context);
    }

    /**
     * The service is looked up in the registry under the key "appmanagement" and cast, so the
     * entry registered under that key must be an AppManagementService.
     */
    public void scanApps() {
        AppManagementService appManagementService = (AppManagementService)
                globalSandbox.getESRegistry().getService("appmanagement");
        appManagementService.scan();
    }


    public void _COROUTINE_startBusy(String title, String msg){
        dialogService.startBusy(title, msg);
    }

    public void _COROUTINE_stopBusy() {
        dialogService.stopBusy();
    }

    public void _COROUTINE_stopAllBusy() {
        dialogService.stopAllBusy();
    }

    public Object tojson(String str){
        return baseService.tojson(str);
    }

    public String tostring(Object obj){
        return baseService.tostring(obj);
    }

    public String urlencode(String data) {
        return networkService.urlencode(data);
    }

    public String urldecode(String data) {
        return networkService.urldecode(data);
    }

    public void setProgress(float f) {
        dialogService.setProgress(f);
    }


    /**
     * Returns null when outdir is null.
     */
    public String unzip(String zipfile, String outdir, boolean removeunzipfile) {
        if (outdir == null) {
            return null;
        }

        // The zip is not opened from the zipfile argument itself: it is looked up in the sandbox
        // temp root under the 32-character hex MD5 of that string, so zipfile works as a key.
        AppSandbox page = OSUtils.getSandbox(state);
        File f = new File(page.getGlobalSandbox().getTempRoot(), new String(Hex.encodeHex(DigestUtils.md5(zipfile))));

        if (page != null) {
            // outdir is resolved to an absolute path inside the app sandbox's data area before
            // extraction.
            outdir = page.getDataFile(outdir).getAbsolutePath();
        }

        // An IOException is only logged, and outdir is still returned, so the return value does
        // not show whether extraction succeeded.
        try {
            ZipUtil.unzip(f, outdir);
            Log.d(TAG, f.getAbsolutePath() + "<<<" + "==================unzip================>>>" + outdir);
        } catch (IOException e) {
            Log.w(TAG, "Unable to unzip the resource: " + f.getAbsolutePath() + " to " + outdir, e);
        }

        // The source archive is deleted whether or not extraction succeeded.
        if (removeunzipfile){
            FileUtils.deleteQuietly(f);
        }

        return outdir;
    }

    public void reset(boolean clearWebData){
        OSUtils.getSandbox(this.state).getGlobalSandbox().reset(clearWebData);
    }

    public void sendEmail(Object data){
        deviceService.sendEmail(data);
    }

    public void phonecall(String data){
        deviceService.phonecall(data);
    }

    public void phonesms(Object data){
        deviceService.phonesms(data);
    }

    public Object load(String key, String data){
        return baseService.load(key, data);
    }

    public void save(String key, Object data, String radio){
        baseService.save(key, data, radio);
    }

    public void save(String key, Object data, String radio, Double index){
        baseService.save(key, data, radio, index);
    }

    public String md5String(String data) {
    	return baseService.md5String(data);
    }

    public String fileMd5(String data) {

    	return baseService.fileMd5(data);
    }


    public boolean isWLAN() {
        return deviceService.isWLAN();
    }

    @UIThread
    public void navigateURL(String url) {
        toURL(url);
    }

    @UIThread
    public void toURL(String url) {
        // ACTION_VIEW lets the system choose the handler for the URL scheme; if no activity can
        // handle it, startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        CAPManager.getCurrentActivity().startActivity(it);
    }


    public void registerPush() {

    }


    /**
     * Tears down the whole global sandbox that owns the current app, not just the current page.
     */
    public void exit(int param) {
        OSUtils.getSandbox(this.state).getGlobalSandbox().destroy();
    }

    public boolean isNull(Object obj){
        return obj == null;
    }


    /**
     * Takes a photo and then passes it to a crop service that lives in the host application. The
     * crop service receives the full parameter map. An existing, non-empty cropped path is wrapped
     * as a LuaImage and given to onsuccess; an empty result calls oncancel. Reflection or crop
     * failures are only printed, and neither callback fires.
     */
    public void advancedTakePhoto(final Map<String, Object> param) {
        final PageSandbox ps = this.getTopPageSandbox();
        final LuaFunction onsuccess = (LuaFunction) param.get("onsuccess");
        final LuaFunction oncancel = (LuaFunction) param.get("oncancel");

        cameraService.takePhoto(ps, new CameraService.OnCapture() {
            @Override
            public void onSuccess(final String path) {
                if (path != null && new File(path).exists()){
                    try {
                        // The crop service lives in the host application and is looked up reflectively.
                        Class<?> clazz = Class.forName("com.hp.marykay.lua.ImageCropServiceImpl");
                        // field.get(null) reads a static field, so imageCropService must be a
                        // public static field; getMethod also requires a public crop method with
                        // exactly these four parameter types.
                        Field field = clazz.getField("imageCropService");
                        Object object = field.get(null);

                        Method method = clazz.getMethod("crop", String.class, PageSandbox.class, Map.class, ImageCropService.OnCrop.class);
                            method.invoke(object, path, ps,param, new ImageCropService.OnCrop() {
                            @Override
                            public void onSuccess(String cropImage) {
                                if (StringUtils.isNotEmpty(cropImage)) {
                                    if (new File(cropImage).exists()) {
                                        LuaImage image = LuaImage.initByPath(cropImage);
                                        // The original capture is deleted only when it lies under
                                        // the sandbox temp root; files elsewhere are kept.
                                        if(path.startsWith(ps.getGlobalSandbox().getTempRoot().getAbsolutePath()))
                                            FileUtils.deleteQuietly(new File(path));
                                        onsuccess.executeWithoutReturnValue(image);
                                    }
                                } else {
                                    oncancel.executeWithoutReturnValue();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void oncancel() {
                oncancel.executeWithoutReturnValue();
            }

        });
    }

    public void takePhoto(Map<String, Object> param) {
        takeSystemPhoto(param);
    }

    private void takeSystemPhoto(Map<String, Object> param){
        PageSandbox ps = this.getTopPageSandbox();
        // allowsCrop must be present as a Boolean, because unboxing a missing value throws
        // NullPointerException before the camera starts.
        final boolean allowsEditing = (Boolean) param.get("allowsCrop");
        final LuaFunction onsuccess = (LuaFunction) param.get("onsuccess");
        final LuaFunction oncancel = (LuaFunction) param.get("oncancel");
        // When "camera" is present, its text form is parsed, and "true" requests the front camera;
        // when absent, the camera service's default is used.
        Object ok = param.get("camera");
        final PageSandbox pageSandbox = ps;
        CameraService.OnCapture oncapture = new CameraService.OnCapture(){

            @Override
            public void onSuccess(String path) {
                if (path != null && new File(path).exists()){
                    try {

                        // Without cropping, the captured file goes straight to onsuccess as a
                        // LuaImage.
                        if(!allowsEditing) {
                            if (new File(path).exists()) {
                                final LuaImage image = LuaImage.initByPath(path);
                                onsuccess.executeWithoutReturnValue(image);
                            }
                        } else {
                            Intent intent = new Intent("com.android.camera.action.CROP");
                            Context context = globalSandbox.getContext();
                            Uri uri;
                            // From Android N onward, file URIs cannot be shared with other apps,
                            // so the input is exposed through FileProvider. The authority is the
                            // package name plus "." plus the configured provider name, and read
                            // access is granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                uri = FileProvider.getUriForFile(context,context.getPackageName() + "." + pageSandbox.getGlobalSandbox().getConfig().getFileprovider(), new File(path));
                            } else {
                                uri = Uri.fromFile(new File(path));
                            }
                            intent.setDataAndType(uri,  "image/*");
                            intent.putExtra("crop", "true");
                            intent.putExtra("return-data", false);
                            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                            // The output name is a fourteen-digit timestamp followed by
                            // "_crop.jpg", written to a tmppic folder in external cache that is
                            // created on demand.
                            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            String filename =	timeStampFormat.format(new Date()) + "_crop.jpg";
                            File file=new File(globalSandbox.getContext().getExternalCacheDir().getAbsolutePath() + "/tmppic");
                            if(!file.exists()) {
                                file.mkdirs();
                            }
                            final String tmpPath = new File(file,filename).getAbsolutePath();
                            // The crop app must write the output, so on N and later every activity
                            // that resolves the crop intent is granted read and write access to
                            // the output URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(context,context.getPackageName() + "." + pageSandbox.getGlobalSandbox().getConfig().getFileprovider(), new File(tmpPath));
                                PackageManager packageManager = context.getPackageManager();
                                List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            } else {
                                uri = Uri.fromFile(new File(tmpPath));
                            }
                            intent.putExtra("output",uri);
                            // Only RESULT_OK with the matching request code delivers the cropped
                            // file. A cancelled crop calls neither onsuccess nor oncancel.
                            globalSandbox.pageContainer.startActivityForResult(intent, EDIT_PICTURE, new PageController.PageActivityIntentCallback() {
                                @Override
                                public void onResult(int requestCode, int resultCode, Intent data) {
                                    if (resultCode == Activity.RESULT_OK && requestCode == EDIT_PICTURE) {
                                        try {
                                            LuaImage image = LuaImage.initByPath(tmpPath);
                                            onsuccess.executeWithoutReturnValue(image);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void oncancel() {
                oncancel.executeWithoutReturnValue();
            }

        };

        if (ok != null){
            boolean frontCamera1 = Boolean.parseBoolean("" + ok);
            cameraService.takePhoto(ps, oncapture, frontCamera1);
        } else {
            cameraService.takePhoto(ps, oncapture);
        }
    }

    /**
     * Passing exactly 1.0 remembers the current orientation and enables sensor rotation. Any other
     * value locks the screen back to the remembered portrait or landscape, and does nothing if
     * neither was remembered.
     */
    public void setScreenAutoRotation(float param) {
        Activity activity = CAPManager.getCurrentActivity();
        if (param == 1.0f) {
            currentState = activity.getResources().getConfiguration().orientation;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if(currentState == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if(currentState == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
}
