package com.draledor.traveldoor.utils;

/**
 * Blocking download of an image into its local file (callers run it on their own thread).
 */
public class ImageDownloader {

	public void download(String url, String path) {
		AppUtils.downloadFile(url, path);
	}
}
