package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.receiver.ConnectionChangeReceiver;
import com.draledor.traveldoor.service.NotificationTaskService;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;

import org.json.JSONObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;

/** What runs behind the screens: push taps, GPS logs, the sojourn report and coupon sync (jobs G1-G5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app = FeatureTest.openCity(47, "002");
	}

	/** A push message with these data, handed to the app as Play services does; the notification it posts. */
	private Notification push(String... data) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
		app.sendBroadcast(message);
		AppTestSupport.settle(100);
		return Shadows.shadowOf(manager).getAllNotifications().get(0);
	}

	/** The notification tapped: the service its PendingIntent starts; returns the screen that opens. */
	private Intent tap(Notification notification) {
		Intent service = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildService(NotificationTaskService.class, service).create().startCommand(0, 1);
		AppTestSupport.settle(1000);
		return Shadows.shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void pushTapOpensItsUrlOrStoreOrTheAppAndIsReported() throws Exception {
		int clicks = pushClicksOnTheServer();
		Notification sale = push("title", "Sale", "message", "Half price today", "url", "news.example/sale",
				"push_notification_id", "77");
		assertEquals("Sale", String.valueOf(sale.extras.getCharSequence(Notification.EXTRA_TITLE)));
		Intent browser = tap(sale);
		assertEquals(OpenBrowser.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://news.example/sale", browser.getStringExtra("url"));
		assertEquals(77, app.getPushNotificationId()); // kept once the tap was reported
		Intent store = tap(push("title", "Cafe Soleil", "store_id", "4713", "push_notification_id", "78"));
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(4713, store.getIntExtra("LCO_Store_id", 0));
		Intent start = tap(push("title", "News", "push_notification_id", "79"));
		assertEquals(TravelDoorStartActivity.class.getName(), start.getComponent().getClassName());
		start = tap(push("title", "Gone", "store_id", "99999", "push_notification_id", "80")); // a store not downloaded
		assertEquals(TravelDoorStartActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(clicks + 4, pushClicksOnTheServer());
	}

	@Test
	public void gpsFixesAreLoggedAndUploaded() throws Exception {
		int before = gpsLogsOnTheServer().size();
		app.startGpsService();
		Intent gps = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(GPSService.class.getName(), gps.getComponent().getClassName());
		Robolectric.buildService(GPSService.class, gps).create().startCommand(0, 1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 10; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(48.85 + i * 0.001);
			fix.setLongitude(2.35);
			fix.setTime(System.currentTimeMillis() + i * 6000L);
			fix.setElapsedRealtimeNanos((i + 1) * 6000L * 1000000L); // 6 s and 111 m apart: past the service's minimums
			Shadows.shadowOf(lm).simulateLocation(fix);
			AppTestSupport.settle(0);
		}
		assertEquals(48.859, Double.parseDouble(app.getGpsLocationLatitude()), 1e-9);
		for (int i = 0; i < 100 && gpsLogsOnTheServer().size() < before + 10; i++) AppTestSupport.settle(100);
		// The batch of ten went to the log server over https, and none is kept back for the next batch.
		List<JSONObject> logs = gpsLogsOnTheServer();
		assertEquals(before + 10, logs.size());
		assertEquals("026", logs.get(logs.size() - 1).getString("city_code"));
		assertEquals("", app.getGpsLocations());
	}

	/** The state of the backend stand-in running in this JVM. */
	private static Object server() throws Exception {
		Field store = BackendServer.class.getDeclaredField("store");
		store.setAccessible(true);
		return store.get(null);
	}

	private static Object field(Object server, String name) throws Exception {
		Field f = server.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(server);
	}

	/** The GPS records that the log stand-in running in this JVM has received. */
	@SuppressWarnings("unchecked")
	private static List<JSONObject> gpsLogsOnTheServer() throws Exception {
		Object s = server();
		synchronized (s) {
			List<JSONObject> list = ((Map<String, List<JSONObject>>) field(s, "logs")).get("gps_logs");
			return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
		}
	}

	/** How many push clicks the backend stand-in running in this JVM has recorded. */
	private static int pushClicksOnTheServer() throws Exception {
		Object s = server();
		synchronized (s) {
			return ((List<?>) field(s, "pushClicks")).size();
		}
	}

	@Test
	public void registrationSentAgainWhenTheConnectionComesBack() throws Exception {
		app.setGcmRegId("reg-after-reconnect");
		app.setUpdateLocationForPush(true);
		app.setGpsLocationLatitude("48.8566");
		app.setGpsLocationLongitude("2.3522");
		new ConnectionChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		String uuid = AppUtils.getOrCreateUuid(app);
		JSONObject device = null;
		for (int i = 0; i < 100 && (device == null || !device.optString("registration_id").equals("reg-after-reconnect")); i++) {
			AppTestSupport.settle(100);
			device = StartTest.registeredDevices().get(uuid);
		}
		assertEquals("reg-after-reconnect", device.getString("registration_id"));
		assertEquals("48.8566", device.getString("lat"));
	}

	@Test
	public void leavingTheAppReportsTheTimeSpentAfterAPush() {
		app.setPushNotificationId(77);
		app.setPushNotificationSojournTime(System.currentTimeMillis() / 1000L - 60);
		Robolectric.buildActivity(ConciergeActivity.class, new Intent(app, ConciergeActivity.class)).setup();
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // the home key
		AppTestSupport.settle(500);
		assertEquals(0, app.getPushNotificationId());
		assertEquals(0L, (long) app.getPushNotificationSojournTime());
	}

	@Test
	public void couponsCollectedSignedOutAreSyncedWhenSignedIn() {
		OptionalTourActivity tours = Robolectric.buildActivity(OptionalTourActivity.class,
				new Intent().setClass(app, OptionalTourActivity.class)).setup().get();
		((ViewGroup) tours.findViewById(R.id.optional_tour_list1)).getChildAt(0).performClick();
		OptionalTourDetailActivity tour = AppTestSupport.follow(tours, OptionalTourDetailActivity.class, 2000);
		AppTestSupport.settle(1000);
		tour.findViewById(R.id.coupon_btn).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		int[] boxes = {R.id.pin_edit_text1, R.id.pin_edit_text2, R.id.pin_edit_text3, R.id.pin_edit_text4};
		for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(boxes[i])).setText("5716".substring(i, i + 1));
		pin.findViewById(R.id.pin_btn1).performClick();
		AppTestSupport.awaitStarted(tour, 5000);
		assertEquals("0", draftOfGotCoupon(4756)); // signed out: kept to be synced
		int before = AppUtils.getRemainingPoints(AppUtils.fetchUserPoints("1003"));
		app.setIntPreference("Account_ID", 1003); // signed in (LoginTravelDoorActivity)
		Robolectric.buildActivity(CouponPointActivity.class, new Intent(app, CouponPointActivity.class)).setup();
		for (int i = 0; i < 50 && "0".equals(draftOfGotCoupon(4756)); i++) AppTestSupport.settle(100);
		assertEquals("1", draftOfGotCoupon(4756));
		assertEquals(before + 35, AppUtils.getRemainingPoints(AppUtils.fetchUserPoints("1003")));
	}

	private String draftOfGotCoupon(int couponId) {
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.getDatabase().rawQuery("SELECT draft FROM Got_Coupon WHERE coupon_id = ?", new String[] {"" + couponId});
		String draft = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.closeDatabase();
		return draft;
	}
}
