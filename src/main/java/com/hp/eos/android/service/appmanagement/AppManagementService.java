/*
 * Declares the app management operations: scanning, installing a file with a sha string, removing,
 * listing by type, resolving an app's folder path, and looking up app and page sandboxes.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.List;

public interface AppManagementService {
    public void scan();

    public boolean remove(String appid);

    public List<AppSandbox> list(String type);

    public String pathForApp(String appid);

    public boolean _COROUTINE_installFile(String path, String sha);

    public AppSandbox getAppSandbox(String appid);

    public PageSandbox getPageSandbox(String appId, String pageName);
    
    public PageSandbox getPageSandbox(String appId);
}
