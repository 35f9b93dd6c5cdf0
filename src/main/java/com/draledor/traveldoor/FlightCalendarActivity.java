/*
 * Shows a date picker for three callers, told apart by intent extras: a hotel stay (always a
 * range), a tour form (always a single date) and, by default, a flight whose mode follows the
 * application's return-trip flag. Preselected startDate and endDate strings in yyyy-MM-dd form
 * arrive as extras and seed the picker, whose selectable window runs from today to two years
 * ahead. On Done, the first and last selected dates are formatted back to yyyy-MM-dd. They are
 * then either stored on the application object or, for the tour form, returned as the activity
 * result. In range mode, a missing second date shows an alert and keeps the screen open.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FlightCalendarActivity extends SlideMenuTabActivity {

	Context context;

	public static int requestCode = 312;

	CalendarPickerView calendarView;

	ImageView ticketBack;
	TextView ticketText;
	TextView doneText;

	// Preselected dates passed in by the caller
	String startDate = "";
	String endDate = "";

	private boolean rangeMode = false;

	/**
	 * Kept so that initViews, setupCalendar and onClick all read the extras of the same launching
	 * intent.
	 */
	Intent intent;

	/**
	 * Number of years added to today to set the last selectable date.
	 */
	private final int maxYearsAhead = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flight_calendar);
		context = this;

		app = (DataApplication) getApplication();
		app.setReady(false);

		// This is the flight default. setupCalendar overrides it: Hotel always uses a range and
		// TourForm always a single date.
		rangeMode = app.isReturn();

		// Stored before initViews and setupCalendar, which both read its Hotel and TourForm flags.
		intent = getIntent();

		if (intent.hasExtra("startDate")) {
			startDate = intent.getStringExtra("startDate");
		}
		if (intent.hasExtra("endDate")) {
			endDate = intent.getStringExtra("endDate");
		}

		initViews();

		setupCalendar();

		sendEvent("pages", TravelDoorConstants.screenFlightCalendar, "");
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		String screenName = TravelDoorConstants.screenFlightCalendar;
		trackScreen(screenName);

		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ticket_back:

			onBackPressed();

			break;
		case R.id.done_text:

			String inboundDate = "";

			// In range mode the picker returns every day of the range, so the first and last
			// entries are its ends; a five-day range yields five dates, with index 0 outbound and
			// index 4 inbound.
			List<Date> dates = calendarView.getSelectedDates();

			String outboundDate = "";
			if (dates.size() > 0) {
				outboundDate = new SimpleDateFormat("yyyy-MM-dd")
						.format(dates.get(0));
			}

			// With only one date selected, the inbound date stays empty.
			if (dates.size() > 1) {
				inboundDate = new SimpleDateFormat("yyyy-MM-dd").format(dates
						.get(dates.size() - 1));
			}

			// Range mode with a single date is rejected with an alert; nothing is saved and the
			// screen stays open.
			if (rangeMode && inboundDate.length() == 0) {
				String alertMessage = "";
				if (app.getCodePreference("lan").equals("001")) {
					alertMessage = (String) this
							.getText(R.string.flight_ticket_set_condition_inbound_date_alert_jp);
				} else {
					alertMessage = (String) this
							.getText(R.string.flight_ticket_set_condition_inbound_date_alert_en);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(alertMessage)
						.setPositiveButton(
								this.getResources().getString(
										R.string.general_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				builder.show();
			} else {
				// Hotel is checked first, so it wins if both Hotel and TourForm are set.
				if (this.intent.getBooleanExtra("Hotel", false)) {
					app.setHotelCheckinDate(outboundDate);
					app.setHotelCheckoutDate(inboundDate);
				} else if (this.intent.getBooleanExtra("TourForm", false)) {
					// Only the outbound date is returned, since TourForm always runs in single
					// mode and has at most one date.
					Intent in = new Intent();
					in.putExtra("date", outboundDate);
					this.setResult(RESULT_OK, in);
				} else {
					// In single mode the inbound date is an empty string, and that empty string is
					// stored as the return date.
					app.setDepartureDate(outboundDate);
					app.setDestinationDate(inboundDate);
				}

				finish();
			}
			break;

		default:
			break;
		}
	}

	// Binds the header views and sets the localized texts
	private void initViews() {

		ticketBack = (ImageView) findViewById(R.id.ticket_back);
		ticketBack.setOnClickListener(this);

		ticketText = (TextView) findViewById(R.id.ticket_text);
		doneText = (TextView) findViewById(R.id.done_text);

		// The title follows the same Hotel, TourForm, flight priority as onClick; only "001"
		// selects Japanese.
		if (app.getCodePreference("lan").equals("001")) {
			if (this.intent.getBooleanExtra("Hotel", false)) {
				ticketText.setText(getText(R.string.hotel_stay_period_jp));
			} else if (this.intent.getBooleanExtra("TourForm", false)) {
				ticketText.setText(getText(R.string.tour_form_date_hint_jp));
			} else {
				ticketText.setText(getText(R.string.flight_calendar_title_jp));
			}
			doneText.setText(getText(R.string.flight_passenger_done_jp));
		} else {
			if (this.intent.getBooleanExtra("Hotel", false)) {
				ticketText.setText(getText(R.string.hotel_stay_period_en));
			} else if (this.intent.getBooleanExtra("TourForm", false)) {
				ticketText.setText(getText(R.string.tour_form_date_hint_en));
			} else {
				ticketText.setText(getText(R.string.flight_calendar_title_en));
			}
			doneText.setText(getText(R.string.flight_passenger_done_en));
		}

		doneText.setOnClickListener(this);
	}

	// Sets up the calendar range, selection mode and preselected dates
	private void setupCalendar() {

		// Despite its name, this moves maxYearsAhead years forward to give the picker's upper
		// bound.
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, maxYearsAhead);

		calendarView = (CalendarPickerView) findViewById(R.id.calendar_view);
		Date today = new Date();

		Locale locale = null;

		// Unlike the texts, this matches "002" explicitly; any other code uses the device's
		// default locale.
		if (app.getCodePreference("lan").equals("001")) {
			locale = Locale.JAPANESE;
		} else if (app.getCodePreference("lan").equals("002")) {
			locale = Locale.ENGLISH;
		} else {
			locale = Locale.getDefault();
		}

		// Baseline setup with today selected. Each init below rebuilds the picker and replaces
		// this setup, but the baseline stays in force if a preselected start date fails to parse.
		calendarView.init(today, nextYear.getTime(), locale).withSelectedDate(today);

		if (startDate.length() > 0) {

		}

		// Overrides the flight default from onCreate.
		if (this.intent.getBooleanExtra("Hotel", false)) {
			rangeMode = true;
		} else if (this.intent.getBooleanExtra("TourForm", false)) {
			rangeMode = false;
		}

		if (rangeMode) {
			if (startDate.length() > 0) {
				try {
					Date startDateDate = new SimpleDateFormat("yyyy-MM-dd")
							.parse(startDate);
					calendarView
							.init(today, nextYear.getTime(), locale)
							.inMode(CalendarPickerView.SelectionMode.RANGE)
							.withSelectedDate(startDateDate);

					// A parsed end date replaces the start-only selection with both ends. If the
					// end date fails to parse, the start-only range setup just made remains.
					if (endDate.length() > 0) {

						List<Date> dates = Arrays.asList(new Date[] {
								startDateDate,
								new SimpleDateFormat("yyyy-MM-dd")
										.parse(endDate) });

						calendarView
								.init(today, nextYear.getTime(), locale)
								.inMode(CalendarPickerView.SelectionMode.RANGE)
								.withSelectedDates(dates);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				calendarView.init(today, nextYear.getTime(), locale).inMode(
						CalendarPickerView.SelectionMode.RANGE);
			}
		} else {
			if (startDate.length() > 0) {
				try {
					Date startDateDate = new SimpleDateFormat("yyyy-MM-dd")
							.parse(startDate);
					calendarView
							.init(today, nextYear.getTime(), locale)
							.inMode(CalendarPickerView.SelectionMode.SINGLE)
							.withSelectedDate(startDateDate);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				calendarView.init(today, nextYear.getTime(), locale).inMode(
						CalendarPickerView.SelectionMode.SINGLE);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Runs the default back handling and then finish; no dates are saved on this path.
		super.onBackPressed();
		finish();
	}

}
