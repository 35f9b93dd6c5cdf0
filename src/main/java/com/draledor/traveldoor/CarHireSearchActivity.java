/*
 * Drives the car hire search form. It collects the pickup and return locations, dates, times and
 * driver age, shows them with localized labels, and stores each choice on the shared app object.
 * onResume reloads the saved values. applyDate and applyTime write each change to the fields, the
 * labels and app together. isValidTime and isReturnAfterPickup check the values before a search
 * starts. Times come from one of two TimePickerDialog subclasses chosen by SDK level, both
 * steering minutes toward 00 and 30, and Handler message 0 redraws the return-location controls
 * whenever isDifferentLocation changes or the screen resumes.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.DateRangePickerDialog;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CarHireSearchActivity extends SlideMenuTabActivity {

	/**
	 * Set to the current moment in onResume and used as the earliest pickup date and as the
	 * reference day in isValidTime; it is null until the first onResume.
	 */
	private Date today;
	/**
	 * Built in onResume from datePattern; applyDate, isValidTime and the CommonHelper date checks
	 * all parse or format through it, so it must exist before any of them run.
	 */
	SimpleDateFormat dateFormat;

	/**
	 * Inclusive bounds of the driver age spinner: 21 to 75 gives 55 entries, and an age maps to
	 * its spinner position by subtracting minDriverAge.
	 */
	private final int minDriverAge=21;
	private final int maxDriverAge=75;
	/**
	 * Sent as the previousActivity extra when the airport search screen is opened.
	 */
	private final String previousActivityName="CarSearch";
	/**
	 * Cached SDK level that picks between the two time picker dialogs and decides whether
	 * setMinDate is applied on the date picker.
	 */
	private int sdkVersion;
	/**
	 * Shared with the date picker callback and, with HH:mm appended, with isReturnAfterPickup; the
	 * dates stored on app are strings in this form.
	 */
	public final String datePattern="yyyy-MM-dd";

	// UI Elements
	private TextView titleText;
	private ImageView backIcon;
	private ImageView currencyIcon;
	private ImageView swapIcon;

	private ImageView fromIcon;
	private TextView fromText;
	private TextView fromLocationText;

	private ImageView toIcon;
	private TextView toText;
	private TextView toLocationText;

	private RelativeLayout differentLocationLayout;
	private ImageView differentLocationCheck;
	private TextView returnLocationQuestionText;

	private ImageView pickupTimeIcon;
	private ImageView returnTimeIcon;

	private TextView pickupText;
	private TextView pickupDateText;
	private TextView pickupTimeText;

	private TextView returnText;
	private TextView returnDateText;
	private TextView returnTimeText;

	private ImageView driverAgeHelpIcon;
	private TextView driverAgeText;
	private Spinner driverAgeSpinner;

	private LinearLayout searchButton;
	private TextView searchText;

	/**
	 * Holds the driver ages, not hours, for the spinner.
	 */
	private ArrayAdapter<Integer> hourAdapter;
	private Integer[] ageOptions;
	
	// Dates and Times
	private Date pickupDate;
	/**
	 * Local copies of the HH:mm time strings; applyTime keeps them matched with the values on app,
	 * and the time pickers open on them.
	 */
	private String pickupTime;
	/**
	 * Compared with pickupDate in applyDate; while it is null, the next pickup date applied pushes
	 * the return date to the following day.
	 */
	private Date returnDate;
	private String returnTime;
	/**
	 * Chosen once in initViews from the language preference and read by every message to pick the
	 * _jp or _en string.
	 */
	private Boolean isJapanese=false;
	/**
	 * Not restored from app, so each new instance starts with false; it gates the return location
	 * picker, the swap icon look and the return location check in validation.
	 */
	private Boolean isDifferentLocation=false;
	
	/**
	 * Must run after setContentView, since every lookup here goes through findViewById on the
	 * carhire_search layout; it routes all clickable views to this activity's onClick and fills
	 * the age spinner.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.carhire_title_text);
		backIcon =(ImageView)findViewById(R.id.carhire_search_back);
		currencyIcon = (ImageView)findViewById(R.id.currency_icon);
		swapIcon = (ImageView) findViewById(R.id.carhire_swap_image);

		fromIcon = (ImageView)findViewById(R.id.carhire_from_icon_image);
		fromText = (TextView)findViewById(R.id.carhire_from_text);
		fromLocationText = (TextView)findViewById(R.id.carhire_from_location_text);

		toIcon = (ImageView)findViewById(R.id.carhire_to_icon_image);
		toText = (TextView)findViewById(R.id.carhire_to_text);
		toLocationText = (TextView)findViewById(R.id.carhire_to_location_text);

		differentLocationLayout = (RelativeLayout)findViewById(R.id.return_different_location_relative);
		differentLocationCheck = (ImageView)findViewById(R.id.carhire_diff_location_check_img);
		returnLocationQuestionText = (TextView)findViewById(R.id.carhire_return_location_qn_text);

		pickupTimeIcon = (ImageView)findViewById(R.id.carhire_pickup_time_image);
		returnTimeIcon = (ImageView)findViewById(R.id.carhire_return_time_image);

		pickupText = (TextView)findViewById(R.id.carhire_pickup_text);
		pickupDateText = (TextView)findViewById(R.id.carhire_pickup_date_text);
		pickupTimeText = (TextView)findViewById(R.id.carhire_pickup_time_text);

		returnText = (TextView)findViewById(R.id.carhire_return_text);
		returnDateText = (TextView)findViewById(R.id.carhire_return_date_text);
		returnTimeText = (TextView)findViewById(R.id.carhire_return_time_text);

		driverAgeHelpIcon = (ImageView)findViewById(R.id.driver_age_help_img);
		driverAgeText = (TextView)findViewById(R.id.driver_age_text);
		driverAgeSpinner  = (Spinner)findViewById(R.id.driver_age_selector);

		searchButton = (LinearLayout)findViewById(R.id.carhire_search_btn);
		searchText = (TextView)findViewById(R.id.search_text);

		// Non-red themes get the alternate currency icon, while the red theme keeps the layout's
		// default.
		if(!AppUtils.isThemeRed(getResources())){
			currencyIcon.setImageDrawable(getResources().getDrawable(R.drawable.flight_ticket_set_condition_currency_oem));
		}

		sdkVersion = Build.VERSION.SDK_INT;

		// A "lan" preference of "001" selects the _jp string set for every label, and any other
		// value falls back to the _en set.
		if (app.getCodePreference("lan").equalsIgnoreCase("001")) {
			isJapanese=true;
			titleText.setText(getResources().getText(R.string.carhire_search_header_jp));
			fromText.setText(getResources().getText(R.string.carhire_search_from_jp));
			toText.setText(getResources().getText(R.string.carhire_search_to_jp));
			fromLocationText.setText(getResources().getText(R.string.carhire_search_pickup_airport_jp));
			toLocationText.setText(getResources().getText(R.string.carhire_search_return_airport_jp));
			returnLocationQuestionText.setText(getResources().getText(R.string.carhire_search_return_location_diff_jp));
			pickupText.setText(getResources().getText(R.string.carhire_search_pickup_date_jp));
			returnText.setText(getResources().getText(R.string.carhire_search_return_date_jp));
			driverAgeText.setText(getResources().getText(R.string.carhire_search_driver_age_jp));
			searchText.setText(getResources().getText(R.string.flight_ticket_set_condition_search_jp));
		}else{
			isJapanese=false;
			titleText.setText(getResources().getText(R.string.carhire_search_header_en));
			fromText.setText(getResources().getText(R.string.carhire_search_from_en));
			toText.setText(getResources().getText(R.string.carhire_search_to_en));
			fromLocationText.setText(getResources().getText(R.string.carhire_search_pickup_airport_en));
			toLocationText.setText(getResources().getText(R.string.carhire_search_return_airport_en));
			returnLocationQuestionText.setText(getResources().getText(R.string.carhire_search_return_location_diff_en));
			pickupText.setText(getResources().getText(R.string.carhire_search_pickup_date_en));
			returnText.setText(getResources().getText(R.string.carhire_search_return_date_en));
			driverAgeText.setText(getResources().getText(R.string.carhire_search_driver_age_en));
			searchText.setText(getResources().getText(R.string.flight_ticket_set_condition_search_en));

		}
		backIcon.setOnClickListener(this);
		currencyIcon.setOnClickListener(this);
		swapIcon.setOnClickListener(this);

		fromIcon.setOnClickListener(this);
		toIcon.setOnClickListener(this);
		
		differentLocationLayout.setOnClickListener(this);

		pickupText.setOnClickListener(this);
		pickupDateText.setOnClickListener(this);
		pickupTimeIcon.setOnClickListener(this);
		pickupTimeText.setOnClickListener(this);

		returnText.setOnClickListener(this);
		returnDateText.setOnClickListener(this);
		returnTimeIcon.setOnClickListener(this);
		returnTimeText.setOnClickListener(this);

		driverAgeHelpIcon.setOnClickListener(this);

		searchButton.setOnClickListener(this);

		// Fills the array with consecutive ages, so position 0 holds 21 and position 54 holds 75.
		ageOptions=new Integer[maxDriverAge-minDriverAge+1];
		int i=0;
		for(int j=minDriverAge;j<=maxDriverAge;j++)
		{
			ageOptions[i]=j;
			i++;
		}

		hourAdapter = new ArrayAdapter<Integer>(this,android.R.layout.simple_spinner_item, ageOptions);
		hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		driverAgeSpinner.setAdapter(hourAdapter);
		// Restores the saved age; for a saved age of 30 the selection is 30 - 21 = 9, so the saved
		// age has to lie in 21..75 for the position to exist.
		driverAgeSpinner.setSelection(app.getCarDriverAge()-minDriverAge);

		driverAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Each selection is written straight to app, and ages 21 to 24 also get a long
				// toast with the underage warning.
				app.setCarDriverAge(ageOptions[position]);
				if(ageOptions[position]<25){
					if(isJapanese){
						Toast.makeText(CarHireSearchActivity.this, getResources().getText(R.string.carhire_search_underage_driver_alert_jp), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(CarHireSearchActivity.this, getResources().getText(R.string.carhire_search_underage_driver_alert_en), Toast.LENGTH_LONG).show();
					}
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}
	
	// Current time rounded up to the next half hour
	public String getNextHalfHourTime() {
		
		Calendar cal = Calendar.getInstance();
		int min = cal.get(Calendar.MINUTE);
		// For example, 10:07 has remainder 7 and becomes 10:30, and 10:30 becomes 11:00. At 23:45
		// the result is 00:00 and the day change is dropped.
		int rem = min%30;
		if(rem!=0){
			cal.add(Calendar.MINUTE,30-rem );
		}else{
			cal.add(Calendar.MINUTE,30);
		}
		return formatTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
		
	}
	
	/**
	 * DecimalFormat "00" pads to at least two digits: 7 gives "07", while 123 stays "123".
	 */
	public String formatTwoDigits(int val) {
		 DecimalFormat df=new DecimalFormat("00"); 
		 return df.format(val);
	}

	/**
	 * Every time string stored here is built this way, so hour 9 and minute 0 become "09:00", the
	 * form parseTime splits back apart.
	 */
	public String formatTime(int hour, int min) {

		return formatTwoDigits(hour) + ":" + formatTwoDigits(min);
	}

	/**
	 * Parses the current time string to open the dialog on it, then applies the chosen value
	 * through applyTime. For a pickup time that isValidTime rejects, a toast is shown and the next
	 * half hour is used instead. Otherwise hours 1 to 5 only raise a working-hours toast and the
	 * chosen time is kept, and hour 0 gets no warning because the test is hourOfDay > 0.
	 */
	public void showTimePicker(final Boolean isPickupDate,String time) {
		Integer[] values;
		values=parseTime(time);
		
		// HONEYCOMB and later use the half-hour dialog, whose minute wheel has two slots; older
		// versions use the dialog that snaps single minute steps.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			new HalfHourTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
					Log.i("", "onTimeSet: "+minute);
					String t = formatTime( hourOfDay, minute);
					if (!isValidTime(t) && isPickupDate) {
						if(isJapanese){
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_valid_future_time_jp),
									Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_valid_future_time_en),
									Toast.LENGTH_SHORT).show();
						}
						
						t =getNextHalfHourTime();
					}else if((hourOfDay > 0 && hourOfDay<6)){
						if(isJapanese){
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_working_hours_jp),
									Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_working_hours_en),
									Toast.LENGTH_SHORT).show();
						}
					}
					applyTime(isPickupDate, t);

				}
			}, values[0], values[1], true).show();
		} else {
			new MinuteSnapTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
					Log.i("", "onTimeSet: "+minute);
					String t = formatTime( hourOfDay, minute);
					if (!isValidTime(t) && isPickupDate) {
						if(isJapanese){
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_valid_future_time_jp),
									Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_valid_future_time_en),
									Toast.LENGTH_SHORT).show();
						}
						
						t =getNextHalfHourTime();
					}else if((hourOfDay > 0 && hourOfDay<6)){
						if(isJapanese){
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_working_hours_jp),
									Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(CarHireSearchActivity.this, getResources().getString(R.string.carhire_select_working_hours_en),
									Toast.LENGTH_SHORT).show();
						}
					}
					applyTime(isPickupDate, t);

				}
			}, values[0], values[1], true).show();
		}
	}
	
	
	/**
	 * Takes either a date string or a Date. A non-empty toDate is parsed into date; an empty
	 * toDate is formatted from date, so both forms exist before storing. If parsing fails, date
	 * keeps the value passed in. Applying a pickup date also rechecks the pickup time and may call
	 * this method once more with isPickup false to move the return date.
	 */
	public void applyDate(Boolean isPickup, Date date,String toDate) {

		if(toDate .length()>0){
			try {
				date = dateFormat.parse(toDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			toDate = dateFormat.format(date);
		}

		if (isPickup) {
			pickupDate = date;
			app.setCarPickupDate(toDate);
			
			if(isJapanese){
				pickupDateText.setText(CommonHelper.formatDateLocalized(toDate, CarHireSearchActivity.this));
			}else{
				pickupDateText.setText(CommonHelper.formatDateEnglish(toDate));
			}
			
			//change if time is in past
			if(!isValidTime(app.getCarPickupTime())){
				// isValidTime reads the pickupDate assigned just above, so this check has to come
				// after that assignment.
				applyTime(isPickup, getNextHalfHourTime());
			}
			
			//Move the return date to the day after pickup if it is not set or not after the pickup date
			if (returnDate==null || pickupDate.compareTo(returnDate)>=0) {
				try
				{
					 // For example, a pickup on day D with a return on D or earlier sets the
					 // return to D + 1; the nested call takes the return branch, so it does not
					 // recurse again.
					 Calendar cal = Calendar.getInstance();
					 cal.setTime(pickupDate);
					 cal.add(Calendar.DAY_OF_YEAR, 1);
					 
					Date newToDate = cal.getTime();
					applyDate (false,newToDate,"");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

		} else {
			
			// Only the return side is updated here, with no check against pickupDate; that
			// comparison happens in isReturnAfterPickup at search time.
			returnDate = date;
			app.setCarReturnDate(toDate);

			if(isJapanese){
				returnDateText.setText(CommonHelper.formatDateLocalized(toDate, CarHireSearchActivity.this));
			}else{
				returnDateText.setText(CommonHelper.formatDateEnglish(toDate));
			}
		}
	}

	/**
	 * Opens the calendar on nowCal and limits it to minDate. The chosen day is turned into a
	 * datePattern string and passed to applyDate, so a picked date takes the same path as a stored
	 * one.
	 */
	public void showDatePicker(final Boolean isPickup,Date minDate,Date nowCal) {
		
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(nowCal);
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
	Calendar min = Calendar.getInstance();
		
		// If setTime throws, the exception is printed and min keeps the current moment from
		// getInstance.
		try {
			min.setTime(minDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DateRangePickerDialog datePickerDialog = new DateRangePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				// Time.set takes day, month and year in that order with a zero-based month,
				// matching what the picker delivers, and the resulting millis are formatted with
				// datePattern.
				Time time = new Time();
				time.set(dayOfMonth, monthOfYear, year);
				String outDate = "" + DateFormat.format(CarHireSearchActivity.this.datePattern,time.toMillis(true));

				try{
					
					if(isPickup){
						applyDate(true,null,outDate);
						
					}else{
						applyDate(false,null,outDate);
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}


			}
		},year,month,day,min,null );

		// setMinDate is applied only from HONEYCOMB on; earlier versions only get the min passed
		// to the DateRangePickerDialog constructor.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			(datePickerDialog).getDatePicker().setMinDate(minDate.getTime());
		}

		datePickerDialog.show();
	}
	/**
	 * Compares the stored pickup date with today through CommonHelper.compareDates. A result of 0
	 * accepts the time only when pickupDate at that hour and minute is after the current clock, so
	 * at 10:07 a time of 10:30 passes and 10:00 fails. A positive result accepts any time, and
	 * anything else returns false.
	 */
	public boolean isValidTime(String time) {
		boolean isValid=true;
		int j=CommonHelper.compareDates(app.getCarPickupDate(), today,dateFormat);
		if(j==0) {
			Integer[] v=parseTime(time);
			Calendar curCal = Calendar.getInstance();
			if(v.length==2) {
				
				Calendar fromCal = Calendar.getInstance();
				
				fromCal.setTime(pickupDate);
				fromCal.set(Calendar.HOUR_OF_DAY,v[0]);
				fromCal.set(Calendar.MINUTE,v[1]);
			
				if (fromCal.after(curCal)) {
					return isValid;
				}	
			}
		}else if(j>0) {
			return isValid;
		}

		return false;
	}
	
	// True when the return date and time are after the pickup date and time
	public Boolean isReturnAfterPickup(){
		// The pattern has no separator, so each stored date and its HH:mm time are joined directly
		// and parsed as one instant; equal instants return false, and so does a parse failure.
		SimpleDateFormat timeDayDateFormat = new SimpleDateFormat(datePattern+"HH:mm");
		  String dateInString1 =  app.getCarPickupDate()+app.getCarPickupTime();
		  String dateInString2 =  app.getCarReturnDate()+app.getCarReturnTime();
		  try {
		   Date fromDate=timeDayDateFormat.parse(dateInString1);
		   Date toDate=timeDayDateFormat.parse(dateInString2);
		   if(toDate.after(fromDate)){
			   return true;
		   }
		   		   	
		  } catch (Exception e) {
		   e.printStackTrace();
		   return false;
		  }
		  return false;
	}

	/**
	 * Writes the time to the local field, to app and to the label together; the text is stored as
	 * given, without validation.
	 */
	public void applyTime(Boolean isPickupTime, String text) {
		if (isPickupTime) {
			pickupTime = text;
			app.setCarPickupTime(text);
			pickupTimeText.setText(text);
		} else {
			returnTime = text;
			app.setCarReturnTime(text);
			returnTimeText.setText(text);
		}
	}

	/**
	 * Splits "HH:mm" on the colon and defaults to 12:00. Without a colon the hour is parsed, and
	 * the missing minute throws an exception that is caught, so "9" gives 9 and 0; a non-numeric
	 * hour leaves both defaults.
	 */
	public Integer[] parseTime(String text) {
		String[] token = text.split(":");
		Integer[] values = {12,0};
		if(token.length>0) {
			try {
				values[0] = Integer.parseInt(token[0]);
				values[1] = Integer.parseInt(token[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return values;
	}

	// Returns the validation message for the search form, or an empty string when it is valid
	public String getValidationMessage(){
		// Checks run in this order and the first failure wins: pickup location, return location
		// when isDifferentLocation is set, pickup time in the future, then return after pickup.
		if(app.getCarPickupLocation().length()<=0){
			if(isJapanese){
				return getResources().getString(R.string.carhire_select_pickup_location_jp);
			}else{
				return getResources().getString(R.string.carhire_select_pickup_location_en);
			}
		}else if(isDifferentLocation && app.getCarReturnLocation().length()<=0){
			if(isJapanese){
				return getResources().getString(R.string.carhire_select_dropoff_location_jp);
			}else{
				return getResources().getString(R.string.carhire_select_dropoff_location_en);
			}
		}else if (!isValidTime(app.getCarPickupTime())) {
			if(isJapanese){
				return getResources().getString(R.string.carhire_select_date_from_today_jp);
			}else{
				return getResources().getString(R.string.carhire_select_date_from_today_en);
			}
		} else if(!isReturnAfterPickup()) {
			if(isJapanese){
				return getResources().getString(R.string.carhire_select_return_after_pickup_date_jp);
			}else{
				return getResources().getString(R.string.carhire_select_return_after_pickup_date_en);
			}
		} else{
			return "";
		}
	}

	@Override
	public void onBackPressed() {
		// When this activity is the root of its task, TopActivity is started before this one
		// finishes.
		if(isTaskRoot()) {
		startActivity(new Intent(CarHireSearchActivity.this, TopActivity.class));
		}
		this.finish();
	}

	@Override
	public void onClick(View v) {
		String alertMsg;

		// The base class sees every click before this screen's switch handles its own ids.
		super.onClick(v);

		switch (v.getId()) {

		case R.id.carhire_pickup_text:
		case R.id.carhire_pickup_date_text:	
			
			showDatePicker(true,today,pickupDate);
			break;
		case R.id.carhire_pickup_time_image:
		case R.id.carhire_pickup_time_text:
			
			showTimePicker(true,pickupTime);
			break;
		case R.id.carhire_return_text:
		case R.id.carhire_return_date_text:
			{
				// The return picker's earliest date is the day after the pickup date, or the day
				// after today when no pickup date is set yet.
				Calendar cal = Calendar.getInstance();
				if(pickupDate!=null)
					cal.setTime(pickupDate);
				else 
					cal.setTime(today);
				cal.add(Calendar.DAY_OF_YEAR, 1);
				
				showDatePicker(false,cal.getTime(),returnDate);
				break;
			}
		case R.id.carhire_return_time_image:
		case R.id.carhire_return_time_text:
			
			showTimePicker(false,returnTime);
			break;

		case R.id.carhire_search_back:
			onBackPressed();
			break;

		case R.id.currency_icon:
			Intent intent = new Intent(getApplicationContext(),FlightCurrencyActivity.class);
			startActivity(intent);
			break;

		case R.id.carhire_swap_image:

			// Swapping needs both locations; names and ids are exchanged on the labels and on app,
			// and with either side empty nothing changes.
			String lblDepart=app.getCarPickupLocation();
			String lblDest=app.getCarReturnLocation();

			if(lblDepart.length()>0 && lblDest.length()>0){
				String code=app.getCarPickupLocationId();
				String codeTo=app.getCarReturnLocationId();
				fromLocationText.setText(lblDest);
				toLocationText.setText(lblDepart);
				app.setCarPickupLocation(lblDest);
				app.setCarPickupLocationId(codeTo);
				app.setCarReturnLocation(lblDepart);
				app.setCarReturnLocationId(code);
			}

			break;

		case R.id.carhire_from_icon_image:

			Intent depAirportIntent = new Intent();
			depAirportIntent.putExtra("previousActivity", previousActivityName);
			depAirportIntent.putExtra("isFromDepart", 1);
			depAirportIntent.setClass(getApplicationContext(),FlightSearchAirportActivity.class);
			startActivity(depAirportIntent);
			break;

		case R.id.carhire_to_icon_image:
			// The return location picker only opens while a different return location is selected.
			if(isDifferentLocation){
				Intent destAirportIntent = new Intent();
				destAirportIntent.putExtra("previousActivity", previousActivityName);
				destAirportIntent.putExtra("isFromDestination", 1);
				destAirportIntent.setClass(getApplicationContext(), FlightSearchAirportActivity.class);
				startActivity(destAirportIntent);
			}
			break;

		case R.id.return_different_location_relative:
			// The flag flips and message 0 makes the handler redraw the checkbox, icon and text
			// colours from it.
			isDifferentLocation=!isDifferentLocation;
			messageHandler.sendEmptyMessage(0);

			break;

		case R.id.driver_age_help_img:
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				if(isJapanese){
					alertDialog.setMessage(getResources().getString(R.string.carhire_search_underage_driver_alert_jp));
				}else{
					alertDialog.setMessage(getResources().getString(R.string.carhire_search_underage_driver_alert_en));				
				}
				
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.setCancelable(true);
				alertDialog.show();
				break;

		case R.id.carhire_search_btn:

			// An empty message means every check passed; only then is the network checked and the
			// result screen started, with the location choice passed as the diffLocation extra.
			alertMsg =getValidationMessage();

			if(alertMsg.length()>0){
				CommonHelper.showMessageDialog(alertMsg,CarHireSearchActivity.this,app);
			}else{
				if(!AppUtils.isNetworkAvailable(this)){
					CommonHelper.showNetworkAlert(CarHireSearchActivity.this,app);
				}else{
					Intent carHireResultAct = new Intent(CarHireSearchActivity.this, CarHireSearchResultActivity.class);
					carHireResultAct.putExtra("diffLocation", isDifferentLocation);
					startActivity(carHireResultAct);	
				}
							}

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// setContentView has to come before initViews, whose findViewById calls read this layout.
		setContentView(R.layout.carhire_search);
		initViews();
		sendEvent("pages",TravelDoorConstants.screenCarHireSearchMain,"");
	}
	
	@Override
	public void onResume() {
		// Reloads labels, dates and times from app each time the screen resumes, after initViews
		// has run in onCreate.
		super.onResume();
		
		if(app.getCarPickupLocation().length()>0){
			TextView txt=fromLocationText;
			txt.setText(app.getCarPickupLocation());
		}
		
		if(app.getCarReturnLocation().length()>0){
			TextView txt=toLocationText;
			txt.setText(app.getCarReturnLocation());
		}
		messageHandler.sendEmptyMessage(0);
		// today and dateFormat are set before any applyDate call, since applyDate and isValidTime
		// use both.
		today = Calendar.getInstance().getTime();
		
		
		 dateFormat = new SimpleDateFormat(datePattern);
		pickupTime = app.getCarPickupTime();
		returnTime = app.getCarReturnTime();
		
		// The return date is applied before the pickup date so the pickup step sees the stored
		// returnDate and only moves it when it is not after the pickup.
		if(app.getCarReturnDate() .length()>0){
			applyDate(false,null,app.getCarReturnDate());
		}
		if(app.getCarPickupDate() .length()>0){
			applyDate(true,null,app.getCarPickupDate());
		}
		// When isNotBefore rejects the stored pickup date against today, the pickup is reset to
		// today, which also pushes the return date forward if needed.
		if(!CommonHelper.isNotBefore(app.getCarPickupDate(),today,dateFormat)){
			applyDate(true,today,"");
		}

		// A stored pickup time that isValidTime rejects is replaced by the next half hour; the
		// return time is applied as stored.
		if(isValidTime(pickupTime)){
			applyTime(true,pickupTime);
		}else{
			applyTime(true,getNextHalfHourTime());
		}
	
		applyTime(false,returnTime);
	
	}

	@Override
	protected void onStart() {
       // Google Analytics activity tracking is started here before the base onStart and stopped in
       // onStop.
       GoogleAnalytics.getInstance(this).reportActivityStart(this);
       trackScreen(TravelDoorConstants.screenCarHireSearchMain);
       super.onStart();
    }
   
   @Override
   protected void onStop() {
       GoogleAnalytics.getInstance(this).reportActivityStop(this);
       super.onStop();    
   }

	/**
	 * Message 0 is the only case handled; it redraws the return-location controls from
	 * isDifferentLocation. The handler is created along with the activity, so queued messages run
	 * on that thread after the current callback returns.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				if(isDifferentLocation){
					differentLocationCheck.setImageDrawable(getResources().getDrawable(R.drawable.flight_ticket_set_condition_check));
					toIcon.setImageDrawable(getResources().getDrawable(R.drawable.carhire_location_blue));
					toText.setTextColor(ContextCompat.getColor(CarHireSearchActivity.this, R.color.black));
					toLocationText.setTextColor(ContextCompat.getColor(CarHireSearchActivity.this, R.color.black));

					// The active swap icon appears only when both locations are set, while the
					// unchecked state always shows the disabled one.
					if(app.getCarPickupLocation().length()>0 && app.getCarReturnLocation().length()>0){
						swapIcon.setImageDrawable(getResources().getDrawable(R.drawable.flight_ticket_set_condition_swap_btn));
					}
				}else{
					differentLocationCheck.setImageDrawable(getResources().getDrawable(R.drawable.flight_ticket_set_condition_uncheck));
					toIcon.setImageDrawable(getResources().getDrawable(R.drawable.carhire_location_grey));
					swapIcon.setImageDrawable(getResources().getDrawable(R.drawable.flight_ticket_set_condition_swap_disabled));
					toText.setTextColor(ContextCompat.getColor(CarHireSearchActivity.this, R.color.hotel_rating_light_grey));
					toLocationText.setTextColor(ContextCompat.getColor(CarHireSearchActivity.this, R.color.hotel_rating_light_grey));
				}
				break;
			}
			return false;
		}
	});

	/**
	 * Snaps the minute wheel of older pickers to half hours. A one-step or thirty-step move
	 * forward goes to (minute + 29) % 60. A one-step or thirty-step move back, or a wrap from 0 to
	 * 59, goes to minute - 29 taken modulo 60. Other changes pass through. onClick is replaced so
	 * the listener fires only on the positive button, with the picker's values.
	 */
	public class MinuteSnapTimePickerDialog extends TimePickerDialog {
		boolean updating=false;
		TimePicker picker;
		int hour;
		int minute;
		final OnTimeSetListener listener;
		int adjustedMinute;

		public MinuteSnapTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minuteOfHour,
										  boolean is24HourView) {
			super(context, callBack, hourOfDay, minuteOfHour, is24HourView);
			this.listener = callBack;
			hour = hourOfDay;
			minute = minuteOfHour;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Nothing happens if the listener or the picker is missing, or if the button in which
			// is not the positive button.
			if (which == DialogInterface.BUTTON_POSITIVE && listener !=null && picker!=null) {
				picker.clearFocus();
				listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
			}
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try{
				// The picker view is found by reflection through the platform's internal id
				// "timePicker"; if that lookup fails, picker stays null and onClick never calls
				// the listener.
				Class<?> clazz = Class.forName("com.android.internal.R$id");
				Field fieldPicker = clazz.getField("timePicker");

				picker = (TimePicker) findViewById(fieldPicker.getInt(null));
				// Blocking descendant focus keeps the number fields from taking focus, so values
				// change through the wheel steps.
				picker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
			}catch(Exception e){
				e.printStackTrace();
			}

		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			Log.i("","On time change  lastm "+this.minute +" m "+minute);
			// updating stops re-entry: if updateTime or setCurrentMinute below fire onTimeChanged
			// again, that nested call does nothing.
			if(!updating){
				updating=true;

				if(minute==this.minute){		// no change
					updating=false;
					return;
				}

				// Worked forward: from 00 a step to 01 gives (1 + 29) % 60 = 30, and from 30 a
				// step to 31 gives 60 % 60 = 0.
				if(minute-this.minute==1 ||minute-this.minute==30) {   // stepped forward
					adjustedMinute = ((minute + 29) % 60);
					updateTime(hourOfDay,adjustedMinute);
				} else if(this.minute - minute == 1 || this.minute - minute  == 30 ||this.minute - minute == -59) { // stepped back
					// Worked back: from 30 a step to 29 gives 0, and from 00 a wrap to 59 (0 - 59
					// = -59) gives 59 - 29 = 30.
					adjustedMinute = (minute - 29);
					if (adjustedMinute < 0) {
						adjustedMinute += 60;
					}
					updateTime(hourOfDay, adjustedMinute);
				}else{
					// Larger jumps keep the minute as chosen.
					adjustedMinute = (minute);
					updateTime(hourOfDay,adjustedMinute);
				}
				view.setCurrentMinute(adjustedMinute);
				// The snapped minute becomes the reference for judging the next change.
				this.minute=adjustedMinute;
				updating=false;
			}
		}
		@Override
		protected void onStop() {
			// intentionally does nothing
		}


	}

	/**
	 * Half-hour dialog for HONEYCOMB and later. The minute wheel holds an index, 0 for 00 and 1
	 * for 30, so the constructor divides the starting minute by 30 and onClick multiplies the
	 * chosen index by 30 before calling the listener.
	 */
	public class HalfHourTimePickerDialog extends TimePickerDialog {
		boolean updating=false;
		TimePicker picker;
		int hour;
		int minute;
		final OnTimeSetListener listener;

		public HalfHourTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minuteOfHour,
										boolean is24HourView) {
			// minuteOfHour / 30 truncates, so 45 opens on index 1 (30) and 29 opens on index 0
			// (00).
			super(context,3, callBack, hourOfDay, minuteOfHour/30, is24HourView);
			this.listener = callBack;
			hour = hourOfDay;
			minute = minuteOfHour/30;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE && listener !=null && picker!=null) {
				
				picker.clearFocus();
				// Index 1 is reported as 30 minutes and index 0 as 0, which is the minute that
				// showTimePicker's callback formats and validates.
				listener.onTimeSet(picker, picker.getCurrentHour(), (picker.getCurrentMinute()*30));
			}
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try{
				// Uses the same internal id lookup as the other dialog, plus the internal "minute"
				// id for the minute wheel; if any step throws, the exception is printed and the
				// remaining steps are skipped.
				Class<?> clazz = Class.forName("com.android.internal.R$id");
				Field fieldPicker = clazz.getField("timePicker");

				picker = (TimePicker) findViewById(fieldPicker.getInt(null));
				picker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

				// minute picker only offers 00 and 30
				NumberPicker minutePicker = (NumberPicker)picker.findViewById(clazz.getField("minute").getInt(null));

				// Range 0..1 with the labels "00" and "30" built by the loop, so the wheel value
				// is an index, not a minute.
				minutePicker.setMinValue(0);
				minutePicker.setMaxValue(1);
				List<String>	min=new ArrayList<String>();
				for(int m=0;m<60;m+=30){
					min.add(String.format("%02d",m));
				}
				minutePicker.setDisplayedValues(min.toArray(new String[0]));

			}catch(Exception e){
				e.printStackTrace();
			}

		}
		
		@Override
		protected void onStop() {
			// intentionally does nothing
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Uses the same re-entry guard as the snapping dialog. When hour and minute change in
			// one event, the hour is put back to the stored hour and only the new minute is kept;
			// a lone change in either is just recorded.
			if(!updating){
				updating=true;

				if (hourOfDay != hour && minute != this.minute) {
					this.minute=minute;
					view.setCurrentHour(hour);
					view.setCurrentMinute(this.minute);
				}else if(hourOfDay!= hour){
					hour=hourOfDay;
				}else if(minute!=this.minute) {
					this.minute=minute;
				}
				updating=false;
			}

		}

	}

}
