/*
 * Downloads a URL into a local file over HTTP, resuming from a leftover ".part" file with a Range
 * request. Callers must first call prepareRequest, which registers a GET in the shared requests
 * map under its UUURL key. download then runs on the calling thread and returns at once if that
 * key is absent. abortRequest removes the key, and the read loop stops when it sees the key gone.
 * Progress goes to the ProgressMonitor as init, then perform per buffer, then either done or
 * cancel. Most failures keep the part file so a later call can resume, but an unexpected status
 * code deletes it.
 */
package com.hp.marykay.mycustomer.service;

import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class GenericDownloader {

	private static GenericDownloader instance = new GenericDownloader();
	
	private final String TAG = this.getClass().getSimpleName();
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");
	
	/**
	 * Doubles as the lock for every map access; a present key lets a download proceed, and
	 * removing it is how an abort reaches the read loop.
	 */
	private Map<UUURL, HttpRequestBase> requests = new HashMap<UUURL, HttpRequestBase>();
	
	/**
	 * Map key pairing a URL with a uuid; equality and hash use both fields, so one URL under two
	 * uuids makes two separate downloads. Changing either field after the key is stored changes
	 * its hash, so the map would no longer find it.
	 */
	public static class UUURL {
		
		private String url;
		private String uuid;
		
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getUuid() {
			return uuid;
		}
		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
		
		public UUURL(String url, String uuid) {
			this.url = url;
			this.uuid = uuid;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UUURL other = (UUURL) obj;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			if (uuid == null) {
				if (other.uuid != null)
					return false;
			} else if (!uuid.equals(other.uuid))
				return false;
			return true;
		}
	}
	
	public static GenericDownloader getInstance() {
		return instance;
	}
	
	private GenericDownloader() {
	}
	
	/**
	 * Creates the GET only once per key; a repeated call with an equal key keeps the first request
	 * object.
	 */
	public void prepareRequest(UUURL request) {
		synchronized (requests) {
			if (!requests.containsKey(request)) {
				HttpRequestBase hrBase = new HttpGet(request.getUrl());
				requests.put(request, hrBase);
			}
		}
	}
	
	private void removeRequest(UUURL request) {
		synchronized (requests) {
			if (requests.containsKey(request)) {
				requests.remove(request);
			}
		}
	}
	
	/**
	 * Removes before aborting, so a running download sees the key gone on its next buffer; the
	 * abort may also make a blocked read throw, which the catch in doDownload turns into a monitor
	 * cancel.
	 */
	public void abortRequest(UUURL request) {
		synchronized (requests) {
			if (requests.containsKey(request)) {
				HttpRequestBase hrBase = requests.remove(request);
				hrBase.abort();
			}
		}
	}
	
	/**
	 * Blocks the caller for the whole transfer; bytes first land in file + ".part" and are moved
	 * to file only after the full length arrives.
	 */
	public void download(UUURL request, String file,
			ProgressMonitor monitor, final GenericRedirectListener redirectListener) {
		final File f = new File(file);
		doDownload(request, f, monitor, redirectListener);
	}
	
	/**
	 * Builds a fresh client per download with a single-connection manager; timeouts and user agent
	 * come from SystemConfig.CURRENT when set, else library defaults apply. doDownload shuts it
	 * down in its outer finally.
	 */
	private static DefaultHttpClient createHttpClient() {
		
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);
		if (SystemConfig.CURRENT != null) {
			HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpProtocolParams.setUserAgent(params, SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
		}
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		SingleClientConnManager ccm = new SingleClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(ccm, params);
	}
	
	private void doDownload(UUURL request, File file,
			ProgressMonitor monitor, final GenericRedirectListener redirectListener) {
		final File partFile = new File(file + ".part");
		
		DefaultHttpClient client = null;
		HttpRequestBase hrBase = null;
		
		long done = 0;
		// Resume offset is the existing part length: 4096 bytes already on disk yields the header
		// "bytes=4096-".
		if (partFile.exists()) {
			done = partFile.length();
		} else {
			File parent = partFile.getParentFile();
			if (!parent.exists() || !parent.isDirectory()) {
				parent.mkdirs();
			}
		}
		synchronized (requests) {
			hrBase = requests.get(request);
			// Unprepared or already aborted requests return here without touching the monitor or
			// creating a client.
			if (null == hrBase) return;
		}
		if (done != 0) {
    		hrBase.addHeader("Range", "bytes=" + done + "-");
		}
		client = createHttpClient();
		try {
		// Each followed redirect reports its new location, with null as the info argument.
		if (null != redirectListener) {
			client.setRedirectHandler(new DefaultRedirectHandler() {

				@Override
				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					URI uri = super.getLocationURI(response, context);
					redirectListener.redirect(null, uri.toString());
					return uri;
				}
			});
		}
		
		HttpResponse response = null;
    	try {
	        response = client.execute(hrBase);
    	} catch (IOException e) {
    		Log.d(TAG, "Unable to execute the HTTP request to access: " + request.getUrl(), e);
    		if (null != monitor) {
    			monitor.cancel();
    		}
    		removeRequest(request);
    		return;
    	}
        
        StatusLine status = response.getStatusLine();
        if (null == status) {
    		Log.d(TAG, "Unable to get the response status from: " + request.getUrl());
    		if (null != monitor) {
    			monitor.cancel();
    		}
    		removeRequest(request);
        	return;
        }
        
        HttpEntity entity = response.getEntity();
        if (null == entity) {
    		Log.d(TAG, "Unable to get the response entry from: " + request.getUrl());
    		if (null != monitor) {
    			monitor.cancel();
    		}
    		removeRequest(request);
    		return;
        }
        
        int statusCode = status.getStatusCode();
        long total = 0;
        // A 200 means the range was ignored and the whole body is coming; a content length of -1
        // (unknown) makes the later done < total check pass, so the file still completes.
        if (statusCode == HttpStatus.SC_OK) {
        	total = entity.getContentLength();
        	// a full response is written from the start of the part file
        	done = 0;
        } else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
        	Header ch = response.getFirstHeader("Content-Range");
        	if (null == ch) {
        		Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + request.getUrl());
        		if (null != monitor) {
        			monitor.cancel();
        		}
        		removeRequest(request);
        		return;
        	}
        	Matcher m = PATTERN_RANGE.matcher(ch.getValue());
        	if (!m.matches()) {
        		Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + request.getUrl());
        		if (null != monitor) {
        			monitor.cancel();
        		}
        		removeRequest(request);
        		return;
        	}
        	// The server's start offset overrides the local one; a start beyond the current part
        	// length is rejected because writing there would leave a gap in the file.
        	done = Long.parseLong(m.group(1));
        	total = Long.parseLong(m.group(3));    
        	if (done > partFile.length()) {
        		Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + request.getUrl());
        		if (null != monitor) {
        			monitor.cancel();
        		}
        		removeRequest(request);
        		return;
        	}
        } else {
        	// Any other status, such as 416, deletes the part file so the next attempt starts from
        	// byte 0.
        	Log.d(TAG, "Get invalid status code " + statusCode + " from: " + request.getUrl());
    		if (null != monitor) {
    			monitor.cancel();
    		}
    		if (partFile.exists()) {
    			partFile.delete();
    		}
    		removeRequest(request);
    		return;
        }
        
        RandomAccessFile outputStream = null;
        InputStream inputStream = null;
        boolean aborted = false;
        try {
        	outputStream = new RandomAccessFile(partFile, "rw");
        	outputStream.seek(done);
        	
        	int b = 0;
        	byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        	if (null != monitor) {
        		// init gets the total and the already present bytes before the first read, so the
        		// progress starts from the resumed point.
        		monitor.init(total, done);
        	}
        	
            inputStream = entity.getContent();
            while ((b = inputStream.read(buffer)) != -1) {
            	
            	// Checked once per buffer, so an abort from another thread stops the copy within
            	// 8192 bytes; this path skips removeRequest since abortRequest already removed the
            	// key, and it keeps the part file.
            	synchronized (requests) {
            		if (!requests.containsKey(request)) {
            			aborted = true;
        				break;
        			}
            	}
            	
                outputStream.write(buffer, 0, b);
                done += b;
                
            	if (null != monitor) {
                    monitor.perform(b);
            	}
            }

            // the request was aborted while reading
            if (aborted) {
            	if (null != monitor) {
    	            monitor.cancel();
            	}
            	return;
            }
        } catch (Exception e) {
        	if (StringUtils.isNotEmpty(e.getMessage())) {
        		Log.e(TAG, e.getMessage());
        	}
    		if (null != monitor) {
    			monitor.cancel();
    		}
    		removeRequest(request);
    		return;
        } finally {
        	if (null != outputStream) {
        		try {
        			outputStream.close();
        		} catch (IOException e) {
        		}
        	}
        	if (null != inputStream) {
        		try {
        			inputStream.close();
        		} catch (IOException e) {
        		}
            }
		}
        
        // A body that ends early, say 7000 of 10000 bytes, is treated as a failure; the part file
        // stays for a later resume.
        if (done < total) {
        	if (null != monitor) {
                monitor.cancel();
        	}

    		removeRequest(request);
        	return;
        }
        
        // Copying over an existing file then deletes the part file; a failed copy deletes it too
        // and still reports done.
        if (file.exists()) {
        	try {
				FileUtils.copyFile(partFile, file);
				partFile.delete();
			} catch (IOException e) {
				partFile.delete();
			}
        } else {
        	partFile.renameTo(file);
        }
        
    	if (null != monitor) {
            monitor.done();
    	}
    	
		removeRequest(request);
		} finally {
			// Runs on every path after the client exists, including each early return above.
			client.getConnectionManager().shutdown();
		}
	}
}
