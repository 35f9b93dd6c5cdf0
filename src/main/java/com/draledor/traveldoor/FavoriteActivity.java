/*
 * Shows the saved favorite places for the current app id as a list of inflated rows, or a Japanese
 * or English empty-state panel when there are none. onCreate binds views, reads the forRouting
 * extra and calls loadFavoriteList, which reads rows through StoreDao and wires each one. A tap
 * hands the place's coordinate to a map screen or back to the caller, and a long press (outside
 * routing mode) offers edit or delete. Returning from edit with RESULT_OK rebuilds the list, and
 * DeleteFavoriteTask removes the row off the main thread and then rebuilds it. A
 * "BookMarkActivity" broadcast clears the rows.
 */
package com.draledor.traveldoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.StoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCoordinate;

import java.util.HashMap;

public class FavoriteActivity extends SlideMenuTabActivity {
	private ScrollView scrollView;
	private LinearLayout favoriteList;
	private LinearLayout emptyLayout;
	/**
	 * Counts rows during a build and becomes each row's view id, so ids run 0 to n-1 in cursor
	 * order.
	 */
	private int itemCount;
	/**
	 * When true, rows get no long-press menu, so favorites cannot be edited or deleted from a
	 * routing flow.
	 */
	public boolean forRouting = false;

	public Context context;
	public DataApplication appData;
	private String language;
	/**
	 * Request code for the edit screen; onActivityResult compares against the literal 21, so the
	 * two must stay equal.
	 */
	private final int requestCode = 21;
	private Intent intent;
	/**
	 * Maps a favorite's database id to its name so the edit option can pass the name along; filled
	 * while rows are built.
	 */
	private HashMap<Integer, String> favoriteNames;
	/**
	 * Shared between DeleteFavoriteTask's steps: created and shown in onPreExecute, dismissed
	 * after the reload.
	 */
	private ProgressDialog progressDialog;

