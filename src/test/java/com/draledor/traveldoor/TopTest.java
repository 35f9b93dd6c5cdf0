package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GotCouponDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T1: the city top menu of Paris (46), and its background sync with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TopTest {

	@Test
	public void cityTopShowsTheCityAndSyncsItsDataWithTheServer() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		DataApplication app = (DataApplication) RuntimeEnvironment.getApplication();
		// What an older download of Paris left: its application row, its categories (one renamed
		// since), a draft comment, a coupon collected for the account, and a coupon view to report.
		DatabaseHelper helper = new DatabaseHelper(app);
		SQLiteDatabase db = helper.getDatabase();
		new ApplicationDao(db).insert(46, "パリ", "http://cdn.example/manage/data/", "001", "android",
				"2015-07-06 19:47:05", "0", "2015-07-06 19:47:05", "2015-07-06 19:47:05", 1, "icon_paris.png", 0, "026", "", 0, 0);
		new CategoryDao(db).insert(new CategoryBean(4601, "観光", "", "sightseeing", "0", "46", "", "", 1));
		new CategoryDao(db).insert(new CategoryBean(4602, "美術館・博物館", "", "museum", "4601", "46", "", "", 2));
		new CategoryDao(db).insert(new CategoryBean(4605, "喫茶", "", "cafe", "4604", "46", "", "", 5));
		new CommentDao(db).insertOfflineComment(46, 4612, 1003, "Draft while offline", 4);
		new GotCouponDao(db).insertCoupon(4653, "4613", "1003", "0", "カフェ・ソレイユ", 46);
		helper.closeDatabase();
		app.putStringValue("CityCode", "026");
		app.commitIntPreference("CurrentAppId", 46);
		app.setIntPreference("Account_ID", 1003);
		app.setUnregisteredCouponCount("{\"store_id\":\"4611\",\"coupon_id\":\"4651\",\"date\":\"2016-06-01 10:00:00\"}");

		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		AppTestSupport.settle(5000);

		assertEquals("パリ", ((TextView) top.findViewById(R.id.city_name)).getText().toString());
		assertEquals(View.VISIBLE, top.findViewById(R.id.sightseeing_relative).getVisibility());
		assertEquals(View.VISIBLE, top.findViewById(R.id.flight_relative).getVisibility());
		assertEquals(View.VISIBLE, top.findViewById(R.id.hotel_relative).getVisibility());
		db = new DatabaseHelper(app).getDatabase();
		// The stores changed since the city's last update came down, not the unchanged ones.
		assertEquals("4618", one(db, "SELECT _id FROM LCO_store WHERE _id = 4618"));
		assertEquals(null, one(db, "SELECT _id FROM LCO_store WHERE _id = 4617"));
		assertEquals("2", one(db, "SELECT count(*) FROM Feature WHERE application_id = 46"));
		assertEquals("カフェ", one(db, "SELECT name FROM Categories WHERE _id = 4605"));
		assertEquals("3", one(db, "SELECT count(*) FROM Categories"));
		// The draft went to the server and came back with its comment id.
		assertEquals("0", one(db, "SELECT isDraft FROM Comments WHERE _id = 1 AND comment_id >= 900001"));
		// The collected coupon was credited to the account.
		assertEquals("1", one(db, "SELECT draft FROM Got_Coupon WHERE coupon_id = 4653"));
		db.close();
		assertEquals("", app.getUnregisteredCouponCount());
		String wishes = AppUtils.getWishRankingJson(app, "46");
		assertTrue(wishes.contains("wish_count"));
		assertEquals(wishes, app.getWishRankingList("46"));
	}

	static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
