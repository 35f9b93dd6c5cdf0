/*
 * Displays a city's route map image in a WebView. onCreate binds the back button and the localized
 * title, then loadGuideMap picks an image file from the map directory for the stored city and
 * language and renders it inside a small generated HTML page. Back returns to the activity for the
 * current tab position, falling back to TopActivity.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import java.io.File;

public class GuideMapActivity extends SlideMenuTabActivity {

	private TextView titleText;
	private ImageView backButton;
	private Boolean fromSlideMenu;

	private void initViews() {

		backButton = (ImageView) this.findViewById(R.id.guide_back);
		backButton.setOnClickListener(this);

		// Launched from the slide menu, the screen has no bottom menu bar.
		if (fromSlideMenu) {
			RelativeLayout bottom = (RelativeLayout) this
					.findViewById(R.id.driver_info_menu_bottom);
			bottom.setVisibility(View.GONE);
		}
		titleText = (TextView) this.findViewById(R.id.guide_text);

		if (app.getCodePreference("lan").equals("001")) {
			titleText.setText(getText(R.string.guide_title_jp));
		} else {
			titleText.setText(getText(R.string.guide_title_en));
		}

	}

	private void loadGuideMap() {

		WebView wv = (WebView) this.findViewById(R.id.mrttab_background);
		// Wide viewport, overview mode, zoom controls and a 50 percent initial scale let a large
		// map start small and be zoomed in.
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.setInitialScale(50);

		try {
			String mapPath = new TravelDoorConstants().getMrtDirectory(
					app.getStringPreferenceOrMinusOne("CityCode"),
					app.getCodePreference("lan"));
			String appPath = "file://" + mapPath;
			Log.e("Guide map", mapPath);
			Log.e("Guide map", appPath);
			// Without storage permission nothing is loaded and the WebView stays blank.
			if (AppUtils.hasStoragePermission(this)) {
				File dir = new File(mapPath);
				String imageUrl = "";
				// If the path is not a directory, or holds no files, imageUrl stays empty and the
				// page shows an img with an empty src.
				if (dir.isDirectory()) {
					Log.e("Guide map", "isDirectory");
					File[] files = dir.listFiles();
					// the last file in the directory becomes the shown image
					for (File file : files) {
						if (file.isFile()) {
							String fileName = file.getName();
							// The extension is stripped. For example, a file named route.png
							// yields a src of appPath followed by route.
							fileName = new AppUtils().removeExtension(fileName);
							imageUrl = appPath + fileName;
							Log.e("Guide map", imageUrl);
						}
					}
				}
				String data = "<!DOCTYPE html><head> </head><body><img src ='"
						+ imageUrl + "'/></body></html>";
				// The page is built in memory; the img src is an absolute file URL, so the empty
				// base URL is not used to resolve it.
				wv.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void finish() {
		// Removes every view from the window's decor view, which includes the WebView, before the
		// normal finish.
		ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
		view.removeAllViews();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Resolves the activity class for the stored tab position. If Class.forName fails, the
		// intent keeps pointing at TopActivity.
		String activity = AppUtils.getActivityClassName(app.getTabPosition());
		Class<?> cls;
		Intent intent = new Intent(getApplication(), TopActivity.class);
		try {
			cls = Class.forName(activity);
			intent = new Intent(getApplication(), cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		intent.putExtra("refresh", false);
		startActivity(intent);
		finish();
		// Passing 0 for both animations makes the switch back to the tab screen instant.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.guide_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidemap);
		super.setupTabBar();
		// app must be set before initViews and loadGuideMap read preferences from it.
		this.app = (DataApplication) getApplication();
		this.app.setReady(false);

		fromSlideMenu = getIntent().getBooleanExtra("fromSlideMenu", false);
		initViews();
		loadGuideMap();
		sendEvent("pages", TravelDoorConstants.screenTraffic, "");
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		this.trackScreen(TravelDoorConstants.screenTraffic);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
