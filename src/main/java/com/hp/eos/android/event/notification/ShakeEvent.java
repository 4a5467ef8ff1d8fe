package com.hp.eos.android.event.notification;

/**
 * This is shake event, dispatch when device's sensor detect
 * the device is shaked.
 * 
 *
 */
public class ShakeEvent extends UnicastEvent {

	/**
	 * The name argument is ignored; every instance is named "Shake".
	 */
	public ShakeEvent(String name) {
		super("Shake");
	}
}
