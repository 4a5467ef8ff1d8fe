package com.hp.eos.android.event.notification.action;

import com.hp.eos.android.event.notification.BaseEvent;

/**
 * Pay attention to this design, this "action" don't has parameter, they has function only. 
 * If want to pass data, just put the data with the event, then do this in the action.
 * 
 *
 */
public class EventAction  {
	
	/**
	 * The entry point when event trigger.
	 */
	public void perform(BaseEvent event) {
		
	}

}
