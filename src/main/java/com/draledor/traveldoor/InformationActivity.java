/*
 * Information menu whose five rows open news, about, a support e-mail composer, feedback and
 * language selection. onCreate reads two launch flags, binds views and click handlers, and logs a
 * page event. The row labels and the mail body are set only in onResume from the "lan" preference.
 * Because of that, coming back from the language selection screen shows the new language without
 * recreating this activity.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class InformationActivity extends SlideMenuTabActivity implements View.OnClickListener {

    Context context;
    ImageView backButton;
    RelativeLayout newsLayout, aboutLayout, mailLayout, feedbackLayout, selectLanLayout;
    TextView text, newsText, aboutText, mailText, feedbackText, selectLanText;
    /**
     * Filled from extras by readIntentExtras. They stay 0 when there are no extras, and
     * Bundle.getInt also gives 0 for a missing key.
     */
    int fromTravelDoorTop, fromAddInActivity;
    private DataApplication app;
    /**
     * Empty until the first onResume, which sets it to the localized mail body sent as EXTRA_TEXT.
     */
    private String mailContent = "";

    /**
     * Reads the launch flags and does nothing when the intent carries no extras.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fromTravelDoorTop = bundle.getInt("isFromTravelDoorTop");
            fromAddInActivity = bundle.getInt("isFromAddInActivity");
        }
    }

    /**
     * Only binds views and listeners; the texts stay unset until onResume.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.information_back);
        backButton.setOnClickListener(this);
        newsLayout = (RelativeLayout) findViewById(R.id.information_news);
        aboutLayout = (RelativeLayout) findViewById(R.id.information_about);
        mailLayout = (RelativeLayout) findViewById(R.id.information_mail);
        feedbackLayout = (RelativeLayout) findViewById(R.id.information_feedback);
        selectLanLayout = (RelativeLayout) findViewById(R.id.information_select_lan);
        newsLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        mailLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        selectLanLayout.setOnClickListener(this);

        text = (TextView) findViewById(R.id.information_text);
        newsText = (TextView) findViewById(R.id.information_news_text);
        aboutText = (TextView) findViewById(R.id.information_about_text);
        mailText = (TextView) findViewById(R.id.information_mail_text);
        feedbackText = (TextView) findViewById(R.id.information_feedback_text);
        selectLanText = (TextView) findViewById(R.id.information_select_lan_text);
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly and then hands over to the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.information_back:
                onBackPressed();
                break;
            case R.id.information_news:
                Intent intentNews = new Intent();
                intentNews.setClass(this, InformationNewsActivity.class);
                startActivity(intentNews);
                break;
            case R.id.information_about:
                Intent intentAbout = new Intent();
                intentAbout.setClass(this, InformationAboutActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.information_mail:
                try {
                    // Builds a send intent with the fixed support address, a localized subject and
                    // mailContent, and wraps it in a chooser.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
                    if (app.getCodePreference("lan").equals("001")) {
                        i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.infomation_mail_title_jp));
                    } else {
                        i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.infomation_mail_title_en));
                    }
                    i.putExtra(Intent.EXTRA_TEXT, mailContent);
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (Exception e) {
                    // Reached only if startActivity throws. The message is a fixed English string
                    // whatever the language preference.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("No email client is installed!");
                    builder.setNegativeButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                break;
            case R.id.information_feedback:
                Intent intentFeedBack = new Intent();
                intentFeedBack.setClass(this, FeedBackActivity.class);
                startActivity(intentFeedBack);
                break;
            // The language picked there takes effect here in onResume when this activity comes
            // back to the front.
            case R.id.information_select_lan:
                Intent intentSelectLanguage = new Intent();
                intentSelectLanguage.setClass(this, InformationSelectLanActivity.class);
                startActivity(intentSelectLanguage);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.information);
        context = this;
        app = (DataApplication) getApplication();

        readIntentExtras();
        // The intent flags are read before the views are bound; neither step depends on the other.
        initViews();

        sendEvent("pages", TravelDoorConstants.screenInformation, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the application object and the language on every resume, so a change made on
        // another screen is shown here.
        app = (DataApplication) getApplication();
        // "001" selects the Japanese labels and mail body, and any other code selects English.
        if (app.getCodePreference("lan").equals("001")) {	//JPN
            text.setText(getText(R.string.infomation_about_title_jp));
            newsText.setText(getText(R.string.infomation_about_news_jp));
            aboutText.setText(getText(R.string.infomation_about_this_app_jp));
            mailText.setText(getText(R.string.infomation_about_mail_jp));
            feedbackText.setText(getText(R.string.infomation_about_feedback_jp));
            selectLanText.setText(getText(R.string.infomation_about_select_lan_jp));
            mailContent = (String) getText(R.string.info_content_mail_jp);
        } else {
            text.setText(getText(R.string.infomation_about_title_en));
            newsText.setText(getText(R.string.infomation_about_news_en));
            aboutText.setText(getText(R.string.infomation_about_this_app_en));
            mailText.setText(getText(R.string.infomation_about_mail_en));
            feedbackText.setText(getText(R.string.infomation_about_feedback_en));
            selectLanText.setText(getText(R.string.infomation_about_select_lan_en));
            mailContent = (String) getText(R.string.info_content_mail_en);
        }
    }

    @Override
    protected void onStart() {
        // Reports the start to Analytics and tracks this screen before the superclass onStart
        // runs.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenInformation);
        super.onStart();
    }
}
