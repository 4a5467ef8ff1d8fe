/*
 * Owns one runtime instance: start runs setup on a background thread, where createSandbox lays out
 * storage folders under a per-screen-width root, stores server and path values in the map, and
 * builds the database, services and prepackaged app file manager. scanApps and scanApp read a
 * language-specific manifest from each app folder and register an AppSandbox in
 * MobilityAppRegistry. RuntimeContextListeners hear when setup has finished and, from destroy,
 * when the system stops. destroy tears down apps, services, pages and caches, then nulls the
 * service fields.
 */
package com.hp.eos.android.sandbox;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.R;
import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.database.SystemDatabaseImpl;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.app.ManifestVersionMapping;
import com.hp.eos.android.sandbox.app.MobilityAppRegistry;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.AppSwitchServiceImpl;
import com.hp.eos.android.service.BaseService;
import com.hp.eos.android.service.BaseServiceImpl;
import com.hp.eos.android.service.CacheImageDBService;
import com.hp.eos.android.service.CameraService;
import com.hp.eos.android.service.CameraServiceImpl;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.NetworkServiceImpl;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.service.dialog.DialogServiceImpl;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.ZipUtil;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.prepkg.reader.PrepkgFileManager;
import com.hp.eos.prepkg.reader.model.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class GlobalSandbox extends DefaultSandbox implements GlobalSandboxDelegate{

    private static final String TAG = GlobalSandbox.class.getSimpleName();
    public final static String TEMP_FOLDER_PREFIX = "!"; //扫描时跳过 !开头的临时文件夹

    /**
     * Layout reference width in pixels; in this class it is only stored and returned.
     */
    public int baselineWidth = 320;
    public GlobalRootPath globalPath;

    /**
     * start iterates over a copy of this list, so a listener may add or remove listeners from
     * inside onSystemStart.
     */
    private final List<RuntimeContextListener> allListener = new ArrayList<RuntimeContextListener>(6);

    public Context mContext;
    public PageController pageContainer;

    /**
     * rootBase is the provider's base folder, or the internal files folder after a fallback; root
     * is rootBase/storageHome/displayWidth, and apps, data and tmp sit under root.
     */
    private File root;
    private File rootBase;
    private File appsRoot;
    private File dataRoot;
    private File tempRoot;

    private MobilityAppRegistry registry;
    private ESRegistry mESRegistry;
    /**
     * Reset to false by createSandbox and set true only at the end of start's thread; addListener
     * uses it to notify late listeners at once.
     */
    private boolean started;

    private boolean hasActionBar=true;

    public SystemConfig config;

    public NativeActivityService nativeActivityService;
    public SystemDatabase systemDatabase;
    public DialogService dialogService;
    public PrepkgFileManager prepkgFileManager;
    public String preInstallPackagePath;

    public HttpService httpService;
    public AppSwitchService appSwitchService;
    public CameraService cameraService;
    public BaseService baseService;
    public DeviceService deviceService;
    public NetworkService networkService;
    public CacheImageDBService cacheImageDBService;


    public SystemConfig getConfig() {
        return config;
    }

    public void setConfig(SystemConfig config) {
        this.config = config;
    }

    public SystemDatabase getSystemDatabase() {
        return systemDatabase;
    }

    public void setSystemDatabase(SystemDatabase systemDatabase) {
        this.systemDatabase = systemDatabase;
    }


    /**
     * onSystemStart follows a completed start, or comes straight from addListener if start has
     * already finished; onSystemStop comes from destroy.
     */
    public interface RuntimeContextListener {

        void onSystemStart();

        void onSystemStop();

    }

    /**
     * Hooks around initialization and built-in app installation; doInstallBuiltInApps receives
     * this sandbox, the asset manager, a manifest version mapping and a progress monitor, and may
     * abort with InitializeException.
     */
    public interface InitializeListener {

        void beforeInitialize();

        void onInitialize() throws InitializeException;

        void onInitializeException(InitializeException ex);

        void beforeInstallBuiltInApps();

        void afterInstallBuiltInApps();

        void doInstallBuiltInApps(GlobalSandbox sandbox, AssetManager assets, EOSMap manifestVersionMapping, ProgressMonitor progressMonitor) throws InitializeException;
    }

    /**
     * Supplies the storage base and the boot app id; scanApps and scanApp do not destroy the boot
     * app's old sandbox when a new one replaces it.
     */
    public interface GlobalRootPath {
        String boot();
        File getRootFile();
        void onPopAll();
    }

    /**
     * Only stores the context and path provider and creates the dialog service; setConfig must be
     * called before start, because createSandbox reads the config.
     */
    public GlobalSandbox(Context c,GlobalRootPath globalRootPath) {
        globalPath = globalRootPath;
        mContext = c;
        dialogService = new DialogServiceImpl();
    }
    /**
     * Runs setup on a new thread so the caller returns at once; the order is beforeInitialize,
     * LuaState.hello, createSandbox, onInitialize, install, then listener notification. Only
     * InitializeException reaches onInitializeException; any other exception escapes the thread.
     */
    public void start(final PageController container,final InstallController installController)
    {
        // Must be set before createSandbox runs, because initService hands pageContainer to the
        // app switch service.
        this.pageContainer = container;
        new Thread() {
            @Override
            public void run() {
                try {
                    installController.beforeInitialize();
                    LuaState.hello();
                    createSandbox(config);
                    installController.onInitialize();
                    installController.install();
                    // Set before the loop, so a listener that calls addListener from onSystemStart
                    // gets its new listener notified right away.
                    started = true;
                    for (RuntimeContextListener listener:new ArrayList<RuntimeContextListener>(allListener)) {
                        listener.onSystemStart();
                    }

                } catch (InitializeException iex) {
                    installController.onInitializeException(iex);
                }
            }
        }.start();

    }

    public boolean hasActionBar() {
        return hasActionBar;
    }

    public void setHasActionBar(boolean hasActionBar) {
        this.hasActionBar = hasActionBar;
    }

    /**
     * Registers with CAPManager first, then builds storage, map values, database, services and the
     * file manager in that order: the file manager reads the database and needs deviceService for
     * the window size.
     */
    public void createSandbox(SystemConfig systemConfig) {
        CAPManager.addGlobalSandbox(this);
        // started stays false until start has finished setup and install, so listeners added
        // during setup are notified by the start loop.
        started = false;
        rootBase = globalPath.getRootFile();
        // getFileInfo may return null or leave out freeSpace, and then the storage check is
        // skipped.
        Map resultMap = DeviceServiceImpl.getFileInfo(rootBase);
        if(resultMap!=null&&resultMap.containsKey("freeSpace")){
            long freeSpace = (Long)resultMap.get("freeSpace");
            // The configured limit is treated as megabytes and halved with integer division before
            // conversion: a limit of 201 gives 100 * 1024 * 1024 = 104857600 bytes.
            if(freeSpace < (systemConfig.getStorageMinLimit() / 2L) * 1024L * 1024L) {
                // warn only, startup continues
                CAPManager.runOnUiThread(new Runnable() {
                     @Override
                     public void run(){
                          // The toast is posted to the UI thread because createSandbox runs on
                          // start's background thread.
                          Toast.makeText(CAPManager.getCurrentActivity(), R.string.boot_error_insufficient_storage_space,Toast.LENGTH_LONG).show();
                     }
                });
            }
        }
        //get the real displayMetrics width of screen
        int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        //init root path
        this.root = new File(rootBase, systemConfig.getStorageHome()+"/"+displayWidth);
        // For storage home H on a 1080-pixel-wide display, root is rootBase/H/1080, so each
        // display width keeps its own apps and data.
        this.root.mkdirs();
        File dirtyFlag = new File(this.root,".nomedia");
        // .nomedia is created only when root differs from rootBase and the file is missing; if
        // creating it fails, storage moves to the app's internal files folder and root is rebuilt
        // there.
        if(!rootBase.getAbsolutePath().equals(this.root.getAbsolutePath())&&!dirtyFlag.exists()){
            // 创建 .nomedia 以取消根目录中的媒体文件扫描
            try {
                dirtyFlag.createNewFile();
            } catch (IOException e) {
                rootBase = mContext.getFilesDir();
                this.root = new File(rootBase, systemConfig.getStorageHome()+"/"+displayWidth);
                this.root.mkdirs();
                e.printStackTrace();
            }

        }
        //init apps and data and tmp folder
        this.appsRoot = new File(this.root, systemConfig.isStorageProdMode() ? ".apps" : "apps");
        // mkdir without parents is enough because root exists by now; an existing folder is left
        // as it is.
        this.appsRoot.mkdir();

        this.dataRoot = new File(this.root, systemConfig.isStorageProdMode() ? ".data" : "data");
        this.dataRoot.mkdir();

        // Prod mode uses dot-prefixed folder names, which file listings treat as hidden.
        this.tempRoot = new File(this.root, systemConfig.isStorageProdMode() ? ".tmp" : "tmp");
        this.tempRoot.mkdir();

        this.registry = new MobilityAppRegistry();
        this.preInstallPackagePath = systemConfig.getPreInstallPackagePath();

        this.put_value("$server", systemConfig.getServerHttp());
        this.put_value("$servers", systemConfig.getServerHttps());

        this.put_value("$documentRoot", this.root.getAbsolutePath());
        // Seconds since the epoch as a float, from float division of milliseconds: 1500 ms gives
        // 1.5.
        this.put_value("$startup_time", Float.valueOf(new Date().getTime()/1000.0F));

        // Created before initService and initPrepkgFileManager, which reads the appsbuildin flag
        // from it.
        this.systemDatabase = new SystemDatabaseImpl(this);

        this.initService();

        try {
            // A missing package only prints a stack trace here, so prepkgFileManager can remain
            // null once setup has finished.
            this.initPrepkgFileManager(new File(this.preInstallPackagePath));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    public Context getContext(){
        return mContext;
    }

    /**
     * The start loop runs only once, so a listener added after it is notified here instead.
     */
    public void addListener(RuntimeContextListener listener) {
        allListener.add(listener);
        if (started) {
            listener.onSystemStart();
        }
    }

    /**
     * Reads the stored preferredLanguage for the $global scope and falls back to the device locale
     * string, such as zh_CN, when that value is null or empty.
     */
    public String preferredLanguage(){
        String preferred = systemDatabase.loadString("preferredLanguage","$global");
        if(TextUtils.isEmpty(preferred))
        {
            preferred = Locale.getDefault().toString();
        }
        return preferred;
    }

    public void removeListener(RuntimeContextListener listener) {
        allListener.remove(listener);
    }

    public File getRoot() {
        return this.root;
    }

    public File getAppsRoot() {
        return this.appsRoot;
    }

    public File getTempRoot() {
        return this.tempRoot;
    }

    public File getRootBase() {
        return rootBase;
    }

    /**
     * Static; it returns the most recently added global sandbox known to CAPManager, not any
     * particular instance.
     */
    @Deprecated
    public static GlobalSandbox sandbox() {
        return CAPManager.getLastGlobalSandbox();
    }

    /**
     * Every service is built with this sandbox except the app switch service, which takes the
     * current pageContainer.
     */
    public void initService()
    {
        baseService = new BaseServiceImpl(GlobalSandbox.this);
        networkService = new NetworkServiceImpl(GlobalSandbox.this);
        appSwitchService = new AppSwitchServiceImpl(pageContainer);
        nativeActivityService = new NativeActivityServiceImpl(this);
        cameraService = new CameraServiceImpl(this);
        httpService = new HttpServiceImpl(this);
        deviceService = new DeviceServiceImpl(this);
        cacheImageDBService = new CacheImageDBService(this);
    }
    /**
     * Copies the bundled asset libapps.so to the given path unless a copy is already there, then
     * opens it with a PrepkgFileManager sized to the app window. An existing copy is deleted first
     * unless the appsbuildin flag stored for this app version reads "true", so a version with no
     * stored flag always gets a fresh copy.
     */
    public void initPrepkgFileManager(File preInstalledPrepkgFile) throws IOException {

        try {
            InputStream appsInput = mContext.getAssets().open("libapps.so");
            if(appsInput!=null){
                Boolean isBuildIn = Boolean.valueOf(systemDatabase.loadString("appsbuildin"+config.getAppVersion()));
                if(!isBuildIn&&preInstalledPrepkgFile.exists()){
                    preInstalledPrepkgFile.delete();
                }
                if(!preInstalledPrepkgFile.exists()&&appsInput!=null)
                    FileUtils.copyInputStreamToFile(appsInput, preInstalledPrepkgFile);
                appsInput.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Errors from the copy are only printed; this check then makes the call fail with
            // IOException when no file exists at the path.
            if(preInstalledPrepkgFile==null||!preInstalledPrepkgFile.exists()){
                throw new IOException("no apps.so exists");
            }
        }
        ESize wSize = deviceService.getAppWindowSize();
        DeviceInfo deviceInfo = new DeviceInfo((short)wSize.width,(short)wSize.height);
        prepkgFileManager = new PrepkgFileManager(deviceInfo, preInstalledPrepkgFile);
    }

    public ESRegistry getESRegistry(){
        if(mESRegistry == null) {
            mESRegistry = new ESRegistry();
        }
        return mESRegistry;
    }

    /**
     * With cleanUserData, the whole root is deleted, including apps, data, tmp and the databases
     * opened by openOrCreateDatabase; otherwise only appsRoot is deleted. deleteQuietly ignores
     * failures.
     */
    public void reset(boolean cleanUserData) {
        if (cleanUserData) {
            FileUtils.deleteQuietly(this.root);
        }
        else {
            FileUtils.deleteQuietly(this.appsRoot);
        }
    }

    @Deprecated
    @Override
    public List<AppSandbox> listApps(String type) {
        return doListApps(type);
    }
    @Deprecated
    @Override
    public AppSandbox getAppSandboxById(String appId) {
        return getAppSandbox(appId);
    }
    @Override
    public AppSandbox _LUA_getAppSandbox(String appId){
        return getAppSandbox(appId);
    }
    /**
     * The deprecated lookup and the Lua-facing lookup both end here.
     */
    public AppSandbox getAppSandbox(String appId)
    {
        return this.registry.getAppSandbox(appId);
    }
    public List<AppSandbox> doListApps(String type)
    {
        return this.registry.getAppSandboxes(type);
    }
    //扫描指定apps目录下所有app
    public ManifestVersionMapping scanApps()
    {
        // Returns null when appsRoot is empty or cannot be listed; otherwise it returns the
        // registry itself as the ManifestVersionMapping.
        Log.d("doInstallBuiltInApps","scanApps============start");
        File files[] = this.appsRoot.listFiles();

        if (files == null || files.length == 0)
        {
            return null;
        }

        // Swaps a framework folder into index 0 so it is registered before every other app; the
        // other entries keep listFiles order, which is not specified.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory() && file.getName().equals("framework"))
            {
                files[i] = files[0];
                files[0] = file;
                break;
            }
        }

        for (File file : files)
        {
            // Plain files are skipped along with the temporary ! folders.
            if (!file.isDirectory() || file.getName().startsWith(TEMP_FOLDER_PREFIX)) {
                continue;
            }

            Manifest manifest = loadManifest(file);
            // Folders without a usable manifest keep their current sandbox, and so do apps that
            // the registry reports as unchanged.
            if (manifest == null || !this.registry.isAppChanged(manifest)) {
                continue;
            }

            AppSandbox sandbox = new AppSandbox(this, manifest, getAppFolder(manifest.getAppId()), getDataFolder(manifest.getAppId()));
            // register returns the sandbox it replaced, which is destroyed unless it belongs to
            // the boot app; so reinstalling the boot app leaves its old sandbox undestroyed.
            AppSandbox oldSandbox = this.registry.register(sandbox);
            if (oldSandbox != null && !StringUtils.equals(oldSandbox.getAppId(), globalPath.boot())) {
                oldSandbox.destroy();
            }
        }
        String frameworkDirName = "framework";
        String bootstrapApp = getConfig().getAppBootstrap();
        // Only framework and the configured bootstrap app get a Lua state here; an IOException
        // unregisters and destroys that app so it does not stay registered half set up.
        for(String appName:new String[]{frameworkDirName,bootstrapApp}) {
            AppSandbox appSandbox = this.registry.getAppSandbox(appName);
            if(appSandbox == null) continue;
            try {
                // init lua state and lua path
                appSandbox.initLuaState();
            } catch (IOException e){
                Log.w(TAG, "Unable to install or patch the mobility app: " + appSandbox.getAppId());
                // Unregister the corrupted app
                this.registry.unregister(appSandbox);
                appSandbox.destroy();
            }
        }
        Log.d("doInstallBuiltInApps","scanApps============end");
        return  this.registry;
    }

    /**
     * Registers one folder without the change check that scanApps makes, then calls loadLuaPath on
     * every registered app, not just the new one. Returns null when the folder or its manifest is
     * missing.
     */
    public AppSandbox scanApp(String appDirName) {
        Log.d("doInstallBuiltInApps","scanApp============start========="+appDirName);
        File file = new File(this.appsRoot,appDirName);
        if (file.isDirectory() ) {
            Manifest manifest = loadManifest(file);
            if(manifest==null) return null;
            AppSandbox sandbox = new AppSandbox(this, manifest, getAppFolder(manifest.getAppId()), getDataFolder(manifest.getAppId()));
            AppSandbox oldSandbox = this.registry.register(sandbox);
            if (oldSandbox != null && !StringUtils.equals(oldSandbox.getAppId(), globalPath.boot())) {
                oldSandbox.destroy();
            }

            for(AppSandbox app:this.registry.getAppSandboxes())
            {
                app.loadLuaPath();
            }
            Log.d("doInstallBuiltInApps","scanApp============end========="+appDirName);
            return sandbox;
        }
        return null;
    }

    /**
     * Returns null for a missing manifest file, a read error, or JSON that JSONUtil turns into
     * null or an empty map; otherwise the map becomes the Manifest.
     */
    private Manifest loadManifest(File folder)
    {
        File manifestFile = getManifest(folder, this);

        if (!manifestFile.exists()) {
            Log.d(TAG, "Invalid Mobility App: " + folder);
            return null;
        }

        Map<String, Object> overrides = null;

        try {
            String content = FileUtils.readFileToString(manifestFile);
            overrides = JSONUtil.toHashMap(content);

            if (overrides == null || overrides.size() == 0) {
                Log.d(TAG, "Invalid Mobility App: " + folder);
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to read the input file: " + manifestFile.getAbsolutePath(), e);
            return null;
        }

        Manifest manifest = new Manifest(overrides);
        return manifest;
    }

    /**
     * Tries manifest.<lang>.json and drops the last _ part after each miss, then tries
     * manifest.en.json, then returns manifest.json even if it does not exist. For zh_Hans_CN the
     * order is zh_Hans_CN, zh_Hans, zh, en, then the plain name.
     */
    public static File getManifest(File root, GlobalSandbox sandbox) {
        String language = sandbox.preferredLanguage(); // e.g. zh_CN

        for (;;) {
            File file = new File(root, String.format("manifest.%s.json", language));
            if (file.exists()) {
                return file;
            }

            int index = language.lastIndexOf('_');
            if (index == -1) {
                if (language != "en") {
                    file = new File(root, "manifest.en.json");
                    if (file.exists()) {
                        return file;
                    }
                }

                return new File(root, "manifest.json");
            }

            language = language.substring(0, index);
        }
    }

    /**
     * The appId is the folder name under both appsRoot and dataRoot; no folder is created here.
     */
    public File getAppFolder(String appId) {
        return new File(this.appsRoot, appId);
    }

    public File getDataFolder(String appId) {
        return new File(this.dataRoot, appId);
    }

    public File getRootDataFolder() {
        return this.dataRoot;
    }

    /// Commonly used operations

    public boolean installFile(String path, String appId) {
        // Unzips the archive straight into appsRoot, so its top-level entries become app folders;
        // nothing is registered until scanApps or scanApp runs.
        File sourceFile = new File(path);
        if(!sourceFile.exists())
        {
            Log.e(TAG,"install file:"+ "{"+path+"} " + "may be not existed"  );
            return false;
        }
        try {
            ZipUtil.unzip(sourceFile, this.appsRoot);
            Log.d(TAG,"install file:"+ "{"+path+"} " +
                    "=====>:"+sourceFile.getAbsolutePath());
        } catch (IOException e) {
            Log.w(TAG, "Unable to unzip the file: " + sourceFile.getAbsolutePath() + " to " + this.appsRoot.getAbsolutePath(), e);
            return false;
        }
        return true;
    }

    /**
     * Database files sit directly under root, so reset(true) deletes them and reset(false) keeps
     * them.
     */
    public SQLiteDatabase openOrCreateDatabase(String db) {
        if (!this.root.exists()) {
            this.root.mkdirs();
        }

        File file = new File(this.root, db);
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /**
     * The in-memory $sessionId comes first; otherwise the value persisted for the $global scope is
     * read, which may be null.
     */
    public String getSessionId() {
        String sid = (String) this.get("$sessionId");
        if (sid == null) {
            sid = this.getSystemDatabase().loadString("$sessionId", this.getScopeId());
        }
        return sid;
    }

    public String getSecureCode() {
        String secureCode = (String) this.get("$securecode");
        if (secureCode == null) {
            secureCode = this.getSystemDatabase().loadString("$securecode", this.getScopeId());
        }
        return secureCode;
    }

    /**
     * User details come from a $profile map stored in this sandbox; the result is null when no
     * profile is set.
     */
    public String getUserSN() {
        Map profile = (Map) this.get("$profile");
        if (profile == null) {
            return null;
        }
        return (String) profile.get("serialNumber");
    }

    public String getUserName() {
        Map profile = (Map) this.get("$profile");
        if (profile == null) {
            return null;
        }
        return (String) profile.get("displayName");
    }

    /**
     * Searches the app's pages one by one by pageId; returns null when the app or the page is not
     * found.
     */
    @Override
    public PageSandbox getPageSandbox(String appId, String pageId) {
        AppSandbox appSandbox = this.registry.getAppSandbox(appId);
        if (appSandbox == null) {
            return null;
        }
        for (PageSandbox sandbox : appSandbox.getPageSandboxs()) {
            if (sandbox.getPageId().equals(pageId)) {
                return sandbox;
            }
        }
        return null;
    }

    /**
     * Returns false for an unknown id; otherwise it unregisters the app before destroying it, then
     * quietly deletes the paths that getFolder and getDataFile return for ".".
     */
    public boolean removeApp(String appId)
    {
        AppSandbox app = getAppSandbox(appId);
        if(app == null) {
            return false;
        }
        this.registry.unregister(app);
        app.destroy();
        FileUtils.deleteQuietly(app.getFolder("."));
        FileUtils.deleteQuietly(app.getDataFile("."));
        return true;
    }

    public int getBaselineWidth() {
        return baselineWidth;
    }

    public void setBaselineWidth(int baselineWidth) {
        this.baselineWidth = baselineWidth;
    }

    /**
     * Runs once: isDestory stops a second call, and super.destroy sets it and clears the map
     * first. The teardown steps share one try block whose exceptions are discarded, so a failing
     * step skips every later step in it, onSystemStop included; the fields below are nulled either
     * way.
     */
    @Override
    public void destroy()
    {
        if(isDestory){
            return;
        }
        super.destroy();
        try{
            this.registry.destroyAllApp();
            this.mESRegistry.destroyServices();
            this.isDestory = true;
            this.pageContainer.popAll();
            CAPManager.removeGlobalSandbox(this);
            FileCache.cleanByGlobalSandbox(this);
            for (RuntimeContextListener listener: this.allListener) {
                listener.onSystemStop();
            }
            this.prepkgFileManager.close();
        }catch (Exception ex)
        {

        }

        // Cleared after the onSystemStop loop, so stop notifications still reach the registered
        // listeners.
        this.allListener.clear();
        this.globalPath =null;
        this.prepkgFileManager = null;
        this.baseService = null;
        this.networkService = null;
        this.appSwitchService = null;
        this.nativeActivityService = null;
        this.cameraService = null;
        this.httpService = null;
        this.dialogService = null;
        this.deviceService = null;

        this.pageContainer = null;

    }
    @Override
    public GlobalSandbox getGlobalSandbox() {
        return this;
    }

    /**
     * $global is also the scope key used for preferredLanguage and for the persisted session
     * values.
     */
    @Override
    public String getScopeId() {
        return "$global";
    }
}
