/*
 * Shows one store's detail screen: title, swipeable photos, rating, category, address,
 * description, links, coupon and feature buttons, a small offline map pin and up to three nearby
 * recommendations. onCreate reads the launch intent and wires the views, then every onResume
 * starts LoadStoreTask, which reads the store row and related tables on a background thread and
 * hands each finished piece to the UI through numbered progress codes. Photos are decoded,
 * downloaded when missing and scaled on a separate thread guarded by imageLock. When LoadStoreTask
 * finishes with coordinates it starts RecommendTask. Clicks open other screens with the extras
 * from buildIntent, share a text summary, toggle a bookmark or refresh comments from the server.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.AreaDao;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.StoreDao2;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DbQueries;
import com.draledor.traveldoor.utils.ImageDownloader;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.StoreQueries;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.viewflow.CircleFlowIndicator;
import com.draledor.traveldoor.viewflow.ImageFlowAdapter;
import com.draledor.traveldoor.viewflow.ViewFlow;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are filled by LoadStoreTask, so anything that runs before its first progress
 * update sees the empty-string and zero defaults declared here. The activity is also the click,
 * touch and map surface listener for its own views.
 */
public class StoreWithMapActivity extends SlideMenuTabActivity implements View.OnTouchListener, SKMapSurfaceListener
{
	private static final String TAG = StoreWithMapActivity.class.getSimpleName();

	private TextView titleText;
	private TextView addressText;
	
	private ScrollView scrollView;

	private ViewFlow viewFlow;
	private CircleFlowIndicator flowIndicator;
	private ImageFlowAdapter imageAdapter;
	private RatingBar ratingBar;
	private ImageView bookmarkIcon;
	private TextView categoryText;
	private TextView distanceText;
	private Button couponButton;
	private Button featureButton;

	private FrameLayout mapLayout;
	private SKMapSurfaceView mapSurfaceView;
	private View mapOverlay;
	private SKMapViewHolder mapViewHolder;

	private TextView descriptionText;

	private Button allReviewButton;

	private RelativeLayout websiteLayout;
	private TextView websiteUrlText;
	private RelativeLayout facebookLayout;
	private TextView facebookUrlText;

	private RelativeLayout shareBackground;

	private TextView recommendViewAll;

	private Context context;
	private DataApplication dataApp;
	private Intent intent;
	private ProgressDialog progressDialog;

	/**
	 * Coupon behind the coupon button; it stays null when none is stored, the stored one has
	 * expired, the store row has create_coupon "0" or there is no store row at all, and the coupon
	 * click then does nothing.
	 */
	private CouponBean coupon;

	private String cityCode = "";
	private String cityName = "";
	private String language = "";

	/**
	 * Starts from the CurrentAppId preference, but readIntentExtras replaces it when a
	 * notification intent carries an appId extra; coupon, comment, category, application-name and
	 * nearby-store queries all use this value.
	 */
	private int appId = 0;
	private int areaId;

	/**
	 * Filled by RecommendTask only when more than three nearby stores were found; while it is null
	 * the view-all click does nothing.
	 */
	private ArrayList<NearbyStoreBean> nearbyStores;

	// this is from intent
	private String mapToDetail = "";

	/**
	 * Store position as "lat:lng" text: RecommendTask splits it on the colon and buildShareText
	 * swaps the colon for a comma. An empty value means no map, no recommendations and a map alert
	 * when the map area is tapped.
	 */
	private String coordinates = "";
	private int storeId;
	private String storeName = "";
	/**
	 * Raw feature column from the store row; "null", "" and "0" all hide the feature button in
	 * progress step 8.
	 */
	private String featureId = "";
	private String overview = "";
	private String storeInfo = "";
	private int categoryId;
	private String categoryLabel = "";
	private String categoryPin = "";
	private int categoryOrder = 0;

	/**
	 * Average comment rating read from the local database, shown on the rating bar and handed back
	 * to the caller through setResult in progress step 5.
	 */
	private Float rating = 0.0F;
	private String imageNames = "";
	/**
	 * Full-size decoded photos, alive only inside the image thread; it is set to null once the
	 * adapter is built, while storeDrawables, the scaled versions, stay for the adapter and for
	 * onTouch.
	 */
	private Bitmap[] storeImages;
	private Drawable[] storeDrawables;
	/**
	 * Offline map package code read from the "Code"+appId preference inside LoadStoreTask;
	 * onSurfaceCreated returns early when it is empty or its package is not installed.
	 */
	private String mapCode;

	private boolean isBookmarked = false;
	
	private DisplayMetrics displayMetrics;
	private int screenWidth;
	/**
	 * Height of the photo area: three quarters of the screen width at the start of each load (1080
	 * gives 810), lowered by scaleBitmap when a photo scales shorter; later photos in the same run
	 * then use the lowered value.
	 */
	private int imageHeight;
	
	/**
	 * Selects the scaleBitmap branch: false fits the screen width and crops or shrinks the height,
	 * true fills the whole area and centres the overflow.
	 */
	private boolean cropToFit = false;
	/**
	 * Scratch values written by scaleBitmap for each photo; offsetX is only assigned on the
	 * cropToFit branch, so otherwise it keeps its previous value, 0 at first.
	 */
	int scaledHeight = 0;
	int offsetX = 0;
	int offsetY = 0;
	Bitmap scaledBitmap;
	float scale = 1.0F;
	/**
	 * Held by the image thread for its whole decode loop and by loadStoreInfo while it resets
	 * imageHeight, so a new load cannot change the height while photos are still being scaled.
	 */
	private final Object imageLock = new Object();

	/**
	 * Number of local comment rows for the store, set by LoadStoreTask and by loadComments; zero
	 * greys the all-review button and makes its click show an alert.
	 */
	private int commentCount = 0;

	/**
	 * An empty link hides its row in progress step 4 and makes a click on that row show an alert
	 * instead of opening a browser.
	 */
	private String facebookUrl = "";
	private String websiteUrl = "";

	/**
	 * readIntentExtras has to run first, because it sets storeId and may replace appId.
	 * loadComments and sendStoreEvents both use those values.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_with_map);

		context = this;
		intent = getIntent();
		dataApp = (DataApplication) getApplication();
		dataApp.setReady(false);
		
		appId = dataApp.getNumberPreference("CurrentAppId");

		// cityCode and language choose the local store image directory and the download URL;
		// language also chooses the _jp or _en texts throughout, with "001" picking _jp.
		cityCode = dataApp.getStringPreferenceOrMinusOne("CityCode");
		language = dataApp.getCodePreference("lan");

		readIntentExtras();

		initViews();

		SKMaps.getInstance().setConnectivityMode((byte) 1);

		// Comments are fetched here once per creation; LoadStoreTask, started from onResume, also
		// counts local comments, and whichever of the two finishes last decides the all-review
		// button style.
		loadComments();
		sendStoreEvents();
		
		sendEvent("pages", TravelDoorConstants.screenDefaultSpotDetails, "");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The map holder is found in initViews, so it is normally set here; its own resume and
		// pause are forwarded with the activity's.
		if (mapViewHolder != null)
			mapViewHolder.onResume();

		// A new task is started on every resume because an AsyncTask instance runs only once; the
		// whole screen is reloaded, so changes made on screens opened from here show when the user
		// returns.
		LoadStoreTask loadTask = new LoadStoreTask();
		loadTask.execute("");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mapViewHolder != null)
			mapViewHolder.onPause();
	}

	private void readIntentExtras()
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// getInt returns 0 when the extra is missing, and every later query then looks up
			// store id 0.
			storeId = extras.getInt("LCO_Store_id");

			mapToDetail = extras.getString("map_to_detail");
			// A missing extra and the literal text "null" both become empty, which buildIntent
			// treats as absent.
			if (mapToDetail == null || mapToDetail.equals("null"))
			{
				mapToDetail = "";
			}
			Log.i(TAG + "Store:getBundle", "LCO_Store_id = " + storeId);

			if (extras.containsKey("distance"))
			{
				// The distance arrives as ready-formatted text from the opening screen; initViews
				// looks the same view up again afterwards and keeps the text.
				distanceText = (TextView) findViewById(R.id.store_distance_text);
				distanceText.setText(extras.getString("distance"));
			}

			// opened from a notification: report the click to the server
			if (intent.hasExtra("push_notification_id"))
			{
				int notificationId = 0;
				try
				{
					notificationId = intent.getIntExtra("push_notification_id", 0);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}

				try
				{
					// appId comes as a CharSequence extra and is parsed as an integer; a
					// non-numeric value leaves the preference value in place and only prints the
					// stack trace.
					if (intent.hasExtra("appId"))
					{
						appId = Integer.parseInt(intent.getCharSequenceExtra("appId").toString());
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}

				// The click is reported only for a non-zero notification id with a network
				// available; otherwise nothing is sent and nothing is saved.
				if (notificationId != 0 && AppUtils.isNetworkAvailable(getBaseContext()))
				{
					// The query string carries the notification id, the device uuid from AppUtils
					// and the dataVersion constant as os_type.
					String serverUrl = ServerUrls.pushNotificationUrl + "?push_notification_id=" + notificationId
							+ "&uuid=" + AppUtils.getOrCreateUuid(dataApp) + "&os_type=" + TravelDoorConstants.dataVersion;
					new PushTask().execute(serverUrl);
					Log.i(TAG, ">>> Update Server that Notification had been Clicked!");

					// save notification id
					dataApp.setPushNotificationId(notificationId);
					// Stored in seconds since the epoch, the same unit loadCoupon uses for the
					// current time.
					dataApp.setPushNotificationSojournTime(System.currentTimeMillis() / 1000);
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread after the image thread has built imageAdapter; it also makes this
	 * activity the view flow's touch listener so onTouch can keep the scroll view from taking
	 * horizontal swipes.
	 */
	private void setupViewFlow()
	{
		viewFlow.setAdapter(imageAdapter, 0);
		viewFlow.invalidate();
		viewFlow.setFlowIndicator(flowIndicator);
		viewFlow.setOnTouchListener(this);
	}

