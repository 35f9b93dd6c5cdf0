package com.draledor.traveldoor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.MapItem;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.StoreDao2;
import com.draledor.traveldoor.database.StoreDao;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.filter.MenuItem2;
import com.draledor.traveldoor.filter.PopupMenu;
import com.draledor.traveldoor.service.PostNearbyAnalytics;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.AudioAdvisor;
import com.draledor.traveldoor.utils.CursorMapper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.MapOptionsDialog;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.skobbler.ngx.SKCategories;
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
import com.skobbler.ngx.search.SKNearbySearchSettings;
import com.skobbler.ngx.search.SKSearchListener;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.search.SKSearchStatus;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import com.skobbler.ngx.versioning.SKVersioningManager;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>MapActivity</code> shows the skobbler map.
 * Map screen that draws store, category and route pins on the map view and runs the first-use map
 * guide overlay. Pins made by different methods take IDs from separate counters that start in
 * separate ranges.
 * Map screen that hosts the map surface, route calculation and navigation, and compass heading,
 * and queues nearby-store analytics that are sent when the screen stops.
 * Map screen. It takes the Skobbler map, navigation, routing, positioning and update callbacks, as
 * well as sensor and filter selection events.
 */
public class MapActivity extends SlideMenuTabActivity implements SensorEventListener, PopupMenu.OnItemSelectedListener, SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener
{
    /**
     * Language code read from the "lan" preference in onCreate. Most text choices load the _jp
     * resources for "001" and the _en ones for anything else. The long-press toasts in
     * onInitFinished test for "002" instead, so any other code gets Japanese toasts but English
     * elsewhere. The field is static, so every instance of this screen shares it.
     */
    private static String language;

    private static String TAG = MapActivity.class.getName();

    private ImageView headerLeftIcon;
    private TextView headerTitle;
    private ImageView headerRightIcon;
    private ImageView locationButton;
    private RelativeLayout guideRow;
    private LinearLayout routeInfoLayout;
    private LinearLayout routeModeLayout;
    private ImageView walkIcon;
    private ImageView driveIcon;
    private TextView walkLabel;
    private TextView driveLabel;
    private View routeSelectorLine;
    private TextView routeDistanceText;
    private TextView routeTimeText;
    private RelativeLayout routeButtonLayout;
    private ImageView calloutIcon;
    private TextView routeTitleText;
    private Button startButton;
    private Button cancelButton;

    // Map Guide

    private View guideOverlay;
    private ImageView guideLocationButton;
    private ImageView guideCategoryButton;
    private ImageView guideCatPinFront;
    private ImageView guideDropPinFront;
    private ImageView guideFavoriteImage;
    private RelativeLayout guideBubbleLayout;

    private ArrayList<String> storeIdList;

    // Map Annotation

    private RelativeLayout pinCategoryLayout;
    private ImageView pinCatImage;
    private TextView pinCountText;

    private SKAnnotationView selectedAnnotationView;
    /**
     * Annotation passed to the last onAnnotationSelected call. getSelectedCoordinate reads its
     * location, so the route and favorite actions act on whichever pin was tapped last.
     */
    private SKAnnotation selectedAnnotation;
    private ArrayList<SKAnnotation> storeAnnotations;
    /**
     * Coordinate of a favorite chosen through result code 31. refreshAnnotations drops a pin
     * there, centres on it and sets this back to null, so it is shown once.
     */
    private SKCoordinate favoriteCoordinate;
    private ArrayList<String> favoriteIds;
    /**
     * Callout bubble owned by the map view holder and fetched in onInitFinished. It stays null
     * until then, which is why hideCallout and onSingleTap check for null.
     */
    private SKCalloutView calloutView;
    private View calloutContent;
    private TextView calloutTitle;
    private TextView calloutSubtitle;
    /**
     * Pins of the current route, with the start first. createCategoryPin makes them and appends
     * one entry to routeCoordinateStrings for each, so the two lists grow in step and
     * onAnnotationSelected removes from both at the same index.
     */
    private ArrayList<SKAnnotation> routeAnnotations;
    /**
     * First start coordinate given to calculateRoute since the last clearRoute. Together with
     * endCoordinate it is reused when the walk or drive toggle recalculates.
     */
    private SKCoordinate startCoordinate;

    private ImageView guideTriangleTop;
    private ImageView guideTriangleBottom;
    private RelativeLayout guideBubbleContent;
    private TextView guideBubbleTitle;
    private TextView guideBubbleMessage;
    private TextView guideBackButton;
    private TextView guideNextButton;
    private ImageView guideSelector0;
    private ImageView guideSelector1;
    private ImageView guideSelector2;
    private ImageView guideSelector3;
    private ImageView guideSelector4;
    /**
     * Screen metrics read by dpToPx and by the guide and route padding conversions. onCreate takes
     * them from the resources, and showMapGuide replaces them with the default display's metrics.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Layout parameters of the guide bubble. They are kept so that a later guide step can add an
     * ABOVE rule to the same object.
     */
    private RelativeLayout.LayoutParams bubbleParams;

    private SKAnnotation currentPositionAnnotation;
    /**
     * SK position source, created in onCreate only when storage permission is held. Its updates
     * arrive in onCurrentPositionUpdate, and onDestroy stops them.
     */
    private SKCurrentPositionProvider positionProvider;
    /**
     * Latest position from onCurrentPositionUpdate, null until the first one arrives. Routing from
     * the current location and the location button's SK branch both need it non-null.
     */
    private SKPosition currentPosition;
    /**
     * Created in onCreate or isLocationAvailable, and only when fine location permission is held,
     * so it can be null. updateGpsButton leaves the icon unchanged for states 1 and 2 while it is
     * null.
     */
    private LocationManager locationManager;
    /**
     * Listener on the GPS provider, registered in onInitFinished, that swaps the location button
     * icon. onDestroy removes it.
     */
    private LocationListener locListener;

    String[] guideTitles;

    private MultiStoreAdapter mapItemAdapter;
    private ArrayList<MapItem> mapItems;
    private View storeDetailView;
    private RelativeLayout storeDetailLayout;
    private TextView storeNameText;
    private RatingBar storeRatingBar;
    private LinearLayout groupLayout;
    private TextView groupText;
    private String groupTitle;
    private String routeText;
    private float storeRating;
    private SKAnnotation groupAnnotation;
    private int groupId;
    /**
     * Progress dialog shared by all PinRefreshTask instances. onPreExecute creates it only when it
     * is null, so the burst of tasks from startStoreTasks shows one dialog. The mode-1 task's
     * timer dismisses it and clears the field.
     */
    private ProgressDialog loadingDialog;
    private ArrayList<SKAnnotation> nearbyAnnotations;
    private RelativeLayout searchLayout;
    private RelativeLayout listLayout;
    private LinearLayout listHeaderLayout;
    /**
     * Destination paired with startCoordinate. calculateRoute sets both together, and clearRoute
     * clears them.
     */
    private SKCoordinate endCoordinate;
    /**
     * One text entry per route pin, built by createCategoryPin from the pin's location, drawable
     * and store count. createIntent sends the list as "RouteMarkers", and recreateMarkers parses
     * it back as JSON objects with LatLng, PinResource and noOfStore.
     */
    private ArrayList<String> routeCoordinateStrings;
    private ProgressDialog progressDialog;
    /**
     * Annotation last returned by createPin. Each call overwrites it, so it always refers to the
     * newest pin made there.
     */
    private SKAnnotation pinAnnotation;
    /**
     * Annotation view shared by the pin builders. PinRefreshTask sets one view for every
     * single-store pin of a category, and createMultiPin, showCategoryPin and
     * createCategoryAnnotations each replace it.
     */
    private SKAnnotationView pinAnnotationView;
    private HashMap<Integer, SKAnnotation> storeAnnotationMap;
    private HashMap<Integer, Store2> storeMap;
    private HashMap<String, Integer> pinResourceMap;
    private HashMap<String, String> coordinateMap;
    /**
     * Merged multi-store pins keyed by their id above 400000. PinRefreshTask's mode-1 post step
     * adds them to the map, and clearPinAnnotations removes them.
     */
    private HashMap<Integer, SKAnnotation> categoryMarkerAnnotations;
    /**
     * Maps a multi-store pin id to the comma-separated ids of the stores at its coordinate.
     * onAnnotationSelected splits it for the list popup, and showSelectedPin counts its entries.
     */
    private HashMap<Integer, String> categoryNames;
    private SKScreenPoint lastScreenPoint;
    private int mapWidth;
    private int mapHeight;

    // Add Variables

    private View addMenu;
    private RelativeLayout addLayout1;
    private ProgressBar addProgressBar;
    private TextView addStatusText;
    private RelativeLayout addListLayout;
    private ProgressBar addListProgressBar;
    private ListView addListView;

    private LinearLayout groupRouteLayout;
    private TextView groupRouteText;

    String[] guideMessages;
    int[] bubbleTopMargins;
    int[] bubbleLeftMargins;
    int[] triangleMargins;

    /**
     * Root categories of the current app keyed by category id, rebuilt by loadCategories(Context).
     * Pin drawables and menu icons look up iconName and name here.
     */
    public HashMap<Integer, CategoryBean> categoryMap;
    public ArrayList<CategoryBean> categoryList;
    /**
     * Categories whose ids the background loadCategories query returns and that also exist in
     * categoryMap, kept in cursor order without repeats. startStoreTasks loads pins for each of
     * them when everything is shown.
     */
    public ArrayList<CategoryBean> bookmarkItems;
    public HashMap<Integer, Integer> categoryIndexMap;

    /**
     * Nearby stores around the last origin. NearbyStoreLoadTask either queries them or takes them
     * from the "nearbyStores" extra. They are stamped with impression times and posted from
     * onStop.
     */
    ArrayList<NearbyStoreBean> nearbyStores;

    private Context context;
    private DataApplication appData;

    /**
     * App id from the "CurrentAppId" preference. The store queries, and the preference keys for
     * map code and coordinate, are scoped by it.
     */
    private int currentAppId;

    /**
     * City code preference text. MapDownloadTask parses it as an integer and uses it in the map
     * folder path, and store images are read from a directory chosen by it.
     */
    private String cityCode;

    /**
     * Intent holding the restorable map state. onPause replaces it with createIntent(null), which
     * writes the state into the activity's own intent, and onSurfaceCreated takes getIntent() when
     * the screen was not paused.
     */
    private Intent intent;

    private SKMapViewHolder mapViewHolder;
    /**
     * Map surface, null until onSurfaceCreated. Callbacks that can run earlier, such as position
     * updates and long presses, check it first.
     */
    private SKMapSurfaceView mapView;
    private ImageView backButton;
    private RelativeLayout rootLayout;
    private ImageView compassImage;

    private boolean networkValid = false;
    private boolean mapLoaded = false;
    private int guideStep = 0;
    private int selectedTab = 0;
    private boolean wideBubble = false;
    private boolean routeShown = false;
    private String selectedStoreId = "";
    private int selectedPosition = 0;
    private float heading = 0.0F;
    private int headingCount = 0;
    private final int rotationOff;
    private final int rotationFollow;
    private final int rotationCompass;
    private int storePinIdBase;
    /**
     * Pin view height in pixels; every pin builder shifts its pin by half of it. Starts at 128 and
     * is replaced with 64 dp in pixels by InitViewsTask.
     */
    private int annotationOffset;
    private boolean annotationsAdded;
    /**
     * Route travel mode: -1 with no route, 0 for walking and 1 for driving. calculateRoute treats
     * any value other than 0 as car routing.
     */
    private int routeMode;
    /**
     * Source of the route start: -1 none, 0 the current location, 1 a dropped pin still waiting
     * for a destination, 2 a favorite. While the value is 1, the next pin tap or long press
     * becomes the destination. Only 0 shows the start-navigation control.
     */
    private int nextRouteLocation;
    /**
     * Id counter for route pins made by createCategoryPin, so the first id is 200001.
     * onAnnotationSelected treats ids from 200000 to 299999 as route pins.
     */
    private int pinAnnotationCounter;
    private int selectedCategoryId;
    private boolean categoryLoaded;
    /**
     * Id counter for merged multi-store pins, so the first id is 400001. clearPinAnnotations puts
     * it back to 400000, and any id above 400000 is handled as a merged pin.
     */
    private int pinIdBase;
    private Boolean isLoading;
    private boolean favoritesShown;
    private boolean nearbyShown;
    private boolean searchShown;
    private HashMap<Integer, String> categoryIcons;
    private boolean listVisible;
    private int groupListMaxHeight;
    private String searchKeyword;
    /**
     * Set when an offline map package is registered, either in onCreate or after MapDownloadTask.
     * onSurfaceCreated restores pins only when it is true, and otherwise shows a fixed coordinate
     * at zoom 0.
     */
    private boolean firstLoad;
    private boolean isNavigating;
    private boolean routeCalculated;
    /**
     * Set by onPause. onSurfaceCreated then takes the state stored in the intent field, calls
     * recreateMarkers and clears this flag.
     */
    private boolean isPaused;

    public ArrayList<CategoryBean> storeList;

    /**
     * Maps the coordinate text of a single store pin to that store's id. When a second store has
     * the same coordinate, PinRefreshTask removes the entry and moves both ids into
     * categoryNameByKey.
     */
    private HashMap<String, Integer> annotationIdByCoord;
    /**
     * Id counter for dropped pins. It starts at 0, so the first createAnnotation call resets it to
     * 100000 and the first id is 100001.
     */
    private int annotationCounter;

    /**
     * Dropped pins in the order they were added. annotationCoordinates holds their coordinate text
     * at the same positions.
     */
    private ArrayList<SKAnnotation> annotationList;
    /**
     * Coordinate text of each dropped pin. createIntent sends the list's toString as
     * "DropMarkers", which recreateMarkers parses as a JSON array of number pairs.
     */
    private ArrayList<String> annotationCoordinates;

    /**
     * Pins for nearby stores, with ids of 110000 plus the store id. They are kept in this list
     * while the nearby panel is down and only go on the map when it is raised.
     */
    private ArrayList<SKAnnotation> annotations;
    /**
     * Single-store category pins keyed by store id, which is also each pin's annotation id.
     */
    private HashMap<Integer, SKAnnotation> annotationsById;
    /**
     * Maps coordinate text to the comma-separated ids of all stores at that coordinate.
     * PinRefreshTask's mode-1 step turns each entry into one merged pin.
     */
    private HashMap<String, String> categoryNameByKey;
    /**
     * Every loaded category store by store id, including stores merged into a multi-store pin.
     * onAnnotationSelected and getSelectedPinResourceId look up a tapped single pin's store here.
     */
    private HashMap<Integer, Store2> categoryStores;

    /**
     * Pin of a store opened from another screen, with id 300000 plus the store id.
     * refreshAnnotations re-adds it, and createIntent passes the store details only while it
     * exists.
     */
    private SKAnnotation currentAnnotation;
    private RelativeLayout categoryPinLayout;

    /**
     * Folder under the map resource directory where map packages are downloaded to and registered
     * from.
     */
    String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
    /**
     * What the category pins show: a category id, 1 or 2 for the two PinLoadTask queries, 0 after
     * showing all, and -1 after clearPinAnnotations. createIntent sends it as "CategoryMarkers" so
     * the choice can be restored.
     */
    private int lastDisplayCategory;
    /**
     * When true, pins use the pin_small_ drawables instead of the full-size ones.
     */
    private boolean isSmallPin;
    private ImageView pinCategoryImage;
    /**
     * Guide step shown last. showGuideStep compares the new step with it to choose between the
     * forward and backward animations.
     */
    private int currentStep = 0;

    private ImageView imageView;
    private TextView textView;
    private ImageView compassView;

    private RelativeLayout mapLayout;
    String[] categories;
    private String titleText;

    /**
     * Maps a category id to the value in column 4 of its category row, leaving out rows where that
     * value is 0. getCategoryColor and createCategoryAnnotations look the mapped value up in
     * categoryMap, so a pin's drawable comes from the mapped category rather than the store's own.
     */
    public HashMap<Integer, Integer> categoryIndexById;

    /**
     * True while recreateMarkers restores a route, so the first onRouteCalculationCompleted keeps
     * the restored pins instead of clearing them.
     */
    private boolean isRecreating;

    //Bottom and Top Bar Variables
    private RelativeLayout bottomBarLayout;
    private LinearLayout bottomTitleLayout;
    private LinearLayout bottomActionLayout;
    private TextView bottomSubtitleView;
    private TextView bottomActionView;
    private TextView addPinText;
    private String addToFavText;

    private SKAnnotationView annotationView;
    private SKAnnotation annotation;

    /**
     * True when the screen was entered from a store screen. It turns on the back arrow, the store
     * pin's callout and the return to the store on back.
     */
    private boolean cameFromStore = false;
    private String fromStoreName = "";
    private int fromStoreId = 0;
    private float fromStoreRating = 0.0f;
    private int categoryId = 0;

    private ImageView helpImage;
    private Button actionButton;

    /**
     * True for partner packages, in which case tour categories are left out of the category menu.
     */
    private Boolean hideSpecial;

	private ImageView categoryButton;
	private ImageView headerIcon;
	private TextView headerSubtitle;
	private Button naviStopButton;
	private View calloutContainerView;
	String[] menuLabels;
	private View categoryPopup;
	private RatingBar infoRating;
	/**
	 * Vertical callout offset: the pin offset minus 20 dp, set in InitViewsTask.
	 */
	private float popupOffset;
	/**
	 * Id of the last tapped annotation. Its numeric range decides the callout, the drawable copied
	 * onto a route and the store id sent to detail screens.
	 */
	private int selectedId;
	/**
	 * Screen point at the horizontal centre, 160 dp above the bottom edge. onAnnotationSelected
	 * moves a merged pin there so its list popup fits above it.
	 */
	private SKScreenPoint screenCenterPoint;
	/**
	 * Height of one row in the merged-store list. It is 113 until InitViewsTask measures the item
	 * height plus custom_1dp.
	 */
	private int groupListItemHeight;
	private View groupPopup;
	private RelativeLayout bottomBar;
	private ProgressBar groupTitleLoading;
	private TextView groupTitleText;
	private RelativeLayout groupListLayout;
	private ProgressBar groupListLoading;
	private ListView groupListView;
	String[] menuKeys;
	int[] menuIds;
	int[] menuImages;
	public ArrayList<CategoryBean> subCategoryList;
	private Intent startIntent;
	/**
	 * Set by onActivityResult and consumed in onSurfaceCreated. While it is set, onSurfaceCreated
	 * keeps the current pins through refreshAnnotations instead of rebuilding them from the
	 * intent.
	 */
	private boolean pendingRestore;
	/**
	 * True between starting turn-by-turn navigation and stopNavigationMode. The route panel stays
	 * hidden meanwhile.
	 */
	private boolean naviActive;
	/**
	 * Nearby store names by store id. NearbyStoreLoadTask fills it, and the callout of a nearby
	 * pin reads it.
	 */
	private HashMap<Integer, String> storeNames = new HashMap<>();

    /**
     * Whether the nearby panel is raised. While it is false, nearby pins stay off the map.
     */
    private boolean nearbyMode;
	private int gpsState; // 0 : off, 1: on, 2: on & heading
	private ArrayList<String> pendingNames;
	/**
	 * Set as a side effect of hasNearbyStores. The category menu adds the bookmark item only when
	 * it is true.
	 */
	private boolean hasBookmarkedStore;
	private LinearLayout driveLayout;
	private Button calloutRightButton;

	//Nearby
	private RelativeLayout nearbyPanel;
	private RelativeLayout lowerPanel;
	/**
	 * 113 dp in pixels. It is both the distance the nearby panels slide and the bottom padding
	 * used when fitting pins.
	 */
	private float nearbyPopupHeight;
	private int boxPadding;
	/**
	 * nearbyEnabled comes from the region check in onCreate and gates all nearby loading.
	 * nearbyInitialized makes the first position update load stores without a distance check, and
	 * only once.
	 */
	private boolean nearbyEnabled, nearbyInitialized = false;
	/*location string compared with the current position to detect movement*/
	private String lastLocationString;
	/*if true nearby stores are currenly loading*/
	private boolean loading;

    private TextView distanceText;
    private TextView durationText;
    private String label;
    private RelativeLayout calloutLayout;

    /**
     * Set by updateImpressTimes. onStop posts nearbyStores only when this is true and the list is
     * not empty.
     */
    private boolean shouldSendNearbyStores;

	private RelativeLayout popupLayout;
	private LinearLayout nearbyLayout;

	private ArrayList<MapItem> multiStoreItems;
	private MultiStoreAdapter multiStoreAdapter;
	private Button button;

	private TextView categoryTitle;

	private ImageView categoryIcon;
	private TextView calloutText;

	String[] itemNames;
	String[] itemCodes;
	int[] itemIcons;
	ArrayList<NearbyStoreBean> nearbyStoreList;

