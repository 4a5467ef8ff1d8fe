/*
 * Declares the HTTP client contract as plain signatures: GET and POST calls that return an okhttp3
 * Response or a String, download calls with several result forms, and connection checks. Each set
 * of overloads grows by adding params, body and headers maps in turn.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.HashMap;

import okhttp3.Response;

@SuppressWarnings("rawtypes")
public interface HttpService {
	Response get(String url);
	Response get(String url,HashMap<String,Object> params );
	Response get(String url,HashMap<String,Object> params, HashMap<String,String> headers );
	
	String getAsString(String url);
	String getAsString(String url,HashMap<String,Object> params );
	String getAsString(String url,HashMap<String,Object> params, HashMap<String,String> headers );
	
	Response post(String url,HashMap<String,Object> params );
	Response post(String url,HashMap<String,Object> params, HashMap<String,Object> body );
	Response post(String url,HashMap<String,Object> params, HashMap<String,Object> body, HashMap<String,String> headers );
	
	String postAsString(String url,HashMap<String,Object> params );
	String postAsString(String url,HashMap<String,Object> params, HashMap<String,Object> body );
	String postAsString(String url,HashMap<String,Object> params, HashMap<String,Object> body, HashMap<String,String> headers );
	
	/**
	 * These two report success as a boolean and write to a File that the caller supplies.
	 */
	boolean download(String url, File outputStream,ProgressMonitor progress);
	boolean download(String url, File outputStream,int callbackSpeed,ProgressMonitor progress);
	
	/**
	 * These return a File chosen by the implementation instead of taking one.
	 */
	File download(String url, boolean isCache,ProgressMonitor progress);
	File download(String url, int callbackSpeed,ProgressMonitor progress);
	File download(String url, int callbackSpeed, boolean isCache,ProgressMonitor progress);
	File download(String url, ProgressMonitor progress);
	
	/**
	 * The only download that takes an expected file name and a GlobalSandbox; its result is a
	 * DBCache.
	 */
	DBCache download(String url, int callbackSpeed, String expectFileName, ProgressMonitor progress,GlobalSandbox globalSandbox);
	
	boolean isConnected();
	boolean isWifi();
	boolean isMobile();
}