	/**
	 * Builds the plain text used by both the e-mail share and the messaging-app share: name, area,
	 * category, info and overview always, then website, facebook and map lines only when their
	 * values are non-empty. The area name is read from AreaDao by areaId and stays empty when no
	 * row matches.
	 */
	private String buildShareText()
	{
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		AreaDao areaDao = new AreaDao(databaseHelper.getDatabase());
		Cursor areaCursor = areaDao.findNameById(areaId);
		areaCursor.moveToFirst();
		String areaName = "";
		if (areaCursor.getCount() > 0)
		{
			areaName = areaCursor.getString(0);
		}
		areaCursor.close();
		databaseHelper.closeDatabase();

		// Example: "35.68:139.76" becomes "35.68,139.76", used for both the q and ll parameters of
		// the Google Maps link at zoom 17.
		String urlCoordinates = coordinates.replaceAll(":", ",");
		String googleMapUrl = "http://maps.google.com/maps?q=" + urlCoordinates + "&ll=" + urlCoordinates + "&z=17";
		String emailText;

		// The Japanese and English branches build the same sections in the same order; only the
		// label resources differ.
		if (dataApp.getCodePreference("lan").equals("001"))
		{
			emailText = getText(R.string.share_spot_name_jp) + storeName + "\n" + getText(R.string.share_area_jp)
					+ areaName + "\n" + getText(R.string.share_category_jp) + categoryLabel + "\n\n"
					+ getText(R.string.share_spot_info_jp) + storeInfo + "\n\n"
					+ getText(R.string.share_overview_jp) + overview + "\n\n";
			
			if (!websiteUrl.equals(""))
			{
				emailText += getText(R.string.share_website_jp) + websiteUrl + "\n\n";
			}
			
			if (!facebookUrl.equals(""))
			{
				emailText += getText(R.string.share_facebook_jp) + facebookUrl + "\n\n";
			}

			if (!coordinates.equals(""))
			{
				emailText += getText(R.string.share_map_jp) + googleMapUrl + "\n\n";
			}
			
		} else
		{
			emailText = getText(R.string.share_spot_name_en) + storeName + "\n" + getText(R.string.share_area_en)
					+ areaName + "\n" + getText(R.string.share_category_en) + categoryLabel + "\n\n"
					+ getText(R.string.share_spot_info_en) + storeInfo + "\n\n"
					+ getText(R.string.share_overview_en) + overview + "\n\n";
			
			if (!websiteUrl.equals(""))
			{
				emailText += getText(R.string.share_website_en) + websiteUrl + "\n\n";
			}
			
			if (!facebookUrl.equals(""))
			{
				emailText += getText(R.string.share_facebook_en) + facebookUrl + "\n\n";
			}

			if (!coordinates.equals(""))
			{
				emailText += getText(R.string.share_map_en) + googleMapUrl + "\n\n";
			}			
		}
		return emailText;
	}

