/*
 * Shows one web page from the "link" extra in an embedded WebView, with a header title from the
 * "title" extra and a loading bar that widens with page progress. onCreate clears the
 * application's ready flag, binds the views, loads the link if one was given and logs a "pages"
 * event under the "tracker" extra or a default name. Back, from the header icon or the system
 * button, reopens the activity class named for the application's current tab position and finishes
 * this one.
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

public class Webview extends SlideMenuTabActivity{

	DataApplication appData;
	private Intent intent;
	WebView webView;
	/**
	 * Default name, replaced by the "tracker" extra in onCreate before both sendEvent and onStart
	 * use it.
	 */
	private String trackerName = "simple webview";
	private RelativeLayout loadingLayout;
	private View loadingBar;
	private TextView percentageText;
	
	/**
	 * Binds the header and the loading views. Must run before loadLink, which uses
	 * loadingLayout, loadingBar and percentageText.
	 */
	private void initViews(){
		((ImageView) findViewById(R.id.webview_back)).setOnClickListener(this);
		
		// Without a "title" extra the header keeps the text from the layout.
		if(intent.hasExtra("title")){
			((TextView) findViewById(R.id.webview_header_text)).setText(intent.getStringExtra("title"));
		}
		
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_relative);
		loadingBar = (View) findViewById(R.id.loading_bar_img);
		percentageText = (TextView) findViewById(R.id.percentage_text);
	}
	
	/**
	 * Only called when the "link" extra exists, and only after initViews has bound the loading
	 * views.
	 */
	private void loadLink(){
		loadingLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		percentageText.setVisibility(View.VISIBLE);
		percentageText.setText(AppUtils.getLocalizedString(this, "general_loading_",appData.getCodePreference("lan")));
		String urlLink = intent.getStringExtra("link");
		Log.i("Webview","urlLink "+urlLink);
		webView = (WebView) findViewById(R.id.simple_webview);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Together with overview mode and the wide viewport, an initial scale of 1 makes the page
        // open zoomed out to its full width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true); 
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        
        // A WebViewClient that overrides nothing keeps link navigation inside this WebView instead
        // of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {});
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                Log.i("Progress Change", "loading: "+progress+"%");
                
                // Grow the loading bar in proportion to the page progress
                if (progress >0 && progress <100) {
                	// Multiplying before dividing keeps integer precision: a 400 px container at
                	// 37% gives a 148 px bar.
                	RelativeLayout.LayoutParams loadingLayoutParam = new RelativeLayout.LayoutParams(loadingLayout.getWidth()*progress/100, loadingLayout.getHeight());
                	loadingBar.setLayoutParams(loadingLayoutParam);
                	percentageText.setText(progress+"%");
            	}
            	
                // At 100% all loading views are hidden; a progress of 0 leaves them unchanged.
                if (progress >= 100) {
                	loadingLayout.setVisibility(View.GONE);
                	loadingBar.setVisibility(View.GONE);
                	percentageText.setVisibility(View.GONE);
            	}
            }
        });
		
		webView.loadUrl(urlLink);
	}
	
	@Override
	public void onBackPressed() {
		// If Class.forName cannot find the mapped name, the TopActivity intent built just before
		// is used.
		String packageName = AppUtils.getActivityClassName(appData.getTabPosition());
		Intent intent2 = new Intent(getApplication(), TopActivity.class);
		try {
			intent2 = new Intent(getApplication(), Class.forName(packageName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent2.putExtra("refresh", false);
		startActivity(intent2);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// The parent's onClick sees every click first; only webview_back is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.webview_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_webview);
		appData = (DataApplication) getApplication();
		// The ready flag is cleared as soon as this screen is created.
		appData.setReady(false);
		intent = getIntent();
		initViews();
		if(intent.hasExtra("link")){
			loadLink();
		}
		
		if(intent.hasExtra("tracker")){
			trackerName = intent.getStringExtra("tracker");
		}
		sendEvent("pages", trackerName, "");
	}
	
	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(trackerName);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
