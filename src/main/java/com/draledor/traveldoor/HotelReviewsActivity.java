/*
 * Shows a hotel's guest-type breakdown and its review categories, both passed in as JSON array
 * strings through Intent extras. onCreate reads the extras into fields, initViews fills the
 * header, and then showGuestsAndReviews parses each array, sorts it in descending order and writes
 * the entries into a fixed set of numbered slot views that the layout already holds, finding them
 * by composed resource names. The two sections are parsed in separate try blocks, so a JSON error
 * in one does not stop the other. A language preference of "001" selects the _jp strings.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelReviewsActivity extends SlideMenuTabActivity {
    private ImageView backImage;
    private TextView headerText, popularityText, popularityStringText, typeOfGuestText, guestReviewsHeaderText;
    private ProgressBar loadingProgressBar;
    private LinearLayout guestLinear, reviewLinear;

    String hotelName;
    String hotelGuests;
    String hotelReviews;
    String hotelPopularityString;
    float hotelPopularity;

    /**
     * Floors the 0–10 score to pick a color bucket, and folds 10 into 9 so that a perfect score
     * uses hotel_rating_9. For example, 8.7 floors to 8 and gives hotel_rating_8. getIdentifier
     * returns 0 when no color has that name.
     */
    private int getRatingColorId(Double rating) {
        int r = (int) Math.floor(rating);
        if (r == 10)
            r = 9;

        return getResources().getIdentifier("hotel_rating_" + r, "color", getPackageName());
    }

    /**
     * Turns a composed name such as "guest_type_0_linear" into its view ID, which is how the
     * numbered slots are reached. It returns 0 if no such ID exists.
     */
    private int getResourceId(String resourceName) {
        return getResources().getIdentifier(resourceName, "id", getPackageName());
    }

    /**
     * Binds the header views and shows the progress bar, which stays visible until
     * showGuestsAndReviews finishes. Language code "001" selects the _jp strings.
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.hoteldetail_back);
        headerText = (TextView) findViewById(R.id.hotel_header_text);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        popularityText = (TextView) findViewById(R.id.review_popularity_text);
        popularityStringText = (TextView) findViewById(R.id.review_popularityString_text);
        typeOfGuestText = (TextView) findViewById(R.id.type_of_guest_text);
        guestReviewsHeaderText = (TextView) findViewById(R.id.guest_reviews_header_text);

        loadingProgressBar.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // These fields are set in onCreate before initViews is called, so this method must not run
        // any earlier.
        headerText.setText(hotelName);

        // hotelPopularity has already been divided by 10, so an extra of 85 is shown as "8.5".
        popularityText.setText(String.valueOf(hotelPopularity));
        popularityStringText.setText(hotelPopularityString);

        if (app.getCodePreference("lan").equals("001")) {
            typeOfGuestText.setText(getResources().getString(R.string.hotel_reviews_type_of_guest_jp));
            guestReviewsHeaderText.setText(getResources().getString(R.string.hotel_reviews_summary_header_jp));
        } else {
            typeOfGuestText.setText(getResources().getString(R.string.hotel_reviews_type_of_guest_en));
            guestReviewsHeaderText.setText(getResources().getString(R.string.hotel_reviews_summary_header_en));
        }
    }

    private void showGuestsAndReviews() {
        // Configure the guest category section
        try {
            // A parse error jumps to the catch below, which leaves the guest section hidden, but
            // the review section still runs.
            JSONArray guestArr = new JSONArray(hotelGuests);
            if (guestArr.length() > 0) {
                guestLinear = (LinearLayout) findViewById(R.id.hotel_guest_linear);
                guestLinear.setVisibility(View.VISIBLE);

                List<JSONObject> guestList = new ArrayList<>(0);

                // Entries with a ratio of zero or less are dropped, so they never take up a slot.
                // An entry without "ratio" throws and ends the whole guest section.
                for (int z = 0; z < guestArr.length(); z++)
                    if (guestArr.getJSONObject(z).getInt("ratio") > 0)
                        guestList.add(guestArr.getJSONObject(z));

                // Sorted by ratio from largest to smallest, so slot 0 shows the largest share.
                Collections.sort(guestList, new GuestRatioComparator());
                int guestListMax = guestList.size();

                // After sorting, anything past the sixth entry is cut off, so the entries with the
                // smallest ratios are the ones lost.
                final int guestTypes = 6;   // Max number of guest layouts in hotel_reviews.xml
                if (guestListMax > guestTypes) {
                    Log.w("Guests", "API Guests > 10!  Current Size:" + guestListMax +
                            "\nCreate more guests view in hotel_reviews.xml, possible with size " + guestListMax);
                    guestListMax = guestTypes;
                }

                // Slot y uses the views guest_type_y_linear, guest_y_text and
                // guest_y_percentage_text. Slots beyond guestListMax keep the visibility the
                // layout gives them.
                for (int y = 0; y < guestListMax; y++) {
                    JSONObject jsonObject = guestList.get(y);

                    LinearLayout guest_LinearLayout = (LinearLayout) findViewById(getResourceId("guest_type_" + y + "_linear"));
                    TextView guest_text = (TextView) findViewById(getResourceId("guest_" + y + "_text"));
                    TextView guest_percentage_text = (TextView) findViewById(getResourceId("guest_" + y + "_percentage_text"));

                    if (app.getCodePreference("lan").equals("001")) {
                        guest_text.setText(jsonObject.getString("description"));
                    } else {
                        guest_text.setText(jsonObject.getString("description"));
                    }

                    // For example, a ratio of 35 is shown as "35%".
                    guest_percentage_text.setText(jsonObject.getInt("ratio") + "%");

                    guest_LinearLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Configure the review category section
        try {
            JSONArray reviewArr = new JSONArray(hotelReviews);
            if (reviewArr.length() > 0) {
                reviewLinear = (LinearLayout) findViewById(R.id.hotel_review_linear);
                reviewLinear.setVisibility(View.VISIBLE);

                List<JSONObject> reviewList = new ArrayList<>(0);

                // Unlike the guest list, every review entry is kept, whatever its score.
                for (int z = 0; z < reviewArr.length(); z++)
                    reviewList.add(reviewArr.getJSONObject(z));

                // Sorted by integer score from highest to lowest, so slot 0 holds the best-rated
                // category.
                Collections.sort(reviewList, new ReviewScoreComparator());
                int reviewListMax = reviewList.size();

                final int reviewTypes = 10;     // Max number of review layouts in hotel_reviews.xml
                if (reviewListMax > reviewTypes) {
                    Log.w("Reviews", "API Reviews > " + reviewTypes + "!  Current Size:" + reviewListMax +
                            "\nCreate more view in hotel_reviews.xml, possible with size " + reviewListMax);
                    reviewListMax = reviewTypes;
                }

                for (int x = 0; x < reviewListMax; x++) {
                    JSONObject jsonObject = reviewList.get(x);

                    RelativeLayout review_RelativeLayout = (RelativeLayout) findViewById(getResourceId("review" + x + "_relative"));
                    TextView rate_text = (TextView) findViewById(getResourceId("review" + x + "_rate_text"));
                    TextView header_text = (TextView) findViewById(getResourceId("review" + x + "_header_text"));
                    TextView sample_reviews_text = (TextView) findViewById(getResourceId("review" + x + "_sample_reviews_text"));

                    // The API score is on a scale ten times larger, so 87 becomes 8.7. That value
                    // is both the label text and the input to getRatingColorId, which gives
                    // hotel_rating_8 here.
                    double score = jsonObject.getDouble("score") / 10;
                    rate_text.setText("" + score);
                    // mutate() gives this view its own drawable state, so the color change does
                    // not spread to other slots that share the same background resource. The
                    // background must be a GradientDrawable, or the cast fails.
                    final GradientDrawable gradientDrawable = (GradientDrawable) rate_text.getBackground().mutate();
                    gradientDrawable.setColor(ContextCompat.getColor(this, getRatingColorId(score)));
                    gradientDrawable.invalidateSelf();

                    String name = jsonObject.getString("name");
                    // In Japanese mode, the name is lowercased and looked up as
                    // hotel_reviews_<name>_jp. If getStringId returns a negative value, the code
                    // falls back to the same spaceCamelCase form that English mode uses.
                    if (app.getCodePreference("lan").equalsIgnoreCase("001")) {
                        // Try to find a translation for the enum "name" in the strings.xml
                        final int resourceId = CommonHelper.getStringId(this, "hotel_reviews_" + name.toLowerCase() + "_jp");

                        if (resourceId < 0)
                            name = CommonHelper.spaceCamelCase(name);
                        else
                            name = getResources().getString(resourceId);
                    } else {
                        name = CommonHelper.spaceCamelCase(name);
                    }

                    header_text.setText(name);

                    // Turns the examples array into JSON text, removes the brackets and adds a
                    // space after each comma. So ["Clean","Quiet"] becomes "Clean", "Quiet" with
                    // the quotes kept, and commas inside an example also get a space.
                    final String reviewSamples = jsonObject.getJSONArray("examples").toString()
                            .replaceAll("\\[", "").replaceAll("\\]", "").replace(",", ", ");
                    sample_reviews_text.setText(reviewSamples);

                    review_RelativeLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Both catch blocks are inside this method, so a JSON error in either section still
        // reaches this line and hides the progress bar that initViews showed.
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotel_reviews);

        Intent intent = getIntent();
        hotelName = intent.getStringExtra("hotelName");

        hotelGuests = intent.getStringExtra("hotelGuests");
        hotelReviews = intent.getStringExtra("hotelReviews");

        hotelPopularityString = intent.getStringExtra("hotelPopularityString");
        // The popularity arrives as an int and is scaled down by 10. A missing extra gives 0.0.
        hotelPopularity = intent.getIntExtra("hotelPopularity", 0) / 10f;

        // The extras are read first because both calls below read these fields. initViews must
        // also come first because it shows the progress bar that showGuestsAndReviews hides.
        initViews();
        showGuestsAndReviews();

        sendEvent("pages", TravelDoorConstants.screenHotelDetailReviews, "");
    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenHotelDetailReviews);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Orders entries by descending integer score. If either entry lacks "score", the stack trace
     * is printed and the pair is treated as equal.
     */
    private class ReviewScoreComparator implements Comparator<JSONObject> {

        public int compare(JSONObject json1, JSONObject json2) {
            return compareScores(json1, json2);
        }

        public int compareScores(JSONObject json1, JSONObject json2) {
            try {
                if (json1.getInt("score") < json2.getInt("score")) {
                    return 1;
                } else if (json1.getInt("score") > json2.getInt("score")) {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Orders entries by descending ratio, so that after the ratio filter the largest guest shares
     * come first. A missing "ratio" is treated as equal after printing the stack trace.
     */
    private class GuestRatioComparator implements Comparator<JSONObject> {

        public int compare(JSONObject json1, JSONObject json2) {
            return compareRatios(json1, json2);
        }

        public int compareRatios(JSONObject json1, JSONObject json2) {
            try {
                if (json1.getInt("ratio") < json2.getInt("ratio")) {
                    return 1;
                } else if (json1.getInt("ratio") > json2.getInt("ratio")) {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
