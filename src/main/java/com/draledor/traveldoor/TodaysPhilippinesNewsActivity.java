/*
 * Shows a news website in a WebView, with a progress bar overlaid while the page loads. onCreate
 * runs initViews, which binds the header, back button and loading views, and then runs
 * loadNewsPage. loadNewsPage shows the overlay with a localized loading text and starts the load.
 * The WebChromeClient's progress callback then widens the bar in proportion to the progress and
 * hides the overlay at 100. The page is requested only when the CurrentAppId preference is 21 or
 * 22. Back opens the activity for the current tab, or TopActivity when that class name cannot be
 * loaded.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class TodaysPhilippinesNewsActivity extends SlideMenuTabActivity {

	/**
	 * These three views are shared by initViews, loadNewsPage and the progress callback.
	 */
	private RelativeLayout loadingLayout;
	private View loadingBar;
	private TextView percentageText;

	/**
	 * Binds the header, back button and loading views. Must run before loadNewsPage, which
	 * uses the loading views.
	 */
	private void initViews() {
		TextView headerText = (TextView) findViewById(R.id.header_text);
		// "001" selects the _jp header and any other value selects the _en one.
		if (app.getCodePreference("lan").equals("001")) {
			headerText.setText(getText(R.string.todays_philippines_news_title_jp));
		} else {
			headerText.setText(getText(R.string.todays_philippines_news_title_en));
		}
		ImageView backImage = (ImageView) findViewById(R.id.back);
		backImage.setOnClickListener(this);

		loadingLayout = (RelativeLayout) findViewById(R.id.loading_relative);
		loadingBar = findViewById(R.id.loading_bar_img);
		percentageText = (TextView) findViewById(R.id.percentage_text);
	}

	private void loadNewsPage() {

		loadingLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		percentageText.setVisibility(View.VISIBLE);
		String lang = app.getCodePreference("lan");
		// The text is looked up by the "general_loading_" prefix plus the language code. It is
		// shown with "..." until the first progress update replaces it with a percentage.
		String loadingString = AppUtils.getLocalizedString(this, "general_loading_", lang);
		percentageText.setText(loadingString + "...");

		WebView v = (WebView) findViewById(R.id.mrttab_background);
		v.getSettings().setJavaScriptEnabled(true);
		v.getSettings().setBuiltInZoomControls(true);
		v.setInitialScale(100);
		// With a WebViewClient set, links the user taps are loaded inside this WebView instead of
		// being handed to another app.
		v.setWebViewClient(new WebViewClient() {
		});

		v.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.i("Progress Change", "loading: " + newProgress + "%");
				// Progress 0 keeps the loading text, and 100 is handled by the branch below.
				if (newProgress > 0 && newProgress < 100) {
					// Multiplying before dividing keeps integer precision. For example, progress
					// 40 on a 600-pixel-wide layout gives 40 * 600 / 100 = 240 pixels.
					int percentage = (newProgress * loadingLayout.getWidth()) / 100;
					// Fresh params are created on each update, sized to the computed width and the
					// layout's current height.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(percentage,
							loadingLayout.getHeight());
					loadingBar.setLayoutParams(param);
					percentageText.setText(newProgress + "%");
				}
				if (newProgress >= 100) {
					// At 100 the whole overlay is hidden, uncovering the page.
					loadingLayout.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					percentageText.setVisibility(View.GONE);
				}

			}
		});
		int currentAppId = app.getNumberPreference("CurrentAppId");
		if (currentAppId == 21 || currentAppId == 22)
			v.loadUrl("http://www.manila-shimbun.com/");
	}

	@Override
	public void onBackPressed() {
		// Tab positions map to activity class names. If Class.forName fails, the TopActivity
		// intent built just above is kept.
		String activityName = AppUtils.getActivityClassName(app.getTabPosition());
		Intent intent = new Intent(this.getApplication(), TopActivity.class);
		try {
			intent = new Intent(this.getApplication(), Class.forName(activityName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.putExtra("refresh", false);
		startActivity(intent);
		finish();
		// Called after finish with 0 and 0, which turns off the transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		// Assigned before initViews and loadNewsPage, which both read preferences from it.
		app = (DataApplication) getApplication();
		app.setReady(false);
		initViews();
		loadNewsPage();
		sendEvent("pages", TravelDoorConstants.screenTodaysPhilippinesNews, "");
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenTodaysPhilippinesNews);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