    /**
     * Sets the counter starts and flags. annotationCounter is left at 0, which createAnnotation
     * treats as the signal to start dropped-pin ids at 100000.
     */
    public MapActivity() {
        // The three rotation constants are the values gpsState takes. stopRotation writes 0,
        // which matches rotationOff.
        rotationOff = 0;
        rotationFollow = 1;
        rotationCompass = 2;
        gpsState = 0;
        storePinIdBase = 100000;
        annotationOffset = 128;
        annotationsAdded = false;
        routeMode = -1;
        nextRouteLocation = -1;
        // Route pin ids start after this value, so the first is 200001.
        pinAnnotationCounter = 200000;
        selectedCategoryId = -1;
        categoryLoaded = false;
        // Merged pin ids start after this value, so the first is 400001.
        pinIdBase = 400000;
        isLoading = false;
        favoritesShown = false;
        nearbyShown = false;
        searchShown = false;
        categoryIcons = new HashMap<>();
        listVisible = false;
        // Placeholder values; InitViewsTask replaces both with measured pixel sizes.
        groupListItemHeight = 113;
        groupListMaxHeight = 50;
        searchKeyword = "";
        firstLoad = true;
        isNavigating = false;
        routeCalculated = false;
        isPaused = false;
    }

    // Header Setup

