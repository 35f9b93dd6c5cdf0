/*
 * Shows one store's coupon: the title, image, expiry date and info text come from intent extras,
 * and the image falls back to a bundled drawable when no file is found on disk. onCreate reads
 * preferences, binds views and may start location updates, then readIntentExtras fills the fields,
 * paints them and, when asked, starts CouponFetchTask. That task asks the server for the store's
 * coupon, writes any returned coupon to the local database and repaints. Each creation also counts
 * a click: CouponCountTask posts it when a network is up, and otherwise, or on a failed post, the
 * click JSON is appended to the unregistered list kept by DataApplication. The static latitude and
 * longitude are shared by every instance and are filled by onLocationChanged.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DownloadTask;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends SlideMenuTabActivity implements
		LocationListener, View.OnClickListener {

	/**
	 * Static, so a fix outlives the instance that got it; 0,0 means no fix yet, which onCreate
	 * uses to decide whether to start updates and recordCouponClick uses to fall back to the saved
	 * preference values.
	 */
	public static double latitude = 0;
	public static double longitude = 0;
	public DataApplication appData;
	private TextView titleView;
	private TextView storeTitleView;
	private TextView couponInfoView;
	private ImageView couponImageView;
	private Context context;
	// expiry info
	private TextView expiryTitleView;
	private TextView expiryDateView;
	private Bitmap couponBitmap;
	/**
	 * Set from the fromSlideMenu extra; when true the bottom menu layout is hidden and Back only
	 * finishes.
	 */
	private boolean fromSlideMenu;
	private Button localLangButton;
	private LocationManager locationManager;
	/**
	 * The coupon fields below are read from the intent extras and replaced by
	 * CouponFetchTask.onPostExecute; the local language button also forwards all of them to the
	 * new copy of this activity.
	 */
	private int storeId;
	private String storeName = "";
	private String couponInfo = "";
	private String couponImageName = "";
	private String couponExpiry = "";
	private String couponInfoToShow = "";
	/**
	 * True only when the couponInLocalLang extra says so; it switches the headers to the _en
	 * strings, the body to couponInfoToShow, and hides the local language button.
	 */
	private boolean localLang = false;
	private ProgressBar loadingBar;
	/**
	 * From the checkCouponUpdates extra; it starts CouponFetchTask only while localLang is false.
	 */
	private boolean checkUpdates = false;
	/**
	 * Replaced in onCreate by the lan preference; "002" selects the _en strings and default image,
	 * and any other value selects the _jp ones. It is also part of the coupon directory and
	 * download URL.
	 */
	String langCode = "001";
	private String cityCode;

	@Override
	public void onBackPressed() {
		// Three exits: opened from the slide menu just closes; opened from the store screen
		// rebuilds the store intent from this intent's extras and starts it; otherwise RESULT_OK
		// goes back to the caller.
		if (fromSlideMenu) {
			finish();
		} else if (getIntent().getBooleanExtra("fromStoreActivity", false)) {
			startActivity(AppUtils.buildStoreIntent(getIntent(),
					getApplication()));
			finish();
		} else {
			setResult(RESULT_OK);
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		// super.onClick is called first for every click; the switch below only acts on this
		// screen's two ids.
		super.onClick(v);
		Intent intent;
		Bundle bundle;

		switch (v.getId()) {

		case R.id.coupon_back:
			onBackPressed();
			break;

		case R.id.coupon_to_local_lang_btn:
			// The copy gets the same coupon data plus couponInLocalLang, so it shows
			// couponInfoToShow; checkCouponUpdates is not put, so the copy never fetches from the
			// server.
			intent = new Intent(CouponActivity.this, CouponActivity.class);
			bundle = new Bundle();
			bundle.putInt("LCO_Store_id", storeId);
			bundle.putString("nameStore", storeName);
			bundle.putString("couponInfo", couponInfo);
			bundle.putString("couponImage", couponImageName);
			bundle.putString("couponExpiry", couponExpiry);
			bundle.putString("couponInfoToShow", couponInfoToShow);
			bundle.putBoolean("couponInLocalLang", true);

			intent.putExtras(bundle);

			startActivity(intent);
			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.coupon);
		context = this;

		appData = (DataApplication) getApplication();
		appData.setReady(false);

		// Preferences are read before initViews and readIntentExtras, since showCoupon uses
		// langCode and cityCode for the texts and the image path.
		langCode = appData.getCodePreference("lan");
		cityCode = appData.getStringPreferenceOrMinusOne("CityCode");

		fromSlideMenu = getIntent()
				.getBooleanExtra("fromSlideMenu", false);
		// initViews needs fromSlideMenu set first to decide whether to hide the bottom menu.
		initViews();

		// Location is only requested while no fix is held in the static fields, so a later
		// instance reuses an earlier fix.
		if (latitude == 0 && longitude == 0) {
			startLocationUpdates();
		}

		readIntentExtras();

		// The click count task starts right after updates are requested, so unless an earlier fix
		// was held it usually sends an empty gps value.
		if (AppUtils.isNetworkAvailable(context))
			new CouponCountTask().execute("");
		else
			recordCouponClick();

		sendEvent("pages", TravelDoorConstants.screenCouponDetail, "");

	}

	@Override
	public void onLocationChanged(Location location) {
		System.out.println("gps location latitude " + location.getLatitude());
		latitude = location.getLatitude();
		System.out.println("gps location longitude " + location.getLongitude());
		longitude = location.getLongitude();

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// locationManager stays null when onCreate skipped startLocationUpdates because a fix was
		// already held.
		if (locationManager != null) {
			locationManager.removeUpdates(CouponActivity.this);
		}

	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenCouponDetail);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	public void initViews() {

		titleView = (TextView) findViewById(R.id.coupon_text_title);
		storeTitleView = (TextView) findViewById(R.id.coupon_text_title_store);

		couponInfoView = (TextView) findViewById(R.id.coupon_text_info);
		couponImageView = (ImageView) findViewById(R.id.coupon_image);
		ImageView backImage = (ImageView) findViewById(R.id.coupon_back);

		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);

		// expiry info
		expiryTitleView = (TextView) findViewById(R.id.expire_title_text);
		expiryDateView = (TextView) findViewById(R.id.coupon_expiry_date);

		// menu hide
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.driver_info_menu_bottom);
		// The bottom menu is hidden when opened from the slide menu.
		if (fromSlideMenu) {
			layout.setVisibility(View.GONE);
		}
		backImage.setOnClickListener(this);

		localLangButton = (Button) findViewById(R.id.coupon_to_local_lang_btn);
		localLangButton.setOnClickListener(this);

	}

	/**
	 * Reads the first stored coupon for storeId and the CurrentAppId preference and returns it
	 * only if its expiry is after today; an expiry equal to today, a parse failure or no row gives
	 * null. Columns are read by position 0 to 10, so this depends on the column order of
	 * CouponDao's query. The cursor and database are closed on every path.
	 */
	public CouponBean showNetworkAlert() {

		CouponBean couponBean = null;

		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		SQLiteDatabase database = databaseHelper.getDatabase();

		CouponDao couponDao = new CouponDao(database);
		Cursor cursor = couponDao.getCouponsByStore(storeId, appData.getNumberPreference("CurrentAppId"));
		if (cursor.getCount() > 0) {
			try {
				cursor.moveToFirst();

				int id = cursor.getInt(0);
				String store_id = cursor.getString(1);
				String pin_code = cursor.getString(2);
				String expire_date = cursor.getString(3);
				String app_id = cursor.getString(4);
				String inserted_date = cursor.getString(5);
				String updated_date = cursor.getString(6);
				String coupon_image = cursor.getString(7);
				String coupon_info = cursor.getString(8);
				int point = cursor.getInt(9);
				String coupon_info_to_show = cursor.getString(10);
				Log.i("StoreActivity", "coupon bean get pin_code " + pin_code);

				couponBean = new CouponBean(id, store_id, pin_code,
						expire_date, app_id, inserted_date, updated_date,
						coupon_image, coupon_info, point, coupon_info_to_show);

				// Removing the dashes turns yyyy-MM-dd into an eight-digit yyyyMMdd number, which
				// orders the same way as the dates as long as both sides use that format.
				long expire = Long.parseLong(expire_date.replaceAll("-", ""));
				long today = Long.parseLong(toggleFacebookLogin().replaceAll(
						"-", ""));

				Log.i("Store:Coupon", "expire: " + expire + " current: "
						+ today);
				// only a coupon that has not expired yet is returned
				if (expire > today) {

					return couponBean;
				} else {
					return null;
				}
			} catch (Exception e) {
				// Any failure while reading or parsing, including an expiry that is not a number
				// after the dashes are removed, returns null; finally still closes the cursor and
				// database.
				e.printStackTrace();
				return null;
			} finally {
				cursor.close();
				databaseHelper.closeDatabase();
			}
		}

		else {
			cursor.close();
			databaseHelper.closeDatabase();
			return null;
		}
	}

	/**
	 * Returns today's date as yyyy-MM-dd in the device's default time zone, the form
	 * showNetworkAlert compares with the stored expiry.
	 */
	public String toggleFacebookLogin() {
		String dateString = null;
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		dateString = sdfDate.format(c.getTime());

		return dateString;
	}

	/**
	 * Without fine location permission no updates are requested and the coordinates stay 0. GPS
	 * updates come at most every 5000 ms or 10 m moved; the network provider is added only when a
	 * network is up.
	 */
	public void startLocationUpdates() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (AppUtils.hasFineLocationPermission(context)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					5000, 10, this);

			if (AppUtils.isNetworkAvailable(context)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 5000, 10, this);
			}
		}
	}

	/**
	 * Appends one click JSON object to the stored list, comma separated without brackets; a stored
	 * {a} plus {b} becomes {a},{b}. An empty stored value starts the list without a leading comma.
	 */
	private void saveCouponClick(String jsonOneString) {
		String couponData = appData.getUnregisteredCouponCount();
		if(couponData.equals("")){
			appData.setUnregisteredCouponCount(jsonOneString);
		}else{
			appData.setUnregisteredCouponCount(couponData + "," + jsonOneString);
		}
	}

	/**
	 * Without extras nothing is painted and no fetch starts, since checkUpdates stays false.
	 */
	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			storeId = bundle.getInt("LCO_Store_id");
			storeName = bundle.getString("nameStore");
			couponInfo = bundle.getString("couponInfo");
			couponImageName = bundle.getString("couponImage");
			couponExpiry = bundle.getString("couponExpiry");
			// The image name is kept without its extension, the form CouponFetchTask saves files
			// under: coupon12.jpg becomes coupon12, and a.b.png becomes a.b.
			if (couponImageName.contains(".")) {
				couponImageName = couponImageName.substring(0,
						couponImageName.lastIndexOf("."));
			}
			couponInfoToShow = bundle
					.getString("couponInfoToShow");

			checkUpdates = bundle.getBoolean(
					"checkCouponUpdates", false);
			if (bundle.containsKey("couponInLocalLang")) {
				localLang = bundle.getBoolean(
						"couponInLocalLang", false);
			}

			showCoupon();
		}

		// The server is only consulted for the original-language view and only when the caller
		// asks for it.
		if (!localLang && checkUpdates) {
			new CouponFetchTask().execute("");
		}
	}

	/**
	 * Paints the headers, image, expiry and info text from the fields. The image file is looked up
	 * in the coupon directory for cityCode and langCode; if it is missing a download is started,
	 * but the result is not waited for.
	 */
	private void showCoupon() {

		if (localLang || langCode.equals("002")) {
			// The English header gets a space between store name and header text; the Japanese one
			// gets none.
			storeTitleView.setText(storeName + " "
					+ getResources().getString(R.string.coupon_header_en));
			titleView.setText(getResources().getString(
					R.string.top_coupon_en));
			expiryTitleView.setText(getResources().getString(
					R.string.coupon_expiry_en));

		} else {
			storeTitleView.setText(storeName
					+ getResources().getString(R.string.coupon_header_jp));
			titleView.setText(getResources().getString(
					R.string.top_coupon_jp));
			expiryTitleView.setText(getResources().getString(
					R.string.coupon_expiry_jp));
		}

		TravelDoorConstants travelDoorConstants = new TravelDoorConstants();
		String couponDirectoryName = travelDoorConstants.getCouponDirectory(cityCode, langCode)
				+ couponImageName;

		couponBitmap = BitmapFactory.decodeFile(couponDirectoryName);
		if (couponBitmap != null) {
			couponImageView.setImageBitmap(couponBitmap);
		} else {
			Log.i("CouponActivity",
					"@showCoupon: Coupon Image doesn't exists! on first check");

			// download the image.
			if (AppUtils.isNetworkAvailable(context)
					&& AppUtils.hasStoragePermission(context)) {
				DownloadTask downloadTask = new DownloadTask();
				ServerUrls urls = new ServerUrls();
				String downloadUrl = urls.couponUrl(cityCode, langCode,
						couponImageName);
				String destinationDirectory = new TravelDoorConstants()
						.getCouponDirectory(cityCode, langCode) + couponImageName;
				downloadTask.execute(downloadUrl, destinationDirectory);
			}
		}

		// Still null even when a download was just started, so the default image shows until the
		// screen is painted again.
		if (couponBitmap == null) {
			Log.i("CouponActivity",
					"@showCoupon: Coupon Image really doesn't exists!");

			int resourceId;
			String imageName = localLang || langCode.equals("002") ? "coupon_default_img_en"
					: "coupon_default_img_jp";
			// The default image is looked up by name at run time through getIdentifier.
			resourceId = getResources().getIdentifier(imageName, "drawable",
					getPackageName());
			couponImageView.setImageDrawable(getResources().getDrawable(
					resourceId));

		}

		// EXPIRY DATE
		if (couponExpiry == null) {
			// A null expiry hides the whole expiry row instead of showing an empty date.
			LinearLayout layout = (LinearLayout) findViewById(R.id.expire_date_linear);
			layout.setVisibility(View.GONE);
		} else {
			if (localLang || langCode.equals("002")) {
				expiryDateView.setText(AppUtils.formatFullDate(
						couponExpiry, "002", getResources()));
			} else {
				expiryDateView.setText(AppUtils.formatFullDate(
						couponExpiry, "001", getResources()));
			}
		}

		if (localLang) {
			// Text holding both < and > is treated as HTML and its links are made clickable; other
			// local-language text is shown as is.
			if (couponInfoToShow.contains("<") && couponInfoToShow.contains(">")) {
				couponInfoView.setText(Html.fromHtml(couponInfoToShow));
				couponInfoView.setMovementMethod(LinkMovementMethod
						.getInstance());
			} else {
				couponInfoView.setText(couponInfoToShow);
			}
		} else {
			// In the original-language view the text goes through Html.fromHtml on both branches;
			// only HTML text gets clickable links.
			if (couponInfo.contains("<") && couponInfo.contains(">")) {
				couponInfoView.setText(Html.fromHtml(couponInfo));
				couponInfoView.setMovementMethod(LinkMovementMethod
						.getInstance());
			} else {
				couponInfoView.setText(Html.fromHtml(couponInfo));
			}
		}

		// The local language button shows only in the original-language view and only when a local
		// text exists.
		if (!localLang && couponInfoToShow.length() > 0) {
			localLangButton.setVisibility(View.VISIBLE);
		} else {
			localLangButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one click record for storeId with the UUID, schemaVersion as os_type, the location
	 * and the local time, and appends it to the offline list. With neither a current fix nor saved
	 * coordinates, gps is an empty string.
	 */
	private void recordCouponClick() {

		String uuid = AppUtils.getOrCreateUuid(appData);

		String gpsInfo = "";

		if (latitude != 0 && longitude != 0) {
			// gps is written as "lat,lon", e.g. latitude 35.6 and longitude 139.7 give
			// "35.6,139.7".
			gpsInfo = latitude + "," + longitude;

			// we are storing location into SP for future timings...
			appData.setGpsLocationLatitude(String.valueOf(latitude));
			appData.setGpsLocationLongitude(String.valueOf(longitude));
		} else {
			String locationLatitude = appData.getGpsLocationLatitude();
			String locationLongitude = appData.getGpsLocationLongitude();
			if (locationLatitude.length() > 0 && locationLongitude.length() > 0) {
				gpsInfo = locationLatitude + "," + locationLongitude;
			}
		}

		String os = TravelDoorConstants.schemaVersion;

		Date date = new Date();
		// HH is the 0-23 hour, so a click just after midnight shows hour 00.
		SimpleDateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss");
		String nowDate = df.format(date);

		JSONArray jsonArray = new JSONArray();
		JSONObject jsonOneRecord = new JSONObject();
		try {
			jsonOneRecord.put("store_id", storeId);
			jsonOneRecord.put("uuid", uuid);
			jsonOneRecord.put("os_type", os);
			jsonOneRecord.put("gps", gpsInfo);
			jsonOneRecord.put("click_datetime", nowDate);

			jsonArray.put(jsonOneRecord);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Only the single object's text is saved, the entry shape that saveCouponClick joins with
		// commas.
		String jsonOneString = jsonOneRecord.toString();
		System.out.println("save Coupon Info jsonOneString " + jsonOneString);

		saveCouponClick(jsonOneString);
	}

	/**
	 * Runs showNetworkAlert and the server request off the main thread, then repaints from the
	 * result; the loading bar shows from onPreExecute until onPostExecute returns, on both of its
	 * paths.
	 */
	private class CouponFetchTask extends AsyncTask<String, Void, CouponBean> {
		protected void onPreExecute() {
			loadingBar.setVisibility(View.VISIBLE);
		}

		protected CouponBean doInBackground(String... params) {

			// An expired stored coupon comes back null and counts as none, so the server is asked
			// with an empty date and a returned coupon is inserted rather than updated.
			CouponBean couponBean = showNetworkAlert();

			// Offline, the stored coupon, or null, is returned as is.
			if (AppUtils.isNetworkAvailable(CouponActivity.this.context)) {

				String couponFromServer;

				if (couponBean != null) {
					couponFromServer = AppUtils.fetchCoupons("" + storeId, couponBean.getLastUpdatedDate());
				} else {
					couponFromServer = AppUtils.fetchCoupons("" + storeId, "");
				}

				Log.i("CouponActivity", "couponFromServer: " + couponFromServer);

				String coupon_data;
				try {
					JSONObject jsonObject1 = new JSONObject(couponFromServer);
					coupon_data = jsonObject1.getString("Coupon_data");
					// An empty Coupon_data returns the stored coupon unchanged.
					if (coupon_data == null || coupon_data.equals("")) {
						return couponBean;
					}

					JSONObject jsonObject = new JSONObject(coupon_data);

					int id = jsonObject.getInt("id");
					String store_id = jsonObject.getString("store_id");
					String coupon_image = jsonObject.getString("coupon_image");
					String coupon_info = jsonObject.getString("coupon_info");
					String expire_date = jsonObject.getString("expire_date");
					String pin_code = jsonObject.getString("pin_code");
					int point = jsonObject.getInt("point");
					String inserted_date = jsonObject.getString("inserted_date");
					String updated_date = jsonObject.getString("updated_date");
					String coupon_info_to_show;
					// coupon_info_to_show is optional in the reply; absent or unreadable, it
					// becomes an empty string, which later hides the local language button.
					try {
						if (jsonObject.has("coupon_info_to_show")) {
							coupon_info_to_show = jsonObject
									.getString("coupon_info_to_show");
						} else {
							coupon_info_to_show = "";
						}
					} catch (Exception e) {
						e.printStackTrace();
						coupon_info_to_show = "";
					}

					// The app id comes from the CurrentAppId preference rather than the reply, so
					// showNetworkAlert's query finds this row later.
					CouponBean serverCouponBean = new CouponBean(id,
							store_id, pin_code, expire_date,
							"" + appData.getNumberPreference("CurrentAppId"),
							inserted_date, updated_date, coupon_image,
							coupon_info, point,
							coupon_info_to_show);

					DatabaseHelper databaseHelper = new DatabaseHelper(
							context);
					SQLiteDatabase database = databaseHelper.getDatabase();
					CouponDao couponDao = new CouponDao(database);

					// Saved without the extension, the same form readIntentExtras and
					// onPostExecute use for the file path.
					String couponImage = new AppUtils().removeExtension(serverCouponBean.getCouponImage());
					// update the stored coupon, or insert it when none was stored
					if (couponBean != null) {
						couponDao.updateCoupon(serverCouponBean.getId(),
								serverCouponBean.getStoreId(), serverCouponBean.getPinCode(),
								serverCouponBean.getExpireDate(), serverCouponBean.getApplicationId(),
								serverCouponBean.getInsertedDate(), serverCouponBean.getLastUpdatedDate(), couponImage,
								serverCouponBean.getCouponInfo(), serverCouponBean.getCouponPoint(),
								serverCouponBean.getCouponInfoToShow());
						databaseHelper.closeDatabase();

					} else {
						couponDao.insertCoupon(serverCouponBean.getId(),
								serverCouponBean.getStoreId(), serverCouponBean.getPinCode(),
								serverCouponBean.getExpireDate(), serverCouponBean.getApplicationId(),
								serverCouponBean.getInsertedDate(), serverCouponBean.getLastUpdatedDate(), couponImage,
								serverCouponBean.getCouponInfo(), serverCouponBean.getCouponPoint(),
								serverCouponBean.getCouponInfoToShow());
						databaseHelper.closeDatabase();
					}

					// download the coupon image
					new DownloadTask().execute(new ServerUrls().couponUrl(
							cityCode, langCode, coupon_image),
							new TravelDoorConstants().getCouponDirectory(cityCode, langCode)
									+ new AppUtils().removeExtension(coupon_image));

					// The coupon is returned while its image download still runs, so onPostExecute
					// may not find the file yet and then shows the default image.
					return serverCouponBean;

				} catch (JSONException e) {
					// A malformed reply, or one missing a required field, falls through to return
					// the stored coupon.
					e.printStackTrace();
				}

			}

			return couponBean;
		}

		/**
		 * Null, from no stored or fetched coupon, leaves the screen as readIntentExtras painted
		 * it. Otherwise the fields are replaced and the screen repainted much like showCoupon, but
		 * no download is started.
		 */
		protected void onPostExecute(CouponBean couponBean) {

			if (couponBean == null) {
				loadingBar.setVisibility(View.GONE);
				return;
			}

			couponExpiry = couponBean.getExpireDate();
			couponInfo = couponBean.getCouponInfo();
			couponImageName = couponBean.getCouponImage();
			// A bean fresh from the server still has the extension, while one read from the
			// database does not; both end up without it.
			if (couponImageName.contains(".")) {
				couponImageName = couponImageName.substring(0,
						couponImageName.lastIndexOf("."));
			}
			couponInfoToShow = couponBean.getCouponInfoToShow();

			TravelDoorConstants constants = new TravelDoorConstants();
			String couponDirectoryName = constants
					.getCouponDirectory(cityCode, langCode) + couponImageName;
			couponBitmap = BitmapFactory.decodeFile(couponDirectoryName);
			if (couponBitmap != null) {
				couponImageView.setImageBitmap(couponBitmap);
			} else {
				Log.i("CouponActivity",
						"@showCoupon: Coupon Image doesn't exists!");

				int resourceId;
				String imageName = !localLang && !langCode.equals("002") ? "coupon_default_img_jp"
						: "coupon_default_img_en";
				resourceId = getResources().getIdentifier(imageName,
						"drawable", getPackageName());
				couponImageView.setImageDrawable(getResources().getDrawable(
						resourceId));

			}

			// EXPIRY DATE
			if (couponExpiry == null) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.expire_date_linear);
				layout.setVisibility(View.GONE);
			} else {

				// The task only runs when localLang is false, so langCode alone decides the date
				// format here.
				expiryDateView.setText(AppUtils.formatFullDate(
						couponExpiry, langCode, getResources()));

			}

			if (localLang) {
				if (couponInfoToShow.contains("<") && couponInfoToShow.contains(">")) {
					couponInfoView.setText(Html.fromHtml(couponInfoToShow));
					couponInfoView.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					couponInfoView.setText(couponInfoToShow);
				}
			} else {
				if (couponInfo.contains("<") && couponInfo.contains(">")) {
					couponInfoView.setText(Html.fromHtml(couponInfo));
					couponInfoView.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					couponInfoView.setText(Html.fromHtml(couponInfo));
				}
			}

			if (!localLang && couponInfoToShow.length() > 0) {
				localLangButton.setVisibility(View.VISIBLE);
			} else {
				localLangButton.setVisibility(View.GONE);
			}
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts one click to the server off the main thread and keeps it in the offline list when the
	 * post reports failure.
	 */
	private class CouponCountTask extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			
		}
		
		protected Void sendCouponCount(String... strings) {

			String uuid = AppUtils.getOrCreateUuid(appData);

			String gpsInfo = "";

			// Unlike recordCouponClick, saved preference coordinates are neither read nor written;
			// without a current fix gps is empty.
			if (latitude != 0 && longitude != 0) {
				gpsInfo = latitude + "," + longitude;

			}

			String os = TravelDoorConstants.schemaVersion;

			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss");
			String nowDate = df.format(date);

			JSONArray jsonArray = new JSONArray();
			JSONObject jsonOneRecord = new JSONObject();
			try {

				jsonOneRecord.put("store_id", storeId);
				jsonOneRecord.put("uuid", uuid);
				jsonOneRecord.put("os_type", os);
				jsonOneRecord.put("gps", gpsInfo);
				jsonOneRecord.put("click_datetime", nowDate);

				jsonArray.put(jsonOneRecord);

			} catch (JSONException e1) {

				e1.printStackTrace();
			}

			JSONObject dataJsonObject = new JSONObject();
			try {
				// The server receives {"coupon_count":[record]}, an array of one, while the copy
				// kept on failure is just the record.
				dataJsonObject.put("coupon_count", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			boolean resultFromServer = AppUtils.sendCouponCount(dataJsonObject.toString());
			
			// keep the click locally when it could not be sent
			if(!resultFromServer){
				String jsonOneString = jsonOneRecord.toString();
				saveCouponClick(jsonOneString);
			}
			
			return null;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			return sendCouponCount(params);
		}
		
	}
}
