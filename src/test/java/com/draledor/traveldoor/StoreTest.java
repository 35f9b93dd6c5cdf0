package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.BookmarkItem;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GotCouponDao;
import com.draledor.traveldoor.database.StoreDao;
import com.draledor.traveldoor.service.NotificationTaskService;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.viewflow.ViewFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** D1-D11: the store detail screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	static final int[] STARS = { R.id.add_comment_star1, R.id.add_comment_star2, R.id.add_comment_star3,
			R.id.add_comment_star4, R.id.add_comment_star5 };

	/** The list row of the named store in a search list. */
	static View row(SearchActivity search, String name) {
		ListView list = SearchTest.list(search);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof BookmarkItem && ((BookmarkItem) item).getStoreName().equals(name)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Taps the named store's image in a search list; returns the intent it starts. */
	static Intent tapStore(SearchActivity search, String name) {
		row(search, name).findViewById(R.id.item_image).performClick();
		return Shadows.shadowOf(search).getNextStartedActivity();
	}

	static ActivityController<StoreWithMapActivity> start(Intent intent) {
		ActivityController<StoreWithMapActivity> store = Robolectric.buildActivity(StoreWithMapActivity.class, intent).setup();
		AppTestSupport.settle(2000);
		return store;
	}

	/** The named store's detail, opened from the search tab of Paris. */
	static ActivityController<StoreWithMapActivity> openStore(String name) {
		return start(tapStore(SearchTest.openSearch(), name));
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	static String alertMessage() {
		return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Opens the review screen, declines to sign in, rates, writes and sends; returns the review screen. */
	static AddCommentActivity sendReview(Intent open, int stars, String comment) {
		AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, open).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no sign-in
		add.findViewById(STARS[stars - 1]).performClick();
		((EditText) add.findViewById(R.id.add_comment_comment)).setText(comment);
		ShadowAlertDialog.reset();
		add.findViewById(R.id.add_comment_savebtn).performClick();
		return add;
	}

	/** Writes a review from the store screen and comes back to it; returns what the review screen said. */
	static String review(ActivityController<StoreWithMapActivity> store, int stars, String comment) {
		Intent open = click(store.get(), R.id.store_add_review);
		store.pause().stop();
		AddCommentActivity add = sendReview(open, stars, comment);
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			AppTestSupport.settle(100);
		}
		AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
		String message = alertMessage();
		said.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle(100);
		assertTrue(add.isFinishing());
		Shadows.shadowOf(store.get()).receiveResult(open, Shadows.shadowOf(add).getResultCode(), null);
		store.restart().resume();
		AppTestSupport.settle(2000);
		return message;
	}

	/** The comments the store's review list shows, newest first. */
	static List<String> comments(StoreWithMapActivity store) {
		StoreCommentActivity list = Robolectric.buildActivity(StoreCommentActivity.class,
				click(store, R.id.store_all_review)).setup().get();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.store_comment_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts.add(text(rows.getChildAt(i), R.id.store_comment_list_content));
		}
		return texts;
	}

	@After
	public void drain() {
		AppTestSupport.drain();
	}

	@Test
	public void storeDetailShown() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		assertEquals("City Art Museum", text(store, R.id.store_text));
		assertEquals("Sightseeing\u3000Museums", text(store, R.id.store_category_text));
		assertTrue(text(store, R.id.store_address_text).startsWith("Address: 1-2-3 Opera"));
		assertEquals("Overview of City Art Museum.", text(store, R.id.store_description_text));
		assertEquals(4.5f, ((RatingBar) store.findViewById(R.id.store_rating)).getRating(), 0.01f); // 5 and 4 stars
		assertEquals(View.VISIBLE, store.findViewById(R.id.store_map_bg).getVisibility()); // no map package yet
	}

	@Test
	public void couponSyncedAndOpened() {
		SearchActivity search = SearchTest.openSearch();
		DatabaseHelper db = new DatabaseHelper(search);
		new CouponDao(db.getDatabase()).deleteCouponsByStore(4713); // not yet synced
		db.closeDatabase();
		StoreWithMapActivity store = start(tapStore(search, "Cafe Soleil")).get();
		assertEquals(View.VISIBLE, store.findViewById(R.id.coupon_btn).getVisibility());
		Intent coupon = click(store, R.id.coupon_btn);
		assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals("10% off at Cafe Soleil", coupon.getStringExtra("couponInfo"));
		assertEquals("2030-12-31", coupon.getStringExtra("couponExpiry"));
		CouponActivity shown = Robolectric.buildActivity(CouponActivity.class, coupon).setup().get();
		assertFalse(shown.isFinishing());
	}

	@Test
	public void featureArticleOpened() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		Intent feature = click(store, R.id.feature_btn);
		assertEquals(FeatureDetailActivity.class.getName(), feature.getComponent().getClassName());
		assertEquals(4711, feature.getIntExtra("store_id", 0));
		assertEquals(View.GONE, openStore("Bistro Luna").get().findViewById(R.id.feature_btn).getVisibility());
	}

	@Test
	public void storeOnTheFullMap() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		Intent map = click(store, R.id.store_map_overlay);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(4711, map.getIntExtra("LCO_Store_id", 0));
		assertEquals("48.857435:2.350977", map.getStringExtra("coordinate"));
		assertEquals(2, TopMenuTest.app().getIntPreference("flagMap"));
	}

	@Test
	public void bookmarkToggled() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		store.findViewById(R.id.store_bookmark).performClick();
		assertEquals(1, bookmarks(store, 4711));
		store.findViewById(R.id.store_bookmark).performClick();
		assertEquals(0, bookmarks(store, 4711));
	}

	static int bookmarks(Activity a, int storeId) {
		DatabaseHelper db = new DatabaseHelper(a);
		Cursor c = new BookMarkDao(db.getDatabase()).findByStoreId(storeId);
		int n = c.getCount();
		c.close();
		db.closeDatabase();
		return n;
	}

	@Test
	public void reviewSentToTheServer() {
		ActivityController<StoreWithMapActivity> store = openStore("Half-day City Tour");
		assertEquals(store.get().getString(R.string.add_comment_comment_done_en), review(store, 2, "Too crowded"));
		// the comment list was synced from the server after the review, so the server has it
		assertEquals("Too crowded", comments(store.get()).get(0));
	}

	@Test
	public void reviewKeptAsDraftOffline() {
		ActivityController<StoreWithMapActivity> store = openStore("Half-day City Tour");
		TopMenuTest.setOnline(false);
		assertEquals(store.get().getString(R.string.add_comment_message_saveto_draft_en), review(store, 3, "Quiet"));
		DatabaseHelper db = new DatabaseHelper(store.get());
		Cursor drafts = new CommentDao(db.getDatabase()).getDraftComments();
		assertTrue(drafts.moveToFirst());
		assertEquals("Quiet", drafts.getString(drafts.getColumnIndex("comment")));
		assertEquals(4716, drafts.getInt(drafts.getColumnIndex("lco_store_id")));
		drafts.close();
		db.closeDatabase();
	}

	@Test
	public void reviewKeptAsDraftWhenTheReplyCantBeRead() {
		ActivityController<StoreWithMapActivity> store = openStore("Half-day City Tour");
		String addComment = ServerUrls.addCommentUrl;
		ServerUrls.addCommentUrl = addComment.replace("web/api/add_comment.php", "data/pdf/side_menu/KL.pdf"); // not JSON
		try {
			AddCommentActivity add = sendReview(click(store.get(), R.id.store_add_review), 4, "Lovely");
			for (int i = 0; i < 100 && !add.isFinishing(); i++) {
				AppTestSupport.settle(100);
			}
			assertTrue(add.isFinishing());
		} finally {
			ServerUrls.addCommentUrl = addComment;
		}
		DatabaseHelper db = new DatabaseHelper(store.get());
		Cursor drafts = new CommentDao(db.getDatabase()).getDraftComments();
		assertTrue(drafts.moveToFirst());
		assertEquals("Lovely", drafts.getString(drafts.getColumnIndex("comment")));
		drafts.close();
		db.closeDatabase();
	}

	@Test
	public void commentsListedNewestFirst() {
		assertEquals("[Great view., Wonderful exhibits.]", comments(openStore("City Art Museum").get()).toString());
		StoreWithMapActivity none = openStore("Central Market").get();
		assertNull(click(none, R.id.store_all_review));
		assertEquals(none.getString(R.string.store_review_alert_en), alertMessage());
	}

	@Test
	public void moreInfoShown() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		StoreMoreInfoActivity info = Robolectric.buildActivity(StoreMoreInfoActivity.class,
				click(store, R.id.store_address_relative)).setup().get();
		assertEquals("City Art Museum", text(info, R.id.store_text));
		assertTrue(text(info, R.id.store_content).length() > 0);
	}

	@Test
	public void websiteAndFacebookOpened() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		assertEquals("http://www.example.com/paris/s1", click(store, R.id.store_website_layout).getDataString());
		assertEquals("https://www.facebook.example/pariss1", click(store, R.id.store_facebook_layout).getDataString());
		TopMenuTest.setOnline(false);
		assertNull(click(store, R.id.store_website_layout));
		assertEquals(store.getString(R.string.slide_network_alert_en), alertMessage());
	}

	@Test
	public void sharedByMail() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		click(store, R.id.share_img);
		assertEquals(View.VISIBLE, store.findViewById(R.id.share_grey_bg_relative).getVisibility());
		Intent chooser = click(store, R.id.share_email_relative);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("City Art Museum", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://maps.google.com/maps?q=48.857435,2.350977"));
		assertNull(click(store, R.id.share_line_relative)); // LINE is not installed
		assertEquals(store.getString(R.string.optional_tour_detail_line_alert_en), alertMessage());
	}

	@Test
	public void recommendedNearbyStoresOpened() {
		StoreWithMapActivity store = openStore("City Art Museum").get();
		ViewGroup rows = (ViewGroup) store.findViewById(R.id.store_recommend_list);
		assertEquals(2, rows.getChildCount()); // The Cathedral and Lookout Hill, within 500 m
		rows.getChildAt(0).performClick();
		Intent next = Shadows.shadowOf(store).getNextStartedActivity();
		assertEquals(StoreWithMapActivity.class.getName(), next.getComponent().getClassName());
		int id = next.getIntExtra("LCO_Store_id", 0);
		assertTrue(id == 4712 || id == 4718);
	}

	@Test
	public void pushStoreCouponGivesPointsOnce() {
		TopActivity top = TopMenuTest.openParis();
		TopMenuTest.app().setIntPreference("Account_ID", 1001); // signed in
		DatabaseHelper db = new DatabaseHelper(top);
		new CouponDao(db.getDatabase()).deleteCouponsByStore(4713); // a new coupon the push tells of
		db.closeDatabase();
		Intent push = new Intent().putExtra("url", "").putExtra("store_id", 4713).putExtra("appId", (CharSequence) "47")
				.putExtra("push_notification_id", 5);
		Robolectric.buildIntentService(NotificationTaskService.class, push).create().handleIntent();
		Intent open = Shadows.shadowOf(TopMenuTest.app()).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), open.getComponent().getClassName());
		File picture = new File(new TravelDoorConstants().getStoreDirectory("026", "002") + "paris_s3_1");
		assertTrue(picture.delete()); // not on the device: fetched when the store opens
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, open).setup().get();
		AppTestSupport.settle(2000);
		assertEquals("Cafe Soleil", text(store, R.id.store_text));
		assertNotNull(((ViewFlow) store.findViewById(R.id.store_viewflow)).getAdapter().getItem(0));
		assertEquals(View.VISIBLE, store.findViewById(R.id.coupon_btn).getVisibility());
		Intent coupon = click(store, R.id.coupon_btn);
		for (int i = 0; i < 50 && coupon == null; i++) {
			AppTestSupport.settle(100);
			coupon = Shadows.shadowOf(store).getNextStartedActivity();
		}
		assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals("1", gotCouponDraft(store, 4713, 1001)); // the server added the coupon's points
		StoreActivity again = Robolectric.buildActivity(StoreActivity.class, open).setup().get();
		AppTestSupport.settle(2000);
		assertEquals(CouponActivity.class.getName(), click(again, R.id.coupon_btn).getComponent().getClassName()); // no second claim
	}

	static String gotCouponDraft(Activity a, int storeId, int userId) {
		DatabaseHelper db = new DatabaseHelper(a);
		Cursor c = new GotCouponDao(db.getDatabase()).queryByStoreUserApplication(storeId, userId, 47);
		String draft = c.moveToFirst() ? c.getString(3) : null;
		c.close();
		db.closeDatabase();
		return draft;
	}

	/** The saved spot's name field after its suggestion has been written. */
	static EditText spotName(AddFavoriteSpotActivity spot) {
		AppTestSupport.settle(500);
		return (EditText) spot.findViewById(R.id.add_favorite_spot_input_name);
	}

	@Test
	public void favouriteSpotSavedAndRenamed() {
		TopActivity top = TopMenuTest.openParis();
		Intent fromMap = new Intent(top, AddFavoriteSpotActivity.class).putExtra("geoPoint", "48.8584:2.2945")
				.putExtra("fromActivity", "MapActivity");
		AddFavoriteSpotActivity spot = Robolectric.buildActivity(AddFavoriteSpotActivity.class, fromMap).setup().get();
		assertEquals("Favourite 1", spotName(spot).getText().toString()); // no address found here: numbered
		Intent back = click(spot, R.id.add_favorite_spot_save);
		assertEquals(MapActivity.class.getName(), back.getComponent().getClassName());
		spot = Robolectric.buildActivity(AddFavoriteSpotActivity.class, fromMap).setup().get();
		assertEquals("Favourite 2", spotName(spot).getText().toString());
		DatabaseHelper db = new DatabaseHelper(top);
		Cursor saved = new StoreDao(db.getDatabase()).findByApplication(47);
		assertTrue(saved.moveToFirst());
		assertEquals("Favourite 1", saved.getString(saved.getColumnIndex("name")));
		assertEquals("48.8584:2.2945", saved.getString(saved.getColumnIndex("coordinate")));
		int id = saved.getInt(0);
		saved.close();
		AddFavoriteSpotActivity rename = Robolectric.buildActivity(AddFavoriteSpotActivity.class, new Intent(top,
				AddFavoriteSpotActivity.class).putExtra("fav_id", id).putExtra("fav_name", "Favourite 1")).setup().get();
		spotName(rename).setText("Eiffel view");
		rename.findViewById(R.id.add_favorite_spot_save).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(rename).getResultCode());
		saved = new StoreDao(db.getDatabase()).findByApplication(47);
		saved.moveToFirst();
		assertEquals("Eiffel view", saved.getString(saved.getColumnIndex("name")));
		assertEquals(1, saved.getCount());
		saved.close();
		db.closeDatabase();
	}
}
