/*
 * Keeps one AppSandbox per app id in a HashMap and answers version lookups from it. register
 * replaces any sandbox with the same id, and isAppChanged treats an unregistered app as changed.
 * destroyAllApp destroys every registered sandbox before emptying the map.
 */
package com.hp.eos.android.sandbox.app;

import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.AppSandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MobilityAppRegistry implements ManifestVersionMapping {

    private Map<String, AppSandbox> sandboxes = new HashMap<String, AppSandbox>();

    public boolean isAppChanged(Manifest manifest) {
        String appId = manifest.getAppId();
        AppSandbox sandbox = sandboxes.get(appId);
        if (sandbox == null) {
            return true;
        }
        String oldVersion = sandbox.getManifest().getVersion();
        // StringUtils.equals is null-safe: two null versions count as unchanged, while one null
        // version counts as changed.
        return !StringUtils.equals(oldVersion, manifest.getVersion());
    }

    public AppSandbox getAppSandbox(String appId) {
        return sandboxes.get(appId);
    }

    @Override
    public String getVersion(String appId) {
        AppSandbox sandbox = sandboxes.get(appId);
        if (sandbox == null) {
            return null;
        }
        return sandbox.getAppVersion();
    }

    public AppSandbox register(AppSandbox sandbox) {
        // Returns the sandbox previously held under the same id, or null; that displaced sandbox
        // is not destroyed here.
        return sandboxes.put(sandbox.getAppId(), sandbox);
    }

    public void unregister(AppSandbox sandbox) {
        unregister(sandbox.getAppId());
    }

    public void unregister(String appId) {
        sandboxes.remove(appId);
    }

    public Iterable<AppSandbox> getAppSandboxes() {
        // This is a live view of the map's values, so registering or unregistering while iterating
        // it can throw ConcurrentModificationException.
        return sandboxes.values();
    }

    /**
     * Returns the sandboxes whose category matches, ignoring case, one of the
     * comma separated categories.
     */
    public List<AppSandbox> getAppSandboxes(String categories) {
        List<AppSandbox> result = new ArrayList<AppSandbox>(this.sandboxes.size());
        // For example "A,B" gives A and B, but spaces are kept, so "A, B" would not match category
        // "B".
        String[] categoryArray = categories.split(",");
        for (AppSandbox sandbox : this.sandboxes.values()) {
            for (String category : categoryArray) {
                if (sandbox.getManifest().getCategory().equalsIgnoreCase(category)) {
                    result.add(sandbox);
                    // The break stops a sandbox from being added twice when the list names its
                    // category more than once.
                    break;
                }
            }
        }
        return result;
    }


    public void destroyAllApp() {
        if (sandboxes != null && sandboxes.size() > 0) {
            Iterator iterator = sandboxes.entrySet().iterator();
            Map.Entry entry;
            AppSandbox appSandbox;
            while (iterator.hasNext()) {
                entry = (Map.Entry) iterator.next();
                appSandbox = (AppSandbox) entry.getValue();
                appSandbox.destroy();
            }
            // Clearing happens only after every destroy() returns, so a throwing destroy leaves
            // the map as it was.
            sandboxes.clear();
        }
    }

}
