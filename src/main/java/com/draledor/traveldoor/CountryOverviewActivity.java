/*
 * Shows a grid of eight country-overview tiles for the current application id and opens a detail
 * screen for the tapped one. onCreate hides all tiles and sets their labels. It then either
 * refreshes the local country table from the server in LoadCountryOverviewTask or goes straight to
 * showAvailableTiles, which reveals only tiles whose code has stored rows. The background task
 * replaces the stored countries for appId, and its onPostExecute then reveals tiles on the UI
 * thread. Each tile maps to a fixed code from "001" to "008"; a tap resolves that code to a row id
 * and passes both to CountryOverviewDetailActivity.
 */
package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDataDao;
import com.draledor.traveldoor.database.CountryDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.bean.CountryBean;
import com.draledor.traveldoor.parser.CountryParser;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryOverviewActivity extends SlideMenuTabActivity {
	public DataApplication appData;
	/**
	 * Read once in onCreate from the "CurrentAppId" preference and used to scope every query, the
	 * server request and the delete of stored countries.
	 */
	private int appId;
	Context context;

	// Returning from the detail screen needs no action.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public void onBackPressed() {
		// Back opens TopActivity explicitly and finishes this screen, instead of returning to
		// whatever was below it in the task.
		Intent i = new Intent(getApplication(), TopActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.countryoverview_back:
			onBackPressed();
			break;
		case R.id.view1:
			// Each tile passes its code twice: once to look up the row id and once as the detail
			// screen's code extra. If the lookup finds nothing, the id sent is 0.
			openDetail(getCountryIDByCode("001"), "001");
			break;
		case R.id.view2:
			openDetail(getCountryIDByCode("002"), "002");
			break;
		case R.id.view3:
			openDetail(getCountryIDByCode("003"), "003");
			break;
		case R.id.view4:
			openDetail(getCountryIDByCode("004"), "004");
			break;
		case R.id.view5:
			openDetail(getCountryIDByCode("005"), "005");
			break;
		case R.id.view6:
			openDetail(getCountryIDByCode("006"), "006");
			break;
		case R.id.view7:
			openDetail(getCountryIDByCode("007"), "007");
			break;
		case R.id.view8:
			openDetail(getCountryIDByCode("008"), "008");
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countryoverview);

		appData = (DataApplication) getApplication();
		appData.setReady(false);

		context = this;
		appId = appData.getNumberPreference("CurrentAppId");

		// This must run before either branch below. It hides every tile, and showAvailableTiles
		// only ever makes tiles visible, never hides them.
		initViews();

		// With a network, showAvailableTiles runs later from onPostExecute, after the refresh has
		// finished; without one, the tiles come only from data already stored.
		if (AppUtils.isNetworkAvailable(context)) {
			new LoadCountryOverviewTask().execute("");
		} else {
			showAvailableTiles();
		}
		sendEvent("pages", TravelDoorConstants.screenCountryOverview, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenCountryOverview);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * Returns the id in column 0 of the first row matching the code and appId, or 0 when no row
	 * matches. It opens and closes its own database helper on every call, so each tap costs one
	 * open.
	 */
	public int getCountryIDByCode(String countryCode) {
		int id = 0;
		DatabaseHelper db = new DatabaseHelper(this);
		CountryDao dao = new CountryDao(db.getDatabase());
		Cursor cursor = dao.getCountryIdByCode(countryCode, appId);
		// On an empty cursor moveToFirst returns false, and the getCount check then keeps getInt
		// from being called.
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {

			Log.i("getCountryIDByCode", "id_country   = " + cursor.getInt(0));
			id = cursor.getInt(0);
		}
		cursor.close();
		db.closeDatabase();
		return id;
	}

	/**
	 * Makes visible each tile whose code has a non-zero count for appId. Column 0 of each row is
	 * the code and column 1 its count: a row ("003", 2) makes view3 visible, while ("003", 0)
	 * leaves it hidden as initViews set it.
	 */
	public void showAvailableTiles() {
		DatabaseHelper db = null;
		try {
			db = new DatabaseHelper(this);
			CountryDao dao = new CountryDao(db.getDatabase());

			Cursor cursor = dao.getCountryCodeCounts(appId);
			if (cursor.moveToFirst()) {
				do {
					// An exception for one row, such as from a code with no matching tile, is
					// caught here, so the remaining rows are still processed.
					try {
						if (cursor.getInt(1) != 0) {
							findViewById(
									getViewIdByName(cursor.getString(0)))
									.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is closed even when the query or the loop throws.
			if (db != null) {
				try {
					db.closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void openDetail(int id, String code) {
		Intent i = new Intent(this, CountryOverviewDetailActivity.class);
		i.putExtra("_id", id);
		i.putExtra("code", code);
		startActivityForResult(i, 1);
	}

	// Leading zeros of the code are dropped to get the "viewN" id name.
	public int getViewIdByName(String name) {
		// The lookahead keeps one zero when the code is all zeros: "010" becomes "10" and "000"
		// becomes "0".
		String stringID = name.replaceFirst("^0+(?!$)", "");
		// getIdentifier returns 0 when no id with that name, for example "view9", exists in the
		// package.
		int viewId = getResources().getIdentifier("view" + stringID, "id",
				getPackageName());
		return viewId;
	}

	public void initViews() {
		ImageView back = (ImageView) findViewById(R.id.countryoverview_back);
		RelativeLayout view1 = (RelativeLayout) findViewById(R.id.view1);
		RelativeLayout view2 = (RelativeLayout) findViewById(R.id.view2);
		RelativeLayout view3 = (RelativeLayout) findViewById(R.id.view3);
		RelativeLayout view4 = (RelativeLayout) findViewById(R.id.view4);
		RelativeLayout view5 = (RelativeLayout) findViewById(R.id.view5);
		RelativeLayout view6 = (RelativeLayout) findViewById(R.id.view6);
		RelativeLayout view7 = (RelativeLayout) findViewById(R.id.view7);
		RelativeLayout view8 = (RelativeLayout) findViewById(R.id.view8);

		view1.setVisibility(View.GONE);
		view2.setVisibility(View.GONE);
		view3.setVisibility(View.GONE);
		view4.setVisibility(View.GONE);
		view5.setVisibility(View.GONE);
		view6.setVisibility(View.GONE);
		view7.setVisibility(View.GONE);
		view8.setVisibility(View.GONE);

		back.setOnClickListener(this);
		view1.setOnClickListener(this);
		view2.setOnClickListener(this);
		view3.setOnClickListener(this);
		view4.setOnClickListener(this);
		view5.setOnClickListener(this);
		view6.setOnClickListener(this);
		view7.setOnClickListener(this);
		view8.setOnClickListener(this);

		TextView header = (TextView) findViewById(R.id.countryoverview_text);
		TextView text1 = (TextView) findViewById(R.id.text1);
		TextView text2 = (TextView) findViewById(R.id.text2);
		TextView text3 = (TextView) findViewById(R.id.text3);
		TextView text4 = (TextView) findViewById(R.id.text4);
		TextView text5 = (TextView) findViewById(R.id.text5);
		TextView text6 = (TextView) findViewById(R.id.text6);
		TextView text7 = (TextView) findViewById(R.id.text7);
		TextView text8 = (TextView) findViewById(R.id.text8);

		// Language code "001" selects the _jp strings; any other value falls back to the _en
		// strings.
		if (appData.getCodePreference("lan").equals("001")) {
			header.setText(getText(R.string.country_overview_title_jp));
			text1.setText(getText(R.string.country_overview_info_jp));
			text2.setText(getText(R.string.country_overview_whentogo_jp));
			text3.setText(getText(R.string.country_overview_usefulinfo_jp));
			text4.setText(getText(R.string.country_overview_dailytips_jp));
			text5.setText(getText(R.string.country_overview_transportation_jp));
			text6.setText(getText(R.string.country_overview_whattopack_jp));
			text7.setText(getText(R.string.country_overview_arrival_jp));
			text8.setText(getText(R.string.country_overview_howtogetin_jp));
		} else {
			header.setText(getText(R.string.country_overview_title_en));
			text1.setText(getText(R.string.country_overview_info_en));
			text2.setText(getText(R.string.country_overview_whentogo_en));
			text3.setText(getText(R.string.country_overview_usefulinfo_en));
			text4.setText(getText(R.string.country_overview_dailytips_en));
			text5.setText(getText(R.string.country_overview_transportation_en));
			text6.setText(getText(R.string.country_overview_whattopack_en));
			text7.setText(getText(R.string.country_overview_arrival_en));
			text8.setText(getText(R.string.country_overview_howtogetin_en));
		}
	}

	/**
	 * Posts to the country info URL with appId as a query parameter and returns the response body.
	 * On an IOException the catch is empty and the fixed message is returned instead. That text is
	 * not JSON, so the JSONObject constructor in doInBackground throws and no stored data is
	 * changed.
	 */
	public String fetchCountryInfo() {
		String result1 = "you must check internet or server again";
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(ServerUrls.countryInfoUrl + "?application_id="
					+ appId);
			Log.i("getUpdateCO", "URL: " + url.toString());
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("POST");
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			try {
				result1 = AppUtils.readStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result1;
	}

	/**
	 * Refreshes the stored countries off the UI thread while a progress dialog is shown. The
	 * String passed to execute is not read, and the returned status is always empty.
	 */
	private class LoadCountryOverviewTask extends
			AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... urls) {

			String result = fetchCountryInfo();
			String returnStatus = "";
			Log.i("UpdateCO", "Result: " + result);
			try {
				JSONObject jObject = new JSONObject(result);
				// Only an "OK" status leads to any database change; any other status leaves the
				// stored rows as they were.
				if (jObject.getString("status").equals("OK")) {
					DatabaseHelper db = null;
					try {
						// Parsing runs before the delete, so a parse exception leaves the
						// previously stored countries for appId in place.
						ArrayList<CountryBean> arraylist = CountryParser
								.parseCountries(result);
						db = new DatabaseHelper(context);
						SQLiteDatabase database = db.getDatabase();
						ApplicationDataDao appDao = new ApplicationDataDao(
								database);
						CountryDao countryDao = new CountryDao(database);
						// The existing countries for appId are removed before the fresh list is
						// inserted, so rows the server no longer sends do not remain.
						appDao.deleteCountries(appId);
						countryDao.insertCountries(arraylist);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (db != null) {
							try {
								db.closeDatabase();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return returnStatus;

		}

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog is built on the activity context. Its text comes from the
			// "general_loading_" key with the current "lan" code, followed by an ellipsis.
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage(AppUtils.getLocalizedString(context,
					"general_loading_", appData.getCodePreference("lan"))
					+ "...");
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Tiles are revealed from whatever is stored after the refresh, including the old rows
			// when the request or the parse failed; the dialog is closed afterwards.
			showAvailableTiles();
			mProgressDialog.dismiss();
		}
	}
}
