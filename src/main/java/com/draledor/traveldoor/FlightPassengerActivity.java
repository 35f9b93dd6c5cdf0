/*
 * Lets the user set the adult, child and infant counts for a flight and saves them to the shared
 * application object only on Done. onCreate loads the stored counts and then calls initViews,
 * which binds the views and shows those counts. Each plus or minus tap changes a working count and
 * its label; Cancel or back closes without saving. The buttons keep adults between 1 and 8,
 * children between 0 and 8, and infants between 0 and the adult count. The infant limit is
 * enforced both when an infant is added and when an adult is removed.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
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

public class FlightPassengerActivity extends SlideMenuTabActivity implements View.OnClickListener{
	
	Context context;
	private DataApplication app;
	
	RelativeLayout cancelRelative;
	RelativeLayout doneRelative;
	TextView titleText;
	TextView cancelText;
	TextView doneText;
	TextView adultNumText;
	TextView adultText;
	TextView childNumText;
	TextView childText;
	TextView infantNumText;
	TextView infantText;
	
	ImageView adultSubtractImage;
	ImageView adultAddImage;
	
	ImageView childSubtractImage;
	ImageView childAddImage;
	
	ImageView infantSubtractImage;
	ImageView infantAddImage;
	
	/**
	 * Defaults, overwritten with the stored values by loadPassengerCounts before anything is
	 * displayed.
	 */
	int adultCount = 1;
	int childCount = 0;
	int infantCount = 0;
	
	/**
	 * Loads the stored counts. It must run before initViews, which displays them.
	 */
	private void loadPassengerCounts() {
		
		adultCount = app.getAdultNum();
		childCount = app.getChildNum();
		infantCount = app.getInfantNum();
		
	}
	
	/**
	 * Registers this activity as the listener for both bars and all six buttons, sets the labels
	 * for the chosen language, and shows the current counts.
	 */
	private void initViews() {
		cancelRelative = (RelativeLayout) findViewById(R.id.cancel_relative);
		doneRelative = (RelativeLayout) findViewById(R.id.done_relative);
		
		cancelRelative.setOnClickListener(this);
		doneRelative.setOnClickListener(this);
		
		adultSubtractImage = (ImageView) findViewById(R.id.adult_subtract_image);
		adultAddImage = (ImageView) findViewById(R.id.adult_add_image);
		
		childSubtractImage = (ImageView) findViewById(R.id.child_subtract_image);
		childAddImage = (ImageView) findViewById(R.id.child_add_image);
		
		infantSubtractImage = (ImageView) findViewById(R.id.infant_subtract_image);
		infantAddImage = (ImageView) findViewById(R.id.infant_add_image);
		
		adultSubtractImage.setOnClickListener(this);
		adultAddImage.setOnClickListener(this);
		
		childSubtractImage.setOnClickListener(this);
		childAddImage.setOnClickListener(this);
		
		infantSubtractImage.setOnClickListener(this);
		infantAddImage.setOnClickListener(this);
		
		titleText = (TextView) findViewById(R.id.title_text);
		
		cancelText = (TextView) findViewById(R.id.cancel_text);
		doneText = (TextView) findViewById(R.id.done_text);
		
		adultNumText = (TextView) findViewById(R.id.adult_num_text);
		adultText = (TextView) findViewById(R.id.adult_text);
		
		childNumText = (TextView) findViewById(R.id.child_num_text);
		childText = (TextView) findViewById(R.id.child_text);
		
		infantNumText = (TextView) findViewById(R.id.infant_num_text);
		infantText = (TextView) findViewById(R.id.infant_text);
		
		if(app.getCodePreference("lan").equals("001")){
       	 
       	 titleText.setText(this.getText(R.string.flight_passenger_title_jp));
       	 cancelText.setText(this.getText(R.string.flight_passenger_cancel_jp));
       	 doneText.setText(this.getText(R.string.flight_passenger_done_jp));
       	adultText.setText(this.getText(R.string.flight_passenger_adult_jp));
	    childText.setText(this.getText(R.string.flight_passenger_child_jp));
	    infantText.setText(this.getText(R.string.flight_passenger_infant_jp));

	     }else{

	    	 titleText.setText(this.getText(R.string.flight_passenger_title_en));
	       	 cancelText.setText(this.getText(R.string.flight_passenger_cancel_en));
	       	 doneText.setText(this.getText(R.string.flight_passenger_done_en));
	       	adultText.setText(this.getText(R.string.flight_passenger_adult_en));
		    childText.setText(this.getText(R.string.flight_passenger_child_en));
		    infantText.setText(this.getText(R.string.flight_passenger_infant_en));

	     }
		
		adultNumText.setText(adultCount+"");
		childNumText.setText(childCount+"");
		infantNumText.setText(infantCount+"");

	}
	/**
	 * Shown when an adult is added at the limit of 8. The builder adds no buttons, so the dialog
	 * carries only the message.
	 */
	private void showMaxAdultAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(app.getCodePreference("lan").equals("001")){
			builder.setMessage(this.getText(R.string.flight_passenger_max_adult_alert_jp));

	     }else{
	    	 builder.setMessage(this.getText(R.string.flight_passenger_max_adult_alert_en));
	     }
				
		builder.show();
	}
	
	private void showMaxChildAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(app.getCodePreference("lan").equals("001")){
			builder.setMessage(this.getText(R.string.flight_passenger_max_child_alert_jp));

	     }else{
	    	 builder.setMessage(this.getText(R.string.flight_passenger_max_child_alert_en));
	     }
				
		builder.show();
	}
	
	/**
	 * Shown when one more infant would exceed the number of adults.
	 */
	private void showMaxInfantAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(app.getCodePreference("lan").equals("001")){
			builder.setMessage(this.getText(R.string.flight_passenger_infant_alert_jp));

	     }else{
	    	 builder.setMessage(this.getText(R.string.flight_passenger_infant_alert_en));
	     }
				
		builder.show();
	}
	
	/**
	 * Closes without saving, so the working counts are discarded.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		// The only path that saves: the three counts go to the application object, and then the
		// activity finishes.
		case R.id.done_relative: {
			
			
			
			app.setAdultNum(adultCount);
			app.setChildNum(childCount);
			app.setInfantNum(infantCount);
			
			finish();
			
			break;
		}
		case R.id.cancel_relative: {
		
			onBackPressed();
			
			break;
		}
		case R.id.adult_subtract_image: {
			
			
			// Adults never drop below 1. For example, with 3 adults and 3 infants, a minus tap
			// leaves 2 adults and lowers infants to 2, so infants stay at or below adults.
			if(adultCount>1){
				adultCount--;
				adultNumText.setText(adultCount+"");
				if(infantCount>adultCount){
					infantCount = adultCount;
					infantNumText.setText(infantCount+"");
				}
			}

			break;
		}
		case R.id.adult_add_image: {
			
		    // At 8 adults a tap shows the alert instead of incrementing the count.
		    if(adultCount<8){
		    	adultCount++;
				adultNumText.setText(adultCount+"");
		    }else{
		    	showMaxAdultAlert();
		    }
			
			break;
		}
		case R.id.child_subtract_image: {
		
            if(childCount>0){
            	childCount--;
				childNumText.setText(childCount+"");
		    }
			
			break;
		}
		case R.id.child_add_image: {
			
			// Children have the same limit of 8, with their own alert.
			if(childCount<8){
		    	childCount++;
				childNumText.setText(childCount+"");
		    }else{
		    	showMaxChildAlert();
		    }
			
			break;
		}
		case R.id.infant_subtract_image: {
		
			// Subtracting at 0 does nothing, so the count never goes negative.
			if(infantCount>0){
				infantCount--;
				infantNumText.setText(infantCount+"");
		    }
			
			break;
		}
		case R.id.infant_add_image: {
			
			// at most one infant per adult
			if(infantCount<adultCount){
				infantCount++;
				infantNumText.setText(infantCount+"");
		    }else{
		    	showMaxInfantAlert();
		    }
			
			break;
		}
		
		default:
			break;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flight_passenger);

		this.context = this;

		app = (DataApplication) this.getApplication();
		
		
		// Loading the counts first lets initViews display the stored values instead of the
		// field defaults.
		this.loadPassengerCounts();
		initViews();
		
		// Records a page event for this screen each time the activity is created.
		sendEvent("pages", TravelDoorConstants.screenFlightPassenger, "");
	}
	
	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		 
		this.trackScreen(TravelDoorConstants.screenFlightPassenger);
		super.onStart();
	 
	}
	 
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
		 
	}

}
