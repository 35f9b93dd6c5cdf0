/*
 * Shows one feature volume: a header image cropped and darkened to the screen width, a blurred
 * strip behind the title, a "Vol.N" label, the description and two lists of that feature's stores.
 * onCreate reads preferences and the intent extras. onResume then starts DetailLoadTask, which
 * picks the feature (the latest one when none was passed), reads its row, builds the header
 * bitmaps and fills both store lists in onPostExecute. ImageLoadTask runs alongside it, downloads
 * the full-size header image and sets it on titleImage. Tapping a store opens
 * FeatureSwipeDetailActivity and the past link opens FeaturePastActivity, both with request code
 * 140.
 */
package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

public class FeatureMainActivity extends SlideMenuTabActivity {

	public DataApplication appData;
	private LinearLayout firstList, secondList;
	private ImageView backImage, titleImage;
	private TextView mainText, titleHeader, descriptionView;
	private Button pastLinkButton;
	private Bitmap imageBitmap, headerBitmap;
	private ProgressDialog progressDialog;
	public Context context;
	/**
	 * featureId 0 means no feature was passed in; DetailLoadTask then replaces it with the latest
	 * feature of appId.
	 */
	private int appId, featureId=0;
	/**
	 * True when opened from the past-volume list; it hides the past link and makes back simply
	 * finish.
	 */
	private boolean isOldVolume = false;
	private String volumeTitle = "", titleText = "", description = "",cityCode, lang;
	/**
	 * Starts true and nothing here sets it back to true, so the load tasks run only on the first
	 * onResume.
	 */
	private boolean needsRefresh = true;

	private void readIntentExtras() {
		Intent intent = getIntent();
		featureId = intent.getIntExtra("feature_id", 0);
		isOldVolume = intent.getBooleanExtra("oldVolumes", false);
	}


