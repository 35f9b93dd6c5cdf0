/*
 * Keeps the app's state for its whole run. onCreate stores the instance for getInstance, opens one
 * private SharedPreferences file, creates the analytics tracker and sends a new-session app view,
 * then tries to start the GPS service. Nearly every other method is a getter or setter over that
 * file. Each setter commits synchronously, and each getter returns a fixed default when its key
 * was never written. Because the file is opened in onCreate, no accessor may run before onCreate.
 * A separate in-memory list holds activities that finishActivities closes together.
 */
package com.draledor.traveldoor.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.draledor.island.R;
import com.draledor.traveldoor.GPSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stores some state across the whole app
 */
public class DataApplication extends MultiDexApplication {
	/**
	 * Keys for the trackers map: getTracker builds one tracker per distinct value, and every type
	 * is created with the same tracking id, so they differ only as separate tracker objects.
	 */
	public enum TrackerType {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

	/**
	 * Set once in onCreate through getTracker(APP_TRACKER), so it is the same object cached in
	 * trackers under that key.
	 */
	private static Tracker appTracker;
	/**
	 * Assigned in onCreate, so getInstance returns null until the application has been created.
	 */
	private static DataApplication instance;
	/**
	 * These public static fields live only in memory, are read and written directly by any class,
	 * and go back to these initial values whenever the process restarts.
	 */
	public static boolean showRatingPrompt = false;
	public static String pendingDeepLink = "";
	public static boolean restartRequired = false;
	public static int launchCount = 0;
	public static boolean locationEnabled = false;

	/**
	 * Opened in onCreate; every accessor dereferences it, so a call made before onCreate throws
	 * NullPointerException.
	 */
	SharedPreferences preferences;
	/**
	 * Shared by the helper methods: each one replaces it with a fresh editor from edit() and then
	 * commits it, so it only ever holds the most recent editor.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Filled by addActivity and emptied by finishActivities; it lives only in memory and is
	 * created in onCreate.
	 */
	private ArrayList<Activity> activities;
	/**
	 * Stays null until startGpsService runs with fine-location permission. Once set, it blocks
	 * further starts, and the lifecycle callbacks reuse it to stop and restart the same service.
	 */
	Intent gpsIntent;
    GpsServiceLifecycleCallbacks gpsCallbacks;

	private final String firstRegisterKey = "first_register";
	private final String kindVersionKey = "KIND_VERSION";
	private final String petrolVersionKey = "PETROL_VERSION";
	private final String productVersionKey = "PRODUCT_VERSION";
	private final String areaVersionKey = "AREA_VERSION";
	/**
	 * Holds the same string that setUserName writes as a literal, so a change to one must be made
	 * to the other as well.
	 */
	private final String userNameKey = "USER_NAME";
	private final String passwordKey = "PASS_WORD";
	private final String userIdKey = "USER_ID";
	private final String pushSettingKey = "PUSH_SETTING_FLG";

	/**
	 * In-memory only and true by default, so it is true again after every process restart whatever
	 * was set before.
	 */
	private boolean ready = true;
	/**
	 * In-memory only; setSelectedCityId writes it and nothing persists it to the preferences file.
	 */
	private String selectedCityId;
	/**
	 * In-memory like the activity list it belongs to: while it is non-empty, Back finishes every
	 * tracked activity.
	 */
	private String activityFlag = "";
	/**
	 * Filled lazily by getTracker, whose synchronized modifier keeps two threads from creating two
	 * trackers for the same type.
	 */
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

	public DataApplication() {
		super();
	}

	/**
	 * Synchronized on the class and returns whichever instance onCreate stored last, which is null
	 * before onCreate.
	 */
	public static synchronized DataApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		Log.d("DataApplication", "onCreate()");

		super.onCreate();
		// Stored right after super.onCreate so getInstance is non-null for everything that runs
		// from here on.
		instance = this;

		// Every accessor in this class reads and writes this one file, so
		// renaming it leaves all previously stored values behind.
		preferences = getSharedPreferences("blogKey", MODE_PRIVATE);
		activities = new ArrayList<Activity>();

