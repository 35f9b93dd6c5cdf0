/*
 * Shows timetable images in a WebView, one page at a time. Each page is a small HTML document
 * whose img tag names a drawable, and it is loaded against the app's drawable resource directory.
 * Pages run from 1 to maxPages, and the inherited tab callbacks page through them: top goes to the
 * next page, map to the previous one, and bookmark back to page 1. The "australia" extra picks the
 * two-page Australian schedule; otherwise there are three pages named by app id and page. App ids
 * codeTwentyOne and codeTwentyTwo show one fixed image and hide the bottom menu.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class TrafficTimeTableActivity extends TabBaseActivity {

	int appId;
	int currentPage = 1;
	/**
	 * Static, so the value is shared by every instance; initViews sets it again on each creation.
	 */
	private static int maxPages = 3;
	int startPage = 0;

	boolean isAustralia = false;

	// 1 = next page, 2 = previous page, 3 = first page
	private void changePage(int direction) {
		if (direction == 1) {
			// At the last page, "next" returns before reloading. With maxPages 3, page 3 stays 3.
			if (currentPage == maxPages)
				return;
			currentPage++;
		} else if (direction == 2) {
			if (currentPage == 1)
				return;
			currentPage--;
		} else if (direction == 3) {
			// Any direction other than 1, 2 or 3 leaves the page unchanged but still reloads it.
			currentPage = 1;
		}
		loadTimeTable();
	}

	private void initViews() {
		// Read before the first loadTimeTable call, because image file names are built from it.
		appId = app.getNumberPreference("CurrentAppId");

		isAustralia = getIntent().getBooleanExtra("australia", false);

		TextView text = (TextView) findViewById(R.id.pdf_text);

		if (isAustralia) {
			text.setText(getText(R.string.slide_australia_flightschedule));
			// Set here rather than at declaration, because the static field may still hold another
			// instance's value.
			maxPages = 2;
		} else {
			maxPages = 3;
			if (app.getCodePreference("lan").equals("001")) {
				text.setText(getText(R.string.slide_traffic_time_table_jp));
			} else {
				text.setText(getText(R.string.slide_traffic_time_table_en));
			}
		}
		ImageView image = (ImageView) findViewById(R.id.pdf_back);
		image.setOnClickListener(this);
	}

	private void loadTimeTable() {
		WebView v = (WebView) findViewById(R.id.mrttab_background);
		// The wide viewport, overview mode and initial scale of 50 fit the large image to the
		// screen, while zoom allows reading the detail.
		v.getSettings().setUseWideViewPort(true);
		v.getSettings().setLoadWithOverviewMode(true);
		v.getSettings().setSupportZoom(true);
		v.getSettings().setAllowFileAccess(true);
		v.getSettings().setBuiltInZoomControls(true);
		v.setInitialScale(50);

		try {
			// For example, app id 5 on page 2 gives traffic_time_table_5_2.jpg.
			String html = "<!DOCTYPE html><html><head><title>Sample</title></head>"
					+ "<body><img src=\"traffic_time_table_" + appId + "_" + currentPage + ".jpg\"></body></html>";

			// Paging still changes currentPage here, but the same fixed image is reloaded each
			// time.
			if (appId == TravelDoorConstants.codeTwentyOne || appId == TravelDoorConstants.codeTwentyTwo) {
				RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.driver_info_menu_bottom);
				menuLayout.setVisibility(View.GONE);

				html = "<!DOCTYPE html><html><head><title>Sample</title></head>"
						+ "<body><img src=\"traffic_time_table_philippine.jpg\"></body></html>";
			} else if (isAustralia) {
				// This gives australia_timetable_1.webp or australia_timetable_2.webp, matching
				// maxPages 2.
				html = "<!DOCTYPE html><html><head><title>Sample</title></head>"
						+ "<body><img src=\"australia_timetable_" + currentPage + ".webp\"></body></html>";
			}

			// The relative img src resolves against this base, so the file names above must match
			// drawable resources.
			v.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openTopActivity() {
		changePage(1);
	}

	@Override
	public void openMapActivity() {
		changePage(2);
	}

	@Override
	public void openBookmarkActivity() {
		changePage(3);
	}

	@Override
	public void finish() {
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		String activityName = AppUtils.getActivityClassName(app.getTabPosition());
		// If the tab's class name cannot be loaded, this TopActivity intent is the one started.
		Intent intent = new Intent(this.getApplication(), TopActivity.class);
		try {
			intent = new Intent(this.getApplication(), Class.forName(activityName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.putExtra("refresh", false);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.pdf_back:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf);
		super.setupTabs();
		// Assigned before initViews, which reads the app id and language preferences from it.
		app = (DataApplication) getApplication();
		app.setReady(false);
		initViews();
		loadTimeTable();
		sendEvent("pages", TravelDoorConstants.screenTrafficTimeTable, "");
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		sendScreenView(TravelDoorConstants.screenTrafficTimeTable);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
