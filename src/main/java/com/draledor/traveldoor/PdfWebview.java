/*
 * Displays a server-side PDF inside a WebView through the Google Docs viewer rather than
 * downloading it. onCreate reads the launching intent for an optional title and tracker name and a
 * required pdfName. It builds the file URL from ServerUrls.pdfUrl plus "/side_menu/" and passes it
 * to loadPdf. loadPdf shows a loading overlay whose bar width follows the WebView's load progress
 * and hides it once loading reaches 100. Back returns to the activity for the current tab.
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
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;

public class PdfWebview extends SlideMenuTabActivity {

	Intent intent;
	DataApplication appData;
	/**
	 * Default analytics name, replaced by the "tracker" extra when present; both sendEvent and
	 * trackScreen use it.
	 */
	String trackerName = "Simple PDF Viewer";
	private RelativeLayout loadingLayout;
	private View loadingBar;
	private TextView percentageText;

	private void initHeader() {
		ImageView backButton = (ImageView) findViewById(R.id.webview_back);
		backButton.setOnClickListener(this);

		TextView titleText = (TextView) findViewById(R.id.webview_header_text);

		// Without a "title" extra the header keeps the text the layout gives it.
		if (intent.hasExtra("title")) {
			String title = intent.getStringExtra("title");
			titleText.setText(title);
		}
	}

	private void loadPdf(final String url) {

		// These fields are assigned before the chrome client is installed, because its progress
		// callback reads them.
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_relative);
		loadingBar = findViewById(R.id.loading_bar_img);
		percentageText = (TextView) findViewById(R.id.percentage_text);

		loadingLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		percentageText.setVisibility(View.VISIBLE);

		WebView webview = (WebView) findViewById(R.id.simple_webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// An empty WebViewClient keeps page loads inside this WebView instead of passing URLs to
		// another app.
		webview.setWebViewClient(new WebViewClient() {

		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				Log.i("Progress Change", "loading: " + newProgress + "%");

				// The bar width is that share of the overlay width: a 400 px overlay at 25 percent
				// gives 400 * 25 / 100 = 100 px. At progress 0 the bar is left unchanged.
				if (newProgress > 0 && newProgress < 100) {
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							loadingLayout.getWidth() * newProgress / 100,
							loadingLayout.getHeight());
					loadingBar.setLayoutParams(param);
					percentageText.setText(newProgress + "%");
				}

				// At 100 or above, the overlay, the bar and the percentage text are all hidden.
				if (newProgress >= 100) {
					loadingLayout.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					percentageText.setVisibility(View.GONE);
				}
			}
		});

		// The file URL goes in as the viewer's url query parameter, appended exactly as built in
		// onCreate.
		webview.loadUrl("https://docs.google.com/viewer?url=" + url);
	}

	/**
	 * TopActivity is the fallback when the class named for the current tab position cannot be
	 * loaded. No task flags are set, and the transition is suppressed with (0, 0).
	 */
	@Override
	public void onBackPressed() {
		String className = AppUtils.getActivityClassName(appData
				.getTabPosition());

		Intent intent = new Intent(getApplication(), TopActivity.class);

		try {
			intent = new Intent(getApplication(), Class.forName(className));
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
		appData.setReady(false);
		// Must be assigned before initHeader(), which reads this field.
		intent = getIntent();

		initHeader();

		// Read before sendEvent below and onStart, so both report the same name.
		if (intent.hasExtra("tracker")) {
			trackerName = intent.getStringExtra("tracker");
		}

		if (intent.hasExtra("pdfName")) {
			String pdfUrl = ServerUrls.pdfUrl + "/side_menu/"
					+ intent.getStringExtra("pdfName");
			loadPdf(pdfUrl);
		} else {
			// Without the extra the WebView is never loaded and the loading views stay as the
			// layout defines them.
			Toast.makeText(this, "No `pdfName` as key", Toast.LENGTH_SHORT).show();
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
		// Ends the analytics activity report that was started in onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
