/*
 * Shows one hotel's details, prices and photos, filling the screen step by step while a
 * live-details session keeps returning results. onCreate reads the hotel extras, derives hotelCode
 * from the session URL, binds the views and sets the language texts, then starts FetchDetailsTask.
 * The task's background thread fetches the first response and then polls the session once a
 * second. It passes each parsed body to applyHotelResponse, which stores values in fields and
 * posts numbered messages that messageHandler applies to views on the main thread. Photo and
 * agent-logo downloads run on their own threads, and clicks open other screens with the stored
 * data.
 */
package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Amenity;
import com.draledor.traveldoor.bean.HotelAgent;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class HotelDetailActivity extends SlideMenuTabActivity {

    private ImageView backButton;
    private TextView headerText;

    /**
     * First entry of the latest response's "hotels" array; read by message 3 and by the popularity
     * check in applyHotelResponse.
     */
    private JSONObject hotelJson;
    /**
     * Stays true only when applyLanguageTexts finds language code "001".
     */
    private Boolean japanese = true;
    private ProgressDialog progressDialog;
    private ProgressBar loadingBar;
    private LinearLayout agentFooter;
    private ImageView agentImage;

    private TextView bestPriceLabel;
    private TextView bestPriceText;
    private TextView morePricesButton;
    private TextView viewDealButton;

    private LinearLayout facilitiesLayout;
    private LinearLayout imagesLayout;

    private String hotelName;
    private Double latitude;
    private Double longitude;

    private RelativeLayout infoLayout;
    private RelativeLayout descriptionLayout;
    private RelativeLayout reviewLayout;

    private TextView nameText;
    private TextView showMapText;
    private TextView addressText;
    private RatingBar ratingBar;

    private String description;
    private TextView descriptionText;

    private int popularity;
    private String popularityLabel;
    private TextView popularityText;
    private TextView allReviewText;

    /**
     * Every agent of the latest response, keyed by agent id; passed whole to the more-prices
     * screen.
     */
    private HashMap<Integer, HotelAgent> agentMap;
    private Bitmap agentBitmap;
    /**
     * Price of the first agent_prices entry, which is treated as the best deal. It keeps its
     * previous value when that entry has neither price field.
     */
    private Double bestPrice = 0.0;
    /**
     * Prefix from ServerUrls joined with the best deal's "deeplink"; opened by the view-deal
     * button.
     */
    private String dealLink = "";

    private JSONArray amenitiesJson;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper. The background threads send it message codes and never touch
     * views themselves: 0 and 1/2 for the dialog and loading bar, 3 to 5 for hotel info and
     * reviews, 6 for a facility row, 7 and 8 for the best deal, and 10 then 9 for each photo.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int code = message.what;
            switch (code) {
                case 0:
                    // The dialog exists from onPreExecute on, and this check lets the code be sent
                    // both on the first pending poll and in onPostExecute.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 1:
                    loadingBar.setVisibility(View.VISIBLE); // show progress bar
                    break;
                case 2:
                    loadingBar.setVisibility(View.GONE); // hide progress bar
                    break;
                case 3:
                    try {
                        // getString and getInt throw when a key is missing, so a response without
                        // name, star_rating, address or description skips the rest of this case.
                        // Coordinates are only replaced when present, so the values from the
                        // intent remain otherwise.
                        hotelName = hotelJson.getString("name");
                        if (hotelJson.has("latitude"))
                            latitude = hotelJson.getDouble("latitude");
                        if (hotelJson.has("longitude"))
                            longitude = hotelJson.getDouble("longitude");
                        headerText.setText(hotelName);

                        nameText.setText(hotelName);
                        ratingBar.setRating(hotelJson.getInt("star_rating"));
                        addressText.setText(hotelJson.getString("address"));
                        infoLayout.setVisibility(View.VISIBLE);

                        description = hotelJson.getString("description");
                        descriptionText.setText(description);
                        // Line counts are known only after layout, so the trimming waits for the
                        // next global layout pass. Each response that reaches this case registers
                        // a new listener.
                        descriptionText.getViewTreeObserver()
                                .addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // The listener removes itself first so it runs once;
                                                // otherwise every later layout pass would trim the
                                                // already trimmed text again.
                                                ViewTreeObserver obs = descriptionText
                                                        .getViewTreeObserver();
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                    obs.removeGlobalOnLayoutListener(this);
                                                } else {
                                                    obs.removeOnGlobalLayoutListener(this);
                                                }

                                                // Cut the description to four lines
                                                if (descriptionText.getLineCount() > 4) {
                                                    // Keeps the text up to the end of the fourth line
                                                    // (index 3), less three characters to make room for
                                                    // the ellipsis. For example, if line four ends at
                                                    // character 180, the first 177 characters are kept
                                                    // and "..." is appended.
                                                    int lineEndIndex = descriptionText.getLayout()
                                                            .getLineEnd(3);
                                                    String text = descriptionText.getText()
                                                            .subSequence(0, lineEndIndex - 3) + "...";
                                                    descriptionText.setText(text);
                                                }
                                                // The trimmed text opens the full description,
                                                // through the same onClick case as the description
                                                // layout.
                                                descriptionText.setOnClickListener(HotelDetailActivity.this);
                                            }
                                        });
                        descriptionLayout.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4: //popularity
                    try {
                        // The score is stored in tenths. For example, popularity 85 with label L
                        // shows "L, 8.5".
                        popularityText.setText(popularityLabel + ", " + (popularity / 10f));
                        reviewLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5: //all reviews
                    allReviewText.setVisibility(View.VISIBLE);
                    break;
                case 6: //hotel facilities
                    Bundle data = message.getData();
                    String header = data.getString("header");
                    int position = data.getInt("position", -1);
                    // Only slots 0 to 11 exist as views, found by name, so rows from position 12
                    // on are dropped. Slot 0 also reveals the facilities container.
                    if (position >= 0 && position <= 11) {
                        if (position == 0) {
                            facilitiesLayout.setVisibility(View.VISIBLE);
                        }
                        try {
                            // Each slot is found by building its id name, for example
                            // "amenities3_image" for position 3. If any lookup or cast fails, the
                            // exception is printed and that slot stays hidden.
                            int resID = findResourceId("hotel_amenities" + position + "_relative");
                            RelativeLayout amenityLayout = (RelativeLayout) findViewById(resID);
                            resID = findResourceId("amenities" + position + "_image");
                            ImageView amenityImage = (ImageView) findViewById(resID);
                            resID = findResourceId("amenities" + position + "_category_text");
                            TextView amenityCategory = (TextView) findViewById(resID);
                            resID = findResourceId("amenities" + position + "_detail_text");
                            TextView amenityDetail = (TextView) findViewById(resID);
                            amenityImage.setImageDrawable(getResources().getDrawable(data.getInt("icon")));
                            amenityCategory.setText(data.getString("header"));
                            amenityDetail.setText(data.getString("detail"));
                            amenityLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 7: //best price
                    // Formats the price with the app object's settings, then shows the footer that
                    // holds the price and deal buttons.
                    bestPriceText.setText(CommonHelper.formatPrice(bestPrice, app));
                    agentFooter.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    // Sent even when the logo download failed, in which case agentBitmap is
                    // whatever it held before.
                    agentImage.setImageBitmap(agentBitmap);
                    break;
                case 9:
                    // The placeholder for this index comes from message 10, which loadHotelImages
                    // posts before starting the download thread. On the same queue it is therefore
                    // handled first, and getChildAt finds it.
                    int index = message.getData().getInt("position");
                    ImageView hotelImage = (ImageView) imagesLayout.getChildAt(index);
                    hotelImage.setImageBitmap(imageBitmaps.get(index));
                    break;
                case 10:
                    data = message.getData();
                    // Creates an empty white placeholder sized by the width and height in the
                    // message, so the strip has its full width before the bitmaps arrive.
                    ImageView imageView = new ImageView(HotelDetailActivity.this);
                    imageView.setBackgroundColor(Color.parseColor("#ffffff"));
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(data.getInt("width"), data.getInt("height")));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setTag(data.getInt("index"));

                    // A later response sends the same images again: its placeholder replaces the
                    // one already at that index.
                    if (imagesLayout.getChildCount() > data.getInt("index")) imagesLayout.removeViewAt(data.getInt("index"));
                    imagesLayout.addView(imageView, data.getInt("index"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns 0 when no view id has that name, and -1 only if the lookup itself throws.
     */
    private int findResourceId(String resVar) {
        int resId = -1;
        try {
            resId = getResources().getIdentifier(resVar, "id", getPackageName());
        } catch (Exception err) {
            err.printStackTrace();
        }
        return resId;
    }

    private String sessionUrl;
    private String hotelCode;

    /**
     * Scales an image to the fixed strip height while keeping its aspect ratio. The division uses
     * floats because imageHeightPx is a float, and the result is truncated. For example, with a
     * strip height of 600 px, an 800x400 image gives 600 / 400 * 800 = 1200. initViews must have
     * set imageHeightPx first.
     */
    private Integer scaledWidth(int width, int height) {
        int w = (int) ((imageHeightPx / height) * width);
        return w;
    }

    /**
     * Takes the text after the last "/v2/" up to "?api". For example, ".../v2/abc?api..." gives
     * "abc". The URL must contain "?api" after that point, otherwise substring throws.
     */
    private void extractHotelCode() {
        String[] strings = sessionUrl.split("/v2/");
        hotelCode = strings[strings.length - 1].substring(0,
                strings[strings.length - 1].indexOf("?api"));
    }

    private ArrayList<Integer> imageWidths;

    /**
     * Starts one thread per photo. The thread stores the decoded bitmap under its position in
     * imageBitmaps, then posts message 9 so the main thread puts it into the placeholder at that
     * position.
     */
    private void downloadImage(final int position, final String imageUrl) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    URL aURL = new URL("" + imageUrl);
                    URLConnection conn = aURL.openConnection();
                    conn.connect();
                    // Reads the image through a second stream from the URL, not through the
                    // connection opened above. Any network or decode exception is printed and no
                    // message is sent, so that placeholder stays blank.
                    Bitmap bmImg = BitmapFactory.decodeStream(aURL.openStream());

                    imageBitmaps.put(position, bmImg);

                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putInt("position", position);
                    message.setData(data);
                    message.what = 9;
                    messageHandler.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }

    /**
     * getIconResId gives 0 for an unknown name and -1 when the lookup throws; the placeholder
     * icon is then used.
     */
    private void addFacilityRow(int rowPosition, String header, String detail, String icon) {
        int icon_resource = getIconResId(icon.toLowerCase());
        if (icon_resource <= 0) {
            icon_resource = R.drawable.ic_ss_placeholder;
        }
        // The row reaches the views only through message 6, which places it at rowPosition.
        Message msg = new Message();
        msg.what = 6;
        Bundle data = new Bundle();
        data.putInt("position", rowPosition);
        data.putInt("icon", icon_resource);
        data.putString("header", header);
        data.putString("detail", detail);
        msg.setData(data);
        messageHandler.sendMessage(msg);

    }

    /**
     * Each name in images is a path appended to host. Its value maps file names of sizes to
     * [width, height] arrays, possibly with an "order" entry. For each usable image, this posts a
     * placeholder (message 10) and then starts its download, both under the same index.
     */
    private void loadHotelImages(String host, JSONObject images) {

        int currentPosition = 0;

        imageWidths = new ArrayList<>();
        // Each image thread puts its bitmap here while the main thread reads them.
        imageBitmaps = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());

        for (int ii = 0; ii < images.length(); ii++) {
            try {
                String key = "";

                int imageWidth = 0;
                int imageHeight = 0;

                String imageUrl;
                imageUrl = host + images.names().getString(ii);
                JSONObject imageSizes = images.getJSONObject(images
                        .names().getString(ii));

                // Prefers "mca.jpg", then "morig.jpg", else the first of the first two names that
                // is not "order". For example, names ["order", "xs.jpg"] pick "xs.jpg". With no
                // usable name, key stays empty.
                if (imageSizes.has("mca.jpg")) {
                    key = "mca.jpg";
                } else if (imageSizes.has("morig.jpg")) {
                    key = "morig.jpg";
                } else {
                    if (!imageSizes.names().getString(0).equalsIgnoreCase("order")) {
                        key = imageSizes.names().getString(0);
                    } else if (imageSizes.length() > 1 && !imageSizes.names().getString(1).equalsIgnoreCase("order")) {
                        key = imageSizes.names().getString(1);
                    }
                }
                // Images without a usable key are skipped without advancing currentPosition, so
                // placeholder indices stay contiguous and match the strip's children.
                if (key.length() > 0) {

                    JSONArray image = imageSizes.getJSONArray(key);

                    imageWidth = scaledWidth(image.getInt(0),
                            image.getInt(1));
                    imageHeight = (int) imageHeightPx;
                    imageWidths.add(imageWidth);
                    //Add image view

                    //send message
                    Bundle messageData = new Bundle();
                    messageData.putInt("index", currentPosition);
                    messageData.putInt("width", imageWidth);
                    messageData.putInt("height", imageHeight);
                    Message message = new Message();
                    message.what = 10;
                    message.setData(messageData);
                    messageHandler.sendMessage(message);

                    // The download URL is host, then the image path, then the chosen size file
                    // name.
                    downloadImage(currentPosition, imageUrl + key);

                    currentPosition++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the task's background thread for the first and pending responses, and on the main
     * thread from onPostExecute for the final one. Every exception is caught and printed, so a
     * response with an error updates only the parts handled before that point.
     */
    private void applyHotelResponse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("hotels")) {
                JSONArray hotelJsonArray = jsonObject.getJSONArray("hotels");
                // Only the first hotel is used; message 3 reads it on the main thread.
                hotelJson = hotelJsonArray.getJSONObject(0);

                messageHandler.sendEmptyMessage(3);

                if (jsonObject.has("amenities")) {
                    amenitiesJson = jsonObject.getJSONArray("amenities");

                    amenityList = new ArrayList<>();
                    Amenity a;
                    for (int ib = 0; ib < amenitiesJson.length(); ib++) {
                        try {
                            JSONObject amenityObject = amenitiesJson.getJSONObject(ib);

                            if (amenityObject.has("id")) {
                                String name = "", key = "";
                                if (amenityObject.has("name")) {
                                    name = amenityObject.getString("name");
                                }

                                if (amenityObject.has("key")) {
                                    key = amenityObject.getString("key");
                                }

                                // An amenity with no "parent" becomes its own parent, which marks
                                // it as the head of its group. Entries without "id" are skipped.
                                if (amenityObject.has("parent")) {
                                    a = new Amenity(amenityObject.getInt("id"), name, key, amenityObject.getInt("parent"));
                                } else {
                                    a = new Amenity(amenityObject.getInt("id"), name, key, amenityObject.getInt("id"));
                                }
                                amenityList.add(a);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (amenityList.size() > 0) {
                        // Sorting by parent makes each group contiguous. Collections.sort is
                        // stable, so entries within a group keep their response order.
                        Collections.sort(amenityList, new HotelDetailActivity.AmenityComparator());


                        String header = "", key = "", value = "";
                        int parent = amenityList.get(0).getParent();
                        int position = 0;
                        // Walks the groups and emits a facility row whenever the parent changes;
                        // the last group is emitted after the loop. The head supplies the header
                        // and icon key, and the children's names are joined with ", ". For
                        // example, Internet (id 1, key "wifi"), Free WiFi (parent 1), Wired
                        // (parent 1) and Parking (id 2) give row 0 "Internet" / "Free WiFi, Wired"
                        // with the wifi icon, and row 1 "Parking" / "".
                        for (int im = 0; im < amenityList.size(); im++) {
                            try {
                                Amenity current = amenityList.get(im);
                                if (parent != current.getParent()) {
                                    addFacilityRow(position, header, value, key);
                                    position++;
                                    header = "";
                                    key = "";
                                    value = "";
                                    parent = current.getParent();
                                }
                                String strName = current.getName();
                                // The head may come after its children in the group; it still sets
                                // header and key, because these are reset only when the group
                                // changes.
                                if (current.getParent() == current.getId()) {
                                    header = strName;
                                    key = current.getKey();
                                } else {
                                    if (value.length() == 0) {
                                        value = strName;
                                    } else {
                                        value += ", " + strName;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //add final tuple
                        addFacilityRow(position, header, value, key);

                    }
                }

                if (hotelJson.has("images") && jsonObject.has("image_host_url")) {
                    String host = jsonObject.getString("image_host_url");
                    if (!host.regionMatches(true, 0, "http", 0, 4))
                        host = "http://" + host;
                    loadHotelImages(host, hotelJson.getJSONObject("images"));
                }
            }

            if (jsonObject.has("hotels_prices")) {
                JSONArray pricingArray = jsonObject.getJSONArray("hotels_prices");
                if (pricingArray.length() > 0) {
                    JSONObject pricingObject = pricingArray.getJSONObject(0);

                    // A pricing entry without "ratings" throws here, so guests, ratings and agent
                    // prices are skipped for that response. Popularity also needs the same
                    // response to carry a hotel with "popularity".
                    if (pricingObject.getJSONArray("ratings").length() > 0) {
                       if (jsonObject.has("hotels") && hotelJson.has("popularity")) {
                            popularity = hotelJson.getInt("popularity");
                            popularityLabel = CommonHelper.getPopularityLabel(popularity, app, this);
                            messageHandler.sendEmptyMessage(4);
                        }
                    }

                    if (pricingObject.has("reviews_count")) {
                        messageHandler.sendEmptyMessage(5);
                    }

                    // Kept as JSON text so the reviews screen can receive them as string extras.
                    if (pricingObject.has("guests")) {
                        guestsJson = pricingObject.getJSONArray("guests").toString();
                    }

                    if (pricingObject.has("ratings")) {
                        ratingsJson = pricingObject.getJSONArray("ratings").toString();
                    }

                    if (jsonObject.has("agents")) {
                        if (pricingObject.has("agent_prices")) {
                            agentPricesJson = pricingObject.getJSONArray("agent_prices").toString();
                            // The first agent_prices entry is the one shown as the best deal, and
                            // its id selects which agent's logo is downloaded.
                            JSONObject agentPrices = pricingObject.getJSONArray("agent_prices").getJSONObject(0);
                            JSONArray agents = jsonObject.getJSONArray("agents");
                            if (agents.length() > 0) {
                                final int agentId = agentPrices.getInt("id");

                                // Rebuilt on each response, so it holds only the agents of the
                                // latest one.
                                agentMap = new HashMap<>();
                                for (int i = 0; i < agents.length(); i++) {
                                    JSONObject currentAgent = agents.getJSONObject(i);

                                    HotelAgent agent = new HotelAgent(currentAgent.getInt("id"),
                                            currentAgent.getString("name"),
                                            currentAgent.getString("image_url"),
                                            currentAgent.getBoolean("in_progress"));
                                    agentMap.put(currentAgent.getInt("id"), agent);
                                }


                                // Downloads the logo off the main thread. A failed open leaves
                                // agentBitmap unchanged before message 8 is sent.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {

                                        //download agent
                                        InputStream in = null;

                                        String imageUrl = agentMap.get(agentId).getImageUrl();
                                        try {
                                            in = new URL(imageUrl).openStream();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (in != null) {
                                            agentBitmap = BitmapFactory.decodeStream(in);
                                        }
                                        messageHandler.sendEmptyMessage(8);
                                    }
                                };
                                thread.start();

                                // Prefers the total price, else the per-room-night price.
                                if (agentPrices.has("price_total")) {
                                    bestPrice = agentPrices.getDouble("price_total");
                                } else if (agentPrices.has("price_per_room_night")) {
                                    bestPrice = agentPrices.getDouble("price_per_room_night");
                                }

                                dealLink = ServerUrls.skyscannerUrl + agentPrices.getString("deeplink");
                                messageHandler.sendEmptyMessage(7);

                            }
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the drawable name as "ic_ss_" plus the icon key. For example, key "wifi" looks up
     * ic_ss_wifi.
     */
    private int getIconResId(String icon) {
        int icon_resource = -1;

        try {
            icon_resource = getResources().getIdentifier("ic_ss_" + icon,
                    "drawable", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon_resource;
    }

    private String hotelId;

    /**
     * Amenities of the latest response that has "amenities", sorted by parent.
     */
    List<Amenity> amenityList;
    /**
     * 200 dp converted to pixels by initViews, for example 400 px at density 2. Used as the height
     * of every photo in the strip.
     */
    private float imageHeightPx;

    private String ratingsJson;
    private String guestsJson;
    /**
     * Bitmaps keyed by placeholder index; download threads write to it, and message 9 reads it on
     * the main thread.
     */
    private Map<Integer, Bitmap> imageBitmaps;
    private String agentPricesJson = "";

    /**
     * Takes hotelCode and hotelId as its two arguments. doInBackground returns the final poll
     * body, and onPostExecute applies it on the main thread.
     */
    private class FetchDetailsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String apiUrl = "/apiservices/hotels/livedetails/v2/details/";
            // The result holds the session URL and the first details body, separated by "******".
            String data = AppUtils.fetchHotelsByIds(apiUrl + urls[0], urls[1]);

            // The "+ 6" skips the six-character separator. For example, "S******{...}" gives
            // session URL "S" and body "{...}". This local variable shadows the field of the same
            // name.
            String sessionUrl = data.substring(0, data.indexOf("******"));
            String hotelDetails = data.substring(data.indexOf("******") + 6);


            try {
                JSONObject jsonObject = new JSONObject(hotelDetails);
                applyHotelResponse(jsonObject);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Poll the session until it is complete
            String status = "";
            // Each PENDING body is applied at once, so details appear while prices keep arriving.
            // It then swaps the modal dialog for the inline loading bar. The COMPLETE body is not
            // applied here; it is returned instead. Other statuses, or a body that fails to parse,
            // just lead to another poll.
            do {

                data = AppUtils.fetchHotelDetail(sessionUrl);
                if (data.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        status = jsonObject.getString("status");
                        Log.i("STATUS", " Status: " + jsonObject.getString("status"));
                        if (status.equalsIgnoreCase("PENDING")) {
                            applyHotelResponse(jsonObject);
                            messageHandler.sendEmptyMessage(0);
                            messageHandler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Waits one second between polls, including after the last one.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while (data.length() > 0 && !status.equalsIgnoreCase("COMPLETE"));

            // Empty when a poll returned nothing, which leads onPostExecute to the no-result
            // dialog even if pending results were already shown.
            return data;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user; message 0 dismisses it. Its language
            // depends on the japanese flag, which applyLanguageTexts sets before the task starts.
            progressDialog = new ProgressDialog(HotelDetailActivity.this);
            String message = "";
            if (japanese) {
                message = (String) getText(R.string.general_loading_jp);
            } else {
                message = (String) getText(R.string.general_loading_en);
            }
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismisses the dialog in case no PENDING response arrived to do so.
            messageHandler.sendEmptyMessage(0);

            try {
                if (result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    applyHotelResponse(jsonObject);

                    messageHandler.sendEmptyMessage(2); // dismiss progress bar
                } else {
                    CommonHelper.showNoResultDialog(HotelDetailActivity.this,
                            japanese, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Binds every view field and wires their clicks to onClick. It must run before any handler
     * message needs these views.
     */
    private void initViews() {
        //Header
        backButton = (ImageView) this.findViewById(R.id.hoteldetail_back);
        headerText = (TextView) this.findViewById(R.id.hotel_header_text);

        loadingBar = (ProgressBar) this.findViewById(R.id.loading_progressbar);

        agentFooter = (LinearLayout) this.findViewById(R.id.agent_footer_linear);
        agentImage = (ImageView) this.findViewById(R.id.hotel_detail_agent_image);

        bestPriceLabel = (TextView) this.findViewById(R.id.best_price_text);
        bestPriceText = (TextView) this.findViewById(R.id.hotel_detail_best_price_text);
        viewDealButton = (TextView) this.findViewById(R.id.view_deal_btn);
        // The next line calls mutate() before recolouring the background, so the colour change
        // does not reach other views that share the same drawable.
        morePricesButton = (TextView) this.findViewById(R.id.more_prices_btn);
        ((GradientDrawable) morePricesButton.getBackground().mutate()).setColor(ContextCompat.getColor(this, R.color.skyscanner_blue_text));

        imagesLayout = (LinearLayout) this.findViewById(R.id.hotel_images_linear);
        infoLayout = (RelativeLayout) this.findViewById(R.id.info_relative);
        descriptionLayout = (RelativeLayout) this.findViewById(R.id.description_relative);
        reviewLayout = (RelativeLayout) this.findViewById(R.id.review_relative);
        facilitiesLayout = (LinearLayout) this.findViewById(R.id.facilities_linear);

        ratingBar = (RatingBar) this.findViewById(R.id.hotel_detail_rating_bar);
        nameText = (TextView) this.findViewById(R.id.hotel_detail_name_text);
        showMapText = (TextView) this.findViewById(R.id.hotel_detail_showmap_text);
        addressText = (TextView) this.findViewById(R.id.hotel_detail_address_text);

        descriptionText = (TextView) this.findViewById(R.id.hotel_description_text);

        popularityText = (TextView) this.findViewById(R.id.hotel_detail_popularity_text);
        allReviewText = (TextView) this.findViewById(R.id.hotel_detail_all_review_text);

        amenitiesHeaderText = (TextView) this.findViewById(R.id.hotel_detail_amenities_header_text);

        headerText.setText(hotelName);

        int BPTDP = 16;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Screen width is in raw pixels; at 1000 px or less, the price text drops to 16 sp. On
        // such screens, Japanese text also shrinks the review link and price label.
        if (screenWidth <= 1000) {
            bestPriceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BPTDP);
        }

        if (japanese && screenWidth <= 1000) {
            allReviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            bestPriceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        }

        backButton.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        descriptionLayout.setOnClickListener(this);
        reviewLayout.setOnClickListener(this);
        viewDealButton.setOnClickListener(this);
        morePricesButton.setOnClickListener(this);

        imageHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.getResources().getDisplayMetrics());
    }

    private TextView amenitiesHeaderText;

    /**
     * Picks the Japanese strings for language code "001" and the English ones for any other code.
     */
    private void applyLanguageTexts() {

        String languageCode = app.getCodePreference("lan");

        if (languageCode.equalsIgnoreCase("001")) {

            showMapText.setText(getResources().getString(R.string.hotel_detail_show_map_jp));
            allReviewText.setText(getResources().getString(R.string.hotel_detail_view_top_comments_jp));
            amenitiesHeaderText.setText(getResources().getString(R.string.hotel_detail_amenities_header_jp));
            bestPriceLabel.setText(getResources().getString(R.string.hotel_detail_best_price_jp));

            viewDealButton.setText(getResources().getString(R.string.hotel_detail_view_deal_jp));
            morePricesButton.setText(getResources().getString(R.string.hotel_detail_more_prices_jp));
        } else {
            japanese = false;

            showMapText.setText(getResources().getString(R.string.hotel_detail_show_map_en));
            allReviewText.setText(getResources().getString(R.string.hotel_detail_view_top_comments_en));
            amenitiesHeaderText.setText(getResources().getString(R.string.hotel_detail_amenities_header_en));
            bestPriceLabel.setText(getResources().getString(R.string.hotel_detail_best_price_en));

            viewDealButton.setText(getResources().getString(R.string.hotel_detail_view_deal_en));
            morePricesButton.setText(getResources().getString(R.string.hotel_detail_more_prices_en));
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Lets the parent activity handle its own clicks before the cases below.
        super.onClick(v);

        Intent intent;

        switch (v.getId()) {

            case R.id.info_relative: //show on map
                // Coordinates come from the intent, or from message 3 once a response carries
                // them.
                intent = new Intent(this, HotelMapActivity.class);
                intent.putExtra("hotelLat", latitude);
                intent.putExtra("hotelLng", longitude);
                intent.putExtra("hotelName", hotelName);
                startActivity(intent);
                break;
            case R.id.description_relative:
            case R.id.hotel_description_text:
                intent = new Intent(this, HotelDetailsDescriptionActivity.class);
                intent.putExtra("hotelName", hotelName);
                intent.putExtra("hotelDescription", description);
                startActivity(intent);
                break;
            case R.id.review_relative: //see all reviews
                // Guests and ratings are JSON text, which stays null until a pricing response has
                // stored it.
                intent = new Intent(this, HotelReviewsActivity.class);
                intent.putExtra("hotelName", hotelName);
                intent.putExtra("hotelGuests", guestsJson);
                intent.putExtra("hotelReviews", ratingsJson);
                intent.putExtra("hotelPopularity", popularity);
                intent.putExtra("hotelPopularityString", popularityLabel);
                startActivity(intent);
                break;
            case R.id.view_deal_btn: //best price deal

                // Logs the press to analytics before opening dealLink, which is still empty until
                // a best deal has arrived.
                trackButtonPress("skyscanner_hotel");
                CommonHelper.openUrl(dealLink, this);
                break;
            case R.id.more_prices_btn: //more prices
                // Passes the raw agent_prices JSON and the whole agent map.
                intent = new Intent(this, HotelAgentPricesActivity.class);
                intent.putExtra("hotelName", hotelName);
                intent.putExtra("hotelAgentPrice", agentPricesJson);
                intent.putExtra("hotelAgentHash", agentMap);
                startActivity(intent);
                break;
            case R.id.hoteldetail_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.hotel_details);

        Intent intent = this.getIntent();

        // Without a "hotelId" extra, the layout is shown but no view is bound and nothing is
        // fetched.
        if (intent.hasExtra("hotelId")) {

            // The id is sent as text; a missing id or coordinate becomes 0.
            hotelId = intent.getIntExtra("hotelId", 0) + "";
            sessionUrl = intent.getStringExtra("SessionUrl");

            hotelName = intent.getStringExtra("hotelName");
            latitude = intent.getDoubleExtra("hotelLat", 0);
            longitude = intent.getDoubleExtra("hotelLng", 0);

            extractHotelCode();
            // Log without the query string, which carries the api key
            Log.i("", "sessionUrl " + sessionUrl.substring(0, sessionUrl.indexOf("?api")));

            // Binds the views and sets imageHeightPx. It must come before applyLanguageTexts,
            // which writes to these views, and before the task, whose messages and image sizing
            // use them.
            initViews();
            applyLanguageTexts();

            this.sendEvent(
                    "pages", TravelDoorConstants.screenHotelDetail,
                    "");

            (new FetchDetailsTask()).execute(new String[]{hotelCode,
                    hotelId});

        }

    }

    @Override
    protected void onStart() {
        // Reports the screen to Google Analytics on each start; onStop reports the matching stop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        this.trackScreen(
                TravelDoorConstants.screenHotelDetail);

        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Orders amenities by parent id ascending, so members of one group sort next to each other.
     * Equal parents compare as 0, so the stable sort keeps their input order.
     */
    public class AmenityComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // The raw Comparator type hands over Objects, so both arguments must be Amenity
            // instances or the cast throws.
            return compareGroups((Amenity) o1, (Amenity) o2);
        }

        public int compareGroups(Amenity a1, Amenity a2) {
            return a1.getParent() > a2.getParent() ? 1
                    : a1.getParent() < a2.getParent() ? -1 : 0;
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object o2) {
            // Keeps identity equality from Object.
            return super.equals(o2);
        }

    }

}
