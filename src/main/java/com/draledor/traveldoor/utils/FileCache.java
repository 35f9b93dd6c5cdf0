package com.draledor.traveldoor.utils;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images on disk, in the app's cache folder, one file per URL.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/** The file that holds (or will hold) the image of the URL; it may not exist yet. */
	public File getCacheFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
