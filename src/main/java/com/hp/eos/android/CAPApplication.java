/*
 * Application subclass that initializes the framework through CAPManager when the process starts
 * and acts as the beacon bootstrap notifier, forwarding only region entries to CAPManager.
 */
package com.hp.eos.android;

import android.app.Application;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.exception.InitializeException;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

public class CAPApplication extends Application implements BootstrapNotifier {

    private static final String    TAG = "CAPApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            CAPManager.initCAP(this);
        } catch (InitializeException e) {
            // An InitializeException is only printed, so the process keeps running even when
            // initialization fails.
            e.printStackTrace();
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        CAPManager.didEnterRegion(region);
    }

    @Override
    public void didExitRegion(Region region) {
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }
}
