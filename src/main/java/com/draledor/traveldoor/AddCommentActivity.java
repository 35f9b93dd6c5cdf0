/*
 * Shows a comment form for one store, with a five-star rating and a text box, and sends the
 * comment to the server on save. onCreate sets up the views, reads the store id from the intent,
 * asks the user to log in when no account id is stored, and then loads any comment already stored
 * locally for that store. loadComment needs both the views and storeId, so it must run last. When
 * the server replies with Status OK, the comment is written to the local comment table and the
 * store's average rank is updated. A non-OK status, an unreadable reply, or no network saves the
 * comment as an offline draft instead. Tapping a star only changes the rating field and redraws
 * the stars through showStars.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentActivity extends SlideMenuTabActivity {
	private static final String TAG = AddCommentActivity.class.getSimpleName();

	/**
	 * Set to this in onCreate before initViews runs. Dialog builders inside anonymous listeners
	 * use it, because there this would mean the listener.
	 */
	private Context context;

	/**
	 * Number of stars the user picked. initViews sets it to 5, and star taps set it to 1 to 5.
	 * loadComment may replace it with the rounded stored rank, which can be 0.
	 */
	private int rating = 0;
	/**
	 * Rank read from column 12 of a loaded comment. validateRating rejects the save only when both
	 * this and rating are 0.
	 */
	private int serverRating = 0;
	/**
	 * Holds the loaded comment's image path with its extension removed, or an empty string when
	 * that removal throws.
	 */
	private String commentText = "";
	private ImageView starOne, starTwo, starThree, starFour, starFive;
	private EditText commentInput;
	private Button saveButton;
	/**
	 * Read from the LCO_Store_id extra. It stays 0 when the intent has no extras.
	 */
	private int storeId;
	private final int fixedValue = 1;

	private void initViews() {
		saveButton = (Button) findViewById(R.id.add_comment_savebtn);
		commentInput = (EditText) findViewById(R.id.add_comment_comment);
		TextView title = (TextView) findViewById(R.id.add_comment_title);
		ImageView backButton = (ImageView) findViewById(R.id.add_comment_back);
		// The _jp strings are used only when the lan preference equals 001; any other value uses
		// the _en strings.
		if (app.getCodePreference("lan").equals("001")) {
			title.setText(getText(R.string.add_comment_title_jp));
			saveButton.setText(getText(R.string.add_comment_save_jp));
		} else {
			title.setText(getText(R.string.add_comment_title_en));
			saveButton.setText(getText(R.string.add_comment_save_en));
		}
		saveButton.setOnClickListener(this);
		commentInput.setOnClickListener(this);
		backButton.setOnClickListener(this);

		starOne = (ImageView) findViewById(R.id.add_comment_star1);
		starTwo = (ImageView) findViewById(R.id.add_comment_star2);
		starThree = (ImageView) findViewById(R.id.add_comment_star3);
		starFour = (ImageView) findViewById(R.id.add_comment_star4);
		starFive = (ImageView) findViewById(R.id.add_comment_star5);
		// Starts at five stars. loadComment later overwrites this when a stored comment exists.
		rating = 5;
		showStars(5);
		starOne.setOnClickListener(this);
		starTwo.setOnClickListener(this);
		starThree.setOnClickListener(this);
		starFour.setOnClickListener(this);
		starFive.setOnClickListener(this);
	}

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			storeId = bundle.getInt("LCO_Store_id");
			System.out.println("lco_store_id  = " + storeId);
		}
	}

	/**
	 * Each call raises the stored visit frequency by one before the dialog is shown. Confirming
	 * sets the review flag to 1 and opens the login screen with request code 1. Declining only
	 * closes the dialog.
	 */
	private void showLoginPrompt() {
		int time = app.getVisitFrequency();
		time++;
		app.setVisitFrequency(time);
		String messageText = "";
		String positiveText = "";
		String negativeText = "";
		if (app.getCodePreference("lan").equals("001")) {
			messageText = (String) getText(R.string.add_comment_alert_message_jp);
			positiveText = (String) getText(R.string.add_comment_alert_positive_jp);
			negativeText = (String) getText(R.string.add_comment_alert_negative_jp);
		} else {
			messageText = (String) getText(R.string.add_comment_alert_message_en);
			positiveText = (String) getText(R.string.add_comment_alert_positive_en);
			negativeText = (String) getText(R.string.add_comment_alert_negative_en);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageText);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				app.setReviewFlag(1);
				try {
					Intent bundle = new Intent();
					bundle.setClass(getApplication(), LoginTravelDoorActivity.class);
					startActivityForResult(bundle, 1);

				} catch (Exception e) {
					e.printStackTrace();
					// Uses the context field because this, inside the click listener, would refer
					// to the listener.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Cannot load page!")
							.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									dialog.cancel();
								}
							});
					builder.show();
				}
			}
		});

		builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setCancelable(true);

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Shows a localized alert and returns false when there is neither a picked rating nor a stored
	 * one. Star taps never set 0, so this fails only after loadComment has set both values to 0.
	 */
	public boolean validateRating() {
		boolean flg = true;

		if (rating == 0 && serverRating == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppUtils.getLocalizedString(context, "add_comment_message_comment_empty_", app.getCodePreference("lan"))).setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();

			flg = false;
		}
		return flg;
	}

	/**
	 * Mode 0 reads the store's unshared comments; any other mode reads the comments for this store
	 * and the stored account. Only the first row is used. It returns true when a row was found,
	 * after copying that row's text, rank and server rank into the form, and false when the cursor
	 * is empty.
	 */
	public boolean loadComment(int mode) {
		boolean flg = false;
		DatabaseHelper dbhelper = new DatabaseHelper(this);
		CommentDao dao = new CommentDao(dbhelper.getDatabase());
		Cursor cur = null;
		if (mode == 0) {
			cur = dao.getUnsharedCommentsByLcoStore(storeId);
		} else {
			cur = dao.getCommentsByStoreAndAccount(storeId, app.getIntPreference("Account_ID"));
		}
		// Columns 2, 10, 11 and 12 are read as comment text, image path, rank and server rank, so
		// these reads depend on the query's column order.
		cur.moveToFirst();
		if (cur.getCount() > 0) {
			flg = true;
			String comment = cur.getString(2);
			String imagePath = cur.getString(10);
			int rank = AppUtils.roundToInt(cur.getFloat(11));
			int serverRank = cur.getInt(12);
			try {
				commentText = new AppUtils().removeExtension(imagePath);
			} catch (Exception e) {
				e.printStackTrace();
				commentText = "";
			}

			commentInput.setText(comment);
			rating = rank;
			this.showStars(rank);
			serverRating = serverRank;

			TravelDoorConstants constants = new TravelDoorConstants();
			Bitmap bitmap = BitmapFactory.decodeFile(constants.getCommentDirectory(app.getStringPreference("CityCode"), app.getCodePreference("lan")) + imagePath);
			System.out.println("bitmap = " + bitmap);

		} else {
			flg = false;
		}
		// The cursor and the database are closed on both the found and the empty path.
		cur.close();
		dbhelper.closeDatabase();
		return flg;
	}

	/**
	 * Clears all five images first, then fills the first rank stars and shows the rest as empty.
	 * For example, rank 3 gives full, full, full, empty, empty. A rank outside 0 to 5 leaves all
	 * five stars with no image.
	 */
	public void showStars(int rank) {
		starOne.setImageBitmap(null);
		starTwo.setImageBitmap(null);
		starThree.setImageBitmap(null);
		starFour.setImageBitmap(null);
		starFive.setImageBitmap(null);

		if (rank == 0) {
			starOne.setImageResource(R.drawable.star_big_empty);
			starTwo.setImageResource(R.drawable.star_big_empty);
			starThree.setImageResource(R.drawable.star_big_empty);
			starFour.setImageResource(R.drawable.star_big_empty);
			starFive.setImageResource(R.drawable.star_big_empty);
		}

		else if (rank == 1) {
			starOne.setImageResource(R.drawable.star_big_full);
			starTwo.setImageResource(R.drawable.star_big_empty);
			starThree.setImageResource(R.drawable.star_big_empty);
			starFour.setImageResource(R.drawable.star_big_empty);
			starFive.setImageResource(R.drawable.star_big_empty);
		} else if (rank == 2) {
			starOne.setImageResource(R.drawable.star_big_full);
			starTwo.setImageResource(R.drawable.star_big_full);
			starThree.setImageResource(R.drawable.star_big_empty);
			starFour.setImageResource(R.drawable.star_big_empty);
			starFive.setImageResource(R.drawable.star_big_empty);
		} else if (rank == 3) {
			starOne.setImageResource(R.drawable.star_big_full);
			starTwo.setImageResource(R.drawable.star_big_full);
			starThree.setImageResource(R.drawable.star_big_full);
			starFour.setImageResource(R.drawable.star_big_empty);
			starFive.setImageResource(R.drawable.star_big_empty);
		} else if (rank == 4) {
			starOne.setImageResource(R.drawable.star_big_full);
			starTwo.setImageResource(R.drawable.star_big_full);
			starThree.setImageResource(R.drawable.star_big_full);
			starFour.setImageResource(R.drawable.star_big_full);
			starFive.setImageResource(R.drawable.star_big_empty);
		} else if (rank == 5) {
			starOne.setImageResource(R.drawable.star_big_full);
			starTwo.setImageResource(R.drawable.star_big_full);
			starThree.setImageResource(R.drawable.star_big_full);
			starFour.setImageResource(R.drawable.star_big_full);
			starFive.setImageResource(R.drawable.star_big_full);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 pairs with the login screen started from showLoginPrompt.
		switch (requestCode) {
		case 1: // login
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// When opened from the store screen, that screen is started again from this intent's
		// extras; otherwise the caller gets RESULT_CANCELED. Either way this screen then closes.
		if (this.getIntent().getBooleanExtra("fromStoreActivity", false)) {
			Intent intent = AppUtils.buildStoreIntent(this.getIntent(), this.getApplication());
			startActivity(intent);

		} else {
			this.setResult(RESULT_CANCELED);
		}
		this.finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each star id from 1 to 5 sets rating to the same number and redraws the stars at once.
		switch (v.getId()) {
		case R.id.add_comment_back:
			this.onBackPressed();
			break;

		case R.id.add_comment_star1:
			rating = 1;
			showStars(rating);
			break;
		case R.id.add_comment_star2:
			rating = 2;
			showStars(rating);
			break;
		case R.id.add_comment_star3:
			rating = 3;
			showStars(rating);
			break;
		case R.id.add_comment_star4:
			rating = 4;
			showStars(rating);
			break;
		case R.id.add_comment_star5:
			rating = 5;
			showStars(rating);
			break;
		case R.id.add_comment_savebtn:
			// appId, accountId and the comment text are captured now. rating and storeId are
			// fields, so the reply callback reads whatever values they hold when the reply
			// arrives.
			if (validateRating()) {
				int appId = app.getIntPreference("CurrentAppId");
				final int accountId = app.getIntPreference("Account_ID");
				final String comment = commentInput.getText().toString();

				if (AppUtils.isNetworkAvailable(app)) {
					// The listener runs when the server replies, and only a Status of OK counts as
					// accepted.
					ServerUrls.addComment(app, appId, storeId, accountId, comment, rating, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.d(TAG, "createComment: " + response);

							JSONObject json;
							try {
								json = new JSONObject(response);
								String status = json.getString("Status");
								if (status.equals("OK")) {
									DatabaseHelper dbhelper = new DatabaseHelper(app);
									// The server-assigned comment_id and update_date are saved
									// with the row, and the store's stored rank is replaced by the
									// returned average_rank.
									int commentId = json.getInt("comment_id");
									String updateDate = json.getString("update_date");
									CommentDao dao = new CommentDao(dbhelper.getDatabase());
									dao.insertComment(appId, storeId, accountId, commentId, comment, rating, updateDate);
									LcoStoreDao storeDao = new LcoStoreDao(dbhelper.getDatabase());
									String rank = json.getString("average_rank");
									storeDao.updateStoreRank(storeId, rank);
									dbhelper.closeDatabase();

									String messageText = app.getCodePreference("lan").equals("001") ? (String) getText(R.string.add_comment_comment_done_jp)
											: (String) getText(R.string.add_comment_comment_done_en);
									// The screen closes only after the user dismisses this
									// confirmation.
									AppUtils.showOkDialog(AddCommentActivity.this, messageText, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}

									});
								} else {
									// not accepted by the server: keep it as a draft
									DatabaseHelper dbhelper = new DatabaseHelper(app);
									CommentDao dao = new CommentDao(dbhelper.getDatabase());
									dao.insertOfflineComment(appId, storeId, accountId, comment, rating);
									dbhelper.closeDatabase();

									String messageText = app.getCodePreference("lan").equals("001") ? (String) getText(R.string.add_comment_message_saveto_draft_jp)
											: (String) getText(R.string.add_comment_message_saveto_draft_en);
									AppUtils.showOkDialog(AddCommentActivity.this, messageText, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}

									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// A reply that is not valid JSON, or lacks a field, keeps the typed
								// comment as a draft before the screen closes.
								DatabaseHelper dbhelper = new DatabaseHelper(app);
								new CommentDao(dbhelper.getDatabase()).insertOfflineComment(appId, storeId, accountId, comment, rating);
								dbhelper.closeDatabase();
								finish();
							}

						}
					});
				} else {
					// offline: keep the comment as a draft
					DatabaseHelper dbhelper = new DatabaseHelper(app);
					CommentDao dao = new CommentDao(dbhelper.getDatabase());
					dao.insertOfflineComment(appId, storeId, accountId, comment, rating);
					dbhelper.closeDatabase();

					String messageText = app.getCodePreference("lan").equals("001") ? (String) getText(R.string.add_comment_message_saveto_draft_jp)
							: (String) getText(R.string.add_comment_message_saveto_draft_en);
					AppUtils.showOkDialog(AddCommentActivity.this, messageText, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}

					});
				}
			}
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comment);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		app.setReady(false);
		System.out.println("dataApplication.getAccount_ID = " + app.getIntPreference("Account_ID"));

		context = this;
		// initViews must run before loadComment, which writes into the text box and the stars.
		// readIntentExtras must also run first to supply storeId.
		initViews();
		readIntentExtras();
		// With no account id (0), the login prompt appears and only the store's unshared comments
		// are loaded. With an account id, comments for this store and account are loaded.
		if (app.getIntPreference("Account_ID") == 0) {
			showLoginPrompt();
		}

		if (app.getIntPreference("Account_ID") == 0) {
			loadComment(0);
		} else {
			loadComment(1);
		}

		sendEvent("pages", TravelDoorConstants.screenAddComment, "");

		// After the delay from timer_recycle_bitmap, one StoreActivity broadcast is sent and the
		// timer cancels itself, so it fires only once.
		int delay = getResources().getInteger(R.integer.timer_recycle_bitmap);
		final Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			public void run() {
				Intent intent = new Intent("StoreActivity");
				sendBroadcast(intent);
				timer.cancel();
			}
		}, delay);
	}

	@Override
	protected void onStart() {
		trackScreen(TravelDoorConstants.screenAddComment);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
