/*
 * Shows one section of a country overview: a localized title chosen from the section code, then
 * one item view per child row of the chosen country. The caller passes the row id as "_id" and the
 * code as "code". onCreate reads them, sets the title, finds the container and fills it from the
 * database, in that order.
 */
package com.draledor.traveldoor;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.CountryDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;

public class CountryOverviewDetailActivity extends SlideMenuTabActivity {
	public DataApplication appData;
	/**
	 * Stays 0, and countryCode stays empty, when the activity is started without extras. The empty
	 * code then matches no title and leaves the title text as the layout set it.
	 */
	private int countryId = 0;
	private String countryCode = "";
	private LinearLayout container;

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			countryId = bundle.getInt("_id");
			countryCode = bundle.getString("code");
		}
	}

	private void initViews() {
		container = (LinearLayout) findViewById(R.id.countryoverview_detail_main_1);
		ImageView back = (ImageView) findViewById(R.id.countryoverview_detail_back);
		back.setOnClickListener(this);
	}

	/**
	 * Picks the title key by the last three characters of the code, so the order of the tests does
	 * not matter: "001" gives the country_overview_info_ key and "005" the transportation key. A
	 * code ending in none of "001" to "008" sets no text.
	 */
	public void showSectionText(String code) {
		TextView text = (TextView) findViewById(R.id.countryoverview_detail_text);

		if (code.endsWith("001")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_info_", appData.getCodePreference("lan")));
		} else if (code.endsWith("002")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_whentogo_", appData.getCodePreference("lan")));
		} else if (code.endsWith("004")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_dailytips_", appData.getCodePreference("lan")));
		} else if (code.endsWith("003")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_usefulinfo_", appData.getCodePreference("lan")));
		} else if (code.endsWith("006")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_whattopack_", appData.getCodePreference("lan")));
		} else if (code.endsWith("007")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_arrival_", appData.getCodePreference("lan")));
		} else if (code.endsWith("008")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_howtogetin_", appData.getCodePreference("lan")));
		} else if (code.endsWith("005")) {
			text.setText(AppUtils.getLocalizedString(this,
					"country_overview_transportation_", appData.getCodePreference("lan")));
		}

	}

	/**
	 * Adds one item view for each row whose parent is countryId within the current application id.
	 * Column 0 is the header and column 1 the info text.
	 */
	private void showCountryItems() {
		DatabaseHelper db = null;
		try {
			db = new DatabaseHelper(this);
			CountryDao dao = new CountryDao(db.getDatabase());
			int appId = appData.getNumberPreference("CurrentAppId");
			Cursor cursor = dao.getCountriesByParent(countryId, appId);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					try {

						// A space is added after each comma, so "Tokyo,Osaka" reads "Tokyo,
						// Osaka". A NULL info column throws here, and the per-row catch skips that
						// row.
						String info = cursor.getString(1).replaceAll(",", ", ");
						// Rows whose info is empty or only whitespace add no view.
						if (info.trim().length() != 0) {
							View view = LayoutInflater.from(getBaseContext())
									.inflate(
											R.layout.countryoverview_detail_item,
											null);

							TextView header = (TextView) view
									.findViewById(R.id.countryoverview_detail_header);
							header.setText(cursor.getString(0));
							header.setTextIsSelectable(true);

							TextView text = (TextView) view
									.findViewById(R.id.countryoverview_detail_info);
							// Text with markup is rendered as HTML, plain text gets auto links.
							if (info.contains("<") && info.contains(">")) {
								text.setText(Html.fromHtml(info));
								text.setMovementMethod(LinkMovementMethod
										.getInstance());
							} else {
								// 15 combines the web, email, phone and map link types, so any of
								// these found in plain text become tappable.
								text.setAutoLinkMask(15);
								text.setLinksClickable(true);
								text.setText(info);
								text.setTextIsSelectable(true);
							}
							container.addView(view);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK goes back to the caller, which started this screen with request code 1.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.countryoverview_detail_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countryoverview_detail);

		appData = (DataApplication) getApplication();
		appData.setReady(false);

		// The extras must be read before the title and rows use them. The container must be looked
		// up in initViews before showCountryItems adds views to it.
		readIntentExtras();
		showSectionText(countryCode);
		initViews();
		showCountryItems();
		sendEvent("pages", TravelDoorConstants.screenCountryOverviewDetail, "");
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenCountryOverviewDetail);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
