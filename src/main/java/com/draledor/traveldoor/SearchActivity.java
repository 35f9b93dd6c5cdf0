/*
 * Shows the current app's stores as a list that can be searched by text, filtered by area,
 * category and sub-category, and sorted. onCreate reads preferences and intent extras, binds the
 * views and submits the search view's text. search() reloads coupons, categories, areas, ratings
 * and stores from the local database, narrows the list and then orders it. reloadStoreList and
 * loadStores turn the result into rows eight at a time, and onScroll asks for more near the end. A
 * choice in any filter popup restarts this activity with the new filters as extras. The static
 * userLatitude and userLongitude hold the location that the distance comparator and the row
 * distances read.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.AreaDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.bean.BookmarkItem;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.filter.FilterPopup;
import com.draledor.traveldoor.filter.TreeNode;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DbQueries;
import com.draledor.traveldoor.utils.DownloadTask;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.StoreQueries;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends SlideMenuTabActivity implements
	ActivityCompat.OnRequestPermissionsResultCallback, SearchView.OnQueryTextListener,
	View.OnClickListener,
	View.OnFocusChangeListener, AbsListView.OnScrollListener {
	
	 /**
	  * Sort labels indexed by sort id minus one, so ids 1 to 6 map to popularity, A to Z, update
	  * date, coupon, recommend and near; showSortDialog is the only reader.
	  */
	 private static final int[] sortLabelsJp = new int[] {
			R.string.popularity_jp, R.string.a_to_z_jp,
			R.string.update_date_jp, R.string.coupon_jp,
			R.string.recommend_jp, R.string.near_jp
	};
	
	private static final int[] sortLabelsEn = new int[] {
		R.string.popularity_en, R.string.a_to_z_en,
		R.string.update_date_en, R.string.coupon_en,
		R.string.recommend_en, R.string.near_en
    };
	
	/**
	 * Background task that fetches the spots changed since the "updateSpot" preference and writes
	 * each one into the area table through AreaDao.replace.
	 */
	private class UpdateAreaTask extends AsyncTask {

        /**
         * Returns the raw response, or "" when the task held in updateTask is cancelled. The uris
         * argument is not read; the request URL is built from appId and the saved timestamp.
         */
        protected String updateAreas(String... uris) {
            Log.i("TopActivity", "UpdateArea: ＝＝＝＝＝＝＝");
            String result;
            if(updateTask.isCancelled()) {
                result = "";
            } else {
                String updateSpot = app.getStringPreference("updateSpot");
                result = AppUtils.httpGetText(new String[] {
                    ServerUrls.listSpotUrl + "?app=" + appId + "&lastupdate=" + updateSpot
                });
                Log.d("TopActivity", "page = " + result);
                // Cancellation is checked again after the network call, so a task cancelled while
                // waiting writes nothing; an empty response skips both the database and the
                // timestamp update.
                if(!updateTask.isCancelled() && result.length() > 0) {
                    try {
                        // One timestamp taken before the loop is used as both the created and the
                        // updated time of every row in this batch.
                        String updateTime = AppUtils.getTimestampString();
                        JSONArray areas = new JSONArray(result);
                        DatabaseHelper helper = new DatabaseHelper(context);
                        AreaDao dao = new AreaDao(helper.getDatabase());
                        try {
                            // A malformed element, for example a non-numeric "id", is logged and
                            // skipped, and the remaining elements are still written.
                            for(int i = 0; i < areas.length(); i++) {
                                try {
                                    JSONObject spot = areas.getJSONObject(i);
                                    int id = Integer.parseInt(spot.getString("id"));
                                    String name = spot.getString("area_name");
                                    String coordinates = spot.getString("coordinate");
                                    String applicationId = spot.getString("application_id");
                                    dao.replace(id, name, coordinates, applicationId, updateTime, updateTime);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                helper.closeDatabase();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }
                    // Saved after parsing even when the JSON could not be parsed, so the next
                    // request only asks for changes after this moment.
                    app.saveStringPreference("updateSpot", AppUtils.getTimestampString());
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread with the response and does nothing; doInBackground and
         * onPostExecute only cast and forward to these two methods.
         */
        protected void onAreasUpdated(String response) {
        }

        protected Object doInBackground(Object aobj[]) {
            return updateAreas((String[])aobj);
        }

        protected void onPostExecute(Object obj) {
            onAreasUpdated((String)obj);
        }

        protected void onPreExecute() {
        }
        
    }
	
	
    
	/**
	 * List position and top pixel offset of the first visible row as seen by the last onScroll
	 * call; computeScrollShift measures the new position against them.
	 */
	public int firstVisibleItem;
	public int firstItemOffset;
	private ResultAdapter adapter;
	private Context context;
	private Collator collator;
	private LinearLayout searchDetailLayout;
	private LinearLayout areaLayout;
	private LinearLayout categoryLayout;
	private LinearLayout sortLayout;
	private SearchView searchView;
	private View translucentView;
	private TextView areaText;
	private TextView categoryText;
	private TextView sortText;
	public ListView listView;
	/**
	 * Active filters taken from the intent extras; 0 means no filter. sortId is 5 when the "sort"
	 * extra is missing.
	 */
	private int areaId;
	private int categoryId;
	private int subCategoryId;
	private int sortId;
	private int appId;
    /**
     * optionalTourId is the root category whose name matches the optional tour string, set by
     * loadAreaNames. optionalTourCategory comes from AppUtils.getOptionalTourCount in
     * reloadStoreList, and loadStores uses it to skip stores under that parent.
     */
    private int optionalTourId;
    private int optionalTourCategory;
	/**
	 * Last submitted search text; restored into the search view when it loses focus and carried as
	 * the "query" extra when a popup restarts the activity.
	 */
	private String query_;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private String cityCode;
	/**
	 * storeList is the filtered and sorted store list, storeItems the rows built from it so far,
	 * and storeIndexById maps a store id to its row in storeItems so a rating returned from the
	 * store screen can be written back.
	 */
	private ArrayList<BookmarkItem> storeItems;
    private ArrayList<Store2> storeList;
    /**
     * Lookup maps rebuilt by every search: coupons and ratings keyed by store id, categories keyed
     * by category id, areas keyed by area id.
     */
    private HashMap<Integer, CouponBean> coupons;
    private HashMap<Integer, CategoryBean> categories;
    private HashMap<Integer, com.draledor.traveldoor.bean.Area> areas;
    /**
     * Root category names keyed by category id, filled by loadAreaNames from
     * CategoryDao.findRootByApplication.
     */
    private HashMap<Integer, String> areaNames;
    private HashMap<Integer, Float> ratings;
    private HashMap<Integer, Integer> storeIndexById;
    /**
     * Filled by showCategoryDialog: maps each listed sub-category id to its root category id, so a
     * selected child can set categoryId as well.
     */
    public HashMap<Integer, Integer> subCategoryParents;
	/**
	 * Index in storeList of the last store handled by loadStores, or -1 before the first page;
	 * loadMore resumes at the next index.
	 */
	private int lastLoadedIndex;
    /**
     * Incremented by loadStores for each row with an unexpired coupon, across every page loaded by
     * this instance; search reads it to choose between the coupon alert and the no-result alert.
     */
    private int activeCouponCount;
    /**
     * Pixel sizes for the sliding filter bar. The constructor values are replaced in onCreate by
     * dimension resources, where detailScrollLimit becomes navBarHeight minus filterHeight, the
     * highest Y the bar may slide up to.
     */
    private int navBarHeight;
    private int filterHeight;
    private int detailScrollLimit;
    private int itemHeight;
	private String language;
	public String promoText = null;
	/**
	 * Set by registerLocationListener and changed later by the listener's provider callbacks;
	 * loadStores shows distances only while it is true.
	 */
	private boolean gpsEnabled;
	/**
	 * Pattern used by NameComparator to put names starting with ASCII characters ahead of the
	 * rest.
	 */
	private String alphanumericPattern;
	/**
	 * Static so the comparator classes and later instances see the same location; 0, 0 is treated
	 * everywhere as no known location.
	 */
	public static double userLatitude = 0;
	public static double userLongitude = 0;
	private UpdateAreaTask updateTask;
    /**
     * Scratch values written by compareCoupons on every call; they are activity fields, so two
     * sorts running at once would overwrite each other.
     */
    CouponBean firstCoupon;
    CouponBean secondCoupon;
    int firstCouponScore;
    int secondCouponScore;
	/**
	 * Result of checkAppPackage; when true, the optional tour category is hidden from the category
	 * popup, the area popup and the list.
	 */
	private Boolean filterEnabled;
	/**
	 * Loading footer, inflated once by reloadStoreList, added with the first page and removed once
	 * the last store in storeList is reached.
	 */
	View footerView;
    /**
     * Created while the activity is being constructed, which Android does on the main thread, so
     * runnables posted to it run on the UI thread.
     */
    Handler mainHandler;
	
	public SearchActivity() {
		firstVisibleItem = 0;
		firstItemOffset = 0;
		appId = 0;
		areaId = 0;
		categoryId = 0;
		subCategoryId = 0;
		sortId = 0;
		query_ = "";
		optionalTourId = 0;
        activeCouponCount = 0;
		filterEnabled = Boolean.valueOf(false);
        optionalTourCategory = 0;
        storeIndexById = new HashMap<Integer, Integer>();
		navBarHeight = 180;
		filterHeight = 150;
		detailScrollLimit = 30;
        itemHeight = 795;
        gpsEnabled = false;
		// Matches a string whose first character is an ASCII letter, a digit or one of the listed
		// ASCII punctuation ranges; the rest of the string is not checked.
		alphanumericPattern = "^[a-zA-Z0-9$-/:-?{-~!\"^_`\\[\\]].*$";
		mainHandler =  new Handler();;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	/**
	 * The order here matters. Language and appId must be read before bindViews and setupSearchView
	 * use them. readIntentExtras must run before setupSearchView copies query_ into the text
	 * field. loadAreaNames sets optionalTourId for the area popup. registerLocationListener sets
	 * gpsEnabled before the distance-sort check below.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search);
		super.setupTabBar();
		DataApplication app = (DataApplication) getApplication();
		cityCode = app.getStringPreferenceOrMinusOne("CityCode");
		language = app.getCodePreference("lan");
		appId = app.getNumberPreference("CurrentAppId");
		context = this;
		super.highlightTab(2);
		super.setupSlideMenu(context, Boolean.valueOf(true));
		Intent intent = getIntent();
		// The extra defaults to true, so the location is refreshed unless the caller passes
		// "fromOtherActivity" as false.
		if(intent.getBooleanExtra("fromOtherActivity", true)) {
			refreshLocationIfPermitted();
        }
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		navBarHeight = (int) getResources().getDimension(R.dimen.navi_bar_height);
		filterHeight = (int) getResources().getDimension(R.dimen.search_filter_height);
		// With the constructor values 180 and 150 this would give 30; the resource values take
		// their place here.
		detailScrollLimit = navBarHeight - filterHeight;
        itemHeight = (int) getResources().getDimension(R.dimen.search_list_item_height);
		// The collator sets the A to Z order in NameComparator: Japanese rules when the language
		// code is "001", English rules otherwise.
		if(language.equals("001"))
			collator = Collator.getInstance(Locale.JAPANESE);
		else
			collator = Collator.getInstance(Locale.ENGLISH);
		readIntentExtras();
		bindViews();
		filterEnabled = checkAppPackage();
		setupSearchView();
        areaNames = loadAreaNames();
        registerLocationListener();
		updateLocation(true);
		// The inner if takes the else, so with sort 6 and fine location permission the GPS alert
		// shows when GPS is off, and also when GPS is on but no location is known yet.
		if(sortId == 6 && AppUtils.hasFineLocationPermission(this))
			if(!gpsEnabled)
				showGpsAlert();
            else
			if(userLatitude == 0.0D && userLongitude == 0.0D && sortId == 6)
				showGpsAlert();
		// The first search runs on the text that setupSearchView copied from query_, which is
		// empty when the "query" extra was missing.
		String search = searchView.getQuery().toString();
		onQueryTextSubmit(search);
        // Runs after the first search, so a location read from the saved preferences here only
        // affects later searches and distances, not the list just built.
        if(userLatitude != 0.0D && userLongitude != 0.0D)
		{
			app.setGpsLocationLatitude(String.valueOf(userLatitude));
			app.setGpsLocationLongitude(String.valueOf(userLongitude));
		} else
		{
			String latitude = app.getGpsLocationLatitude();
			String longitude = app.getGpsLocationLongitude();
			if(latitude.length() > 0)
				userLatitude = Double.parseDouble(latitude);
			if(longitude.length() > 0)
				userLongitude = Double.parseDouble(longitude);
		}
		super.sendEvent("pages", TravelDoorConstants.screenSearch, "");
	}

	/**
	 * A missing "query" extra leaves query_ null; setupSearchView checks for that, and search then
	 * sets query_ to the submitted text.
	 */
	private void readIntentExtras() {
 		Intent intent = getIntent();
		query_ = intent.getStringExtra("query");
		Log.i("test", "setIntent searchWord " + query_);
		areaId = intent.getIntExtra("area", 0);
		categoryId = intent.getIntExtra("category", 0);
		subCategoryId = intent.getIntExtra("sub_category", 0);
		sortId = intent.getIntExtra("sort", 5);
	}

	/**
	 * Looks up the filter bar views, makes this activity the click listener for the area, category
	 * and sort layouts and the slide menu button, and sets the labels and promoText by language;
	 * promoText later labels each row's coupon button.
	 */
	private void bindViews() {
		searchDetailLayout = (LinearLayout) findViewById(R.id.searchDetail);
		areaLayout = (LinearLayout) findViewById(R.id.search_by_area_layout);
		categoryLayout = (LinearLayout) findViewById(R.id.search_by_category_layout);
		sortLayout = (LinearLayout) findViewById(R.id.search_by_sort_layout);
		ImageView searchMenu = (ImageView) findViewById(R.id.slide_menu);
		areaText = (TextView) findViewById(R.id.search_by_area_text);
		categoryText = (TextView) findViewById(R.id.search_by_category_text);
		sortText = (TextView) findViewById(R.id.search_by_sort_text);
		listView = (ListView) findViewById(R.id.listView1);
        areaLayout.setOnClickListener(this);
		categoryLayout.setOnClickListener(this);
		sortLayout.setOnClickListener(this);
		searchMenu.setOnClickListener(this);
		if(language.equals("001"))
		{
			areaText.setText(getText(R.string.area_jp));
			categoryText.setText(getText(R.string.category_jp));
			sortText.setText(getText(R.string.sort_jp));
            promoText = getResources().getString(R.string.promo_jp);
        } else
		{
			areaText.setText(getText(R.string.area_en));
			categoryText.setText(getText(R.string.category_en));
			sortText.setText(getText(R.string.sort_en));
            promoText = getResources().getString(R.string.promo_en);
		}
	}

	private void setupSearchView() {
		searchView = (SearchView) findViewById(R.id.searchQuery);
		EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
		searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
		translucentView = findViewById(R.id.translucentView);
		if(language.equals("001"))
			searchView.setQueryHint(getText(R.string.search_hint_jp));
		else
			searchView.setQueryHint(getText(R.string.search_hint_en));
		searchView.setFocusable(true);
		// Keeps the search field expanded instead of collapsing it to an icon.
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(this);
		searchView.setOnFocusChangeListener(this);
		// Both focus listeners lead to onFocusChange, which acts only when the view is the search
		// view.
		searchView.setOnQueryTextFocusChangeListener(this);
		try {
			// A failed lookup or cast of the close button is only logged, and the button keeps the
			// search view's own behaviour.
			ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
			closeBtn.setOnClickListener(new android.view.View.OnClickListener() {

				// Both branches do the same thing: clear the text and search with "", which lists
				// every store within the current area, category and sort.
				public void onClick(View v) {
					if(searchView.hasFocus())
					{
						searchView.setQuery("", true);
						search("");
					} else
					{
						searchView.setQuery("", true);
						search("");
					}
				}

			});
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(query_ != null)
			searchText.setText(query_);
		// Tapping the dimming overlay hides it, drops focus, restores the last submitted query and
		// hides the keyboard; flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
		translucentView.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				v.setVisibility(View.GONE);
				searchView.clearFocus();
				searchView.setQuery(query_, false);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
			}

		});
	}

	/**
	 * Tells the user that no GPS location is available, in the current language.
	 */
	private void showGpsAlert() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		if(language.equals("001"))
			builder.setMessage(getText(R.string.search_not_found_gps_jp));
		else
			builder.setMessage(getText(R.string.search_not_found_gps_en));
		builder.setNeutralButton(R.string.general_ok, null);
		builder.show();
	}

	/**
	 * Shown by search when sorting by coupon finds no store and no active coupon has been counted.
	 */
	private void showCouponAlert() {
		String message = null;
		if(language.equals("001"))
			message = (String) getText(R.string.search_coupon_alert_jp);
		else
			message = (String) getText(R.string.search_coupon_alert_en);
		AppUtils.showMessageDialog(message, this);
	}

	/**
	 * Keeps, in storeList order, the stores whose area id equals areaId, and returns them in a new
	 * list.
	 */
	private ArrayList<Store2> filterByArea() {
		ArrayList<Store2> result = new ArrayList<Store2>();
		for(int i = 0; i < storeList.size(); i++) {
			Store2 store = storeList.get(i);
			if(store.getAreaId() == areaId)
				result.add(store);
		}
		return result;
	}

	/**
	 * Keeps the stores whose category's parent id equals categoryId; with categoryId 3, a store in
	 * category 12 whose parent is "3" is kept. A category missing from the map or a non-numeric
	 * parent throws, and the store is logged and dropped.
	 */
	private ArrayList<Store2> filterByCategory() {
		ArrayList<Store2> result = new ArrayList<Store2>();
		for(int i = 0; i < storeList.size(); i++) {
			Store2 store = storeList.get(i);
			try {
				CategoryBean cat = categories.get(store.getCategoryId());
				String parentId = cat.getParentId();
				if(parentId != null) {
					int parentInt = Integer.valueOf(parentId).intValue();
					if(parentInt == categoryId)
						result.add(store);
                }
			}
			catch(Exception e) {
				e.printStackTrace();
				Log.e("", (new StringBuilder()).append("Can't find parent for Category ").append(store.getCategoryId()).toString());
			}
        }
		return result;
	}

	/**
	 * Matches the store's own category id, so a store is kept only when its category is exactly
	 * the chosen sub-category.
	 */
	private ArrayList<Store2> filterBySubCategory() {
		ArrayList result = new ArrayList();
		for(int i = 0; i < storeList.size(); i++) {
			Store2 store = storeList.get(i);
			if(store.getCategoryId() == subCategoryId)
				result.add(store);
        }
		return result;
	}

	/**
	 * Keeps stores whose coupon flag is not "0" and whose coupon, looked up by store id, has not
	 * passed the end of its expiry day. The result is ordered by distance when a location is known
	 * and keeps storeList order otherwise.
	 */
	private ArrayList<Store2> filterByCoupon() {
		ArrayList<Store2> results = new ArrayList<Store2>();
		
		// Seconds, the same unit that AppUtils.getEndOfDayTimestamp returns.
		long nowSec = System.currentTimeMillis() / 1000;
        Log.i("storeSortByCoupon", (new StringBuilder()).append("now: ").append(nowSec).toString());

		for(int i = 0; i < storeList.size(); i++) {
			Store2 store = storeList.get(i);
			if(!store.getCouponFlag().equals("0")) {
				CouponBean coupon = coupons.get(store.getId());
                if(coupon != null) {
                    long expirySec = AppUtils.getEndOfDayTimestamp(coupon.getExpireDate());
                    if(nowSec <= expirySec)
                        results.add(store);
                }
            }
        }

		if(userLatitude != 0.0D && userLongitude != 0.0D)
			Collections.sort(results, new DistanceComparator());
		return results;
	}

	private void showNoResultAlert() {
		String message = null;
		if(language.equals("001"))
			message = (String) getText(R.string.search_no_result_jp);
		else
		    message = (String) getText(R.string.search_no_result_en);
		AppUtils.showMessageDialog(message, context);
	}

	/**
	 * lastLoadedIndex is -1 before reloadStoreList has run, and then nothing is loaded. The
	 * worker thread only posts loadStores back to mainHandler, so the adapter and list are still
	 * changed on the UI thread.
	 */
	private void loadMore() {
		try {
        if(lastLoadedIndex >= 0)
		{
			// All stores are already shown, so the footer is taken away and no more loading is
			// scheduled.
			if(lastLoadedIndex + 1 >= storeList.size())
			{
				if(listView.getFooterViewsCount() > 0)
					listView.removeFooterView(footerView);
                return;
			}
			(new Thread(new Runnable() {

				public void run() {
                    mainHandler.post(new Runnable() {

						public void run() {
							loadStores(lastLoadedIndex + 1);
							adapter.notifyDataSetChanged();
						}

					});
				}

				
			})).start();
            return;
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when AppUtils.isPartnerApp accepts this app's package name.
	 */
	private boolean checkAppPackage() {
		return AppUtils.isPartnerApp(getApplicationContext().getPackageName());
	}

	/**
	 * Appends rows for storeList from index onward until eight are added or the list ends, then
	 * records where it stopped. A negative index starts over with a new row list, a new adapter
	 * and the footer.
	 */
	private void loadStores(int index) {
		if(index < 0)
		{
			storeItems = new ArrayList<BookmarkItem>();
			adapter = new ResultAdapter(storeItems);
			// The footer is added before setAdapter because older Android releases reject
			// addFooterView once an adapter is set.
			if(listView.getFooterViewsCount() < 1)
                listView.addFooterView(footerView);
            listView.setAdapter(adapter);
            index = 0;
        }
		int added = 0;
        // On later pages the row list and adapter already exist; these checks only create them if
        // nothing was set up yet.
        if(storeItems == null)
            storeItems = new ArrayList<BookmarkItem>();
        if(adapter == null)
            adapter = new ResultAdapter(storeItems);
		for(; index < storeList.size(); index++) {
			Store2 store = storeList.get(index);
			CategoryBean category = categories.get(store.getCategoryId());
			CouponBean coupon = coupons.get(store.getId());
			com.draledor.traveldoor.bean.Area area = areas.get(store.getAreaId());
			try {
                // With filterEnabled and a known optional tour category, stores whose category's
                // parent is that category are skipped without counting toward the eight; if the
                // skipped store is the last one, isLastItem records that and loading ends.
                if(filterEnabled && optionalTourCategory != 0 && store.getCategoryId() != 0)
		{
                    String parent = category.getParentId();
                    if(Integer.parseInt(parent) == optionalTourCategory)
		{
						if(isLastItem(index, storeList.size()))
							return;
                        continue;
                    }
                }
			}
			catch(Exception e) {
				e.printStackTrace();
				if(isLastItem(index, storeList.size()))
					return;
				continue;
			}
			
			// isNewStore opens the database and reads the application row again for each store it
			// checks.
			boolean newStore = isNewStore(store);
			Float rating = ratings.get(store.getId());
			if(rating == null)
				rating = Float.valueOf(0.0F);
			String categoryLabel = "";
			
			try {
				String parent = category.getParentId();
				String categoryname = category.getName();
				// The label is the parent's root category name, two spaces, then the category
				// name, or the category name alone when the parent is not a root. A parent "Food"
				// with category "Cafe" gives "Food  Cafe". If the lookup throws, the label stays
				// at whatever it held when that happened.
				categoryLabel = areaNames.get(Integer.valueOf(parent));
				categoryLabel = categoryLabel == null ? categoryname : (new StringBuilder()).append(categoryLabel).append("  ").append(categoryname).toString();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// The image field may list several names separated by commas; only the first is shown,
			// from the store directory for this city and language.
			final String[] fileName = store.getSmallImage1().split(",");
			String storeDirectory = (new TravelDoorConstants()).getStoreDirectory(cityCode, language);
			String fileFullPath = (new StringBuilder()).append(storeDirectory).append(fileName[0]).toString();
			String file = fileName[0];
			File image = new File(fileFullPath);
			// A missing image is downloaded in the background when the network and storage
			// permission allow it, to a target path without the extension. The row still points at
			// fileFullPath, and getView shows noimage until a decode succeeds.
			if(!image.exists())
			{
				Log.i("addStoreView", (new StringBuilder()).append("Image ").append(fileName[0]).append(" does not exist! ").toString());
				if(AppUtils.isNetworkAvailable(context) && AppUtils.hasStoragePermission(context))
					(new DownloadTask()).execute(new String[] {
						(new ServerUrls()).storeUrl(cityCode, language, file), (new StringBuilder()).append(storeDirectory).append(new AppUtils().removeExtension(file)).toString()
                    });
            }
			String areaName;
			// A store whose area is missing from the areas map gets an empty area name.
			try {
				areaName = area.getAreaName();
			}
			catch(Exception e) {
				areaName = "";
				Log.i("addStoreView", (new StringBuilder()).append(" error in AreaName for store: ").append(store.getStoreName()).toString());
				e.printStackTrace();
			}
			boolean recentCoupon = false;
			boolean activeCoupon = false;
			int couponId = 0;
			// When a coupon is stored but the store's flag is "0", the store's coupon rows are
			// deleted on a background thread and dropped from the map, and the row shows no
			// coupon; otherwise the coupon's id, recent state and expiry are used.
			if(coupon != null)
            if(store.getCouponFlag().equalsIgnoreCase("0"))
			{
				int storeId = store.getId();
                deleteCouponAsync(storeId);
                coupons.remove(Integer.valueOf(storeId));
			} else
			{
				couponId = coupon.getId();
				recentCoupon = isRecentCoupon(coupon);
				long expirySec = AppUtils.getEndOfDayTimestamp(coupon.getExpireDate());
				long nowSec = System.currentTimeMillis() / 1000L;
				if(nowSec <= expirySec)
				{
					activeCoupon = true;
					activeCouponCount++;
				}
			}
			String distance = "";
			// A distance is shown only with a known location and GPS enabled; a coordinate string
			// that parseCoordinatePair cannot read leaves it empty.
			if(userLatitude != 0.0D && userLongitude != 0.0D && gpsEnabled)
			{
				double pair[] = AppUtils.parseCoordinatePair(store.getCoordinate());
				if(pair != null)
				{
					double distanceKm = AppUtils.getDistanceKm(pair[0], pair[1], userLatitude, userLongitude);
					distance = AppUtils.formatDistance(distanceKm, getResources());
                }
            }
			try {
				BookmarkItem item = new BookmarkItem(store.getId(), store.getStoreName(), store.getCoordinate(), distance, areaName, rating, fileFullPath, store.getCategoryId(), categoryLabel, activeCoupon, couponId, store.getCouponImageUrl(), store.getExpireDate(), store.getCouponInformation(), store.getCouponInfoToShow(), recentCoupon, newStore, "");
				storeItems.add(item);
				adapter.notifyDataSetChanged();
				// Records the new row's position so onActivityResult can update this store's
				// rating in place.
				storeIndexById.put(Integer.valueOf(store.getId()), Integer.valueOf(storeItems.indexOf(item)));
			}
			catch(Exception e) {
				e.printStackTrace();
            }
			added++;
			// Load in pages of 8 stores
			if(added >= 8 || index == storeList.size() - 1) {
				// isLastItem also removes the footer and sets lastLoadedIndex on the final store.
				// With 20 stores and none skipped, the first call adds 0 to 7 and leaves
				// lastLoadedIndex at 7; once store 19 is handled, loadMore sees 19 + 1 >= 20 and
				// stops.
				if(!isLastItem(index, storeList.size()))
					lastLoadedIndex = index;
				return;
			}
		}
    }

	/**
	 * Returns whether index is the last position, and in that case removes the footer and sets
	 * lastLoadedIndex as side effects.
	 */
	private boolean isLastItem(int index, int total) {
		boolean isLast = false;
		if(index == total - 1) {
			if(listView.getFooterViewsCount() > 0)
				listView.removeFooterView(footerView);
			isLast = true;
			lastLoadedIndex = index;
		}
		return isLast;
	}

	/**
	 * A coupon counts as recent when its last update is less than 0x278d00 seconds before now and
	 * its expiry day has not ended. An update date that does not parse as "yyyy-MM-dd HH:mm:ss"
	 * gives false.
	 */
	private boolean isRecentCoupon(CouponBean coupon) {
		SimpleDateFormat formatter = new SimpleDateFormat();
		formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
		Date updatedAt = null;
		try {
			updatedAt = formatter.parse(coupon.getLastUpdatedDate());
		}
		catch(ParseException e) {
			e.printStackTrace();
			return false;
		}
		long updatedTime = updatedAt.getTime() / 1000L;
		Date now = new Date();
		long currentTime = now.getTime() / 1000L;
		long expiryTime = AppUtils.getEndOfDayTimestamp(coupon.getExpireDate());
		return currentTime - updatedTime < 0x278d00L && currentTime < expiryTime;
	}

	/**
	 * Reads the application's update date from column 8 of its row and the store's update date,
	 * both in "yyyy_MM_dd_HH_mm_ss_SSS" form. The store is new when it was updated more than 86400
	 * seconds after the application date and less than 0x278d00 seconds before now.
	 */
	private boolean isNewStore(Store2 store) {
		boolean result = false;
		DatabaseHelper helper = new DatabaseHelper(this);
		ApplicationDao dao = new ApplicationDao(helper.getDatabase());
		Cursor cursor = dao.findById(appId);
		cursor.moveToFirst();
		String updateDateString = cursor.getString(8);
		cursor.close();
		helper.closeDatabase();
		SimpleDateFormat formatter = new SimpleDateFormat();
		formatter.applyPattern("yyyy_MM_dd_HH_mm_ss_SSS");
		Date now = new Date();
		
		Date updateDate = null;
		Date storeUpdatedAt = null;
        try {
			updateDate = formatter.parse(updateDateString);
			storeUpdatedAt = formatter.parse(store.getUpdatedDate());
			long updateTime = updateDate.getTime() / 1000L;
			long storeUpdatedTime = storeUpdatedAt.getTime() / 1000L;
			long currentTime = now.getTime() / 1000L;
			
			// For example, an application date of T and a store update at T + 90000 pass the first
			// test, because T + 86400 < T + 90000.
			if(updateTime + 86400L < storeUpdatedTime && currentTime < 0x278d00L + storeUpdatedTime)
				result = true;
        }
		catch(ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes the store's coupon rows on a new thread with its own database helper, so the list
	 * keeps building; a failure is only logged.
	 */
	private void deleteCouponAsync(final int storeId) {
		new Thread() {

			public void run() {
				try {
					DatabaseHelper helper = new DatabaseHelper(SearchActivity.this);
					new CouponDao(helper.getDatabase()).deleteCouponsByStore(storeId);
					helper.closeDatabase();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * The keyword arrives already lowercased from filterByText. A plain substring test comes
	 * first; if that fails, full-width spaces, spaces and middle dots are stripped from both
	 * sides, and accents are removed by NFD decomposition. Example: "Café Noir" becomes "cafénoir"
	 * and then "cafenoir", which matches the keyword "cafe noir".
	 */
	private boolean matchesQuery(String subject, String keyword) {
		String cleanedSubject = "";
		String cleanedKeyword = "";
		cleanedSubject = subject.toLowerCase();
		if(!cleanedSubject.contains(keyword))
		{
			cleanedSubject = cleanedSubject.replace("　", "").replace(" ", "").replace("・", "");
			cleanedKeyword = keyword.replace("　", "").replace(" ", "").replace("・", "").toLowerCase();
			String normalizedSubject = Normalizer.normalize(cleanedSubject, java.text.Normalizer.Form.NFD);
			String normalizedQuery = Normalizer.normalize(cleanedKeyword, java.text.Normalizer.Form.NFD);
			normalizedSubject = normalizedSubject.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			normalizedQuery = normalizedQuery.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			return normalizedSubject.contains(normalizedQuery);
        } else
		{
			return true;
		}
	}

	/**
	 * Tests the store name, then its comment, then its summary, and adds a store at most once. An
	 * empty query matches every store, because any string contains "".
	 */
	private ArrayList<Store2> filterByText(String text) {
		ArrayList result = new ArrayList();
		String query = text.toLowerCase();
		for(int i = 0; i < storeList.size(); i++) {
			Store2 store = storeList.get(i);
			String name = store.getStoreName();
			String nameAlt = store.getStoreComment();
			String nameJp = store.getStoreSummary();
			if(matchesQuery(name, query))
				result.add(store);
			else
			if(matchesQuery(nameAlt, query))
				result.add(store);
			else
			if(matchesQuery(nameJp, query))
				result.add(store);
        }
		return result;
	}

	/**
	 * Compares the name with the optional tour string for language "001" or "002"; any other
	 * language code never matches.
	 */
	private boolean isOptionalTour(String name) {
		return language.equals("001") && name.equalsIgnoreCase(getResources().getString(R.string.top_optional_tour_jp)) ||
               language.equals("002") && name.equalsIgnoreCase(getResources().getString(R.string.top_optional_tour_en));
	}

	/**
	 * Area popup of type 0. It lists "All" as id 0, then the areas that have stores outside the
	 * optional tour categories, and marks the one equal to areaId.
	 */
	private void showAreaDialog(View anchor, SQLiteDatabase db, DatabaseHelper helper, Boolean closeDb) {
		FilterPopup popup = new FilterPopup(this, 0, areaText.getText().toString());
		popup.setListener(new FilterPopup.FilterListener() {

			// Restarts this activity with the chosen area and the other active filters as extras,
			// with no transition animation; the area extra is always set, so choosing "All" clears
			// it.
			public void onFilterSelected(TreeNode selection) {
				areaId = selection.getNodeId();
				Intent intent = new Intent();
				if(query_.length() > 0)
					intent.putExtra("query", query_);
				intent.putExtra("area", areaId);
				if(categoryId > 0)
					intent.putExtra("category", categoryId);
				if(subCategoryId > 0)
					intent.putExtra("sub_category", subCategoryId);
				if(sortId > 0)
					intent.putExtra("sort", sortId);
				intent.setClass(getApplicationContext(), SearchActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}

		});
		if(language.equals("001"))
			popup.addItem(0, getResources().getString(R.string.all_jp), Boolean.valueOf(areaId == 0), null);
		else
            popup.addItem(0, getResources().getString(R.string.all_en), Boolean.valueOf(areaId == 0), null);
		// The caller's helper is closed if a new one cannot be opened
		DatabaseHelper helper2 = helper;
		try {
			helper2 = new DatabaseHelper(getBaseContext());
			SQLiteDatabase localDb = helper2.getDatabase();
			String excludeIds = "()";
			// Builds an SQL list of the optional tour root and its child categories: root 40 with
			// children 41 and 42 gives "( 40, 41, 42)". Without the filter "()" is passed and
			// nothing is excluded.
			if(filterEnabled && optionalTourId != 0)
            {
				String ids = (new StringBuilder()).append("( ").append(optionalTourId).toString();
				CategoryDao catDao = new CategoryDao(localDb);
				Cursor cursor = catDao.findByParentAndApplication(optionalTourId, appId);
                for(Boolean hasNext = Boolean.valueOf(cursor.moveToFirst()); hasNext.booleanValue(); hasNext = Boolean.valueOf(cursor.moveToNext()))
				{
					try {
						ids = (new StringBuilder()).append(ids).append(", ").append(cursor.getInt(0)).toString();
					}
					catch(Exception e) {
						e.printStackTrace();
                    }
				}

				excludeIds = (new StringBuilder()).append(ids).append(")").toString();
				cursor.close();
            }
			LcoStoreDao storeDao = new LcoStoreDao(localDb);
			Cursor cursor = storeDao.queryAreasExcludingCategories(appId, excludeIds);
			boolean hasNext = cursor.moveToFirst();
			while(hasNext)
            {
                // Each area row holds its id in column 0 and its name in column 1; the row equal
                // to areaId is shown as selected.
                popup.addItem(cursor.getInt(0), cursor.getString(1), Boolean.valueOf(areaId == cursor.getInt(0)), null);
				hasNext = cursor.moveToNext();
			}
			cursor.close();
			localDb.close();
        }
		finally
		{
			if(helper2 != null)
				helper2.closeDatabase();
        }
		popup.show(anchor);
	}

	/**
	 * Category popup of type 1: "All" first, then each root category with its sub-categories as
	 * children, and the optional tour root left out when filterEnabled.
	 */
	private void showCategoryDialog(View anchor, SQLiteDatabase db, DatabaseHelper helper, Boolean closeDb) {
		FilterPopup popup = new FilterPopup(this, 1, categoryText.getText().toString());
		// Rebuilt every time the popup opens, so it only holds the children listed this time.
		subCategoryParents = new HashMap();
		popup.setListener(new FilterPopup.FilterListener() {

			public void onFilterSelected(TreeNode selection) {
				// A root category id, or 0 for "All", selects the whole category and clears the
				// sub-category. The per-group "all" child carries its root's id, so it takes this
				// branch too. Any other id is a sub-category, and its parent comes from
				// subCategoryParents.
				if(areaNames.containsKey(selection.getNodeId()) || selection.getNodeId() == 0)
				{
					categoryId = selection.getNodeId();
					subCategoryId = 0;
				} else
				{
					subCategoryId = selection.getNodeId();
					categoryId = subCategoryParents.get(Integer.valueOf(selection.getNodeId())).intValue();
				}
				Intent intent = new Intent();
				if(query_.length() > 0)
					intent.putExtra("query", query_);
				if(areaId > 0)
					intent.putExtra("area", areaId);
				if(categoryId > 0)
					intent.putExtra("category", categoryId);
				if(subCategoryId > 0)
					intent.putExtra("sub_category", subCategoryId);
				if(sortId > 0)
					intent.putExtra("sort", sortId);
				intent.setClass(getApplicationContext(), SearchActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		if(language.equals("001"))
			popup.addItem(0, getResources().getString(R.string.all_jp), Boolean.valueOf(categoryId == 0), null);
		else
            popup.addItem(0, getResources().getString(R.string.all_en), Boolean.valueOf(categoryId == 0), null);
		// The caller's helper is closed if a new one cannot be opened
		DatabaseHelper helper2 = helper;
		try {
			helper2 = new DatabaseHelper(getBaseContext());
			SQLiteDatabase localDb = helper2.getDatabase();
			LcoStoreDao storeDao = new LcoStoreDao(localDb);
			Cursor cursor = storeDao.queryParentCategories(appId);
			Boolean hasNext = Boolean.valueOf(cursor.moveToFirst());
			// Each parent row has its id in column 0; its display name comes from areaNames, not
			// from the cursor.
			if(cursor.getCount() > 0)
				do {
					try {
                        int areaId2 = cursor.getInt(0);
                        String areaName = areaNames.get(areaId2);
                        if(isOptionalTour(areaName) && filterEnabled.booleanValue())
						{
                            hasNext = Boolean.valueOf(cursor.moveToNext());
                        } else
						{
							Cursor cursor2 = storeDao.queryCategoriesByParent(appId, areaId2);
							ArrayList<TreeNode> children = new ArrayList<TreeNode>();
                            if(cursor2.moveToFirst())
									{
								// The per-group "all" child is added only when the group has more
								// than one sub-category; a group with one sub-category lists just
								// that one.
								if(cursor2.getCount() > 1)
								{
									/*Collect with "all" obj only if more than one subcategory*/
									TreeNode firstItem = new TreeNode();
									firstItem.setNodeId(areaId2);
									firstItem.setName(AppUtils.getLocalizedString(context, "all_", language));
									firstItem.setSelected(Boolean.valueOf(subCategoryId == 0));
									children.add(firstItem);
								}
                                do {
                                    try {
                                        int catId = cursor2.getInt(0);
                                        TreeNode subcategory = new TreeNode();
                                        subcategory.setNodeId(catId);
                                        subcategory.setName(cursor2.getString(1));
                                        subcategory.setSelected(Boolean.valueOf(subCategoryId == catId));
                                        children.add(subcategory);
                                        subCategoryParents.put(catId, areaId2);
                                    }
                                    catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } while(cursor2.moveToNext());
                            }
                            cursor2.close();
                            popup.addItem(areaId2, areaName, Boolean.valueOf(categoryId == areaId2), children);
                            hasNext = Boolean.valueOf(cursor.moveToNext());
                        }
                    }
					catch(Exception e) {
					    e.printStackTrace();
						hasNext = Boolean.valueOf(cursor.moveToNext());
					}
				} while(hasNext.booleanValue());
			cursor.close();
			localDb.close();
		}
		finally
		{
			if(helper2 != null)
				helper2.closeDatabase();
		}
		popup.show(anchor);
	}

	/**
	 * Sort popup of type 2: ids 1 to 6 with their labels, the current sort marked, and the coupon
	 * option left out when no coupon exists for this app.
	 */
	private void showSortDialog(View anchor, SQLiteDatabase db, DatabaseHelper helper, Boolean closeDb) {
		FilterPopup popup = new FilterPopup(this, 2, sortText.getText().toString());
		popup.setListener(new FilterPopup.FilterListener() {

			public void onFilterSelected(TreeNode selection) {
				sortId = selection.getNodeId();
				Intent intent = new Intent();
				Log.i("test", (new StringBuilder()).append("searchWord ").append(query_).toString());
				if(query_.length() > 0)
					intent.putExtra("query", query_);
				if(areaId > 0)
					intent.putExtra("area", areaId);
				if(categoryId > 0)
					intent.putExtra("category", categoryId);
				if(subCategoryId > 0)
					intent.putExtra("sub_category", subCategoryId);
				// The sort extra is always set here, unlike in the other two popups, because the
				// user has just chosen one.
				intent.putExtra("sort", sortId);
				intent.setClass(getApplicationContext(), SearchActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}

		});
		// True only when the first column of the coupon count for appId is above 0; an exception
		// keeps it false, and the coupon option then stays hidden.
		boolean hasCouponStores = false;
		// The caller's helper is closed if a new one cannot be opened
		DatabaseHelper helper2 = helper;
		try {
			helper2 = new DatabaseHelper(getBaseContext());
			SQLiteDatabase local_db = helper2.getDatabase();
			CouponDao couponDao = new CouponDao(local_db);
			Cursor coupons = couponDao.countCouponsByApplication(appId);
			if(coupons.getCount() > 0) {
				coupons.moveToFirst();
				if(coupons.getInt(0) > 0)
					hasCouponStores = true;
            }
			coupons.close();
        }
		catch(Exception e) {
			e.printStackTrace();
        }
		finally
		{
			if(helper2 != null)
				helper2.closeDatabase();
		}
		// The loop counter is the sort id and indexes the label at i - 1. Item 5 is also marked
		// selected when the query is empty and the area, category and sort ids are all 0. The
		// English branch follows the same rules.
		if(language.equals("001")) {
			for(int i = 1; i < sortLabelsJp.length + 1; i++)
            {
                  if(i == 4 && !hasCouponStores)
						continue;
                  if(i == 5 && query_.equals("") && categoryId == 0 && areaId == 0 && sortId == 0)
                        popup.addItem(i, getResources().getString(sortLabelsJp[i - 1]), Boolean.valueOf(true), null);
                  else if(sortId == i)
                        popup.addItem(i, getResources().getString(sortLabelsJp[i - 1]), Boolean.valueOf(true), null);
                  else
                        popup.addItem(i, getResources().getString(sortLabelsJp[i - 1]), Boolean.valueOf(false), null);
            }
        } else {
			for(int i = 1; i < sortLabelsEn.length + 1; i++)
            {
            	if(i == 4 && !hasCouponStores)
            		continue;
            	boolean selected = sortId == i;
            	if(i == 5 && query_.equals("") && categoryId == 0 && areaId == 0 &&
            			sortId == 0)
            		popup.addItem(i,
                            getResources().getString(sortLabelsEn[i - 1]), Boolean.valueOf(true), null);
            	else if(selected)
            		popup.addItem(i,
                            getResources().getString(sortLabelsEn[i - 1]), Boolean.valueOf(true), null);
            	else
            		popup.addItem(i,
                            getResources().getString(sortLabelsEn[i - 1]), Boolean.valueOf(false), null);
            }
        }
		popup.show(anchor);
	}

	/**
	 * Reloads every lookup map and the full store list for appId, then narrows the list by text,
	 * area, category and sub-category in that order, and sorts it by sortId.
	 */
	private void search(String queryText) {
		try
		{
			coupons = DbQueries.loadPromotions(this, appId);
			categories = DbQueries.loadFeatures(this, appId);
			areas = DbQueries.loadCategories(this);
			ratings = AppUtils.getRatingMap(this);
			areaNames = loadAreaNames();
			storeList = StoreQueries.loadStores(this, appId, null);
			// Every non-null queryText passes this test, so query_ becomes the submitted text and
			// the list is narrowed by it; an empty text keeps every store.
			if(queryText.length() >= 0)
            {
				query_ = queryText;
				storeList = filterByText(query_);
            } else if(query_ == null)
			{
				query_ = "";
			} else
			{
				storeList = filterByText(query_);
			}
			// Each filter runs over the previous result, so with both category and sub-category
			// set a store must satisfy both.
			if(areaId > 0)
				storeList = filterByArea();
			if(categoryId > 0)
				storeList = filterByCategory();
			if(subCategoryId > 0)
				storeList = filterBySubCategory();
			// Sort ids: 1 highest rating first, 2 by name, 3 newest update first, 4 replaces the
			// list with stores holding active coupons, 6 nearest first when a location is known,
			// and any other value, 5 included, uses StoreOrderComparator. Collections.sort is
			// stable, so ties keep the filtered order.
			if(sortId > 0) {
				if(sortId == 1)
					Collections.sort(storeList, new RatingComparator());
				else
				if(sortId == 2)
					Collections.sort(storeList, new NameComparator());
				else
				if(sortId == 3)
					Collections.sort(storeList, new DateComparator());
				else
				if(sortId == 4)
					storeList = filterByCoupon();
				else
				if(sortId == 6) {
					if(userLatitude != 0.0D && userLongitude != 0.0D)
						Collections.sort(storeList, new DistanceComparator());
				} else
				{
					Collections.sort(storeList, new StoreOrderComparator());
				}
            }
			Log.i("searchStoreByText", (new StringBuilder()).append("LCO_storeArrayList size = ").append(storeList.size()).toString());
			// An empty result shows the coupon alert only when sorting by coupon and loadStores
			// has counted no active coupon; otherwise it shows the no-result alert. In both cases
			// the keyboard is hidden. A non-empty result rebuilds the list through
			// reloadStoreList.
			if(storeList.size() == 0) {
				if(sortId == 4 && activeCouponCount == 0) {
					showCouponAlert();
				} else if(sortId != 4 || activeCouponCount != 0) {
					showNoResultAlert();
                }
				translucentView.setVisibility(View.GONE);
				searchView.clearFocus();
				searchView.setQuery(query_, false);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 2);
            } else {
				reloadStoreList();
            }
		}
		catch(Exception e) {
			e.printStackTrace();
        }
    }

	/**
	 * Compares store names with every space removed. Names matching alphanumericPattern sort
	 * before the others, and names in the same group follow the collator; "Zoo Bar" comes before a
	 * name starting with a Japanese character.
	 */
	public class NameComparator implements Comparator {

		public int compare(Object d1, Object d2) {
			return compareNames((Store2) d1, (Store2) d2);
		}

		public int compareNames(Store2 store1, Store2 store2) {
			int result = 0;
			String name1 = store1.getStoreName();
			String name2 = store2.getStoreName();
			name1 = name1.replaceAll(" ", "");
			name2 = name2.replaceAll(" ", "");
			if(name1.matches(alphanumericPattern) && !name2.matches(alphanumericPattern)) {
				result = -1;
			} else if(!name1.matches(alphanumericPattern) && name2.matches(alphanumericPattern)) {
				result = 1;
			} else {
				int comparison = collator.compare(name1, name2);
				result = comparison;
			}
			return result;
		}

	}

	/**
	 * Orders stores nearest first from the static location. Stores whose coordinates cannot be
	 * parsed go after those that can; two such stores compare equal.
	 */
	public class DistanceComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			return compareDistance((Store2) arg0, (Store2) arg1);
		}

		public int compareDistance(Store2 store1, Store2 store2) {
			int result = 0;
			double pair1[] = AppUtils.parseCoordinatePair(store1.getCoordinate());
			double pair2[] = AppUtils.parseCoordinatePair(store2.getCoordinate());
			if(pair1 != null && pair2 != null)
            {
				Double distance1 = Double.valueOf(AppUtils.getDistanceKm(pair1[0], pair1[1], SearchActivity.userLatitude, SearchActivity.userLongitude));
				Double distance2 = Double.valueOf(AppUtils.getDistanceKm(pair2[0], pair2[1], SearchActivity.userLatitude, SearchActivity.userLongitude));
                result = distance1.compareTo(distance2);
            } else
			if(pair1 == null && pair2 == null)
				result = 0;
            else
			if(pair1 == null)
                result = 1;
            else
                result = -1;
            return result;
        }
    }

	/**
	 * Newest update first: the operands are swapped, so a later timestamp compares smaller.
	 */
	public class DateComparator implements Comparator {

		public int compare(Object arg0, Object arg1) {
			return compareDate((Store2) arg0, (Store2) arg1);
		}

		public int compareDate(Store2 store1, Store2 store2) {
			String timeString1 = store1.getUpdatedDate();
			String timeString2 = store2.getUpdatedDate();
			Long time1 = AppUtils.parseTimestamp(timeString1);
			Long time2 = AppUtils.parseTimestamp(timeString2);
			return time2.compareTo(time1);
		}

	}

	/**
	 * Orders by rating through compareRating, highest first.
	 */
	public class RatingComparator implements Comparator {

		public int compare(Object d1, Object d2) {
			return compareRatingOrder((Store2) d1, (Store2) d2);
		}

		public int compareRatingOrder(Store2 store1, Store2 store2) {
			return compareRating(store1.getId(), store2.getId());
		}

	}

	/**
	 * Orders by priority, highest first: priorities 3 and 1 give 1 - 3 = -2, so the first store
	 * leads. Ties go to the larger showTop string, then to coupon state through compareCoupons,
	 * then to rating.
	 */
	public class StoreOrderComparator implements Comparator {

		public int compare(Object d1, Object d2) {
			return compareStores((Store2) d1, (Store2) d2);
		}

		public int compareStores(Store2 store1, Store2 store2)
        {
			// The current time is read once per comparison and passed to compareCoupons for both
			// stores.
			long currentTime = System.currentTimeMillis() / 1000L;
			int result = store2.getPriority() - store1.getPriority();
			if(result == 0) {
				String name1 = store1.getShowTop();
				String name2 = store2.getShowTop();
				int comparison = name1.compareTo(name2);
				if(comparison != 0) 
					result = -comparison;
				else
				{
					int id1 = store1.getId();
					int id2 = store2.getId();
                    String coupon1 = store1.getCouponFlag();
                    String coupon2 = store2.getCouponFlag();
					result = compareCoupons(currentTime, id1, id2, coupon1, coupon2);
					if(result == 0)
						result = compareRating(id1, id2);
				}
            }
			return result;
		}
	}
	
	/**
	 * A store flagged "1" comes before one that is not. When both are flagged, a coupon whose
	 * expiry day has not ended scores 1, and a missing or expired coupon scores 0. Example: first
	 * expired, second active gives 1 - 0 = 1, so the second store comes first.
	 */
	public int compareCoupons(long currentTime, int id1, int id2, String hasCoupon1, String hasCoupon2)
	{
		int result = 0;
		if(hasCoupon1.equals("1") && hasCoupon2.equals("1"))
		{
			firstCoupon = coupons.get(id1);
			secondCoupon = coupons.get(id2);
			firstCouponScore = 0;
			secondCouponScore = 0;
			if(firstCoupon != null) {
				String date1 = firstCoupon.getExpireDate();
				long time = AppUtils.getEndOfDayTimestamp(date1);
				firstCouponScore = isLater(currentTime, time);
			}
			if(secondCoupon != null) {
				String date2 = secondCoupon.getExpireDate();
				long time = AppUtils.getEndOfDayTimestamp(date2);
				secondCouponScore = isLater(currentTime, time);
			}
			result = secondCouponScore - firstCouponScore;
		} else
		if(hasCoupon1.equals("1"))
		{
			result = -1;
        } else
		if(hasCoupon2.equals("1"))
			result = 1;
		return result;
	}
	
	/**
	 * Returns 1 only when the expiry lies strictly after now; an expiry equal to now gives 0.
	 */
	public int isLater(long currentTime, long expiryTime)
	{
		int result = 0;
		long difference = expiryTime - currentTime;
		if(difference > 0L)
			result = 1;
        else
			result = 0;
		return result;
	}

	// Higher rating first; a store without rating counts as 0
	private int compareRating(int id1, int id2)
	{
		Float rating1 = ratings.get(id1);
		Float rating2 = ratings.get(id2);
		Float first = rating1 == null ? Float.valueOf(0.0F) : rating1;
		return (rating2 == null ? Float.valueOf(0.0F) : rating2).compareTo(first);
	}

    /**
     * Registers the location listener and refreshes the location only when fine location
     * permission is already granted.
     */
    public void refreshLocationIfPermitted()
    {
        if(AppUtils.hasFineLocationPermission(this))
        {
            registerLocationListener();
            updateLocation(true);
        }
    }
    
	/**
	 * Runs when no location is known or when saveLocation is true, and onCreate always passes
	 * true. A non-null GPSService.lastLocation takes priority; otherwise the saved preference
	 * strings are used, and empty strings leave 0.
	 */
	public void updateLocation(boolean saveLocation)
	{
		Location location = null;
		if(userLatitude == 0.0D && userLongitude == 0.0D || saveLocation)
		{
			try {
				location = GPSService.lastLocation;
			}
			catch(Exception ex) {
	            ex.printStackTrace();
			}
			if(location != null)
			{
				userLatitude = location.getLatitude();
				userLongitude = location.getLongitude();
			}
			if(userLatitude == 0.0D && userLongitude == 0.0D)
			{
				String latitude = app.getGpsLocationLatitude();
				String longitude = app.getGpsLocationLongitude();
				if(latitude.length() > 0)
					userLatitude = Double.parseDouble(latitude);
				if(longitude.length() > 0)
					userLongitude = Double.parseDouble(longitude);
			}
		}
	}

	/**
	 * Every submit reruns the whole search. Returning false lets the SearchView also carry out its
	 * default submit action.
	 */
	public boolean onQueryTextSubmit(String query) {
		search(query);
		return false;
	}

	/**
	 * Typing alone does not search; only a submit does.
	 */
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Resets paging and rebuilds the list from the current storeList. The optional tour category
	 * is read first because loadStores relies on it, and -1 makes loadStores start a fresh list.
	 */
	public void reloadStoreList() {
		Resources resources = getResources();
        optionalTourCategory = AppUtils.getOptionalTourCount(app, context, resources);
		lastLoadedIndex = -1;
		listView = (ListView) findViewById(R.id.listView1);
		// The white header matches the filter bar's height and is added only once, leaving space
		// above the first row.
		if(listView.getHeaderViewsCount() == 0) {
			View placeholder = new View(context);
			placeholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.search_filter_height)));
			placeholder.setBackgroundColor(getResources().getColor(android.R.color.white));
            listView.addHeaderView(placeholder);
        }
		listView.setOnScrollListener(this);
		searchView.clearFocus();
		listView.setItemsCanFocus(true);
		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
		listView.setClickable(false);
        if(footerView == null)
            footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadStores(lastLoadedIndex);
	}

	/**
	 * Adapter over the same row list that loadStores appends to; loadStores calls
	 * notifyDataSetChanged after each added row.
	 */
	private class ResultAdapter extends BaseAdapter {

		private android.view.View.OnClickListener couponClickListener;
		ArrayList<BookmarkItem> items;
		private LayoutInflater inflater;

		public BookmarkItem getItemAt(int position) {
			if(items != null)
				return items.get(position);
			else
				return null;
		}

		public ResultAdapter(ArrayList<BookmarkItem> items) {
			// Reads the row position from the tapped view's tag and opens CouponActivity with the
			// store's and the coupon's details; any failure is only logged.
			couponClickListener = new android.view.View.OnClickListener() {

				public void onClick(View v) {
					try {
						int index = ((Integer) v.getTag()).intValue();
						BookmarkItem bookmark = ResultAdapter.this.items.get(index);
						Bundle storeInfo = new Bundle();
						storeInfo.putInt("LCO_Store_id", bookmark.getStoreId());
						storeInfo.putBoolean("checkCouponUpdates", true);
						storeInfo.putString("nameStore", bookmark.getStoreName());
						storeInfo.putInt("couponId", bookmark.getCouponId());
						storeInfo.putString("couponInfo", bookmark.getCouponInfo());
						storeInfo.putString("couponImage", bookmark.getCouponImage());
						storeInfo.putString("couponExpiry", bookmark.getCouponExpiry());
						storeInfo.putString("couponInfoToShow", bookmark.getCouponInfoToShow());
						Intent toCouponIntent = new Intent(getBaseContext(), CouponActivity.class);
						toCouponIntent.putExtras(storeInfo);
						startActivity(toCouponIntent);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
                }
            };
            this.items = items;
        }

		public int getCount() {
			if(items != null)
				return items.size();
			else
				return 0;
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder and sets the tags and listeners on every bind, so a
		 * recycled view always points at its current position.
		 */
		public View getView(int position, View itemView, ViewGroup parent) {
			if(inflater == null)
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SearchActivity.ViewHolder holder;
			if(itemView == null) {
				itemView = inflater.inflate(R.layout.search_item, parent, false);
				holder = new SearchActivity.ViewHolder();
                holder.titleView = (TextView) itemView.findViewById(R.id.item_title);
                holder.categoryView = (TextView) itemView.findViewById(R.id.item_category);
                holder.distanceView = (TextView) itemView.findViewById(R.id.item_distance);
                holder.areaView = (TextView) itemView.findViewById(R.id.item_area);
                holder.ratingBar = (RatingBar) itemView.findViewById(R.id.item_rating);
                holder.imageView = (ImageView) itemView.findViewById(R.id.item_image);
                holder.newStoreView = (ImageView) itemView.findViewById(R.id.item_new_store);
                holder.newCouponView = (ImageView) itemView.findViewById(R.id.item_new_coupon);
                holder.couponButton = (Button) itemView.findViewById(R.id.item_coupon);
				holder.couponButton.setText(promoText);
				itemView.setTag(holder);
            } else {
				holder = (SearchActivity.ViewHolder) itemView.getTag();
            }

			BookmarkItem item = items.get(position);
			if(item.isNewStore())
				holder.newStoreView.setVisibility(View.VISIBLE);
			else
				holder.newStoreView.setVisibility(View.GONE);
			if(item.isNewCoupon()) {
                holder.newCouponView.setVisibility(View.VISIBLE);
				holder.newCouponView.setTag(Integer.valueOf(position));
				holder.newCouponView.setOnClickListener(couponClickListener);
            } else
			{
                holder.newCouponView.setVisibility(View.GONE);
            }
			if(item.hasActiveCoupon()) {
				holder.couponButton.setVisibility(View.VISIBLE);
				holder.couponButton.setTag(Integer.valueOf(position));
				holder.couponButton.setOnClickListener(couponClickListener);
			} else {
                holder.couponButton.setVisibility(View.GONE);
            }

			holder.ratingBar.setRating(item.getRating());
			// The area name is shown after a bullet separator, next to the category.
			holder.areaView.setText((new StringBuilder()).append(" \u2022 ").append(item.getArea()).toString());
			holder.titleView.setText(item.getStoreName());
			holder.categoryView.setText(item.getCategoryName());
			// noimage is set first so a recycled row does not show the previous store's picture
			// while the new file is decoded on the thread pool; decoding is tried only with
			// storage permission.
			holder.imageView.setImageResource(R.drawable.noimage);
			if(holder.imageView != null && AppUtils.hasStoragePermission(((Context) (context))))
			{
				File image = new File(item.getImagePath());
				SearchActivity.ImageLoadTask loader = new SearchActivity.ImageLoadTask(holder.imageView);
				try {
					loader.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
						image.getAbsolutePath()
					});
				}
				catch(Exception e) {
					holder.imageView.setImageResource(R.drawable.noimage);
					e.printStackTrace();
				}
			}
			holder.distanceView.setText(item.getDistance());

			// Tapping the image opens the store screen for a result with request code 21;
			// onActivityResult then writes any returned rating back into the row.
			final Intent storeIntent = new Intent(SearchActivity.this.getApplicationContext(), StoreWithMapActivity.class);
			storeIntent.putExtra("store_name", item.getStoreName());
			storeIntent.putExtra("LCO_Store_id", item.getStoreId());
			storeIntent.putExtra("category_id", item.getCategoryId());
			storeIntent.putExtra("distance", item.getDistance());
			storeIntent.putExtra("map_to_detail", "");
			holder.imageView.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View arg0) {
					Log.i("SearchActivity", "Click Store ... ");
					SearchActivity.this.startActivityForResult(storeIntent, 21);				
				
				}

			});
			
			return itemView;
        }
    }

	/**
	 * Sets gpsEnabled, swaps any earlier listener for a new one, and asks for GPS and network
	 * updates every 5000 ms or 10 m when fine location permission is granted; the network provider
	 * is used only while a network is available.
	 */
	public void registerLocationListener() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled = AppUtils.isGpsEnabled(locationManager, this, false, language);
		if(locationListener != null)
			locationManager.removeUpdates(locationListener);
		locationListener = new LocationListener() {

			// Locations are not stored here; updateLocation reads GPSService.lastLocation. The
			// listener only tracks whether the GPS provider is enabled.
			public void onLocationChanged(Location location) {
            }

			public void onProviderDisabled(String provider) {
				if(provider.equals("gps"))
					gpsEnabled = false;
            }

			public void onProviderEnabled(String provider) {
				if(provider.equals("gps"))
					gpsEnabled = true;
            }

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

		};
		if(AppUtils.hasFineLocationPermission(this)) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(locationManager.getAllProviders().contains("gps"))
                locationManager.requestLocationUpdates("gps", 5000L, 10F, locationListener);
			if(AppUtils.isNetworkAvailable(context) && locationManager.getAllProviders().contains("network"))
				locationManager.requestLocationUpdates("network", 5000L, 10F, locationListener);
		}
	}

	/**
	 * Drops the list reference; onBackPressed and onDestroy call it while leaving.
	 */
	public void clearListView() {
		try {
            listView = null;
        }
		catch(Exception e) {
			e.printStackTrace();
        }
	}

	/**
	 * Loads the root categories for appId, id from column 0 and name from column 1, into a new
	 * map. A root whose name matches the optional tour string becomes optionalTourId, and the last
	 * match wins. An empty cursor gives an empty map.
	 */
	public HashMap<Integer, String> loadAreaNames() {
		HashMap<Integer, String> areaNames = new HashMap<Integer, String>();
		DatabaseHelper helper = new DatabaseHelper(getBaseContext());
		CategoryDao catDao = new CategoryDao(helper.getDatabase());
		Cursor cursor = catDao.findRootByApplication(appId);
		cursor.moveToFirst();
		for(int i = 0; i < cursor.getCount(); i++) {
			areaNames.put(cursor.getInt(0), cursor.getString(1));
			if(isOptionalTour(cursor.getString(1)))
				optionalTourId = cursor.getInt(0);
			cursor.moveToNext();
		}

		cursor.close();
		helper.closeDatabase();
		return areaNames;
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 21:
			// Store id 0 is ignored, and an id that is not in storeIndexById
			// throws and is only logged.
			if(resultCode == RESULT_OK) {
				Integer storeId = data.getIntExtra("LCO_Store_id", 0);
				if(storeId.intValue() != 0)
					try {
						int storeIndex = storeIndexById.get(storeId).intValue();
						BookmarkItem bookmark = storeItems.get(storeIndex);
						// A missing rating extra is read as 0.
						float rating = data.getFloatExtra("store_rating", 0.0F);
						bookmark.setRating(Float.valueOf(rating));
						storeItems.set(storeIndex, bookmark);
						adapter.notifyDataSetChanged();
					}
					catch(Exception e) {
						e.printStackTrace();
                    }
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Goes to TopActivity and finishes this activity rather than returning to whatever screen came
	 * before.
	 */
	public void onBackPressed()
    {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), TopActivity.class);
        clearListView();
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

	/**
	 * The base class sees the click first; the filter layouts then open their popups, each of
	 * which opens its own database helper instead of using the nulls passed in.
	 */
	public void onClick(View v) {
        super.onClick(v);
        switch(v.getId())
        {
		case R.id.slide_menu:
			super.showSlideMenu(context, true);
			break;
		case R.id.search_by_area_layout:
			showAreaDialog(v, null, null, Boolean.valueOf(false));
			break;
		case R.id.search_by_category_layout:
			showCategoryDialog(v, null, null, Boolean.valueOf(false));
			break;
		case R.id.search_by_sort_layout:
			showSortDialog(v, null, null, Boolean.valueOf(false));
			break;
		default:
            Log.i("Search Activity", "default at onClick");
            break;
        }
    }

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId())
		{
		case android.R.id.home:
			// The Up button goes to the parent activity declared for this one.
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Each resume with a network available starts a fresh area update; the "" argument is not read
	 * by updateAreas.
	 */
	protected void onResume() {
		super.onResume();
		if(AppUtils.isNetworkAvailable(context))
		{
			updateTask = new UpdateAreaTask();
            updateTask.execute(new String[] {
                ""
            });
        }
	}

	protected void onPause()
    {
        super.onPause();
    }

	/**
	 * Stops the location updates, releases the layout's drawables and drops the list reference.
	 */
	protected void onDestroy()
    {
        super.onDestroy();
        if(locationListener != null && locationManager != null)
            locationManager.removeUpdates(locationListener);
        AppUtils.clearViewDrawables(findViewById(R.id.RelativeLayout1));
		clearListView();
        finish();
    }

	/**
	 * Gaining focus shows the dimming overlay. Losing it hides the overlay, puts back the last
	 * submitted query, discarding any unsubmitted typing, and hides the keyboard.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if(v.equals(searchView))
        {
			if(hasFocus)
			{
				translucentView.setVisibility(View.VISIBLE);
            } else
			{
				translucentView.setVisibility(View.GONE);
				v.clearFocus();
				searchView.setQuery(query_, false);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
            }
        }
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch(requestCode)
		{
		case 1001:
            // With distance sort the activity restarts with the same
            // filters so the sort runs with a location; otherwise the listeners are registered and
            // the location refreshed.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
				// The new intent carries the same extras the popups would set, with the sort
				// always included.
				if(sortId == 6)
				{
					Intent intent = new Intent();
					if(query_.length() > 0)
						intent.putExtra("query", query_);
					if(areaId > 0)
						intent.putExtra("area", areaId);
					if(categoryId > 0)
						intent.putExtra("category", categoryId);
					if(subCategoryId > 0)
						intent.putExtra("sub_category", subCategoryId);
					intent.putExtra("sort", sortId);
					intent.setClass(getApplicationContext(), SearchActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else
				{
					registerLocationListener();
					updateLocation(true);
                }
            }
			break;
		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
		}
	}

	/**
	 * Loads more when the last row is visible, then slides the filter bar. totalItemCount counts
	 * the header and footer too.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(totalItemCount == firstVisibleItem + visibleItemCount)
            loadMore();
        if(view.getChildCount() > 0)
		try {
        // At the top of the list the bar rests fully down at navBarHeight.
        if(firstVisibleItem == 0)
		{
			searchDetailLayout.setY(navBarHeight);
			this.firstVisibleItem = 0;
		} else
		{

			// computeScrollShift must run before the fields below are updated, because it measures
			// against their old values.
			int scrollShift = computeScrollShift(firstVisibleItem, view.getChildAt(0).getTop());
            this.firstVisibleItem = firstVisibleItem;
            firstItemOffset = view.getChildAt(0).getTop();
            // A positive shift slides the bar down toward navBarHeight and a negative one up
            // toward detailScrollLimit, clamped at both ends. With 180, 150 and 30, a shift of -40
            // from Y 180 gives 140, and -200 (at most -150) snaps the bar to 30.
            if(scrollShift >= filterHeight)
            {
                searchDetailLayout.setY(navBarHeight);
            } else if(scrollShift <= -filterHeight)
            {
				searchDetailLayout.setY(detailScrollLimit);
			} else
			{
				if(scrollShift > 0)
				{
					float y = 0;
					if(searchDetailLayout.getY() < navBarHeight)
					{
						y = searchDetailLayout.getY() + (float)scrollShift;
						if(y > (float)navBarHeight)
							searchDetailLayout.setY(navBarHeight);
						else
							searchDetailLayout.setY(y);
					}
				} else
				if(scrollShift < 0  && searchDetailLayout.getY() >= (float)detailScrollLimit)
				{
					float y = searchDetailLayout.getY() + (float)scrollShift;
					if(y < (float)detailScrollLimit)
						searchDetailLayout.setY(detailScrollLimit);
					else
						searchDetailLayout.setY(y);
			    }
		    }
		}
		} catch (Exception e) {
            Log.e("test", "Error e" + e.getMessage());
		}
	}
	
	/**
	 * Estimates how many pixels the content moved since the last call, from the row index and top
	 * offset, with itemHeight as a fixed row height. From row 4 at -100 to row 5 at -20, with
	 * itemHeight 795, it gives -20 - 795 + 100 = -715. A jump of more than one row gives plus or
	 * minus itemHeight, and the untouched start state (0, 0) gives 0.
	 */
	public int computeScrollShift(int firstVisibleItem, int firstItemOffset)
	{
		int scrollShift = 0;
        if(this.firstVisibleItem == 0 && this.firstItemOffset == 0)
			scrollShift = 0;
        else if(firstVisibleItem - this.firstVisibleItem > 1)
			scrollShift = -itemHeight;
        else if(this.firstVisibleItem - firstVisibleItem > 1)
			scrollShift = itemHeight;
        else if(firstVisibleItem > this.firstVisibleItem)
			scrollShift = firstItemOffset - itemHeight - this.firstItemOffset;
        else if(firstVisibleItem == this.firstVisibleItem)
			scrollShift = firstItemOffset - this.firstItemOffset;
        else
			scrollShift = firstItemOffset + itemHeight - this.firstItemOffset;
        return scrollShift;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Reports the activity start and the search screen to Google Analytics before the base class
	 * starts.
	 */
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.trackScreen(TravelDoorConstants.screenSearch);
        super.onStart();
	}

	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
	}
	
	/**
	 * Cached child views of one search row, stored as the row view's tag.
	 */
	static class ViewHolder {

		public TextView titleView;
		public TextView categoryView;
		public TextView distanceView;
        public TextView areaView;
		public RatingBar ratingBar;
		public ImageView imageView;
		public ImageView newStoreView;
        public ImageView newCouponView;
		public Button couponButton;
	}
	
	/**
	 * Decodes a row image on a background thread; the image view is held through a WeakReference
	 * so a pending task does not keep a discarded row alive.
	 */
	class ImageLoadTask extends AsyncTask {

		private Exception loadError;
		private String imagePath;
		private final WeakReference imageRef;
		
		public ImageLoadTask(ImageView imageView) {
            loadError = null;
            imageRef = new WeakReference<ImageView>(imageView);
        }

		protected Bitmap decodeImage(String... args) {
			Bitmap photo = null;
            try {
				imagePath = args[0];
				// The target size depends on the SDK level: 350 above HONEYCOMB_MR2, 160 above
				// GINGERBREAD_MR1, and 130 otherwise.
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
					photo = AppUtils.decodeScaledFile(imagePath, 350, 350);
				else
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
                    photo = AppUtils.decodeScaledFile(imagePath, 160, 160);
                else
                    photo = AppUtils.decodeScaledFile(imagePath, 130, 130);
            }
			catch(Exception e) {
				loadError = e;
            }
			return photo;
		}

		protected Object doInBackground(Object aobj[]) {
			return decodeImage((String[])aobj);
		}

		protected void onPostExecute(Object obj) {
			showImage((Bitmap)obj);
		}

		/**
		 * A decoded bitmap replaces the image if the view still exists. A null bitmap without an
		 * error sets noimage as the background. An error is only logged, and the view keeps the
		 * noimage set by getView.
		 */
		protected void showImage(Bitmap photo) {
			if(loadError == null)
            {
				if(photo != null)
				{
					ImageView imageView = (ImageView)imageRef.get();
                    if(imageView != null)
						imageView.setImageBitmap(photo);
                } else
				{
					Drawable drawable = AppUtils.getDrawableCompat(getResources(), R.drawable.noimage, null);
					ImageView imageView = (ImageView)imageRef.get();
					if(imageView != null)
						imageView.setBackground(drawable);
                }
			} else
			{
				Log.i("Search Activity", (new StringBuilder()).append("Error Catch: ").append(loadError).toString());
            }
        }
    }

}
