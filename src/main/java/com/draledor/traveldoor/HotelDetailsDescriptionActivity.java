/*
 * Shows a hotel's name as the header and its description as scrollable body text, both taken from
 * the intent extras "hotelName" and "hotelDescription". onCreate sets the layout, then initViews
 * finds the views, wires the back button and reads the extras, and showDescription copies them
 * into the TextViews. Page and screen analytics are logged under screenHotelDetailMapAlt.
 */
package com.draledor.traveldoor;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class HotelDetailsDescriptionActivity extends SlideMenuTabActivity{

	ImageView backButton;
	String hotelName;
	String hotelDescription;
	TextView headerText,bodyText;
	
	private void initViews() {
		
		backButton = (ImageView)findViewById(R.id.simpletvlayout_back);
		
		headerText = (TextView)findViewById(R.id.simpletvlayout_header_text);
		
		bodyText= (TextView)findViewById(R.id.simpletvlayout_text);
		// Lets the TextView scroll long descriptions itself, without an enclosing ScrollView.
		bodyText.setMovementMethod(new ScrollingMovementMethod());
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
				
			}
		});
		// Read here so that showDescription can use them; it must run after this method.
		hotelName = getIntent().getStringExtra("hotelName");
		hotelDescription= getIntent().getStringExtra("hotelDescription");
	}

	private void showDescription() {
		
		// A missing extra is null, and TextView shows null as empty text.
		headerText.setText(hotelName);
		bodyText.setText(hotelDescription);
	   
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.simple_layout_textview);
		initViews();
		
		showDescription();
		
		sendEvent("pages",TravelDoorConstants.screenHotelDetailMapAlt,"");
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenHotelDetailMapAlt);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
}
