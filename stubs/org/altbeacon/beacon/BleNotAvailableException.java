/*
 * Stand-in for org.altbeacon.beacon.BleNotAvailableException of the AltBeacon android-beacon-library
 * (not served): the device has no Bluetooth LE.
 */
package org.altbeacon.beacon;

public class BleNotAvailableException extends RuntimeException {

    public BleNotAvailableException(String message) {
        super(message);
    }
}
