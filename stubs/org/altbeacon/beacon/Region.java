/*
 * Stand-in for org.altbeacon.beacon.Region of the AltBeacon android-beacon-library (not served):
 * a named set of beacons matched by up to three identifiers (null matches any).
 */
package org.altbeacon.beacon;

/**
 * Regions are equal only by identity here, while the library compares regions by uniqueId.
 */
public class Region {

    private final String uniqueId;

    private final Identifier id1;

    private final Identifier id2;

    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public Identifier getId1() {
        return id1;
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }
}
