/*
 * Implements app management as a thin layer over a GlobalSandbox passed in at construction, and
 * every operation forwards to it. Installation adds one step: once the install reports success,
 * the app keyed by the same sha string is rescanned. The single-argument page lookup returns the
 * page whose id matches the index entry in the app's manifest.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.IService;

import java.util.List;

public class AppManagementServiceImpl implements IService, AppManagementService {
    public GlobalSandbox globalSandbox;

    public AppManagementServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
    }

    @Override
    public boolean singleton() {
        return true;
    }

    @Override
    public boolean _COROUTINE_installFile(String path, String sha) {
        boolean success = globalSandbox.installFile(path, sha);
        // The rescan runs only after a successful install and is keyed by sha, not by an app id; a
        // failed install returns false without scanning.
        if (success) {
            globalSandbox.scanApp(sha);
        }
        return success;
    }

    @Override
    public void scan() {
        globalSandbox.scanApps();
    }

    @Override
    public boolean remove(String appid) {
        return globalSandbox.removeApp(appid);
    }

    @Override
    public List<AppSandbox> list(String type) {
        return globalSandbox.listApps(type);
    }

    @Override
    public String pathForApp(String appid) {
        return globalSandbox.getAppFolder(appid).getAbsolutePath();
    }

    @Override
    public AppSandbox getAppSandbox(String appid) {
        return globalSandbox.getAppSandbox(appid);
    }

    @Override
    public PageSandbox getPageSandbox(String appId, String pageName) {
        return globalSandbox.getPageSandbox(appId, pageName);
    }

    @Override
    public PageSandbox getPageSandbox(String appId) {

        AppSandbox appSandbox = globalSandbox.getAppSandbox(appId);
        // An unknown app id yields null instead of a page.
        if (appSandbox == null) {
            return null;
        }
        List<PageSandbox> pageSandboxs = globalSandbox.getAppSandbox(appId).getPageSandboxs();
        // The manifest's index value names the entry page. The loop returns the first page whose
        // id equals it, e.g. index "home" returns the page with id "home", or null when no page
        // matches.
        String index = appSandbox.getManifest().getIndex();
        for (PageSandbox pageSandbox : pageSandboxs) {
            if (pageSandbox.getPageId().equals(index)) {
                return pageSandbox;
            }
        }
        return null;
    }

}