		// Obtained through getTracker so the tracker is also cached in the map, and a later
		// getTracker(APP_TRACKER) returns this same object.
		appTracker = getTracker(TrackerType.APP_TRACKER);
		appTracker.enableAdvertisingIdCollection(true);
		// Runs on every process start, so each cold start is reported as a new session.
		appTracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
		// Called last, so the preferences and trackers already exist when the service and its
		// lifecycle callbacks are set up.
		startGpsService();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Gets the {@link Tracker} for the given type, creating it on first use.
	 * @return tracker
     */
	synchronized public Tracker getTracker(TrackerType trackerId) {
		if (!trackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.getLogger().setLogLevel(0);
			Tracker t = analytics.newTracker(TravelDoorConstants.analyticsTrackingIdMain);
			trackers.put(trackerId, t);

		}
		return trackers.get(trackerId);
	}


	/**
	 * Defaults to true when the key is absent, unlike the named boolean getters below, which
	 * mostly default to false. A key never written therefore reads as true here.
	 */
	public Boolean getBooleanValue(String key) {
		return preferences.getBoolean(key, true);
	}

	/**
	 * Writes through the shared editor field; commit blocks until the value is on disk.
	 */
	public void setBooleanValue(String key, Boolean b) {
		editor = preferences.edit();
		editor.putBoolean(key, b);
		editor.commit();
	}

	/**
	 * Only sets the in-memory flag; nothing writes it to preferences.
	 */
	public void setReady(boolean b) {
		ready = b;
	}

	public boolean isReady() {
		return ready;
	}

	public void setLastVersionCode(int i) {
		preferences.edit().putInt("LAST_VERSION_CODE", i).commit();
	}

	public String getUuid() {
		return preferences.getString("UUID", "");
	}

	public void setUuid(String uuid) {
		preferences.edit().putString("UUID", uuid).commit();
	}
	
	/**
	 * Returns 0 until setLastVersionCode has stored a value, so 0 means that no version was
	 * recorded.
	 */
	public int getLastVersionCode() {
		return preferences.getInt("LAST_VERSION_CODE", 0);
	}

	public void setFirstBoot(int i) {
		preferences.edit().putInt("FIRST_BOOT", i).commit();
	}

	/**
	 * Returns 0 when no date was stored; the primitive default is boxed into a Long.
	 */
	public Long getPreviousBootDate() {
		return preferences.getLong("PREVIOUS_BOOT_DATE", 0);
	}

	/**
	 * The Long is unboxed by putLong, so date must be non-null.
	 */
	public void setPreviousBootDate(Long date) {
		preferences.edit().putLong("PREVIOUS_BOOT_DATE", date).commit();
	}

	public int getFirstBoot() {
		return preferences.getInt("FIRST_BOOT", 0);
	}

	public int getTabPosition() {
		return preferences.getInt("TAB_POSITION", 0);
	}

	public int getVisitFrequency() {
		return preferences.getInt("VISITFREQUENCY", 0);
	}

	public void setReviewFlag(int flg) {
		preferences.edit().putInt("REVIEWFLG", flg).commit();
	}

	public int getReviewFlag() {
		return preferences.getInt("REVIEWFLG", 0);
	}

	/**
	 * Returns "12:00" until a pickup time is saved; the return-time getter uses the same default.
	 */
	public String getCarPickupTime() {
		return preferences.getString("CAR_PICKUP_TIME", "12:00");
	}

	public void setCarPickupTime(String toTime) {
		preferences.edit().putString("CAR_PICKUP_TIME", toTime).commit();

	}

	public String getCarReturnTime() {
		return preferences.getString("CAR_RETURN_TIME", "12:00");
	}

	public void setCarReturnTime(String toTime) {
		preferences.edit().putString("CAR_RETURN_TIME", toTime).commit();

	}

	public void setTabPosition(int tabIndex) {
		preferences.edit().putInt("TAB_POSITION", tabIndex).commit();

	}

	public void setVisitFrequency(int vFrequency) {
		preferences.edit().putInt("VISITFREQUENCY", vFrequency).commit();

	}

	public void setAdvDisplay(boolean isDisplayed) {
		preferences.edit().putBoolean("ADV_DISPLAY", isDisplayed).commit();

	}

	public void setUserName(String userName) {
		preferences.edit().putString("USER_NAME", userName).commit();

	}

	/**
	 * The key must stay spelled exactly as written, because the getter reads the same literal and
	 * stored values exist only under that key.
	 */
	public void setRegisteredFavoriteStoreIds(String favoriteStoreIds) {
		preferences.edit().putString("REGISTERD_FAVORETE_STORE_IDS", favoriteStoreIds).commit();

	}

