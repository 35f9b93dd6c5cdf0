package com.draledor.traveldoor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

	public AppUtils() {
	}

	/** Drops the final ".ext" of the last path segment: files on disk are stored without extension. */
	public static String removeExtension(String name) {
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		if (dot > name.lastIndexOf('/')) {
			return name.substring(0, dot);
		}
		return name;
	}

	/** Now, for the inserted/updated date columns. */
	public static String getTimestampString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** Now, with milliseconds when asked, as the click times and Comments.updated_date keep it. */
	public static String getFormattedTime(boolean withMillis) {
		return new SimpleDateFormat(withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date());
	}
}
