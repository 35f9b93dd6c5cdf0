package com.draledor.traveldoor;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.filter.PopupMenu.OnItemSelectedListener;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.MapOptionsDialog;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.routing.SKRouteSettings;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>MapActivity</code> shows the skobbler map.
 */
public class MapActivity extends BaseActivity implements
        SensorEventListener, OnItemSelectedListener, SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener {

    private static String language8 = null;

    private static String TAG = MapActivity.class.getName();
    private Context context;
    private RelativeLayout rootLayout;
    private RelativeLayout mapLayout;
    private SKMapSurfaceView mapView;
    String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
    String[] categories;
    public HashMap<Integer, CategoryBean> categoryMap;

    // display markers
    private boolean isSmallPin;

    private int categoryId2;
    private String titleText;

    public HashMap<Integer, Integer> categoryIndexById;

    private boolean isRecreating;

    //Annotation variables

    private SKAnnotationView pinAnnotationView;
    private HashMap<Integer, SKAnnotation> annotationsById;
    private HashMap<Integer, SKAnnotation> categoryMarkerAnnotations;
    private HashMap<Integer, Store2> categoryStores;
    private HashMap<String, Integer> annotationIdByCoord;
    private HashMap<String, String> categoryNameByKey;
    private HashMap<Integer, String> categoryNames;

    //Bottom and Top Bar Variables
    private RelativeLayout bottomBarLayout;
    private LinearLayout bottomTitleLayout;
    private LinearLayout bottomActionLayout;
    private TextView bottomSubtitleView;
    private TextView bottomActionView;
    private TextView addPinText;
    private String routeText;
    private String addToFavText;
    public ArrayList<CategoryBean> bookmarkItems;

    private SKCoordinate startCoordinate;
    private SKCoordinate endCoordinate;

    private ArrayList<String> routeCoordinateStrings;
    private SKAnnotation currentAnnotation;
    private SKPosition currentPosition;

    //variables for category marker view
    private RelativeLayout categoryPinLayout;
    private ImageView pinCategoryImage;
    private int annotationCounter;
    private int annotationOffset;
    String[] categoryLabels;
    public ArrayList<CategoryBean> storeList;

    private SKAnnotationView annotationView;
    private SKAnnotation annotation;

    private Intent intent;

    private ArrayList<SKAnnotation> annotationList;
    private ArrayList<String> annotationCoordinates;
    ArrayList<NearbyStoreBean> nearbyStores;

    private ArrayList<SKAnnotation> routeAnnotations;
    private LocationManager locationManager;

    private boolean isPaused = false;
    private int lastDisplayCategory;

    private LinearLayout routeModeLayout;
    private ImageView walkIcon;
    private ImageView driveIcon;

    int[] bubbleBounds;
    int[] arrowBounds;

    private boolean cameFromStore = false;
    private String fromStoreName = "";
    private int fromStoreId = 0;
    private float fromStoreRating = 0.0f;
    private int categoryId = 0;

    private TextView walkLabel;
    private TextView driveLabel;
    private View routeSelectorLine;

    private ImageView helpImage;
    private Button actionButton;

    private int routeMode;
    private int nextRouteLocation;

    private Boolean hideSpecial;
    private DataApplication app23;

    /**
     * Rebuilds the map from the extras that createIntent wrote, so the order here mirrors that
     * method: store pin, camera, dropped pins, nearby stores, category pins, then route pins.
     */
    private void recreateMarkers() {
        // on return from another activity
        Log.i(TAG, "reCreateMarkers()");
        // Stays true after this method whenever a "RouteMarkers" extra is present, because only
        // the early routing return and the final else branch reset it.
        isRecreating = true;
        // when from store
        if (intent.getIntExtra("fromStoreId", 0) != 0) {
            try {
                // "justMapView" marks an entry from a store screen, which is what needs the back
                // button.
                cameFromStore = getIntent().getBooleanExtra("justMapView", false);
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

        // "MapCenter" holds the "latitude:longitude" text built in createIntent.
        mapView.centerMapOnPosition(AppUtils.parseCoordinate(mapCenter2));

        // Falls back to zoom 12 when no zoom was saved.
        mapView.setZoom(intent.getFloatExtra("MapZoom", 12));

        if (intent.hasExtra("DropMarkers")) {
            try {
                createPinView();

                if (annotationList == null) {
                    annotationList = new ArrayList<>();
                    annotationCoordinates = new ArrayList<>();
                }

                // "DropMarkers" is the toString of annotationCoordinates, so it is read back as a
                // JSON array whose entries are two-number arrays.
                String dropMarkersString = intent.getStringExtra("DropMarkers");Log.i("test","dropMarkersString "+dropMarkersString);

                JSONArray splitDropMarker = new JSONArray(dropMarkersString);

                // Set by onFavLocationSelected when a favourite was picked as the route start. The
                // earlier pin comes back from the "prev" extras and the last dropped marker
                // becomes the destination.
                if (intent.getBooleanExtra("forRouting", false)) {

                    int prevDrawableId = R.drawable.map_drop_pin;

                    if (isSmallPin) {
                        prevDrawableId = R.drawable.pin_small_drop;
                    }
                    try {
                        if (routeAnnotations == null) {
                            routeAnnotations = new ArrayList<>();
                        }

                        // Brackets are stripped before splitting, so "[1.3,103.8]" becomes
                        // "1.3,103.8" and then the parts 1.3 and 103.8.
                        String prevCoord2 = intent.getStringExtra("prevCoord").replaceAll("\\[|\\]", "");
                        String prevCoord[] = (prevCoord2.split(","));
                        SKCoordinate mapCenter = new SKCoordinate(Double.parseDouble(prevCoord[0]), Double.parseDouble(prevCoord[1]));
                        SKAnnotation annotation = createCategoryPin(mapCenter, intent.getIntExtra("prevDrawable", prevDrawableId), intent.getIntExtra("prevNoOfStore", 0));
                        routeAnnotations.add(annotation);
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

                        // The last dropped marker is the route end. An empty array throws here,
                        // and the catch below falls through to the plain drop loop with the first
                        // pin already on the map.
                        JSONArray lastArray = splitDropMarker.getJSONArray(splitDropMarker.length() - 1);
                        SKCoordinate mapCenter_ = new SKCoordinate(lastArray.getDouble(0), lastArray.getDouble(1));
                        SKAnnotation annotation_ = createCategoryPin(mapCenter_, prevDrawableId, 0);
                        routeAnnotations.add(annotation_);
                        mapView.addAnnotation(annotation_, SKAnimationSettings.ANIMATION_NONE);

                        // A restored favourite route always starts in walking mode (0), with
                        // nextRouteLocation at 2.
                        routeMode = 0;
                        nextRouteLocation = 2;
                        isRecreating = false;
                        calculateRoute(routeMode, mapCenter, mapCenter_);
                        // Returns early, so in routing mode the dropped markers are not re-added
                        // and the nearby, category and route extras are ignored.
                        return;
                    } catch (Exception obj) {
                        obj.printStackTrace();
                    }
                }
                // if the route could not be restored, the markers are dropped as usual
                Log.i("test","splitDropMarker length" + splitDropMarker.length());
                // Each entry has its own try, so one malformed coordinate skips only that pin.
                for (int i = 0; i < splitDropMarker.length(); i++) {
                    try {
                        JSONArray jsonArray = splitDropMarker.getJSONArray(i);
                        SKCoordinate mapCenter_ = new SKCoordinate(jsonArray.getDouble(0), jsonArray.getDouble(1));
                        // createAnnotation also overwrites the annotation field, so after the loop
                        // that field holds the last dropped pin.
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

                double[] coordinateValues = AppUtils.parseCoordinatePair(nearbyString);

                // A null pair means the saved text could not be read, and the nearby lookup is
                // skipped.
                if (coordinateValues != null) {

                    if (intent.hasExtra("nearbyStores")) {
                        // Keeps the store list from the previous visit, if one was passed, before
                        // the lookup task runs.
                        nearbyStores = intent.getParcelableArrayListExtra("nearbyStores");
                        Log.i(TAG, "Total nearby store from previous click " + nearbyStores.size());
                    }
                    new NearbyStoreLoadTask(coordinateValues[0], coordinateValues[1], true).execute("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (intent.hasExtra("CategoryMarkers")) {
            // -1 means no category was shown; only values of 0 or more restore pins.
            lastDisplayCategory = getIntent().getIntExtra("CategoryMarkers", -1);
            Log.i("test","reCreateMarkers: lastDisplayCategory " +lastDisplayCategory);

            if (lastDisplayCategory >= 0) {
                if (categoryMap == null) {
                   // categoryMap must be filled before the containsKey check below.
                   loadCategories(context);
                }
                // The maps are replaced before any task starts so pins from an earlier display are
                // not mixed in.
                annotationsById = new HashMap<>();
                categoryMarkerAnnotations = new HashMap<>();
                categoryStores = new HashMap<>();
                annotationIdByCoord = new HashMap<>();
                categoryNameByKey = new HashMap<>();
                categoryNames = new HashMap<>();

                // Real category ids refresh their pins. Ids 1 and 2 get a dedicated load only when
                // they are not categories. Any other id reloads all stores and is recorded as 0.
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
        // Each entry is an object with "LatLng" and "PinResource" and an optional "noOfStore".
        // Entry 0 is the route start and entry 1 the end. Later entries only get pins.
        if (intent.hasExtra("RouteMarkers")) {
            try {
                if (routeAnnotations == null) {
                    routeAnnotations = new ArrayList<SKAnnotation>();
                }
                String routeMarkerString = intent.getStringExtra("RouteMarkers");
                JSONArray splitRouteMarker = new JSONArray(routeMarkerString);
                SKCoordinate source = null;
                SKCoordinate destination = null;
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
                            // "noOfStore" is optional and counts as 0 when missing.
                            noOfStore = routeMarker.getInt("noOfStore");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A missing "PinResource" skips the pin. The coordinate may already have
                        // been taken as source or destination above.
                        SKAnnotation annotation = createCategoryPin(mapCenter_, routeMarker.getInt("PinResource"), noOfStore);

                        routeAnnotations.add(annotation);
                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    } catch (Exception obj) {
                        obj.printStackTrace();
                    }
                }
                // The route is recalculated only when at least two entries exist and both ends
                // were read.
                if (splitRouteMarker.length() >= 2) {
                    if (source != null && destination != null) {
                        if (intent.hasExtra("SelectedRoute")) {
                            routeMode = intent.getIntExtra("SelectedRoute", -1);
                        }
                        if (intent.hasExtra("NextRouteLocation")) {
                            nextRouteLocation = intent.getIntExtra("NextRouteLocation", -1);
                        }
                        // Mode 1 shows the drive tab as selected; every other value shows the walk
                        // tab.
                        if (routeMode == 1) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // The line has width 0 before its first layout, which is the usual
                            // case while restoring. The width is then estimated as half of the
                            // screen minus 20dp. For example, 1080px at density 3 gives (1080 -
                            // 60) / 2 = 510px.
                            float lineWidth = (float) routeSelectorLine.getWidth();
                            if(lineWidth == 0.0f) {
                                lineWidth = (metrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, metrics)) / 2;
                            }
                            TranslateAnimation anim = new TranslateAnimation(0.0f, lineWidth, 0.0f, 0.0f);
                            // A 10ms move with fillAfter makes the indicator jump to the drive
                            // half and stay there.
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
                        calculateRoute(routeMode, source, destination);
                    }
                }
            } catch (Exception obj) {
                obj.printStackTrace();
            }
        } else {
            // Without route markers nothing is left to restore, so the flag is cleared here.
            isRecreating = false;
        }
    }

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

    public int getCategoryColor(int mainCategory) {
        if (categoryIndexById == null) {
            // categoryIndexById is built on first use.
            loadStoreRatings();
        }
        return pinResourceFor(categoryIndexById.get(mainCategory));
    }
    public int getCategoryDrawable(int mainCategory, int secondCategory) {
        int pinResId = R.drawable.ca_others;
        try {
            // A secondCategory of 0 means none, and the main category's icon is used. An unknown
            // id throws and leaves ca_others.
            String categoryName = (secondCategory != 0 ? categoryMap.get(secondCategory).iconName : categoryMap.get(mainCategory).iconName);
            // getIdentifier returns 0 when no drawable has that name, and that 0 is returned as
            // is.
            pinResId = getResources().getIdentifier(categoryName, "drawable", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinResId;
    }

    public Intent createIntent(Class<?> c) {
        // With no target class, the current intent is reused so the extras can restore this same
        // screen.
        Intent newIntent = c != null ? new Intent(this, c) : getIntent();
        newIntent.putExtra("fromActivity", "MapActivity");

        if (mapView != null) {
            // Saved as "latitude:longitude" text, which recreateMarkers parses back.
            newIntent.putExtra("MapCenter", mapView.getMapCenter().getLatitude() + ":" + mapView.getMapCenter().getLongitude());
            newIntent.putExtra("MapZoom", mapView.getZoomLevel());

            newIntent.putExtra("CategoryMarkers", lastDisplayCategory);

            if (annotationCoordinates != null) {
                newIntent.putExtra("DropMarkers", annotationCoordinates.toString());
            } else if (c == null) {
                intent.removeExtra("DropMarkers");
            }

            if (routeAnnotations == null || routeCoordinateStrings == null) {
                if (c == null) {
                    intent.removeExtra("RouteMarkers");
                    intent.removeExtra("SelectedRoute");
                    intent.removeExtra("NextRouteLocation");
                }
            } else if (routeCoordinateStrings.size() >= 2) {
                newIntent.putExtra("RouteMarkers", routeCoordinateStrings.toString());
                newIntent.putExtra("SelectedRoute", routeMode);
                newIntent.putExtra("NextRouteLocation", nextRouteLocation);
            }
            // The store extras are written only while a pin is selected.
            if (currentAnnotation != null) {
                newIntent.putExtra("justMapView", cameFromStore);
                newIntent.putExtra("fromStoreId", fromStoreId);
                newIntent.putExtra("fromStoreName", fromStoreName);
                newIntent.putExtra("fromStoreRating", fromStoreRating);
                newIntent.putExtra("fromStoreCatId", categoryId);
                newIntent.putExtra("coordinate", intent.getStringExtra("coordinate"));
            }
        }

        return newIntent;
    }

    public SKAnnotation createAnnotation(SKCoordinate skCoordinate) {

        if (annotationCounter != 100000) {
            clearSearchAnnotations(false);
            annotationCounter = 100000;
        }

        annotationCounter++;
        annotation = new SKAnnotation(annotationCounter);
        annotation.setLocation(skCoordinate);
        // Pins stay visible from zoom level 2 up. The view is raised by half of annotationOffset.
        annotation.setMininumZoomLevel(2);
        annotation.setOffset(new SKScreenPoint(0, annotationOffset / 2));
        // All dropped pins share this one annotation view.
        annotation.setAnnotationView(annotationView);

        return annotation;
    }

    public HashMap<Integer, SKAnnotation> createCategoryAnnotations(ArrayList<Store2> storesList) {
        for (int i = 0; i < storesList.size(); i++) {
            try {
                Store2 store = storesList.get(i);
                // Unboxing throws for a store whose category has no index. The catch below then
                // skips that store.
                int categoryIndex = categoryIndexById.get(store.getCategoryId());
                int pinResId = R.drawable.pin_ca_others;
                if (isSmallPin) {
                    pinResId = R.drawable.pin_small_ca_others;
                }

                try {
                    // The pin drawable name is "pin_" or "pin_small_" plus the icon name. If the
                    // lookup throws, the category name is used instead.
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
                // Each store gets its own inflated view, because the view is attached to that
                // store's pin.
                categoryPinLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_category_view, null, false);
                pinCategoryImage = (ImageView) categoryPinLayout.findViewById(R.id.pin_category_image);
                pinCategoryImage.setImageResource(pinResId);
                pinAnnotationView.setView(categoryPinLayout);

                String[] latlngString = store.getCoordinates().split(":");
                // The stored text is split on ":" and its two parts are passed in reverse order,
                // so "103.8:1.3" gives (1.3, 103.8).
                SKCoordinate coordinate = new SKCoordinate(Double.parseDouble(latlngString[1]), Double.parseDouble(latlngString[0]));
                SKAnnotation categoryAnnotation = createPin(coordinate, store.getId(), pinAnnotationView);
                this.annotationsById.put(store.getId(), categoryAnnotation);
                this.categoryStores.put(store.getId(), store);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns the shared field, which keeps entries from earlier calls because it is not
        // cleared here.
        return this.annotationsById;
    }
    protected void getCurrentAppName() {

        // hideSpecial is set before the categories load.
        hideSpecial = isPackageValid();

        // Both overloads of loadCategories run, the context one first.
        loadCategories(context);
        loadCategories();
    }



    /**
     * The second showPin argument records the start chosen: 0 for current location, 1 for the
     * dropped pin, 2 for a favourite.
     */
    public void routeWithLocationCheck(final int routeMode, final int finalPinResourceId, final SKCoordinate coordinate, final int noOfStore) {
        MapOptionsDialog mapOptionsDialog = new MapOptionsDialog(isLocationAvailable(), AppUtils.hasFavoriteSpots(this, categoryId2)) {
            @Override
            public void onCurrentLocationSelected() {
                boolean wideStorage = AppUtils.hasFineLocationPermission(MapActivity.this);
                // Routing from the current location needs the fine location permission, GPS turned
                // on and a known position; otherwise a toast is shown.
                if (wideStorage) {
                    if (AppUtils.isGpsEnabled(locationManager, MapActivity.this, true, language8)) {
                        if (currentPosition != null) {
                            showPin(routeMode, 0, finalPinResourceId, coordinate, noOfStore);
                            calculateRoute(routeMode, currentPosition.getCoordinate(), coordinate);

                        } else {
                            Toast.makeText(MapActivity.this, AppUtils.getStringResourceIdForLang(MapActivity.this, "skmap_no_current_location_", language8), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    boolean isCoarseLocationPermission = ActivityCompat.shouldShowRequestPermissionRationale(MapActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!isCoarseLocationPermission) {
                        AppUtils.showConfirmDialog(context, language8,
								AppUtils.getLocalizedString(context, "permission_location_current_", language8), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both permission paths use request code 1001.
                                        ActivityCompat.requestPermissions(MapActivity.this, TravelDoorConstants.locationPermissions, 1001);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }

                        );
                    } else {
                        ActivityCompat.requestPermissions(MapActivity.this, TravelDoorConstants.locationPermissions, 1001);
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
                // These extras are read by the forRouting branch of recreateMarkers, which
                // rebuilds the start pin and routes to the chosen favourite.
                i.putExtra("forRouting", true);
                i.putExtra("prevCoord", coordinate.toString());
                i.putExtra("prevDrawable", finalPinResourceId);
                i.putExtra("prevNoOfStore", noOfStore);
                getActivity().startActivity(i);
                // This activity finishes here, so the pin and route mode survive only through the
                // extras above.
                getActivity().finish();

            }
        };
        showOptionsDialog(mapOptionsDialog);
    }

    public void calculateRoute(int routeMode, SKCoordinate coord1, SKCoordinate coord2) {
        // Start and end are stored only while either is unset, so later recalculations keep the
        // first pair.
        if (startCoordinate == null || endCoordinate == null) {
            startCoordinate = coord1;
            endCoordinate = coord2;
        }

        SKRouteSettings route = new SKRouteSettings();
        route.setStartCoordinate(coord1);
        route.setDestinationCoordinate(coord2);
        // Only one route is requested.
        route.setNoOfRoutes(1);
        // Mode 0 is walking; any other value plans the shortest car route.
        if (routeMode == 0) {
            route.setRouteMode(SKRouteSettings.SKRouteMode.PEDESTRIAN);
        } else {
            route.setRouteMode(SKRouteSettings.SKRouteMode.CAR_SHORTEST);
        }
        route.setRouteExposed(true);
        SKRouteManager manager = SKRouteManager.getInstance();
        if (routeMode == 0) {
            // The pedestrian trail is turned on only for walking routes.
            manager.enablePedestrianTrail(true, 10);
        }
        // The listener is set before the calculation starts, so the results reach this activity.
        manager.setRouteListener(this);
        manager.calculateRoute(route);
    }

}
