/*
 * Builds the concierge page. onCreate inflates the layout, builds the tab bar with tab 1
 * highlighted and takes the shared DataApplication, then calls setupViews. setupViews finds the
 * header, the about section and four contact rows (two call rows, mail and line), registers this
 * activity as their click listener, and fills their texts from string resources chosen by the
 * "lan" preference. Every click first goes to the base class handler, and only the back arrow gets
 * its own handling here.
 */
package com.draledor.traveldoor;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;

public class ConciergeActivity extends SlideMenuTabActivity {
 
	private ImageView backButton;
	/**
	 * Contact rows that can be clicked; each one is registered with this activity as its click
	 * listener in setupViews.
	 */
	private RelativeLayout call1Layout, call2Layout, mailLayout, lineLayout;
	private TextView headerText, aboutHeaderText, aboutDescriptionText;
	private TextView call1TitleText, call1DescriptionText;
	private TextView call2TitleText, call2DescriptionText;
	private TextView mailTitleText, mailDescriptionText;
	private TextView lineTitleText, lineDescriptionText;
	 
	/**
	 * Setup all views of this page
	 */
	public void setupViews(){
		backButton = (ImageView) findViewById(R.id.concierge_back);
		headerText = (TextView) findViewById(R.id.concierge_header_text);
		aboutHeaderText = (TextView) findViewById(R.id.about_concierge_header);
		aboutDescriptionText = (TextView) findViewById(R.id.about_concierge_description);

		call1Layout = (RelativeLayout) findViewById(R.id.call1_relative);
		call1TitleText = (TextView) findViewById(R.id.concierge_call1_title);
		call1DescriptionText = (TextView) findViewById(R.id.concierge_call1_description);

		call2Layout = (RelativeLayout) findViewById(R.id.call2_relative);
		call2TitleText = (TextView) findViewById(R.id.concierge_call2_title);
		call2DescriptionText = (TextView) findViewById(R.id.concierge_call2_description);

		mailLayout = (RelativeLayout) findViewById(R.id.mail_relative);
		mailTitleText = (TextView) findViewById(R.id.concierge_mail_title);
		mailDescriptionText = (TextView) findViewById(R.id.concierge_mail_description);

		lineLayout = (RelativeLayout) findViewById(R.id.line_relative);
		lineTitleText = (TextView) findViewById(R.id.concierge_line_title);
		lineDescriptionText = (TextView) findViewById(R.id.concierge_line_description);

		// All five views share this activity's onClick, which acts only on the back arrow id;
		// clicks on the contact rows reach the default case after super.onClick.
		backButton.setOnClickListener(this);
		call1Layout.setOnClickListener(this);
		call2Layout.setOnClickListener(this);
		mailLayout.setOnClickListener(this);
		lineLayout.setOnClickListener(this);

		// The language code "001" selects the first branch; any other value takes the second.
		if(app.getCodePreference("lan").equals("001")){
			headerText.setText(R.string.country_overview_arrival_jp);
			aboutHeaderText.setText(R.string.country_overview_arrival_jp);
			aboutDescriptionText.setText(R.string.country_overview_arrival_jp);
			call1TitleText.setText(R.string.country_overview_arrival_jp);
			call1DescriptionText.setText(R.string.country_overview_arrival_jp);
			call2TitleText.setText(R.string.country_overview_arrival_jp);
			call2DescriptionText.setText(R.string.country_overview_arrival_jp);
			mailTitleText.setText(R.string.country_overview_arrival_jp);
			mailDescriptionText.setText(R.string.country_overview_arrival_jp);
			lineTitleText.setText(R.string.country_overview_arrival_jp);
			lineDescriptionText.setText(R.string.country_overview_arrival_jp);
		} else {
			headerText.setText(R.string.country_overview_arrival_jp);
			aboutHeaderText.setText(R.string.country_overview_arrival_jp);
			aboutDescriptionText.setText(R.string.country_overview_arrival_jp);
			call1TitleText.setText(R.string.country_overview_arrival_jp);
			call1DescriptionText.setText(R.string.country_overview_arrival_jp);
			call2TitleText.setText(R.string.country_overview_arrival_jp);
			call2DescriptionText.setText(R.string.country_overview_arrival_jp);
			mailTitleText.setText(R.string.country_overview_arrival_jp);
			mailDescriptionText.setText(R.string.country_overview_arrival_jp);
			lineTitleText.setText(R.string.country_overview_arrival_jp);
			lineDescriptionText.setText(R.string.country_overview_arrival_jp);
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// The base handler runs first for every click, and then the back arrow is routed to
		// onBackPressed.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.concierge_back:
				onBackPressed();
				break;
			default:
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.concierge);
		super.setupTabBar();
		// Marks tab 1 as the selected tab in the bar built just above.
		super.highlightTab(1);
		// app is assigned before setupViews, which reads the "lan" preference from it.
		app = (DataApplication) getApplication();

		app.setReady(false);
		setupViews();

	}

}