	public String getRegisteredFavoriteStoreIds() {
		return preferences.getString("REGISTERD_FAVORETE_STORE_IDS", "");
	}

	public void setUnregisteredFavoriteStoreIds(String favoriteStoreIds) {
		preferences.edit().putString("UNREGISTERD_FAVORETE_STORE_IDS", favoriteStoreIds).commit();

	}

	public String getUnregisteredFavoriteStoreIds() {
		return preferences.getString("UNREGISTERD_FAVORETE_STORE_IDS", "");
	}

	public void setUpdateLocationForPush(boolean isUpdate) {
		preferences.edit().putBoolean("UPDATE_LOCATION_FOR_PUSH", isUpdate).commit();
	}

	public boolean isUpdateLocationForPush() {
		return preferences.getBoolean("UPDATE_LOCATION_FOR_PUSH", false);
	}

	public void setIsFromTopActivity(boolean isFromTopActivity) {
		preferences.edit().putBoolean("IS_FROM_TOP_ACTIVITY", isFromTopActivity).commit();
	}

	public void setFromStore(boolean isFromStore) {
		preferences.edit().putBoolean("IS_FROM_STORE", isFromStore).commit();
	}

	public void setFirstEntered(boolean isFirstEntered) {
		preferences.edit().putBoolean("FIRST_ENTERED", isFirstEntered).commit();
	}

	/**
	 * Reads the same POST_GPS_DATA key that setPostGpsData writes, and returns false until it has
	 * been set.
	 */
	public boolean isPostGpsData() {
		return preferences.getBoolean("POST_GPS_DATA", false);
	}

	/**
	 * The count is stored as a String, so callers parse it themselves; the getter returns "" when
	 * nothing has been stored.
	 */
	public void setUnregisteredCouponCount(String count) {
		preferences.edit().putString("UNREGISTERD_COUPON_COUNT", count).commit();
	}

	public String getUnregisteredCouponCount() {
		return preferences.getString("UNREGISTERD_COUPON_COUNT", "");
	}

	/**
	 * Comma-separated ids of the used coupons already sent to the server.
	 */
	public void setCouponIds(String couponIds) {
		preferences.edit().putString("COUPON_IDS", couponIds).commit();
	}

	public String getCouponIds() {
		return preferences.getString("COUPON_IDS", "");
	}

	/**
	 * Comma-separated ids of the used coupons still to be sent.
	 */
	public void setTempCouponIds(String couponIds) {
		preferences.edit().putString("TEMP_COUPON_IDS", couponIds).commit();
	}

	public String getTempCouponIds() {
		return preferences.getString("TEMP_COUPON_IDS", "");
	}

	public void setIsFromAddInActivity(boolean isFromActivity) {
		preferences.edit().putBoolean("IS_FROM_ADD_IN_ACTIVITY", isFromActivity).commit();
	}

	public void setPostGpsData(boolean post) {
		preferences.edit().putBoolean("POST_GPS_DATA", post).commit();
	}
	
	/**
	 * Writes any string value under any caller-given key, whatever the parameter names say.
	 */
	public void commitStringPreference(String blogKey, String cityId) {
		editor = preferences.edit();
		editor.putString(blogKey, cityId);
		editor.commit();

	}

	public void setSkmapVersion(String skmapVersion) {
		preferences.edit().putString("SKMAP_VERSION", skmapVersion).commit();

	}

	public String getSkmapVersion() {
		return preferences.getString("SKMAP_VERSION", "");
	}

	/**
	 * Returns false until setIsReturn has stored a value.
	 */
	public boolean isReturn() {
		return preferences.getBoolean("IS_RETURN", false);
	}


	public void setDeparturePlaceId(String departureId) {
		preferences.edit().putString("DEPARTURE_PLACE_ID", departureId).commit();
	}
	
	/**
	 * 
	 * @return departurePlaceId
     */
	public String getDeparturePlaceId() {
		return preferences.getString("DEPARTURE_PLACE_ID", "");
	}

	public void setDestinationPlaceId(String destinationId) {
		preferences.edit().putString("DESTINATION_PLACE_ID", destinationId).commit();
	}

	/**
	 * 
	 * @return destinationPlaceId
     */
	public String getDestinationPlaceId() {
		return preferences.getString("DESTINATION_PLACE_ID", "");
	}

	public void setDepartureDate(String departureDate) {
		preferences.edit().putString("DEPARTURE_DATE", departureDate).commit();
	}
	
