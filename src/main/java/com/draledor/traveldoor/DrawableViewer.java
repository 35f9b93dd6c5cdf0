/*
 * Shows one drawable resource by name inside a WebView, with a loading bar that widens with
 * progress and hides at 100. onCreate reads the intent: an optional title for the header, an
 * optional tracker name for analytics, and the drawableName. Without the drawableName only a toast
 * is shown. Back, from either the hardware key or the header button, opens the activity for the
 * tab position stored in the application, falling back to TopActivity, and finishes this one
 * without a transition.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;

public class DrawableViewer extends SlideMenuTabActivity {

    Intent intent;
    /**
     * The default screen name for tracking and page events, replaced by the "tracker" extra when
     * present.
     */
    String tracker = "Simple PDF Viewer";
    DataApplication app;
    private RelativeLayout loadingLayout;
    private TextView percentageText;
    private View loadingBar;

    private void initViews() {
        TextView headerText;
        ImageView backButton;
        backButton = (ImageView) findViewById(R.id.webview_back);
        headerText = (TextView) findViewById(R.id.webview_header_text);
        // This activity is the listener; onClick below routes the back button to onBackPressed.
        backButton.setOnClickListener(this);
        if (intent.hasExtra("title")) {
            headerText.setText(intent.getStringExtra("title"));
        }
    }

    private void loadDrawable(String drawableName) {
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_relative);
        loadingBar = findViewById(R.id.loading_bar_img);
        percentageText = (TextView) findViewById(R.id.percentage_text);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        percentageText.setVisibility(View.VISIBLE);
        WebView simpleWebview;
        simpleWebview = (WebView) findViewById(R.id.simple_webview);
        simpleWebview.getSettings().setUseWideViewPort(true);
        simpleWebview.getSettings().setLoadWithOverviewMode(true);
        simpleWebview.getSettings().setSupportZoom(true);
        simpleWebview.getSettings().setAllowFileAccess(true);
        simpleWebview.getSettings().setBuiltInZoomControls(true);

        simpleWebview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                Log.i("Progress Change", "loading: " + progress + "%");
                // The bar width is the layout width times progress / 100, in integer pixels.
                // Example: an 800 px layout at 25 gives 200 px.
                if (progress > 0 && progress < 100) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            (int) (loadingLayout.getWidth() * progress / 100), loadingLayout.getHeight());
                    loadingBar.setLayoutParams(params);
                    percentageText.setText(progress + "%");
                }
                if (progress >= 100) {
                    loadingLayout.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    percentageText.setVisibility(View.GONE);
                }
            }

        });
        try {
            // The name is HTML-escaped and used as a relative image source. It resolves against
            // the base URL below, which points at the app's drawable resources.
            String html = "<!DOCTYPE html><html><head><title>Sample</title></head><body>"
                    + "<img src=\"" + TextUtils.htmlEncode(String.valueOf(drawableName)) + "\"></body></html>";
            simpleWebview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        int activityName = app.getTabPosition();
        // The stored tab position selects which activity back returns to.
        String className = AppUtils.getActivityClassName(activityName);
        Intent intent = new Intent(getApplication(), TopActivity.class);
        try {
            // When the class cannot be loaded, the TopActivity intent built above is kept.
            intent = new Intent(getApplication(), Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.putExtra("refresh", false);
        startActivity(intent);
        finish();
        //トランジションOFF
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; only the back button is handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.webview_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_webview);
        app = ((DataApplication) getApplication());
        app.setReady(false);
        intent = getIntent();

        initViews();
        // Read before the first sendEvent and before onStart's trackScreen, so both use the same
        // name.
        if (intent.hasExtra("tracker")) {
            tracker = intent.getStringExtra("tracker");
        }
        if (intent.hasExtra("drawableName")) {
            loadDrawable(intent.getStringExtra("drawableName"));
        } else {
            Toast.makeText(this, "No `drawableName` as key", Toast.LENGTH_SHORT).show();
        }
        sendEvent("pages", tracker, "");
    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(tracker);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stop Google-Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
