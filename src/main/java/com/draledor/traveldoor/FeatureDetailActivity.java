/*
 * Shows one store's feature detail: a header image scaled to the screen width and cropped to a
 * height cap, a title, a plain or HTML description, and a button leading to the store page.
 * onCreate reads the store_id extra and binds views in initViews, computes the width and cap in
 * measureScreen, then fills the views from StoreDao2.getStoreInfo in loadStoreInfo. Returning from
 * the store page with RESULT_OK re-runs initViews and loadStoreInfo. Back either starts a rebuilt
 * store intent or finishes with RESULT_OK, depending on the fromStoreActivity extra.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.StoreDao2;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.TravelDoorConstants;

/**
 * @description Class xử lý Activity khi hiển thị tab Đặc điểm
 */
public class FeatureDetailActivity extends SlideMenuTabActivity {

	private RelativeLayout header;
	private ImageView imageView;
	private TextView titleText;
	private TextView descriptionText;
	private TextView goToStoreText;
	/**
	 * Display width in pixels; every scaled image is this wide.
	 */
	private int screenWidth;
	/**
	 * Half of the screen height left below the header; images taller than this after scaling are
	 * cropped to it.
	 */
	private int imageMaxHeight;
	/**
	 * Id of the store to show, taken from the store_id extra and passed on when the store page is
	 * opened.
	 */
	int storeId;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_detail);

		// initViews must come first: it sets header and storeId. measureScreen reads
		// header, and loadStoreInfo needs storeId, screenWidth and imageMaxHeight.
		app.setReady(false);

		initViews();
		measureScreen();
		loadStoreInfo();
		sendEvent("pages", TravelDoorConstants.screenFeatureDetail, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the store-page launch in onClick.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					initViews();
					loadStoreInfo();
				}
				break;
			default:
				// Do nothing
				break;
		}
	}

	/**
	 * @description Bitmapの幅を画面の幅にあわせながらリサイズ
	 * ヘッダーのサイズに応じて画面中央寄りにBitmapの縦方向を出力
	 * @param bitmap リサイズ前のBitmap
	 * @return リサイズ後のBitmap
	 */
	private Bitmap scaleBitmap(Bitmap bitmap) {
		int bmWidth = bitmap.getWidth();
		int bmHeight = bitmap.getHeight();
		// The same factor scales both axes, so the aspect ratio is kept: a 540x800 image on a
		// 1080-wide screen gets 2.0 and a scaled height of 1600.
		float scaleWidth = ((float) screenWidth) / bmWidth;
		int scaledHeight = (int) (bmHeight * scaleWidth);
		int top = 0;
		if (scaledHeight > imageMaxHeight) {
			// A negative offset shifts the drawing up so the middle of the image stays visible;
			// with a cap of 800 and a scaled height of 1600, top is -400 and rows 400 to 1200 are
			// kept.
			top = (imageMaxHeight - scaledHeight) / 2;
			scaledHeight = (int) (imageMaxHeight);
		}
		// The output canvas is exactly screen-wide and at most imageMaxHeight tall, so anything
		// outside it is cut off.
		Bitmap resizedBitmap = Bitmap.createBitmap(screenWidth, scaledHeight, bitmap.getConfig());
		Canvas canvas = new Canvas(resizedBitmap);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		matrix.postTranslate(0, top);
		canvas.drawBitmap(bitmap, matrix, null);
		return resizedBitmap;
	}

	/**
	 * @description 画面の幅や高さを取得する。
	 */
	private void measureScreen() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		int screenHeight = displaymetrics.heightPixels;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
				header.getLayoutParams();
		int headerHeight = params.height;
		// For example, a 1920-pixel-tall screen with a 120-pixel header gives a cap of 900.
		imageMaxHeight = ((screenHeight - headerHeight) / 2);
	}

	/**
	 * @description DBから「description」「imageName」「title」「flag」を取得処理
	 */
	public void loadStoreInfo() {
		DatabaseHelper databaseHelper = new DatabaseHelper(this);

		try {
			StoreDao2 storeDao = new StoreDao2(databaseHelper.getDatabase());
			// Columns 0 to 3 are read as description, image file name, title and flag, from the
			// first row only.
			Cursor storeInfoCursor = storeDao.getStoreInfo(storeId);
			storeInfoCursor.moveToFirst();

			String description = storeInfoCursor.getString(0);
			String imageName = storeInfoCursor.getString(1);
			String title = storeInfoCursor.getString(2);
			int flag = storeInfoCursor.getInt(3);
			storeInfoCursor.close();

			// Ảnh
			if (AppUtils.hasStoragePermission(this)) {
				TravelDoorConstants travelDoorConstants = new TravelDoorConstants();
				String cityCode = app.getStringPreferenceOrMinusOne("CityCode");
				String lang = app.getCodePreference("lan");
				String peopleDir = travelDoorConstants.getPeopleDirectory(cityCode, lang);

				// The file lives in the people directory for the current city code and language; a
				// null decode result leaves the image view unchanged.
				Bitmap myBitmap = BitmapFactory.decodeFile(peopleDir + imageName);
				if (myBitmap != null) {
					imageView.setImageBitmap(scaleBitmap(myBitmap));
				}
			}

			// Description
			if (!description.equals("null")) {
				// Text containing both "<" and ">" is rendered as HTML with clickable links;
				// anything else is shown as plain text.
				if (description.contains("<") && description.contains(">")) {
					descriptionText.setText(Html.fromHtml(description));
					descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					descriptionText.setText(description);
				}
			}

			// Tiêu đề
			if (this.getIntent().hasExtra("title")) {
				String intentTitle = this.getIntent().getStringExtra("title");
				titleText.setText(intentTitle);
			} else {
				titleText.setText(title);
			}
			// Longer titles shrink: more than 20 characters uses size 8, 16 to 20 uses size 14,
			// and 15 or fewer keep the layout size.
			if (titleText.getText().length() > 20) {
				titleText.setTextSize(8);
			} else if (titleText.getText().length() > 15) {
				titleText.setTextSize(14);
			}

			// Bỏ btn xem thêm chi tiết
			if (flag == 1) {
				goToStoreText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			databaseHelper.closeDatabase();
		}
	}

	/**
	 * @description
	 * <ul>
	 *     <li>Ánh xạ các thành phần trên màn hình</li>
	 *     <li>Button Quay lại</li>
	 *     <li>Button Xem thêm chi tiết</li>
	 * </ul>
	 */
	public void initViews() {
		Bundle extras = getIntent().getExtras();
		// Read before loadStoreInfo runs, since that query uses it.
		storeId = extras.getInt("store_id");
		header = (RelativeLayout) findViewById(R.id.header);
		imageView = (ImageView) findViewById(R.id.feature_detail_image);
		ImageView backButton = (ImageView) findViewById(R.id.feature_detail_back);
		descriptionText = (TextView) findViewById(R.id.feature_detail_text);
		titleText = (TextView) findViewById(R.id.feature_detail_title);
		goToStoreText = (TextView) findViewById(R.id.feature_go_to_store_text);
		backButton.setOnClickListener(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// When opened from the store page, the button back to the store is hidden; otherwise it
		// gets this screen as its click listener and a styled background.
		boolean fromStoreAct = extras.getBoolean("from_store", false);
		if (fromStoreAct) {
			goToStoreText.setVisibility(View.GONE);
		} else {
			// set listener for button
			goToStoreText.setOnClickListener(this);
			// mutate gives this view its own drawable, so the corner and stroke changes do not
			// alter other views sharing the same background resource.
			GradientDrawable drawable = (GradientDrawable) goToStoreText.getBackground().mutate();
			// Corner radius of 44dp and a 1dp green stroke, converted to pixels with the display
			// metrics read above.
			drawable.setCornerRadius(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 44, dm));
			drawable.setStroke(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm),
					ContextCompat.getColor(this, R.color.feature_go_to_store_green));
			drawable.invalidateSelf();

			// ボタンの文字を変更
			String lan = app.getCodePreference("lan");
			if (lan.equals("001")) {
				goToStoreText.setText(R.string.feature_go_to_store_jp);
			} else {
				goToStoreText.setText(R.string.feature_go_to_store_en);
			}

		}
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent;
		// Note this checks "fromStoreActivity", a different extra from the "from_store" one read
		// in initViews.
		if (getIntent().getBooleanExtra("fromStoreActivity", false)) {
			returnIntent = AppUtils.buildStoreIntent(getIntent(), getApplication());
			startActivity(returnIntent);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}

	/* (非 Javadoc)
	 * @see com.draledor.traveldoor.SlideMenuTabActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.feature_detail_back:
				onBackPressed();
				break;
			case R.id.feature_go_to_store_text:
			{
				Intent intent = new Intent(this, StoreWithMapActivity.class);
				intent.putExtra("LCO_Store_id", storeId);
				intent.putExtra("fromFeatureStore", true);
				// The "fromFeatureStore" extra tells the store page where it was opened from; its
				// result returns through onActivityResult with request code 1.
				startActivityForResult(intent, 1);
			}
				break;
			default:
				// Do nothing
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Reports the start to Google Analytics and records this screen before the superclass's
		// onStart.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenFeatureDetail);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
