/*
 * Shows a ticket screen with a localized title and a WebView that opens a fixed booking page when
 * the network is available, or an alert when it is not. onCreate marks the application object not
 * ready, reads which screen opened this one, sets up the views and then loads the page. The back
 * arrow sends the user to Information, AddIn or Top depending on those extras, while the system
 * back key always goes to Top.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class FlightTicketActivity extends SlideMenuTabActivity{

	Context context;
	
	/**
	 * Flags read from the intent; each is 1 when the caller set it and 0 when the extra is absent.
	 */
	int fromSlideMenu;
	int fromInformation;
	int fromAddIn;
	
	ImageView backButton;
	TextView ticketText;
	
	private void readIntentExtras(){
  	    Bundle extras = getIntent().getExtras();
  	    if (extras != null) {
  	    	fromInformation = extras.getInt("isFromInformation");
  	    	fromAddIn		= extras.getInt("isFromAddInActivity");
  	    	fromSlideMenu	= extras.getInt("isFromSlideMenu");
  	    }
	}
	
	private void initViews(){
		backButton = (ImageView)findViewById(R.id.ticket_back);
		// The activity itself handles the click, so onClick below must cover ticket_back.
		backButton.setOnClickListener(this);
		
		ticketText = (TextView) findViewById(R.id.ticket_text);
		if (app.getCodePreference("lan").equals("001")){
			ticketText.setText(getText(R.string.ticket_title_jp));
		} else {
			ticketText.setText(getText(R.string.ticket_title_en));
		}
	}
	
	private void loadTicketPage(){
		 WebView webview = (WebView) findViewById(R.id.mrttab_background);
		 // Returning false keeps every link the page follows inside this WebView instead of
		 // handing it to another app.
		 webview.setWebViewClient(new WebViewClient(){
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url){
				 return false;
			 }
		 });
	
		 app.getNumberPreference("CurrentAppId");
		 
		 // Connectivity is checked only here; if it comes back later the page is not loaded until
		 // the activity is created again.
		 if(AppUtils.isNetworkAvailable(context)){
			 webview.loadUrl("http://www.tabicapital.jp/abroad/?media=app-maker.example");
		 } else {
			 String errorTitle 	= "";
				
			 if (app.getCodePreference("lan").equals("001")) {
				errorTitle  	= (String) getText(R.string.slide_network_alert_jp);
			 } else {
				errorTitle  	= (String) getText(R.string.slide_network_alert_en);   	       		
			 }
		   		
			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
			 builder.setMessage(errorTitle).setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which){dialog.cancel();
			            }
			 });	
			 AlertDialog alert = builder.create();
			 alert.show();
		 }
	}
	
	@Override
	public void onBackPressed(){	
		Intent intent;
		
		// Unlike the back arrow, this ignores the origin flags and always starts TopActivity with
		// refresh false, then closes this screen.
		intent = new Intent();
		intent.setClass(getApplicationContext(), TopActivity.class);
		intent.putExtra("refresh", false);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ticket_back:
				Intent intent = new Intent();
				// fromInformation is tested first, so if both it and fromAddIn are 1 the user goes
				// to InformationActivity.
				if (fromInformation == 1)
					intent.setClass(getApplicationContext(), InformationActivity.class);
				else if (fromAddIn == 1)
					intent.setClass(getApplicationContext(), AddInActivity.class);
				else{
					intent.setClass(getApplicationContext(), TopActivity.class);
					intent.putExtra("refresh", false);
				}
				startActivity(intent);
				
				// This screen closes only when it was opened from the slide menu; otherwise it
				// stays in the back stack under the started activity.
				if (fromSlideMenu == 1){
					finish();
				}
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.information_ticket);
		context=this;
   	    app = (DataApplication)getApplication();

   	    app.setReady(false);
   	    readIntentExtras();
		initViews();
		loadTicketPage();
		sendEvent("pages", TravelDoorConstants.screenFlightTicket, "");
	}
	
	@Override
	protected void onStart(){
  	  // The start is reported before the base onStart and the stop before the base onStop, pairing
  	  // each visible period.
  	  GoogleAnalytics.getInstance(this).reportActivityStart(this);
  	  trackScreen(TravelDoorConstants.screenFlightTicket);
  	  super.onStart();
	}
	
	@Override
	protected void onStop(){
  	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
  	  super.onStop();
	}
}
