package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.draledor.island.R;
import com.draledor.traveldoor.filter.MenuItem2;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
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
		FeatureTest.openCity(47, "002");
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

	static ActivityController<MapActivity> shown;

	static MapActivity openMap(Intent intent) {
		shown = Robolectric.buildActivity(MapActivity.class, intent).setup();
		MapActivity map = shown.get();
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

	/** The map of the map screen or of the bookmark screen. */
	static SKMapViewHolder holder(Activity screen) {
		View map = screen.findViewById(R.id.map_surface_holder);
		return (SKMapViewHolder) (map != null ? map : screen.findViewById(R.id.mapView));
	}

	static SKMapSurfaceView mapView(Activity map) {
		return holder(map).getMapSurfaceView();
	}

	/** Pans the map to the place, zoomed in, and taps the pin standing there (32dp above its place). */
	static void tapPin(Activity map, String latLng) {
		touch(map, latLng, 50, 32 * map.getResources().getDisplayMetrics().density);
	}

	/** Pans the map to the place, zoomed in, and presses the map there long. */
	static void longPress(Activity map, String latLng) {
		touch(map, latLng, 800, 0);
	}

	static void touch(Activity map, String latLng, long holdMillis, float above) {
		SKMapSurfaceView view = mapView(map);
		String[] p = latLng.split(":");
		view.setZoom(18);
		view.centerMapOnPosition(new SKCoordinate(Double.parseDouble(p[1]), Double.parseDouble(p[0])));
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f - above;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		AppTestSupport.settle(100);
	}

	static int drawableOf(MapActivity map, int id) {
		return Shadows.shadowOf(map.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void M1_M2_missingPackageIsOfferedDownloadedAndTheMapOpensOnTheCity() {
		openCity();
		MapActivity first = openMap(new Intent(app(), MapActivity.class));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.skmap_download_en), Shadows.shadowOf(offer).getMessage().toString());
		shown.pause().resume(); // leaving the screen and coming back with the offer up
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

	@Test
	public void M2_packageThatCannotBeFetchedLeavesTheMapAsItWasAndTheClosedMapStopsListening() {
		openCity();
		MapActivity map = openMap(new Intent(app(), MapActivity.class));
		ServerUrls.serverMode = 0; // no backend answers
		try {
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			AppTestSupport.settle(1500);
		} finally {
			ServerUrls.serverMode = 1;
		}
		assertNotNull("not centred on a coordinate that never came", mapView(map).getMapCenter());
		shown.pause().stop().destroy();
		LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(Shadows.shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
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

	static View callout(Activity map) {
		return holder(map).getCalloutView();
	}

	@Test
	public void M3_M4_M5_categoryPinsShowTheirStoreWhichOpens() {
		MapActivity map = openCityMap();
		pickCategory(map, "Food");
		pickCategory(map, "Sightseeing");
		tapPin(map, "48.857435:2.350977");
		assertEquals(View.VISIBLE, callout(map).getVisibility());
		assertEquals("City Art Museum", text(callout(map), R.id.map_store_name));
		assertEquals(4.5f, ((RatingBar) callout(map).findViewById(R.id.map_info_rating)).getRating(), 0.01f);
		callout(map).findViewById(R.id.to_store_layout).performClick();
		Intent store = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(StoreWithMapActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(4711, store.getIntExtra("LCO_Store_id", 0));
		// the store of the earlier choice is no longer on the map
		tapPin(map, "48.867035:2.362677");
		assertEquals(View.GONE, callout(map).getVisibility());
	}

	@Test
	public void M8_routeFromTheCurrentPositionToAPinWalkOrDriveThenClear() {
		position(48.8600, 2.3500);
		MapActivity map = openCityMap();
		position(48.8600, 2.3500);
		pickCategory(map, "Sightseeing");
		tapPin(map, "48.857435:2.350977");
		callout(map).findViewById(R.id.map_route_layout).performClick();
		AppTestSupport.settle(200);
		AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
		from.getListView().performItemClick(null, 0, 0);
		AppTestSupport.settle(300);
		// 294 m: 3 minutes on foot, under one by car
		assertEquals(View.VISIBLE, map.findViewById(R.id.routing_info_layout).getVisibility());
		assertEquals("(0.2 km)", text(map, R.id.map_route_km));
		assertEquals("3m ", text(map, R.id.map_route_minute));
		map.findViewById(R.id.map_drive_layout).performClick();
		AppTestSupport.settle(300);
		assertEquals("0m ", text(map, R.id.map_route_minute));
		map.findViewById(R.id.map_route_close_img).performClick();
		assertEquals(View.GONE, map.findViewById(R.id.routing_info_layout).getVisibility());
	}

	@Test
	public void M8_routeFromASavedSpotChosenInTheSpotList() {
		MapActivity map = openCityMap();
		AddFavoriteSpotActivity add = Robolectric.buildActivity(AddFavoriteSpotActivity.class,
				new Intent(app(), AddFavoriteSpotActivity.class).putExtra("geoPoint", "48.8600:2.3500")).setup().get();
		((EditText) add.findViewById(R.id.add_favorite_spot_input_name)).setText("Hotel");
		add.findViewById(R.id.add_favorite_spot_save).performClick();
		pickCategory(map, "Sightseeing");
		tapPin(map, "48.857435:2.350977");
		callout(map).findViewById(R.id.map_route_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		FavoriteActivity spots = AppTestSupport.follow(map, FavoriteActivity.class, 1000);
		((LinearLayout) spots.findViewById(R.id.favorite_list)).getChildAt(0).performClick();
		map = AppTestSupport.follow(spots, MapActivity.class, 1000);
		AppTestSupport.settle(800);
		assertEquals(View.VISIBLE, map.findViewById(R.id.routing_info_layout).getVisibility());
		assertEquals("(0.2 km)", text(map, R.id.map_route_km));
	}

	@Test
	public void M6_M7_droppedPinIsSavedAsAFavouriteShownAgainFromTheFavourites() {
		MapActivity map = openCityMap();
		longPress(map, "48.8600:2.3400");
		assertEquals("Tap a pin to remove it", ShadowToast.getTextOfLatestToast());
		longPress(map, "48.8650:2.3450"); // a second pin keeps the first
		tapPin(map, "48.8600:2.3400");
		assertEquals(View.VISIBLE, callout(map).getVisibility());
		callout(map).findViewById(R.id.add_pin_text).performClick();
		AddFavoriteSpotActivity add = AppTestSupport.follow(map, AddFavoriteSpotActivity.class, 1000);
		((EditText) add.findViewById(R.id.add_favorite_spot_input_name)).setText("Hotel");
		add.findViewById(R.id.add_favorite_spot_save).performClick();
		map = AppTestSupport.follow(add, MapActivity.class, 1000);
		AppTestSupport.settle(500);

		// a tap off the pins closes the callout, a second one takes the dropped pins away
		tapPin(map, "48.8500:2.3000");
		tapPin(map, "48.8500:2.3000");
		tapPin(map, "48.8600:2.3400");
		assertEquals(View.GONE, callout(map).getVisibility());

		map.findViewById(R.id.favorite_image).performClick();
		FavoriteActivity favourites = AppTestSupport.follow(map, FavoriteActivity.class, 1000);
		LinearLayout rows = (LinearLayout) favourites.findViewById(R.id.favorite_list);
		assertEquals("Hotel", text(rows.getChildAt(0), R.id.item_title));
		rows.getChildAt(0).performClick();
		map = AppTestSupport.follow(favourites, MapActivity.class, 1000);
		AppTestSupport.settle(500);
		assertEquals("[2.34,48.86]", mapView(map).getMapCenter().toString());
		tapPin(map, "48.8600:2.3400");
		assertEquals(View.VISIBLE, callout(map).getVisibility());
		assertNotNull(callout(map).findViewById(R.id.add_pin_text));
	}

	@Test
	public void M9_M10_positionFollowedThenNavigationStartsAndStops() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		position(48.8600, 2.3500);
		MapActivity map = openCityMap();
		position(48.8600, 2.3500);
		map.findViewById(R.id.location_btn).performClick();
		assertEquals("[2.35,48.86]", mapView(map).getMapCenter().toString());
		assertEquals(18f, mapView(map).getZoomLevel(), 0f);
		assertEquals(R.drawable.gps_blue_ripple, drawableOf(map, R.id.location_btn));
		map.findViewById(R.id.location_btn).performClick();
		assertEquals("following with heading", R.drawable.gps_compass_ripple, drawableOf(map, R.id.location_btn));
		assertTrue("the compass heading turns the map", Shadows.shadowOf(sensors).hasListener(map, sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)));
		map.findViewById(R.id.location_btn).performClick();
		assertEquals("north up", R.drawable.gps_white_ripple, drawableOf(map, R.id.location_btn));

		pickCategory(map, "Sightseeing");
		tapPin(map, "48.857435:2.350977");
		callout(map).findViewById(R.id.map_route_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppTestSupport.settle(300);
		map.findViewById(R.id.start_navi_layout).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.navi_stop_btn).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.category_btn).getVisibility());
		map.findViewById(R.id.navi_stop_btn).performClick();
		assertEquals(View.GONE, map.findViewById(R.id.navi_stop_btn).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.category_btn).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.routing_info_layout).getVisibility());
	}

	@Test
	public void M12_guideOfFiveStepsOnFirstUseAndFromTheHelpButton() {
		openCity();
		openMap(new Intent(app(), MapActivity.class));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.settle(1500);
		MapActivity map = openMap(new Intent(app(), MapActivity.class));
		String[] titles = map.getResources().getStringArray(R.array.mapguide_title_en);
		for (int step = 0; step < 5; step++) {
			assertEquals(titles[step], text(map, R.id.mapguide_bubble_title));
			map.findViewById(R.id.mapguide_bubble_next).performClick();
		}
		assertNull(map.findViewById(R.id.mapguide_bubble_title));
		assertEquals(1, app().getNumberValue("ShowDialogPolicy_newMapRouting"));
		map = openMap(new Intent(app(), MapActivity.class));
		assertNull(map.findViewById(R.id.mapguide_bubble_title));
		map.findViewById(R.id.map_help_image).performClick();
		assertEquals(titles[0], text(map, R.id.mapguide_bubble_title));
	}

	@Test
	public void M14_mapStateKeptAcrossScreens() {
		MapActivity map = openCityMap();
		pickCategory(map, "Food");
		longPress(map, "48.8600:2.3400");
		mapView(map).centerMapOnPosition(new SKCoordinate(2.3, 48.8));
		mapView(map).setZoom(14);
		map.findViewById(R.id.favorite_image).performClick();
		FavoriteActivity favourites = AppTestSupport.follow(map, FavoriteActivity.class, 1000);
		favourites.findViewById(R.id.favorite_back).performClick();
		map = AppTestSupport.follow(favourites, MapActivity.class, 1000);
		AppTestSupport.settle(800);
		assertEquals("[2.3,48.8]", mapView(map).getMapCenter().toString());
		assertEquals(14f, mapView(map).getZoomLevel(), 0f);
		tapPin(map, "48.8600:2.3400");
		assertNotNull("dropped pin kept", callout(map).findViewById(R.id.add_pin_text));
		tapPin(map, "48.867035:2.362677");
		assertEquals("category pins kept", "Cafe Soleil", text(callout(map), R.id.map_store_name));
	}

	@Test
	public void M11_nearbyStripListsTheStoresHereItsImpressionsAreSent() {
		AppUtils.regionGroup = 4; // the builds with the nearby features
		try {
			position(48.857035, 2.350677);
			MapActivity map = openCityMap();
			position(48.857035, 2.350677);
			AppTestSupport.settle(800);
			LinearLayout strip = (LinearLayout) map.findViewById(R.id.map_nearby_layout);
			assertEquals(3, strip.getChildCount());
			// nearest first: 49, 55 and 57 m away
			assertEquals("City Art Museum", text(strip.getChildAt(0), R.id.nearby_map_item_name));
			assertEquals("The Cathedral", text(strip.getChildAt(2), R.id.nearby_map_item_name));
			map.findViewById(R.id.map_nearby_trigger).performClick();
			tapPin(map, "48.857335:2.350077");
			assertEquals("Lookout Hill", text(callout(map), R.id.map_store_name));
			// sent when the screen stops; offline they are kept for the next upload
			Shadows.shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			shown.pause().stop();
			AppTestSupport.settle(500);
			assertTrue(app().getNearbyStores(), app().getNearbyStores().contains("\"store_id\":4712"));
		} finally {
			AppUtils.regionGroup = 0;
		}
	}

	@Test
	public void M13_openedFromAStoreShowsItsPinAndGoesBackToIt() {
		MapActivity map = openCityMap();
		Intent fromSearch = new Intent(app(), StoreWithMapActivity.class).putExtra("LCO_Store_id", 4713);
		StoreWithMapActivity store = Robolectric.buildActivity(StoreWithMapActivity.class, fromSearch).setup().get();
		AppTestSupport.settle(500);
		store.findViewById(R.id.store_map_overlay).performClick();
		map = AppTestSupport.follow(store, MapActivity.class, 1000);
		AppTestSupport.settle(500);
		assertEquals(View.VISIBLE, callout(map).getVisibility());
		assertEquals("Cafe Soleil", text(callout(map), R.id.map_store_name));
		assertEquals("[2.362677,48.867035]", mapView(map).getMapCenter().toString());
		longPress(map, "48.8650:2.3650");
		tapPin(map, "48.8650:2.3650");
		callout(map).findViewById(R.id.map_pin_route_layout).performClick();
		AppTestSupport.settle(200);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // from this pin
		AppTestSupport.settle(300);
		tapPin(map, "48.867035:2.362677"); // the store's own pin ends the route
		assertEquals(View.VISIBLE, map.findViewById(R.id.routing_info_layout).getVisibility());
		map.findViewById(R.id.back).performClick();
		Intent back = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(4713, back.getIntExtra("LCO_Store_id", 0));
	}
}
