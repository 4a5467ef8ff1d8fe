package com.hp.eos.android.event.notification;

/**
 * Simple presentation of unicast event.
 * 
 *
 */
public class UnicastEvent extends BaseEvent {

	/**
	 * Unicast events pass false as the second BaseEvent argument.
	 */
	public UnicastEvent(String name) {
		super(name, false);
	}

}
