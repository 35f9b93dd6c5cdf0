/*
 * Gives a screen a four-tab bar and a left-hand sliding menu whose rows depend on stored
 * preferences, and sends taps on either to other screens. onCreate reads the language code,
 * registers a broadcast receiver and gets the analytics tracker. setupTabBar must run after the
 * layout is set, because highlightTab and the tab openers use the views it finds. setupSlideMenu,
 * or showSlideMenu which calls it, builds the menu, picks rows from CurrentAppId, CityCode,
 * language and storage, and labels them; onClick handles every tap by view id. DataApplication
 * holds the shared state: preferences, the tracked activity list that finishActivities and
 * onBackPressed trim, and pending push notification data.
 */
package com.draledor.traveldoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.File;
import java.util.ArrayList;

public class SlideMenuTabActivity extends Activity implements View.OnClickListener {

	// SlideMenu
	private SlidingMenu slidingMenu;
	/**
	 * Rows of the sliding menu. All are null until setupSlideMenu runs, and each call to it looks
	 * them up again from the newly set menu layout.
	 */
	private LinearLayout sideMenuLayout,
	// Offline
	airAsiaKlPdfLayout, klPdfLayout, flightSchedulePhilippineLayout,
			trafficTimeTableLayout, giftLayout, philippinePdfLayout,
			immigrationCardLayout, analogMapLayout, transportationLayout,
			airportBusLayout, cairnVideo1Layout, cairnVideo2Layout,
			cairnVideo3Layout,
			// Online
			facebookLoginLayout, freePaperLayout, philippinesNewsLayout, youtubeLayout, flickrLayout,
			australiaTravelFacebookLayout,
			// Other
			whatsNewLayout, aboutLayout, feedbackLayout;


	/**
	 * Section headers and row labels of the sliding menu, filled by setupSlideMenu according to
	 * the language code. onActivityResult rewrites facebookLoginText, so that handler needs
	 * setupSlideMenu to have run first or it throws NullPointerException.
	 */
	private TextView offlineText, onlineText, otherText, airAsiaKlPdfText,
			kualaLumpurPdfText, philippinePdfText, immigrationCardText,
			facebookLoginText, giftText, youtubeText, flickrText,
			analogMapText, trafficTimeTableText, freePaperText, philippinesNewsText, transportationText,
			airportBusText, australiaTravelFacebookText, cairnVideo1Text,
			cairnVideo2Text, cairnVideo3Text, whatsNewText, aboutText,
			feedbackText;

	/**
	 * Shows the login or the logout drawable, chosen by whether the Account_ID preference is 0.
	 */
	private ImageView facebookIcon;

	// Common
	private ImageView homeTabIcon, searchTabIcon, mapTabIcon, bookmarkTabIcon;
	/**
	 * Tab bar views found by setupTabBar. highlightTab dereferences them without checks, so
	 * calling it before setupTabBar throws NullPointerException.
	 */
	private RelativeLayout homeTabLayout, searchTabLayout, mapTabLayout,
			bookmarkTabLayout;
	private TextView homeTabText, searchTabText, mapTabText, bookmarkTabText;
	private final int initialTab = 1;

	/**
	 * Application object holding preferences, the analytics tracker, the tracked activity list,
	 * the tab position and the pending push notification id and start time.
	 */
	public DataApplication app;
	private Tracker tracker;
	/**
	 * Language code read once in onCreate. setupSlideMenu uses this field only for the immigration
	 * card check, while the labels read the preference again, so a later change to the preference
	 * affects the labels but not that check.
	 */
	private String language;
	/**
	 * City code parsed on the latest setupSlideMenu call, or -1 when the preference is empty.
	 * onClick reads it to flag the traffic timetable launch for codes 54, 55 and 27; before any
	 * menu setup it holds the int default 0.
	 */
	private int cityCodeNumber;
    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
     * because unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private PushSojournReceiver pushReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is added, so setContentView
		// has to come after this call; a later request throws AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		app = (DataApplication) getApplication();
		language = app.getCodePreference("lan");


        /**
         * Push Notification Preference for Sojourn Time
         */
        pushReceiver = new PushSojournReceiver();
        // The filter holds one action only, so onReceive runs for nothing but that broadcast.
        IntentFilter intentFilter = new IntentFilter();
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS when system dialogs are dismissed, for
        // example when the Home key is pressed. The receiver uses it as the moment the user
        // leaves, to report the pending notification.
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(pushReceiver, intentFilter);

