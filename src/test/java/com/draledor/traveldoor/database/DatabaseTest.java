package com.draledor.traveldoor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draledor.traveldoor.parser.AreaParser;
import com.draledor.traveldoor.parser.CategoryParser;
import com.draledor.traveldoor.parser.CountryParser;
import com.draledor.traveldoor.parser.CouponParser;
import com.draledor.traveldoor.parser.FeatureParser;
import com.draledor.traveldoor.parser.GiftParser;
import com.draledor.traveldoor.parser.StoreParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database as the app's screens use it, filled the way the city data fills it: parsers, then DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private SQLiteDatabase db;

	@Before
	public void open() {
		db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase();
	}

	public static String store(int id, int category, int hidden, String couponFlg) {
		return "{\"id\":\"" + id + "\",\"area_id\":\"1\",\"category_id\":\"" + category + "\",\"user_image\":\"u.png\","
				+ "\"user_wide_image\":\"uw.png\",\"user_description\":\"null\",\"store_hidden_flg\":\"" + hidden + "\","
				+ "\"store_name\":\"Store " + id + "\",\"store_comment\":\"c\",\"coordinate\":\"14.55:121.02\","
				+ "\"wide_image\":\"w.jpg\",\"small_image\":\"a.jpg,b.png\",\"store_summary\":\"s\",\"store_detail\":\"d\","
				+ "\"average_rank\":\"4\",\"store_flash_news\":\"\",\"facebook_url\":\"\",\"website_url\":\"\","
				+ "\"facebook_share_flg\":\"0\",\"coupon_flg\":\"" + couponFlg + "\",\"coupon_image\":\"cp.png\","
				+ "\"coupon_info\":\"10% off\",\"PINCODE_use_number\":\"1\",\"pin_code\":\"1234\",\"store_message\":\"\","
				+ "\"application_id\":\"21\",\"last_updated_date\":\"2026-01-01\",\"show_top\":\"1\",\"must_place\":\"0\","
				+ "\"wifi_flg\":\"1\",\"expire_date\":\"2099-12-31\",\"is_nearby\":1,\"nearby_message\":\"Near\"}";
	}

	private int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void schemaIsCreated() {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%'"
				+ " AND name != 'sqlite_sequence'", null);
		assertEquals(18, count(c));
		c = db.rawQuery("SELECT * FROM LCO_store", null);
		assertEquals(53, c.getColumnCount());
		c.close();
	}

	@Test
	public void storesFromServerListHideTheHiddenOneAndDropImageExtensions() {
		new LcoStoreDao(db).insertStoreList(StoreParser.parseStores(
				"{\"lco_store\":[" + store(1, 5, 0, "1") + "," + store(2, 5, 1, "0") + "]}"));
		assertEquals(1, count(new LcoStoreDao(db).queryVisibleStores(21)));
		Cursor c = new LcoStoreDao(db).queryStoreById(1);
		assertTrue(c.moveToFirst());
		assertEquals("Store 1", c.getString(c.getColumnIndex("store_name")));
		assertEquals("a,b", c.getString(c.getColumnIndex("small_image1")));
		assertEquals("w", c.getString(c.getColumnIndex("wide_image")));
		assertEquals("", c.getString(c.getColumnIndex("user_description")));
		c.close();
		assertEquals(2, count(new LcoStoreDao(db).queryNearbyMessages(21)));
		assertTrue(new LcoStoreDao(db).deleteStore(2));
		assertEquals(0, count(new LcoStoreDao(db).queryStoreById(2)));
	}

	@Test
	public void bookmarksAndFavouriteSpots() {
		new LcoStoreDao(db).insertStoreList(StoreParser.parseStores("{\"lco_store\":[" + store(7, 5, 0, "0") + "]}"));
		BookMarkDao bookmarks = new BookMarkDao(db);
		assertFalse(bookmarks.hasApplication(21));
		bookmarks.insert(5, 0, 7, 0, 21);
		bookmarks.insert(5, 0, 99, 0, 21); // a store that is not in LCO_store
		assertTrue(bookmarks.hasApplication(21));
		assertEquals(1, count(bookmarks.findByStoreId(7)));
		assertEquals(1, count(bookmarks.findStoresByApplication(21)));
		assertTrue(bookmarks.deleteByStoreId(7));
		assertEquals(0, count(bookmarks.findByStoreId(7)));

		StoreDao spots = new StoreDao(db);
		long id = spots.insert(0, "Hotel", 0, "", "", "", "", "", "14.5:121.0", "", "", "", "21", "", 0, "", "", 0,
				"", "", 0, "", "", "", "", "", "", "", 0);
		spots.updateName("My hotel", (int) id);
		Cursor c = spots.findById((int) id);
		assertTrue(c.moveToFirst());
		assertEquals("My hotel", c.getString(2));
		assertEquals("14.5:121.0", c.getString(9));
		c.close();
		assertEquals(1, count(spots.findByApplication(21)));
		assertTrue(spots.deleteById((int) id));
	}

	@Test
	public void commentsKeepDraftsAndAverageTheRatings() {
		CommentDao comments = new CommentDao(db);
		comments.insertComment(21, 7, 3, 100, "Good", 4, "2026-01-01");
		comments.insertComment(21, 7, 4, 101, "Great", 5, "2026-01-02");
		long draft = comments.insertOfflineComment(21, 7, 3, "Written offline", 3);
		Cursor c = comments.getAverageRatingByLcoStore(7);
		c.moveToFirst();
		assertEquals(4.0, c.getDouble(0), 0.001);
		c.close();
		assertEquals(1, count(comments.getDraftComments()));
		assertEquals(2, count(comments.getCommentsByStoreAndAccount(7, 3)));

		CommentDao.markCommentUploaded(new DatabaseHelper(RuntimeEnvironment.getApplication()), (int) draft, 102, "2026-01-03");
		db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase();
		comments = new CommentDao(db);
		assertEquals(0, count(comments.getDraftComments()));
		assertEquals(1, count(comments.getCommentById(102)));

		assertEquals(1, comments.upsertComment(7, 100, "Good, edited", 2, "2026-01-04"));
		assertEquals(3, count(comments.getCommentTexts(7)));
		comments.markCommentsDeleted(7);
		comments.upsertComment(7, 101, "Still there", 5, "2026-01-05");
		assertTrue(comments.purgeDeletedComments(7));
		assertEquals(1, count(comments.getCommentSummaries(7)));
	}

	@Test
	public void couponsValidUntilExpiryAndClaimedCoupons() {
		new LcoStoreDao(db).insertStoreList(StoreParser.parseStores("{\"lco_store\":[" + store(7, 5, 0, "1") + "]}"));
		CouponDao coupons = new CouponDao(db);
		coupons.insertCoupons(CouponParser.parseCoupons("{\"lst_coupon\":[{\"id\":1,\"store_id\":\"7\",\"pin_code\":\"11\","
				+ "\"expire_date\":\"2026-06-30\",\"inserted_date\":\"x\",\"updated_date\":\"y\",\"coupon_image\":\"c.png\","
				+ "\"coupon_info\":\"Free drink\",\"point\":5}]}", "21"));
		Cursor c = coupons.getCouponsByStore(7, 21);
		assertTrue(c.moveToFirst());
		assertEquals("c", c.getString(7));
		assertEquals(5, c.getInt(9));
		assertEquals("", c.getString(10));
		c.close();
		LcoStoreDao stores = new LcoStoreDao(db);
		assertEquals(1, count(stores.queryValidCoupons(21, "2026-06-01")));
		assertEquals(0, count(stores.queryValidCoupons(21, "2026-07-01")));

		GotCouponDao got = new GotCouponDao(db);
		got.insertCoupon(1, "7", "3", "1234", "Store 7", 21);
		assertEquals(0, count(got.queryActiveByApplication(21)));
		got.updateCoupon(1, "7", "3", "0", "Store 7", 21);
		assertEquals(1, count(got.queryActiveByApplication(21)));
		assertEquals(1, count(got.queryByStoreUserApplication(7, 3, 21)));
	}

	@Test
	public void giftsFeaturesCountriesAreasAndCategories() {
		new GiftDao(db).insertAll(GiftParser.parseGifts("{\"list_gift\":[{\"id\":1,\"city_code\":\"PH\",\"store_id\":\"7\","
				+ "\"title\":\"Mug\",\"description\":\"d\",\"image_name\":\"m.png\",\"point\":30,\"inserted_date\":\"a\","
				+ "\"updated_date\":\"b\",\"language_code\":\"002\"},{\"id\":2,\"city_code\":\"\",\"store_id\":\"7\","
				+ "\"title\":\"Any\",\"description\":\"d\",\"image_name\":\"a.png\",\"point\":10,\"inserted_date\":\"a\","
				+ "\"updated_date\":\"b\",\"language_code\":\"001\"}]}"));
		assertEquals(1, count(new GiftDao(db).queryByCityAndLanguage("PH", "002")));
		Cursor c = new GiftDao(db).queryPointById(1);
		c.moveToFirst();
		assertEquals(30, c.getInt(0));
		c.close();

		FeatureDao features = new FeatureDao(db);
		features.insertAll(FeatureParser.parseFeatures("{\"features\":[{\"feature_id\":\"1\",\"date\":\"2026-01\","
				+ "\"title\":\"Old\",\"description\":\"d\",\"image\":\"i\",\"inserted_date\":\"a\",\"updated_date\":\"b\"},"
				+ "{\"feature_id\":\"2\",\"date\":\"2026-02\",\"title\":\"New\",\"description\":\"d\",\"image\":\"i\","
				+ "\"inserted_date\":\"a\",\"updated_date\":\"b\"}]}", 21));
		c = features.queryLatestByApplication(21);
		c.moveToFirst();
		assertEquals("New", c.getString(3));
		c.close();

		CountryDao countries = new CountryDao(db);
		countries.insertCountries(CountryParser.parseCountries("{\"status\":\"OK\",\"country_information\":["
				+ "{\"id\":\"1\",\"code\":\"visa\",\"name\":\"Visa\",\"description\":\"\",\"parent_id\":\"0\",\"application_id\":\"21\"},"
				+ "{\"id\":\"2\",\"code\":\"\",\"name\":\"Stay\",\"description\":\"30 days\",\"parent_id\":\"1\",\"application_id\":\"21\"}]}"));
		c = countries.getCountryCodeCounts(21);
		assertTrue(c.moveToFirst());
		assertEquals("visa", c.getString(0));
		c.close();
		assertEquals(1, count(countries.getCountriesByParent(1, 21)));

		new AreaDao(db).insertAll(AreaParser.parseAreas("[{\"id\":\"3\",\"area_name\":\"Makati\",\"coordinate\":\"1:2\","
				+ "\"application_id\":\"21\"}]"));
		c = new AreaDao(db).findNameById(3);
		c.moveToFirst();
		assertEquals("Makati", c.getString(0));
		c.close();

		CategoryDao categories = new CategoryDao(db);
		categories.insertAll(CategoryParser.parseCategories("[{\"id\":\"1\",\"name\":\"Food\",\"wide_image\":\"f.png\","
				+ "\"icon\":\"food.png\",\"parent_id\":null,\"application_id\":\"21\"},{\"id\":\"5\",\"name\":\"Cafe\","
				+ "\"wide_image\":\"\",\"icon\":\"cafe.png\",\"parent_id\":\"1\",\"application_id\":\"21\",\"sort_priority\":\"2\"}]"));
		assertEquals(1, count(categories.findRootByApplication(21)));
		c = categories.findParentInfo(5);
		assertTrue(c.moveToFirst());
		assertEquals("Cafe", c.getString(0));
		assertEquals("Food", c.getString(1));
		assertEquals("food", c.getString(2));
		c.close();
	}
}
