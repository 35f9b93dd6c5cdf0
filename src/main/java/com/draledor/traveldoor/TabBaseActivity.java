/*
 * Base activity that gives subclasses a shared three-tab footer, analytics helpers and a place in
 * the application's activity list. onCreate fetches the DataApplication and its app tracker. A
 * subclass must then set its layout and call setupTabs, which registers the activity with
 * app.addActivity, binds the tab views and localizes their labels. Each tab click starts its
 * target screen and then calls app.finishActivities. onDestroy removes this activity from
 * app.getActivities, and onBackPressed either calls finishActivities or unwinds that list down to
 * its first entry, depending on app.isReady().
 */
package com.draledor.traveldoor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;

import java.util.ArrayList;

public class TabBaseActivity extends Activity implements OnClickListener{

	/**
	 * Assigned in onCreate; onBackPressed fetches it again if it is still null.
	 */
	public DataApplication app;
	/**
	 * Only assigned in onCreate, so sendScreenView and sendEvent depend on onCreate having run
	 * first.
	 */
	private Tracker tracker;

	public void openTopActivity() {
		Intent intent = new Intent(this, TopActivity.class);
		startActivity(intent);
		app.finishActivities();
	}

	public void sendScreenView(String screenName) {
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		  // Sends the queued hit right away instead of waiting for the periodic dispatch.
		  GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}

	public void sendEvent(String category, String action, String label) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		  GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}

	public void openMapActivity() {
		Intent intent = new Intent(this, MapActivity.class);
		startActivity(intent);
		app.finishActivities();
		// Stores 1 under "flagMap" only after the map screen has been started and the tracked
		// activities finished.
		app.setIntPreference("flagMap", 1);
	}
	
	public void openBookmarkActivity() {
		Intent intent = new Intent(this, BookMarkActivity.class);
		startActivity(intent);
		app.finishActivities();
	}

	private TextView tab1Text;
	private TextView tab2Text;
	private TextView tab3Text;
	private RelativeLayout tab1Layout;
	private RelativeLayout tab2Layout;
	private RelativeLayout tab3Layout;
	
	/**
	 * Precondition: the content view with the tab_1..tab_3 ids must already be set, or
	 * findViewById returns null and setOnClickListener throws.
	 */
	public void setupTabs() {
		app.addActivity(this);
		
		tab1Text = (TextView)findViewById(R.id.tab_1_text);
		tab2Text = (TextView)findViewById(R.id.tab_2_text);
		
		tab3Text = (TextView)findViewById(R.id.tab_3_text);
		
		tab1Layout = (RelativeLayout)findViewById(R.id.tab_1_layout);
		tab2Layout = (RelativeLayout)findViewById(R.id.tab_2_layout);
		tab3Layout = (RelativeLayout)findViewById(R.id.tab_3_layout);
		
        tab1Layout.setOnClickListener(this);
        tab2Layout.setOnClickListener(this);
        tab3Layout.setOnClickListener(this);
        
        // Language code "001" selects the _jp labels; any other code uses the _en ones.
        if(app.getCodePreference("lan").equals("001")){
        	tab1Text.setText(getText(R.string.pdf_next_jp));
        	tab2Text.setText(getText(R.string.pdf_back_jp));
        	tab3Text.setText(getText(R.string.pdf_first_jp));
        }
        else{
        	tab1Text.setText(getText(R.string.pdf_next_en));
        	tab2Text.setText(getText(R.string.pdf_back_en));
        	tab3Text.setText(getText(R.string.pdf_first_en));
        }
        
        // setTextSize(float) works in sp, so tablets get 16sp labels and phones keep the size from
        // the layout.
        if(getResources().getBoolean(R.bool.isTablet)){
        	tab1Text.setTextSize(16);
        	tab2Text.setTextSize(16);
        	tab3Text.setTextSize(16);
        }
	}
	
	@Override
	public void onBackPressed() {
		if(app == null) {
			app = (DataApplication)getApplication();
		}
		
		if(app.isReady()){
			app.finishActivities();
			app.setUserName("");
		}else{
			// Finish every tracked activity except the first one
			ArrayList<Activity> activities = app.getActivities();
			// Walking backwards means removing index i never shifts an index still to be visited.
			// For example, with size 3 it finishes index 2, then index 1, and leaves index 0.
			for (int i = activities.size() - 1; i > 0; i--) {
				Activity actv = activities.get(i);
				actv.finish();
				app.removeActivity(i);	
			}
		}
		// The default handling then finishes this activity as well.
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Only the three tab layouts are handled here; any other id falls through, so subclasses
		// can pass their own clicks up to this method.
		switch (v.getId()) {
		case R.id.tab_1_layout:
			openTopActivity();
			break;
		case R.id.tab_2_layout:
			openMapActivity();
			break;
		case R.id.tab_3_layout:
			openBookmarkActivity();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		app = (DataApplication) getApplication();
		tracker = app.getTracker(DataApplication.TrackerType.APP_TRACKER);
	}

	@Override
	protected void onDestroy() {
		// indexOf returns -1 when setupTabs never registered this activity, and in that case
		// nothing is removed.
		int index = app.getActivities().indexOf(this);
		if (index >= 0) {
			app.removeActivity(index);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