	IntentFilter filter = new IntentFilter("BookMarkActivity");
	/**
	 * Clears every row view and resets the counter on the "BookMarkActivity" broadcast; it neither
	 * re-queries nor switches to the empty panel.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BookMarkActivity")) {
				System.out.println("--------------devuser----------------");
				favoriteList.removeAllViewsInLayout();
				itemCount = 0;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorite);

		// appData must be set before initViews, which reads the language preference from it.
		appData = (DataApplication) getApplication();
		appData.setReady(false);

		context = this;

		// This must run before loadFavoriteList, because it binds favoriteList, scrollView and
		// emptyLayout and sets language, all of which the list build uses.
		initViews();

		intent = getIntent();
		if (intent.hasExtra("forRouting")) {
			forRouting = intent.getBooleanExtra("forRouting", false);
		}
		favoriteNames = new HashMap<Integer, String>();

		loadFavoriteList();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
		sendEvent("pages", TravelDoorConstants.screenFavoriteStore, "");
	}

	private void initViews() {

		scrollView = (ScrollView) this.findViewById(R.id.favorite_scrollview);
		favoriteList = (LinearLayout) findViewById(R.id.favorite_list);
		emptyLayout = (LinearLayout) findViewById(R.id.favorite_empty_layout);
		final TextView favoriteText = (TextView) this
				.findViewById(R.id.favorite_text);
		final ImageView favoriteBack = (ImageView) this
				.findViewById(R.id.favorite_back);

		favoriteBack.setOnClickListener(this);

		// Language code "001" picks the Japanese strings and any other value the English ones; the
		// same field drives the empty panel, the long-press menu and the delete dialog.
		language = appData.getCodePreference("lan");

		if (language.equals("001")) {
			favoriteText.setText(getText(R.string.favorite_title_jp));
		} else {
			favoriteText.setText(getText(R.string.favorite_title_en));
		}

	}

	public void loadFavoriteList() {

		// Drops the previous rows so a rebuild after edit or delete does not append duplicates.
		favoriteList.removeAllViews();

		DatabaseHelper databaseHelper = new DatabaseHelper(this);

		try {
			StoreDao storeDao = new StoreDao(databaseHelper.getDatabase());
			int currentAppId = appData.getNumberPreference("CurrentAppId");
			Cursor cursor = storeDao.findByApplication(currentAppId);
			// moveToFirst returns false when the query has no rows, which selects the empty panel
			// below.
			if (cursor.moveToFirst()) {

				scrollView.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);

				itemCount = 0;
				do {
					// Column 2 holds the display name, column 0 the favorite id and column 9 the
					// coordinate text later parsed by AppUtils.parseCoordinate.
					String favoriteName = cursor.getString(2);
					LayoutInflater inflater = getLayoutInflater();
					View convertView = inflater.inflate(
							R.layout.favorite_item, favoriteList, false);
					TextView textTitle = (TextView) convertView
							.findViewById(R.id.item_title);
					textTitle.setText(favoriteName);

					// Final so the click listener below can capture the id and coordinate of this
					// row rather than of the cursor's current position.
					final int favId = cursor.getInt(0);
					final String coordinateString = cursor.getString(9);

					convertView.setId(itemCount);
					convertView.setTag(favId);
					favoriteNames.put(favId, favoriteName);

					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SKCoordinate coordinate = AppUtils
									.parseCoordinate(coordinateString);

							String markerValue = "[" + coordinate.toString()
									+ "]";

							Intent returnIntent;
							// A "fromActivity" extra means this screen was opened as a step toward
							// the map, so it starts the map itself; otherwise the caller receives
							// the favorite id as a result.
							if (intent.hasExtra("fromActivity")) {
								intent.putExtra("DropMarkers", markerValue);
								// The center is sent as "latitude:longitude", for example
								// "1.5:2.5".
								intent.putExtra("MapCenter",
										coordinate.getLatitude() + ":"
												+ coordinate.getLongitude());
								returnIntent = AppUtils.buildMapIntent(intent,
										getApplication());
								if (intent.getBooleanExtra("forRouting", false)) {
									// Inside this branch the extra is present, so true is passed
									// on; the previous coordinate, icon and store count extras are
									// copied so the map can restore the earlier routing point.
									returnIntent.putExtra("forRouting",
											intent.hasExtra("forRouting"));
									returnIntent.putExtra("prevCoord", intent
											.getStringExtra("prevCoord"));
									returnIntent.putExtra("prevDrawable",
											intent.getIntExtra("prevDrawable",
													0));
									returnIntent.putExtra(
											"prevNoOfStore",
											intent.getIntExtra("prevNoOfStore",
													0));
								}
								startActivity(returnIntent);
							} else {
								returnIntent = new Intent();
								returnIntent.putExtra("Favorite", true);
								returnIntent.putExtra("fav_id", favId);

								setResult(Activity.RESULT_OK, returnIntent);
								Toast.makeText(
										context,
										AppUtils.getLocalizedString(context,
												"general_loading_",
												appData.getCodePreference("lan")),
										Toast.LENGTH_SHORT).show();
							}
							// Runs on both paths, so a tap always closes this screen.
							finish();
						}
					});

					if (!forRouting) {
						convertView
								.setOnLongClickListener(new OnLongClickListener() {

									@Override
									public boolean onLongClick(View v) {
										String title = AppUtils
												.getLocalizedString(context,
														"favorite_edit_",
														language);
										String cancel = AppUtils
												.getLocalizedString(context,
														"favorite_delete_",
														language);
										// Array order fixes the dialog indexes: 0 is edit and 1 is
										// delete, matching the item checks below.
										String[] optionArray = new String[] {
												title, cancel };
										ArrayAdapter spinAdapter2 = new ArrayAdapter(
												context,
												android.R.layout.select_dialog_item,
												optionArray);

										AlertDialog.Builder builder = new AlertDialog.Builder(
												context);
										builder.setAdapter(
												spinAdapter2,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int item) {
														// The id is read back from the row's tag set during
														// the build, which holds the same value as favId.
														int favId = (Integer) v
																.getTag();
														if (item == 0) {
															// Edit
															Intent launcher = new Intent(
																	FavoriteActivity.this,
																	AddFavoriteSpotActivity.class);
															launcher.putExtra(
																	"fav_id",
																	favId);
															launcher.putExtra(
																	"fav_name",
																	favoriteNames
																			.get(favId));
															// The result arrives in onActivityResult, which
															// rebuilds the list only on RESULT_OK.
															startActivityForResult(
																	launcher,
																	requestCode);
														} else if (item == 1) {
															// Delete
															new DeleteFavoriteTask(
																	favId)
																	.execute("");
														}
													}
												});
										AlertDialog alert2 = builder.create();
										alert2.show();

										return true;
									}
								});
					}

					favoriteList.addView(convertView);

					itemCount++;
				} while (cursor.moveToNext());
			} else {
				scrollView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);

				TextView emptyTopText = (TextView) this
						.findViewById(R.id.favorite_empty_top_text);
				TextView addFavText = (TextView) this
						.findViewById(R.id.favorite_add_fav_text);
				TextView emptyBottomText = (TextView) this
						.findViewById(R.id.favorite_empty_bottom_text);

				if (language.equals("001")) {
					emptyTopText
							.setText(getResources().getString(
									R.string.favorite_no_saved_location_jp));
					addFavText.setText(getResources().getString(
							R.string.map_add_to_fav_jp));
					emptyBottomText
							.setText(getResources()
									.getString(
											R.string.favorite_saved_location_instru_jp));
				} else {
					emptyTopText
							.setText(getResources().getString(
									R.string.favorite_no_saved_location_en));
					addFavText.setText(getResources().getString(
							R.string.map_add_to_fav_en));
					emptyBottomText
							.setText(getResources()
									.getString(
											R.string.favorite_saved_location_instru_en));
				}

			}
			// Reached only after the row loop or the empty panel setup has finished reading.
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the database on both success and failure, after any exception has been
			// printed.
			databaseHelper.closeDatabase();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 21:
			if (resultCode == RESULT_OK) {
				loadFavoriteList();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Mirrors the row tap: either start the map screen directly or report RESULT_CANCELED to
		// the caller, then finish.
		if (intent.hasExtra("fromActivity")) {
			startActivity(AppUtils.buildMapIntent(intent, getApplication()));
		} else {
			setResult(Activity.RESULT_CANCELED);
			Toast.makeText(
					context,
					AppUtils.getLocalizedString(context, "general_loading_",
							appData.getCodePreference("lan")), Toast.LENGTH_SHORT)
					.show();
		}

		finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.favorite_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * Deletes one favorite by id on a worker thread; onPreExecute shows a progress dialog and
	 * onPostExecute, on the main thread, rebuilds the list before dismissing it.
	 */
	private class DeleteFavoriteTask extends AsyncTask<String, String, String> {

		int favId;

		public DeleteFavoriteTask(int favId) {
			this.favId = favId;
		}

		protected String deleteFavorite(String... urls) {
			// Opens its own DatabaseHelper because it runs off the main thread, separate from the
			// one used by loadFavoriteList.
			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			try {
				StoreDao storeDao = new StoreDao(databaseHelper.getDatabase());
				storeDao.deleteById(favId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				databaseHelper.closeDatabase();
			}

			return null;
		}

		protected void finishDelete(String result) {
			// Reloading after the delete makes the list or the empty panel reflect the removed
			// row.
			loadFavoriteList();
			progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... urls) {
			return deleteFavorite(urls);
		}

		protected void onPostExecute(String result) {
			finishDelete(result);
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			String message = (String) getText(R.string.select_country_delete_en);
			if (language.equals("001")) {
				message = (String) getText(R.string.select_country_delete_jp);
			}
			progressDialog.setMessage(message);
			progressDialog.show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches registerReceiver in onCreate so the receiver is not left registered after this
		// screen is gone.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onStart() {
		// Reports the start to Google Analytics and records the favorite screen before the
		// superclass's onStart.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenFavoriteStore);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
