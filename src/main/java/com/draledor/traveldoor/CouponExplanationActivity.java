/*
 * Shows a localized explanation of the coupon feature inside the tab bar, with a confirm button
 * that moves on to CouponPointActivity and a back control that returns to the activity of the
 * current tab. onCreate sets the layout, builds the tab bar, gets appData and highlights tab 1
 * before initViews, which needs appData for the language preference.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class CouponExplanationActivity extends SlideMenuTabActivity implements View.OnClickListener {
	/**
	 * Assigned in onCreate before initViews, which reads the language preference from it;
	 * onBackPressed also reads the tab position from it.
	 */
	public DataApplication appData;
	private TextView titleView;
	private TextView subjectView;
	private TextView detailView;
	private Button confirmButton;
	private ImageView backImage;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
			case R.id.coupon_exp_back:
				onBackPressed();
				break;
			
			// The layout gives the confirm button this id, so it must match the one bound in
			// initViews.
			case com.google.android.gms.R.id.button:
				// This screen is finished as it moves on, so it is not left on the back stack.
				Intent couponRegisterIntent = new Intent(getApplication(), CouponPointActivity.class);
				startActivity(couponRegisterIntent);
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The tab position is mapped to a class name; if that class does not load, the TopActivity
		// intent built first is kept. refresh false is passed and the transition animation is
		// turned off.
		String activityName = AppUtils.getActivityClassName(appData.getTabPosition());
		Intent intent = new Intent(getApplication(), TopActivity.class);
		try {
			intent = new Intent(getApplication(), Class.forName(activityName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.putExtra("refresh", false);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_explanation);
		
		super.setupTabBar();
		appData = (DataApplication) getApplication();
		appData.setReady(false);

		super.highlightTab(1);
		initViews();

		sendEvent("pages", TravelDoorConstants.screenCouponExplanation, "");
	}

	private void initViews() {

		titleView = (TextView) findViewById(R.id.coupon_exp_title);
		subjectView = (TextView) findViewById(R.id.coupon_exp_subject);
		detailView = (TextView) findViewById(R.id.coupon_exp_detail);
		confirmButton = (Button) findViewById(com.google.android.gms.R.id.button);
		backImage = (ImageView) findViewById(R.id.coupon_exp_back);

		String langCode = appData.getCodePreference("lan");
		// Only "001" selects the _jp texts; any other language code gets the _en ones.
		if(langCode.equals("001")){
			titleView.setText(getText(R.string.coupon_explanation_title_jp));
			subjectView.setText(getText(R.string.coupon_explanation_subject_jp));
			detailView.setText(getText(R.string.coupon_explanation_detail_jp));
			confirmButton.setText(getText(R.string.coupon_explanation_button_jp));
		}else{
			titleView.setText(getText(R.string.coupon_explanation_title_en));
			subjectView.setText(getText(R.string.coupon_explanation_subject_en));
			detailView.setText(getText(R.string.coupon_explanation_detail_en));
			confirmButton.setText(getText(R.string.coupon_explanation_button_en));
		}
		
		confirmButton.setOnClickListener(this);
		backImage.setOnClickListener(this);
		
		// The grey text and the btn_ok background are set in code, so they replace whatever the
		// layout gave these views.
		subjectView.setTextColor(Color.rgb(107, 107, 107));
		detailView.setTextColor(Color.rgb(107, 107, 107));
		confirmButton.setBackgroundResource(R.drawable.btn_ok);
	}
	
	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenCouponExplanation);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
