package com.draledor.traveldoor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.draledor.island.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Miscellaneous static helper methods with no better place
 *
 */
public class CommonHelper {	
	
	/*
	 * Try to get id by name
	 * Return -1 if id not found
	 */
	public static int getStringId(Context con, String idName){
		int id = -1;
		try{
			// getIdentifier returns 0 for an unknown name; that 0 is returned as -1 too.
			id = con.getResources().getIdentifier(idName, "string", con.getPackageName());
			if (id == 0) id = -1;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Round, apply currency symbol and thousand separator. No decimals are shown.
	 * 
	 * @param price
	 * @param application
	 */
	public static String formatPrice(double price, DataApplication application){
		// Rounds half up before formatting. With separator "." and 1234.5, the result is "1.235".
		// Only the first character of the separator setting is used, so that setting must not be
		// empty.
		double roundedPrice = Math.round(price);
		String formattedPrice;
		
		DecimalFormat formatter = new DecimalFormat("#,###");
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(application.getCurrencyThousandSeparator().charAt(0));
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumFractionDigits(0);
		
		formattedPrice = formatter.format(roundedPrice);
		String currencySymbol = application.getCurrencySymbol();
		
		if(application.isCurrencySymbolLeft()){
			formattedPrice = currencySymbol+formattedPrice;
		} else {
			formattedPrice = formattedPrice+currencySymbol;
		}
		
		return formattedPrice;
	}
	
	/**
	 * Given the popularity score, return the popularity label
	 */
	public static String getPopularityLabel(int popularity, DataApplication application, Context con){
		// Thresholds are strict. 91 and above gets the 90 label, 81–90 gets the 80 label, down to
		// 51–60 for the 50 label. 1–50 and negative scores get the 0 label, and only exactly 0
		// gives "-".
		String label = "-"; //no popularity score
		if (popularity == 0) return label;
		
		Boolean langJp = false;
		String language = application.getCodePreference("lan");			
		if (language.equalsIgnoreCase("001")) //lang == 001 --> Japanese
			langJp = true;
		
		if(popularity > 90){
			if (langJp)
				label = con.getResources().getString(R.string.hotel_result_popularity_90_jp);
			else
				label = con.getResources().getString(R.string.hotel_result_popularity_90_en);
		} else if (popularity>80){
			if (langJp)
				label = con.getResources().getString(R.string.hotel_result_popularity_80_jp);
			else
				label = con.getResources().getString(R.string.hotel_result_popularity_80_en);
		} else if (popularity>70){
			if (langJp)
				label = con.getResources().getString(R.string.hotel_result_popularity_70_jp);
			else
				label = con.getResources().getString(R.string.hotel_result_popularity_70_en);
		} else if (popularity>60){
			if (langJp)
				label = con.getResources().getString(R.string.hotel_result_popularity_60_jp);
			else
				label = con.getResources().getString(R.string.hotel_result_popularity_60_en);
		} else if (popularity>50){
			if (langJp)
				label = con.getResources().getString(R.string.hotel_result_popularity_50_jp);
			else
				label = con.getResources().getString(R.string.hotel_result_popularity_50_en);
		} else {
			if (langJp)
				label = con.getResources().getString(R.string.hotel_result_popularity_0_jp);
			else
				label = con.getResources().getString(R.string.hotel_result_popularity_0_en);
		}
		
		return label;
	}
	
	/**
	 * Return python-like "list, of, names" when given "[dataCode1, dataCode2]"
	 */
	
	public static String joinMappedNames (HashMap<String,String> strDict, String strDataCodes) {
		// Brackets are removed wherever they appear. Each code is trimmed, so "[a, b]" looks up "a"
		// and "b". A code missing from the map appends "null", and "[]" does one lookup of "".
		strDataCodes = strDataCodes.replaceAll("\\[","");
		strDataCodes = strDataCodes.replaceAll("\\]","");
		String[] dataCodes = strDataCodes.split(",");
		String result = "";
		for(int i=0; i<dataCodes.length; i++){
			try{
				if (result.length() > 0) result += ", "; //Append only if there is previous data
				result = result + strDict.get(dataCodes[i].trim());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Return "Value For Money" when given "ValueForMoney"
	 */
	public static String spaceCamelCase(String name) {
		return name.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
	}
	
	/**
	 * Show network alert
	 */
	public static void showNetworkAlert(Context context, DataApplication application){
		String text;
		String language = application.getCodePreference("lan");
		if (language.equals("001")) //lang == 001 --> Japanese
			text = (String) context.getText(R.string.slide_network_alert_jp);
		else
			text = (String) context.getText(R.string.slide_network_alert_en);
		showMessageDialog(text, context, application);
	}

	/*
	 * Show no result dialog
	 */
	public static void showNoResultDialog(final Context context, Boolean langJp, final Boolean close){
		// When close is true, context must be an Activity, because the click handler casts it.
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (langJp){
				builder.setMessage(context.getText(R.string.flight_ticket_result_no_result_jp));
			}
			else{
				builder.setMessage(context.getText(R.string.flight_ticket_result_no_result_en));
			}
			builder.setPositiveButton(context.getResources().getString(R.string.general_ok),
					new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    					if(close)
	    						((Activity)context).finish();	    					
	    				}
	    			}).show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Generic function to open an url in browser
	 * Use when you're sure that url is correct.
	 */
	public static void openUrl(String url, Context context){
		// Nothing checks for a handling app, so startActivity throws ActivityNotFoundException if
		// none exists.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
	
	public static void showMessageDialog(String message, Context context, DataApplication application){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
		.setPositiveButton(context.getResources().getString(R.string.general_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	
		builder.show();
	} 
	
	/*
	 * Return true if corresponding date is the same or after currentDate
	 * Return false if the date is empty or can't be parsed
	 */
	public static boolean isNotBefore(String givenDate, Date currentDate, SimpleDateFormat dateFormat){
		// givenDate must not be null. An unparseable date yields -10 from compareDates, which
		// returns false here.
		if (givenDate.length() > 0) {
			int compResult = compareDates(givenDate, currentDate, dateFormat);
			if (compResult >= 0) return true;
			else return false;
		} else return false;
	}
	
	/* 
	 * Helper function: compare given date with current date, both in dateFormat
	 * One: givenDate is after currentDate
	 * Zero: givenDate is the same as currentdate
	 * -One: givenDate is before currentDate
	 * -Ten: Incorrect date format
	 */
	public static int compareDates(String givenDate, Date currentDate, SimpleDateFormat dateFormat){
		// -10 remains only when parsing fails. Otherwise Date.compareTo gives -1, 0 or 1.
		int result = -10;
		try {
			//Given date
			Date date = dateFormat.parse(givenDate);
			
			//Current date reduced to dateFormat
			String dateString = dateFormat.format(currentDate);
			// Formatting and re-parsing drops whatever the pattern lacks. With "yyyy-MM-dd", a
			// time of day is removed, so any time on the same day compares equal.
			currentDate = dateFormat.parse(dateString);
			
			result = date.compareTo(currentDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/*
	 * format a yyyy-MM-dd date as "day month year"
	 */
	public static String formatDateEnglish (String dateRaw) {
		String date = "";
		// Expects "yyyy-MM-dd". Input with fewer than two dashes throws
		// ArrayIndexOutOfBoundsException. The output order is day, month abbreviation, year.
		String[] splitDate = dateRaw.split("-");
		String month = AppUtils.getMonthAbbrev(splitDate[1]);
		splitDate[2] = AppUtils.stripLeadingZero(splitDate[2]);
		date = splitDate[2] + " " + month + " " + splitDate[0];
		return date;		
	}
	
	/*
	 * Localize date format
	 */
	public static String formatDateLocalized (String dateRaw, Context context) {
		String date = "";
		// Output is year, month, day, each followed by its localized unit string. The same dash
		// format is required as in formatDateEnglish.
		String[] splitDate = dateRaw.split("-");
		splitDate[1] = AppUtils.stripLeadingZero(splitDate[1]);
		splitDate[2] = AppUtils.stripLeadingZero(splitDate[2]);
		date = splitDate[0]+context.getText(R.string.year)
				+splitDate[1]+context.getText(R.string.month)
				+splitDate[2]+context.getText(R.string.day);
		return date;
	}
}
