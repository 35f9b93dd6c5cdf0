package com.draledor.traveldoor.utils;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * A date picker limited to the dates from minDate to maxDate (either may be null: no limit).
 */
public class DateRangePickerDialog extends DatePickerDialog {

	public DateRangePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day,
			Calendar minDate, Calendar maxDate) {
		super(context, listener, year, month, day);
		if (minDate != null) {
			getDatePicker().setMinDate(minDate.getTimeInMillis());
		}
		if (maxDate != null) {
			getDatePicker().setMaxDate(maxDate.getTimeInMillis());
		}
	}
}
