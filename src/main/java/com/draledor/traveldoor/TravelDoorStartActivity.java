/*
 * Gates startup on the external storage permission, then runs a timed splash on a background
 * thread. After the delay it registers for push messages, migrates old folders on a first run,
 * picks the app language and decides how the offline map data is handled. checkMapVersion may
 * start SKPrepareMapTextureThread, ask about a map update, post message 3 to the handler for a
 * routing package download, or call continueToOpenApp directly. Texture results come back through
 * onMapTexturesPrepared, and both AsyncTasks end by opening the next screen. Shared fields such as
 * lang, mapDir, appCodes, mapUpdatePending and lastSavedVersion carry state between these steps.
 */
package com.draledor.traveldoor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DataSyncer;
import com.draledor.traveldoor.utils.RegisterIdTask;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKPrepareMapTextureListener;
import com.skobbler.ngx.SKPrepareMapTextureThread;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.packages.SKPackageURLInfo;
import com.skobbler.ngx.versioning.SKMapUpdateListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Splash screen that asks for the needed permissions, prepares the map
 * resources and then opens the first screen of the app.
 */
public class TravelDoorStartActivity extends Activity implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback, SKPrepareMapTextureListener, SKMapUpdateListener {//matches activity_splash.xml
	
	/**
	 * Last known position, written by onLocationChanged and read by the splash thread for push
	 * registration. Both start at 0.0, and the pair 0,0 is treated as "no fix", so the push
	 * location is flagged for a later update.
	 */
	public static double latitude = 0.0d;
	public static double longitude = 0.0d;
	
