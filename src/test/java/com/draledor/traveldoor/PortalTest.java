package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** S6 and S7: the portal (TravelDoorTopActivity) as the splash opens it. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

	private final DataApplication app = (DataApplication) RuntimeEnvironment.getApplication();

	@After
	public void multiCityBuild() {
		AppUtils.regionGroup = 0;
		System.clearProperty(Request.ME_PROPERTY);
	}

	@Test
	public void portalShowsBannerAndPointsOpensInformationAndTheCityList() {
		app.setIntPreference("Account_ID", 1003);
		app.putIntValue("PointAfterLogin", 120);
		TravelDoorTopActivity portal = Robolectric.buildActivity(TravelDoorTopActivity.class).setup().get();

		ViewFlipper banner = (ViewFlipper) portal.findViewById(R.id.flipper);
		assertEquals(1, banner.getChildCount());
		assertNotNull(((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap());
		assertEquals(app.getString(R.string.current_point) + "120 pt", text(portal, R.id.facebook_text));

		portal.findViewById(R.id.info_btn).performClick();
		Intent info = shadowOf(portal).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("isFromTravelDoorTop", 0));

		portal.findViewById(R.id.select_travel_btn).performClick();
		Intent trip = shadowOf(portal).getNextStartedActivity();
		assertEquals(AddInActivity.class.getName(), trip.getComponent().getClassName());
		assertTrue(trip.getBooleanExtra("fromTDTopActivity", false));
		assertTrue(portal.isFinishing());
	}

	@Test
	public void singleCityBuildOpensItsCityTop() {
		AppUtils.regionGroup = 3;
		TravelDoorTopActivity portal = Robolectric.buildActivity(TravelDoorTopActivity.class).setup().get();
		portal.findViewById(R.id.select_travel_btn).performClick();
		Intent top = shadowOf(portal).getNextStartedActivity();
		assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
		assertEquals(46, app.getIntPreference("CurrentAppId"));
		assertEquals("026", app.getStringPreference("CityCode"));
	}

	@Test
	public void signInRegistersTheFacebookUserWithTheServerAndSignOutAsksFirst() throws Exception {
		AppTestSupport.startServers();
		// The Facebook user whom the backend stand-in knows as account 1003, and that account's balance.
		System.setProperty(Request.ME_PROPERTY, "{\"id\":\"fb_u3\",\"name\":\"Chloe\",\"email\":\"u3@mail.example\"}");
		int points = new JSONObject(AppUtils.fetchUserPoints("1003")).getInt("Total_point");
		com.facebook.Session.setActiveSession(null); // a new install has no Facebook session yet
		TravelDoorTopActivity portal = Robolectric.buildActivity(TravelDoorTopActivity.class).setup().get();
		assertEquals(app.getString(R.string.top_facebook_signin_jp), text(portal, R.id.facebook_text));

		portal.findViewById(R.id.facebook_btn).performClick();
		Intent loginIntent = shadowOf(portal).getNextStartedActivityForResult().intent;
		LoginTravelDoorActivity login = Robolectric.buildActivity(LoginTravelDoorActivity.class, loginIntent).setup().get();
		// The Facebook sign-in screen that the session opens answers at once.
		Intent facebookIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity facebook = Robolectric.buildActivity(com.facebook.LoginActivity.class, facebookIntent).setup().get();
		shadowOf(login).receiveResult(facebookIntent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		for (long end = System.currentTimeMillis() + 10000; !login.isFinishing() && System.currentTimeMillis() < end;) {
			AppTestSupport.settle(100);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1003, app.getIntPreference("Account_ID"));
		shadowOf(portal).receiveResult(loginIntent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.current_point) + points + " pt", text(portal, R.id.facebook_text));

		portal.findViewById(R.id.facebook_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle(100);
		assertEquals(0, app.getIntPreference("Account_ID"));
		Intent logout = shadowOf(portal).getNextStartedActivity();
		assertEquals(LoginTravelDoorActivity.class.getName(), logout.getComponent().getClassName());
		assertEquals(1, logout.getIntExtra("logout", 0));
		assertEquals(app.getString(R.string.top_facebook_signin_jp), text(portal, R.id.facebook_text));
		assertTrue(Robolectric.buildActivity(LoginTravelDoorActivity.class, logout).setup().get().isFinishing());
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void signInOfflineSaysSoAndStaysSignedOut() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TravelDoorTopActivity portal = Robolectric.buildActivity(TravelDoorTopActivity.class).setup().get();
		portal.findViewById(R.id.facebook_btn).performClick();
		Intent loginIntent = shadowOf(portal).getNextStartedActivityForResult().intent;
		LoginTravelDoorActivity login = Robolectric.buildActivity(LoginTravelDoorActivity.class, loginIntent).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.slide_network_alert_jp), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle(0);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		shadowOf(portal).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
		assertEquals(0, app.getIntPreference("Account_ID"));
		assertEquals(app.getString(R.string.top_facebook_signin_jp), text(portal, R.id.facebook_text));
	}
}
