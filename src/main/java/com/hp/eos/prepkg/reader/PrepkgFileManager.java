/*
 * Serves the files of the apps packed in one package file, choosing for each app the skin that
 * best fits the device. The constructor opens the file, reads the app index, maps apps by name and
 * prepares the skin reader. Skins are matched and their file lists loaded on first use, then
 * cached per app. resolve and isExists look up single paths, writeApps extracts every app, and
 * close releases the file. All reads share one RandomAccessFile and its single pointer, so every
 * content read seeks first.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepkgFileManager {
    private RandomAccessFile pkgAccessFile;
    private BestSkinMatcher bestSkinMatcher;
    private MobilityAppSkinReader mobilityAppSkinReader;

    private List<MobilityApp> apps;
    private Map<String, MobilityApp> appIdMap;
    private DeviceInfo deviceInfo;
    /**
     * Holds the chosen skin for each app name, filled by getSkin, so each skin's file list is read
     * only once.
     */
    private HashMap<String, MobilityAppSkin> appIdSkinMap;

    public PrepkgFileManager(DeviceInfo deviceInfo, File pkgFile) throws IOException {
        this.deviceInfo = deviceInfo;
        this.pkgAccessFile = new RandomAccessFile(pkgFile, "r");
        this.apps = readApps(this.pkgAccessFile);
        this.appIdMap = new HashMap<String, MobilityApp>();
        initAppIdMap(this.appIdMap, this.apps);
        this.bestSkinMatcher = new BestSkinMatcher(this.deviceInfo);
        this.appIdSkinMap = new HashMap<String, MobilityAppSkin>();
        // This must come after readApps, because the reader's constructor leaves the pointer at
        // the start of the path pool and the first skin load reads from there.
        this.mobilityAppSkinReader = new MobilityAppSkinReader(this.pkgAccessFile);
    }

    private List<MobilityApp> readApps(RandomAccessFile prepkgFile) throws IOException {
        return new MobilityAppReader().load(prepkgFile);
    }

    private void initAppIdMap(Map<String, MobilityApp> appIdMap, List<MobilityApp> apps) {
        for (MobilityApp app : apps) {
            appIdMap.put(app.getAppName(), app);
        }
    }

    /**
     * Returns null for an unknown app or for a path missing from the chosen skin, and otherwise
     * returns the bytes stored at that entry's offset.
     */
    public byte[] resolve(String appId, String path) throws IOException {
        MobilityApp app = findAppById(appId);
        if (app == null) {
            return null;
        }

        MobilityAppSkin skin = getSkin(bestSkinMatcher, app, this.pkgAccessFile);

        MobilityAppFile appFile = skin.getFileByPath(path);
        if (appFile == null) {
            return null;
        }

        // Loading a skin may have moved the shared pointer, so the read always seeks to the
        // entry's offset first.
        this.pkgAccessFile.seek(appFile.getOffset());

        byte[] content = new byte[appFile.getLength()];
        this.pkgAccessFile.read(content);

        return content;
    }

    private MobilityAppSkin getSkin(BestSkinMatcher bestSkinMatcher, MobilityApp app, RandomAccessFile pkgAccessFile) throws IOException {
        MobilityAppSkin skin = this.appIdSkinMap.get(app.getAppName());
        if(null == skin){
            skin = findBestMatchedSkin(app.getSkins());
            readSkinData(skin, mobilityAppSkinReader);
            this.appIdSkinMap.put(app.getAppName(), skin);
        }
        return skin;
    }

    private void readSkinData(MobilityAppSkin skin, MobilityAppSkinReader reader) throws IOException {
        reader.load(skin);
    }

    private MobilityAppSkin findBestMatchedSkin(List<MobilityAppSkin> skins) {
        return this.bestSkinMatcher.match(skins);
    }

    private MobilityApp findAppById(String appId) {
        return this.appIdMap.get(appId);
    }

    public void writeApps(File destDir) throws IOException {
        for (MobilityApp app : this.apps) {
            MobilityAppSkin skin = getSkin(bestSkinMatcher, app, this.pkgAccessFile);

            for (MobilityAppFile appFile : skin.getFiles()) {
                // Entries flagged by isInfixedPath are not written out.
                if (appFile.isInfixedPath()) {
                    continue;
                }

                // The target is destDir/appName/path, and the canonical-path check then rejects
                // any entry whose .. segments climb out of destDir.
                File file = new File(destDir.getAbsolutePath() + "/"+ app.getAppName() + "/" + appFile.getPath());
                if (!isInsideDir(destDir, file)) {
                    throw new IOException("Entry path is outside the destination directory: " + appFile.getPath());
                }
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                this.pkgAccessFile.seek(appFile.getOffset());
                byte[] buffer = new byte[appFile.getLength()];
                this.pkgAccessFile.read(buffer);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(buffer);
                fos.flush();
                fos.close();
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as /out2 from passing as inside /out.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public boolean isExists(String appId, String path) throws IOException {
        MobilityApp app = findAppById(appId);
        if (app == null) {
            return false;
        }

        MobilityAppSkin skin = getSkin(bestSkinMatcher, app, this.pkgAccessFile);
        MobilityAppFile appFile = skin.getFileByPath(path);
        if (appFile != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Errors on close are printed and swallowed, so close never throws.
     */
    public void close() {
        try {
            this.pkgAccessFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
