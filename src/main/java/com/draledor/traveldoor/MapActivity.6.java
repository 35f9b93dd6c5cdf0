package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.service.PostNearbyAnalytics;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.AudioAdvisor;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKAdvisorSettings;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.navigation.SKNavigationState;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.routing.SKRouteInfo;
import com.skobbler.ngx.routing.SKRouteJsonAnswer;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen that hosts the map surface, route calculation and navigation, and compass heading,
 * and queues nearby-store analytics that are sent when the screen stops.
 */
public class MapActivity extends BaseActivity implements SensorEventListener, com.draledor.traveldoor.filter.PopupMenu.OnItemSelectedListener, SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener
{
    String downloadPath = TravelDoorConstants.getMapResDirectory()+"downloadeds/";
    private boolean isNavigating = false;
    private SKMapSurfaceView mapView;
    private SKMapViewHolder mapViewHolder;
    private int categoryId = 0;
    private String fromStoreName = "";
    private int fromStoreId = 0;
    private float fromStoreRating = 0;
    private static String language;
    private DataApplication app;
    private Intent intent;
    private ProgressDialog progressDialog;
    private View overlayView;
    private boolean isPaused = false;
    private DisplayMetrics displayMetrics;
    private TextView distanceText;
    private TextView durationText;
    private TextView walkLabel;
    private RelativeLayout guideRow;
    private ImageView compassView;
    private ImageView driveIcon;
    private ImageView walkIcon;
    private LinearLayout driveLayout;
    private Context context;
    private RelativeLayout rootLayout;
    int[] arrowBounds;
    int[] bubbleBounds;
    private int applicationId;
    private String label;
    private RelativeLayout calloutLayout;
    private ImageView calloutIcon;
    private SKCalloutView calloutView;
    private int gpsState;
    private int nextRouteLocation;
    private boolean hasBookmarkedStore;
    private boolean isRecreating;
    private boolean naviActive;
    ArrayList<NearbyStoreBean> nearbyStores;

    private ImageView guideImageB;

    @Override
    public void onPause()
    {
        super.onPause();
        if ( mapViewHolder != null ) {
            mapViewHolder.onPause();
        }
        // Sensor unregistration uses the same gpsState test as registration in onResume, keeping
        // the two calls paired.
        if ( gpsState == 2 ) {
            unregisterSensor();
        }
        isPaused = true;
        // The intent is rebuilt here so that onSurfaceCreated restores from this state instead of
        // the launch intent after a pause.
        intent = createIntent( null );
    }

