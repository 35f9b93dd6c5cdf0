package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.amount;
import static com.draledor.traveldoor.AppTestSupport.awaitRows;
import static com.draledor.traveldoor.AppTestSupport.rowText;
import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

	static Date inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	static String ymd(Date d) {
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
		awaitRows(list);
		list.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
	}

	@After
	public void drain() {
		AppTestSupport.drain();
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
		passengers.findViewById(R.id.infant_add_image).performClick();
		passengers.findViewById(R.id.adult_subtract_image).performClick(); // one infant per adult
		assertEquals("1", text(passengers, R.id.infant_num_text));
		passengers.findViewById(R.id.adult_add_image).performClick();
		passengers.findViewById(R.id.done_relative).performClick();
		assertEquals(2, app.getAdultNum());
		assertEquals(1, app.getInfantNum());

		form.findViewById(R.id.cabin_class_relative).performClick();
		FlightCabinClassActivity cabin = AppTestSupport.follow(form, FlightCabinClassActivity.class, 2000);
		cabin.findViewById(R.id.business_relative).performClick();
		assertEquals("Business", app.getCabinClass());

		form.findViewById(R.id.currency_icon).performClick();
		FlightCurrencyActivity currency = AppTestSupport.follow(form, FlightCurrencyActivity.class, 2000);
		LinearLayout rows = (LinearLayout) currency.findViewById(R.id.listView);
		long end = System.currentTimeMillis() + 10000;
		while (rows.getChildCount() == 0 && System.currentTimeMillis() < end) {
			AppTestSupport.settle(100);
		}
		View other = rows.getChildAt(0).findViewById(R.id.check_image).getVisibility() == View.VISIBLE ? rows.getChildAt(1)
				: rows.getChildAt(0);
		String row = ((TextView) other.findViewById(R.id.item_name)).getText().toString();
		other.performClick();
		assertTrue(!"JPY".equals(app.getCurrencyCode()));
		assertTrue(row.endsWith("(" + app.getCurrencySymbol() + ")"));

		form = openConditions();
		assertEquals("NRT", ((TextView) form.findViewById(R.id.departure_airport_name_text)).getText().toString());
		assertEquals("MNL", ((TextView) form.findViewById(R.id.destination_airport_name_text)).getText().toString());
		form.findViewById(R.id.search_btn).performClick();
		FlightTicketResultActivity result = AppTestSupport.follow(form, FlightTicketResultActivity.class, 2000);
		assertEquals(app.getCurrencySymbol(), ((TextView) result.findViewById(R.id.currency_text)).getText().toString());
	}

	@Test
	public void swapExchangesPlacesKeepingNamesAndIds() {
		app.setDepartureAirportName("Narita");
		app.setDeparturePlaceId("NRT-sky");
		app.setDestinationAirportName("Manila");
		app.setDestinationPlaceId("MNL-sky");
		FlightTicketSetConditionActivity form = openConditions();
		form.findViewById(R.id.swap_image).performClick();
		assertEquals("MNL-sky", app.getDeparturePlaceId());
		assertEquals("Manila", app.getDepartureAirportName());
		assertEquals("NRT-sky", app.getDestinationPlaceId());
		assertEquals("Narita", app.getDestinationAirportName());
	}

	/** The conditions screen's choices: Narita to Manila in 20 days, one adult; back a week later on a return trip. */
	private FlightTicketResultActivity searchNaritaManila(boolean roundTrip) {
		FlightTicketResultActivity result = openNaritaManila(roundTrip);
		awaitSearch(result);
		return result;
	}

	/** The result screen of a search from Narita to Manila, as it opens. */
	private FlightTicketResultActivity openNaritaManila(boolean roundTrip) {
		app.setDepartureAirportName("Narita");
		app.setDeparturePlaceId("NRT-sky");
		app.setDestinationAirportName("Manila");
		app.setDestinationPlaceId("MNL-sky");
		app.setDepartureDate(ymd(inDays(20)));
		app.setDestinationDate(roundTrip ? ymd(inDays(27)) : "");
		app.setIsReturn(roundTrip);
		return Robolectric.buildActivity(FlightTicketResultActivity.class, new Intent(app, FlightTicketResultActivity.class))
				.setup().get();
	}

	private static void awaitSearch(FlightTicketResultActivity result) {
		View bar = result.findViewById(R.id.loading_progressbar);
		long end = System.currentTimeMillis() + 30000;
		while (bar.getVisibility() != View.GONE && System.currentTimeMillis() < end) {
			AppTestSupport.settle(200);
		}
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void livePricesListedCheapestFirstAndItineraryOpens() {
		FlightTicketResultActivity result = searchNaritaManila(false);
		ListView list = (ListView) result.findViewById(R.id.ticket_listview);
		int rows = list.getAdapter().getCount();
		assertTrue(rows > 1);
		for (int i = 1; i < rows; i++) {
			assertTrue(amount(rowText(list, i - 1, R.id.price_text)) <= amount(rowText(list, i, R.id.price_text)));
		}
		String firstPrice = rowText(list, 0, R.id.price_text);
		list.performItemClick(null, 0, 0);
		Intent next = AppTestSupport.awaitStarted(result, 2000);
		assertEquals(FlightTicketBookingDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(firstPrice, next.getStringExtra("TotalPrice"));
	}

	@Test
	public void pollsThatFailEndWithTheNetworkAlert() {
		app.putStringPreference("lan", "002");
		FlightTicketResultActivity result = openNaritaManila(false);
		AppTestSupport.settle(1500); // the session is made; its first poll waits three seconds
		String pricing = ServerUrls.skyscannerPricingUrl;
		ServerUrls.skyscannerPricingUrl = "http://partners.api.skyscanner.net/apiservices/pricing/gone"; // polls fail
		try {
			String alert = result.getString(R.string.slide_network_alert_en);
			assertEquals(alert, AppTestSupport.awaitAlert(alert, 15000));
		} finally {
			ServerUrls.skyscannerPricingUrl = pricing;
		}
	}

	/** Searches, opens the cheapest itinerary and waits for its segments. */
	private FlightTicketBookingDetailActivity openFirstItinerary(boolean roundTrip) {
		FlightTicketResultActivity result = searchNaritaManila(roundTrip);
		((ListView) result.findViewById(R.id.ticket_listview)).performItemClick(null, 0, 0);
		FlightTicketBookingDetailActivity detail = AppTestSupport.follow(result, FlightTicketBookingDetailActivity.class, 2000);
		LinearLayout outbound = (LinearLayout) detail.findViewById(R.id.outbound_list);
		long end = System.currentTimeMillis() + 15000;
		while (outbound.getChildCount() == 0 && System.currentTimeMillis() < end) {
			AppTestSupport.settle(200);
		}
		assertTrue(outbound.getChildCount() > 0);
		return detail;
	}

	@Test
	public void returnTripShowsTheInboundLegToo() {
		FlightTicketBookingDetailActivity detail = openFirstItinerary(true);
		LinearLayout inbound = (LinearLayout) detail.findViewById(R.id.inbound_list);
		assertTrue(inbound.getChildCount() > 0);
		assertTrue(((TextView) inbound.getChildAt(0).findViewById(R.id.departure_name_text)).getText().toString().contains("MNL"));
	}

	@Test
	public void bookingDetailShowsSegmentsAndOpensTheChosenAgent() {
		FlightTicketBookingDetailActivity detail = openFirstItinerary(false);
		LinearLayout outbound = (LinearLayout) detail.findViewById(R.id.outbound_list);
		assertTrue(((TextView) outbound.getChildAt(0).findViewById(R.id.departure_name_text)).getText().toString().contains("NRT"));
		String agent = ((TextView) detail.findViewById(R.id.agent_name_text)).getText().toString();
		assertTrue(agent.length() > 0);

		detail.findViewById(R.id.agents_relative).performClick();
		FlightAgentActivity agents = AppTestSupport.follow(detail, FlightAgentActivity.class, 2000);
		LinearLayout list = (LinearLayout) agents.findViewById(R.id.list);
		View other = null;
		for (int i = 0; i < list.getChildCount() && other == null; i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.check_image).getVisibility() == View.GONE
					&& row.findViewById(R.id.phone_relative).getVisibility() == View.GONE) {
				other = row;
			}
		}
		String otherName = ((TextView) other.findViewById(R.id.agent_name_text)).getText().toString();
		other.performClick();
		agents.findViewById(R.id.done_relative).performClick();
		FlightTicketBookingDetailActivity chosen = AppTestSupport.follow(agents, FlightTicketBookingDetailActivity.class, 2000);
		TextView chosenName = (TextView) chosen.findViewById(R.id.agent_name_text);
		long end = System.currentTimeMillis() + 15000;
		while (!otherName.contentEquals(chosenName.getText()) && System.currentTimeMillis() < end) {
			AppTestSupport.settle(200);
		}
		assertEquals(otherName, chosenName.getText().toString());

		chosen.findViewById(R.id.book_relative).performClick();
		Intent web = Shadows.shadowOf(chosen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http://partners.api.skyscanner.net/deeplink/"));
	}

	/** No screen opens this one; it is started here as the slide menu's flag says it may be. */
	@Test
	public void travelTicketPageLoadsAndBackGoesToTheCityTop() {
		Intent intent = new Intent(app, FlightTicketActivity.class).putExtra("isFromSlideMenu", 1);
		FlightTicketActivity page = Robolectric.buildActivity(FlightTicketActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.mrttab_background);
		assertEquals("http://www.tabicapital.jp/abroad/?media=app-maker.example", Shadows.shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.ticket_back).performClick();
		Intent next = Shadows.shadowOf(page).getNextStartedActivity();
		assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
