package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static com.draledor.traveldoor.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in through the Facebook stand-in (L1) and the feedback survey (L2). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	DataApplication app;

	@Before
	public void setUp() {
		app = CouponTest.openCity(46);
	}

	/**
	 * Runs the LoginTravelDoorActivity that from just opened for a result (a sign-in, or a sign-out when the
	 * Intent has an extra) as the Facebook stand-in's user with the given id (a new id is a new account on
	 * the backend), and hands its result back to from.
	 */
	static void signIn(Activity from, String facebookId) {
		System.setProperty(Request.ME_PROPERTY, "{\"id\":\"" + facebookId + "\",\"name\":\"Test User\","
				+ "\"email\":\"" + facebookId + "@mail.example\",\"locale\":\"ja_JP\"}");
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(LoginTravelDoorActivity.class.getName(), request.intent.getComponent().getClassName());
		LoginTravelDoorActivity login = Robolectric.buildActivity(LoginTravelDoorActivity.class, request.intent)
				.setup().get();
		ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
		if (facebook != null) { // no open session yet: the stand-in's sign-in screen
			Activity fb = Robolectric.buildActivity(LoginActivity.class, facebook.intent).setup().get();
			shadowOf(login).receiveResult(facebook.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		}
		for (int i = 0; i < 100 && !login.isFinishing(); i++) {
			settle(100);
		}
		shadowOf(from).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		settle(500);
		System.clearProperty(Request.ME_PROPERTY);
	}

	static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		settle(300);
	}

	@Test
	public void l1SignInRegistersTheAccountAndReadsItsPointsThenSignOut() throws Exception {
		CouponPointActivity points = Robolectric.buildActivity(CouponPointActivity.class).setup().get();
		points.findViewById(R.id.coupon_point_btn_login).performClick();
		signIn(points, "fb_u1"); // a known account: 1001, 30 points
		assertEquals(1001, app.getIntPreference("Account_ID"));
		assertEquals(30, app.getIntPreferenceOrMinusOne("PointAfterLogin"));
		assertEquals("30", text(points, R.id.coupon_point_text_current_point_value));

		app.putIntPreference("Account_ID", 0);
		points.findViewById(R.id.coupon_point_btn_login).performClick();
		signIn(points, "fb_l1_" + System.nanoTime()); // a new user is registered
		int account = app.getIntPreference("Account_ID");
		assertTrue(account > 1003);
		assertEquals("OK", new JSONObject(AppUtils.fetchUserPoints("" + account)).getString("Status"));

		// sign-out, as the slide menu and the feedback screen ask for it
		app.putIntPreference("Account_ID", 0);
		LoginTravelDoorActivity out = Robolectric.buildActivity(LoginTravelDoorActivity.class,
				new Intent(app, LoginTravelDoorActivity.class).putExtra("logout", 1)).setup().get();
		assertTrue(out.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(out).getResultCode());
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void l2SurveyNeedsSignInAndIsSentWithPointsShown() {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		clickDialog(DialogInterface.BUTTON_POSITIVE); // the sign-in prompt
		signIn(feedback, "fb_u1"); // account 1001, 30 points
		assertEquals(View.GONE, feedback.findViewById(R.id.notice).getVisibility());
		assertEquals("現在のポイント: 30 pt", text(feedback, R.id.feedback_text_login));

		feedback.findViewById(R.id.feedback_btnlogin).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE); // sign out
		signIn(feedback, "fb_u1");
		assertEquals("", text(feedback, R.id.feedback_text_login));
		feedback.findViewById(R.id.answer_relative2).performClick();
		feedback.findViewById(R.id.submit_text).performClick();
		signIn(feedback, "fb_u1"); // going on needs a signed-in user; the choice stays made
		feedback.findViewById(R.id.submit_text).performClick();
		for (int page = 2; page <= 6; page++) {
			assertEquals(page + " / 6", text(feedback, R.id.page_num_text));
			feedback.findViewById(R.id.answer_relative2).performClick();
			feedback.findViewById(R.id.submit_text).performClick();
		}
		settle(2000);
		assertTrue(feedback.isFinishing());
		assertEquals(feedback.getString(R.string.info_content_feedback_thanks_jp), ShadowToast.getTextOfLatestToast());
	}
}
