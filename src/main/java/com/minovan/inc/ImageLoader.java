/*
 * Puts the picture for a URL into an ImageView. A cached bitmap is shown at once; otherwise a
 * placeholder is shown while one of three pool threads downloads and decodes the picture. The
 * cache and the executor are static, so every loader shares the bitmaps and the threads. The
 * imageViews map belongs to each loader, and the main-thread post checks it before it shows a
 * bitmap.
 */
package com.minovan.inc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the UI thread into image views, keeping each picture in memory by its URL. A
 * recycled list row only gets the picture of the URL it asked for last.
 */
public class ImageLoader {

	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// This is recorded before the cache check, so a cache hit also overrides a download that
		// is still pending for this view's earlier URL.
		imageViews.put(imageView, url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(R.drawable.listingviewsliverware);
		if (url == null || url.length() == 0)
			return;

		executor.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream stream = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
				} catch (Exception e) { }
				// A failed download or an undecodable stream leaves the placeholder and caches
				// nothing, so the next call for this URL tries again.
				if (bitmap == null)
					return;
				cache.put(url, bitmap);
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	public void clearCache() {
		cache.clear();
	}
}
