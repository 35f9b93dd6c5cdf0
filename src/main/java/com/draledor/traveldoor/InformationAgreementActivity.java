/*
 * Shows the terms of use in Japanese or English, chosen by the "lan" preference, and closes on the
 * back button or the back key.
 */
package com.draledor.traveldoor;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class InformationAgreementActivity extends SlideMenuTabActivity {

    private DataApplication app;

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.information_agreement_back);
        backButton.setOnClickListener(this);
        TextView titleTV = (TextView) findViewById(R.id.information_agreement_title);
        TextView contentTV = (TextView) findViewById(R.id.information_agreement_content);

        // Code "001" shows the Japanese title and text, and any other value shows English.
        if (app.getCodePreference("lan").equals("001")) {  //JPN
            titleTV.setText(getText(R.string.infomation_about_agreement_jp));
            contentTV.setText(getText(R.string.info_content_agreement_jp));
        } else {
            titleTV.setText(getText(R.string.infomation_about_agreement_en));
            contentTV.setText(getText(R.string.info_content_agreement_en));
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly and then lets the default back handling run.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the back image has an action; any other clicked view is ignored.
        switch (v.getId()) {
            case R.id.information_agreement_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.information_agreement);
        // Must be set before initViews(), which reads the language through it.
        app = (DataApplication) getApplication();

        initViews();

        sendEvent("pages", TravelDoorConstants.screenInformationAgreement, "");
    }

    @Override
    protected void onStart() {
        // Reports the start to Analytics and tracks this screen before the superclass onStart
        // runs.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenInformationAgreement);
        super.onStart();
    }
}
