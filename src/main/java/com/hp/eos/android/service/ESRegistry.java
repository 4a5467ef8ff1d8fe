/*
 * Maps service names to a class plus constructor arguments and builds instances on request,
 * caching those whose singleton() is true. getService creates an instance, hands it the given
 * LuaState and calls onLoad when those interfaces apply. A cached instance only receives the new
 * state.
 */
package com.hp.eos.android.service;

import android.util.Pair;

import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ESRegistry {

	private final HashMap<String, Pair<Class<? extends IService>, Object[]>> services;
	private final HashMap<String, IService> singletonServices;

	public ESRegistry() {
		this.services = new HashMap<>();
		this.singletonServices = new HashMap<>();

	}

	/**
	 * Registering a name again replaces its entry but does not evict an instance already cached
	 * under it.
	 */
	public void registerService(String name, Class<? extends IService> service, Object... params) {
		services.put(name, new Pair<Class<? extends IService>, Object[]>(service, params));
	}

	@SuppressWarnings("unchecked")
	public <T extends IService> T getService(String name) {
		return this.getService(name, null);
	}

	@SuppressWarnings("unchecked")
	public <T extends IService> T getService(String name, LuaState L) {
		Pair<Class<? extends IService>, Object[]> serviceConf = services.get(name);
		if (serviceConf == null) {
			return null;
		}
		Class<? extends IService> s = serviceConf.first;
		if (s == null) {
			return null;
		}
		IService service = singletonServices.get(name);
		if (service == null) {
			try {
				Object[] params = serviceConf.second;
				if (params == null || params.length == 0) {
					service = s.newInstance();
				} else {
					// A constructor is picked by parameter count alone; when several match, the
					// last one that succeeds wins, and a type mismatch is swallowed.
					Constructor<?>[] constrs = s.getConstructors();
					for (Constructor<?> c : constrs) {
						try {
							Class<?>[] cargs = c.getParameterTypes();
							if (cargs.length == params.length) {
								service = (IService) c.newInstance(params);
							}
						} catch (ClassCastException | IllegalArgumentException e) {
							// ignored
						}
					}
					// Falls back to the no-argument constructor when no count-matched constructor
					// succeeded.
					if (service == null) {
						service = s.newInstance();
					}
				}

				// 设置当前state
				if (service instanceof LuaTableCompatibleState) {
					((LuaTableCompatibleState)service).setCurrentState(L);
				}
				if (service instanceof OnLoad) {
					((OnLoad)service).onLoad();
				}
				if (service.singleton()) {
					singletonServices.put(name, service);
				}

			} catch (Exception e) {
				// Any failure is printed, and whatever was built, possibly null, is returned
				// uncached.
				e.printStackTrace();
			}
		} else {
			if (service instanceof LuaTableCompatibleState) {
				((LuaTableCompatibleState)service).setCurrentState(L);
			}
		}
		return (T) service;
	}

	/**
	 * Forgets registrations and cached singletons without calling any teardown on them.
	 */
	public void destroyServices() {
		services.clear();
		singletonServices.clear();
	}
}
