/*
 * Shows the details of one car hire offer. onCreate inflates the layout, setupViews looks up the
 * views, the ImageLoader is created, and then bindData fills the views from the launching Intent's
 * extras and from the pickup and return details held in the app object. Labels and date formats
 * switch between Japanese and English according to the "lan" code preference. The book button logs
 * the press and opens the offer's deep link. Analytics events and screen views are sent from
 * onCreate and onStart, and the activity stop is reported in onStop.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.ImageLoader;
import com.draledor.traveldoor.utils.TravelDoorConstants;

/**
 * This is CarHireDetailActivity page
 */

public class CarHireDetailActivity extends SlideMenuTabActivity {
	private ImageView backButton;
	private TextView headerText;
	private TextView totalText;
	private TextView totalPriceText;
	private View resultLayout;
	private ImageView carImage;
	private ImageView carAgentImage;
	private RelativeLayout priceTagLayout;
	private TextView carNameText;
	private TextView noOfDoorText;
	private TextView noOfPassengerText;
	private TextView noOfLuggageText;
	private TextView acText;
	private TextView carGearTypeText;
	private ImageView luggageImage;
	private ImageView airconImage;
	private TextView pickupLocationText;
	private TextView pickupText;
	private TextView pickupDateText;
	private TextView pickupTimeText;
	private TextView returnLocationText;
	private TextView returnText;
	private TextView returnDateText;
	private TextView returnTimeText;
	private TextView driverAgeHeadingText;
	private TextView driverAgeText;
	private LinearLayout bookButton;
	private TextView bookText;
	/**
	 * Created in onCreate just before bindData, which uses it to fetch both car images; it is null
	 * before that.
	 */
	public ImageLoader imageLoader;

