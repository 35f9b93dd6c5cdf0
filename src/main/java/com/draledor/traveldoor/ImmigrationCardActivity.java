/*
 * Shows the immigration card image for the current city in a zoomable WebView, under a title
 * chosen by language and app id. onCreate gets the shared DataApplication, builds the title and
 * back button, loads the card page and logs a page event. onStart and onStop report the activity
 * to Google Analytics. Both the back button and the back key relaunch the activity mapped to the
 * current tab position, falling back to TopActivity, and pass "refresh" set to false.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;

public class ImmigrationCardActivity extends SlideMenuTabActivity {

    private DataApplication app;
    private ImageView backButton;

    /**
     * Requires app to be assigned first, since the title depends on two preferences: language
     * "001" with CurrentAppId 21 or 22 gives the Philippines title, "001" with any other id gives
     * the generic Japanese title, and any other language code gives the English title.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.immigration_card_btn_back);
        backButton.setOnClickListener(this);
        TextView titleTV = (TextView) findViewById(R.id.immigration_card_title_text);
        if (app.getCodePreference("lan").equals("001")) {	//JPN
            if (app.getNumberPreference("CurrentAppId") == 21 || app.getNumberPreference("CurrentAppId") == 22) {
                titleTV.setText(R.string.slide_immigration_card_philippines_jp);
            } else {
                titleTV.setText(R.string.immigration_card_title_jp);
            }
        } else {
            titleTV.setText(R.string.immigration_card_title_en);
        }
    }

    /**
     * Wide viewport plus overview mode fit the page to the screen width, and the zoom settings let
     * the user enlarge the card.
     */
    private void loadCardImage() {
        WebView webview = (WebView) findViewById(R.id.background);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // The city code read from preferences goes to AppUtils.getImmigrationCardName, which gives
        // the base name of the image file.
        String cityCode = app.getStringPreferenceOrMinusOne("CityCode");
        try {
            webview.loadDataWithBaseURL("file:///android_res/drawable/", "<!DOCTYPE html><html><head><title>Sample</title></head><body><img src=\"" + AppUtils.getImmigrationCardName(cityCode) + ".jpg" + "\"></body></html>", "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Strips every child from the window's decor view, including the WebView, before the
        // normal finish.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        String activityName = AppUtils.getActivityClassName(app.getTabPosition());
        // Starts with TopActivity as the target so that a ClassNotFoundException below still
        // leaves a valid intent to start.
        Intent i = new Intent(getApplication(), TopActivity.class);
        try {
            i = new Intent(getApplication(), Class.forName(activityName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        i.putExtra("refresh", false);
        startActivity(i);
        // Passing 0 and 0 right after finish() turns off the transition animation for this switch.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first; this class handles only its own back image.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.immigration_card_btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initViews() and loadCardImage(), which both read preferences through
        // app.
        app = (DataApplication) getApplication();
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.immigration_card);

        initViews();
        loadCardImage();

        sendEvent("pages", TravelDoorConstants.screenImmigrationCard, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Analytics start is reported and the screen tracked before the superclass onStart runs.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenImmigrationCard);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
