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
import android.view.ViewGroup;
import android.widget.ListView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** H1-H3: the hotel search form, its live prices, a hotel's detail and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HotelTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app = (DataApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void searchFormTakesPlaceStayRoomsAndGuestsToTheResults() {
		app.setIsFromTopActivity(true);
		ActivityController<HotelSearchActivity> controller = Robolectric
				.buildActivity(HotelSearchActivity.class, new Intent(app, HotelSearchActivity.class)).setup();
		HotelSearchActivity form = controller.get();

		form.findViewById(R.id.hotel_name_relative).performClick();
		HotelLocationSearchActivity places = AppTestSupport.follow(form, HotelLocationSearchActivity.class, 2000);
		((SearchView) places.findViewById(R.id.search_field)).setQuery("Cebu", false);
		ListView list = (ListView) places.findViewById(R.id.search_result_list);
		awaitRows(list);
		list.performItemClick(null, 0, 0);
		assertTrue(places.isFinishing());
		assertTrue(app.getHotelSearchId().length() > 0);

		form.findViewById(R.id.hotel_checkin_relative).performClick();
		FlightCalendarActivity calendar = AppTestSupport.follow(form, FlightCalendarActivity.class, 2000);
		CalendarPickerView view = (CalendarPickerView) calendar.findViewById(R.id.calendar_view);
		view.selectDate(FlightTest.inDays(30));
		view.selectDate(FlightTest.inDays(33));
		calendar.findViewById(R.id.done_text).performClick();
		controller.pause().resume();
		assertEquals(FlightTest.ymd(FlightTest.inDays(30)), app.getHotelCheckinDate());
		assertEquals(FlightTest.ymd(FlightTest.inDays(33)), app.getHotelCheckoutDate());
		assertEquals(app.getHotelSearchName(), text(form, R.id.hotel_name_text));

		form.findViewById(R.id.hotel_room_plus_img).performClick();
		form.findViewById(R.id.hotel_guest_plus_img).performClick();
		form.findViewById(R.id.hotel_guest_plus_img).performClick();
		AppTestSupport.settle(100);
		form.findViewById(R.id.hotel_search_btn).performClick();
		AppTestSupport.follow(form, HotelSearchResultActivity.class, 2000);
		assertEquals(2, app.getHotelRoom());
		assertEquals(3, app.getHotelGuest());
	}

	/** Hotels at the place for three nights, one room, two guests, as the search form leaves them. */
	private HotelSearchResultActivity search(String name, String id) {
		app.setHotelSearchName(name);
		app.setHotelSearchId(id);
		app.setHotelCheckinDate(FlightTest.ymd(FlightTest.inDays(30)));
		app.setHotelCheckoutDate(FlightTest.ymd(FlightTest.inDays(33)));
		app.setHotelRoom(1);
		app.setHotelGuest(2);
		return Robolectric.buildActivity(HotelSearchResultActivity.class, new Intent(app, HotelSearchResultActivity.class))
				.setup().get();
	}

	/** Hotels in Cebu city, listed. */
	private HotelSearchResultActivity searchCebu() {
		HotelSearchResultActivity result = search("Cebu", "27540610");
		View sorting = result.findViewById(R.id.sorting_linear);
		long end = System.currentTimeMillis() + 30000;
		while (sorting.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			AppTestSupport.settle(200);
		}
		assertEquals(View.VISIBLE, sorting.getVisibility());
		return result;
	}

	@Test
	public void searchWithNoHotelsSaysSo() {
		app.putStringPreference("lan", "002");
		String noResult = search("Brisbane", "27538801").getString(R.string.flight_ticket_result_no_result_en); // no hotel near
		assertEquals(noResult, AppTestSupport.awaitAlert(noResult, 20000));
	}

	@Test
	public void livePricesSortedByPriceAndAHotelOpens() {
		HotelSearchResultActivity result = searchCebu();
		ListView list = (ListView) result.findViewById(R.id.basic_listview);
		int rows = list.getAdapter().getCount();
		assertTrue(rows > 1);

		result.findViewById(R.id.sorting_linear).performClick();
		AppTestSupport.settle(400);
		Shadows.shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sort_price_increasing_row).performClick();
		AppTestSupport.settle(200);
		for (int i = 1; i < rows; i++) {
			assertTrue(amount(rowText(list, i - 1, R.id.hotel_price_text)) <= amount(rowText(list, i, R.id.hotel_price_text)));
		}

		String name = rowText(list, 0, R.id.hotel_name_text);
		list.performItemClick(null, 0, 0);
		Intent next = AppTestSupport.awaitStarted(result, 2000);
		assertEquals(HotelDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(name, next.getStringExtra("hotelName"));
		assertTrue(next.getStringExtra("SessionUrl").contains("/hotels/liveprices/v2/"));
	}

	@Test
	public void hotelDetailShowsItsInfoAndOpensDescriptionReviewsPricesAndDeal() {
		HotelSearchResultActivity result = searchCebu();
		((ListView) result.findViewById(R.id.basic_listview)).performItemClick(null, 0, 0);
		HotelDetailActivity detail = AppTestSupport.follow(result, HotelDetailActivity.class, 2000);
		View bar = detail.findViewById(R.id.loading_progressbar);
		long end = System.currentTimeMillis() + 20000;
		while ((bar.getVisibility() != View.GONE || text(detail, R.id.hotel_detail_best_price_text).isEmpty())
				&& System.currentTimeMillis() < end) {
			AppTestSupport.settle(200);
		}
		assertTrue(text(detail, R.id.hotel_detail_address_text).length() > 0);
		assertTrue(text(detail, R.id.hotel_detail_best_price_text).length() > 0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.hotel_amenities0_relative).getVisibility());
		assertTrue(text(detail, R.id.amenities0_category_text).length() > 0);
		ViewGroup images = (ViewGroup) detail.findViewById(R.id.hotel_images_linear);
		assertTrue(images.getChildCount() > 0);
		for (int i = 0; i < images.getChildCount(); i++) {
			assertEquals(i, images.getChildAt(i).getTag());
		}

		detail.findViewById(R.id.description_relative).performClick();
		HotelDetailsDescriptionActivity description = AppTestSupport.follow(detail, HotelDetailsDescriptionActivity.class, 2000);
		assertTrue(text(description, R.id.simpletvlayout_text).length() > 0);

		detail.findViewById(R.id.review_relative).performClick();
		HotelReviewsActivity reviews = AppTestSupport.follow(detail, HotelReviewsActivity.class, 2000);
		assertTrue(text(reviews, R.id.review0_header_text).length() > 0);
		assertTrue(text(detail, R.id.hotel_detail_popularity_text).endsWith(", " + text(reviews, R.id.review_popularity_text)));

		detail.findViewById(R.id.more_prices_btn).performClick();
		HotelAgentPricesActivity prices = AppTestSupport.follow(detail, HotelAgentPricesActivity.class, 2000);
		ListView agents = (ListView) prices.findViewById(R.id.simplelist_listview);
		assertTrue(agents.getAdapter().getCount() > 0);
		assertTrue(rowText(agents, 0, R.id.total_price_text).length() > 0);

		detail.findViewById(R.id.info_relative).performClick();
		AppTestSupport.follow(detail, HotelMapActivity.class, 2000);

		detail.findViewById(R.id.view_deal_btn).performClick();
		Intent deal = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, deal.getAction());
		assertTrue(deal.getDataString().startsWith("http://www.skyscanner.com/"));
	}
}
