/*
 * Shows a news text in the current language. When the network is up, a background task fetches
 * JSON from the notify URL, saves its "content" field under a per-language preference key and
 * shows it. When offline, or when the fetch yields nothing, the screen shows the last saved text
 * instead. The "lan" preference picks both the title string and the cache key: "001" selects the
 * JP entries and any other value selects EN. The views are bound before the task starts, so
 * contentView is already set when onPostExecute writes to it.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import org.json.JSONObject;

public class InformationNewsActivity extends SlideMenuTabActivity {

	private DataApplication appData;

	private TextView contentView;

	/**
	 * Holds this activity so that initViewsAndLoadNews can pass it to the network check.
	 */
	private Context context;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_news_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information_news);

		appData = (DataApplication) this.getApplication();

		// Must run after setContentView, because it looks up views in that layout.
		initViewsAndLoadNews();

		sendEvent("pages", TravelDoorConstants.screenInformationNews, "");

	}

	private void initViewsAndLoadNews() {

		ImageView backButton = (ImageView) this
				.findViewById(R.id.information_news_back);
		final TextView titleView = (TextView) this
				.findViewById(R.id.information_news_title);
		backButton.setOnClickListener(this);

		contentView = (TextView) this
				.findViewById(R.id.information_news_content);

		// When offline, no request is made and the saved text is shown at once.
		if (AppUtils.isNetworkAvailable(context)) {

			NewsLoadTask m = new NewsLoadTask();
			m.execute(ServerUrls.getNotifyUrl(appData.getCodePreference("lan")));
		} else {
			this.showCachedNews();
		}

		if (appData.getCodePreference("lan").equals("001")) {
			titleView.setText(getText(R.string.infomation_about_news_jp));
		} else {
			titleView.setText(getText(R.string.infomation_about_news_en));
		}
	}

	public void showCachedNews() {
		if (appData.getCodePreference("lan").equals("001")) {
			this.showNewsContent(appData.getStringPreference("JP"));
		} else{
			this.showNewsContent(appData.getStringPreference("EN"));
		}
	}

	public void showNewsContent(String result) {

		// Any text holding both '<' and '>' anywhere is rendered as HTML, and LinkMovementMethod
		// makes its links tappable. For example, "a < b > c" also takes this branch.
		if (result.contains("<") && result.contains(">")) {
			contentView.setText(Html.fromHtml(result));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			contentView.setText(result);
		}
	}

	private class NewsLoadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Stays null if the request, the JSON parse or the key lookup fails, and that null sends
		 * onPostExecute to the saved text.
		 */
		String content = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			try {

				String s = AppUtils.httpGetText(params);
				Log.i("InformationNews", "return: " + s);

				JSONObject jsonObject = new JSONObject(s);
				// getString throws when "content" is absent, and the catch below leaves content as
				// null.
				content = jsonObject.getString("content");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only a non-null result replaces the saved text, so a failed fetch keeps the previous
			// news for that language.
			if (result != null) {

				if (appData.getCodePreference("lan").equals("001")) {
					appData.saveStringPreference("JP",result);
				} else{
					appData.saveStringPreference("EN",result);
				}

				showNewsContent(result);

			} else {
				showCachedNews();
			}
		}

	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		this.trackScreen(TravelDoorConstants.screenInformationNews);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
