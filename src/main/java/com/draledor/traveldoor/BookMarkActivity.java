package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Area;
import com.draledor.traveldoor.bean.BookmarkItem;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.StoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.AudioAdvisor;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DbQueries;
import com.draledor.traveldoor.utils.FlipAnimation;
import com.draledor.traveldoor.utils.MapOptionsDialog;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKAdvisorSettings;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.navigation.SKNavigationManager;
import com.skobbler.ngx.navigation.SKNavigationSettings;
import com.skobbler.ngx.navigation.SKNavigationState;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.packages.SKPackageURLInfo;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.positioner.SKCurrentPositionProvider;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteInfo;
import com.skobbler.ngx.routing.SKRouteJsonAnswer;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.routing.SKRouteSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, Android location updates, map surface events, SK
 * positioning, routing and navigation, so all of these callbacks share the fields below. Most of
 * the SK callbacks are left empty.
 */
public class BookMarkActivity extends SlideMenuTabActivity implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, SKMapSurfaceListener,
        SKNavigationListener, SKCurrentPositionListener, SKRouteListener {
    private ListView listView;
    private RelativeLayout switchLeftLayout;
    private RelativeLayout switchRightLayout;
    private View listLayout;
    private View mapLayout;
    private BookmarkAdapter adapter;
    public ProgressDialog loadingDialog;
    public Context context;
    private TextView switchLeftText;
    private TextView switchRightText;
    public int appId;
    public String promoText;
    public DatabaseHelper dbHelper;
    private String cityCode;
    private LinearLayout switcherLayout;
    public DataApplication appData;
    private int leftSwitchDrawable;
    private int rightSwitchDrawable;
    private LinearLayout emptyLayout;
    /**
     * Items for the ranking tab, in rank order, built by WishLoadTask. It stays null until the
     * first load, and several methods test for null to decide whether a load is still needed.
     */
    private ArrayList<BookmarkItem> rankingItems;
    /**
     * Ranking items keyed by store id, so a tapped store pin, whose annotation id is the store id,
     * finds its item without a scan.
     */
    private HashMap<Integer, BookmarkItem> rankingById;
    /**
     * Items for the favorites tab, built by FavoriteLoadTask. It is null until the first load, and
     * then holds only the rows that passed the category filter.
     */
    private ArrayList<BookmarkItem> favoriteItems;
    /**
     * Favorite items keyed by store id, read by onAnnotationSelected and getSelectedPinResource
     * when the favorites tab is showing.
     */
    private HashMap<Integer, BookmarkItem> favoriteById;
    /**
     * Number of rows the bookmark cursor returned, counted before filtering. FavoriteLoadTask
     * returns it, and a value of 0 switches the screen to the empty-state layout.
     */
    private int favoriteCount = 0;
    /**
     * Flip animation between the list and map panels. showBookmarkData plays it forward, and
     * onClick reverses it when going back to the list.
     */
    private FlipAnimation panelSwitcher;
    private String language;

    /**
     * true selects the ranking tab and false the favorites tab. The launch intent can preset it
     * through the isRankingList extra.
     */
    private boolean showRanking = true;
    /**
     * true while the list panel is shown and false while the map panel is shown. createIntentFor
     * passes it on as isListView.
     */
    private Boolean listMode = true;
    private ImageView mapToggleButton;
    private View flipperView;
    private RelativeLayout bookmarkLayout;
    private ImageView menuButton;
    /**
     * Last known position from the Android LocationManager, kept in static fields so that later
     * instances reuse it. A value of 0.0 for both means unknown, which turns off store distances
     * and the last-known-position routing fallback.
     */
    public static double lastLatitude = 0.0D;
    public static double lastLongitude = 0.0D;

    private DisplayMetrics displayMetrics;
    private LocationManager locationManager;
    private ImageView favButton;
    private Intent launchIntent;
    private ImageView routeCloseButton;
    private String addFavText;
    private TextView dropRouteText;
    private String routeLabel;
    private TextView addPinText;
    /**
     * Text forms of the dropped-pin coordinates, kept in the same order as dropAnnotations.
     * createIntentFor sends their list text as the DropMarkers extra.
     */
    private ArrayList<String> dropCoordinates;
    /**
     * Base of the id range for dropped pins. createDropPin increments it before use, so a dropped
     * pin gets 100001.
     */
    private int dropIdCounter = 100000;
    /**
     * Coordinate of a favorite chosen through onActivityResult. onSurfaceCreated turns it into a
     * dropped pin and then sets it back to null.
     */
    private SKCoordinate pendingCoordinate;
    /**
     * Route travel mode: 0 is walking (pedestrian), 1 is driving, and -1 means no route.
     * clearRouting sets it back to -1.
     */
    private int selectedRoute = -1;
    /**
     * Where the second route point comes from: 0 is the current location, 1 is a dropped pin or a
     * tapped store, 2 is a favorite, and -1 means no route. A value of 1 makes addMapPin and
     * onAnnotationSelected treat the next pin as the destination.
     */
    private int nextRouteLocation = -1;
    /**
     * Route endpoint pins, in the order they were added. Index 0 is the route start that later
     * taps route from.
     */
    private List<SKAnnotation> routeAnnotations;
    /**
     * One "{LatLng:..., PinResource:...}" string per route pin, added by createCategoryAnnotation
     * in the same order as routeAnnotations. createIntentFor sends the list as RouteMarkers, and
     * restoreMapFromIntent parses it back with org.json.
     */
    private ArrayList<String> routeCoordinates;
    /**
     * calculateRoute sets the first endpoint pair here. The walk and drive buttons recalculate
     * from these stored endpoints, and clearRouting nulls them.
     */
    private SKCoordinate routeEnd;
    private SKCoordinate routeStart;
    private LinearLayout walkLayout;
    private TextView walkText;
    private ImageView walkIcon;
    private LinearLayout driveLayout;
    private TextView driveText;
    private ImageView driveIcon;
    private RelativeLayout startNaviLayout;
    private TextView startNaviText;
    private TextView routeKmText;
    private TextView routeMinuteText;
    private RelativeLayout routingInfoLayout;
    private View routeSelectorLine;
    /**
     * SK position source. Its updates arrive in onCurrentPositionUpdate, and onDestroy stops them.
     */
    private SKCurrentPositionProvider positionProvider;
    /**
     * Most recent SK position. routeFromCurrentLocation uses it as the route start and prefers it
     * over the static last latitude and longitude.
     */
    private SKPosition currentPosition;
    String instructionText1;
    String instructionText2;
    private Button naviStopButton;
    /**
     * true between the start-navigation click and stopNavigation. onBackPressed, onStop and the
     * map toggle check it so that navigation ends first.
     */
    private boolean navigating = false;
    /**
     * While true, the next onRouteCalculationCompleted only clears the flag. While false, a
     * completed route also removes dropped pins and bookmark pins from the map.
     */
    private boolean routeCalculating = false;
    /**
     * Set once onSurfaceCreated has a map view. InitTask reads it to decide which of the two
     * restores the map state from the intent.
     */
    private boolean mapReady = false;
    /**
     * Set at the end of InitTask.onPostExecute. onSurfaceCreated reads it to decide whether it
     * should restore the intent's map state itself.
     */
    private boolean initDone = false;
    /**
     * Set when pins should be drawn but mapView is still null. onSurfaceCreated draws them and
     * clears the flag.
     */
    private boolean pendingPinLoad = false;
    private SKMapViewHolder mapViewHolder;
    private SKMapSurfaceView mapView;
    /**
     * Lookup tables filled once by loadDataMaps on a load task's background thread. Each stays
     * null until the first load.
     */
    HashMap<Integer, CategoryBean> categoryBeans;
    HashMap<Integer, CouponBean> promotionBeans;
    HashMap<Integer, Area> cityBeans;
    HashMap<Integer, Float> ratings;
    /**
     * Callout shared by all pins. buildCalloutViews fills it, and it switches between the store
     * popup and the dropped-pin popup.
     */
    private SKCalloutView calloutView = null;
    /**
     * Vertical offset for the callout, computed in InitTask as pinSize minus 20dp.
     */
    private float popupOffset;
    /**
     * Annotation id of the last tapped pin, or -1 after the callout is dismissed. Its range picks
     * the popup type and the pin image used for routing.
     */
    private int selectedId = -1;
    /**
     * InitTask sets this false for partner apps, and that enables filtering by filterCategoryId in
     * both load tasks.
     */
    private boolean showAllCategories = true;
    /**
     * Pin height in pixels, used for annotation offsets. InitTask replaces the starting 128 with
     * 64dp, for example 128 px at density 2.
     */
    private int pinSize = 128;
    private RelativeLayout pinLayout;
    private ImageView pinImage;
    /**
     * Selects the pin_small_ drawables instead of the full-size ones wherever a pin image is
     * chosen.
     */
    private boolean smallPins = false;
    /**
     * Category id used by the load tasks' filter when showAllCategories is false. loadDataMaps
     * sets it together with the ratings map.
     */
    int filterCategoryId = 0;
    private View storePopupView;
    private RelativeLayout toStoreLayout;
    private TextView storeNameText;
    private RatingBar storeRating;
    private LinearLayout routeLayout;
    private TextView routeText;
    private View dropPopupView;
    private LinearLayout dropRouteLayout;
    /**
     * Root category id mapped to its name, used to build the "parent  child" category label on
     * each item.
     */
    private HashMap<Integer, String> categoryNames;
    /**
     * Set in onCreate when the activity is launched in map mode with a MapCenter extra. The next
     * showBookmarkPins then restores that center and zoom once, instead of fitting the pins.
     */
    private boolean restoreMapCenter = false;

    /**
     * Falls back to choosing a pin image by matching a category name against the localized
     * category strings, testing in this order: accommodation, attraction, beauty/spa,
     * entertainment, restaurant, shop, tour, transport. Some tests use contains on the _en string
     * and others use equalsIgnoreCase, so a name that contains the restaurant _en text gets the
     * restaurant pin. A name that matches nothing keeps the "others" pin. A null name throws, and
     * getPinResource catches that.
     */
    private int pinResourceForCategory(String category) {
        int pin = com.draledor.island.R.drawable.pin_ca_others;

        if (smallPins) {
            pin = com.draledor.island.R.drawable.pin_small_ca_others;
        }

        if (category.equalsIgnoreCase(getResources().getString(R.string.cat_accommodation_en))
                || category.equalsIgnoreCase(getResources().getString(R.string.cat_accommodation_jp))) {
            if (smallPins) {
                pin = com.draledor.island.R.drawable.pin_small_ca_ac;
            } else {
                pin = com.draledor.island.R.drawable.pin_ca_ac;
            }
        } else {
            if (category.contains(getResources().getString(R.string.cat_attraction_en))
                    || category.equalsIgnoreCase(getResources().getString(R.string.cat_attraction_jp))) {
                if (smallPins) {
                    pin = com.draledor.island.R.drawable.pin_small_ca_to;
                } else {
                    pin = com.draledor.island.R.drawable.pin_ca_to;
                }
            } else {
                if (category.contains(getResources().getString(R.string.cat_beauty_en))
                        || category.contains(getResources().getString(R.string.cat_spa_en))
                        || category.equalsIgnoreCase(getResources().getString(R.string.cat_beauty_jp))) {
                    if (smallPins) {
                        pin = com.draledor.island.R.drawable.pin_small_ca_rel;
                    } else {
                        pin = com.draledor.island.R.drawable.pin_ca_rel;
                    }
                } else {
                    if (category.equalsIgnoreCase(getResources().getString(R.string.cat_entertainment_en))
                            || category.equalsIgnoreCase(getResources().getString(R.string.cat_entertainment_jp))) {
                        if (smallPins) {
                            pin = com.draledor.island.R.drawable.pin_small_ca_of;
                        } else {
                            pin = com.draledor.island.R.drawable.pin_ca_of;
                        }
                    } else {
                        if (category.contains(getResources().getString(R.string.cat_restaurant_en))
                                || category.equalsIgnoreCase(getResources().getString(R.string.cat_restaurant_jp))) {
                            if (smallPins) {
                                pin = com.draledor.island.R.drawable.pin_small_ca_res;
                            } else {
                                pin = com.draledor.island.R.drawable.pin_ca_res;
                            }
                        } else {
                            if (category.equalsIgnoreCase(getResources().getString(R.string.cat_shop_en))
                                    || category.equalsIgnoreCase(getResources().getString(R.string.cat_shop_jp))) {
                                if (smallPins) {
                                    pin = com.draledor.island.R.drawable.pin_small_ca_sh;
                                } else {
                                    pin = com.draledor.island.R.drawable.pin_ca_sh;
                                }
                            } else {
                                if (category.contains(getResources().getString(R.string.cat_tour_en))
                                        || category.equalsIgnoreCase(getResources().getString(R.string.cat_tour_jp))) {
                                    if (smallPins) {
                                        pin = com.draledor.island.R.drawable.pin_small_ca_tour_package;
                                    } else {
                                        pin = com.draledor.island.R.drawable.pin_ca_tour_package;
                                    }
                                } else {
                                    if (category.equalsIgnoreCase(getResources().getString(R.string.cat_transport_en))
                                            || category.equalsIgnoreCase(getResources().getString(R.string.cat_transport_jp))) {
                                        if (smallPins) {
                                            pin = com.draledor.island.R.drawable.pin_small_ca_mrt;
                                        } else {
                                            pin = com.draledor.island.R.drawable.pin_ca_mrt;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        return pin;
    }

    /**
     * Rebuilds the map from the extras written by createIntentFor: the center and zoom first, then
     * dropped pins or a favorite route, then route markers. With no RouteMarkers it reloads the
     * current tab. routeCalculating is raised first so that a route completed during the restore
     * does not wipe the pins just restored.
     */
    private void restoreMapFromIntent() {
        routeCalculating = true;
        SKAnnotation annotation;
        String mapCenter = launchIntent.getStringExtra("MapCenter");
        SKCoordinate center = AppUtils.parseCoordinate(mapCenter);

        mapView.centerMapOnPosition(center);
        // MapZoom falls back to 12 when missing, the same zoom onSurfaceCreated sets.
        mapView.setZoom(launchIntent.getFloatExtra("MapZoom", 12));

        if (launchIntent.hasExtra("DropMarkers")) {
            try {
                // createDropPin attaches dropAnnotationView, so that view must exist before any
                // dropped pin is made.
                createDropPinView();
                if (dropAnnotations == null) {
                    dropAnnotations = new ArrayList<SKAnnotation>();
                    dropCoordinates = new ArrayList<String>();
                }
                String latLngJsonArr = launchIntent.getStringExtra("DropMarkers");
                JSONArray dropArray = new JSONArray(latLngJsonArr);
                // forRouting, prevCoord and prevDrawable are the extras onFavLocationSelected puts
                // on its FavoriteActivity intent. Here they become a walking route from the
                // earlier pin to the last DropMarkers entry.
                boolean toRoute = launchIntent.getBooleanExtra("forRouting", false);
                if (toRoute) {
                    int routePin = R.drawable.map_drop_pin;
                    try {
                        if (smallPins) {
                            routePin = R.drawable.pin_small_drop;
                        }
                        if (routeAnnotations == null)
                            routeAnnotations = new ArrayList<SKAnnotation>();

                        String toLatLng2 = launchIntent.getStringExtra("prevCoord");
                        // Strips the brackets from the coordinate text and splits on the comma.
                        // "[a, b]" gives a and b, which are passed in that order to the
                        // SKCoordinate constructor.
                        toLatLng2 = toLatLng2.replaceAll("\\[|\\]", "");
                        String array[] = toLatLng2.split(",");
                        SKCoordinate coord2 = new SKCoordinate(Double.parseDouble(array[0]), Double.parseDouble(array[1]));
                        int toPinResource2 = launchIntent.getIntExtra("prevDrawable", routePin);
                        SKAnnotation pin2 = createCategoryAnnotation(coord2, toPinResource2);
                        routeAnnotations.add(pin2);
                        mapView.addAnnotation(pin2, SKAnimationSettings.ANIMATION_NONE);

                        // Only the last pair in DropMarkers is used as the destination. Earlier
                        // pairs are ignored in this branch.
                        JSONArray latLngArr2 = dropArray.getJSONArray(dropArray.length() - 1);
                        SKCoordinate lastCoord = new SKCoordinate(latLngArr2.getDouble(0), latLngArr2.getDouble(1));
                        annotation = createCategoryAnnotation(lastCoord, routePin);
                        routeAnnotations.add(annotation);
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

                        // Walking mode, and nextRouteLocation 2 records that the destination came
                        // from a favorite. routeCalculating is lowered, so the completed route
                        // clears dropped pins and bookmark pins.
                        selectedRoute = 0;
                        nextRouteLocation = 2;
                        routeCalculating = false;

                        calculateRoute(selectedRoute, coord2, lastCoord);

                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Returns before the dropped-pin loop, the RouteMarkers block and the
                        // bookmark reload, leaving only the two route pins and the route.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each pair becomes a dropped pin. createDropPin removes the pins already shown
                // whenever its counter has moved, so with three pairs only the last is still
                // visible, while all three stay in dropAnnotations and dropCoordinates.
                int nArr = dropArray.length();
                for (int n = 0; n < nArr; n++) {
                    try {
                        JSONArray latLngArr = dropArray.getJSONArray(n);
                        SKCoordinate coord = new SKCoordinate(latLngArr.getDouble(0), latLngArr.getDouble(1));
                        annotation = createDropPin(coord);
                        dropCoordinates.add(coord.toString());
                        dropAnnotations.add(annotation);
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // RouteMarkers holds one object per route pin with LatLng and PinResource. Every entry
        // gets a pin, but only the first two become the start and end of the route.
        if (launchIntent.hasExtra("RouteMarkers")) {
            try {
                if (routeAnnotations == null)
                    routeAnnotations = new ArrayList<SKAnnotation>();
                String latLngJsonArr = launchIntent.getStringExtra("RouteMarkers");
                JSONArray routeMarkersArr = new JSONArray(latLngJsonArr);
                int nArr = routeMarkersArr.length();
                SKCoordinate coord2 = null;
                SKCoordinate coord = null;
                for (int n = 0; n < nArr; n++) {
                    try {
                        JSONObject routeJObj = routeMarkersArr.getJSONObject(n);
                        JSONArray latLngArr = routeJObj.getJSONArray("LatLng");
                        SKCoordinate coord3 = new SKCoordinate(latLngArr.getDouble(0), latLngArr.getDouble(1));
                        if (n == 0) {
                            coord = coord3;
                        } else if (n == 1) {
                            coord2 = coord3;
                        }
                        int pinResource = routeJObj.getInt("PinResource");
                        SKAnnotation pin = createCategoryAnnotation(coord3, pinResource);
                        routeAnnotations.add(pin);
                        mapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A route is recalculated only when at least two markers parsed. The saved mode
                // and next-location values then replace the defaults.
                if (nArr >= 2 && coord != null && coord2 != null) {
                    if (launchIntent.hasExtra("SelectedRoute")) {
                        selectedRoute = launchIntent.getIntExtra("SelectedRoute", -1);
                    }
                    if (launchIntent.hasExtra("NextRouteLocation")) {
                        nextRouteLocation = launchIntent.getIntExtra("NextRouteLocation", -1);
                    }
                    // Drive mode moves the selector line under the drive tab in 10 ms, which looks
                    // like a jump. Before layout the line width is 0, so it is estimated as half
                    // the screen minus 20dp: 1080 px at density 3 gives (1080 - 60) / 2 = 510 px.
                    if (selectedRoute == 1) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        float selectorWidth = routeSelectorLine.getWidth();
                        if (selectorWidth == 0) {
                            float paddingTick = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
                            selectorWidth = (metrics.widthPixels - paddingTick) / 2;
                        }
                        TranslateAnimation animation = new TranslateAnimation(0, selectorWidth, 0, 0);
                        animation.setDuration(10);
                        animation.setFillAfter(true);
                        routeSelectorLine.startAnimation(animation);
                        walkIcon.setImageResource(R.drawable.map_walk_unselected);
                        walkText.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));
                        driveIcon.setImageResource(R.drawable.map_drive_selected);
                        driveText.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));
                        routeSelectorLine = findViewById(R.id.route_selector_line);
                    } else {
                        walkIcon.setImageResource(R.drawable.map_walk_selected);
                        walkText.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));
                        driveIcon.setImageResource(R.drawable.map_drive_unselected);
                        driveText.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));
                    }
                    calculateRoute(selectedRoute, coord, coord2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (showRanking) {
                new WishLoadTask().execute("");
            } else {
                new FavoriteLoadTask().execute("");
            }
            routeCalculating = false;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Reads a store's geo text from column 9 of the store row as "lat:lng" and builds the
     * coordinate longitude-first. For example "25.03:121.56" becomes SKCoordinate(121.56, 25.03).
     * With asPending it also stores the result for onSurfaceCreated. It returns null when there is
     * no row or the text fails to parse, and the cursor and database are closed in every case.
     */
    private SKCoordinate loadFavoriteCoordinate(boolean asPending, int favId) {
        DatabaseHelper dbHelper = null;
        Cursor dataCursor = null;
        SKCoordinate latLong = null;
        try {
            dbHelper = new DatabaseHelper(BookMarkActivity.this);
            StoreDao storeDao = new StoreDao(dbHelper.getDatabase());
            dataCursor = storeDao.findById(favId);
            if (dataCursor.moveToFirst()) {
                String georep = dataCursor.getString(9);
                double latitude = Double.parseDouble(georep.split(":")[0].trim());
                double longitude = Double.parseDouble(georep.split(":")[1].trim());
                latLong = new SKCoordinate(longitude, latitude);
                Log.i("", "Favorite latLong: " + latLong);
                if (asPending) {
                    pendingCoordinate = latLong;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
            if (dbHelper != null) {
                dbHelper.closeDatabase();
            }
        }
        return latLong;
    }

    /**
     * Builds a route pin with a freshly inflated view and the next id above 200000. It also adds
     * the "{LatLng, PinResource}" text to routeCoordinates, so each caller must add the pin to
     * routeAnnotations as well to keep the two lists aligned.
     */
    private SKAnnotation createCategoryAnnotation(SKCoordinate coord, int pinResource) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pinLayout = (RelativeLayout) layoutInflater.inflate(R.layout.pin_category_view, null, false);
        pinImage = (ImageView) pinLayout.findViewById(R.id.pin_category_image);
        pinImage.setImageResource(pinResource);
        SKAnnotationView pinView = new SKAnnotationView();
        pinView.setView(pinLayout);
        routePinIdCounter++;
        SKAnnotation pin = new SKAnnotation(routePinIdCounter);
        pin.setLocation(coord);
        pin.setMininumZoomLevel(2);
        // All pin kinds use the same offset of half the pin height.
        pin.setOffset(new SKScreenPoint(0, pinSize / 2));
        pin.setAnnotationView(pinView);

        if (routeCoordinates == null) {
            routeCoordinates = new ArrayList<String>();
        }
        routeCoordinates.add("{LatLng:" + coord.toString() + ", PinResource:" + pinResource + "}");

        return pin;
    }

    /**
     * Id counter for route pins. clearRouting does not reset it, so ids keep growing past 200000,
     * and onAnnotationSelected only checks that an id is at least 200000.
     */
    private int routePinIdCounter = 200000;

    /**
     * Starts a route from the tapped pin: stores the mode and where the second point will come
     * from, hides the callout, and places the first route pin on top of the other pins. The route
     * itself is calculated by the caller or by the next pin the user chooses.
     */
    private void addRoutePin(int routeMode, int nextLocation, int pinResource, SKCoordinate selectedCoord2) {
        this.selectedRoute = routeMode;
        this.nextRouteLocation = nextLocation;
        hideCallout();

        SKAnnotation pin = createCategoryAnnotation(selectedCoord2, pinResource);
        if (routeAnnotations == null)
            routeAnnotations = new ArrayList<SKAnnotation>();
        routeAnnotations.add(pin);
        mapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);
        mapView.bringToFrontAnnotationWithID(pin.getUniqueID());
    }

    /**
     * Resolves a category's pin by drawable name: "pin_" plus the bean's iconName, or "pin_small_"
     * when smallPins is set. getIdentifier returns 0 for a missing drawable, and then the
     * name-based mapping is used. A missing bean throws inside the try and takes the same
     * fallback. If that also fails, the default "others" pin is returned.
     */
    private int getPinResource(int categoryId) {
        int pinResource = R.drawable.pin_ca_others;
        if (smallPins) {
            pinResource = R.drawable.pin_small_ca_others;
        }

        try {
            CategoryBean cBean = categoryBeans.get(categoryId);
            String cLabel = cBean.iconName;
            if (smallPins) {
                pinResource = getResources().getIdentifier("pin_small_" + cLabel, "drawable", getPackageName());
            } else {
                pinResource = getResources().getIdentifier("pin_" + cLabel, "drawable", getPackageName());
            }
            if (pinResource == 0) {
                pinResource = pinResourceForCategory(categoryBeans.get(categoryId).name);
            }
        } catch (Exception e1) {
            try {
                pinResource = pinResourceForCategory(categoryBeans.get(categoryId).name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            e1.printStackTrace();
        }
        return pinResource;
    }

    /**
     * Removes dropped pins from the map. With clearCollection the lists are dropped and the id
     * counter is reset too. Without it the lists stay, which is how createDropPin keeps one pin
     * visible while still recording every coordinate.
     */
    private void clearDropMarkers(boolean clearCollection) {
        if (dropAnnotations != null) {
            try {
                for (int i = 0; i < dropAnnotations.size(); i++) {
                    mapView.deleteAnnotation(dropAnnotations.get(i).getUniqueID());
                }
                if (clearCollection) {
                    dropAnnotations.clear();
                    dropAnnotations = null;
                    dropCoordinates = null;
                    dropIdCounter = 100000;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the callout and removes every dropped pin. Route pins go too only when clearRoutes is
     * set.
     */
    private void resetMap(boolean clearRoutes) {
        hideCallout();
        clearDropMarkers(true);
        if (clearRoutes) {
            clearRouting();
        }
    }

    private void hideCallout() {
        if (calloutView != null) {
            calloutView.setVisibility(View.GONE);
        }
    }

    /**
     * List mode shows the map icon and the tab switcher. Map mode shows the list icon and the
     * favorites button instead of the switcher.
     */
    private void updateToggleIcon() {
        if (listMode) {
            mapToggleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_map));
            switcherLayout.setVisibility(View.VISIBLE);
            favButton.setVisibility(View.GONE);
        } else {
            mapToggleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_list));
            switcherLayout.setVisibility(View.GONE);
            favButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the ranking branch makes the list visible again. For favorites, FavoriteLoadTask
     * decides between the list and the empty-state layout once it knows the row count.
     */
    private void updateSwitchTabs() {
        if (showRanking) {
            switchLeftText.setTextColor(ContextCompat.getColor(this, R.color.white));
            switchRightText.setTextColor(ContextCompat.getColor(this, R.color.bookmark_unhighlight_text));
            switcherLayout.setBackgroundResource(leftSwitchDrawable);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            switchLeftText.setTextColor(ContextCompat.getColor(this, R.color.bookmark_unhighlight_text));
            switchRightText.setTextColor(ContextCompat.getColor(this, R.color.white));
            switcherLayout.setBackgroundResource(rightSwitchDrawable);
        }
    }

    /**
     * Draws one pin per item of the current tab and moves the camera to fit them. It returns at
     * once while that tab's list is still null, and the caller's pendingPinLoad or a later load
     * draws the pins instead.
     */
    private void showBookmarkPins() {
        if ((!showRanking && favoriteItems == null) || (showRanking && rankingItems == null)) {
            return;
        }
        try {
            // Without a MapCenter extra the map is cleared first. With one, restored dropped and
            // route pins are kept. clearRouting calls back into this method after nulling
            // routeAnnotations, so the nested call skips its own clearRouting work and the
            // recursion ends after one level.
            if (!launchIntent.hasExtra("MapCenter")) {
                removeBookmarkAnnotations();
                clearRouting();
                mapView.deleteAllAnnotationsAndCustomPOIs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int totalMarkers = 0;
        if ((!showRanking && favoriteItems.size() > 0) || (showRanking && rankingItems.size() > 0)) {
            ArrayList<BookmarkItem> itemList;
            Double minLong = null;
            Double minLat = null;
            Double maxLong = null;
            Double maxLat = null;
            if (showRanking) {
                itemList = rankingItems;
            } else {
                itemList = favoriteItems;
            }
            SKCoordinate pointCoordinate = null;
            for (BookmarkItem item : itemList) {
                int pinResource;
                try {
                    // The pin image comes from the item's parent category. An item whose category
                    // or parent id cannot be resolved is skipped, as is one with empty or
                    // unparseable geo text.
                    pinResource = getPinResource(Integer.parseInt(categoryBeans.get(item.getCategoryId()).getParentId()));
                } catch (Exception e) {
                    Log.e("displayAllBookmarkLoc", "Can't find pinBean.getCategory_id(): " + item.getCategoryId());
                    continue;
                }
                String lngLat = item.getGeoPoint();
                if (lngLat.length() < 1) {
                    continue;
                }
                Double lat = null;
                Double lng = null;
                try {
                    pointCoordinate = AppUtils.parseCoordinate(lngLat);
                    lat = pointCoordinate.getLatitude();
                    lng = pointCoordinate.getLongitude();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (lat == null || lng == null) {
                    continue;
                }
                totalMarkers++;
                // The annotation id is the store id, which lets onAnnotationSelected find the item
                // in rankingById or favoriteById.
                SKAnnotation pin = new SKAnnotation(item.getStoreId());
                pin.setLocation(pointCoordinate);
                pin.setMininumZoomLevel(2);
                pin.setOffset(new SKScreenPoint(0, pinSize / 2));
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                pinLayout = (RelativeLayout) layoutInflater.inflate(R.layout.pin_category_view, null, false);
                pinImage = (ImageView) pinLayout.findViewById(R.id.pin_category_image);
                pinImage.setImageResource(pinResource);

                SKAnnotationView pinView = new SKAnnotationView();
                pinView.setView(pinLayout);
                pin.setAnnotationView(pinView);
                mapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_POP_OUT);

                // Tracks the bounding box of drawn pins. The first pin starts the box and later
                // pins widen it.
                if (minLat == null) {
                    minLat = lat;
                    maxLat = lat;
                    minLong = lng;
                    maxLong = lng;
                } else {
                    try {
                        if (lat < minLat) {
                            minLat = lat;
                        }
                        if (lng < minLong) {
                            minLong = lng;
                        }
                        if (lat > maxLat) {
                            maxLat = lat;
                        }
                        if (lng > maxLong) {
                            maxLong = lng;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Camera choice: restore the intent's view once when restoreMapCenter is set, keep the
            // current view when no coordinate parsed, zoom to 16 on a single item, and otherwise
            // fit the box around all pins.
            if (restoreMapCenter) {
                if (mapView != null) {
                    String mapCenter = launchIntent.getStringExtra("MapCenter");
                    SKCoordinate center = AppUtils.parseCoordinate(mapCenter);
                    mapView.centerMapOnPosition(center);
                    float zoomLevel = launchIntent.getFloatExtra("MapZoom", 12);
                    mapView.setZoom(zoomLevel);
                    restoreMapCenter = false;
                }
            } else if (pointCoordinate == null) {
                // No pin could be drawn, so the map keeps its current position.
            } else if (itemList.size() == 1) {
                mapView.animateToZoomLevel(16);
                mapView.centerMapOnPositionSmooth(pointCoordinate, 300);
            } else if (minLat == null || minLong == null || maxLat == null || maxLong == null) {
                mapView.animateToZoomLevel(16);
                mapView.centerMapOnPositionSmooth(pointCoordinate, 300);
            } else {
                // Widens the box slightly upward, so pins that share one latitude still give a box
                // with some height. For example, two pins at 25.0 give 25.0 to 25.0001.
                maxLat = maxLat + 0.0001;
                SKBoundingBox polyBounds = new SKBoundingBox(minLat, minLong, maxLat, maxLong);
                mapView.fitBoundingBox(polyBounds, 10, 128);
            }
        }
        // An empty favorites list in list mode hides the map toggle, since there would be no pins
        // to show.
        if (!showRanking && listMode && totalMarkers == 0) {
            mapToggleButton.setVisibility(View.INVISIBLE);
        } else {
            mapToggleButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActionPan() {
    }

    @Override
    public void onActionZoom() {
    }

    /**
     * Handles results by request code. 41 reloads favorites. 44 stores a favorite as the pending
     * pin for onSurfaceCreated. 45 adds the favorite as the destination and routes to it from the
     * first route pin, which needs an existing routeAnnotations entry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 41:
                if (resultCode == RESULT_OK) {
                    new FavoriteLoadTask().execute("");
                }
                break;
            case 44:
                if (resultCode == RESULT_OK && intent.getIntExtra("fav_id", 0) != 0) {
                    hideCallout();
                    loadFavoriteCoordinate(true, intent.getIntExtra("fav_id", 0));
                }
                break;
            case 45:
                if (resultCode == RESULT_OK && intent.getIntExtra("fav_id", 0) != 0) {
                    hideCallout();
                    loadFavoriteCoordinate(true, intent.getIntExtra("fav_id", 0));
                    SKCoordinate fromCoordinate = routeAnnotations.get(0).getLocation();
                    SKCoordinate toCoordinate = loadFavoriteCoordinate(false, intent.getIntExtra("fav_id", 0));
                    SKAnnotation pin;
                    if (smallPins) {
                        pin = createCategoryAnnotation(toCoordinate, R.drawable.pin_small_drop);
                    } else {
                        pin = createCategoryAnnotation(toCoordinate, R.drawable.map_drop_pin);
                    }
                    routeAnnotations.add(pin);
                    mapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);
                    calculateRoute(selectedRoute, fromCoordinate, toCoordinate);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAllRoutesCompleted() {
    }

    private SKAnnotation selectedAnnotation;
    private List<SKAnnotation> dropAnnotations;
    private SKAnnotationView dropAnnotationView;

    /**
     * Branches on the tapped annotation's id. While waiting for a dropped-pin destination, tapping
     * a route pin (200000 and up) removes it, and tapping any other pin when only one route pin
     * exists makes it the destination. Otherwise ids below 100000 open the store popup and ids
     * from 100000 to 199999 open the dropped-pin popup.
     */
    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        selectedAnnotation = annotation;
        selectedId = annotation.getUniqueID();
        if (nextRouteLocation == 1 && routeAnnotations != null) {
            if (selectedId >= 200000) {
                if (routeAnnotations.size() == 1) {
                    clearRouting();
                } else {
                    // The index is taken before removal because routeCoordinates is kept parallel
                    // to routeAnnotations, so both lose the same position.
                    int index = routeAnnotations.indexOf(annotation);
                    routeCoordinates.remove(index);
                    routeAnnotations.remove(annotation);
                    mapView.deleteAnnotation(selectedId);
                    routingInfoLayout.setVisibility(View.GONE);
                    routeCloseButton.setVisibility(View.GONE);
                    SKRouteManager.getInstance().clearCurrentRoute();
                }
                Toast.makeText(this, AppUtils.getLocalizedString(this, "skmap_pin_removed_", language), Toast.LENGTH_SHORT).show();
                return;
            } else if (routeAnnotations.size() == 1) {
                try {
                    SKCoordinate fromCoord2 = routeAnnotations.get(0).getLocation();
                    SKCoordinate toCoord2 = annotation.getLocation();
                    SKAnnotation pin = createCategoryAnnotation(toCoord2, getSelectedPinResource());
                    routeAnnotations.add(pin);
                    mapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);
                    calculateRoute(selectedRoute, fromCoord2, toCoord2);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A store missing from the current tab's map gives a null item, and the catch leaves the
        // callout hidden.
        if (selectedId < 100000) {
            try {
                BookmarkItem item;
                if (showRanking)
                    item = rankingById.get(selectedId);
                else
                    item = favoriteById.get(selectedId);
                calloutView.setCustomView(storePopupView);
                storeNameText.setText(item.getStoreName());
                storeRating.setRating(item.getRating());
                calloutView.setCustomView(storePopupView);
                calloutView.setVerticalOffset(popupOffset);
                calloutView.showAtLocation(annotation.getLocation(), true);
                mapView.bringToFrontAnnotationWithID(selectedId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (selectedId < 200000) {
            try {
                calloutView.setCustomView(dropPopupView);
                calloutView.setVerticalOffset(popupOffset);
                calloutView.showAtLocation(annotation.getLocation(), true);
                mapView.bringToFrontAnnotationWithID(selectedId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the two popups shown in the shared callout. The store popup opens the store detail or
     * starts a route, and the dropped-pin popup adds the point as a favorite or starts a route.
     * Both route buttons start in walking mode (0) from the last tapped pin.
     */
    protected void buildCalloutViews() {
        calloutView = mapViewHolder.getCalloutView();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        storePopupView = layoutInflater.inflate(R.layout.map_category_popup, bookmarkLayout, false);
        toStoreLayout = (RelativeLayout) storePopupView.findViewById(R.id.to_store_layout);
        storeNameText = (TextView) storePopupView.findViewById(R.id.map_store_name);
        storeRating = (RatingBar) storePopupView.findViewById(R.id.map_info_rating);
        routeLayout = (LinearLayout) storePopupView.findViewById(R.id.map_route_layout);
        routeText = (TextView) storePopupView.findViewById(R.id.map_route_text);
        routeText.setText(routeLabel);
        toStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedId > 0) {
                    Intent intent = createIntentFor(StoreWithMapActivity.class);
                    intent.putExtra("LCO_Store_id", (int) selectedId);
                    startActivity(intent);
                }
            }
        });
        routeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeFromCurrentLocation(0, getSelectedPinResource(), getSelectedCoordinate());
            }
        });
        dropPopupView = layoutInflater.inflate(R.layout.map_drop_pin_popup, bookmarkLayout, false);
        dropRouteLayout = (LinearLayout) dropPopupView.findViewById(R.id.map_pin_route_layout);
        dropRouteText = (TextView) dropPopupView.findViewById(R.id.map_pin_route_text);
        addPinText = (TextView) dropPopupView.findViewById(R.id.add_pin_text);
        addPinText.setText(addFavText);
        dropRouteText.setText(routeLabel);

        addPinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SKCoordinate latLng = getSelectedCoordinate();
                Intent intent = createIntentFor(AddFavoriteSpotActivity.class);
                // The geo point goes out as "lat:lng", the same order loadFavoriteCoordinate
                // parses back from the store row.
                intent.putExtra("geoPoint", latLng.getLatitude() + ":" + latLng.getLongitude());
                startActivity(intent);
            }
        });

        dropRouteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeFromCurrentLocation(0, getSelectedPinResource(), getSelectedCoordinate());
            }
        });

    }

    /**
     * Removes the current tab's store pins by their store-id annotation ids and resets the
     * selection. Dropped and route pins stay. A null list throws inside the try and nothing is
     * removed.
     */
    private void removeBookmarkAnnotations() {
        try {
            calloutView.setVisibility(View.GONE);
            selectedId = -1;
            ArrayList<BookmarkItem> itemList;
            if (showRanking)
                itemList = rankingItems;
            else
                itemList = favoriteItems;
            for (BookmarkItem item : itemList) {
                mapView.deleteAnnotation(item.getStoreId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBoundingBoxImageRendered(int status) {
    }

    /**
     * During navigation Back only stops it and keeps the route on screen. Otherwise it opens
     * TopActivity and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        //   navi out 的時候
        if (navigating) {
            stopNavigation(false);
        } else {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), TopActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.map_drive_layout:
                // The selector line slides only when the mode actually changes from walk to drive.
                // Then the route is recalculated from the stored start and end.
                if (selectedRoute == 0) {
                    TranslateAnimation animation = new TranslateAnimation(0, routeSelectorLine.getWidth(), 0, 0);
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    routeSelectorLine.startAnimation(animation);
                }
                walkIcon.setImageResource(R.drawable.map_walk_unselected);
                walkText.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));
                driveIcon.setImageResource(R.drawable.map_drive_selected);
                driveText.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));
                selectedRoute = 1;
                calculateRoute(selectedRoute, routeStart, routeEnd);

                break;
            case R.id.map_walk_layout:
                // Mirror of the drive case: the line slides back from its width to 0 only when
                // leaving drive mode.
                if (selectedRoute == 1) {
                    TranslateAnimation animation = new TranslateAnimation(routeSelectorLine.getWidth(), 0, 0, 0);
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    routeSelectorLine.startAnimation(animation);
                }
                walkIcon.setImageResource(R.drawable.map_walk_selected);
                walkText.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));
                driveIcon.setImageResource(R.drawable.map_drive_unselected);
                driveText.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));
                selectedRoute = 0;
                calculateRoute(selectedRoute, routeStart, routeEnd);

                break;
            case R.id.map_route_close_img:

                clearRouting();

                break;
            case R.id.navi_stop_btn:

                stopNavigation(false);

                break;
            case R.id.start_navi_layout:

                // Walk mode navigates as pedestrian, and drive keeps the default mode. The stop
                // button keeps the screen on during navigation, and stopNavigation releases it.
                SKNavigationSettings navigationSettings = new SKNavigationSettings();
                navigationSettings.setNavigationType(SKNavigationSettings.SKNavigationType.REAL);
                navigationSettings.setShowRealGPSPositions(true);
                navigationSettings.setSplitRouteEnabled(true);

                if (selectedRoute == 0) {
                    navigationSettings.setNavigationMode(SKNavigationSettings.SKNavigationMode.PEDESTRIAN);
                }
                SKNavigationManager navigationManager = SKNavigationManager.getInstance();
                navigationManager.setMapView(mapView);
                navigationManager.setNavigationListener(BookMarkActivity.this);
                navigationManager.startNavigation(navigationSettings);

                navigating = true;
                naviStopButton.setVisibility(View.VISIBLE);
                naviStopButton.setOnClickListener(this);
                routeCloseButton.setVisibility(View.GONE);
                routingInfoLayout.setVisibility(View.GONE);
                mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_3D);

                naviStopButton.setKeepScreenOn(true);

                break;
            case R.id.slide_menu:
                super.showSlideMenu(context, false);
                break;
            // The ranking tab reuses items already loaded instead of reloading them. Pins are
            // redrawn now or deferred until the map surface exists.
            case R.id.bookmark_switch_left:
                showRanking = true;
                updateSwitchTabs();
                showListOrMapLayout();
                if (rankingItems == null) {
                    new WishLoadTask().execute("");
                } else {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    adapter = new BookmarkAdapter(rankingItems);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    if (rankingItems.size() > 0) {
                        mapToggleButton.setVisibility(View.VISIBLE);
                    }

                    if (mapView != null) {
                        showBookmarkPins();
                    } else {
                        pendingPinLoad = true;
                    }
                }

                break;
            // Favorites are reloaded on every switch to this tab, so changes made elsewhere show
            // up.
            case R.id.bookmark_switch_right:
                showRanking = false;
                updateSwitchTabs();
                showListOrMapLayout();
                new FavoriteLoadTask().execute("");
                break;
            case R.id.bookmark_map:
                // Flipping to the map requires storage permission. Without it the user is asked or
                // the permission is requested with code 1000, and onRequestPermissionsResult
                // completes the flip.
                if (listMode) {
                    if (AppUtils.hasStoragePermission(this)) {
                        panelSwitcher = new FlipAnimation(listLayout, mapLayout);
                        listMode = false;
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            AppUtils.showConfirmDialog(context, language, AppUtils.getLocalizedString(context, "permission_storage_map_res_", language), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(BookMarkActivity.this, TravelDoorConstants._requiredPermissions, 1000);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                        }
                                    }
                            );
                        } else {
                            ActivityCompat.requestPermissions(BookMarkActivity.this, TravelDoorConstants._requiredPermissions, 1000);
                        }
                        // Leaves the switch without toggling the icon or the data, because the
                        // flip waits for the permission result.
                        break;
                    }
                } else {
                    // Going back to the list ends any running navigation first and then plays the
                    // flip backward.
                    if (navigating) {
                        stopNavigation(false);
                    }
                    panelSwitcher.reverse();
                    listMode = true;
                }
                updateToggleIcon();

                showBookmarkData(true);
                break;
            case R.id.bookmark_fav_img:
                // to FavoriteActivity
                startActivity(createIntentFor(FavoriteActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompassSelected() {
    }

    /**
     * Sets up the tab bar, slide menu, loading dialog, map surface listener and position sources,
     * then reads the launch extras and starts InitTask, which does the rest of the setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark);
        super.setupTabBar();

        highlightTab(4);

        super.setupSlideMenu(this, false);
        this.context = this;
        SKMaps.getInstance().setConnectivityMode((byte) 1);
        appData = (DataApplication) getApplication();
        language = appData.getCodePreference("lan");
        // This dialog stays up until the first load task, restore or surface creation dismisses
        // it.
        loadingDialog = ProgressDialog.show(context, "", AppUtils.getLocalizedString(context, "general_loading_", language) + "...");

        // Android location updates are requested only when no position has been stored yet in the
        // static fields.
        if (lastLatitude == 0.0D && lastLongitude == 0.0D) {
            this.startLocationUpdates();
        }

        mapViewHolder = (SKMapViewHolder) findViewById(R.id.mapView);
        mapViewHolder.setMapSurfaceListener(this);

        displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        positionProvider = new SKCurrentPositionProvider(this);
        positionProvider.setCurrentPositionListener(this);
        //當前位置
        if (locationManager == null && AppUtils.hasFineLocationPermission(this)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (AppUtils.hasGpsProvider(locationManager)) {
                positionProvider.requestLocationUpdates(true, false, true);
            } else if (AppUtils.hasNetworkProvider(locationManager)) {
                positionProvider.requestLocationUpdates(false, true, true);
            }
        }
        launchIntent = this.getIntent();

        showRanking = launchIntent.getBooleanExtra("isRankingList", true);
        listMode = launchIntent.getBooleanExtra("isListView", true);
        // restoreMapCenter is set only for a map-mode launch. A list-mode launch ignores the saved
        // center until the user flips to the map.
        if (launchIntent.hasExtra("MapCenter")) {
            if (!listMode) {
                restoreMapCenter = true;
            }
        }

        new InitTask().execute("");

        // The receiver is registered here and unregistered in onDestroy.
        registerReceiver(refreshReceiver, refreshFilter);
        sendEvent("pages", TravelDoorConstants.screenBookmark, "");
    }

    @Override
    public void onCurrentPositionSelected() {
    }


    /**
     * The position is always stored for routing, but it is passed to the positioner only once the
     * map view exists.
     */
    @Override
    public void onCurrentPositionUpdate(SKPosition position) {
        currentPosition = position;
        if (mapView != null) {
            SKPositionerManager.getInstance().reportNewGPSPosition(currentPosition);
        } else {
            Log.i("", "onCurrentPositionUpdate: mapview is null");
        }
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI arg0) {
    }

    /**
     * Reaching the destination stops navigation and clears the whole route.
     */
    @Override
    public void onDestinationReached() {
        stopNavigation(true);
    }

    /**
     * Stops SK position updates, removes dropped and route pins, and unregisters the receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (positionProvider != null)
            positionProvider.stopLocationUpdates();
        resetMap(true);
        unregisterReceiver(refreshReceiver);
        mapViewHolder = null;
    }

    @Override
    public void onDoubleTap(SKScreenPoint arg0) {
    }

    @Override
    public void onFreeDriveUpdated(String arg0, String arg1, String arg2, SKNavigationState.SKStreetType arg3, double arg4, double arg5) {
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

    /**
     * Updates the static last position used for list distances and as a route start when no SK
     * position is available.
     */
    @Override
    public void onLocationChanged(Location location) {
        System.out.println("gps location latitude " + location.getLatitude());
        lastLatitude = location.getLatitude();
        System.out.println("gps location longitude " + location.getLongitude());
        lastLongitude = location.getLongitude();
    }

    /**
     * Returns true when the point completes a route: this happens while waiting for a dropped-pin
     * destination with exactly one route pin, and the point becomes the destination pin. Otherwise
     * the point becomes a dropped pin and it returns false. For example, after choosing "dropped
     * pin" in the route dialog, a long press routes from the first pin to the pressed point.
     */
    protected boolean addMapPin(SKCoordinate coord, final Boolean animate) {
        if (nextRouteLocation == 1 && routeAnnotations != null && routeAnnotations.size() == 1) {
            SKCoordinate fromCoord2 = routeAnnotations.get(0).getLocation();
            SKCoordinate toCoord2 = coord;
            SKAnnotation pin;
            if (smallPins) {
                pin = createCategoryAnnotation(toCoord2, R.drawable.pin_small_drop);
            } else {
                pin = createCategoryAnnotation(toCoord2, R.drawable.map_drop_pin);
            }
            routeAnnotations.add(pin);
            mapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);
            calculateRoute(selectedRoute, fromCoord2, toCoord2);
            return true;
        } else {
            if (dropAnnotations == null) {
                dropAnnotations = new ArrayList<SKAnnotation>();
                dropCoordinates = new ArrayList<String>();
            }
            createDropPinView();
            SKAnnotation annotation = createDropPin(coord);
            dropCoordinates.add(coord.toString());

            dropAnnotations.add(annotation);
            if (animate) {
                // Only an animated call centers the map on the new pin. Long presses pass false,
                // so the view stays put.
                mapView.centerMapOnPosition(coord);
            }
            mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_POP_OUT);
            return false;
        }
    }

    /**
     * A long press turns the screen point into a map coordinate and drops a pin or completes a
     * pending route there.
     */
    @Override
    public void onLongPress(SKScreenPoint coord) {
        if (mapView != null) {
            SKCoordinate mapCoord = mapView.pointToCoordinate(coord);
            addMapPin(mapCoord, false);
        }
    }

    @Override
    public void onMapActionDown(SKScreenPoint arg0) {
    }

    @Override
    public void onMapActionUp(SKScreenPoint arg0) {
    }

    @Override
    public void onMapPOISelected(SKMapPOI arg0) {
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
    public void onObjectSelected(int arg0) {
    }

    @Override
    public void onOnlineRouteComputationHanging(int arg0) {
        Log.i("", "onOnlineRouteComputationHanging: " + arg0);
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster arg0) {
    }

    /**
     * Stops Android location updates and pauses the map surface, which onResume resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (mapViewHolder != null) {
            mapViewHolder.onPause();
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    /**
     * While navigating, rerouting keeps the route info panel hidden.
     */
    @Override
    public void onReRoutingStarted() {
        if (navigating) {
            routeCloseButton.setVisibility(View.GONE);
            routingInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Code 1000 is the storage request from the map toggle. When the first result is granted and
     * the list is still showing, the flip to the map is completed without animation. Other codes,
     * including the 1001 location request, are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1000: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && listMode) {
                    panelSwitcher = new FlipAnimation(listLayout, mapLayout);
                    listMode = false;
                    updateToggleIcon();
                    showBookmarkData(false);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapViewHolder != null) {
            mapViewHolder.onResume();
        }
    }

    @Override
    public void onRotateMap() {
    }

    /**
     * Fits the camera to the new route, sets up English voice guidance from the map resource
     * directory, and draws walking routes in pedestrian style. It then fills the duration and
     * distance panel. The start-navigation button appears only for routes from the current
     * location (nextRouteLocation 0).
     */
    @Override
    public void onRouteCalculationCompleted(SKRouteInfo routeInfo) {
        Log.i("", "onRouteCalculationCompleted: " + routeInfo.toString());
        int navPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 123, displayMetrics);
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        // The two dp values are turned into pixels with the display metrics from onCreate. 123dp
        // at density 3 gives 369 px.
        SKRouteManager.getInstance().zoomToRoute(1, 0.8f, navPadding, topPadding, 0, 0);

        //initialize voice guidance
        String resDirectory = TravelDoorConstants.getMapResDirectory();
        SKAdvisorSettings advisorSettings = new SKAdvisorSettings();
        advisorSettings.setLanguage(SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_EN);

        String advisorConfigPath = resDirectory + "/Advisor";
        advisorSettings.setAdvisorConfigPath(advisorConfigPath);
        advisorSettings.setResourcePath(advisorConfigPath + "/Languages");
        advisorSettings.setAdvisorVoice("en");
        advisorSettings.setAdvisorType(SKAdvisorSettings.SKAdvisorType.AUDIO_FILES);
        SKRouteManager.getInstance().setAudioAdvisorSettings(advisorSettings);

        if (selectedRoute == 0) {
            SKRouteManager.getInstance().renderRouteAsPedestrian(routeInfo.getRouteID());
        }
        SKRouteManager.getInstance().setAudioAdvisorSettings(advisorSettings);

        if (nextRouteLocation == 0) {
            findViewById(com.draledor.island.R.id.navi_divider).setVisibility(View.VISIBLE);
            startNaviLayout.setVisibility(View.VISIBLE);
        } else {
            startNaviLayout.setVisibility(View.GONE);
        }
        try {
            // The estimated time is divided by 60 before formatting, so 900 gives 15. The distance
            // is divided by 1000 as a float, so 2350 gives 2.35 km.
            String mins = AppUtils.formatDuration(routeInfo.getEstimatedTime() / 60, language, getResources()) + " ";
            routeMinuteText.setText(mins);
            String kmtext = "(" + AppUtils.parseDecimalPrefix("" + routeInfo.getDistance() / 1000.0F) + " km)";
            routeKmText.setText(kmtext);
            if (navigating) {
                routeCloseButton.setVisibility(View.GONE);
                routingInfoLayout.setVisibility(View.GONE);
            } else {
                routingInfoLayout.setVisibility(View.VISIBLE);
                routeCloseButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // During a restore only the flag is cleared. Any other completed route removes dropped
        // pins and the tab's store pins, so only the route and its endpoint pins remain.
        if (routeCalculating) {
            routeCalculating = false;
        } else {
            resetMap(false);
            removeBookmarkAnnotations();
        }
    }

    /**
     * A failed calculation shows a toast and removes all route state, including the pins placed
     * for it.
     */
    @Override
    public void onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode errorCode) {
        Log.i("", "onRouteCalculationFailed: " + errorCode.toString());
        Toast.makeText(this, AppUtils.getLocalizedString(this, "skmap_cant_route_", language), Toast.LENGTH_SHORT).show();
        clearRouting();
    }

    @Override
    public void onScreenshotReady(Bitmap arg0) {
    }

    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer arg0) {
        Log.i("", "onServerLikeRouteCalculationCompleted: " + arg0.toString());
    }

    /**
     * Voice advice arrives as a list of audio file names, which AudioAdvisor plays in sequence.
     */
    @Override
    public void onSignalNewAdviceWithAudioFiles(String[] arg0, boolean arg1) {
        AudioAdvisor.getInstance().play(arg0, 1);
    }

    @Override
    public void onSignalNewAdviceWithInstruction(String arg0) {
    }

    /**
     * A tap first closes an open callout. A tap with no callout open removes all dropped pins.
     */
    @Override
    public void onSingleTap(SKScreenPoint arg0) {
        if (calloutView != null) {
            if (calloutView.getVisibility() != View.GONE) {
                calloutView.setVisibility(View.GONE);
                selectedId = -1;
            } else {
                clearDropMarkers(true);
            }
        }
    }

    @Override
    public void onSpeedExceededWithAudioFiles(String[] arg0, boolean arg1) {
    }

    @Override
    public void onSpeedExceededWithInstruction(String arg0, boolean arg1) {
    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenBookmark);

        super.onStart();
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * Navigation is stopped before the activity leaves the screen, and the route stays for when it
     * returns.
     */
    @Override
    protected void onStop() {
        if (navigating) {
            stopNavigation(false);
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Takes the map view once the surface exists and hides the placeholder background. It then
     * does the work that was waiting for the map: deferred pins, the intent's saved view, or a
     * pending favorite pin.
     */
    @Override
    public void onSurfaceCreated(SKMapViewHolder mapViewHolder2) {
        mapView = mapViewHolder2.getMapSurfaceView();
        RelativeLayout bgLayout = (RelativeLayout) findViewById(R.id.bookmark_map_background);
        bgLayout.setVisibility(View.GONE);
        mapView.getMapSettings().setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);
        mapView.setZoom(12);

        // mapReady lets InitTask, if it finishes later, restore the intent's map state itself.
        mapReady = true;
        if (pendingPinLoad) {
            Log.i("", "loadPins is true at on surface created");
            // The download offer is skipped when the city package is already installed. Route
            // launches skip the pin drawing so the restored route is not cleared.
            showDownloadDialog(true);
            if (!launchIntent.hasExtra("RouteMarkers")) {
                showBookmarkPins();
            }
            pendingPinLoad = false;
        }
        if (launchIntent.hasExtra("MapCenter") || launchIntent.hasExtra("MapZoom")) {
            // Before InitTask finishes, InitTask restores the map state itself.
            if (initDone) {
                restoreMapFromIntent();
            }
        } else if (pendingCoordinate != null) {
            createDropPinView();
            if (dropAnnotations == null) {
                dropAnnotations = new ArrayList<SKAnnotation>();
                dropCoordinates = new ArrayList<String>();
            }
            SKAnnotation annotation = createDropPin(pendingCoordinate);
            dropCoordinates.add(pendingCoordinate.toString());
            dropAnnotations.add(annotation);
            mapView.centerMapOnPosition(pendingCoordinate);
            mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_POP_OUT);
            pendingCoordinate = null;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds the single view that createDropPin attaches to every dropped pin, with the small or
     * normal drop image. It must run before createDropPin, which reads dropAnnotationView.
     */
    public void createDropPinView() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pinLayout = (RelativeLayout) layoutInflater.inflate(R.layout.pin_category_view, null, false);
        pinImage = (ImageView) pinLayout.findViewById(R.id.pin_category_image);
        dropAnnotationView = new SKAnnotationView();
        if (smallPins) {
            pinImage.setImageResource(R.drawable.pin_small_drop);
        } else {
            pinImage.setImageResource(R.drawable.map_drop_pin);
        }
        dropAnnotationView.setView(pinLayout);
    }

    /**
     * Once the counter has moved, the dropped pins already on the map are removed and the counter
     * resets, so each new pin gets id 100001 again and only the newest dropped pin stays visible.
     * For example, a counter of 100001 leads to removal, a reset to 100000 and then 100001.
     */
    public SKAnnotation createDropPin(SKCoordinate coord) {
        if (dropIdCounter != 100000) {
            clearDropMarkers(false);
            dropIdCounter = 100000;
        }
        dropIdCounter++;
        SKAnnotation annotation = new SKAnnotation(dropIdCounter);
        annotation.setLocation(coord);
        annotation.setMininumZoomLevel(2);
        annotation.setOffset(new SKScreenPoint(0, pinSize / 2));
        annotation.setAnnotationView(dropAnnotationView);
        return annotation;
    }

    @Override
    public void onTunnelEvent(boolean arg0) {
    }

    @Override
    public void onUpdateNavigationState(SKNavigationState arg0) {
    }

    @Override
    public void onViaPointReached(int arg0) {
    }

    @Override
    public void onVisualAdviceChanged(boolean arg0, boolean arg1, SKNavigationState arg2) {
    }

    //the value of Lat Lng
    public void startLocationUpdates() {
        // With fine-location permission it requests Android updates and seeds the static position
        // from the saved GPS text in app data, skipping empty strings. Without permission it
        // requests them with code 1001.
        if (AppUtils.hasFineLocationPermission(this)) {
            requestLocationUpdates();
            try {
                String lastStoreGpsLat = appData.getGpsLocationLatitude();
                String lastStoreGpsLng = appData.getGpsLocationLongitude();
                if (lastStoreGpsLat.length() > 0) {
                    lastLatitude = Double.parseDouble(lastStoreGpsLat);
                }
                if (lastStoreGpsLng.length() > 0) {
                    lastLongitude = Double.parseDouble(lastStoreGpsLng);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(this, TravelDoorConstants._requiredMarashmallowPermissions, 1001);
        }
    }

    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageRef;
        private String imagePath;

        // Instantiate a new WeakReference to the ImageView so that we don't maintain a
        // strong reference that prevents it from being cleaned up.
        public ImageLoadTask(ImageView imageView) {
            imageRef = new WeakReference<ImageView>(imageView);
        }

        // decode the bitmap based on the given images.
        protected Bitmap decodeBitmap(String... images) {
            // The decode target shrinks on older platforms: 350 px above API 13, 160 px above API
            // 10, and 130 px otherwise. API 12 gets 160.
            imagePath = images[0];
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                return AppUtils.decodeScaledFile(imagePath, 350, 350);
            } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                return AppUtils.decodeScaledFile(imagePath, 160, 160);
            } else {
                return AppUtils.decodeScaledFile(imagePath, 130, 130);
            }
        }

        // set the decoded bitmap to ImageView.
        protected void setBitmap(Bitmap results) {
            // A failed decode leaves the current image, and a collected ImageView is skipped.
            if (results != null) {
                final ImageView imageView = imageRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(results);
                }
            }
        }

        @Override
        protected Bitmap doInBackground(String... images) {
            return decodeBitmap(images);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            setBitmap(result);
        }
    }

    /**
     * Builds the ranking: up to 50 stores from the wish-list JSON stored in app data, in JSON
     * order, each turned into a BookmarkItem with rank, rating, category label, coupon state and
     * distance. onPostExecute shows them in the list or as pins.
     */
    private class WishLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            if (!loadingDialog.isShowing()) {
                loadingDialog = ProgressDialog.show(context, "", AppUtils.getLocalizedString(context, "general_loading_", language) + "...");
            }
        }

        @Override
        protected void onPostExecute(String result2) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            emptyLayout.setVisibility(View.GONE);
            adapter = new BookmarkAdapter(rankingItems);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // In map mode the pins are drawn now, or later from onSurfaceCreated.
            if (listMode != true) {
                if (mapView != null) {
                    showDownloadDialog(true);
                    showBookmarkPins();
                } else {
                    pendingPinLoad = true;
                }
            }
            updateToggleIcon();
            showListOrMapLayout();
        }

        @Override
        protected String doInBackground(String... params) {
            // The lookup maps are loaded here on the background thread, and only the first time.
            loadDataMaps();
            String wishList = appData.getWishRankingList("" + appId);
            rankingItems = new ArrayList<BookmarkItem>();
            rankingById = new HashMap<Integer, BookmarkItem>();
            try {
                JSONObject wishListTitleBean = new JSONObject(wishList);
                JSONArray items = wishListTitleBean.getJSONArray("wish");
                int index = 0;
                // loadStoreBean reads through the dbHelper field, so it is opened before the loop
                // and closed in finally, including after the early return at 50 items.
                dbHelper = new DatabaseHelper(BookMarkActivity.this);

                for (int i = 0; i < items.length(); i++) {
                    try {
                        int storeId = Integer.parseInt(items.getJSONObject(i).getString("store_id"));

                        Store2 sBean = loadStoreBean(storeId);
                        CategoryBean cB;
                        try {
                            // A store missing from the database gives a null sBean, and this call
                            // then throws, which skips the item.
                            cB = categoryBeans.get(sBean.getCategoryId());
                        } catch (Exception e) {
                            continue;
                        }
                        // When filtering is active, items whose parent category equals
                        // filterCategoryId are left out. Items with an unknown category are kept.
                        if (showAllCategories || cB == null || filterCategoryId == 0 || Integer.valueOf(cB.getParentId()) != filterCategoryId) {
                            CouponBean promo = promotionBeans.get(sBean.getId());
                            Area area = cityBeans.get(sBean.getAreaId());

                            // The rank counts only kept items, so a skipped store does not leave a
                            // gap in the numbering.
                            int rank = index + 1;

                            Float rating = ratings.get(sBean.getId());
                            if (rating == null) {
                                rating = 0f;
                            }
                            String category = "";
                            if (cB != null) {
                                try {
                                    String prefix = cB.getParentId();
                                    category = categoryNames.get(Integer.valueOf(prefix)) + "  " + cB.getName();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            String picPath = (String) sBean.getSmallImage1().split(",")[0];
                            String areaString = "";
                            try {
                                areaString = area.getAreaName();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long currentSecond = System.currentTimeMillis() / 1000;
                            int couponId = 0;
                            boolean couponIsValid = false;
                            // The coupon is shown only with a promotion, a coupon flag other than
                            // "0", and a time no later than the end of the expiry day, with both
                            // in seconds.
                            if (promo != null && !sBean.getCouponFlag().equalsIgnoreCase("0")) {
                                couponId = promo.getId();
                                if (currentSecond <= AppUtils.getEndOfDayTimestamp(promo.getExpireDate())) {
                                    couponIsValid = true;
                                }
                            }
                            String distance = "";
                            // The distance stays empty until a last position is known.
                            if (lastLatitude != 0 && lastLongitude != 0) {
                                double[] coordinate = AppUtils.parseCoordinatePair(sBean.getCoordinate());
                                if (coordinate != null) {
                                    double actualDistance = AppUtils.getDistanceKm(coordinate[0], coordinate[1], lastLatitude, lastLongitude);
                                    distance = AppUtils.formatDistance(actualDistance, getResources());
                                }
                            }
                            BookmarkItem item = new BookmarkItem(sBean.getId(), sBean.getStoreName(), sBean.getCoordinate(), distance, areaString,
                                    rating, new TravelDoorConstants().getStoreDirectory(cityCode, language) + picPath,
                                    sBean.getCategoryId(), category, couponIsValid, couponId, sBean.getCouponImageUrl(), sBean.getExpireDate(),
                                    sBean.getCouponInformation(), sBean.getCouponInfoToShow(), false, false, rank + "");
                            rankingItems.add(item);
                            rankingById.put(sBean.getId(), item);
                            index++;
                            if (index >= 50)
                                return "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            } finally {
                if (dbHelper != null)
                    dbHelper.closeDatabase();
            }
            return "";
        }
    }

    /**
     * Loads favorites from the bookmark table for this app id (store id in column 3). It uses the
     * same item building and category filter as WishLoadTask, with no rank and no cap. It returns
     * the raw row count, so a table whose rows are all filtered out still counts as non-empty.
     */
    private class FavoriteLoadTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            if (!loadingDialog.isShowing()) {
                loadingDialog = ProgressDialog.show(context, "", AppUtils.getLocalizedString(context, "general_loading_", language) + "...");
            }
        }

        @Override
        protected void onPostExecute(Integer size) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            showListOrMapLayout();
            // An empty table forces list mode and shows the empty-state instructions. The toast
            // appears only if the user was on the map.
            if (size == 0) {
                if (!listMode) {
                    Toast.makeText(BookMarkActivity.this, instructionText1 + " " + instructionText2, Toast.LENGTH_SHORT).show();
                }
                listMode = true;
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                mapToggleButton.setVisibility(View.INVISIBLE);
            } else {
                updateToggleIcon();
                if (listMode) {
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    showFavoriteAdapter();
                } else if (mapView != null) {
                    showDownloadDialog(true);
                    showBookmarkPins();
                } else {
                    pendingPinLoad = true;
                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            loadDataMaps();
            dbHelper = new DatabaseHelper(BookMarkActivity.this.context);
            Cursor dataCursor = null;
            try {
                BookMarkDao bDao = new BookMarkDao(dbHelper.getDatabase());
                dataCursor = bDao.findByApplication(appId);
                dataCursor.moveToFirst();
                favoriteItems = new ArrayList<BookmarkItem>();
                favoriteById = new HashMap<Integer, BookmarkItem>();
                favoriteCount = dataCursor.getCount();
                if (favoriteCount > 0) {
                    do {
                        int storeId = dataCursor.getInt(3);
                        Store2 sBean = loadStoreBean(storeId);

                        CategoryBean cB;
                        try {
                            cB = categoryBeans.get(sBean.getCategoryId());
                        } catch (Exception e) {
                            continue;
                        }
                        if (showAllCategories || cB == null || filterCategoryId == 0 || Integer.valueOf(cB.getParentId()) != filterCategoryId) {
                            CouponBean promo = promotionBeans.get(sBean.getId());
                            Area area = cityBeans.get(sBean.getAreaId());

                            Float rating = ratings.get(sBean.getId());
                            if (rating == null) {
                                rating = 0f;
                            }
                            String category = "";
                            if (cB != null) {
                                try {
                                    String prefix = cB.getParentId();
                                    category = categoryNames.get(Integer.valueOf(prefix)) + "  " + cB.getName();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            String picPath = (String) sBean.getSmallImage1().split(",")[0];
                            String areaString = "";
                            try {
                                areaString = area.getAreaName();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long currentSecond = System.currentTimeMillis() / 1000;
                            int couponId = 0;
                            boolean couponIsValid = false;
                            // Unlike WishLoadTask, the store's coupon flag is not checked here. A
                            // promotion that has not expired is enough.
                            if (promo != null) {
                                couponId = promo.getId();
                                if (currentSecond <= AppUtils.getEndOfDayTimestamp(promo.getExpireDate())) {
                                    couponIsValid = true;
                                }
                            }
                            String distance = "";
                            if (lastLatitude != 0 && lastLongitude != 0) {
                                double[] coordinate = AppUtils.parseCoordinatePair(sBean.getCoordinate());
                                if (coordinate != null) {
                                    double actualDistance = AppUtils.getDistanceKm(coordinate[0], coordinate[1], lastLatitude, lastLongitude);
                                    distance = AppUtils.formatDistance(actualDistance, getResources());
                                }
                            }
                            BookmarkItem item = new BookmarkItem(sBean.getId(), sBean.getStoreName(), sBean.getCoordinate(), distance, areaString,
                                    rating, new TravelDoorConstants().getStoreDirectory(cityCode, language) + picPath,
                                    sBean.getCategoryId(), category, couponIsValid, couponId, sBean.getCouponImageUrl(), sBean.getExpireDate(),
                                    sBean.getCouponInformation(), sBean.getCouponInfoToShow(), false, false, "");
                            favoriteItems.add(item);
                            favoriteById.put(sBean.getId(), item);
                        }
                    } while (dataCursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dataCursor != null) {
                    dataCursor.close();
                }
                dbHelper.closeDatabase();
            }
            return favoriteCount;
        }
    }

    /**
     * List adapter for either tab, using ViewHolder tags to reuse row views. Rows with an empty
     * rank hide the rank badge, which is how favorites differ from ranking rows.
     */
    private class BookmarkAdapter extends BaseAdapter {
        ArrayList<BookmarkItem> items;

        public BookmarkAdapter(ArrayList<BookmarkItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (items != null) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.ranking_item, parent, false);
                holder = new ViewHolder();
                holder.rankingLayout = (RelativeLayout) convertView.findViewById(R.id.ranking_relative);
                holder.rankText = (TextView) convertView.findViewById(R.id.item_rank);
                holder.titleText = (TextView) convertView.findViewById(R.id.item_title);
                holder.categoryText = (TextView) convertView.findViewById(R.id.item_category);
                holder.distanceText = (TextView) convertView.findViewById(R.id.item_distance);
                holder.areaText = (TextView) convertView.findViewById(R.id.item_area);
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.item_rating);
                holder.storeImage = (ImageView) convertView.findViewById(R.id.item_image);
                holder.couponButton = (Button) convertView.findViewById(R.id.item_coupon);
                holder.couponButton.setText(promoText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BookmarkItem item = items.get(position);
            if (item.getRank().length() > 0) {
                holder.rankText.setText((item.getRank()));
                holder.rankText.setVisibility(View.VISIBLE);
                holder.rankingLayout.setVisibility(View.VISIBLE);
            } else {
                holder.rankText.setVisibility(View.GONE);
                holder.rankingLayout.setVisibility(View.GONE);
            }
            if (item.hasActiveCoupon()) {
                holder.couponButton.setVisibility(View.VISIBLE);
                // The coupon button carries its row position. couponClickListener looks that
                // position up in the current tab's list, so the adapter must be showing that same
                // list.
                holder.couponButton.setTag(position);
                holder.couponButton.setOnClickListener(couponClickListener);
            } else {
                holder.couponButton.setVisibility(View.GONE);
            }

            holder.ratingBar.setRating(item.getRating());
            String areaString = " \u2022 " + item.getArea();
            holder.areaText.setText(areaString);
            holder.titleText.setText(item.getStoreName());
            holder.categoryText.setText(item.getCategoryName());
            // Store images are decoded from local files only with storage permission, with a new
            // task per bind. On API 11 and later the tasks run in parallel on the thread pool
            // executor.
            if (AppUtils.hasStoragePermission(context)) {
                File imgFile = new File(item.getImagePath());
                ImageLoadTask task = new ImageLoadTask(holder.storeImage);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        task.execute(imgFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            holder.distanceText.setText(item.getDistance());
            final Intent intent = new Intent(getApplicationContext(), StoreWithMapActivity.class);
            intent.putExtra("store_name", item.getStoreName());
            intent.putExtra("LCO_Store_id", item.getStoreId());
            intent.putExtra("category_id", item.getCategoryId());
            intent.putExtra("distance", item.getDistance());
            intent.putExtra("map_to_detail", "");
            // A tap on the image opens the store detail directly. Taps on the rest of the row go
            // through the item listener set in InitTask.
            holder.storeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Bookmark Activity", "Click Store ... ");
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Passes the item's store and coupon details to CouponActivity in a bundle.
         */
        private View.OnClickListener couponClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int position = (Integer) v.getTag();
                    BookmarkItem item;
                    if (showRanking) {
                        item = rankingItems.get(position);
                    } else {
                        item = favoriteItems.get(position);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("LCO_Store_id", item.getStoreId());
                    bundle.putString("nameStore", item.getStoreName());
                    bundle.putInt("couponId", item.getCouponId());
                    bundle.putString("couponInfo", item.getCouponInfo());
                    bundle.putString("couponImage", item.getCouponImage());
                    bundle.putString("couponExpiry", item.getCouponExpiry());
                    bundle.putString("couponInfoToShow", item.getCouponInfoToShow());

                    Intent intent = new Intent(BookMarkActivity.this.getBaseContext(), CouponActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    static class ViewHolder {
        public RelativeLayout rankingLayout;
        public TextView rankText;
        public TextView titleText;
        public TextView categoryText;
        public TextView distanceText;
        public TextView areaText;
        public RatingBar ratingBar;
        public ImageView storeImage;
        public Button couponButton;
    }

    /**
     * Shows exactly one of the two panels, following listMode.
     */
    public void showListOrMapLayout() {
        if (listMode) {
            listLayout.setVisibility(View.VISIBLE);
            mapLayout.setVisibility(View.GONE);
        } else {
            listLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the panel for the current mode, with the flip animation or a plain visibility switch.
     * List mode loads the tab's data if needed or rebinds the adapter. Map mode draws the pins, or
     * defers them until the surface exists.
     */
    public void showBookmarkData(boolean transition) {
        if (transition) {
            flipperView.startAnimation(panelSwitcher);
        } else {
            showListOrMapLayout();
        }
        if (listMode) {
            if (showRanking) {
                if (rankingItems == null) {
                    new WishLoadTask().execute("");
                } else {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    adapter = new BookmarkAdapter(rankingItems);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (favoriteItems == null) {
                    new FavoriteLoadTask().execute("");
                } else {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showFavoriteAdapter();
                }
            }
        } else {
            if (mapView != null) {
                showDownloadDialog(true);
                showBookmarkPins();
            } else {
                pendingPinLoad = true;
            }
        }
    }

    /**
     * The map code is the one MapDownloadTask saved under "Code" plus the app id. With no saved
     * code the map counts as not installed.
     */
    public boolean isCityMapInstalled() {
        String city = appData.getStringValue("Code" + appId);

        if (city.length() > 0 && AppUtils.isMapPackageInstalled(city)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads root categories for the current app as id to name (columns 0 and 1). The load tasks
     * use them as the first half of each item's category label.
     */
    public HashMap<Integer, String> loadCategoryNames() {
        DatabaseHelper dbHelper = new DatabaseHelper(BookMarkActivity.this.getBaseContext());
        CategoryDao catDao = new CategoryDao(dbHelper.getDatabase());
        int appID = appData.getNumberPreference("CurrentAppId");
        Cursor dataCursor = catDao.findRootByApplication(appID);
        dataCursor.moveToFirst();
        HashMap<Integer, String> category_id_name = new HashMap<Integer, String>();
        for (int i = 0; i < dataCursor.getCount(); i++) {
            category_id_name.put(dataCursor.getInt(0), dataCursor.getString(1));
            dataCursor.moveToNext();
        }
        dataCursor.close();
        dbHelper.closeDatabase();
        return category_id_name;
    }

    /**
     * Fills each lookup map once. filterCategoryId is set together with the ratings, so it is
     * computed only on the first call.
     */
    public void loadDataMaps() {
        if (categoryBeans == null) {
            categoryBeans = DbQueries.loadFeatures(this, appId);
        }
        if (promotionBeans == null) {
            promotionBeans = DbQueries.loadPromotions(this, appId);
        }
        if (cityBeans == null) {
            cityBeans = DbQueries.loadCategories(this);
        }
        if (ratings == null) {
            ratings = AppUtils.getRatingMap(this);
            filterCategoryId = AppUtils.getOptionalTourCount(appData, context, getResources());
        }
        if (categoryNames == null) {
            categoryNames = loadCategoryNames();
        }
    }

    public void showFavoriteAdapter() {
        adapter = new BookmarkAdapter(favoriteItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Location of the last tapped annotation. It throws if nothing has been tapped yet.
     */
    public SKCoordinate getSelectedCoordinate() {
        return selectedAnnotation.getLocation();
    }

    /**
     * Store pins use their category's parent pin, or -1 when the store's category id is 0. Dropped
     * and route pins (100000 and up) use the drop image. For example, selectedId 100001 gives
     * map_drop_pin.
     */
    public int getSelectedPinResource() {
        if (selectedId < 100000) {
            int catId = 0;
            if (showRanking && rankingById != null) {
                catId = rankingById.get(selectedId).getCategoryId();
            } else if (!showRanking && favoriteById != null) {
                catId = favoriteById.get(selectedId).getCategoryId();
            }
            if (catId > 0) {
                return getPinResource(Integer.parseInt(categoryBeans.get(catId).getParentId()));
            } else {
                return -1;
            }
        } else {
            if (smallPins) {
                return R.drawable.pin_small_drop;
            } else {
                return R.drawable.map_drop_pin;
            }
        }
    }

    /**
     * Registers for GPS, and for network positions when a network is available. Each provider
     * reports at most every 5000 ms and after 10 m of movement.
     */
    public void requestLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
        }
        if (AppUtils.isNetworkAvailable(context) && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
        }
    }


    /**
     * Reads one store through the dbHelper field, which the caller must have opened. It returns
     * null when no row matches, and the cursor is closed either way.
     */
    public Store2 loadStoreBean(int storeId) {
        Store2 sBean = null;
        LcoStoreDao sDao = new LcoStoreDao(this.dbHelper.getDatabase());
        Cursor dataCursor = sDao.queryStoreById(storeId);
        if (dataCursor.getCount() > 0) {
            dataCursor.moveToFirst();
            sBean = DbQueries.readStore(dataCursor);
        }
        dataCursor.close();
        return sBean;
    }

    /**
     * In doInBackground it binds views, chooses themed switch images, sizes pins and builds the
     * popups. onPostExecute attaches listeners, sets the strings for the current language, marks
     * initDone, and then loads the current tab or restores the intent's map state.
     */
    private class InitTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result2) {
            // A map-mode restore starts with the map-side controls, so the toggle shows the list
            // icon right away.
            if (restoreMapCenter) {
                mapToggleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bookmark_list));
                switcherLayout.setVisibility(View.GONE);
                favButton.setVisibility(View.VISIBLE);
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    int selectedId;
                    if (showRanking) {
                        selectedId = rankingItems.get(arg2).getStoreId();
                    } else {
                        selectedId = favoriteItems.get(arg2).getStoreId();
                    }
                    Intent intent = createIntentFor(StoreWithMapActivity.class);
                    intent.putExtra("fromListView", true);
                    intent.putExtra("LCO_Store_id", selectedId);
                    startActivity(intent);
                }
            });
            menuButton.setOnClickListener(BookMarkActivity.this);
            switchLeftLayout.setOnClickListener(BookMarkActivity.this);
            switchRightLayout.setOnClickListener(BookMarkActivity.this);
            mapToggleButton.setOnClickListener(BookMarkActivity.this);
            favButton.setOnClickListener(BookMarkActivity.this);
            updateSwitchTabs();

            // The language code "001" selects the _jp string resources, and any other code the _en
            // ones.
            if (language.equals("001")) {
                switchLeftText.setText(getText(R.string.bookmark_switch_left_jp));
                switchRightText.setText(getText(R.string.bookmark_switch_right_jp));
                promoText = getResources().getString(R.string.promo_jp);
                instructionText1 = getResources().getString(R.string.bookmark_instruc_1_jp);
                instructionText2 = getResources().getString(R.string.bookmark_instruc_2_jp);
                walkText.setText(getResources().getString(R.string.map_walk_jp));
                driveText.setText(getResources().getString(R.string.map_car_jp));
                startNaviText.setText(getResources().getString(R.string.map_navi_start_jp));
                naviStopButton.setText(getResources().getString(R.string.map_navi_stop_jp));
            } else {
                switchLeftText.setText(getText(R.string.bookmark_switch_left_en));
                switchRightText.setText(getText(R.string.bookmark_switch_right_en));
                promoText = getResources().getString(R.string.promo_en);
                instructionText1 = getResources().getString(R.string.bookmark_instruc_1_en);
                instructionText2 = getResources().getString(R.string.bookmark_instruc_2_en);
                walkText.setText(getResources().getString(R.string.map_walk_en));
                driveText.setText(getResources().getString(R.string.map_car_en));
                startNaviText.setText(getResources().getString(R.string.map_navi_start_en));
                naviStopButton.setText(getResources().getString(R.string.map_navi_stop_en));
            }

            TextView titleTextView = (TextView) findViewById(R.id.bookmark_empty_instruc_1);
            TextView othersTextView = (TextView) findViewById(R.id.bookmark_empty_instruc_2);

            titleTextView.setText(instructionText1);
            othersTextView.setText(instructionText2);

            walkLayout.setOnClickListener(BookMarkActivity.this);
            driveLayout.setOnClickListener(BookMarkActivity.this);
            routeCloseButton.setOnClickListener(BookMarkActivity.this);
            startNaviLayout.setOnClickListener(BookMarkActivity.this);
            initDone = true;

            // The intent's map state is restored here only when the surface already exists.
            // Otherwise the tab's data is loaded, and onSurfaceCreated restores the map state once
            // initDone is set.
            if (!launchIntent.hasExtra("MapCenter") && !launchIntent.hasExtra("MapZoom") || !mapReady) {
                if (showRanking) {
                    new WishLoadTask().execute("");
                } else {
                    new FavoriteLoadTask().execute("");
                }
            } else {
                restoreMapFromIntent();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            appData.setReady(false);
            appId = appData.getNumberPreference("CurrentAppId");
            cityCode = appData.getStringPreferenceOrMinusOne("CityCode");
            // Partner apps turn on the category filter in both load tasks.
            if (AppUtils.isPartnerApp(getApplicationContext().getPackageName())) {
                showAllCategories = false;
            }

            bookmarkLayout = (RelativeLayout) findViewById(R.id.bookmark_layout);
            flipperView = findViewById(R.id.bookmark_flipper);
            mapToggleButton = (ImageView) findViewById(R.id.bookmark_map);
            favButton = (ImageView) findViewById(R.id.bookmark_fav_img);
            switcherLayout = (LinearLayout) findViewById(R.id.bookmark_switcher);
            switchLeftLayout = (RelativeLayout) findViewById(R.id.bookmark_switch_left);
            switchRightLayout = (RelativeLayout) findViewById(R.id.bookmark_switch_right);
            switchLeftText = (TextView) findViewById(R.id.bookmark_switch_text_left);
            switchRightText = (TextView) findViewById(R.id.bookmark_switch_text_right);
            menuButton = (ImageView) findViewById(R.id.slide_menu);

            listLayout = findViewById(R.id.list_layout);
            mapLayout = findViewById(R.id.map_layout);
            panelSwitcher = new FlipAnimation(listLayout, mapLayout);
            if (AppUtils.isThemeRed(getResources())) {
                leftSwitchDrawable = R.drawable.bookmark_left_switch;
                rightSwitchDrawable = R.drawable.bookmark_right_switch;
            } else {
                leftSwitchDrawable = R.drawable.bookmark_oem_left_switch;
                rightSwitchDrawable = R.drawable.bookmark_oem_right_switch;
            }
            emptyLayout = (LinearLayout) findViewById(R.id.bookmark_empty_layout);
            listView = (ListView) findViewById(R.id.bookmark_listview);
            float density = displayMetrics.density;
            // Pins are 64dp tall and the callout sits 20dp lower than that. At density 2 that
            // gives 128 px and 108 px.
            pinSize = (int) (density * 64);
            popupOffset = pinSize - (int) (density * 20);

            if (language.equals("001")) {
                addFavText = getResources().getString(R.string.map_add_to_fav_jp);
                routeLabel = getResources().getString(R.string.map_route_jp);
            } else {
                addFavText = getResources().getString(R.string.map_add_to_fav_en);
                routeLabel = getResources().getString(R.string.map_route_en);
            }

            routingInfoLayout = (RelativeLayout) findViewById(R.id.routing_info_layout);
            walkLayout = (LinearLayout) findViewById(R.id.map_walk_layout);
            walkIcon = (ImageView) findViewById(R.id.route_walk_img);
            walkText = (TextView) findViewById(R.id.route_walk_text);
            driveIcon = (ImageView) findViewById(R.id.route_drive_img);
            driveText = (TextView) findViewById(R.id.route_drive_text);
            driveLayout = (LinearLayout) findViewById(R.id.map_drive_layout);
            routeSelectorLine = findViewById(R.id.route_selector_line);
            routeKmText = (TextView) findViewById(R.id.map_route_km);
            routeMinuteText = (TextView) findViewById(R.id.map_route_minute);
            startNaviLayout = (RelativeLayout) findViewById(R.id.start_navi_layout);
            startNaviText = (TextView) findViewById(R.id.map_start_navi_text);
            routeCloseButton = (ImageView) findViewById(R.id.map_route_close_img);
            naviStopButton = (Button) findViewById(R.id.navi_stop_btn);

            buildCalloutViews();

            return "";
        }
    }

    /**
     * Downloads the four offline files of this app's map package into downloadDirectory, named
     * mapCode plus extension, then registers the package. The map code and center are stored under
     * "Code" and "Coord" plus the app ID, and isCityMapInstalled reads the code back.
     */
    private class MapDownloadTask extends AsyncTask<String, Integer, String> {
        String mapCode;
        String mapCoordinate;
        ProgressDialog progressDialog;
        int appIdValue;
        String downloadDirectory = TravelDoorConstants.getMapResDirectory() + "downloadeds/";

        private MapDownloadTask(int appId2) {
            appIdValue = appId2;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BookMarkActivity.this);
            progressDialog.setTitle(AppUtils.getLocalizedString(BookMarkActivity.this, "map_routing_download_", language));
            progressDialog.setMessage(AppUtils.getLocalizedString(BookMarkActivity.this, "general_download_progress_", language));
            progressDialog.setProgress(0);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Map resources are set up before the package manager is asked for URLs.
            AppUtils.initSkMaps(BookMarkActivity.this, TravelDoorConstants.getMapResDirectory(), Byte.valueOf((byte) 1));
            SKMaps.getInstance().setConnectivityMode((byte) 1);
            Log.i("DownloadSKMap", "Downloading app Id: " + appIdValue);

            try {
                // The server replies with JSON holding the package code and the map center. An
                // empty reply ends the task without downloading.
                String appToDlUrl = new ServerUrls().downloadDataUrl(appIdValue);
                String mapToDlUrlsJson = AppUtils.httpGetText(new String[]{appToDlUrl});
                if (mapToDlUrlsJson.length() < 1)
                    return "";

                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;
                OutputStream output = null;
                try {
                    JSONObject appToDlUrlsJObj = new JSONObject(mapToDlUrlsJson);
                    mapCode = appToDlUrlsJObj.getString("skobbler_mapcode");
                    mapCoordinate = appToDlUrlsJObj.getString("map_coordinate");
                    Log.i("DownloadSKMap", "- appToDlUrlsJObj - mapCode:" + mapCode + "  mapCoordinate:" + mapCoordinate);

                    // The code and center are saved before the files arrive. isCityMapInstalled
                    // reads the code, and the package check decides installation.
                    appData.writeStringPreference("Code" + appIdValue, mapCode);
                    appData.commitStringPreference("Coord" + appIdValue, mapCoordinate);

                    boolean flag = true;
                    int city_code = Integer.parseInt(cityCode);
                    // For city code 90, a map code of 20 characters or fewer is replaced with a
                    // fixed code and flag stays true. Every other city passes false to
                    // getURLInfoForPackageWithCode.
                    if (city_code == 90) {
                        if (mapCode.length() <= 20) {
                            mapCode = "JP_138_3872_36_6332_137_9553_37_1849";
                        }
                    } else
                        flag = false;
                    SKPackageManager skPackgeManager = SKPackageManager.getInstance();
                    SKPackageURLInfo urlInfo = skPackgeManager.getURLInfoForPackageWithCode(mapCode, flag);
                    HashMap<String, URL> mapDetailDlUrl = new HashMap<String, URL>();
                    mapDetailDlUrl.put(".skm", new URL(urlInfo.getMapURL()));
                    mapDetailDlUrl.put(".txg", new URL(urlInfo.getTexturesURL()));
                    mapDetailDlUrl.put(".ngi", new URL(urlInfo.getNgiFileURL()));
                    mapDetailDlUrl.put(".ngi.dat", new URL(urlInfo.getNgiDatFileURL()));

                    Log.i("DownloadSKMap", "- mapDetailDlUrl -\n" + mapDetailDlUrl.toString());
                    int lenghtOfFile = 0;

                    // The four files' sizes are summed first so progress can cover the whole
                    // package as one percentage.
                    for (URL urls : mapDetailDlUrl.values()) {
                        urlConnection = (HttpURLConnection) urls.openConnection();
                        urlConnection.connect();
                        lenghtOfFile += urlConnection.getContentLength();
                        urlConnection.disconnect();
                    }
                    Log.i("DownloadSKMap", "total to download file szie " + lenghtOfFile);
                    File downLoadFolder = new File(downloadDirectory);
                    if (!downLoadFolder.exists()) {
                        downLoadFolder.mkdirs();
                    }

                    int counterDownload = 0;

                    for (Map.Entry<String, URL> urls : mapDetailDlUrl.entrySet()) {
                        try {
                            String fileName = urls.getKey();
                            URL url = urls.getValue();
                            Log.i("DownloadSKMap", "---> DOWNLOADING... " + url);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.connect();
                            inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
                            output = new FileOutputStream(downloadDirectory + mapCode + fileName, false);
                            byte data[] = new byte[8 * 1024];
                            int count;

                            while ((count = inputStream.read(data)) != -1) {
                                //update
                                counterDownload = counterDownload + count;
                                // Progress counts bytes across all files. For example, 1,000,000
                                // of 4,000,000 bytes published gives 25.
                                int progress_download = (counterDownload) * 100 / lenghtOfFile;
                                publishProgress(progress_download);
                                // writing data to file
                                output.write(data, 0, count);
                            }
                            Log.i("DownloadSKMap", "---> DOWNLOADED ABOVE URL ENDED... ");
                        } catch (Exception e) {
                            // a failed file download aborts the whole task without a result
                            e.printStackTrace();
                            return null;
                        }
                        // flushing output
                        output.flush();
                        // closing streams
                        output.close();
                        inputStream.close();
                        urlConnection.disconnect();
                    }
                    // The package is registered only after all four files are written.
                    SKPackageManager.getInstance().addOfflinePackage(downloadDirectory, mapCode);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Older map folders under the language and city directory are removed whether or not
            // the download succeeded.
            try {
                File file = new File(TravelDoorConstants.getAppStorageDirectory() + "/" + language + "/" + cityCode);
                File delete_android_map = new File(file, "android_map");
                AppUtils.deleteRecursive(delete_android_map);
                File delete_map_routing = new File(file, "map_routing");
                AppUtils.deleteRecursive(delete_map_routing);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * A null result means a file failed. Otherwise the map is centered on the saved map center
         * at zoom 12.
         */
        protected void onDownloadFinished(String result) {
            progressDialog.dismiss();
            if (result != null) {
                mapView.centerMapOnPosition(AppUtils.parseCoordinate(mapCoordinate));
                mapView.setZoom(12);
            }
            SKMaps.getInstance().setConnectivityMode((byte) 1);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer[] values) {
            int progress = values[0];
            // At 100 the message switches to the unzip text. Below 100 the bar is updated, and the
            // message is finally set from the localized lookup.
            if (progress >= 100) {
                if (language.equals("001"))
                    progressDialog.setMessage(getText(R.string.select_country_unzip_jp));
                else
                    progressDialog.setMessage(getText(R.string.select_country_unzip_en));
                progressDialog.setProgress(100);
            } else {
                if (language.equals("001"))
                    progressDialog.setMessage(getText(R.string.general_download_progress_jp));
                else
                    progressDialog.setMessage(getText(R.string.general_download_progress_en));

                progressDialog.setProgress(progress);
                progressDialog.setMessage(AppUtils.getLocalizedString(BookMarkActivity.this, "general_download_progress_", language));
            }
        }
    }

    // Offers to download the offline map package when it is not installed yet
    public void showDownloadDialog(Boolean isShowDialog) {
        // Nothing is shown when the city package is installed or when isShowDialog is false. The
        // download starts only after the network check passes.
        if (isCityMapInstalled()) {
            return;
        }

        if (isShowDialog) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage(AppUtils.getStringResourceIdForLang(this, "skmap_download_", language));
            alert.setNegativeButton(AppUtils.getStringResourceIdForLang(this, "general_cancel_", language), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alert.setPositiveButton(AppUtils.getStringResourceIdForLang(this, "routing_download_now_", language), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String messageId = AppUtils.getLocalizedString(BookMarkActivity.this, "skmap_download_internet_", language);
                    if (AppUtils.checkNetworkWithDialog(BookMarkActivity.this, messageId)) {
                        new MapDownloadTask(appId).execute("");
                    }
                }
            });

            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Deletes the route pins, clears the parallel coordinate list and route state, moves the
     * selector back to walk if it was on drive, and redraws the tab's store pins. The current
     * route on the map is cleared even when there are no route pins.
     */
    private void clearRouting() {
        if (routeAnnotations != null) {
            for (int i = 0; i < routeAnnotations.size(); i++) {
                mapView.deleteAnnotation(routeAnnotations.get(i).getUniqueID());
            }
            routeAnnotations.clear();
            routeCoordinates.clear();
            routeAnnotations = null;
            routeCoordinates = null;
            routingInfoLayout.setVisibility(View.GONE);
            routeCloseButton.setVisibility(View.GONE);
            if (selectedRoute == 1) {
                TranslateAnimation animation = new TranslateAnimation(routeSelectorLine.getWidth(), 0, 0, 0);
                animation.setDuration(200);
                animation.setFillAfter(true);
                routeSelectorLine.startAnimation(animation);
                walkIcon.setImageResource(R.drawable.map_walk_selected);
                walkText.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));
                driveIcon.setImageResource(R.drawable.map_drive_unselected);
                driveText.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));
            }
            selectedRoute = -1;
            nextRouteLocation = -1;
            routeStart = null;
            routeEnd = null;
            showBookmarkPins();
        }
        try {
            SKRouteManager.getInstance().clearCurrentRoute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only with fine-location permission and GPS reported as enabled. The location manager is
     * fetched if it was never set.
     */
    public boolean canUseCurrentLocation() {
        if (!AppUtils.hasFineLocationPermission(this)) {
            return false;
        } else {
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            return AppUtils.isGpsEnabled(locationManager, this, false, language);
        }
    }

    /**
     * Offers three route sources for the tapped pin. Current location routes at once from the SK
     * position, or from the stored last position as a fallback. Dropped pin waits for the next
     * long press or store tap. Favorite hands off to FavoriteActivity with the pin and its image
     * and finishes this activity.
     */
    public void routeFromCurrentLocation(final int routeMode, final int pinResource, final SKCoordinate selectedCoord2) {
        showDialogFragment(new MapOptionsDialog(canUseCurrentLocation(), AppUtils.hasFavoriteSpots(BookMarkActivity.this, appId)) {
            @Override
            public void onCurrentLocationSelected() {
                if (!AppUtils.hasFineLocationPermission(BookMarkActivity.this)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BookMarkActivity.this, "android.permission.ACCESS_FINE_LOCATION")) {
                        AppUtils.showConfirmDialog(context, language, AppUtils.getLocalizedString(context, "permission_location_current_", language), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(BookMarkActivity.this, TravelDoorConstants._requiredMarashmallowPermissions, 1001);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                }
                        );
                    } else {
                        ActivityCompat.requestPermissions(BookMarkActivity.this, TravelDoorConstants._requiredMarashmallowPermissions, 1001);
                    }
                } else {
                    // Both position sources are checked in order, and a toast appears when neither
                    // is known.
                    if (AppUtils.isGpsEnabled(locationManager, BookMarkActivity.this, true, language)) {
                        if (currentPosition != null) {
                            addRoutePin(routeMode, 0, pinResource, selectedCoord2);
                            calculateRoute(routeMode, currentPosition.getCoordinate(), selectedCoord2);
                        } else if (lastLatitude != 0 && lastLongitude != 0) {
                            Log.i("", "Current Location Routing using store last gps Location");
                            addRoutePin(routeMode, 0, pinResource, selectedCoord2);
                            SKCoordinate fromCoord = new SKCoordinate(lastLongitude, lastLatitude);
                            calculateRoute(routeMode, fromCoord, selectedCoord2);
                        } else {
                            Toast.makeText(BookMarkActivity.this, AppUtils.getStringResourceIdForLang(BookMarkActivity.this, "skmap_no_current_location_", language), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onDroppedPinSelected() {
                addRoutePin(routeMode, 1, pinResource, selectedCoord2);
            }

            @Override
            public void onFavLocationSelected() {
                // nextRouteLocation 2 and the prevCoord and prevDrawable extras are what
                // restoreMapFromIntent reads back under forRouting.
                addRoutePin(routeMode, 2, pinResource, selectedCoord2);
                Intent intent = createIntentFor(FavoriteActivity.class);
                intent.putExtra("forRouting", true);
                intent.putExtra("prevCoord", selectedCoord2.toString());
                intent.putExtra("prevDrawable", pinResource);
                BookMarkActivity.this.startActivity(intent);
                BookMarkActivity.this.finish();
            }
        });
    }

    /**
     * Shows the options dialog over this screen (MapOptionsDialog.show); Back closes it.
     */
    public void showDialogFragment(DialogFragment fg) {
        // Shown without a fragment transaction, which refuses the anonymous MapOptionsDialog.
        ((MapOptionsDialog) fg).show(this);
    }

    /**
     * Requests one route, walking (0) or shortest car route (any other value). The first endpoint
     * pair is kept in routeStart and routeEnd for later mode switches, and later calls do not
     * replace it while both are set. The result arrives in onRouteCalculationCompleted or
     * onRouteCalculationFailed.
     */
    public void calculateRoute(int routeMode2, SKCoordinate fromCoord2, SKCoordinate toCoord2) {
        if (routeStart == null || routeEnd == null) {
            routeStart = fromCoord2;
            routeEnd = toCoord2;
        }
        SKRouteSettings route = new SKRouteSettings();
        route.setStartCoordinate(fromCoord2);
        route.setDestinationCoordinate(toCoord2);
        route.setNoOfRoutes(1);
        if (routeMode2 == 0) {
            route.setRouteMode(SKRouteSettings.SKRouteMode.PEDESTRIAN);
        } else {
            route.setRouteMode(SKRouteSettings.SKRouteMode.CAR_SHORTEST);
        }
        route.setRouteExposed(true);
        SKRouteManager routeManager = SKRouteManager.getInstance();
        if (routeMode2 == 0) {
            // Walking routes also turn on the pedestrian trail, passing 10 as its second argument.
            routeManager.enablePedestrianTrail(true, 10);
        }
        routeManager.setRouteListener(BookMarkActivity.this);
        routeManager.calculateRoute(route);
    }

    /**
     * Adds this screen's state to an outgoing intent: tab, mode, map center as "lat:lng", zoom,
     * dropped pins, and route markers with mode and source. A later launch of this activity
     * rebuilds from these extras through restoreMapFromIntent.
     */
    public Intent createIntentFor(Class<?> clsActivity) {
        Intent intent = new Intent(this, clsActivity);
        intent.putExtra("fromActivity", "BookMarkActivity");
        intent.putExtra("fromBookMark", true);
        intent.putExtra("isRankingList", showRanking);
        intent.putExtra("isListView", listMode);
        if (mapView != null) {
            intent.putExtra("MapCenter", mapView.getMapCenter().getLatitude() + ":" + mapView.getMapCenter().getLongitude());
            intent.putExtra("MapZoom", mapView.getZoomLevel());
            if (dropCoordinates != null) {
                intent.putExtra("DropMarkers", dropCoordinates.toString());
            }
            // Route markers are sent only for a complete route of at least two pins, matching the
            // two-marker minimum in restoreMapFromIntent.
            if (routeAnnotations != null && routeCoordinates != null && routeCoordinates.size() >= 2) {
                intent.putExtra("RouteMarkers", routeCoordinates.toString());
                intent.putExtra("SelectedRoute", selectedRoute);
                intent.putExtra("NextRouteLocation", nextRouteLocation);
            }
        }
        return intent;
    }

    /**
     * Returns the map to 2D, hides the stop button and releases the keep-screen-on flag. When the
     * destination was reached the route is cleared. Otherwise the route panel comes back so
     * navigation can be restarted.
     */
    public void stopNavigation(boolean fromDestination) {
        navigating = false;
        mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_2D);
        naviStopButton.setVisibility(View.GONE);
        naviStopButton.setKeepScreenOn(false);
        naviStopButton.setOnClickListener(null);
        SKNavigationManager navigationManager = SKNavigationManager.getInstance();
        navigationManager.stopNavigation();
        if (fromDestination) {
            clearRouting();
        } else {
            routeCloseButton.setVisibility(View.VISIBLE);
            routingInfoLayout.setVisibility(View.VISIBLE);

        }
    }

    IntentFilter refreshFilter = new IntentFilter("BookMarkActivity");
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

}
