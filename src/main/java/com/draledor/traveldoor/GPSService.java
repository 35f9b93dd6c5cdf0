package com.draledor.traveldoor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.draledor.traveldoor.bean.GpsLocation;
import com.draledor.traveldoor.parser.LocationJsonConverter;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.PostGpsDataTask;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Follows the position while the app is in the foreground (DataApplication starts it,
 * GpsServiceLifecycleCallbacks stops and restarts it). Every fix becomes lastLocation and the
 * GPS_LOCATION_LATITUDE/LONGITUDE prefs, and a GpsLocation record; once enough records are held
 * and the network is up they go to PostGpsDataTask, otherwise they are kept in the GPSLocations
 * backlog that PostGpsDataTask sends with the next batch.
 */
public class GPSService extends Service implements LocationListener {

	private static final String TAG = "GPSService";

	/** The last fix of any provider; null until the first one. */
	public static Location lastLocation;
	/** The app language ("001"/"002") the records are tagged with; InformationSelectLanActivity sets it. */
	public static String language;

	/** Records are handed on in batches of this many (PostGpsDataTask sends no fewer than 10). */
	static final int BATCH_SIZE = 10;

	static final long MIN_TIME_MS = 5000;
	static final float MIN_DISTANCE_M = 10;

	/** A PostGpsDataTask was started in this process (the POST_GPS_DATA flag is then its own). */
	private static boolean postedInProcess = false;

	private LocationManager locationManager;
	private final ArrayList<GpsLocation> records = new ArrayList<GpsLocation>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DataApplication app = (DataApplication) getApplicationContext();
		if (language == null) {
			language = app.getCodePreference("lan");
		}
		if (!postedInProcess && app.isPostGpsData()) {
			// left set by a process that ended during its upload
			app.setPostGpsData(false);
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!AppUtils.hasFineLocationPermission(this) || locationManager == null) {
			Log.w(TAG, "no location permission: not following the position");
			return;
		}
		try {
			if (AppUtils.hasGpsProvider(locationManager)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
			}
			if (AppUtils.hasNetworkProvider(locationManager)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M,
						this);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "requestLocationUpdates: " + e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		// What was not handed on stays in the backlog for the next run.
		keepRecords();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		lastLocation = location;
		DataApplication app = (DataApplication) getApplicationContext();
		app.setGpsLocationLatitude("" + location.getLatitude());
		app.setGpsLocationLongitude("" + location.getLongitude());
		boolean online = AppUtils.isNetworkAvailable(this);
		records.add(new GpsLocation(location.getLatitude(), location.getLongitude(), AppUtils.getTimestampString(),
				language, app.getStringPreference("CityCode"), online ? "online" : "offline"));
		// While an upload runs the records stay here: the task rewrites the backlog when it ends.
		if (records.size() >= BATCH_SIZE && !app.isPostGpsData()) {
			if (online) {
				app.setPostGpsData(true);
				postedInProcess = true;
				new PostGpsDataTask(this, new ArrayList<GpsLocation>(records)).execute(new String[0]);
				records.clear();
			} else {
				keepRecords();
			}
		}
	}

	/** Moves the held records into the stored backlog (GPSLocations pref), after what is there. */
	void keepRecords() {
		if (records.isEmpty()) {
			return;
		}
		DataApplication app = (DataApplication) getApplicationContext();
		try {
			JSONArray backlog = app.getGpsLocations().length() > 0 ? new JSONArray(app.getGpsLocations())
					: new JSONArray();
			JSONArray added = new JSONArray(LocationJsonConverter.toJsonArray(records));
			for (int i = 0; i < added.length(); i++) {
				backlog.put(added.get(i));
			}
			app.setGpsLocations(backlog.toString());
			records.clear();
		} catch (Exception e) {
			Log.e(TAG, "keepRecords: " + e);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
