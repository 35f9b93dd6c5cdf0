package com.draledor.traveldoor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.filter.MenuItem2;
import com.draledor.traveldoor.filter.PopupMenu;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.navigation.SKNavigationManager;
import com.skobbler.ngx.navigation.SKNavigationSettings;
import com.skobbler.ngx.navigation.SKNavigationState;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.positioner.SKCurrentPositionProvider;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import com.skobbler.ngx.versioning.SKVersioningManager;
import java.util.ArrayList;

public class MapActivity extends SlideMenuTabActivity implements SensorEventListener, PopupMenu.OnItemSelectedListener, SKMapSurfaceListener,SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener
{

	private static String TAG = MapActivity.class.getName();
	private static String language;
	private SKMapViewHolder mapViewHolder;
	private SKMapSurfaceView mapView;
	private SKCurrentPositionProvider positionProvider;
	private SKPosition currentPosition;
    private boolean nearbyMode;
	private int gpsState; // 0 : off, 1: on, 2: on & heading

	public ArrayList<CategoryBean> bookmarkItems;
	ArrayList<NearbyStoreBean> nearbyStores;
	private ArrayList<String> pendingNames;

	//Context
	private Context context;

	// categories
	String categoryLabels[];

	//Building layouts
	private RelativeLayout rootLayout;

	//Variables
	private int categoryId2;
	private String cityCode;
	private Intent intent;
	private DataApplication app23;
	private SKCoordinate startCoordinate;
	private SKCoordinate endCoordinate;
	private LocationManager locationManager;
	private boolean isPaused=false;
	private boolean isNavigating=false;

	// Menu categories
	String[] categories;
	private boolean cameFromStore=false;
	int[] bubbleBounds;
	int arrowBounds[];
	private boolean hasBookmarkedStore;
	private ImageView categoryButton;
	private ImageView compassView;
	private RelativeLayout guideRow;
	private LinearLayout driveLayout;
	private ImageView walkIcon;
	private ImageView driveIcon;
	private TextView walkLabel;
	private TextView driveLabel;
	private View routeSelectorLine;
	// Navigation
	private int routeMode;
	private ImageView calloutIcon;
	private Button naviStopButton;
	private boolean naviActive;
	private Boolean hideSpecial;
	private Button calloutRightButton;

	//Nearby
	private RelativeLayout nearbyPanel;
	private RelativeLayout lowerPanel;
	private float nearbyPopupHeight;
	private DisplayMetrics displayMetrics;
	private ArrayList<SKAnnotation> annotations;
	private int boxPadding;
	private boolean nearbyEnabled, nearbyInitialized = false;
	/*location string compared with the current position to detect movement*/
	private String lastLocationString;
	/*if true nearby stores are currenly loading*/
	private boolean loading;

	public ArrayList<CategoryBean> storeList;



	String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
	static class StoreItemHolder
	{
		public ImageView categoryIcon;
		public TextView nameText;
		public RatingBar ratingBar;
	}

