package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.AppInfo;
import com.draledor.traveldoor.filter.MenuItem2;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The map screen (jobs M1-M14), opened from the tab bar of a city downloaded through the city list. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	static DataApplication app() {
		return (DataApplication) RuntimeEnvironment.getApplication();
	}

	/** Downloads Paris (English, app 47) through the city list, as a user does before opening the map. */
	static void openCity() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app().putStringValue("lan", "002");
		AddInActivity list = Robolectric.buildActivity(AddInActivity.class).setup().get();
		ListView cities = (ListView) list.findViewById(R.id.add_in_list);
		for (long end = System.currentTimeMillis() + 10000; cities.getAdapter() == null && System.currentTimeMillis() < end;)
			AppTestSupport.settle(100);
		for (int i = 0; i < cities.getAdapter().getCount(); i++)
			if (((AppInfo) cities.getAdapter().getItem(i)).getName().equals("Paris")) cities.performItemClick(null, i, i);
		assertNotNull(AppTestSupport.awaitStarted(list, 20000));
	}

	/** The city, its offline map package (downloaded from the map's own offer), the guide seen; the map opened again. */
	static MapActivity openCityMap() {
		openCity();
		openMap(new Intent(app(), MapActivity.class));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.settle(1500);
		app().storeIntValue("ShowDialogPolicy_newMapRouting", 1);
		return openMap(new Intent(app(), MapActivity.class));
	}

	static MapActivity openMap(Intent intent) {
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		AppTestSupport.settle(500);
		return map;
	}

	static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** Gives the device a GPS position. */
	static void position(double lat, double lng) {
		ShadowLocationManager shadow = Shadows.shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadow.simulateLocation(l);
		AppTestSupport.settle(100);
	}

	static SKMapSurfaceView mapView(MapActivity map) {
		return ((SKMapViewHolder) map.findViewById(R.id.map_surface_holder)).getMapSurfaceView();
	}

	/** Pans the map to the place, zoomed in, and touches the pin standing there (32dp above its place) for the given time. */
	static void touchAt(MapActivity map, String latLng, long holdMillis) {
		SKMapSurfaceView view = mapView(map);
		String[] p = latLng.split(":");
		view.setZoom(18);
		view.centerMapOnPosition(new SKCoordinate(Double.parseDouble(p[1]), Double.parseDouble(p[0])));
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f - 32 * map.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		AppTestSupport.settle(100);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void M1_M2_missingPackageIsOfferedDownloadedAndTheMapOpensOnTheCity() {
		openCity();
		MapActivity first = openMap(new Intent(app(), MapActivity.class));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.skmap_download_en), Shadows.shadowOf(offer).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.settle(1500);
		assertTrue(new File(TravelDoorConstants.getMapResDirectory() + "downloadeds/FRCITY02.skm").isFile());
		assertEquals("[2.350677,48.857035]", mapView(first).getMapCenter().toString());

		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		MapActivity map = openMap(new Intent(app(), MapActivity.class));
		assertEquals("no second offer", progress, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[2.350677,48.857035]", mapView(map).getMapCenter().toString());
		assertEquals(12f, mapView(map).getZoomLevel(), 0f);
	}

	/** Opens the category filter and picks the item with the given title. */
	static void pickCategory(MapActivity map, String title) {
		map.findViewById(R.id.category_btn).performClick();
		GridView grid = (GridView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((MenuItem2) grid.getAdapter().getItem(i)).getTitle().equals(title)) grid.performItemClick(null, i, i);
		AppTestSupport.settle(800);
	}

	static View callout(MapActivity map) {
		return ((SKMapViewHolder) map.findViewById(R.id.map_surface_holder)).getCalloutView();
	}

	@Test
	public void M3_M4_M5_categoryPinsShowTheirStoreWhichOpens() {
		MapActivity map = openCityMap();
		pickCategory(map, "Sightseeing");
		touchAt(map, "48.857435:2.350977", 50);
		assertEquals(View.VISIBLE, callout(map).getVisibility());
		assertEquals("City Art Museum", text(callout(map), R.id.map_store_name));
		assertEquals(4.5f, ((RatingBar) callout(map).findViewById(R.id.map_info_rating)).getRating(), 0.01f);
		callout(map).findViewById(R.id.to_store_layout).performClick();
		Intent store = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(StoreWithMapActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(4711, store.getIntExtra("LCO_Store_id", 0));
		// a store of another category is not on the map
		touchAt(map, "48.867035:2.362677", 50);
		assertEquals(View.GONE, callout(map).getVisibility());
	}

}
