/*
 * Shows one gift's title, description and image from the launching Intent's extras, and lets a
 * logged-in user spend points on it. onCreate binds the views through initViews and fills them
 * from the extras. It loads the image from the city and language gift directory, falling back to a
 * bundled drawable, and hides the store button or the point button when they do not apply. The
 * point button checks the stored account and point balance, asks for confirmation, then runs
 * GiftRequestTask, which posts through postGiftUse off the main thread and judges the reply with
 * parseStatus. A language code of 001 selects the Japanese strings throughout; any other code
 * selects English.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GiftDao;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivity extends SlideMenuTabActivity implements View.OnClickListener {

	public DataApplication appData;
	private Context context;
	/**
	 * Serves as the request code for the login screen and as the value stored as the review flag;
	 * onActivityResult matches on it but does nothing.
	 */
	private final int initialFlag = 1;

	private String cityCode = "";
	private String lanCode = "";
	private String giftTitle = "";
	private String giftDescription = "";
	private String giftImageName = "";
	private Bitmap giftBitmap;
	/**
	 * Point cost from the extras; when it stays 0, onCreate hides the use-point button and its
	 * label.
	 */
	private int couponPoint = 0;
	/**
	 * Stays -1 until the extras supply it; it keys the GiftDao point lookup and is sent as
	 * gift_id.
	 */
	private int giftId = -1;
	/**
	 * Parsed from a string extra; stays 0 when the extra is missing or not a number.
	 */
	private int storeId = 0;

	private int accountId = 0;

	private TextView firstButtonText, secondButtonText, titleText,
			titleDetailText, descriptionText, highlightText;
	private ImageView firstButton, secondButton, giftImage, backImage;
	/**
	 * Shared by GiftRequestTask: created and shown in onPreExecute, dismissed in showResult.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set from the fromSlideMenu extra; it decides whether the bottom bar is hidden and what back
	 * does.
	 */
	private boolean fromSlideMenu = false;

	/**
	 * Increments the visit counter on every call, then offers a dialog. Its positive button sets
	 * the review flag and opens LoginTravelDoorActivity for a result with request code 1; its
	 * negative button only dismisses. onCreate calls it when the stored Account_ID is 0.
	 */
	private void showLoginPrompt() {
		int frequency = this.appData.getVisitFrequency();
		this.appData.setVisitFrequency(frequency + 1);
		String alertString = "";
		String positiveString = "";
		String negativeString = "";
		if (appData.getCodePreference("lan").equals("001")) {
			alertString = (String) getText(R.string.gift_login_alert_jp);
			positiveString = (String) getText(R.string.add_comment_alert_positive_jp);
			negativeString = (String) getText(R.string.add_comment_alert_negative_jp);
		} else {
			alertString = (String) getText(R.string.gift_login_alert_en);
			positiveString = (String) getText(R.string.add_comment_alert_positive_en);
			negativeString = (String) getText(R.string.add_comment_alert_negative_en);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertString);
		builder.setPositiveButton(positiveString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						appData.setReviewFlag(initialFlag);
						try {
							Intent loginIntent = new Intent();
							loginIntent.setClass(getApplication(),
									LoginTravelDoorActivity.class);
							GiftActivity.this.startActivityForResult(
									loginIntent, initialFlag);
						} catch (Exception ex) {
							ex.printStackTrace();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setMessage("Cannot load page!")
									.setPositiveButton(
											context.getResources().getString(
													R.string.general_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
												}
											});
							builder.show();
						}
					}
				});
		builder.setNegativeButton(negativeString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Looks up the application id of the store with storeId and returns 0 when no row matches. It
	 * opens and closes the helper's database on every call. onCreate compares the result with
	 * CurrentAppId to decide whether the store button stays visible.
	 */
	public int getStoreApplicationId() {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		LcoStoreDao dao = new LcoStoreDao(dbHelper.getDatabase());
		Cursor cursor = dao.queryApplicationIdById(storeId);
		cursor.moveToFirst();
		int appName = 0;
		if (cursor.getCount() > 0) {
			appName = cursor.getInt(0);
		}
		cursor.close();
		dbHelper.closeDatabase();
		return appName;
	}

	/**
	 * Returns the Status field of the JSON text. It returns an empty string when the text is not
	 * JSON or lacks that field, because getString throws in both cases, so postGiftUse's
	 * plain-text error message counts as a failure in showResult.
	 */
	public String parseStatus(String resultJSON) {
		String statusString = "";
		try {
			JSONObject jsonObj = new JSONObject(resultJSON);
			statusString = jsonObj.getString("Status");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return statusString;

	}

	/**
	 * Sends user_id, gift_id and the CurrentAppId number as multipart string fields to the
	 * use-point endpoint. It returns the response body as text, or an empty string when the
	 * response has no entity. It blocks on the network, so it must run off the main thread, as
	 * GiftRequestTask runs it. On a protocol or I/O failure it returns a fixed English message
	 * instead of JSON.
	 */
	public String postGiftUse(String userId, String giftId) {
		String resultString = "";
		HttpClient client = new DefaultHttpClient();
		HttpPost poster = new HttpPost(ServerUrls.usePointUrl);
		MultipartEntity entity = null;
		try {
			entity = new MultipartEntity();
			System.out.println("user_id--------:" + userId);
			String appId = "" + appData.getNumberPreference("CurrentAppId");
			entity.addPart("user_id", new StringBody(userId));
			entity.addPart("gift_id", new StringBody(giftId));
			entity.addPart("app", new StringBody(appId));
			poster.setEntity(entity);
			HttpResponse response = client.execute(poster);

			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				resultString = AppUtils
						.readStream(resEntity.getContent());
			}
		} catch (ClientProtocolException e) {
			resultString = "you must check internet or server again";
		} catch (IOException e) {
			resultString = "you must check internet or server again";
		}
		return resultString;
	}

	/**
	 * Binds the views, wires the click listeners and sets the localized labels. It reads context
	 * and appData, so it must run after onCreate assigns them and after setContentView.
	 */
	public void initViews() {
		firstButtonText = (TextView) this.findViewById(R.id.gift_btn1_text);
		secondButtonText = (TextView) this.findViewById(R.id.gift_btn2_text);
		titleText = (TextView) this.findViewById(R.id.gift_text_title);
		titleDetailText = (TextView) this
				.findViewById(R.id.gift_text_title_detail);
		descriptionText = (TextView) this
				.findViewById(R.id.gift_text_description);
		highlightText = (TextView) this.findViewById(R.id.gift_text_highlight);
		giftImage = (ImageView) this.findViewById(R.id.gift_image);
		backImage = (ImageView) this.findViewById(R.id.gift_back);

		firstButton = (ImageView) this.findViewById(R.id.gift_btn1);
		secondButton = (ImageView) this.findViewById(R.id.gift_btn2);

		RelativeLayout bottom = (RelativeLayout) this
				.findViewById(R.id.driver_info_menu_bottom);

		// Launched from the slide menu, the screen has no bottom menu bar.
		if (fromSlideMenu) {
			bottom.setVisibility(View.GONE);
		}

		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
		backImage.setOnClickListener(this);

		if (appData.getCodePreference("lan").equals("001")) {
			highlightText.setText(getText(R.string.gift_highlight_jp));
		} else {
			highlightText.setText(getText(R.string.gift_highlight_en));
		}
		firstButtonText.setText(AppUtils.getLocalizedString(context,
				"gift_detail_", appData.getCodePreference("lan")));
		secondButtonText.setText(AppUtils.getLocalizedString(context,
				"gift_use_point_", appData.getCodePreference("lan")));
		titleText.setText(AppUtils.getLocalizedString(context,
				"gift_detail_title_", appData.getCodePreference("lan")));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login result is ignored: nothing on this screen is refreshed when the user returns.
		switch (requestCode) {
		case initialFlag:
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// From the slide menu, back only closes this screen; otherwise it opens TopActivity first,
		// so back lands on the top screen.
		if (fromSlideMenu) {
			finish();
		} else {

			Intent intent = new Intent(getApplication(), TopActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View args) {
		// Lets the base class handle its own tab and menu views before the gift buttons.
		super.onClick(args);
		switch (args.getId()) {
		case R.id.gift_back:
			onBackPressed();
			break;
		case R.id.gift_btn1:
			Intent intent = new Intent(GiftActivity.this,
					StoreWithMapActivity.class);
			// The store screen receives storeId under the LCO_Store_id key.
			intent.putExtra("LCO_Store_id", storeId);
			startActivity(intent);
			break;
		case R.id.gift_btn2:
			// Reads the account at tap time, so a login completed after onCreate is honored.
			accountId = appData.getIntPreference("Account_ID");
			System.out.println("user_id---------:" + accountId);
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			GiftDao dao = new GiftDao(dbHelper.getDatabase());
			// Reads the gift's point cost from the first column of the first row returned for
			// giftId.
			Cursor cursor = dao.queryPointById(giftId);
			cursor.moveToFirst();
			int gift_point = cursor.getInt(0);
			cursor.close();
			dbHelper.closeDatabase();
			System.out.println("point "
					+ appData.getIntPreferenceOrMinusOne("PointAfterLogin"));
			System.out.println("gift point " + gift_point);
			// Three outcomes: no account shows the not-logged-in message. A balance at least the
			// cost asks for confirmation; for example, 120 points against a 100-point gift.
			// Otherwise the reject message shows; for example, 80 points against the same gift.
			if (accountId == 0) {
				String alertString = "";
				if (appData.getCodePreference("lan").equals("001")) {
					alertString = (String) getText(R.string.gift_not_login_alert_jp);
				} else {
					alertString = (String) getText(R.string.gift_not_login_alert_en);
				}
				AppUtils.showMessageDialog(alertString, context);
			} else if (appData.getIntPreferenceOrMinusOne("PointAfterLogin") >= gift_point) {
				String alertString = "";
				if (appData.getCodePreference("lan").equals("001")) {
					alertString = (String) getText(R.string.gift_get_confirm_jp);
				} else {
					alertString = (String) getText(R.string.gift_get_confirm_en);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(alertString)
						.setPositiveButton(
								getResources()
										.getString(R.string.general_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The ids travel as strings in the task's fields; the
										// String array passed to execute reaches sendRequest but
										// is not used by postGiftUse.
										GiftRequestTask task = new GiftRequestTask(
												"" + accountId, "" + giftId);
										task.execute(new String[] { "" });
									}
								})
						.setNegativeButton(
								AppUtils.getStringResourceIdForLang(context,
										"general_cancel_",
										appData.getCodePreference("lan")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
				builder.show();
			} else {
				String rejectString = "";
				if (appData.getCodePreference("lan").equals("001")) {

					rejectString = (String) getText(R.string.gift_get_reject_jp);
				} else {
					rejectString = (String) getText(R.string.gift_get_reject_en);
				}
				AppUtils.showMessageDialog(rejectString, context);

			}

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift);
		super.setupTabBar();
		// context must be set before initViews, which passes it to AppUtils for the labels.
		context = this;
		appData = (DataApplication) this.getApplication();
		this.appData.setReady(false);
		accountId = appData.getNumberPreference("CurrentAppId");
		super.highlightTab(1);
		// Read before initViews, which depends on it to hide the bottom bar.
		fromSlideMenu = getIntent().getBooleanExtra("fromSlideMenu", false);

		initViews();
		String code = appData.getCodePreference("lan");
		// This local shadows the field and holds the stored city code used as a fallback below.
		String cityCode = appData.getStringPreferenceOrMinusOne("CityCode");
		int applicationId = appData.getNumberPreference("CurrentAppId");
		Bundle bundle = getIntent().getExtras();
		// Without extras the fields keep their defaults, so couponPoint 0 hides the point button
		// and the store lookup uses id 0.
		if (bundle != null) {
			this.cityCode = bundle.getString("cityCode");
			this.lanCode = bundle.getString("lanCode");

			this.giftTitle = bundle.getString("giftTitle");
			this.giftDescription = bundle.getString("giftDescription");
			this.giftImageName = bundle.getString("giftImage");
			this.giftId = bundle.getInt("giftId");
			// A storeId that does not parse is ignored and leaves storeId at 0.
			try {
				storeId = Integer.parseInt(bundle.getString("storeId"));
				Log.i("GiftActivity", "Gift Store Id " + storeId);
			} catch (Exception ex) {

			}
			couponPoint = bundle.getInt("coupon_point");
			titleDetailText
					.setText(giftTitle
							+ Html.fromHtml(AppUtils.getLocalizedString(
									context,
									"coupon_header_",
									this.appData.getCodePreference("lan"))));
			titleDetailText.setText(giftTitle);
			descriptionText.setText(giftDescription);
			// An extra that is empty or the text "null" falls back to the stored code. For
			// example, lanCode "" with stored language 001 uses 001 for the directory.
			String lanDir = lanCode;
			if (lanCode.equals("null") || lanCode.equals("")) {
				lanDir = code;
			}
			String cityDir = this.cityCode;
			if (this.cityCode.equals("null") || this.cityCode.equals("")) {
				cityDir = cityCode;
			}
			// The image path is the gift directory for the chosen city and language, followed by
			// the image name from the extras.
			String giftPath = new TravelDoorConstants().getGiftDirectory(cityDir,
					lanDir)
					+ giftImageName;
			giftBitmap = BitmapFactory.decodeFile(giftPath);

			// decodeFile gives null when the file is missing or unreadable. The bundled gift_jp or
			// gift_en drawable is then decoded through AppUtils.decodeSampledBitmap with a 600 by
			// 600 request size.
			if (giftBitmap != null) {
				this.giftImage.setImageBitmap(giftBitmap);
			} else {
				String imageName = "";
				if (this.appData.getCodePreference("lan").equals("001")) {
					imageName = "gift_jp";
				} else {
					imageName = "gift_en";
				}
				int drawableResourceId = this.getResources().getIdentifier(
						imageName, "drawable", this.getPackageName());

				Bitmap bitmap = AppUtils.decodeSampledBitmap(
						this.getResources(), drawableResourceId, 600, 600);
				this.giftImage.setImageBitmap(bitmap);
			}
		}
		// Hides the store button when the store's application differs from the current one. This
		// includes a failed lookup returning 0 while CurrentAppId is non-zero.
		if (getStoreApplicationId() != applicationId) {
			this.firstButton.setVisibility(View.GONE);
			this.firstButtonText.setVisibility(View.GONE);
		}
		if (couponPoint == 0) {
			this.secondButton.setVisibility(View.GONE);
			this.secondButtonText.setVisibility(View.GONE);
		}
		// With no stored account, the login prompt shows as soon as the screen opens.
		if (appData.getIntPreference("Account_ID") == 0) {
			showLoginPrompt();
		}
		sendEvent("pages", TravelDoorConstants.screenGiftDetail, "");

	}

	/**
	 * Runs postGiftUse on a background thread, with a progress dialog shown around it.
	 * onPreExecute and onPostExecute run on the main thread, where the dialogs are built. The raw
	 * AsyncTask type means arguments and results are cast to String by hand.
	 */
	private class GiftRequestTask extends AsyncTask {
		private String userId;
		private String giftId;

		public GiftRequestTask(String userId, String giftId) {
			this.userId = userId;
			this.giftId = giftId;
		}

		protected String sendRequest(String... args) {
			return postGiftUse("" + userId, "" + giftId);
		}

		/**
		 * Only a reply whose Status is exactly "OK", as in {"Status":"OK"}, shows the success
		 * message. Any other reply, including the network error text, shows the localized failure
		 * message.
		 */
		protected void showResult(String resultJSON) {
			progressDialog.dismiss();
			String statusString = parseStatus(resultJSON);
			if (statusString.equals("OK")) {

				String rejectString = "";
				if (appData.getCodePreference("lan").equals("001")) {
					rejectString = (String) getText(R.string.gift_get_success_jp);
				} else {
					rejectString = (String) getText(R.string.gift_get_success_en);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(rejectString);
				builder.setNegativeButton(getResources().getString(
						R.string.general_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(AppUtils.getLocalizedString(context,
						"gift_use_fail_", appData.getCodePreference("lan")));
				builder.setNegativeButton(getResources().getString(
						R.string.general_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return sendRequest((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object arg0) {
			showResult((String) arg0);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(AppUtils.getLocalizedString(context,
					"general_loading_", appData.getCodePreference("lan"))
					+ "...");
			progressDialog.show();
		}
	}

	@Override
	protected void onStart() {
		// Reports the screen to Google Analytics each time it becomes visible, paired with
		// reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		this.trackScreen(TravelDoorConstants.screenGiftDetail);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
