/*
 * About screen that labels its rows in Japanese or English according to the "lan" preference and
 * shows the installed version name. Six rows act as links. The website and Facebook rows open
 * fixed URLs with ACTION_VIEW intents. The Play Store row opens the app's market listing. The
 * terms and libraries rows open InformationAgreementActivity and InformationLicenseActivity. The
 * privacy row reuses InformationLicenseActivity, passing extras that set its title, page and
 * analytics screen. Failures on the URL rows are only logged, but a failure on the store row shows
 * a localized alert.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;

public class InformationAboutActivity extends SlideMenuTabActivity {

    /**
     * Fixed addresses that the website and Facebook rows open through the default ACTION_VIEW
     * handler.
     */
    private String websiteUrl = "http://www.travel-guide.example/";
    private String facebookUrl = "https://www.facebook.com/ExampleTravelGuide";
    /**
     * Kept as fields only so each row can be bound to this activity's onClick.
     */
    RelativeLayout websiteLayout, facebookLayout, googlePlayLayout, tncLayout, librariesLayout, policyLayout;
    private DataApplication app;

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.information_about_back);
        backButton.setOnClickListener(this);

        websiteLayout = (RelativeLayout) findViewById(R.id.information_website);
        facebookLayout = (RelativeLayout) findViewById(R.id.information_facebook);
        googlePlayLayout = (RelativeLayout) findViewById(R.id.information_googleplay);
        tncLayout = (RelativeLayout) findViewById(R.id.information_tnc);
        librariesLayout = (RelativeLayout) findViewById(R.id.information_libraries);
        policyLayout = (RelativeLayout) findViewById(R.id.information_policy);
        websiteLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        googlePlayLayout.setOnClickListener(this);
        tncLayout.setOnClickListener(this);
        librariesLayout.setOnClickListener(this);
        policyLayout.setOnClickListener(this);

        TextView titleTV = (TextView) findViewById(R.id.information_about_title);
        TextView descTV = (TextView) findViewById(R.id.information_about_description);
        TextView versionTV = (TextView) findViewById(R.id.information_about_version);
        TextView websiteTV = (TextView) findViewById(R.id.information_about_website);
        TextView facebookTV = (TextView) findViewById(R.id.information_about_facebook);
        TextView googlePlayTV = (TextView) findViewById(R.id.information_about_googleplay);
        TextView tncTV = (TextView) findViewById(R.id.information_about_tnc);
        TextView librariesTV = (TextView) findViewById(R.id.information_about_libraries);
        TextView policyTV = (TextView) findViewById(R.id.information_about_policy);

        // Stays "-" in the version label if the package lookup throws NameNotFoundException.
        String versionName = "-";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // "001" selects every Japanese string, and any other code selects English. The Japanese
        // description joins the app name directly, while the English one inserts a space.
        if (app.getCodePreference("lan").equals("001")) {  //JPN
            titleTV.setText(getText(R.string.infomation_about_this_app_jp));
            descTV.setText(getResources().getString(R.string.app_name_jp) + getText(R.string.infomation_about_description_jp));
            versionTV.setText(getText(R.string.infomation_about_version_jp) + " " + versionName);
            websiteTV.setText(getText(R.string.infomation_about_website_jp));
            facebookTV.setText(getText(R.string.infomation_about_facebook_jp));
            googlePlayTV.setText(getText(R.string.infomation_about_googleplay_jp));
            tncTV.setText(getText(R.string.infomation_about_agreement_jp));
            librariesTV.setText(getText(R.string.infomation_about_libraries_jp));
            policyTV.setText(getText(R.string.infomation_about_policy_jp));
        } else {
            titleTV.setText(getText(R.string.infomation_about_this_app_en));
            descTV.setText(getResources().getString(R.string.app_name_en) + " " + getText(R.string.infomation_about_description_en));
            versionTV.setText(getText(R.string.infomation_about_version_en) + " " + versionName);
            websiteTV.setText(getText(R.string.infomation_about_website_en));
            facebookTV.setText(getText(R.string.infomation_about_facebook_en));
            googlePlayTV.setText(getText(R.string.infomation_about_googleplay_en));
            tncTV.setText(getText(R.string.infomation_about_agreement_en));
            librariesTV.setText(getText(R.string.infomation_about_libraries_en));
            policyTV.setText(getText(R.string.infomation_about_policy_en));
        }
    }

    @Override
    public void onBackPressed() {
        // Closes only this screen, so the user returns to whichever activity launched it.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.information_about_back:
                finish();
                break;

            case R.id.information_website:
                // Any exception from startActivity, such as no app handling the URL, is logged,
                // and the tap then does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.information_facebook:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.information_googleplay:
                final String applicationPackage = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackage)));
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The message comes from AppUtils using the key prefix and the current
                    // language code. OK only dismisses the dialog.
                    builder.setMessage(AppUtils.getLocalizedString(this, "review_unable_to_load_", app.getCodePreference("lan"))).setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                break;

            case R.id.information_tnc:
                // No extras are passed; the agreement screen picks its own language.
                Intent intentTNC = new Intent();
                intentTNC.setClass(this, InformationAgreementActivity.class);
                startActivity(intentTNC);
                break;

            case R.id.information_libraries:
                // With no extras, InformationLicenseActivity falls back to license.html, the
                // open-source title and the license analytics screen.
                Intent intentLibrary = new Intent();
                intentLibrary.setClass(this, InformationLicenseActivity.class);
                startActivity(intentLibrary);
                break;

            case R.id.information_policy:
                Intent intentPolicy = new Intent(this, InformationLicenseActivity.class);
                intentPolicy.putExtra("title", AppUtils.getLocalizedString(this, "infomation_about_policy_", app.getCodePreference("lan")));
                intentPolicy.putExtra("fileName", "file:///android_asset/PrivacyPolicy" + app.getCodePreference("lan") + ".html");
                intentPolicy.putExtra("tracker", TravelDoorConstants.screenInformationPolicy);
                startActivity(intentPolicy);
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
        setContentView(R.layout.information_about);
        // Must be assigned before initViews(), which reads the "lan" preference through
        // it.
        app = (DataApplication) getApplication();

        initViews();

        // Logged once per creation, after the views are filled.
        sendEvent("pages", TravelDoorConstants.screenInformationAbout, "");
    }


    @Override
    protected void onStart() {
        // Reports the start to Analytics and tracks this screen before the superclass onStart
        // runs.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenInformationAbout);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
