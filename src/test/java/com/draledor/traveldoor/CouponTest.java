package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static com.draledor.traveldoor.AppTestSupport.awaitStarted;
import static com.draledor.traveldoor.AppTestSupport.follow;
import static com.draledor.traveldoor.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.AppInfo;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GiftDao;
import com.draledor.traveldoor.database.GotCouponDao;
import com.draledor.traveldoor.bean.CouponStoreBean;
import com.draledor.traveldoor.bean.Gift;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.viewflow.ViewFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Coupons, points and gifts (jobs C1-C9) on the Paris city (46, Japanese) the backend stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

	DataApplication app;

	@Before
	public void setUp() {
		app = openCity(46);
	}

	/** Taps the city's row in AddInActivity as a user does: its data goes into the database and the prefs the screens read, and TopActivity is next. */
	static DataApplication openCity(int appId) {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		AddInActivity addIn = Robolectric.buildActivity(AddInActivity.class).setup().get();
		ListView list = (ListView) addIn.findViewById(R.id.add_in_list);
		AppTestSupport.awaitRows(list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((AppInfo) list.getAdapter().getItem(i)).getId() == appId) {
				list.performItemClick(null, i, i);
			}
		}
		Intent top = awaitStarted(addIn, 30000);
		assertNotNull("city not opened", top);
		assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
		return (DataApplication) RuntimeEnvironment.getApplication();
	}

	static NetworkInfo network;

	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null || cm.getActiveNetworkInfo() != null) {
			network = cm.getActiveNetworkInfo();
		}
		Shadows.shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	/** The extras StoreActivity's coupon button puts, from the stored coupon of the store. */
	Intent couponIntent(int storeId, String storeName) {
		DatabaseHelper helper = new DatabaseHelper(app);
		Cursor c = new CouponDao(helper.getDatabase()).getCouponsByStore(storeId, 46);
		c.moveToFirst();
		Intent intent = new Intent(app, CouponActivity.class);
		intent.putExtra("LCO_Store_id", storeId);
		intent.putExtra("nameStore", storeName);
		intent.putExtra("couponId", c.getInt(0));
		intent.putExtra("couponInfo", c.getString(8));
		intent.putExtra("couponImage", c.getString(7));
		intent.putExtra("couponExpiry", c.getString(3));
		intent.putExtra("couponInfoToShow", c.getString(10));
		c.close();
		helper.closeDatabase();
		return intent;
	}

	@Test
	public void c1CouponShownAndItsViewCountedOrQueued() throws Exception {
		CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, couponIntent(4611, "市立美術館"))
				.setup().get();
		settle(1500);
		assertEquals("市立美術館のクーポン", text(coupon, R.id.coupon_text_title_store));
		assertEquals("10%オフ（市立美術館）", text(coupon, R.id.coupon_text_info));
		assertEquals("2030年12月31日", text(coupon, R.id.coupon_expiry_date));
		assertEquals("", app.getUnregisteredCouponCount()); // sent, not queued

		setOnline(false);
		Robolectric.buildActivity(CouponActivity.class, couponIntent(4613, "カフェ・ソレイユ")).setup();
		settle(500);
		JSONArray queued = new JSONArray("[" + app.getUnregisteredCouponCount() + "]");
		assertEquals(1, queued.length());
		assertEquals(4613, queued.getJSONObject(0).getInt("store_id"));
	}

	@Test
	public void c2CouponRefreshedFromTheServer() {
		DatabaseHelper helper = new DatabaseHelper(app);
		new CouponDao(helper.getDatabase()).updateCoupon(4651, "4611", "5611", "2030-12-31", "46",
				"2015-07-06 19:47:05", "2015-07-06 19:47:05", "paris_s1_coupon", "古い情報", 10, "");
		helper.closeDatabase();
		Intent intent = couponIntent(4611, "市立美術館").putExtra("checkCouponUpdates", true); // as SearchActivity
		CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		settle(2000);
		assertEquals("10%オフ（市立美術館）", text(coupon, R.id.coupon_text_info));
		Cursor c = new CouponDao(helper.getDatabase()).getCouponsByStore(4611, 46);
		c.moveToFirst();
		assertEquals("2016-03-01 10:00:00", c.getString(6));
		assertEquals("ドリンク1杯無料", c.getString(10));
		c.close();
		helper.closeDatabase();
	}

	@Test
	public void c4c5ValidCouponsListedByStoreAndSwipedThrough() throws Exception {
		CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
		settle(1000);
		ListView rows = (ListView) list.findViewById(R.id.simplelist_listview);
		assertEquals(3, rows.getAdapter().getCount()); // the 2015 coupon has expired
		assertEquals("カフェ・ソレイユ", ((CouponStoreBean) rows.getAdapter().getItem(0)).getStoreName());
		assertEquals("市立美術館", ((CouponStoreBean) rows.getAdapter().getItem(1)).getStoreName());
		rows.performItemClick(null, 1, 1);
		CouponSwipeDetailActivity swipe = follow(list, CouponSwipeDetailActivity.class, 2000);
		assertEquals("2/3", text(swipe, R.id.swipe_count));
		ViewFlow flow = (ViewFlow) swipe.findViewById(R.id.swipe_viewflow);
		assertEquals("10%オフ（市立美術館）",
				((TextView) flow.getSelectedView().findViewById(R.id.coupon_item_use_info)).getText().toString());

		setOnline(false);
		flow.setSelection(2);
		flow.setSelection(0);
		settle(500);
		assertEquals("1/3", text(swipe, R.id.swipe_count));
		// TopActivity sends the queued clicks later as {"coupon_count":[<queue>]}
		JSONArray queued = new JSONObject("{\"coupon_count\":[" + app.getUnregisteredCouponCount() + "]}")
				.getJSONArray("coupon_count");
		assertEquals(2, queued.length());
		assertEquals(4613, queued.getJSONObject(1).getInt("store_id"));
		setOnline(true);
		flow.setSelection(1);
		settle(1000);
		assertEquals("", app.getUnregisteredCouponCount());

		flow.getSelectedView().findViewById(R.id.coupon_item_store_btn).performClick();
		Intent store = awaitStarted(swipe, 1000);
		assertEquals(StoreWithMapActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(4611, store.getIntExtra("LCO_Store_id", 0));
	}

	@Test
	public void c3ExplanationLeadsToThePointScreen() {
		CouponExplanationActivity explanation = Robolectric.buildActivity(CouponExplanationActivity.class).setup().get();
		assertEquals("ポイント", text(explanation, R.id.coupon_exp_title));
		explanation.findViewById(com.google.android.gms.R.id.button).performClick();
		assertEquals(CouponPointActivity.class.getName(), awaitStarted(explanation, 500).getComponent().getClassName());
		assertTrue(explanation.isFinishing());
	}

	/** Opens the point screen as CouponExplanationActivity does and lets its tasks run. */
	CouponPointActivity openPoints() {
		CouponPointActivity points = Robolectric.buildActivity(CouponPointActivity.class).setup().get();
		settle(1500);
		return points;
	}

	int pending() {
		DatabaseHelper helper = new DatabaseHelper(app);
		Cursor c = new GotCouponDao(helper.getDatabase()).queryActiveByApplication(46);
		int n = c.getCount();
		c.close();
		helper.closeDatabase();
		return n;
	}

	@Test
	public void c6c7PointsShownAfterSignInAndPendingCouponsSynced() {
		CouponPointActivity points = openPoints();
		assertEquals(PointHelpActivity.class.getName(), awaitStarted(points, 500).getComponent().getClassName());
		assertEquals(View.VISIBLE, points.findViewById(R.id.coupon_point_btn_login).getVisibility());
		assertEquals(View.GONE, points.findViewById(R.id.coupon_point_line_point).getVisibility());

		// coupons used while offline, as StoreActivity keeps them: draft "0" until the server adds their points
		DatabaseHelper helper = new DatabaseHelper(app);
		new GotCouponDao(helper.getDatabase()).insertCoupon(4651, "4611", "0", "0", "市立美術館", 46);
		new GotCouponDao(helper.getDatabase()).insertCoupon(4653, "4613", "0", "0", "カフェ・ソレイユ", 46);
		helper.closeDatabase();
		points.findViewById(R.id.coupon_point_btn_login).performClick();
		AccountTest.signIn(points, "fb_c6_" + System.nanoTime());
		settle(1500);
		assertEquals(View.GONE, points.findViewById(R.id.coupon_point_btn_login).getVisibility());
		assertEquals(View.VISIBLE, points.findViewById(R.id.coupon_point_line_point).getVisibility());
		assertEquals("0", text(points, R.id.coupon_point_text_current_point_value));
		assertEquals(0, pending());

		while (Shadows.shadowOf(points).getNextStartedActivity() != null) {
			// screens started so far
		}
		points = openPoints();
		assertEquals("30", text(points, R.id.coupon_point_text_current_point_value));
		assertNull(Shadows.shadowOf(points).getNextStartedActivity()); // the help opens by itself only once
		points.findViewById(R.id.coupon_point_help).performClick();
		PointHelpActivity help = follow(points, PointHelpActivity.class, 500);
		help.findViewById(R.id.point_help_close).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void c8GiftsListedFromTheDatabaseThenTheServer() {
		DatabaseHelper helper = new DatabaseHelper(app);
		new GiftDao(helper.getDatabase()).replaceGift(4681, "026", "4611", "古いギフト", "d", "paris_gift1", 20,
				"2015-01-01", "2015-01-01", "001");
		new GiftDao(helper.getDatabase()).replaceGift(4689, "026", "4611", "終了したギフト", "d", "paris_gift1", 5,
				"2015-01-01", "2015-01-01", "001"); // no longer on the server
		helper.closeDatabase();
		setOnline(false);
		CouponPointActivity points = openPoints();
		ListView gifts = (ListView) points.findViewById(R.id.coupon_point_list_gift);
		assertEquals(4, gifts.getAdapter().getCount());
		assertEquals("古いギフト", ((Gift) gifts.getAdapter().getItem(0)).title);

		setOnline(true);
		openPoints();
		setOnline(false);
		assertEquals(3, ((ListView) openPoints().findViewById(R.id.coupon_point_list_gift)).getAdapter().getCount());
		setOnline(true);
		points = openPoints();
		gifts = (ListView) points.findViewById(R.id.coupon_point_list_gift);
		View row = gifts.getAdapter().getView(0, null, gifts);
		assertEquals("ポストカード", ((TextView) row.findViewById(R.id.gift_item_title)).getText().toString());
		assertEquals("20 pts", ((TextView) row.findViewById(R.id.gift_point)).getText().toString());
		assertEquals("Free", ((TextView) gifts.getAdapter().getView(2, null, gifts).findViewById(R.id.gift_point))
				.getText().toString());
		gifts.performItemClick(row, 0, 0);
		Intent gift = awaitStarted(points, 500);
		assertEquals(GiftActivity.class.getName(), gift.getComponent().getClassName());
		assertEquals(4681, gift.getIntExtra("giftId", 0));
		assertEquals(20, gift.getIntExtra("coupon_point", 0));
		assertEquals("4611", gift.getStringExtra("storeId"));
	}

	/** The gift screen as the point screen's gift list opens it. */
	GiftActivity openGift(int position) {
		CouponPointActivity points = openPoints();
		ListView gifts = (ListView) points.findViewById(R.id.coupon_point_list_gift);
		gifts.performItemClick(null, position, position);
		while (true) {
			Intent next = Shadows.shadowOf(points).getNextStartedActivity();
			if (next.getComponent().getClassName().equals(GiftActivity.class.getName())) {
				return Robolectric.buildActivity(GiftActivity.class, next).setup().get();
			}
		}
	}

	@Test
	public void c9GiftRedeemedOnlyWhenSignedInWithEnoughPoints() {
		GiftActivity gift = openGift(1); // tour voucher, 50 points, store 4616
		assertEquals("ツアー割引券", text(gift, R.id.gift_text_title_detail));
		AccountTest.clickDialog(DialogInterface.BUTTON_NEGATIVE); // the sign-in prompt, declined
		gift.findViewById(R.id.gift_btn2).performClick();
		assertEquals("ログインしていません。", messageOfLatestDialog());

		gift.findViewById(R.id.gift_btn1).performClick();
		Intent store = awaitStarted(gift, 500);
		assertEquals(StoreWithMapActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(4616, store.getIntExtra("LCO_Store_id", 0));

		gift = openGift(1);
		AccountTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AccountTest.signIn(gift, "fb_u3"); // account 1003; other tests change its points too
		int before = Integer.parseInt(text(openPoints(), R.id.coupon_point_text_current_point_value));
		gift.findViewById(R.id.gift_btn2).performClick();
		assertEquals("ポイントを使ってこのギフトと交換しますか？", messageOfLatestDialog());
		AccountTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		settle(1500);
		assertEquals("ギフトと交換しました。", messageOfLatestDialog());
		assertEquals(String.valueOf(before - 50), text(openPoints(), R.id.coupon_point_text_current_point_value));
	}

	@Test
	public void c9RedeemRejectedWhenPointsAreShort() {
		GiftActivity gift = openGift(1);
		AccountTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AccountTest.signIn(gift, "fb_c9_" + System.nanoTime()); // a new account: 0 points
		gift.findViewById(R.id.gift_btn2).performClick();
		assertEquals("ポイントが足りません。", messageOfLatestDialog());
		assertEquals("0", text(openPoints(), R.id.coupon_point_text_current_point_value));
	}

	static String messageOfLatestDialog() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
