package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.amount;
import static com.draledor.traveldoor.AppTestSupport.awaitRows;
import static com.draledor.traveldoor.AppTestSupport.rowText;
import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** CH1-CH2: the car hire search form, its live prices, a car's offer and booking page. */
@RunWith(RobolectricTestRunner.class)
public class CarHireTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app = (DataApplication) RuntimeEnvironment.getApplication();
	}

	private static Calendar inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	private static String ymd(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Opens the live prices for a car taken at Mactan-Cebu in the given number of days and brought back there. */
	private ActivityController<CarHireSearchResultActivity> searchCebu(int pickupDay, int returnDay) {
		app.setCarPickupLocationId("CEB-sky");
		app.setCarPickupDate(ymd(inDays(pickupDay)));
		app.setCarReturnDate(ymd(inDays(returnDay)));
		Intent intent = new Intent(app, CarHireSearchResultActivity.class).putExtra("diffLocation", false);
		return Robolectric.buildActivity(CarHireSearchResultActivity.class, intent).setup();
	}

	@Test
	public void searchFormTakesPlaceDatesHalfHourAndAgeToTheResults() {
		app.setIsFromTopActivity(true);
		app.setCarPickupDate(ymd(inDays(5)));
		app.setCarPickupTime("12:30");
		ActivityController<CarHireSearchActivity> controller = Robolectric
				.buildActivity(CarHireSearchActivity.class, new Intent(app, CarHireSearchActivity.class)).setup();
		CarHireSearchActivity form = controller.get();

		form.findViewById(R.id.carhire_from_icon_image).performClick();
		FlightSearchAirportActivity search = AppTestSupport.follow(form, FlightSearchAirportActivity.class, 2000);
		((SearchView) search.findViewById(R.id.search_field)).setQuery("CEB", true);
		ListView list = (ListView) search.findViewById(R.id.search_result_list);
		awaitRows(list);
		list.performItemClick(null, 0, 0);
		controller.pause().resume();
		assertEquals("CEB-sky", app.getCarPickupLocationId());
		assertEquals(app.getCarPickupLocation(), text(form, R.id.carhire_from_location_text));

		Calendar pickup = inDays(10);
		form.findViewById(R.id.carhire_pickup_date_text).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.getDatePicker().updateDate(pickup.get(Calendar.YEAR), pickup.get(Calendar.MONTH), pickup.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle(100);
		assertEquals(ymd(pickup), app.getCarPickupDate());
		assertEquals(ymd(inDays(11)), app.getCarReturnDate());

		form.findViewById(R.id.carhire_pickup_time_text).performClick();
		CarHireSearchActivity.HalfHourTimePickerDialog time = (CarHireSearchActivity.HalfHourTimePickerDialog) ShadowDialog
				.getLatestDialog();
		time.picker.setHour(9);
		time.picker.setMinute(0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle(100);
		assertEquals("09:00", app.getCarPickupTime());
		assertEquals("09:00", text(form, R.id.carhire_pickup_time_text));
		form.findViewById(R.id.carhire_pickup_time_text).performClick();
		time = (CarHireSearchActivity.HalfHourTimePickerDialog) ShadowDialog.getLatestDialog();
		time.picker.setHour(10);
		time.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // cancel keeps the time
		AppTestSupport.settle(100);
		assertEquals("09:00", app.getCarPickupTime());

		((Spinner) form.findViewById(R.id.driver_age_selector)).setSelection(40 - 21);
		AppTestSupport.settle(100);
		assertEquals(40, app.getCarDriverAge());

		form.findViewById(R.id.carhire_search_btn).performClick();
		Intent next = AppTestSupport.awaitStarted(form, 2000);
		assertEquals(CarHireSearchResultActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("diffLocation", true));
	}

	@Test
	public void livePricesCheapestFirstAndTheCarOpensItsBookingPage() {
		app.setCarPickupLocation("Mactan-Cebu");
		app.setCarPickupTime("10:00");
		app.setCarReturnTime("10:00");
		app.setCarDriverAge(35);
		CarHireSearchResultActivity result = searchCebu(10, 13).get();
		View bar = result.findViewById(R.id.loading_progressbar);
		View sorting = result.findViewById(R.id.sorting_linear);
		long end = System.currentTimeMillis() + 30000;
		while (sorting.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			AppTestSupport.settle(200);
		}
		assertEquals(View.GONE, bar.getVisibility());
		ListView list = (ListView) result.findViewById(R.id.basic_listview);
		int rows = list.getAdapter().getCount();
		assertTrue(rows > 1);
		long previous = 0;
		for (int i = 0; i < rows; i++) {
			long price = amount(rowText(list, i, R.id.car_price_text));
			assertTrue(price >= previous);
			previous = price;
		}

		result.findViewById(R.id.decreasing_price_img).performClick();
		AppTestSupport.settle(100);
		assertTrue(amount(rowText(list, 0, R.id.car_price_text)) >= amount(rowText(list, rows - 1, R.id.car_price_text)));

		String price = rowText(list, 0, R.id.car_price_text);
		String name = rowText(list, 0, R.id.car_name_text);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CarHireDetailActivity detail = AppTestSupport.follow(result, CarHireDetailActivity.class, 2000);
		assertEquals(price, text(detail, R.id.carhire_total_price_text));
		assertEquals(name, text(detail, R.id.car_name_text));
		assertEquals("Mactan-Cebu (CEB)", text(detail, R.id.carhire_pickup_location_text));
		assertEquals("35", text(detail, R.id.driver_age_text));
		detail.findViewById(R.id.carhire_book_btn).performClick();
		Intent web = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http://partners.api.skyscanner.net/deeplink/"));
	}

	@Test
	public void rentalOverAClockChangeIsPricedPerWholeDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
		TimeZone.setDefault(paris);
		try {
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
			int day = 1;
			while (paris.inDaylightTime(date.parse(ymd(inDays(day)))) == paris.inDaylightTime(date.parse(ymd(inDays(day + 2))))) {
				day++;
			}
			app.putStringPreference("lan", "002");
			ListView list = (ListView) searchCebu(day, day + 2).get().findViewById(R.id.basic_listview);
			awaitRows(list);
			long total = amount(rowText(list, 0, R.id.car_price_text));
			assertEquals(total / 2.0, amount(rowText(list, 0, R.id.per_day_price_text)), 1);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void leavingTheResultsStopsPolling() {
		AppTestSupport.drain();
		ActivityController<CarHireSearchResultActivity> results = searchCebu(10, 13);
		AppTestSupport.settle(300);
		results.get().findViewById(R.id.listview_back).performClick();
		results.pause().stop().destroy();
		AppTestSupport.settle(500);
		assertEquals("no poll goes on", 0, ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount());
	}

	@Test
	public void failedSearchShowsTheErrorDialog() {
		app.putStringPreference("lan", "002");
		String live = ServerUrls.skyscannerCarHireLivePricesUrl;
		ServerUrls.skyscannerCarHireLivePricesUrl = "http://partners.api.skyscanner.net/apiservices/carhire/gone"; // no session
		try {
			CarHireSearchResultActivity result = searchCebu(10, 13).get();
			AppTestSupport.settle(2000);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(result.getString(R.string.something_went_wrong_en), Shadows.shadowOf(error).getMessage().toString());
			assertTrue(error.isShowing());
		} finally {
			ServerUrls.skyscannerCarHireLivePricesUrl = live;
		}
	}
}
