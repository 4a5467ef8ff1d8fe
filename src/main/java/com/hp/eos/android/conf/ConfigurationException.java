/*
 * Checked exception that prefixes its message text with a fixed lookup-failure phrase.
 */
package com.hp.eos.android.conf;

/**
 * 配置项错误
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String m){
		super("Unable to find the config item: "+m);
	}
}
