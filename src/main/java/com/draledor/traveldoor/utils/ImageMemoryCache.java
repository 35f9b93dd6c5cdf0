package com.draledor.traveldoor.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images in memory, by URL, up to an eighth of the heap; the least recently used go first.
 */
public class ImageMemoryCache {

	private final LruCache<String, Bitmap> cache;

	public ImageMemoryCache() {
		int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(kb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public Bitmap get(String url) {
		return url == null ? null : cache.get(url);
	}

	/** A null bitmap (a failed download) is not kept. */
	public void put(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}

	public void clear() {
		cache.evictAll();
	}
}
