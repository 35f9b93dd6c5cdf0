/*
 * Lets the user switch between English and Japanese. Tapping a row saves its code to the "lan"
 * preference and copies it into GPSService.language. The screen then relaunches itself without
 * animation, so every label is drawn again in the chosen language. At start, the saved preference
 * decides which check mark shows and which title string is used: "001" is treated as Japanese and
 * any other value as English.
 */
package com.draledor.traveldoor;

import android.content.Intent;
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

public class InformationSelectLanActivity extends SlideMenuTabActivity {

	private DataApplication appData;

	/**
	 * Holds the code of the last tapped row and is written only in onClick.
	 */
	private String selectedLanguage;

	RelativeLayout enLine, jpLine;
	ImageView backButton, enCheck, jpCheck;
	TextView titleView, enText, jpText;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_select_lan_back:
			onBackPressed();
			break;
		case R.id.en_line:
			enCheck.setVisibility(View.VISIBLE);
			jpCheck.setVisibility(View.INVISIBLE);
			// "002" is written for the English row, and the Japanese row writes "001" below.
			selectedLanguage = "002";
			appData.putStringPreference("lan", selectedLanguage);
			// The static GPSService field is updated together with the saved preference, so both
			// hold the same code.
			GPSService.language = selectedLanguage;

			// Starting a new copy of this screen and finishing the current one rebuilds it in the
			// new language. overridePendingTransition(0, 0) removes the animation so the swap
			// looks like it happens in place.
			Intent i = new Intent();
			i.setClass(InformationSelectLanActivity.this,
					InformationSelectLanActivity.class);
			startActivity(i);
			overridePendingTransition(0, 0);
			finish();
			break;
		case R.id.jp_line:
			enCheck.setVisibility(View.INVISIBLE);
			jpCheck.setVisibility(View.VISIBLE);
			selectedLanguage = "001";
			appData.putStringPreference("lan", selectedLanguage);
			GPSService.language = selectedLanguage;

			Intent i2 = new Intent();
			i2.setClass(InformationSelectLanActivity.this,
					InformationSelectLanActivity.class);
			startActivity(i2);
			overridePendingTransition(0, 0);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information_select_lan);

		appData = (DataApplication) this.getApplication();

		this.initViews();

		sendEvent("pages", TravelDoorConstants.screenInformationLanguageSelection, "");

	}

	private void initViews() {

		backButton = (ImageView) this
				.findViewById(R.id.information_select_lan_back);
		enCheck = (ImageView) this.findViewById(R.id.on_en);
		jpCheck = (ImageView) this.findViewById(R.id.on_jp);
		enLine = (RelativeLayout) this.findViewById(R.id.en_line);
		jpLine = (RelativeLayout) this.findViewById(R.id.jp_line);
		titleView = (TextView) this.findViewById(R.id.information_select_lan_title);
		enText = (TextView) this.findViewById(R.id.en_text);
		jpText = (TextView) this.findViewById(R.id.jp_text);
		backButton.setOnClickListener(this);
		enLine.setOnClickListener(this);
		jpLine.setOnClickListener(this);
		// Each row label is always shown in its own language, whatever the current setting is.
		enText.setText(getText(R.string.infomation_about_select_entext_en));
		jpText.setText(getText(R.string.infomation_about_select_jptext_jp));
		
		// The check marks and the title follow the saved preference, so they match the choice
		// written in onClick after the relaunch.
		if (appData.getCodePreference("lan").equals("001")) {
			titleView.setText(getText(R.string.infomation_about_select_lan_jp));
			enCheck.setVisibility(View.INVISIBLE);
			jpCheck.setVisibility(View.VISIBLE);
		} else {
			titleView.setText(getText(R.string.infomation_about_select_lan_en));
			enCheck.setVisibility(View.VISIBLE);
			jpCheck.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		this.trackScreen(TravelDoorConstants.screenInformationLanguageSelection);
		super.onStart();

	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