    private void bindHeader() {

        // Fills the route row of the merged-store popup, and tapping it routes to the selected
        // merged pin through showSelectedPin. Runs from onInitFinished, after groupRouteText and
        // routeText are set.
        groupRouteText.setText(routeText);

        groupRouteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showSelectedPin();

            }

        });

    }

    // Shows the "tap to remove pin" hint only once

    private void showRemovePinGuide() {

        // The preference works as a one-shot flag. While it is true the hint toast shows; then it
        // is written false, so later dropped pins show no hint.
        if (appData.getBooleanValue("MapTapToRemovePin")) {

            Toast.makeText(this, AppUtils.getLocalizedString(this, "mapguide_remove_pin_", language), Toast.LENGTH_LONG).show();

            appData.setBooleanValue("MapTapToRemovePin", Boolean.valueOf(false));

        }

    }

    // Map Guide

    private void showMapGuide() {

        // Restarts at the first step and inflates a new overlay on each call. Both the help button
        // and onSurfaceCreated call this.
        guideStep = 0;

        guideOverlay = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.map_guide, rootLayout, false);

        guideLocationButton = (ImageView) guideOverlay.findViewById(R.id.mapguide_location_btn);
        guideCategoryButton = (ImageView) guideOverlay.findViewById(R.id.mapguide_category_btn);
        guideCatPinFront = (ImageView) guideOverlay.findViewById(R.id.mapguide_cat_pin_front);
        guideDropPinFront = (ImageView) guideOverlay.findViewById(R.id.mapguide_drop_pin_front);
        guideFavoriteImage = (ImageView) guideOverlay.findViewById(R.id.mapguide_favorite_image);
        guideBubbleLayout = (RelativeLayout) guideOverlay.findViewById(R.id.mapguide_bubble_layout);
        guideTriangleTop = (ImageView) guideOverlay.findViewById(R.id.mapguide_triangle_top);
        guideTriangleBottom = (ImageView) guideOverlay.findViewById(R.id.mapguide_triangle_bottom);
        guideBubbleContent = (RelativeLayout) guideOverlay.findViewById(R.id.mapguide_bubble_content);
        guideBubbleTitle = (TextView) guideOverlay.findViewById(R.id.mapguide_bubble_title);
        guideBubbleMessage = (TextView) guideOverlay.findViewById(R.id.mapguide_bubble_message);
        guideBackButton = (TextView) guideOverlay.findViewById(R.id.mapguide_bubble_back);
        guideNextButton = (TextView) guideOverlay.findViewById(R.id.mapguide_bubble_next);
        guideSelector0 = (ImageView) guideOverlay.findViewById(R.id.mapguide_selector0);
        guideSelector1 = (ImageView) guideOverlay.findViewById(R.id.mapguide_selector1);
        guideSelector2 = (ImageView) guideOverlay.findViewById(R.id.mapguide_selector2);
        guideSelector3 = (ImageView) guideOverlay.findViewById(R.id.mapguide_selector3);
        guideSelector4 = (ImageView) guideOverlay.findViewById(R.id.mapguide_selector4);

        // Swallow all touches so the map underneath does not react while the guide is shown
        guideOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                return true;

            }

        });

        guideBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (guideStep != 0) {

                    guideStep--;

                    showGuideStep(guideStep);

                }

            }

        });

        guideNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                guideStep++;

                showGuideStep(guideStep);

            }

        });

        if (language.equals("001")) {

            guideBackButton.setText(getResources().getString(R.string.mapguide_back_jp));
            guideNextButton.setText(getResources().getString(R.string.mapguide_next_jp));
            guideTitles = getResources().getStringArray(R.array.mapguide_title_jp);
            guideMessages = getResources().getStringArray(R.array.mapguide_message_jp);

        } else {

            guideBackButton.setText(getResources().getString(R.string.mapguide_back_en));
            guideNextButton.setText(getResources().getString(R.string.mapguide_next_en));
            guideTitles = getResources().getStringArray(R.array.mapguide_title_en);
            guideMessages = getResources().getStringArray(R.array.mapguide_message_en);

        }

        // Must be assigned before the dpToPx calls below, which read this field.
        displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int sideMargin = dpToPx(15.0F);
        // Width left after a 15 dp margin on each side. The bubble is 350 dp, and wideBubble is
        // set, when that width fits; otherwise the bubble shrinks to the width left. At density 3
        // on a 1080 px screen, 990 px is left and 350 dp is 1050 px, so the bubble becomes 990 px;
        // on a 1440 px screen it stays 1050 px.
        int availableWidth = screenWidth - sideMargin - sideMargin;
        int bubbleWidth = dpToPx(350.0F);

        if (availableWidth > bubbleWidth) {

            wideBubble = true;

        } else {

            bubbleWidth = availableWidth;

        }

        int screenHeight = displayMetrics.heightPixels;
        int bubbleHeight = dpToPx(145.0F);

        TypedValue value = new TypedValue();
        getResources().getValue(R.dimen.mapGuide_first_bottom_margin, value, true);

        // Top margin that puts the bubble's bottom edge the dimen's distance above the screen
        // bottom. For a 1920 px screen, a 60 dp margin and the 145 dp bubble at density 3: 1920 -
        // 180 - 435 = 1305.
        int firstTopMargin = screenHeight - dpToPx(value.getFloat()) - bubbleHeight;

        // Top positions for the guide steps. showGuideStep reads them as offsets from index 0.
        bubbleTopMargins = new int[]{firstTopMargin, screenHeight / 2 + dpToPx(25.0F), dpToPx(147.0F), dpToPx(45.0F)};

        bubbleParams = new RelativeLayout.LayoutParams(guideBubbleLayout.getLayoutParams());
        bubbleParams.width = bubbleWidth;
        bubbleParams.setMargins(sideMargin, firstTopMargin, sideMargin, 0);
        guideBubbleLayout.setLayoutParams(bubbleParams);

        // Left positions: left aligned, right aligned and centred. For a 1440 px screen, a 1050 px
        // bubble and a 45 px margin they are 45, 345 and 195.
        bubbleLeftMargins = new int[]{sideMargin, screenWidth - bubbleWidth - sideMargin, (screenWidth - bubbleWidth) / 2};

        int triangleLeft = dpToPx(15.0F);
        int triangleRight = bubbleWidth - dpToPx(35.0F);
        int triangleEnd = bubbleWidth - dpToPx(30.0F);

        // Arrow x positions inside the bubble for the different steps. showGuideStep moves the
        // arrow by differences between these entries.
        triangleMargins = new int[]{triangleLeft, triangleRight, bubbleWidth / 2 - triangleLeft, dpToPx(67.0F), triangleEnd};

        RelativeLayout.LayoutParams triangleParams = new RelativeLayout.LayoutParams(guideTriangleBottom.getLayoutParams());
        triangleParams.width = dpToPx(20.0F);
        triangleParams.setMargins(triangleLeft, 0, 0, 0);
        triangleParams.addRule(RelativeLayout.BELOW, R.id.mapguide_bubble_content);
        guideTriangleBottom.setLayoutParams(triangleParams);

        // Step 0 is laid out before the overlay is added, so the bubble appears with its text and
        // position already set.
        showGuideStep(guideStep);

        rootLayout.addView(guideOverlay);

    }

    /**
     * Returns to state 0 and stops heading updates. Callers reset the map's follower mode
     * themselves.
     */
    private void stopRotation() {

        gpsState = 0;

        unregisterSensor();

    }

    // Package Version Validation

    private boolean isPackageValid() {

        // True for partner packages, as decided by AppUtils from this app's package name.
        return AppUtils.isPartnerApp(getApplicationContext().getPackageName());

    }

    /**
     * Runs on a plain thread and reads categoryMap, which loadCategories(Context) must fill first;
     * loadAllCategories calls the two in that order. bookmarkItems is replaced at the start of the
     * run, so readers see the new list while it fills.
     */
    private void loadCategories() {

        Thread thread = new Thread() {

            @Override
            public void run() {

                bookmarkItems = new ArrayList<>();

                DatabaseHelper dataSource = null;

                try {

                    dataSource = new DatabaseHelper(context);

                    LcoStoreDao storeDao = new LcoStoreDao(dataSource.getDatabase());

                    Cursor cursor = storeDao.queryParentCategoriesWithCoordinates(currentAppId);

                    if (cursor.getCount() > 0) {

                        HashSet<Integer> cateId = new HashSet<>();

                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                            try {

                                // Column 0 is a category id. Ids missing from categoryMap are
                                // skipped, and the set keeps each category once even if the query
                                // returns it several times.
                                int categoryId = cursor.getInt(0);

                                // Find Category Name

                                if (categoryMap.containsKey(categoryId)) {

                                    if (!cateId.contains(categoryId)) {

                                        bookmarkItems.add(categoryMap.get(categoryId));

                                        cateId.add(categoryId);
                                    }
                                }

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                        cateId.clear();
                    }

                    cursor.close();

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    // The database is closed whether or not the query worked.
                    if (dataSource != null) {

                        try {

                            dataSource.closeDatabase();

                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }
                }
            }
        };

        thread.start();
    }

    // Device Rotation

    private void registerSensor() {

        SensorManager sensorMgr = ((SensorManager) getSystemService(SENSOR_SERVICE));

        // The orientation sensor reports the compass heading at SENSOR_DELAY_UI rate.
        // unregisterSensor undoes this.
        sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

    }

    private void unregisterSensor() {

        SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Unregisters this listener from every sensor it was registered for.
        sensorMgr.unregisterListener(this);

    }

    private void hideCallout() {
        if (calloutView != null) calloutView.setVisibility(View.GONE);
    }

    /**
     * Removes the route pins, hides the route panel and resets the walk/drive selector, but only
     * when a route pin list exists. The SK route itself is cleared in every case.
     */
    private void clearRoute() {

        if (routeAnnotations != null) {

            for (int i = 0; i < routeAnnotations.size(); i++) {

                mapView.deleteAnnotation(routeAnnotations.get(i).getUniqueID());

            }

            routeAnnotations.clear();

            routeCoordinateStrings.clear();

            // Both lists become null. This is how addPinAt, createIntent and onAnnotationSelected
            // tell that no route exists.
            routeAnnotations = null;

            routeCoordinateStrings = null;

            guideRow.setVisibility(View.GONE);
            calloutIcon.setVisibility(View.GONE);

            // In drive mode the selector line sits one width to the right, so this slides it back
            // to the walking position.
            if (routeMode == 1) {

                // Move the selector back and mark walking as the selected mode
                TranslateAnimation anim = new TranslateAnimation(routeSelectorLine.getWidth(), 0, 0, 0);

                anim.setDuration(200);

                anim.setFillAfter(true);

                routeSelectorLine.startAnimation(anim);

                walkIcon.setImageResource(R.drawable.map_walk_selected);

                walkLabel.setTextColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));

                driveIcon.setImageResource(R.drawable.map_drive_unselected);

                driveLabel.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));

            }

            routeMode = -1;
            nextRouteLocation = -1;

            startCoordinate = null;
            endCoordinate = null;
        }

        // Clear Current Route

        try {

            SKRouteManager.getInstance().clearCurrentRoute();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Converts dp to whole pixels with the current displayMetrics, truncating the fraction. For
     * example, 15 dp at density 3 gives 45.
     */
    private int dpToPx(float dps) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, displayMetrics);

    }

    /**
     * Reads a favorite store's coordinate by id. Column 9 holds "lat:lng", and SKCoordinate takes
     * longitude first, so "1.3:103.8" becomes SKCoordinate(103.8, 1.3). With initial true the
     * result is also kept in favoriteCoordinate for refreshAnnotations. Returns null when the row
     * is missing or cannot be parsed.
     */
    private SKCoordinate loadFavorite(boolean initial, int id) {

        DatabaseHelper dataSource = new DatabaseHelper(this);

        SKCoordinate latLong = null;

        try {

            Cursor storeCursor;

            try {

                StoreDao storeDao = new StoreDao(dataSource.getDatabase());

                storeCursor = storeDao.findById(id);

                if (storeCursor.moveToFirst()) {

                    String latLongFromDB = storeCursor.getString(9);

                    double latitude = Double.parseDouble(latLongFromDB.split(":")[0].trim());

                    double longitude = Double.parseDouble(latLongFromDB.split(":")[1].trim());

                    latLong = new SKCoordinate(longitude, latitude);

                    Log.i("", "Favorite latLong: " + latLong);

                    if (initial) {

                        favoriteCoordinate = latLong;

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

                return latLong;

            }

            try {

                storeCursor.close();

            } catch (Exception e) {

                e.printStackTrace();

            }

        } finally {

            dataSource.closeDatabase();

        }

        return latLong;
    }

    /**
     * Builds a route pin from a fresh pin_category_view, showing the store count only when it is
     * above 1. Ids come from pinAnnotationCounter, 200001 upward. Each call also appends a text
     * entry to routeCoordinateStrings, so only route pins should be made here, and callers add the
     * pin to routeAnnotations to keep the two lists aligned.
     */
    private SKAnnotation createCategoryPin(SKCoordinate latLong, int resource, int noOfStore) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pinCategoryLayout = (RelativeLayout) inflater.inflate(R.layout.pin_category_view, null, false);

        pinCatImage = (ImageView) pinCategoryLayout.findViewById(R.id.pin_category_image);
        pinCatImage.setImageResource(resource);

        pinCountText = (TextView) pinCategoryLayout.findViewById(R.id.pin_count_text);

        if (noOfStore > 1) {

            pinCountText.setText(Integer.toString(noOfStore));
            pinCountText.setVisibility(View.VISIBLE);

        } else {

            pinCountText.setVisibility(View.GONE);

        }

        SKAnnotationView annotationView = new SKAnnotationView();
        annotationView.setView(pinCategoryLayout);

        pinAnnotationCounter = pinAnnotationCounter + 1;
        SKAnnotation annotation = new SKAnnotation(pinAnnotationCounter);
        annotation.setLocation(latLong);
        // Hidden below zoom level 2 and shifted by half the pin view height, like the other pin
        // builders in this class.
        annotation.setMininumZoomLevel((2));
        annotation.setOffset(new SKScreenPoint(0, (annotationOffset / 2)));
        annotation.setAnnotationView(annotationView);
        if (routeCoordinateStrings == null) {
            routeCoordinateStrings = new ArrayList<String>();
        }
        routeCoordinateStrings.add("{" + "LatLng:" + latLong.toString() + ", " + "PinResource:" + resource + ", " + "noOfStore:" + noOfStore + "}");

        return annotation;
    }

    /**
     * Configures an annotation with a caller-chosen id and view, stores it in pinAnnotation and
     * returns it. It does not add the annotation to the map.
     */
    private SKAnnotation createPin(SKCoordinate latLong, int id, SKAnnotationView annotaionView) {

        pinAnnotation = new SKAnnotation(id);
        pinAnnotation.setLocation(latLong);
        pinAnnotation.setMininumZoomLevel((2));
        pinAnnotation.setOffset(new SKScreenPoint(0, (annotationOffset / 2)));
        pinAnnotation.setAnnotationView(annotaionView);

        return pinAnnotation;
    }

    /**
     * Builds a merged pin for several stores at one coordinate. title is the comma-separated id
     * list, so "12,15,40" shows a count of 3. The id comes from pinIdBase, 400001 upward, and is
     * recorded in categoryNames and categoryMarkerAnnotations so a tap can find the stores.
     */
    private SKAnnotation createMultiPin(SKCoordinate latLong, String title) {

        int noOfStore = title.split(",").length;

        String noOfStoreWithText = "" + noOfStore;

        pinAnnotationView = new SKAnnotationView();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pinCategoryLayout = (RelativeLayout) inflater.inflate(R.layout.pin_category_view, null, false);

        pinCatImage = (ImageView) pinCategoryLayout.findViewById(R.id.pin_category_image);
        pinCatImage.setImageResource(R.drawable.pin_multiple);

        pinAnnotationView.setView(pinCategoryLayout);

        pinCountText = (TextView) pinCategoryLayout.findViewById(R.id.pin_count_text);
        pinCountText.setText(noOfStoreWithText);

        pinIdBase = pinIdBase + 1;

        SKAnnotation annotation = new SKAnnotation(pinIdBase);
        annotation.setLocation(latLong);
        annotation.setMininumZoomLevel((2));
        annotation.setOffset(new SKScreenPoint(0, (annotationOffset / 2)));
        annotation.setAnnotationView(pinAnnotationView);

        categoryNames.put(pinIdBase, title);
        categoryMarkerAnnotations.put(pinIdBase, annotation);

        return annotation;
    }

    /**
     * Records the route mode and the start source, then draws the first route pin at latLong on
     * top of the other pins. mode 0 walks and 1 drives. location 0, 1 or 2 says whether the other
     * end is the current position, a dropped pin or a favorite.
     */
    private void showPin(int mode, int location, int resource, SKCoordinate latLong, int noOfStore) {

        routeMode = mode;

        nextRouteLocation = location;

        hideCallout();

        SKAnnotation routeAnnotation = createCategoryPin(latLong, resource, noOfStore);

        if (routeAnnotations == null) {

            routeAnnotations = new ArrayList<SKAnnotation>();

        }

        routeAnnotations.add(routeAnnotation);

        mapView.addAnnotation(routeAnnotation, SKAnimationSettings.ANIMATION_NONE);

        mapView.bringToFrontAnnotationWithID(routeAnnotation.getUniqueID());

    }

    /**
     * Shows one store's pin, with id 300000 plus the store id; id 0 does nothing. A coordinate
     * text and category from the caller are used directly. If either is missing, the store row is
     * read instead: column 7 gives the category, and the "lat:lng" coordinate is swapped into
     * SKCoordinate's longitude-first order.
     */
    private void showStore(int id, int categoryId, String latLong) {

        SKCoordinate latLng = null;

        if (id == 0) return;

        if (latLong.length() > 0) latLng = AppUtils.parseCoordinate(latLong);

        if (categoryId == 0 || latLng == null) {

            // Load From Database

            DatabaseHelper dataSource = new DatabaseHelper(this);

            try {

                SQLiteDatabase db = dataSource.getDatabase();

                LcoStoreDao storeDao = new LcoStoreDao(db);

                Cursor storeCursor = storeDao.queryStoreById(id);

                List storeList = CursorMapper.mapCursor(storeCursor);

                if (storeCursor.moveToFirst()) {

                    Store2 store = (Store2) storeList.get(0);

                    int resource = getCategoryColor(storeCursor.getInt(7));

                    String[] latLongString = store.getCoordinate().split(":");

                    double longitude = Double.parseDouble(latLongString[1]);

                    double latitude = Double.parseDouble(latLongString[0]);

                    latLng = new SKCoordinate(longitude, latitude);

                    showCategoryPin(resource, latLng, id);

                }

                storeCursor.close();

            } catch (Exception e) {

                e.printStackTrace();

            } finally {

                dataSource.closeDatabase();

            }

            return;

        }

        // Check Category Resource

        SKCoordinate finalLatLng = latLng;

        int resource = getCategoryColor(categoryId);

        showCategoryPin(resource, finalLatLng, id);

    }

    /**
     * Procedure to create pin map view
     */
    private void showCategoryPin(int categoryID, SKCoordinate location, int category)
    {
        // The first argument is a drawable resource and the third a store id, which becomes the
        // pin id 300000 plus that value. onAnnotationSelected runs before the pin is added so its
        // callout shows at once. The map then zooms to 16 and centres over 100 ms.
        categoryPinLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_category_view, null, false);

        pinCategoryImage = (ImageView) categoryPinLayout.findViewById(R.id.pin_category_image);
        pinCategoryImage.setImageResource(categoryID);

        pinAnnotationView = new SKAnnotationView();
        pinAnnotationView.setView(categoryPinLayout);

        currentAnnotation = createPin(location, 300000 + category, pinAnnotationView);
        onAnnotationSelected(currentAnnotation);
        mapView.animateToZoomLevel(16f);
        mapView.centerMapOnPositionSmooth(location, 100);
        mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
    }

    private boolean isTourCategory(String category)
    {
        // True when the name matches either language's optional-tour string, ignoring case.
        return category.equalsIgnoreCase(getResources().getString(R.string.top_optional_tour_jp))
            || category.equalsIgnoreCase(getResources().getString(R.string.top_optional_tour_en));
    }

    /**
     * Picks a pin drawable by matching the category name against the localized names, and the
     * first match wins. Some English checks use contains, so a longer name that includes the
     * restaurant string still gets the restaurant pin; others must match the whole name, ignoring
     * case. Unmatched names get the others pin.
     */
    private int categoryPinResource(String category)
    {
        int drawable;
        if(category.equalsIgnoreCase(getResources().getString(R.string.cat_accommodation_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_accommodation_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_ac : R.drawable.pin_ca_ac;
        }
        else if(category.contains(getResources().getString(R.string.cat_attraction_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_attraction_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_to : R.drawable.pin_ca_to;
        }
        else if(category.contains(getResources().getString(R.string.cat_beauty_en))
            || category.contains(getResources().getString(R.string.cat_spa_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_beauty_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_rel : R.drawable.pin_ca_rel;
        }
        else if(category.equalsIgnoreCase(getResources().getString(R.string.cat_entertainment_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_entertainment_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_of : R.drawable.pin_ca_of;
        }
        else if(category.contains(getResources().getString(R.string.cat_restaurant_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_restaurant_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_res : R.drawable.pin_ca_res;
        }
        else if(category.equalsIgnoreCase(getResources().getString(R.string.cat_shop_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_shop_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_sh : R.drawable.pin_ca_sh;
        }
        else if(category.contains(getResources().getString(R.string.cat_tour_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_tour_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_tour_package : R.drawable.pin_ca_tour_package;
        }
        else if(category.equalsIgnoreCase(getResources().getString(R.string.cat_transport_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_transport_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_mrt : R.drawable.pin_ca_mrt;
        }
        else
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_others : R.drawable.pin_ca_others;
        }

        return drawable;
    }

    /**
     * Remove all pin annotations
     */
    private void clearPinAnnotations(boolean clearCache)
    {
        // Takes single and merged store pins off the map. With clearCache the lookup maps are set
        // to null as well, so the next load starts empty; without it the maps stay for the caller
        // to replace. The merged-pin counter and lastDisplayCategory are reset in both cases.
        hideCallout();

        if(null != annotationsById)
        {

            try
            {
                for(SKAnnotation att : annotationsById.values())
                {
                    mapView.deleteAnnotation(att.getUniqueID());
                }

                for(SKAnnotation c : categoryMarkerAnnotations.values())
                {
                    mapView.deleteAnnotation(c.getUniqueID());
                }

                if(clearCache)
                {
                    annotationsById.clear();
                    annotationsById = null;

                    categoryMarkerAnnotations.clear();
                    categoryMarkerAnnotations = null;

                    if(null != categoryStores)
                    {
                        categoryStores.clear();
                        categoryStores = null;
                    }

                    if(null != annotationIdByCoord)
                    {
                        annotationIdByCoord.clear();
                        annotationIdByCoord = null;
                    }

                    if(null != categoryNameByKey)
                    {
                        categoryNameByKey.clear();
                        categoryNameByKey = null;
                    }

                    if(null != categoryNames)
                    {
                        categoryNames.clear();
                        categoryNames = null;
                    }

                }

                // Reset status
                pinIdBase = 400000;
                lastDisplayCategory = -1;

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Remove the annotations of the annotation list
     */
    private void clearSearchAnnotations(boolean clearCache)
    {
        // Takes dropped pins off the map. With clearCache the lists are dropped and the counter
        // reset to 100000, so the next dropped pin is 100001 again.
        if(null != annotationList)
        {
            try
            {
                for(int i = 0; i < annotationList.size(); i++)
                {
                    mapView.deleteAnnotation(annotationList.get(i).getUniqueID());
                }

                if(clearCache)
                {
                    annotationList.clear();
                    annotationList = null;
                    annotationCoordinates = null;

                    annotationCounter = 100000;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }

    }

    /**
     * Show map guide
     *
     * @param step guide step to show
     */
    private void showGuideStep(int step)
    {
        // Clears selector 4's image resource on every step. The selectors show their state through
        // background resources.
        guideSelector4.setImageResource(0);

        List<ObjectAnimator> leftToRightAnimations = new ArrayList<>();
        // Steps run from 0 to 5, and step 5 ends the guide. The arrays are read up to
        // bubbleLeftMargins[2], bubbleTopMargins[3] and triangleMargins[4]. All translations are absolute
        // offsets from the layout position, measured against index 0 of each array, so a step
        // never depends on how far the previous one moved.
        switch(step)
        {
        case 0:
            // show compass

            if(1 == currentStep)
            {
                // animation
                ObjectAnimator transBubble = ObjectAnimator.ofFloat(guideTriangleBottom, "translationX", 0);
                ObjectAnimator transXbubble = ObjectAnimator.ofFloat(guideBubbleLayout, "translationX", 0);

                leftToRightAnimations.add(transBubble);
                leftToRightAnimations.add(transXbubble);

                ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
                heightAnims = leftToRightAnimations.toArray(heightAnims);

                AnimatorSet animSetXY = new AnimatorSet();

                animSetXY.playTogether(heightAnims);
                animSetXY.setDuration(500);
                animSetXY.start();

                transBubble.setDuration(500);
                transBubble.start();

            }

            guideCategoryButton.setVisibility(View.GONE);
            guideLocationButton.setVisibility(View.VISIBLE);
            guideBackButton.setTextColor(ContextCompat.getColor(context, R.color.grey));
            // show circle on the right
            guideSelector0.setBackgroundResource(R.drawable.circle_blue);
            guideSelector1.setBackgroundResource(R.drawable.circle_empty);

            break;
        case 1:
            // show category

            // Bubble animation
            ObjectAnimator transborderLine = null;
            if(wideBubble)
            {
                // The horizontal shift is the gap between two arrow positions. For example,
                // bubbleLeftMargins {40, 120} moves the bubble 80 px right.
                int distanceBorder = (bubbleLeftMargins[1] - bubbleLeftMargins[0]);
                transborderLine = ObjectAnimator.ofFloat(guideBubbleLayout, "translationX", distanceBorder);
            }

            // Moving forward from step 0, the bubble is anchored above the category button and the
            // arrow slides to the right-hand position. For a 990 px bubble at density 3, the arrow
            // moves from 45 to 885 px, a distance of 840.
            if(0 == currentStep)
            {
                bubbleParams.addRule(RelativeLayout.ABOVE, R.id.mapguide_category_btn);
                guideBubbleLayout.setLayoutParams(bubbleParams);

                // Guide Animation
                int distance = triangleMargins[1] - triangleMargins[0];
                ObjectAnimator transBubble = ObjectAnimator.ofFloat(guideTriangleBottom, "translationX", distance);

                if(wideBubble)
                {
                    leftToRightAnimations.add(transBubble);
                    // transborderLine is non-null only when wideBubble is true, and it is added
                    // only inside the matching branch.
                    leftToRightAnimations.add(transborderLine);

                    ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
                    heightAnims = leftToRightAnimations.toArray(heightAnims);

                    AnimatorSet animSetXY = new AnimatorSet();

                    animSetXY.playTogether(heightAnims);
                    animSetXY.setDuration(500);
                    animSetXY.start();
                }
                else
                {
                    transBubble.setDuration(500);
                    transBubble.start();
                }

            }
            else
            {
                // Reset Bubble animation
                guideTriangleBottom.setVisibility(View.VISIBLE);
                guideTriangleTop.setVisibility(View.GONE);

                ObjectAnimator transBubble = ObjectAnimator.ofFloat(guideBubbleLayout, "translationY", 0);

                if(wideBubble)
                {

                    leftToRightAnimations.add(transBubble);
                    leftToRightAnimations.add(transborderLine);

                    ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
                    heightAnims = leftToRightAnimations.toArray(heightAnims);

                    AnimatorSet animSetXY = new AnimatorSet();

                    animSetXY.playTogether(heightAnims);
                    animSetXY.setDuration(500);
                    animSetXY.start();

                }
                else
                {

                    transBubble.setDuration(500);
                    transBubble.start();
                }

            }

            guideLocationButton.setVisibility(View.GONE);
            guideDropPinFront.setVisibility(View.GONE);
            guideCategoryButton.setVisibility(View.VISIBLE);

            guideBackButton.setTextColor(ContextCompat.getColor(this, R.color.search_tab_blue));
            // show circle on the right

            guideSelector0.setBackgroundResource(R.drawable.circle_empty);
            guideSelector1.setBackgroundResource(R.drawable.circle_blue);
            guideSelector2.setBackgroundResource(R.drawable.circle_empty);
            break;
        case 2:
            // show drop pin
            guideTriangleTop.setVisibility(View.VISIBLE);
            guideTriangleBottom.setVisibility(View.GONE);

            ObjectAnimator transAowB = ObjectAnimator.ofFloat(guideTriangleTop, "translationX", 0);
            // Step 2 centres the bubble and moves it to the second top position. With tops of 1305
            // and 1035, the bubble moves 270 px up.
            int distanceX = bubbleLeftMargins[2] - bubbleLeftMargins[0];
            ObjectAnimator transXbubbleXY = ObjectAnimator.ofFloat(guideBubbleLayout, "translationX", distanceX);
            int distanceY = bubbleTopMargins[1] - bubbleTopMargins[0];
            ObjectAnimator transYbubbleXY = ObjectAnimator.ofFloat(guideBubbleLayout, "translationY", distanceY);

            leftToRightAnimations.add(transAowB);
            leftToRightAnimations.add(transXbubbleXY);
            leftToRightAnimations.add(transYbubbleXY);

            ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
            heightAnims = leftToRightAnimations.toArray(heightAnims);

            AnimatorSet animSetXY = new AnimatorSet();

            animSetXY.playTogether(heightAnims);
            animSetXY.setDuration(500);
            animSetXY.start();

            // height set to 130dp
            ViewGroup.LayoutParams params = guideBubbleContent.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, displayMetrics);
            guideBubbleContent.setLayoutParams(params);

            // set visibility drop pin
            guideCategoryButton.setVisibility(View.GONE);
            guideCatPinFront.setVisibility(View.GONE);
            guideDropPinFront.setVisibility(View.VISIBLE);
            // show circle on the right
            guideSelector1.setBackgroundResource(R.drawable.circle_empty);
            guideSelector2.setBackgroundResource(R.drawable.circle_blue);
            guideSelector3.setBackgroundResource(R.drawable.circle_empty);

            break;
        case 3:
            // show save pin
            int distanceA = triangleMargins[3] - triangleMargins[2];
            ObjectAnimator transA = ObjectAnimator.ofFloat(guideTriangleTop, "translationX", distanceA);
            ObjectAnimator transXbubbleX = ObjectAnimator.ofFloat(guideBubbleLayout, "translationX", 0);
            int distanceXB = bubbleTopMargins[2] - bubbleTopMargins[0];
            ObjectAnimator transYbubble = ObjectAnimator.ofFloat(guideBubbleLayout, "translationY", distanceXB);

            leftToRightAnimations.add(transA);
            leftToRightAnimations.add(transXbubbleX);
            leftToRightAnimations.add(transYbubble);

            ObjectAnimator[] heightAnimA = new ObjectAnimator[leftToRightAnimations.size()];
            heightAnimA = leftToRightAnimations.toArray(heightAnimA);

            AnimatorSet animSetX = new AnimatorSet();

            animSetX.playTogether(heightAnimA);
            animSetX.setDuration(500);
            animSetX.start();

            // height increase to 150dp
            ViewGroup.LayoutParams paramsA = guideBubbleContent.getLayoutParams();
            paramsA.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
            guideBubbleContent.setLayoutParams(paramsA);
            // set visibility save pin
            guideDropPinFront.setVisibility(View.GONE);
            guideFavoriteImage.setVisibility(View.GONE);
            guideCatPinFront.setVisibility(View.VISIBLE);
            // update text button
            guideNextButton.setText(AppUtils.getLocalizedString(context, "mapguide_next_", language));
            // show circle on the right
            guideSelector2.setBackgroundResource(R.drawable.circle_empty);
            guideSelector3.setBackgroundResource(R.drawable.circle_blue);
            guideSelector4.setBackgroundResource(R.drawable.circle_empty);

            break;
        case 4:

            // show favorite pin
            int distanceB = triangleMargins[4] - triangleMargins[2];
            ObjectAnimator transB = ObjectAnimator.ofFloat(guideTriangleTop, "translationX", distanceB);
            int distanceYB = bubbleLeftMargins[1] - bubbleLeftMargins[0];
            ObjectAnimator transXbubbleY = ObjectAnimator.ofFloat(guideBubbleLayout, "translationX", distanceYB);
            int distanceYA = bubbleTopMargins[3] - bubbleTopMargins[0];
            ObjectAnimator transYbubbleYB = ObjectAnimator.ofFloat(guideBubbleLayout, "translationY", distanceYA);
            leftToRightAnimations.add(transB);
            leftToRightAnimations.add(transXbubbleY);
            leftToRightAnimations.add(transYbubbleYB);

            ObjectAnimator[] heightAnimB = new ObjectAnimator[leftToRightAnimations.size()];
            heightAnimB = leftToRightAnimations.toArray(heightAnimB);

            AnimatorSet animSetY = new AnimatorSet();

            animSetY.playTogether(heightAnimB);
            animSetY.setDuration(500);
            animSetY.start();

            // height decrease to 130dp
            ViewGroup.LayoutParams paramsB = guideBubbleContent.getLayoutParams();
            paramsB.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, displayMetrics);
            guideBubbleContent.setLayoutParams(paramsB);
            // set visibility favorite pin
            guideCatPinFront.setVisibility(View.GONE);
            guideFavoriteImage.setVisibility(View.VISIBLE);
            // update text button
            guideNextButton.setText(AppUtils.getLocalizedString(context, "mapguide_done_", language));
            // show circle on the right
            guideSelector3.setBackgroundResource(R.drawable.circle_empty);
            guideSelector4.setBackgroundResource(R.drawable.circle_blue);
            break;
        case 5:
            // Writing 1 ends the guide for good, because onSurfaceCreated shows it only while this
            // value is 0.
            appData.storeIntValue("ShowDialogPolicy_newMapRouting", 1);
            rootLayout.removeView(guideOverlay);

            break;
        }

        // guideTitles and guideMessages need entries for indices 0 to 4.
        if(step < 5)
        {
            guideBubbleTitle.setText(guideTitles[step]);
            guideBubbleMessage.setText(guideMessages[step]);
        }
        // Recorded after the step runs, so the next call can tell forward moves from backward
        // ones.
        currentStep = step;
    }

    /**
     * Takes nearby store pins off the map. With clearCache the list is emptied but kept, because
     * NearbyStoreLoadTask keeps adding to the same list.
     */
    private void clearListAnnotations(boolean clearCache)
    {
        if(null != annotations)
        {
            try
            {
                for(int i = 0; i < annotations.size(); i++)
                {
                    mapView.deleteAnnotation(annotations.get(i).getUniqueID());
                }

                if(clearCache)
                {
                    annotations.clear();
                }

                hideCallout();

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     *
     * @param clearPin whether the route is cleared too
     */
    private void clearAllAnnotations(boolean clearPin)
    {
        // Removes dropped and category pins together with their caches, and the route too when
        // clearPin is true.
        hideCallout();
        clearSearchAnnotations(true);
        clearPinAnnotations(true);
        if(clearPin)
        {
            clearRoute();
        }
    }

    /**
     * Update GPS button image
     *
     * @param state 0 without GPS signal, 1 for the blue button, otherwise the compass button
     * @return always true
     */
    private boolean updateGpsButton(int state)
    {
        if(0 == state)
        {
            compassView.setBackground(AppUtils.getDrawableCompat(getResources(), R.drawable.gps_white_ripple, null));
        }
        else if(null != locationManager)
        {
            if(1 == state)
            {
                compassView.setBackground(AppUtils.getDrawableCompat(getResources(), R.drawable.gps_blue_ripple, null));
            }
            else
            {
                compassView.setBackground(AppUtils.getDrawableCompat(getResources(), R.drawable.gps_compass_ripple, null));
            }
        }
        return true;
    }

    /**
     * Pin drawable for the given category id
     *
     * @param category category id
     * @return drawable resource id
     */
    private int pinResourceFor(int category)
    {
        // Starts from the others pin, then looks up pin_ or pin_small_ followed by the category's
        // iconName, so an iconName of X gives pin_X. getIdentifier returns 0 when no such drawable
        // exists. In that case, or when the category is missing and the lookup throws, the
        // name-based choice from categoryPinResource is used.
        int drawable;
        drawable = isSmallPin ? R.drawable.pin_small_ca_others : R.drawable.pin_ca_others;
        try
        {
            String thumbnail = categoryMap.get(Integer.valueOf(category)).iconName;
            if(isSmallPin)
            {
                drawable = getResources().getIdentifier("pin_small_" + thumbnail, "drawable", getPackageName());
            }
            else
            {
                drawable = getResources().getIdentifier("pin_" + thumbnail, "drawable", getPackageName());
            }

            // No drawable with that name: use the pin for the category name
            if(0 == drawable)
            {
                drawable = categoryPinResource(categoryMap.get(category).name);
            }

        }
        catch(Exception e)
        {
            try
            {
                // Fall back to the pin for the category name
                drawable = categoryPinResource(categoryMap.get(category).name);

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            e.printStackTrace();

        }
        return drawable;
    }

    /**
     * Procedure to refresh map annotations
     */
    private void refreshAnnotations()
    {
        // Puts kept pins back after the map surface was recreated and cleared by onSurfaceCreated.
        // Dropped, single-store and route pins are deleted before being added again, so none
        // appears twice. With no route, the store pin's callout reopens. A pending favorite from
        // result 31 becomes a new dropped pin.
        if(null != annotationList)
        {
            for(int i = 0; i < annotationList.size(); i++)
            {
                try
                {
                    mapView.deleteAnnotation(annotationList.get(i).getUniqueID());
                    mapView.addAnnotation(annotationList.get(i), SKAnimationSettings.ANIMATION_NONE);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if(annotationsById != null)
        {
            for(Map.Entry<Integer, SKAnnotation> entry : annotationsById.entrySet())
            {
                try
                {
                    mapView.deleteAnnotation(entry.getKey());
                    mapView.addAnnotation(entry.getValue(), SKAnimationSettings.ANIMATION_NONE);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }

        if(null != currentAnnotation)
        {
            mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_NONE);
        }

        if(null != routeAnnotations)
        {
            for(int i = 0; i < routeAnnotations.size(); i++)
            {
                try
                {
                    mapView.deleteAnnotation(routeAnnotations.get(i).getUniqueID());
                    mapView.addAnnotation(routeAnnotations.get(i), SKAnimationSettings.ANIMATION_NONE);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }
        else
        {
            if(null != currentAnnotation)
            {
                onAnnotationSelected(currentAnnotation);

                mapView.animateToZoomLevel(16f);
                mapView.centerMapOnPositionSmooth(currentAnnotation.getLocation(), 100);
            }

        }

        if(null != favoriteCoordinate)
        {
            createPinView();
            if(null == annotationList)
            {
                annotationList = new ArrayList<>();
                annotationCoordinates = new ArrayList<>();
            }

            SKAnnotation annotation = createAnnotation(favoriteCoordinate);

            annotationCoordinates.add(favoriteCoordinate.toString());
            annotationList.add(annotation);

            mapView.centerMapOnPosition(favoriteCoordinate);
            mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_POP_OUT);
            favoriteCoordinate = null;
        }
    }

    /**
     * Rebuilds the map from the intent field written by createIntent, in this order: store pin,
     * centre and zoom, dropped pins or a route to a favorite, nearby stores, category pins and
     * route pins. isRecreating is raised first, so a route restored here is not wiped by
     * clearAllAnnotations when its calculation completes.
     */
    private void recreateMarkers() {
        // on return from another activity
        Log.i(TAG, "reCreateMarkers()");
        isRecreating = true;
        // when from store
        if (intent.getIntExtra("fromStoreId", 0) != 0) {
            try {
                // "jusMapView" marks an entry from a store screen, which is what needs the back
                // button.
                cameFromStore = getIntent().getBooleanExtra("jusMapView", false);
                if (cameFromStore) {
                    setupBackButton();
                }
                fromStoreId = getIntent().getIntExtra("fromStoreId", 0);
                fromStoreName = getIntent().getStringExtra("fromStoreName");
                fromStoreRating = getIntent().getFloatExtra("fromStoreRating", 0.0f);
                categoryId = getIntent().getIntExtra("fromStoreCatId", 0);

                if (fromStoreId != 0) {
                    this.showStore(fromStoreId, categoryId, getIntent().getStringExtra("coordinate"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        String mapCenter2 = intent.getStringExtra("MapCenter");

        // MapCenter is the "lat:lng" text from createIntent, and the zoom defaults to 12 when the
        // extra is missing.
        mapView.centerMapOnPosition(AppUtils.parseCoordinate(mapCenter2));

        mapView.setZoom(intent.getFloatExtra("MapZoom", 12));

        if (intent.hasExtra("DropMarkers")) {
            try {
                createPinView();

                if (annotationList == null) {
                    annotationList = new ArrayList<>();
                    annotationCoordinates = new ArrayList<>();
                }

                String dropMarkersString = intent.getStringExtra("DropMarkers");Log.i("test","dropMarkersString "+dropMarkersString);

                JSONArray splitDropMarker = new JSONArray(dropMarkersString);

                // Return from FavoriteActivity for routing, set up by onFavLocationSelected. The
                // earlier pin is redrawn from prevCoord, the last drop marker becomes the other
                // end, and a walking route is calculated with start source 2. The method returns
                // early, so the nearby, category and route extras are not restored in this case.
                if (intent.getBooleanExtra("forRouting", false)) {

                    int prevDrawableId = R.drawable.map_drop_pin;

                    if (isSmallPin) {
                        prevDrawableId = R.drawable.pin_small_drop;
                    }
                    try {
                        if (routeAnnotations == null) {
                            routeAnnotations = new ArrayList<>();
                        }

                        // The brackets are removed and the text split on commas. The first two
                        // numbers go into SKCoordinate in the order its constructor takes them.
                        String prevCoord2 = intent.getStringExtra("prevCoord").replaceAll("\\[|\\]", "");
                        String prevCoord[] = (prevCoord2.split(","));
                        SKCoordinate mapCenter = new SKCoordinate(Double.parseDouble(prevCoord[0]), Double.parseDouble(prevCoord[1]));
                        SKAnnotation annotation = createCategoryPin(mapCenter, intent.getIntExtra("prevDrawable", prevDrawableId), intent.getIntExtra("prevNoOfStore", 0));
                        routeAnnotations.add(annotation);
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

                        JSONArray lastArray = splitDropMarker.getJSONArray(splitDropMarker.length() - 1);
                        SKCoordinate mapCenter_ = new SKCoordinate(lastArray.getDouble(0), lastArray.getDouble(1));
                        SKAnnotation annotation_ = createCategoryPin(mapCenter_, prevDrawableId, 0);
                        routeAnnotations.add(annotation_);
                        mapView.addAnnotation(annotation_, SKAnimationSettings.ANIMATION_NONE);

                        routeMode = 0;
                        nextRouteLocation = 2;
                        // Cleared here, so when this route completes the remaining non-route pins
                        // are cleared.
                        isRecreating = false;
                        calculateRoute(routeMode, mapCenter, mapCenter_);
                        return;
                    } catch (Exception obj) {
                        obj.printStackTrace();
                    }
                }
                // if the route could not be restored, the markers are dropped as usual
                Log.i("test","splitDropMarker length" + splitDropMarker.length());
                // Each entry must be a two-number JSON array. A bad entry is skipped without
                // stopping the rest.
                for (int i = 0; i < splitDropMarker.length(); i++) {
                    try {
                        JSONArray jsonArray = splitDropMarker.getJSONArray(i);
                        SKCoordinate mapCenter_ = new SKCoordinate(jsonArray.getDouble(0), jsonArray.getDouble(1));
                        annotation = createAnnotation(mapCenter_);
                        annotationCoordinates.add(mapCenter_.toString());
                        annotationList.add(annotation);
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (intent.hasExtra("NearbyMarkers")) {
            Log.i(TAG, "NearbyMarkers");
            try {
                // get coordinate and query for nearby stores
                String nearbyString = intent.getStringExtra("NearbyMarkers");
                Log.i(TAG, "reCreateMarkers: nearby lastUseCoordinate " + nearbyString);

                // Returns null for text it cannot read, in which case no nearby load starts.
                double[] coordinateValues = AppUtils.parseCoordinatePair(nearbyString);

                if (coordinateValues != null) {

                    if (intent.hasExtra("nearbyStores")) {
                        nearbyStores = intent.getParcelableArrayListExtra("nearbyStores");
                        Log.i(TAG, "Total nearby store from previous click " + nearbyStores.size());
                    }
                    // With showPins true, the task reuses nearbyStores from the extra when present
                    // and raises the panel.
                    new NearbyStoreLoadTask(coordinateValues[0], coordinateValues[1], true).execute("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (intent.hasExtra("CategoryMarkers")) {
            lastDisplayCategory = getIntent().getIntExtra("CategoryMarkers", -1);
            Log.i("test","reCreateMarkers: lastDisplayCategory " +lastDisplayCategory);

            // Mirrors onItemSelected: a known category id reloads that category, 1 and 2 run the
            // two PinLoadTask queries, and any other id shows all categories. The lookup maps are
            // recreated first because clearPinAnnotations may have set them to null.
            if (lastDisplayCategory >= 0) {
                if (categoryMap == null) {
                   loadCategories(context);
                }
                annotationsById = new HashMap<>();
                categoryMarkerAnnotations = new HashMap<>();
                categoryStores = new HashMap<>();
                annotationIdByCoord = new HashMap<>();
                categoryNameByKey = new HashMap<>();
                categoryNames = new HashMap<>();

                if (categoryMap .containsKey(lastDisplayCategory)) {
                    new PinRefreshTask().execute(new Integer[]{
                            lastDisplayCategory, 1
                    });
                } else if (lastDisplayCategory == 1) {
                    new PinLoadTask(1).execute();
                } else if (lastDisplayCategory == 2) {
                    new PinLoadTask(2).execute();
                } else {
                    startStoreTasks();
                    lastDisplayCategory = 0;
                }
            }
        }
        if (intent.hasExtra("RouteMarkers")) {
            try {
                if (routeAnnotations == null) {
                    routeAnnotations = new ArrayList<SKAnnotation>();
                }
                String routeMarkerString = intent.getStringExtra("RouteMarkers");
                JSONArray splitRouteMarker = new JSONArray(routeMarkerString);
                SKCoordinate source = null;
                SKCoordinate destination = null;
                // Entry 0 is the route start and entry 1 the destination. Further entries are
                // drawn as pins but not routed.
                for (int i = 0; i < splitRouteMarker.length(); i++) {
                    try {
                        JSONObject routeMarker = splitRouteMarker.getJSONObject(i);
                        JSONArray coordinateArray = routeMarker.getJSONArray("LatLng");
                        SKCoordinate mapCenter_ = new SKCoordinate(coordinateArray.getDouble(0), coordinateArray.getDouble(1));

                        if (i == 0) {
                            source = mapCenter_;
                        } else if (i == 1) {
                            destination = mapCenter_;
                        }
                        int noOfStore = 0;
                        try {
                            noOfStore = routeMarker.getInt("noOfStore");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SKAnnotation annotation = createCategoryPin(mapCenter_, routeMarker.getInt("PinResource"), noOfStore);

                        routeAnnotations.add(annotation);
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    } catch (Exception obj) {
                        obj.printStackTrace();
                    }
                }
                if (splitRouteMarker.length() >= 2) {
                    if (source != null && destination != null) {
                        if (intent.hasExtra("SelectedRoute")) {
                            routeMode = intent.getIntExtra("SelectedRoute", -1);
                        }
                        if (intent.hasExtra("NextRouteLocation")) {
                            nextRouteLocation = intent.getIntExtra("NextRouteLocation", -1);
                        }
                        // In drive mode the selector line may not be measured yet, so a width of 0
                        // is replaced by half the screen less 20 dp; at density 3 on a 1080 px
                        // screen that is (1080 - 60) / 2 = 510 px. The 10 ms animation with
                        // fill-after moves the line almost at once.
                        if (routeMode == 1) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            float lineWidth = (float) routeSelectorLine.getWidth();
                            if(lineWidth == 0.0f) {
                                lineWidth = (metrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, metrics)) / 2;
                            }
                            TranslateAnimation anim = new TranslateAnimation(0.0f, lineWidth, 0.0f, 0.0f);
                            anim.setDuration(10);
                            anim.setFillAfter(true);
                            routeSelectorLine.startAnimation(anim);
                            walkIcon.setImageResource(R.drawable.map_walk_unselected);
                            walkLabel.setTextColor(ContextCompat.getColor(this, R.color.map_unselected_black));

                            driveIcon.setImageResource(R.drawable.map_drive_selected);
                            driveLabel.setTextColor(ContextCompat.getColor(this,R.color.skyscanner_blue_text));
                            routeSelectorLine = findViewById(R.id.route_selector_line);

                        } else {
                            walkIcon.setImageResource(R.drawable.map_walk_selected);
                            walkLabel.setTextColor(ContextCompat.getColor(this,R.color.skyscanner_blue_text));

                            driveIcon.setImageResource(R.drawable.map_drive_unselected);
                            driveLabel.setTextColor(ContextCompat.getColor(this,R.color.map_unselected_black));
                        }
                        // isRecreating stays true until this route completes.
                        calculateRoute(routeMode, source, destination);
                    }
                }
            } catch (Exception obj) {
                obj.printStackTrace();
            }
        } else {
            // No route will complete, so the flag is cleared here.
            isRecreating = false;
        }
    }

    /**
     * Wires the single-store popup: the whole bar opens the store detail, and its route row routes
     * to the selected pin.
     */
    private void setupBottomBar() {
        this.bottomActionView.setText(routeText);
        this.bottomBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreDetail();
            }
        });
        this.bottomActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectedPin();
            }
        });
    }

    /**
     * Wires the dropped-pin popup: the add text opens the add-favorite screen for the selected
     * pin, and the route row routes to it.
     */
    private void setupTopBar() {
        this.addPinText.setText(addToFavText);
        this.bottomSubtitleView.setText(routeText);
        this.addPinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddFavorite();
            }
        });
        this.bottomTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectedPin();
            }
        });
    }

    /**
     * Maps a store's main category through categoryIndexById, loading that map on first use, and
     * returns the pin drawable of the mapped category. The category must be in the map, because
     * the Integer is unboxed. For example, if category 12 maps to 3, the drawable for category 3
     * is used.
     */
    public int getCategoryColor(int mainCategory) {
        if (categoryIndexById == null) {
            loadStoreRatings();
        }
        return pinResourceFor(categoryIndexById.get(mainCategory));
    }
    /**
     * List icon for a store: the second category's iconName when it is non-zero, otherwise the
     * main one's, used directly as a drawable name. getIdentifier gives 0 for a missing name.
     * ca_others remains only when the lookup throws, as for an unknown category.
     */
    public int getCategoryDrawable(int mainCategory, int secondCategory) {
        int pinResId = R.drawable.ca_others;
        try {
            String categoryName = (secondCategory != 0 ? categoryMap.get(secondCategory).iconName : categoryMap.get(mainCategory).iconName);
            pinResId = getResources().getIdentifier(categoryName, "drawable", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinResId;
    }

    /**
     * With a class, builds a new intent for that screen; with null, returns the activity's own
     * intent so onPause can store state in it. The extras carry the centre as "lat:lng", the zoom,
     * the category, dropped pins, a route of at least two pins and the entering store's details.
     * Stale drop and route extras are removed only in the null case, since a new intent has none.
     */
    public Intent createIntent(Class<?> c) {
        Intent newIntent = c != null ? new Intent(this, c) : getIntent();
        newIntent.putExtra("fromActivity", "MapActivity");

        if (mapView != null) {
            newIntent.putExtra("MapCenter", mapView.getMapCenter().getLatitude() + ":" + mapView.getMapCenter().getLongitude());
            newIntent.putExtra("MapZoom", mapView.getZoomLevel());

            newIntent.putExtra("CategoryMarkers", lastDisplayCategory);

            if (annotationCoordinates != null) {
                newIntent.putExtra("DropMarkers", annotationCoordinates.toString());
            } else if (c == null) {
                newIntent.removeExtra("DropMarkers");
            }

            if (routeAnnotations == null || routeCoordinateStrings == null) {
                if (c == null) {
                    newIntent.removeExtra("RouteMarkers");
                    newIntent.removeExtra("SelectedRoute");
                    newIntent.removeExtra("NextRouteLocation");
                }
            } else if (routeCoordinateStrings.size() >= 2) {
                newIntent.putExtra("RouteMarkers", routeCoordinateStrings.toString());
                newIntent.putExtra("SelectedRoute", routeMode);
                newIntent.putExtra("NextRouteLocation", nextRouteLocation);
            }
            if (currentAnnotation != null) {
                newIntent.putExtra("jusMapView", cameFromStore);
                newIntent.putExtra("fromStoreId", fromStoreId);
                newIntent.putExtra("fromStoreName", fromStoreName);
                newIntent.putExtra("fromStoreRating", fromStoreRating);
                newIntent.putExtra("fromStoreCatId", categoryId);
                newIntent.putExtra("coordinate", intent.getStringExtra("coordinate"));
            }
        }

        return newIntent;
    }

    /**
     * Makes a dropped pin with the shared annotationView, so createPinView must run first. A
     * counter below 100000, as on first use, removes any dropped pins from the map without
     * forgetting them and restarts the ids, so the first id is 100001.
     */
    public SKAnnotation createAnnotation(SKCoordinate skCoordinate) {

        if (annotationCounter < 100000) {
            clearSearchAnnotations(false);
            annotationCounter = 100000;
        }

        annotationCounter++;
        annotation = new SKAnnotation(annotationCounter);
        annotation.setLocation(skCoordinate);
        annotation.setMininumZoomLevel(2);
        annotation.setOffset(new SKScreenPoint(0, annotationOffset / 2));
        annotation.setAnnotationView(annotationView);

        return annotation;
    }

    /**
     * Turns store rows into single pins keyed by store id, with drawables from the mapped
     * category's iconName or name. Coordinates are "lat:lng" swapped into longitude-first order. A
     * store that fails, such as one whose category is not mapped, is skipped. Fills the shared
     * annotationsById and categoryStores and returns annotationsById.
     */
    public HashMap<Integer, SKAnnotation> createCategoryAnnotations(ArrayList<Store2> storesList) {
        for (int i = 0; i < storesList.size(); i++) {
            try {
                Store2 store = storesList.get(i);
                int categoryIndex = categoryIndexById.get(store.getCategoryId());
                int pinResId = R.drawable.pin_ca_others;
                if (isSmallPin) {
                    pinResId = R.drawable.pin_small_ca_others;
                }

                try {
                    String categoryName = categoryMap.get(categoryIndex).iconName;
                    if (isSmallPin) {
                        pinResId = getResources().getIdentifier("pin_small_" + categoryName, "drawable", getPackageName());
                    } else {
                        pinResId = getResources().getIdentifier("pin_" + categoryName, "drawable", getPackageName());
                    }
                } catch (Exception e) {
                    try {
                        pinResId = categoryPinResource(categoryMap.get(categoryIndex).name);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                }

                // load category image view based on category
                pinAnnotationView = new SKAnnotationView();
                categoryPinLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_category_view, null, false);
                pinCategoryImage = (ImageView) categoryPinLayout.findViewById(R.id.pin_category_image);
                pinCategoryImage.setImageResource(pinResId);
                pinAnnotationView.setView(categoryPinLayout);

                String[] latlngString = store.getCoordinate().split(":");
                SKCoordinate coordinate = new SKCoordinate(Double.parseDouble(latlngString[1]), Double.parseDouble(latlngString[0]));
                SKAnnotation categoryAnnotation = createPin(coordinate, store.getId(), pinAnnotationView);
                this.annotationsById.put(store.getId(), categoryAnnotation);
                this.categoryStores.put(store.getId(), store);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.annotationsById;
    }
    /**
     * Sets hideSpecial, then fills categoryMap and storeList on this thread before starting the
     * background category query, which reads categoryMap.
     */
    protected void loadAllCategories() {

        hideSpecial = isPackageValid();

        loadCategories(context);
        loadCategories();
    }



    /**
     * Asks where the route should start, then routes to coordinate. The current-location choice
     * needs fine location permission, GPS and a known position, and routes at once. The
     * dropped-pin choice draws the pin and waits, with nextRouteLocation 1, for the other end. The
     * favorite choice opens FavoriteActivity with the prev extras and closes this screen;
     * recreateMarkers finishes the route on return.
     */
    public void routeWithLocationCheck(final int routeMode, final int finalPinResourceId, final SKCoordinate coordinate, final int noOfStore) {
        MapOptionsDialog mapOptionsDialog = new MapOptionsDialog(isLocationAvailable(), AppUtils.hasFavoriteSpots(this, currentAppId)) {
            @Override
            public void onCurrentLocationSelected() {
                boolean wideStorage = AppUtils.hasFineLocationPermission(MapActivity.this);
                if (wideStorage) {
                    if (AppUtils.isGpsEnabled(locationManager, MapActivity.this, true, language)) {
                        if (currentPosition != null) {
                            showPin(routeMode, 0, finalPinResourceId, coordinate, noOfStore);
                            calculateRoute(routeMode, currentPosition.getCoordinate(), coordinate);

                        } else {
                            Toast.makeText(MapActivity.this, AppUtils.getStringResourceIdForLang(MapActivity.this, "skmap_no_current_location_", language), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    // When no rationale is due, a custom explanation dialog comes before the
                    // permission request; otherwise the system request is made directly.
                    boolean isCoarseLocationPermission = ActivityCompat.shouldShowRequestPermissionRationale(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!isCoarseLocationPermission) {
                        AppUtils.showConfirmDialog(context, language,
								AppUtils.getLocalizedString(context, "permission_location_current_", language), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(MapActivity.this, TravelDoorConstants._requiredMarashmallowPermissions, 1001);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }

                        );
                    } else {
                        ActivityCompat.requestPermissions(MapActivity.this, TravelDoorConstants._requiredMarashmallowPermissions, 1001);
                    }
                }
            }

            @Override
            public void onDroppedPinSelected() {
                showPin(routeMode, 1, finalPinResourceId, coordinate, noOfStore);
            }

            @Override
            public void onFavLocationSelected() {
                showPin(routeMode, 2, finalPinResourceId, coordinate, noOfStore);
                Intent i = createIntent(FavoriteActivity.class);
                i.putExtra("forRouting", true);
                i.putExtra("prevCoord", coordinate.toString());
                i.putExtra("prevDrawable", finalPinResourceId);
                i.putExtra("prevNoOfStore", noOfStore);
                MapActivity.this.startActivity(i);
                MapActivity.this.finish();

            }
        };
        showOptionsDialog(mapOptionsDialog);
    }

    /**
     * Computes one route with the SK route manager; the result arrives in
     * onRouteCalculationCompleted or onRouteCalculationFailed. The first coordinate pair since
     * clearRoute is kept, so the walk and drive toggles recalculate between the same points. Mode
     * 0 routes as a pedestrian with a trail; anything else routes as car-shortest.
     */
    public void calculateRoute(int routeMode, SKCoordinate coord1, SKCoordinate coord2) {
        if (startCoordinate == null || endCoordinate == null) {
            startCoordinate = coord1;
            endCoordinate = coord2;
        }

        SKRouteSettings route = new SKRouteSettings();
        route.setStartCoordinate(coord1);
        route.setDestinationCoordinate(coord2);
        route.setNoOfRoutes(1);
        if (routeMode == 0) {
            route.setRouteMode(SKRouteSettings.SKRouteMode.PEDESTRIAN);
        } else {
            route.setRouteMode(SKRouteSettings.SKRouteMode.CAR_SHORTEST);
        }
        route.setRouteExposed(true);
        SKRouteManager manager = SKRouteManager.getInstance();
        if (routeMode == 0) {
            manager.enablePedestrianTrail(true, 10);
        }
        manager.setRouteListener(this);
        manager.calculateRoute(route);
    }

	public void showOptionsDialog(DialogFragment dialogFragment) {
		// Shown without a fragment transaction, which refuses the anonymous MapOptionsDialog.
		((MapOptionsDialog) dialogFragment).show(this);
	}

	/**
	 * 装载分类结果
	 */
	public void loadCategories(Context context) {
		// Reads the app's root categories into categoryMap and storeList. Both are replaced even
		// when the query fails, which leaves them empty. storeList keeps the cursor's order; the
		// category menu follows that order and checks whether the last entry is the others
		// category.
		DatabaseHelper db = null;
		try {
			db = new DatabaseHelper(context);
			ArrayList<CategoryBean> categoryList = null;
			try {// 将数据库中的分类装入到集合中
				CategoryDao categoryDao = new CategoryDao(db.getDatabase());
				Cursor myCursor = categoryDao.findRootByApplication(currentAppId);
				categoryList = CursorMapper.toCategoryList(myCursor);

				myCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.closeDatabase();
			}
			// 将集合装入到Map中<分类Id,分类Bean>
			this.categoryMap = new HashMap<>();
			this.storeList = new ArrayList<>();

			if (categoryList != null) {
				int list_len = categoryList.size();

				Log.i("getParentCategoryInfo", ">> Creating categoryIdOrderHashMap<Integer, Integer> << ");
				for (int c_n = 0; c_n < list_len; c_n++) {// 遍历所有分类结果，存入到map中
					CategoryBean category = categoryList.get(c_n);
					categoryMap.put(category.id, category);
					storeList.add(category);
					Log.i("getParentCategoryInfo",
							" < " + category.id + " (" + category.name + "), " + c_n + " >");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The chosen item's id decides what loads: a category id found in categoryMap, 0 for all, and
	 * 1 or 2 for the two PinLoadTask queries. A category whose id is 1 or 2 and is in categoryMap
	 * is handled as a category, because that check comes first.
	 */
	@Override
	public void onItemSelected(MenuItem2 menuItem) {

		categoryButton.setBackgroundResource(R.drawable.mcategory_white);
		setMenuLocked(true);

		int n = menuItem.getItemId();// 获取菜单项的ID-- 对应着CategoryId

		// The shown pins leave the map, then all per-selection lookup maps are replaced with empty
		// ones before any load task starts.
		clearPinAnnotations(false);
		annotationsById = new HashMap<Integer, SKAnnotation>();
		categoryMarkerAnnotations = new HashMap<Integer, SKAnnotation>();
		this.categoryStores = new HashMap<Integer, Store2>();
		this.annotationIdByCoord = new HashMap<String, Integer>();
		categoryNameByKey = new HashMap<String, String>();
		categoryNames = new HashMap<Integer, String>();
		// Recorded before loading so createIntent and recreateMarkers reproduce this choice. The
		// all case then overwrites it with 0.
		this.lastDisplayCategory = n;

		if (categoryMap.containsKey(n)) {// 已装载的分类
			new PinRefreshTask().execute(new Integer[] { n, 1 });
		} else if (n == 1) {
			PinLoadTask myPinsTask = new PinLoadTask(1);
			myPinsTask.execute(new Integer[0]);
		} else if (n == 2) {
			PinLoadTask myPinsTask = new PinLoadTask(2);
			myPinsTask.execute(new Integer[0]);
		} else {
			startStoreTasks();
			this.lastDisplayCategory = 0;
		}

	}

	/**
	 * Adds each pin with a pop-out animation. A null map, which PinRefreshTask returns after an
	 * error, is ignored.
	 */
	public void addAnnotations(HashMap<Integer, SKAnnotation> hashMap) {
		if (hashMap != null) {
			for (SKAnnotation localSKAnnotation : hashMap.values()) {
				mapView.addAnnotation(localSKAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
			}
		}
	}

	/**
	 * Leaves turn-by-turn mode: the map returns to 2D, the controls come back and the screen is no
	 * longer kept on. With toClearRoute the route is removed; otherwise the route panel shows
	 * again.
	 */
	public void stopNavigationMode(boolean toClearRoute) {
		this.naviActive = false;
		this.mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_2D);
		this.naviStopButton.setVisibility(View.GONE);
		this.naviStopButton.setKeepScreenOn(false);
		this.naviStopButton.setOnClickListener(null);
		this.compassView.setVisibility(View.VISIBLE);
		this.categoryButton.setVisibility(View.VISIBLE);
		SKNavigationManager.getInstance().stopNavigation();
		// clear the route if requested
		if (toClearRoute)
			clearRoute();
		else {
			this.calloutIcon.setVisibility(View.VISIBLE);
			this.guideRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles a long-pressed point. While a dropped-pin start waits alone for a destination, the
	 * point becomes the destination pin, a route is calculated and true is returned. Otherwise a
	 * new dropped pin is added, the map centres on it when asked, the remove hint may show, and
	 * false is returned.
	 */
	protected boolean addPinAt(SKCoordinate paramSKCoordinate, Boolean hasToCenterString) {
		SKAnnotation localObject2;
		SKCoordinate localObject1;
		if ((this.nextRouteLocation == 1) && (this.routeAnnotations != null)
				&& (this.routeAnnotations.size() == 1)) {
			localObject1 = this.routeAnnotations.get(0).getLocation();
			if (this.isSmallPin) {
				localObject2 = createCategoryPin(paramSKCoordinate, R.drawable.pin_small_drop, 0);
				this.routeAnnotations.add(localObject2);
				this.mapView.addAnnotation(localObject2, SKAnimationSettings.ANIMATION_NONE);
			} else {
				localObject2 = createCategoryPin(paramSKCoordinate, R.drawable.map_drop_pin, 0);
				this.routeAnnotations.add(localObject2);
				this.mapView.addAnnotation(localObject2, SKAnimationSettings.ANIMATION_NONE);
			}
			calculateRoute(routeMode, localObject1, paramSKCoordinate);
			return true;
		}

		if (this.annotationList == null) {
			this.annotationList = new ArrayList<SKAnnotation>();
			this.annotationCoordinates = new ArrayList<String>();
		}
		createPinView();
		SKAnnotation annotation = createAnnotation(paramSKCoordinate);
		this.annotationCoordinates.add(paramSKCoordinate.toString());
		this.annotationList.add(annotation);
		if (hasToCenterString.booleanValue()) {
			this.mapView.centerMapOnPosition(paramSKCoordinate);
		}

		this.mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_POP_OUT);
		showRemovePinGuide();
		return false;
	}

	/**
	 * Location of the last tapped pin. selectedAnnotation must have been set by a tap first.
	 */
	public SKCoordinate getSelectedCoordinate() {
		SKCoordinate coord = this.selectedAnnotation.getLocation();
		return coord;
	}

	/**
	 * Vibrates for 100 ms and toasts the resource. Used by the long-press help on the map buttons.
	 */
	public void vibrateAndToast(int resourcesId) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(100);

		Toast.makeText(this, resourcesId, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Drawable for the selected pin when it is copied onto a route. Ids from 100000 to 300000 get
	 * the drop pin, and the entering store's pin uses its category. Any other id is looked up as a
	 * category store; id 42, for example, uses the pin of store 42's category from categoryStores.
	 */
	public int getSelectedPinResourceId() {
		int resourceId = 0;
		// 收藏和公共场所的标点
		if (selectedId >= 100000 && selectedId <= 300000) {
			if (isSmallPin) {
				resourceId = R.drawable.pin_small_drop;
				return resourceId;
			}
			resourceId = R.drawable.map_drop_pin;
			return resourceId;

			// 从店铺进入时该店铺的标点
		} else if (this.cameFromStore && selectedId == fromStoreId + 300000)
			resourceId = getCategoryColor(categoryId);
		// 分类店铺的标点
		else
			resourceId = getCategoryColor(categoryStores.get(selectedId).getCategoryId());
		return resourceId;
	}

	/**
	 * Starts routing to the selected pin in walking mode. A merged pin, with id above 400000, is
	 * redrawn as pin_multiple with its store count, 3 for "12,15,40". Any other pin uses its own
	 * drawable and a count of 1.
	 */
	public void showSelectedPin() {
		if (selectedId > 400000) {
			routeWithLocationCheck(0, R.drawable.pin_multiple, getSelectedCoordinate(),
					categoryNames.get(selectedId).split(",").length);
		} else
			routeWithLocationCheck(0, getSelectedPinResourceId(), getSelectedCoordinate(), 1);

	}

	/**
	 * Opens the store detail for the selected pin, recovering the store id from the pin id. Ids
	 * above 300000 lose 300000. Ids from 110001 to 300000 lose 110000 and also send the click time
	 * and the nearby list. Any other id is the store id itself. So 110042 and 300042 both mean
	 * store 42.
	 */
	public void openStoreDetail() {
		Intent intent;
		intent = createIntent(StoreWithMapActivity.class);
		if (selectedId > 300000)
			intent.putExtra("LCO_Store_id", selectedId - 300000);
		else if (selectedId > 110000 && selectedId <= 300000) {
			intent.putExtra("LCO_Store_id", selectedId - 110000);
			intent.putExtra("StoreClickTime", AppUtils.getFormattedTime(true));
			intent.putParcelableArrayListExtra("nearbyStores", nearbyStores);
		} else
			intent.putExtra("LCO_Store_id", selectedId);
		intent.putExtra("map_to_detail", "map_to_detail");
		startActivity(intent);
	}

	/**
	 * Opens the add-favorite screen with the selected pin's coordinate as "lat:lng".
	 */
	public void openAddFavorite() {
		SKCoordinate coord = this.getSelectedCoordinate();
		Intent intent = createIntent(AddFavoriteSpotActivity.class);
		intent.putExtra("geoPoint", coord.getLatitude()+":"+coord.getLongitude());
		startActivity(intent);

	}

	/**
	 * Builds a new shared annotationView with the drop pin image, small or large. createAnnotation
	 * and createStoreAnnotation attach it to the pins they make.
	 */
	public void createPinView() {
		this.categoryPinLayout = ((RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pin_category_view, null, false));
		this.pinCategoryImage = ((ImageView) this.categoryPinLayout.findViewById(R.id.pin_category_image));
		this.annotationView = new SKAnnotationView();
		if (this.isSmallPin)
			this.pinCategoryImage.setImageResource(R.drawable.pin_small_drop);
		else
			this.pinCategoryImage.setImageResource(R.drawable.map_drop_pin);
		this.annotationView.setView(this.categoryPinLayout);
	}

	/**
	 * Used when the screen is entered from a store screen. It hides the driver_info_menu_bottom
	 * layout, shows the back arrow wired to onClick and hides the slide-menu button.
	 */
	public void setupBackButton() {
		((RelativeLayout) findViewById(R.id.driver_info_menu_bottom)).setVisibility(View.GONE);

		ImageView imgBack = (ImageView) findViewById(R.id.back);
		imgBack.setOnClickListener(this);
		imgBack.setVisibility(View.VISIBLE);

		// 头部的返回键不显示
		this.backButton.setVisibility(View.GONE);

	}

	/**
	 * Offers to download the offline map in a dialog that cannot be dismissed by tapping outside.
	 * The download starts only if the network check passes.
	 */
	public void showDownloadDialog() {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setMessage(
				AppUtils.getStringResourceIdForLang(this, "skmap_download_", MapActivity.language));
		downloadDialog.setNegativeButton(
				AppUtils.getStringResourceIdForLang(this, "general_cancel_", MapActivity.language),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		downloadDialog.setPositiveButton(AppUtils.getStringResourceIdForLang(this, "routing_download_now_",
				MapActivity.language), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String internetDialogMessage = AppUtils.getLocalizedString(MapActivity.this,
								"skmap_download_internet_", MapActivity.language);
						boolean isInternetAvailable = AppUtils.checkNetworkWithDialog(MapActivity.this,
								internetDialogMessage);
						if (isInternetAvailable) {
							new MapDownloadTask(MapActivity.this.currentAppId).execute(new String[] { "" });
						}

					}

				});
		downloadDialog.setCancelable(false);
		downloadDialog.show();
	}

	/**
	 * True only with fine location permission and GPS enabled, as AppUtils reports. Creates the
	 * LocationManager the first time it is needed.
	 */
	public boolean isLocationAvailable() {
		boolean isLocationPermissionAvailable = AppUtils.hasFineLocationPermission(this);
		if (isLocationPermissionAvailable) {
			if (this.locationManager == null) {
				this.locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
			}
			return AppUtils.isGpsEnabled(this.locationManager, this, false, language);
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor paramSensor, int paramInt) {

	}

	@Override
	public void onActionPan() {
	}

	@Override
	public void onActionZoom() {

	}

	/**
	 * Any result sets pendingRestore, so onSurfaceCreated keeps the current pins. With RESULT_OK,
	 * code 31 shows a favorite, 32 routes from the first route pin to a favorite, and 33 hides the
	 * callout. Case 32 reads routeAnnotations.get(0), so a route start must exist.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		this.pendingRestore = true;

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 31:
				if (data.getIntExtra("fav_id", 0) != 0) {
					Log.i("", "Show Favorite: " + data.getIntExtra("fav_id", 0));
					loadFavorite(true, data.getIntExtra("fav_id", 0));
				}
				break;
			case 32:
				if (data.getIntExtra("fav_id", 0) != 0) {
					SKCoordinate beginCoord = this.routeAnnotations.get(0).getLocation();
					// With false, the favorite's coordinate is returned without touching
					// favoriteCoordinate.
					SKCoordinate endCoord = loadFavorite(false, data.getIntExtra("fav_id", 0));
					final SKCoordinate _beginCoord = beginCoord;
					final SKCoordinate _endCoord = endCoord;
					final SKAnnotation _gPinA;
					if (isSmallPin) {
						_gPinA = createCategoryPin(endCoord, R.drawable.pin_small_drop, 0);
					} else {
						_gPinA = createCategoryPin(endCoord, R.drawable.map_drop_pin, 0);
					}
					Log.i("onActivityResult",
							"Route From Fav " + beginCoord.toString() + " to " + endCoord.toString());
					if (this.cameFromStore) {
						this.routeAnnotations.add(_gPinA);
						this.mapView.addAnnotation(_gPinA, SKAnimationSettings.ANIMATION_NONE);
						calculateRoute(routeMode, beginCoord, endCoord);
					} else {
						// When the screen was not opened from a store, the pin and route are added
						// 500 ms later by a Timer task. That task hands them to the UI thread.
						int delay = 500;

						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MapActivity.this.routeAnnotations.add(_gPinA);
										MapActivity.this.mapView.addAnnotation(_gPinA, SKAnimationSettings.ANIMATION_NONE);
										MapActivity.this.calculateRoute(routeMode, _beginCoord, _endCoord);
									}
								});
							}
						}, (long) delay);
					}
				}
				break;
			case 33:
				Log.i("MapActvity", "onActivityResult");
				hideCallout();
				break;
			}
		}
	}

	@Override
	public void onAllRoutesCompleted() {

	}

	// 点击标点回调
	@Override
	public void onAnnotationSelected(SKAnnotation localSKAnnotation) {
		// Decides what a tap means from the pin id. While a dropped-pin start waits, route pins
		// are removed and other pins become the destination. After that, merged pins open a list
		// popup, dropped and nearby pins open their callouts, the entering store's pin shows its
		// details, and any other id is treated as a category store.
		this.selectedAnnotation = localSKAnnotation;
		this.selectedId = localSKAnnotation.getUniqueID();// 获取点击的id

		Store2 store;

		// 规划路线时：路线中的标点做删除操作，其他标点作为终点开始算路
		if ((this.nextRouteLocation == 1) && (this.routeAnnotations != null)) {

			// While a route is being planned, route pins (ids from 200000, below the 300000 of
			// the store's own pin) are removed rather than used as a destination. If only the
			// start pin exists, the whole route is cleared.
			if ((this.selectedId >= 200000) && (this.selectedId < 300000)) {// 如果标点id在路线中间时做删除操作
				if (this.routeAnnotations.size() == 1) {
					clearRoute();
				} else {
					int n2;
					// The same index is removed from routeCoordinateStrings, because
					// createCategoryPin appended to it in step with routeAnnotations.
					n2 = this.routeAnnotations.indexOf(localSKAnnotation);
					this.routeCoordinateStrings.remove(n2);
					this.routeAnnotations.remove(localSKAnnotation);

					this.mapView.deleteAnnotation(this.selectedId);// 删除标点

					// 去掉导航的路径
					this.guideRow.setVisibility(View.GONE);
					this.calloutIcon.setVisibility(View.GONE);

					SKRouteManager.getInstance().clearCurrentRoute();
				}

				// 弹出toast信息提示
				Toast.makeText(this, AppUtils.getLocalizedString(this, "skmap_pin_removed_", language),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (this.routeAnnotations.size() == 1) {
				// A copy of the tapped pin is drawn as the route's second pin, so the route keeps
				// a pin of its own after category pins are cleared when the route completes.
				try {// 路线中只有起点时，以选中的标点为终点开始规划路线
					SKCoordinate localSKCoordinate3 = this.routeAnnotations.get(0)
							.getLocation();// 起点经纬度是起点标注的经纬度
					SKCoordinate localSKCoordinate2 = localSKAnnotation.getLocation();// 终点经纬度为当前选中路标的经纬度
					SKAnnotation localSKAnnotation3 = null;
					if (this.selectedId > 400000) {
						localSKAnnotation3 = createCategoryPin(localSKCoordinate2,
								R.drawable.pin_multiple, categoryNames.get(this.selectedId).split(",").length);
					} else {
						localSKAnnotation3 = createCategoryPin(localSKCoordinate2, getSelectedPinResourceId(), 1);
					}
					this.routeAnnotations.add(localSKAnnotation3);
					this.mapView.addAnnotation(localSKAnnotation3, SKAnimationSettings.ANIMATION_NONE);

					calculateRoute(routeMode, localSKCoordinate3, localSKCoordinate2);// 算路
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (this.selectedId > 400000) {// 多个店铺合并的标点
			SKCoordinate localSKCoordinate4 = localSKAnnotation.getLocation();// 获取点击标注对应的location
			String storeIds = this.categoryNames.get(this.selectedId);
			// The list height is the number of stores times the row height, capped at
			// groupListMaxHeight. Three stores at 113 px give 339 px, unless the cap is smaller.
			int viewHeight2 = storeIds.split(",").length
					* this.groupListItemHeight;// 按item数计算列表高度

			if (viewHeight2 > this.groupListMaxHeight) {// 不超过限定高度
				viewHeight2 = this.groupListMaxHeight;
			}

			// 设置listView的高度
			this.groupListLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight2));
			this.bottomBar.setVisibility(View.VISIBLE);// 显示最底下的bar
			this.groupTitleLoading.setVisibility(View.VISIBLE);// title位置的loading显示
			this.groupTitleText.setVisibility(View.GONE);// titleText隐藏

			this.groupListLayout.setVisibility(View.VISIBLE);// 显示listLayout
			this.groupListLoading.setVisibility(View.VISIBLE);// 显示listView界面的loading
			this.groupListView.setVisibility(View.GONE);// listView隐藏

			// 屏幕参考点与地图中心的纬度差
			SKCoordinate localSKCoordinate5 = this.mapView.getMapCenter();
			// The latitude gap between the reference screen point and the map centre is subtracted
			// from the pin's latitude. Centring on the result puts the pin at that reference
			// point, which leaves room for the popup.
			double latitude = this.mapView.pointToCoordinate(this.screenCenterPoint).getLatitude()
					- localSKCoordinate5.getLatitude();

			double d3 = localSKCoordinate4.getLatitude() - latitude;// 取到新的中心点的纬度
			this.mapView.centerMapOnPositionSmooth(
					new SKCoordinate(localSKCoordinate4.getLongitude(), d3), 100);

			this.calloutView.setCustomView(this.groupPopup);// 设置视图
			this.calloutView.setVerticalOffset(this.popupOffset);// 设置vertical偏移量
			this.calloutView.showAtLocation(localSKCoordinate4, true);
			this.mapView.bringToFrontAnnotationWithID(this.selectedId);

			// 查附近，用于标题
			SKNearbySearchSettings searchSettings = new SKNearbySearchSettings();
			searchSettings.setLocation(localSKCoordinate4);
			// Offline POI search within 500 m for up to 10 results, nearest first. The first
			// result's name becomes the popup title. With no result, or if the search cannot
			// start, the title bar is hidden.
			searchSettings.setRadius((short) 500);
			searchSettings.setSearchResultsNumber(10);
			searchSettings.setSearchTerm("");
			searchSettings.setSearchMode(SKSearchManager.SKSearchMode.OFFLINE);
			searchSettings.setSearchType(SKNearbySearchSettings.SKSearchType.POIS);
			searchSettings.setSearchResultSortType(SKNearbySearchSettings.SKSearchResultSortType.PROXIMITY_SORT);
			int[] arrayOfInt = new int[2];
			arrayOfInt[0] = SKCategories.SKPOIMainCategory.SKPOI_MAIN_CATEGORY_SERVICES.getValue();
			arrayOfInt[1] = SKCategories.SKPOIMainCategory.SKPOI_MAIN_CATEGORY_ACCOMODATION.getValue();
			searchSettings.setSearchCategories(arrayOfInt);

			SKSearchManager searchManager = new SKSearchManager(new SKSearchListener() {
				@Override
				public void onReceivedSearchResults(List<SKSearchResult> paramAnonymousList) {
					if (paramAnonymousList.size() > 0) {// 展示需要的title
						MapActivity.this.groupTitleText.setText(paramAnonymousList.get(0).getName());
						MapActivity.this.groupTitleText.setVisibility(View.VISIBLE);
						MapActivity.this.groupTitleLoading.setVisibility(View.GONE);
					} else {// 没有结果就隐藏底部bar
						MapActivity.this.bottomBar.setVisibility(View.GONE);
					}
				}
			});

			// 如果查附近失败，隐藏弹出的bar
			if (searchManager.nearbySearch(searchSettings) != SKSearchStatus.SK_SEARCH_NO_ERROR) {
				this.bottomBar.setVisibility(View.GONE);
			}
			// Loads the stores behind the merged pin into the list in the background.
			new StoreListLoadTask().execute(new String[] { storeIds });
			return;
		} else if ((this.selectedId >= 100000) && (this.selectedId <= 300000)) {

			// Dropped pins (below 110000) show the drop-pin callout, nearby-store pins (110000 plus
			// the store id) the store's name. Ids from 200000 to 300000 show no callout here.
			if (this.selectedId < 110000) {
				// 取得annotation点的地图位置，并且显示上去
				try {
					this.calloutView.setCustomView(this.calloutContainerView);
					this.calloutView.setVerticalOffset(this.popupOffset);
					this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);
					this.mapView.bringToFrontAnnotationWithID(this.selectedId);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if (this.selectedId < 200000) {
				this.calloutTitle.setText(this.storeNames.get(this.selectedId - 110000));
				this.infoRating.setVisibility(View.GONE);
				this.bottomBarLayout.setVisibility(View.VISIBLE);
				this.bottomActionLayout.setVisibility(View.GONE);
				this.calloutView.setCustomView(this.categoryPopup);
				this.calloutView.setVerticalOffset(this.popupOffset);
				this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);
				this.mapView.bringToFrontAnnotationWithID(this.selectedId);

			}
			return;

			// 从店铺进入时该店铺的标点
		} else if ((this.cameFromStore) && (this.selectedId == this.fromStoreId + 300000)) {
			this.calloutTitle.setText(this.fromStoreName);
			this.infoRating.setRating(this.fromStoreRating);
			this.bottomBarLayout.setVisibility(View.GONE);
			this.calloutView.setCustomView(this.categoryPopup);
			this.calloutView.setVerticalOffset(this.popupOffset);
			this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);
			this.mapView.bringToFrontAnnotationWithID(this.selectedId);
			return;
		}

		// 单个店铺标点：显示名称和评分
		try {
			// The average comment rating for this store id fills the rating bar, and the database
			// is closed even if that query fails.
			store = this.categoryStores.get(this.selectedId);// 获取点击标注对应的store数据
			this.calloutTitle.setText(store.getStoreName());// 显示title

			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			try {
				CommentDao commentDao = new CommentDao(databaseHelper.getDatabase());
				Cursor cursor = commentDao.getAverageRatingByLcoStore(this.selectedId);// 返回当前评论的平均分
				if (cursor.moveToFirst()) {// 移动游标
					float f = cursor.getFloat(0);// 当前分数
					this.infoRating.setRating(f);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				databaseHelper.closeDatabase();
			}

			this.bottomBarLayout.setVisibility(View.VISIBLE);// 底部barLayout全部展示
			this.calloutView.setCustomView(this.categoryPopup);// 自定义calloutView

			this.calloutView.setVerticalOffset(this.popupOffset);

			this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);

			this.mapView.bringToFrontAnnotationWithID(this.selectedId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back leaves navigation first. Otherwise, a screen entered from a store returns there,
		// rebuilding the store screen when the intent says it came from the store activity, and
		// any other entry goes to TopActivity.
		if(naviActive) {
			stopNavigationMode(false);
		} else{

			if(cameFromStore) {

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
			// Location button cycle. State 0 needs permission and GPS, then centres on a position
			// and moves to 1. State 1 follows position and heading with the sensor and moves to 2.
			// State 2 stops rotation, turns the map north and returns to 0. The icon follows
			// gpsState.
			case R.id.location_btn:
				if(gpsState == 0) /*GPS is off, turn it on*/
				{
					if(!AppUtils.hasFineLocationPermission(this))
                    {
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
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
                        if (!AppUtils.isGpsEnabled(locationManager, this, true,language))
                            return;

                        String otherCurrentLoc = getCurrentLocationText();
                        Log.i("location_btn", "otherCurrentLoc : " + otherCurrentLoc);
                        SKCoordinate lastLoc = null;
                        // The SK position is preferred. It is also saved in appData, where
                        // getCurrentLocationText falls back to it.
                        if(currentPosition != null && mapView != null) // if we can get location from SK directly
                        {
                            Log.i("location_btn", "current location from SK currentPosition");

                            mapView.centerMapOnCurrentPositionSmooth(18, 1000);
                            gpsState = 1;
                            mapView.getMapSettings().setFollowerMode(SKMapSettings.SKMapFollowerMode.NONE);


                            appData.setGpsLocationLatitude(String.valueOf(currentPosition.getCoordinate().getLatitude()));
                            appData.setGpsLocationLongitude(String.valueOf(currentPosition.getCoordinate().getLongitude()));
                        }
                        else if(otherCurrentLoc.length()>0) // if we can get location from other provider directly
                        {
                            // Without an SK position, the last location from GPSService or the
                            // saved coordinate is shown, and location updates are restarted.
                            try {
                                // restart the provider to get location updates
                                positionProvider.requestLocationUpdates(true, true, true);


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
					stopRotation();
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

				// The selector slides only when the mode actually changes. Both toggles
				// recalculate between the stored start and end.
				if(routeMode == 1) {
					TranslateAnimation animation = new TranslateAnimation(routeSelectorLine.getWidth(), 0.0f, 0.0f, 0.0f);
					animation.setDuration(200);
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
			// Starts real navigation on the current route, in pedestrian mode only when walking.
			// The route panel and the location and category buttons hide, the map turns 3D, and
			// the stop button keeps the screen on until stopNavigationMode.
			case R.id.start_navi_layout:

				SKNavigationSettings navigationSettings = new SKNavigationSettings();
				navigationSettings.setNavigationType(SKNavigationSettings.SKNavigationType.REAL);
				navigationSettings.setShowRealGPSPositions(true); // show current location on navigation
				navigationSettings.setSplitRouteEnabled(true);  // split image when navigation mode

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
				naviStopButton.setKeepScreenOn(true);

				break;
			case R.id.navi_stop_btn:
				stopNavigationMode(false);
				break;
			case R.id.favorite_image:
				startActivity(createIntent(FavoriteActivity.class));
				break;
			case R.id.map_nearby_trigger:

				// Toggles the nearby panel. Raising it adds the nearby pins, fits them with the
				// user in view and stamps impression times; lowering it only removes the pins from
				// the map.
				nearbyMode = !nearbyMode;

				Log.i("test", "nearby store click with " + nearbyMode);

				ArrayList<Animator> animationList = new ArrayList<Animator>();

				//popup is down, push up

				if(nearbyMode)
				{


					ObjectAnimator upperAnimation = ObjectAnimator.ofFloat(nearbyPanel, "translationY", -nearbyPopupHeight);
					ObjectAnimator lowerAnimation = ObjectAnimator.ofFloat(lowerPanel, "translationY", nearbyPopupHeight, 0);

					animationList.add(upperAnimation);
					animationList.add(lowerAnimation);

					// Each marker widens the box: topMostPoint ends as the smallest latitude and
					// bottomMostPoint as the largest, both starting from the current position so
					// the user stays inside the fitted area. Before a fix, they start from the
					// place the nearby stores were looked up around.
					if(annotations != null)  {

						SKCoordinate origin = currentPosition != null ? currentPosition.getCoordinate() : AppUtils.parseCoordinate(lastLocationString);
						double topMostPoint = origin.getLatitude();
						double leftMostPoint = origin.getLongitude();
						double bottomMostPoint = origin.getLatitude();
						double rightMostPoint = origin.getLongitude();

						for(int i = 0; i < annotations.size(); i++) {
							mapView.addAnnotation(annotations.get(i), SKAnimationSettings.ANIMATION_POP_OUT);

							double markerLatitude = annotations.get(i).getLocation().getLatitude();
							double markerLongitude = annotations.get(i).getLocation().getLongitude();

							if(markerLatitude < topMostPoint) topMostPoint = markerLatitude;
							if(markerLongitude < leftMostPoint) leftMostPoint = markerLongitude;
							if(markerLatitude > bottomMostPoint) bottomMostPoint = markerLatitude;
							if(markerLongitude > rightMostPoint) rightMostPoint = markerLongitude;
						}

						// The box's first latitude is pushed further out by half the span to leave
						// room for the panel. For latitudes 1.30 to 1.32, the box starts at 1.29.
						SKBoundingBox boundingBox = new SKBoundingBox(topMostPoint - (bottomMostPoint - topMostPoint)/2, leftMostPoint, bottomMostPoint, rightMostPoint);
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

				lowerPanel.setVisibility(View.VISIBLE);
				ObjectAnimator[] animationArray = animationList.toArray(new ObjectAnimator[animationList.size()]);
				AnimatorSet animations = new AnimatorSet();
				animations.playTogether(animationArray);
				animations.setDuration(300);
				animations.start();

				break;
			// Builds the category menu from storeList. An all item comes first when there is more
			// than one category, or one plus nearby stores. The bookmark (2) and wifi (1) items go
			// before the last category when it is the others category, and after it otherwise.
			// Tour categories are left out for partner packages.
			case R.id.category_btn:

				final View anchor = view;
				categoryButton.setBackgroundResource(R.drawable.mcatergory_blue);
				calloutRightButton.setVisibility(View.VISIBLE);
				int size = storeList.size();
				// Also sets hasBookmarkedStore, which the loop below reads.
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
					if(appData.getCodePreference("lan").equals("001"))
						popupMenu1.addItem(0, getString(R.string.map_popover_alldisplay_jp)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_all, null));
					else
						popupMenu1.addItem(0, getString(R.string.map_popover_alldisplay_en)).setIcon(AppUtils.getDrawableCompat(getResources(),R.drawable.ca_all, null));
				}

				Boolean needOth = false;
				for(int i = 0;i < size;i++)
				{
					CategoryBean sItem = storeList.get(i);
					int catId = getResources().getIdentifier(sItem.iconName,"drawable", getPackageName());
					boolean isTour = isTourCategory(sItem.name);

					// A tour category with no icon name gets the tour icon.
					if(isTour && (sItem.iconName == null || sItem.iconName.length() <= 0))
					{
						catId = R.drawable.ca_tour_package;
					}
					if(hideSpecial && isTour) continue;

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
		// Sets up the screen. Without storage permission the map is not set up at all; granting it
		// in onRequestPermissionsResult restarts this screen. With permission, the position source
		// starts, the app's offline map package is registered or a download offered, and the
		// surface listener and InitViewsTask finish the setup.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		super.setupTabBar();
		super.highlightTab(3);
		super.setupSlideMenu(this, false);


		context=this;
		appData = (DataApplication) getApplication();
		appData.setReady(false);

		super.highlightTab(3);
		// Connectivity mode 1 is also set by MapDownloadTask before and after downloading.
		SKMaps.getInstance().setConnectivityMode((byte) 1);

		language = appData.getCodePreference("lan");

		currentAppId = appData.getNumberPreference("CurrentAppId");
		cityCode = appData.getStringPreferenceOrMinusOne("CityCode");

		pendingNames=new ArrayList<String>();
		displayMetrics = getResources().getDisplayMetrics();

		rootLayout = (RelativeLayout)findViewById(R.id.default_map_root);

		// Check Storage permission
		if(!AppUtils.hasStoragePermission(context))
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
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
			// The provider starts only with fine location permission. The GPS branch runs when
			// AppUtils reports a GPS provider, and the network branch otherwise.
			if (locationManager == null && AppUtils.hasFineLocationPermission(this))
			{
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				if(AppUtils.hasGpsProvider(locationManager))
					positionProvider.requestLocationUpdates(true, false, true);
				else if(AppUtils.hasNetworkProvider(locationManager))
					positionProvider.requestLocationUpdates(false, true, true);
			}



			// MapDownloadTask stores the map code per app id. An empty code or a missing package
			// file leads to the download dialog and leaves isNavigating false.
			String blockName = appData.getStringValue("Code" + currentAppId);
			Log.i("MapActivity", "MapCode: " + blockName);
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

			// View lookups and popup setup continue in InitViewsTask, and the map itself arrives
			// in onSurfaceCreated.
			new InitViewsTask().execute("");
			sendEvent("pages", TravelDoorConstants.screenMap,"");
		}
	}

	@Override
	public void onCurrentPositionSelected() {
	}

	@Override
	public void onCurrentPositionUpdate(SKPosition currentPosition) {
		// Passes each position to the SK positioner and shows it on the map. With nearby enabled,
		// the first position loads nearby stores. Later positions reload them once they are more
		// than 0.05 from lastLocationString by getDistanceBetween, and only while no load is
		// running.
		this.currentPosition = currentPosition;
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

					if(AppUtils.getDistanceBetween(currentLocationString, lastLocationString) > 0.05) /*moved for over 50m, load stores*/
					{

						Log.i(TAG, "Current Location: " + currentLocationString + " acc:" + currentPosition.getHorizontalAccuracy());
						Log.i(TAG, "Moved 50m so updated nearby stores");

						if(!loading)
						{
							// The flag is cleared in showNearbyStores, so only one reload runs at
							// a time.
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
		// Location sources are stopped before the SK maps instance is destroyed.
		if(positionProvider != null) positionProvider.stopLocationUpdates();
		if(locListener != null) locationManager.removeUpdates(locListener);
		super.onDestroy();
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
		// Converts the pressed screen point to a coordinate and drops a pin there without centring
		// on it.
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

    @Override
    public void onPause()
    {
        // createIntent(null) stores the state in the activity's intent so onSurfaceCreated can
        // rebuild it. In state 2 the heading sensor is released here and registered again in
        // onResume.
        super.onPause();
        if ( mapViewHolder != null ) {
            mapViewHolder.onPause();
        }
        if ( gpsState == 2 ) {
            unregisterSensor();
        }
        isPaused = true;
        intent = createIntent( null );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Only the storage request, code 1000, is handled. On grant, the screen restarts without
        // animation, so onCreate takes the setup branch.
        switch ( requestCode ) {
            case 1000: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startActivity( new Intent( context, MapActivity.class ) );
                    overridePendingTransition( 0, 0 );
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        Log.i( "MapActvity", "OnResume" );
        // Resumes the map surface, registers the heading sensor again in state 2 and starts the
        // app's GPS service.
        super.onResume();

        if ( mapViewHolder != null ) {
            mapViewHolder.onResume();
        }
        if ( gpsState == 2 ) {
            registerSensor();
        }
        Log.i( "MapActvity", "OnResume ended" );
        appData.startGpsService();
    }
    @Override
    public void onObjectSelected( int objectType )
    {
    }
    @Override
    public void onOnlineRouteComputationHanging( int p0 )
    {
        Log.i( "", "onOnlineRouteComputationHanging: " + p0 );
    }

    @Override
    public void onPOIClusterSelected( SKPOICluster poiCluster )
    {
    }

    @Override
    public void onReRoutingStarted()
    {
        // The route panel stays hidden during navigation, including while rerouting.
        if ( naviActive ) {
            calloutIcon.setVisibility( View.GONE );
            guideRow.setVisibility( View.GONE );
        }
    }

    @Override
    public void onRotateMap()
    {
    }
    @Override
    public void onRouteCalculationCompleted( SKRouteInfo skRouteInfo )
    {
        // Zooms to the route using 123 dp and 55 dp in pixels as padding, sets English audio
        // advice from the map resource folder, and draws walking routes in pedestrian style. The
        // start-navigation control shows only when the route starts at the current location.
        // Unless a route is being restored, dropped and category pins are then cleared, while
        // route pins remain.
        Log.i( "", "onRouteCalculationCompleted: " + skRouteInfo.toString() );
        int right = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 123.f, displayMetrics );
        int bottom = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 55.f, displayMetrics );
        SKRouteManager.getInstance().zoomToRoute( 1.0f, 0.8f, right, bottom, 0, 0 );
        String ap = TravelDoorConstants.getMapResDirectory();
        SKAdvisorSettings adSettings = new SKAdvisorSettings();
        adSettings.setLanguage( SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_EN );
        adSettings.setAdvisorConfigPath( ap + "/Advisor" );
        adSettings.setResourcePath( ap + "/Advisor/Languages" );
        adSettings.setAdvisorVoice( "en" );
        adSettings.setAdvisorType( SKAdvisorSettings.SKAdvisorType.AUDIO_FILES );
        SKRouteManager.getInstance().setAudioAdvisorSettings( adSettings );
        if ( routeMode == 0 ) {
            SKRouteManager.getInstance().renderRouteAsPedestrian( skRouteInfo.getRouteID() );
        }
        if ( nextRouteLocation == 0 ) {
            findViewById( R.id.navi_divider ).setVisibility( View.VISIBLE );
            calloutLayout.setVisibility( View.VISIBLE );
        } else {
            calloutLayout.setVisibility( View.GONE );
        }
        try {
            // The estimated time is divided by 60 before formatting, and the distance by 1000 with
            // a km label; 2350 becomes "2.35" before parseDecimalPrefix shapes the text.
            String duration = AppUtils.formatDuration( skRouteInfo.getEstimatedTime() / 60, language, getResources() ) + " ";
            durationText.setText( duration );
            String meters = skRouteInfo.getDistance() / 1000f + "";
            String distance = "(" + AppUtils.parseDecimalPrefix( meters ) + " km)";
            distanceText.setText( distance );
            if ( naviActive ) {
                calloutIcon.setVisibility( View.GONE );
                guideRow.setVisibility( View.GONE );
            } else {
                guideRow.setVisibility( View.VISIBLE );
                calloutIcon.setVisibility( View.VISIBLE );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        if ( isRecreating ) {
            isRecreating = false;
        } else {
            clearAllAnnotations( false );
        }
    }

    @Override
    public void onRouteCalculationFailed( SKRouteListener.SKRoutingErrorCode skRoutingErrorCode )
    {
        Log.i( "", "onRouteCalculationFailed: " + skRoutingErrorCode.toString() );
        // A failed calculation shows a toast and removes all route pins.
        Toast.makeText( this, AppUtils.getLocalizedString( this, "skmap_cant_route_", language ), Toast.LENGTH_SHORT ).show();
        clearRoute();
    }

    @Override
    public void onScreenshotReady( Bitmap bitmap )
    {
    }

    @Override
    public void onSensorChanged( SensorEvent sensorEvent )
    {
        // The first value of the orientation sensor, the azimuth in degrees, is the heading.
        mapView.reportNewHeading( sensorEvent.values[0] );
    }

    @Override
    public void onServerLikeRouteCalculationCompleted( SKRouteJsonAnswer skRouteJsonAnswer )
    {
        Log.i( "", "onServerLikeRouteCalculationCompleted: " + skRouteJsonAnswer.toString() );
    }

    @Override
    public void onSignalNewAdviceWithAudioFiles( String[] p0, boolean p1 )
    {
        // Plays the advice audio files through AudioAdvisor.
        AudioAdvisor.getInstance().play( p0, 1 );
    }

    @Override
    public void onSignalNewAdviceWithInstruction( String p0 )
    {
    }

    @Override
    public void onSingleTap( SKScreenPoint skScreenPoint )
    {
        // The first tap closes an open callout. A tap with no callout open clears category and
        // dropped pins, while route and nearby pins stay.
        if ( calloutView != null ) {
            if ( calloutView.getVisibility() != View.GONE ) {
                hideCallout();
            } else {
                clearPinAnnotations( true );
                clearSearchAnnotations( true );
            }
        }
    }

    @Override
    public void onSpeedExceededWithAudioFiles( String[] p0, boolean p1 )
    {
    }

    @Override
    public void onSpeedExceededWithInstruction( String p0, boolean p1 )
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleAnalytics.getInstance( this ).reportActivityStart( this );
        trackScreen( TravelDoorConstants.screenMap );
    }

    @Override
    protected void onStop()
    {
        // Leaving the screen ends navigation and clears every pin, including the route. onPause
        // has already stored the state in the intent for recreateMarkers. Stamped nearby
        // impressions are posted on a new thread.
        super.onStop();
        if ( naviActive ) {
            stopNavigationMode( false );
        }
        clearAllAnnotations( true );

        GoogleAnalytics.getInstance( this ).reportActivityStop( this );
        if ( nearbyStores != null ) {
            Log.i( "onStop", "nearbyStoreToServer:" + shouldSendNearbyStores + " " + nearbyStores.size() );
            if ( shouldSendNearbyStores && nearbyStores.size() > 0 ) {
                new Thread( new Runnable() {
                    @Override
                    public void run()
                    {
                        new PostNearbyAnalytics( context, appData, nearbyStores );
                    }
                } ).start();
            }
        }
    }

    @Override
    public void onSurfaceCreated( SKMapViewHolder mapViewHolder )
    {
        // The surface arrives new, so every annotation is deleted and then rebuilt. With an
        // offline package, kept pins are refreshed after an activity result; saved state is
        // rebuilt after a pause or when the intent carries a centre or zoom; otherwise the app's
        // stored coordinate is shown at zoom 12. Without a package, a fixed coordinate is shown at
        // zoom 0.
        Log.i( "MapActvity", "onSurfaceCreated" );
        this.mapView = mapViewHolder.getMapSurfaceView();
        ( (RelativeLayout) findViewById( R.id.map_background ) ).setVisibility( View.GONE );
        mapView.deleteAllAnnotationsAndCustomPOIs();
        if ( isNavigating ) {
            mapView.getMapSettings().setCurrentPositionShown( true );
            mapView.getMapSettings().setFollowerMode( SKMapSettings.SKMapFollowerMode.NONE );
            if ( !isPaused ) {
                intent = getIntent();
            }
            try {
                if ( pendingRestore ) {
                    try {
                        refreshAnnotations();
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                } else if ( isPaused || intent.hasExtra( "MapCenter" ) || intent.hasExtra( "MapZoom" ) ) {
                    recreateMarkers();
                    isPaused = false;
                } else {
                    String coord = appData.getTextPreference( "Coord" + currentAppId );
                    mapView.centerMapOnPosition( AppUtils.parseCoordinate( coord ) );
                    mapView.setZoom( 12.f );
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                mapView.setZoom( 0.0f );
            }
        } else {
            mapView.centerMapOnPosition( new SKCoordinate( 103.844433, 1.30623 ) );
            mapView.setZoom( 0.0f );
        }
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A store id extra shows that store unless a result is being restored. Otherwise the
        // first-use guide shows while its policy value is 0.
        if ( getIntent().getIntExtra( "LCO_Store_id", 0 ) != 0 && !pendingRestore ) {
            clearAllAnnotations( true );
            try {
                fromStoreId = getIntent().getIntExtra( "LCO_Store_id", 0 );
                fromStoreName = getIntent().getStringExtra( "storeName" );
                fromStoreRating = getIntent().getFloatExtra( "rating", 0 );
                categoryId = getIntent().getIntExtra( "category_id", 0 );
                String coord = getIntent().getStringExtra( "coordinate" );
                showStore( fromStoreId, categoryId, coord );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        } else {
            if ( appData.getNumberValue( "ShowDialogPolicy_newMapRouting" ) == 0 ) {
                try {
                    if ( guideOverlay != null ) {
                        rootLayout.removeView( guideOverlay );
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                showMapGuide();
            }
        }
        // Consumed so the next surface creation rebuilds normally.
        if ( pendingRestore ) {
            pendingRestore = false;
        }
    }

    @Override
    public void onTunnelEvent( boolean p0 )
    {
    }

    @Override
    public void onUpdateNavigationState( SKNavigationState skNavigationState )
    {
    }

    @Override
    public void onVersionFileDownloadTimeout()
    {
    }

    @Override
    public void onViaPointReached( int p0 )
    {
    }

    @Override
    public void onVisualAdviceChanged( boolean p0, boolean p1, SKNavigationState skNavigationState )
    {
    }
    /**
     * Counts stores through countWifiStores for the app and, as a side effect, sets
     * hasBookmarkedStore. Returns false after a database error.
     */
    public boolean hasNearbyStores()
    {
        DatabaseHelper helper = new DatabaseHelper( context );
        int count = 0;
        try {
            SQLiteDatabase db = helper.getDatabase();
            LcoStoreDao storeDao = new LcoStoreDao( db );
            count = storeDao.countWifiStores(currentAppId);

            BookMarkDao bookMarkDao = new BookMarkDao( db );
            hasBookmarkedStore = bookMarkDao.hasApplication( currentAppId );
            Log.i( "checkWifiStoreWithLoc", "hasBookmarStore " + hasBookmarkedStore );
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            helper.closeDatabase();
        }
        return count > 0;
    }
    /**
     * Builds categoryIndexById from the app's category rows, mapping column 0 to column 4 and
     * skipping 0 values. With no rows the field is left as it was, so callers that check for null
     * call this again.
     */
    public void loadStoreRatings()
    {
        DatabaseHelper helper = new DatabaseHelper( context );
        try {
            CategoryDao dao = new CategoryDao( helper.getDatabase() );
            Cursor cursor = dao.findByApplication( currentAppId );
            if ( cursor.moveToFirst() ) {
                categoryIndexById = new HashMap<Integer, Integer>();
                do {
                    try {
                        int index = cursor.getInt( 4 );
                        if ( index != 0 ) {
                            categoryIndexById.put( cursor.getInt( 0 ), index );
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                } while ( cursor.moveToNext() );
            }
            cursor.close();
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            helper.closeDatabase();
        }
    }

    /**
     * Starts one PinRefreshTask per category in bookmarkItems. All but the last run in mode 0,
     * which only fills the shared maps; the last runs in mode 1, which makes the merged pins and
     * draws everything. AsyncTask.execute runs tasks one after another, so the mode-1 task starts
     * after the others. For 3 categories the modes are 0, 0 and 1.
     */
    public void startStoreTasks()
    {
        int size = bookmarkItems.size();
        for ( int i = 0; i < size; i++ ) {
            int id = bookmarkItems.get( i ).getId();
            // the last task is flagged with 1
            if ( i >= size - 1 ) {
                new PinRefreshTask().execute( new Integer[] { id, 1 } );
            } else {
                new PinRefreshTask().execute( new Integer[] { id, 0 } );
            }
        }
    }

    /**
     * Returns "lat:lng" from GPSService's last location, otherwise from the coordinate saved in
     * appData, otherwise an empty string.
     */
    public String getCurrentLocationText()
    {
        String location = "";
        Location gpsLocation = null;
        try {
            gpsLocation = GPSService.lastLocation;
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        if ( gpsLocation != null ) {
            location = gpsLocation.getLatitude() + ":" + gpsLocation.getLongitude();
        } else {
            String lati = appData.getGpsLocationLatitude();
            String longi = appData.getGpsLocationLongitude();
            if ( lati.length() > 0 && longi.length() > 0 ) {
                location = lati + ":" + longi;
            }
        }
        return location;
    }

    /**
     * Gives every nearby store the same impression time and marks the list for posting in onStop.
     * With no list, nothing happens.
     */
    public void updateImpressTimes()
    {
        String time = AppUtils.getFormattedTime( true );
        if ( nearbyStores != null ) {
            for ( int i = 0; i < nearbyStores.size(); i++ ) {
                nearbyStores.get( i ).setImpressTime( time );
            }
            Log.i( "update nearby", "updated " + nearbyStores.size() + " stores with impress time " + time );
            // The stamped impressions are sent when the screen stops.
            shouldSendNearbyStores = true;
        }
    }

	/**
	 * Loads stores near an origin in the background and lists them in the nearby panel. With
	 * showPins, the passed nearbyStores are reused and the panel is raised; otherwise the database
	 * is queried and the map fitted to the results.
	 */
	public class NearbyStoreLoadTask extends AsyncTask<String, String, String> {

		boolean showPins = false;
		double originLat = 0.0;
		double originLng = 0.0;
		double maxLat, maxLng, minLat, minLng;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on the caller's thread. It makes sure the pin list exists, builds the shared drop
		 * pin view, starts the bounding box at the origin and records the origin as
		 * lastLocationString.
		 */
		private NearbyStoreLoadTask(final double centerLat, final double centerLng, boolean showP) {
			Log.d(TAG, "GenearateNearbyStore()");
			originLat = centerLat;
			originLng = centerLng;
			showPins = showP;
			if (annotations == null) {
				annotations = new ArrayList<SKAnnotation>();
			}
			createPinView();
			minLat = originLat;
			minLng = originLng;
			maxLat = originLat;
			maxLng = originLng;
			lastLocationString = originLat + ":" + originLng;
		}

		/**
		 * Nearby pin ids are 110000 plus the store id, which matches the storeNames lookup in
		 * onAnnotationSelected; store 42 gets 110042.
		 */
		public SKAnnotation createStoreAnnotation(int id, SKCoordinate coordinate){
			annotation = new SKAnnotation(110000 + id);
			annotation.setLocation(coordinate);
			annotation.setMininumZoomLevel(2);
			annotation.setOffset(new SKScreenPoint(0, annotationOffset / 2));
			annotation.setAnnotationView(annotationView);
			return annotation;
		}

		/**
		 * Fills nearbyStores and widens the min and max latitude and longitude around the stores.
		 * A reused list only adds names and bounds. A queried row needs a "lat:lng" column 4 and a
		 * distance from the origin below 0.10 by getDistanceKm. Only the first of several location
		 * types is kept, and the impression time is filled only while the panel is up and not
		 * restoring. Results are sorted by distance, then by name.
		 */
		protected String loadNearbyStores(String... arg0) {
			Log.d(TAG, "GenearateNearbyStore doInBackground()");

			if (nearbyStores != null && showPins && nearbyStores.size() > 0) {
				for (int i = 0; i < nearbyStores.size(); i++) {
					final NearbyStoreBean store = nearbyStores.get(i);
					String storeLoc = store.getCoordinate();
					double lat2 = Double.parseDouble(storeLoc.split(":")[0]);
					double lng2 = Double.parseDouble(storeLoc.split(":")[1]);
					if (lat2 < minLat)
						minLat = lat2;
					if (lng2 < minLng)
						minLng = lng2;
					if (lat2 > maxLat)
						maxLat = lat2;
					if (lng2 > maxLng)
						maxLng = lng2;
					storeNames.put(store.getStoreId(), store.getStoreName());
				}

				Log.i("Nearby Store", "get map position from exiting info");
			} else {
				nearbyStores = new ArrayList<NearbyStoreBean>();

				DatabaseHelper dbHelper = null;
				try {
					dbHelper = new DatabaseHelper(context);
					LcoStoreDao lcoStoreDao = new LcoStoreDao(dbHelper.getDatabase());

					Cursor messageCursor = lcoStoreDao.queryNearbyMessages(currentAppId);
					Log.i(TAG, "total cursor " + messageCursor.getCount());

					if (messageCursor.moveToFirst()) {
						String currentDate = "";
						if (nearbyMode && !showPins) {
							currentDate = AppUtils.getFormattedTime(true);
						}
						do {

							String locationTypes = messageCursor.getString(3);
							if (locationTypes.contains(",")) {
								locationTypes = locationTypes.split(",")[0];
							}
							final String storeLoc = messageCursor.getString(4);
							if (storeLoc.length() > 0) {
								try {
									double lat2 = Double.parseDouble(storeLoc.split(":")[0]);
									double lng2 = Double.parseDouble(storeLoc.split(":")[1]);
									double dist = AppUtils.getDistanceKm(originLat, originLng, lat2, lng2);
									if (dist < 0.10) {
										final NearbyStoreBean storeToAdd = new NearbyStoreBean(messageCursor.getInt(0), messageCursor.getString(1), messageCursor.getString(2), locationTypes,
												storeLoc, dist + "", (float) 0.0, "map", currentDate);
										nearbyStores.add(storeToAdd);
										storeNames.put(messageCursor.getInt(0), messageCursor.getString(1));
										if (lat2 < minLat)
											minLat = lat2;
										if (lng2 < minLng)
											minLng = lng2;
										if (lat2 > maxLat)
											maxLat = lat2;
										if (lng2 > maxLng)
											maxLng = lng2;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} while (messageCursor.moveToNext());
					}
					
					Log.i(TAG, "total added to list " + nearbyStores.size());

					messageCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Close database
					if (dbHelper != null){
						dbHelper.closeDatabase();
					}
				}
				Collections.sort(nearbyStores, new NearbyStoreComparator());
			}
			return "";
		}

		/**
		 * Orders stores by getDistance with compareTo, breaking ties by store name.
		 */
		public class NearbyStoreComparator implements Comparator {
			@Override
			public int compare(Object o1, Object o2) {
				return compareStores((NearbyStoreBean) o1, (NearbyStoreBean) o2);
			}

			public int compareStores(NearbyStoreBean i1, NearbyStoreBean i2) {
				if (i1.getDistance().compareTo(i2.getDistance()) != 0)
					return i1.getDistance().compareTo(i2.getDistance());
				else {
					return i1.getStoreName().compareTo(i2.getStoreName());
				}
			}
		}

		/**
		 * Runs on the UI thread. It rebuilds the row list and the pins, each row opening its
		 * store's detail and closing this screen. Pins go on the map only while the panel is up or
		 * when restoring. With no stores, both panels hide and a raised panel is lowered;
		 * otherwise the map is fitted, or the panel raised when restoring.
		 */
		protected void showNearbyStores(String result) {
			if (nearbyLayout.getChildCount() > 0) {
				nearbyLayout.removeAllViews();
			}
			if (annotations.size() > 0) {
				clearListAnnotations(true);
			}
			lastLocationString = originLat + ":" + originLng;

			Log.i(TAG, "nearbyStoreList.size(): " + nearbyStores.size());
			for (int i = 0; i < nearbyStores.size(); i++) {
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				View view = inflater.inflate(R.layout.nearby_store_map_item, null);
				final NearbyStoreBean store = nearbyStores.get(i);
				final int storeId = store.getStoreId();
				TextView name = ((TextView) view.findViewById(R.id.nearby_map_item_name));
				name.setText(store.getStoreName());

				// Populate Icons
				try {
					File image = new File(new TravelDoorConstants().getStoreDirectory(cityCode, language) + store.getImageName());
					if (image.exists()) {
						final Bitmap img2 = AppUtils.decodeScaledFile(image.getAbsolutePath(), 350, 350);
						ImageView mv = ((ImageView) view.findViewById(R.id.nearby_map_item_image));
						mv.setImageBitmap(img2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				nearbyLayout.addView(view, i);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = createIntent(StoreWithMapActivity.class);
						intent.putExtra("LCO_Store_id", storeId);
						intent.putExtra("map_to_detail", "map_to_detail");
						intent.putExtra("StoreClickTime", AppUtils.getFormattedTime(true));
						intent.putParcelableArrayListExtra("nearbyStores", nearbyStores);
						startActivity(intent);
						finish();
					}
				});

				try {
					SKCoordinate coordinate = AppUtils.parseCoordinate(store.getCoordinate());
					SKAnnotation nearbyAnnotation = createStoreAnnotation(storeId, coordinate);
					annotations.add(nearbyAnnotation);
					if (nearbyMode || showPins) {
						Log.i("test", "Add pin for store " + store.getStoreName());
						mapView.addAnnotation(nearbyAnnotation, SKAnimationSettings.ANIMATION_NONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			loading = false;
			if (nearbyStores.size() == 0) {
				nearbyPanel.setVisibility(View.GONE);
				lowerPanel.setVisibility(View.GONE);
				if (nearbyMode) {
					nearbyMode = false;
					ArrayList<Object> animations = new ArrayList<Object>();
					ObjectAnimator nearbyAnimation = ObjectAnimator.ofFloat(nearbyPanel, "translationY", new float[] { 0.0f });
					ObjectAnimator lowerAnimation = ObjectAnimator.ofFloat(lowerPanel, "translationY", new float[] { 0.0f, nearbyPopupHeight });
					animations.add(nearbyAnimation);
					animations.add(lowerAnimation);
					ObjectAnimator[] animationArray = animations.toArray(new ObjectAnimator[animations.size()]);
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(animationArray);
					animatorSet.setDuration(300);
					animatorSet.start();
				}

			} else {
				nearbyPanel.setVisibility(View.VISIBLE);
				if (nearbyMode || showPins) {
					// The south edge is extended by half the latitude span to leave room for the
					// panel. For latitudes 1.30 to 1.31 it becomes 1.295.
					double latDiff = (maxLat - minLat) / 2.0;
					minLat = minLat - latDiff;
					SKBoundingBox boundingBox = new SKBoundingBox(minLat, minLng, maxLat, maxLng);

					if (showPins) {
						nearbyMode = true;
						ArrayList<Object> animations = new ArrayList<Object>();
						ObjectAnimator nearbyAnimation = ObjectAnimator.ofFloat(nearbyPanel, "translationY", new float[] { -nearbyPopupHeight });
						ObjectAnimator lowerAnimation = ObjectAnimator.ofFloat(lowerPanel, "translationY", new float[] { nearbyPopupHeight, 0.0f });
						animations.add(nearbyAnimation);
						animations.add(lowerAnimation);
						lowerPanel.setVisibility(View.VISIBLE);
						ObjectAnimator[] animationArray = animations.toArray(new ObjectAnimator[animations.size()]);
						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.playTogether(animationArray);
						animatorSet.setDuration(300);
						animatorSet.start();
					} else {
						mapView.fitRealReachInView(boundingBox, true, 500);
					}

				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return loadNearbyStores(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showNearbyStores(result);
		}
	}

	/**
	 * Loads the stores of a merged pin for its list popup, highest rated first.
	 */
	private class StoreListLoadTask extends AsyncTask<String, String, ArrayList<MapItem>> {
		/**
		 * arg0[0] is the comma-separated store id list from categoryNames. Columns 0 to 4 fill
		 * each MapItem, and a row that fails is skipped.
		 */
		protected ArrayList<MapItem> loadStoreList(String... arg0) {
			String category = arg0[0];
			ArrayList<MapItem> itemList = new ArrayList<MapItem>();
			DatabaseHelper dbHelper = null;
			try {
				dbHelper = new DatabaseHelper(context);
				LcoStoreDao lcoStoreDao = new LcoStoreDao(dbHelper.getDatabase());
				Cursor storeCursor = lcoStoreDao.queryStoreRatings(category);
				if (storeCursor.moveToFirst()) {
					do {
						try {
							itemList.add(new MapItem(storeCursor.getInt(0),storeCursor.getString(1), storeCursor.getFloat(2), storeCursor.getInt(3), storeCursor.getInt(4)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (storeCursor.moveToNext());
				}

				storeCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Close database
				if (dbHelper != null){
					dbHelper.closeDatabase();
				}
			}
			Collections.sort(itemList, new RatingComparator());
			return itemList;
		}

		public class RatingComparator implements Comparator {
			@Override
			public int compare(Object o1, Object o2) {
				return compareRatings((MapItem) o1, (MapItem) o2);
			}

			public int compareRatings(MapItem i1, MapItem i2) {
				// descending sort
				return i2.getRating().compareTo(i1.getRating());
			}
		}

		/**
		 * An empty result hides both the list and its spinner. Otherwise each row opens its
		 * store's detail without closing this screen.
		 */
		protected void showStoreList(ArrayList<MapItem> result) {
			if (result.size() > 0) {
				multiStoreItems = result;
				multiStoreAdapter = new MultiStoreAdapter(multiStoreItems);
				groupListView.setAdapter(multiStoreAdapter);
				groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						Intent intent = createIntent(StoreWithMapActivity.class);
						intent.putExtra("LCO_Store_id", multiStoreItems.get(position).getStoreId());
						intent.putExtra("map_to_detail", "map_to_detail");
						startActivity(intent);
					}
				});
				multiStoreAdapter.notifyDataSetChanged();
				groupListView.setVisibility(View.VISIBLE);
				groupListLoading.setVisibility(View.GONE);
			} else {
				groupListView.setVisibility(View.GONE);
				groupListLoading.setVisibility(View.GONE);
			}
		}

		@Override
		protected ArrayList<MapItem> doInBackground(String... params) {
			return loadStoreList(params);
		}

		@Override
		protected void onPostExecute(ArrayList<MapItem> result) {
			showStoreList(result);
		}
	}

	/**
	 * Binds MapItem rows to map_multistore_item views, reusing converted views through
	 * StoreItemHolder.
	 */
	public class MultiStoreAdapter extends ArrayAdapter<MapItem> {
		private List<MapItem> items;

		public MultiStoreAdapter(List<MapItem> storeList) {
			super(context, R.layout.map_multistore_item, storeList);
			items = storeList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// assign the view we are converting to a local variable
			View v = convertView;

			StoreItemHolder holder;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.map_multistore_item, parent, false);
				holder = new StoreItemHolder();
				holder.categoryIcon = ((ImageView) v.findViewById(R.id.multistore_category));
				holder.nameText = ((TextView) v.findViewById(R.id.multistore_name));
				holder.ratingBar = ((RatingBar) v.findViewById(R.id.multistore_rating));
				v.setTag(holder);
			} else {
				holder = (StoreItemHolder) v.getTag();
			}

			// getCategoryDrawable prefers the parent category id when it is non-zero.
			MapItem store = items.get(position);

			// icon for the store's category
			final int iconId = getCategoryDrawable(store.getCategoryId(), store.getParentCategoryId());
			holder.categoryIcon.setImageResource(iconId);
			holder.nameText.setText(store.getStoreName());
			holder.ratingBar.setRating(store.getRating());

			return v;
		}
	}

	/**
	 * Holds a row's views in the view tag, so getView does not look them up again.
	 */
	static class StoreItemHolder {
		public ImageView categoryIcon;
		public TextView nameText;
		public RatingBar ratingBar;
	}
	/**
	 * Downloads the app's offline map package. It fetches the map code and coordinate, stores them
	 * per app id, downloads the package files with progress and registers the package, after which
	 * onPostExecute centres on the coordinate.
	 */
	private class MapDownloadTask extends AsyncTask<String, Integer, String> {

		int appId;
		String mapCode;
		String mapCoordinate;
		ProgressDialog progressDialog;

		private MapDownloadTask(int appId) {
			this.appId = appId;
		}

		/**
		 * Checks by canonical paths that file lies inside folder. A separator is appended, so a
		 * folder of "/a/b" does not accept "/a/bc/x".
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}

		@Override
		protected String doInBackground(String... params)
		{

			SKMaps.getInstance().setConnectivityMode((byte) 1);
			Log.i("DownloadSKMap", "Downloading app Id: " + this.appId);
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				ServerUrls serverUrls = new ServerUrls();

				// The response JSON gives skobbler_mapcode and map_coordinate. Both are saved
				// under keys ending in the app id, which onCreate and onSurfaceCreated read.
				String resp = AppUtils.httpGetText(new String[]{serverUrls.downloadDataUrl(this.appId)});
				// An empty response ends the task as failed, before any download and before the
				// folder cleanup.
				if (resp.length() < 1) {
					return null;
				}
				try {
					JSONObject appToDlUrlsJObj = new JSONObject(resp);
					this.mapCode = appToDlUrlsJObj.getString("skobbler_mapcode");
					this.mapCoordinate = appToDlUrlsJObj.getString("map_coordinate");
					Log.i("DownloadSKMap", "- appToDlUrlsJObj - mapCode:" + this.mapCode + "  mapCoordinate:" + this.mapCoordinate);
					MapActivity.this.appData.writeStringPreference("Code" + this.appId, this.mapCode);
					MapActivity.this.appData.commitStringPreference("Coord" + this.appId, this.mapCoordinate);
					boolean fallbackMapOnly = true;
					// A non-numeric cityCode throws here, and the catch below fails the task. Only
					// city code 90 sets fallbackMapOnly, and only there are codes of 20 characters
					// or fewer replaced.
					if (Integer.parseInt(MapActivity.this.cityCode) == 90) {
						if (this.mapCode.length() <= 20) {
							this.mapCode = "JP_138_3872_36_6332_137_9553_37_1849";
						}
					} else {
						fallbackMapOnly = false;
					}
					// fallbackMapOnly is true only for city code 90, and it is passed to the
					// package URL lookup.
					SKPackageURLInfo packageURLInfo = SKPackageManager.getInstance().getURLInfoForPackageWithCode(this.mapCode, fallbackMapOnly);

					// .skm, .txg, .ngi and .ngi.dat files of the map package
					HashMap<String, URL> mapDetailDlUrl = new HashMap<String, URL>();
					mapDetailDlUrl.put(".skm", new URL(packageURLInfo.getMapURL()));
					mapDetailDlUrl.put(".txg", new URL(packageURLInfo.getTexturesURL()));
					mapDetailDlUrl.put(".ngi", new URL(packageURLInfo.getNgiFileURL()));
					mapDetailDlUrl.put(".ngi.dat", new URL(packageURLInfo.getNgiDatFileURL()));

					Log.i("DownloadSKMap", "- mapDetailDlUrl -\n" + mapDetailDlUrl.toString());
					// The total size is the sum of the reported content lengths, gathered by
					// opening each URL once before downloading.
					int lenghtOfFile = 0;

					Iterator it = mapDetailDlUrl.values().iterator();
					while (it.hasNext()) {
						URL url = (URL) it.next();
						connection = (HttpURLConnection) url.openConnection();
						connection.connect();
						lenghtOfFile += connection.getContentLength();
					}
					Log.i("DownloadSKMap", "total to download file szie " + lenghtOfFile);

					//creates the directory where to save the map
					String directory = MapActivity.this.downloadPath;
					File d = new File(directory);
					if (!d.exists()) {
						d.mkdirs();
					}
					long totalDownloadedSize = 0;
					Iterator it2 = mapDetailDlUrl.entrySet().iterator();
					while (it2.hasNext()) {
						Map.Entry pairs = (Map.Entry) it2.next();
						try {
							String fileSuffix = (String) pairs.getKey();
							URL url = (URL) pairs.getValue();

							Log.i("DownloadSKMap", "---> DOWNLOADING... " + url);
							connection = (HttpURLConnection) url.openConnection();
							connection.connect();

							inputStream = new BufferedInputStream(url.openStream(), 8192);

							// Each file is named after the map code plus its suffix and must
							// resolve inside the download folder; otherwise the task fails.
							File outFile = new File(MapActivity.this.downloadPath + this.mapCode + fileSuffix);
							if (!isInsideFolder(d, outFile)) {
								throw new IOException("Map file outside download folder: " + outFile.getPath());
							}
							outputStream = new FileOutputStream(outFile, false);
							byte[] data = new byte[8192];
							while (true) {
								int count = inputStream.read(data);
								if (count == -1) {
									break;
								}
								totalDownloadedSize += (long) count;
								// Progress is the percentage of the total downloaded; 5 MB of 20
								// MB gives 25.
								int progress = (int) ((totalDownloadedSize * 100) / ((long) lenghtOfFile));
								publishProgress(Integer.valueOf(progress));
								outputStream.write(data, 0, count);
							}
							Log.i("DownloadSKMap", "---> DOWNLOADED ABOVE URL ENDED... ");
						} catch (Exception e) {
							// a failed file download ends the task without clearing the old map folders
							e.printStackTrace();
							return null;
						}
						outputStream.flush();
						outputStream.close();
						outputStream = null;
						inputStream.close();
						inputStream = null;
					}
					// The package is registered only after all four files are written.
					SKPackageManager.getInstance().addOfflinePackage(MapActivity.this.downloadPath, this.mapCode);
				} catch (Exception e) {
					// a response that cannot be read, or a failed registration, also fails the task
					e.printStackTrace();
					return null;
				} finally {
					try {
						if (outputStream != null) {
							outputStream.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// The old map folders for this language and city are deleted after the download block,
			// unless that block returned null.
			try {
				File appFolder = new File(TravelDoorConstants.getAppStorageDirectory() + "/" + MapActivity.language + "/" + MapActivity.this.cityCode);
				File androidMapFolder = new File(appFolder, "android_map");
				File mapRoutingFolder = new File(appFolder, "map_routing");
				AppUtils.deleteRecursive(androidMapFolder);
				AppUtils.deleteRecursive(mapRoutingFolder);
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			return "";
		}

		/**
		 * Shows a horizontal progress dialog with no number text that cannot be cancelled.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = new ProgressDialog(MapActivity.this);
			this.progressDialog.setTitle(AppUtils.getLocalizedString(MapActivity.this, "map_routing_download_", MapActivity.language));
			this.progressDialog.setMessage(AppUtils.getLocalizedString(MapActivity.this, "general_download_progress_", MapActivity.language));
			this.progressDialog.setProgress(0);
			this.progressDialog.setProgressNumberFormat(null);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

		protected void onProgressUpdate(Integer... progress) {
			// Values of 100 or more hold the bar at 100 with the unzip text; lower values set the
			// bar directly.
			int progressD = progress[0].intValue();
			if (progressD >= 100) {
				if (MapActivity.language.equals("001")) {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.select_country_unzip_jp));
				} else {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.select_country_unzip_en));
				}
				this.progressDialog.setProgress(100);
			} else {
				if (MapActivity.language.equals("001")) {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.general_download_progress_jp));
				} else {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.general_download_progress_en));
				}
				this.progressDialog.setProgress(progressD);
			}
			this.progressDialog.setMessage(AppUtils.getLocalizedString(MapActivity.this, "general_download_progress_", MapActivity.language));
		}

		/**
		 * A null message comes from a failed fetch, download or registration. Any other result
		 * centres the map on the fetched coordinate at zoom 12.
		 */
		protected void onPostExecute(String message) {
			this.progressDialog.dismiss();
			if (message != null) {

				MapActivity.this.isNavigating = true;
				MapActivity.this.mapView.centerMapOnPosition(AppUtils.parseCoordinate(this.mapCoordinate));
				MapActivity.this.mapView.setZoom(12f);

			}
			SKMaps.getInstance().setConnectivityMode((byte) 1);
		}
	}
	/**
	 * queryType 1 loads wifi stores and 2 loads bookmarked stores for the app id currentAppId. Any other value
	 * loads nothing and only returns the current annotationsById, which may be null.
	 */
	private class PinLoadTask extends AsyncTask<Integer, Integer, HashMap<Integer, SKAnnotation>> {
		/**
		 * Takes the value 1 or 2, as described in the class comment.
		 */
		private int queryType;

		public PinLoadTask(int queryType) {
			this.queryType = queryType;
		}

		/**
		 * Loads categoryIndexById if it is missing, fills the shared annotationsById and
		 * categoryStores through createCategoryAnnotations, and returns annotationsById. An empty
		 * cursor adds nothing.
		 */
		protected HashMap<Integer, SKAnnotation> doInBackground(Integer... integers) {
			DatabaseHelper db = new DatabaseHelper(MapActivity.this.context);
			try {
				if (MapActivity.this.categoryIndexById == null) {
					MapActivity.this.loadStoreRatings();
				}
				if (this.queryType == 1) {
					LcoStoreDao lcoStoreDao = new LcoStoreDao(db.getDatabase());
					Cursor cursor = lcoStoreDao.queryWifiStores(1, MapActivity.this.currentAppId);
					if (cursor.moveToFirst()) {
						MapActivity.this.createCategoryAnnotations(CursorMapper.mapCursor(cursor));
					}
					cursor.close();
				} else if (this.queryType == 2) {
					Cursor cursor2 = new BookMarkDao(db.getDatabase()).findStoresByApplication(MapActivity.this.currentAppId);
					if (cursor2.moveToFirst()) {
						try {
							MapActivity.this.createCategoryAnnotations(CursorMapper.mapCursor(cursor2));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					cursor2.close();
				}
			} catch (Exception e4) {
				e4.printStackTrace();
			} finally {
				try {
					db.closeDatabase();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
			return MapActivity.this.annotationsById;
		}

		/**
		 * Adds the pins and may show the one-time remove hint.
		 */
		protected void onPostExecute(HashMap<Integer, SKAnnotation> result) {
			MapActivity.this.addAnnotations(result);
			MapActivity.this.showRemovePinGuide();
		}
	}

	/**
	 * Loads one category's stores into the shared pin maps. The parameters are the category id and
	 * a mode. Mode 1 also builds the merged pins, draws all pins and dismisses the loading dialog;
	 * mode 0 only fills the maps for a later mode-1 task.
	 */
	private class PinRefreshTask extends AsyncTask<Integer, Integer, HashMap<Integer, SKAnnotation>> {
		int mode = 1;

		protected HashMap<Integer, SKAnnotation> doInBackground(Integer... integers) {
			int categoryId = integers[0];
			this.mode = integers[1];
			DatabaseHelper db = null;
			try {
				db = new DatabaseHelper(MapActivity.this.context);
				// One drawable and one view are shared by all single pins of this category.
				int resId = MapActivity.this.pinResourceFor(categoryId);
				StoreDao2 dao = new StoreDao2(db.getDatabase());
				Cursor cursor = dao.getStoresByCategory(categoryId);
				ArrayList<Store2> stores = CursorMapper.mapCursor(cursor);
				cursor.close();
				MapActivity.this.pinAnnotationView = new SKAnnotationView();
				LayoutInflater mInflater = (LayoutInflater) MapActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				MapActivity.this.categoryPinLayout = (RelativeLayout) mInflater.inflate(R.layout.pin_category_view, null, false);
				MapActivity.this.pinCategoryImage = (ImageView) MapActivity.this.categoryPinLayout.findViewById(R.id.pin_category_image);
				MapActivity.this.pinCategoryImage.setImageResource(resId);
				MapActivity.this.pinAnnotationView.setView(MapActivity.this.categoryPinLayout);
				if (MapActivity.this.annotationsById == null) {
					MapActivity.this.annotationsById = new HashMap();
				}
				if (MapActivity.this.categoryMarkerAnnotations == null) {
					MapActivity.this.categoryMarkerAnnotations = new HashMap();
				}
				if (MapActivity.this.categoryStores == null) {
					MapActivity.this.categoryStores = new HashMap();
				}
				if (MapActivity.this.annotationIdByCoord == null) {
					MapActivity.this.annotationIdByCoord = new HashMap();
				}
				if (MapActivity.this.categoryNameByKey == null) {
					MapActivity.this.categoryNameByKey = new HashMap();
				}
				if (MapActivity.this.categoryNames == null) {
					MapActivity.this.categoryNames = new HashMap();
				}
				// stores sharing a coordinate are collected as a comma-separated id list instead of single pins
				for (int k = 0; k < stores.size(); k++) {
					Store2 store = stores.get(k);
					int storeId = store.getId();
					String coordinate = store.getCoordinate();
					String[] latLng = coordinate.split(":");
					if (MapActivity.this.categoryNameByKey.containsKey(coordinate)) {
						MapActivity.this.categoryNameByKey.put(coordinate, MapActivity.this.categoryNameByKey.get(coordinate) + "," + storeId);
					} else if (MapActivity.this.annotationIdByCoord.containsKey(coordinate)) {
						int firstId = MapActivity.this.annotationIdByCoord.get(coordinate).intValue();
						MapActivity.this.categoryNameByKey.put(coordinate, firstId + "," + storeId);
						MapActivity.this.annotationsById.remove(Integer.valueOf(firstId));
						MapActivity.this.annotationIdByCoord.remove(coordinate);
					} else {
						MapActivity.this.annotationIdByCoord.put(coordinate, Integer.valueOf(storeId));
						MapActivity.this.annotationsById.put(Integer.valueOf(storeId), MapActivity.this.createPin(new SKCoordinate(Double.parseDouble(latLng[1]), Double.parseDouble(latLng[0])), storeId, MapActivity.this.pinAnnotationView));
					}
					MapActivity.this.categoryStores.put(Integer.valueOf(storeId), store);
				}
				// Every entry of categoryNameByKey becomes a merged pin, including entries from
				// earlier mode-0 tasks.
				if (this.mode == 1) {
					for (Map.Entry<String, String> entry : MapActivity.this.categoryNameByKey.entrySet()) {
						SKCoordinate coord = AppUtils.parseCoordinate(entry.getKey());
						MapActivity.this.createMultiPin(coord, entry.getValue());
					}
				}
				HashMap<Integer, SKAnnotation> hashMap = MapActivity.this.annotationsById;
				if (db != null) {
					try {
						db.closeDatabase();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A failure returns null, which onPostExecute and addAnnotations accept.
				return hashMap;
			} catch (Exception e2) {
				e2.printStackTrace();
				if (db != null) {
					try {
						db.closeDatabase();
					} catch (Exception e3) {
						e3.printStackTrace();
					}
				}
				return null;
			} catch (Throwable th) {
				if (db != null) {
					try {
						db.closeDatabase();
					} catch (Exception e32) {
						e32.printStackTrace();
					}
				}
				throw th;
			}
		}

		protected void onPostExecute(HashMap<Integer, SKAnnotation> result) {
			// The loading dialog is dismissed on a Timer after 10 ms per pin added; 40 single and
			// 3 merged pins give 430 ms.
			if (this.mode == 1) {
				int delay = 0;
				if (result != null) {
					delay = result.size() * 10;
				}
				MapActivity.this.addAnnotations(result);
				if (MapActivity.this.categoryMarkerAnnotations != null && MapActivity.this.categoryMarkerAnnotations.size() > 0) {
					MapActivity.this.addAnnotations(MapActivity.this.categoryMarkerAnnotations);
					delay += MapActivity.this.categoryMarkerAnnotations.size() * 10;
				}
				new Timer().schedule(new TimerTask() {
					public void run() {
						try {
							MapActivity.this.loadingDialog.dismiss();
							MapActivity.this.loadingDialog = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, (long) delay);
			}
		}

		/**
		 * Shows the shared loading dialog unless one is already open.
		 */
		protected void onPreExecute() {
			if (MapActivity.this.loadingDialog == null) {
				MapActivity.this.loadingDialog = new ProgressDialog(MapActivity.this.context);
				MapActivity.this.loadingDialog.setMessage(AppUtils.getLocalizedString(MapActivity.this.context, "general_loading_", MapActivity.this.appData.getCodePreference("lan")) + "...");
				MapActivity.this.loadingDialog.show();
			}
		}
	}
	
	 /*
	  * Looks up the map screen's views and measures popup sizes in the
	  * background, then wires listeners and inflates the popups once done.
	  */
	 private class InitViewsTask extends AsyncTask<String , String, String>{

			/**
			 * Runs on the task's background thread, looking up views and computing sizes.
			 * annotationOffset becomes 64 dp and popupOffset 44 dp, for example 192 and 132 px at
			 * density 3.
			 */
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
				annotationOffset = (int) (64 * displayMetrics.density);
				popupOffset = annotationOffset
						- (int) (20 * displayMetrics.density);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				categoryPinLayout = (RelativeLayout) inflater.inflate(
						R.layout.pin_category_view, null, false);
				pinCategoryImage = (ImageView) categoryPinLayout
						.findViewById(R.id.pin_category_image);
				// Only the code "001" picks Japanese text here, and every other value gets
				// English. language must be non-null before the task runs, or these equals calls
				// throw.
				if (language.equals("001")) {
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
				// the panels stay hidden from this step. This runs on the task's thread, so the
				// views are changed on the main thread.
				if (!AppUtils.hasLocationPermission(MapActivity.this)
						|| !(AppUtils
								.isGpsEnabled(locationManager,
										MapActivity.this,
										false, language))) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							compassView.setBackground(AppUtils.getDrawableCompat(
									getResources(),
									R.drawable.gps_grey, null));
							nearbyPanel.setVisibility(View.GONE);
							lowerPanel.setVisibility(View.GONE);
						}
					});
				}
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Reference point at the horizontal centre, 160 dp above the bottom. On a 1080 by
				// 1920 screen at density 3 it is (540, 1440).
				int centerX = metrics.widthPixels / 2;
				int centerY = metrics.heightPixels;
				int extraPadding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 160, metrics);
				centerY -= extraPadding;
				
				screenCenterPoint = new SKScreenPoint(centerX, centerY);
				int titleHeight = getResources().getDimensionPixelSize(
						R.dimen.map_group_title_height)
						+ getResources().getDimensionPixelSize(
								R.dimen.map_group_route_img)
						+ getResources().getDimensionPixelSize(
								R.dimen.map_group_route_padding)
						+ getResources().getDimensionPixelSize(
								R.dimen.map_group_route_padding);
				groupListItemHeight = getResources().getDimensionPixelSize(
						R.dimen.map_group_list_item_height)
						+ getResources().getDimensionPixelSize(
								R.dimen.custom_1dp);
				int paddingY = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
				// Cap for the merged-store list: the reference height less the popup's title and
				// route row heights and 100 dp. If those rows take 300 px, the cap is 1440 - 300 -
				// 300 = 840 px.
				groupListMaxHeight = centerY - titleHeight
						- paddingY;
			return "";
				
			}

			/**
			 * Runs on the UI thread after initViews. It wires clicks to onClick, takes the callout
			 * view, inflates the single-store, merged-store and dropped-pin popups, sets texts and
			 * loads categories. With permission and a LocationManager, a GPS listener swaps the
			 * location icon as GPS is turned on or off.
			 */
			protected void onInitFinished(String strings) {
				if (!AppUtils.hasLocationPermission(MapActivity.this)
						|| !(AppUtils
								.isGpsEnabled(locationManager,
										MapActivity.this,
										false, language))) {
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

				calloutView = mapViewHolder.getCalloutView();

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
						int stringResource = language.equals("002") ? R.string.map_gps_en
								: R.string.map_gps_jp;
						vibrateAndToast(stringResource);
						return true;
					}
				});

				categoryButton.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						int stringResource = language.equals("002") ? R.string.map_display_en
								: R.string.map_display_jp;
						vibrateAndToast(stringResource);
						return true;
					}
				});
				// Entry from a store screen shows the back arrow and sets cameFromStore.
				if (getIntent().getBooleanExtra("jusMapView", false)) {
					setupBackButton();
					cameFromStore = true;
				}

				categoryTitle.setText(AppUtils.getLocalizedString(context,
						"top_map_", appData.getCodePreference("lan")));
				if (language.equals("001")) {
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

				// Categories load before the popups are wired, because the category menu reads
				// storeList, which this fills.
				loadAllCategories();
				setupBottomBar();
				setupTopBar();
				bindHeader();
				if (AppUtils.hasLocationPermission(MapActivity.this)) {
					if (locationManager != null) {
						// Switches the location button icon as GPS is turned on or off
						locListener = new LocationListener() {

							@Override
							public void onStatusChanged(String provider,
									int status, Bundle extras) {

							}

							@Override
							public void onProviderEnabled(String provider) {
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
									// Disabling GPS greys the icon only in state 0; in other
									// states the icon keeps its look.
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