	@Override
	public void onBackPressed()
	{
		// While navigating, back only stops navigation and keeps the activity open.
		if(naviActive) {
			stopNavigationMode(false);
		} else{

			if(cameFromStore) {

				// Only a launch flagged by the store screen reopens that store; any other store
				// launch just closes.
				if(getIntent().getBooleanExtra("fromStoreActivity", false)){
					startActivity(AppUtils.buildStoreIntent(getIntent(), getApplication()));

				}
				finish();
			} else {
				startActivity(new Intent(getApplicationContext(), TopActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onBoundingBoxImageRendered(int i) {

	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		switch(view.getId())
		{
			case R.id.location_btn:
				if(gpsState == 0) /*GPS is off, turn it on*/
				{
					// While permission is missing, the branch breaks out before updateGpsButton,
					// so gpsState stays 0 until the button is pressed again.
					if(!AppUtils.hasFineLocationPermission(this))
                    {
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							// The dialog asks first; the request is sent only if the user
							// confirms. Code 1001 marks the location request, kept apart from 1000
							// for storage.
							AppUtils.showConfirmDialog(context,language,AppUtils.getLocalizedString(context,"permission_location_current_", language), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ActivityCompat.requestPermissions(MapActivity.this, TravelDoorConstants._requiredMarashmallowPermissions,1001);
								}
							},new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

								}
							});
							break;

						}
						else
						{
							ActivityCompat.requestPermissions(this, TravelDoorConstants._requiredMarashmallowPermissions,1001);
							break;

						}


                    }
					else   // if permission granted
                    {
                        // The early return skips updateGpsButton, leaving the button in its off
                        // state.
                        if (!AppUtils.isGpsEnabled(locationManager, this, true,language))
                            return;

                        String otherCurrentLoc = getCurrentLocationText();
                        Log.i("location_btn", "otherCurrentLoc : " + otherCurrentLoc);
                        SKCoordinate lastLoc = null;
                        // SK's own fix is preferred; the other provider's location text is used
                        // only when SK has none.
                        if(currentPosition != null && mapView != null) // if we can get location from SK directly
                        {
                            Log.i("location_btn", "current location from SK currentPosition");

                            mapView.centerMapOnCurrentPositionSmooth(18, 1000);
                            gpsState = 1;
                            mapView.getMapSettings().setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);


                            app23.setGpsLocationLatitude(String.valueOf(currentPosition.getCoordinate().getLatitude()));
                            app23.setGpsLocationLongitude(String.valueOf(currentPosition.getCoordinate().getLongitude()));
                        }
                        else if(otherCurrentLoc.length()>0) // if we can get location from other provider directly
                        {
                            try {
                                // restart the provider to get location updates
                                positionProvider.requestLocationUpdates(true, true, true);


                                // Any parse or map failure is caught, leaving gpsState unchanged
                                // at 0.
                                lastLoc = AppUtils.parseCoordinate(otherCurrentLoc);

                                mapView.setPositionAsCurrent(lastLoc, 10.0f, false);
                                mapView.centerMapOnPositionSmooth(lastLoc, 1000);
                                gpsState = 1;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            Toast.makeText(this, AppUtils.getLocalizedString(this, "skmap_no_current_location_", language),Toast.LENGTH_SHORT).show();
                        }
                    }
				}
				else if(gpsState == 1) // GPS is on, turn location tracking on
				{
					gpsState = 2;
					mapView.getMapSettings().setFollowerMode(SKMapSettings.SKMapFollowerMode.POSITION_PLUS_HEADING);
					registerSensor();
				}
				else
				{
					resetGuide();
					mapView.getMapSettings().setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);
					mapView.rotateTheMapToNorth();
				}
				updateGpsButton(gpsState);
				break;

			case R.id.slide_menu:
				super.showSlideMenu(context, false);
				break;
			///case for walk mode in navi panel
			case R.id.map_walk_layout:

				// The selector line slides only when the mode actually changes, but the route is
				// recalculated on every tap.
				if(routeMode == 1) {
					TranslateAnimation animation = new TranslateAnimation(routeSelectorLine.getWidth(), 0.0f, 0.0f, 0.0f);
					animation.setDuration(200);
					// FillAfter keeps the line at its end offset once the animation finishes.
					animation.setFillAfter(true);
					routeSelectorLine.startAnimation(animation);
				}

				walkIcon.setImageResource(R.drawable.map_walk_selected);
				walkLabel.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));
				driveIcon.setImageResource(R.drawable.map_drive_unselected);
				driveLabel.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));

				routeMode = 0;
				calculateRoute(0, startCoordinate, endCoordinate);
				break;
			//case for Car mode in navi panel
			case R.id.map_drive_layout:

				if(routeMode == 0) {
					TranslateAnimation animation = new TranslateAnimation(0, routeSelectorLine.getWidth(), 0.0f, 0.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					routeSelectorLine.startAnimation(animation);
				}

				walkIcon.setImageResource(R.drawable.map_walk_unselected);
				walkLabel.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));
				driveIcon.setImageResource(R.drawable.map_drive_selected);
				driveLabel.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));

				routeMode = 1;
				calculateRoute(1, startCoordinate, endCoordinate);
				break;
			case R.id.map_route_close_img:
				clearRoute();
				break;
			case R.id.category_popup_overlay:
				calloutRightButton.setVisibility(View.GONE);
				categoryButton.setBackgroundResource(R.drawable.mcategory_white);
				break;
			//help button is pressed, show the guide
			case R.id.map_help_image:
				clearRoute();
				hideCallout();
				showMapGuide();
				break;
			case R.id.back:
				onBackPressed();
				break;
			case R.id.start_navi_layout:

				SKNavigationSettings navigationSettings = new SKNavigationSettings();
				navigationSettings.setNavigationType(SKNavigationSettings.SKNavigationType.REAL);
				navigationSettings.setShowRealGPSPositions(true); // show current location on navigation
				navigationSettings.setSplitRouteEnabled(true);  // split image when navigation mode

				// Only walk mode sets pedestrian navigation; drive mode keeps the settings'
				// default mode.
				if(routeMode == 0)
					navigationSettings.setNavigationMode(SKNavigationSettings.SKNavigationMode.PEDESTRIAN);

				SKNavigationManager navigationManager = SKNavigationManager.getInstance();
				navigationManager.setMapView(mapView);
				navigationManager.setNavigationListener(this);
				navigationManager.startNavigation(navigationSettings); // start navigation is called

				naviActive = true;
				naviStopButton.setVisibility(View.VISIBLE);
				naviStopButton.setOnClickListener(this);
				calloutIcon.setVisibility(View.GONE);
				guideRow.setVisibility(View.GONE);
				compassView.setVisibility(View.GONE);
				categoryButton.setVisibility(View.GONE);
				mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_3D);
				// The screen stays on only while the stop button is visible during navigation.
				naviStopButton.setKeepScreenOn(true);

				break;
			case R.id.navi_stop_btn:
				stopNavigationMode(false);
				break;
			case R.id.favorite_image:
				startActivity(createIntent(FavoriteActivity.class));
				break;
			case R.id.map_nearby_trigger:

				// Each tap flips the mode, so the animation direction alternates with it.
				nearbyMode = !nearbyMode;

				Log.i("test", "nearby store click with " + nearbyMode);

				ArrayList<Animator> animationList = new ArrayList<Animator>();

				//popup is down, push up

				if(nearbyMode)
				{


					// The upper panel rises by the popup height while the lower panel slides from
					// that offset to 0; the else branch reverses both moves.
					ObjectAnimator upperAnimation = ObjectAnimator.ofFloat(nearbyPanel, "translationY", -nearbyPopupHeight);
					ObjectAnimator lowerAnimation = ObjectAnimator.ofFloat(lowerPanel, "translationY", nearbyPopupHeight, 0);

					animationList.add(upperAnimation);
					animationList.add(lowerAnimation);

					// Each marker widens the box: topMostPoint ends as the smallest latitude and
					// bottomMostPoint as the largest, both starting from the current position so
					// the user stays inside the fitted area.
					if(annotations != null)  {

						double topMostPoint = currentPosition.getCoordinate().getLatitude();
						double leftMostPoint = currentPosition.getCoordinate().getLongitude();
						double bottomMostPoint = currentPosition.getCoordinate().getLatitude();
						double rightMostPoint = currentPosition.getCoordinate().getLongitude();

						for(int i = 0; i < annotations.size(); i++) {
							mapView.addAnnotation(annotations.get(i), SKAnimationSettings.ANIMATION_POP_OUT);

							double markerLatitude = annotations.get(i).getLocation().getLatitude();
							double markerLongitude = annotations.get(i).getLocation().getLongitude();

							if(markerLatitude < topMostPoint) topMostPoint = markerLatitude;
							if(markerLongitude < leftMostPoint) leftMostPoint = markerLongitude;
							if(markerLatitude > bottomMostPoint) bottomMostPoint = markerLatitude;
							if(markerLongitude > rightMostPoint) rightMostPoint = markerLongitude;
						}

						// The first edge is pushed out by half the latitude span. With latitudes
						// from 35.0 to 35.2, it becomes 35.0 - 0.1 = 34.9.
						SKBoundingBox boundingBox = new SKBoundingBox(topMostPoint - (bottomMostPoint - topMostPoint)/2, leftMostPoint, bottomMostPoint, rightMostPoint);
						// The popup height is passed as bottom padding so markers are not fitted
						// under the raised nearby panel.
						mapView.fitBoundingBox(boundingBox, boxPadding, (int)nearbyPopupHeight);

						updateImpressTimes();



					}

				}
				else //popup is up, push down
				{
					ObjectAnimator upperAnimation = ObjectAnimator.ofFloat(nearbyPanel, "translationY", 0);
					ObjectAnimator lowerAnimation = ObjectAnimator.ofFloat(lowerPanel, "translationY", 0, nearbyPopupHeight);

					animationList.add(upperAnimation);
					animationList.add(lowerAnimation);
					clearListAnnotations(false);


				}

				// The lower panel is made visible before the animation starts so its slide can be
				// seen.
				lowerPanel.setVisibility(View.VISIBLE);
				ObjectAnimator[] animationArray = animationList.toArray(new ObjectAnimator[animationList.size()]);
				AnimatorSet animations = new AnimatorSet();
				animations.playTogether(animationArray);
				animations.setDuration(300);
				animations.start();

				break;
			case R.id.category_btn:

				final View anchor = view;
				categoryButton.setBackgroundResource(R.drawable.mcatergory_blue);
				calloutRightButton.setVisibility(View.VISIBLE);
				int size = storeList.size();
				boolean hadNearby = hasNearbyStores();

				final PopupMenu popupMenu1 = new PopupMenu(this);
				popupMenu1.setOnItemClickListener( this);
				// add listener for dismiss event
				popupMenu1.setOnDismissListener(new PopupWindow.OnDismissListener() {
					// change button when popup is dismissed
					@Override
					public void onDismiss() {
						calloutRightButton.setVisibility(View.GONE);
						categoryButton.setBackgroundResource(R.drawable.mcategory_white);
					}
				});

				// add submenu items
				if(size > 1 || (hadNearby && size > 0)) {
					// The Japanese label is used only when the "lan" preference equals "001"; any
					// other value gets the English label.
					if(app23.getCodePreference("lan").equals("001"))
						popupMenu1.addItem(0, getString(R.string.map_popover_alldisplay_jp)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_all, null));
					else
						popupMenu1.addItem(0, getString(R.string.map_popover_alldisplay_en)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_all, null));
				}

				Boolean needOth = false;
				for(int i = 0;i < size;i++)
				{
					CategoryBean sItem = storeList.get(i);
					// getIdentifier returns 0 when no drawable has this name, which falls through
					// to the ca_others icon below.
					int catId = getResources().getIdentifier(sItem.iconName,"drawable", getPackageName());
					boolean isTour = isTourCategory(sItem.name);

					if(isTour && (sItem.iconName == null || sItem.iconName.length() <= 0))
					{
						catId = R.drawable.ca_tour_package;
					}
					// Hidden tour categories are skipped before the last-index checks, so a hidden
					// last entry also skips adding the bookmark and nearby items.
					if(hideSpecial && isTour) continue;

					// Bookmark (id 2) and nearby (id 1) go just before a trailing "others"
					// category so that it stays at the bottom; otherwise they are appended after
					// the last category.
					if(i == size - 1) {
						if(sItem.name.equalsIgnoreCase(getResources().getString(R.string.general_others_jp)) || sItem.name.equalsIgnoreCase(getResources().getString(R.string.general_others_en))) {
							if(hasBookmarkedStore) popupMenu1.addItem(2,
									AppUtils.getLocalizedString(context, "cat_bookmark_", language)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_bookmark, null));
							if(hadNearby) popupMenu1.addItem(1, getString(R.string.cat_wifi)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_wifi, null));
						}
						else {
							needOth = true;
						}
					}

					// A failed icon lookup drops only this category's icon; the loop carries on
					// with the rest.
					try {
						MenuItem2 item_sub = popupMenu1.addItem(sItem.id, sItem.name);
						if (catId != 0) {
							item_sub.setIcon(AppUtils.getDrawableCompat(getResources(),catId, null));
						} else {
							item_sub.setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_others, null));
						}
					} catch(Exception e) {
						System.err.println("error occur: cannot get image for category " + e.getMessage());
					}

					if(i == size - 1 && needOth) {
						if(hasBookmarkedStore) popupMenu1.addItem(2,
								AppUtils.getLocalizedString(context, "cat_bookmark_", language)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_bookmark, null));
						if(hadNearby) popupMenu1.addItem(1, getString(R.string.cat_wifi)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_wifi, null));
						needOth=false;
					}
				}
				// show menu popup at specific anchor
				popupMenu1.show(anchor);

				break;
		}
	}

	@Override
	public void onCompassSelected() {

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		super.setupTabBar();
		super.highlightTab(3);
		super.setupSlideMenu(this, false);


		context=this;
		app23 = (DataApplication) getApplication();
		app23.setReady(false);

		super.highlightTab(3);
		SKMaps.getInstance().setConnectivityMode((byte) 1);

		language = app23.getCodePreference("lan");

		categoryId2 = app23.getNumberPreference("CurrentAppId");
		cityCode = app23.getStringPreferenceOrMinusOne("CityCode");

		pendingNames=new ArrayList<String>();
		displayMetrics = getResources().getDisplayMetrics();

		rootLayout = (RelativeLayout)findViewById(R.id.default_map_root);

		// Check Storage permission
		if(!AppUtils.hasStoragePermission(context))
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Code 1000 marks the storage request, kept apart from location's 1001.
				AppUtils.showConfirmDialog(context,language,AppUtils.getLocalizedString(context,"permission_storage_map_res_", language), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ActivityCompat.requestPermissions(MapActivity.this, TravelDoorConstants._requiredPermissions,1000);
					}
				},new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

			}
			else
			{
				ActivityCompat.requestPermissions(this, TravelDoorConstants._requiredPermissions,1000);
			}
		}
		else
		{
			nearbyEnabled = AppUtils.isRegionGroupFour();



			positionProvider = new SKCurrentPositionProvider(this);
			positionProvider.setCurrentPositionListener(this);
			// locationManager is obtained only with fine location permission, so it may stay null
			// here.
			if (locationManager == null && AppUtils.hasFineLocationPermission(this))
			{
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				// GPS is preferred and network is the fallback; with neither, no updates are
				// requested.
				if(AppUtils.hasGpsProvider(locationManager))
					positionProvider.requestLocationUpdates(true, false, true);
				else if(AppUtils.hasNetworkProvider(locationManager))
					positionProvider.requestLocationUpdates(false, true, true);
			}



			String blockName = app23.getStringValue("Code" + categoryId2);
			Log.i("MapActivity", "MapCode: " + blockName);
			// isNavigating is true only when the offline package for this map code was found and
			// registered.
			if(blockName.length() > 0) // if map code exist
			{
				if(AppUtils.isMapPackageInstalled(blockName)) // if map code exist in directory
				{
					SKPackageManager.getInstance().addOfflinePackage(downloadPath, blockName);
					isNavigating = true;
				}
				else
				{
					Log.i("Test","MapCode file does not exist!!!");
					showDownloadDialog();
					isNavigating=false;
				}
			}
			else
			{
				Log.i("Test","MapCode length is empty!!!");
				showDownloadDialog();
				isNavigating=false;
			}


			mapViewHolder = (SKMapViewHolder)findViewById(R.id.map_surface_holder);
			mapViewHolder.setMapSurfaceListener(this);
			SKVersioningManager.getInstance().setMapUpdateListener(this);

			new InitViewsTask().execute("");
			sendEvent("pages", TravelDoorConstants.screenMap,"");
		}
	}

	@Override
	public void onCurrentPositionSelected() {
	}

	@Override
	public void onCurrentPositionUpdate(SKPosition currentPosition) {
		this.currentPosition = currentPosition;
		// Positions that arrive before the map surface exists are stored but not reported or
		// shown.
		if(mapView != null)
		{
			SKPositionerManager.getInstance().reportNewGPSPosition(this.currentPosition);
			mapView.getMapSettings().setCurrentPositionShown(true);
			String currentLocationString = AppUtils.positionToString(currentPosition);
			/*start nearby stores loading task only if the function is enabled*/
			if(nearbyEnabled)
			{
				/*check if we should load nearby stores*/
				if(!nearbyInitialized)
				{
					nearbyInitialized = true;
					Log.i(TAG, "No last know location so create Nearby stores");
					new NearbyStoreLoadTask(this.currentPosition.getCoordinate().getLatitude(),this.currentPosition.getCoordinate().getLongitude(), false).execute("");
				}
				else
				{

					// Movement is measured against lastLocationString, and a reload is skipped
					// while one is already running.
					if(AppUtils.getDistanceBetween(currentLocationString, lastLocationString) > 0.05) /*moved for over 50m, load stores*/
					{

						Log.i(TAG, "Current Location: " + currentLocationString + " acc:" + currentPosition.getHorizontalAccuracy());
						Log.i(TAG, "Moved 50m so updated nearby stores");

						if(!loading)
						{
							loading = true;
							new NearbyStoreLoadTask(this.currentPosition.getCoordinate().getLatitude(),this.currentPosition.getCoordinate().getLongitude(), false).execute("");
						}
					}
				}
			}
		}
	}

	@Override
	public void onCustomPOISelected(SKMapCustomPOI arg0) {

	}

	@Override
	public void onDestinationReached() {
		stopNavigationMode(true);
	}

	@Override
	protected void onDestroy()
	{
		// Updates are stopped before teardown so no position callback reaches a destroyed
		// activity.
		if(positionProvider != null) positionProvider.stopLocationUpdates();
		super.onDestroy();
		// A failure while destroying the SDK is logged rather than allowed to crash teardown.
		try {
			SKMaps.getInstance().destroySKMaps();
		} catch (Exception e) {
		e.printStackTrace();
		}

	}

	@Override
	public void onDoubleTap(SKScreenPoint arg0) {

	}

	@Override
	public void onFreeDriveUpdated(String countryCode, String streetName, String referenceName, SKNavigationState.SKStreetType streetType, double currentSpeed, double speedLimitForCurrentStreet) {

	}

	@Override
	public void onGLInitializationError(String arg0) {
		Log.e("MapActivity", "onGLInitializationError: " + arg0);
	}

	@Override
	public void onInternationalisationCalled(int arg0) {

	}

	@Override
	public void onInternetConnectionNeeded() {

	}

	@Override
	public void onLongPress(SKScreenPoint point) {
		// mapView is null until the surface is ready, so early long presses are ignored.
		if(mapView != null)
		{
			SKCoordinate latLng = mapView.pointToCoordinate(point);
			addPinAt(latLng,false);
		}
	}

	@Override
	public void onMapActionDown(SKScreenPoint skScreenPoint) {

	}

	@Override
	public void onMapActionUp(SKScreenPoint skScreenPoint) {

	}

	@Override
	public void onMapPOISelected(SKMapPOI skMapPOI) {

	}

	@Override
	public void onMapRegionChangeEnded(SKCoordinateRegion arg0) {

	}

	@Override
	public void onMapRegionChangeStarted(SKCoordinateRegion arg0) {

	}

	@Override
	public void onMapRegionChanged(SKCoordinateRegion arg0) {

	}

	@Override
	public void onMapVersionSet(int arg0) {
		Log.e("onMapVersionSet", "NEW VERSION: " + arg0);
	}

	@Override
	public void onNewVersionDetected(int arg0) {
		Log.e("onNewVersionDetected", "NEW VERSION: " + arg0);
	}

	@Override

	public void onNoNewVersionDetected()
	{
		Log.e("onNoNewVersionDetected", "NO NEW VERSION! ");
	}


}
