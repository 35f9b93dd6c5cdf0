package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.filter.PopupMenu.OnItemSelectedListener;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import java.util.ArrayList;

/**
 * Map screen. It takes the Skobbler map, navigation, routing, positioning and update callbacks, as
 * well as sensor and filter selection events.
 */
public class MapActivity extends BaseActivity implements
		SensorEventListener,
		OnItemSelectedListener,
		SKMapSurfaceListener,
		SKNavigationListener,
		SKCurrentPositionListener ,
		SKRouteListener,
		SKMapUpdateListener {

	private static String TAG = MapActivity.class.getName();
	private ImageView backButton;
	private ImageView helpImage;
	private TextView categoryTitle;
	private ImageView categoryIcon;
	private ImageView compassView;
	private ImageView categoryButton;
	private SKMapViewHolder mapViewHolder;
	private RelativeLayout rootLayout;
	private Button calloutRightButton;
	private RelativeLayout guideRow;
	private ImageView walkIcon;
	private ImageView driveIcon;
	private TextView walkLabel;
	private TextView driveLabel;
	private View routeSelectorLine;
	private TextView distanceText;
	private TextView durationText;
	private Button naviStopButton;
	private RelativeLayout calloutLayout;
	private ImageView calloutIcon;
	private TextView calloutText;
	private TextView calloutTitle;
	private LocationManager locationManager;
	private RelativeLayout categoryPinLayout;
	private ImageView pinCategoryImage;
	private SKCalloutView calloutView;
	private View calloutContainerView;
	private View categoryPopup;
	private RelativeLayout bottomBarLayout;
	private LinearLayout bottomTitleLayout;
	private TextView bottomSubtitleView;
	private TextView addPinText;
	private DisplayMetrics displayMetrics;
	private RatingBar infoRating;
	private LinearLayout bottomActionLayout;
	private TextView bottomActionView;
	private static String language8;
	private int annotationOffset;
	private float popupOffset;
	private String addToFavText;
	private String routeText;
	private Context context;
	private DataApplication app23;

	private Intent intent;

	private LinearLayout routeModeLayout;
	private LinearLayout driveLayout;

	private RelativeLayout nearbyPanel;

	private RelativeLayout lowerPanel;

	private LinearLayout nearbyLayout;
	private float nearbyPopupHeight;
	private int boxPadding;
	private boolean cameFromStore = false;

	private View groupPopup;
	private RelativeLayout bottomBar;
	private ProgressBar groupTitleLoading;
	private TextView groupTitleText;
	private RelativeLayout groupListLayout;
	private ProgressBar groupListLoading;
	private ListView groupListView;
	private LinearLayout groupRouteLayout;
	private TextView groupRouteText;
	private SKScreenPoint screenCenterPoint;
	private int groupListItemHeight;
	private int groupListMaxHeight;

	String[] itemNames;
	String[] itemCodes;
	int[] itemIcons;
	public ArrayList<CategoryBean> storeList;
	ArrayList<NearbyStoreBean> nearbyStoreList;
	private int gpsState;
	String downloadPath = TravelDoorConstants.getMapResDirectory()
			+ "downloadeds/";
	
	 /*
	  * Looks up the map screen's views and measures popup sizes in the
	  * background, then wires listeners and inflates the popups once done.
	  */
	 private class InitViewsTask extends AsyncTask<String , String, String>{

			protected String initViews(String... params) {
				backButton = (ImageView) findViewById(R.id.slide_menu);
				categoryTitle = (TextView) findViewById(R.id.map_title);
				helpImage = (ImageView) findViewById(R.id.map_help_image);
				categoryIcon = (ImageView) findViewById(R.id.favorite_image);
				compassView = (ImageView) findViewById(R.id.location_btn);
				categoryButton = (ImageView) findViewById(R.id.category_btn);
				calloutRightButton = (Button) findViewById(R.id.category_popup_overlay);
				guideRow = (RelativeLayout) findViewById(R.id.routing_info_layout);
				routeModeLayout = (LinearLayout) findViewById(R.id.map_walk_layout);
				walkIcon = (ImageView) findViewById(R.id.route_walk_img);
				walkLabel = (TextView) findViewById(R.id.route_walk_text);
				driveIcon = (ImageView) findViewById(R.id.route_drive_img);
				driveLabel = (TextView) findViewById(R.id.route_drive_text);
				driveLayout = (LinearLayout) findViewById(R.id.map_drive_layout);
				routeSelectorLine = findViewById(R.id.route_selector_line);
				distanceText = (TextView) findViewById(R.id.map_route_km);
				durationText = (TextView) findViewById(R.id.map_route_minute);
				calloutLayout = (RelativeLayout) findViewById(R.id.start_navi_layout);
				calloutText = (TextView) findViewById(R.id.map_start_navi_text);
				calloutIcon = (ImageView) findViewById(R.id.map_route_close_img);
				naviStopButton = (Button) findViewById(R.id.navi_stop_btn);
				// Pixel sizes are truncated separately, so at density 2.0 the offset is 128 and
				// popupOffset is 128 - 40 = 88.
				annotationOffset = (int) (64 * displayMetrics.density);
				popupOffset = annotationOffset
						- (int) (20 * displayMetrics.density);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A null parent means the pin layout's root layout attributes are dropped.
				categoryPinLayout = (RelativeLayout) inflater.inflate(
						R.layout.pin_category_view, null, false);
				pinCategoryImage = (ImageView) categoryPinLayout
						.findViewById(R.id.pin_category_image);
				// Only the code "001" picks Japanese text here, and every other value gets
				// English. language8 must be non-null before the task runs, or these equals calls
				// throw.
				if (language8.equals("001")) {
					addToFavText = getResources().getString(
							R.string.map_add_to_fav_jp);
					routeText = getResources()
							.getString(R.string.map_route_jp);
				} else {
					addToFavText = getResources().getString(
							R.string.map_add_to_fav_en);
					routeText = getResources()
							.getString(R.string.map_route_en);
				}
				nearbyPanel = (RelativeLayout) findViewById(R.id.map_nearby_trigger);
				lowerPanel = (RelativeLayout) findViewById(R.id.map_nearby_parent_layout);
				nearbyLayout = (LinearLayout) findViewById(R.id.map_nearby_layout);
				nearbyPopupHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 113, getResources()
								.getDisplayMetrics());
				boxPadding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
								.getDisplayMetrics());

				// Without permission, or with GPS off, the location button is greyed and both
				// nearby panels are hidden. The check in onInitFinished only re-greys the icon, so
				// the panels stay hidden from this step.
				if (!AppUtils.hasLocationPermission(MapActivity.this)
						|| !(AppUtils
								.isGpsEnabled(locationManager,
										MapActivity.this,
										false, language8))) {
					compassView.setBackground(AppUtils.getDrawableCompat(
							getResources(),
							R.drawable.gps_grey, null));
					nearbyPanel.setVisibility(View.GONE);
					lowerPanel.setVisibility(View.GONE);
				}
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int centerX = metrics.widthPixels / 2;
				// The anchor point sits at half the screen width and 160dp above the bottom edge.
				// On a 1080x1920 screen at density 3.0 that is (540, 1920 - 480 = 1440).
				int centerY = metrics.heightPixels;
				int extraPadding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 160, metrics);
				centerY -= extraPadding;
				
				screenCenterPoint = new SKScreenPoint(centerX, centerY);
				// Route padding is added twice, once more than the other dimensions.
				int titleHeight = getResources().getDimensionPixelSize(
						R.dimen.map_group_title_height)
						+ getResources().getDimensionPixelSize(
								R.dimen.map_group_route_img)
						+ getResources().getDimensionPixelSize(
								R.dimen.map_group_route_padding)
						+ getResources().getDimensionPixelSize(
								R.dimen.map_group_route_padding);
				// Each list row counts custom_1dp on top of the item height. Multiply this by the
				// row count when sizing the list.
				groupListItemHeight = getResources().getDimensionPixelSize(
						R.dimen.map_group_list_item_height)
						+ getResources().getDimensionPixelSize(
								R.dimen.custom_1dp);
				int paddingY = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
				// Space left for the group list is the anchor height minus the title block and
				// another 100dp. Nothing clamps it, so on a short screen it can reach zero or go
				// negative.
				groupListMaxHeight = centerY - titleHeight
						- paddingY;
			// The returned value carries no data and only completes the AsyncTask contract.
			return "";
				
			}

			/**
			 * Runs after initViews has assigned every view field. Listeners, popups and texts here
			 * rely on those fields, so this must not run before initViews finishes. The argument
			 * is unused.
			 */
			protected void onInitFinished(String strings) {
				if (!AppUtils.hasLocationPermission(MapActivity.this)
						|| !(AppUtils
								.isGpsEnabled(locationManager,
										MapActivity.this,
										false, language8))) {
					compassView.setBackground(AppUtils.getDrawableCompat(
							getResources(),
							R.drawable.gps_grey, null));
				}
				backButton.setOnClickListener(MapActivity.this);
				helpImage.setOnClickListener(MapActivity.this);
				categoryIcon.setOnClickListener(MapActivity.this);
				compassView.setOnClickListener(MapActivity.this);
				categoryButton.setOnClickListener(MapActivity.this);
				calloutRightButton.setOnClickListener(MapActivity.this);
				routeModeLayout.setOnClickListener(MapActivity.this);
				driveLayout.setOnClickListener(MapActivity.this);
				calloutIcon.setOnClickListener(MapActivity.this);
				calloutLayout.setOnClickListener(MapActivity.this);
				nearbyPanel.setOnClickListener(MapActivity.this);

				// calloutView comes from mapViewHolder, so the map view holder must already be
				// assigned when this task finishes.
				calloutView = mapViewHolder.getCalloutView();

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Passing rootLayout with attachToRoot false keeps the popup's root LayoutParams
				// but does not add it to the hierarchy. It has to be added wherever it is shown.
				categoryPopup = inflater.inflate(
						R.layout.map_category_popup, rootLayout, false);
				
				bottomBarLayout = (RelativeLayout) categoryPopup
						.findViewById(R.id.to_store_layout);
				calloutTitle = (TextView) categoryPopup
						.findViewById(R.id.map_store_name);
				infoRating = (RatingBar) categoryPopup
						.findViewById(R.id.map_info_rating);
				bottomActionLayout = (LinearLayout) categoryPopup
						.findViewById(R.id.map_route_layout);
				bottomActionView = (TextView) categoryPopup
						.findViewById(R.id.map_route_text);

				groupPopup = inflater.inflate(
						R.layout.map_group_popup, rootLayout, false);
				bottomBar = (RelativeLayout) groupPopup
						.findViewById(R.id.group_title_layout);
				groupTitleLoading = (ProgressBar) groupPopup
						.findViewById(R.id.group_title_loading);
				groupTitleText = (TextView) groupPopup
						.findViewById(R.id.group_title_text);
				groupListLayout = (RelativeLayout) groupPopup
						.findViewById(R.id.group_list_layout);
				groupListLoading = (ProgressBar) groupPopup
						.findViewById(R.id.group_list_loading);
				groupListView = (ListView) groupPopup
						.findViewById(R.id.group_listview);
				groupRouteLayout = (LinearLayout) groupPopup
						.findViewById(R.id.group_route_layout);
				groupRouteText = (TextView) groupPopup
						.findViewById(R.id.group_route_text);
				calloutContainerView = inflater.inflate(
						R.layout.map_drop_pin_popup, rootLayout, false);
				bottomTitleLayout = (LinearLayout) calloutContainerView
						.findViewById(R.id.map_pin_route_layout);
				bottomSubtitleView = (TextView) calloutContainerView
						.findViewById(R.id.map_pin_route_text);
				addPinText = (TextView) calloutContainerView
						.findViewById(R.id.add_pin_text);

				compassView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						// Here only "002" selects English, and every other code, "001" included,
						// gets the Japanese hint.
						int stringResource = language8.equals("002") ? R.string.map_gps_en
								: R.string.map_gps_jp;
						vibrateAndToast(stringResource);
						return true;
					}
				});

				categoryButton.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						int stringResource = language8.equals("002") ? R.string.map_display_en
								: R.string.map_display_jp;
						vibrateAndToast(stringResource);
						return true;
					}
				});
				// The "jusMapView" extra marks a map opened straight from a store. The back button
				// is set up for that case, and cameFromStore is recorded.
				if (getIntent().getBooleanExtra("jusMapView", false)) {
					setupBackButton();
					cameFromStore = true;
				}

				categoryTitle.setText(AppUtils.getLocalizedString(context,
						"top_map_", app23.getCodePreference("lan")));
				if (language8.equals("001")) {
					walkLabel.setText(getResources().getString(
							R.string.map_walk_jp));
					driveLabel.setText(getResources().getString(
							R.string.map_car_jp));
					calloutText.setText(getResources().getString(
							R.string.map_navi_start_jp));
					naviStopButton.setText(getResources().getString(
							R.string.map_navi_stop_jp));
				} else {
					walkLabel.setText(getResources().getString(
							R.string.map_walk_en));
					driveLabel.setText(getResources().getString(
							R.string.map_car_en));
					calloutText.setText(getResources().getString(
							R.string.map_navi_start_en));
					naviStopButton.setText(getResources().getString(
							R.string.map_navi_stop_en));
				}

				getCurrentAppName();
				setupBottomBar();
				setupTopBar();
				bindHeader();
				// requestLocationUpdates throws SecurityException without location permission.
				// That is why the listener is only registered inside this check.
				if (AppUtils.hasLocationPermission(MapActivity.this)) {
					if (locationManager != null) {
						// Switches the location button icon as GPS is turned on or off
						LocationListener locListener = new LocationListener() {

							@Override
							public void onStatusChanged(String provider,
									int status, Bundle extras) {

							}

							@Override
							public void onProviderEnabled(String provider) {
								// "gps" is the value of LocationManager.GPS_PROVIDER, so events
								// from other providers leave the icon alone.
								if (provider.equals("gps")) {
									compassView
											.setBackground(AppUtils.getDrawableCompat(getResources(),
													R.drawable.gps_white_ripple,
													null));
								}
							}

							@Override
							public void onProviderDisabled(String provider) {
								if (provider.equals("gps")) {
									// The grey icon is applied only while gpsState is 0. Enabling
									// the provider always restores the white icon, whatever
									// gpsState holds.
									if (gpsState == 0) {
										compassView
												.setBackground(AppUtils.getDrawableCompat(getResources(),
														R.drawable.gps_grey,
														null));
									}
								}

							}

							@Override
							public void onLocationChanged(Location location) {

							}
						};

						// With a zero interval and zero distance, updates are not throttled. Fixes
						// are ignored by the empty onLocationChanged, and the listener serves only
						// to report the provider being switched on or off.
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0, locListener);
					}
				}
			}

			@Override
			protected String doInBackground(String... params) {
					return initViews(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onInitFinished(result);
			}
			
	 }
}
