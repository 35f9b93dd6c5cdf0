package com.draledor.traveldoor.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draledor.traveldoor.database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A city's eleven files, as CityUnzipTask reads them, become database rows and the wish ranking. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncerTest {

	static final int APP = 46;

	@Test
	public void cityFilesFillTheTables() throws Exception {
		List<String> files = new ArrayList<String>();
		files.add(new JSONArray()
				.put(category(1, "Sightseeing", "null"))
				.put(category(2, "Museums", "1")).toString()); // list_category
		files.add(new JSONObject().put("lco_store", new JSONArray()
				.put(store(101, "Louvre", 2)).put(store(102, "Orsay", 2)).put(store(103, "Cafe", 1))).toString());
		files.add(new JSONObject().put("country_information", new JSONArray()
				.put(new JSONObject().put("id", 7).put("code", "FR").put("name", "France").put("description", "d")
						.put("parent_id", "0").put("application_id", "" + APP))).toString());
		files.add(new JSONArray().put(new JSONObject().put("id", 5).put("area_name", "Centre")
				.put("coordinate", "48.86:2.35").put("application_id", "" + APP)).toString()); // list_spot
		files.add(new JSONObject().put("lst_coupon", new JSONArray().put(new JSONObject().put("id", 900)
				.put("store_id", "101").put("pin_code", "1234").put("expire_date", "2099-12-31")
				.put("inserted_date", "2015-07-06 19:47:05").put("updated_date", "2015-07-06 19:47:05")
				.put("coupon_image", "c.png").put("coupon_info", "10% off").put("point", 5)
				.put("coupon_info_to_show", "10%"))).toString());
		files.add("");
		files.add("");
		files.add(new JSONObject().put("list_gift", new JSONArray().put(new JSONObject().put("id", 30)
				.put("city_code", "026").put("store_id", "101").put("title", "Mug").put("description", "A mug")
				.put("image_name", "mug.png").put("point", 50).put("inserted_date", "2015-07-06")
				.put("updated_date", "2015-07-06").put("language_code", "001"))).toString());
		files.add(new JSONObject().put("lst_comment", new JSONArray()
				.put(comment(1, 101)).put(comment(2, 102))).toString());
		files.add(new JSONObject().put("features", new JSONArray().put(new JSONObject().put("feature_id", 3)
				.put("date", "2015-07-01").put("title", "Summer").put("description", "d").put("image", "f.png")
				.put("inserted_date", "2015-07-01").put("updated_date", "2015-07-01"))).toString());
		String ranking = "{\"ranking\":[{\"store_id\":101,\"count\":9}]}";
		files.add(ranking);

		DataApplication app = (DataApplication) RuntimeEnvironment.getApplication();
		DataSyncer.syncData(app, files, APP, app);

		SQLiteDatabase db = new DatabaseHelper(app).getDatabase();
		assertEquals(2, count(db, "SELECT count(*) FROM Categories WHERE application_id = '46'"));
		assertEquals(1, count(db, "SELECT count(*) FROM Categories WHERE _id = 2 AND parent = '1'"));
		assertEquals(3, count(db, "SELECT count(*) FROM LCO_store WHERE application_id = 46"));
		assertEquals(1, count(db, "SELECT count(*) FROM LCO_store WHERE _id = 101 AND store_name = 'Louvre'"
				+ " AND category_id = 2 AND coordinate = '48.86:2.33'"));
		assertEquals(1, count(db, "SELECT count(*) FROM Country_information WHERE code = 'FR'"));
		assertEquals(1, count(db, "SELECT count(*) FROM Area WHERE area_name = 'Centre'"));
		assertEquals(1, count(db, "SELECT count(*) FROM Coupon WHERE store_id = '101' AND application_id = '46'"));
		assertEquals(1, count(db, "SELECT count(*) FROM Gift WHERE _id = 30 AND image_name = 'mug'"));
		assertEquals(2, count(db, "SELECT count(*) FROM Comments WHERE application_id = '46'"));
		assertEquals(1, count(db, "SELECT count(*) FROM Feature WHERE application_id = 46 AND title = 'Summer'"));
		assertEquals(ranking, app.getStringPreference("WISH_RANKING_LIST_46"));
	}

	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static JSONObject category(int id, String name, String parent) throws Exception {
		return new JSONObject().put("id", "" + id).put("name", name).put("wide_image", "w.png").put("icon", "i.png")
				.put("parent_id", parent).put("application_id", "" + APP).put("sort_priority", "10");
	}

	private static JSONObject comment(int id, int storeId) throws Exception {
		return new JSONObject().put("share_flg", "0").put("comment_id", id).put("comments", "Nice")
				.put("store_id", storeId).put("user_id", 1).put("updated_date", "2015-07-06 19:47:05")
				.put("comment_image", "").put("rank", 4).put("user_name", "u").put("user_avatar", "");
	}

	private static JSONObject store(int id, String name, int category) throws Exception {
		JSONObject s = new JSONObject().put("id", "" + id).put("store_name", name).put("store_comment", "")
				.put("category_id", "" + category).put("coordinate", "48.86:2.33").put("area_id", "5")
				.put("wide_image", "w.png").put("small_image", "s1.png").put("store_summary", "summary")
				.put("store_detail", "detail").put("average_rank", "4.5").put("store_flash_news", "")
				.put("facebook_url", "").put("website_url", "").put("facebook_share_flg", "0")
				.put("coupon_flg", "0").put("coupon_image", "").put("coupon_info", "").put("PINCODE_use_number", "0")
				.put("pin_code", "").put("store_message", "").put("user_image", "null").put("user_wide_image", "null")
				.put("user_description", "null").put("application_id", "" + APP)
				.put("last_updated_date", "2015-07-06 19:47:05").put("show_top", "0").put("must_place", "0")
				.put("wifi_flg", "0").put("expire_date", "2099-12-31");
		return s;
	}
}
