/*
 * Stand-in for org.altbeacon.beacon.startup.BootstrapNotifier of the AltBeacon android-beacon-library
 * (not served): told when the device enters or leaves a monitored region.
 */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Region;

/**
 * Unlike the library's interface, this stub neither extends MonitorNotifier nor declares
 * getApplicationContext.
 */
public interface BootstrapNotifier {

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
