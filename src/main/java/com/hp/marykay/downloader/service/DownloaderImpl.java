/*
 * Downloads a URL into a local file on a background thread and reports the outcome to Lua
 * callbacks on the UI thread; it also reports free storage in megabytes. downloadFile and
 * downloadFileNoEncode start a thread that calls saveUrl_. saveUrl_ probes the URL, following
 * 301/302 redirects by hand and carrying cookie name=value pairs, then opens one more connection
 * to the final URL and copies its body to the file. Extra request headers live in a static list
 * shared by every instance. They must be added before a download starts and stay in force for
 * later downloads until clearHeaders is called.
 */
package com.hp.marykay.downloader.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.ssl.TLSSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * 下载服务
 */
public class DownloaderImpl extends AbstractLuaTableCompatible implements IService  {
	/**
	 * Name/value pair for one extra request header.
	 */
	class Cont {
		public String k;
		public String v;
		public Cont(String name, String value) {
			this.k = name;
			this.v = value;
		}
	};

	private static Activity activity;
	private Context context;

	private static final String TAG = DownloaderImpl.class.getSimpleName();
	private static LuaFunction callback_selectPicture;
	private static LuaFunction callback_cancelPicture;
	private String saveFileName;

	public static String cancel = "";
	public static String empty = "";
	public static String title = "";
	public static final int SELECT_PHONE_NUMBER = 131;
	public static boolean needResize;
	public static int width;
	public static int height;
	@Override
	public boolean singleton() {
		return true;
	}

	public static void setActivity(Activity a) {
		activity = a;
	}

	public DownloaderImpl(Context context) {
		this.context = context;
	}

	public DownloaderImpl() {
	}

	// http headers buffer
	public static ArrayList<Cont> headers = new ArrayList<Cont>();

	/**
	 * Every later request, both probes and the final download, sets this header, replacing any
	 * same-named one such as User-Agent.
	 */
	public void addHeader(String name, String value) {
		headers.add(new Cont(name, value));
	}

	public void clearHeaders() {
		headers.clear();
	}

	public void saveUrl(final String filename, final String urlString)
			throws MalformedURLException, IOException, URISyntaxException {
		saveUrl_(filename, urlString, true);
	}

	public void saveUrl_(final String filename, final String urlString,
						 Boolean encodeUrl) throws MalformedURLException, IOException,
			URISyntaxException {
		InputStream in = null;
		FileOutputStream fout = null;
		try {
			if (encodeUrl) {
				Log.i(TAG, "encoded " + encodeURIComponent(urlString));
			}


			String url_string = "" + urlString;

			if (encodeUrl) {
				url_string = encodeURIComponent(urlString);
			}



			Log.i(TAG,"got url "+ url_string);

			String redirLoc = null;
			String cookies = "";

			List<String> cookieHeaders = null;

			// Each pass opens a probe connection. A 301 or 302 moves url_string and loops again;
			// any other status ends the loop. The final URL is therefore requested twice, once
			// here and once for the body.
			for (int i = 0; ; i++) {
				// give up after 200 redirects
				if (i >= 200) {
					// This is an Error, not an IOException, so callers must catch Throwable;
					// downloadFile_ does and routes it to the error callback.
					throw new Error("Error");
				}
				HttpURLConnection conn1 = (HttpURLConnection) new URL(
						url_string).openConnection();
				conn1.setConnectTimeout(15000);
				conn1.setReadTimeout(15000);
				// Turned off so that 301/302 come back as response codes and cookies can be
				// captured on each hop.
				conn1.setInstanceFollowRedirects(false); // Make the logic below
				// easier to detect

				conn1.setRequestProperty("User-Agent", "Mozilla/5.0...");
				// add all additional headers
				for (Cont h:headers) {
					conn1.setRequestProperty(h.k, h.v);
				}

				// For a plain http URL the cast throws and the catch only logs, so the request
				// continues with the default socket factory.
				try {
                    ((HttpsURLConnection)conn1).setSSLSocketFactory(new TLSSocketFactory());
				} catch (Throwable e) {
					Log.e(TAG,"cant set tls");
				}

				if (cookieHeaders != null) {
					for (String ccc : cookieHeaders) {
						// Keeps only the name=value part before the first semicolon: "sid=abc;
						// Path=/" adds "sid=abc; ".
						cookies += (ccc.split(";")[0] + "; ");
					}
				}

				conn1.addRequestProperty("Cookie", cookies);

				redirLoc = null;
				int responseCode = conn1.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
						|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					Log.i(TAG, "omg redirect ");
					redirLoc = conn1.getHeaderField("Location");
					Log.i(TAG, "location " + redirLoc);

					// When the Location contains this host string, the target is ignored. The loop
					// restarts from the original URL, encoded even if encodeUrl was false, with
					// cookies cleared.
					if (redirLoc.contains("ya.ru")) {
						encodeURIComponent(urlString);
						url_string = encodeURIComponent(urlString);
						cookies = "";
						continue;

					}

					URL base = new URL(url_string);
					URL next = new URL(base, redirLoc); // Deal with relative
					// URLs
					url_string = next.toExternalForm();
					Log.i(TAG, "new url " + url_string);
					// save cookies

					cookieHeaders = conn1.getHeaderFields().get("Set-Cookie");
					Log.i(TAG, "got cookies: " + cookieHeaders);

					if (cookieHeaders != null) {
						for (String ccc : cookieHeaders) {
							Log.i(TAG,
									"cookies: " + ccc.split(";")[0] + " of "
											+ ccc);
						}
					}

					conn1.disconnect();
					continue;
				}
				conn1.disconnect();
				break;
			}

			Log.i(TAG, "final url " + url_string);

			// The body connection keeps default redirect following, so a redirect here is handled
			// by the platform rather than the loop.
			HttpURLConnection conn = (HttpURLConnection) new URL(url_string)
					.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// add cookies here

			if (cookieHeaders != null) {
				for (String ccc : cookieHeaders) {
					cookies += (ccc.split(";")[0] + "; ");
				}
			}

			conn.addRequestProperty("Cookie", cookies);
			for (Cont h:headers) {
				conn.setRequestProperty(h.k, h.v);
			}

			conn.setUseCaches(true);

			try {
				((HttpsURLConnection)conn).setSSLSocketFactory(new TLSSocketFactory());
			} catch (Throwable e) {
				Log.e(TAG,"cant set tls");
			}

			in = conn.getInputStream();
			// Creates or truncates the file, so a failure during the copy leaves a partial file.
			fout = new FileOutputStream(filename);

			final byte data[] = new byte[1024];
			int count;

			while ((count = in.read(data, 0, 1024)) != -1) {

				fout.write(data, 0, count);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (fout != null) {
				fout.close();
			}

		}
	}
	/**
	 * This behaves like the JavaScript function but also leaves : / ? = & % unescaped, so a whole URL
	 * stays usable. For example, "a b/c?x=1" becomes "a%20b/c?x=1".
	 */
	public static String encodeURIComponent(String s) {
		String result = null;
		// Replacing %25 last lets already-escaped input survive: "%21" encodes to "%2521", which
		// no earlier rule matches, and then becomes "%21" again. The "+" rule only touches spaces,
		// since URLEncoder writes a literal plus as %2B.
		try {
			result = URLEncoder
					.encode(s, "UTF-8")
					.replaceAll("\\+","%20")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\%3A",":")
					.replaceAll("\\%2F","/")
					.replaceAll("\\%3F","?")
					.replaceAll("\\%3D","=")
					.replaceAll("\\%7E","~")
					.replaceAll("\\%26","&")
					.replaceAll("\\%25","%");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this fallback, which returns the raw input, is not
			// expected to run.
			result = s;
		}
		return result;
	}

