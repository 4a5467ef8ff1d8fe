/*
 * Wraps one OkHttp client to offer network-state checks, GET and form-encoded POST requests, and
 * resumable downloads. The GET and POST overloads all end in the four-argument variants: these
 * append query parameters with buildUrl, set a User-Agent from the default SystemConfig, and
 * execute the call synchronously. The *AsString variants pass that Response to
 * getResponseBodyAsString, which returns text only for status 200. File downloads write into a
 * ".part" file through doDownload, resume with Range headers, and move the finished file into
 * place; getTempFile names the target by hashing the URL under the sandbox temp root. Image
 * downloads go through doDownloadImage, which buffers the body in memory into a DBCache record
 * with its headers, ETag, type and expiry. Failures are logged and come back as null or false
 * instead of being thrown.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.ConfigurationException;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpServiceImpl implements HttpService {
    /**
     * Media type for JSON bodies built by buildPostRequest when its json flag is set; it is
     * public, so callers can reuse it.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String TAG = HttpServiceImpl.class.getSimpleName();
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");
    private static final String COOKIE_SPLIT = "|";

    /**
     * Shared by every request this class sends; it is assigned only in initOkhttp, which both
     * constructors call before any request can be made.
     */
    OkHttpClient mOkHttpClient;



    /**
     * Leaves globalSandbox null, so the download overloads that return a File, which call
     * getTempFile, need the GlobalSandbox constructor.
     */
    public HttpServiceImpl() {
        initOkhttp();
    }
    /**
     * The connect timeout comes from the config in milliseconds, with 24000 ms as the fallback
     * when no config is returned. Read and write timeouts are fixed at 60 seconds, and redirects
     * are followed, including those between http and https. Calling this again replaces the
     * client.
     */
    public void initOkhttp(){
        try {
            SystemConfig config = CAPManager.getDefaultConfig();
            if(config!=null){
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(config.getHttpTimeout(), TimeUnit.MILLISECONDS)
                    .sslSocketFactory(createSSLSocketFactory())
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .readTimeout(60, TimeUnit.SECONDS).build();

            }else{
                mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(24000, TimeUnit.MILLISECONDS)
                        .sslSocketFactory(createSSLSocketFactory())
                        .writeTimeout(60L, TimeUnit.SECONDS)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .readTimeout(60, TimeUnit.SECONDS).build();
            }
        }catch (ConfigurationException ce){
        ce.printStackTrace();
        }
    }


    /**
     * Passing null key and trust managers to init makes JSSE use its default installed ones. If
     * getInstance or init throws, the exception is printed and null is returned.
     */
    private static SSLSocketFactory createSSLSocketFactory() {

        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssfFactory;
    }
    /**
     * Supplies the temp root directory that getTempFile builds download paths under.
     */
    private GlobalSandbox globalSandbox;
    public HttpServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
        initOkhttp();
    }

    @Override
    public boolean isConnected() {
        // Looks only at the currently active network, so it is false while the device has no
        // default network.
        final ConnectivityManager connMgr = (ConnectivityManager) CAPManager.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return (activeInfo != null && activeInfo.isConnected());
    }

    @Override
    public boolean isWifi() {
        // Unlike isConnected, this checks the Wi-Fi network even when it is not the active one.
        final ConnectivityManager connMgr = (ConnectivityManager) CAPManager.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifi != null && wifi.isConnected());
    }

    @Override
    public boolean isMobile() {
        // Like isWifi, this checks the mobile network whether or not it is the active one.
        final ConnectivityManager connMgr = (ConnectivityManager) CAPManager.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobile != null && mobile.isConnected());
    }

    @Override
    public Response get(String url) {
        return get(url, null, null);
    }

    @Override
    public String getAsString(String url) {
        return getAsString(url, null, null);
    }

    @Override
    public Response get(String url, HashMap<String, Object> params) {
        return get(url, params, null);
    }

    @Override
    public String getAsString(String url, HashMap<String, Object> params) {
        return getAsString(url, params, null);
    }

    /**
     * A null url throws NullArgumentException, and a failed call (IOException) returns null. Any
     * Response that is returned belongs to the caller, who must close it to release the
     * connection.
     */
    @Override
    public Response get(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        if (url == null) {
            throw new NullArgumentException("url");
        }

        String URL = buildUrl(url, params);
        Request.Builder builder = new Request.Builder().url(URL);

        if (headers != null && headers.size() > 0) {
            // Headers.of copies the map, and headers() replaces everything set on the builder so
            // far, which is why this runs before the User-Agent is set below.
            builder.headers(Headers.of(headers));
        }
        SystemConfig config = null;
        try {
            config = CAPManager.getDefaultConfig();
            if(config!=null)
            {
                // Removing first makes the configured agent with the " (okhttp)" suffix the only
                // User-Agent, even if the caller's headers carried one.
                builder.removeHeader("User-Agent");
                builder.addHeader("User-Agent","" +  config.getHttpUserAgent() + " (okhttp)");
            }
        }catch (ConfigurationException e)
        {
            e.printStackTrace();
        }

        Request request = builder.build();

        try {
            // execute() blocks the calling thread until the response headers arrive, so on Android
            // this must run off the main thread.
            return mOkHttpClient.newCall(request).execute();
        } catch (IOException e) { e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getAsString(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        // Returns null both when the request fails and when the status is not 200.
        Response response = get(url, params, headers);
        if (response == null) {
            return null;
        }
        return getResponseBodyAsString(response);
    }

    @Override
    public Response post(String url, HashMap<String, Object> params) {
        return post(url, params, null, null);
    }

    @Override
    public String postAsString(String url, HashMap<String, Object> params) {
        return postAsString(url, params, null, null);
    }

    @Override
    public Response post(String url, HashMap<String, Object> params,
                         HashMap<String, Object> queryParams) {
        return post(url, params, queryParams, null);
    }

    @Override
    public String postAsString(String url, HashMap<String, Object> params,
                               HashMap<String, Object> queryParams) {
        return postAsString(url, params, queryParams, null);
    }

    /**
     * Query parameters go into the URL and params become the form body. Any exception from
     * building or executing the request, including a null params map failing inside
     * buildPostRequest, is printed and turned into a null result.
     */
    @Override
    public Response post(String url, HashMap<String, Object> params,
                         HashMap<String, Object> queryParams, HashMap<String, String> headers) {
        if (url == null) {
            throw new NullArgumentException("url");
        }

        url = buildUrl(url, queryParams);
        Request request;
        try {
            // A null headers map is replaced by an empty one, because Headers.of needs a map.
            request = buildPostRequest(url, params, Headers.of(headers == null ? new HashMap<String, String>() : headers), false);
            return mOkHttpClient.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String postAsString(String url, HashMap<String, Object> params,
                               HashMap<String, Object> queryParams, HashMap<String, String> headers) {
        Response response = post(url, params, queryParams, headers);
        if (response == null) {
            return null;
        }
        return getResponseBodyAsString(response);
    }

    /**
     * With json set, the map goes through JSONUtil into an application/json body. Otherwise each
     * value is turned into text with "" + value, so a null value is sent as the string "null".
     */
    private Request buildPostRequest(String url, HashMap<String, Object> params,
                                     Headers headers, boolean json) throws JSONException {
        RequestBody body;
        if (json) {
            JSONObject jsonObject = JSONUtil.fromJavaMap(params);
            body = RequestBody.create(JSON, jsonObject.toString());
        } else {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), "" + entry.getValue());
            }
            body = formBuilder.build();
        }

        Request.Builder builder = new Request.Builder().url(url);
        SystemConfig config = null;
        try {
            config = CAPManager.getDefaultConfig();
            if(config!=null)
            {
                builder.removeHeader("User-Agent");
                builder.addHeader("User-Agent","" +  config.getHttpUserAgent() + " (okhttp)");
            }
        }catch (ConfigurationException e)
        {
            e.printStackTrace();
        }

        // builder.headers replaces every header already on the builder with this set.
        if (headers != null) {
            builder.headers(headers);
        }
        return builder.post(body) .build();
    }

    /**
     * Only status 200 yields text, so 204, 206 or a redirect that was not followed all give null.
     * string() reads the whole body into memory and decodes it with the Content-Type charset,
     * falling back to UTF-8.
     */
    private String getResponseBodyAsString(Response response) {

        int statusCode = response.code();
        if (statusCode != 200) {
            Log.d(TAG, "Get invalid status code " + statusCode + " " + response.message());
            return null;
        }

        ResponseBody resEntity = response.body();
        if (resEntity == null) {
            Log.d(TAG, "Unable to get the response entry.");
            return null;
        }

        try {
            return resEntity.string();
        } catch (Exception e) {
            Log.w(TAG, "Unable to get the response body as text.", e);
            return null;
        } finally {
            // Closing in finally releases the connection whether or not decoding succeeds.
            resEntity.close();
        }
    }

    private String buildUrl(String url, HashMap<String, Object> params) {
        if (params != null && ! params.isEmpty()) {
            StringBuilder result = new StringBuilder(url);
            if (url.contains("?")) {
                result.append('&');
            } else {
                result.append('?');
            }
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The one-argument URLEncoder.encode uses the platform default charset and form
                // encoding, so a space becomes '+'.
                result.append(URLEncoder.encode(entry.getKey()));
                result.append('=');
                if (entry.getValue() != null)
                    result.append(URLEncoder.encode("" + entry.getValue()));
                result.append('&');
            }
            // Drops the trailing '&' added after the last pair.
            result.setLength(result.length() - 1);
            url = result.toString();
        }
        return url;
    }

    @Override
    public File download(String url, ProgressMonitor monitor) {
        return download(url, 1, true, monitor);
    }

    @Override
    public File download(String url, boolean isUseCache, ProgressMonitor monitor) {
        return download(url, 1, isUseCache, monitor);
    }

    @Override
    public File download(String url, int retryCount, ProgressMonitor monitor) {
        return download(url, retryCount, true, monitor);
    }

    /**
     * Tries to fetch into the path from getTempFile up to retryCount times, each try making a
     * single attempt through the File overload. The first success returns that file. A retryCount
     * of zero or less throws IllegalArgumentException with a localized message.
     */
    @Override
    public File download(String url, int retryCount, boolean isUseCache, ProgressMonitor monitor) {
        if (url == null) {
            throw new NullArgumentException("url");
        }

        if (retryCount <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        File localFile = getTempFile(url, isUseCache);

        int eachRetryCount = 0;
        for (int i = 0; i < retryCount; i ++) {
            eachRetryCount = 1;
            if (download(url, localFile, eachRetryCount, monitor)) {
                return localFile;
            }
        }

        // Only the target file is deleted here; the ".part" file beside it is left to doDownload
        // and the File overload.
        localFile.delete();

        return null;
    }

    @Override
    public boolean download(String url, File localFile, ProgressMonitor monitor) {
        return download(url, localFile, 1, monitor);
    }

    /**
     * Each attempt writes into "<target>.part", so a failed attempt leaves partial data that the
     * next attempt or a later call resumes from. Returns true once the part file has been moved
     * over the target.
     */
    @Override
    public boolean download(String url, File localFile, int retryCount, ProgressMonitor monitor) {
    	if (url == null) {
            throw new NullArgumentException("url");
        }

        if (localFile == null) {
            throw new NullArgumentException("destFile");
        }

        if (retryCount <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        File tempFile = new File(localFile.getAbsolutePath() + ".part");

        for (int i = 0; i < retryCount; i ++) {
            if (doDownload(url, tempFile, monitor)) {
                // An existing target is overwritten by copying and the temporary file is then
                // deleted, and a failed copy returns false. Otherwise a rename moves the temporary
                // file into place.
                if (localFile.exists()) {
                    try {
                        FileUtils.copyFile(tempFile, localFile);
                    } catch (IOException e) {
                        return false;
                    } finally {
                        // Also runs when the copy fails, so the next call downloads from byte
                        // zero.
                        tempFile.delete();
                    }
                } else {
                    tempFile.renameTo(localFile);
                }
    			return true;
            }
        }

    	return false;
    }
    
    /**
     * Repeats doDownloadImage until it returns a record whose data is non-empty, up to retryCount
     * times. A record reloaded for a matching ETag must also carry stored data, or it counts as a
     * failed try.
     */
    @Override
    public DBCache download(String url, int retryCount, String cachedEtag, ProgressMonitor monitor, GlobalSandbox cAPManager) {
        if (url == null) {
            throw new NullArgumentException("url");
        }

        if (retryCount <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        DBCache cache = null;
        for (int i = 0; i < retryCount; i ++) {
            cache = doDownloadImage(url, cachedEtag, monitor, cAPManager);
            if (cache != null && cache.data.length > 0) {
                return cache;
            }
        }

        return null;
    }

    /**
     * Each pass of the loop sends one request, with a Range header once some bytes have been
     * counted. All response headers are collected into JSON and used to derive cacheability, ETag,
     * content type and expiry. When the ETag matches, the stored record is refreshed instead of
     * the body being read. Otherwise the body is read into memory, and the loop asks again for the
     * rest when fewer bytes than the total arrived.
     */
    private DBCache doDownloadImage(String url, String passedInEtag, ProgressMonitor monitor, GlobalSandbox cAPManager) {
    	long localFileLength = 0;

        String etag  = passedInEtag;
        
    	// Key under which the record is stored and later loaded from cacheImageDBService.
    	String guid = OSUtils.getHash(url, cAPManager);
    	
    	ResponseBody body = null;
		InputStream is = null;
		
    	while (true) {
    		try {
    			is = null;
    			// Specify the range for retries.
    			Request.Builder builder = new Request.Builder().url(url);
    			
				if (localFileLength != 0) {
					builder.addHeader("Range", "bytes=" + localFileLength + "-");
				}
                builder.addHeader("User-Agent","ua:" +System.getProperty("http.agent"));

    			Request request = builder.build();
		    	Call call = mOkHttpClient.newCall(request);
    	    	
    	    	Response response = null;
    	        try {
    	        	response = call.execute();
    	        } catch (IOException e) {
    	            Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
    	            if (monitor != null) {
                    	monitor.cancel();
                    }
    	            return null;
    	        }
    	        
    	        Headers headers = response.headers();
    	        Set<String> headerNames = headers.names();
    	        
    	        JSONObject jsonHeader = new JSONObject();
    	        long curtime = System.currentTimeMillis();
    	        //default cache 30 days
    	        long cacheExpiredTime = curtime/1000 + 30l*24l*3600l; //30 days
    	        String contentType = "image";
    	        int cacheable = 1;
    	        
    	        // headers.get returns the last value when a header repeats, so the JSON keeps only
    	        // that value.
    	        for (String name : headerNames) {
    	        	String value = headers.get(name);
    	        	jsonHeader.put(name, value);
    	        	
    	        	//cache-control 
    	        	if ("cache-control".equals(name.toLowerCase())) {
    	        		// Only a value that is exactly "no-cache", ignoring case, marks the record
    	        		// uncacheable; "no-cache, max-age=0" or "no-store" leave it cacheable.
    	        		if (value != null && "no-cache".equals(value.toLowerCase())) {
    	        			cacheable = 0;
    	        		}
    	        	} else if ("etag".equals(name.toLowerCase())) {
    	        		etag = value;
    	        	} else if ("content-type".equals(name.toLowerCase())) {
    	        		contentType = value;
    	        	} else if ("last-modified".equals(name.toLowerCase())) {
						final SimpleDateFormat DUMP_DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'",
																						Locale.US);
						// A value that does not parse throws ParseException, which the outer catch
						// turns into a null result.
						Date date = DUMP_DATE_FORMAT.parse(value);
						// Expiry becomes now plus half the resource's age. Dividing the age in
						// milliseconds by 2000 gives half of it in seconds: for a resource last
						// modified 10 days ago, 864,000,000 / 2000 = 432,000 s, so it expires in 5
						// days.
						cacheExpiredTime = System.currentTimeMillis() / 1000 + Math.abs((curtime - date.getTime())/2000);
					}
    	        }
                
                
                // etag starts out as passedInEtag, so this also holds when the response carries no
                // ETag header. The stored record keeps its data, and only its metadata is
                // refreshed from this response.
                if (passedInEtag != null && passedInEtag.equals(etag)) {
                	DBCache cacheFromDB = cAPManager.cacheImageDBService.load(guid);
        
                	cacheFromDB.cacheable = (short)cacheable;
                	cacheFromDB.header = jsonHeader.toString();
                	cacheFromDB.etag = etag;
                	
                	//must update the local cache-control or last-modified times
                	cacheFromDB.expired = cacheExpiredTime;
                	cacheFromDB.type = contentType;
                	
                    return cacheFromDB;
                }
                
                body = response.body();
    	        if (body == null) {
    	        	Log.d(TAG, "Unable to get the response entry from: " + url);
    	        	if (monitor != null) {
                    	monitor.cancel();
                    }
    	            return null;
    	        }
    	        
    	        int code = response.code();

    	        long offset = 0;
    	        long totalTransferSize = 0;
    	        // contentLength() is -1 when the server sends no length, and then the completion
    	        // check below passes as soon as the stream ends.
    	        if (code == 200) {
    	        	offset = 0;
    	        	body.contentLength();
    	        	totalTransferSize = body.contentLength();
    	        } else if(code == 206) {
    	        	String contentRangeValue = response.header("Content-Range");
    	            if (contentRangeValue == null) {
    	            	Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
    	            	if (monitor != null) {
                        	monitor.cancel();
                        }
    	                return null;
    	            }

    	            // The range groups give the start offset and total size; the end value is
    	            // parsed but not used.
    	            Matcher m = PATTERN_RANGE.matcher(contentRangeValue);
    	            if (! m.matches()) {
    	            	Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
    	            	if (monitor != null) {
                        	monitor.cancel();
                        }
    	                return null;
    	            }

    	            offset = Long.parseLong(m.group(1));
    	            Long.parseLong(m.group(2)); /// this variable reserved
    	            totalTransferSize = Long.parseLong(m.group(3));

    	            // A start past the bytes already counted would leave a gap, so the response is
    	            // rejected.
    	            if (offset > localFileLength) {
    	            	Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
    	            	if (monitor != null) {
                        	monitor.cancel();
                        }
    	                return null;
    	            }
    	        } else {
    	        	Log.d(TAG, "Get invalid status code " + code + " from: " + url);
    	        	if (monitor != null) {
                    	monitor.cancel();
                    }
    	            return null;
    	        }

    	        if (monitor != null) {
                	// init must come before any perform call; each chunk then reports its size,
                	// and either done or cancel closes the sequence.
                	monitor.init(totalTransferSize, offset);
                }
    	        
    	        int bytesRead = 0;
    	        byte[] byteBuffer = new byte[DEFAULT_BUFFER_SIZE];
                
                
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DBCache cache;
    	        try {
    	        	is = body.byteStream();
    	        	// localFileLength counts the bytes received and supplies the Range start when
    	        	// another pass is needed.
    	        	while ((bytesRead = is.read(byteBuffer)) != -1){
                        outputStream.write(byteBuffer, 0, bytesRead);
                        localFileLength += bytesRead;
                        if (monitor != null) {
                        	monitor.perform(bytesRead);
                        }
    		        }
                    
                    cache = new DBCache();
                    cache.cacheable = (short)cacheable;
                    cache.header = jsonHeader.toString();
                    cache.etag = etag;
                    cache.url_key = guid;
                    
                    
                    cache.expired = cacheExpiredTime;
                    cache.type = contentType;
                    cache.data = outputStream.toByteArray();
                    
                    if(outputStream!=null)
                        outputStream.close();
    	        } catch (Exception e) {
    	        	e.printStackTrace();
    	        	if (monitor != null) {
                    	monitor.cancel();
                    }
    	        	return null;
    	        } finally {
    		        IOUtils.closeQuietly(is);
    		        
    		        try {
    		        	body.close();
    		        } catch (Exception ex) {
    		        	
    		        }
    	        }

    	        // For example, with a total of 500 and 300 bytes read, the loop runs again with
    	        // "Range: bytes=300-".
    	        if (localFileLength >= totalTransferSize) {
    	        	if (monitor != null) {
    	        		monitor.done();
    	        	}
    	        	return cache;
    	        }
    	        // Incomplete: request the remaining range on the next pass.
    	        etag = passedInEtag;
    		} catch (Exception e) {
    			e.printStackTrace();
                if (monitor != null) {
                	monitor.cancel();
                }
                return null;
    		}
    	}
    }
    
    /**
     * Resumes from the current length of tempFile and loops until the written offset reaches the
     * total size. Each pass sends a new request with a Range header when data already exists.
     * Returns false on the first failure and leaves the partial file in place, except for
     * unexpected status codes.
     */
    private boolean doDownload(String url, File tempFile, ProgressMonitor monitor) {
    	long localFileLength = 0;
    	// Resume from an existing partial file, or make sure its directory exists.
    	if (tempFile.exists()) {
    		localFileLength = tempFile.length();
    	} else {
    		File parentFile = tempFile.getParentFile();
    		if (!parentFile.exists() || !parentFile.isDirectory()) {
    			parentFile.mkdirs();
    		}
    	}
    	ResponseBody body = null;

    	long offset = 0;
    	while (true) {
    		RandomAccessFile raf = null;
			InputStream is = null;

    		try {
    			// Specify the range for retries.
    			Request.Builder builder = new Request.Builder().url(url);
				if (localFileLength != 0) {
					builder.addHeader("Range", "bytes=" + localFileLength + "-");
				}
                builder.addHeader("User-Agent","ua:" +System.getProperty("http.agent"));

    			Request request = builder.build();
		    	Call call = mOkHttpClient.newCall(request);
    	    	
    	    	Response response = null;
    	        try {
    	        	response = call.execute();
    	        } catch (IOException e) {
    	            Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
    	            if (monitor != null) {
                    	monitor.cancel();
                    }
    	            return false;
    	        }
    	        
    	        body = response.body();
    	        if (body == null) {
    	        	Log.d(TAG, "Unable to get the response entry from: " + url);
    	        	if (monitor != null) {
                    	monitor.cancel();
                    }
    	            return false;
    	        }

    	        
    	        int code = response.code();
    	        long totalTransferSize = 0;
    	        // A full response restarts at byte zero, so both counters are reset together with
    	        // the file truncation below.
    	        if (code == 200) {
    	        	offset = 0;
    	            localFileLength = 0;
    	        	body.contentLength();
    	        	totalTransferSize = body.contentLength();
    	        } else if(code == 206) {
    	        	String contentRangeValue = response.header("Content-Range");
    	            if (contentRangeValue == null) {
    	            	Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
    	            	if (monitor != null) {
                        	monitor.cancel();
                        }
    	                return false;
    	            }

    	            Matcher m = PATTERN_RANGE.matcher(contentRangeValue);
    	            if (! m.matches()) {
    	            	Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
    	            	if (monitor != null) {
                        	monitor.cancel();
                        }
    	                return false;
    	            }

    	            offset = Long.parseLong(m.group(1));
    	            Long.parseLong(m.group(2)); /// this variable reserved
    	            totalTransferSize = Long.parseLong(m.group(3));

    	            // A start at or below the bytes on disk is accepted and rewrites from there.
    	            // For example, with 300 bytes on disk, "bytes 250-499/500" seeks to 250. A
    	            // start above 300 would leave a hole.
    	            if (offset > localFileLength) {
    	            	Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
    	            	if (monitor != null) {
                        	monitor.cancel();
                        }
    	                return false;
    	            }
    	        } else {
    	        	Log.d(TAG, "Get invalid status code " + code + " from: " + url);
    	        	// Deleting the partial file means the next attempt sends no Range, for example
    	        	// after a 416 answer to a Range that starts past the end.
    	        	if (tempFile.exists()) {
                        tempFile.delete();
                    }
    	        	if (monitor != null) {
                    	monitor.cancel();
                    }
    	            return false;
    	        }

    	        // Mode "rw" creates the file when it is missing and keeps any existing content for
    	        // the seek below.
    	        raf = new RandomAccessFile(tempFile, "rw");
    	        // A 200 is the whole body, so any partial data from before is discarded.
    	        if (code == 200) {
    	        	raf.setLength(0);
    	        }
    	        raf.seek(offset);
    	        if (monitor != null) {
                	monitor.init(totalTransferSize, offset);
                }

    	        
    	        byte[] byteBuffer = new byte[DEFAULT_BUFFER_SIZE];
    	        try {
    	        	is = body.byteStream();
    		        int len;
    		        while ((len = is.read(byteBuffer)) != -1)
    		        {
    		            raf.write(byteBuffer, 0, len);
    		            offset += len;
    		            if (monitor != null) {
                        	monitor.perform(len);
                        }
    		        }
    	        } catch (Exception e) {
    	        	e.printStackTrace();
    	        	if (monitor != null) {
                    	monitor.cancel();
                    }
    	        	return false;
    	        } finally {
    		        IOUtils.closeQuietly(is);
    		        
    		        try {
    		        	body.close();
    		        } catch (Exception ex) {
    		        	
    		        }
    		        
    				try {
    					if (raf != null) {
    						raf.close();
    					}
    				} catch (IOException e) {
    					
    				}
    	        }

    	        // offset is the range start plus the bytes written. For example, "bytes
    	        // 300-499/500" followed by 200 bytes gives 500 >= 500, which is complete.
    	        if (offset >= totalTransferSize) {
    	        	if (monitor != null) {
    	        		monitor.done();
    	        	}
    	        	return true;
    	        }
    	        // Incomplete: request the remaining range on the next pass.
    	        localFileLength = offset;
    		} catch (Exception e) {
    			e.printStackTrace();
                if (monitor != null) {
                	monitor.cancel();
                }
                return false;
    		} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						
					}
				}
    		}
    	}
    }

    protected File getTempFile(String url, boolean isUseCache) {
        if (!isUseCache && url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        String md5;
        md5 = new String(Hex.encodeHex(DigestUtils.md5(url)));
        return new File(globalSandbox.getTempRoot(), md5);
    }
}
