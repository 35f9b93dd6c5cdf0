/*
 * Start screen that shows a flipper of start images, a select-travel button, an info button and a
 * Facebook sign-in button labelled with the user's point total. onCreate builds the views and the
 * flipper, and onResume sets the localized labels and switches to the signed-in look whenever
 * Account_ID is non-zero. The Facebook button opens the login screen for a result when signed out,
 * or asks to confirm logout when signed in. Select-travel chooses between TopActivity and
 * AddInActivity by region group and decides whether an interstitial is shown or this screen is
 * finished.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class TravelDoorTopActivity extends SlideMenuTabActivity {

	private TextView facebookText, selectTravelText, infoText;
	private Button selectTravelButton, infoButton;
	private ImageView facebookButton;
	/**
	 * Point total last read by loadStoredPoint and shown in facebookText.
	 */
	private int point;
	private DataApplication appData;
	public Context context;
	/**
	 * Matches case 1 in onActivityResult.
	 */
	private final int loginRequestCode = 1;
	private InterstitialAd interstitialAd;
	
	private ViewFlipper flipper;
	/**
	 * Suffixes of the "startview_<n>" drawables loaded into the flipper, one image for each entry.
	 */
	private int[] startViewNumbers = { 10000 };
	private int[] placeholderIds = {};
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Must be true together with interstitialAd.isLoaded() before the add-in path shows the
	 * interstitial.
	 */
	private boolean adLoaded = false;

	/**
	 * Precondition: setContentView must have run. Only the three buttons get this activity as
	 * their click listener; the two texts are just bound.
	 */
	private void initViews() {
		facebookText = (TextView) findViewById(R.id.facebook_text);
		selectTravelButton = (Button) findViewById(R.id.select_travel_btn);
		infoButton = (Button) findViewById(R.id.info_btn);
		facebookButton = (ImageView) findViewById(R.id.facebook_btn);

		selectTravelButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		
		selectTravelText = (TextView) findViewById(R.id.select_travel_text);
		infoText = (TextView) findViewById(R.id.info_text);
	}

	/**
	 * Swaps in the blank icon and reloads the point total. It also clears the 20dp left padding
	 * that logout adds. With point 120 the text reads "Point: 120 pt" for non-"001" languages, and
	 * the current_point string followed by "120 pt" for "001".
	 */
	public void showSignedInState() {
		facebookButton.setBackgroundResource(R.drawable.facebook_blank);
		loadStoredPoint();

		facebookText.setPadding(0, 0, 0, 0);
		if (appData.getCodePreference("lan").equals("001")) {
			facebookText.setText(getResources().getString(R.string.current_point) + point + " pt");
		} else {
			facebookText.setText("Point: " + point + " pt");

		}
	}

	public void loadStoredPoint() {
		// A stored value of -1 counts as no total and is shown as 0.
		if (appData.getIntPreferenceOrMinusOne("PointAfterLogin") != -1) {
			point = appData.getIntPreferenceOrMinusOne("PointAfterLogin");
		} else {
			point = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The result code is ignored; the label is refreshed only when the login left a non-zero
		// Account_ID.
		case 1:
			if (appData.getIntPreference("Account_ID") != 0) {
				showSignedInState();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_travel_btn:
			Intent travelDoor = new Intent();
			// A value of 0 is replaced with 46 on the region-group-three path and written back, so
			// later reads see 46.
			int currentAppId = appData.getNumberPreference("CurrentAppId");
			
			boolean isApplicationDisplayed = false;
			// Region group three goes to TopActivity with the fixed one_city_code, while every
			// other region goes to AddInActivity.
			if (AppUtils.isRegionGroupThree()) {
				travelDoor.setClass(this, TopActivity.class);
				appData.putStringValue("CityCode", getResources().getString(R.string.one_city_code));
				if(currentAppId == 0){
					currentAppId = 46;
				}
                appData.commitIntPreference("CurrentAppId", currentAppId);
                travelDoor.putExtra("app_id", currentAppId);
                // The interstitial is shown only when region group two also holds; this screen
                // then stays open under the started activity.
                if(AppUtils.isRegionGroupTwo()){
                	isApplicationDisplayed = true;
					startActivity(travelDoor);
                	interstitialAd.show();
                	appData.setAdvDisplay(false);
                }
			} else {
				travelDoor.setClass(this, AddInActivity.class);
				travelDoor.putExtra("fromTDTopActivity", true);
				// Both flags must be true; after show(), setAdvDisplay(false) is called just as on
				// the other branch.
				if (adLoaded && interstitialAd.isLoaded()) {
					isApplicationDisplayed = true;
					startActivity(travelDoor);
					Log.i("", "displayInterstitial show");
					interstitialAd.show();
					appData.setAdvDisplay(false);
				}
			}
			
			// Without an interstitial the next screen replaces this one
			if(!isApplicationDisplayed){
				startActivity(travelDoor);
				finish();
			}
			 
			break;

		case R.id.info_btn:
			Intent infoDoor = new Intent();
			infoDoor.putExtra("isFromTravelDoorTop", 1);
			infoDoor.setClass(this, InformationActivity.class);
			startActivity(infoDoor);
			break;

		case R.id.facebook_btn:
			// An Account_ID of 0 counts as signed out, so login starts for a result; any other
			// value opens the logout confirmation.
			if (appData.getIntPreference("Account_ID") == 0) {
				Intent intent = new Intent();
				intent.setClass(this, LoginTravelDoorActivity.class);
				startActivityForResult(intent, loginRequestCode);
			} else {
				String message, textYes, textNo;
				if (appData.getCodePreference("lan").equals("001")) {
					message = (String) getText(R.string.facebook_logout_confirm_jp);
					textYes = (String) getText(R.string.facebook_logout_ok_jp);
					textNo = (String) getText(R.string.facebook_logout_cancel_jp);
				} else {
					message = (String) getText(R.string.facebook_logout_confirm_en);
					textYes = (String) getText(R.string.facebook_logout_ok_en);
					textNo = (String) getText(R.string.facebook_logout_cancel_en);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message).setPositiveButton(textYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Account_ID is cleared before the login screen is opened with logout=1.
						// The label and icon then go back to the signed-out look without waiting
						// for onResume.
						appData.putIntPreference("Account_ID", 0);
						Intent intent = new Intent(getApplicationContext(), LoginTravelDoorActivity.class);
						intent.putExtra("logout", 1);
						startActivity(intent);
						// Converts 20dp to pixels with the display density; at density 2.0 this
						// gives 40 px.
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
						facebookText.setPadding(px, 0, 0, 0);
						facebookText.setText(AppUtils.getLocalizedString(TravelDoorTopActivity.this, "top_facebook_signin_", appData.getCodePreference("lan")));
						facebookButton.setBackgroundResource(R.drawable.facebook_start);
					}
				}).setNegativeButton(textNo, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.travel_door_top);

		appData = (DataApplication) getApplication();
		context = this;
		// Cleared on each creation; the region-group-three select-travel path sets it again before
		// leaving.
		appData.putStringValue("CityCode", "");
		
		// The screen size in pixels is the target size for the sampled bitmap decoding below.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		
		initViews();
		
		
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		for (int i = 0; i < startViewNumbers.length; ++i) {
			ImageView img = new ImageView(this);
			int resId = getResources().getIdentifier("startview_" + startViewNumbers[i], "drawable", getPackageName());
			Bitmap bm = AppUtils.decodeSampledBitmap(getResources(), resId, screenWidth, screenHeight);
			// If the named drawable cannot be decoded, startview_1 is shown instead, so each
			// flipper slot gets an image.
			if (bm == null) {
				bm = AppUtils.decodeSampledBitmap(getResources(), R.drawable.startview_1, screenWidth, screenHeight);
			} 
			img.setImageBitmap(bm);
			img.setAdjustViewBounds(true);
			img.setScaleType(ScaleType.CENTER_CROP);
			flipper.addView(img);
		}
		// Flips every 3000 ms; with one entry in startViewNumbers there is only one child to show.
		flipper.setAutoStart(true);
		flipper.setFlipInterval(3000);
		sendEvent("pages", TravelDoorConstants.screenTravelDoorTop, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appData = (DataApplication) getApplication();
		
		// The labels are reset on every resume. The sign-in text set here is then replaced by
		// showSignedInState when Account_ID is non-zero.
		if (appData.getCodePreference("lan").equals("001")) {
			selectTravelText.setText(R.string.top_select_travel_jp);
			infoText.setText(R.string.top_info_jp);
			facebookText.setText(R.string.top_facebook_signin_jp);
		} else {
			selectTravelText.setText(R.string.top_select_travel_en);
			infoText.setText(R.string.top_info_en);
			facebookText.setText(R.string.top_facebook_signin_en);
		}
		
		if (appData.getIntPreference("Account_ID") != 0) {
			showSignedInState();
		}

	}

	@Override
	protected void onStart() {
		// Analytics is told the activity started before the screen is tracked and before the
		// superclass runs.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenTravelDoorTop);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Pairs with reportActivityStart in onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	

}
