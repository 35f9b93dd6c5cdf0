/*
 * Lists the current application's feature volumes in the date order the DAO returns, numbered from
 * Vol.N down to Vol.1, and skips features that have no featured stores. onCreate binds the views,
 * starts DownloadTask to fetch each feature's small thumbnail, and builds the list at once from
 * files already on storage. When the downloads finish and the network is up, the list is rebuilt
 * so new thumbnails appear. Tapping a row opens FeatureMainActivity for that feature as an old
 * volume, and back returns RESULT_OK to the caller.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.FeatureDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class FeaturePastActivity extends SlideMenuTabActivity {

	public Context context;
	public DataApplication app;
	private LinearLayout listLayout;
	/**
	 * One slot per feature row, indexed by cursor position; skipped features keep their slot.
	 */
	private Bitmap[] thumbnails;
	private String cityCode = "", lang = "";
	private int appId;
	/**
	 * Created during activity construction on the main thread, so runnables posted to it run on
	 * the UI thread.
	 */
	Handler handler = new Handler();


	/**
	 * Sets the header text and back button and binds listLayout. It must run before
	 * loadFeatureList, which clears listLayout.
	 */
	private void initViews() {
		TextView titleImage = (TextView) findViewById(R.id.feature_main_text);
		ImageView backImage = (ImageView) findViewById(R.id.feature_main_back);
		listLayout = (LinearLayout) findViewById(R.id.feature_past_list);

		backImage.setOnClickListener(FeaturePastActivity.this);

		String language = app.getCodePreference("lan");
		if (language.equals("001"))
			titleImage.setText(getText(R.string.feature_past_title_jp));
		else
			titleImage.setText(getText(R.string.feature_past_title_en));
	}


	// rebuilds the list on the UI thread
	private void reloadListOnUiThread() {
		new Thread(new Runnable() {

			public void run() {
				handler.post(new Runnable() {

					public void run() {
						loadFeatureList();
					}
				});
			}
		}).start();
	}


	/**
	 * Clears and rebuilds listLayout from the database. It touches views, so it must run on the UI
	 * thread.
	 */
	public void loadFeatureList() {
		listLayout.removeAllViews();

		DatabaseHelper mDbHelper = new DatabaseHelper(this);
		try {
			SQLiteDatabase mDb = mDbHelper.getDatabase();
			FeatureDao dao = new FeatureDao(mDb);

			Cursor mCursor = dao.queryByApplicationSortedByDate(appId);
			thumbnails = new Bitmap[mCursor.getCount()];

			cityCode = app.getStringPreferenceOrMinusOne("CityCode");
			lang = app.getCodePreference("lan");

			// featureIndex counts down from the row count, so with three rows the first is Vol.3
			// and the last Vol.1. Skipped rows still use up a number.
			int featureIndex = mCursor.getCount();
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				int i = 0;
				do {
					final int featureId = mCursor.getInt(0);

					// only list features that have stores
					LcoStoreDao storeDao = new LcoStoreDao(mDb);
					Cursor list1Cursor = storeDao.queryFeaturedStores(appId, 0, featureId);
					Cursor list2Cursor = storeDao.queryFeaturedStores(appId, 1, featureId);
					int storeCount = list1Cursor.getCount() + list2Cursor.getCount();
					list1Cursor.close();
					list2Cursor.close();

					if (storeCount != 0) {
						String title = mCursor.getString(3);

						LayoutInflater inflater = getLayoutInflater();
						View view = inflater.inflate(R.layout.feature_past_list, null);
						ImageView thumbnail = (ImageView) view.findViewById(R.id.feature_list_image);
						TextView titleText = (TextView) view.findViewById(R.id.feature_list_title);
						TextView volumeText = (TextView) view.findViewById(R.id.feature_list_date);

						if (AppUtils.hasStoragePermission(context)) {
							// The thumbnail file is the image name before its first dot plus
							// "_small", e.g. "spring.jpg" gives "spring_small", the path
							// DownloadTask writes.
							int endImage = mCursor.getString(5).indexOf(".");
							String thumb_path = mCursor.getString(5).substring(0, endImage) + "_small";

							String feature_path = new TravelDoorConstants().getFeatureDirectory(cityCode, lang);
							thumbnails[i] = BitmapFactory.decodeFile(feature_path + thumb_path);
						}

						if (thumbnails[i] != null) {
							thumbnail.setImageBitmap(thumbnails[i]);
						}

						titleText.setText(title);

						String volume = "Vol." + featureIndex;
						volumeText.setText(volume);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), FeatureMainActivity.class);
								// oldVolumes makes FeatureMainActivity hide its past link and just
								// finish on back.
								intent.putExtra("oldVolumes", true);
								intent.putExtra("feature_id", featureId);
								startActivity(intent);
							}
						});

						listLayout.addView(view);
					}

					featureIndex -= 1;
					i++;
				} while (mCursor.moveToNext());
			}

			mCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDbHelper.closeDatabase();
		}
	}


	@Override
	public void onBackPressed() {
		// RESULT_OK makes FeatureMainActivity, which started this screen with request 140, clear
		// its needsRefresh flag.
		setResult(RESULT_OK);
		finish();
	}


	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.feature_main_back:
				onBackPressed();
				break;
			default:
				break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_past);

		app = (DataApplication) getApplication();
		app.setReady(false);

		appId = app.getNumberPreference("CurrentAppId");

		context = this;
		this.initViews();

		// The list is built right away from stored thumbnails while the download runs, and
		// DownloadTask rebuilds it afterwards.
		DownloadTask task = new DownloadTask();
		task.execute("");


		loadFeatureList();

		sendEvent("pages", TravelDoorConstants.screenFeaturePast, "");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenFeaturePast);
		super.onStart();
	}


	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}


	/**
	 * Downloads the small thumbnail of every feature, including those without stores, but only
	 * when network and storage permission are both available.
	 */
	private class DownloadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}


		@Override
		protected String doInBackground(String... arg0) {
			DatabaseHelper helper = null;
			Cursor featureCursor = null;
			try {
				if (AppUtils.isNetworkAvailable(context) && AppUtils.hasStoragePermission(context)) {
					helper = new DatabaseHelper(context);
					SQLiteDatabase mDb = helper.getDatabase();

					FeatureDao dao = new FeatureDao(mDb);
					featureCursor = dao.queryByApplicationSortedByDate(appId);

					cityCode = app.getStringPreferenceOrMinusOne("CityCode");
					lang = app.getCodePreference("lan");

					if (featureCursor.moveToFirst()) {
						do {
							int imageEnd = featureCursor.getString(5).indexOf(".");
							// The URL keeps the extension while the saved file drops it:
							// "spring.jpg" is fetched as "spring_small.jpg" and saved as
							// "spring_small".
							String thumb = featureCursor.getString(5).substring(0, imageEnd) + "_small";
							String thumb_path = new TravelDoorConstants().getFeatureDirectory(cityCode, lang) + thumb;
							String thumb_url = ServerUrls.dataUrl + "/" + lang + "/" + cityCode + "/feature/" + thumb
									+ featureCursor.getString(5).substring(imageEnd);

							Log.i("Feature Past", "url: " + thumb_url);
							Log.i("Feature Past", "des_path: " + thumb_path);

							AppUtils.downloadFile(thumb_url, thumb_path);

							try {
								// Pauses one second between downloads; an interrupt just ends the
								// pause early.
								Thread.sleep(1000);
							} catch (InterruptedException ignore) {
							}

						} while (featureCursor.moveToNext());
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (featureCursor != null)
					featureCursor.close();
				if (helper != null)
					helper.closeDatabase();
			}

			return null;
		}


		@Override
		protected void onPostExecute(String result) {
			// The list is rebuilt only while the network is available; otherwise the list built in
			// onCreate stays.
			if (AppUtils.isNetworkAvailable(context)) {
				reloadListOnUiThread();
			}
		}
	}
}