		// sendEvent and trackScreen both use this tracker, so neither may run before onCreate.
		tracker = app.getTracker(DataApplication.TrackerType.APP_TRACKER);
	}

    @Override
    protected void onDestroy() {
        // Removes this activity from the tracked list by its current index. The index is -1 when
        // setupTabBar never added it, and then the removal is skipped.
        int index = app.getActivities().indexOf(this);
        if (index >= 0) {
            app.removeActivity(index);
        }
        super.onDestroy();
        // Runs after super.onDestroy and releases the receiver from onCreate on every destroy.
        unregisterReceiver(pushReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Broadcast receiver that reports the App Sojourn Time for a Push Notification
     */
    private class PushSojournReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
               /**
                 * Push Notification for App Sojourn
                 */
            int pushNortificationId = app.getPushNotificationId();
            // An id of 0 means no notification is pending. The id is reset to 0 after one report,
            // so each stored id is reported at most once.
            if(pushNortificationId != 0){
                long pushNotificationSojournTime = app.getPushNotificationSojournTime();
                // The stored start time is subtracted from this count of epoch seconds. For a
                // start of 1000 and a current time of 1300, a sojourn of 300 is reported.
                long unixTime = System.currentTimeMillis() / 1000L;
                long totalSojournTime = unixTime - pushNotificationSojournTime;
                // Query values are appended without URL encoding, so each must already be plain
                // URL-safe text. The query carries the notification id, the device UUID from
                // AppUtils, the data version as os_type, and the computed seconds.
                String pushNortificationUrl = ServerUrls.pushNotificationUrl
                        + "?push_notification_id=" + pushNortificationId
                        + "&uuid=" + AppUtils.getOrCreateUuid(app)
                        + "&os_type=" + TravelDoorConstants.dataVersion
                        + "&sojourn_time="+totalSojournTime;

                // The request runs on an AsyncTask background thread. The receiver does not wait
                // for it and does not read the response.
                new UrlFetchTask().execute(new String[]{pushNortificationUrl});

                System.out.println("FINISH APP");
                System.out.println("pushNortificationId " + pushNortificationId);
                System.out.println("Push Notification Sojourn Time " + totalSojournTime);
                System.out.println("Push Notification URL " + pushNortificationUrl);
                // Both values are cleared right after the request is queued. A second close of
                // system dialogs therefore sends nothing until a new notification id is stored.
                app.setPushNotificationId(0);
                app.setPushNotificationSojournTime((long)0);
            }
        }
    };

    /**
     * Builds the SlidingMenu on the first call and attaches it to the given context, which must be
     * an Activity or the cast below throws ClassCastException. Later calls set up the same menu
     * again instead of nesting a new one over it. The menu views are looked up only after
     * setMenu, because before that they are not in the view tree.
     */
    public void setupSlideMenu(Context context, Boolean touch) {

		// This id chooses which content groups appear below, and which immigration card label the
		// Japanese branch uses.
		int currentAppId = app.getNumberPreference("CurrentAppId");


		// The menu is created once for each activity instance. The context passed on later calls
		// is used only for the attach cast, not to build a new menu.
		if (slidingMenu == null)
			slidingMenu = new SlidingMenu(context);

		// Slide menu opens from the left
		 slidingMenu.setMode(SlidingMenu.LEFT);

        // Touch on the content opens the slide menu only when requested
	    if(touch == true) {
		    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }


		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		// getParent is null only before the first attach, so the menu wraps the activity content
		// exactly once.
		if (slidingMenu.getParent() == null)
			slidingMenu.attachToActivity((Activity) context, SlidingMenu.SLIDING_CONTENT);

		// Each call inflates the menu layout again. That is why every listener, visibility and
		// label below is set again rather than kept from an earlier call.
		slidingMenu.setMenu(R.layout.slide_menu);

		// findViewById searches this activity's window, which contains the menu once it is
		// attached. The rows resolve through the activity, not through the context argument.
		sideMenuLayout = (LinearLayout) findViewById(R.id.sidemenu_layout);
		airAsiaKlPdfLayout = (LinearLayout) findViewById(R.id.slide_pdf_airasia_kl);
		klPdfLayout = (LinearLayout) findViewById(R.id.slide_pdf_kualalumpur);
		flightSchedulePhilippineLayout = (LinearLayout) findViewById(R.id.slide_flight_schedule_philippine);
		philippinePdfLayout = (LinearLayout) findViewById(R.id.slide_pdf_philippine);
		immigrationCardLayout = (LinearLayout) findViewById(R.id.slide_immigration_card);
		giftLayout = (LinearLayout) findViewById(R.id.slide_gift);
		facebookLoginLayout = (LinearLayout) findViewById(R.id.slide_facebook_login);
		youtubeLayout = (LinearLayout) findViewById(R.id.slide_youtube);
		flickrLayout = (LinearLayout) findViewById(R.id.slide_flickr);
		analogMapLayout = (LinearLayout) findViewById(R.id.slide_analog_map);
		trafficTimeTableLayout = (LinearLayout) findViewById(R.id.slide_traffic_time_table);
		freePaperLayout = (LinearLayout) findViewById(R.id.slide_free_paper);
		philippinesNewsLayout = (LinearLayout) findViewById(R.id.slide_todays_philippines_news);
		transportationLayout = (LinearLayout) findViewById(R.id.slide_transportation);
		airportBusLayout = (LinearLayout) findViewById(R.id.slide_airport_busservice);
		australiaTravelFacebookLayout = (LinearLayout) findViewById(R.id.slide_australia_travelfacebook);
		cairnVideo1Layout = (LinearLayout) findViewById(R.id.slide_video_cairn1);
		cairnVideo2Layout = (LinearLayout) findViewById(R.id.slide_video_cairn2);
		cairnVideo3Layout = (LinearLayout) findViewById(R.id.slide_video_cairn3);
		whatsNewLayout = (LinearLayout) findViewById(R.id.slide_whatsnew);
		aboutLayout = (LinearLayout) findViewById(R.id.slide_about);
		feedbackLayout = (LinearLayout) findViewById(R.id.slide_feedback);

		// Section headers
		offlineText = (TextView) findViewById(R.id.slide_header_offline_text);
		onlineText = (TextView) findViewById(R.id.slide_header_online_text);
		otherText = (TextView) findViewById(R.id.slide_header_other_text);

		// flightSchedulePhilippineLayout is not wired here. It gets its listener only in the
		// codeTwentyOne and codeTwentyTwo branch below.
		airAsiaKlPdfLayout.setOnClickListener(this);
		klPdfLayout.setOnClickListener(this);
		philippinePdfLayout.setOnClickListener(this);
		immigrationCardLayout.setOnClickListener(this);
		giftLayout.setOnClickListener(this);
		facebookLoginLayout.setOnClickListener(this);
		youtubeLayout.setOnClickListener(this);
		flickrLayout.setOnClickListener(this);
		analogMapLayout.setOnClickListener(this);
		trafficTimeTableLayout.setOnClickListener(this);
		freePaperLayout.setOnClickListener(this);
		philippinesNewsLayout.setOnClickListener(this);
		transportationLayout.setOnClickListener(this);
		airportBusLayout.setOnClickListener(this);
		australiaTravelFacebookLayout.setOnClickListener(this);
		cairnVideo1Layout.setOnClickListener(this);
		cairnVideo2Layout.setOnClickListener(this);
		cairnVideo3Layout.setOnClickListener(this);
		whatsNewLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);

		// Rows start hidden and later checks turn them on or off, so each row ends in the state
		// set by the last check that touched it. For example, trafficTimeTableLayout is GONE here
		// and becomes VISIBLE when CurrentAppId is codeFiftyThree or the city code is 54, 55 or
		// 27.
		airAsiaKlPdfLayout.setVisibility(View.GONE);
		klPdfLayout.setVisibility(View.GONE);
		philippinePdfLayout.setVisibility(View.GONE);
		youtubeLayout.setVisibility(View.GONE);
		flickrLayout.setVisibility(View.GONE);
		analogMapLayout.setVisibility(View.GONE);
		trafficTimeTableLayout.setVisibility(View.GONE);
		freePaperLayout.setVisibility(View.GONE);
		philippinesNewsLayout.setVisibility(View.GONE);
		offlineText.setVisibility(View.VISIBLE);


		//Check if sd card directory exists
		if(AppUtils.hasStoragePermission(context)) {
			TravelDoorConstants constants = new TravelDoorConstants();
			// CityCode and the current language preference pick the directory through
			// TravelDoorConstants.getMrtDirectory.
			String cityCodeStr = app.getStringPreferenceOrMinusOne("CityCode");
			String mrtDirectory = constants.getMrtDirectory(cityCodeStr, app.getCodePreference("lan"));
			File dir = new File(mrtDirectory);
			// The checks narrow step by step. Each failure logs its reason at info level and hides
			// the transportation row.
			if (dir.exists() && dir.isDirectory()) {
				if (dir.listFiles().length > 0) {
					if (dir.listFiles()[0].isFile()) {
						offlineText.setVisibility(View.VISIBLE);
					} else {
						Log.i("Slide Navigation", "Doesn't Exist listfile directory of \"" + mrtDirectory + dir.listFiles()[0].getName() + "\"");
						transportationLayout.setVisibility(View.GONE);
					}
				} else {
					Log.i("Slide Navigation", "No file in directory: \"" + mrtDirectory + "\"");
					transportationLayout.setVisibility(View.GONE);
				}
			} else {
				Log.i("Slide Navigation", "Doesn't Exist file directory of \"" + mrtDirectory + "\"");
				transportationLayout.setVisibility(View.GONE);
			}
		}

		// Each comparison is a separate if, so one app id can turn on several groups.
		// codeTwentyOne and codeTwentyTwo turn on both the Philippine group here and the video and
		// photo rows two checks below.
		if(currentAppId == TravelDoorConstants.codeOne) {
            klPdfLayout.setVisibility(View.VISIBLE);
            airAsiaKlPdfLayout.setVisibility(View.VISIBLE);
		}
		// Only this group enables the online header and the flight schedule row, together with its
		// click listener.
		if(currentAppId == TravelDoorConstants.codeTwentyOne || currentAppId == TravelDoorConstants.codeTwentyTwo) {
			philippinePdfLayout.setVisibility(View.VISIBLE);
			freePaperLayout.setVisibility(View.VISIBLE);
			philippinesNewsLayout.setVisibility(View.VISIBLE);
			flightSchedulePhilippineLayout.setVisibility(View.VISIBLE);
			flightSchedulePhilippineLayout.setOnClickListener(this);
			onlineText.setVisibility(View.VISIBLE);
		}
		if(currentAppId == TravelDoorConstants.codeTwentyOne || currentAppId == TravelDoorConstants.codeTwentyTwo || currentAppId == TravelDoorConstants.codeTwentySix) {
			youtubeLayout.setVisibility(View.VISIBLE);
			flickrLayout.setVisibility(View.VISIBLE);
		}
		// codeThirtyNine and codeFiftyThree each add one offline row and make sure the offline
		// header shows.
		if(currentAppId == TravelDoorConstants.codeThirtyNine) {
			analogMapLayout.setVisibility(View.VISIBLE);
			offlineText.setVisibility(View.VISIBLE);
		}
		if(currentAppId == TravelDoorConstants.codeFiftyThree) {
			trafficTimeTableLayout.setVisibility(View.VISIBLE);
			offlineText.setVisibility(View.VISIBLE);
		}
		String cityCode = app.getStringPreferenceOrMinusOne("CityCode");
		// The immigration card row stays only when the language code is not "002" and AppUtils
		// returns a non-empty card name for the city. Either failure hides it.
		if(!language.equals("002") && !AppUtils.getImmigrationCardName(cityCode).equals("")) {
			offlineText.setVisibility(View.VISIBLE);
		} else {
			immigrationCardLayout.setVisibility(View.GONE);
		}

        // An empty CityCode maps to -1, which matches none of the city checks below. Any other
        // value must be a decimal integer, or parseInt throws NumberFormatException.
        if("".equals(cityCode)) {
            cityCodeNumber = -1;
        } else {
            cityCodeNumber = Integer.parseInt(cityCode);
        }

		if (cityCodeNumber == 54 || cityCodeNumber == 55 || cityCodeNumber == 27) {
			trafficTimeTableLayout.setVisibility(View.VISIBLE);
			australiaTravelFacebookLayout.setVisibility(View.VISIBLE);
			// The three extra rows for city 54 also need the package name to contain "traveldoor",
			// so apps installed under other package names show a different menu from the same
			// code.
			if(cityCodeNumber == 54 && getApplicationContext().getPackageName().contains("traveldoor")) {
				cairnVideo1Layout.setVisibility(View.VISIBLE);
				cairnVideo2Layout.setVisibility(View.VISIBLE);
				cairnVideo3Layout.setVisibility(View.VISIBLE);
			}
		}

		// The airport bus row needs city 5 or 6 and a package name containing "otokuguide".
		if ((cityCodeNumber == 6 || cityCodeNumber == 5) && getApplicationContext().getPackageName().contains("otokuguide")) {
			airportBusLayout.setVisibility(View.VISIBLE);
		}


		facebookIcon = (ImageView) findViewById(R.id.slide_icon_facebook);
		airAsiaKlPdfText = (TextView) findViewById(R.id.slide_text_pdf_airasia_kl);
		kualaLumpurPdfText = (TextView) findViewById(R.id.slide_text_pdf_kualalumpur);
		philippinePdfText = (TextView) findViewById(R.id.slide_text_pdf_philippine);
		immigrationCardText = (TextView) findViewById(R.id.slide_text_immigration_card);
		giftText = (TextView) findViewById(R.id.slide_text_gift);
		facebookLoginText = (TextView) findViewById(R.id.slide_text_facebook_login);
		youtubeText = (TextView) findViewById(R.id.slide_text_youtube);
		flickrText = (TextView) findViewById(R.id.slide_text_flickr);
		analogMapText = (TextView) findViewById(R.id.slide_text_analog_map);
		trafficTimeTableText = (TextView) findViewById(R.id.slide_text_traffic_time_table);
		freePaperText = (TextView) findViewById(R.id.slide_text_free_paper);
		philippinesNewsText = (TextView) findViewById(R.id.slide_text_todays_philippines_news);
		transportationText = (TextView) findViewById(R.id.slide_text_transportation);
		airportBusText = (TextView) findViewById(R.id.slide_text_airport_busservice);
		australiaTravelFacebookText = (TextView) findViewById(R.id.slide_text_australia_travelfacebook);
		cairnVideo1Text = (TextView) findViewById(R.id.slide_text_cairn1);
		cairnVideo2Text = (TextView) findViewById(R.id.slide_text_cairn2);
		cairnVideo3Text = (TextView) findViewById(R.id.slide_text_cairn3);
		whatsNewText = (TextView) findViewById(R.id.slide_text_whatsnew);
		aboutText = (TextView) findViewById(R.id.slide_text_about);
		feedbackText = (TextView) findViewById(R.id.slide_text_feedback);

		// Set before the language branch and not changed by it, so this label has one text in
		// every language.
		australiaTravelFacebookText.setText(getText(R.string.slide_australia_travelfacebook));

		//If language is JP
		if (app.getCodePreference("lan").equals("001")) {
			offlineText.setText(getText(R.string.slide_offline_jp));
			onlineText.setText(getText(R.string.slide_online_jp));
			otherText.setText(getText(R.string.slide_other_jp));
			airAsiaKlPdfText.setText(getText(R.string.slide_pdf_airasia_kl_jp));
			kualaLumpurPdfText.setText(getText(R.string.slide_pdf_kualalumpur_jp));
			philippinePdfText.setText(getText(R.string.slide_pdf_philippine_jp));
			// Only in Japanese does the immigration card label have a Philippine version, used for
			// codeTwentyOne and codeTwentyTwo.
			if(currentAppId == TravelDoorConstants.codeTwentyOne || currentAppId == TravelDoorConstants.codeTwentyTwo) {
				immigrationCardText.setText(getText(R.string.slide_immigration_card_philippines_jp));
			} else {
				immigrationCardText.setText(getText(R.string.slide_immigration_card_jp));
			}
			giftText.setText(getText(R.string.slide_gift_jp));
			// These two labels end with the current app name read from the database. The suffix is
			// empty when no row is found or the query fails.
			youtubeText.setText(getText(R.string.slide_youtube_jp) + getCurrentAppName());
			flickrText.setText(getText(R.string.slide_flickr_jp) + getCurrentAppName());
			analogMapText.setText(getText(R.string.slide_analog_map_jp));
			trafficTimeTableText.setText(getText(R.string.slide_traffic_time_table_jp));
			freePaperText.setText(getText(R.string.slide_free_paper_jp));
			philippinesNewsText.setText(getText(R.string.slide_todays_philippines_news_jp));

			airportBusText.setText(getText(R.string.slide_airport_busservice_jp));
			cairnVideo1Text.setText(getText(R.string.slide_cairn1_youtube_jp));
			cairnVideo2Text.setText(getText(R.string.slide_cairn2_youtube_jp));
			cairnVideo3Text.setText(getText(R.string.slide_cairn3_youtube_jp));
			whatsNewText.setText(getText(R.string.slide_whatsnew_jp));
			aboutText.setText(getText(R.string.slide_about_jp));
			feedbackText.setText(getText(R.string.slide_feedback_jp));

			transportationText.setText(getText(R.string.slide_transportation_jp));

			// Account_ID 0 means no logged-in account, so the row offers login; any other value
			// makes it offer logout.
			if (app.getIntPreference("Account_ID") == 0) {
				facebookLoginText.setText(getText(R.string.slide_facebook_login_jp));
			} else {
				facebookLoginText.setText(getText(R.string.slide_facebook_logout_jp));
			}

		}

		//Else default is EN
		else {
			offlineText.setText(getText(R.string.slide_offline_en));
			onlineText.setText(getText(R.string.slide_online_en));
			otherText.setText(getText(R.string.slide_other_en));
			airAsiaKlPdfText.setText(getText(R.string.slide_pdf_airasia_kl_en));
			kualaLumpurPdfText.setText(getText(R.string.slide_pdf_kualalumpur_en));
			philippinePdfText.setText(getText(R.string.slide_pdf_philippine_en));
			immigrationCardText.setText(getText(R.string.slide_immigration_card_en));
			giftText.setText(getText(R.string.slide_gift_en));
			youtubeText.setText(getText(R.string.slide_youtube_jp) + getCurrentAppName());
			flickrText.setText(getText(R.string.slide_flickr_jp) + getCurrentAppName());
			analogMapText.setText(getText(R.string.slide_analog_map_en));
			trafficTimeTableText.setText(getText(R.string.slide_traffic_time_table_en));
			freePaperText.setText(getText(R.string.slide_free_paper_en));
			philippinesNewsText.setText(getText(R.string.slide_todays_philippines_news_en));
			transportationText.setText(getText(R.string.slide_transportation_en));
			cairnVideo1Text.setText(getText(R.string.slide_cairn1_youtube_en));
			cairnVideo2Text.setText(getText(R.string.slide_cairn2_youtube_en));
			cairnVideo3Text.setText(getText(R.string.slide_cairn3_youtube_en));
			whatsNewText.setText(getText(R.string.slide_whatsnew_en));
			aboutText.setText(getText(R.string.slide_about_en));
			feedbackText.setText(getText(R.string.slide_feedback_en));

			if (app.getIntPreference("Account_ID") == 0) {
				facebookLoginText.setText(getText(R.string.slide_facebook_login_en));
			} else {
				facebookLoginText.setText(getText(R.string.slide_facebook_logout_en));
			}
		}

		// The icon follows the same Account_ID rule as the label, whatever the language.
		if (app.getIntPreference("Account_ID") == 0) {
			facebookIcon.setImageDrawable(getResources().getDrawable(R.drawable.slide_login));
		} else {
			facebookIcon.setImageDrawable(getResources().getDrawable(R.drawable.slide_logout));
		}

		// This runs after the language branch, so it replaces the traffic timetable label in both
		// languages for these city codes. Placed before the branch, it would be overwritten.
		if (cityCodeNumber == 54 || cityCodeNumber == 55 || cityCodeNumber == 27) {
			trafficTimeTableText.setText(getText(R.string.slide_australia_flightschedule));
		}
	}

	// Google Analytics: Tracker
	public void sendEvent(String category, String action, String label) {
		// Builds a single event hit. dispatchLocalHits then sends the queued hits at once instead
		// of waiting for the periodic dispatch.
		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).build());

		GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}

	/**
	 * Sets the menu up again on every call before opening it.
	 */
	/** Keeps a drag from opening the slide menu while locked; unlocked, a drag opens it again. */
	public void setMenuLocked(boolean locked) {
		// The menu exists only after setupSlideMenu, so before that this call has no effect.
		if (slidingMenu != null) {
			// Uses the same two touch modes that setupSlideMenu picks from its touch argument. A
			// later setupSlideMenu call replaces this lock.
			slidingMenu.setTouchModeAbove(locked ? SlidingMenu.TOUCHMODE_NONE : SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	public void showSlideMenu(Context context, Boolean touch) {
		// The full setup runs on every call, so rows and labels reflect the preferences at the
		// moment the menu is shown.
		setupSlideMenu(context, touch);
		slidingMenu.a(true);
	}

	public void highlightTab(int no) {
		// Exactly one tab gets the white icon, the selected background and white text. The other
		// tabs get grey icons, their own bar backgrounds and the menu text color. For example, no
		// = 3 highlights only the map tab; values outside 1 to 4 change nothing.
		if (no == 1) {
			homeTabIcon.setImageResource(R.drawable.tab_home_white);
			searchTabIcon.setImageResource(R.drawable.tab_search_grey);
			mapTabIcon.setImageResource(R.drawable.tab_map_grey);
			bookmarkTabIcon.setImageResource(R.drawable.tab_bookmark_grey);
			homeTabLayout.setBackgroundResource(R.drawable.tabselect);
			searchTabLayout.setBackgroundResource(R.drawable.tabbar2);
			mapTabLayout.setBackgroundResource(R.drawable.tabbar3);
			bookmarkTabLayout.setBackgroundResource(R.drawable.tabbar4);
			homeTabText.setTextColor(ContextCompat.getColor(this, R.color.white));
			searchTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			mapTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			bookmarkTabText
					.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
		} else if (no == 2) {
			homeTabIcon.setImageResource(R.drawable.tab_home_grey);
			searchTabIcon.setImageResource(R.drawable.tab_search_white);
			mapTabIcon.setImageResource(R.drawable.tab_map_grey);
			bookmarkTabIcon.setImageResource(R.drawable.tab_bookmark_grey);
			homeTabLayout.setBackgroundResource(R.drawable.tabbar1);
			searchTabLayout.setBackgroundResource(R.drawable.tabselect);
			mapTabLayout.setBackgroundResource(R.drawable.tabbar3);
			bookmarkTabLayout.setBackgroundResource(R.drawable.tabbar4);
			homeTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			searchTabText.setTextColor(ContextCompat.getColor(this, R.color.white));
			mapTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			bookmarkTabText
					.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
		} else if (no == 3) {
			homeTabIcon.setImageResource(R.drawable.tab_home_grey);
			searchTabIcon.setImageResource(R.drawable.tab_search_grey);
			mapTabIcon.setImageResource(R.drawable.tab_map_white);
			bookmarkTabIcon.setImageResource(R.drawable.tab_bookmark_grey);
			homeTabLayout.setBackgroundResource(R.drawable.tabbar1);
			searchTabLayout.setBackgroundResource(R.drawable.tabbar2);
			mapTabLayout.setBackgroundResource(R.drawable.tabselect);
			bookmarkTabLayout.setBackgroundResource(R.drawable.tabbar4);
			homeTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			searchTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			mapTabText.setTextColor(ContextCompat.getColor(this, R.color.white));
			bookmarkTabText
					.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
		} else if (no == 4) {
			homeTabIcon.setImageResource(R.drawable.tab_home_grey);
			searchTabIcon.setImageResource(R.drawable.tab_search_grey);
			mapTabIcon.setImageResource(R.drawable.tab_map_grey);
			bookmarkTabIcon.setImageResource(R.drawable.tab_bookmark_white);
			homeTabLayout.setBackgroundResource(R.drawable.tabbar1);
			searchTabLayout.setBackgroundResource(R.drawable.tabbar2);
			mapTabLayout.setBackgroundResource(R.drawable.tabbar3);
			bookmarkTabLayout.setBackgroundResource(R.drawable.tabselect);
			homeTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			searchTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			mapTabText.setTextColor(ContextCompat.getColor(this, R.color.menu_text_color));
			bookmarkTabText.setTextColor(ContextCompat.getColor(this, R.color.white));
		}
	}

	public void trackScreen(String screen) {
		// The screen name stays on the tracker, so it also applies to later hits, not just this
		// screen view.
		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}

	public void setupTabBar() {
		// Adding this activity to the tracked list lets onDestroy remove it later and lets
		// finishActivities and onBackPressed close it. A screen that never calls this method is
		// not tracked.
		app = (DataApplication) getApplication();
		app.addActivity(this);
		// These lookups search the current content view, so this method must run after
		// setContentView or every field stays null.
		homeTabText = (TextView) findViewById(R.id.tab_1_text);
		searchTabText = (TextView) findViewById(R.id.tab_2_text);
		mapTabText = (TextView) findViewById(R.id.tab_3_text);
		bookmarkTabText = (TextView) findViewById(R.id.tab_4_text);

		homeTabLayout = (RelativeLayout) findViewById(R.id.tab_1_layout);
		searchTabLayout = (RelativeLayout) findViewById(R.id.tab_2_layout);
		mapTabLayout = (RelativeLayout) findViewById(R.id.tab_3_layout);
		bookmarkTabLayout = (RelativeLayout) findViewById(R.id.tab_4_layout);
		// Each tab has both its layout and its icon wired, and onClick sends either id to the same
		// opener.
		homeTabLayout.setOnClickListener(this);
		searchTabLayout.setOnClickListener(this);
		mapTabLayout.setOnClickListener(this);
		bookmarkTabLayout.setOnClickListener(this);

		homeTabIcon = (ImageView) findViewById(R.id.tab_1_icon);
		searchTabIcon = (ImageView) findViewById(R.id.tab_2_icon);
		mapTabIcon = (ImageView) findViewById(R.id.tab_3_icon);
		bookmarkTabIcon = (ImageView) findViewById(R.id.tab_4_icon);
		homeTabIcon.setOnClickListener(this);
		searchTabIcon.setOnClickListener(this);
		mapTabIcon.setOnClickListener(this);
		bookmarkTabIcon.setOnClickListener(this);

		// Code "001" selects the Japanese tab labels; every other value selects English.
		if (app.getCodePreference("lan").equals("001")) {
			homeTabText.setText(getText(R.string.menu_home_jp));
			searchTabText.setText(getText(R.string.menu_search_jp));
			mapTabText.setText(getText(R.string.menu_map_jp));
			bookmarkTabText.setText(getText(R.string.menu_bookmark_jp));
		} else {
			homeTabText.setText(getText(R.string.menu_home_en));
			searchTabText.setText(getText(R.string.menu_search_en));
			mapTabText.setText(getText(R.string.menu_map_en));
			bookmarkTabText.setText(getText(R.string.menu_bookmark_en));
		}
	}

	public void trackButtonPress(String button) {
		// The event category is the button name, with a fixed action and an empty label.
		sendEvent(button, "button_press", "");
	}

	public void openHomeTab() {
		// Each opener starts its screen with no transition animation, records the tab index (0
		// home, 1 search, 2 map, 3 bookmark) and calls finishActivities on the tracked list.
		startActivity(new Intent(this, TopActivity.class));
		this.overridePendingTransition(0, 0);
		app.setTabPosition(0);
		app.finishActivities();
	}

	public void openSearchTab() {
		Intent i = new Intent();
		i.setClass(this, SearchActivity.class);
		i.putExtra("sort", 5);
		i.putExtra("fromTabbar", true);
		startActivity(i);
		this.overridePendingTransition(0, 0);
		app.setTabPosition(1);
		app.finishActivities();
	}

	public void openMapTab() {
		startActivity(new Intent(this, MapActivity.class));
		this.overridePendingTransition(0, 0);
		// Unlike the other openers, this one finishes tracked activities before recording the tab
		// position, and it also sets the flagMap preference to 1.
		app.finishActivities();
		app.setTabPosition(2);
		app.setIntPreference("flagMap", 1);
	}

	public void openBookmarkTab() {
		startActivity(new Intent(this, BookMarkActivity.class));
		this.overridePendingTransition(0, 0);
		app.setTabPosition(3);
		app.finishActivities();
	}

	private String getCurrentAppName() {
		// Opens the database for one lookup. The finally block closes it whether or not the query
		// throws.
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		String currentAppName = "";

		try {
			ApplicationDao applicationDao = new ApplicationDao(
					dbHelper.getDatabase());
			Cursor cursor = applicationDao.findById(app
					.getNumberPreference("CurrentAppId"));

			// The name comes from column 1 of the first matching row. No row, or any exception,
			// leaves the empty string; the exception is printed and not rethrown.
			if (cursor.moveToFirst()) {
				currentAppName = cursor.getString(1);
			}

			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			dbHelper.closeDatabase();
		}

		return currentAppName;
	}

	private void showNetworkAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Japanese or English message by language code. The single OK button only dismisses the
		// dialog.
		if (app.getCodePreference("lan").equals("001")) {
			builder.setMessage(getText(R.string.slide_network_alert_jp));
		} else {
			builder.setMessage(getText(R.string.slide_network_alert_en));
		}
		builder.setNeutralButton(getResources().getString(R.string.general_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}
	private void toggleFacebookLogin() {
		//if there is no current Account
		if (app.getIntPreference("Account_ID") == 0) {
			Intent i = new Intent();
			i.setClass(getApplication(), LoginTravelDoorActivity.class);
			startActivityForResult(i, 1);

		//else there's a current Account
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String logoutBodyText = AppUtils.getLocalizedString(this,
					"facebook_logout_confirm_", app.getCodePreference("lan"));
			builder.setMessage(logoutBodyText)
					.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Log.i("LoginTravelDoor", "extras not null");
							// Account_ID is cleared before the login screen starts with logout set
							// to 1. The preference therefore reads as logged out in
							// onActivityResult, unless that screen stores an account again.
							app.putIntPreference("Account_ID", 0);
							Intent i = new Intent(SlideMenuTabActivity.this,
									LoginTravelDoorActivity.class);
							i.putExtra("logout", 1);
							startActivityForResult(
									i,
									1);
						}
					})
					.setNegativeButton(AppUtils.getStringResourceIdForLang(
							this, "general_cancel_",
							app.getCodePreference("lan")),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			builder.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; any other code falls through the switch with no action.
		switch (requestCode) {
		// login activity
		case 1:
			// The label and icon are rebuilt from Account_ID, not from resultCode, so a cancelled
			// login still shows the state that is currently stored.
			if (app.getIntPreference("Account_ID") == 0) {
				Log.i("", "onActivityResult : REQUEST_CODE_LOGIN_ACTIVITY : Account = 0");
				if (app.getCodePreference("lan").equals("001")) {
					facebookLoginText.setText(getText(R.string.slide_facebook_login_jp));
				} else {
					facebookLoginText.setText(getText(R.string.slide_facebook_login_en));
				}
				facebookIcon.setImageDrawable(AppUtils.getDrawableCompat(getResources(),
								R.drawable.slide_login, null));
			} else {
				Log.i("", "onActivityResult : REQUEST_CODE_LOGIN_ACTIVITY : Account = 1");
				if (app.getCodePreference("lan").equals("001")) {
					facebookLoginText.setText(getText(R.string.slide_facebook_logout_jp));
				} else {
					facebookLoginText.setText(getText(R.string.slide_facebook_logout_en));
				}
				facebookIcon.setImageDrawable(AppUtils.getDrawableCompat(getResources(),
								R.drawable.slide_logout, null));
			}
			Log.i("", "facebook login or out ended");
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (app == null) {
			app = (DataApplication) getApplication();
		}
		// When the activity flag is set, the application finishes all tracked activities and the
		// flag is cleared to an empty string. Otherwise the list is trimmed from the end down to
		// index 1: a list of three finishes and removes index 2, then index 1, leaving the first
		// entry.
		if (app.hasActivityFlag()) {
			app.finishActivities();
			app.setActivityFlag("");
		} else {
			ArrayList<Activity> list = app.getActivities();
			int col = list.size();
			// Walking downward keeps each remaining index valid while entries are removed.
			// Stopping at index 1 keeps the first tracked activity alive.
			for (int i = col - 1; i > 0; i--) {
				Activity act = list.get(i);
				act.finish();
				app.removeActivity(i);
			}
		}
		// After the tracked list is handled, the default back behaviour still finishes this
		// activity.
		super.onBackPressed();

	}

	@Override
	public void onClick(View v) {
		// Tab ids and menu row ids share one switch. Any id not listed here is ignored.
		switch (v.getId()) {
		// if home tab
		case R.id.tab_1_layout:
			openHomeTab();
			break;
		case R.id.tab_1_icon:
			openHomeTab();
			break;
		// if search tab
		case R.id.tab_2_layout:
			openSearchTab();
			break;
		case R.id.tab_2_icon:
			openSearchTab();
			break;
		// if map tab
		case R.id.tab_3_layout:
			openMapTab();
			break;
		case R.id.tab_3_icon:
			openMapTab();
			break;
		// if bookmark tab
		case R.id.tab_4_layout:
			openBookmarkTab();
			break;
		case R.id.tab_4_icon:
			openBookmarkTab();
			break;

		// Offline rows start their screen and finish the tracked activities, without checking the
		// network.
		case R.id.slide_immigration_card:
			startActivity(new Intent(this, ImmigrationCardActivity.class));
			this.overridePendingTransition(0, 0);
			app.finishActivities();
			break;
		case R.id.slide_analog_map:
			startActivity(new Intent(this, AnalogMapActivity.class));
			this.overridePendingTransition(0, 0);
			app.finishActivities();
			break;
		case R.id.slide_traffic_time_table:
			// Carries australia true for city codes 54, 55 and 27, the same set that relabels this
			// row in setupSlideMenu.
			Intent trafictime = new Intent(this, TrafficTimeTableActivity.class);

			if(cityCodeNumber == 54 || cityCodeNumber == 55 || cityCodeNumber == 27) {
				trafictime.putExtra("australia", true);
			}

			startActivity(trafictime);
			this.overridePendingTransition(0, 0);
			app.finishActivities();
			break;
		case R.id.slide_transportation:
			Intent i = new Intent(this, GuideMapActivity.class);
			i.putExtra("fromSlideMenu", true);
			startActivity(i);
			app.finishActivities();
			break;
		case R.id.slide_gift:
			startActivity(new Intent(this, CouponExplanationActivity.class));
			this.overridePendingTransition(0, 0);
			app.finishActivities();
			break;
		case R.id.slide_pdf_airasia_kl:
			// Online rows check the network first. When none is available, they show the alert and
			// stay on this screen.
			if (AppUtils.isNetworkAvailable(this)) {
				Intent webview = new Intent(this, PdfWebview.class);
				String screenTitle;
				if (app.getCodePreference("lan").equals("001")) {
					screenTitle = getResources().getString(
							R.string.slide_pdf_airasia_kl_jp);
				} else {
					screenTitle = getResources().getString(
							R.string.slide_pdf_airasia_kl_en);
				}

				webview.putExtra("title", screenTitle);
				webview.putExtra("pdfName", "airasia.pdf");
				webview.putExtra("tracker", TravelDoorConstants.screenPdfAirAsia);
				startActivity(webview);
				this.overridePendingTransition(0, 0);
				app.finishActivities();
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_pdf_kualalumpur:
			if (AppUtils.isNetworkAvailable(this)) {
				Intent webview = new Intent(this, PdfWebview.class);
				String screenTitle;
				if (app.getCodePreference("lan").equals("001")) {
					screenTitle = getResources().getString(
							R.string.slide_pdf_kualalumpur_jp);
				} else {
					screenTitle = getResources().getString(
							R.string.slide_pdf_kualalumpur_en);
				}

				webview.putExtra("title", screenTitle);
				webview.putExtra("pdfName", "KL.pdf");
				webview.putExtra("tracker", TravelDoorConstants.screenPdfKualaLumpur);
				startActivity(webview);
				this.overridePendingTransition(0, 0);
				app.finishActivities();
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_flight_schedule_philippine:
			if (AppUtils.isNetworkAvailable(this)) {
				Intent webview = new Intent(this, Webview.class);
				String screenTitle;
				if (app.getCodePreference("lan").equals("001")) {
					screenTitle = getResources().getString(
							R.string.slide_flight_schedule_jp);
				} else {
					screenTitle = getResources().getString(
							R.string.slide_flight_schedule_en);
				}

				webview.putExtra("title", screenTitle);
				webview.putExtra("link", "http://guidesite.example/images/flightSchedule.jpg");
				webview.putExtra("tracker", TravelDoorConstants.screenTrafficTimeTable);
				startActivity(webview);
				app.finishActivities();
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_pdf_philippine:
			if (AppUtils.isNetworkAvailable(this)) {
				String screenTitle = app.getCodePreference("lan").equals("001") ?
						getResources().getString(R.string.pdf_philippine_title_jp) :
						getResources().getString(R.string.pdf_philippine_title_en);
				// codeTwentyTwo opens a named PDF in PdfWebview. Every other app id opens a web
				// page in Webview under the same title and tracker screen.
				if(app.getNumberPreference("CurrentAppId") == TravelDoorConstants.codeTwentyTwo){
					Intent webview = new Intent(this, PdfWebview.class);

					webview.putExtra("title", screenTitle);
					webview.putExtra("pdfName", "cebu.pdf");
					webview.putExtra("tracker", TravelDoorConstants.screenPdfPhilippine);
					startActivity(webview);
					this.overridePendingTransition(0, 0);
					app.finishActivities();
				} else {
					Intent webview = new Intent(this, Webview.class);
					webview.putExtra("title", screenTitle);
					webview.putExtra("link",
							"http://guidesite.example/index.php/travel/sceneryluzon/ilocosnorte/1652-philippine-journey-ilocos.html");
					webview.putExtra("tracker", TravelDoorConstants.screenPdfPhilippine);
					startActivity(webview);
					app.finishActivities();
				}

			} else {
				showNetworkAlert();
			}
			break;
		// These rows do not call finishActivities, so the tracked activities stay open behind the
		// new screen.
		case R.id.slide_youtube:
			if (AppUtils.isNetworkAvailable(this)) {
				startActivity(new Intent(this, YoutubeActivity.class));
				this.overridePendingTransition(0, 0);
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_flickr:
			if (AppUtils.isNetworkAvailable(this)) {
				startActivity(new Intent(this, FlickrActivity.class));
				this.overridePendingTransition(0, 0);
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_free_paper:
			if (AppUtils.isNetworkAvailable(this)) {
				startActivity(new Intent(this, FreePaperActivity.class));
				this.overridePendingTransition(0, 0);
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_todays_philippines_news:
			if (AppUtils.isNetworkAvailable(this)) {
				startActivity(new Intent(this, TodaysPhilippinesNewsActivity.class));
				this.overridePendingTransition(0, 0);
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_airport_busservice:
			if (AppUtils.isNetworkAvailable(this)) {
				Intent webview = new Intent(this, Webview.class);
				webview.putExtra("title",
						AppUtils.getLocalizedString(this,
								"slide_airport_busservice_", app.getCodePreference("lan")));
				webview.putExtra("link",
						"http://travel.busguide.example/shanghai/news/detail/91");
				webview.putExtra("tracker", TravelDoorConstants.screenChinaBusService);
				startActivity(webview);
				app.finishActivities();
			} else {
				showNetworkAlert();
			}
			break;
		case R.id.slide_australia_travelfacebook:
			if (AppUtils.isNetworkAvailable(this)) {
				Intent webview = new Intent(this, Webview.class);
				webview.putExtra("title",
						getString(R.string.slide_australia_travelfacebook));
				webview.putExtra(
						"link",
						"https://www.facebook.com/ExampleTravelPage/?fref=ts");
				webview.putExtra("tracker",
						TravelDoorConstants.screenAustraliaTravelCompanyFacebook);
				startActivity(webview);
				app.finishActivities();
			} else {
				showNetworkAlert();
			}
			break;

		case R.id.slide_video_cairn1:
			if (AppUtils.isNetworkAvailable(this)) {
				// Each video row passes its own youtubeUrl extra to the same activity that the
				// slide_youtube row opens without one.
				Intent intent = new Intent(this, YoutubeActivity.class);
				intent.putExtra("youtubeUrl","https://www.youtube.com/watch?v=uOb_2Box7Kc&feature=player_embedded#!");
				startActivity(intent);
				this.overridePendingTransition(0, 0);
			} else {
				showNetworkAlert();
			}
			break;

		case R.id.slide_video_cairn2:
			if (AppUtils.isNetworkAvailable(this)) {
				Intent intent = new Intent(this, YoutubeActivity.class);
				intent.putExtra("youtubeUrl", "https://www.youtube.com/watch?v=UbC60nIx-4A");
				startActivity(intent);
				this.overridePendingTransition(0, 0);
			} else {
				showNetworkAlert();
			}
			break;

		case R.id.slide_video_cairn3:
			if (AppUtils.isNetworkAvailable(this)) {
				Intent intent = new Intent(this, YoutubeActivity.class);
				intent.putExtra("youtubeUrl", "http://youtu.be/PQKjJZFn0DI");
				startActivity(intent);
				this.overridePendingTransition(0, 0);
			} else {
				showNetworkAlert();
			}
			break;

		case R.id.slide_facebook_login:
			// The login state changes only through toggleFacebookLogin and the result handled in
			// onActivityResult.
			toggleFacebookLogin();
			break;
		case R.id.slide_whatsnew:
			// Information rows open without a network check and without finishing the tracked
			// activities.
			startActivity(new Intent(this, InformationNewsActivity.class));
			this.overridePendingTransition(0, 0);
			break;
		case R.id.slide_about:
			startActivity(new Intent(this, InformationAboutActivity.class));
			this.overridePendingTransition(0, 0);
			break;
		case R.id.slide_feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			this.overridePendingTransition(0, 0);
			break;
		}
	}

	/**
	 * Fetches the given URL in the background
	 */
	private class UrlFetchTask extends AsyncTask {

		/**
		 * Returns the response text, or an empty string when AppUtils.httpGetText throws; the
		 * exception is printed and not rethrown.
		 */
		protected String fetchUrl(String[] params) {
			String responseText = "";

			try {
				responseText = AppUtils.httpGetText(params);
				System.out.println("Response " + responseText);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseText;
		}

		protected void onFetched(String result) {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The receiver passes a String[] as the single varargs argument, so params is that
			// same array and the cast to String[] succeeds. Passing the URLs as separate values
			// through the raw execute would build an Object[] and make this cast throw
			// ClassCastException.
			return fetchUrl((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFetched((String) result);
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