	/**
	 * Returns true only when the package manager finds the messaging app's package;
	 * NameNotFoundException is printed and leaves false.
	 */
	private boolean isLineInstalled()
	{
		PackageManager packageManager = context.getPackageManager();
		Boolean appInstalled = false;
		try
		{
			packageManager.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return appInstalled;
	}

	/**
	 * Shows the localized alert used both when the messaging app is missing and when starting it
	 * fails.
	 */
	private void showLineInstallAlert()
	{
		String alertMessage;
		if (language.equals("001"))
		{
			alertMessage = getString(R.string.optional_tour_detail_line_alert_jp);
		} else
		{
			alertMessage = getString(R.string.optional_tour_detail_line_alert_en);
		}
		AppUtils.showMessageDialog(alertMessage, context);
	}

	/**
	 * Finds every view and makes this activity the click listener for each tappable one, so
	 * onClick's switch on view id handles them all. Labels come from _jp or _en resources by
	 * language, and on the English branch the coupon and feature labels are shrunk to 10dip.
	 */
	public void initViews()
	{
		titleText = (TextView) findViewById(R.id.store_text);
		ImageView backButton = (ImageView) findViewById(R.id.store_back);
		ImageView shareButton = (ImageView) findViewById(R.id.share_img);
		scrollView = (ScrollView) findViewById(R.id.store_scroll);
		viewFlow = (ViewFlow) findViewById(R.id.store_viewflow);
		flowIndicator = (CircleFlowIndicator) findViewById(R.id.store_viewflowindic);
		bookmarkIcon = (ImageView) findViewById(R.id.store_bookmark);
		ratingBar = (RatingBar) findViewById(R.id.store_rating);
		categoryText = (TextView) findViewById(R.id.store_category_text);
		couponButton = (Button) findViewById(R.id.coupon_btn);
		featureButton = (Button) findViewById(R.id.feature_btn);
		distanceText = (TextView) findViewById(R.id.store_distance_text);

		RelativeLayout addressRelativeLayout = (RelativeLayout) findViewById(R.id.store_address_relative);
		addressText = (TextView) findViewById(R.id.store_address_text);

		mapLayout = (FrameLayout) findViewById(R.id.store_map_layout);
		mapOverlay = (View) findViewById(R.id.store_map_overlay);
		mapViewHolder = (SKMapViewHolder) findViewById(R.id.store_map);

		descriptionText = (TextView) findViewById(R.id.store_description_text);

		Button addReviewButton = (Button) findViewById(R.id.store_add_review);
		allReviewButton = (Button) findViewById(R.id.store_all_review);

		websiteLayout = (RelativeLayout) findViewById(R.id.store_website_layout);
		TextView websiteHeader = (TextView) findViewById(R.id.store_website_header);
		websiteUrlText = (TextView) findViewById(R.id.store_website_url);

		facebookLayout = (RelativeLayout) findViewById(R.id.store_facebook_layout);
		TextView facebookHeader = (TextView) findViewById(R.id.store_facebook_header);
		facebookUrlText = (TextView) findViewById(R.id.store_facebook_url);

		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		bookmarkIcon.setOnClickListener(this);
		couponButton.setOnClickListener(this);
		featureButton.setOnClickListener(this);
		addressRelativeLayout.setOnClickListener(this);
		mapOverlay.setOnClickListener(this);
		addReviewButton.setOnClickListener(this);
		allReviewButton.setOnClickListener(this);
		websiteLayout.setOnClickListener(this);
		facebookLayout.setOnClickListener(this);

		shareBackground = (RelativeLayout) findViewById(R.id.share_grey_bg_relative);
		LinearLayout shareEmailLayout = (LinearLayout) findViewById(R.id.share_email_relative);
		LinearLayout shareLineLayout = (LinearLayout) findViewById(R.id.share_line_relative);

		TextView shareHeader = (TextView) findViewById(R.id.share_bg_text);
		TextView shareEmailHeader = (TextView) findViewById(R.id.share_email_text);
		TextView shareLineHeader = (TextView) findViewById(R.id.share_line_text);

		shareBackground.setOnClickListener(this);
		shareEmailLayout.setOnClickListener(this);
		shareLineLayout.setOnClickListener(this);

		TextView recommendTitle = (TextView) findViewById(R.id.store_recommend_header);
		recommendViewAll = (TextView) findViewById(R.id.store_recommend_viewall);
		recommendViewAll.setOnClickListener(this);

		if (language.equals("001"))
		{
			couponButton.setText(getText(R.string.store_detail_coupon_jp));
			featureButton.setText(getText(R.string.store_detail_featured_jp));
			addReviewButton.setText(getText(R.string.store_detail_review_jp));
			websiteHeader.setText(getText(R.string.store_detail_url_jp));
			facebookHeader.setText(getText(R.string.store_detail_facebook_jp));
			allReviewButton.setText(getText(R.string.store_detail_comment_jp));
			shareHeader.setText(getText(R.string.store_detail_share_jp));
			shareEmailHeader.setText(getText(R.string.store_detail_share_email_jp));
			shareLineHeader.setText(getText(R.string.store_detail_share_line_jp));
			recommendTitle.setText(getText(R.string.store_recommend_title_jp));
			recommendViewAll.setText(getText(R.string.store_recommend_viewall_jp));
		} else
		{
			featureButton.setText(getText(R.string.store_detail_featured_en));
			couponButton.setText(getText(R.string.store_detail_coupon_en));
			addReviewButton.setText(getText(R.string.store_detail_review_en));
			websiteHeader.setText(getText(R.string.store_detail_url_en));
			facebookHeader.setText(getText(R.string.store_detail_facebook_en));
			allReviewButton.setText(getText(R.string.store_detail_comment_en));
			shareHeader.setText(getText(R.string.store_detail_share_en));
			shareEmailHeader.setText(getText(R.string.store_detail_share_email_en));
			shareLineHeader.setText(getText(R.string.store_detail_share_line_en));
			recommendTitle.setText(getText(R.string.store_recommend_title_en));
			recommendViewAll.setText(getText(R.string.store_recommend_viewall_en));
			featureButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			couponButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}
		
		// For one specific application package the share button is hidden and its click listener
		// removed; every other package keeps the button and adds a long-press toast.
		if(getApplicationContext().getPackageName().equalsIgnoreCase("jp.otokuguide.android")){
			shareButton.setVisibility(View.GONE);
			shareButton.setOnClickListener(null);
		} else {
			shareButton.setOnLongClickListener(longClickListener);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// With more than one photo the scroll view is told not to intercept this gesture, so
		// horizontal swipes reach the view flow; returning false still lets the view flow handle
		// the event itself.
		if (storeDrawables.length > 1)
		{
			scrollView.requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}
	
	/**
	 * Shows the localized store_detail_share_ text as a hint; returning true consumes the long
	 * press so no click follows it.
	 */
	public View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			Toast.makeText(context, AppUtils.getLocalizedString(context, "store_detail_share_",
					dataApp.getCodePreference("lan")), Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	// Handle clicks on the store detail views
	@Override
	public void onClick(View v)
	{
		// The parent handles its own slide-menu clicks first; this switch then acts only on ids
		// from this screen.
		super.onClick(v);
		boolean isNetworkAvailable;
		switch (v.getId())
		{
			case R.id.store_back:
				finish();
				break;
			case R.id.share_img:
				// The share button only opens the grey overlay, and tapping that overlay's
				// background closes it again; the share targets sit on the overlay.
				shareBackground.setVisibility(View.VISIBLE);
				return;
			case R.id.share_grey_bg_relative:
				shareBackground.setVisibility(View.GONE);
				return;
			case R.id.share_email_relative:
				try
				{
					String emailText = buildShareText();

					// The intent uses type plain/text with the store name as subject and the share
					// text as body; a chooser lets the user pick the app, and any exception shows
					// the no-client alert instead.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// set the type to 'email'
					emailIntent.setType("plain/text");
					// set the subject
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, storeName);
					// the message body or content
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));

				} catch (Exception e)
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

					alertDialog.setMessage("No email client is installed!");
					alertDialog.setNegativeButton(getResources().getString(R.string.general_ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});
					alertDialog.show();
				}
				return;
			case R.id.share_line_relative:
				if (isLineInstalled())
				{
					try
					{
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						String lineText = buildShareText();
						String encodedString = "";
						try
						{
							encodedString = URLEncoder.encode(lineText, "utf-8");
						} catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						Uri imageUri = Uri.parse("line://msg/text/" + encodedString);
						intent.setData(imageUri);
						startActivity(intent);
					} catch (Exception e)
					{
						e.printStackTrace();
						showLineInstallAlert();
					}
				} else
				{
					showLineInstallAlert();
				}
				return;
			case R.id.feature_btn:
				try
				{
					// The feature screen gets store_id and from_store on top of the buildIntent
					// extras, the tracking events are sent, and this screen finishes right after
					// starting it.
					Intent intent = buildIntent(FeatureDetailActivity.class);
					intent.putExtra("store_id", storeId);
					intent.putExtra("from_store", true);
					startActivityForResult(intent, 211);
					sendStoreEvents();
					finish();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.coupon_btn:
				// Without a valid coupon the click does nothing; otherwise the bundle carries
				// every coupon field the coupon screen shows, and this screen finishes after
				// starting it.
				if (coupon != null)
				{
					Intent intent = buildIntent(CouponActivity.class);
					try
					{
						Bundle b = new Bundle();
						b.putInt("LCO_Store_id", storeId);
						b.putString("nameStore", storeName);
						b.putInt("couponId", coupon.getId());
						b.putString("couponInfo", coupon.getCouponInfo());
						b.putString("couponImage", coupon.getCouponImage());
						b.putString("couponExpiry", coupon.getExpireDate());
						b.putString("couponInfoToShow", coupon.getCouponInfoToShow());
						intent.putExtras(b);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					startActivityForResult(intent, 211);
					finish();
				}
				break;
			case R.id.store_bookmark:
				// The flag flips before the database write, and the heart icon follows the new
				// state: red after adding, grey after removing.
				isBookmarked = !isBookmarked;
				if (isBookmarked)
				{
					addBookmark();
					bookmarkIcon.setImageDrawable(AppUtils.getDrawableCompat(getResources(),
							R.drawable.store_ic_heart_red, null));
				} else
				{
					removeBookmark();
					bookmarkIcon.setImageDrawable(AppUtils.getDrawableCompat(getResources(),
							R.drawable.store_ic_heart_grey, null));
				}
				// Runs only on add, and only ever appends the store id to the
				// unregistered favourites.
				if (isBookmarked)
					saveFavoriteStore();
				break;
			case R.id.store_address_relative:
				// The store info screen receives the buildIntent extras, mainly LCO_Store_id, and
				// this screen finishes.
				Intent addressIntent = buildIntent(StoreMoreInfoActivity.class);
				startActivity(addressIntent);
				finish();
				break;
			case R.id.store_map_overlay:

				// Without coordinates a localized map alert is shown and the user stays on this
				// screen.
				if (coordinates.equals(""))
				{
					String mapAlert = (String) getText(R.string.store_detail_map_alert_en);
					if (dataApp.getCodePreference("lan").equals("001"))
					{
						mapAlert = (String) getText(R.string.store_detail_map_alert_jp);
					}
					AppUtils.showMessageDialog(mapAlert, context);
					return;
				}
				dataApp.setIntPreference("flagMap", 2);
				// The map screen gets the store id, category, coordinate text, rating and name so
				// it can show this single store; this screen then finishes.
				Intent mapIntent = buildIntent(MapActivity.class);
				mapIntent.putExtra("LCO_Store_id", storeId);
				mapIntent.putExtra("storeOrLCO_Store", "LCO_Store");
				mapIntent.putExtra("detail_to_map", "detail_to_map");
				mapIntent.putExtra("jusMapView", true);
				mapIntent.putExtra("category_id", categoryId);
				mapIntent.putExtra("coordinate", coordinates);
				mapIntent.putExtra("rating", rating);
				mapIntent.putExtra("storeName", storeName);
				startActivityForResult(mapIntent, 212);
				finish();
				break;
			case R.id.store_add_review:
				// Request code 310 brings control back to onActivityResult, which fetches comments
				// again.
				Intent reviewIntent = buildIntent(AddCommentActivity.class);
				startActivityForResult(reviewIntent, 310);
				break;
			case R.id.store_all_review:
				Log.i(TAG, "There are " + commentCount + " Rating with Comments ");
				// With no comments the localized review alert replaces the comment list and this
				// screen stays open.
				if (commentCount == 0)
				{
					String reviewAlert = (String) getText(R.string.store_review_alert_en);
					if (dataApp.getCodePreference("lan").equals("001"))
					{
						reviewAlert = (String) getText(R.string.store_review_alert_jp);
					}
					AppUtils.showMessageDialog(reviewAlert, context);
					return;
				}
				Intent commentIntent = buildIntent(StoreCommentActivity.class);
				startActivity(commentIntent);
				finish();
				break;
			case R.id.store_website_layout:
				if (websiteUrl.equals(""))
				{
					String urlAlert = (String) getText(R.string.store_url_alert_en);
					if (dataApp.getCodePreference("lan").equals("001"))
					{
						urlAlert = (String) getText(R.string.store_url_alert_jp);
					}
					AppUtils.showMessageDialog(urlAlert, context);
					return;
				}
				try
				{
					// The network is checked before the URL is opened in a browser; offline shows
					// a localized alert instead. Tracking events are sent in both cases.
					isNetworkAvailable = AppUtils.isNetworkAvailable(context);
					if (isNetworkAvailable)
					{
						Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
						startActivityForResult(websiteIntent, 211);
					} else
					{
						String networkAlert = (String) getText(R.string.slide_network_alert_en);
						if (dataApp.getCodePreference("lan").equals("001"))
						{
							networkAlert = (String) getText(R.string.slide_network_alert_jp);
						}
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
						alertDialog.setMessage(networkAlert).setPositiveButton(getResources().getString(R.string.general_ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
									}
								});
						AlertDialog alert11 = alertDialog.create();
						alert11.show();
					}
					sendStoreEvents();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.store_facebook_layout:
				if (facebookUrl.equals(""))
				{
					String urlAlert = (String) getText(R.string.store_facebook_alert_en);
					if (dataApp.getCodePreference("lan").equals("001"))
					{
						urlAlert = (String) getText(R.string.store_facebook_alert_jp);
					}
					AppUtils.showMessageDialog(urlAlert, context);
					return;
				}
				try
				{
					// Same flow as the website row: browser when online, localized network alert
					// when offline, tracking events either way.
					isNetworkAvailable = AppUtils.isNetworkAvailable(context);
					if (isNetworkAvailable)
					{
						Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
						startActivityForResult(facebookIntent, 211);
					} else
					{
						String networkAlert = (String) getText(R.string.slide_network_alert_en);
						if (dataApp.getCodePreference("lan").equals("001"))
						{
							networkAlert = (String) getText(R.string.slide_network_alert_jp);
						}
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
						alertDialog.setMessage(networkAlert).setPositiveButton(getResources().getString(R.string.general_ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
									}
								});
						AlertDialog alert11 = alertDialog.create();
						alert11.show();
					}
					sendStoreEvents();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.store_recommend_viewall:
				// nearbyStores exists only when RecommendTask found more than three stores, which
				// is also when the view-all label is visible.
				if (nearbyStores != null)
				{
					Intent recommendIntent = buildIntent(StoreRecommendActivity.class);
					recommendIntent.putParcelableArrayListExtra("nearbyList", nearbyStores);
					startActivity(recommendIntent);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult: " + requestCode);
		// Only the add-comment request triggers a reload here; other request codes are ignored,
		// and onResume will run LoadStoreTask again as well.
		if (requestCode == 310) // add comment
		{
			loadComments();
		}
	}
	
	/**
	 * Deletes the bookmark rows for storeId; an error is only printed, and the database is closed
	 * in finally either way.
	 */
	private void removeBookmark()
	{
		DatabaseHelper databaseHelper = null;
		try
		{
			databaseHelper = new DatabaseHelper(this);
			BookMarkDao bookMarkDao = new BookMarkDao(databaseHelper.getDatabase());
			bookMarkDao.deleteByStoreId(storeId);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (databaseHelper != null)
			{
				databaseHelper.closeDatabase();
			}
		}
	}

	private void addBookmark()
	{
		DatabaseHelper databaseHelper = null;
		try
		{
			databaseHelper = new DatabaseHelper(this);
			BookMarkDao bookMarkDao = new BookMarkDao(databaseHelper.getDatabase());
			// Inserts with the category order, the store id and the current app id read fresh from
			// preferences; the two zeros are passed as they are.
			bookMarkDao.insert(categoryOrder, 0, storeId, 0, dataApp.getNumberPreference("CurrentAppId"));
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (databaseHelper != null)
			{
				databaseHelper.closeDatabase();
			}
		}
	}

	/**
	 * With a network available, asks the server for this store's comments; on response it writes
	 * average_rank into the store row, rewrites the local comment rows and restyles the all-review
	 * button from the new count. Without a network nothing happens and the local data stays as it
	 * is.
	 */
	private void loadComments()
	{
		Log.d(TAG, "onActivityResult getStoreComments()");
		if (AppUtils.isNetworkAvailable(context))
		{
			ServerUrls.getComments(dataApp, appId, storeId, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject jsonObject)
				{
					try
					{
						DatabaseHelper databaseHelper = new DatabaseHelper(context);

						LcoStoreDao storeDao = new LcoStoreDao(databaseHelper.getDatabase());
						String rankAverage = jsonObject.getString("average_rank");
						storeDao.updateStoreRank(storeId, rankAverage);

						CommentDao commentDao = new CommentDao(databaseHelper.getDatabase());
						// The order matters: markCommentsDeleted runs before the upserts and
						// purgeDeletedComments after them, so every returned comment is written
						// between those two calls on the same storeId.
						commentDao.markCommentsDeleted(storeId);

						JSONArray array = jsonObject.getJSONArray("lst_comment");
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject js = array.getJSONObject(i);

							String commentText = js.getString("comments");
							// Each comment is stored under the store_id from its own JSON entry,
							// not the storeId field.
							int storeId2 = js.getInt("store_id");
							int commentId = js.getInt("comment_id");
							int rankComment = js.getInt("rank");
							String createdDate = js.getString("updated_date");

							long commentRows = commentDao.upsertComment(storeId2, commentId, commentText, rankComment, createdDate);
							Log.d(TAG, "Update Comments: " + commentRows);
						}
						commentDao.purgeDeletedComments(storeId);

						Cursor commentCursor = commentDao.getCommentTexts(storeId);
						commentCursor.moveToLast();
						// The cursor's row count, not its position, becomes commentCount; moving
						// to the last row does not change it.
						commentCount = commentCursor.getCount();

						Log.d(TAG, "Comment Count: " + commentCount);

						if (commentCount == 0)
						{
							GradientDrawable allCommentBackground;
							allCommentBackground = (GradientDrawable) ResourcesCompat.getDrawable(
									getResources(), R.drawable.store_rect_btn_grey, null);
							allReviewButton.setBackground(allCommentBackground);
							allReviewButton.setTextColor(ContextCompat.getColor(context,
									R.color.store_button_grey));
						} else
						{
							GradientDrawable allCommentBackground;
							allCommentBackground = (GradientDrawable) ResourcesCompat.getDrawable(
									getResources(), R.drawable.store_rect_btn, null);
							allReviewButton.setBackground(allCommentBackground);
							allReviewButton.setTextColor(ContextCompat.getColor(context,
									R.color.store_button_red));
						}
						commentCursor.close();
						databaseHelper.closeDatabase();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Splits both comma lists and compares each entry as text with storeId. Example: storeId 7
	 * with "12,7" and "" gives false; "17" does not match 7 because the comparison is exact. Empty
	 * lists are skipped, so two empty lists give true.
	 */
	private boolean isStoreNotListed(String unregisteredStoreIds, String registeredStoreIds)
	{
		boolean isStoreNotListed = true;

		if (unregisteredStoreIds.length() > 0)
		{
			String[] unregisteredIds = unregisteredStoreIds.split(",");
			for (String each : unregisteredIds)
			{
				if (each.equals("" + storeId))
				{
					isStoreNotListed = false;
				}
			}
		}

		if (registeredStoreIds.length() > 0)
		{
			String[] registeredIds = registeredStoreIds.split(",");
			for (String each : registeredIds)
			{
				if (each.equals("" + storeId))
				{
					isStoreNotListed = false;
				}
			}
		}
		return isStoreNotListed;
	}
	
	/**
	 * Appends storeId to the unregistered list unless it already appears in either list: with
	 * storeId 7, "" becomes "7" and "12" becomes "12,7".
	 */
	private void saveFavoriteStore()
	{
		String unregisteredStoreIds = dataApp.getUnregisteredFavoriteStoreIds();
		String registeredStoreIds = dataApp.getRegisteredFavoriteStoreIds();
		Log.d(TAG, "fav unregisteredStoreIds: " + unregisteredStoreIds);
		Log.d(TAG, "fav registeredStoreIds: " + registeredStoreIds);

		boolean isStoreNotListed = isStoreNotListed(unregisteredStoreIds, registeredStoreIds);

		if (isStoreNotListed)
		{
			if (unregisteredStoreIds.length() > 0)
			{
				dataApp.setUnregisteredFavoriteStoreIds(unregisteredStoreIds + "," + storeId);
			} else
			{
				dataApp.setUnregisteredFavoriteStoreIds(storeId + "");
			}
		}
	}
	
	/**
	 * Creates an intent for cls, or reuses this activity's own launch intent when cls is null, and
	 * adds what later screens need: a fromStoreActivity flag, the store id, fromFeatureStore,
	 * fromBookMark only when true, distance when present and map_to_detail when non-empty.
	 */
	public Intent buildIntent(Class<?> cls)
	{
		Intent intent;
		if (cls != null)
		{
			intent = new Intent(this, cls);
		} else
		{
			intent = getIntent();
		}
		intent.putExtra("fromStoreActivity", true);
		intent.putExtra("LCO_Store_id", storeId);
		// These reads use the field intent, the launch intent of this activity, not the local
		// intent being built.
		intent.putExtra("fromFeatureStore", this.intent.getBooleanExtra("fromFeatureStore", false));
		if (this.intent.getBooleanExtra("fromBookMark", false))
		{
			intent.putExtra("fromBookMark", this.intent.getBooleanExtra("fromBookMark", false));
		}
		if (this.intent.hasExtra("distance"))
			intent.putExtra("distance", this.intent.getStringExtra("distance"));

		if (!(mapToDetail.length() <= 0))
			intent.putExtra("map_to_detail", mapToDetail);

		return intent;
	}
	
	/**
	 * Sends three analytics events: the store id under the language, the language itself, and the
	 * city code with its name. cityName is looked up from the application table on the first call
	 * and kept in the field afterwards.
	 */
	public void sendStoreEvents()
	{
		sendEvent("store", language, "" + storeId);
		sendEvent("language", language, "");
		if (cityName.length() < 1)
		{
			cityName = getCurrentAppName();
		}
		sendEvent("city", cityCode, cityName);

		Log.i(TAG, "TrackEvent => store with lan " + language + " id " + storeId);
		Log.i(TAG, "TrackEvent => city with cityCode " + cityCode + " name " + cityName);
	}
	
	/**
	 * Reads column 1 of the application row for appId; returns an empty string when there is no
	 * row or when the lookup throws.
	 */
	public String getCurrentAppName()
	{
		String appName = "";
		DatabaseHelper databaseHelper = null;
		try
		{
			databaseHelper = new DatabaseHelper(context);
			ApplicationDao appNameDao = new ApplicationDao(databaseHelper.getDatabase());
			Cursor appNameCursor = appNameDao.findById(appId);
			appNameCursor.moveToFirst();
			if (appNameCursor.getCount() > 0)
			{
				appName = appNameCursor.getString(1);
			}
			appNameCursor.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (databaseHelper != null)
			{
				databaseHelper.closeDatabase();
			}
		}
		return appName;
	}

	/**
	 * Reached only when LoadStoreTask registered this activity as surface listener; it returns
	 * early when mapCode is empty or its package is not installed, leaving the map background
	 * visible. Otherwise it hides the background, clears all annotations and adds one pin at the
	 * store coordinate.
	 */
	@Override
	public void onSurfaceCreated(SKMapViewHolder mapHolder)
	{
		Log.i(TAG, "enter onSurfaceCreated");

		if (mapCode.length() == 0 || !AppUtils.isMapPackageInstalled(mapCode))
		{
			return;
		}
		Log.i(TAG, "onSurfaceCreated");

		this.mapSurfaceView = mapHolder.getMapSurfaceView();

		RelativeLayout mapBackground = (RelativeLayout) findViewById(R.id.store_map_bg);
		mapBackground.setVisibility(View.GONE);
		mapSurfaceView.getMapSettings().setCurrentPositionShown(false);

		// Delete all annotations and custom POIs
		mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();

		SKCoordinate storeCoordinate = AppUtils.parseCoordinate(coordinates);

		mapSurfaceView.centerMapOnPosition(storeCoordinate);
		
		// The zoom comes from the MapZoom extra of the launch intent, 14 when absent.
		mapSurfaceView.setZoom(intent.getFloatExtra("MapZoom", 14f));

		// push pin
		SKAnnotation customAnnotation = new SKAnnotation(storeId);
		// The store id doubles as the annotation id, and the pin sits exactly on the parsed store
		// coordinate.
		customAnnotation.setLocation(storeCoordinate);
		if (categoryPin.length() > 0)
		{
			SKAnnotationView annotationView = new SKAnnotationView();

			// The category pin image is scaled CENTER_INSIDE into 40dp and placed in a 64dp
			// container; at density 3 that is 120px inside 192px.
			int dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, displayMetrics);
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
			RelativeLayout relativeLayout = new RelativeLayout(context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dim, dim);
			relativeLayout.setLayoutParams(params);
			ImageView pinImageView = new ImageView(context);
			int pinDrawableId = AppUtils.getPinResourceId(context, false, categoryPin);
			// Pin names that resolve to no drawable fall back to the generic pin_ca_others image.
			if (pinDrawableId == 0)
				pinDrawableId = R.drawable.pin_ca_others;
			pinImageView.setAdjustViewBounds(true);
			pinImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			pinImageView.setImageResource(pinDrawableId);
			relativeLayout.addView(pinImageView, size, size);
			annotationView.setView(relativeLayout);
			customAnnotation.setAnnotationView(annotationView);
		} else
		{
			// Without a category pin the annotation uses a built-in type from the map library
			// instead of a custom view.
			customAnnotation.setAnnotationType(39);
		}
		mapSurfaceView.addAnnotation(customAnnotation, SKAnimationSettings.ANIMATION_NONE);
	}

	/**
	 * This and the following map callbacks are required by SKMapSurfaceListener and do nothing on
	 * this screen.
	 */
	@Override
	public void onBoundingBoxImageRendered(int i)
	{
	}

	@Override
	public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion)
	{
	}

	@Override
	public void onGLInitializationError(String s)
	{
	}

	@Override
	public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion)
	{
	}

	@Override
	public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion)
	{
	}

	@Override
	public void onDoubleTap(SKScreenPoint skScreenPoint)
	{
	}

	@Override
	public void onSingleTap(SKScreenPoint skScreenPoint)
	{
	}

	@Override
	public void onRotateMap()
	{
	}

	@Override
	public void onLongPress(SKScreenPoint skScreenPoint)
	{
	}

	@Override
	public void onInternetConnectionNeeded()
	{
	}

	@Override
	public void onMapActionDown(SKScreenPoint skScreenPoint)
	{
	}

	@Override
	public void onMapActionUp(SKScreenPoint skScreenPoint)
	{
	}

	@Override
	public void onPOIClusterSelected(SKPOICluster skpoiCluster)
	{
	}

	@Override
	public void onMapPOISelected(SKMapPOI skMapPOI)
	{
	}

	@Override
	public void onAnnotationSelected(SKAnnotation skAnnotation)
	{
	}

	@Override
	public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI)
	{
	}

	@Override
	public void onCompassSelected()
	{
	}

	@Override
	public void onCurrentPositionSelected()
	{
	}

	@Override
	public void onObjectSelected(int i)
	{
	}

	@Override
	public void onInternationalisationCalled(int i)
	{
	}

	@Override
	public void onScreenshotReady(Bitmap bitmap)
	{
	}

	@Override
	public void onActionPan()
	{
	}

	@Override
	public void onActionZoom()
	{
	}

	/**
	 * The analytics activity start and the screen view are reported before the parent's onStart
	 * runs.
	 */
	@Override
	protected void onStart()
	{
		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenDefaultSpotDetails);
		super.onStart();
	}

	/**
	 * Finds stores near this one, sorts them, builds at most three row views in the background and
	 * attaches them in onPostExecute. When more than three stores exist it also fills nearbyStores
	 * for the view-all screen.
	 */
	public class RecommendTask extends AsyncTask<String, Integer, String>
	{
		private HashMap<Integer, CategoryBean> categoryMap;
		ArrayList<Store2> recommendedStores = new ArrayList<Store2>();
		/**
		 * Origin for every distance in this task; both stay 0.0 when the coordinates text cannot
		 * be parsed.
		 */
		double lat = 0.0;
		double lng = 0.0;

		public class StoreComparator implements Comparator<Store2>
		{
			/**
			 * Example: categories "Cafe" and "Bar" put Cafe first because the name comparison is
			 * negated; in one category, priority 5 comes before 3; with equal priority, 0.4 km
			 * comes before 1.2 km; a store without a coordinate goes after one with.
			 */
			public int compareStores(Store2 store1, Store2 store2)
			{
				// Category name descending, then rank descending, then distance ascending
				int finalSort = 0;

				// Both category ids are looked up in categoryMap, which doInBackground loads
				// before the sort runs.
				int cat = categoryMap.get(store1.getCategoryId()).getName().compareTo(categoryMap.get(store2.getCategoryId()).getName());
				if (cat != 0)
				{
					finalSort = -cat;
				} else
				{
					int rank = store2.getPriority() - store1.getPriority();
					if (rank != 0)
					{
						finalSort = rank;
					} else
					{
						double[] c1 = AppUtils.parseCoordinatePair(store1.getCoordinate());
						double[] c2 = AppUtils.parseCoordinatePair(store2.getCoordinate());
						if (c1 != null && c2 != null)
						{
							Double d1 = AppUtils.getDistanceKm(c1[0], c1[1], lat, lng);
							Double d2 = AppUtils.getDistanceKm(c2[0], c2[1], lat, lng);
							finalSort = d1.compareTo(d2);
						} else
						{
							if (c1 == null && c2 == null)
								finalSort = 0;
							else if (c1 == null)
								finalSort = 1;
							else
								finalSort = -1;
						}
					}
				}
				return finalSort;
			}

			@Override
			public int compare(Store2 store1, Store2 store2)
			{
				return compareStores(store1, store2);
			}
		}

		ArrayList<View> recommendViews = new ArrayList<View>();
		LinearLayout recommendList;

		@Override
		protected void onPreExecute()
		{
			// Old rows are cleared on the UI thread before the background work starts, so a
			// repeated run does not stack rows.
			recommendList = (LinearLayout) findViewById(R.id.store_recommend_list);
			recommendList.removeAllViews();
		}

		@Override
		protected String doInBackground(String... url)
		{
			// Get lat and lng from current store
			try
			{
				// Coordinates are "lat:lng"; any parse error leaves lat and lng at 0.0 and
				// distances are then measured from that point.
				String[] coordinateArray = coordinates.split(":");
				lat = Double.parseDouble(coordinateArray[0]);
				lng = Double.parseDouble(coordinateArray[1]);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// Step1. Load categories by id
			categoryMap = DbQueries.loadFeatures(context, appId);

			// Step2. Get List of nearby stores
			loadNearbyStores();
			Log.i(TAG, "total Recommended Store " + recommendedStores.size());

			// set MAX of three items
			int max = 0;
			if (recommendedStores.size() >= 3)
			{
				max = 3;
			} else
			{
				max = recommendedStores.size();
			}

			// populate the recommended store views
			for (int i = 0; i < max; i++)
			{  
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int layoutId = R.layout.recommended_store_item;
				
				// Each row is inflated with the list as parent for its layout parameters but is
				// not attached; onPostExecute attaches it.
				View view = inflater.inflate(layoutId, recommendList, false);

				ImageView storeIcon = (ImageView) view.findViewById(R.id.recommend_store_img);
				TextView storeName = (TextView) view.findViewById(R.id.recommend_store_name);
				RatingBar storeRating = (RatingBar) view.findViewById(R.id.recommend_store_rating);
				TextView storeMoreInfo = (TextView) view.findViewById(R.id.recommend_store_more_info);

				// Get store imageName
				Store2 store = recommendedStores.get(i);
				try
				{
					// The first name in the comma-separated small-image column is decoded from the
					// local store directory, limited to 350 by 350; any failure leaves the icon as
					// the layout defines it.
					String imageUrl = new TravelDoorConstants().getStoreDirectory(cityCode, language)
							+ store.getSmallImage1().split(",")[0];
					Bitmap storeBitmap = AppUtils.decodeScaledFile(new File(imageUrl).getAbsolutePath(), 350, 350);
					storeIcon.setImageBitmap(storeBitmap);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// Set Text Name
				storeName.setText(store.getStoreName());

				float rating = 0.0f;
				try
				{
					// Rank text that is not a number leaves the rating at 0.
					rating = Float.parseFloat(store.getStoreRank());
				} catch (Exception e)
				{

				}
				storeRating.setRating(rating);

				// Set More Info (distance + category)
				String moreInfo = "";
				try
				{
					// moreInfo is the formatted distance, then a space and the category name;
					// without a coordinate it starts with the space.
					double[] c = AppUtils.parseCoordinatePair(store.getCoordinate());

					if (c != null && c.length == 2)
					{
						moreInfo = AppUtils.formatDistance(AppUtils.getDistanceKm(c[0], c[1], lat, lng), getResources());
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				if (categoryMap.containsKey(store.getCategoryId()))
				{
					String categoryLabel = categoryMap.get(store.getCategoryId()).getName();
					moreInfo += " " + categoryLabel;
				}
				
				Log.d(TAG, "moreInfo: " + moreInfo);
				storeMoreInfo.setText(moreInfo);
				// Each row opens another instance of this activity for that store, with an empty
				// map_to_detail.
				final Intent a = new Intent(getApplicationContext(), StoreWithMapActivity.class);
				// push store info into the intent
				a.putExtra("store_name", store.getStoreName());
				a.putExtra("LCO_Store_id", store.getId());
				a.putExtra("category_id", store.getCategoryId());
				a.putExtra("map_to_detail", "");
				// set on click to move activity and pass details
				final View.OnClickListener click = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startActivity(a);
					}
				};
				view.setOnClickListener(click);
				recommendViews.add(view);
			}
			// All sorted stores, including the three already shown, go into nearbyStores; a store
			// whose conversion throws is skipped.
			if (recommendedStores.size() > max)
			{
				NearbyStoreBean bean = null;
				nearbyStores = new ArrayList<NearbyStoreBean>();
				for (int i = 0; i < recommendedStores.size(); i++)
				{
					try
					{
						Store2 store = recommendedStores.get(i);
						String picName = "";
						try
						{
							picName = store.getSmallImage1().split(",")[0];
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						String cName = categoryMap.containsKey(store.getCategoryId())
								? categoryMap.get(store.getCategoryId()).getName() : "";

						String distance = "";
						try
						{
							double[] c1 = AppUtils.parseCoordinatePair(store.getCoordinate());
							if (c1 != null && c1.length == 2)
							{
								distance = AppUtils.formatDistance(AppUtils.getDistanceKm(c1[0], c1[1], lat, lng),getResources());
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}

						float rating = 0.0f;
						try
						{
							rating = Float.parseFloat(store.getStoreRank());
						} catch (Exception e)
						{

						}
						// The last two bean fields are passed as empty strings.
						bean = new NearbyStoreBean(store.getId(), store.getStoreName(), store.getCity(),
								picName, cName, distance, rating, "", "");
						nearbyStores.add(bean);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			return "";
		}

		/**
		 * Queries nearby stores with appId, lat, lng and storeId and sorts them with
		 * StoreComparator; if the query throws, recommendedStores keeps its earlier contents, an
		 * empty list at first.
		 */
		public void loadNearbyStores()
		{
			DatabaseHelper databaseHelper = null;
			try
			{
				databaseHelper = new DatabaseHelper(context);

				recommendedStores = StoreQueries.findNearbyStores(appId, databaseHelper.getDatabase(), lat, lng, storeId);

				Collections.sort(recommendedStores, new StoreComparator());
				
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (databaseHelper != null)
				{
					databaseHelper.closeDatabase();
				}
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			// add list items into the linear layout
			for (int i = 0; i < recommendViews.size(); i++)
			{
				recommendList.addView(recommendViews.get(i));
			}
			// View all appears only past three results, the same case in which nearbyStores was
			// built.
			if (recommendedStores.size() > 3)
				recommendViewAll.setVisibility(View.VISIBLE);

			// remove list if no item found
			if (recommendViews.size() == 0)
			{
				// With no rows at all, the whole recommendation section is hidden.
				findViewById(R.id.recommend_store_layout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs on each resume: reads the store row and its bookmark, category, rating, comment, coupon
	 * and map data on the worker thread and hands each result to handleProgress through
	 * publishProgress codes 0 to 9 and 11. Photos go to a separate thread so the remaining steps
	 * do not wait for decoding or downloads.
	 */
	public class LoadStoreTask extends AsyncTask<String, Integer, String>
	{
		int borderWidth;

		/**
		 * Fits the photo to the screen width. Example with width 1080 and imageHeight 810: an
		 * 800×600 photo scales by 1.35 to height 810 and is drawn at offset 0; an 800×800 photo
		 * scales to 1080 high, so offsetY = (810 − 1080) / 2 = −135 and the middle is kept. On the
		 * cropToFit branch a 1200×600 photo is rescaled by 810 / 600 = 1.35 to width 1620 and
		 * shifted by offsetX = −270.
		 */
		private Bitmap scaleBitmap(Bitmap img)
		{
			int width = img.getWidth();
			int height = img.getHeight();
			scale = (float)screenWidth / width;
			scaledHeight = (int)(scale * (float)height);
			
			if (!cropToFit)
			{
				if (scaledHeight <= imageHeight)
				{
					imageHeight = scaledHeight;
					offsetY = 0;
				}
				else
					offsetY = (imageHeight - scaledHeight) / 2;
			} 
			else
			{
				// Scale to fill the image area and center the overflow
				if (scaledHeight >= imageHeight)
				{
					offsetX = 0;
					offsetY = (imageHeight - scaledHeight) / 2;
				} 
				else
				{
					scale = (float)imageHeight / (float)height;
					int scaledWidth = (int)(scale * (float)width);
					offsetX = (screenWidth - scaledWidth) / 2;
					offsetY = 0;
				}
			}

			// The output always has the screen width and the current imageHeight; whatever the
			// matrix places outside it is cut off by the canvas.
			scaledBitmap = Bitmap.createBitmap(screenWidth, imageHeight, img.getConfig());
			
			Canvas canvas = new Canvas(scaledBitmap);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postTranslate(offsetX, offsetY);
			canvas.drawBitmap(img, matrix, null);		

			return scaledBitmap;
		}

		/**
		 * Reads the first coupon row for storeId and appId by fixed column positions 0 to 10 and
		 * returns it only while it has not expired; no row, an expired date or any read error
		 * gives null. The cursor is closed in every case.
		 */
		public CouponBean loadCoupon(SQLiteDatabase database)
		{
			int cid;
			String lcoStoreId;
			String pinCode;
			String expireDate;
			String couponAppId;
			String insertedDate;
			String updatedDate;
			String couponImage;
			String couponInfo;
			int point;
			String infoToShow;

			CouponBean coupon = null;
			CouponDao couponDao = new CouponDao(database);
			Cursor couponCursor = couponDao.getCouponsByStore(storeId, appId);

			if (couponCursor.getCount() > 0)
			{
				try
				{
					couponCursor.moveToFirst();
					cid = couponCursor.getInt(0);
					lcoStoreId = couponCursor.getString(1);
					pinCode = couponCursor.getString(2);
					expireDate = couponCursor.getString(3);
					couponAppId = couponCursor.getString(4);
					insertedDate = couponCursor.getString(5);
					updatedDate = couponCursor.getString(6);
					couponImage = couponCursor.getString(7);
					couponInfo = couponCursor.getString(8);
					point = couponCursor.getInt(9);
					infoToShow = couponCursor.getString(10);

					Log.i(TAG, "coupon bean get pin_code " + pinCode);
					coupon = new CouponBean(cid, lcoStoreId, pinCode, expireDate, couponAppId,
							insertedDate, updatedDate, couponImage, couponInfo, point, infoToShow);

					long expire = AppUtils.getEndOfDayTimestamp(expireDate);
					long current = System.currentTimeMillis() / 1000;

					Log.i(TAG, "expire: " + expire + " current: " + current);
					// current is in seconds, so the value from getEndOfDayTimestamp is compared as
					// seconds; equal counts as expired.
					if (expire <= current)
					{
						coupon = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					coupon = null;
				}
			}
			couponCursor.close();
			return coupon;
		}

		/**
		 * Coupon_data holds a JSON object encoded as a string, so it is parsed a second time.
		 * coupon_info_to_show is optional; any missing required key throws JSONException and the
		 * method returns null. The application id is this screen's appId, not a value from the
		 * server.
		 */
		public CouponBean parseCoupon(String data)
		{
			CouponBean coupon = null;

			try
			{
				JSONObject jsonCoupon = new JSONObject(data);
				String couponStr = jsonCoupon.getString("Coupon_data");
				if (couponStr != null && !couponStr.equals(""))
				{
					JSONObject o = new JSONObject(couponStr);
					int id = o.getInt("id");
					String lcoStoreId = o.getString("store_id");
					String couponImage = o.getString("coupon_image");
					String couponInfo = o.getString("coupon_info");
					String expiryDate = o.getString("expire_date");
					String pinCode = o.getString("pin_code");
					int point = o.getInt("point");
					String insertedDate = o.getString("inserted_date");
					String updatedDate = o.getString("updated_date");

					// optional info to show
					String infoToShow = "";
					try
					{
						if (o.has("coupon_info_to_show"))
							infoToShow = o.getString("coupon_info_to_show");
					} catch (Exception e)
					{
						e.printStackTrace();
					}

					coupon = new CouponBean(id, lcoStoreId, pinCode, expiryDate, "" + appId, insertedDate,
							updatedDate, couponImage, couponInfo, point, infoToShow);

				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return coupon;
		}

		/**
		 * Posts store_id and last_update as multipart fields and returns the body text. On a
		 * protocol or IO failure it returns a fixed message that does not contain "Coupon_data",
		 * so loadStoreInfo skips the coupon update; a response without a body gives an empty
		 * string.
		 */
		public String fetchCouponFromServer(String lcoStoreId, String lastUpdate)
		{
			String result = "";
			HttpClient httpClient = new DefaultHttpClient();
			String getCouponUrl = ServerUrls.getCouponUrl;

			Log.i(TAG, "getCouponFromServer url: " + getCouponUrl);

			HttpPost httppost = new HttpPost(getCouponUrl);

			try
			{
				MultipartEntity postEntity = new MultipartEntity();
				postEntity.addPart("store_id", new StringBody(lcoStoreId));
				postEntity.addPart("last_update", new StringBody(lastUpdate));

				httppost.setEntity(postEntity);
				Log.i(TAG, "getCouponFromServer Post store_id: " + lcoStoreId + " last_update" + lastUpdate);
				HttpEntity resEntity = httpClient.execute(httppost).getEntity();

				if (resEntity != null)
				{					
					result = AppUtils.readStream(resEntity.getContent());

					System.out.println("data from server with get_coupon-----========:" + result);
				}
			} catch (ClientProtocolException e)
			{
				result = "you must check internet or server again";
			} catch (IOException e)
			{
				result = "you must check internet or server again";
			}
			return result;
		}

		@Override
		protected String doInBackground(String... args)
		{
			return loadStoreInfo(args);
		}

		/**
		 * Does all loading for one resume; each publishProgress call follows the writes its UI
		 * step reads. Any exception stops the remaining steps, is printed, and the database is
		 * still closed in finally.
		 */
		protected String loadStoreInfo(String... args)
		{
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			synchronized (imageLock)
			{
				// Example: a width of 1080 gives 1080 / 4 = 270 and 270 × 3 = 810; the integer
				// division comes first, so 1081 also gives 810.
				imageHeight = screenWidth / 4 * 3;
			}
			borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);

			DatabaseHelper databaseHelper = null;
			try
			{
				databaseHelper = new DatabaseHelper(context);
				SQLiteDatabase database = databaseHelper.getDatabase();
				String create_coupon;

				Cursor cursor = null;
				StoreDao2 storeDao2 = new StoreDao2(database);
				cursor = storeDao2.getStoreDetail(storeId);
				cursor.moveToFirst();
				// Without a store row every field keeps its default and create_coupon becomes "0",
				// which later forces coupon to null.
				if (cursor.getCount() > 0)
				{
					storeName = cursor.getString(0); // store title
					imageNames = cursor.getString(1);
					
					overview = cursor.getString(2);
					storeInfo = cursor.getString(3);
					coordinates = cursor.getString(4);
					
					facebookUrl = cursor.getString(6);
					websiteUrl = cursor.getString(7);
					
					featureId = cursor.getString(11);
					categoryId = cursor.getInt(12);
					areaId = cursor.getInt(13);
					
					create_coupon = cursor.getString(14);
				} else
				{
					create_coupon = "0";
				}
				cursor.close();

				// populate title text
				publishProgress(0);

				// An empty imageNames still splits into one empty name, so imageCount is at least
				// 1.
				String[] images = imageNames.split(",");
				final int imageCount = images.length;
				flowIndicator.setIndicatorCount(imageCount);
				viewFlow.setViewflowCount(imageCount);
				
				// Photos load only with storage permission; otherwise storeDrawables stays null.
				if (imageCount > 0 && AppUtils.hasStoragePermission(context)) 
				{
					final String[] names = images;
					new Thread()
					{
						@Override
						public void run()
						{
							synchronized (imageLock)
							{
							storeImages = new Bitmap[imageCount];
							storeDrawables = new Drawable[imageCount];
							
							Bitmap bitmap = null;

							// Each slot is decoded from the store folder; a missing file is
							// downloaded when a network is available and the original path is
							// checked again. A file that does not decode leaves its drawable slot
							// null.
							for (int i = 0; i < imageCount; i++)
							{ 
								// look for the image in the store folder
								String dir = new TravelDoorConstants().getStoreDirectory(cityCode, language) + names[i];
								Log.i(TAG, " > Image[" + i + "] dir: " + dir);

								File file = new File(dir);
								if (file.exists())
								{
									storeImages[i] = BitmapFactory.decodeFile(dir);
									
									if(storeImages[i] != null)
										bitmap = scaleBitmap(storeImages[i]);

									if(storeImages[i] != null)
										storeDrawables[i] = AppUtils.bitmapToDrawable(getResources(), bitmap);

								} else
								{
									Log.i(TAG, " >> Image " + names[i] + " doesn't Exist!");
									
									if (AppUtils.isNetworkAvailable(context)) {
										ImageDownloader imageDownloader = new ImageDownloader();
										String downloadUrl = new ServerUrls().storeUrl(cityCode, language, names[i]);
										String saveDirectory = new TravelDoorConstants().getStoreDirectory(cityCode, language)
												+ new AppUtils().removeExtension(names[i]);
										imageDownloader.download(downloadUrl, saveDirectory);

										if (new File(dir).exists())
										{
											storeImages[i] = BitmapFactory.decodeFile(dir);
											if(storeImages[i] != null)
												bitmap = scaleBitmap(storeImages[i]);
											
											if(storeImages[i] != null)
												storeDrawables[i] = AppUtils.bitmapToDrawable(getResources(), bitmap);
										}
									}
								}
							}

							// The adapter is built off the UI thread but attached on it through
							// runOnUiThread.
							imageAdapter = new ImageFlowAdapter(context, storeDrawables);
							
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									setupViewFlow();									
								}
							});

							storeImages = null;
							}
						}
					}.start();
				}

				// In order to get if a store is already bookmark
				BookMarkDao bookMarkDao = new BookMarkDao(database);
				// Any bookmark row for this store counts as bookmarked; progress step 2 then picks
				// the heart colour.
				cursor = bookMarkDao.findByStoreId(storeId);
				cursor.moveToFirst();
				isBookmarked = cursor.getCount() > 0;
				cursor.close();

				// populate bookmark icon
				publishProgress(2);

				// Clean up store info then populate address text
				if (!storeInfo.equals("null") || storeInfo.length() > 5)
				{
					try
					{
						// Only the literal text "null" fails both tests, since it is four
						// characters long; any other value, empty included, passes. Each CR LF
						// pair is replaced by a single space before the address step.
						storeInfo = storeInfo.replaceAll("\\r\\n", " ");
						publishProgress(1);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				CategoryDao categoryDao = new CategoryDao(database);
				cursor = categoryDao.findParentInfo(categoryId);
				cursor.moveToFirst();
				if (cursor.getCount() > 0)
				{
					Log.i(TAG, "Category Name: " + cursor.getString(0));
					try
					{
						// The label is column 1 plus a full-width space plus column 0; if reading
						// columns 1 to 3 throws, column 0 is still appended.
						categoryLabel = cursor.getString(1) + "　";
						categoryPin = cursor.getString(2);
						categoryOrder = cursor.getInt(3);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					categoryLabel += cursor.getString(0);
					// populate category text
					publishProgress(3);
				}
				cursor.close();

				// populate website and facebook urls
				publishProgress(4);

				// average rating
				CommentDao commentDao = new CommentDao(database);
				cursor = commentDao.getAverageRatingByLcoStore(storeId);
				if (cursor.moveToFirst())
				{
					// With no row the rating keeps its previous value, 0 on the first run.
					rating = cursor.getFloat(0);
				}
				cursor.close();

				// populate rating bar
				publishProgress(5);

				cursor = commentDao.getCommentTexts(storeId);

				// update the all-review button color by comment count
				cursor.moveToLast();
				// As in loadComments, the row count decides between progress 6 (grey button) and 7
				// (red button).
				commentCount = cursor.getCount();
				if (commentCount == 0)
				{
					// no comments
					publishProgress(6);
				} else
				{
					// at least one comment
					publishProgress(7);
				}
				cursor.close();

				// check if there is any feature
				publishProgress(8);
				
				// The local coupon is read first; with a network the server is asked for an update
				// whatever the local result was.
				coupon = loadCoupon(database);

				if (AppUtils.isNetworkAvailable(context))
				{
					String couponData = "";
					// Always Check Coupon for update or new
					if (coupon != null)
					{
						// A stored coupon sends its own store id and last update date; without
						// one, storeId and the literal text "null" are sent.
						couponData = fetchCouponFromServer(coupon.getStoreId(), coupon.getLastUpdatedDate());
					} else
					{
						couponData = fetchCouponFromServer(storeId + "", "null");
					}

					if (couponData.contains("Coupon_data"))
					{
						CouponBean couponNew = parseCoupon(couponData);
						if (couponNew != null)
						{
							CouponDao couponDao = new CouponDao(database);
							String imageName = new AppUtils().removeExtension(couponNew.getCouponImage());
							// Insert when nothing valid was stored locally, otherwise update; the
							// image name is saved without its extension.
							if (coupon == null)
							{
								couponDao.insertCoupon(couponNew.getId(), couponNew.getStoreId(),
										couponNew.getPinCode(), couponNew.getExpireDate(),
										couponNew.getApplicationId(), couponNew.getInsertedDate(), couponNew.getLastUpdatedDate(),
										imageName, couponNew.getCouponInfo(), couponNew.getCouponPoint(),
										couponNew.getCouponInfoToShow());
							} else
							{
								couponDao.updateCoupon(couponNew.getId(), couponNew.getStoreId(),
										couponNew.getPinCode(), couponNew.getExpireDate(),
										couponNew.getApplicationId(), couponNew.getInsertedDate(), couponNew.getLastUpdatedDate(),
										imageName, couponNew.getCouponInfo(), couponNew.getCouponPoint(),
										couponNew.getCouponInfoToShow());
							}
							coupon = couponNew;
						}
					}
				}

				// create_coupon "0" overrides any local or server coupon, so the button stays
				// hidden.
				if (create_coupon.equals("0"))
				{
					coupon = null;
				}

				// populate coupon button
				publishProgress(9);

				mapCode = dataApp.getStringValue("Code" + appId);
				Log.d(TAG, "MAP: " + mapCode + ": " + coordinates);
				// Map setup needs both a code and coordinates; otherwise progress 11 hides the map
				// views and no surface listener is set.
				boolean validMap = (mapCode.length() > 0 & coordinates.length() > 0);
				if (validMap)
				{
					// The downloaded package folder for mapCode is registered before the surface
					// listener is set on the holder.
					SKPackageManager.getInstance().addOfflinePackage(
							TravelDoorConstants.getMapResDirectory() + "downloadeds/", mapCode);

					mapViewHolder = (SKMapViewHolder) findViewById(R.id.store_map);
					mapViewHolder.setMapSurfaceListener(StoreWithMapActivity.this);
					Log.i(TAG, "Added surface listener");
				} else
				{
					// hide map
					publishProgress(11);
				}
				
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (databaseHelper != null)
				{
					databaseHelper.closeDatabase();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			// A new dialog is shown for each load and dismissed in onPostExecute.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_",
					dataApp.getCodePreference("lan")) + "...");
			progressDialog.show();
			Log.i(TAG, "enter LoadStoreInfo ");
		}

		/**
		 * Runs on the UI thread for each publishProgress code; the fields it reads were written by
		 * loadStoreInfo before that code was published.
		 */
		protected void handleProgress(Integer... args)
		{
			switch (args[0])
			{
				case 0: // title
					titleText.setText(storeName);
					
					// shrink the title font when it wraps past two lines
					titleText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							ViewTreeObserver obs = titleText.getViewTreeObserver();
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							{
								obs.removeGlobalOnLayoutListener(this);
							} else
							{
								obs.removeOnGlobalLayoutListener(this);
							}

							int lineCount = titleText.getLineCount();
							if (lineCount > 2)
							{
								titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							}
						}
					});
					break;

				case 1: // address and description
					if (storeInfo.contains("<") && storeInfo.contains(">"))
					{
						// Tags are removed by pattern: "<b>1-2</b> Main" becomes "1-2 Main".
						String noHtmlTag = storeInfo.replaceAll("<[^>]*>", "");
						addressText.setText(noHtmlTag);
					} else
					{
						addressText.setText(storeInfo);
					}

					if (!(overview.equals("null")))
					{
						try
						{

							Log.i(TAG, "store_summary " + overview);

							if (overview.contains("<") && overview.contains(">"))
							{
								// An overview that looks like HTML is rendered with Html.fromHtml
								// and its links are made clickable; plain text is set as it is.
								descriptionText.setText(Html.fromHtml(overview));
								descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
							} else
							{
								descriptionText.setText(overview);
							}

						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// if more than 4 lines, cut after the fourth line and end with "..."
					addressText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							ViewTreeObserver obs = addressText.getViewTreeObserver();
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							{
								obs.removeGlobalOnLayoutListener(this);
							} else
							{
								obs.removeOnGlobalLayoutListener(this);
							}

							int lineCount = addressText.getLineCount();
							if (lineCount > 4)
							{
								Log.d(TAG, "Line[" + addressText.getLineCount() + "]" + addressText.getText());
								// Example: if the fourth line ends at character 180, the first 177
								// characters are kept and "..." is appended, so the text ends
								// where line four ended.
								int endOfLastLine = addressText.getLayout().getLineEnd(3);
								String linesWithDots = addressText.getText().subSequence(0, endOfLastLine - 3) + "...";
								addressText.setText(linesWithDots);
							}
						}
					});
					break;

				case 2:
					// Picks the heart to match the stored state; onClick keeps it in step when the
					// user toggles.
					if (isBookmarked)
					{
						bookmarkIcon.setImageDrawable(AppUtils.getDrawableCompat(getResources(),
								R.drawable.store_ic_heart_red, null));
					} else
					{
						bookmarkIcon.setImageDrawable(AppUtils.getDrawableCompat(getResources(),
								R.drawable.store_ic_heart_grey, null));
					}
					break;

				case 3: // category
					categoryText.setText(categoryLabel);
					break;

				case 4: // website and facebook urls
					if (websiteUrl.equals(""))
						websiteLayout.setVisibility(View.GONE);
					else
						websiteUrlText.setText(websiteUrl);

					if (facebookUrl.equals(""))
						facebookLayout.setVisibility(View.GONE);
					else
						facebookUrlText.setText(facebookUrl);
					break;

				case 5: // rating bar
					// A step of 0.1 lets an average such as 3.7 show as a partial star.
					ratingBar.setStepSize(0.1f);
					ratingBar.setRating(rating);
					// The caller's list (SearchActivity, request 21) shows this rating on return.
					setResult(RESULT_OK, new Intent().putExtra("LCO_Store_id", storeId).putExtra("store_rating", rating));
					break;

				case 6:
					// no comments

					GradientDrawable allCommentBackground;
					allCommentBackground = (GradientDrawable) ResourcesCompat.getDrawable(
							getResources(), R.drawable.store_rect_btn_grey, null);
					allReviewButton.setBackground(allCommentBackground);
					allReviewButton.setTextColor(ContextCompat.getColor(context,
							R.color.store_button_grey));
					break;
				case 7:
					// at least one comment

					allCommentBackground = (GradientDrawable) ResourcesCompat.getDrawable(
							getResources(), R.drawable.store_rect_btn, null);
					allReviewButton.setBackground(allCommentBackground);
					allReviewButton.setTextColor(ContextCompat.getColor(context,
							R.color.store_button_red));
					break;
				case 8:
					// feature

					if (featureId.equals("null") || featureId.equals("") || featureId.equals("0"))
						featureButton.setVisibility(View.GONE);
					else
						featureButton.setVisibility(View.VISIBLE);
					break;
				case 9:
					// coupon
					if (coupon == null)
					{
						// With no coupon the button is hidden and its listener removed.
						couponButton.setVisibility(View.GONE);
						couponButton.setOnClickListener(null);
					} else
					{
						couponButton.setVisibility(View.VISIBLE);
					}
					break;

				case 11: // hide map

					Log.d(TAG, "hide map!");

					// Both the map frame and its tap overlay are hidden, so the map click cannot
					// fire.
					mapLayout.setVisibility(View.GONE);
					mapOverlay.setVisibility(View.GONE);
					break;

				default:
					break;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... args)
		{
			handleProgress(args);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The dialog is closed first; recommendations run only when the store row supplied
			// coordinates, since every distance is measured from them.
			if (progressDialog != null)
				progressDialog.dismiss();

			if (!coordinates.isEmpty())
			{
				RecommendTask recommendTask = new RecommendTask();
				recommendTask.execute();
			} else
			{
				// hide the recommendation section
				findViewById(R.id.recommend_store_layout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends the notification-click report as a GET and only logs the response; an error is printed
	 * and yields an empty result, and nothing is done in onPostExecute.
	 */
	private class PushTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... args)
		{
			String result = "";
			try
			{
				result = AppUtils.httpGetText(args);
				Log.i(TAG, "Push Count to Server Response: " + result);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(String result)
		{

		}
	}
}