    /**
     * Requested together under request code 1000. In onRequestPermissionsResult only the first
     * result, the external storage write, decides whether startup continues.
     */
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SET_DEBUG_APP,
            ".permission.MAPS_RECEIVE",
            "com.draledor.island.permission.C2D_MESSAGE"};

    /**
     * Requested under code 1001 by requestLocationAccess. A grant of the first entry starts
     * location updates; a denial is not acted on.
     */
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    // method to check if necessary folders exist,
    // creates them if they do not exit
    private void ensureDirectory(File dir) {

        // Leaves an existing directory alone; otherwise it creates the directory with any missing
        // parents. If that fails it throws a RuntimeException, so a caller stops instead of
        // writing files into a folder that is not there.
        boolean success;
        if (!dir.exists()) {
            success = dir.mkdirs();
            if (!success) {
                throw new RuntimeException("Cannot create dir " + dir);
            }
        }
    }

    // method for copying files from a directory to another drirectory
    private void copyRecursive(File fromDir, File toDir) throws IOException {

        // A directory is mirrored child by child into toDir, which is created when absent. A plain
        // file is copied byte for byte, overwriting any file already at the target path.
        if (fromDir.isDirectory()) {

            if (toDir.exists() || toDir.mkdir()) {

                String[] fileNames = fromDir.list();

                for (int i = 0; i < fromDir.listFiles().length; i++) {
                    Log.i("STARTACTIVITY", "copying file..." + fileNames[i]);
                    // When the source is the .traveldoor/<lan> folder under app storage, only
                    // children named in cityCodes are copied, so cityCodes must be filled first.
                    // For example, children 026 and 090 with cityCodes {026} copy 026 and only log
                    // 090. Every other level copies all of its children.
                    if (fromDir.toString().equalsIgnoreCase(TravelDoorConstants.getAppStorageDirectory() + "/.traveldoor/" +
                            app.getCodePreference("lan"))) {
                        // check if city code exists in the cityCodes array
                        // copy file only if true
                        if (cityCodes.contains(fileNames[i])) {
                            copyRecursive(new File(fromDir, fileNames[i]), new File(toDir, fileNames[i]));
                        } else {
                            Log.i("STARTACTIVITY", "CITY CODE: " + fileNames[i] + " doesn't exist in " + fromDir.toString());
                        }
                    } else {
                        copyRecursive(new File(fromDir, fileNames[i]), new File(toDir, fileNames[i]));
                    }

                }
            }

        } else {

            // Copies in 1024-byte chunks until read reports no more bytes, then closes both
            // streams.
            InputStream fromStream = new FileInputStream(fromDir);
            OutputStream toStream = new FileOutputStream(toDir);
            byte[] buffer = new byte[1024];
            int length;

            while ((length = fromStream.read(buffer)) > 0) {
                toStream.write(buffer, 0, length);
            }

            fromStream.close();
            toStream.close();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it shows
     * the library's error dialog with request code 9000; otherwise it only logs. onResume calls it
     * for that dialog and does not use the result.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        int resultCode = gapi.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (gapi.isUserResolvableError(resultCode)) {
                gapi.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("TravelDoorStartActivity", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Without a network, this shows a non-cancelable dialog whose retry button calls this method
     * again, so it loops until a connection exists or the user cancels. Cancel clears
     * mapUpdatePending and opens the app without the map update. With a network it goes straight
     * to prepareMapTextures.
     */
    private void checkNetworkAndContinue() {
        if (!AppUtils.isNetworkAvailable(this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(AppUtils.getLocalizedString(context, "slide_network_alert_", lang));
            builder.setPositiveButton(AppUtils.getLocalizedString(context, "skmap_retry_", lang),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkNetworkAndContinue();
                        }
                    });

            builder.setNegativeButton(AppUtils.getLocalizedString(context, "general_cancel_", lang),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mapUpdatePending = false;

                            continueToOpenApp();

                            dialog.cancel();
                        }
                    });

            builder.setCancelable(false);

            builder.show();
        } else {
            prepareMapTextures();
        }
    }

    private void prepareMapTextures() {
        // Reuses a dialog that is already shown, so arriving here again does not stack dialogs.
        // The text is the Japanese loading string when the lan preference is 001 and the English
        // one otherwise.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            String strMsg = "";
            if (app.getCodePreference("lan").equals("001"))
                strMsg = (String) getText(R.string.general_loading_jp);
            else
                strMsg = (String) getText(R.string.general_loading_en);
            progressDialog.setMessage(strMsg);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // map update in progress
        try {
            // update the shaders
            Log.i("", "Update Shadder");
            // Removes the install marker file, every file in .Shaders and the cache files under
            // mapDir before the texture thread unpacks SKMaps.zip into mapDir. The thread's result
            // arrives in onMapTexturesPrepared. An exception anywhere in the block is only
            // printed, and the remaining steps are skipped.
            File fInstallFile = new File(mapDir + "/.installed.txt");
            fInstallFile.delete();

            File dmRoot = new File(mapDir + "/.Shaders");
            File[] files = dmRoot.listFiles();
            for (File f : files) {
                f.delete();
            }

            //Remove Cache files
            AppUtils.deleteCacheFiles(new File(mapDir));

            SKPrepareMapTextureThread skPrepareMapTextureThread = new SKPrepareMapTextureThread(this,
                    mapDir,
                    "SKMaps.zip",
                    this);
            skPrepareMapTextureThread.start();

            // GPX files, images and map assets are copied on the calling thread while the texture
            // thread runs in parallel.
            AppUtils.copyGpxAndImages(this);
            AppUtils.copyMapAssets(this, app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openTopActivity() {
        Intent intent = new Intent();

        // TopActivity receives the current app id and a flag saying it was opened from this
        // screen. finish ends the splash so back navigation does not return to it.
        intent.setClass(getApplication(), TopActivity.class);

        intent.putExtra("app_id", app.getNumberPreference("CurrentAppId"));
        intent.putExtra("fromStartActivity", true);

        startActivity(intent);

        finish();
    }

    /**
     * Relies on the activity field, which is assigned only when the splash thread is started after
     * the storage permission is granted.
     */
    private void openAddInActivity() {
        Intent addInIntent = new Intent();
        addInIntent.setClass(activity, AddInActivity.class);
        startActivity(addInIntent);

        finish();
    }

    private void openTravelDoorTopActivity() {
        Intent travelDoorTopActivityIntent = new Intent();
        travelDoorTopActivityIntent.setClass(activity, TravelDoorTopActivity.class);
        startActivity(travelDoorTopActivityIntent);

        finish();
    }

    /**
     * Looks up the package com.draledor.traveldoor; a NameNotFoundException means it is not
     * installed. The splash thread uses the answer to choose between copying and renaming the
     * hidden folder.
     */
    private boolean isTravelDoorInstalled() {
        try {
            packageManager.getPackageInfo("com.draledor.traveldoor", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    // loads the city codes and app ids stored for the current language
    private Set<String> loadCityCodes() {
        // Both collections are rebuilt on every call from the applications matching the current
        // lang and flag 1. Column 12 gives the city code and column 0 the app id. Two apps sharing
        // city 026 give one set entry but two map entries, so the routing download runs for both.
        // If the query fails partway, whatever was read so far is kept, and the finally block
        // closes the database.
        cityCodes = new HashSet<String>();
        appCodes = new HashMap<Integer, String>();
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            ApplicationDao applicationDao = new ApplicationDao(helper.getDatabase());
            Cursor cursor = applicationDao.findByLanguageAndFlag(lang, 1);
            if (cursor.moveToFirst()) {
                do {
                    cityCodes.add(cursor.getString(12));
                    appCodes.put(cursor.getInt(0), cursor.getString(12));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            helper.closeDatabase();
        }
        return cityCodes;
    }

    public void continueToOpenApp() {

        // A first run (no stored version code) in region group three skips the normal flow.
        // CityUnzipTask unpacks the bundled city data, stores the version and opens the next
        // screen itself. It is started through runOnUiThread because this method can be reached
        // from the splash timer thread, and AsyncTask.execute belongs on the main thread.
        if (lastSavedVersion == 0 && AppUtils.isRegionGroupThree()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CityUnzipTask cityUnzipTask = new CityUnzipTask();
                    cityUnzipTask.execute("");
                }
            });
        } else {
            // Storing the version code makes lastSavedVersion nonzero on the next launch. That
            // turns off the first-run map reset, the folder migration and the language choice. A
            // code of 0 means the package lookup failed, and nothing is stored.
            if (currentVersionCode != 0)
                app.setLastVersionCode(currentVersionCode);

            Log.i("Data progress", "continueToOpenApp entered");

            // SKMaps is initialised on mapDir before any map screen is opened. That means
            // checkMapVersion must already have set mapDir.
            AppUtils.initSkMaps(this, mapDir, Byte.valueOf((byte) 1));

            if (AppUtils.isRegionGroupOne()) {
                app.setAdvDisplay(true);
            }

            if (progressDialog != null)
                progressDialog.dismiss();

            // For the main tracking id the next screen is chosen as follows. TopActivity opens
            // when the last visit is within one day, the stored city language equals lang and the
            // current app has visible stores. Otherwise AddInActivity opens if the first-boot flag
            // is 1. Failing both, the flag is set to 1 and TravelDoorTopActivity opens. Any other
            // tracking id goes to TravelDoorTopActivity.
            if (TravelDoorConstants.analyticsTrackingIdMain.equals(trackingId)) {
                DatabaseHelper helper = new DatabaseHelper(context);
                LcoStoreDao lcoStoreDao = new LcoStoreDao(helper.getDatabase());
                Cursor cursor = lcoStoreDao.queryVisibleStores(app.getNumberPreference("CurrentAppId"));
                // The decision uses getCount rather than the moveToFirst result. The cursor and
                // database are closed in each branch before the new screen opens.
                cursor.moveToFirst();
                if (AppUtils.isWithinOneDay(app) && lang.equals(app.getCityLanguage()) && cursor.getCount() > 0) {
                    cursor.close();
                    helper.closeDatabase();
                    openTopActivity();
                } else if (app.getFirstBoot() == 1) {
                    cursor.close();
                    helper.closeDatabase();
                    openAddInActivity();
                } else {
                    app.setFirstBoot(1);
                    cursor.close();
                    helper.closeDatabase();
                    openTravelDoorTopActivity();
                }
            } else {
                openTravelDoorTopActivity();
            }
        }
    }

    /**
     * Checks if an updated sdk map file is available and prompts user to download it if any.
     * Skmap library downloads and applies map file asynchronously.
     */
    public void checkMapVersion(int lastSavedVersion) {

        // hasNewSkMapFile records that textures will be prepared or an update offered, which keeps
        // the last step from opening the app directly. mapUpdatePending marks that the decision
        // now waits on the user.
        boolean hasNewSkMapFile = false;

        mapDir = TravelDoorConstants.getMapResDirectory();

        // check if an updated sdk map file is available and prompt user to download it if any
        String previousSKMapVersion = app.getSkmapVersion();

        File testFile = new File(TravelDoorConstants.getMapResDirectory());

        // On a first run or when the map folder is missing, textures are prepared from scratch. An
        // existing folder is first renamed with the current millisecond time appended and then
        // deleted recursively, so the texture thread writes into a fresh folder at the original
        // path.
        if (!testFile.exists() || lastSavedVersion == 0) {
            if (lastSavedVersion == 0 && testFile.exists()) {
                File mapFolder = new File(TravelDoorConstants.getMapResDirectory());
                File newMapFolder = new File(mapFolder.getPath() + Long.toString(System.currentTimeMillis()));
                mapFolder.renameTo(newMapFolder);
                AppUtils.deleteRecursive(newMapFolder);
            }
            SKPrepareMapTextureThread skPrepareMapTextureThread = new SKPrepareMapTextureThread(this,
                    mapDir,
                    "SKMaps.zip",
                    this);
            skPrepareMapTextureThread.start();
            AppUtils.copyGpxAndImages(this);
            AppUtils.copyMapAssets(this, app);
            hasNewSkMapFile = true;
        } else if (AppUtils.isNewerSdkVersion("2.5.1", previousSKMapVersion)) {
            // new map version
            Log.i("checkNewSKMapFile", "new map version");
            mapUpdatePending = true;
            hasNewSkMapFile = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    //ask for confirmation before map update
                    final AlertDialog alert = new AlertDialog.Builder(TravelDoorStartActivity.this).create();
                    String strMsg = null;
                    strMsg = AppUtils.getLocalizedString(context, "skmap_update_msg_", lang);
                    alert.setMessage(strMsg);
                    alert.setCancelable(false);
                    alert.setButton(Dialog.BUTTON_POSITIVE, AppUtils.getLocalizedString(context, "skmap_update_", lang),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    loadCityCodes();
                                    if (appCodes.size() > 0) {
                                        //map update requires connectivity to get the updated map
                                        if (!AppUtils.isNetworkAvailable(TravelDoorStartActivity.this)) {
                                            checkNetworkAndContinue();
                                        } else {
                                            prepareMapTextures();
                                        }
                                    } else {
                                        prepareMapTextures();
                                    }
                                }
                            }
                    );

                    alert.setButton(Dialog.BUTTON_NEGATIVE, AppUtils.getLocalizedString(context, "general_cancel_", lang),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    continueToOpenApp();
                                    mapUpdatePending = false;
                                    alert.cancel();
                                }
                            }
                    );
                    alert.show();
                }
            });
        }

        // Shows the loading dialog only on the from-scratch path. On the update path,
        // prepareMapTextures creates its own dialog after the user confirms.
        if (hasNewSkMapFile && !mapUpdatePending) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // start map textures preparation if there is no previously stored map version or a new map version is available
                    progressDialog = new ProgressDialog(context);
                    String strMsg = "";
                    if (app.getCodePreference("lan").equals("001")) {
                        strMsg = (String) getText(R.string.general_loading_jp);
                    } else {
                        strMsg = (String) getText(R.string.general_loading_en);
                    }
                    progressDialog.setMessage(strMsg);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }

        // One-time routing download offer. While NewSKMap is 0 and the main tracking id differs
        // from the Quebec tracker constant, city codes are loaded. If any exist and a network is
        // up, message 3 shows the download dialog and this method returns before opening the app.
        // The flag is saved as 1 in both branches, so later launches skip this block.
        if (app.getCountPreference("NewSKMap") == 0 && !TravelDoorConstants.analyticsTrackingIdMain.equals(TravelDoorConstants.analyticsTrackerQuebec)) {
            loadCityCodes();
            if (cityCodes.size() > 0 && AppUtils.isNetworkAvailable(getBaseContext())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(3);
                    }
                });
                app.saveIntPreference("NewSKMap", 1);
                return;
            } else {
                app.saveIntPreference("NewSKMap", 1);
            }
        }

        // With nothing to prepare and no question pending, the app opens right away on the thread
        // that called this method.
        if (!hasNewSkMapFile) {
            // continue to the previous activity
            Log.i("", "from checkNewSKMapFile continue to open app");
            continueToOpenApp();
        }
    }

    /**
     * With fine location already granted, updates start at once. Otherwise a request under code
     * 1001 is made only when permit is true.
     */
    public void requestLocationAccess(boolean permit) {
        // Check to see if we can access the user's location (required by Google Play Services)
        if (AppUtils.hasFineLocationPermission(this)) {
            // We can access user's location
            startLocationUpdates();
        } else { // We don't have access to user's location so request it

            if (permit) {
                ActivityCompat.requestPermissions(
                        this,
                        locationPermissions,
                        1001
                );
            }

        }
    }

    /**
     * Registers this activity for GPS fixes and, when a network is available, network-provider
     * fixes, each only if the device lists that provider. Both use a 5000 ms minimum interval and
     * a 10 m minimum distance. onDestroy removes the registration.
     */
    public void startLocationUpdates() {
        LocationManager mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = mlocManager.getAllProviders();
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
        }
        if (AppUtils.isNetworkAvailable(context) && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
        }
    }

    // constants
    private final String trackingId = "UA-XXXXXXXX-X";

    // progressDialog
    private ProgressDialog progressDialog;

    /**
     * Application object that holds the preferences this screen reads and writes: lan, version
     * codes, the GCM id, first-boot and map flags.
     */
    private DataApplication app;

    // reference to the main activity
    private TravelDoorStartActivity activity;

    // reference to resources which allows to take values from
    // resources, viz. numbers
    Resources resources;
    /**
     * Null until storage permission is granted. onPause and onResume pause and resume it only when
     * it exists.
     */
    private SplashTimerThread splashThread;

    private Context context;
    private String lang;
    private PackageManager packageManager;

    /**
     * Filled by the splash thread from the package info; it stays 0 if that lookup fails.
     */
    private int currentVersionCode = 0;
    /**
     * Read from the app by the splash thread before any branching. A value of 0 marks a first run
     * for checkMapVersion, continueToOpenApp and the folder migration.
     */
    private int lastSavedVersion = 0;
    /**
     * True while the map update dialog awaits an answer or the confirmed update is being prepared.
     * onMapTexturesPrepared uses it to decide between downloading routing packages and opening the
     * app.
     */
    private boolean mapUpdatePending = false;

    /**
     * Maps app id to city code. It is filled by loadCityCodes or the migration step and handed to
     * MapRoutingDownloadTask, which downloads one package per entry.
     */
    private HashMap<Integer, String> appCodes;
    private Set<String> cityCodes;

    /**
     * Set by checkMapVersion. prepareMapTextures, continueToOpenApp and continueAfterUnzip read it
     * afterwards.
     */
    private String mapDir;

    /**
     * Holds the latest map version reported through onNewVersionDetected.
     */
    public static int newMapVersion = 0;

    private TextView loadingText;
    private ProgressBar progressBar;
    /**
     * Built with the no-arg constructor while the activity is created on the main thread, so it
     * runs on the main looper and lets the timer thread change views and show dialogs. Message 0
     * shows the upgrade text and bar, 1 hides them, 3 offers the routing download; any other value
     * does nothing.
     */
    Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0: {
                    loadingText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                }
                case 1: {
                    loadingText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
                }
                case 3: {
                    // start download alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(TravelDoorStartActivity.this);
                    builder.setMessage(AppUtils.getStringResourceIdForLang(TravelDoorStartActivity.this, "skmap_download_", lang));

                    builder.setNegativeButton(AppUtils.getStringResourceIdForLang(TravelDoorStartActivity.this, "general_cancel_", lang),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    continueToOpenApp();
                                }
                            });

                    // Download starts MapRoutingDownloadTask with the appCodes that loadCityCodes
                    // filled just before message 3 was sent; the task opens the app when it ends.
                    // Cancel dismisses any progress dialog and opens the app without the packages.
                    builder.setPositiveButton(AppUtils.getStringResourceIdForLang(TravelDoorStartActivity.this, "routing_download_now_", lang),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    //download
                                    MapRoutingDownloadTask mapRoutingDownloadTask = new MapRoutingDownloadTask(appCodes);
                                    mapRoutingDownloadTask.execute();
                                }
                            });
                    builder.setCancelable(false);
                    builder.show();
                    break;

                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be removed before setContentView, or the window feature request
        // fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);
        app = (DataApplication) getApplication();
        lang = app.getCodePreference("lan");
        // context must be set here because the localized strings and dialogs below read it.
        context = this;

        packageManager = context.getPackageManager();
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setText(AppUtils.getLocalizedString(context, "upgrading_app_", lang));
        progressBar = (ProgressBar) findViewById(R.id.progress_dialog);

        resources = getResources();

        // Check if the storage permission exists
        if (AppUtils.hasStoragePermission(context)) {
            requestLocationAccess(true);
            activity = this;

            // create a thread that will close the splash view
            // after a
            // certain amount of time
            splashThread = new SplashTimerThread();
            splashThread.start();
        } else {
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showConfirmDialog(
                        context,
                        lang,
                        AppUtils.getLocalizedString(context, "permission_storage_image_", lang),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                ActivityCompat
                                        .requestPermissions(
                                                TravelDoorStartActivity.this,
                                                storagePermissions, 1000);

                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }
                );
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                storagePermissions, 1000);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Saves the fix into the static fields that the splash thread passes to RegisterIdTask.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onMapTexturesPrepared(boolean arg0) {

        // On success, 2.5.1 is saved as the SKMaps version, so the newer-version test in
        // checkMapVersion stops firing. The dialog is then dismissed. For a confirmed update with
        // known apps, routing packages are downloaded; otherwise the app opens.
        if (arg0) {
            app.setSkmapVersion("2.5.1");

            if (progressDialog != null)
                progressDialog.dismiss();

            if (mapUpdatePending && appCodes.size() > 0) {
                MapRoutingDownloadTask mapRoutingDownloadTask = new MapRoutingDownloadTask(appCodes);
                mapRoutingDownloadTask.execute();
            } else {
                Log.i("onMapTexturesPrepared", "onMapTexturesPrepared to continueToOpenApp");
                continueToOpenApp();
            }
        }

    }

    @Override
    public void onMapVersionSet(int arg0) {

    }

    @Override
    public void onNewVersionDetected(int version) {
        Log.e("onNewVersionDetected", "SKMap new version " + version);
        // Keeps the version reported by the map update listener in the static newMapVersion.
        newMapVersion = version;

    }

    @Override
    public void onNoNewVersionDetected() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing sets the timer step to 0. Elapsed time then stops growing while the activity is
        // in the background, and the loop cannot finish until onResume restores the step.
        if (splashThread != null)
            splashThread.pause();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked. A grant starts location and the timer exactly as
            // onCreate does. A denial shows a dialog whose close button finishes the activity and
            // whose OK button asks again, so startup waits until storage is granted.
            case 1000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationAccess(true);
                    activity = this;

                    // create a thread that will close the splash view
                    // after a
                    // certain amount of time
                    splashThread = new SplashTimerThread();
                    splashThread.start();
                } else {
                    final AlertDialog alert = new AlertDialog.Builder(this).create();
                    alert.setMessage(AppUtils.getLocalizedString(context, "permission_storage_disable_", lang));
                    alert.setCancelable(false);
                    alert.setButton(Dialog.BUTTON_NEGATIVE, AppUtils.getLocalizedString(context, "permission_close_app_", lang),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    );

                    alert.setButton(Dialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat
                                            .requestPermissions(
                                                    TravelDoorStartActivity.this,
                                                    storagePermissions, 1000);
                                }
                            }
                    );
                    alert.show();
                }
                return;
            }
            // A location denial changes nothing; push registration then uses whatever coordinates
            // the static fields hold.
            case 1001:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the paused timer, shows the Play services dialog if needed and
        // starts the GPS service.
        if (splashThread != null)
            splashThread.resumeTimer();
        checkPlayServices();
        // start GPS Service
        app.startGpsService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener that startLocationUpdates registered for both providers.
        LocationManager mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mlocManager.removeUpdates(this);
    }

    @Override
    public void onVersionFileDownloadTimeout() {

    }

    // thread class extending Thread
    // this class implements a timer that will close
    // the splash screen after
    // a certain number of milliseconds (specified in the
    // values.xml/integers.xml)
    class SplashTimerThread extends Thread {
        // the number of milliseconds since the application
        // has started that the timer has
        // registered so far
        int elapsedMs;

        // the number of milliseconds after which to
        // close the splash screen
        int splashDuration;

        // the increment in number of milliseconds at which
        // the timer will check if it's time to close
        // the splash screen
        final int fullStep;
        /**
         * Amount added to elapsedMs per 100 ms pass. It is fullStep while running and 0 while
         * paused.
         */
        int step;

        public void pause() {
            step = 0;
        }

        public void resumeTimer() {
            step = fullStep;
        }

        {
            // Set in an instance initializer because fullStep is final and the class has no
            // explicit constructor.
            fullStep = 100;
        }

        @Override
        public void run() {
            step = fullStep;
            elapsedMs = 0;
            // Each pass sleeps 100 ms and adds step. With a splash_msec of 2000 and no pause, the
            // loop exits after 20 passes. While step is 0 the loop continues even past the
            // duration, so a paused splash never proceeds. An interrupt skips the addition for
            // that pass.
            splashDuration = resources.getInteger(R.integer.splash_msec);

            // polls until the total number of milliseconds has been
            // achieved
            while (elapsedMs < splashDuration || step == 0) {
                try {
                    Thread.sleep(100);
                    elapsedMs += step;
                } catch (InterruptedException e) {

                    e.getMessage();
                }
            }

            try {
                // On failure currentVersionCode stays 0, and continueToOpenApp then stores no
                // version.
                currentVersionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                Log.e("StartActivity", "Get app currentVersionCode Error: " + e.toString());
            }

            String strGcmRegId = null;
            int iGcmRegVer = 0;
            lastSavedVersion = app.getLastVersionCode();
            Log.i("TravelDoorStartActivity", "lastSavedVersion: " + lastSavedVersion);

            // With a network, the registration id is checked and sent to the server; without one,
            // the push location is flagged for a later update.
            if (AppUtils.isNetworkAvailable(getBaseContext())) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(TravelDoorStartActivity.this);
                strGcmRegId = app.getGcmRegId();
                iGcmRegVer = app.getGcmRegVer();
                Log.i("currentGcmRegId", "gcm registration id " + strGcmRegId + "\nUUID: " + AppUtils.getOrCreateUuid(app));
                // regenerate gcm id if version has changed -- the
                // previously generated id cannot be used
                try {
                    // The registration id is regenerated when the app version changed or no id is
                    // stored. The new id is saved before RegisterIdTask, whose constructor reads it;
                    // the version only if nothing above threw.
                    if (iGcmRegVer != currentVersionCode || strGcmRegId.isEmpty()) {
                        strGcmRegId = gcm.register(TravelDoorConstants.gcmSenderId);
                        app.setGcmRegId(strGcmRegId);
                    }
                    Log.w("TravelDoorStartActivity", "Going to RegisterIdToServer");
                    // On Jelly Bean and later, RegisterIdTask is executed from this timer thread;
                    // on older releases it is posted to the main looper and executed there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        new RegisterIdTask(app, latitude, longitude, false).execute();
                    } else {
                        Handler mainHandler = new Handler(getMainLooper());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new RegisterIdTask(app, latitude, longitude, false).execute();
                            }
                        });
                    }
                    // Saving the id together with the current version lets the next launch with
                    // the same version code skip gcm.register.
                    app.setGcmRegId(strGcmRegId);
                    app.setGcmRegVer(currentVersionCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                app.setUpdateLocationForPush(true);
            }

            // No location fix yet, so the server-side location must be refreshed later.
            if (latitude == 0.0d && longitude == 0.0d) {
                app.setUpdateLocationForPush(true);
            }

            // Folder migration runs only on a first run, when IsDeleteAllFolder is nonzero and the
            // tracking id is not the main one. The hidden .traveldoor folder under app storage is
            // moved up into app storage itself, with messages 0 and 1 showing and hiding the
            // upgrade views around it.
            if (app.getIntValue("IsDeleteAllFolder") != 0 && lastSavedVersion == 0 && !TravelDoorConstants.analyticsTrackingIdMain.equals(trackingId)) {

                File from = new File(TravelDoorConstants.getAppStorageDirectory(), ".traveldoor");
                File to = new File(TravelDoorConstants.getAppStorageDirectory());

                // The target is the parent of the hidden folder, so it is there whenever the
                // hidden folder is; the move is needed while the hidden folder exists.
                if (from.exists()) {
                    handler.sendEmptyMessage(0);

                    // With the TravelDoor package installed, the contents are copied and the
                    // hidden folder stays in place. Only the current language's cities are copied
                    // from its language folder, so city codes are loaded first. Without the
                    // package, the folder is renamed. Message 1 is sent on success and failure
                    // alike, so the upgrade views are always hidden.
                    if (isTravelDoorInstalled()) {
                        cityCodes = new HashSet<String>();
                        appCodes = new HashMap<Integer, String>();
                        DatabaseHelper helper = new DatabaseHelper(context);
                        ApplicationDao applicationDao = new ApplicationDao(helper.getDatabase());
                        Cursor cursor = applicationDao.findByLanguageAndFlag(lang, 1);
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0) {
                            do {
                                cityCodes.add(cursor.getString(12));
                                appCodes.put(cursor.getInt(0), cursor.getString(12));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        helper.closeDatabase();

                        try {

                            copyRecursive(from, to);
                            handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        }

                    } else {
                        boolean isSuccess = from.renameTo(to);
                        Log.i("TravelDoorStartActivity", "rename : " + isSuccess);
                        handler.sendEmptyMessage(1);
                    }
                }

            }

            // On a first run the lan preference is chosen from the device language: one containing
            // "ja" selects 001, anything else 002.
            if (lastSavedVersion == 0) {

                // set the app language from the device locale
                Log.i("", "Setting language to " + Locale.getDefault().getLanguage());
                if (Locale.getDefault().getLanguage().contains("ja")) {
                    app.putStringPreference("lan", "001");
                } else {
                    app.putStringPreference("lan", "002");
                }
            }
            // Passing lastSavedVersion lets a first run clear and rebuild the map folder.
            checkMapVersion(lastSavedVersion);
        }
    }

    /**
     * Downloads the offline map package of each app id in appCodes and registers it with
     * SKPackageManager, showing a horizontal dialog with the percentage and the city number. When
     * done, it opens the app through continueToOpenApp. The constructor captures the map and its
     * size for the "(n/total)" text.
     */
    private class MapRoutingDownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * This dialog is separate from the activity's progressDialog field; dismissing one does
         * not affect the other.
         */
        ProgressDialog progressDialog;
        int cityCount = 0;
        HashMap<Integer, String> appCodes;

        private MapRoutingDownloadTask(HashMap<Integer, String> appCodes) {
            this.appCodes = appCodes;
            cityCount = appCodes.size();
        }

        protected String doInBackground(String... downloadServers) {
            String strRet = "";
            // create the download folder if it does not exist
            String ngiDownloadFolder = TravelDoorConstants.getMapResDirectory()
                    + "downloadeds/";
            // Shared target folder, downloadeds/ under the map resource directory, for every
            // package file.
            File ngiDownloadFolderDamm = new File(ngiDownloadFolder);
            if (!ngiDownloadFolderDamm.exists()) {
                ngiDownloadFolderDamm.mkdirs();
            }
            // SKMaps is initialised and its connectivity mode set before SKPackageManager is asked
            // for package URLs.
            AppUtils.initSkMaps(TravelDoorStartActivity.this, TravelDoorConstants.getMapResDirectory(), Byte.valueOf((byte) 1));
            SKMaps.getInstance().setConnectivityMode((byte) 1);
            int count = 0;
            // count is the 1-based number of the app being processed and is published as the
            // second progress value.
            for (Map.Entry<Integer, String> entry : appCodes.entrySet()) {
                count++;
                try {
                    //get total size of files to download
                    int totalDownloadSize = 0;
                    int downloaded = 0;
                    int appId = entry.getKey();
                    Log.i("", "Downloading app Id: " + appId);
                    ////////////////////
                    // get map code
                    ////////////////////
                    try {
                        // An empty response or any exception skips to the next app, so that app's
                        // old folders are not deleted.
                        String appsToDlUrlsStr = AppUtils.httpGetText(new String[]{new ServerUrls().downloadDataUrl(appId)});
                        if (appsToDlUrlsStr.length() > 0) {
                            JSONObject appToDlUrlsJObj = new JSONObject(appsToDlUrlsStr);
                            String mapCode = appToDlUrlsJObj.getString("skobbler_mapcode");
                            String mapCoordinate = appToDlUrlsJObj.getString("map_coordinate");
                            Log.i("", "- appToDlUrlsJObj - mapCode:" + mapCode + "  mapCoordinate:" + mapCoordinate);
                            // The map code and coordinate are stored under Code<appId> and
                            // Coord<appId>, the same keys continueAfterUnzip writes for the
                            // bundled city.
                            app.writeStringPreference("Code" + appId, mapCode);
                            app.commitStringPreference("Coord" + appId, mapCoordinate);
                            int cityCode = Integer.parseInt(entry.getValue());
                            boolean usePremiumServer = false;
                            // The entry value is the city code; a non-numeric value throws and
                            // skips the app. City 90 uses the premium server, and a map code of 20
                            // characters or fewer is replaced by a fixed code.
                            if (cityCode == 90) {
                                usePremiumServer = true;
                                if (mapCode.length() <= 20)
                                    mapCode = "JP_138_3872_36_6332_137_9553_37_1849";
                            }
                            SKPackageURLInfo skPackageURLInfo = SKPackageManager
                                    .getInstance()
                                    .getURLInfoForPackageWithCode(mapCode, usePremiumServer);

                            // Four files per package, keyed by extension and saved as
                            // <mapCode><ext>; for a code ABC that gives ABC.skm, ABC.txg, ABC.ngi
                            // and ABC.ngi.dat. Because the map is a HashMap, the download order is
                            // not fixed.
                            HashMap<String, URL> mapDetailDlUrl = new HashMap<String, URL>();

                            mapDetailDlUrl.put(".skm", new URL(
                                    skPackageURLInfo.getMapURL()));
                            mapDetailDlUrl.put(".txg", new URL(
                                    skPackageURLInfo.getTexturesURL()));
                            mapDetailDlUrl.put(".ngi", new URL(
                                    skPackageURLInfo.getNgiFileURL()));
                            mapDetailDlUrl.put(".ngi.dat", new URL(
                                    skPackageURLInfo.getNgiDatFileURL()));

                            Log.i("", "- mapDetailDlUrl -\n" + mapDetailDlUrl.toString());

                            //Calculate total download size
                            for (URL toDownloadUrl : mapDetailDlUrl.values()) {
                                HttpURLConnection urlConnection = (HttpURLConnection) toDownloadUrl.openConnection();
                                urlConnection.connect();
                                totalDownloadSize += urlConnection.getContentLength();
                                urlConnection.disconnect();
                            }
                            Log.i("TdStart", "total to download file szie " + totalDownloadSize);

                            for (Map.Entry<String, URL> mapDetailDlUrlEntry : mapDetailDlUrl.entrySet()) {

                                HttpURLConnection urlConnection = null;
                                InputStream input = null;
                                OutputStream output = null;
                                try {
                                    String fileNameExtStr = mapDetailDlUrlEntry.getKey();
                                    URL toDownloadUrl = mapDetailDlUrlEntry.getValue();
                                    Log.i("TdStart", "---> DOWNLOADING... " + toDownloadUrl);
                                    urlConnection = (HttpURLConnection) toDownloadUrl.openConnection();
                                    urlConnection.connect();

                                    // download the file
                                    input = new BufferedInputStream(toDownloadUrl.openStream(), 8192);
                                    // save the downloaded file
                                    output = new FileOutputStream(ngiDownloadFolder + mapCode
                                            + fileNameExtStr, false);
                                    byte data[] = new byte[8192];
                                    int total;
                                    int count2;
                                    while ((count2 = input.read(data)) != -1) {
                                        downloaded += count2;
                                        // The product is computed in long because downloaded times
                                        // 100 overflows int beyond 21,474,836 bytes. For example,
                                        // 30,000,000 × 100 = 3,000,000,000. With a total of
                                        // 40,000,000 and 10,000,000 downloaded, the value is 25.
                                        // downloaded restarts at 0 for each app.
                                        total = (int) ((long) downloaded * 100 / totalDownloadSize);
                                        publishProgress(total, count);
                                        output.write(data, 0, count2);
                                    }
                                    Log.i("TdStart", "---> DOWNLOADED ABOVE URL ENDED... ");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Streams and connection are released in the finally block. A
                                    // failed file does not stop the remaining files, and the
                                    // package is still registered afterwards.
                                    AppUtils.closeQuietly(output);
                                    AppUtils.closeQuietly(input);
                                    if (urlConnection != null)
                                        urlConnection.disconnect();
                                }
                            }
                            // Registers the folder's files for mapCode as an offline package with
                            // the map library.
                            SKPackageManager.getInstance().addOfflinePackage(ngiDownloadFolder, mapCode);
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    // delete obselete folder
                    try {
                        // After registration, the android_map and map_routing folders under
                        // <storage>/<lang>/<cityCode> are deleted. An error there is only printed.
                        File dmRoot = new File(
                                TravelDoorConstants.getAppStorageDirectory()
                                        + "/"
                                        + lang + "/" + entry.getValue());
                        String android_map_folder = "android_map";
                        File dmOLFolder = new File(dmRoot, android_map_folder);
                        AppUtils.deleteRecursive(dmOLFolder);

                        String map_routing_folder = "map_routing";
                        File dmRFolder = new File(dmRoot, map_routing_folder);

                        AppUtils.deleteRecursive(dmRFolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return strRet;
        }

        /**
         * Dismisses this task's dialog and continues into the app with the shared state left by
         * the download.
         */
        protected void onDownloadFinished(String result) {

            progressDialog.dismiss();

            //Continue into the app
            continueToOpenApp();
        }

        /**
         * progressValue[0] is the percent and [1] the city number. The final setMessage replaces
         * any message set above, so the visible text is the download label followed by, for
         * example, (2/3).
         */
        protected void updateDownloadProgress(Integer... progressValue) {
            int downloaded = progressValue[0];

            if (downloaded > 100) {
                if (lang.equals("001")) {
                    progressDialog.setMessage(getText(R.string.select_country_unzip_jp));

                } else {
                    progressDialog.setMessage(getText(R.string.select_country_unzip_en));

                }
            } else if (downloaded == 0) {
                progressDialog.setMessage("Retrieveing City Data...");
            } else {
                progressDialog.setProgress(downloaded);
            }
            progressDialog.setMessage(AppUtils.getLocalizedString(TravelDoorStartActivity.this,
                            "general_download_progress_", lang) + " (" + progressValue[1] + "/" + cityCount + ")");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts at "(0/N)" before the first city. The horizontal style with a null number
            // format shows only the bar and the percentage, not raw counts.
            progressDialog = new ProgressDialog(TravelDoorStartActivity.this);
            progressDialog.setTitle(AppUtils.getLocalizedString(TravelDoorStartActivity.this, "map_routing_download_", lang));
            progressDialog.setMessage(AppUtils.getLocalizedString(TravelDoorStartActivity.this,
                            "general_download_progress_", lang) + " (0/" + cityCount + ")");
            progressDialog.setProgress(0);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void onProgressUpdate(Integer... progress) {
            updateDownloadProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadFinished(result);
        }
    }

    /**
     * Unpacks every zip in the lcoData assets into <storage>/<langCode>/<cityCode>/, then hands
     * the extracted list texts to DataSyncer. It then inserts an application row, stores the city,
     * app id and map preferences, and opens TravelDoorTopActivity. Progress is shown in bytes on
     * the progressbar view.
     */
    private class CityUnzipTask extends AsyncTask<String, Integer, String> {
        ProgressBar progressBar;
        /**
         * cityCode comes from the one_city_code resource. langCode starts at 001 and is replaced
         * by the part of each zip name before the first underscore, so the last zip processed
         * decides the locale for the app id lookup.
         */
        String cityCode = getResources().getString(R.string.one_city_code);
        int totalBytes = 0;
        String langCode = "001";
        int appId;

        /**
         * The bar starts with a maximum of 100 in onPreExecute. The first update swaps in
         * totalBytes, which is only known once doInBackground has summed the asset sizes. With
         * totalBytes at 3,000,000, an update of 120,000 shows 4%.
         */
        protected void updateUnzipProgress(Integer... progressValue) {//Update a download progress bar if that's important
            if (progressBar.getMax() == 100) {
                progressBar.setMax(totalBytes);
            }
            progressBar.setProgress(progressValue[0]);
        }

        protected String unzipCityData(String... baseServerUrl) {
            AppUtils.initSkMaps(TravelDoorStartActivity.this, TravelDoorConstants.getMapResDirectory(), Byte.valueOf((byte) 1));

            // extracts the bundled city data; the end of this method will publishProgress
            String base_path_str = null;
            List<String> asset_zips = new ArrayList<String>();
            try {
                String[] data_files = getAssets().list("lcoData");
                if(data_files.length > 0){
                    for (String f : data_files) { //Get the corresponding .zip files that will house the data
                        asset_zips.add(f);
                        InputStream assetStream = getAssets().open("lcoData/"+f);
                        // available() on each asset stream serves as its size for the progress
                        // total.
                        int fileBytes = assetStream.available();
                        totalBytes += fileBytes;
                        Log.i("UnzipCityFiles", "File "+f+" has size "+fileBytes+"B");
                        assetStream.close();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // The compound assignment truncates back to int: 2,000,001 becomes 3,000,001, not
            // 3,000,001.5.
            totalBytes *= 1.5; //extracted files will be larger than original (zip). Also, we'll facilitate the linear progress report
            Log.i("UnzipCityFiles", "Total File Size "+totalBytes+"B");

            // The extraction folder is built here, before any zip name has changed langCode.
            base_path_str = TravelDoorConstants.getAppStorageDirectory()+"/"+langCode+"/"+cityCode+"/";
            String real_file_path = "";

            File extractFolder = new File(base_path_str);
            ensureDirectory(extractFolder);

            int totalWrittenBytes = 0;
            for(int i=0; i<asset_zips.size(); ++i){ //run through all zip files that will ultimately populate this mobile device
                ZipInputStream zis = null;
                FileOutputStream str = null;
                try {
                    String zip = asset_zips.get(i);
                    Log.i("UnzipCityFiles", "Starting to unzip: "+zip);
                    InputStream fis = getAssets().open("lcoData/" + zip); //open the zip file in preparation to extract it
                    zis = new ZipInputStream(new BufferedInputStream(fis));
                    ZipEntry ze;
                    try{
                        String[] zipParts = zip.split("_");
                        langCode = zipParts[0];
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    while ((ze = zis.getNextEntry()) != null) { //scan through all extracted files
                        // Each entry is written at the base path under its name with the extension
                        // removed by removeExtension; the readFile calls below use bare names such
                        // as list_category.
                        real_file_path = base_path_str + new AppUtils().removeExtension(ze.getName());
                        if (ze.isDirectory()) { //folder
                            File unzipFile = new File(real_file_path);
                            ensureDirectory(unzipFile);
                            continue;
                        }
                        //File
                        final int BUFFER = 1024;
                        int bytesRead = 0;
                        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                        byte[] buffer = new byte[BUFFER];
                        str = new FileOutputStream(real_file_path);
                        // Each chunk passes through byteBuffer, is written to the file, and the
                        // buffer is reset. Progress advances once per entry by the entry's
                        // recorded size.
                        while ((bytesRead = zis.read(buffer)) != -1 ) { //write to wherever the byte progresses.
                            byteBuffer.write(buffer,0,bytesRead);
                            str.write(byteBuffer.toByteArray());
                            byteBuffer.reset();
                        }
                        totalWrittenBytes += (int) ze.getSize();
                        publishProgress(totalWrittenBytes);
                        str.close();
                        zis.closeEntry();
                    }
                    zis.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    AppUtils.closeQuietly(str);
                    AppUtils.closeQuietly(zis);
                }
            }

            // A copy of the configuration is set to the zip language: 002 gives English, while 001
            // and anything else give Japanese. It is used to read one_city_app_id from the
            // matching localized resources. A negative value falls back to the default resources.
            Configuration conf = new Configuration(TravelDoorStartActivity.this.getResources().getConfiguration());
            if(langCode.equals("002")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    conf.setLocale(Locale.ENGLISH);
                else
                    conf.locale = new Locale("en");
            }
            else if(langCode.equals("001")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    conf.setLocale(Locale.JAPANESE);
                else
                    conf.locale = new Locale("ja");
            }
            else{// default to Japanese
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    conf.setLocale(Locale.JAPANESE);
                else
                    conf.locale = new Locale("ja");
            }
            //We now have the corresponding strings files
            DisplayMetrics strDm = new DisplayMetrics();
            TravelDoorStartActivity.this.getWindowManager().getDefaultDisplay().getMetrics(strDm);
            Resources langRes = new Resources(TravelDoorStartActivity.this.getAssets(), strDm, conf);
            appId = langRes.getInteger(R.integer.one_city_app_id);
            if(appId < 0){ // fall back to the default resources
                appId = TravelDoorStartActivity.this.getResources().getInteger(R.integer.one_city_app_id);
            }
            // syncData receives only this list, so each text is identified by its position. The
            // order, including the two empty strings in the sixth and seventh slots, has to stay
            // as it is.
            List<String> updateStrs = new ArrayList<String>();

            updateStrs.add(AppUtils.readFile(base_path_str+"list_category")); //store categories
            updateStrs.add(AppUtils.readFile(base_path_str+"list_defaultstore")); //store defaultStores
            updateStrs.add(AppUtils.readFile(base_path_str+"list_countryinfo")); //store countryInfo
            updateStrs.add(AppUtils.readFile(base_path_str+"list_spot")); //store spot
            updateStrs.add(AppUtils.readFile(base_path_str+"list_coupon")); //store couponids
            updateStrs.add("");
            updateStrs.add("");
            updateStrs.add(AppUtils.readFile(base_path_str+"gift"));
            updateStrs.add(AppUtils.readFile(base_path_str+"comments"));
            updateStrs.add(AppUtils.readFile(base_path_str+"list_feature"));
            updateStrs.add(AppUtils.readFile(base_path_str+"list_ranking"));

            DataSyncer.syncData(context, updateStrs, appId, app);

            // delete text at the end
            new AppUtils().deleteFile(base_path_str+"list_category");
            new AppUtils().deleteFile(base_path_str+"list_defaultstore");
            new AppUtils().deleteFile(base_path_str+"list_countryinfo");
            new AppUtils().deleteFile(base_path_str+"list_spot");
            new AppUtils().deleteFile(base_path_str+"list_coupon");
            new AppUtils().deleteFile(base_path_str+"list_snsstore");
            new AppUtils().deleteFile(base_path_str+"get_general");
            new AppUtils().deleteFile(base_path_str+"gift");
            new AppUtils().deleteFile(base_path_str+"comments");
            new AppUtils().deleteFile(base_path_str+"list_feature");

            // If the helper constructor throws, helper stays null, and the closeDatabase call in
            // finally throws into its own catch.
            DatabaseHelper helper = null;
            try {
                helper = new DatabaseHelper(context);
                ApplicationDao applicationDao = new ApplicationDao(helper.getDatabase());
                String strUpdate = AppUtils.getTimestampString();
                // Formats a fixed GMT timestamp in UTC as yyyy-MM-dd HH:mm:ss. The result is
                // logged and passed to insert together with the current timestamp string.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String date = "Mon, 06 Jul 2015 19:47:05 GMT";
                String myDate = "";
                myDate = formatter.format(new Date(date));
                Log.i("UnzipCityFiles", "Last update date: " + myDate);
                applicationDao.insert(46, "パリ", "http://cdn.example/manage/data/", "001", "android",
                        "registed_date", "dl_number", myDate, strUpdate,
                        1, "", 0, "026", "", 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    helper.closeDatabase();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // A final update with totalBytes fills the bar, since the per-entry sizes sum to less
            // than the scaled total.
            publishProgress(totalBytes);
            return null;
        }


        /**
         * Stores the version code so the next launch is not a first run, then initialises SKMaps
         * on mapDir. It records the city code, app id, city language and a fixed map code and
         * coordinate under this app id's Code and Coord keys. It then opens TravelDoorTopActivity
         * directly, without continueToOpenApp's screen choice.
         */
        protected void continueAfterUnzip(String strRet) {
            if(currentVersionCode != 0){
                app.setLastVersionCode(currentVersionCode);
            }

            Log.i("UnzipCityFiles", "continueToOpenApp entered");

            AppUtils.initSkMaps(TravelDoorStartActivity.this, mapDir, Byte.valueOf((byte) 1));

            if (AppUtils.isRegionGroupOne()) {
                app.setAdvDisplay(true);
            }

            app.putStringValue("CityCode", cityCode);
            app.commitIntPreference("CurrentAppId", appId);

            app.setCityLanguage(lang);

            app.writeStringPreference("Code" + appId, "FRCITY02");
            app.commitStringPreference("Coord" + appId, "48.857035:2.350677");

            openTravelDoorTopActivity();
        }
        @Override
        protected String doInBackground(String... baseServerUrl) {
            // Runs the whole unzip and sync on the background thread; onPreExecute has already
            // prepared the bar on the UI thread.
            return unzipCityData(baseServerUrl);
        }
        @Override
        protected void onPreExecute() {
            Log.i("Data progress", "UnzipCityFiles entered");
            // Uses the progressbar view, not the progress_dialog view that handler messages 0 and
            // 1 toggle.
            progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.setVisibility(View.VISIBLE);

            //not totalBytes here since it's not been initialized yet.
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        @Override
        protected void onPostExecute(String result) {
            continueAfterUnzip(result);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateUnzipProgress(progress);
        }
    }

}
