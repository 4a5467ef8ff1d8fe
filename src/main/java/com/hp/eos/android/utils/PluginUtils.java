/*
 * Installs the apps bundled in plugin packages into the host's apps root. A plugin is another
 * installed package sharing the host's sharedUserId, and its assets carry plugin_res.zip. That zip
 * holds an apps.list JSON mapping app id to version, plus per-skin .manifest files. installPlugin
 * reads apps.list and asks the server which skin each app should use. It then turns the chosen
 * manifests into a map from zip entries to destination paths and streams the zip once, writing
 * every mapped entry. On success it records the app's version in the default SharedPreferences,
 * which isPluginInstalled later compares against.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {

    private static final String TAG = "PluginUtils";
    private static final String RES_ZIP = "plugin_res.zip";

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Returns every other installed package whose sharedUserId equals the host's; any exception,
     * including equals throwing when the host has no sharedUserId, is logged and the packages
     * collected so far are returned, often none.
     */
    public static ArrayList<PackageInfo> getPluginPackageInfos() {
        Context context = CAPManager.getContext();
        ArrayList<PackageInfo> packageList = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();
        try {
            PackageInfo contextPkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            final List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages != null) {
                for (PackageInfo pkgInfo : packages) {
                    if (contextPkgInfo.sharedUserId.equals(pkgInfo.sharedUserId)) {
                        if (!context.getPackageName().equals(pkgInfo.packageName)) {
                            packageList.add(pkgInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPluginPackageInfos -- " + e.toString());
        }

        return packageList;
    }

    /**
     * Records only the first key the apps.list iterator yields, with its version as the value, in
     * the default SharedPreferences; nothing is written when apps.list is missing, empty or not
     * valid JSON.
     */
    public static void setPluginInstalled(String pkg) {
        try {
            String appList = getAppsList(pkg);
            if (appList == null) {
                return;
            }
            JSONObject appListObj = new JSONObject(appList);
            Iterator<?> keys = appListObj.keys();
            if (keys.hasNext()) {
                String fapp = (String) keys.next();
                String fversion = appListObj.optString(fapp);
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CAPManager.getContext());
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putString(fapp, fversion);
                edit.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a version was stored for the first app id of apps.list and it is at least the
     * packaged one: stored "1.2" against packaged "1.1.5" compares 2 > 1 and returns true, while
     * an unset or empty stored value returns false.
     */
    public static boolean isPluginInstalled(String pkg) {
        try {
            String appList = getAppsList(pkg);
            if (appList == null) {
                return false;
            }
            JSONObject appListObj = new JSONObject(appList);
            Iterator<?> keys = appListObj.keys();
            if (keys.hasNext()) {
                String fapp = (String) keys.next();
                String fversion = appListObj.optString(fapp);
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CAPManager.getContext());
                String installed = mSharedPreferences.getString(fapp, "");
                Log.d(TAG, "appId = " + fapp + "; version = " + fversion + "; installed = " + installed);
                if (!TextUtils.isEmpty(installed)) {
                    return OSUtils.compareVersion(installed, fversion) >= 0;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null when InstallController throws InitializeException, which installPlugin treats
     * as failure.
     */
    public static HashMap<String, String> calculateSkins(String apps, GlobalSandbox sandbox) {
        EOSMap deviceInfo = sandbox.getMap("$deviceInfo");
        String url = getCalculateApiUrl(sandbox);
        try {
            Map<String, String> skins = InstallController.calculateSkins(url, deviceInfo, apps, sandbox);
            // Copied into a HashMap because the public unzip later casts its map argument to
            // HashMap.
            return new HashMap<String, String>(skins);
        } catch (InitializeException e) {
            Log.e(TAG, "calculateSkins -- " + e.toString());
        }

        return null;
    }

    public static String getCalculateApiUrl(GlobalSandbox sandbox) {
        String server = sandbox.get("$server").toString();
        // No separator is inserted, so $server has to end with one for the path to join correctly.
        return server + "mobilityappskins";
    }

    /**
     * The installed version is recorded only after extraction reports success, so the stored
     * version changes only once files were written.
     */
    public static boolean installPlugin(String pfile, GlobalSandbox sandbox) {

        boolean result = false;
        String root = sandbox.getAppsRoot().getAbsolutePath() + File.separator;
        HashMap<String, String> skins = calculateSkins(getAppsList(pfile), sandbox);
        if (skins == null) {
            Log.e(TAG, "Unable to get the best skins from the server side.");
            return false;
        }
        result = unzip(pfile, root, skins);
        if (result) {
            setPluginInstalled(pfile);
        }
        return result;
    }


    /**
     * Returns the raw apps.list text from the plugin's plugin_res.zip, or null when the entry is
     * absent or the zip could not be read.
     */
    public static String getAppsList(String pkg) {
        Log.d(TAG, "getAppList");
        HashMap<String, String> manifests = retreiveManifests(pkg, RES_ZIP);

        String result = manifests.get("apps.list");
        if (result == null) {
            Log.e(TAG, "Unable to find the apps.list from the apps.zip");
        }
        return result;
    }

    /**
     * Collects apps.list and every .manifest entry of the zip as text keyed by entry name. Read
     * errors and a missing package are logged, and the entries read so far are returned, so the
     * map is never null.
     */
    private static HashMap<String, String> retreiveManifests(String pkg, String zip) {
        HashMap<String, String> manifests = new HashMap<String, String>();

        ZipInputStream zipInputStream = null;
        try {
            Context pkgContext = CAPManager.getContext().createPackageContext(pkg, 0);
            InputStream inputStream = pkgContext.getAssets().open(zip);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (entryName.equals("apps.list") || entryName.endsWith(".manifest")) {
                    // IOUtils.toString stops at the end of the current entry, because
                    // ZipInputStream signals end of stream at each entry boundary.
                    String txt = IOUtils.toString(zipInputStream);
                    manifests.put(ze.getName(), txt);
                }
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from the asset " + zip, e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from package " + pkg, e);
        } finally {
            IOUtils.closeQuietly(zipInputStream);
        }
        return manifests;
    }

    /**
     * Creates the target directory if needed, where a failure is only logged. Returns true
     * whenever the inner extraction throws no IOException, so a missing package, which is logged
     * inside, still yields true.
     */
    public static boolean unzip(String pkg, String target, Map<String, String> apps) {

        Log.d(TAG, "unzip");
        boolean result = false;
        try {
            File root = new File(target);
            if (!root.exists() || !root.isDirectory()) {
                if (!root.mkdirs()) {
                    Log.e(TAG, root.getAbsolutePath() + " cannot create.");
                }
            }
            unzip(pkg, (HashMap<String, String>) apps, target, RES_ZIP);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compares canonical paths so ".." segments and symlinks are resolved first. The separator
     * appended to the base means /data/apps2/x is not treated as inside /data/apps, and the base
     * directory itself does not count as within.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * The first pass turns the chosen manifests into a map from zip entry name to the destination
     * paths it is copied to; the second pass streams the zip once and writes each mapped entry to
     * all its destinations.
     */
    private static void unzip(String pkg, HashMap<String, String> apps, String root, String zip) throws IOException {
        HashMap<String, String> manifests = retreiveManifests(pkg, zip);

        Map<String, String[]> files = new HashMap<String, String[]>();
        // Each manifest line is "<destination path>\t<entry name>", where the entry name consists
        // of word characters only.
        Pattern manifest_pattern = Pattern.compile(
                "^(.+)\\t(\\w+)$",
                Pattern.MULTILINE);
        int fileCount = 0;
        for (Map.Entry<String, String> entry : apps.entrySet()) {
            String app = entry.getKey() + "/";
            // Each manifest is removed once used. When the chosen skin has none, the app falls
            // back to default.manifest, and an app with neither is skipped.
            String manifest = manifests.remove(app + entry.getValue() + ".manifest");
            if (TextUtils.isEmpty(manifest)) {
                if (!entry.getValue().equals("default")) {
                    manifest = manifests.remove(app + "default.manifest");
                    if (TextUtils.isEmpty(manifest))
                        continue;
                } else {
                    continue;
                }
            }
            Matcher matcher = manifest_pattern.matcher(manifest);
            while (matcher.find()) {
                fileCount++;
                String zfile = app + matcher.group(2);
                String des_file = app + matcher.group(1);
                // One entry may feed several destinations: for app "A" with lines
                // "index.html\tabc" and "copy.html\tabc", files maps "A/abc" to {"A/index.html",
                // "A/copy.html"}, and fileCount counts lines, so it rises by 2.
                String[] old_des = files.remove(zfile);
                if (old_des == null) {
                    old_des = new String[]{des_file};
                } else {
                    String[] new_des = new String[old_des.length + 1];
                    for (int i = 0; i < old_des.length; ++i) {
                        new_des[i] = old_des[i];
                    }
                    new_des[new_des.length - 1] = des_file;

                    old_des = new_des;
                }
                files.put(zfile, old_des);
            }
        }

        Log.d(TAG, "Installing the built in mobility apps: " + fileCount + " files.");

        ZipInputStream zipInputStream = null;
        try {
            Context pkgContext = CAPManager.getContext().createPackageContext(pkg, 0);
            InputStream inputStream = pkgContext.getAssets().open(zip);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry ze = null;
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            Set<String> existDir = new HashSet<String>();
            File rootDir = new File(root).getCanonicalFile();
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String zfile = ze.getName();
                // Removing the mapping means an entry name repeated in the zip is written only on
                // its first occurrence; unmapped entries are skipped.
                String[] des_files = files.remove(zfile);
                if (des_files == null) {
                    zipInputStream.closeEntry();
                    continue;
                }
                int length = des_files.length;
                OutputStream[] outputStreams = new OutputStream[length];
                for (int i = 0; i < des_files.length; i++) {
                    File df_file = new File(root, des_files[i]);
                    // A destination resolving outside the root, or one whose file cannot be
                    // opened, leaves a null slot and receives nothing.
                    if (!isWithin(rootDir, df_file)) {
                        Log.w(TAG, "Skipping " + des_files[i] + ": outside of " + root);
                        continue;
                    }
                    String parent = df_file.getParent();
                    // existDir remembers parent paths already handled, so mkdirs runs at most once
                    // per directory.
                    if (!existDir.contains(parent)) {
                        existDir.add(parent);
                        File parentFile = df_file.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                    }
                    try {
                        outputStreams[i] = new FileOutputStream(df_file);
                    } catch (Exception e) {
                        Log.w(TAG, "Unable to create " + des_files[i], e);
                    }
                }
                int flen;
                // Each chunk read from the entry goes to every open stream; a stream whose write
                // fails is closed and dropped while the others continue.
                while (-1 != (flen = zipInputStream.read(buf))) {
                    for (int i = 0; i < length; ++i) {
                        OutputStream os = outputStreams[i];
                        if (os != null) {
                            try {
                                os.write(buf, 0, flen);
                            } catch (Exception e) {
                                IOUtils.closeQuietly(os);
                                outputStreams[i] = null;
                            }
                        }
                    }
                }
                // closeQuietly ignores the null slots left by skipped or failed destinations.
                for (int i = 0; i < length; ++i) {
                    IOUtils.closeQuietly(outputStreams[i]);
                }
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
            // Rethrown so the public unzip reports false; NameNotFoundException below is only
            // logged.
            throw e;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from the package " + pkg, e);
        } finally {
            IOUtils.closeQuietly(zipInputStream);
        }
    }
}
