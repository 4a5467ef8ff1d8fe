package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;
import com.hp.eos.luajava.LuaFunction;

/**
 * This is event action been used by lua script, 
 * when trigger this action, it will execute lua script.
 * 
 *
 */
public class LuaEventAction extends EventAction {

	LuaFunction script;
	
	public LuaEventAction(LuaFunction script) {
		this.script = script;
	}
	
	/**
	 * The event itself is the only argument passed to the Lua function; any return value is
	 * discarded.
	 */
	@Override
	public void perform(BaseEvent event) {
		script.executeWithoutReturnValue(event);		
	}

}
