/*
 * A RelativeLayout-based root view that boots the script runtime the first time it is laid out.
 * setOption stores the container option and registers a one-shot layout listener that calls
 * initFrameWork. initFrameWork configures the Lua proxy and DNS list, builds the GlobalSandbox,
 * the fragment-backed page controller and the install controller, then either starts the sandbox
 * directly or hands the runtime choice to the install controller. Afterwards the sandbox calls
 * back through the implemented interfaces: getRootFile picks the storage root, boot names the
 * bootstrap application, initLuaPages pushes it, and onSystemStop tears the view down. The host
 * context is cast to Activity and FragmentActivity, so it must be a FragmentActivity.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPContainerOption;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.ConfigurationException;
import com.hp.eos.android.conf.Storage;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.PerfHelper;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.android.view.RootLayout;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PageContainerView extends RootLayout implements
        GlobalSandbox.GlobalRootPath, InstallControllCallBack, SizeManager {
    /**
     * Cached size returned by getSize; created on the first call and overwritten in place on later
     * calls.
     */
    public ESize currentSize;
    public PageController pageContainer;
    public InstallController bootstrapController;
    /**
     * Copied into the sandbox inside initFrameWork, so it only takes effect if set before the
     * first layout.
     */
    public boolean hasActionBar = true;
    /**
     * Set by setOption; initFrameWork tests its runtime to choose between starting the sandbox at
     * once and offering the runtime list.
     */
    private CAPContainerOption option;

    /**
     * Must be called before the view is laid out, because the framework starts only from the
     * listener registered here. The listener runs initFrameWork on the first global layout and
     * then removes itself, so later layouts do not rebuild the sandbox.
     */
    public void setOption(CAPContainerOption option) {
        this.option = option;
        CAPManager.setDefaultConfig(option);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean isFirst = true;

            @Override
            public void onGlobalLayout() {
                if (isFirst) {
                    isFirst = false;
                    initFrameWork();
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    public void setHasActionBar(boolean hasActionBar) {
        this.hasActionBar = hasActionBar;
    }

    public PageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageContainerView(Context context) {
        super(context);
    }

    /**
     * Reads the int as four bytes, lowest byte first; e.g. 0x0101A8C0 gives 192.168.1.1. Masking
     * after each shift drops the sign bits, so a negative int still yields parts from 0 to 255.
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * Runs once, from the first layout. The sandbox is created before the page and install
     * controllers, which take it in their constructors. The current activity is registered before
     * the dialog service binds to that activity's decor view.
     */
    public void initFrameWork() {
        String proxyHost = System.getProperty("http.proxyHost");
        String prot = System.getProperty("http.proxyPort");
        // A missing proxy port becomes 0.
        long port = (prot == null ? 0 : Integer.parseInt(prot));
        LuaState.setProxy(proxyHost, port);

        try {
            List<String> servers = new ArrayList<String>();
            WifiManager mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (mWifiManager != null) {
                DhcpInfo dchpInfo = mWifiManager.getDhcpInfo();
                String dc1 = intToIp(dchpInfo.dns1);
                if (!"0.0.0.0".equals(dc1)) {
                    servers.add(intToIp(dchpInfo.dns1));
                    servers.add(intToIp(dchpInfo.dns2));
                }
            }

            // Fixed addresses are appended after any DHCP servers, so the joined comma-separated
            // list puts the DHCP servers first.
            servers.add("114.114.114.114");
            servers.add("8.8.8.8");
            if (servers.size() > 0) {
                LuaState.setDNSServers(StringUtils.join(servers, ","));
            }

            if (servers.size() > 0) {
                LuaState.setDNSServers(StringUtils.join(servers, ","));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBackground(this);
        beginInitEnv();
        CAPManager.setCurrentActivity((Activity) getContext());
        globalSandbox = new GlobalSandbox(getContext(), PageContainerView.this);
        globalSandbox.setHasActionBar(hasActionBar);
        pageContainer = new PageControllerImpl(((FragmentActivity) getContext()).getSupportFragmentManager(),
                globalSandbox, getId(),PageContainerView.this);

        bootstrapController = new InstallController(getContext(), globalSandbox,
                this);

        globalSandbox.dialogService.initDialogService((ViewGroup) CAPManager.getCurrentActivity().getWindow().getDecorView(), this);
        SystemConfig config = null;
        try {
            config = CAPManager.getDefaultConfig();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        // When this test holds, the sandbox starts at once with the default config, which is
        // skipped if loading it failed, and the battery level is sampled. Otherwise the runtime
        // list below is built.
        if (option != null && !"on".endsWith(option.runtime)) {
            if (config != null) {
                globalSandbox.setConfig(config);
                globalSandbox.start(pageContainer, bootstrapController);
            }
            batteryLevel();
            return;
        }
        Properties properties = config.getProperties();
        // Entries have the form name=label. A default=Default entry comes first unless
        // runtime.default is configured.
        List<String> runtimes = new ArrayList<String>();
        if (!properties.containsKey("runtime.default")) {
            runtimes.add("default=Default");
        }

        for (String key : (Set<String>) (Set) properties.keySet()) {
            if (key.startsWith("runtime.")) {
                // substring(8) drops the eight-character "runtime." prefix; e.g. runtime.test=Test
                // yields "test=Test", while a bare "runtime." key is skipped as empty.
                String temp = key.substring(8);
                if (StringUtils.isNotEmpty(temp)) {
                    runtimes.add(temp + "=" + properties.getProperty(key));
                }
            }
        }
        // Startup continues inside askForEnv with the properties and the built list. Battery
        // sampling is not started on this path.
        bootstrapController.askForEnv(properties, runtimes, this, pageContainer,
                bootstrapController);
    }

    /**
     * Recursively prints to standard output the absolute path of a directory and of every file
     * beneath it.
     */
    public void getLibsInfo(File file) {
        System.out.println("file=====" + file.getAbsolutePath());
        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                getLibsInfo(f);
            } else {
                System.out.println("file=====1" + f.getAbsolutePath());
            }
        }
    }

    /**
     * 功能描述: 设置背景
     */
    public void setBackground(RelativeLayout view) {
        // Drawables are looked up by name in the app's own package at run time, and getIdentifier
        // returns 0 for a name it cannot find.
        view.setBackgroundResource(this.getResources().getIdentifier("splash", "drawable", getContext().getPackageName()));
        ImageView logoImageView = new ImageView(view.getContext());
        logoImageView.setBackgroundResource(this.getResources().getIdentifier("logo", "drawable", getContext().getPackageName()));
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams prgrsParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        prgrsParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    /**
     * The install callback stages below have empty bodies here, so they do nothing for this view.
     */
    @Override
    public void registerGlobalServices(GlobalSandbox globalSandbox)
            throws InitializeException {
    }

    @Override
    public void registerWidgets() throws InitializeException {
    }

    @Override
    public void installResources() throws InitializeException {
    }

    @Override
    public void initialEnvironment(GlobalSandbox globalSandbox)
            throws InitializeException {
    }

    @Override
    public void dealInitializeException() {
    }

    @Override
    public String getWeixinID() {
        return null;
    }

    /**
     * Chooses the directory for app data. The order is: a path saved earlier for this version and
     * environment; the internal files dir when external storage is unusable or not configured; the
     * external volume holding extFile; any other writable external volume; and finally root or
     * extFile. The volume checks require free space above the configured minimum, but the last
     * fallback takes its result without a check.
     */
    @Override
    public File getRootFile() {

        SystemConfig config = globalSandbox.config;
        // The key joins a fixed prefix, the app version and the env, so each version/env pair
        // remembers its own path. The saved path is used only if it still exists and is writable.
        String tempPath = PerfHelper
                .getStringData("current_version_root_path_key"
                        + config.getAppVersion() + config.getEnv());
        if (!StringUtils.isEmpty(tempPath)) {
            File tempFile = new File(tempPath);
            if (tempFile.exists() && tempFile.canWrite()) {
                return tempFile;
            }
        }

        // The limit is configured in megabytes; e.g. 50 gives 50*1024*1024 = 52428800 bytes.
        long minSize = config.getStorageMinLimit() * 1024L * 1024;
        File root = null;
        File extFile = getContext().getExternalFilesDir("");

        // In debug builds the public external storage root replaces the app-specific external dir.
        if (SystemConfig.isDebug)
            extFile = Environment.getExternalStorageDirectory();

        ArrayList<String> extPath = DeviceServiceImpl.getExtSDCardPaths();
        // Internal storage is tried when there is no external card list or external dir, the media
        // is not mounted, or the config does not ask for SD card storage. If internal storage
        // lacks space, root stays set and the external volumes are still tried.
        if (extPath == null || extPath.size() == 0 || extFile == null
                || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                || !extFile.exists()
                || config.getStorage() != Storage.SDCARD) {
            root = getContext().getFilesDir();
            Map<String, Object> map = DeviceServiceImpl.getFileInfo(root);
            if (map != null && map.containsKey("freeSpace")
                    && (Long) map.get("freeSpace") > minSize) {
                return root;
            }
        }

        // Guarding on extFile keeps both loops from calling getAbsolutePath on null.
        int size = (extPath == null || extFile == null) ? 0 : extPath.size();

        // First pass: only the first writable volume containing extFile is examined, and the loop
        // stops there whether or not it has room. On success it returns extFile, not the volume
        // root.
        for (int i = 0; i < size; i++) {
            String path = extPath.get(i);
            File extFileA = new File(path);
            if (extFileA.isDirectory() && extFileA.canWrite()
                    && extFile.getAbsolutePath().startsWith(extFileA.getAbsolutePath())) {
                Map<String, Object> map = DeviceServiceImpl.getFileInfo(extFileA);
                if (map != null && map.containsKey("freeSpace") && (Long) map.get("freeSpace") > minSize) {
                    return extFile;
                }
                break;
            }
        }

        // Second pass: any other writable volume with enough space, returned as the volume root
        // itself.
        for (int i = 0; i < size; i++) {
            String path = extPath.get(i);
            File extFileA = new File(path);
            if (extFileA.isDirectory() && extFileA.canWrite()
                    && !extFile.getAbsolutePath().startsWith(extFileA.getAbsolutePath())) {
                Map<String, Object> map = DeviceServiceImpl.getFileInfo(extFileA);
                if (map != null && map.containsKey("freeSpace") && (Long) map.get("freeSpace") > minSize) {
                    return extFileA;
                }
            }
        }
        // root is non-null only when the internal branch above ran, so a full internal dir still
        // takes precedence over extFile here.
        if (root != null) {
            return root;
        }
        return extFile;
    }


    /**
     * Names the application that bootApp pushes, or "Bootstrap" when the sandbox has no config.
     */
    @Override
    public String boot() {
        if (globalSandbox.config == null) {
            return "Bootstrap";
        }
        return globalSandbox.config.getAppBootstrap();
    }

    /**
     * Popping every page finishes the hosting activity.
     */
    @Override
    public void onPopAll() {
        if(globalSandbox.getContext() != null){
            ((Activity)globalSandbox.getContext()).finish();
        }
    }

    /**
     * Set by destory so that repeated teardown calls return early.
     */
    public boolean isDestory;

    /**
     * Clears the .tempApp directory under the sandbox root on a background thread, forwards any
     * push payload, pushes the bootstrap application and reports the foreground event. The page
     * push does not wait for the deletion.
     */
    @Override
    public void initLuaPages() {
        ThreadPool.executeBack(new Runnable() {
            public void run() {
                File decoderTemp = new File(globalSandbox.getRoot(),"/.tempApp");
                if(decoderTemp.exists()){
                    try {
                        FileUtils.deleteDirectory(decoderTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // 音量键调节媒体音量
        ((Activity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // 推送参数的读取
        final Object value = ((Activity) getContext()).getIntent()
                .getSerializableExtra("body");
        // The payload is stored under notification_data and also dispatched as an event on its own
        // thread. That dispatch therefore does not block bootApp, and its order relative to
        // bootApp is not fixed.
        if (value != null) {
            globalSandbox.put("notification_data", value);
            // 向lua传递通知点击事件
            new Thread() {
                @Override
                public void run() {
                    PushNotificationEvent event = new PushNotificationEvent(String
                            .valueOf(value));
                    globalSandbox.dispatchEvent(event);
                }
            }.start();
        }
        bootApp();
        CAPManager.OnForegroundOrBackgroundEvent("OnForeground");
    }

    /**
     * Pushes an Action for the application named by boot(), with an empty context map, onto the
     * page controller.
     */
    public void bootApp() {
        Action action = new Action();
        action.setApplicationId(boot());
        action.setAppContext(new AppContext(new HashMap<String, Object>()));
        pageContainer.push(action);
    }

    public void beginInitEnv() {

    }

    /**
     * References the one-shot battery receiver, which unregisters itself on its first delivery.
     */
    BroadcastReceiver batteryLevelReceiver;

    /**
     * Reads the battery level once. ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver
     * is delivered the current state on registration.
     */
    private void batteryLevel() {
        batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                // The level is a percentage of scale; e.g. raw 45 of scale 50 gives 90. Missing
                // extras leave -1, which is stored as the string "-1".
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                LUA_DeviceInfoService.batteryLevel = level + "";
            }

        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getContext().registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }

    @Override
    public void onSystemStop() {
        destory();
    }

    public boolean isDestroy() {
        return isDestory;
    }

    /**
     * Detaches this view from its parent, then destroys the sandbox. An exception skips the
     * remaining step but is only logged. The view is still marked destroyed and the controller
     * references are dropped, so a second call does nothing.
     */
    public void destory() {
        if (isDestory) {
            return;
        }
        try {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(PageContainerView.this);
            }
            globalSandbox.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isDestory = true;
        pageContainer = null;
        bootstrapController = null;
    }

    /**
     * Each call returns the same ESize instance, refreshed with the view's size. In landscape,
     * width and height are swapped; e.g. a 1920x1080 view reports width 1080 and height 1920. The
     * first call stores the raw size without that swap.
     */
    @Override
    public ESize getSize() {
        if (currentSize != null) {
            if (Configuration.ORIENTATION_LANDSCAPE == this.getResources().getConfiguration().orientation) {
                currentSize.width = this.getHeight();
                currentSize.height = this.getWidth();
            } else {
                currentSize.width = this.getWidth();
                currentSize.height = this.getHeight();
            }
            return currentSize;
        }
        currentSize = new ESize(getWidth(), getHeight());
        return currentSize;
    }

    /**
     * The view id is also the container id given to the page controller in initFrameWork.
     */
    @Override
    public int getPageId() {
        return getId();
    }
}
