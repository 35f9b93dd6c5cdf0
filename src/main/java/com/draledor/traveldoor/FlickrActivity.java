/*
 * Shows a Flickr page in a WebView, under a header title in the user's language, with a loading
 * bar whose width follows load progress. onCreate sets app first, then initViews binds the views
 * and loadFlickrPage picks the page from the current app id. Both the header back icon and the
 * system back go to the activity for the current tab and close this one.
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

public class FlickrActivity extends SlideMenuTabActivity {
	
	private ImageView backButton;
	private TextView titleText;
	private RelativeLayout loadingLayout;
	private View loadingBar;
	private TextView percentageText;
	
	// Binds the header and loading views.
	private void initViews(){
		backButton = (ImageView) findViewById(R.id.flickr_back);
		// The activity itself is the listener; onClick below routes this view's id.
		backButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.flickr_text);
		// app must already be assigned in onCreate before this runs. Language code "001"
		// selects flickr_title_jp, and any other code selects flickr_title_en.
		if(app.getCodePreference("lan").equals("001")){
			titleText.setText(getText(R.string.flickr_title_jp));
		}else{
			titleText.setText(getText(R.string.flickr_title_en));
		}
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_relative);
		loadingBar = findViewById(R.id.loading_bar_img);
		percentageText = (TextView) findViewById(R.id.percentage_text);
	}

	
	// Loads the Flickr page for the current app into the web view, showing progress.
	private void loadFlickrPage(){
		loadingLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		percentageText.setVisibility(View.VISIBLE);
		percentageText.setText(AppUtils.getLocalizedString(this, "general_loading_", app.getCodePreference("lan"))+"...");
		WebView myWebView = (WebView) findViewById(R.id.mrttab_background);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.setInitialScale(100);
		// Setting even an empty WebViewClient keeps link navigation inside this WebView instead of
		// handing it to a browser.
		myWebView.setWebViewClient(new WebViewClient(){

		});
		myWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress) {
				Log.i("Progress Change", "loading: " + progress+ "%");	
				// The bar width is that share of the loading area: with a 600px wide area and
				// progress 40, the bar becomes 240px wide. Progress 0 leaves the bar as it was.
				if(progress>0&&progress<100){
					RelativeLayout.LayoutParams loadingBarLayoutParams = new RelativeLayout.LayoutParams((loadingLayout.getWidth()*progress)/100,loadingLayout.getHeight());
					loadingBar.setLayoutParams(loadingBarLayoutParams);
					percentageText.setText(progress+"%");
				}
				// Once loading reaches 100, the container, the bar and the percentage text are all
				// hidden.
				if(progress>=100){
					loadingLayout.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					percentageText.setVisibility(View.GONE);
				}
			}
		});
		// App ids 21, 22 and 26 each open their own Flickr collection page; any other id opens the
		// Flickr home page.
		int appId = app.getNumberPreference("CurrentAppId");
		if(appId==21){
			myWebView.loadUrl("http://www.flickr.com/photos/example_user/collections/");
		}else if(appId==22){
			myWebView.loadUrl("http://www.flickr.com/photos/example_user/collections/72157634449939405/");
		}else if(appId==26){
			myWebView.loadUrl("http://www.flickr.com/photos/example_user/collections/72157639503916366/");
		}else{
			myWebView.loadUrl("http://www.flickr.com/");
		}
	}
	@Override
	public void onBackPressed() {
		// TopActivity is the fallback when the class name for the current tab can't be loaded;
		// either way refresh is sent as false and this activity finishes.
		String currentActivity=AppUtils.getActivityClassName(app.getTabPosition());
		Intent intent=new Intent(getApplication(),TopActivity.class);
		try {
			intent=new Intent(getApplication(), Class.forName(currentActivity));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.putExtra("refresh", false);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onClick(View v){
		// super.onClick runs first for clicks handled in the base class; only the back icon is
		// handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.flickr_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flickr);
		// app must be set before initViews and loadFlickrPage, which read its language and app id.
		app = (DataApplication)this.getApplication();
		app.setReady(false);
		initViews();
		loadFlickrPage();	
		sendEvent("pages", TravelDoorConstants.screenFlickr, "");
	}
	
	@Override
	protected void onStart() {
		// Analytics start here is paired with the stop reported in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenFlickr);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
