/*
 * Shows a local HTML page in a WebView under a title, both set by the launching intent's extras.
 * "fileName" gives the URL, "title" the text, and "tracker" the analytics screen name. Each
 * missing extra falls back to a default: the bundled license.html page, the open-source title in
 * the current language, and the license screen name. The about screen uses it with no extras for
 * library licenses and with all three extras for the privacy policy.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class InformationLicenseActivity extends SlideMenuTabActivity {

    /**
     * Holds the launching intent, cached in onCreate. initViews and onStart read their extras from
     * it.
     */
    private Intent intent;

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.information_license_back);
        // The back image has its own anonymous listener, so clicks do not go through an onClick
        // override.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleTV = (TextView) findViewById(R.id.information_license_title);
        WebView webview = ((WebView) findViewById(R.id.webView));
        // Loading runs in its own try block so that a failure here still lets the title be set
        // below.
        try {
            if (intent.hasExtra("fileName")) {
                webview.loadUrl(intent.getStringExtra("fileName"));
            } else {
                webview.loadUrl("file:///android_asset/license.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A "title" extra always wins. Only without one does the language preference choose
            // between the Japanese and English open-source titles.
            if (intent.hasExtra("title")) {
                titleTV.setText(intent.getStringExtra("title"));
            } else {
                if (app.getCodePreference("lan").equals("001")) {  //JPN
                    titleTV.setText(getText(R.string.infomation_about_opensource_jp));
                } else {
                    titleTV.setText(getText(R.string.infomation_about_opensource_en));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.information_license);
        // Must be set before initViews() and onStart(), which both read its extras.
        intent = getIntent();
        initViews();

        // Uses the same tracker rule as onStart, so the page event and the screen view carry the
        // same name.
        if (intent.hasExtra("tracker")) {
            sendEvent("pages", intent.getStringExtra("tracker"), "");
        } else {
            sendEvent("pages", TravelDoorConstants.screenInformationLicense, "");
        }

    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // A "tracker" extra replaces the default license screen name in the screen tracking.
        if (intent.hasExtra("tracker")) {
            trackScreen(intent.getStringExtra("tracker"));
        } else {
            trackScreen(TravelDoorConstants.screenInformationLicense);
        }
        super.onStart();
    }

}