	/**
	 * Scales bitmap to cover a full-width, 88dp-high header, centred so any overflow is cropped
	 * equally on both sides. It then darkens the result with half-transparent black and cuts the
	 * bottom 38dp into a blurred strip. Results go to imageBitmap and headerBitmap, which
	 * DetailLoadTask.onPostExecute applies.
	 */
	private void buildHeaderBitmap(Bitmap bitmap) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, metrics);
		int labelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, metrics);

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// scale so the image covers the whole header area
		float widthScale = (float) metrics.widthPixels / (float) bitmapWidth;
		float heightScale = (float) headerHeight / (float) bitmapHeight;
		// The larger scale makes sure both dimensions are covered. Example: a 1080px-wide screen
		// at density 3 gives a 264px header; an 800x600 image has widthScale 1.35 and heightScale
		// 0.44, so it is scaled by 1.35 to 1080x810.
		float scaleFactor = widthScale;
		if (heightScale > widthScale) {
			scaleFactor = heightScale;
		}

		int scaledWidth = (int) (bitmapWidth * scaleFactor);
		int scaledHeight = (int) (bitmapHeight * scaleFactor);

		// Negative offsets crop. In the example, yOffset is (264 - 810) / 2 = -273, which keeps
		// the vertical middle of the image.
		int xOffset = (metrics.widthPixels - scaledWidth) / 2;
		int yOffset = (headerHeight - scaledHeight) / 2;

		Bitmap.Config config = bitmap.getConfig();
		imageBitmap = Bitmap.createBitmap(metrics.widthPixels, headerHeight, config);

		Canvas canvas = new Canvas(imageBitmap);
		Matrix transform = new Matrix();
		transform.postScale(scaleFactor, scaleFactor);
		transform.postTranslate(xOffset, yOffset);
		canvas.drawBitmap(bitmap, transform, null);

		int fadeColor = Color.parseColor("#80000000");
		canvas.drawColor(fadeColor);

		// blurred bottom strip used behind the title
		headerBitmap = Bitmap.createBitmap(imageBitmap, 0, imageBitmap.getHeight() - labelHeight,
				metrics.widthPixels, labelHeight, null, false);
		// The strip is copied after the darkening step, so the blurred title background is
		// darkened as well.
		headerBitmap = AppUtils.blurBitmap(headerBitmap, (int) 20.0f);
	}


	/**
	 * Returns the 1-based position of featureId among appId's features, in the order the DAO
	 * returns them; for ids 7, 5, 3 and featureId 5 it returns 2. If featureId is absent the
	 * result is the row count plus one, and an empty cursor gives 1.
	 */
	private int findVolumeNumber(SQLiteDatabase db) {
		FeatureDao dao = new FeatureDao(db);

		Cursor features = dao.queryByApplication(appId);
		features.moveToFirst();
		int volume = 1;
		if (features.getCount() > 0) {
			do {
				int id = features.getInt(0);
				if (featureId == id) {
					break;
				}
				volume++;
			} while (features.moveToNext());
		}

		features.close();
		return volume;
	}


	/**
	 * Returns the first column of the first row of the latest-feature query, or 0 when there is no
	 * row or the query throws. The local featureId shadows the field, so the caller has to assign
	 * the result.
	 */
	public int findLatestFeatureId(SQLiteDatabase db) {
		int featureId = 0;

		try {
			FeatureDao dao = new FeatureDao(db);

			Cursor latestFeature = dao.queryLatestByApplication(appId);
			latestFeature.moveToFirst();
			if (latestFeature.getCount() > 0) {
				featureId = latestFeature.getInt(0);
			}

			latestFeature.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return featureId;
	}


	/**
	 * Inflates one row per store from the featured-store query for appId, listId and featureId.
	 * Rows go to firstList when listId is 1 and to secondList when it is 0; any other listId
	 * builds rows but adds none. A failing row is skipped by the inner catch, and finally closes
	 * the database even if the query fails.
	 */
	public void populateFeatureList(int listId) {
		DatabaseHelper helper = null;
		try {
			helper = new DatabaseHelper(this);

			TravelDoorConstants constants = new TravelDoorConstants();
			SQLiteDatabase mDb = helper.getDatabase();
			LcoStoreDao dao = new LcoStoreDao(mDb);
			Cursor storeCursor = dao.queryFeaturedStores(appId, listId, featureId);
			Bitmap[] spotThumbs = new Bitmap[storeCursor.getCount()];

			int thumbIndex = 0;
			if (storeCursor.getCount() > 0) {
				storeCursor.moveToFirst();
				do {
					try {
						int storeId = storeCursor.getInt(0);
						String storeDescription = storeCursor.getString(1);
						String title = storeCursor.getString(2);
						String thumbnail = storeCursor.getString(3);

						String description = null;
						// Line breaks are removed and the text is cut to 45 characters; the
						// ellipsis string is added even when the text is shorter. An empty
						// description leaves the text null.
						int endPosition = 45;
						String endString = getResources().getString(R.string.general_three_dots);
						if (storeDescription.length() > 0) {
							String part = storeDescription.replaceAll("\\r\\n", "");
							description = part.substring(0, Math.min(endPosition, part.length())) + endString;
						}

						// A thumbnail name like "shop.png" becomes "shop", and the file is looked
						// up under that name in the people directory.
						int position = thumbnail.contains(".png") ? thumbnail.indexOf(".png") : -1;
						if (position >= 0) {
							thumbnail = thumbnail.replace(".png", "");
						}

						if (AppUtils.hasStoragePermission(context)) {
							String people_path = constants.getPeopleDirectory(cityCode, lang);

							String thumbnail_path = people_path + thumbnail;
							Bitmap thumbBitmap = BitmapFactory.decodeFile(thumbnail_path);
							spotThumbs[thumbIndex] = thumbBitmap;
						}

						// The row layout is chosen by name, feature_list1 or feature_list0, so
						// each list can use its own layout resource.
						int element = getResources().getIdentifier("feature_list" + listId, "layout", getPackageName());

						LayoutInflater inflater = getLayoutInflater();
						View view = inflater.inflate(element, null);
						ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.feature_list_avatar);
						TextView titleTextView = (TextView) view.findViewById(R.id.feature_list_title);
						TextView description_view = (TextView) view.findViewById(R.id.feature_list_discription);

						Bitmap bitmap = spotThumbs[thumbIndex];
						if (bitmap != null) {
							thumbnailImageView.setImageBitmap(bitmap);
						}

						titleTextView.setText(title);
						description_view.setText(description);
						// storeId is captured per row, and the title is read back from the tapped
						// view. Request 140 is handled in onActivityResult.
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								TextView listTitle = (TextView) view.findViewById(R.id.feature_list_title);
								String listTitleText = listTitle.getText().toString();

								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), FeatureSwipeDetailActivity.class);
								intent.putExtra("feature_id", featureId);
								intent.putExtra("store_id", storeId);
								intent.putExtra("title", listTitleText);
								startActivityForResult(intent, 140);
							}
						});

						if (listId == 1) {
							firstList.addView(view);

						} else if (listId == 0) {
							secondList.addView(view);
						}

						// Only incremented after a row succeeds, so spotThumbs fills from index 0
						// without gaps.
						thumbIndex++;

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} while (storeCursor.moveToNext());
			}

			storeCursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (helper != null) {
				try {
					helper.closeDatabase();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}


	/**
	 * Reads the feature row: column 5 is the image name, 3 the title and 4 the description. The
	 * header bitmaps are built only with storage permission and a decodable file. titleText,
	 * volumeTitle and description are set whenever the row exists. Exceptions are swallowed, which
	 * leaves the previous values in place.
	 */
	public void loadFeatureDetails(SQLiteDatabase mDb) {
		try {
			FeatureDao dao = new FeatureDao(mDb);

			Cursor imageCursor = dao.queryById(featureId);
			imageCursor.moveToFirst();
			if (imageCursor.getCount() > 0) {
				if (AppUtils.hasStoragePermission(context)) {
					String imageName = imageCursor.getString(5);

					AppUtils appUtils = new AppUtils();
					TravelDoorConstants constants = new TravelDoorConstants();

					imageName = appUtils.removeExtension(imageName);
					String feature_path = constants.getFeatureDirectory(cityCode, lang);
					String main_image_path = feature_path + imageName;

					Bitmap mBitmap = BitmapFactory.decodeFile(main_image_path);
					if (mBitmap != null) buildHeaderBitmap(mBitmap);
				}

				titleText = imageCursor.getString(3);

				int volumeNumber = findVolumeNumber(mDb);
				volumeTitle = "Vol." + volumeNumber;

				description = imageCursor.getString(4);
				description = description.trim();
			}

			imageCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 140:
				if (resultCode == RESULT_OK) {
					needsRefresh = false;
				}
				break;
		}
	}


	@Override
	public void onBackPressed() {
		// From the main flow, back goes to TopActivity instead of the previous screen.
		if (isOldVolume) {
			finish();
		} else {
			startActivity(new Intent(getApplication(), TopActivity.class));
			finish();
		}
	}


	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.feature_main_back:
				onBackPressed();
				break;
			case R.id.feature_past_link:
				startActivityForResult(new Intent(this, FeaturePastActivity.class), 140);
				break;
			default:
				break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_main);

		appData = (DataApplication) getApplication();
		appData.setReady(false);

		appId = appData.getNumberPreference("CurrentAppId");
		cityCode = appData.getStringPreferenceOrMinusOne("CityCode");
		lang = appData.getCodePreference("lan");

		context = this;

		readIntentExtras();

		sendEvent("pages", TravelDoorConstants.screenFeatureMain, "");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (needsRefresh) {
			DetailLoadTask task = new DetailLoadTask();
			task.execute("");

			ImageLoadTask imageTask = new ImageLoadTask();
			imageTask.execute("");
			needsRefresh = false;
		}
	}


	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenFeatureMain);
		super.onStart();
	}


	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}


	/**
	 * Shows a loading dialog, resolves and reads the feature in doInBackground, then binds the
	 * header views and store lists and dismisses the dialog in onPostExecute.
	 */
	private class DetailLoadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", AppUtils.getLocalizedString(context, "general_loading_", lang) + "...");
		}


		@Override
		protected String doInBackground(String... arg0) {
			String loadResult = "";

			mainText = (TextView) findViewById(R.id.feature_main_text);
			backImage = (ImageView) findViewById(R.id.feature_main_back);
			pastLinkButton = (Button) findViewById(R.id.feature_past_link);
			titleHeader = (TextView) findViewById(R.id.feature_title_header);
			titleImage = (ImageView) findViewById(R.id.feature_title_image);
			descriptionView = (TextView) findViewById(R.id.feature_title_description);
			firstList = (LinearLayout) findViewById(R.id.feature_main_list1);
			secondList = (LinearLayout) findViewById(R.id.feature_main_list2);

			DatabaseHelper helper = null;
			try {
				helper = new DatabaseHelper(FeatureMainActivity.this);
				SQLiteDatabase mDb = helper.getDatabase();

				// Without an explicit feature the latest one is used. If none exists, featureId
				// stays 0 and both the details and the lists are skipped.
				if (featureId == 0) {
					featureId = findLatestFeatureId(mDb);
				}

				if (featureId != 0) {
					loadFeatureDetails(mDb);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (helper != null) {
					try {
						helper.closeDatabase();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			return loadResult;
		}


		@Override
		protected void onPostExecute(String result) {
			mainText.setText(volumeTitle);
			titleImage.setBackground(new BitmapDrawable(getResources(), imageBitmap));
			// Long titles shrink: 14 to 18 characters use size 11, 19 or more use size 8, and 13
			// or fewer keep the layout's size.
			if(titleText.length() > 13 && titleText.length() <= 18){
				titleHeader.setTextSize(11);
			}else if(titleText.length() > 18){
				titleHeader.setTextSize(8);
			}
			titleHeader.setBackground(new BitmapDrawable(getResources(), headerBitmap));
			titleHeader.setText(titleText);
			descriptionView.setText(description);

			if (isOldVolume) {
				pastLinkButton.setVisibility(View.GONE);
			}
			pastLinkButton.setOnClickListener(FeatureMainActivity.this);
			backImage.setOnClickListener(FeatureMainActivity.this);

			String language = appData.getCodePreference("lan");
			// Code "001" selects the _jp string; any other code selects the _en string.
			if(language.equals("001"))
				pastLinkButton.setText(getText(R.string.feature_past_link_jp));
			else
				pastLinkButton.setText(getText(R.string.feature_past_link_en));

			if (featureId != 0) {
				// The lists are filled only when both are empty, so a repeated run does not add
				// duplicate rows.
				if (firstList.getChildCount() <= 0 && secondList.getChildCount() <= 0) {
					populateFeatureList(1);
					populateFeatureList(0);
				}
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}


	/**
	 * Downloads the full-size feature image into the feature directory and shows it in titleImage
	 * when a path is returned.
	 */
	private class ImageLoadTask extends AsyncTask<String, String, String> {
		String img_base = "";

		@Override
		protected String doInBackground(String... arg0) {
			String loadResult = null;
			DatabaseHelper helper = null;
			Cursor featureCursor = null;
			try {
				helper = new DatabaseHelper(context);
				FeatureDao dao = new FeatureDao(helper.getDatabase());

				featureCursor = dao.queryById(featureId);

				if (featureCursor.moveToFirst()) {
					// img_base is the name up to its first dot. A name without a dot makes
					// substring throw; the exception is caught and the task returns null. The file
					// is fetched by its full name but saved without the extension, so "spring.jpg"
					// is saved as "spring".
					int imageEnd = featureCursor.getString(5).indexOf(".");
					img_base = featureCursor.getString(5).substring(0, imageEnd);

					// Without network or storage permission the task returns null, and
					// onPostExecute leaves the image unchanged.
					if (AppUtils.isNetworkAvailable(context) && AppUtils.hasStoragePermission(context)) {
						TravelDoorConstants constants = new TravelDoorConstants();

						String title_path = constants.getFeatureDirectory(cityCode, lang) + img_base;
						String title_url = ServerUrls.dataUrl + "/" + lang + "/" + cityCode + "/feature/" + featureCursor.getString(5);
						AppUtils.downloadFile(title_url, title_path);

						Log.i("Feature Main", "url: " + title_url);
						Log.i("Feature Main", "des_path: " + title_path);
						return title_path;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (featureCursor != null) {
					featureCursor.close();
				}
				if (helper != null) {
					try {
						helper.closeDatabase();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			return loadResult;
		}


		@Override
		protected void onPreExecute() {
		}


		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				try {
					Bitmap thumb = BitmapFactory.decodeFile(result);
					titleImage.setImageBitmap(thumb);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