	public String getDepartureDate() {
		return preferences.getString("DEPARTURE_DATE", "");
	}

	public void setDestinationDate(String destinationDate) {
		preferences.edit().putString("DESTINATION_DATE", destinationDate).commit();
	}
	
	public String getDestinationDate() {
		return preferences.getString("DESTINATION_DATE", "");
	}

	/**
	 * When nothing is stored, the default is read from a string resource on each call, so it
	 * follows the resources active at that moment.
	 */
	public String getCurrencySymbol() {
		return preferences.getString("CURRENCY_SYMBOL", (String) getText(R.string.flight_ticket_result_currency_jp));
	}

	public void setCurrencySymbol(String symbol) {
		preferences.edit().putString("CURRENCY_SYMBOL", symbol).commit();

	}

	/**
	 * Defaults to true, so a symbol is placed on the left until a setting says otherwise.
	 */
	public boolean isCurrencySymbolLeft() {
		return preferences.getBoolean("CURRENCY_SYMBOL_LEFT", true);

	}

	public void setCurrencySymbolLeft(boolean isLeft) {
		preferences.edit().putBoolean("CURRENCY_SYMBOL_LEFT", isLeft).commit();

	}

	public void setCurrencyDecimalDigit(int digit) {
		preferences.edit().putInt("CURRENCY_DECIMAL_DIGIT", digit).commit();
	}


	/**
	 * Like the currency symbol, the default comes from a string resource and is read on every
	 * call.
	 */
	public String getCurrencyThousandSeparator() {
		return preferences.getString("CURRENCY_THOUSAND_SEPARATOR", (String) getText(R.string.flight_ticket_result_thousand_seperator));
	}

	public void setCurrencyThousandSeparator(String separator) {
		preferences.edit().putString("CURRENCY_THOUSAND_SEPARATOR", separator).commit();

	}

	public void setCurrencyDecimalSeparator(String separator) {
		preferences.edit().putString("CURRENCY_DECIMAL_SEPARATOR", separator).commit();

	}

	/**
	 * Falls back to the Japan currency constant until a code is saved.
	 */
	public String getCurrencyCode() {
		return preferences.getString("CURRENCY_CODE", TravelDoorConstants.currencyJapan);
	}

	public void setCurrencyCode(String code) {
		preferences.edit().putString("CURRENCY_CODE", code).commit();

	}

	/**
	 * Country code of the travel-price market (car hire search).
	 */
	public String getMarket() {
		return preferences.getString("MARKET", TravelDoorConstants.countryCodeJapan);
	}

	public String getBookingDetail() {
		return preferences.getString("BOOKING_DETAIL", "");
	}

	public void setBookingDetail(String skyscannerKey) {
		preferences.edit().putString("BOOKING_DETAIL", skyscannerKey).commit();
	}

	public String getAgentJson() {
		return preferences.getString("AGENT_JSON", "");
	}

	public void setAgentJson(String agentJson) {
		preferences.edit().putString("AGENT_JSON", agentJson).commit();

	}

	public String getBookingOptionsJson() {
		return preferences.getString("BOOKING_OPTIONS_JSON", "");
	}

	public void setBookingOptionsJson(String BookingOptionsJson) {
		preferences.edit().putString("BOOKING_OPTIONS_JSON", BookingOptionsJson).commit();
	}

	/**
	 * A search defaults to one adult and no children or infants, because only ADULT_NUM defaults
	 * to 1.
	 */
	public int getAdultNum() {
		return preferences.getInt("ADULT_NUM", 1);
	}

	public void setAdultNum(int adultNum) {
		preferences.edit().putInt("ADULT_NUM", adultNum).commit();
	}

	public int getChildNum() {
		return preferences.getInt("CHILD_NUM", 0);
	}

	public void setChildNum(int childNum) {
		preferences.edit().putInt("CHILD_NUM", childNum).commit();
	}

	public int getInfantNum() {
		return preferences.getInt("INFANT_NUM", 0);
	}

	public void setInfantNum(int infantNum) {
		preferences.edit().putInt("INFANT_NUM", infantNum).commit();
	}

	/**
	 * Returns "Economy" when no cabin class has been stored.
	 */
	public String getCabinClass() {
		return preferences.getString("CABIN_CLASS", "Economy");

	}

	public void setCabinClass(String cabinClass) {
		preferences.edit().putString("CABIN_CLASS", cabinClass).commit();

	}

