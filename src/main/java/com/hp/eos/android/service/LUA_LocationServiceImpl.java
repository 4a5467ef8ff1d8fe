/*
 * Keeps a list of Lua watcher functions and one LocationManager registration shared by all of
 * them. start adds a watcher; once permission is granted, requestUpdates registers this object for
 * every enabled provider, with fixes delivered on the main looper. Each fix is turned into a map
 * by toMap and passed to every watcher that is still valid. stop removes the registration and all
 * watchers together. getLastLocation reads the providers' cached fixes without registering
 * anything.
 */
package com.hp.eos.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Location fixes for Lua through the LocationManager. start(fn) asks for the LOCATION permission,
 * then follows every enabled provider and calls fn(location) on each fix, where location is
 * {latitude, longitude, altitude, accuracy, speed, provider, timestamp (epoch seconds)}.
 */
@SuppressLint("MissingPermission")
public class LUA_LocationServiceImpl extends AbstractLuaTableCompatible implements IService, LocationListener {

	private LocationManager locationManager;
	private boolean updating = false;
	/**
	 * Invalid watchers are pruned while fixes are delivered; the explicit lock there is still
	 * needed for iteration.
	 */
	public List<LuaFunction> watchers = Collections.synchronizedList(new ArrayList<LuaFunction>());

	public LUA_LocationServiceImpl(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Adds fn as a watcher and starts the updates once the permission is granted. Returns false
	 * when fn is not a function; on denial nothing is called.
	 */
	public boolean start(final LuaFunction fn) {
		// The parameter is already typed LuaFunction, so this only rejects a null fn.
		if (!(fn instanceof LuaFunction)) {
			return false;
		}
		// Added before permission is asked, so a watcher waiting on the dialog is already listed.
		// A denial removes it again.
		watchers.add(fn);
		new PermissionHelper().checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
			@Override
			public void getPermissionSuccess(int requestCode) {
				requestUpdates();
			}

			@Override
			public void getPermissionFail(int requestCode) {
				watchers.remove(fn);
			}
		}, PermissionHelper.LOCATION);
		return true;
	}

	private synchronized void requestUpdates() {
		// One registration serves every watcher, so later starts only add to the list.
		if (updating) {
			return;
		}
		for (String provider : locationManager.getProviders(true)) {
			// At most one update per second per provider, with no minimum distance. The main
			// looper is used whatever thread granted the permission. updating is set only when
			// some provider was enabled, so if none was, the next start tries again.
			locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
			updating = true;
		}
	}

	/**
	 * Stops the updates and drops every watcher.
	 */
	public synchronized void stop() {
		locationManager.removeUpdates(this);
		// Cleared so the next start registers afresh.
		updating = false;
		watchers.clear();
	}

	/**
	 * The newest fix any provider still holds, or nil.
	 */
	public Map<String, Object> getLastLocation() {
		Location best = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				// Keeps the newest fix by time: a network fix at 2000 ms wins over a gps fix at
				// 1500 ms.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			// Without the location permission the read throws, and that is reported as nil.
			return null;
		}
		return best == null ? null : toMap(best);
	}

	private static Map<String, Object> toMap(Location location) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("latitude", location.getLatitude());
		m.put("longitude", location.getLongitude());
		m.put("altitude", location.getAltitude());
		m.put("accuracy", location.getAccuracy());
		m.put("speed", location.getSpeed());
		m.put("provider", location.getProvider());
		// Milliseconds to seconds with a fraction: a time of 1500 ms gives 1.5.
		m.put("timestamp", location.getTime() / 1000.0);
		return m;
	}

	@Override
	public void onLocationChanged(Location location) {
		Map<String, Object> m = toMap(location);
		// Iterating a synchronized list requires holding its lock. Holding it also keeps start or
		// a denial on another thread from changing the list mid-pass.
		synchronized (watchers) {
			for (Iterator<LuaFunction> iterator = watchers.iterator(); iterator.hasNext();) {
				LuaFunction watcher = iterator.next();
				if (watcher.isValid()) {
					watcher.executeWithoutReturnValue(m);
				} else {
					// Removed through the iterator, so an invalid function is never called again.
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public boolean singleton() {
		return true;
	}
}
