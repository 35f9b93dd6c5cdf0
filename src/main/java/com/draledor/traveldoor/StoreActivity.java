/*
 * Shows one store's detail screen: a swipeable image strip, the name, category, address and
 * summary text, and buttons for coupon, feature, map, bookmark, review, website, social page and
 * sharing. onCreate reads the store id from the launch extras, binds the views and sizes the image
 * area from the screen width. loadStoreData then reads the store from the local database on a
 * worker thread and posts numbered messages to messageHandler, so every view update runs on the
 * main thread. The last of those messages starts the coupon flow: a local coupon is loaded,
 * CouponTask asks the server for a newer one, and PinCodeTask checks the PIN and requests points
 * before CouponActivity opens. Store text, coupon details and image state live in fields shared by
 * the threads, the handler and the click handler.
 */
package com.draledor.traveldoor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.AreaDao;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GotCouponDao;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.StoreDao2;
import com.draledor.traveldoor.bean.Coupon;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.viewflow.CircleFlowIndicator;
import com.draledor.traveldoor.viewflow.ImageFlowAdapter;
import com.draledor.traveldoor.viewflow.ViewFlow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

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

/**
 * Implements OnTouchListener for the image strip and OnKeyListener for the PIN boxes. initViews
 * registers this activity as the click listener of its buttons and layouts, so their taps arrive
 * in onClick, which overrides the parent's.
 */
public class StoreActivity extends SlideMenuTabActivity implements OnKeyListener, OnTouchListener {

