/*
 * Opens a YouTube page in a WebView and finishes straight away. The URL comes from the
 * "youtubeUrl" extra or, without it, from the CurrentAppId preference. onCreate clears the ready
 * flag, sets the localized title and the back listener, logs a "pages" event and then loads the
 * page. Back reopens the activity class for the current tab position with no transition animation.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class YoutubeActivity  extends SlideMenuTabActivity {

	WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube);
		// An inherited field, assigned here because initViews reads it right after.
		app = (DataApplication) getApplication();
		app.setReady(false);
		initViews();
		sendEvent("pages", TravelDoorConstants.screenYouTube, "");
		loadYoutubePage();
	}
	
	private void initViews(){
		TextView youtubeTitle = (TextView) findViewById(R.id.youtube_text);
		// Code "001" selects the Japanese title; any other code uses the English one.
		if(app.getCodePreference("lan").equals("001")){
			youtubeTitle.setText(getText(R.string.youtube_title_jp));
		}
		else{
			youtubeTitle.setText(getText(R.string.youtube_title_en));
		}
		((ImageView) findViewById(R.id.youtube_back)).setOnClickListener(this);
		
	}
	
	/**
	 * Each branch calls finish() right after loadUrl. Because this runs inside onCreate, onDestroy
	 * follows without onStart or onResume running.
	 */
	private void loadYoutubePage(){
		webView = (WebView) findViewById(R.id.mrttab_background);
		int current_app_id = app.getNumberPreference("CurrentAppId");
		
		if(getIntent().hasExtra("youtubeUrl")){
			webView.loadUrl(getIntent().getStringExtra("youtubeUrl"));
			finish();
		}
		else{
			// App ids 21, 22 and 26 each have a fixed channel or playlist URL; any other id opens
			// the YouTube home page.
			if (current_app_id == 21) {
				webView.loadUrl("http://www.youtube.com/user/examplechannel/videos?view=1&flow=grid");
			}
			else if (current_app_id == 22) {
				webView.loadUrl("http://www.youtube.com/watch?v=0NuklSbx9so&list=PLpSXUY_aJB0L-Q_rdF3d7RGvQTCeHy5_h");
			}
			else if (current_app_id == 26) {
				webView.loadUrl("https://www.youtube.com/playlist?list=PLpSXUY_aJB0IkC96eIiP26mBHTjd43VGS");
			}
			else{
				webView.loadUrl("http://www.youtube.com/");
			}
			finish();
		}	
		
	}
	
	@Override
	public void onBackPressed() {
		String packageName = AppUtils.getActivityClassName(app.getTabPosition());
		Intent intent = new Intent(getApplication(), TopActivity.class);
		try {
			intent = new Intent(getApplication(), Class.forName(packageName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.putExtra("refresh", false);
		startActivity(intent);
		finish();
		// Zero animations after finish() mean the switch back to the tab screen has no transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.youtube_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenYouTube);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
}
