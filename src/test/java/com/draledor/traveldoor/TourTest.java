package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Optional tours: the list, a tour's detail, its coupon and its booking (jobs E6-E9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app = FeatureTest.openCity(47, "002");
	}

	private OptionalTourActivity openTours() {
		return Robolectric.buildActivity(OptionalTourActivity.class,
				new Intent().setClass(app, OptionalTourActivity.class)).setup().get();
	}

	/** The tour's detail, opened from the tour list as a user does. */
	private OptionalTourDetailActivity openTour() {
		OptionalTourActivity tours = openTours();
		((ViewGroup) tours.findViewById(R.id.optional_tour_list1)).getChildAt(0).performClick();
		OptionalTourDetailActivity tour = AppTestSupport.follow(tours, OptionalTourDetailActivity.class, 2000);
		AppTestSupport.settle(1000); // the coupon check asks the server
		return tour;
	}

	@Test
	public void tourListShowsTheToursAndOpensCouponOrDetail() {
		OptionalTourActivity tours = openTours();
		ViewGroup list = (ViewGroup) tours.findViewById(R.id.optional_tour_list1);
		assertEquals(1, list.getChildCount());
		assertEquals("Half-day City Tour", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
		assertEquals("Day Tours", ((TextView) list.getChildAt(0).findViewById(R.id.item_category)).getText().toString());
		list.getChildAt(0).findViewById(R.id.item_coupon).performClick();
		Intent coupon = Shadows.shadowOf(tours).getNextStartedActivity();
		assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(4756, coupon.getIntExtra("couponId", 0));
		list.getChildAt(0).performClick();
		Intent detail = Shadows.shadowOf(tours).getNextStartedActivity();
		assertEquals(OptionalTourDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(4716, detail.getIntExtra("LCO_Store_id", 0));
	}

	@Test
	public void tourDetailShowsTheTourAndBookmarksItAndOpensItsMap() {
		OptionalTourDetailActivity tour = openTour();
		assertEquals("Half-day City Tour", text(tour, R.id.store_text));
		assertEquals("Optional Tour　Day Tours", text(tour, R.id.store_category_text));
		tour.findViewById(R.id.store_bookmark_linear).performClick();
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor marks = new BookMarkDao(db.getDatabase()).findByStoreId(4716);
		assertEquals(1, marks.getCount());
		marks.close();
		db.closeDatabase();
		tour.findViewById(R.id.store_go_to_map_linear).performClick();
		Intent map = Shadows.shadowOf(tour).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("48.882035:2.370677", map.getStringExtra("coordinate"));
		tour.findViewById(R.id.store_review_linear).performClick();
		assertEquals(AddCommentActivity.class.getName(),
				Shadows.shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tourCouponPinEarnsItsPointsOnTheServer() {
		app.setIntPreference("Account_ID", 1002); // signed in (LoginTravelDoorActivity)
		int before = AppUtils.getRemainingPoints(AppUtils.fetchUserPoints("1002"));
		OptionalTourDetailActivity tour = openTour();
		tour.findViewById(R.id.coupon_btn).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		int[] boxes = {R.id.pin_edit_text1, R.id.pin_edit_text2, R.id.pin_edit_text3, R.id.pin_edit_text4};
		for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(boxes[i])).setText("5716".substring(i, i + 1));
		pin.findViewById(R.id.pin_btn1).performClick();
		Intent coupon = AppTestSupport.awaitStarted(tour, 5000);
		assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(before + 35, AppUtils.getRemainingPoints(AppUtils.fetchUserPoints("1002")));
	}

	@Test
	public void tourBookingByMailSendsTheFilledRequest() {
		app.putStringValue("CityCode", "003"); // a Bangkok city: its agency takes bookings by mail and LINE
		Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
		ResolveInfo mailer = new ResolveInfo();
		mailer.activityInfo = new ActivityInfo();
		mailer.activityInfo.packageName = "mail.example";
		mailer.activityInfo.name = "Compose";
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, mailer);
		OptionalTourDetailActivity tour = openTour();
		tour.findViewById(R.id.book_btn).performClick();
		tour.findViewById(R.id.optional_tour_book_mail_layout).performClick();
		OptionalTourEmailActivity form = AppTestSupport.follow(tour, OptionalTourEmailActivity.class, 1000);
		assertEquals("Half-day City Tour", text(form, R.id.optional_tour_name_text));
		((EditText) form.findViewById(R.id.rep_name_text)).setText("Ann");
		((EditText) form.findViewById(R.id.rep_email_text)).setText("ann@mail.example");
		form.findViewById(R.id.send_email_btn).performClick();
		assertNotNull(ShadowDialog.getLatestDialog()); // no date yet: the form says so
		assertEquals(null, Shadows.shadowOf(form).getNextStartedActivity());
		form.findViewById(R.id.optional_tour_date_linear).performClick();
		Intent calendar = Shadows.shadowOf(form).getNextStartedActivity();
		assertTrue(calendar.getBooleanExtra("TourForm", false));
		Shadows.shadowOf(form).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("date", "2030-05-01"));
		form.findViewById(R.id.visitor_plus_img).performClick();
		form.findViewById(R.id.send_email_btn).performClick();
		Intent mail = Shadows.shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bangkok-info@agency-mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Half-day City Tour"));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("2030-05-01") && body.contains("Ann") && body.contains("ann@mail.example"));
	}
}