	public boolean isDirect() {
		return preferences.getBoolean("IS_DIRECT", false);
	}

	public void setDirect(boolean isDirect) {
		preferences.edit().putBoolean("IS_DIRECT", isDirect).commit();

	}

	public void setIsReturn(boolean isReturn) {
		preferences.edit().putBoolean("IS_RETURN", isReturn).commit();

	}

	public String getDepartureAirportName() {
		return preferences.getString("DEPARTURE_AIRPORT_NAME", "");
	}

	public void setDepartureAirportName(String departureAirportName) {
		preferences.edit().putString("DEPARTURE_AIRPORT_NAME", departureAirportName).commit();

	}

	public String getDestinationAirportName() {
		return preferences.getString("DESTINATION_AIRPORT_NAME", "");
	}

	public void setDestinationAirportName(String destinationAirportName) {
		preferences.edit().putString("DESTINATION_AIRPORT_NAME", destinationAirportName).commit();
	}

	// *** Hotel section*****************
	public String getHotelCheckinDate() {
		return preferences.getString("HOTEL_CHECKIN_DATE", "");
	}

	public void setHotelCheckinDate(String hotelCheckinDate) {
		preferences.edit().putString("HOTEL_CHECKIN_DATE", hotelCheckinDate).commit();
	}

	public String getHotelCheckoutDate() {
		return preferences.getString("HOTEL_CHECKOUT_DATE", "");
	}

	public void setHotelCheckoutDate(String hotelCheckoutDate) {
		preferences.edit().putString("HOTEL_CHECKOUT_DATE", hotelCheckoutDate).commit();
	}
	

	/**
	 * Rooms and guests both default to 1 for a hotel search that has not been set up yet.
	 */
	public int getHotelRoom() {
		return preferences.getInt("HOTEL_ROOM", 1);
	}

	public void setHotelRoom(int hotelRoom) {
		preferences.edit().putInt("HOTEL_ROOM", hotelRoom).commit();
	}

	public int getHotelGuest() {
		return preferences.getInt("HOTEL_GUEST", 1);
	}

	/**
	 * Writes HOTEL_GUEST whatever the parameter is named.
	 */
	public void setHotelGuest(int hotelRoom) {
		preferences.edit().putInt("HOTEL_GUEST", hotelRoom).commit();
	}

	public String getHotelSearchId() {
		return preferences.getString("HOTEL_SEARCH_ID", "");

	}

	public void setHotelSearchId(String hotelSearchId) {
		preferences.edit().putString("HOTEL_SEARCH_ID", hotelSearchId).commit();
	}

	public String getHotelSearchName() {
		return preferences.getString("HOTEL_SEARCH_NAME", "");

	}

	public void setHotelSearchName(String hotelSearchName) {
		preferences.edit().putString("HOTEL_SEARCH_NAME", hotelSearchName).commit();
	}

	// gps
	public String getGpsLocationLongitude() {
		// Coordinates are stored as strings and default to "", so callers must handle the empty
		// case before parsing.
		return preferences.getString("GPS_LOCATION_LONGITUDE", "");
	}

	public void setGpsLocationLongitude(String longitude) {
		preferences.edit().putString("GPS_LOCATION_LONGITUDE", longitude).commit();
	}
	
	public String getGpsLocationLatitude() {
		return preferences.getString("GPS_LOCATION_LATITUDE", "");
	}

	public void setGpsLocationLatitude(String latitude) {
		preferences.edit().putString("GPS_LOCATION_LATITUDE", latitude).commit();
	}
	
	public void setGpsLocations(String locations) {
		// Logs the full location string at debug level on every write.
		Log.d("DataApplication", "setGPSLocations: " + locations);
		preferences.edit().putString("GPSLocations", locations).commit();
	}
	
	public String getGpsLocations() {
		// Reads the key twice, once for the log line and once for the return value.
		Log.d("DataApplication", "getGPSLocations: " + preferences.getString("GPSLocations", ""));
		return preferences.getString("GPSLocations", "");
	}

	// ***Car section*********************
	public String getCarPickupLocation() {
		return preferences.getString("CAR_PICKUP_LOCATION", "");
	}

	public void setCarPickupLocation(String carPickupLocation) {
		preferences.edit().putString("CAR_PICKUP_LOCATION", carPickupLocation).commit();
	}

