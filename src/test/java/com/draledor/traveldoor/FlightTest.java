package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FL1-FL4: flight search conditions, live prices, booking detail and agents, the travel-ticket page. */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app = (DataApplication) RuntimeEnvironment.getApplication();
	}

	private static Date inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	private static String ymd(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/** The conditions screen as TopActivity opens it. */
	private FlightTicketSetConditionActivity openConditions() {
		app.setIsFromTopActivity(true);
		Intent intent = new Intent(app, FlightTicketSetConditionActivity.class);
		return Robolectric.buildActivity(FlightTicketSetConditionActivity.class, intent).setup().get();
	}

	/** Opens the airport search from the given row, searches the query and picks the first airport. */
	private void pickAirport(FlightTicketSetConditionActivity form, int row, String query) {
		form.findViewById(row).performClick();
		FlightSearchAirportActivity search = AppTestSupport.follow(form, FlightSearchAirportActivity.class, 2000);
		((SearchView) search.findViewById(R.id.search_field)).setQuery(query, true);
		ListView list = (ListView) search.findViewById(R.id.search_result_list);
		long end = System.currentTimeMillis() + 10000;
		while ((list.getAdapter() == null || list.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
			AppTestSupport.settle(100);
		}
		list.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
	}

	@Test
	public void conditionsChosenOnTheirScreensReachTheSearch() {
		FlightTicketSetConditionActivity form = openConditions();
		pickAirport(form, R.id.departure_airport_name_image_relative, "NRT");
		pickAirport(form, R.id.destination_airport_name_image_relative, "MNL");
		assertEquals("NRT-sky", app.getDeparturePlaceId());
		assertEquals("MNL-sky", app.getDestinationPlaceId());

		form.findViewById(R.id.depart_date_relative).performClick();
		FlightCalendarActivity calendar = AppTestSupport.follow(form, FlightCalendarActivity.class, 2000);
		Date out = inDays(20);
		((CalendarPickerView) calendar.findViewById(R.id.calendar_view)).selectDate(out);
		calendar.findViewById(R.id.done_text).performClick();
		assertEquals(ymd(out), app.getDepartureDate());

		form.findViewById(R.id.passengers_relative).performClick();
		FlightPassengerActivity passengers = AppTestSupport.follow(form, FlightPassengerActivity.class, 2000);
		passengers.findViewById(R.id.adult_add_image).performClick();
		passengers.findViewById(R.id.infant_add_image).performClick();
		passengers.findViewById(R.id.done_relative).performClick();
		assertEquals(2, app.getAdultNum());
		assertEquals(1, app.getInfantNum());

		form.findViewById(R.id.cabin_class_relative).performClick();
		FlightCabinClassActivity cabin = AppTestSupport.follow(form, FlightCabinClassActivity.class, 2000);
		cabin.findViewById(R.id.business_relative).performClick();
		assertEquals("Business", app.getCabinClass());

		form = openConditions();
		assertEquals("NRT", ((TextView) form.findViewById(R.id.departure_airport_name_text)).getText().toString());
		assertEquals("MNL", ((TextView) form.findViewById(R.id.destination_airport_name_text)).getText().toString());
		form.findViewById(R.id.search_btn).performClick();
		AppTestSupport.follow(form, FlightTicketResultActivity.class, 2000);
	}
}
