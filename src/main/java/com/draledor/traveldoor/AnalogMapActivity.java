/*
 * Shows a zoomable map image for the current app in a WebView, split over two pages that the user
 * moves through with the tab bar callbacks inherited from TabBaseActivity. onCreate builds the
 * layout and tabs, takes the shared DataApplication, sets the localized header and loads page 1.
 * The three tab callbacks all go through changePage, which keeps pageIndex between 1 and 2 and
 * reloads the WebView. Back, from the header arrow or the system key, starts the activity for the
 * stored tab position in a fresh task.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

/**
 * This is AnalogMap page
 */

public class AnalogMapActivity extends TabBaseActivity {

	/**
	 * Current map page, counted from 1; changePage keeps it at 1 or 2, and loadPage puts it in the
	 * image file name.
	 */
	int pageIndex = 1;

	int pageBase = 0;
	int currentAppId;
 
	/**
	 * Set working page when change page
	 * 
	 * @param ctr
	 *            - 1 shows the next page, 2 the previous page, 3 the first page
	 * 
	 */
	private void changePage(int ctr) {
		// A request that hits a bound returns before loadPage, so "next" on page 2 or "previous"
		// on page 1 leaves the WebView untouched; any ctr other than 1, 2 or 3 just reloads the
		// current page.
		if (ctr == 1) {
			if (pageIndex == 2) {
				return;
			}
			pageIndex++;
		}

		else if (ctr == 2) {
			if (pageIndex == 1) {
				return;
			}
			pageIndex--;
		}

		else if (ctr == 3) {
			pageIndex = 1;
		}

		loadPage();

	}

	/**
	 * Setup header bar in this page
	 * 
	 */
	private void setupHeader() {
		TextView headerText = (TextView) findViewById(R.id.pdf_text);
		// The language code "001" selects the Japanese title; any other value selects the English
		// one.
		if (app.getCodePreference("lan").equals("001")) {
			headerText.setText(getText(R.string.analog_map_title_jp));
		} else {
			headerText.setText(getText(R.string.analog_map_title_en));
		}

		ImageView backButton = (ImageView) findViewById(R.id.pdf_back);
		backButton.setOnClickListener(this);
	}

	/**
	 * Load webview in this page
	 * 
	 */
	private void loadPage() {
		 
		WebView webView = (WebView) findViewById(R.id.mrttab_background);

		final String mimeType = "text/html";

		final String encoding = "UTF-8";
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// The page starts at 50 percent scale, and the zoom settings above let the user enlarge
		// the map.
		webView.setInitialScale(50);
		try {
			currentAppId = app.getNumberPreference("CurrentAppId");
			String html = "<!DOCTYPE html><html><head><title>Sample</title></head>" + "<body><img src=\"analog_map_" + (currentAppId) + "_" + pageIndex + ".jpg\"></body></html>";

			String baseUrl = "file:///android_res/drawable/";
			webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Shows the next map page
	 * 
	 * @see changePage()
	 * 
	 */
	@Override
	public void openTopActivity() { 
		changePage(1);
	}

	/**
	 * Shows the previous map page
	 * 
	 * @see changePage()
	 * 
	 */
	@Override
	public void openMapActivity() {
		changePage(2);

	}

	/**
	 * Shows the first map page
	 * 
	 * @see changePage()
	 * 
	 */
	@Override
	public void openBookmarkActivity() {
		changePage(3);

	}
	

	@Override
	public void finish() {
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		super.finish();
	}

    /**
	 * Override this method to set working activity after back button is clicked
	 * 
	 */
	@Override
	public void onBackPressed() { 
		String activityName = AppUtils.getActivityClassName(app.getTabPosition());

		// TopActivity is kept as the target when the class name for the stored tab position cannot
		// be loaded.
		Intent intent = new Intent(getApplication(), TopActivity.class);

		try {
			intent = new Intent(getApplication(), Class.forName(activityName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.putExtra("refresh", false);

		// NEW_TASK with CLEAR_TASK drops the existing task so the tab activity becomes its only
		// entry; the 0, 0 transition then removes the animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		this.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.pdf_back:
			onBackPressed();

			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pdf);
		super.setupTabs();
		// app must be set before setupHeader and loadPage, because both read preferences from it.
		app = (DataApplication) getApplication();	
		
		app.setReady(false);
		setupHeader();
		loadPage();
		sendEvent("pages", TravelDoorConstants.screenAnalogMap, "");
		
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		sendScreenView(TravelDoorConstants.screenAnalogMap);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
