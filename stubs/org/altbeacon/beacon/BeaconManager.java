/*
 * Stand-in for org.altbeacon.beacon.BeaconManager of the AltBeacon android-beacon-library (not served).
 * A device part: it keeps the parsers, the ranged regions and the range notifier, and answers the
 * Bluetooth LE availability from the platform, but never scans, so no beacon is ever reported
 * except through a call a test makes itself on the notifier.
 */
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {

    private static BeaconManager instance;

    private final Context context;

    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<BeaconParser>();

    private final Set<Region> rangedRegions = new CopyOnWriteArraySet<Region>();

    private RangeNotifier rangeNotifier;

    private BeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Context application = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // A different application context replaces the instance and drops its parsers, regions and
        // notifier, while the library keeps one instance per process.
        if (instance == null || instance.context != application) {
            instance = new BeaconManager(application);
        }
        return instance;
    }

    /**
     * @return whether Bluetooth is on
     * @throws BleNotAvailableException if the device has no Bluetooth LE
     */
    public boolean checkAvailability() throws BleNotAvailableException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        // This only records the region, while the library starts scanning and reports the ranged
        // beacons to the range notifier.
        rangedRegions.add(region);
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }
}
