package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import standin.backend.BackendServer;

/** S1-S5: the launch, its permissions, the splash's work and the first screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		app = (DataApplication) RuntimeEnvironment.getApplication();
	}

	private static TravelDoorStartActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(TravelDoorStartActivity.class, intent).setup().get();
	}

	private static AlertDialog awaitDialog(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			AppTestSupport.settle(100);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A dialog button tapped; its listener runs from the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static int count(SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** S1: the app's own prompt, then storage, then location; with both granted the splash goes on. */
	@Test
	public void launchAsksStorageThenLocation() {
		TravelDoorStartActivity start = launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_storage_image_jp), message(prompt));
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		PermissionsRequest storage = shadowOf(start).getLastRequestedPermission();
		assertEquals(1000, storage.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start.onRequestPermissionsResult(1000, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		PermissionsRequest location = shadowOf(start).getLastRequestedPermission();
		assertEquals(1001, location.requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, location.requestedPermissions[0]);

		shadowOf(app).grantPermissions(location.requestedPermissions);
		start.onRequestPermissionsResult(1001, location.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(start));
		shadowOf(start).getNextStartedActivity(); // the system's two permission screens
		shadowOf(start).getNextStartedActivity();
		AppTestSupport.follow(start, TravelDoorTopActivity.class, 20000);
	}

	/** S1: storage refused: the app says it cannot run, and closing it finishes the splash. */
	@Test
	public void refusingStorageClosesTheApp() {
		TravelDoorStartActivity start = launch();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		PermissionsRequest storage = shadowOf(start).getLastRequestedPermission();
		start.onRequestPermissionsResult(1000, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_storage_disable_jp), message(refused));
		click(refused, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());
	}

	/** S2: first run on an English device: map resources prepared, language set, the portal in English. */
	@Test
	public void firstRunPreparesMapsAndOpensThePortal() {
		AppTestSupport.grantPermissions();
		TravelDoorStartActivity start = launch();
		TravelDoorTopActivity portal = AppTestSupport.follow(start, TravelDoorTopActivity.class, 20000);

		assertTrue(new File(TravelDoorConstants.getMapResDirectory(), "version.txt").isFile());
		assertEquals("2.5.1", app.getSkmapVersion());
		assertEquals(app.getString(R.string.top_select_travel_en),
				((TextView) portal.findViewById(R.id.select_travel_text)).getText().toString());
	}

	/** S2: a first run with the folder flag set, beside the other package, copies the hidden folder's data up. */
	@Test
	public void firstRunCopiesTheHiddenFolderUp() throws Exception {
		AppTestSupport.grantPermissions();
		app.storeIntValue("IsDeleteAllFolder", 1);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.draledor.traveldoor";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		File hidden = new File(TravelDoorConstants.getAppStorageDirectory(), ".traveldoor/notes/a.txt");
		assertTrue(hidden.getParentFile().mkdirs() && hidden.createNewFile());
		AppTestSupport.follow(launch(), TravelDoorTopActivity.class, 20000);
		assertTrue(new File(TravelDoorConstants.getAppStorageDirectory(), "notes/a.txt").isFile());
	}

	/** S3: the backend holds this install's registration with the id the GCM stand-in gave. */
	@Test
	public void deviceRegistrationReachesTheBackend() throws Exception {
		AppTestSupport.grantPermissions();
		AppTestSupport.follow(launch(), TravelDoorTopActivity.class, 20000);
		String uuid = AppUtils.getOrCreateUuid(app);
		JSONObject device = null;
		for (long end = System.currentTimeMillis() + 10000; device == null && System.currentTimeMillis() < end; ) {
			AppTestSupport.settle(100);
			device = registeredDevices().get(uuid);
		}
		assertNotNull("no registration of " + uuid, device);
		assertEquals(GoogleCloudMessaging.getInstance(app).register(), device.getString("registration_id"));
	}

	/** What the backend stand-in running in this JVM keeps of the registrations it received. */
	@SuppressWarnings("unchecked")
	static Map<String, JSONObject> registeredDevices() throws Exception {
		Field store = BackendServer.class.getDeclaredField("store");
		store.setAccessible(true);
		Object s = store.get(null);
		Field devices = s.getClass().getDeclaredField("devices");
		devices.setAccessible(true);
		synchronized (s) {
			return new HashMap<String, JSONObject>((Map<String, JSONObject>) devices.get(s));
		}
	}

	/** S4: an update run with a city downloaded offers its offline map; accepted, the package is fetched and registered. */
	@Test
	public void offlineMapOfDownloadedCityIsDownloaded() {
		AppTestSupport.grantPermissions();
		app.setLastVersionCode(1);
		app.setSkmapVersion("2.5.1");
		new File(TravelDoorConstants.getMapResDirectory()).mkdirs();
		DatabaseHelper helper = new DatabaseHelper(app);
		new ApplicationDao(helper.getDatabase()).insert(46, "パリ", "http://cdn.example/manage/data/", "001", "android",
				"2015-07-06 19:47:05", "1", "2016-05-20 09:30:00", "2016-05-21 10:00:00", 1, "", 0, "026", "", 0, 0);
		helper.closeDatabase();

		TravelDoorStartActivity start = launch();
		click(awaitDialog(10000), AlertDialog.BUTTON_POSITIVE);
		AppTestSupport.follow(start, TravelDoorTopActivity.class, 30000);

		File downloads = new File(TravelDoorConstants.getMapResDirectory(), "downloadeds");
		for (String ext : new String[]{".skm", ".txg", ".ngi", ".ngi.dat"}) {
			assertTrue(ext, new File(downloads, "FRCITY02" + ext).length() > 0);
		}
		boolean registered = false;
		for (SKPackage p : SKPackageManager.getInstance().getInstalledPackages()) {
			registered |= p.getName().equals("FRCITY02");
		}
		assertTrue(registered);
	}

	/** S5: first run of the single-city build unpacks the bundled city into files and the database. */
	@Test
	public void singleCityBuildUnpacksTheBundledCity() {
		AppTestSupport.grantPermissions();
		AppUtils.regionGroup = 3;
		try {
			AppTestSupport.follow(launch(), TravelDoorTopActivity.class, 30000);
		} finally {
			AppUtils.regionGroup = 0;
		}
		assertTrue(new File(TravelDoorConstants.getAppStorageDirectory() + "/001/026/list_ranking").isFile());
		assertEquals(46, app.getNumberPreference("CurrentAppId"));
		SQLiteDatabase db = new DatabaseHelper(app).getDatabase();
		assertEquals(1, count(db, "SELECT count(*) FROM LCO_store WHERE application_id = ? AND store_name = ?",
				"46", "ノートルダム大聖堂"));
		assertEquals(4, count(db, "SELECT count(*) FROM Categories WHERE application_id = ?", "46"));
		assertEquals(1, count(db, "SELECT count(*) FROM Applications WHERE _id = ? AND download_flag = 1", "46"));
		db.close();
	}
}
