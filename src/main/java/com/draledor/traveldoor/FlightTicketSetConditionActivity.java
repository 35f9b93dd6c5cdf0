/*
 * Shows a flight search form and edits its conditions, which live on the shared DataApplication
 * object rather than in this activity. onCreate reads the direct and return flags, binds every
 * view in initViews and draws the form through showSearchConditions. onResume reads the flags
 * again and redraws, so choices made in the airport, calendar, passenger and cabin class screens
 * show up when the user comes back here. onClick routes taps: it opens those picker screens, flips
 * the direct and return flags and writes them back to the application object, swaps origin and
 * destination, and on search runs validateConditions and then a network check before opening the
 * result screen. Each alert takes a Japanese or English string, picked by whether the "lan" code
 * preference equals "001".
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.util.Calendar;

/**
 * The class registers itself as the click listener for its views and routes every tap through its
 * onClick override. The app field, sendEvent and trackScreen come from SlideMenuTabActivity.
 */
public class FlightTicketSetConditionActivity extends SlideMenuTabActivity{
	
	RelativeLayout departureAirportNameRelative;
	RelativeLayout departureAirportNameImageRelative;
	RelativeLayout destinationAirportNameRelative;
	RelativeLayout destinationAirportNameImageRelative;
	RelativeLayout departDateRelative;
	RelativeLayout returnDateRelative;
	RelativeLayout passengersRelative;
	RelativeLayout cabinClassRelative;
	
	ImageView ticketBackImage;
	ImageView currencyIcon;
	ImageView swapImage;
	ImageView directCheckImage;
	ImageView returnCheckImage;
	ImageView searchButtonImage;
	
	Context context;
	
	TextView titleText;
	TextView directText;
	TextView departText;
	TextView departDateText;
	TextView fromText;
	TextView departureAirportNameText;
	TextView fromLocationNameText;
	TextView returnText;
	TextView toText;
	TextView destinationAirportNameText;
	TextView returnDateText;
	TextView toLocationNameText;
	TextView passengersText;
	TextView cabinClassText;
	TextView searchText;
	
	TextView passengerAdultText;
	TextView passengerChildText;
	TextView passengerInfantText;
	TextView cabinClassSelectedText;

	/**
	 * Copies of the application's departure and return dates, refreshed on each
	 * showSearchConditions call. The calendar screen gets them as "startDate" and "endDate"
	 * extras.
	 */
	String departDate;
	String returnDate;
	
	/**
	 * Local mirrors of the application's direct and return flags. They are reloaded in onCreate
	 * and onResume, and the toggles in onClick write them back.
	 */
	private boolean directChecked = false;
	private boolean returnChecked = false;
	
