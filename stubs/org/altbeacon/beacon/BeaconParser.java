/*
 * Stand-in for org.altbeacon.beacon.BeaconParser of the AltBeacon android-beacon-library (not served):
 * holds the layout of the beacon frames to recognise. Nothing is ever scanned, so it is not parsed.
 */
package org.altbeacon.beacon;

public class BeaconParser {

    private String beaconLayout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
        return this;
    }
}
