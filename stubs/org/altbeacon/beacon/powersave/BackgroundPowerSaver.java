/*
 * Stand-in for org.altbeacon.beacon.powersave.BackgroundPowerSaver of the AltBeacon
 * android-beacon-library (not served): slows scanning while the app is in the background. Nothing
 * scans here, so it only exists.
 */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    /**
     * Empty in this stub; the library's constructor registers the app's activity lifecycle
     * callbacks.
     */
    public BackgroundPowerSaver(Context context) {
    }
}