	public String getCarPickupLocationId() {
		return preferences.getString("CAR_PICKUP_LOCATION_ID", "");
	}

	public void setCarPickupLocationId(String carPickupId) {
		preferences.edit().putString("CAR_PICKUP_LOCATION_ID", carPickupId).commit();
	}

	public String getCarReturnLocation() {
		return preferences.getString("CAR_RETURN_LOCATION", "");
	}

	public void setCarReturnLocation(String carReturnLocation) {
		preferences.edit().putString("CAR_RETURN_LOCATION", carReturnLocation).commit();
	}

	public String getCarReturnLocationId() {
		return preferences.getString("CAR_RETURN_LOCATION_ID", "");
	}

	public void setCarReturnLocationId(String carReturnId) {
		preferences.edit().putString("CAR_RETURN_LOCATION_ID", carReturnId).commit();
	}

	public String getCarPickupDate() {
		return preferences.getString("CAR_PICKUP_DATE", "");
	}

	public void setCarPickupDate(String pickupDate) {
		preferences.edit().putString("CAR_PICKUP_DATE", pickupDate).commit();
	}

	public String getCarReturnDate() {
		return preferences.getString("CAR_RETURN_DATE", "");
	}

	public void setCarReturnDate(String returnDate) {
		preferences.edit().putString("CAR_RETURN_DATE", returnDate).commit();
	}

	public int getCarDriverAge() {
		// Returns 30 until a driver age is saved.
		return preferences.getInt("CAR_DRIVER_AGE", 30);
	}

	public void setCarDriverAge(int driverAge) {
		preferences.edit().putInt("CAR_DRIVER_AGE", driverAge).commit();
	}

	public String getGcmRegId() {
		return preferences.getString("GCM_REG_ID", "");

	}

	public void setGcmRegId(String gcmRegId) {
		preferences.edit().putString("GCM_REG_ID", gcmRegId).commit();
	}

	public int getGcmRegVer() {
		return preferences.getInt("GCM_REG_VER", 0);

	}

	public void setGcmRegVer(int gcmRegVer) {
		preferences.edit().putInt("GCM_REG_VER", gcmRegVer).commit();
	}

	public void setPushNotificationSojournTime(Long sojournTime) {
		// The sojourn-time and id keys are spelled "NORTIFICATION" while LAST_PUSH_NOTIFICATION_ID
		// is spelled "NOTIFICATION". They are distinct entries, and renaming any of them would
		// leave the stored values behind.
		preferences.edit().putLong("PUSH_NORTIFICATION_SOJOURN_TIME", sojournTime).commit();

	}

	public Long getPushNotificationSojournTime() {
		return preferences.getLong("PUSH_NORTIFICATION_SOJOURN_TIME", 0);
	}

	public int getPushNotificationId() {
		return preferences.getInt("PUSH_NORTIFICATION_ID", 0);
	}

	public void setLastPushNotificationId(int i) {
		preferences.edit().putInt("LAST_PUSH_NOTIFICATION_ID", i).commit();
	}

	public int getLastPushNotificationId() {
		return preferences.getInt("LAST_PUSH_NOTIFICATION_ID", 0);
	}

	public void setPushNotificationId(int i) {
		preferences.edit().putInt("PUSH_NORTIFICATION_ID", i).commit();
	}

	public void setSelectedCityId(String id) {
		selectedCityId = id;
	}

	/**
	 * Returns the live list itself, not a copy, so callers that change it change this object's
	 * state directly.
	 */
	public ArrayList<Activity> getActivities() {
		return activities;
	}

	public boolean hasActivityFlag() {
		// Any non-empty flag counts as set. Since length() is called on it, setActivityFlag must
		// not be given null.
		return activityFlag.length() > 0;
	}

	public void setActivityFlag(String flag) {
		activityFlag = flag;
	}

	public void addActivity(Activity activity) {
		// Adding does not check for duplicates, so an activity added twice is finished twice by
		// finishActivities.
		activities.add(activity);
	}

	public void removeActivity(int i) {
		// Removes by position, so callers must know the index, and an index outside the list
		// throws IndexOutOfBoundsException.
		activities.remove(i);
	}

	/**
	 * Finishes the activities in insertion order, then clears the list so it keeps no reference to
	 * finished activities.
	 */
	public void finishActivities() {
		Activity ac;
		Iterator<Activity> iterator = activities.iterator();
		while (iterator.hasNext()) {
			ac = iterator.next();
			ac.finish();
		}

		activities.clear();
	}

