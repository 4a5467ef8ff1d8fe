/*
 * Exposes iBeacon ranging and Bluetooth status to Lua scripts. Scripts register range watchers and
 * status watchers, and ask for a UUID region through addRegion. addRegion checks Bluetooth through
 * the shared BeaconManager on the UI thread, and reports a non-available state to status watchers
 * on a background thread. didRangeBeaconsInRegion receives ranging results as the RangeNotifier,
 * turns each beacon into a map and passes the region UUID and the list to every valid range
 * watcher. Both watcher lists are synchronized lists shared between those threads, and invalid
 * functions are pruned when met.
 */
package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.android.CAPApplication;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;

@SuppressWarnings("rawtypes")
public class LUA_BeaconService extends AbstractLuaTableCompatible implements RangeNotifier,LuaTableCompatibleState, IService {
    
    public LUA_BeaconService(Context ctx){
    	new PermissionHelper().checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
			
			@Override
			public void getPermissionSuccess(int requestCode) {
				
			}  

			@Override
			public void getPermissionFail(int requestCode) {
				
			}
		}, PermissionHelper.LOCATION);
    }
    
	private LuaState			L;	
	@Override
	public void setCurrentState(LuaState L){
		this.L = L;
	}
	
	/**
	 * Runs on the UI thread and builds a region that matches only the given UUID, leaving major
	 * and minor open. Status watchers hear nothing when Bluetooth is available.
	 */
	public void addRegion(final String uuidString){
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CAPApplication app = (CAPApplication)CAPManager.getCurrentActivity().getApplication();
				final BeaconManager bt = CAPManager.getmBeaconManager();
				Region region = new Region("ibeacon",
						Identifier.parse(uuidString), null, null);

				RegionBootstrap regionBootstrap = new RegionBootstrap(app, region);
				// Stays "N/A" only when checkAvailability throws BleNotAvailableException. A false
				// result sets "CLOSED" instead.
				String msgf = "N/A";
				
				try {
					if (bt.checkAvailability()) {
						return;
					}else{
						msgf = "CLOSED";
					}
				} catch (BleNotAvailableException e) {
				}
				
				// Bluetooth is off or unsupported: report the state to the status watchers
				final String msgff = msgf;
				ThreadPool.executeBack(new Runnable() {
					@Override
					public void run() {
						// Walks a copy of the shared status list taken under its lock, so range
						// callbacks or Lua may add watchers at the same time; invalid watchers are
						// removed from the shared list.
						for (Iterator<LuaFunction> iterator = new ArrayList<LuaFunction>(statuswatchers).iterator(); iterator.hasNext();) {
							LuaFunction watcher = iterator.next();
							if (watcher.isValid()) {
								watcher.executeWithoutReturnValue(false,msgff);
							}else{
								statuswatchers.remove(watcher);
							}
						}											
					}
				});
			}
		});	
	}

	/**
	 * Range watchers, written from Lua through addRangeWatcher and read on each ranging callback.
	 * Duplicates are kept, so a function added twice runs twice per pass.
	 */
	public List<LuaFunction> watchers = Collections.synchronizedList(new  ArrayList<LuaFunction>());
	@SuppressWarnings("rawtypes")
	public boolean addRangeWatcher(LuaFunction watcher){
		if(!(watcher instanceof LuaFunction)){
			return false;
		}
		
		watchers.add(watcher);
		return true;
	}
	
	public List<LuaFunction> statuswatchers = Collections.synchronizedList(new  ArrayList<LuaFunction>());
	@SuppressWarnings("rawtypes")
	public boolean addStatusWatcher(LuaFunction watcher){
		if(!(watcher instanceof LuaFunction)){
			return false;
		}
		
		statuswatchers.add(watcher);
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beaconList,
			Region beaconRegion) {
		// Raw list of maps handed to Lua, one map per ranged beacon.
		final ArrayList list = new ArrayList();
		for (Iterator<Beacon> iterator = beaconList.iterator(); iterator.hasNext();) {
			Beacon b = iterator.next();
			HashMap m = new HashMap();
			// Each map holds uuid, major and minor from the beacon's three identifiers, plus
			// distance, rssi and txpower. For example, major 1 and minor 7 are stored as ints 1
			// and 7.
			m.put("uuid", b.getId1().toUuidString());
			m.put("major", b.getId2().toInt());
			m.put("minor", b.getId3().toInt());
			m.put("distance", b.getDistance());
			m.put("rssi", b.getRssi());
			m.put("txpower", b.getTxPower());
			list.add(m);
		}

		// Walking a copy lets invalid watchers be removed from the shared list without breaking
		// the iteration.
		for (Iterator<LuaFunction> iterator = new ArrayList<LuaFunction>(watchers).iterator(); iterator.hasNext();) {
			LuaFunction watcher = iterator.next();
			if (watcher.isValid()) {
				// The first argument is the UUID of the ranged region, not of any single beacon.
				// An empty beaconList still calls each watcher, with an empty list.
				watcher.executeWithoutReturnValue(beaconRegion.getId1()
						.toUuidString(), list);
			}else{
				watchers.remove(watcher);
			}
		}
	}
	
	@Override
	public boolean singleton() {
		return true;
	}
}
