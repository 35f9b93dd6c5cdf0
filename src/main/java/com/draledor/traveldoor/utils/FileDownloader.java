package com.draledor.traveldoor.utils;

import java.io.File;

/**
 * Blocking download of a URL into a file (callers run it on their own thread).
 */
public class FileDownloader {

	public static void downloadToFile(String url, File file) {
		AppUtils.downloadFile(url, file.getPath());
	}
}
