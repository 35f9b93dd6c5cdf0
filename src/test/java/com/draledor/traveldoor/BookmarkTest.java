package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.ListView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The bookmark tab (B1-B3) and the saved-spot list (F1) of a city downloaded through the city list. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	static BookMarkActivity openBookmarks() {
		BookMarkActivity screen = Robolectric.buildActivity(BookMarkActivity.class, new Intent(MapTest.app(), BookMarkActivity.class)).setup().get();
		AppTestSupport.settle(800);
		return screen;
	}

	static View row(BookMarkActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.bookmark_listview);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void B1_wishRankingListsTheStoresMostWishedFirstWithTheirCoupons() {
		MapTest.openCity();
		BookMarkActivity screen = openBookmarks();
		assertEquals(7, ((ListView) screen.findViewById(R.id.bookmark_listview)).getAdapter().getCount());
		assertEquals("1 The Cathedral", text(row(screen, 0), R.id.item_rank) + " " + text(row(screen, 0), R.id.item_title));
		assertEquals("3 City Art Museum", text(row(screen, 2), R.id.item_rank) + " " + text(row(screen, 2), R.id.item_title));
		assertEquals("Sightseeing  Museums", text(row(screen, 2), R.id.item_category));
		assertEquals(View.GONE, row(screen, 0).findViewById(R.id.item_coupon).getVisibility());
		row(screen, 2).findViewById(R.id.item_coupon).performClick();
		CouponActivity coupon = AppTestSupport.follow(screen, CouponActivity.class, 1000);
		assertEquals("10% off at City Art Museum", text(coupon.getWindow().getDecorView(), R.id.coupon_text_info));
	}

	@Test
	public void B2_B3_bookmarkedStoreListedShownOnTheMapRoutedTo() {
		MapTest.openCity();
		MapTest.position(48.8600, 2.3500);
		StoreWithMapActivity store = Robolectric.buildActivity(StoreWithMapActivity.class,
				new Intent(MapTest.app(), StoreWithMapActivity.class).putExtra("LCO_Store_id", 4713)).setup().get();
		AppTestSupport.settle(300);
		store.findViewById(R.id.store_bookmark).performClick();
		BookMarkActivity screen = openBookmarks();
		MapTest.position(48.8600, 2.3500);
		screen.findViewById(R.id.bookmark_switch_right).performClick();
		AppTestSupport.settle(500);
		ListView list = (ListView) screen.findViewById(R.id.bookmark_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cafe Soleil", text(row(screen, 0), R.id.item_title));
		list.performItemClick(row(screen, 0), 0, 0);
		Intent open = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(StoreWithMapActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4713, open.getIntExtra("LCO_Store_id", 0));

		// the map view offers the offline map package, then shows the bookmarked store
		screen.findViewById(R.id.bookmark_map).performClick();
		AppTestSupport.settle(300);
		MapTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.settle(1500);
		assertTrue(new File(TravelDoorConstants.getMapResDirectory() + "downloadeds/FRCITY02.skm").isFile());
		MapTest.tapPin(screen, "48.867035:2.362677");
		assertEquals("Cafe Soleil", text(MapTest.callout(screen), R.id.map_store_name));
		MapTest.callout(screen).findViewById(R.id.map_route_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppTestSupport.settle(300);
		// 1.2 km from the current position, 14 minutes on foot
		assertEquals(View.VISIBLE, screen.findViewById(R.id.routing_info_layout).getVisibility());
		assertEquals("(1.2 km) 14m ", text(screen, R.id.map_route_km) + " " + text(screen, R.id.map_route_minute));
		screen.findViewById(R.id.start_navi_layout).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.navi_stop_btn).getVisibility());
		screen.findViewById(R.id.navi_stop_btn).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.navi_stop_btn).getVisibility());
		screen.findViewById(R.id.map_route_close_img).performClick();

		MapTest.longPress(screen, "48.8500:2.3400");
		MapTest.tapPin(screen, "48.8500:2.3400");
		assertNotNull("drop-pin callout", MapTest.callout(screen).findViewById(R.id.add_pin_text));
		screen.findViewById(R.id.bookmark_fav_img).performClick();
		Intent spots = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), spots.getComponent().getClassName());
		assertEquals("BookMarkActivity", spots.getStringExtra("fromActivity"));
	}

	@Test
	public void F1_savedSpotsListedPickedEditedDeleted() {
		MapTest.openCity();
		for (String spot : new String[] { "48.8600:2.3400", "48.8700:2.3300" }) {
			AddFavoriteSpotActivity add = Robolectric.buildActivity(AddFavoriteSpotActivity.class,
					new Intent(MapTest.app(), AddFavoriteSpotActivity.class).putExtra("geoPoint", spot)).setup().get();
			((EditText) add.findViewById(R.id.add_favorite_spot_input_name)).setText("Spot " + spot);
			add.findViewById(R.id.add_favorite_spot_save).performClick();
		}
		Intent fromMap = new Intent(MapTest.app(), FavoriteActivity.class).putExtra("fromActivity", "MapActivity");
		FavoriteActivity spots = Robolectric.buildActivity(FavoriteActivity.class, fromMap).setup().get();
		AppTestSupport.settle(300);
		LinearLayout rows = (LinearLayout) spots.findViewById(R.id.favorite_list);
		assertEquals(2, rows.getChildCount());
		assertEquals("newest first", "Spot 48.8700:2.3300", text(rows.getChildAt(0), R.id.item_title));

		// edit: the spot's name goes to the naming screen
		rows.getChildAt(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent edit = Shadows.shadowOf(spots).getNextStartedActivity();
		assertEquals(AddFavoriteSpotActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Spot 48.8700:2.3300", edit.getStringExtra("fav_name"));
		// delete
		rows.getChildAt(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		AppTestSupport.settle(500);
		rows = (LinearLayout) spots.findViewById(R.id.favorite_list);
		assertEquals(1, rows.getChildCount());
		// pick: back to the map, centred on the spot with its pin
		rows.getChildAt(0).performClick();
		Intent map = Shadows.shadowOf(spots).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("48.86:2.34", map.getStringExtra("MapCenter"));
		assertEquals("[[2.34,48.86]]", map.getStringExtra("DropMarkers"));
	}
}
