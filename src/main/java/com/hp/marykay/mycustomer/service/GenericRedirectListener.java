/*
 * Receives the target URL of each redirect a download follows.
 */
package com.hp.marykay.mycustomer.service;

public interface GenericRedirectListener {
	public void redirect(GenericDownloadInfo info, String url);
}
