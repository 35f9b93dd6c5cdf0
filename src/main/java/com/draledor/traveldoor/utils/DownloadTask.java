package com.draledor.traveldoor.utils;

import android.os.AsyncTask;

/**
 * Downloads params[0] (a URL) into the file params[1], off the UI thread.
 */
public class DownloadTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		AppUtils.downloadFile(params[0], params[1]);
		return new java.io.File(params[1]).exists();
	}
}
