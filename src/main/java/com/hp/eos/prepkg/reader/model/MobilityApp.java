package com.hp.eos.prepkg.reader.model;

import java.util.List;

/**
 * One app of the preinstalled package: its name (the app id), the paths that stay in the
 * package (files under them are not extracted but served on demand) and its skins.
 */
public class MobilityApp {

    private final String appName;

    private final List<String> fixedPaths;

    private final List<MobilityAppSkin> skins;

    public MobilityApp(String appName, List<String> fixedPaths, List<MobilityAppSkin> skins) {
        this.appName = appName;
        this.fixedPaths = fixedPaths;
        this.skins = skins;
        // A skin's file table is read later; it needs the app's fixed paths to mark its files.
        if (skins != null) {
            for (MobilityAppSkin skin : skins) {
                skin.setFixedPaths(fixedPaths);
            }
        }
    }

    public String getAppName() {
        return appName;
    }

    public List<MobilityAppSkin> getSkins() {
        return skins;
    }
}
