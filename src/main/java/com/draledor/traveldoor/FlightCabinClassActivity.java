/*
 * Lets the user pick one of four cabin classes for a flight search. The current choice is read
 * once from the application object in onCreate and shown as a check mark. A tap on an option
 * writes its fixed string back to the application object, moves the mark and closes the screen,
 * while Cancel closes without saving. Texts switch between Japanese and English by the stored
 * language code.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class FlightCabinClassActivity extends SlideMenuTabActivity implements View.OnClickListener
{
	
	RelativeLayout cancelRelative;
	RelativeLayout economyRelative;
	RelativeLayout premiumEconomyRelative;
	RelativeLayout businessRelative;
	RelativeLayout firstClassRelative;
	
	ImageView checkEconomyImage;
	ImageView checkPremiumEconomyImage;
	ImageView checkBusinessImage;
	ImageView checkFirstClassImage;
	
	TextView titleText;
	TextView cancelText;
	TextView economyText;
	TextView premiumEconomyText;
	TextView businessText;
	TextView firstClassText;
	
	Context context;
	
	/**
	 * Snapshot of the stored cabin class taken in onCreate. Clicks do not update it; they write
	 * straight to appData.
	 */
	String cabinClass;

	private DataApplication appData;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flight_cabin_class);
		
		context = this;
		
		appData = (DataApplication)getApplication();
		
		// Read only once, here. initViews compares it, so it must be non-null. Any value
		// other than the four known strings leaves every mark hidden.
		cabinClass = appData.getCabinClass();
		
		// Must run after cabinClass is read, since it compares that value to mark the saved
		// choice.
		initViews();
		
		sendEvent("pages", TravelDoorConstants.screenFlightCabinClass, "");
	}
	
	@Override
	protected void onStart()
	{
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		String screenName = TravelDoorConstants.screenFlightCabinClass;
		trackScreen(screenName);
		
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	@Override
	public void onBackPressed()
	{
		// finish is called first, and then the default back handling runs as well.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.cancel_relative:
				
				// Cancel leaves the stored cabin class untouched.
				onBackPressed();
				
				break;
			
			case R.id.economy_relative:
				
				// These strings must match the ones compared in initViews, or the mark
				// will not show on the next visit.
				appData.setCabinClass("Economy");
				
				// Hiding all marks before showing one keeps exactly one visible, even though the
				// screen closes right after.
				hideCheckmarks();
				checkEconomyImage.setVisibility(View.VISIBLE);
				onBackPressed();
				
				break;
			
			case R.id.premium_economy_relative:
				
				appData.setCabinClass("PremiumEconomy");
				
				hideCheckmarks();
				checkPremiumEconomyImage.setVisibility(View.VISIBLE);
				onBackPressed();
				
				break;
			
			case R.id.business_relative:
				
				appData.setCabinClass("Business");
				
				hideCheckmarks();
				checkBusinessImage.setVisibility(View.VISIBLE);
				onBackPressed();
				
				break;
			
			case R.id.first_class_relative:
				
				appData.setCabinClass("First");
				
				hideCheckmarks();
				checkFirstClassImage.setVisibility(View.VISIBLE);
				onBackPressed();
				
				break;
			
			default:
				break;
		}
	}
	
	// Binds the views, marks the current cabin class and sets the localized texts
	private void initViews()
	{
		cancelRelative = (RelativeLayout)findViewById(R.id.cancel_relative);
		economyRelative = (RelativeLayout)findViewById(R.id.economy_relative);
		premiumEconomyRelative = (RelativeLayout)findViewById(R.id.premium_economy_relative);
		businessRelative = (RelativeLayout)findViewById(R.id.business_relative);
		firstClassRelative = (RelativeLayout)findViewById(R.id.first_class_relative);
		
		cancelRelative.setOnClickListener(this);
		economyRelative.setOnClickListener(this);
		premiumEconomyRelative.setOnClickListener(this);
		businessRelative.setOnClickListener(this);
		firstClassRelative.setOnClickListener(this);
		
		checkEconomyImage = (ImageView)findViewById(R.id.check_economy_image);
		checkPremiumEconomyImage = (ImageView)findViewById(R.id.check_premium_economy_image);
		checkBusinessImage = (ImageView)findViewById(R.id.check_business_image);
		checkFirstClassImage = (ImageView)findViewById(R.id.check_first_class_image);
		
		// Starts with every mark hidden so that at most one of the checks below can show a mark.
		hideCheckmarks();
		
		// The four comparisons are exact and case-sensitive; for example, "economy" matches none
		// of them.
		if (cabinClass.equals("Economy"))
		{
			checkEconomyImage.setVisibility(View.VISIBLE);
		}
		
		if (cabinClass.equals("PremiumEconomy"))
		{
			checkPremiumEconomyImage.setVisibility(View.VISIBLE);
		}
		
		if (cabinClass.equals("Business"))
		{
			checkBusinessImage.setVisibility(View.VISIBLE);
		}
		
		if (cabinClass.equals("First"))
		{
			checkFirstClassImage.setVisibility(View.VISIBLE);
		}
		
		titleText = (TextView)findViewById(R.id.title_text);
		cancelText = (TextView)findViewById(R.id.cancel_text);
		economyText = (TextView)findViewById(R.id.economy_text);
		premiumEconomyText = (TextView)findViewById(R.id.premium_economy_text);
		businessText = (TextView)findViewById(R.id.business_text);
		firstClassText = (TextView)findViewById(R.id.first_class_text);
		
		// Only "001" picks the Japanese texts; every other language code shows English.
		if (appData.getCodePreference("lan").equals("001"))
		{
			titleText.setText(getText(R.string.flight_cabin_class_title_jp));
			cancelText.setText(getText(R.string.flight_passenger_cancel_jp));
			economyText.setText(getText(R.string.flight_cabin_class_economy_jp));
			premiumEconomyText.setText(getText(R.string.flight_cabin_class_premium_economy_jp));
			businessText.setText(getText(R.string.flight_cabin_class_business_jp));
			firstClassText.setText(getText(R.string.flight_cabin_class_first_class_jp));
			
		}
		else
		{
			titleText.setText(getText(R.string.flight_cabin_class_title_en));
			cancelText.setText(getText(R.string.flight_passenger_cancel_en));
			economyText.setText(getText(R.string.flight_cabin_class_economy_en));
			premiumEconomyText.setText(getText(R.string.flight_cabin_class_premium_economy_en));
			businessText.setText(getText(R.string.flight_cabin_class_business_en));
			firstClassText.setText(getText(R.string.flight_cabin_class_first_class_en));
			
		}
		
	}
	
	// Hides all cabin class check marks
	private void hideCheckmarks()
	{
		
		// Uses GONE, so hidden marks give up their layout space. The check views must already be
		// bound by initViews.
		checkEconomyImage.setVisibility(View.GONE);
		checkPremiumEconomyImage.setVisibility(View.GONE);
		checkBusinessImage.setVisibility(View.GONE);
		checkFirstClassImage.setVisibility(View.GONE);
		
	}
}
