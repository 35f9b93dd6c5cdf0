package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.AppInfo;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


/** T2-T5: the city top menu's rows, nearby stores, the review prompt and the way back. */
@RunWith(RobolectricTestRunner.class)
public class TopMenuTest {

	static DataApplication app() {
		return (DataApplication) RuntimeEnvironment.getApplication();
	}

	/** Downloads and opens Paris (English) from the city list as a user does; returns its top menu. */
	static TopActivity openParis() {
		return openParisTop().get();
	}

	static ActivityController<TopActivity> openParisTop() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app().putStringValue("lan", "002");
		AddInActivity cities = Robolectric.buildActivity(AddInActivity.class).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.add_in_list);
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
			AppTestSupport.settle(100);
		}
		int paris = 0;
		while (!((AppInfo) list.getAdapter().getItem(paris)).getName().equals("Paris")) {
			paris++;
		}
		list.performItemClick(null, paris, paris);
		Intent next = AppTestSupport.awaitStarted(cities, 20000);
		assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, next).setup();
		AppTestSupport.settle(1500);
		return top;
	}

	static AlertDialog reviewPrompt() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && app().getString(R.string.review_title_en)
				.equals(String.valueOf(Shadows.shadowOf(d).getTitle())) ? d : null;
	}


	@After
	public void resetBuild() {
		AppTestSupport.drain();
		AppUtils.regionGroup = 0;
	}

	@Test
	public void menuRowsOpenTheirScreens() {
		TopActivity top = openParis();
		assertEquals("Paris", ((TextView) top.findViewById(R.id.city_name)).getText().toString());
		Intent sightseeing = StoreTest.click(top, R.id.sightseeing_relative);
		assertEquals(SearchActivity.class.getName(), sightseeing.getComponent().getClassName());
		assertEquals(4701, sightseeing.getIntExtra("category", 0));
		assertEquals(6, StoreTest.click(top, R.id.nearby_relative).getIntExtra("sort", 0));
		int[] rows = { R.id.ranking_relative, R.id.coupon_relative, R.id.feature_relative, R.id.optional_tour_relative,
				R.id.flight_relative, R.id.hotel_relative, R.id.carhire_relative, R.id.overview_relative };
		Class<?>[] screens = { BookMarkActivity.class, CouponListActivity.class, FeatureMainActivity.class,
				OptionalTourActivity.class, FlightTicketSetConditionActivity.class, HotelSearchActivity.class,
				CarHireSearchActivity.class, CountryOverviewActivity.class };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(View.VISIBLE, top.findViewById(rows[i]).getVisibility());
			assertEquals(screens[i].getName(), StoreTest.click(top, rows[i]).getComponent().getClassName());
		}
	}

	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void nearbyStoresShownOpenedAndLogged() throws Exception {
		AppUtils.regionGroup = 4; // the builds with nearby stores
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.857035);
		here.setLongitude(2.350677);
		Shadows.shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ActivityController<TopActivity> controller = openParisTop();
		TopActivity top = controller.get();
		ViewGroup items = (ViewGroup) top.findViewById(R.id.nearby_store_multi_layout);
		assertEquals(3, items.getChildCount()); // the three stores within 100 m
		TextView name = (TextView) items.getChildAt(0).findViewById(R.id.store_nearby_item_name);
		assertTrue(name.getText().toString().matches("City Art Museum|The Cathedral|Lookout Hill"));
		items.getChildAt(0).performClick();
		Intent store = Shadows.shadowOf(top).getNextStartedActivity();
		assertEquals(StoreWithMapActivity.class.getName(), store.getComponent().getClassName());
		int storeId = store.getIntExtra("LCO_Store_id", 0);
		Shadows.shadowOf(top).receiveResult(store, Activity.RESULT_CANCELED, null);
		setOnline(false); // shown and clicked stores are kept for later
		controller.pause().stop();
		AppTestSupport.settle(1000);
		JSONArray kept = new JSONArray(app().getNearbyStores());
		assertEquals(3, kept.length());
		for (int i = 0; i < 3; i++) {
			JSONObject r = kept.getJSONObject(i);
			assertEquals(r.getInt("store_id") == storeId, r.getString("click_time").length() > 0);
		}
		setOnline(true); // and posted with the next ones
		controller.restart().resume();
		AppTestSupport.settle(1000);
		controller.pause().stop();
		AppTestSupport.settle(2000);
		assertEquals("", app().getNearbyStores());
	}

	@Test
	public void backReturnsToThePortal() {
		TopActivity top = openParis();
		assertEquals(TravelDoorTopActivity.class.getName(), StoreTest.click(top, R.id.top_back).getComponent().getClassName());
		assertTrue(top.isFinishing());
	}

	@Test
	public void reviewPromptEveryTenthVisit() {
		app().setVisitFrequency(9);
		TopActivity top = openParis();
		assertNull(reviewPrompt());
		ActivityController<TopActivity> again = Robolectric.buildActivity(TopActivity.class).setup();
		AlertDialog prompt = reviewPrompt();
		assertNotNull(prompt);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle(100);
		Intent market = Shadows.shadowOf(again.get()).getNextStartedActivity();
		assertEquals("market://details?id=" + top.getPackageName(), market.getDataString());
		assertEquals(1, app().getReviewFlag());
	}
}