	/**
	 * Sent as the "previousActivity" extra to the airport search screen whenever a place row is
	 * tapped.
	 */
	private final String previousActivity = "FlightSearch";
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flight_ticket_set_condition);
		context = this;
		
		// Clears the application's ready flag each time the screen is created, and onResume does
		// the same again.
		app = ((DataApplication)this.getApplication());
		app.setReady(false);

		// The flags have to be read before initViews, because initViews ends in
		// showSearchConditions, which draws the check images from these fields.
		directChecked = app.isDirect();
		returnChecked = app.isReturn();

		// On first launch onResume follows onCreate, so showSearchConditions runs twice: once here
		// through initViews and once in onResume.
		initViews();
		sendEvent("pages", TravelDoorConstants.screenFlightTicketSetCondition, "");
    }

	@Override
	public void onResume() {
		super.onResume();
		// Everything is re-read on resume because the picker screens started from onClick change
		// the application object, not this activity.
		app = ((DataApplication)this.getApplication());
		app.setReady(false);
		directChecked = app.isDirect();
		returnChecked = app.isReturn();

		showSearchConditions();
	}

	@Override
	protected void onStart() {
		// Reports the activity start to Google Analytics and tracks this screen each time the
		// activity becomes visible. onStop reports the matching stop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenFlightTicketSetCondition);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

    /**
     * Binds all views and registers this activity as their click listener. It then sets the start
     * state: place name rows hidden, return date hidden and not clickable, and the currency icon
     * matched to the theme.
     */
    private void initViews(){
    	
    	departureAirportNameRelative = (RelativeLayout) findViewById(R.id.departure_airport_name_relative);
    	departureAirportNameImageRelative = (RelativeLayout) findViewById(R.id.departure_airport_name_image_relative);
    	destinationAirportNameRelative = (RelativeLayout) findViewById(R.id.destination_airport_name_relative);
    	destinationAirportNameImageRelative = (RelativeLayout) findViewById(R.id.destination_airport_name_image_relative);
    	departDateRelative = (RelativeLayout) findViewById(R.id.depart_date_relative);
    	returnDateRelative = (RelativeLayout) findViewById(R.id.return_date_relative);
    	passengersRelative = (RelativeLayout) findViewById(R.id.passengers_relative);
    	cabinClassRelative = (RelativeLayout) findViewById(R.id.cabin_class_relative);
    	
    	departureAirportNameRelative.setOnClickListener(this);
    	departureAirportNameImageRelative.setOnClickListener(this);
    	destinationAirportNameRelative.setOnClickListener(this);
    	destinationAirportNameImageRelative.setOnClickListener(this);
    	departDateRelative.setOnClickListener(this);
    	returnDateRelative.setOnClickListener(this);
    	passengersRelative.setOnClickListener(this);
    	cabinClassRelative.setOnClickListener(this);
    	
    	// The name rows stay hidden until a place is stored. showSearchConditions then hides the
    	// image row and shows the name row for that side.
    	departureAirportNameRelative.setVisibility(View.GONE);
    	destinationAirportNameRelative.setVisibility(View.GONE);

    	// The return date row only opens the calendar after the return box is checked. Both
    	// showSearchConditions and the return toggle in onClick switch it on.
    	returnDateRelative.setClickable(false);
    	
    	ticketBackImage = (ImageView) findViewById(R.id.ticket_back);
        currencyIcon = (ImageView) findViewById(R.id.currency_icon);
        swapImage = (ImageView) findViewById(R.id.swap_image);
        directCheckImage = (ImageView) findViewById(R.id.direct_check_image);
    	returnCheckImage = (ImageView) findViewById(R.id.return_check_image);
    	searchButtonImage = (ImageView) findViewById(R.id.search_btn);
    	
    	ticketBackImage.setOnClickListener(this);
    	currencyIcon.setOnClickListener(this);
    	swapImage.setOnClickListener(this);
    	directCheckImage.setOnClickListener(this);
    	returnCheckImage.setOnClickListener(this);
    	searchButtonImage.setOnClickListener(this);
    	
    	titleText = (TextView) findViewById(R.id.title_text);
    	directText = (TextView) findViewById(R.id.direct_text);
    	departText = (TextView) findViewById(R.id.depart_text);
    	departureAirportNameText = (TextView) findViewById(R.id.departure_airport_name_text);
    	departDateText = (TextView) findViewById(R.id.depart_date_text);
    	fromText = (TextView) findViewById(R.id.from_text);
    	fromLocationNameText = (TextView) findViewById(R.id.from_location_name_text);
    	returnText = (TextView) findViewById(R.id.return_text);
    	destinationAirportNameText = (TextView) findViewById(R.id.destination_airport_name_text);
    	returnDateText = (TextView) findViewById(R.id.return_date_text);
    	toText = (TextView) findViewById(R.id.to_text);
    	toLocationNameText = (TextView) findViewById(R.id.to_location_name_text);
    	passengersText = (TextView) findViewById(R.id.passengers_text);
    	passengerAdultText = (TextView) findViewById(R.id.passenger_adult_text);
    	passengerChildText = (TextView) findViewById(R.id.passenger_child_text);
    	passengerInfantText = (TextView) findViewById(R.id.passenger_infant_text);
    	cabinClassText = (TextView) findViewById(R.id.cabin_class_text);
    	cabinClassSelectedText = (TextView) findViewById(R.id.cabin_class_selected_text);
    	searchText = (TextView) findViewById(R.id.search_text);
		
		returnDateText.setVisibility(View.GONE);

		// A theme other than the red one gets the alternate currency drawable, and the red theme
		// keeps the layout's own icon.
		if ( ! AppUtils.isThemeRed(getResources())){
			currencyIcon.setImageDrawable(getResources().getDrawable(R.drawable.flight_ticket_set_condition_currency_oem));
		}
    	
    	// This must stay the last step, because showSearchConditions writes into every view bound
    	// above.
    	showSearchConditions();
    	
    }
    
    /**
     * Splits the date string on '-' and needs at least three parts, taken as year, month and day;
     * fewer parts throw ArrayIndexOutOfBoundsException. The text is built as year + year string +
     * month + month string + day + day string, with month and day passed through
     * AppUtils.stripLeadingZero first.
     */
    private void setJapaneseDate(TextView dateText, String dateString){
    	String[] splitDate = dateString.split("-");
    	String mon = AppUtils.stripLeadingZero(splitDate[1]);
    	String day = AppUtils.stripLeadingZero(splitDate[2]);
    	dateText.setText(splitDate[0] + getText(R.string.year) + mon + getText(R.string.month) + day + getText(R.string.day));
    }
    
    /**
     * Uses the same three '-' parts but builds the text in day-month-year order, separated by
     * spaces: stripped day, then AppUtils.getMonthAbbrev of the month part, then the year part
     * unchanged.
     */
    private void setEnglishDate(TextView dateText, String dateString){
    	    	
    	String[] splitDate = dateString.split("-");
    	String mon = AppUtils.getMonthAbbrev(splitDate[1]);
    	
    	dateText.setText(AppUtils.stripLeadingZero(splitDate[2]) + " " + mon + " " + splitDate[0]);
    }
    
    /**
     * Shows a dialog whose message is the given text and whose single OK button cancels the
     * dialog. It is built on the context saved in onCreate.
     */
    private void showAlert(String title){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(title).setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
	        }
        });
		builder.show();
    }
    
    /**
     * Redraws every label, date, place, passenger line and cabin class from the application
     * object. It uses the views bound in initViews, so it must not run before them. When
     * the stored "lan" code is "001" the _jp strings are used; any other value falls back to _en.
     */
    private void showSearchConditions(){
    	
    	departDate = app.getDepartureDate();
    	returnDate = app.getDestinationDate();
    	
    	if (app.getCodePreference("lan").equals("001")){
    		titleText.setText(getText(R.string.flight_ticket_set_condition_title_jp));
    		directText.setText(getText(R.string.flight_ticket_set_condition_direct_jp));
    		departText.setText(getText(R.string.flight_ticket_set_condition_depart_jp));
    		fromText.setText(getText(R.string.flight_ticket_set_condition_from_jp));
    		fromLocationNameText.setText(getText(R.string.flight_ticket_set_condition_add_depart_jp));
    		returnText.setText(getText(R.string.flight_ticket_set_condition_return_jp));
    		toText.setText(getText(R.string.flight_ticket_set_condition_to_jp));
    		toLocationNameText.setText(getText(R.string.flight_ticket_set_condition_add_destination_jp));
    		passengersText.setText(getText(R.string.flight_ticket_set_condition_passengers_jp));
    		cabinClassText.setText(getText(R.string.flight_ticket_set_condition_cabin_class_jp));
    		searchText.setText(getText(R.string.flight_ticket_set_condition_search_jp));

			// A date is drawn only when it is non-empty. An empty date leaves whatever text the
			// view already had, and the return date view's own text is only cleared by the return
			// toggle in onClick.
			if (departDate != null && departDate.length() > 0){
				setJapaneseDate(departDateText, departDate);
			}
			if (returnDate != null && returnDate.length() > 0){
				setJapaneseDate(returnDateText, returnDate);
			}

    	} else {
    		titleText.setText(getText(R.string.flight_ticket_set_condition_title_en));
    		directText.setText(getText(R.string.flight_ticket_set_condition_direct_en));
    		departText.setText(getText(R.string.flight_ticket_set_condition_depart_en));
    		fromText.setText(getText(R.string.flight_ticket_set_condition_from_en));
    		fromLocationNameText.setText(getText(R.string.flight_ticket_set_condition_add_depart_en));
    		returnText.setText(getText(R.string.flight_ticket_set_condition_return_en));
    		toText.setText(getText(R.string.flight_ticket_set_condition_to_en));
    		toLocationNameText.setText(getText(R.string.flight_ticket_set_condition_add_destination_en));
    		passengersText.setText(getText(R.string.flight_ticket_set_condition_passengers_en));
    		cabinClassText.setText(getText(R.string.flight_ticket_set_condition_cabin_class_en));
    		searchText.setText(getText(R.string.flight_ticket_set_condition_search_en));

			if (departDate != null && departDate.length() > 0){
				setEnglishDate(departDateText, departDate);
			}
			if (returnDate != null && returnDate.length() > 0){
				setEnglishDate(returnDateText, returnDate);
			}
    	}
    	
    	// direct and return checks
    	if (directChecked){
    		directCheckImage.setBackgroundResource(R.drawable.flight_ticket_set_condition_check);
    	} else {
    		directCheckImage.setBackgroundResource(R.drawable.flight_ticket_set_condition_uncheck);
    	}
    	// Only the checked case changes views here. The unchecked look comes from the start state
    	// in initViews or from unchecking in onClick.
    	if (returnChecked){
    		returnCheckImage.setBackgroundResource(R.drawable.flight_ticket_set_condition_check);
    		returnDateText.setVisibility(View.VISIBLE);
        	returnDateRelative.setClickable(true);
    	}

		String departPlace = app.getDepartureAirportName();
		// The place id is split on '-', and its first part is shown as the short code in the name
		// row, while the full airport name goes to the location label. An empty id splits to a
		// single empty part, so index 0 is always present.
		String[] departPlaceSplit = app.getDeparturePlaceId().split("-");
		if (departPlace.length() > 0){
			departureAirportNameImageRelative.setVisibility(View.GONE);
			departureAirportNameRelative.setVisibility(View.VISIBLE);
			departureAirportNameText.setText(departPlaceSplit[0]);
			fromLocationNameText.setText(departPlace);
		}

		String destinationPlace = app.getDestinationAirportName();
		String[] destinationPlaceSplit = app.getDestinationPlaceId().split("-");
		if (destinationPlace.length() > 0) {
			destinationAirportNameImageRelative.setVisibility(View.GONE);
			destinationAirportNameRelative.setVisibility(View.VISIBLE);
			destinationAirportNameText.setText(destinationPlaceSplit[0]);
			toLocationNameText.setText(destinationPlace);
		}

		// The swap button only looks enabled when both places are set. The swap case in onClick
		// checks the same condition before it does anything.
		if (departPlace.length() > 0 && destinationPlace.length() > 0){
			swapImage.setBackground(getResources().getDrawable(R.drawable.flight_ticket_set_condition_swap_btn));
		} else {
			swapImage.setBackground(getResources().getDrawable(R.drawable.flight_ticket_set_condition_swap_disabled));
		}

		int adultNumber = app.getAdultNum();
		int childNumber = app.getChildNum();
		int infantNumber = app.getInfantNum();
		String adultString;
		String childString;
		String infantString;
		if (app.getCodePreference("lan").equals("001")){
			adultString = (String)getText(R.string.flight_passenger_adult_jp);
			childString = (String)getText(R.string.flight_passenger_child_jp);
			infantString = (String)getText(R.string.flight_passenger_infant_jp);
		} else {
			adultString = (String)getText(R.string.flight_passenger_adult_en);
			childString = (String)getText(R.string.flight_passenger_child_en);
			infantString = (String)getText(R.string.flight_passenger_infant_en);
		}
		// Each passenger line reads label, space, the multiplier string, space, count; two adults,
		// for example, give the adult label, the multiplier string and "2". A count of zero hides
		// that line.
		String multiString = (String) getText(R.string.flight_ticket_result_multi);
		if (adultNumber == 0){
			passengerAdultText.setVisibility(View.GONE);
		} else {
			passengerAdultText.setVisibility(View.VISIBLE);
			passengerAdultText.setText(adultString + " " + multiString + " " + adultNumber);
		}
		if (childNumber == 0){
			passengerChildText.setVisibility(View.GONE);
		} else {
			passengerChildText.setVisibility(View.VISIBLE);
			passengerChildText.setText(childString + " " + multiString + " " + childNumber);
		}
		if (infantNumber == 0){
			passengerInfantText.setVisibility(View.GONE);
		} else {
			passengerInfantText.setVisibility(View.VISIBLE);
			passengerInfantText.setText(infantString + " " + multiString + " " + infantNumber);
		}

		String cabinClass = app.getCabinClass();
		String economyString = "";
		String returnString = "";
		String businessString = "";
		String firstClassString = "";

		// The four class checks form a cascade. Each one either takes its own label or inherits
		// the result of the check before it, so the final string is the label of whichever class
		// matched. For "Business", economyString stays "", returnString inherits "",
		// businessString gets the business label and firstClassString inherits it.
		if (cabinClass.equals("Economy")) {
			if (app.getCodePreference("lan").equals("001")) {
				economyString = (String)getText(R.string.flight_cabin_class_economy_jp);
			} else {
				economyString = (String)getText(R.string.flight_cabin_class_economy_en);
			}
		}
		if (cabinClass.equals("PremiumEconomy")) {
			if (app.getCodePreference("lan").equals("001")) {
				returnString = (String)getText(R.string.flight_cabin_class_premium_economy_jp);
			} else {
				returnString = (String)getText(R.string.flight_cabin_class_premium_economy_en);
			}
		} else {
			returnString = economyString;
		}
		if (cabinClass.equals("Business")) {
			if (app.getCodePreference("lan").equals("001")) {
				businessString = (String)getText(R.string.flight_cabin_class_business_jp);
			} else {
				businessString = (String)getText(R.string.flight_cabin_class_business_en);
			}
		} else {
			businessString = returnString;
		}
		if (cabinClass.equals("First")) {
			if (app.getCodePreference("lan").equals("001")) {
				firstClassString = (String)getText(R.string.flight_cabin_class_first_class_jp);
			} else {
				firstClassString = (String)getText(R.string.flight_cabin_class_first_class_en);
			}
		} else {
			firstClassString = businessString;
		}
		// An unrecognised cabin class string leaves every step empty, so the selected text is set
		// to "".
		cabinClassSelectedText.setText(firstClassString);
    }

    /**
     * Returns true only when the search can run. Checks that fail with a message stop at the first
     * problem found, in this order: origin, destination, departure date, then return date when
     * return is checked. After that comes the past-date test.
     */
    private boolean validateConditions(){
    	
    	String departPlaceId = app.getDeparturePlaceId();
    	String destinationPlaceId = app.getDestinationPlaceId();
    	String departureDate = app.getDepartureDate();
    	String returnDate = app.getDestinationDate();
    	String cabinClass = app.getCabinClass();
    	int adultNum = app.getAdultNum();
    	int childNum = app.getChildNum();
    	int infantNum = app.getInfantNum();
    	
    	// The split runs before any checks, but its parts are only read in the final else branch.
    	// That branch is reached only once the departure date is non-empty.
    	String[] seperatedDate = departureDate.split("-");
    	int datesAreValid = 0;
    	
    	if (departPlaceId.length() == 0){
    		showOriginAlert();
    	} else if (destinationPlaceId.length() == 0){
    		showDestinationAlert();
    	} else if (departureDate.length() == 0){
    		showOutboundDateAlert();
    	} else if (returnDate.length() == 0 && returnChecked){
    		showInboundDateAlert();
    	} else {
			try {
				int year = Integer.parseInt(AppUtils.stripLeadingZero(seperatedDate[0]));
				int month = Integer.parseInt(AppUtils.stripLeadingZero(seperatedDate[1]));
				int day = Integer.parseInt(AppUtils.stripLeadingZero(seperatedDate[2]));

				Calendar departCal = Calendar.getInstance();
				// Calendar months are zero-based, so the parsed month is lowered by one. Hours,
				// minutes, seconds and milliseconds are zeroed on both calendars so that compareTo
				// compares whole days only.
				departCal.set(year, month - 1, day, 0, 0, 0);
				departCal.set(Calendar.MILLISECOND, 0);


				Calendar currentCal = Calendar.getInstance();
				int nowYear = currentCal.get(Calendar.YEAR);
				int nowMonth = currentCal.get(Calendar.MONTH);
				int nowDay = currentCal.get(Calendar.DAY_OF_MONTH);

				currentCal.set(nowYear, nowMonth, nowDay, 0, 0, 0);
				currentCal.set(Calendar.MILLISECOND, 0);
				// compareTo gives a negative number for a departure before today, 0 for today and
				// a positive number for later. A departure today therefore passes.
				datesAreValid = departCal.compareTo(currentCal);

				if (datesAreValid < 0) {
					showPreviousDateAlert();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	    	    	
    	// This check also needs a cabin class and at least one passenger of any kind. Those two
    	// cases show no alert, so the method just returns false and the search tap does nothing.
    	if (departPlaceId.length() > 0 && destinationPlaceId.length() > 0 && departureDate.length() > 0 && cabinClass.length() > 0 &&
    			(adultNum > 0 || childNum > 0 || infantNum > 0) && (datesAreValid >= 0)){
    		// With return checked, a return date must also be present, and otherwise the method
    		// falls through to false.
    		if (returnChecked){
    			if (returnDate.length() > 0){
    				return true;
    			}
    		} else {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Shows the network alert in the language chosen by the "lan" preference. It is used when
     * validation passes but AppUtils.isNetworkAvailable reports no connection.
     */
    private void showNetworkAlert(){
    	String networkString = "";
    	if (app.getCodePreference("lan").equals("001")){
    		networkString = (String) getText(R.string.slide_network_alert_jp);
    	} else {
    		networkString = (String) getText(R.string.slide_network_alert_en);
    	}
    	
    	showAlert(networkString);
    }
    
    private void showOriginAlert(){
    	String titleString = "";
    	if (app.getCodePreference("lan").equals("001")){
    		titleString = (String) getText(R.string.flight_ticket_set_condition_origin_place_alert_jp);
    	} else {
    		titleString = (String) getText(R.string.flight_ticket_set_condition_origin_place_alert_en);
    	}    	
    	showAlert(titleString);
    }

    private void showDestinationAlert(){
    	String titleString = "";
    	if (app.getCodePreference("lan").equals("001")){
    		titleString = (String) getText(R.string.flight_ticket_set_condition_destination_place_alert_jp);
    	} else {
    		titleString = (String) getText(R.string.flight_ticket_set_condition_destination_place_alert_en);
    	}
    	showAlert(titleString);
    }

    private void showPreviousDateAlert(){
    	String titleString = "";
    	if (app.getCodePreference("lan").equals("001")){
    		titleString = (String) getText(R.string.flight_ticket_set_condition_outbound_previous_date_alert_jp);
    	} else {
    		titleString = (String) getText(R.string.flight_ticket_set_condition_outbound_previous_date_alert_en);
    	}
    	showAlert(titleString);
    }
    
    private void showOutboundDateAlert(){
    	String titleString = "";
    	if (app.getCodePreference("lan").equals("001")){
    		titleString = (String) getText(R.string.flight_ticket_set_condition_outbound_date_alert_jp);
    	} else {
    		titleString = (String) getText(R.string.flight_ticket_set_condition_outbound_date_alert_en);
    	}
    	showAlert(titleString);
    }
    
    private void showInboundDateAlert(){
    	String titleString = "";
    	if (app.getCodePreference("lan").equals("001")){
    		titleString = (String) getText(R.string.flight_ticket_set_condition_inbound_date_alert_jp);
    	} else {
    		titleString = (String) getText(R.string.flight_ticket_set_condition_inbound_date_alert_en);
    	}
    	showAlert(titleString);
    }
    
    @Override
	public void onBackPressed() {
    	// When this screen is the task's root, TopActivity is started before finishing, so the
    	// user lands on it instead of leaving the task with no activity. In every case the
    	// activity then finishes.
    	if (this.isTaskRoot()){
        	startActivity(new Intent(this, TopActivity.class));
    	}
    	
    	finish();
    }

    @Override
    public void onClick(View view) {

        // Every tap goes to the superclass first, and only then is it matched against this
        // screen's view ids.
        super.onClick(view);
    	
        switch (view.getId()) {
        
        case R.id.currency_icon :
        	
        	Intent intent = new Intent();
        	intent.setClass(getApplicationContext(), FlightCurrencyActivity.class);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.ticket_back :
        	
        	onBackPressed();
        	
        	break;
        
        // Both the name row and the image row for a side open the same airport search screen. The
        // departure rows pass "isFromDepart" as 1, and the destination rows below pass
        // "isFromDestination" as 1.
        case R.id.departure_airport_name_relative :
        	
        	intent = new Intent();
        	intent.putExtra("previousActivity", previousActivity);
        	intent.putExtra("isFromDepart", 1);
        	intent.setClass(getApplicationContext(), FlightSearchAirportActivity.class);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.departure_airport_name_image_relative :
        	
        	intent = new Intent();
        	intent.putExtra("previousActivity", previousActivity);
        	intent.putExtra("isFromDepart", 1);
        	intent.setClass(getApplicationContext(), FlightSearchAirportActivity.class);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.destination_airport_name_relative :
        	
        	intent = new Intent();
        	intent.putExtra("previousActivity", previousActivity);
        	intent.putExtra("isFromDestination", 1);
        	intent.setClass(getApplicationContext(), FlightSearchAirportActivity.class);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.destination_airport_name_image_relative :
        	
        	intent = new Intent();
        	intent.putExtra("previousActivity", previousActivity);
        	intent.putExtra("isFromDestination", 1);
        	intent.setClass(getApplicationContext(), FlightSearchAirportActivity.class);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.swap_image :

			String departPlace = app.getDepartureAirportName();
			String[] departPlaceSplit = app.getDeparturePlaceId().split("-");
			String destinationPlace = app.getDestinationAirportName();
			String[] destinationPlaceSplit = app.getDestinationPlaceId().split("-");

			// Nothing is swapped unless both places are set. Each place id must have at least two
			// '-'-separated parts here, because indexes 0 and 1 are read. The views and the
			// application object are updated together, so a later redraw shows the swapped places.
			if (departPlace.length() > 0 && destinationPlace.length() > 0) {

				departureAirportNameText.setText(destinationPlaceSplit[0]);
				fromLocationNameText.setText(destinationPlace);

				destinationAirportNameText.setText(departPlaceSplit[0]);
				toLocationNameText.setText(departPlace);

				app.setDepartureAirportName(destinationPlace);
				// Each id is rebuilt from only its first two parts. An id of "A-B", for example,
				// is stored as "A-B" on the other side.
				app.setDeparturePlaceId(destinationPlaceSplit[0]+"-"+destinationPlaceSplit[1]);

				app.setDestinationAirportName(departPlace);
				app.setDestinationPlaceId(departPlaceSplit[0]+"-"+departPlaceSplit[1]);
			}
        	
        	break;
        	
        case R.id.direct_check_image :
        	
        	if (!directChecked){
        		directCheckImage.setBackgroundResource(R.drawable.flight_ticket_set_condition_check);
        		directChecked = true;
        	} else {
        		directCheckImage.setBackgroundResource(R.drawable.flight_ticket_set_condition_uncheck);
        		directChecked = false;
        	}
        	// The new flag is saved to the application object so that onResume, which reads it
        	// back, keeps the user's choice.
        	app.setDirect(directChecked);
        	
        	break;
        	
        case R.id.depart_date_relative :
        	
        	intent = new Intent();
        	intent.setClass(getApplicationContext(), FlightCalendarActivity.class);
        	// The calendar always gets the departure date as "startDate" and gets "endDate" only
        	// for a return trip. Both values come from the fields refreshed in
        	// showSearchConditions.
        	intent.putExtra("startDate", departDate);
        	if (returnChecked){
        		intent.putExtra("endDate", returnDate);
        	}
        	startActivity(intent);
        	
        	break;
        	
        // This row only receives taps while return is checked, because initViews and the
        // unchecking branch below set it not clickable.
        case R.id.return_date_relative :
        	
        	intent = new Intent();
        	intent.setClass(getApplicationContext(), FlightCalendarActivity.class);
        	intent.putExtra("startDate", departDate);
        	intent.putExtra("endDate", returnDate);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.return_check_image :
        	
        	if (!returnChecked){
        		
        		returnCheckImage.setBackgroundResource(R.drawable.flight_ticket_set_condition_check);
        		returnDateText.setVisibility(View.VISIBLE);
            	returnDateRelative.setClickable(true);
        		returnChecked = true;
        		
        	} else {
        		
        		// Unchecking return clears the stored and shown return date, so neither
        		// validateConditions nor a later redraw sees a stale date. The row is also made
        		// unclickable again.
        		app.setDestinationDate("");
        		returnDate = "";
        		returnDateText.setText("");
        		returnCheckImage.setBackgroundResource(R.drawable.flight_ticket_set_condition_uncheck);
        		returnDateText.setVisibility(View.GONE);
            	returnDateRelative.setClickable(false);
        		returnChecked = false;
        		
        	}
        	// Saves the flag for onResume, which reads it back from the application object.
        	app.setIsReturn(returnChecked);
        	
        	break;
        	
        case R.id.passengers_relative :
        	
        	intent = new Intent();
        	intent.setClass(getApplicationContext(), FlightPassengerActivity.class);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.cabin_class_relative :
        	
        	intent = new Intent();
        	intent.setClass(getApplicationContext(), FlightCabinClassActivity.class);
        	startActivity(intent);
        	
        	break;
        	
        case R.id.search_btn :
        	
        	// Validation failures already showed their own alerts, so this branch only adds the
        	// network alert. The result activity gets no extras.
        	if (this.validateConditions()){
        		if (AppUtils.isNetworkAvailable(context)){
        			intent = new Intent();
                	intent.setClass(getApplicationContext(), FlightTicketResultActivity.class);
                	startActivity(intent);
        		} else {
        			showNetworkAlert();
        		}
        	}
        	
        	break;
        }
    }
}
