package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.StoreDao;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.filter.PopupMenu.OnItemSelectedListener;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CursorMapper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.positioner.SKCurrentPositionProvider;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Map screen that draws store, category and route pins on the map view and runs the first-use map
 * guide overlay. Pins made by different methods take IDs from separate counters that start in
 * separate ranges.
 */
public class MapActivity extends BaseActivity implements SensorEventListener, OnItemSelectedListener,
        SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener

{
    private static String language8;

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
    private SKAnnotation selectedAnnotation;
    private ArrayList<SKAnnotation> storeAnnotations;
    private SKCoordinate favoriteCoordinate;
    private ArrayList<String> favoriteIds;
    private SKCalloutView calloutView;
    private View calloutContent;
    private LinearLayout calloutLayout;
    private TextView calloutTitle;
    private TextView calloutSubtitle;
    private ArrayList<SKAnnotation> routeAnnotations;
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
    private DisplayMetrics displayMetrics;
    private RelativeLayout.LayoutParams bubbleParams;

    private SKAnnotation currentPositionAnnotation;
    private SKCurrentPositionProvider positionProvider;
    private SKPosition currentPosition;
    private LocationManager locationManager;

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
    private ProgressDialog loadingDialog;
    private ArrayList<SKAnnotation> nearbyAnnotations;
    private RelativeLayout searchLayout;
    private RelativeLayout listLayout;
    private LinearLayout listHeaderLayout;
    private SKCoordinate endCoordinate;
    private ArrayList<String> routeCoordinateStrings;
    private ProgressDialog progressDialog;
    private SKAnnotation pinAnnotation;
    private SKAnnotationView pinAnnotationView;
    private HashMap<Integer, SKAnnotation> storeAnnotationMap;
    private HashMap<Integer, Store2> storeMap;
    private HashMap<String, Integer> pinResourceMap;
    private HashMap<String, String> coordinateMap;
    private HashMap<Integer, SKAnnotation> categoryMarkerAnnotations;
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

    public HashMap<Integer, CategoryBean> categoryMap;
    public ArrayList<CategoryBean> categoryList;
    public ArrayList<CategoryBean> bookmarkItems;
    public HashMap<Integer, Integer> categoryIndexMap;

    ArrayList<NearbyStoreBean> nearbyStores;

    private Context context;
    private DataApplication app23;

    private int categoryId2;

    private String cityCode;

    private Intent intent;

    private SKMapViewHolder mapViewHolder;
    private SKMapSurfaceView mapView;
    private ImageView backButton;
    private RelativeLayout rootLayout;
    private ImageView compassImage;

    private boolean networkValid = false;
    String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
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
    private int rotationMode;
    private int storePinIdBase;
    private int annotationOffset;
    private boolean annotationsAdded;
    private int routeMode;
    private int nextRouteLocation;
    private int pinAnnotationCounter;
    private int selectedCategoryId;
    private boolean categoryLoaded;
    private int pinIdBase;
    private Boolean isLoading;
    private boolean favoritesShown;
    private boolean nearbyShown;
    private boolean searchShown;
    private HashMap<Integer, String> categoryIcons;
    private boolean listVisible;
    private float groupListItemHeight;
    private int groupListMaxHeight;
    private String searchKeyword;
    private boolean firstLoad;
    private boolean isNavigating;
    private boolean routeCalculated;
    private boolean isPaused;

    public MapActivity() {
        // The three rotation constants are the values rotationMode takes. stopRotation writes 0,
        // which matches rotationOff.
        rotationOff = 0;
        rotationFollow = 1;
        rotationCompass = 2;
        rotationMode = 0;
        storePinIdBase = 100000;
        // Every pin built here is offset by half this value, so it gets SKScreenPoint(0, 64).
        annotationOffset = 128;
        annotationsAdded = false;
        // A value of -1 in routeMode and nextRouteLocation means no route pin is active.
        // clearRoute restores both to -1.
        routeMode = -1;
        nextRouteLocation = -1;
        // Category pins count up from this base and multi-store pins from pinIdBase. Each counter
        // is incremented before use, so the first IDs are 200001 and 400001 and the bases
        // themselves are never used.
        pinAnnotationCounter = 200000;
        selectedCategoryId = -1;
        categoryLoaded = false;
        pinIdBase = 400000;
        isLoading = false;
        favoritesShown = false;
        nearbyShown = false;
        searchShown = false;
        categoryIcons = new HashMap<>();
        listVisible = false;
        groupListItemHeight = 113.0F;
        groupListMaxHeight = 50;
        searchKeyword = "";
        firstLoad = true;
        isNavigating = false;
        routeCalculated = false;
        isPaused = false;
    }

    // Header Setup

    private void bindHeader() {

        // routeText must be set before this runs. Tapping the group route row re-shows the
        // selected pin.
        groupRouteText.setText(routeText);

        groupRouteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showSelectedPin();

            }

        });

    }

    // Shows the "tap to remove pin" hint only once

    private void showRemovePinTip() {

        // After the first toast the flag is stored as false, so later calls show nothing.
        if (app23.getBooleanValue("MapTapToRemovePin")) {

            Toast.makeText(this, AppUtils.getLocalizedString(this, "mapguide_remove_pin_", language8), Toast.LENGTH_LONG).show();

            app23.setValue("MapTapToRemovePin", Boolean.valueOf(false));

        }

    }

    // Map Guide

    private void showMapGuide() {

        // The guide restarts at the first step every time it opens.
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

                // Back does nothing on the first step. Next has no bound here, so showGuideStep
                // receives every value past the last step.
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

        // The "001" code picks the _jp strings and arrays. Any other language code falls back to
        // the _en ones.
        if (language8.equals("001")) {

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

        // displayMetrics must be filled before any dpToPx call below, because dpToPx converts with
        // this field.
        displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int sideMargin = dpToPx(15.0F);
        // For example, a 720 px wide screen at density 2 leaves 720 - 30 - 30 = 660 px. 350 dp is
        // 700 px, so the bubble shrinks to 660 and wideBubble stays false.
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

        // The first step puts the bubble so its bottom sits the dimension's distance above the
        // screen bottom.
        int firstTopMargin = screenHeight - dpToPx(value.getFloat()) - bubbleHeight;

        // There is one top margin per bubble position. Index 0 matches the placement applied just
        // below.
        bubbleTopMargins = new int[]{firstTopMargin, screenHeight / 2 + dpToPx(25.0F), dpToPx(147.0F), dpToPx(45.0F)};

        bubbleParams = new RelativeLayout.LayoutParams(guideBubbleLayout.getLayoutParams());
        bubbleParams.width = bubbleWidth;
        bubbleParams.setMargins(sideMargin, firstTopMargin, sideMargin, 0);
        guideBubbleLayout.setLayoutParams(bubbleParams);

        // The left margins are: aligned left, aligned right, and centred.
        bubbleLeftMargins = new int[]{sideMargin, screenWidth - bubbleWidth - sideMargin, (screenWidth - bubbleWidth) / 2};

        int triangleLeft = dpToPx(15.0F);
        int triangleRight = bubbleWidth - dpToPx(35.0F);
        int triangleEnd = bubbleWidth - dpToPx(30.0F);

        // These are triangle offsets inside the bubble. For a 660 px bubble at density 2 they are
        // 30, 590, 300, 134 and 600.
        triangleMargins = new int[]{triangleLeft, triangleRight, bubbleWidth / 2 - triangleLeft, dpToPx(67.0F), triangleEnd};

        RelativeLayout.LayoutParams triangleParams = new RelativeLayout.LayoutParams(guideTriangleBottom.getLayoutParams());
        triangleParams.width = dpToPx(20.0F);
        triangleParams.setMargins(triangleLeft, 0, 0, 0);
        triangleParams.addRule(RelativeLayout.BELOW, R.id.mapguide_bubble_content);
        guideTriangleBottom.setLayoutParams(triangleParams);

        // The first step is laid out before the overlay is attached, so it appears already in
        // place.
        showGuideStep(guideStep);

        rootLayout.addView(guideOverlay);

    }

    private void stopRotation() {

        // 0 is rotationOff. unregisterListener(this) detaches this activity from every sensor it
        // listens to.
        rotationMode = 0;

        unregisterSensor();

    }

    // Package Version Validation

    private boolean isPackageValid() {

        return AppUtils.isPartnerApp(getApplicationContext().getPackageName());

    }

    private void loadCategories() {

        // This runs off the UI thread. bookmarkItems is replaced at once, so readers see an empty
        // list until the query finishes. categoryMap must be filled before this starts.
        Thread thread = new Thread() {

            @Override
            public void run() {

                bookmarkItems = new ArrayList<>();

                DatabaseHelper dataSource = null;

                try {

                    dataSource = new DatabaseHelper(context);

                    LcoStoreDao storeDao = new LcoStoreDao(dataSource.getDatabase());

                    Cursor cursor = storeDao.queryParentCategoriesWithCoordinates(categoryId2);

                    if (cursor.getCount() > 0) {

                        // The set keeps each category once, in the order the query first returns
                        // it. IDs absent from categoryMap are skipped.
                        HashSet<Integer> cateId = new HashSet<>();

                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                            // A bad row is logged and skipped without ending the loop.
                            try {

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

                    // The database is closed even when the query threw.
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

        // The gyroscope reports at SENSOR_DELAY_UI rate. unregisterSensor undoes this.
        sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);

    }

    private void unregisterSensor() {

        SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        sensorMgr.unregisterListener(this);

    }

    private void hideCallout() {
        // calloutView is null until a callout has been built.
        if (calloutView != null) calloutView.setVisibility(View.GONE);
    }

    private void clearRoute() {

        // showPin calls createCategoryPin before adding to routeAnnotations, so
        // routeCoordinateStrings is non-null whenever routeAnnotations is.
        if (routeAnnotations != null) {

            for (int i = 0; i < routeAnnotations.size(); i++) {

                mapView.deleteAnnotation(routeAnnotations.get(i).getUniqueID());

            }

            routeAnnotations.clear();

            routeCoordinateStrings.clear();

            // Both lists are set to null rather than only cleared, so the next showPin and
            // createCategoryPin start fresh ones.
            routeAnnotations = null;

            routeCoordinateStrings = null;

            guideRow.setVisibility(View.GONE);
            calloutIcon.setVisibility(View.GONE);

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

            // This runs even when no route pins exist, so a route drawn by the route manager is
            // removed too. Failures are only logged.
            SKRouteManager.getInstance().clearCurrentRoute();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    private int dpToPx(float dps) {

        // This depends on displayMetrics being set. At density 2, 15 dp gives 30 px, and fractions
        // are truncated.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, displayMetrics);

    }

    /**
     * Reads the store's "lat:lng" text from column 9. SKCoordinate takes longitude first, so
     * "1.5:2.5" becomes SKCoordinate(2.5, 1.5). Returns null when no row matches or the text does
     * not parse. With initial true, the result also becomes favoriteCoordinate.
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

                // The finally block still closes the database on this early return.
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

    private SKAnnotation createCategoryPin(SKCoordinate latLong, int resource, int noOfStore) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pinCategoryLayout = (RelativeLayout) inflater.inflate(R.layout.pin_category_view, null, false);

        pinCatImage = (ImageView) pinCategoryLayout.findViewById(R.id.pin_category_image);
        pinCatImage.setImageResource(resource);

        pinCountText = (TextView) pinCategoryLayout.findViewById(R.id.pin_count_text);

        // The count badge appears only for 2 or more stores. A single store shows just the
        // category image.
        if (noOfStore > 1) {

            pinCountText.setText(Integer.toString(noOfStore));
            pinCountText.setVisibility(View.VISIBLE);

        } else {

            pinCountText.setVisibility(View.GONE);

        }

        SKAnnotationView annotationView = new SKAnnotationView();
        annotationView.setView(pinCategoryLayout);

        // Pre-increment, so the first category pin gets ID 200001.
        pinAnnotationCounter = pinAnnotationCounter + 1;
        SKAnnotation annotation = new SKAnnotation(pinAnnotationCounter);
        annotation.setLocation(latLong);
        annotation.setMininumZoomLevel((2));
        annotation.setOffset(new SKScreenPoint(0, (annotationOffset / 2)));
        annotation.setAnnotationView(annotationView);
        // Every pin built here also gets a text record in this list. clearRoute drops the list.
        if (routeCoordinateStrings == null) {
            routeCoordinateStrings = new ArrayList<String>();
        }
        routeCoordinateStrings.add("{" + "LatLng:" + latLong.toString() + ", " + "PinResource:" + resource + ", " + "noOfStore:" + noOfStore + "}");

        return annotation;
    }

    private SKAnnotation createPin(SKCoordinate latLong, int id, SKAnnotationView annotaionView) {

        // Each call overwrites pinAnnotation, so the field holds only the last pin built here.
        pinAnnotation = new SKAnnotation(id);
        pinAnnotation.setLocation(latLong);
        pinAnnotation.setMininumZoomLevel((2));
        pinAnnotation.setOffset(new SKScreenPoint(0, (annotationOffset / 2)));
        pinAnnotation.setAnnotationView(annotaionView);

        return pinAnnotation;
    }

    private SKAnnotation createMultiPin(SKCoordinate latLong, String title) {

        // The count is the number of comma-separated entries in the title: "a,b,c" gives 3. split
        // drops trailing empty entries, so "a,b," gives 2, and an empty title gives 1.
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

        // The first multi-store pin gets 400001. The same ID keys categoryNames and
        // categoryMarkerAnnotations, so the title and annotation can be looked up from the pin ID.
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

    private void showPin(int mode, int location, int resource, SKCoordinate latLong, int noOfStore) {

        // A new pin is added alongside earlier route pins. clearRoute removes them all together.
        routeMode = mode;

        nextRouteLocation = location;

        hideCallout();

        SKAnnotation routeAnnotation = createCategoryPin(latLong, resource, noOfStore);

        if (routeAnnotations == null) {

            routeAnnotations = new ArrayList<SKAnnotation>();

        }

        routeAnnotations.add(routeAnnotation);

        mapView.addAnnotation(routeAnnotation, SKAnimationSettings.ANIMATION_NONE);

        // The pin is raised so it draws above other pins at the same spot.
        mapView.bringToFrontAnnotationWithID(routeAnnotation.getUniqueID());

    }

    private void showStore(int id, int categoryId, String latLong) {

        SKCoordinate latLng = null;

        // An id of 0 draws nothing.
        if (id == 0) return;

        if (latLong.length() > 0) latLng = AppUtils.parseCoordinate(latLong);

        // A category of 0 or missing coordinate text makes the store row the source of both. The
        // category comes from column 7 of that row.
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

                    String[] latLongString = store.getLatLong().split(":");

                    // The text is stored latitude first, but SKCoordinate takes longitude first.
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

            // Return here so the database path draws exactly one pin.
            return;

        }

        // Check Category Resource

        SKCoordinate finalLatLng = latLng;

        int resource = getCategoryColor(categoryId);

        showCategoryPin(resource, finalLatLng, id);

    }

}
