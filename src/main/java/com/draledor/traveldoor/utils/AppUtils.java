package com.draledor.traveldoor.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draledor.island.R;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.StoreDao;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.positioner.SKPosition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class AppUtils {

	private static final String TAG = "AppUtils";

	/**
	 * The region group this build belongs to: 0 for the multi-city app, 1 shows ads, 2 shows the
	 * interstitial on the way to a city, 3 is the single bundled-city build (the city is unpacked
	 * from assets/lcoData on first run), 4 turns the nearby-store features on.
	 */
	public static int regionGroup = 0;

	/** Packages of the partner builds, which hide the optional-tour category and travel services. */
	public static String[] partnerPackages = { "com.draledor.chala", "com.draledor.imap", "jp.vja.hawaiianair",
			"jp.otokuguide.android" };

	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
			"Nov", "Dec" };

	public AppUtils() {
	}

	// ------------------------------------------------------------------ strings

	/**
	 * Id of the string resource keyPrefix + "jp" for language "001", keyPrefix + "en" otherwise;
	 * 0 when there is none.
	 */
	public static int getStringResourceIdForLang(Context context, String keyPrefix, String lang) {
		String name = keyPrefix + ("001".equals(lang) ? "jp" : "en");
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/** The string keyPrefix + jp/en for the language; "" when the resource is missing. */
	public static String getLocalizedString(Context context, String keyPrefix, String lang) {
		int id = getStringResourceIdForLang(context, keyPrefix, lang);
		if (id == 0) {
			Log.w(TAG, "no string " + keyPrefix + " for " + lang);
			return "";
		}
		return context.getString(id);
	}

	/** "01" to "Jan" ... "12" to "Dec"; the text itself when it is no month number. */
	public static String getMonthAbbrev(String month) {
		try {
			int m = Integer.parseInt(month.trim());
			if (m >= 1 && m <= 12) {
				return MONTHS[m - 1];
			}
		} catch (Exception e) {
			// falls through
		}
		return month;
	}

	/** "05" to "5"; "0" and "00" stay "0". */
	public static String stripLeadingZero(String number) {
		if (number == null) {
			return null;
		}
		int i = 0;
		while (i < number.length() - 1 && number.charAt(i) == '0') {
			i++;
		}
		return number.substring(i);
	}

	/** The travel-price API locale for the app language. */
	public static String getLanguageUnit(DataApplication app) {
		return "001".equals(app.getCodePreference("lan")) ? TravelDoorConstants.localeJapan
				: TravelDoorConstants.localeUk;
	}

	/**
	 * Base name of the drawable "immigration_card_&lt;cityCode&gt;" when the app holds one, else "".
	 */
	public static String getImmigrationCardName(String cityCode) {
		String name = "immigration_card_" + cityCode;
		DataApplication app = DataApplication.getInstance();
		if (app == null || cityCode == null || cityCode.length() == 0) {
			return "";
		}
		int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
		return id != 0 ? name : "";
	}

	/** Class of the tab screen: 0 Top, 1 Search, 2 Map, 3 BookMark; Top for any other value. */
	public static String getActivityClassName(int tabPosition) {
		String pkg = "com.draledor.traveldoor.";
		switch (tabPosition) {
		case 1:
			return pkg + "SearchActivity";
		case 2:
			return pkg + "MapActivity";
		case 3:
			return pkg + "BookMarkActivity";
		default:
			return pkg + "TopActivity";
		}
	}

	/** A number's text cut to at most one decimal ("1.2345" to "1.2"); the text as is otherwise. */
	public static String parseDecimalPrefix(String number) {
		if (number == null) {
			return "";
		}
		int dot = number.indexOf('.');
		if (dot >= 0 && number.length() > dot + 2) {
			return number.substring(0, dot + 2);
		}
		return number;
	}

	/** Local file name of a server image: the name without its extension; "null" and "" stay. */
	public String convertImageName(String imageName) {
		if (imageName == null || imageName.length() == 0 || imageName.equals("null")) {
			return imageName;
		}
		return removeExtension(imageName);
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

	// ------------------------------------------------------------------ dates and numbers

	/** Now, for the inserted/updated date columns, in the form SearchActivity.isNewStore parses. */
	public static String getTimestampString() {
		return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date());
	}

	/** Now, with milliseconds when asked, as the click times and Comments.updated_date keep it. */
	public static String getFormattedTime(boolean withMillis) {
		return new SimpleDateFormat(withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date());
	}

	/** Today as "yyyy-MM-dd", the form of the coupons' expire_date. */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * Epoch seconds of 23:59:59 local time on the date "yyyy-MM-dd" (a time part is ignored); 0 when
	 * the date does not parse.
	 */
	public static long getEndOfDayTimestamp(String date) {
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.trim());
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTimeInMillis() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A date-time text ("yyyy-MM-dd HH:mm:ss[.SSS]" or "yyyy_MM_dd_HH_mm_ss_SSS") as a number that
	 * orders as the time does (yyyyMMddHHmmssSSS); 0 for null or no digits.
	 */
	public static Long parseTimestamp(String time) {
		if (time == null) {
			return Long.valueOf(0);
		}
		StringBuilder digits = new StringBuilder(time.replaceAll("[^0-9]", ""));
		if (digits.length() == 0) {
			return Long.valueOf(0);
		}
		while (digits.length() < 17) {
			digits.append('0');
		}
		try {
			return Long.valueOf(digits.substring(0, 17));
		} catch (NumberFormatException e) {
			return Long.valueOf(0);
		}
	}

	/**
	 * The date part ("yyyy-MM-dd", a time part may follow) as y年M月d日 for "001" (through the year,
	 * month and day strings), as "d Mon yyyy" otherwise; the text as is when it is no such date.
	 */
	public static String formatFullDate(String date, String lang, Resources res) {
		if (date == null || date.length() < 10 || date.charAt(4) != '-' || date.charAt(7) != '-') {
			return date;
		}
		String[] ymd = date.substring(0, 10).split("-");
		String month = stripLeadingZero(ymd[1]);
		String day = stripLeadingZero(ymd[2]);
		if ("001".equals(lang)) {
			return ymd[0] + res.getText(R.string.year) + month + res.getText(R.string.month) + day
					+ res.getText(R.string.day);
		}
		return day + " " + getMonthAbbrev(ymd[1]) + " " + ymd[0];
	}

	/** Minutes as "3時間5分" for "001", "3h 5m" otherwise; hours are left out when 0. */
	public static String formatDuration(int minutes, String lang, Resources res) {
		int h = minutes / 60;
		int m = minutes % 60;
		if ("001".equals(lang)) {
			return (h > 0 ? h + "時間" : "") + m + "分";
		}
		return (h > 0 ? h + "h " : "") + m + "m";
	}

	/** Below 1 km as whole metres ("850 m"), otherwise kilometres with one decimal ("1.2 km"). */
	public static String formatDistance(double km, Resources res) {
		if (km < 1.0) {
			return Math.round(km * 1000) + " m";
		}
		return String.format(Locale.US, "%.1f km", km);
	}

	/** Great-circle distance in km (haversine). */
	public static double getDistanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = (lat2 - lat1) * TravelDoorConstants.degreesToRadians;
		double dLon = (lon2 - lon1) * TravelDoorConstants.degreesToRadians;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1 * TravelDoorConstants.degreesToRadians)
				* Math.cos(lat2 * TravelDoorConstants.degreesToRadians) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return TravelDoorConstants.earthRadiusKm * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Distance in km between two "lat:lon" texts; -1 when either does not parse. */
	public static double getDistanceBetween(String from, String to) {
		double[] a = parseCoordinatePair(from);
		double[] b = parseCoordinatePair(to);
		if (a == null || b == null) {
			return -1;
		}
		return getDistanceKm(a[0], a[1], b[0], b[1]);
	}

	/** The position as "lat:lon". */
	public static String positionToString(SKPosition position) {
		SKCoordinate c = position.getCoordinate();
		return c.getLatitude() + ":" + c.getLongitude();
	}

	/** "lat:lon" (a comma also separates) as {lat, lon}; null when it does not parse. */
	public static double[] parseCoordinatePair(String coordinate) {
		if (coordinate == null) {
			return null;
		}
		String[] parts = coordinate.trim().split("[:,]");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** "lat:lon" as a skobbler coordinate (which takes longitude first); null when it does not parse. */
	public static SKCoordinate parseCoordinate(String coordinate) {
		double[] pair = parseCoordinatePair(coordinate);
		if (pair == null) {
			return null;
		}
		return new SKCoordinate(pair[1], pair[0]);
	}

	/** Both texts are numbers and not 0. */
	public static boolean areCoordinatesValid(String lat, String lon) {
		try {
			return Double.parseDouble(lat) != 0 && Double.parseDouble(lon) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static int roundToInt(float value) {
		return Math.round(value);
	}

	/** True when the dotted version newVersion is above storedVersion; "" or null counts as oldest. */
	public static boolean isNewerSdkVersion(String newVersion, String storedVersion) {
		if (storedVersion == null || storedVersion.length() == 0) {
			return true;
		}
		String[] a = newVersion.split("\\.");
		String[] b = storedVersion.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseIntOr(a[i], 0) : 0;
			int y = i < b.length ? parseIntOr(b[i], 0) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	private static int parseIntOr(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * True when the app was last used less than 24 hours ago; each call records now as the last
	 * use (pref PREVIOUS_BOOT_DATE).
	 */
	public static boolean isWithinOneDay(DataApplication app) {
		long now = System.currentTimeMillis();
		long previous = app.getPreviousBootDate();
		app.setPreviousBootDate(now);
		return previous > 0 && now - previous < 24L * 60 * 60 * 1000;
	}

	// ------------------------------------------------------------------ device, permissions, network

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** The network check; when offline the message is shown and false returned. */
	public static boolean checkNetworkWithDialog(Context context, String message) {
		if (isNetworkAvailable(context)) {
			return true;
		}
		showMessageDialog(message, context);
		return false;
	}

	private static boolean isGranted(Context context, String permission) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasStoragePermission(Context context) {
		return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean hasFineLocationPermission(Context context) {
		return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static boolean hasLocationPermission(Context context) {
		return hasFineLocationPermission(context) || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean hasGpsProvider(LocationManager locationManager) {
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean hasNetworkProvider(LocationManager locationManager) {
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * GPS on. When it is off and showDialog is set, a dialog offers the location settings.
	 */
	public static boolean isGpsEnabled(LocationManager locationManager, final Context context, boolean showDialog,
			String lang) {
		if (hasGpsProvider(locationManager)) {
			return true;
		}
		if (showDialog) {
			showConfirmDialog(context, lang, getLocalizedString(context, "skmap_no_current_location_", lang),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}, null);
		}
		return false;
	}

	/** Some location provider is on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return hasGpsProvider(lm) || hasNetworkProvider(lm);
	}

	public static boolean isSdkAtLeast(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	/** The stored device UUID, made and stored on first use. */
	public static String getOrCreateUuid(DataApplication app) {
		String uuid = app.getUuid();
		if (uuid == null || uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			app.setUuid(uuid);
		}
		return uuid;
	}

	// ------------------------------------------------------------------ build switches

	public static boolean isRegionGroupOne() {
		return regionGroup == 1;
	}

	public static boolean isRegionGroupTwo() {
		return regionGroup == 2;
	}

	public static boolean isRegionGroupThree() {
		return regionGroup == 3;
	}

	public static boolean isRegionGroupFour() {
		return regionGroup == 4;
	}

	/** The multi-city build (all but the single bundled-city one). */
	public static boolean isTravelDoorApp() {
		return !isRegionGroupThree();
	}

	/** The nearby-store features, which the region group four builds have. */
	public static boolean isNearbyEnabled() {
		return isRegionGroupFour();
	}

	/** One of the partner builds, which hide the optional-tour category. */
	public static boolean isPartnerApp(String packageName) {
		for (String p : partnerPackages) {
			if (p.equalsIgnoreCase(packageName)) {
				return true;
			}
		}
		return false;
	}

	/** The red theme, unless the resources say otherwise (bool "theme_red"). */
	public static boolean isThemeRed(Resources res) {
		int id = res.getIdentifier("theme_red", "bool", "com.draledor.island");
		return id == 0 || res.getBoolean(id);
	}

	// ------------------------------------------------------------------ map and files

	/** Sets up the skobbler SDK for the map resources in mapResDir, offline or online. */
	public static void initSkMaps(Context context, String mapResDir, Byte connectivityMode) {
		SKMaps.getInstance().setConnectivityMode(connectivityMode.byteValue());
	}

	/** Copies the bundled GPX tracks and map images (assets gpx/ and images/) into map_res. */
	public static void copyGpxAndImages(Context context) {
		String mapDir = TravelDoorConstants.getMapResDirectory();
		copyAssetFolder(context.getAssets(), "gpx", mapDir + "gpx");
		copyAssetFolder(context.getAssets(), "images", mapDir + "images");
	}

	/** Copies the bundled map files (assets map_res/) into map_res. */
	public static void copyMapAssets(Context context, DataApplication app) {
		copyAssetFolder(context.getAssets(), "map_res", TravelDoorConstants.getMapResDirectory());
	}

	private static void copyAssetFolder(AssetManager assets, String from, String to) {
		try {
			String[] names = assets.list(from);
			if (names == null || names.length == 0) {
				copyAsset(assets, from, to);
				return;
			}
			new File(to).mkdirs();
			for (String name : names) {
				copyAssetFolder(assets, from + "/" + name, to + "/" + name);
			}
		} catch (IOException e) {
			Log.w(TAG, "copy " + from + ": " + e);
		}
	}

	private static void copyAsset(AssetManager assets, String from, String to) {
		InputStream in = null;
		try {
			in = assets.open(from);
			writeFile(in, new File(to));
		} catch (IOException e) {
			// no such asset: nothing to copy
		} finally {
			closeQuietly(in);
		}
	}

	/** Removes the skobbler caches under the map folder (its .Cache and Cache folders). */
	public static void deleteCacheFiles(File mapDir) {
		deleteRecursive(new File(mapDir, ".Cache"));
		deleteRecursive(new File(mapDir, "Cache"));
	}

	/** rm -r */
	public static void deleteRecursive(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/** The offline package of the code is in map_res/downloadeds/. */
	public static boolean isMapPackageInstalled(String mapCode) {
		if (mapCode == null || mapCode.length() == 0) {
			return false;
		}
		return new File(TravelDoorConstants.getMapResDirectory() + "downloadeds/" + mapCode + ".skm").exists();
	}

	/** The whole file as text; "" when it cannot be read. */
	public static String readFile(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			return readStream(in);
		} catch (IOException e) {
			return "";
		} finally {
			closeQuietly(in);
		}
	}

	public void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	public static void renameFile(String from, String to) {
		new File(from).renameTo(new File(to));
	}

	/** Blocking download of the URL into the file; a failed download leaves no file. */
	public static void downloadFile(String url, String destPath) {
		File dest = new File(destPath);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = conn.getInputStream();
			try {
				writeFile(in, dest);
			} finally {
				closeQuietly(in);
			}
		} catch (IOException e) {
			Log.w(TAG, "download " + url + ": " + e);
			dest.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static void writeFile(InputStream in, File dest) throws IOException {
		File parent = dest.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
	}

	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	// ------------------------------------------------------------------ images

	public static Drawable getDrawableCompat(Resources res, int id, Resources.Theme theme) {
		return ResourcesCompat.getDrawable(res, id, theme);
	}

	/** The bitmap as a drawable; null for no bitmap. */
	public static Drawable bitmapToDrawable(Resources res, Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(res, bitmap);
	}

	/** The image file decoded down to about width x height; null when it cannot be decoded. */
	public static Bitmap decodeScaledFile(String path, int width, int height) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The drawable resource decoded down to about width x height; null for 0 or on failure. */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int width, int height) {
		if (resId == 0) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = sampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(res, resId, options);
		} catch (Exception e) {
			return null;
		}
	}

	private static int sampleSize(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		if (width <= 0 || height <= 0) {
			return sample;
		}
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	/** A box blur of the given radius (two passes, horizontal then vertical). */
	public static Bitmap blurBitmap(Bitmap source, int radius) {
		if (source == null || radius < 1) {
			return source;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		boxBlur(pixels, tmp, w, h, radius, true);
		boxBlur(tmp, pixels, w, h, radius, false);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int p = horizontal ? in[line * w + k] : in[k * w + line];
					a += p >>> 24;
					red += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[horizontal ? line * w + i : i * w + line] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8)
						| (b / n);
			}
		}
	}

	/** Unbinds the drawables of the view and its children, so their bitmaps can be freed. */
	public static void clearViewDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
			view.setBackground(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				clearViewDrawables(group.getChildAt(i));
			}
		}
	}

	/** Drawable of the category's map pin ("pin_" + icon name without extension); 0 when none. */
	public static int getPinResourceId(Context context, boolean large, String categoryPin) {
		if (categoryPin == null || categoryPin.length() == 0) {
			return 0;
		}
		String name = removeExtension(categoryPin);
		if (!name.startsWith("pin_")) {
			name = "pin_" + name;
		}
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	// ------------------------------------------------------------------ dialogs and intents

	/** OK-only dialog. */
	public static void showMessageDialog(String message, Context context) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.general_ok, null).show();
	}

	/** OK dialog whose button runs the listener. */
	public static void showOkDialog(Context context, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.general_ok, listener).show();
	}

	/** Dialog with OK and the localized Cancel. */
	public static void showConfirmDialog(Context context, String lang, String message,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.general_ok, ok)
				.setNegativeButton(getLocalizedString(context, "general_cancel_", lang), cancel).show();
	}

	/** Intent back to the store screen, with the store extras of the child screen's intent. */
	public static Intent buildStoreIntent(Intent source, Application app) {
		Intent intent = new Intent(source);
		intent.setClassName(app, "com.draledor.traveldoor.StoreActivity");
		intent.removeExtra("fromStoreActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Intent back to the map screen named by the intent's fromActivity (MapActivity or
	 * BookMarkActivity), with its map state extras (MapCenter, DropMarkers, ...).
	 */
	public static Intent buildMapIntent(Intent source, Application app) {
		String from = source.getStringExtra("fromActivity");
		if (!"BookMarkActivity".equals(from)) {
			from = "MapActivity";
		}
		Intent intent = new Intent(source);
		intent.setClassName(app, "com.draledor.traveldoor." + from);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public void trackEvent(Context context, String category, String action, String label, DataApplication app) {
		Tracker tracker = app.getTracker(DataApplication.TrackerType.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	public void trackScreen(Context context, String screen, DataApplication app) {
		Tracker tracker = app.getTracker(DataApplication.TrackerType.APP_TRACKER);
		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// ------------------------------------------------------------------ database look-ups

	/** store_rank of every LCO_store row that has a number there, by store id. */
	public static HashMap<Integer, Float> getRatingMap(Context context) {
		HashMap<Integer, Float> ratings = new HashMap<Integer, Float>();
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			Cursor c = helper.getDatabase().rawQuery("SELECT _id, store_rank FROM LCO_store", null);
			while (c.moveToNext()) {
				try {
					ratings.put(c.getInt(0), Float.valueOf(c.getString(1)));
				} catch (Exception e) {
					// no rating
				}
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "getRatingMap: " + e);
		} finally {
			helper.closeDatabase();
		}
		return ratings;
	}

	/** Any favourite spot (Store table row of the city) is stored. */
	public static boolean hasFavoriteSpots(Context context, int appId) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			Cursor c = new StoreDao(helper.getDatabase()).findByApplication(appId);
			boolean any = c.getCount() > 0;
			c.close();
			return any;
		} catch (Exception e) {
			return false;
		} finally {
			helper.closeDatabase();
		}
	}

	/** Id of the city's root category named by the optional-tour label; 0 when none. */
	public static int getOptionalTourCount(DataApplication app, Context context, Resources res) {
		return findRootCategory(app, context, "top_optional_tour_", null);
	}

	/** Id of the city's root category named by the sightseeing label; 0 when none. db may be null. */
	public static int getSightseeingCount(DataApplication app, Context context, Resources res, SQLiteDatabase db) {
		return findRootCategory(app, context, "top_sightseeing_", db);
	}

	private static int findRootCategory(DataApplication app, Context context, String labelPrefix, SQLiteDatabase db) {
		String name = getLocalizedString(context, labelPrefix, app.getCodePreference("lan"));
		if (name.length() == 0) {
			return 0;
		}
		DatabaseHelper helper = null;
		if (db == null) {
			helper = new DatabaseHelper(context);
			db = helper.getDatabase();
		}
		int id = 0;
		try {
			Cursor c = new CategoryDao(db).searchRootIdsByName(name, "" + app.getIntPreference("CurrentAppId"));
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "findRootCategory: " + e);
		} finally {
			if (helper != null) {
				helper.closeDatabase();
			}
		}
		return id;
	}

	/** The category and the ids of its sub-categories in the current city. */
	public static ArrayList<Integer> getSubCategoryIds(DataApplication app, Context context, int parentId) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(parentId);
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			Cursor c = new CategoryDao(helper.getDatabase()).findByParentAndApplication(parentId,
					app.getIntPreference("CurrentAppId"));
			while (c.moveToNext()) {
				ids.add(c.getInt(c.getColumnIndex("_id")));
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "getSubCategoryIds: " + e);
		} finally {
			helper.closeDatabase();
		}
		return ids;
	}

	/**
	 * Settles the city settings TopActivity reads: "lan" is set to the city's language
	 * (CITY_LANGUAGE) when it has none, and CityCode to the current city's code from Applications.
	 */
	public static void loadSettings(DataApplication app) {
		if (app.getStringPreference("lan").length() == 0 && app.getCityLanguage().length() > 0) {
			app.saveStringPreference("lan", app.getCityLanguage());
		}
		int appId = app.getIntPreference("CurrentAppId");
		if (appId == 0) {
			return;
		}
		DatabaseHelper helper = new DatabaseHelper(app);
		try {
			Cursor c = helper.getDatabase().rawQuery("SELECT city_code FROM Applications WHERE _id = ?",
					new String[] { String.valueOf(appId) });
			if (c.moveToFirst() && c.getString(0) != null && c.getString(0).length() > 0) {
				app.saveStringPreference("CityCode", c.getString(0));
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "loadSettings: " + e);
		} finally {
			helper.closeDatabase();
		}
	}

	/** Store images may be shown: storage is granted (downloads need the network as well). */
	public static boolean canLoadImages(Context context) {
		return hasStoragePermission(context);
	}

	// ------------------------------------------------------------------ server I/O

	/** The whole stream as UTF-8 text. */
	public static String readStream(InputStream in) {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** GET urls[0]; the body, or "" on failure. */
	public static String httpGetText(String... urls) {
		if (urls == null || urls.length == 0 || urls[0] == null) {
			return "";
		}
		return new HttpRequester().fetchBody(urls[0]);
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** POST of a form; the body, or "" on failure. */
	static String httpPostForm(String url, String form) {
		String[] r = send("POST", url, form);
		return r[1];
	}

	/** Sends the form; {Location header or "", body or ""}. */
	private static String[] send(String method, String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Accept", "application/json");
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				w.write(form);
				w.close();
			}
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = code >= 400 ? "" : readStream(in);
			closeQuietly(in);
			return new String[] { location == null ? "" : location, body };
		} catch (IOException e) {
			Log.w(TAG, method + " " + url + ": " + e);
			return new String[] { "", "" };
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** GET of the device registration, with the push id, device and position. */
	public static String buildRegistrationUrl(String regId, String locale, DataApplication app, double lat,
			double lon) {
		return ServerUrls.registerDeviceUrl + "?registration_id=" + enc(regId) + "&uuid="
				+ enc(getOrCreateUuid(app)) + "&locale=" + enc(locale) + "&lat=" + lat + "&lon=" + lon
				+ "&google_analytics_id=" + enc(TravelDoorConstants.analyticsTrackingIdMain);
	}

	/** Stores of the city changed since lastUpdate. */
	public static String getStoreJson(Context context, int appId, String lastUpdate, int flag) {
		return httpGetText(ServerUrls.listLcoStoreUpdateUrl + "?app=" + appId + "&lastupdate=" + enc(lastUpdate)
				+ "&flag=" + flag);
	}

	/** {"features":[...]} of the city. */
	public static String getFeaturesJson(Context context, String appId) {
		return httpGetText(ServerUrls.listFeatureUrl + "?app=" + enc(appId));
	}

	public static String getCategoriesJson(Context context, String appId, String lastUpdate) {
		return httpGetText(ServerUrls.listCategoryUrl + "?app=" + enc(appId) + "&lastupdate=" + enc(lastUpdate));
	}

	public static String getWishRankingJson(Context context, String appId) {
		return httpGetText(ServerUrls.rankingUrl + "?app=" + enc(appId));
	}

	/** Sends the ids (comma list) of the coupons used on this device; true when the server says OK. */
	public static boolean postCouponUsage(Context context, String couponIds) {
		DataApplication app = (DataApplication) context.getApplicationContext();
		String body = httpPostForm(ServerUrls.couponCountUrl,
				"coupon_ids=" + enc(couponIds) + "&uuid=" + enc(getOrCreateUuid(app)));
		return isStatusOk(body);
	}

	/** Sends the coupon view counts ({"coupon_count":[...]}); true when the server says OK. */
	public static boolean sendCouponCount(String json) {
		return isStatusOk(httpPostForm(ServerUrls.couponCountUrl, "coupon_count=" + enc(json)));
	}

	private static boolean isStatusOk(String body) {
		try {
			JSONObject o = new JSONObject(body);
			return "OK".equalsIgnoreCase(o.optString("status", o.optString("Status")));
		} catch (Exception e) {
			return false;
		}
	}

	/** The store's coupon ({"Coupon_data": ...}), changed since lastUpdate when that is given. */
	public static String fetchCoupons(String storeId, String lastUpdate) {
		return httpGetText(ServerUrls.getCouponUrl + "?store_id=" + enc(storeId) + "&last_update=" + enc(lastUpdate));
	}

	/** The city's gift list. */
	public static String fetchAppInfo(Context context, String appId) {
		return httpGetText(ServerUrls.listGiftUrl + "?app=" + enc(appId));
	}

	public static String fetchUserPoints(String accountId) {
		return httpGetText(ServerUrls.getPointUrl + "?user_id=" + enc(accountId));
	}

	/** Total_point of the point answer; 0 when there is none. */
	public static int getRemainingPoints(String json) {
		try {
			return new JSONObject(json).getInt("Total_point");
		} catch (Exception e) {
			return 0;
		}
	}

	// travel-price API

	private static String market() {
		return TravelDoorConstants.countryCodeJapan;
	}

	/** Creates a flight pricing session; its URL (from Location), or "". */
	public static String createFlightSession(String currency, String locale, String fromId, String toId,
			String outDate, String inDate, String cabin, int adults, int children, int infants) {
		String form = "apiKey=" + enc(TravelDoorConstants.apiKeyPrimary) + "&country=" + enc(market()) + "&currency="
				+ enc(currency) + "&locale=" + enc(locale) + "&originplace=" + enc(fromId) + "&destinationplace="
				+ enc(toId) + "&outbounddate=" + enc(outDate) + "&inbounddate=" + enc(inDate) + "&cabinclass="
				+ enc(cabin) + "&adults=" + adults + "&children=" + children + "&infants=" + infants;
		return send("POST", ServerUrls.skyscannerPricingUrl, form)[0];
	}

	/** One poll of the session's results. */
	public static String getFlightResults(String sessionKey, boolean directOnly, String sortKey) {
		String url = ServerUrls.skyscannerPricingUrl + "/" + sessionKey + (sessionKey.contains("?") ? "&" : "?")
				+ "apiKey=" + enc(TravelDoorConstants.apiKeyPrimary) + "&sortType=" + enc(sortKey) + "&sortOrder=asc"
				+ (directOnly ? "&stops=0" : "");
		return httpGetText(url);
	}

	/** Asks for the booking details of the legs; the URL to poll them (from Location), or "". */
	public static String updateFlightBooking(String url, String outboundId, String inboundId) {
		String target = url + (url.contains("?") ? "&" : "?") + "apiKey=" + enc(TravelDoorConstants.apiKeyPrimary);
		return send("PUT", target, "OutboundLegId=" + enc(outboundId) + "&InboundLegId=" + enc(inboundId))[0];
	}

	/** GET of the URL with the API key added. */
	public static String fetchUrlWithApiKey(String url) {
		return httpGetText(url + (url.contains("?") ? "&" : "?") + "apiKey=" + enc(TravelDoorConstants.apiKeyPrimary));
	}

	/** Airport and city suggestions for the (encoded) query. */
	public static String fetchHotelSearch(String currency, String locale, String query) {
		return httpGetText(ServerUrls.skyscannerAutosuggestUrl + "/" + market() + "/" + currency + "/" + locale
				+ "/?query=" + query + "&apiKey=" + enc(TravelDoorConstants.apiKeyPrimary));
	}

	/** Hotel location suggestions for the (encoded) query. */
	public static String fetchPlaceDetails(String currency, String locale, String query) {
		return httpGetText(ServerUrls.skyscannerHotelsAutosuggestUrl + "/" + market() + "/" + currency + "/" + locale
				+ "/" + query + "?apikey=" + enc(TravelDoorConstants.apiKeyPrimary));
	}

	/** Starts a hotel price search; "pollUrl******firstJson". */
	public static String fetchHotelSearchSession(String currency, String locale, String entityId, String checkin,
			String checkout, int guests, int rooms) {
		return new HttpRequester().fetchRedirectAndBody(ServerUrls.skyscannerHotelsLivePricesUrl + "/" + market() + "/"
				+ currency + "/" + locale + "/" + entityId + "/" + checkin + "/" + checkout + "/" + guests + "/" + rooms
				+ "?apiKey=" + enc(TravelDoorConstants.apiKeyPrimary));
	}

	/** GET of a poll URL (it carries the API key). */
	public static String fetchHotelInfo(String url) {
		return httpGetText(url);
	}

	/** Starts the details of the hotels; "pollUrl******firstJson". */
	public static String fetchHotelsByIds(String path, String hotelIds) {
		return new HttpRequester().fetchRedirectAndBody(ServerUrls.skyscannerPartnersUrl + path + "?apiKey="
				+ enc(TravelDoorConstants.apiKeyPrimary) + "&hotelIds=" + enc(hotelIds));
	}

	/** GET of a hotel details poll URL. */
	public static String fetchHotelDetail(String sessionUrl) {
		return httpGetText(sessionUrl);
	}

	/** Starts a car-hire search in the app's currency; "pollUrl******firstJson". */
	public static String fetchCarSearch(String market, String locale, String pickupId, String dropoffId, String from,
			String to, int driverAge, String ip) {
		DataApplication app = DataApplication.getInstance();
		String currency = app != null ? app.getCurrencyCode() : TravelDoorConstants.currencyJapan;
		return new HttpRequester().fetchRedirectAndBody(ServerUrls.skyscannerCarHireLivePricesUrl + "/" + market + "/"
				+ currency + "/" + locale + "/" + pickupId + "/" + dropoffId + "/" + from + "/" + to + "/" + driverAge
				+ "?apiKey=" + enc(TravelDoorConstants.apiKeyPrimary) + "&userip=" + ip);
	}

	/** The currencies the travel-price API knows. */
	public static String getFlightCurrency() {
		return httpGetText(ServerUrls.skyscannerCurrenciesUrl + "?apiKey=" + enc(TravelDoorConstants.apiKeyPrimary));
	}
}
