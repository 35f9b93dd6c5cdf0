package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.BookmarkItem;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.filter.TreeNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Q1-Q4: the store search, its filters and sorts, and the stores it opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** The search tab of the Paris top menu. */
	static SearchActivity openSearch() {
		TopActivity top = TopMenuTest.openParis();
		top.findViewById(R.id.tab_2_layout).performClick();
		return AppTestSupport.follow(top, SearchActivity.class, 5000);
	}

	static ListView list(SearchActivity search) {
		return (ListView) search.findViewById(R.id.listView1);
	}

	/** The store names the list shows, in order. */
	static List<String> names(SearchActivity search) {
		ListView list = list(search);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof BookmarkItem) {
				names.add(((BookmarkItem) item).getStoreName());
			}
		}
		return names;
	}

	/** Opens a filter bar popup, picks the entries with these labels in turn, and follows the restart. */
	static SearchActivity filter(SearchActivity search, int bar, String... labels) {
		search.findViewById(bar).performClick();
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		for (String label : labels) {
			ListView entries = (ListView) popup.getContentView().findViewById(
					entriesShown(popup) ? R.id.sub_cat_filter_list : R.id.filter_list);
			int i = 0;
			while (!((TreeNode) entries.getAdapter().getItem(i)).getName().equals(label)) {
				i++;
			}
			entries.performItemClick(null, i, i);
		}
		return AppTestSupport.follow(search, SearchActivity.class, 5000);
	}

	private static boolean entriesShown(PopupWindow popup) {
		ListView sub = (ListView) popup.getContentView().findViewById(R.id.sub_cat_filter_list);
		return sub.getAdapter() != null && sub.getAdapter().getCount() > 0;
	}

	@After
	public void drain() {
		AppTestSupport.drain();
	}

	@Test
	public void keywordSearch() {
		SearchActivity search = openSearch();
		assertEquals(7, names(search).size()); // every store but the hidden one
		SearchView field = (SearchView) search.findViewById(R.id.searchQuery);
		field.setQuery("hill", true);
		assertEquals(Arrays.asList("Lookout Hill"), names(search));
		field.setQuery("CAFÉ", true); // case and accents do not matter
		assertEquals(Arrays.asList("Cafe Soleil"), names(search));
		field.setQuery("pyramid", true);
		assertEquals(search.getString(R.string.search_no_result_en),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void dismissedLocationRequestKeepsTheList() {
		SearchActivity search = openSearch();
		search.onRequestPermissionsResult(1001, new String[0], new int[0]); // what a dismissed request returns
		assertEquals(7, names(search).size());
	}

	@Test
	public void filterByAreaCategoryAndSubcategory() {
		SearchActivity search = filter(openSearch(), R.id.search_by_area_layout, "Montmartre");
		assertEquals(4703, search.getIntent().getIntExtra("area", 0));
		assertEquals(Arrays.asList("Lookout Hill", "Half-day City Tour", "Bistro Luna"), names(search));
		search = filter(search, R.id.search_by_category_layout, "Food", "All");
		assertEquals(Arrays.asList("Bistro Luna"), names(search));
		search = filter(filter(search, R.id.search_by_area_layout, "All"), R.id.search_by_category_layout, "Food", "Cafes");
		assertEquals(4705, search.getIntent().getIntExtra("sub_category", 0));
		assertEquals(Arrays.asList("Cafe Soleil"), names(search));
	}

	@Test
	public void sortByNameAndByCoupon() {
		openSearch();
		// Paris came down two days ago; the server has changed Cafe Soleil and Lookout Hill since.
		String twoDaysAgo = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
				.format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase();
		db.execSQL("UPDATE Applications SET inserted_date = ?, updated_date = '2016-04-01 00:00:00' WHERE _id = 47",
				new Object[] { twoDaysAgo });
		db.execSQL("UPDATE LCO_store SET updated_date = ? WHERE application_id = 47", new Object[] { twoDaysAgo });
		db.close();
		SearchActivity search = filter(openSearch(), R.id.search_by_sort_layout, "A to Z"); // after the top menu's sync
		assertEquals(Arrays.asList("Bistro Luna", "Cafe Soleil", "Central Market", "City Art Museum", "Half-day City Tour",
				"Lookout Hill", "The Cathedral"), names(search));
		List<String> marked = new ArrayList<String>();
		for (String name : names(search))
			if (StoreTest.row(search, name).findViewById(R.id.item_new_store).getVisibility() == View.VISIBLE) marked.add(name);
		assertEquals(Arrays.asList("Cafe Soleil", "Lookout Hill"), marked); // the stores the sync updated are new
		search = filter(search, R.id.search_by_sort_layout, "Coupons");
		List<String> couponStores = names(search); // the expired coupon of Bistro Luna is left out
		assertEquals(3, couponStores.size());
		assertTrue(couponStores.containsAll(Arrays.asList("City Art Museum", "Cafe Soleil", "Half-day City Tour")));
	}

	static float rating(SearchActivity search, String name) {
		return ((RatingBar) StoreTest.row(search, name).findViewById(R.id.item_rating)).getRating();
	}

	@Test
	public void storeAndCouponOpenedRatingRefreshedOnReturn() {
		SearchActivity search = openSearch();
		StoreTest.row(search, "Cafe Soleil").findViewById(R.id.item_coupon).performClick();
		Intent coupon = Shadows.shadowOf(search).getNextStartedActivity();
		assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals("10% off at Cafe Soleil", coupon.getStringExtra("couponInfo"));
		Intent open = StoreTest.tapStore(search, "City Art Museum");
		assertEquals(4711, open.getIntExtra("LCO_Store_id", 0));
		assertEquals(4.0f, rating(search, "City Art Museum"), 0.01f); // whole stars from the sync at the top menu
		ActivityController<StoreWithMapActivity> store = StoreTest.start(open);
		store.get().findViewById(R.id.store_back).performClick();
		Shadows.shadowOf(search).receiveResult(open, Shadows.shadowOf(store.get()).getResultCode(),
				Shadows.shadowOf(store.get()).getResultIntent());
		assertEquals(4.5f, rating(search, "City Art Museum"), 0.01f); // what the store screen showed
	}
}