	public int downloadFileNoEncode(final String url, String fileName,
									final LuaFunction ok, final LuaFunction error) {
		return downloadFile_(url, fileName, ok, error, false);
	}

	public int downloadFile(final String url, String fileName,
							final LuaFunction ok, final LuaFunction error) {
		return downloadFile_(url, fileName, ok, error, true);
	}

	public  int downloadFile_(final String url, String _path,
							  final LuaFunction ok, final LuaFunction error, final Boolean encode) {

		final String path = _path;

		// Returns 0 at once; the download runs on this thread and the outcome is known only
		// through the callbacks.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Log.i(TAG, "lets save " + url + " to " + path);
					saveUrl_(path, url,encode);
					// If no current activity can post the ok callback, the exception lands in the
					// catch below and the error callback is tried instead. Exceptions thrown
					// inside the callbacks on the UI thread are not caught here.
					RuntimeContext.getCurrentActivity().runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									ok.executeWithoutReturnValue();
								}
							});

				} catch (Throwable e) {
					Log.e(TAG, "" + e);
					try {
						RuntimeContext.getCurrentActivity().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										error.executeWithoutReturnValue();
									}
								});
					} catch (Throwable e1) {
						Log.e(TAG, "" + e1);
					}
				}
			}

		}).start();

		return 0;

	}


	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	// Получить доступный размер внешней памяти устройств.
	public static int getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = 0;
			long availableBlocks = 0;
			// The long getters exist from API 18; older devices use the int versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			} else {
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
			// Converts free bytes to whole megabytes: 1,000,000 blocks of 4096 bytes give
			// 4,096,000,000 / 1024 / 1024 = 3906, with the fraction dropped.
			return (int) (availableBlocks * blockSize / 1024 / 1024);
		} else {
			// When external storage is not mounted, internal data storage is measured instead.
			return getAvailableInternalMemorySize();
		}
	}

	// Получить доступный размер внутренней памяти устройств.
	public static int getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = 0;
		long availableBlocks = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSizeLong();
			availableBlocks = stat.getAvailableBlocksLong();
		} else {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		}
		return (int) (availableBlocks * blockSize / 1024 / 1024);
	}

	/**
	 * Returns 0 when measuring storage throws.
	 */
	public int freeSpaceInMB() {
		int availSize = 0;
		try {
			availSize = getAvailableExternalMemorySize();
		} catch (Throwable e) {
			Log.e(TAG,"" + e);
		}
		return availSize;
	}



}
