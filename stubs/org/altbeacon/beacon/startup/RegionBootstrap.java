/*
 * Stand-in for org.altbeacon.beacon.startup.RegionBootstrap of the AltBeacon android-beacon-library
 * (not served): starts monitoring a region for a notifier. There is no radio here, so the device
 * never enters a region by itself; a test may call the notifier's didEnterRegion.
 */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Region;

public class RegionBootstrap {

    private final BootstrapNotifier notifier;

    private final Region region;

    /**
     * This stub only stores both arguments; the library's constructor also starts monitoring the
     * region.
     */
    public RegionBootstrap(BootstrapNotifier notifier, Region region) {
        this.notifier = notifier;
        this.region = region;
    }
}
