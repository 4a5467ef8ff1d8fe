package com.hp.eos.android.sandbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.EOSCollectionHelper;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.AppLifecycle;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.LuaHelper;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaJavaClosure;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

/**
 * 应用的沙盒环境
 */
public class AppSandbox extends DefaultSandbox implements AppSandboxDelegate {

    /**
     * Absolute folders of the libraries listed in the manifest. loadLuaPath clears and refills
     * this list and also stores it in the Lua registry.
     */
    public final ArrayList<String> libraryPaths = new ArrayList<String>();
    /**
     * Passed as the timestamp for cache entries of byte-decoded images, where file images pass the
     * file's lastModified, so lookups for the same uri can match the stored entry.
     */
    public static final long APP_RESOURCE_TIME = 10000001;

    /**
     * Result of readFileByType: either bytes or a file, plus the uri, which is later used as the
     * cache key and load path. readFileByType itself only fills loadFile and always leaves isBytes
     * false.
     */
    public static class TLoadData {
        /**
         * 是否为字节 否则为file
         */
        public boolean isBytes = false;
        public byte[] loadBytes;
        public File loadFile;
        public String uri;
    }

    /**
     * All four arguments are required. The Lua state is not created here; getLua builds it on
     * first use.
     */
    public AppSandbox(GlobalSandbox globalSandbox, Manifest manifest, File appPath, File dataPath) {
        if (globalSandbox == null) {
            throw new NullArgumentException("globalSandbox");
        }
        if (manifest == null) {
            throw new NullArgumentException("manifest");
        }
        if (appPath == null) {
            throw new NullArgumentException("appPath");
        }
        if (dataPath == null) {
            throw new NullArgumentException("dataPath");
        }

        this.globalSandbox = globalSandbox;
        this.manifest = manifest;
        this.appPath = appPath;
        this.appPath.mkdirs();
        this.dataPath = dataPath;
        this.dataPath.mkdirs();
        // The capacity of 4 is only a starting size; pages are added and removed through
        // addPageSandbox and removePageSandbox.
        this.pageSandboxs = new ArrayList<>(4);
        // Manifest metadata is converted with EOSCollectionHelper.toEOS and copied into the
        // inherited "metadata" map. Entries that convert to null are skipped, not stored as null.
        EOSMap metadata = getMap("metadata");
        for (String key : manifest.getMetadata().keySet()) {
            Object value = EOSCollectionHelper.toEOS(manifest.getMetadata().get(key));
            if (value != null) {
                metadata.put_value(key, value);
            }
        }
    }

