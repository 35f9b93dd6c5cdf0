/*
 * Lists the current city's stores whose category is one of the optional tour sub-categories, with
 * one inflated row per store showing rating, category, area, thumbnail, distance and, while a
 * promotion is still valid, a coupon button. loadStoreList loads the stores and the lookup maps
 * from the database, filters the stores through filterOptionalTourStores and builds the rows. Each
 * row's view id is its list position, so a click maps back through storeIds to open the detail
 * screen, and an OK result from that screen rebuilds the list. Distances use the static latitude
 * and longitude, which location callbacks and stored GPS values update and which every instance
 * shares. Thumbnail bitmaps are kept per row so they can be recycled when leaving with back.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Area;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DbQueries;
import com.draledor.traveldoor.utils.StoreQueries;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionalTourActivity extends SlideMenuTabActivity implements LocationListener, OnClickListener
{
	/**
	 * Set to this in onCreate and passed to dialog and helper calls.
	 */
	public Context context;

	private LocationManager locationManager;
	private int selectedId = -1;
	private int savedId;
	private LinearLayout listLayout;
	private LinearLayout itemContainer;
	/**
	 * Filled by loadStoreList and holding only optional tour stores after filtering; onCreate
	 * reads its size, so it is null until the first load.
	 */
	private ArrayList<Store2> stores;
	/**
	 * Store id for each row position; a row's view id is its index into this array.
	 */
	private int[] storeIds;
	/**
	 * Decoded thumbnail for each row position, released by recycleThumbnails.
	 */
	private Bitmap bitmaps[];

	public DataApplication appData;
	/**
	 * Static, so the last known position survives between instances; 0.0 for both means no fix
	 * yet, and onCreate uses that to decide whether to start tracking.
	 */
	public static double latitude = 0.0, longitude = 0.0;

	/**
	 * Binds the header and back button; listLayout and itemContainer point to the same layout, so
	 * clearing one clears the other. A "lan" preference of "001" picks the _jp title, and any
	 * other value picks the _en one.
	 */
	private void initViews() 
	{
		listLayout = (LinearLayout) findViewById(R.id.optional_tour_list1);
		TextView tv=(TextView) findViewById(R.id.optional_tour_text);
		ImageView back=(ImageView)findViewById(R.id.optional_tour_back);
		back.setOnClickListener(this);
		itemContainer = (LinearLayout) findViewById(R.id.optional_tour_list1);
		
		if(appData.getCodePreference("lan").equals("001"))
		{
			tv.setText(getText(R.string.optional_tour_title_jp));
		}
		else
		{
			tv.setText(getText(R.string.optional_tour_title_en));
		}
	}
	
	/**
	 * Shows the localized notice used when no optional tour store is found.
	 */
	private void showEmptyAlert() 
	{
		String msg;
		if(appData.getCodePreference("lan").equals("001"))
		{
			msg=getString(R.string.optional_tour_alert_jp);
		}
		else
		{
			msg=getString(R.string.optional_tour_alert_en);
		}
		AppUtils.showMessageDialog(msg, context);	
	}

	/**
	 * Formats the distance between the current location and the given coordinates.
	 * @param coordinates The coordinates of a store
	 * @return A formatted distance value, or an empty string if no current location is available
	 */
	public String formatDistance(String coordinates)
	{
		String distance = "";
		double lat = latitude, lng = longitude;
		
		// A fix counts only when both values are nonzero, so a position with exactly zero latitude
		// or longitude is treated as unknown and the result stays empty.
		if (lat != 0 && lng != 0)
		{
			double[] storeCoords = AppUtils.parseCoordinatePair(coordinates);
			// A null pair from the parser leaves the result empty instead of failing.
			if (storeCoords != null)
			{
				double dist = AppUtils.getDistanceKm(storeCoords[0], storeCoords[1], lat, lng);
				distance = AppUtils.formatDistance(dist, getResources());
			}
		}
		
		return distance;
	}
	
	/*
	 * Keeps only the stores whose type is one of the optional tour categories.
	 */
	public ArrayList<Store2> filterOptionalTourStores() 
	{
		Resources res = getResources();
		// The count from getOptionalTourCount is handed to getSubCategoryIds, which returns the
		// category ids a store must have to be kept.
		int maxCategoryId = AppUtils.getOptionalTourCount(appData, context, res);
		ArrayList<Store2> nearbyList = new ArrayList<Store2>();
		ArrayList<Integer> categoryIdList = AppUtils.getSubCategoryIds(appData, context, maxCategoryId);
		
		for (int i = 0; i < stores.size(); ++i)
		{
			Store2 store = stores.get(i);
			int storeTypeId = store.getCategoryId();
			
			// Each matching id adds the store once, so a repeated id in categoryIdList would add
			// the same store twice; stores keep their loaded order.
			for (int temp = 0; temp < categoryIdList.size(); ++temp)
			{
				int categoryId = categoryIdList.get(temp);

				if (storeTypeId == categoryId)
				{
					Log.i("", "LCO storebean ID: " + storeTypeId);
					nearbyList.add(store);
				}
			}
		}

		return nearbyList;
	}
	
	public void loadStoreList()
	{
		// Removes the old rows first so that reloading after the detail screen returns does not
		// duplicate them.
		listLayout.removeAllViews();
		
		int cityCode = appData.getNumberPreference("CurrentAppId");
		// Load the objects that we need for each list item.
		HashMap<Integer, CategoryBean> categoryBeans = DbQueries.loadFeatures(this, cityCode);
		HashMap<Integer, CouponBean> couponBeans = DbQueries.loadPromotions(this, cityCode);
		// Lookup maps keyed by category id, store id, area id and store id; a missing key leaves
		// that part of the row blank or zero.
		HashMap<Integer, Area> areaBeans = DbQueries.loadCategories(this);
		HashMap<Integer, Float> reviewBeans = AppUtils.getRatingMap(this);

		// Loads every store of the city and then replaces the list with the filtered one; storeIds
		// and bitmaps are sized to the filtered count, so row index i lines up with both arrays.
		stores = StoreQueries.loadStores(this, cityCode, null);
		stores = filterOptionalTourStores();
		storeIds = new int[stores.size()];
		bitmaps = new Bitmap[stores.size()];
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < stores.size(); i++)
		{
			// Inflated against the container for layout params but attached only at the end
			// through addView.
			View item = inflater.inflate(R.layout.search_item, itemContainer, false);
			RatingBar rating = (RatingBar) item.findViewById(R.id.item_rating);
			TextView type = (TextView) item.findViewById(R.id.item_category);
			TextView title = (TextView) item.findViewById(R.id.item_title);
			TextView distance = (TextView) item.findViewById(R.id.item_distance);
			TextView area = (TextView) item.findViewById(R.id.item_area);
			ImageView iconImage = (ImageView) item.findViewById(R.id.item_image);

			Store2 store = stores.get(i);
			
			CategoryBean categoryBean = categoryBeans.get(store.getCategoryId());
			CouponBean couponBean = couponBeans.get(store.getId());
			Area areaBean = areaBeans.get(store.getAreaId());

			// A store with no rating shows 0 stars.
			Float review = reviewBeans.get(store.getId());
			if (review == null)
				review = 0f;
			
			rating.setRating(review);
			
			if (categoryBean != null)
			{
				type.setText(categoryBean.getName());				
		    }
			
			title.setText(store.getStoreName());

			// Set the Thumbnail
			String url_thumbnail = store.getSmallImage1();
			// Only the first comma-separated name is used, and the path is the store directory for
			// the saved city and language plus that name; for example "a.jpg,b.jpg" gives
			// directory + "a.jpg".
			String[] urls=url_thumbnail.split(",");
			String storeCity = appData.getStringPreferenceOrMinusOne("CityCode");
			String storeLanguage = appData.getCodePreference("lan");

			TravelDoorConstants constants = new TravelDoorConstants();
			String directory = constants.getStoreDirectory(storeCity, storeLanguage);
			String image=directory+urls[0];
			// Kept in bitmaps[i] so it can be recycled later.
			bitmaps[i]=AppUtils.decodeScaledFile(image,350,350);
			iconImage.setImageBitmap(bitmaps[i]);

			// Show the area name.
			String separator = " \u2022 ";
			if (areaBean != null)
				area.setText(separator + areaBean.getAreaName());
			
			// Current time in seconds, compared below with the coupon end timestamp.
			long currentTimeStamp = System.currentTimeMillis() / 1000L;

			// Set up the coupon bundle
			final Bundle bundle = new Bundle();
			bundle.putInt("LCO_Store_id", store.getId()); // KEY: store ID
			bundle.putString("nameStore", store.getStoreName()); // KEY: store name
			if (couponBean != null)
				bundle.putInt("couponId", couponBean.getId()); // KEY: coupon ID
			bundle.putString("couponInfo", store.getCouponInformation()); // KEY: coupon description
			bundle.putString("couponImage", store.getCouponImageUrl()); // KEY: coupon image
			bundle.putString("couponExpiry", store.getExpireDate()); // KEY: coupon expiry
			bundle.putString("couponInfoToShow", store.getCouponInfoToShow()); // KEY: coupon text
			
		    // Without a promotion couponExpiry stays 0, so the time check fails and the coupon
		    // button keeps its layout defaults with no listener. With a promotion, the button is
		    // set up while now is not past the timestamp getEndOfDayTimestamp returns for the
		    // expiry date.
		    long couponExpiry = 0;
		    if (couponBean != null)
				couponExpiry = AppUtils.getEndOfDayTimestamp(couponBean.getExpireDate());
				if (currentTimeStamp <= couponExpiry)
				{
					Button couponBtn = (Button) item.findViewById(R.id.item_coupon);
					if (appData.getCodePreference("lan").equals("001"))
						couponBtn.setText(getText(R.string.promo_jp));
					else
						couponBtn.setText(getText(R.string.promo_en));
					
					//on click of coupon button do the following
					couponBtn.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							Intent i = new Intent(getBaseContext(), CouponActivity.class);
							i.putExtras(bundle);
							startActivity(i);
						}
					});
				}

			// Empty when no location is known yet.
			distance.setText(formatDistance(store.getCoordinate()));
			// The row id is its index, which the click listener uses to look up storeIds.
			item.setId(i);
			itemContainer.addView(item);
			storeIds[i] = store.getId();

			item.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();

					intent.setClass(getApplicationContext(), OptionalTourDetailActivity.class);
					intent.putExtra("LCO_Store_id", storeIds[v.getId()]);
					
					intent.putExtra("FromOptionalTourActivity", true);
					// Request code 1 is matched in onActivityResult, which rebuilds the list on
					// RESULT_OK.
					startActivityForResult(intent, 1); 
				}
			});
		}
	}

	public void recycleThumbnails()
	{
		// Walks one slot per row, which after a load equals the size of bitmaps, and recycles each
		// non-null bitmap; it is called just before finish in onBackPressed.
		if(itemContainer.getChildCount()>0)
		{
			int numberofView=itemContainer.getChildCount();
			for (int i = 0; i < numberofView; i++)
			{
				try
				{
					if (bitmaps[i] != null) 
					{
						bitmaps[i].recycle();
						System.out.println("---Recycle---BookMarkActivity--LCO---");
					}
				}catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void startLocationTracking()
	{
		// With fine location permission, this starts updates and seeds the position from the
		// stored GPS strings. Without it, it asks for the permission with request code 1001 and
		// keeps the old position.
		if (AppUtils.hasFineLocationPermission(this))
		{
			registerLocationUpdates();

			try
			{
				String gpsLatitude = appData.getGpsLocationLatitude();
				String gpsLongitude = appData.getGpsLocationLongitude();
				
				// Empty strings are skipped and parse failures are caught, so either value can
				// keep its previous value.
				if (gpsLatitude.length() > 0)
					latitude = Double.parseDouble(gpsLatitude);
				if (gpsLongitude.length() > 0)
					longitude = Double.parseDouble(gpsLongitude);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			ActivityCompat.requestPermissions(this, TravelDoorConstants._requiredMarashmallowPermissions, 1001);
		}
	}
	
	public void registerLocationUpdates()
	{
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 

	    // Asks for updates at most every 5000 ms and 10 m; the network provider is added only when
	    // a network is available.
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
	    if (AppUtils.isNetworkAvailable(context))
	    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		System.out.println("gps location latitude "+location.getLatitude());
		// Updates the shared static position; rows already shown keep the distance computed when
		// they were built.
		latitude = location.getLatitude();
		System.out.println("gps location longitude "+location.getLongitude());
		longitude = location.getLongitude();
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    switch(requestCode)
	    {
	    case 1:
	    	// Only request 1 from the detail screen is handled; on RESULT_OK the whole list is
	    	// rebuilt, re-reading the stores and recomputing distances.
	    	if (resultCode == RESULT_OK)
	    	{
				View startview = new View(OptionalTourActivity.this);
				if(selectedId!=-1)
				{
					startview.setId(selectedId);
				}
				else
				{
					startview.setId(savedId);
				}
				System.out.println("v.getID() = " + startview.getId());

				loadStoreList();	    		
	    	}
	    	break;
	    }
	}
	
	@Override
	public void onBackPressed() 
	{
		// Frees the row thumbnails before finishing.
		recycleThumbnails();		
		finish();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// locationManager is set only after updates were registered, hence the null check; this
		// class registers again only from onCreate.
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		switch (v.getId()) 
		{
		// The header back image acts like the back key, so it also recycles thumbnails.
		case R.id.optional_tour_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optional_tour);
		
		appData = (DataApplication) getApplication();
		appData.setReady(false);
		context = this;
			
		// Tracking starts only while no instance has recorded a position.
		if (latitude == 0 && longitude == 0)
			startLocationTracking();
		initViews();

		// Must run after initViews, which sets listLayout and itemContainer.
		loadStoreList();
		// Relies on loadStoreList having filled stores.
		if (stores.size() == 0)
			showEmptyAlert();

		sendEvent("pages", TravelDoorConstants.screenOptionalTour, "");
	}

	@Override
	protected void onStart()
	{
		// Reports the screen start to analytics and tracks the screen before the superclass start.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenOptionalTour);
		
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