    private boolean pendingRestore;

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode ) {
            case 1000: {
                // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
                if ( grantResults.length > 0 && grantResults[0] == 0 ) {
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
        super.onResume();

        if ( mapViewHolder != null ) {
            mapViewHolder.onResume();
        }
        if ( gpsState == 2 ) {
            registerSensor();
        }
        Log.i( "MapActvity", "OnResume ended" );
        app.startGpsService();
    }

    String[] categories;
    String[] categoryLabels;
    @Override
    public void onObjectSelected( int objectType )
    {
    }

    public ArrayList<CategoryBean> storeList;
    public ArrayList<CategoryBean> bookmarkItems;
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
        if ( naviActive ) {
            calloutIcon.setVisibility( View.GONE );
            guideRow.setVisibility( View.GONE );
        }
    }

    @Override
    public void onRotateMap()
    {
    }

    private int routeMode;
    @Override
    public void onRouteCalculationCompleted( SKRouteInfo skRouteInfo )
    {
        Log.i( "", "onRouteCalculationCompleted: " + skRouteInfo.toString() );
        // Route zoom margins are given in dp and converted to pixels. At density 2.0 these become
        // 246 and 110 pixels, and the cast truncates any fraction.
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
        // Only route mode 0 is drawn in pedestrian style.
        if ( routeMode == 0 ) {
            SKRouteManager.getInstance().renderRouteAsPedestrian( skRouteInfo.getRouteID() );
        }
        if ( nextRouteLocation == 0 ) {
            findViewById( R.id.navi_divider ).setVisibility( View.VISIBLE );
            calloutLayout.setVisibility( View.VISIBLE );
        } else {
            calloutLayout.setVisibility( View.GONE );
        }
        // Label errors are only logged, so the annotation step below still runs.
        try {
            // The estimate is divided by 60 before it is formatted into the duration label.
            String duration = AppUtils.formatDuration( skRouteInfo.getEstimatedTime() / 60, language, getResources() ) + " ";
            durationText.setText( duration );
            // A distance of 2345 becomes the string "2.345" before the prefix is parsed for the km
            // label.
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
        // isRecreating is a one-shot flag. The first route completed after recreating markers
        // keeps the existing annotations, and every later route clears them.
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
        Toast.makeText( this, AppUtils.getLocalizedString( this, "skmap_cant_route_", language ), Toast.LENGTH_SHORT ).show();
        // A failed calculation shows a toast and drops any partial route.
        clearRoute();
    }

    @Override
    public void onScreenshotReady( Bitmap bitmap )
    {
    }

    @Override
    public void onSensorChanged( SensorEvent sensorEvent )
    {
        // The first sensor value is reported to the map as the heading.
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
        AudioAdvisor.getInstance().play( p0, 1 );
    }

    @Override
    public void onSignalNewAdviceWithInstruction( String p0 )
    {
    }

    @Override
    public void onSingleTap( SKScreenPoint skScreenPoint )
    {
        // A tap first closes a visible callout. Pins and search results are cleared only by a tap
        // made while no callout is shown, and nothing happens if no callout exists.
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
        super.onStop();
        // Navigation is stopped before annotations are cleared.
        if ( naviActive ) {
            stopNavigationMode( false );
        }
        clearAllAnnotations( true );

        GoogleAnalytics.getInstance( this ).reportActivityStop( this );
        if ( nearbyStores != null ) {
            Log.i( "onStop", "nearbyStoreToServer:" + shouldSendNearbyStores + " " + nearbyStores.size() );
            // The upload needs the flag set and a non-empty list. It runs on its own thread so
            // onStop is not held up, and that thread reads the nearbyStores field when it runs.
            if ( shouldSendNearbyStores && nearbyStores.size() > 0 ) {
                new Thread( new Runnable() {
                    @Override
                    public void run()
                    {
                        new PostNearbyAnalytics( context, app, nearbyStores );
                    }
                } ).start();
            }
        }
    }

    @Override
    public void onSurfaceCreated( SKMapViewHolder mapViewHolder )
    {
        Log.i( "MapActvity", "onSurfaceCreated" );
        this.mapView = mapViewHolder.getMapSurfaceView();
        ( (RelativeLayout) findViewById( R.id.map_background ) ).setVisibility( View.GONE );
        // A new surface starts with no annotations so the restore below does not duplicate
        // markers.
        mapView.deleteAllAnnotationsAndCustomPOIs();
        if ( isNavigating ) {
            mapView.getMapSettings().setCurrentPositionShown( true );
            mapView.getMapSettings().setFollowerMode( SKMapSettings.SKMapFollowerMode.NONE );
            // After a pause, the intent built in onPause is kept instead of the launch intent.
            if ( !isPaused ) {
                intent = getIntent();
            }
            try {
                // Restore order: a pending restore refreshes annotations, a paused state or map
                // extras recreate markers, and otherwise the map centres on the coordinate saved
                // for this application at zoom 12. Any failure falls back to zoom 0.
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
                    String coord = app.getTextPreference( "Coord" + applicationId );
                    mapView.centerMapOnPosition( AppUtils.parseCoordinate( coord ) );
                    mapView.setZoom( 12.f );
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                mapView.setZoom( 0.0f );
            }
        } else {
            // Without navigation the map always opens at this fixed centre at zoom 0.
            mapView.centerMapOnPosition( new SKCoordinate( 103.844433, 1.30623 ) );
            mapView.setZoom( 0.0f );
        }
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
            // The dialog is nulled after dismissal so a later surface creation does not dismiss it
            // again.
            progressDialog = null;
        }
        // A non-zero store id in the launch intent opens that store unless a restore is pending.
        // Otherwise the map guide is shown while the policy value is 0, after removing any earlier
        // overlay so it is not added twice.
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
            if ( app.getNumberValue( "ShowDialogPolicy_newMapRouting" ) == 0 ) {
                try {
                    if ( overlayView != null ) {
                        rootLayout.removeView( overlayView );
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                showMapGuide();
            }
        }
        // pendingRestore is cleared only after both checks above have read it.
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

    private boolean shouldSendNearbyStores;
    public boolean hasNearbyStores()
    {
        // Besides the count, this sets hasBookmarkedStore. Any database error makes the count 0
        // and the result false, and the database is closed in every case.
        DatabaseHelper helper = new DatabaseHelper( context );
        int count = 0;
        try {
            SQLiteDatabase db = helper.getDatabase();
            LcoStoreDao storeDao = new LcoStoreDao( db );
            count = storeDao.countWifiStores(applicationId);

            BookMarkDao bookMarkDao = new BookMarkDao( db );
            hasBookmarkedStore = bookMarkDao.hasApplication( applicationId );
            Log.i( "checkWifiStoreWithLoc", "hasBookmarStore " + hasBookmarkedStore );
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            helper.closeDatabase();
        }
        return count > 0;
    }

    public HashMap<Integer, Integer> categoryIndexById;
    public void loadStoreRatings()
    {
        DatabaseHelper helper = new DatabaseHelper( context );
        try {
            CategoryDao dao = new CategoryDao( helper.getDatabase() );
            Cursor cursor = dao.findByApplication( applicationId );
            // The map is created only when the cursor has rows, so an empty result leaves it
            // unchanged. Rows whose column 4 is 0 are skipped, and a failing row is logged and
            // skipped.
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

    public void startStoreTasks()
    {
        // An empty bookmark list starts no task, so no task carries flag 1.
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

    public String getCurrentLocationText()
    {
        // The result has the form "latitude:longitude", for example 12.5 and 45.0 give
        // "12.5:45.0". The last GPS fix is preferred, then stored values, and the result is an
        // empty string when either stored value is empty.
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
            String lati = app.getGpsLocationLatitude();
            String longi = app.getGpsLocationLongitude();
            if ( lati.length() > 0 && longi.length() > 0 ) {
                location = lati + ":" + longi;
            }
        }
        return location;
    }

    public void updateImpressTimes()
    {
        // Every nearby store gets the same timestamp; a null list is left untouched.
        String time = AppUtils.getFormattedTime( true );
        if ( nearbyStores != null ) {
            for ( int i = 0; i < nearbyStores.size(); i++ ) {
                nearbyStores.get( i ).setImpressTime( time );
            }
            Log.i( "update nearby", "updated " + nearbyStores.size() + " stores with impress time " + time );
        }
    }

}