	/**
	 * Holds this activity; the tasks, dialogs and toasts below use it as their Context.
	 */
	public Context context;
	private ViewFlow viewFlow;
	private ScrollView scrollView;
	private ImageView backButton, shareButton;
	private Button couponButton, featureButton, urlButton, facebookButton, allReviewButton;
	private RelativeLayout addressLayout, shareBgLayout;
	private LinearLayout goToMapLayout, bookmarkLayout, reviewLayout, shareEmailLayout, shareLineLayout;
	private TextView nameText, categoryText, goToMapText, bookmarkText, reviewText, addressText, descriptionText ,shareBgText, shareEmailText, shareLineText;
	private ImageView mapIcon, bookmarkIcon, reviewIcon;
	private ImageFlowAdapter flowAdapter;
	CircleFlowIndicator indicator;
	/**
	 * Kept so onBackPressed can read the fromBookMark and fromActivity flags again and pass the
	 * intent on to AppUtils.buildMapIntent.
	 */
	private Intent launchIntent;
	private String storeName;
	private String imageNames;
	/**
	 * cityName starts empty, so trackStoreEvents looks the name up once through getCurrentAppName
	 * and reuses it on later calls.
	 */
	private String details, summary, coordinate, websiteUrl, facebookUrl, featureId, cityName = "", pinCode;
	/**
	 * appId comes from the CurrentAppId preference in onCreate. couponId stays -1 until
	 * applyCouponResult finds a coupon, and is passed to CouponActivity as it stands.
	 */
	private int storeId, areaId, categoryId, appId = 0, couponId = -1;
	private String categoryName;
	/**
	 * Set by initScreenSize; scaleBitmap may lower imageHeight to the height of the first scaled
	 * image.
	 */
	private int screenWidth, imageHeight;
	/**
	 * couponCount comes from the store row, and "0" hides the coupon button. The other coupon
	 * strings are filled by applyCouponResult and forwarded to CouponActivity.
	 */
	private String couponCount, couponImage = "", couponInfo = "", couponExpiry = "", couponInfoToShow = ""; 
	/**
	 * True when the user already holds this store's coupon (a got-coupon row for store, account
	 * and app). The coupon button then skips the PIN check.
	 */
	private boolean hasAccount = false;
	private Float rating;
	/**
	 * Shared by PinCodeTask and CouponTask: each replaces it in onPreExecute and dismisses it when
	 * its result is handled.
	 */
	private ProgressDialog progressDialog;
	public DataApplication appData;
	private TextView distanceText;
	private EditText pinInput1, pinInput2, pinInput3, pinInput4;
	private String cityCode = "";
	private String lang = "";
	/**
	 * drawables backs the image adapter and is read by onTouch; bitmaps holds the decoded
	 * originals only while the image loop runs.
	 */
	private Drawable[] drawables;
	private Bitmap[] bitmaps;
	/**
	 * When set, back simply finishes the screen without returning data.
	 */
	boolean fromFeatureStore = false;
	/**
	 * Normalised to "" in loadExtras; the value "map_to_detail" selects the map return path in
	 * onBackPressed.
	 */
	private String mapToDetail = "";
	/**
	 * Stays false until the main thread handles MESSAGE_RECEIVED_IMAGE_LOADED; scaleBitmap picks
	 * its scaling rule from it.
	 */
	private boolean imageSized = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store);
		appData = (DataApplication) this.getApplication();
		appData.setReady(false);
		
		context = this;
		launchIntent = getIntent();
		appId = appData.getNumberPreference("CurrentAppId");
		cityCode = appData.getStringPreferenceOrMinusOne("CityCode");
		lang = appData.getCodePreference("lan");

		fromFeatureStore = launchIntent.getBooleanExtra("fromFeatureStore", false);
		
		// storeId must be known before the view setup and data load that follow.
		loadExtras();
		initViews();
		initScreenSize();
		
		loadStoreData();
		trackStoreEvents();
		
		//for google analytics
		sendEvent("pages", TravelDoorConstants.screenDefaultSpotDetails, "");
		
		//recycle
		registerReceiver(receiver, filter);
	}
	
	/**
	 * Reads storeId (getInt gives 0 when the key is absent) and turns a null or literal "null"
	 * map_to_detail into "". The distance label is filled only when a distance extra exists. When
	 * both StoreClickTime and nearbyStores are present, it stamps the click time on the first
	 * nearby store whose id matches, removes StoreClickTime and puts the list back into this
	 * Bundle.
	 */
	private void loadExtras() {
		Bundle extras = launchIntent.getExtras();
		if (extras != null) {
			storeId = extras.getInt("LCO_Store_id");
			mapToDetail = extras.getString("map_to_detail");
			if(mapToDetail == null || mapToDetail.equals("null")) mapToDetail = "";
			Log.i("Store:getBundle", "LCO_Store_id = " + storeId);
			if (extras.containsKey("distance")) {
				distanceText = (TextView) findViewById(R.id.store_distance_text);
				distanceText.setText(extras.getString("distance"));
			}

			//update the clicked time of this store in the nearby store list
			
			if(extras.containsKey("StoreClickTime") && extras.containsKey("nearbyStores") )
			try{
				String storeClickTime = extras.getString("StoreClickTime");
				ArrayList<NearbyStoreBean> nearbyStores = extras.getParcelableArrayList("nearbyStores");
				// Each element has its own try, so one bad entry does not stop the search; the
				// outer try covers a null or unreadable list.
				for (int i = 0; i < nearbyStores.size(); i ++) {
					try{
						NearbyStoreBean nearbyStore = nearbyStores.get(i);
						if(nearbyStore.getStoreId() == storeId) {
							nearbyStore.setClickTime(storeClickTime);
							Log.i("Store update Click", "update Store " +storeId+ " with clicked time " + storeClickTime);
							extras.remove("StoreClickTime");
							extras.putParcelableArrayList("nearbyStores", nearbyStores);
							break;
						}
						
					} catch(Exception E){
						E.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		
		}
	}
	
	/**
	 * Works out the strip size from the display width with a 4:3 ratio.
	 */
	private void initScreenSize() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		// Integer division runs first: a width of 1080 gives 270 * 3 = 810, and 1079 gives 269 * 3
		// = 807.
		imageHeight = screenWidth / 4 * 3;
	}
	
	/**
	 * Must run on the main thread; the image thread reaches it through runOnUiThread once every
	 * drawable is built, and the strip opens at position 0.
	 */
	private void setupViewFlow() {
		viewFlow.setAdapter(flowAdapter, 0);
		viewFlow.invalidate();
		viewFlow.setFlowIndicator(indicator);
		viewFlow.setOnTouchListener(this);
	}

	/**
	 * Looks the rating up in the map from AppUtils.getRatingMap by store id, and shows 0 when the
	 * store has none. A step size of 0.1 lets fractional ratings such as 3.7 show as partial
	 * stars. It is called from the loadStoreData worker thread.
	 */
	private void loadRating() {
		rating = AppUtils.getRatingMap(this).get(storeId);

		if(rating == null){
			rating = 0.0f;
		}
		Log.i("", "*** rating review " + rating);
		RatingBar ratingBar = (RatingBar) findViewById(R.id.item_rating);
		ratingBar.setStepSize(0.1f);
		ratingBar.setRating(rating);
	}
	
	/**
	 * A one-shot Timer waits the number of milliseconds in the timer_recycle_bitmap resource, then
	 * sends a broadcast with the action "BookMarkActivity" from the timer's own thread.
	 */
	private void scheduleRecycleBroadcast() {
		int delay = getResources().getInteger(R.integer.timer_recycle_bitmap);
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent("BookMarkActivity");
				StoreActivity.this.sendBroadcast(intent);
			}
		}, delay);
	}
	
	/**
	 * Runs on a new thread, so each call from onCreate or onActivityResult repeats the whole load.
	 * That includes starting a fresh image thread and, through MESSAGE_RECEIVED_ACTION_BTN, a new
	 * CouponTask.
	 */
	public void loadStoreData() {
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper dbHelper = null;
				try {
					dbHelper = new DatabaseHelper(StoreActivity.this);
					SQLiteDatabase db = dbHelper.getDatabase();
					// Only columns 0 to 4, 6, 7 and 11 to 14 are read. When no row matches, the
					// strings become "" and couponCount becomes "0", while categoryId and areaId
					// keep their previous values.
					Cursor storeCursor = new StoreDao2(db).getStoreDetail(storeId);
					storeCursor.moveToFirst();
					if (storeCursor.getCount() > 0) {
						storeName = storeCursor.getString(0);
						imageNames = storeCursor.getString(1);
						summary = storeCursor.getString(2);
						details = storeCursor.getString(3);
						coordinate = storeCursor.getString(4);
						facebookUrl = storeCursor.getString(6);
						websiteUrl = storeCursor.getString(7);
						featureId = storeCursor.getString(11);
						categoryId = storeCursor.getInt(12);
						areaId = storeCursor.getInt(13);
						couponCount = storeCursor.getString(14);
					} else {
						storeName = "";
						imageNames = "";
						summary = "";
						details = "";
						coordinate = "";
						facebookUrl = "";
						websiteUrl = "";
						featureId = "";
						couponCount = "0";
					}
					storeCursor.close();
					// Posted as soon as the fields are set; the handler reads storeName on the
					// main thread.
					messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_STORE_NAME);
					
					// "a.jpg,b.jpg" gives two names. An empty imageNames still splits into one
					// empty element, so imageCount is at least 1.
					final String[] images = imageNames.split(",");
					final int imageCount = images.length;
					indicator.setIndicatorCount(imageCount);
					viewFlow.setViewflowCount(imageCount);
					// The image thread starts only when AppUtils.canLoadImages allows it. Decoding
					// and downloading run there, off this worker thread.
					if (imageCount > 0 && AppUtils.canLoadImages(context)) {
						new Thread() {
							@Override
							public void run() {
								// Both arrays have one slot per name. A slot whose file is absent
								// and cannot be downloaded stays null and reaches the adapter that
								// way.
								bitmaps = new Bitmap[imageCount];
								drawables = new Drawable[imageCount];
								Bitmap bitmap = null;
								for (int i = 0; i < imageCount; i++) {
									bitmap = null;
									String imagePath = new TravelDoorConstants().getStoreDirectory(cityCode, lang) + images[i];
									Log.i("StoreActivity Images", " > Image[" + i + "] dir: " + imagePath);
									if (new File(imagePath).exists()) {
										bitmaps[i] = BitmapFactory.decodeFile(imagePath);
										if (bitmaps[i] != null) {
											bitmap = scaleBitmap(bitmaps[i]);
										}
										// bitmap is reset each iteration, so an image that fails
										// to decode gives a null bitmap.
										drawables[i] = AppUtils.bitmapToDrawable(getResources(), bitmap);
									} else {
										Log.i("StoreActivity Images", " >> Image " + images[i] + " doesn't Exist!");
										// A missing local file is downloaded only when the network
										// is up. The download target is the image path with its
										// extension removed by removeExtension. It runs here, on
										// this image thread, so the file is there to decode next.
										if (AppUtils.isNetworkAvailable(context)) {
											AppUtils.downloadFile(
													new ServerUrls().storeUrl(cityCode, lang, images[i]),
													new TravelDoorConstants().getStoreDirectory(cityCode, lang)
															+ new AppUtils().removeExtension(images[i]));
											if (new File(imagePath).exists()) {
												bitmaps[i] = BitmapFactory.decodeFile(imagePath);
												if (bitmaps[i] != null) {
													bitmap = scaleBitmap(bitmaps[i]);
												}
												drawables[i] = AppUtils.bitmapToDrawable(getResources(), bitmap);
											}
										}
									}
								}
								// The adapter is built only after every image is handled, so the
								// strip appears all at once. The originals are dropped afterwards,
								// while drawables stays referenced by the adapter.
								flowAdapter = new ImageFlowAdapter(StoreActivity.this, drawables);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupViewFlow();
									}
								});
								bitmaps = null;
							}
						}.start();
					}
					
					if (!details.equals("null") || details.length() > 5) {
						try {
							// The pattern matches a CR LF pair, so "A\r\nB" becomes "A B"; a lone
							// \n is left as it is.
							details = details.replaceAll("\\r\\n", " ");
							messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_DETAILS_AND_SUMMARY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Log.i("StoreActivity", " > SUMMARY: " + summary);
					Log.i("StoreActivity", " > DETAILS: " + details);
					
					// Column 1 of the parent-info row, a full-width space (U+3000) and then column
					// 0 make up the label. If reading column 1 throws, only column 0 is used; with
					// no row the label stays "" and no message is posted.
					Cursor categoryCursor = new CategoryDao(db).findParentInfo(categoryId);
					categoryCursor.moveToFirst();
					categoryName = "";
					if (categoryCursor.getCount() > 0) {
						Log.i("StoreActivity", "Category Name: " + categoryCursor.getString(0));
						try {
							categoryName = categoryCursor.getString(1) + "\u3000";
						} catch (Exception e) {
							e.printStackTrace();
						}
						categoryName = categoryName + categoryCursor.getString(0);
						messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_CATEGORY_NAME);
					}
					categoryCursor.close();
					
					// An empty link hides its button. These fields are "" either when the stored
					// value is empty or when no store row was found.
					if (websiteUrl.equals("")) {
						messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_URL_EMPTY);
					}
					if (facebookUrl.equals("")) {
						messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_FACEBOOK_EMPTY);
					}
					
					// Only the row count is used: zero rows hide the all-reviews button and any
					// rows show it.
					Cursor commentCursor = new CommentDao(db).getCommentTexts(storeId);
					commentCursor.moveToLast();
					if (commentCursor.getCount() == 0) {
						messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_COMMENT_EMPTY);
					} else {
						messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_COMMENT_EXIST);
					}
					commentCursor.close();
					
					// Posted last, so the feature button and coupon flow run after the text
					// messages above are handled. The rating bar and the delayed broadcast follow
					// on this thread.
					messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_ACTION_BTN);
					loadRating();
					scheduleRecycleBroadcast();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dbHelper != null) {
						try {
							dbHelper.closeDatabase();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Binds every view, registers this activity as their click listener, applies the language
	 * labels and greys out the map and bookmark buttons where needed. It queries the database on
	 * the main thread.
	 */
	public void initViews() {
		viewFlow = (ViewFlow) findViewById(R.id.store_viewflow);
		indicator = (CircleFlowIndicator) findViewById(R.id.store_viewflowindic);
		scrollView = (ScrollView) findViewById(R.id.store_scroll);
		couponButton = (Button) findViewById(R.id.coupon_btn);
		featureButton = (Button) findViewById(R.id.feature_btn);
		goToMapLayout = (LinearLayout) findViewById(R.id.store_go_to_map_linear);
		bookmarkLayout = (LinearLayout) findViewById(R.id.store_bookmark_linear);
		reviewLayout = (LinearLayout) findViewById(R.id.store_review_linear);
		addressLayout = (RelativeLayout) findViewById(R.id.store_address_relative);
		urlButton = (Button) findViewById(R.id.store_url_btn);
		facebookButton = (Button) findViewById(R.id.store_facebook_btn);
		allReviewButton = (Button) findViewById(R.id.store_all_review_btn);
		shareBgLayout = (RelativeLayout)findViewById(R.id.share_grey_bg_relative);
		shareEmailLayout = (LinearLayout)findViewById(R.id.share_email_relative);
		shareLineLayout = (LinearLayout)findViewById(R.id.share_line_relative);
		backButton = (ImageView) findViewById(R.id.store_back);
		shareButton = (ImageView)findViewById(R.id.share_img);
		mapIcon = (ImageView) findViewById(R.id.store_map_icon);
		bookmarkIcon = (ImageView) findViewById(R.id.store_bookmark_icon);
		reviewIcon = (ImageView) findViewById(R.id.store_review_icon);
		nameText = (TextView) findViewById(R.id.store_text);
		categoryText = (TextView) findViewById(R.id.store_category_text);
		goToMapText = (TextView) findViewById(R.id.store_go_to_map_text);
		bookmarkText = (TextView) findViewById(R.id.store_bookmark_text);
		reviewText = (TextView) findViewById(R.id.store_review_text);
		addressText = (TextView) findViewById(R.id.store_address_text);
		descriptionText = (TextView) findViewById(R.id.store_description_text);
		shareBgText = (TextView)findViewById(R.id.share_bg_text);
		shareEmailText = (TextView)findViewById(R.id.share_email_text);
		shareLineText = (TextView)findViewById(R.id.share_line_text);
		
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		couponButton.setOnClickListener(this);
		featureButton.setOnClickListener(this);
		goToMapLayout.setOnClickListener(this);
		bookmarkLayout.setOnClickListener(this);
		reviewLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		urlButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		allReviewButton.setOnClickListener(this);
		shareBgLayout.setOnClickListener(this);
		shareEmailLayout.setOnClickListener(this);
		shareLineLayout.setOnClickListener(this);
		
		// Red icons are the default; the map and bookmark checks below switch them to their grey
		// forms.
		mapIcon.setImageDrawable(getResources().getDrawable(R.drawable.store_icon_map_red));
		bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.store_icon_bookmark_red));
		reviewIcon.setImageDrawable(getResources().getDrawable(R.drawable.store_icon_writereview_red));
		
		// When column 8 of the store row is "", the map button turns grey. onClick repeats the
		// same check to show an alert instead of opening the map.
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		Cursor cursor= new LcoStoreDao(dbHelper.getDatabase())
				.queryStoreById(storeId);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			if(cursor.getString(8).equals("")){
				goToMapLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.store_button_grey));
				mapIcon.setImageDrawable(getResources().getDrawable(R.drawable.store_icon_map_grey));
				goToMapText.setTextColor(ContextCompat.getColor(this, R.color.go_to_map_text_grey));
			}
		}
		cursor.close();
		dbHelper.closeDatabase();
		
		// Language code "001" picks the _jp strings, and any other code the _en strings.
		if(appData.getCodePreference("lan").equals("001")){
			couponButton.setText(getText(R.string.store_detail_coupon_jp));
			featureButton.setText(getText(R.string.store_detail_featured_jp));
			goToMapText.setText(getText(R.string.store_detail_go_to_map_jp));
			bookmarkText.setText(getText(R.string.store_detail_bookmark_jp));
			reviewText.setText(getText(R.string.store_detail_review_jp));
			urlButton.setText(getText(R.string.store_detail_url_jp));
			facebookButton.setText(getText(R.string.store_detail_facebook_jp));
			allReviewButton.setText(getText(R.string.store_detail_comment_jp));
			shareBgText.setText(getText(R.string.store_detail_share_jp));
			shareEmailText.setText(getText(R.string.store_detail_share_email_jp));
			shareLineText.setText(getText(R.string.store_detail_share_line_jp));
		}else{
			featureButton.setText(getText(R.string.store_detail_featured_en));
			couponButton.setText(getText(R.string.store_detail_coupon_en));
			goToMapText.setText(getText(R.string.store_detail_go_to_map_en));
			bookmarkText.setText(getText(R.string.store_detail_bookmark_en));
			reviewText.setText(getText(R.string.store_detail_review_en));
			urlButton.setText(getText(R.string.store_detail_url_en));
			facebookButton.setText(getText(R.string.store_detail_facebook_en));
			allReviewButton.setText(getText(R.string.store_detail_comment_en));
			shareBgText.setText(getText(R.string.store_detail_share_en));
			shareEmailText.setText(getText(R.string.store_detail_share_email_en));
			shareLineText.setText(getText(R.string.store_detail_share_line_en));
		}
		

		// Code "002" shrinks the feature and coupon labels to 10dip.
		if(appData.getCodePreference("lan").equals("002")) {
			featureButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			couponButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}
		
		// The share overlay stays hidden until the share icon is tapped.
		shareBgLayout.setVisibility(View.GONE);
		updateBookmarkedState();

		// For this one package name the share icon is hidden and its click listener removed;
		// otherwise a long press shows the share label as a toast.
		if(getApplicationContext().
				getPackageName().equalsIgnoreCase("jp.otokuguide.android")){
			shareButton.setVisibility(View.GONE);
			shareButton.setOnClickListener(null);
		}else{
			shareButton.setOnLongClickListener(shareLongClickListener);
		}
	}
	
	/**
	 * Called from the handler after the worker has set featureId. "null", "" and "0" hide the
	 * button, and a value such as "12" shows it.
	 */
	private void updateFeatureVisibility() {
		if (featureId.equals("null") || featureId.equals("") || featureId.equals("0"))
			featureButton.setVisibility(View.GONE);
		else
			featureButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Switches the bookmark button to the done look only when a bookmark row exists; it never
	 * switches back. clearBookmarkedState does the reverse, and only when no row remains. Each
	 * method opens and closes its own DatabaseHelper.
	 */
	private void updateBookmarkedState() {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		Cursor bookmarkCursor = new BookMarkDao(dbHelper.getDatabase()).findByStoreId(storeId);
		bookmarkCursor.moveToFirst();
		if (bookmarkCursor.getCount() > 0) {
			bookmarkLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.store_button_grey));
			bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.store_icon_bookmarked));
			bookmarkText.setTextColor(ContextCompat.getColor(this, R.color.go_to_map_text_grey));
			if(appData.getCodePreference("lan").equals("001"))
				bookmarkText.setText(getText(R.string.store_detail_register_done_jp));
			else
				bookmarkText.setText(getText(R.string.store_detail_register_done_en));
		}
		bookmarkCursor.close();
		dbHelper.closeDatabase();
	}
	
	private void clearBookmarkedState() {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		Cursor bookmarkCursor = new BookMarkDao(dbHelper.getDatabase()).findByStoreId(storeId);
		bookmarkCursor.moveToFirst();
		if (bookmarkCursor.getCount() == 0) {
			bookmarkLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.store_icon_bookmark_red));
			bookmarkText.setTextColor(ContextCompat.getColor(this, R.color.store_medium_grey_text));
			if(appData.getCodePreference("lan").equals("001"))
				bookmarkText.setText(getText(R.string.store_detail_bookmark_jp));
			else
				bookmarkText.setText(getText(R.string.store_detail_bookmark_en));
		}
		bookmarkCursor.close();
		dbHelper.closeDatabase();
	}
	
	/**
	 * Returns null when Coupon_data is empty or when any required key is absent or of the wrong
	 * type, since the JSONException is caught. coupon_info_to_show is optional and defaults to "".
	 * The local couponId, couponImage and couponInfo shadow the fields of the same names, so
	 * parsing changes no activity state.
	 */
	public CouponBean parseCoupon(String responseBody) {
		CouponBean couponBean = null;
		try {
			JSONObject jsonTemp = new JSONObject(responseBody);
			String couponData = jsonTemp.getString("Coupon_data");
			if (couponData != null && !couponData.equals("")) {
				JSONObject temp = new JSONObject(couponData);
				int couponId = temp.getInt("id");
				String couponStoreId = temp.getString("store_id");
				String couponImage = temp.getString("coupon_image");
				String couponInfo = temp.getString("coupon_info");
				String expireDate = temp.getString("expire_date");
				String couponPinCode = temp.getString("pin_code");
				int point = temp.getInt("point");
				String insertedDate = temp.getString("inserted_date");
				String updatedDate = temp.getString("updated_date");
				String infoToShow = "";
				try{
					if(temp.has("coupon_info_to_show")){
						infoToShow = temp.getString("coupon_info_to_show");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				couponBean = new CouponBean(couponId, couponStoreId,
						couponPinCode, expireDate, "" + appId, insertedDate,
						updatedDate, couponImage, couponInfo, point, infoToShow);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return couponBean;
	}
	
	/**
	 * Opens its own database and returns true when BookMarkDao finds at least one row for the
	 * current storeId.
	 */
	public boolean isBookmarked(int id) {
		boolean isBookmarked = false;
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		Cursor cursor= new BookMarkDao(dbHelper.getDatabase()).findByStoreId(storeId);
		cursor.moveToFirst();				
		if(cursor.getCount()>0) isBookmarked = true;
		cursor.close();
		dbHelper.closeDatabase();
		return isBookmarked;
	}
	
	/**
	 * Returns column 1 of the application row for appId, or "" when there is no row or the query
	 * throws; the helper is closed in finally either way.
	 */
	public String getCurrentAppName() {
		String currentAppName = "";
		DatabaseHelper dbHelper = null;
		try {			
			dbHelper = new DatabaseHelper(context);
			Cursor cursor = new ApplicationDao(dbHelper.getDatabase()).findById(appId);		
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				currentAppName = cursor.getString(1);
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(dbHelper != null) dbHelper.closeDatabase();
		}
		return currentAppName;
	}
	
	/**
	 * Sends a blocking multipart POST with user_id and coupon_id to ServerUrls.addPointUrl and
	 * returns the body as a string, or "" when there is no entity. On a protocol or I/O failure it
	 * returns a fixed English message, which parseOkStatus cannot parse, so the status becomes
	 * "0". It must run off the main thread, as in PinCodeTask.
	 */
	public String requestAddPoint(String newAccountId, String newCouponId){
		String responseBody="";
		HttpClient client = new DefaultHttpClient();
		String url = ServerUrls.addPointUrl;
		HttpPost postRequest = new HttpPost(url);
		try {
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart("user_id", new StringBody(newAccountId));
			multipartEntity.addPart("coupon_id", new StringBody(newCouponId));
			postRequest.setEntity(multipartEntity);
			HttpResponse response = client.execute(postRequest);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				responseBody = AppUtils.readStream(is);
				System.out.println("add point-----========:" + responseBody);
			}
		} catch (ClientProtocolException e) {
			responseBody = "you must check internet or server again";
		} catch (IOException e) {
			responseBody = "you must check internet or server again";
		}
		return responseBody;
	}

	/**
	 * Updates an existing local coupon row with every field of the bean; applyCouponResult uses it
	 * when a local coupon was already loaded.
	 */
	public void saveCoupon(CouponBean bean){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getDatabase();
		new CouponDao(db).updateCoupon(bean
				.getId(), 
				bean.getStoreId(), 
				bean.getPinCode(),
				bean.getExpireDate(), 
				bean.getApplicationId(), 
				bean.getInsertedDate(), 
				bean.getLastUpdatedDate(), 
				bean.getCouponImage(), 
				bean.getCouponInfo(), 
				bean.getCouponPoint(),
				bean.getCouponInfoToShow());
		dbHelper.closeDatabase();
	}
	
	/**
	 * Records a got-coupon row with the account id from preferences, the current storeName and
	 * appId. onPinResult passes the add-point status ("0" or "1") as pinCode.
	 */
	public void saveUserCoupon(CouponBean bean, String pinCode){
		int accountId = appData.getIntPreference("Account_ID");
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getDatabase();
		new GotCouponDao(db).insertCoupon(bean.getId(), 
				bean.getStoreId(), 
				accountId + "", 
				pinCode, 
				storeName,
				appId);
		dbHelper.closeDatabase();
	}
	
	/**
	 * Returns "1" only when Status is exactly "OK". "NG", a body that is not JSON and a missing
	 * Status key all give "0".
	 */
	public String parseOkStatus(String responseBody){
		String status = "0";
		JSONObject temp;
		try {
			temp = new JSONObject(responseBody);
			String addPointResult = temp.getString("Status");
			if (addPointResult.equals("OK")) {
				status = "1";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Sends three events: store, language and city. The city name is looked up once and kept; the
	 * feature, website and social clicks call this again.
	 */
	public void trackStoreEvents(){
		sendEvent("store", lang, "" + storeId);
		sendEvent("language", lang, "");
		if(cityName.length() < 1) cityName = getCurrentAppName();
		sendEvent("city", cityCode, cityName);
		
		Log.i("StoreActivity","TrackEvent => store with lan " + lang + " id "  + storeId);
		Log.i("StoreActivity","TrackEvent => city with cityCode " + cityCode + " name " + cityName );
	}
	
	/**
	 * Inserts a new local coupon row, storing the image name after AppUtils.removeExtension, the
	 * same name form the store images are downloaded under.
	 */
	public void saveCouponLocal(CouponBean couponBean){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getDatabase();
		CouponDao couponDao = new CouponDao(db);
		String imageName = new AppUtils().removeExtension(couponBean.getCouponImage());
		Log.i("StoreActivity", "CouponDAO: bean couponId " + couponBean.getId() + " bean got CouponInfo:" + couponBean.getCouponInfo());
		couponDao.insertCoupon(
				couponBean.getId(),
				couponBean.getStoreId(),
				couponBean.getPinCode(),
				couponBean.getExpireDate(),
				couponBean.getApplicationId(),
				couponBean.getInsertedDate(),
				couponBean.getLastUpdatedDate(), 
				imageName,
				couponBean.getCouponInfo(),
				couponBean.getCouponPoint(),
				couponBean.getCouponInfoToShow());
		dbHelper.closeDatabase();
	}

	/**
	 * Takes the first coupon row for this store and app, in column order id, store, pin, expiry,
	 * app, inserted, updated, image, info, point and info-to-show. It then drops the coupon once
	 * it has expired. Any read error also gives null, and the cursor and database are closed on
	 * every path.
	 */
	public CouponBean loadCoupon() {
		CouponBean coupon = null;
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		Cursor cursor = new CouponDao(dbHelper.getDatabase()).getCouponsByStore(storeId, appId);
		if (cursor.getCount() > 0) {
			try{
				cursor.moveToFirst();
				int couponId = cursor.getInt(0);
				String couponstoreId = cursor.getString(1);
				String pinCode = cursor.getString(2);
				String expireDate = cursor.getString(3);
				String appId = cursor.getString(4);
				String insertedDate = cursor.getString(5);
				String updatedDate = cursor.getString(6);
				String couponImage = cursor.getString(7);
				String couponInfo = cursor.getString(8);
				int point = cursor.getInt(9);
				String couponInfoToShow = cursor.getString(10);
				Log.i("StoreActivity","coupon bean loaded");
				coupon = new CouponBean(couponId, 
						couponstoreId, 
						pinCode, 
						expireDate, 
						appId, 
						insertedDate, 
						updatedDate, 
						couponImage,
						couponInfo, 
						point,
						couponInfoToShow);
				
				//Check expired date
				long expire = AppUtils.getEndOfDayTimestamp(expireDate); 
				// Seconds since the epoch, the same unit as the end-of-day value. With expire 1000
				// and now 1000 the <= test clears the coupon, so a coupon counts as expired at its
				// end-of-day second.
				long currentTime = System.currentTimeMillis() / 1000;
				Log.i("Store:Coupon", "expire: " + expire + " current: " + currentTime);
				if (expire <= currentTime) coupon = null;

					
			}catch (Exception e) {
				e.printStackTrace();
				coupon = null;
			} finally {
				cursor.close();
				dbHelper.closeDatabase();
			}
		} else {
			cursor.close();
			dbHelper.closeDatabase();
		}
		return coupon;
	}
	
	/**
	 * Returns the first got-coupon row for this store, the account in preferences and appId, or
	 * null. Column 0 is parsed as an int for the id. applyCouponResult sets hasAccount from the
	 * result.
	 */
	public Coupon loadUserCoupon() {
		Coupon coupon = null;
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getDatabase();
		int account_id = appData.getIntPreference("Account_ID");
		Cursor cursor = new GotCouponDao(db).queryByStoreUserApplication(storeId, account_id, appId);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String couponId = cursor.getString(0);
			String storeId = cursor.getString(1);
			String userId = cursor.getString(2);
			String nameAccount = cursor.getString(3);
			String nameStore = cursor.getString(4);
			int permission = cursor.getInt(5);
			cursor.close();
			dbHelper.closeDatabase();
			coupon = new Coupon(Integer.parseInt(couponId), storeId, userId,
					nameAccount, nameStore, permission);
		} else {
			cursor.close();
			dbHelper.closeDatabase();
		}
		return coupon;
	}
	
	/**
	 * Runs on the main thread from the handler. With no valid local coupon, bean is null, the
	 * getPinCode call throws and pinCode becomes "". CouponTask then gets that same bean and
	 * decides from it whether to insert or update.
	 */
	public void loadPinCode(){
		CouponBean bean = loadCoupon();
		try{
			pinCode = bean.getPinCode();
			Log.i("PIN", pinCode.isEmpty() ? "empty" : "loaded");
		}catch(Exception e){
			pinCode = "";
		}
		new CouponTask(bean).execute(new String[]{""});
	}
	
	/**
	 * Each code matches one case in handleMessage. TRIMMED_TEXT comes from the address layout
	 * listener and IMAGE_LOADED from scaleBitmap; the others come from loadStoreData.
	 */
	final static int MESSAGE_RECEIVED_STORE_NAME = 0;
	final static int MESSAGE_RECEIVED_DETAILS_AND_SUMMARY = 1;
	final static int MESSAGE_RECEIVED_TRIMMED_TEXT = 2;
	final static int MESSAGE_RECEIVED_CATEGORY_NAME = 3;
	final static int MESSAGE_RECEIVED_URL_EMPTY = 4;
	final static int MESSAGE_RECEIVED_FACEBOOK_EMPTY = 5;
	final static int MESSAGE_RECEIVED_COMMENT_EMPTY = 6;
	final static int MESSAGE_RECEIVED_IMAGE_LOADED = 7;
	final static int MESSAGE_RECEIVED_ACTION_BTN = 8;
	final static int MESSAGE_RECEIVED_COMMENT_EXIST = 9;
	
	/**
	 * Built as a field without a Looper argument, so it binds to the thread that creates the
	 * activity (the main thread), and handleMessage runs there. Worker threads post codes here
	 * instead of touching views.
	 */
	Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case MESSAGE_RECEIVED_STORE_NAME:
					nameText.setText(storeName);
					// A one-shot layout listener: after the first layout it removes itself, and if
					// the name wraps to more than two lines the text shrinks to 12sp.
					nameText.getViewTreeObserver().addOnGlobalLayoutListener(
							new OnGlobalLayoutListener() {
								
						@Override
						public void onGlobalLayout() {
							ViewTreeObserver obs = addressText.getViewTreeObserver();
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								obs.removeGlobalOnLayoutListener(this);
							else
								obs.removeOnGlobalLayoutListener(this);
							if(nameText.getLineCount() > 2) {
								nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);	
							}
						}
					});
					break;
				case MESSAGE_RECEIVED_DETAILS_AND_SUMMARY:
					// Tags are stripped with a non-greedy character class, so "<b>Open</b> 9-5"
					// shows as "Open 9-5".
					if(details.contains("<") && details.contains(">")){
					addressText.setText(details.replaceAll("<[^>]*>", ""));
				}else{
					addressText.setText(details);
				}
					// Summary text with angle brackets is rendered as HTML with tappable links;
					// plain text is set as it stands. The literal "null" leaves the description
					// untouched.
					if(!summary.equals("null")) try {
						Log.i("", "store_summary " +summary);
						if (summary.contains("<") && summary.contains(">")) {
							descriptionText.setText(Html.fromHtml(summary));
							descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
						} else {
							descriptionText.setText(summary);
						}									
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// The one-shot listener runs after the address is laid out, because line
					// counts are known only then.
					addressText.getViewTreeObserver().addOnGlobalLayoutListener(
							new OnGlobalLayoutListener() {
								
						@Override
						public void onGlobalLayout() {
							ViewTreeObserver obs = addressText.getViewTreeObserver();
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								obs.removeGlobalOnLayoutListener(this);
							else
								obs.removeOnGlobalLayoutListener(this);
							if(addressText.getLineCount() > 4){ 
								Log.d("", "Line["+addressText.getLineCount()+"]"+addressText.getText());
								// getLineEnd(3) is the end index of the fourth line, and 3
								// characters are cut to make room for "...". If that line ends at
								// 120, the first 117 characters plus "..." are kept.
								int lineEnd = addressText.getLayout().getLineEnd(3);
								String trimmed = addressText.getText().subSequence(0,lineEnd-3)+"...";
								
								Bundle bundle = new Bundle();
								bundle.putString("address", trimmed);
								Message msg = new Message();
								msg.what = MESSAGE_RECEIVED_TRIMMED_TEXT;
								msg.setData(bundle);
								// The trimmed text goes out as a new message rather than being set
								// inside the layout callback; the TRIMMED_TEXT case applies it.
								messageHandler.sendMessage(msg);
							}
						}
					});
					break;
				case MESSAGE_RECEIVED_TRIMMED_TEXT:
					Bundle bundle = msg.getData();
					// Falls back to the full details when the bundle has no address key.
					String trimmedAddress = bundle.getString("address", details);
					addressText.setText(trimmedAddress);
					break;
				case MESSAGE_RECEIVED_CATEGORY_NAME:
					categoryText.setText(categoryName);
					break;
				case MESSAGE_RECEIVED_URL_EMPTY:
					urlButton.setVisibility(View.GONE);
					break;
				case MESSAGE_RECEIVED_FACEBOOK_EMPTY:
					facebookButton.setVisibility(View.GONE);
					break;
				case MESSAGE_RECEIVED_COMMENT_EMPTY:
					allReviewButton.setVisibility(View.GONE);
					break;
				// Fixes the strip height at imageHeight as set by the first scaled image;
				// afterwards scaleBitmap fits each image into that height.
				case MESSAGE_RECEIVED_IMAGE_LOADED:
					ViewGroup.LayoutParams flowParams = viewFlow.getLayoutParams();
					flowParams.height = imageHeight;
					viewFlow.setLayoutParams(flowParams);
					imageSized = true;
					break;
				case MESSAGE_RECEIVED_COMMENT_EXIST:
					allReviewButton.setVisibility(View.VISIBLE);
					break;
				// Runs after the store fields are set: it shows or hides the feature button, then
				// starts the coupon flow through loadPinCode.
				case MESSAGE_RECEIVED_ACTION_BTN:
					updateFeatureVisibility();
					loadPinCode();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 211:
			if (resultCode == RESULT_OK) {
				System.out.println("-----------onActivityResult:REQUEST_CODE_STORE_ACTIVITY-------------");
				loadStoreData();
			}
			break;
		case 212:
			if (resultCode == RESULT_OK) {
				System.out.println("-----------onActivityResult:REQUEST_CODE_STORE_ACTIVITY_2-------------");
				// Takes the store id the map returned, or -1 when the extra is absent. A non-OK
				// result keeps the current id, and the reload below runs in either case.
				storeId = data.getIntExtra("LCO_Store_id", -1);
			}
			loadStoreData();
			break;
		case 213:
			if (resultCode == RESULT_OK) {
				System.out.println("-----------onActivityResult:REQUEST_CODE_STORE_COUPON-------------");
				loadStoreData();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {

		if(shareBgLayout.getVisibility() == View.VISIBLE){
			shareBgLayout.setVisibility(View.GONE);
		}else{
			if (fromFeatureStore) {
				finish();
			} else if (launchIntent.getBooleanExtra("fromBookMark", false)) {
				startActivity(AppUtils.buildMapIntent(launchIntent, getApplication()));
				finish();
			} else if (mapToDetail.equals("map_to_detail")) {
				if(launchIntent.hasExtra("fromActivity")){
					startActivity(AppUtils.buildMapIntent(launchIntent, getApplication()));
				}else{
					setResult(RESULT_OK);
				}
				Toast.makeText(context, 
						AppUtils.getLocalizedString(context, 
								"general_loading_", 
								appData.getCodePreference("lan")), 
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// rating may be a fraction such as 3.7; the caller gets it together with the id.
				Intent data = new Intent();
				data.putExtra("LCO_Store_id", storeId);
				data.putExtra("store_rating", rating);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	/**
	 * Consumes the long press by returning true and shows the localised share label as a toast.
	 */
	public OnLongClickListener shareLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Toast.makeText(
					StoreActivity.this, 
					AppUtils.getLocalizedString(
							StoreActivity.this, 
							"store_detail_share_", 
							appData.getCodePreference("lan"))
					, Toast.LENGTH_SHORT).show();
			return true;
		}
	};
	
	@Override
	@SuppressLint("ShowToast")
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.store_back:
			onBackPressed();
			break;
		case R.id.share_img:
			shareBgLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.coupon_btn:
			System.out.println("stateCoupon------:"+hasAccount);
			// A user who already holds the coupon goes straight to CouponActivity (211); otherwise
			// PinCodeTask checks the stored PIN and may request points first.
			if (hasAccount) {
				Intent intent = new Intent(this, CouponActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("LCO_Store_id", storeId);
				bundle.putString("nameStore", storeName);
				bundle.putInt("couponId", couponId);
				bundle.putString("couponInfo", couponInfo);
				System.out.println("myCouponInfo---------:"+couponInfo);
				bundle.putString("couponImage", couponImage);
				bundle.putString("couponExpiry", couponExpiry);
				bundle.putString("couponInfoToShow", couponInfoToShow);
				intent.putExtras(bundle);
				startActivityForResult(intent, 211);
			} else {
				Log.i("StoreActivity", "checking pin code");
				// Passes the pinCode field, which loadPinCode or applyCouponResult filled from the
				// coupon, to compare against the coupon reloaded in the task.
				new PinCodeTask(pinCode).execute(new String[]{""});
			}
			break;
		case R.id.feature_btn:
			try {
				Intent feature = new Intent(this,FeatureDetailActivity.class);
				feature.putExtra("store_id", storeId);
				feature.putExtra("from_store", true);
				startActivityForResult(feature, 211);
				trackStoreEvents();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.store_go_to_map_linear:
			// Repeats the column 8 check from initViews at tap time. An empty value shows a
			// localised alert, and the cursor and database are closed before the early break.
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			Cursor cursor= new LcoStoreDao(dbHelper.getDatabase())
					.queryStoreById(storeId);
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				if(cursor.getString(8).equals("")){
					String errorMsg;
					if(appData.getCodePreference("lan").equals("001"))
						errorMsg = (String) getText(R.string.store_detail_map_alert_jp);
					else
						errorMsg = (String) getText(R.string.store_detail_map_alert_en);
					AppUtils.showMessageDialog(errorMsg, this);
					cursor.close();
					dbHelper.closeDatabase();
					break;
				}
			}
			cursor.close();
			dbHelper.closeDatabase();
			// The flagMap preference is set to 2 before the map opens; the extras hand over the
			// store id, category, coordinate, rating and name.
			appData.setIntPreference("flagMap", 2);
			Intent goToMap = new Intent(this,MapActivity.class);
			goToMap.putExtra("LCO_Store_id", storeId);
			goToMap.putExtra("storeOrLCO_Store", "LCO_Store");
			goToMap.putExtra("detail_to_map", "detail_to_map");
			goToMap.putExtra("jusMapView", true);
			goToMap.putExtra("category_id", categoryId);
			goToMap.putExtra("coordinate", coordinate);
			goToMap.putExtra("rating", rating);
			goToMap.putExtra("storeName", storeName);
			startActivityForResult(goToMap,212);
			break;
		case R.id.store_bookmark_linear:
			// Toggles the bookmark: an existing one is deleted and the button reset; otherwise a
			// row is inserted under the store's parent category, and the id is added to the
			// unregistered favourites list.
			DatabaseHelper helper = new DatabaseHelper(this);
			SQLiteDatabase db = helper.getDatabase();
			BookMarkDao bookMarkDao = new BookMarkDao(db);
			if (isBookmarked(storeId)) {
				bookMarkDao.deleteByStoreId(storeId);
				helper.closeDatabase();
				clearBookmarkedState();
			}else{
				// Column 0 of the parent-category row, or 0 when the store has none.
				Cursor categoryCursor = new StoreDao2(db).getStoreCategoryParent(storeId);
				categoryCursor.moveToFirst();
				int category_id = 0;
				if(categoryCursor.getCount()>0){
					category_id = categoryCursor.getInt(0);
				}
				categoryCursor.close();
				bookMarkDao.insert(
						category_id, 0, storeId, 
						0, appData.getNumberPreference("CurrentAppId"));
				System.out.println("category_id = " + category_id);
				helper.closeDatabase();

				updateBookmarkedState();
				recordBookmarkIds();
			}
			break;
		case R.id.store_review_linear:
				Intent writeReview = new Intent();
				writeReview.setClass(this,AddCommentActivity.class);
				writeReview.putExtra("LCO_Store_id", storeId);
				startActivityForResult(writeReview, 211);
			break;
		case R.id.store_address_relative:
				Intent intent = new Intent();
				intent.setClass(this, StoreMoreInfoActivity.class);
				intent.putExtra("LCO_Store_id", storeId);
				startActivity(intent);
			break;
		case R.id.store_url_btn:
			String errorMsg;
			// An empty link shows an alert. Otherwise the browser opens only when the network is
			// up, and an offline dialog shows when it is not.
			if (websiteUrl.equals("")) {
				if(appData.getCodePreference("lan").equals("001"))
					errorMsg = (String) getText(R.string.store_url_alert_jp);
				else
					errorMsg = (String) getText(R.string.store_url_alert_en);
				AppUtils.showMessageDialog(errorMsg, context);
			} else {
				try {
					if (AppUtils.isNetworkAvailable(context)) {
						Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
						startActivityForResult(web,211);
					}else{
						
						if(appData.getCodePreference("lan").equals("001"))
							errorMsg = (String) getText(R.string.slide_network_alert_jp);
						else
							errorMsg = (String) getText(R.string.slide_network_alert_en);
					
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(errorMsg)
								.setPositiveButton(getResources().getString(R.string.general_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						builder.show();
					}
					// Runs whether or not the browser was opened; an exception from either step is
					// only logged.
					trackStoreEvents();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.store_facebook_btn:
			String errorMsgFacebook;
			if (facebookUrl.equals("")) {
				if(appData.getCodePreference("lan").equals("001"))
					errorMsgFacebook = (String) getText(R.string.store_facebook_alert_jp);
				else
					errorMsgFacebook = (String) getText(R.string.store_facebook_alert_en);
				AppUtils.showMessageDialog(errorMsgFacebook, context);
			} else {
				try {
					if (AppUtils.isNetworkAvailable(context)) {
						Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
						startActivityForResult(facebook,211);
					}else{
						if(appData.getCodePreference("lan").equals("001"))
							errorMsgFacebook = (String) getText(R.string.slide_network_alert_jp);
						else
							errorMsgFacebook = (String) getText(R.string.slide_network_alert_en);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(errorMsgFacebook)
								.setPositiveButton(getResources().getString(R.string.general_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						builder.show();
					}
					trackStoreEvents();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.store_all_review_btn:
			// Re-counts comments at tap time, so reviews added since the load are found. Zero
			// comments show an alert instead of opening the list.
			DatabaseHelper helper1 = new DatabaseHelper(this);
			Cursor cursor1=new CommentDao(helper1.getDatabase()).getCommentTexts(storeId);
		    cursor1.moveToLast();
		    Log.i("StoreActivity", "There are "+cursor1.getCount()+" Rating with Comments ");
			if(cursor1.getCount()==0) {
				String errorMsgComment;
				if(appData.getCodePreference("lan").equals("001"))
					errorMsgComment = (String) getText(R.string.store_review_alert_jp);
				else
					errorMsgComment = (String) getText(R.string.store_review_alert_en);
				AppUtils.showMessageDialog(errorMsgComment, context);
			} else {
				Intent viewAllReview = new Intent();
				viewAllReview.setClass(this, StoreCommentActivity.class);
				viewAllReview.putExtra("LCO_Store_id", storeId);
				startActivity(viewAllReview);
			}
			cursor1.close();
			helper1.closeDatabase();
			break;
		case R.id.share_grey_bg_relative:
			shareBgLayout.setVisibility(View.GONE);
			break;
		// Opens a chooser for a send intent with the store name as subject and buildShareText as
		// body. Any exception shows a no-email-client dialog.
		case R.id.share_email_relative:
			try {
				String share = buildShareText();
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("plain/text");
				email.putExtra(Intent.EXTRA_SUBJECT, storeName);
				email.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(Intent.createChooser(email, "Send mail..."));
			} catch (Exception e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No email client is installed!");
				builder.setNegativeButton(
						getResources().getString(R.string.general_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
			break;
		case R.id.share_line_relative:
			if (!isLineInstalled()) {
				showLineAlert();
			}else{
				try{
					Intent lineIntent = new Intent();
					lineIntent.setAction(Intent.ACTION_VIEW) ;
					String htmlText = buildShareText();
					String shareText = "";
					try {
						shareText = URLEncoder.encode(htmlText,"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String formatText = "line://msg/text/"+ shareText;
					lineIntent.setData(Uri.parse(formatText)) ;
					startActivity(lineIntent);
				}catch(Exception e){
					e.printStackTrace();
					showLineAlert();
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the share body in the current language from the store fields, the area name read from
	 * the database and a map link. The website, social and map sections are added only when their
	 * value is not "".
	 */
	private String buildShareText() {
		StringBuilder shareText = new StringBuilder();

		DatabaseHelper helper=new DatabaseHelper(this);
		SQLiteDatabase sqLiteDatabase = helper.getDatabase();
		Cursor areaCursor = new AreaDao(sqLiteDatabase).findNameById(areaId);
		areaCursor.moveToFirst();
		String areaName="";
		if (areaCursor.getCount() > 0) {
			areaName = areaCursor.getString(0);
		}
		areaCursor.close();
		helper.closeDatabase();
		// Colons become commas, so a coordinate "35.6:139.7" yields
		// "q=35.6,139.7&ll=35.6,139.7&z=17".
		String mapCoordinate=coordinate.replaceAll(":", ",");
		String uri = "http://maps.google.com/maps?q="+mapCoordinate+"&ll="+mapCoordinate+"&z=17";

		if(appData.getCodePreference("lan").equals("001")){
			shareText.append(getText(R.string.share_spot_name_jp))
				.append(storeName)
				.append("\n")
				.append(getText(R.string.share_area_jp))
				.append(areaName)
				.append("\n")
				.append(getText(R.string.share_category_jp))
				.append(categoryName)
				.append("\n\n")
				.append(getText(R.string.share_spot_info_jp))
				.append(details)
				.append("\n\n")
				.append(getText(R.string.share_overview_jp))
				.append(summary)
				.append("\n\n");
				if(!websiteUrl.equals(""))
					shareText.append(getText(R.string.share_website_jp))
						.append(websiteUrl)
						.append("\n\n");
				if(!facebookUrl.equals(""))
					shareText.append(getText(R.string.share_facebook_jp))
						.append(facebookUrl)
						.append("\n\n");
				if(!coordinate.equals(""))
					shareText.append(getText(R.string.share_map_jp))
						.append(uri)
						.append("\n\n");
		}else {
			shareText.append(getText(R.string.share_spot_name_en))
				.append(storeName)
				.append("\n")
				.append(getText(R.string.share_area_en))
				.append(areaName)
				.append("\n")
				.append(getText(R.string.share_category_en))
				.append(categoryName)
				.append("\n\n")
				.append(getText(R.string.share_spot_info_en))
				.append(details)
				.append("\n\n")
				.append(getText(R.string.share_overview_en))
				.append(summary)
				.append("\n\n");
				if(!websiteUrl.equals(""))
					shareText.append(getText(R.string.share_website_en))
							.append(websiteUrl)
							.append("\n\n");
				if(!facebookUrl.equals(""))
					shareText.append(getText(R.string.share_facebook_en))
							.append(facebookUrl)
							.append("\n\n");
				if(!coordinate.equals(""))
					shareText.append(getText(R.string.share_map_en))
							.append(uri)
							.append("\n\n");
		}
		
		return shareText.toString();
	}

	/**
	 * Appends storeId to the unregistered favourites list unless either list already holds it.
	 * With "12,40" and store 7 the list becomes "12,40,7"; an empty list becomes "7".
	 */
	private void recordBookmarkIds(){
		String bookmarkedIdsUnregistered = appData.getUnregisteredFavoriteStoreIds();
		String bookmarkedIdsRegistered = appData.getRegisteredFavoriteStoreIds();
		if(isNotInList(bookmarkedIdsUnregistered, bookmarkedIdsRegistered)){
			//record bookmark
			if(bookmarkedIdsUnregistered.length() > 0){
				bookmarkedIdsUnregistered = bookmarkedIdsUnregistered + "," + storeId;
				appData.setUnregisteredFavoriteStoreIds(bookmarkedIdsUnregistered);
			}else{
				bookmarkedIdsUnregistered = storeId + "";
				appData.setUnregisteredFavoriteStoreIds(bookmarkedIdsUnregistered);
			}
		}
	}
	
	/**
	 * Splits both comma lists and compares whole tokens, so "17" does not count as a match for
	 * store 7. Empty lists are skipped, which leaves the result true.
	 */
	private boolean isNotInList(String idsUnregistered, String idsRegistered) {
		boolean isNotInList = true;
		if(idsUnregistered.length() > 0){
			String[] tempArray = idsUnregistered.split(",");
			for(String temp : tempArray){
				if(temp.equals(storeId + "")){
					isNotInList = false;
				}
			}
		}
		
		if(idsRegistered.length() > 0){
			String[] tempArray = idsRegistered.split(",");
			for(String temp : tempArray){
				if(temp.equals(storeId + "")){
					isNotInList = false;
				}
			}
		}

		return isNotInList;
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so installed stays
	 * false.
	 */
	private boolean isLineInstalled(){
		PackageManager pm = context.getPackageManager();
		Boolean installed = false;
		try {
		    pm.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
		    installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installed;
	}
	
	/**
	 * Uses the lang field read in onCreate rather than re-reading the preference.
	 */
	private void showLineAlert(){
		String errorMsgLine;
		if(lang.equals("001"))
			errorMsgLine = getString(R.string.optional_tour_detail_line_alert_jp);
		else
			errorMsgLine = getString(R.string.optional_tour_detail_line_alert_en);
		AppUtils.showMessageDialog(errorMsgLine, context);
	}
	
	/**
	 * A raw AsyncTask: it shows the loading dialog, runs checkPinCode in the background and
	 * handles the status on the main thread. The {""} argument is not read.
	 */
	class PinCodeTask extends AsyncTask {

		private String pinCode;
		
		public PinCodeTask(String pinCode) {
			this.pinCode = pinCode;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_", 
					appData.getCodePreference("lan")));
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return checkPinCode((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPinResult((String) result);
		}

		/**
		 * Returns "" when there is no unexpired local coupon or its PIN differs from the one
		 * given. Otherwise it returns "0" with no account (id 0) or when the request fails, and
		 * "1" when the server answers Status OK.
		 */
		protected String checkPinCode(String... params) {
			int account_id = 0;
			boolean isPinCodeValid = true;
			String addStatus = "";
			CouponBean _coupon = loadCoupon();
			if(_coupon == null){isPinCodeValid = false;} 
			else{
				try{
					String pinCodeStored = _coupon.getPinCode();
					isPinCodeValid = pinCode.equals(pinCodeStored);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			if(!isPinCodeValid){
				return "";
			}
			
			account_id = appData.getIntPreference("Account_ID");
			if(account_id == 0){
				addStatus = "0";
			}else{
				try{
					int couponId = _coupon.getId();
					String addPointResponse = requestAddPoint("" + account_id, "" + couponId);
					addStatus = parseOkStatus(addPointResponse);
				}catch(Exception e){
					e.printStackTrace();
					addStatus = "0";
				}
			}
			
			return addStatus;
		}
		
		/**
		 * An empty status shows the invalid-PIN dialog. Any other status records the coupon as
		 * held and opens CouponActivity with 213. The dialog is dismissed in both cases.
		 */
		protected void onPinResult(String addStatus){
			if(addStatus == null || addStatus.equals("")){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(AppUtils.getLocalizedString(context, "store_message_pincode_invalid_", 
						appData.getCodePreference("lan")))
						.setPositiveButton(
								getResources().getString(
										R.string.general_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				builder.show();
			}else{
				// Reloads the local coupon and hands the status string to saveUserCoupon in its
				// pinCode slot before opening the coupon screen.
				CouponBean bean = loadCoupon();
				saveUserCoupon(bean,addStatus);
				Intent intent = new Intent(StoreActivity.this, CouponActivity.class);
   			 	Bundle bundle = new Bundle();
   			 	bundle.putInt("LCO_Store_id", storeId);
   			 	bundle.putString("nameStore", storeName);
   			 	bundle.putInt("couponId", couponId);
   			 	bundle.putString("couponInfo", couponInfo);
   			 	bundle.putString("couponImage", couponImage);
   			 	bundle.putString("couponExpiry", couponExpiry);
   			 	bundle.putString("couponInfoToShow", couponInfoToShow);
   			 	intent.putExtras(bundle);
   			 	startActivityForResult(intent, 213);
			}
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Started by loadPinCode with the local coupon or null. It fetches the server's coupon in the
	 * background and then sets the coupon fields, the button visibility and hasAccount on the main
	 * thread.
	 */
	class CouponTask extends AsyncTask {

		private CouponBean coupon;
		
		public CouponTask(CouponBean coupon) {
			this.coupon = coupon;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_", appData.getCodePreference("lan")) + "...");
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetchCoupon((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyCouponResult((String) result);
		}

		/**
		 * Offline it returns "", which leads to the local-coupon branch. With a local coupon it
		 * sends that coupon's store id and last-updated date; without one it sends this store's id
		 * and an empty date.
		 */
		protected String fetchCoupon(String... params) {
			Log.i("Store:ProcessCouponTask", "LCO_Store_id  -coupon   = " + storeId);
			if(AppUtils.isNetworkAvailable(context)){
				String storeId = "";
				String updatedDate = "";
				if (coupon != null) {
					storeId = coupon.getStoreId();
					updatedDate = coupon.getLastUpdatedDate();
					return AppUtils.fetchCoupons(storeId, updatedDate);
				} else {
					storeId = StoreActivity.this.storeId + "";
					return AppUtils.fetchCoupons(storeId, updatedDate);
				}
			}else{
				return "";
			}
		}
		
		/**
		 * A parsed server coupon is inserted when none was stored locally and updated when one
		 * was; its fields then fill the activity state and the button shows. With no server
		 * coupon, a local coupon fills the fields and shows the button, and having neither hides
		 * it.
		 */
		protected void applyCouponResult(String responseBody){
			try {
				// An empty Coupon_data means nothing newer, so a stored coupon is kept (else branch).
				if(responseBody.contains("Coupon_data") && parseCoupon(responseBody) != null){
					CouponBean bean = parseCoupon(responseBody);
					if(bean != null){
						if (coupon == null){
							saveCouponLocal(bean);
						}else{
							saveCoupon(bean);
						}
						couponId = bean.getId();
						pinCode = bean.getPinCode();
						couponImage = bean.getCouponImage();
						couponInfo = bean.getCouponInfo();
						couponExpiry = bean.getExpireDate();
						couponInfoToShow = bean.getCouponInfoToShow();
						couponButton.setVisibility(View.VISIBLE);
					}else{
						couponButton.setVisibility(View.GONE);
						couponButton.setOnClickListener(null);
					}
				}else{
					if(coupon == null){
						couponButton.setVisibility(View.GONE);
						couponButton.setOnClickListener(null);
					}else{
						couponId = coupon.getId();
						couponImage = coupon.getCouponImage();
						couponInfo = coupon.getCouponInfo();
						couponExpiry = coupon.getExpireDate();
						couponInfoToShow = coupon.getCouponInfoToShow();
						couponButton.setVisibility(View.VISIBLE);
					}
				}
				// This local Coupon shadows the task's coupon field; hasAccount is true exactly
				// when a held-coupon row exists.
				Coupon coupon = loadUserCoupon();
				if(coupon == null){
					hasAccount = false;
				}else{
					hasAccount = true;
				}
				// A store count of "0" hides the button whatever the server returned.
				if (couponCount.equals("0"))
					couponButton.setVisibility(View.GONE);

				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Clears each drawable slot; the array itself stays, so its length is still readable
	 * afterwards.
	 */
	private void recycleImages() {
		try{
			if(drawables != null) for (int i = 0; i < drawables.length; i++) {
				drawables[i] = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (drawables.length > 1)
			// Disallow the touch request for parent scroll on touch of child view
			scrollView.requestDisallowInterceptTouchEvent(true);
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((pinInput1 != null) && (pinInput2 != null) && (pinInput3 != null) && (pinInput4 != null)) {
			if ((v == pinInput1) && (pinInput1.getText().length() > 0)
					&& (pinInput2.getText().length() == 0)) {
				pinInput2.requestFocus();
			}

			if ((v == pinInput2) && (pinInput2.getText().length() > 0)
					&& (pinInput3.getText().length() == 0)) {
				pinInput3.requestFocus();
			}

			if ((v == pinInput3) && (pinInput3.getText().length() > 0)
					&& (pinInput4.getText().length() == 0)) {
				pinInput4.requestFocus();
			}
		}
		return false;
	}
	
	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenDefaultSpotDetails);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleImages();
		unregisterReceiver(receiver);
	}
	
	/**
	 * Receives broadcasts with the action "StoreActivity" and only logs them.
	 */
	IntentFilter filter = new IntentFilter("StoreActivity");
	BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals("StoreActivity")) {
				System.out.println("-------recycle at storeActivity-------");
			}
		}
	};
	
	/**
	 * Scratch state for scaleBitmap, written on the image thread for each image.
	 */
	Bitmap mainBitmap;
	int offset_y = 0, offset_x = 0, scaled_h = 0;
	float scale = 1.0f;
	/**
	 * Draws the source into a new screenWidth by imageHeight bitmap. Example on a 1080-wide screen
	 * with imageHeight 810: a first 800x600 image scales by 1.35 to 810 high, so offset_y is 0. An
	 * 800x1000 image scales to 1350 high, giving offset_y = (810 - 1350) / 2 = -270, which crops
	 * top and bottom equally.
	 */
	private Bitmap scaleBitmap(Bitmap source){
		int w_real = source.getWidth();
		int h_real = source.getHeight();
		//scale to the screen width
		scale = screenWidth / (float) w_real;

		scaled_h = (int) (scale * h_real);
		if(!imageSized){
			if(scaled_h <= imageHeight) {
				imageHeight = scaled_h;
				offset_y = 0;
			}
			else offset_y = (imageHeight - scaled_h) / 2;
			// Posted for each image scaled while imageSized is still false; imageSized turns true
			// only when the main thread handles the message.
			messageHandler.sendEmptyMessage(MESSAGE_RECEIVED_IMAGE_LOADED); //resize imageflow by buffer height
		}else{ //imageHeight sized
			if(scaled_h >= imageHeight) {
				offset_x = 0;
				offset_y = (imageHeight - scaled_h) / 2;
			}else{
				//scale to fill the height and center horizontally
				scale = imageHeight / (float) h_real;
				// A 1000x500 image reaches this branch after sizing: scale 810 / 500 = 1.62 and
				// w_scaled 1620, so offset_x = (1080 - 1620) / 2 = -270.
				int w_scaled = (int) (w_real * scale);
				offset_x = (screenWidth - w_scaled) / 2;
				offset_y = 0;
			}
		}
		
		// The matrix scales first and then translates, so the offsets are in screen pixels;
		// negative offsets crop the scaled image symmetrically.
		mainBitmap = Bitmap.createBitmap(screenWidth, imageHeight,
				source.getConfig());
		Canvas canvas = new Canvas(mainBitmap);
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postTranslate(offset_x, offset_y);
		canvas.drawBitmap(source, m, null);
        return mainBitmap; 
	}
	
}
