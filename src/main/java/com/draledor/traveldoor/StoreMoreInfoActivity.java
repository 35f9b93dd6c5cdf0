/*
 * Shows the details of one store, read from the local database by the id the launching intent
 * passes. onCreate sets up the application object, binds the views, reads the id, and then loads
 * the row, which fills the title and body. That order matters: loadStoreDetail writes into views
 * that initViews binds, and it queries with the id that loadStoreId sets. Back, from either the
 * button or the system key, first reopens the store screen through AppUtils when the intent set
 * fromStoreActivity. It then finishes this activity in every case.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.StoreDao2;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class StoreMoreInfoActivity extends SlideMenuTabActivity {

	public DataApplication dataApplication;
	public Context context;

	private ImageView backButton;
	private TextView titleText;
	private TextView middleTitleText;

	/**
	 * Stays 0 when the intent has no extras or lacks the "LCO_Store_id" key, so the query then
	 * runs with id 0.
	 */
	private int storeId;
	private String storeSubtitle;
	private String storeImage;
	private String storeName;
	private String storeContent;
	private TextView contentText;

	private void loadStoreId() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			storeId = extras.getInt("LCO_Store_id");
			System.out.println("LCO_Store_id  pp = " + storeId);
		}
	}

	/**
	 * Loads one store row by storeId and fills the title and content views. Must run after
	 * initViews has bound titleText and contentText.
	 */
	public void loadStoreDetail() {
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase database = dbHelper.getDatabase();

		StoreDao2 storeDao2 = new StoreDao2(database);
		// The cursor's columns are read below by position, so the indexes must match the column
		// order this query returns.
		Cursor cursor = storeDao2.getStoreDetail(storeId);

		// moves the cursor to the top
		cursor.moveToFirst();

		// read the store columns, or fall back to empty values
		if (cursor.getCount() > 0) {
			// Index 0 is the name, 2 the subtitle, 3 the content and 8 the image name.
			storeName = cursor.getString(0);
			storeSubtitle = cursor.getString(2);
			storeContent = cursor.getString(3);
			storeImage = cursor.getString(8);

		} else {
			// With no matching row, empty strings give a blank title and body, and the string
			// calls below still have a value to work on.
			storeName = "";
			storeSubtitle = "";
			storeContent = "";
			storeImage = "";
		}

		cursor.close();

		// Fill information
		if (storeContent.contains("<") && storeContent.contains(">")) {
			// Text is rendered as HTML markup only when it holds both '<' and '>'. For example, "a
			// < b" has no '>' and is shown literally.
			contentText.setText(Html.fromHtml(storeContent));
		} else {
			contentText.setText(storeContent);
		}

		if (!storeSubtitle.equals("null")) {

		}

		if (storeImage.length() > 5) {

		}

		// shrink the title for long store names
		if (storeName.length() > 40) {
			// A 35-character name fails the first test and matches the second, so it gets size 14.
			// Names of 20 characters or fewer keep the layout's own size.
			titleText.setTextSize(11);
		} else if (storeName.length() > 30) {
			titleText.setTextSize(14);
		} else if (storeName.length() > 20) {
			titleText.setTextSize(15);
		}
		titleText.setText(storeName);

		// The database is closed only after the cursor, since the cursor reads through it.
		dbHelper.closeDatabase();

	}

	/**
	 * Binds the four views and routes back-button clicks to onClick. A "lan" preference of "001"
	 * selects the _jp middle title, and any other value selects the _en one. dataApplication must
	 * already be set, as onCreate does before calling this.
	 */
	public void initViews() {
		backButton = (ImageView) findViewById(R.id.store_back);
		titleText = (TextView) findViewById(R.id.store_text);
		middleTitleText = (TextView) findViewById(R.id.store_middle_title);
		contentText = (TextView) findViewById(R.id.store_content);

		backButton.setOnClickListener(this);

		if (dataApplication.getCodePreference("lan").equals("001")) {
			middleTitleText.setText(getText(R.string.store_more_info_middle_title_jp));
		} else {
			middleTitleText.setText(getText(R.string.store_more_info_middle_title_en));
		}

	}

	@Override
	public void onBackPressed() {
		// The extra defaults to false, so a launch without it only finishes this screen.
		boolean fromStore = getIntent().getBooleanExtra("fromStoreActivity", false);
		if (fromStore) {
			// The store intent is built from this activity's own intent.
			startActivity(AppUtils.buildStoreIntent(this.getIntent(), getApplication()));
		} else {
			this.doNothing();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		// The base class sees the click first; only the back button is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.store_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_more_info);

		// Assigned before initViews, which reads the language preference from it.
		dataApplication = (DataApplication) getApplication();
		dataApplication.setReady(false);

		context = this;
		initViews();
		loadStoreId();
		loadStoreDetail();
		sendEvent("pages", TravelDoorConstants.screenStoreMoreInfo, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.doNothing();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenStoreMoreInfo);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	public void doNothing() {
	}
}
