package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.EventDispatcher;
import com.hp.eos.luajava.LuaTableCompatibleGC;

/**
 * Wrapper class to enable event action been used by lua.
 * When the lua object is garbage collected, the wrapped
 * action is unbound from the dispatcher.
 * 
 *
 */
public class EventActionWrapper implements LuaTableCompatibleGC {
	
	private EventAction wrapped;
	private String key;
	private EventDispatcher dispatcher;
	
	/**
	 * The key and action must match those used when binding, or unbind finds nothing to remove.
	 */
	public EventActionWrapper(EventAction wrapped ,String key, EventDispatcher dispatcher) {
		this.wrapped = wrapped;
		this.key = key;
		this.dispatcher = dispatcher;
	}
	
	public void unbind() {
		this.dispatcher.unbind(key, wrapped);
	}

	/**
	 * Called when the Lua object is collected, so the action stays bound only while Lua holds the
	 * wrapper.
	 */
	@Override
	public void __gc() {
		unbind();
	}

}
