/*
 * Decodes pictures on a shared pool of two threads, at a size bounded by a third of the screen
 * width squared, and keeps them in a static LRU cache keyed by file path. Each result is posted to
 * the main thread. Each view's tag holds the path it last asked for, so a result only lands in a
 * view still waiting for that path.
 */
package com.hp.marykay.scenecamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.hp.eos.android.data.LuaImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads small copies of pictures off the UI thread into image views and keeps them in a memory
 * cache shared by all loaders. A view shows the picture once it is loaded and still asked for.
 */
public class ImageLoader {

	/**
	 * The budget and sizeOf are both in kilobytes. With a 256 MB heap the cache holds 32768 KB of
	 * bitmaps and evicts the least recently used ones.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount() / 1024;
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int maxPixels;

	public ImageLoader(Context context) {
		// A third of the screen width is the largest cell a picture is shown in.
		int side = Math.max(1, context.getResources().getDisplayMetrics().widthPixels / 3);
		maxPixels = side * side;
	}

	public void displayImage(LuaImage image, final ImageView view) {
		final String path = image.getPath();
		// Set before the cache check, so that any earlier pending load for this view no longer
		// matches its tag.
		view.setTag(path);
		Bitmap cached = path == null ? null : cache.get(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			view.setVisibility(View.VISIBLE);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(path);
				if (bitmap != null) {
					cache.put(path, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A recycled row may have been given another picture meanwhile.
						if (path != null && path.equals(view.getTag())) {
							if (bitmap != null) {
								view.setImageBitmap(bitmap);
							}
							view.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String path) {
		if (path == null) {
			return null;
		}
		// The first pass reads only the bounds, and the sample size is then computed from them
		// against maxPixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = BitmapUtil.computeSampleSize(opts, -1, maxPixels);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
}
