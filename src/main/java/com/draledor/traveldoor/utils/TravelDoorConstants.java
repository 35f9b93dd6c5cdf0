/*
 * Holds the app's shared settings as public static fields and builds the storage paths on disk.
 * The settings cover sizes, alpha values, geographic factors, message text, service keys, screen
 * names, contact addresses, agency ids, tracking ids, ad unit ids and permission lists. Every path
 * helper starts from getAppStorageDirectory, which picks the base folder again at each call, so
 * all returned paths share one root. Most fields are not final, so any code may reassign them at
 * run time and every later reader sees the new value. Only the two permission arrays are final,
 * and even their elements can still be replaced.
 */
package com.draledor.traveldoor.utils;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class TravelDoorConstants {
	/**
	 * Begins with a slash so it can be appended straight onto a directory path without adding a
	 * separator; the leading dot follows the usual Unix rule for hidden folder names.
	 */
	public static String appFolderName = "/.islandtime";
	
	public static int iconSizeSmall = 150;
	public static int iconSizeLarge = 200;
	public static int markerSizeSmall = 40;
	public static int markerSizeLarge = 60;
	
	public static int paddingSmall = 50;
	public static int paddingMedium = 50;
	public static int bannerHeight = 60;
	public static int bannerWidth = 60;
	
	/**
	 * Alpha on the 0 to 255 scale: alphaMax is fully opaque, and alphaLow gives 155 / 255 ≈ 0.61,
	 * about 61 percent opacity.
	 */
	public static int alphaLow = 155;
	public static int alphaMax = 255;

	/**
	 * This is pi / 180, so multiplying an angle in degrees by it gives radians: 90 × 0.0174533 ≈
	 * 1.5708, which is pi / 2.
	 */
	public static double degreesToRadians = 0.017453292519943295;
	/**
	 * The equatorial radius of the Earth in kilometres; multiplying a central angle in radians by
	 * it gives an arc length, e.g. 0.01 rad × 6378.137 ≈ 63.78 km.
	 */
	public static double earthRadiusKm = 6378.137;
	
	public static String wifiRequiredMessage = "you must select wifi";
	public static String wifiImageName = "wifi.png";
	public static String deletingMessage = "Deleting ...";
	
	public static String apiSecretKey = "YOUR_API_SECRET_KEY";
	/**
	 * Starts and ends with a slash so it can sit between a host and an endpoint name without extra
	 * separators.
	 */
	public static String apiVersionPath = "/v1.0/";
	/**
	 * The country and currency values follow the two- and three-letter ISO code forms.
	 */
	public static String countryCodeJapan = "JP";
	public static String currencyJapan = "JPY";
	/**
	 * The two locale strings use different forms: localeJapan uses the underscore form that
	 * java.util.Locale prints, while localeUk uses the hyphenated language tag form, so each must
	 * go where its own form is expected.
	 */
	public static String localeJapan = "ja_JP";
	public static String localeUk = "en-GB";
	public static String outboundLabel = "Outbound";
	public static String inboundLabel = "Inbound";
	
	public static String apiKeyPrimary = "YOUR_API_KEY_PRIMARY";
	public static String apiKeySecondary = "YOUR_API_KEY_SECONDARY";
	public static String analyticsTrackingIdMain = "YOUR_TRACKING_ID_MAIN";	
	public static String appPackageName = "com.example-app.islandtime";
	
	/**
	 * Screen names are plain strings: the text itself is what callers receive, so editing a value
	 * changes what every user of that field gets, while renaming a field changes nothing at run
	 * time.
	 */
	public static String screenListPeople = "List People";
	public static String screenDefaultSpotDetails = "Default Spot Details";
	public static String screenTop = "Top";
	public static String screenAddIn = "Add-in";
	public static String screenFeedback = "Feedback";
	public static String screenInformation = "Information";
	public static String screenMap = "Map";
	
	public static String screenCountryOverview = "Country Overview";
	public static String screenCountryOverviewDetail = "Country Overview Detail";
	public static String screenPeopleDetail = "People Detail";
	public static String screenAddComment = "Add Comment";
	public static String screenArea = "Area";
	public static String screenListCategory = "List Category";
	public static String screenListStore = "List Store";
	public static String screenDraft = "Draft";
	public static String screenUpdate = "Update";
	
	public static String screenPointCoupon = "Point Coupon";
	public static String screenStoreCoupon = "Store Coupon";
	public static String screenBookmark = "Bookmark";
	public static String screenFavoriteStore = "Favorite Store";
	public static String screenTraffic = "Traffic";
	public static String screenCouponList = "Coupon List";
	public static String screenCouponDetail = "Coupon Detail";
	public static String screenCouponExplanation = "Coupon Explanation";
	public static String screenGiftDetail = "Gift Detail";
	public static String screenAddStore = "Add Store";
	public static String screenShareSpotDetail = "Share Spot Detail";
	public static String screenCommentSnsList = "Comment Sns List";
	public static String screenInformationAbout = "Information About";
	public static String screenInformationAgreement = "Information Agreement";
	public static String screenInformationCredit = "Information Credit";
	public static String screenInformationEmail = "Information Email";
	public static String screenInformationGooglePlay = "Information Google Playl";
	public static String screenInformationHowToUse = "Information How To Use";
	public static String screenInformationLicense = "Information License";
	public static String screenInformationPolicy = "Information policy";
	public static String screenInformationNews = "Information News";
	public static String screenInformationLanguageSelection = "Information Selection Language";
	public static String screenInformationPush = "Information Push";
	
	public static String screenLoginFacebook = "Login TravelDoor for Facebook";
	public static String screenSearch = "Search";
	public static String screenShareStoreMyMap = "Share Store My Map";
	public static String screenTravelDoorTop = "Travel Door Top";
	public static String screenFeatureMain = "Feature Main";
	public static String screenFeaturePast = "Feature Past";
	public static String screenFeatureDetail = "Feature Detail";
	public static String screenAddFavoriteSpot = "Add Favorite Spot";
	public static String screenMapHelp = "Map Help";
	public static String screenYouTube = "YouTube";
	public static String screenFlickr = "Flickr";
	
	public static String screenStoreMoreInfo = "Store More Info";
	public static String screenFreePaper = "Free Paper";
	public static String screenInformationTravelTicket = "Information Travel Ticket";
	public static String screenSlideTravelTicket = "SLIDE Travel Ticket";
	public static String screenPointHelp = "Point Help"; 
	public static String screenFlightTicket = "Flight Ticket";
	public static String screenWishListHelp = "Wish List Help";
	public static String screenTodaysPhilippinesNews = "Todays Philippines News";
	public static String screenOptionalTour = "Optional Tour";
	public static String screenOptionalTourDetail = "Optional Tour Detail";
	public static String screenOptionalTourEmail = "Optional Tour Email";
	public static String screenAnalogMap = "Analog Map";
	public static String screenImmigrationCard = "Immigration Card";
	
	public static String screenPdfPhilippine = "Pdf Philippine";
	public static String screenTrafficTimeTable = "Traffic Time Table";
	public static String screenPdfAirAsia = "Pdf AirAsia";
	public static String screenPdfKualaLumpur = "Pdf Kuala Lumpur";
	public static String screenChinaBusService = "China bus service";
	public static String screenAustraliaTourWebsite = "Australia partnertour website";
	public static String screenAustraliaTravelCompanyFacebook = "Australia Travel Company Facebook";
	public static String screenAustraliaTourVisa = "Australia partnertour visa";

    public static String screenFlightCalendar = "Flight Calendar";
    public static String screenFlightTicketSetCondition = "Flight Ticket Set Condition";
    public static String screenFlightPassenger = "Flight Passenger";
    public static String screenFlightSearchAirport = "Flight Search Airport";
    public static String screenFlightTicketResult = "Flight Ticket Result";
    public static String screenFlightCabinClass = "Flight Cabin Class";
    public static String screenFlightCurrency = "Flight Currency";
    public static String screenFlightTicketBookingDetail = "Flight Ticket Booking Detail";
    public static String screenFlightAgent = "Flight Agent";

    public static String screenHotelSearchMain = "Hotel Search main";
    public static String screenHotelLocationSearch = "Hotel Location Search";
    public static String screenHotelSearchResult = "Hotel Search Result";
    public static String screenHotelDetail = "Hotel Detail";
    public static String screenHotelDetailMap = "Hotel Detail Map";
    public static String screenHotelDetailMapAlt = "Hotel Detail Map";
    public static String screenHotelDetailReviews = "Hotel Detail Reviews";
    public static String screenHotelAgents = "Hotel Agents";

    public static String screenCarHireSearchMain = "Car Hire Search main";
    public static String screenCarHireSearchResult = "Car Hire Search Result";
    public static String screenCarHireDetail = "Car Hire Detail";

    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Both versions are kept as strings, so any ordering check must parse them first; compared as
	 * text, "10" sorts before "2".
	 */
	public static String dataVersion = "2";
	public static String schemaVersion = "2";

	public static int codeOne = 1;
	public static int codeTwentyOne = 21;
	public static int codeTwentyTwo = 22;
	public static int codeTwentySix = 26;
	public static int codeThirtyNine = 39;
	public static int codeFiftyThree = 53;

	public static String sydneyInfoEmail = "sydney-info@agency-mail.example";
	public static String cambodiaInfoEmail = "cambodia-info@agency-mail.example";
	public static String cambodiaInfoEmailAlt = "cambodia-info@agency-mail.example";
	public static String cambodiaInfoEmailAltTwo = "cambodia-info@agency-mail.example";
	public static String beijingInfoEmail = "beijing-info@agency-mail.example";
	public static String shanghaiInfoEmail = "shanghai-info@agency-mail.example";
	public static String indiaInfoEmail = "india-info@agency-mail.example";
	public static String jakartaInfoEmail = "jakarta-info@agency-mail.example";
	public static String baliInfoEmail = "bali-info@agency-mail.example";
	public static String italyInfoEmail = "italy-info@agency-mail.example";
	public static String seoulInfoEmail = "seoul-info@agency-mail.example";
	public static String laosInfoEmail = "laos-info@agency-mail.example";
	public static String malaysiaInfoEmail = "malaysia-info@agency-mail.example";
	public static String malaysiaInfoEmailAlt = "malaysia-info@agency-mail.example";
	public static String kotaKinabaluInfoEmail = "kotakinabalu-info@agency-mail.example";
	public static String philippinesInfoEmail = "phl-info@agency-mail.example";
	public static String philippinesInfoEmailAlt = "phl-info@agency-mail.example";
	public static String singaporeCenterEmail = "sin-center@agency-mail.example";
	public static String taiwanInfoEmail = "taiwan-info@agency-mail.example";
	public static String bangkokInfoEmail = "bangkok-info@agency-mail.example";
	public static String phuketInfoEmail = "phuket-info@agency-mail.example";
	public static String chiangMaiInfoEmail = "cnx-info@agency-mail.example";
	public static String vietnamEmail = "vietnam@partner-mail.example";
	public static String vietnamEmailAlt = "vietnam@partner-mail.example";
	public static String bhutanInfoEmail = "bhutan-info@agency-mail.example";
	public static String bruneiInfoEmail = "brunei-info@agency-mail.example";
	public static String cairnsInfoEmail = "cairns-info@agency-mail.example";
	public static String canadaInfoEmail = "canada-info@agency-mail.example";
	public static String englandInfoEmail = "england-info@agency-mail.example";
	public static String goldCoastInfoEmail = "goldcoast-info@agency-mail.example";
	public static String greeceInfoEmail = "greece-info@agency-mail.example";
	public static String hongKongInfoEmail = "hkg-info@agency-mail.example";
	public static String italyInfoEmailAlt = "italy-info@agency-mail.example";
	public static String italyInfoEmailAltTwo = "italy-info@agency-mail.example";
	public static String losAngelesInfoEmail = "lax-info@agency-mail.example";
	public static String maldivesInfoEmail = "mldv-info@agency-mail.example";
	public static String detroitInfoEmail = "detroit-info@agency-mail.example";
	public static String myanmarInfoEmail = "myanmar-info@agency-mail.example";
	public static String nepalInfoEmail = "nepal-info@agency-mail.example";
	public static String newYorkInfoEmail = "nyc-info@agency-mail.example";
	public static String newZealandInfoEmail = "nzl-info@agency-mail.example";
	public static String newZealandInfoEmailAlt = "nzl-info@agency-mail.example";
	public static String palauInfoEmail = "palau-info@agency-mail.example";
	public static String perthInfoEmail = "perth-info@agency-mail.example";
	public static String busanInfoEmail = "pusan-info@agency-mail.example";
	public static String sanFranciscoInfoEmail = "sfo-info@agency-mail.example";
	public static String spainInfoEmail = "spain-info@agency-mail.example";
	public static String sriLankaInfoEmail = "srilanka-info@agency-mail.example";
	public static String tahitiInfoEmail = "tahiti-info@agency-mail.example";
	public static String turkeyInfoEmail = "turkey-info@agency-mail.example";
	public static String yogyakartaInfoEmail = "yog-info@agency-mail.example";
	public static String orlandoInfoEmail = "orlando-info@agency-mail.example";
	
	public static String vietnamAgencyId = "sketchvn";
	public static String singaporeAgencyId = "ptnsingapore";
	public static String malaysiaAgencyId = "ptnmalaysia";
	public static String bangkokAgencyId = "ptnbangkok";

	public static String analyticsTrackerAlpha = "YOUR_TRACKING_ID_1";
	public static String analyticsTrackerBravo = "YOUR_TRACKING_ID_2";
	public static String analyticsTrackerCharlie = "YOUR_TRACKING_ID_3";
	public static String analyticsTrackerDelta = "YOUR_TRACKING_ID_4";
	public static String analyticsTrackerEcho = "YOUR_TRACKING_ID_5";
	public static String analyticsTrackerFoxtrot = "YOUR_TRACKING_ID_6";
	public static String analyticsTrackerGolf  = "YOUR_TRACKING_ID_7";
	public static String analyticsTrackerHotel = "YOUR_TRACKING_ID_8";
	public static String analyticsTrackerIndia = "YOUR_TRACKING_ID_MAIN";
	public static String analyticsTrackerJuliet = "YOUR_TRACKING_ID_9";
	public static String analyticsTrackerKilo = "YOUR_TRACKING_ID_10";
	public static String analyticsTrackerLima = "YOUR_TRACKING_ID_11";
	public static String analyticsTrackerMike = "YOUR_TRACKING_ID_12";
	public static String analyticsTrackerNovember = "YOUR_TRACKING_ID_13";
	public static String analyticsTrackerOscar = "YOUR_TRACKING_ID_14";
	public static String analyticsTrackerPapa = "YOUR_TRACKING_ID_15";
	public static String analyticsTrackerQuebec = "YOUR_TRACKING_ID_16";
	public static String analyticsTrackerRomeo = "YOUR_TRACKING_ID_17";
	public static String analyticsTrackerSierra = "YOUR_TRACKING_ID_18";
	public static String analyticsTrackerTango = "YOUR_TRACKING_ID_19";
	public static String analyticsTrackerUniform = "YOUR_TRACKING_ID_20";
	public static String analyticsTrackerVictor = "YOUR_TRACKING_ID_21";
	public static String analyticsTrackerWhiskey = "YOUR_TRACKING_ID_22";
	public static String analyticsTrackerXray = "YOUR_TRACKING_ID_23";


	public static String publisherId = "YOUR_PUBLISHER_ID";
	public static String adUnitBannerMain = "YOUR_AD_UNIT_ID_1";
	public static String adUnitBannerSub = "YOUR_AD_UNIT_ID_2";
	public static String adUnitInterstitialA = "YOUR_AD_UNIT_ID_3";
	public static String adUnitInterstitialB = "YOUR_AD_UNIT_ID_4";
	public static String adUnitInterstitialC = "YOUR_AD_UNIT_ID_5";
	public static String adUnitInterstitialD = "YOUR_AD_UNIT_ID_6";
	public static String adUnitInterstitialE = "YOUR_AD_UNIT_ID_7";
	public static String adUnitInterstitialF = "YOUR_AD_UNIT_ID_8";
	public static String adUnitInterstitialG = "YOUR_AD_UNIT_ID_9";
	public static String adUnitInterstitialH = "YOUR_AD_UNIT_ID_10";
	public static String adUnitInterstitialI = "YOUR_AD_UNIT_ID_11";
	public static String adUnitInterstitialJ = "YOUR_AD_UNIT_ID_12";
	public static String adUnitInterstitialK = "YOUR_AD_UNIT_ID_13";
	public static String adUnitInterstitialL = "YOUR_AD_UNIT_ID_14";
	public static String adUnitInterstitialM = "YOUR_AD_UNIT_ID_15";
	public static String adUnitInterstitialN = "YOUR_AD_UNIT_ID_16";
	public static String adUnitInterstitialO = "YOUR_AD_UNIT_ID_17";
	public static String adUnitInterstitialP = "YOUR_AD_UNIT_ID_18";
	public static String adUnitInterstitialQ = "YOUR_AD_UNIT_ID_19";

	/**
	 * Mixes platform Manifest constants with permission names given as literal strings. Callers
	 * get this very array, so writing into one of its slots changes it for every other reader.
	 */
	public final static String[] _requiredPermissions =
            new String[] {
		            Manifest.permission.WRITE_EXTERNAL_STORAGE,
		            Manifest.permission.SET_DEBUG_APP,
		            ".permission.MAPS_RECEIVE",
		            "com.draledor.island.permission.C2D_MESSAGE" };
	
	/**
	 * Both location permissions belong to the platform's dangerous group, which on API 23 and
	 * later must be granted at run time, not only declared in the manifest.
	 */
	public final static String[] _requiredMarashmallowPermissions =
            new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Nothing is cached: each call asks the application context again, so the result can change
	 * between calls, for example when shared storage becomes available or unavailable. Every path
	 * helper below goes through here, so each helper call also writes one debug log line.
	 */
	public static String getAppStorageDirectory(){
		String storageDirectory;
		// On API 18 and later the app-specific external files folder is requested, with the
		// data-directory path passed as its subfolder type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File externalDirectory = DataApplication.getInstance().getApplicationContext()
					.getExternalFilesDir(
							Environment.getDataDirectory().getAbsolutePath()
					);
			// getExternalFilesDir returns null when shared storage is not available; the internal
			// files folder is then used so a path is always returned.
			storageDirectory = externalDirectory != null ? externalDirectory.getAbsolutePath()
					: DataApplication.getInstance().getApplicationContext()
					.getFilesDir().getAbsolutePath();
		} else {
			// Below API 18 the internal files folder is always used.
			storageDirectory =DataApplication.getInstance().getApplicationContext()
					.getFilesDir().getAbsolutePath();
		}

		Log.d("TravelDoorConstants", "getAppStorageDirectory(): " + storageDirectory);

		return storageDirectory;
	}
	
	/**
	 * Ends with a slash so a file name can be appended directly.
	 */
	public static String getMapResDirectory(){
		return getAppStorageDirectory() + "/map_res/";
	}
	
	/**
	 * This and the helpers below are instance methods, so they need an object of this class even
	 * though they read only static state. Example: "small" gives base + "/icon_small/".
	 */
	public String getIconDirectory(String directoryName){
		return getAppStorageDirectory() + "/icon_" + directoryName + "/";
	}
	
	/**
	 * The second parameter comes first in the path. For example, ("tokyo", "jp") gives base +
	 * "/jp/tokyo", with no trailing slash, unlike the subfolder helpers below. A null argument is
	 * concatenated as the text "null".
	 */
	public String getCategoryDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName;
	}
	
	/**
	 * Same layout as getCategoryDirectory with "/mrt/" added, so the result ends with a slash.
	 */
	public String getMrtDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/mrt/";
	}
	
	/**
	 * Takes no arguments, so every caller shares one hidden folder; there is no trailing slash.
	 */
	public String getPdfDirectory(){
		return getAppStorageDirectory() + "/.td_pdf";
	}
	
	/**
	 * Stores, people, comments, coupons and gifts all sit under one "lco_store" folder per
	 * text/directoryName pair and differ only in the last folder name.
	 */
	public String getStoreDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/lco_store/stores/";
	}

	public String getPeopleDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/lco_store/people/";
	}

	public String getCommentDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/lco_store/comment/";
	}

	/**
	 * Differs from getCommentDirectory only in using "sns_store" in place of "lco_store", so the
	 * two comment sets never share a folder.
	 */
	public String getSnsCommentDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/sns_store/comment/";
	}

	public String getCouponDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/lco_store/coupon/";
	}

	public String getGiftDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/lco_store/gift/";
	}

	/**
	 * Unlike the helpers above, this one has no "lco_store" level: the feature folder sits
	 * directly under the category folder.
	 */
	public String getFeatureDirectory(String directoryName, String text){
		return getAppStorageDirectory() + "/" + text + "/" + directoryName + "/feature/";
	}
}