	public void wishRankingList(String wishRankingList, String time) {
		// Builds one entry per time value. For example, time "week" stores under
		// "WISH_RANKING_LIST_week", and getWishRankingList("week") reads it back.
		preferences.edit().putString("WISH_RANKING_LIST_" + time, wishRankingList).commit();
	}

	public String getWishRankingList(String time) {
		return preferences.getString("WISH_RANKING_LIST_" + time, "");
	}

	/**
	 * This field is public and not final, so reassigning it moves where both setNearbyStores and
	 * getNearbyStores read and write.
	 */
	public String nearbyStoresKey = "NEARBY_STORES_TOUPDATE";

	public void setNearbyStores(String Nearbystores) {
		editor = preferences.edit();
		editor.putString(nearbyStoresKey, Nearbystores);
		editor.commit();
	}

	public String getNearbyStores() {

		return preferences.getString(nearbyStoresKey, "");

	}
	public void setCityLanguage(String lang) {
		preferences.edit().putString("CITY_LANGUAGE", lang).commit();
	}
	
	public String getCityLanguage() {
		return preferences.getString("CITY_LANGUAGE", "");
	}

	/**
	 * This writer and the many aliases below behave the same: a fresh editor goes into the shared
	 * field, gets one value and is committed synchronously.
	 */
	public void writeStringPreference(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void writeIntPreference(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void storeIntPreference(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	

	public void saveStringPreference(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void saveIntPreference(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void commitIntPreference(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void setIntPreference(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void putIntPreference(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void putStringPreference(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
		
	/**
	 * The key-based readers differ only in their defaults. Int readers return 0 and string readers
	 * return "", except getCodePreference ("001") and the two OrMinusOne readers (-1 and "-1"). A
	 * key stored as one type and read as another throws ClassCastException.
	 */
	public int getIntPreference(String key) {
		return preferences.getInt(key, 0);
	}
	
	public String getStringPreference(String key) {
		return preferences.getString(key, "");
	}

	public int getNumberPreference(String key) {
		return preferences.getInt(key, 0);
	}

	public int getCountPreference(String key) {
		return preferences.getInt(key, 0);
	}
	
	public String getTextPreference(String key) {
		return preferences.getString(key, "");
	}
	
	public String getCodePreference(String key) {
		return preferences.getString(key, "001");
	}

	public String getStringPreferenceOrMinusOne(String key) {
		// The "-1" default lets a caller tell a missing key apart from a stored empty string.
		return preferences.getString(key, "-1");
	}
	
	public int getIntPreferenceOrMinusOne(String key) {
		// Returns -1 when the key is absent, so a stored 0 can be told apart from no value at all.
		return preferences.getInt(key, -1);
	}

	public String getStringValue(String key) {
		return preferences.getString(key, "");
	}

	public int getIntValue(String key) {
		return preferences.getInt(key, 0);
	}

	public int getNumberValue(String key) {
		return preferences.getInt(key, 0);
	}

	/**
	 * Save string key values into shared preferences
	 * @param key key string to set the values
	 * @param value actual string value
	 */
	public void putStringValue(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void storeStringValue(String key, String value) {
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Save integer key values into shared preferences
	 * @param key key string to set the values
	 * @param value actual int value
	 */
	public void putIntValue(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void storeIntValue(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public int getCountValue(String key) {
		return preferences.getInt(key, 0);
	}

	public String getTextValue(String key) {
		return preferences.getString(key, "");
	}
	
	/**
	 * Does nothing without fine-location permission, and gpsIntent then stays null, so a later
	 * call can still start the service. After one successful start, further calls only log, so the
	 * service is started once and the callbacks are registered once.
	 */
	public void startGpsService() {
        Log.i("DataApplication", "GPS Start Service Called!");
        if(AppUtils.hasFineLocationPermission(this)) {

            if (gpsIntent == null) {
                gpsIntent = new Intent ( getApplicationContext(), GPSService. class );
                startService( gpsIntent);
                // The callbacks get the same intent that started the service, so their stopService
                // and startService calls act on this service.
                gpsCallbacks = new GpsServiceLifecycleCallbacks(this, gpsIntent);
                registerActivityLifecycleCallbacks(gpsCallbacks);
            } else {
                Log.d("DataApplication", "GPSServiceIntent NOT NULL... don't call start service");
            }
        }
	}

}
