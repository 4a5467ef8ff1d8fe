package com.hp.eos.android.sandbox.app;

/**
 * Maps an app id to its version.
 */
public interface ManifestVersionMapping {
    /**
     * Returns null when no sandbox is registered for the app id.
     */
    String getVersion(String appId);
}
