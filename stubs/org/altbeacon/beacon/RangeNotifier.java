/*
 * Stand-in for org.altbeacon.beacon.RangeNotifier of the AltBeacon android-beacon-library (not served):
 * told the beacons ranged in a region.
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