	private void setupViews() {
		backButton = (ImageView) findViewById(R.id.header_back);
		headerText = (TextView) findViewById(R.id.header_text);
		totalText = (TextView) findViewById(R.id.carhire_total_text);
		totalPriceText = (TextView) findViewById(R.id.carhire_total_price_text);

		// The car card subviews are searched inside resultLayout's hierarchy rather than the whole
		// window.
		resultLayout = (View) findViewById(R.id.carhire_result_layout);
		carImage = (ImageView) resultLayout.findViewById(R.id.car_img);
		carAgentImage = (ImageView) resultLayout.findViewById(R.id.car_agent_img);
		priceTagLayout = (RelativeLayout) resultLayout.findViewById(R.id.price_tag_relative);
		carNameText = (TextView) resultLayout.findViewById(R.id.car_name_text);
		noOfDoorText = (TextView) resultLayout.findViewById(R.id.no_of_door_text);
		noOfPassengerText = (TextView) resultLayout.findViewById(R.id.no_of_passenger_text);
		noOfLuggageText = (TextView) resultLayout.findViewById(R.id.no_of_luggage_text);
		acText = (TextView) resultLayout.findViewById(R.id.ac_text);
		carGearTypeText = (TextView) resultLayout.findViewById(R.id.car_gear_type_text);
		luggageImage = (ImageView) resultLayout.findViewById(R.id.luggage_img);
		airconImage = (ImageView) resultLayout.findViewById(R.id.aircon_img);

		pickupLocationText = (TextView) findViewById(R.id.carhire_pickup_location_text);
		pickupText = (TextView) findViewById(R.id.carhire_pickup_text);
		pickupDateText = (TextView) findViewById(R.id.carhire_pickup_date_text);
		pickupTimeText = (TextView) findViewById(R.id.carhire_pickup_time_text);

		returnLocationText = (TextView) findViewById(R.id.carhire_return_location_text);
		returnText = (TextView) findViewById(R.id.carhire_return_text);
		returnDateText = (TextView) findViewById(R.id.carhire_return_date_text);
		returnTimeText = (TextView) findViewById(R.id.carhire_return_time_text);
		driverAgeHeadingText = (TextView) findViewById(R.id.driver_age_heading_text);
		driverAgeText = (TextView) findViewById(R.id.driver_age_text);

		bookButton = (LinearLayout) findViewById(R.id.carhire_book_btn);
		bookText = (TextView) findViewById(R.id.carhire_book_text);
		priceTagLayout.setVisibility(View.GONE);
		// The header arrow goes through onBackPressed, so it and the system back key both end in
		// finish.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CarHireDetailActivity.this.onBackPressed();
			}
		});

	}

	private void bindData() {
		// Final so that the book button listener can read the deep link extra when it is clicked.
		final Intent intent = this.getIntent();
		totalPriceText.setText(intent.getStringExtra("total_price"));
		carNameText.setText(intent.getStringExtra("car_name"));
		noOfDoorText.setText(intent.getStringExtra("no_of_doors"));
		// Numbers are concatenated to "" so setText gets a string, not an int that would be taken
		// as a resource id; passengers default to 2 when the extra is missing.
		noOfPassengerText.setText("" + intent.getIntExtra("no_of_passenger", 2));
		int noOfLuggage = intent.getIntExtra("no_of_luggage", 0);
		// The luggage text and icon are made visible only for a count above zero; with 0 or no
		// extra they keep their layout visibility.
		if (noOfLuggage > 0) {
			noOfLuggageText.setText("" + noOfLuggage);
			noOfLuggageText.setVisibility(View.VISIBLE);
			luggageImage.setVisibility(View.VISIBLE);
		}
		// A missing aircon extra counts as true, so the aircon label and icon show unless the
		// extra is explicitly false.
		if (intent.getBooleanExtra("aircon", true)) {
			acText.setVisibility(View.VISIBLE);
			airconImage.setVisibility(View.VISIBLE);
		}

		carGearTypeText.setText(intent.getStringExtra("car_gear"));
		// The location reads as its name followed by its id in brackets, with every "-sky" removed
		// from the id; for example, id "ABC-sky" shows as "(ABC)".
		pickupLocationText.setText(app.getCarPickupLocation() + " (" + app.getCarPickupLocationId().replaceAll("-sky", "") + ")");
		pickupTimeText.setText(app.getCarPickupTime());

		// The return location text is shown only when diffLocation is true; otherwise it is
		// hidden, and the return date and time still show.
		if (intent.getBooleanExtra("diffLocation", false)) {
			returnLocationText.setText(app.getCarReturnLocation() + " (" + app.getCarReturnLocationId().replaceAll("-sky", "") + ")");
		} else {
			returnLocationText.setVisibility(View.GONE);
		}
		returnTimeText.setText(app.getCarReturnTime());
		driverAgeText.setText("" + app.getCarDriverAge());

		// Image target sizes are given in dp and converted to pixels for the screen density, then
		// truncated by the cast; for example, 100 by 70 dp at density 2.0 becomes 200 by 140 px.
		final int carPicture_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		final int carPicture_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
		final int carAgent_Picture_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		final int carAgent_Picture_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		imageLoader.display(intent.getStringExtra("car_image_url"), carImage, carPicture_width, carPicture_height);
		imageLoader.display(intent.getStringExtra("car_agent_image_url"), carAgentImage, carAgent_Picture_width, carAgent_Picture_height);

		// "001" selects Japanese labels and dates formatted through formatDateLocalized with this
		// context; any other code uses English labels and formatDateEnglish.
		if (app.getCodePreference("lan").equals("001")) {
			headerText.setText(getResources().getString(R.string.carhire_detail_header_jp));
			totalText.setText(getResources().getString(R.string.flight_ticket_booking_detail_total_price_jp));
			acText.setText(getResources().getString(R.string.carhire_result_aircon_jp));
			pickupText.setText(getResources().getString(R.string.carhire_search_pickup_date_jp));
			pickupDateText.setText(CommonHelper.formatDateLocalized(app.getCarPickupDate(), this));
			returnText.setText(getResources().getString(R.string.carhire_search_return_date_jp));
			returnDateText.setText(CommonHelper.formatDateLocalized(app.getCarReturnDate(), this));
			driverAgeHeadingText.setText(getResources().getString(R.string.carhire_search_driver_age_jp));
			bookText.setText(getResources().getString(R.string.flight_ticket_booking_detail_book_jp));

		} else {
			headerText.setText(getResources().getString(R.string.carhire_detail_header_en));
			totalText.setText(getResources().getString(R.string.flight_ticket_booking_detail_total_price_en));
			acText.setText(getResources().getString(R.string.carhire_result_aircon_en));
			pickupText.setText(getResources().getString(R.string.carhire_search_pickup_date_en));
			pickupDateText.setText(CommonHelper.formatDateEnglish(app.getCarPickupDate()));
			returnText.setText(getResources().getString(R.string.carhire_search_return_date_en));
			returnDateText.setText(CommonHelper.formatDateEnglish(app.getCarReturnDate()));
			driverAgeHeadingText.setText(getResources().getString(R.string.carhire_search_driver_age_en));
			bookText.setText(getResources().getString(R.string.flight_ticket_booking_detail_book_en));
		}

		bookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The press is logged for analytics before the agent's deep link is handed to
				// openUrl.
				trackButtonPress("skyscanner_carhire");
				CommonHelper.openUrl(intent.getStringExtra("car_agent_deeplink"), CarHireDetailActivity.this);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// finish follows the base back handling, so this detail page closes whatever that handling
		// does.
		super.onBackPressed();
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.carhire_details);

		// setupViews must run first because bindData writes into the fields it fills, and the
		// ImageLoader must exist before bindData calls display.
		setupViews();
		sendEvent("pages", TravelDoorConstants.screenCarHireDetail, "");
		imageLoader = new ImageLoader(this.getApplicationContext());
		bindData();

	}

	@Override
	protected void onStart() {
		// The activity start is reported to Google Analytics and the screen is tracked before the
		// base onStart runs; onStop reports the matching stop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenCarHireDetail);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