    public void initLuaState() throws IOException {
        // The early return makes repeated calls harmless. getLua relies on this when it calls here
        // lazily.
        if (lua != null) return;

        lua = new LuaState();
        // This reference is released by destroy's decrRef.
        lua.incrRef();

        // The untouched global table is also kept as _GA, so it stays reachable even if Lua code
        // replaces _G later.
        lua.getGlobal("_G");
        lua.setGlobal("_GA"); // 用于记录原始全局环境表

        lua.newTable();
        lua.setGlobal("_S");
        lua.newTable();
        lua.setGlobal("ThreadTable"); // 携程相关表

        // Registry entries let native helpers read the app paths and app id without going through
        // Lua globals.
        lua.pushRegistyObject("appPath", getAppPath());
        lua.pushRegistyObject("dataPath", getDataPath());
        lua.pushRegistyObject("appId", manifest.getAppId());

        // Lifecycle hooks such as onInstalled, onPatched, onReady and the skin_spec calls below
        // all go through this proxy. It must therefore exist before those calls run.
        appLifecycle = (AppLifecycle) LuaProxyBuilder.buildProxy(AppLifecycle.class, lua, 2);

        // Saves package.path as it stood before loadLuaPath appends the app and library folders to
        // it.
        lua.runBuffer("_package_path = package.path", null);
        luaPath = "";

        helper = new LuaHelper(globalSandbox);

        // helper and sandbox are set as globals before any manifest script or initialize.lua runs,
        // so those scripts can use them.
        lua.pushGlobalObject("helper", helper);
        lua.pushGlobalObject("sandbox", this);

        // The search path has to be in place before the scripts run, so that require can find
        // modules in the app and its libraries.
        loadLuaPath();
        // 执行额外的lua script
        for (String script : manifest.getScripts())
            runLuaBufferDirect(script);

        // Runs the framework defaults and then this app's initialize.lua. The lifecycle hooks
        // below depend on the functions these scripts define.
        ensureInitialized();

        // onInstalled runs only until the "$installed" flag is saved. Otherwise onPatched runs
        // only when a "$patchfrom" value is recorded.
        if (isInstalled() == false)
            installApp();
        else
            patchApp();

        // Scales are cached in the system database under "defaultScale", "fontScale" and
        // "imageScale" joined with the app version, per app id. patchApp runs just before this
        // check and clears those keys, so a patched app falls through and computes its scale
        // again.
        if (globalSandbox.getSystemDatabase().load("defaultScale" + this.getAppVersion(), this.getAppId()) != null)
            scale = ScreenScale.createScale(
                    Float.valueOf(globalSandbox.getSystemDatabase().load("defaultScale" + this.getAppVersion(), this.getAppId()).toString()),
                    Float.valueOf(globalSandbox.getSystemDatabase().load("fontScale" + this.getAppVersion(), this.getAppId()).toString()),
                    Float.valueOf(globalSandbox.getSystemDatabase().load("imageScale" + this.getAppVersion(), this.getAppId()).toString()));
        else {

            // The skin spec is asked from _skin_spec first and from skin_spec only if that gives
            // null. Exceptions from either are printed and treated as no spec.
            Map<Object, Object> skinSpec = null;
            try {
               skinSpec = appLifecycle._skin_spec();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (skinSpec == null) {
                try {
                    skinSpec = appLifecycle.skin_spec();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ScreenScale scale = null;
            try {
                // Only "scale" is required; "scale.font" and "scale.original" default to it. For
                // example, {scale=2, scale.font=1.5} gives default 2, font 1.5 and image 2.
                if (skinSpec != null && skinSpec.containsKey("scale")) {
                    float defaultScale = Float.parseFloat(skinSpec.get("scale").toString());
                    float fontscale = skinSpec.get("scale.font") != null ? Float.parseFloat(skinSpec.get("scale.font").toString()) : defaultScale;
                    float imagescale = skinSpec.get("scale.original") != null ? Float.parseFloat(skinSpec.get("scale.original").toString()) : defaultScale;
                    scale = ScreenScale.createScale(defaultScale, fontscale, imagescale);
                }
            } catch (Exception e) {
                // invalid values fall back to skin.spec
            }
            // When the Lua spec is missing or has values that fail to parse, the scale comes from
            // the skin.spec properties file in the app folder.
            if (scale != null)
                this.scale = scale;
            else
                this.scale = parseScreenScale(appPath);
            // Points the local back at the field so the values saved below come from whichever
            // source was used.
            scale = this.scale;

            if (scale != null) {
                globalSandbox.getSystemDatabase().save("defaultScale" + this.getAppVersion(), scale.getDefaultScale(), this.getAppId());
                globalSandbox.getSystemDatabase().save("fontScale" + this.getAppVersion(), scale.getFontScale(), this.getAppId());
                globalSandbox.getSystemDatabase().save("imageScale" + this.getAppVersion(), scale.getImageScale(), this.getAppId());
            }

        }
        // Runs last, so onReady sees the app installed or patched and the scale already set.
        load();
    }

    /**
     * A missing or unreadable skin.spec leaves the Properties empty, and that empty set is still
     * handed to ScreenScale.parse. closeQuietly accepts the null stream left by a failed open.
     */
    private ScreenScale parseScreenScale(File appPath) {
        Properties specProperties = new Properties();

        FileInputStream ins = null;
        try {
            File skinFile = new File(appPath, "skin.spec");
            ins = FileUtils.openInputStream(skinFile);
            specProperties.load(ins);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(ins);
        }
        return ScreenScale.parse(specProperties);
    }

    /**
     * Builds the search path with the builtin assets first, then the app's lua folder, then each
     * library's lua folder, using four patterns for each folder. For an app at /x, the app entries
     * are "/x/lua/?.hyd;/x/lua/?.lua;/x/lua/?/init.hyd;/x/lua/?/init.lua;". Each call appends to
     * the current package.path, so calling it again adds the entries a second time.
     */
    public void loadLuaPath() {
        if (lua == null) return;

        List<String> paths = new ArrayList<String>();
        paths.add(appPath.getAbsolutePath() + "/lua");

        this.libraryPaths.clear();
        for (String libraryName : manifest.getLibraries()) {
            File libraryPath = globalSandbox.getAppFolder(libraryName);
            paths.add(libraryPath.getAbsolutePath() + "/lua");

            this.libraryPaths.add(libraryPath.getAbsolutePath());
        }
        // With no libraries, null is stored in the registry instead of an empty list.
        if (this.libraryPaths.size() == 0)
            lua.pushRegistyObject("libraryPaths", null);
        else {
            lua.pushRegistyObject("libraryPaths", this.libraryPaths);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("/android_assets/builtin/?.lua;");
        for (String p : paths) {
            sb.append(p).append("/?.hyd;");
            sb.append(p).append("/?.lua;");
            sb.append(p).append("/?/init.hyd;");
            sb.append(p).append("/?/init.lua;");
        }
        luaPath = sb.toString();

        // luaPath always starts with the builtin entry, so this branch always runs.
        if (luaPath.length() > 0) {
            // Stack steps: package is pushed, then its path. If the path is set, ";" and luaPath
            // are pushed and concat(3) leaves "old;new". Otherwise the nil is replaced by luaPath.
            // setField(-2) stores the result in package.path, and the final pop removes package.
            // The lock covers the whole sequence.
            lua.lock();
            lua.getGlobal("package");
            lua.getField(-1, "path");
            if (lua.isNil(-1) == false) {
                lua.pushString(";");
                lua.pushString(luaPath);
                lua.concat(3);
            } else {
                lua.pop(1);
                lua.pushString(luaPath);
            }
            lua.setField(-2, "path");
            lua.pop(1);
            lua.unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("<AppSandbox id=%s>", manifest.getAppId());
    }

    @Override
    public String getScopeId() {
        return manifest.getAppId();
    }

    /**
     * Pushing a null object clears the global of that name. This also triggers lazy Lua creation
     * through getLua.
     */
    public void pushAsNil(String name) {
        this.getLua().pushGlobalObject(name, null);
    }

    @Override
    public String getAppId() {
        return getManifest().getAppId();
    }

    @Override
    public String getAppVersion() {
        return getManifest().getVersion();
    }

    /**
     * Always reports 1, whatever the code does.
     */
    @Override
    public int eval(String code) {
        runLuaBufferDirect(code);
        return 1;
    }

    @Override
    public boolean call(String funcname, Object params, final LuaFunction calback) {
        boolean bok;
        LuaState S = this.getLua();
        S.lock();
        S.getGlobal(funcname);
        int tpe = S.type(-1);
        // When the global is not a function, its value is popped, the callback released and false
        // returned. This includes the case where the global is nil.
        if (tpe == LuaState.LUA_TFUNCTION) {
            LuaState L = S.newThread();
            S.incrRef();
            // Anchors the new thread in the registry so it is not collected while it runs. The ref
            // is released once resumeForCoroutine returns.
            int threadRef = S.Lref(LuaState.LUA_REGISTRYINDEX);
            // Moves the looked-up function from S onto the new thread's stack.
            S.xmove(L, 1);
            if (L.isNil(-1) == false) {
                final LuaState Fs = S;
                final LuaFunction callbackf = calback;
                // The closure turns every Lua argument into a Java object and passes them all to
                // the callback in order. With no arguments it calls executeWithoutReturnValue.
                // Either way it then unrefs the callback.
                L.pushJavaClosure(new LuaJavaClosure() {
                    @Override
                    public int closeure(LuaState ls) {
                        int nf = ls.getTop();
                        if (nf > 0) {
                            ArrayList<Object> objs = new ArrayList<Object>(nf);
                            for (int index = 1; index <= nf; ++index) {
                                objs.add(ls.toObject(index));
                            }
                            callbackf.executeWithReturnValuesArrayArguments(false, objs.toArray());
                        } else {
                            callbackf.executeWithoutReturnValue();
                        }
                        callbackf.unref();
                        return 0;
                    }
                });
                // Anything that is not a List sends only the closure, with 1 argument. A List [a,
                // b] is pushed after the closure, so the function receives (cb, a, b) and resume
                // gets 3.
                if (params == null || (params instanceof List == false)) {
                    L.resumeForCoroutine(Fs, 1);
                } else {
                    List<Object> ps = (List<Object>) params;
                    for (Object p : ps) {
                        L.pushObject(p);
                    }
                    L.resumeForCoroutine(Fs, ps.size() + 1);
                }
            } else {
                if (calback != null)
                    calback.unref();
            }
            S.LunRef(LuaState.LUA_REGISTRYINDEX, threadRef);
            S.decrRef();
            bok = true;
        } else {
            if (calback != null)
                calback.unref();
            S.pop(1);
            bok = false;
        }
        S.unlock();
        return bok;
    }

    /**
     * getLua may start initialization. initLuaState also calls this method for manifest scripts,
     * but lua is already set by then, so there is no recursion.
     */
    public void runLuaBufferDirect(String code) {
        LuaState s = getLua();
        s.runBuffer(code, null);
    }

    public void runLuaBufferDirect(String code, String codeName, int mode) {
        LuaState s = getLua();
        s.runBuffer(code, codeName, mode);
    }

    public void runLuaDataDirect(byte[] data, String codeName, int mode) {
        LuaState s = getLua();
        s.runData(data, codeName, mode);
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return globalSandbox;
    }

    /**
     * Clears the helper and sandbox globals so Lua no longer refers to these Java objects, runs
     * the inherited teardown and drops the page list. It then releases the reference taken in
     * initLuaState. The lua field itself is left set. When Lua was never created, only helper is
     * cleared.
     */
    @Override
    public void destroy() {
        if (isDestory) return;
        if (lua != null) {
            lua.pushGlobalObject("helper", null);
            lua.pushGlobalObject("sandbox", null);
            super.destroy();

            pageSandboxs.clear();
            lua.decrRef();
        }
        helper = null;
    }

    public Manifest getManifest() {
        return manifest;
    }

    /**
     * Returns null for paths that resolve outside appPath (for example "../x"). Existence is not
     * checked. The path must be appPath itself or lie below it, so a sibling folder whose name
     * starts with appPath's name does not pass.
     */
    public File getRawFile(String path) {
        File f = new File(appPath, path);
        try {
            if (f.getCanonicalPath().equals(appPath.getCanonicalPath()) == false
                    && f.getCanonicalPath().startsWith(appPath.getCanonicalPath() + File.separator) == false) return null;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }

        return f;
    }

    /**
     * Missing folders are created along with any missing parents. null is returned only when a
     * non-directory entry already sits at that path.
     */
    public File getFolder(String path) {
        File folder = new File(appPath, path);
        if (folder.exists() == false) {
            folder.mkdirs();
        } else if (folder.isDirectory() == false) {
            return null;
        }
        return folder;
    }

    /**
     * Localized lookup. For "/img/a.png" with language "zh_CN", it tries "/img/a.zh_CN.png", then
     * "/img/a.zh.png", then "/img/a.en.png". A candidate is accepted if it is on disk or FileCache
     * reports it. A dot at index 0 or no dot skips localization entirely.
     */
    public File getFile(String path) {
        int pos = path.lastIndexOf('.');
        if (pos > 0) {
            String pathBase = path.substring(0, pos) + ".";
            String pathSuffix = "." + path.substring(pos + 1);
            String lang = globalSandbox.preferredLanguage();
            while (true) {
                File raw = getRawFile(pathBase + lang + pathSuffix);
                // getRawFile returns null for a path escaping appPath; localisation is then skipped.
                if (raw == null) break;
                if (raw.exists()) return raw;
                if (FileCache.isExist(raw, getAppId(), getGlobalSandbox()))
                    return raw;

                // Each round drops the last "_" part of the language code. When none is left, the
                // English variant is the last one tried.
                pos = lang.lastIndexOf('_');
                if (pos == -1) {
                    if (lang != "en") {
                        raw = getRawFile(pathBase + "en" + pathSuffix);
                        if (raw != null && raw.exists()) return raw;
                        if (raw != null && FileCache.isExist(raw, getAppId(), getGlobalSandbox()))
                            return raw;
                    }

                    break;
                }
                lang = lang.substring(0, pos);
            }
        }
        // An absolute path under the global root base is accepted as is, but only if it exists.
        // Otherwise the path is resolved relative to appPath through getRawFile.
        if (path.startsWith(this.getGlobalSandbox().getRootBase().getAbsolutePath())) {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }
        return getRawFile(path);
    }

    public File resolveRawFile(String path) {
        if (path.startsWith("app://")) {

            String appName = getHost(path, "app://");
            String filePath = getPath(path, "app://" + appName);
            if (appName.equals(manifest.getAppId()) ||
                    "".equals(appName)) {
                return getFile(filePath);
            } else {
                AppSandbox fa = globalSandbox.getAppSandbox(appName);
                if (fa != null) {
                    return fa.getRawFile(filePath);
                }
            }
        } else
            return getRawFile(path);

        return null;
    }

    @Override
    public String _LUA_resolveFile(String where) {
        if (StringUtils.isEmpty(where))
            return null;
        String query = "";
        if (where.contains("?")) {
            query = where.substring(where.indexOf("?"));
        }
        File file = getNativePath(where);
        if (file != null) {
            return file.getAbsolutePath() + query;
        }
        return null;
    }

    public File resolveFile(String where) {
        if (StringUtils.isEmpty(where))
            return null;
        return getNativePath(where);
    }

    public File getDataFolder(String path) {
        File folder = new File(dataPath, path);
        if (folder.exists() == false) {
            folder.mkdirs();
        } else if (folder.isDirectory() == false) {
            return null;
        }
        return folder;
    }

    public File getDataFile(String path) {
        if (path == null || path.length() == 0) return null;
        File f = new File(dataPath, path);
        try {
            if (f.getCanonicalPath().equals(dataPath.getCanonicalPath()) == false
                    && f.getCanonicalPath().startsWith(dataPath.getCanonicalPath() + File.separator) == false) return null;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
        return f;
    }

    public String getHost(String where, String prefix) {
        where = where.replaceFirst(prefix, "");
        return where.substring(0, where.indexOf("/"));
    }

    public String getPath(String where, String prefix) {
        if (where.contains("?")) {
            where = where.split("\\?")[0];
        }
        return where.replaceFirst(prefix, "");
    }

    public File getNativePath(String where) {

        File file = null;
        if (where.startsWith("app://")) {

            String appName = getHost(where, "app://");
            String filePath = getPath(where, "app://" + appName);

            if (appName.equals(manifest.getAppId()) ||
                    "".equals(appName)) {
                file = getFile(filePath);
                if (file == null || file.exists() == false) {
                    file = FileCache.unpackageFile(file, this);
                }
            } else {
                AppSandbox fa = globalSandbox.getAppSandbox(appName);
                if (fa != null) {
                    file = fa.getFile(filePath);
                    if (file == null || file.exists() == false) {
                        file = FileCache.unpackageFile(file, fa);
                    }
                }
            }
        } else if (where.startsWith("data://")) {
            String appName = getHost(where, "data://");
            String filePath = getPath(where, "data://" + appName);
            if (appName.equals(manifest.getAppId()) ||
                    "".equals(appName)) {
                file = getDataFile(filePath);
            } else {
                AppSandbox fa = globalSandbox.getAppSandbox(appName);
                if (fa != null) {
                    file = fa.getDataFile(filePath);
                }
            }
        }

        if (file == null) {
            String[] state = where.split("://");
            if (state.length > 1) {
                where = state[1].substring(state[1].indexOf("/"), (state[1].length()));
                file = getFile(where);
                if (file == null || file.exists() == false) {
                    file = FileCache.unpackageFile(file, this);
                }

            }
        }
        // Reached for strings without "://", which are resolved directly as app-relative paths.
        if (file == null) {
            file = getFile(where);
            if (file == null || file.exists() == false) {
                file = FileCache.unpackageFile(file, this);
            }
        }
        return file;
    }

    @Deprecated
    public Bitmap loadImage(String uri) {
        if (StringUtils.isEmpty(uri))
            return null;
        return BitmapUtils.loadImage(getNativePath(uri));
    }

    /**
     * Byte data is cached under its uri with APP_RESOURCE_TIME, and files under their absolute
     * path with lastModified, so editing a file stops the old entry from matching. Early failures
     * call onFailed on the caller's thread; every other outcome reaches the listener through the
     * UI thread.
     */
    private static boolean loadImage(final TLoadData loadData, final DrawableLoadListener loadListener, final GlobalSandbox globalSandbox) {
        if (loadData.isBytes) {
            // Caches are kept per GlobalSandbox hashCode. In this branch the cache is created on
            // the first decode if it is missing.
            final BitmapLruCache cache = RealtimeDrawable.bitmpaCaches.get(globalSandbox.hashCode());
            if (cache != null) {
                final Bitmap bitmap = cache.get(loadData.uri, APP_RESOURCE_TIME);
                if (bitmap != null && bitmap.isRecycled() == false) {
                    final RealtimeDrawable rd = new RealtimeDrawable(bitmap, globalSandbox);
                    rd.setCurrentLoadPath(loadData.uri);
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadListener.onSucceed(rd);
                        }
                    });
                    return true;
                }
            }
            ThreadPool.executeBack(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs on a ThreadPool background thread so the UI thread only
                    // delivers the result.
                    final RealtimeDrawable d = new RealtimeDrawable(BitmapFactory.decodeByteArray(loadData.loadBytes, 0, loadData.loadBytes.length), globalSandbox);
                    d.setCurrentLoadPath(loadData.uri);
                    final Bitmap bitmap = d.getBitmap();
                    BitmapLruCache cache = RealtimeDrawable.bitmpaCaches.get(globalSandbox.hashCode());
                    if (cache == null) {
                        cache = new BitmapLruCache(CAPManager.getBitmapCacheSize());
                        RealtimeDrawable.bitmpaCaches.put(globalSandbox.hashCode(), cache);
                    }
                    cache.put(loadData.uri, bitmap, AppSandbox.APP_RESOURCE_TIME);
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadListener.onSucceed(d);
                        }
                    });
                }

            });
        } else {
            // A missing or non-regular file, or a missing listener, fails at once. In that case
            // the method returns false, and calls onFailed only when there is a listener.
            final File target = loadData.loadFile;
            if (target == null || target.exists() == false || target.isFile() == false || loadListener == null) {
                if (loadListener != null)
                    loadListener.onFailed();
                return false;
            }
            final BitmapLruCache cache = RealtimeDrawable.bitmpaCaches.get(globalSandbox.hashCode());
            if (cache != null) {
                Bitmap bitmap = cache.get(target.getAbsolutePath(), target.lastModified());
                if (bitmap != null && bitmap.isRecycled() == false) {
                    final RealtimeDrawable rd = new RealtimeDrawable(bitmap, globalSandbox);
                    rd.setCurrentLoadPath(loadData.uri);
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadListener.onSucceed(rd);
                        }
                    });
                    return true;
                }
            }
            ThreadPool.executeBack(new Runnable() {
                @Override
                public void run() {
                    // getBitmap is called here so the decode happens in the background rather than
                    // when the drawable is first drawn.
                    final RealtimeDrawable d = new RealtimeDrawable(target, globalSandbox);
                    d.getBitmap();
                    d.setCurrentLoadPath(loadData.uri);
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadListener.onSucceed(d);
                        }
                    });
                }
            });
        }

        return true;
    }

    /**
     * The cache key is the absolute path plus the width, so "/a.png" at width 100 is stored as
     * "/a.png100". This keeps each requested width as its own entry. The cache is only checked
     * when path is set.
     */
    public static boolean loadImage(final LuaImage loadData, final DrawableLoadListener loadListener, final GlobalSandbox globalSandbox) {
        if (loadData == null || loadListener == null) {
            if (loadListener != null) {
                loadListener.onFailed();
            }
            return false;
        }
        BitmapLruCache cache = RealtimeDrawable.bitmpaCaches.get(globalSandbox.hashCode());
        if (cache != null && loadData.path != null) {
            File file = new File(loadData.path);

            Bitmap bitmap = cache.get(file.getAbsolutePath() + loadData.width, file.lastModified());
            if (bitmap != null) {
                final RealtimeDrawable rd = new RealtimeDrawable(bitmap, globalSandbox);
                CAPManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadListener.onSucceed(rd);
                    }
                });
                return true;
            }
        }
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                final RealtimeDrawable d = new RealtimeDrawable(loadData, globalSandbox);
                d.getBitmap();
                CAPManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadListener.onSucceed(d);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Checks against the "imageCache" entry in the data folder. getDataFile does not create it.
     */
    public boolean isloadImage(final String uri) {
        File file = getDataFile("imageCache");
        return ImageLoader.isLoad(uri, file, globalSandbox);
    }

    /**
     * The outcome always reaches the listener. The return value is true for a started data-URI
     * decode, false for the HTTP branch, and the private loadImage result for local files. Unlike
     * loadImage, the HTTP drawable gets no load path here.
     */
    public boolean loadFile(final String uri, final DrawableLoadListener loadListener) {
        if (StringUtils.isEmpty(uri) || loadListener == null) {
            if (loadListener != null)
                loadListener.onFailed();
            return false;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            ImageLoader.loadHttpDrawable(uri, new ImageLoader.DrawableCallBack() {
                @Override
                public void onLoaded(final RealtimeDrawable drawable) {
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (drawable == null) {
                                loadListener.onFailed();
                            } else {
                                loadListener.onSucceed(drawable);
                            }

                        }
                    });

                }
            }, globalSandbox);
        } else if (uri.startsWith("data") && !uri.startsWith("data://")) {
            ThreadPool.executeBack(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapUtils.loadDataImage(uri);
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap == null) {
                                loadListener.onFailed();
                            } else {
                                RealtimeDrawable drawable = new RealtimeDrawable(bitmap, globalSandbox);
                                drawable.setCurrentLoadPath(uri);
                                loadListener.onSucceed(drawable);
                            }

                        }
                    });
                }
            });
            return true;
        } else {
            // The URI goes through readFileByType, which may extract a prepackaged file to disk
            // before the decode.
            return loadImage(this.readFileByType(uri, false), loadListener, globalSandbox);
        }
        return false;
    }

    /**
     * Same routing as loadFile, except that a drawable loaded over HTTP gets its uri as current
     * load path before delivery.
     */
    public boolean loadImage(final String uri, final DrawableLoadListener loadListener) {
        if (StringUtils.isEmpty(uri) || loadListener == null) {
            if (loadListener != null)
                loadListener.onFailed();
            return false;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            ImageLoader.loadHttpDrawable(uri, new ImageLoader.DrawableCallBack() {
                @Override
                public void onLoaded(final RealtimeDrawable drawable) {
                    if (drawable != null) {
                        drawable.setCurrentLoadPath(uri);
                    }
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (drawable == null) {
                                loadListener.onFailed();
                            } else {
                                loadListener.onSucceed(drawable);
                            }
                        }
                    });

                }
            }, globalSandbox);
        } else if (uri.startsWith("data") && !uri.startsWith("data://")) {
            ThreadPool.executeBack(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapUtils.loadDataImage(uri);
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap == null) {
                                loadListener.onFailed();
                            } else {
                                RealtimeDrawable drawable = new RealtimeDrawable(bitmap, globalSandbox);
                                drawable.setCurrentLoadPath(uri);
                                loadListener.onSucceed(drawable);
                            }
                        }
                    });
                }
            });
            return true;
        } else {
            return loadImage(this.readFileByType(uri, false), loadListener, globalSandbox);
        }
        return false;
    }

    @Deprecated
    @Override
    public String getAppPath() {
        return appPath.getAbsolutePath();
    }

    @Deprecated
    @Override
    public String getDataPath() {
        return dataPath.getAbsolutePath();
    }

    /**
     * initLuaState assigns lua before its scripts and hooks run. If it then fails with an
     * IOException, the error is printed, lua stays set, and later calls do not retry the
     * initialization.
     */
    public LuaState getLua() {
        if (lua == null)
            try {
                initLuaState();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return lua;
    }

    @Override
    public String getLoadModel() {
        return manifest.getLoadModel();
    }

    /**
     * Returns null before initialization, "" during initLuaState until loadLuaPath runs, and then
     * the generated search path.
     */
    public String getLuaPath() {
        return luaPath;
    }

    /**
     * This class only stores this flag through the setter and returns it.
     */
    public boolean isLuaInitialized() {
        return luaInitialized;
    }

    public void setLuaInitialized(boolean luaInitialized) {
        this.luaInitialized = luaInitialized;
    }

    /**
     * A page "home" is looked up as "home.json" through getFile, so language variants such as
     * "home.zh.json" are preferred.
     */
    public File getPageDefinition(String page) {
        return getFile(page + ".json");
    }

    public void addPageSandbox(PageSandbox pageSandbox) {
        pageSandboxs.add(pageSandbox);
    }

    public void removePageSandbox(PageSandbox pageSandbox) {
        pageSandboxs.remove(pageSandbox);
    }

    public List<PageSandbox> getPageSandboxs() {
        return pageSandboxs;
    }

    /**
     * Forces Lua initialization, because scale is only set during initLuaState.
     */
    @Override
    public float getScale() {
        this.getLua();
        return scale.getDefaultScale();
    }

    @Override
    public float getFontScale() {
        this.getLua();
        return scale.getFontScale();
    }

    /**
     * Adds app fields to the inherited table. Unlike getScale, it does not start initialization,
     * so "scale" is left out while scale is still null.
     */
    @Override
    public LuaTable toLuaTable() {
        LuaTable globals = super.toLuaTable();
        globals.map.put("appId", this.getAppId());
        globals.map.put("appVersion", this.getAppVersion());
        globals.map.put("appPath", this.getAppPath());
        globals.map.put("dataPath", this.getDataPath());
        globals.map.put("scopeId", this.getScopeId());
        globals.map.put("loadModel", this.getLoadModel());
        globals.map.put("name", manifest.getName());

        if (scale != null) {
            globals.map.put("scale", scale.getDefaultScale());
        }
        return globals;
    }

    /**
     * Read once from the system database and then cached. BooleanUtils.toBoolean maps a missing
     * value to false. installApp writes the database but does not update this cached field.
     */
    public boolean isInstalled() {
        if (installed == null) {
            installed = BooleanUtils.toBoolean(globalSandbox.getSystemDatabase().loadString(manifest.getAppId(), "$installed"));
        }
        return installed;
    }

    /**
     * Runs the framework's lua/initialize_default.lua first, where the framework is this app when
     * its id is "framework". Then it runs this app's initialize.lua. Requires lua to be set.
     * getRawFile does not check existence, so the flag depends on the path staying inside appPath,
     * not on the file being there.
     */
    public boolean ensureInitialized() throws IOException {
        if (initialized == false) {

            // Any other app gets the framework sandbox from the "appmanagement" service. If there
            // is none, only the app's own initialize.lua runs.
            AppSandbox framework = manifest.getAppId().equals("framework") ? this : ((AppManagementService) (globalSandbox.getESRegistry().getService("appmanagement"))).getAppSandbox("framework");
            if (framework != null) {
                File frameworkInit = framework.getRawFile("lua/initialize_default.lua");
                if (frameworkInit != null) {
                    lua.runFileAtPath(frameworkInit.getAbsolutePath());
                }
            }

            File initFile = getRawFile("initialize.lua");
            if (initFile != null) {
                lua.runFileAtPath(initFile.getAbsolutePath());
                initialized = true;

            }
        }
        return initialized;
    }

    /**
     * The installed flag is saved only when onInstalled completes. After a Lua error the message
     * is printed and the hook runs again at the next initialization.
     */
    public void installApp() throws IOException {
        try {
            appLifecycle.onInstalled();
            globalSandbox.getSystemDatabase().save(manifest.getAppId(), Boolean.TRUE.toString(), "$installed");
        } catch (LuaErrorException e) {
            System.out.println(String.format("[%s] %s", manifest.getAppId(), e.getMessage()));
        }
    }

    /**
     * The recorded "$patchfrom" value is passed to onPatched and then cleared. The cached scales
     * for the current version are cleared with it. On a Lua error none of these are cleared, so
     * the patch hook runs again next time.
     */
    public void patchApp() throws IOException {
        String patchFrom = globalSandbox.getSystemDatabase().loadString(manifest.getAppId(), "$patchfrom");
        if (StringUtils.isNotEmpty(patchFrom)) {
            try {
                appLifecycle.onPatched(patchFrom);
                globalSandbox.getSystemDatabase().save(manifest.getAppId(), null, "$patchfrom");
                //触发会清除缩放比大小
                globalSandbox.getSystemDatabase().save("defaultScale" + this.getAppVersion(), null, this.getAppId());
                globalSandbox.getSystemDatabase().save("fontScale" + this.getAppVersion(), null, this.getAppId());
                globalSandbox.getSystemDatabase().save("imageScale" + this.getAppVersion(), null, this.getAppId());
            } catch (LuaErrorException e) {
                System.out.println(String.format("[%s] %s", manifest.getAppId(), e.getMessage()));
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * onReady runs at most once per sandbox. _onReady_ is set only when onReady returns without a
     * Lua error, but loaded becomes true in both cases.
     */
    public void load() {
        if (loaded == false) {
            // auto start
            try {
                appLifecycle.onReady();
                lua.pushGlobalObject("_onReady_", true);
            } catch (LuaErrorException e) {
            }
            loaded = true;
        }
    }

    public TLoadData readFileByType(String uri, boolean getBytes) {
        TLoadData tLoadData = new TLoadData();
        tLoadData.uri = uri;
        BitmapLruCache cache = RealtimeDrawable.bitmpaCaches.get(globalSandbox.hashCode());
        File file = null;
        if (uri.startsWith("app://")) {

            String appName = getHost(uri, "app://");
            String filePath = getPath(uri, "app://" + appName);

            if (appName.equals(manifest.getAppId()) ||
                    "".equals(appName)) {
                file = getFile(filePath);
                if (file != null && file.exists()) {
                    tLoadData.loadFile = file;
                    tLoadData.isBytes = false;
                } else {
                    try {
                        // Drops the leading "/" so the prepkg key and the destination file are
                        // relative to the app.
                        String path = filePath.substring(1, filePath.length());
                        PrepkgFileManager manifestManager = globalSandbox.prepkgFileManager;
                        if (manifestManager != null) {
                            byte[] data = manifestManager.resolve(this.getAppId(), path);
                            if (data != null) {
                                File destfile = new File(appPath, path);
                                if (!destfile.getParentFile().exists()) {
                                    destfile.getParentFile().mkdirs();
                                }
                                FileOutputStream fileOutputStream = new FileOutputStream(destfile);
                                fileOutputStream.write(data);
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                tLoadData.loadFile = destfile;
                                tLoadData.isBytes = false;
                                return tLoadData;
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AppSandbox fa = globalSandbox.getAppSandbox(appName);
                if (fa != null) {
                    file = fa.getFile(filePath);
                    if (file != null && file.exists()) {
                        tLoadData.loadFile = file;
                        tLoadData.isBytes = false;
                    } else {
                        try {
                            PrepkgFileManager manifestManager = globalSandbox.prepkgFileManager;
                            if (manifestManager != null) {
                                String path = filePath.substring(1, filePath.length());
                                byte[] data = manifestManager.resolve(fa.getAppId(), path);
                                if (data != null) {
                                    File destfile = new File(fa.getAppPath(), path);
                                    if (!destfile.getParentFile().exists()) {
                                        destfile.getParentFile().mkdirs();
                                    }
                                    FileOutputStream fileOutputStream = new FileOutputStream(destfile);
                                    fileOutputStream.write(data);
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                    tLoadData.loadFile = destfile;
                                    tLoadData.isBytes = false;
                                    return tLoadData;
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (uri.startsWith("data://")) {
            String appName = getHost(uri, "data://");
            String filePath = getPath(uri, "data://" + appName);

            if (appName.equals(manifest.getAppId()) ||
                    "".equals(appName)) {
                file = getDataFile(filePath);
                // The data file is returned whether or not it exists; the private loadImage checks
                // existence later.
                tLoadData.loadFile = file;
                tLoadData.isBytes = false;
            } else {
                AppSandbox fa = globalSandbox.getAppSandbox(appName);
                if (fa != null) {
                    file = fa.getDataFile(filePath);
                    tLoadData.loadFile = file;
                    tLoadData.isBytes = false;
                }
            }
        }
        // Files in this fallback are looked up only; nothing is extracted for them.
        if (file == null) {
            String[] state = uri.split("://");
            if (state.length > 1) {
                uri = state[1].substring(state[1].indexOf("/"), (state[1].length()));
                file = getFile(uri);
                tLoadData.loadFile = file;
                tLoadData.isBytes = false;
            }
        }
        // Here the uri itself is used as the prepkg key and destination path, without removing a
        // leading "/".
        if (file == null) {
            file = getFile(uri);
            tLoadData.loadFile = file;
            if (file == null || file.exists() == false) {
                try {
                    PrepkgFileManager manifestManager = globalSandbox.prepkgFileManager;
                    if (manifestManager != null) {
                        byte[] data = manifestManager.resolve(this.getAppId(), uri);
                        if (data != null) {
                            File destfile = new File(appPath, uri);
                            if (!destfile.getParentFile().exists()) {
                                destfile.getParentFile().mkdirs();
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(destfile);
                            fileOutputStream.write(data);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            tLoadData.loadFile = destfile;
                            tLoadData.isBytes = false;
                            return tLoadData;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return tLoadData;
    }

    @Override
    public AppSandbox getAppSandbox() {
        return this;
    }

    /**
     * Created by initLuaState and reference-counted, with the matching release in destroy.
     */
    private LuaState lua;
    /**
     * Set during initLuaState from the database cache, the Lua skin spec or skin.spec.
     */
    public ScreenScale scale;
    /**
     * These three names match the database key prefixes, which the methods above write out as
     * literals.
     */
    public final String DEFAULTSCALE = "defaultScale";
    public final String FONTSCALE = "fontScale";
    public final String IMAGESCALE = "imageScale";
    private LuaHelper helper;
    /**
     * Page sandboxes registered by the pages; cleared in destroy.
     */
    private final List<PageSandbox> pageSandboxs;
    private GlobalSandbox globalSandbox;

    private String luaPath;
    private boolean luaInitialized;

    private final File appPath;
    private final File dataPath;
    private final Manifest manifest;

    /**
     * null means the "$installed" value has not yet been read; isInstalled fills it on first call.
     */
    private Boolean installed;
    private boolean initialized;
    private boolean loaded;

    /**
     * Lifecycle proxy over the Lua state; null until initLuaState creates it.
     */
    private AppLifecycle appLifecycle;
}
