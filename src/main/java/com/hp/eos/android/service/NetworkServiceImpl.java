/*
 * URL-encodes and decodes strings with Apache Commons Codec's URLCodec, which uses form encoding
 * with UTF-8 by default, so a space becomes '+'.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.GlobalSandbox;

import org.apache.commons.codec.net.URLCodec;

public class NetworkServiceImpl implements NetworkService {

	private GlobalSandbox globalSandbox;
	private final String STATUS_ERROR = "{\"status\":0}";
	private String TAG = this.getClass().getSimpleName();
	
	public NetworkServiceImpl(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
		
	}

	/**
	 * Returns null when encoding throws.
	 */
	@Override
	public String urlencode(String str) {
		String value = null;
		try {
		    URLCodec codec = new URLCodec();
		    value = codec.encode(str);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return value;
	}
	
	@Override
	public String urldecode(String str) {
		// When decoding fails, for example on a malformed %-sequence, the input string is returned
		// unchanged.
		try {
		    URLCodec codec = new URLCodec();
		    str = codec.decode(str);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return str;
	}

}
