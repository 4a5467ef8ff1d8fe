/*
 * Stand-in for org.altbeacon.beacon.Beacon of the AltBeacon android-beacon-library (not served):
 * one ranged beacon. Nothing here scans; a beacon exists only when a test builds one.
 */
package org.altbeacon.beacon;

public class Beacon {

    private final Identifier id1;

    private final Identifier id2;

    private final Identifier id3;

    private final int rssi;

    private final int txPower;

    private final double distance;

    public Beacon(Identifier id1, Identifier id2, Identifier id3, int rssi, int txPower, double distance) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.rssi = rssi;
        this.txPower = txPower;
        this.distance = distance;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public double getDistance() {
        // This returns the stored value, while the library's Beacon estimates the distance from
        // the RSSI and txPower.
        return distance;
    }
}
