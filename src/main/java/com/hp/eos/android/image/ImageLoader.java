/*
 * loadHttpDrawable runs loadHttpBitmap on the thread pool and wraps the bitmap it returns in a
 * RealtimeDrawable. isLoad does the same lookup without downloading, using only a memory check, a
 * database check and a file test. loadFile and isLoad share getCacheFile, so a kept file's name
 * depends only on the uri's hash and extension. A sandbox's memory cache lives in
 * RealtimeDrawable.bitmpaCaches, keyed by the sandbox's hashCode, and is created by the first load
 * that yields a bitmap.
 */
package com.hp.eos.android.image;

import android.graphics.Bitmap;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * Loads images and files from HTTP(S) URLs on a background thread. Images go through the sandbox's
 * bitmap memory cache, then its image database (kept while not expired), then the network; files
 * are downloaded once into a cache folder. Callbacks run on the background thread, with null on
 * failure.
 */
public class ImageLoader {

	/** Version under which downloaded bitmaps are kept in the memory cache. */
	private static final long HTTP_IMAGE_VERSION = 0;

	public interface DrawableCallBack {
		void onLoaded(RealtimeDrawable drawable);
	}

	public interface FileCallBack {
		void onLoaded(File data);
	}

	/**
	 * @return true if the image at uri is at hand without a download: in the memory cache, in the
	 * image database, or as a file in cacheDir
	 */
	public static boolean isLoad(String uri, File cacheDir, GlobalSandbox globalSandbox) {
		if (uri == null || globalSandbox == null) {
			return false;
		}
		// Same key that loadHttpBitmap fills. A sandbox that has not yet loaded an image has no
		// cache here.
		BitmapLruCache cache = RealtimeDrawable.bitmpaCaches.get(globalSandbox.hashCode());
		if (cache != null && cache.get(uri, HTTP_IMAGE_VERSION) != null) {
			return true;
		}
		String guid = OSUtils.getHash(uri, globalSandbox);
		if (globalSandbox.cacheImageDBService != null && globalSandbox.cacheImageDBService.exists(guid) != null) {
			return true;
		}
		// Only files saved by loadFile can match here; this class never writes bitmaps into
		// cacheDir.
		return cacheDir != null && getCacheFile(uri, cacheDir, globalSandbox).exists();
	}

	public static void loadHttpDrawable(final String uri, final DrawableCallBack callBack, final GlobalSandbox globalSandbox) {
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = loadHttpBitmap(uri, globalSandbox);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any exception, including one from a missing service, becomes a null drawable, so
				// the callback still runs once per call.
				callBack.onLoaded(bitmap == null ? null : new RealtimeDrawable(bitmap, globalSandbox));
			}
		});
	}

	private static Bitmap loadHttpBitmap(String uri, GlobalSandbox globalSandbox) {
		BitmapLruCache cache = RealtimeDrawable.bitmpaCaches.get(globalSandbox.hashCode());
		if (cache != null) {
			Bitmap bitmap = cache.get(uri, HTTP_IMAGE_VERSION);
			// A recycled bitmap can't be drawn, so it is treated as absent and falls through to
			// the database and network. The put below then replaces it.
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		String guid = OSUtils.getHash(uri, globalSandbox);
		DBCache stored = globalSandbox.cacheImageDBService == null ? null : globalSandbox.cacheImageDBService.load(guid);
		Bitmap bitmap = null;
		// expired is compared with the current time in seconds. A copy past that deadline is used
		// only as an offline fallback.
		if (stored != null && stored.expired > System.currentTimeMillis() / 1000) {
			bitmap = stored.getBitmapData();
		}
		// With no http service, an expired copy is not used at all; the fallback below runs only
		// after a download returned nothing.
		if (bitmap == null && globalSandbox.httpService != null) {
			// Whenever a copy is stored, expired or not, its etag goes with the request.
			DBCache downloaded = globalSandbox.httpService.download(uri, 1, stored == null ? null : stored.etag, null, globalSandbox);
			if (downloaded != null) {
				bitmap = downloaded.getBitmapData();
				// Only a result that decodes to a bitmap and is marked cacheable is written back
				// under the same guid.
				if (bitmap != null && downloaded.cacheable != 0 && globalSandbox.cacheImageDBService != null) {
					globalSandbox.cacheImageDBService.save(guid, downloaded);
				}
			} else if (stored != null) {
				// Offline: an expired copy is better than none.
				bitmap = stored.getBitmapData();
			}
		}

		if (bitmap != null) {
			if (cache == null) {
				cache = new BitmapLruCache(CAPManager.getBitmapCacheSize());
				RealtimeDrawable.bitmpaCaches.put(globalSandbox.hashCode(), cache);
			}
			// Every bitmap found, whether from the database, the network or the expired fallback,
			// is kept in memory under version 0, so isLoad and the next load hit it.
			cache.put(uri, bitmap, HTTP_IMAGE_VERSION);
		}
		return bitmap;
	}

	/**
	 * Downloads the file at uri into cacheDir, once; later calls answer the kept file.
	 */
	public static void loadFile(final String uri, final File cacheDir, final FileCallBack callBack, final GlobalSandbox globalSandbox) {
		final File file = getCacheFile(uri, cacheDir, globalSandbox);
		// A kept file is answered on the caller's thread, so the callback can run before loadFile
		// returns and not on the pool.
		if (file.exists()) {
			callBack.onLoaded(file);
			return;
		}
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
				boolean done = false;
				try {
					cacheDir.mkdirs();
					done = globalSandbox.httpService != null && globalSandbox.httpService.download(uri, file, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				callBack.onLoaded(done ? file : null);
			}
		});
	}

	private static File getCacheFile(String uri, File cacheDir, GlobalSandbox globalSandbox) {
		// Query and fragment are cut before the extension is taken: img/pic.png?x=1#top gives png,
		// so the file is the hash plus .png. A uri without an extension gives the bare hash.
		String extension = FilenameUtils.getExtension(uri.replaceAll("[?#].*$", ""));
		String name = OSUtils.getHash(uri, globalSandbox);
		return new File(cacheDir, extension.isEmpty() ? name : name + "." + extension);
	}
}
