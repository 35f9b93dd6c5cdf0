/*
 * Lets the user name a map point as a favorite spot: it either renames an existing favorite, when
 * a positive fav_id extra is given, or inserts a new row for the point in geoPoint. onCreate reads
 * the extras before initViews so that a passed name fills the field. Without a passed name, a
 * background task suggests one by reverse geocoding the point, or by numbering a default name one
 * past the highest already stored. Saving and going back both close the screen. Each returns to a
 * rebuilt map screen when the fromActivity extra is present, and otherwise reports a result to the
 * caller.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.StoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.reversegeocode.SKReverseGeocoderManager;

public class AddFavoriteSpotActivity extends SlideMenuTabActivity {
	private EditText nameInput;

	private Context context;
	private Intent intent;
	private String geoPoint;
	String spotName;
	private int appId;
	int spotCode = 0;
	int spotType = 0;
	/**
	 * Stays -1 when there are no extras. With extras but no fav_id, Bundle.getInt gives 0, which
	 * saveSpot treats as a new spot.
	 */
	int favId = -1;

	public void initViews() {
		ImageView backButton = (ImageView) findViewById(R.id.add_favorite_spot_back);
		ImageView savebtn = (ImageView) findViewById(R.id.add_favorite_spot_save);
		TextView title = (TextView) findViewById(R.id.add_favorite_spot_text);
		nameInput = (EditText) findViewById(R.id.add_favorite_spot_input_name);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
		nameInput.requestFocus();
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Reads as (a non-null Enter key event) or (the Done action). Returning false lets
				// the editor keep its default handling as well.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
					saveSpot();
				}
				return false;
			}
		});
		backButton.setOnClickListener(this);
		savebtn.setOnClickListener(this);
		if (app.getCodePreference("lan").equals("001")) {
			title.setText(getText(R.string.add_favorite_spot_title_jp));
			nameInput.setHint(R.string.add_favorite_spot_hint_jp);
			// defaultName is set here, before NameGeneratorTask starts, because generateName
			// matches stored names against it.
			defaultName = getResources().getString(
					R.string.add_favorite_spot_hint_jp);
		} else {
			title.setText(getText(R.string.add_favorite_spot_title_en));
			nameInput.setHint(R.string.add_favorite_spot_hint_en);
			defaultName = getResources().getString(
					R.string.add_favorite_spot_fave_en);
		}

		if (spotName != null) {
			nameInput.setText(spotName);
		} else {
			new NameGeneratorTask().execute("");
		}
	}

	/**
	 * Copies the current text into spotName, so saveSpot stores what was typed. Only an empty
	 * string fails; text made of spaces passes.
	 */
	public boolean validateName() {
		String messageText = "";
		spotName = nameInput.getText().toString();
		boolean flg2 = true;
		if (spotName.equals("")) {
			if (app.getCodePreference("lan").equals("001")) {
				messageText = getString(R.string.add_favorite_spot_alert_jp);
			} else {
				messageText = getString(R.string.add_favorite_spot_alert_en);
			}

			AppUtils.showMessageDialog(messageText, context);

			flg2 = false;
		}

		return flg2;
	}

	String creatorName;

	public void saveSpot() {
		if (validateName()) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			try {

				StoreDao storeDao = new StoreDao(dbHelper.getDatabase());
				int insert = -1;
				// A positive favId renames that favorite; otherwise a new spot row is inserted at
				// geoPoint for the current account and app.
				if (favId > 0) {

					insert = storeDao.updateName(spotName, favId);
					setResult(RESULT_OK);

				} else {

					insert = (int) storeDao.insert(0, spotName, spotCode,
							"employee_no", null, "fund_no", "image_path",
							"thumb_path", geoPoint, "city", "0",
							"" + app.getIntPreference("Account_ID"), "" + appId,
							"updated_cnt", 0, "inserted_date", "updated_date",
							spotType, null, creatorName, 0, "create_avatar",
							"create_name", "create_date", "", "", null, "0", 0);
				}
				String msg = null;
				// The success toast appears only when the update or insert reports a positive
				// result, but navigation and closing happen either way.
				if (insert > 0) {
					msg = getResources().getString(
							R.string.add_favorite_spot_save_successfully_jp);
					if (!app.getCodePreference("lan").equals("001")) {
						msg = getResources().getString(
								R.string.add_favorite_spot_save_successfully_en);
					}
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
				// When opened from another screen, a rebuilt map intent is started; otherwise the
				// caller gets RESULT_OK.
				if (intent.hasExtra("fromActivity")) {
					Intent i = AppUtils.buildMapIntent(intent,
							AddFavoriteSpotActivity.this.getApplication());

					startActivity(i);
				} else {
					setResult(RESULT_OK);
				}
				Toast.makeText(context,
						AppUtils.getLocalizedString(context, "general_loading_", app.getCodePreference("lan")),
						Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(0, R.anim.slide_out_bottom);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHelper.closeDatabase();
			}
		}
	}

	@Override
	public void onBackPressed() {

		if (intent.hasExtra("fromActivity")) {
			Intent i = AppUtils.buildMapIntent(intent,
					AddFavoriteSpotActivity.this.getApplication());
			startActivity(i);
		} else {
			this.setResult(RESULT_CANCELED);
			Toast.makeText(context,
					AppUtils.getLocalizedString(context, "general_loading_", app.getCodePreference("lan")), Toast.LENGTH_SHORT).show();
		}
		finish();
		overridePendingTransition(0, R.anim.slide_out_bottom);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.add_favorite_spot_save:
			saveSpot();
			break;
		case R.id.add_favorite_spot_back:
			this.onBackPressed();
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_favorite_spot);
		overridePendingTransition(R.anim.slide_in_bottom, 0);
		app.setReady(false);
		appId = app.getIntPreference("CurrentAppId");
		context = this;
		intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must be read before initViews, which checks spotName to choose between
		// filling the field and generating a name.
		if (bundle != null) {
			geoPoint = bundle.getString("geoPoint");
			spotName = bundle.getString("fav_name");
			favId = bundle.getInt("fav_id");

		}
		initViews();
		sendEvent("pages",
				TravelDoorConstants.screenAddFavoriteSpot, "");
	}

	@Override
	protected void onStart() {
		trackScreen(TravelDoorConstants.screenAddFavoriteSpot);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	private class NameGeneratorTask extends AsyncTask<String, Object, String> {
		@Override
		protected String doInBackground(String... params) {
			return generateName(params);
		}

		@Override
		protected void onPostExecute(final String result) {
			applyName(result);
		}
	}

	String defaultName;
	/**
	 * Not reset between calls, so within one activity instance it only grows.
	 */
	int maxDefaultIndex = 0;

	/**
	 * Runs on the background thread. geoPoint is split on a colon as longitude, then latitude: for
	 * example, 139.7:35.6 gives latitude 35.6 and longitude 139.7. A parse or geocoding failure is
	 * printed and leaves the name empty.
	 */
	protected String generateName(String... s) {
		String nameStr = "";
		try {

				double latitude = Double.parseDouble(geoPoint.split(":")[1].trim());
				double longitude = Double.parseDouble(geoPoint.split(":")[0].trim());

				SKCoordinate coordinate = new SKCoordinate(latitude, longitude);

				nameStr = SKReverseGeocoderManager.getInstance().reverseGeocodePosition(coordinate).getName();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// no address found: fall back to the default name with the next free number
		if (nameStr.length() < 1) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			try {

				// Checks each stored favorite for names that contain defaultName, keeps the digits
				// after its last occurrence, and tracks the largest number. For example, with
				// defaultName D and stored names D 2 and D 7, the result is D 8; with no matches
				// it is D 1. A match with no digits fails parseInt and is skipped.
				Cursor cursor = new StoreDao(dbHelper.getDatabase()).findByApplication(appId);
				if (cursor.moveToFirst()) {
					do {
						String faveName = cursor.getString(2);
						Log.i("", "faveName: " + faveName);
						if (faveName.contains(defaultName)) {
							try {
								faveName = faveName.substring(
										faveName.lastIndexOf(defaultName) + defaultName.length()).trim();
								faveName = faveName.replaceAll("[^0-9]", "");
								int num = Integer.parseInt(faveName);
								if (num > maxDefaultIndex) {
									maxDefaultIndex = num;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} while (cursor.moveToNext());
				}

				nameStr = defaultName + " " + (maxDefaultIndex + 1);

				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHelper.closeDatabase();
			}
		}

		return nameStr;
	}

	/**
	 * Runs on the UI thread from onPostExecute and replaces whatever is already in the field.
	 */
	protected void applyName(String result) {
		nameInput.setText(result);
	}
}
