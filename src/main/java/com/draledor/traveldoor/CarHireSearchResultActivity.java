/*
 * Shows the results of a car hire search and keeps adding to them while the search service is
 * still collecting offers. onCreate builds the views and starts SearchTask, whose worker thread
 * sends one search request, splits the reply into a session URL and a first batch of cars, then
 * polls that session about once a second until no website is in progress or the task is cancelled.
 * Parsed cars, agents, image URLs and class names go into shared concurrent collections. The
 * worker never changes views itself; it posts numbered messages to handler, which runs on the main
 * thread and hands CarListAdapter a copy of the car list. When polling ends the list is sorted by
 * ascending price and the sort bar appears, and the two sort buttons re-sort the shared list and
 * post a redraw.
 */
package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Agent2;
import com.draledor.traveldoor.bean.Store;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.ImageLoader;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result collections are written by the SearchTask worker thread and read on the main thread,
 * so they are concurrent types, and the worker changes views only by posting messages to handler.
 */
public class CarHireSearchResultActivity extends SlideMenuTabActivity {

    /**
     * Holds the last parsed reply, replaced by parseResponse and by each poll; it is only read
     * right after it is set.
     */
    private JSONObject root = null;
    /**
     * Chosen in initViews from the "lan" preference, where "001" selects Japanese text; the true
     * default only matters before initViews runs.
     */
    private Boolean isJapanese = true;
    /**
     * Kept so onDestroy can cancel the search.
     */
    private SearchTask searchTask;
    /**
     * Created in onPreExecute and closed by message 1, which the worker sends after the first
     * parsed batch, after any empty poll, or when the search fails.
     */
    private ProgressDialog progressDialog;

    private ImageView backButton;
    private TextView headerText;
    private ProgressBar loadingBar;
    private ListView listView;
    private CarListAdapter adapter;

    // sorting variable
    private LinearLayout sortingLayout;
    private TextView sortByText;
    private ImageView increasingPriceImage, decreasingPriceImage;

    /**
     * Base URL of the polling session, with the reply's own exclude parameter removed.
     */
    private String sessionUrl;

    // intent variables
    private Boolean diffLocation;

    // store data here
    private List<Store> cars;
    /**
     * Agents keyed by website id; only websites reported as no longer in progress are added, and
     * the first entry for an id is kept.
     */
    private ConcurrentHashMap<String, Agent2> agents;
    /**
     * Car image URLs keyed by the ids in the "images" array; a later entry with the same id
     * replaces the earlier one.
     */
    private ConcurrentHashMap<Integer, String> imageUrls;
    /**
     * Class names keyed by the ids in the "car_classes" array, filled the same way as imageUrls.
     */
    private ConcurrentHashMap<Integer, String> carClassNames;
    /**
     * These arrays hold only the latest reply's arrays and are overwritten on every parse, while
     * the collections above keep growing across polls.
     */
    private JSONArray carsArray;
    private JSONArray websitesArray;
    private JSONArray imagesArray;
    private JSONArray carClassesArray;

    /**
     * Rental length that turns a total price into a per-day price; it stays 1 if computeRentalDays
     * cannot parse the dates.
     */
    private int days = 1;

    // date format
    public final String dateFormat = "yyyy-MM-dd";

    // message handler
    private Handler handler = new Handler() {
        // Messages from the worker thread: 0 redraws the list, 1 closes the progress dialog, 2
        // shows and 3 hides the loading bar, 4 shows the no-result dialog, 5 reveals the sort bar
        // in its ascending state, and 6 shows a generic error dialog. The handler is created while
        // the activity is constructed on the main thread, so it runs these there and may change
        // views.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The adapter gets a copy, so the search thread appending to cars never
                    // changes the rows under the list view between redraws.
                    adapter.setCars(new ArrayList<>(cars));
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // Message 1 arrives after every parsed poll, so after the first one the dialog
                    // is already closed and nothing happens.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 2:
                    loadingBar.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    loadingBar.setVisibility(View.GONE);
                    break;
                case 4:
                    CommonHelper.showNoResultDialog(CarHireSearchResultActivity.this, isJapanese, true);
                    break;
                case 5:
                    // Only a hidden sort bar is changed, so the labels and the slide-in are
                    // applied at most once while the bar stays visible.
                    if (sortingLayout.getVisibility() == View.GONE) {
                        if (isJapanese) {
                            sortByText.setText(getResources().getString(R.string.hotel_result_sortby_increasing_price_jp));
                        } else {
                            sortByText.setText(getResources().getString(R.string.sortby_en) + ": " + getResources().getString(R.string.hotel_result_sortby_increasing_price_en));
                        }
                        increasingPriceImage.setImageDrawable(getResources().getDrawable(R.drawable.sort_price_lowest));
                        decreasingPriceImage.setImageDrawable(getResources().getDrawable(R.drawable.sort_price_highest_grey));

                        Animation a = AnimationUtils
                                .loadAnimation(CarHireSearchResultActivity.this, R.anim.abc_slide_in_bottom);
                        a.setFillBefore(true);
                        sortingLayout.setVisibility(View.VISIBLE);
                        sortingLayout.startAnimation(a);
                    }
                    break;

                case 6:
                    String errorMsg = getResources().getString(R.string.something_went_wrong_en);
                    // The "lan" value "001" picks the Japanese text, as in initViews.
                    if (app.getCodePreference("lan").equals("001"))
                        errorMsg = getResources().getString(R.string.something_went_wrong_jp);

                    CommonHelper.showMessageDialog(errorMsg, CarHireSearchResultActivity.this, app);
                default:
                    break;
            }
        }
    };

    /**
     * Parses the first result set that comes with the search reply into cars, agents, imageUrls
     * and carClassNames, which fetchResults creates just before calling it. An empty string does
     * nothing. Unlike the poll loop it neither sets the in-progress flag nor builds the exclude
     * list, so the first poll asks for every website. If a field is missing, the exception stops
     * parsing there: cars already added stay in the list, but messages 0 to 2 are not sent, so the
     * progress dialog stays until a later poll sends message 1.
     */
    private void parseResponse(String json_string) {
        if (json_string.length() > 0) {
            try {
                root = new JSONObject(json_string);
                if (root.has("cars")) {
                    carsArray = root.getJSONArray("cars");
                    int length = carsArray.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject singleArray = carsArray.getJSONObject(i);
                        // Every car object must carry all eleven fields; org.json's getBoolean,
                        // getInt, getDouble and getString throw JSONException when one is missing
                        // or of the wrong type.
                        Store store = new Store(singleArray.getBoolean("air_conditioning"),
                                singleArray.getInt("bags"), singleArray.getInt("car_class_id"),
                                singleArray.getString("deeplink_url"), singleArray.getInt("doors"),
                                singleArray.getInt("image_id"), singleArray.getBoolean("manual"),
                                singleArray.getDouble("price_all_days"), singleArray.getInt("seats"),
                                singleArray.getString("vehicle"), singleArray.getString("website_id"));
                        cars.add(store);
                    }
                }

                if (root.has("websites")) {
                    websitesArray = root.getJSONArray("websites");
                    int length = websitesArray.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject singleArray = websitesArray.getJSONObject(i);

                        // A website still in progress is skipped here; it becomes an agent on a
                        // later poll once its flag turns false.
                        if (!singleArray.getBoolean("in_progress")) {
                            String id = singleArray.getString("id");
                            if (!agents.containsKey(id)) {
                                Agent2 agent = new Agent2(id, singleArray.getString("name"),
                                        singleArray.getString("image_url"));
                                agents.put(id, agent);
                            }
                        }
                    }
                }

                if (root.has("images")) {
                    imagesArray = root.getJSONArray("images");
                    int length = imagesArray.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject singleArray = imagesArray.getJSONObject(i);
                        imageUrls.put(singleArray.getInt("id"), singleArray.getString("url"));
                    }
                }

                if (root.has("car_classes")) {
                    carClassesArray = root.getJSONArray("car_classes");
                    int length = carClassesArray.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject singleArray = carClassesArray.getJSONObject(i);
                        carClassNames.put(singleArray.getInt("id"), singleArray.getString("name"));
                    }
                }

                // Message 0 pushes the new cars to the list, 1 closes the progress dialog and 2
                // shows the loading bar while polling goes on.
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(2);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the views, sets the language from the preference, installs an empty adapter and
     * works out the rental days, all before the search starts, since getView divides by days and
     * handler messages use these views.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.listview_back);
        headerText = (TextView) findViewById(R.id.listview_header_text);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        listView = (ListView) findViewById(R.id.basic_listview);

        sortingLayout = (LinearLayout) findViewById(R.id.sorting_linear);
        sortByText = (TextView) findViewById(R.id.sort_by_text);
        increasingPriceImage = (ImageView) findViewById(R.id.increasing_price_img);
        decreasingPriceImage = (ImageView) findViewById(R.id.decreasing_price_img);

        // The activity's onClick handles the back button and both sort buttons by view id.
        backButton.setOnClickListener(this);

        if (app.getCodePreference("lan").equals("001")) {
            isJapanese = true;
            headerText.setText(R.string.search_result_title_jp);
        } else {
            isJapanese = false;
            headerText.setText(R.string.search_result_title_en);
        }

        // The list starts empty; message 0 later replaces the adapter's list with a copy of cars.
        adapter = new CarListAdapter(this, new ArrayList<Store>());
        listView.setAdapter(adapter);

        increasingPriceImage.setOnClickListener(this);
        decreasingPriceImage.setOnClickListener(this);

        // Called here, before the search starts, so days is set before the first row's per-day
        // price is drawn.
        computeRentalDays();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                // The row's car comes from the adapter's copy, the list the row was drawn from.
                Store store = adapter.getCarAt(pos);

                Intent i = new Intent(CarHireSearchResultActivity.this, CarHireDetailActivity.class);

                // Price, doors and gear are passed as the text the row shows, so the detail screen
                // gets the formatted values; the other extras come from the Store getters.
                TextView priceView = (TextView)view.findViewById(R.id.car_price_text);
                i.putExtra("total_price", priceView.getText().toString());
                i.putExtra("car_name", store.getAddress());
                TextView doorsView = (TextView)view.findViewById(R.id.no_of_door_text);
                i.putExtra("no_of_doors", doorsView.getText().toString());
                i.putExtra("no_of_passenger", store.getCount());
                i.putExtra("no_of_luggage", store.getId());
                i.putExtra("aircon", store.getActive());
                TextView gearView = (TextView) view.findViewById(R.id.car_gear_type_text);
                i.putExtra("car_gear", gearView.getText().toString());
                // Null when imageUrls has no entry for this car's getStock key.
                i.putExtra("car_image_url", imageUrls.get(store.getStock()));
                // A car whose website is still in progress has no agent yet, so no agent logo.
                i.putExtra("car_agent_image_url", agents.containsKey(store.getPhone()) ? agents.get(store.getPhone()).getImageUrl() : "");
                i.putExtra("car_agent_deeplink", store.getName());
                i.putExtra("diffLocation", diffLocation);

                startActivity(i);
            }
        });
    }

    /**
     * Reads the pickup and return dates from app, which must be in yyyy-MM-dd form, and stores
     * their distance in whole days in the days field. If either date fails to parse, the exception
     * is caught before the assignment and days keeps its current value.
     */
    private void computeRentalDays() {
        String dateFrom = app.getCarPickupDate();
        String dateTo = app.getCarReturnDate();

        // Both dates are parsed in the device's default time zone, the same zone
        // Calendar.getInstance uses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(sdf.parse(dateFrom));
            cal2.setTime(sdf.parse(dateTo));

            long difference = cal2.getTimeInMillis() - cal1.getTimeInMillis();
            // Both dates are parsed without a time, so a difference of 259,200,000 ms gives
            // 259,200,000 / 86,400,000 = 3 days. The division rounds, so a clock change in between
            // (an hour more or less) still counts whole days.
            long days = Math.round(difference / (24 * 60 * 60 * 1000.0));

            this.days = (int) days;

            Log.i("Check", "No of Days " + this.days);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * onPreExecute shows the dialog on the main thread, doInBackground runs fetchResults on a
     * worker thread, and onPostExecute passes its result to showResults back on the main thread.
     * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so showResults does not
     * run for a cancelled search.
     */
    private class SearchTask extends AsyncTask<String, Integer, String> {
        /**
         * Sends the search, parses the first batch, then polls until no website is in progress. It
         * returns the last poll reply, or an empty string when the search failed; showResults
         * ignores that value and reads the shared collections.
         */
        protected String fetchResults(String... params) {
            // Date and time are joined as date, "T", time and then URL-encoded, so a character
            // such as a colon is sent escaped.
            String dateFrom = app.getCarPickupDate() + "T" + app.getCarPickupTime();
            String dateTo = app.getCarReturnDate() + "T" + app.getCarReturnTime();
            // replaceAll removes every "-sky" in the location id.
            String pickupId = app.getCarPickupLocationId().replaceAll("-sky", "");
            // Drop-off defaults to the pickup location; only a different-location search, from the
            // intent's diffLocation extra, sends the return location.
            String dropoffId = pickupId;

            dateFrom = URLEncoder.encode(dateFrom);
            dateTo = URLEncoder.encode(dateTo);

            if (diffLocation)
                dropoffId = app.getCarReturnLocationId().replaceAll("-sky", "");

            // The address is sent URL-encoded with the search request, empty when there is none.
            String deviceIp = getLocalIpAddress();
            Log.i("IP", "User IP address: " + deviceIp);

            deviceIp = URLEncoder.encode(deviceIp == null ? "" : deviceIp);

            // The pickup id is stripped of "-sky" again here, giving the same value as pickupId.
            String json_string = AppUtils.fetchCarSearch(app.getMarket(), AppUtils.getLanguageUnit(app),
                    app.getCarPickupLocationId().replaceAll("-sky", ""), dropoffId, dateFrom, dateTo, app.getCarDriverAge(),
                    deviceIp);

            // the response holds the session url, a separator and the first result set. A failed
            // request gives an empty session url, which shows the error dialog.
            sessionUrl = json_string.substring(0, json_string.indexOf("******"));

            if (sessionUrl.length() <= 0) {
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(6);
                return "";
            }

            // Set on each parsed poll when any website is still in progress; it decides whether
            // the loop polls again.
            Boolean toUpdate = false;
            // Ids of websites already reported complete, sent as the deltaExcludeWebsites value on
            // later polls.
            String excludeWebIds = "";
            String url = "";

            // The session URL in the reply already carries a deltaExcludeWebsites parameter;
            // everything from it on is dropped here and rebuilt from excludeWebIds on each poll.
            sessionUrl = sessionUrl.substring(0, sessionUrl.indexOf("&deltaExcludeWebsites="));
            Log.i("Car Hire Search", "session Url: " + sessionUrl);

            // Fresh maps and list for every search, so results from an earlier search never mix
            // in. They must exist before parseResponse runs, because it only adds to them. This
            // thread fills them while the main thread draws and sorts, so they are thread-safe.
            agents = new ConcurrentHashMap<>();
            imageUrls = new ConcurrentHashMap<>();
            carClassNames = new ConcurrentHashMap<>();
            cars = Collections.synchronizedList(new ArrayList<Store>());

            // Adding 6 skips the six-character separator, leaving only the JSON of the first
            // batch.
            parseResponse(json_string.substring(json_string.indexOf("******") + 6));

            try {
                // poll the session until no website is still in progress, or the screen is gone
                do {
                    // Each poll fetches the session URL, with the exclude list appended once any
                    // website has completed.
                    if (excludeWebIds.length() > 0)
                        url = AppUtils.fetchHotelInfo(sessionUrl + "&deltaExcludeWebsites=" + excludeWebIds);
                    else
                        url = AppUtils.fetchHotelInfo(sessionUrl);

                    // An empty reply is not parsed and toUpdate keeps the value of the previous
                    // poll. With toUpdate starting false, an empty first poll ends the loop, while
                    // an empty poll after one that reported a website in progress is retried.
                    if (url.length() > 0) {
                        // Reset so only this reply's websites decide whether to poll again.
                        toUpdate = false;

                        try {
                            root = new JSONObject(url);

                            if (root.has("cars")) {
                                carsArray = root.getJSONArray("cars");

                                int length = carsArray.length();

                                for (int i = 0; i < length; i++) {
                                    JSONObject singleArray = carsArray.getJSONObject(i);
                                    Store store = new Store(singleArray.getBoolean("air_conditioning"),
                                            singleArray.getInt("bags"), singleArray.getInt("car_class_id"),
                                            singleArray.getString("deeplink_url"), singleArray.getInt("doors"),
                                            singleArray.getInt("image_id"), singleArray.getBoolean("manual"),
                                            singleArray.getDouble("price_all_days"), singleArray.getInt("seats"),
                                            singleArray.getString("vehicle"), singleArray.getString("website_id"));
                                    cars.add(store);
                                }
                            }

                            if (root.has("websites")) {
                                websitesArray = root.getJSONArray("websites");

                                int length = websitesArray.length();

                                for (int i = 0; i < length; i++) {
                                    JSONObject singleArray = websitesArray.getJSONObject(i);

                                    // One website in progress is enough to keep polling.
                                    if (!toUpdate && singleArray.getBoolean("in_progress")) {
                                        toUpdate = true;
                                    }

                                    if (!singleArray.getBoolean("in_progress")) {
                                        String id = singleArray.getString("id");
                                        if (!agents.containsKey(id)) {
                                            Agent2 agent = new Agent2(id, singleArray.getString("name"),
                                                    singleArray.getString("image_url"));
                                            agents.put(id, agent);
                                        }

                                        if (!excludeWebIds.contains("webId")) {
                                            // Ids are joined with %2C, the URL-encoded comma, so
                                            // completed websites a, b and c give a%2Cb%2Cc.
                                            if (excludeWebIds.length() > 0)
                                                excludeWebIds = excludeWebIds + "%2C" + id;
                                            else
                                                excludeWebIds = excludeWebIds + id;
                                        }
                                    }
                                }
                            }

                            if (root.has("images")) {
                                imagesArray = root.getJSONArray("images");
                                int length = imagesArray.length();

                                for (int i = 0; i < length; i++) {
                                    JSONObject singleArray = imagesArray.getJSONObject(i);
                                    imageUrls.put(singleArray.getInt("id"), singleArray.getString("url"));
                                }
                            }

                            if (root.has("car_classes")) {
                                carClassesArray = root.getJSONArray("car_classes");
                                int length = carClassesArray.length();

                                for (int i = 0; i < length; i++) {
                                    JSONObject singleArray = carClassesArray.getJSONObject(i);
                                    carClassNames.put(singleArray.getInt("id"), singleArray.getString("name"));
                                }
                            }

                            // Sent after every parsed poll, so new cars appear in the list while
                            // the search goes on.
                            handler.sendEmptyMessage(0);
                            handler.sendEmptyMessage(1);
                            handler.sendEmptyMessage(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty reply still closes the dialog and shows the loading bar, so the
                        // screen is not left behind the non-cancelable dialog.
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(2);
                    }

                    try {
                        // About one second between polls; cancel(true) interrupts this sleep, the
                        // exception is caught here, and the loop condition then sees isCancelled
                        // and stops.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (toUpdate && !isCancelled());
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("IP", "Session: " + sessionUrl);

            return url;
        }

        protected void showResults(String json_string) {
            // Runs on the main thread after polling ends. It sorts by ascending price to match the
            // "increasing" state that message 5 sets on the sort bar, hands the sorted list to the
            // adapter, then hides the loading bar.
            // A search that failed before any list was made has shown its error dialog already.
            if (cars == null)
                return;
            // An empty result shows the no-result dialog instead of sorting and revealing the sort
            // bar.
            if (cars.size() <= 0) {
                handler.sendEmptyMessage(4);
            } else {
                // Collections.sort is stable, so cars with the same price keep the order in which
                // they arrived.
                Collections.sort(cars, new PriceComparator());
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(5);
            }

            // The loading bar is hidden in both cases.
            handler.sendEmptyMessage(3);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchResults(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            // create the progress dialog here
            progressDialog = new ProgressDialog(CarHireSearchResultActivity.this);
            String msg = null;
            if (isJapanese)
                msg = (String) CarHireSearchResultActivity.this.getText(R.string.general_loading_jp);
            else
                msg = (String) CarHireSearchResultActivity.this.getText(R.string.general_loading_en);

            progressDialog.setMessage(msg);
            // Neither a touch outside nor the back key closes the dialog; only message 1 does.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Draws one row per Store from its own list, which starts as the list passed in and is
     * replaced through setCars; while drawing it reads the activity's imageUrls, agents, days and
     * isJapanese. getCount and getItem are overridden to use that list rather than the one handed
     * to the ArrayAdapter constructor.
     */
    public class CarListAdapter extends ArrayAdapter {
        private Context context;
        private List<Store> cars;
        public ImageLoader imageLoader;
        private int carImageWidth, carImageHeight;
        private int agentImageWidth, agentImageHeight;

        public CarListAdapter(Context context, List<Store> images) {
            super(context, R.layout.carhire_result_list_item, images);
            this.context = context;
            this.cars = images;

            imageLoader = new ImageLoader(context.getApplicationContext());

            // Image sizes are converted from dp to pixels for this screen: 100 by 70 dp for the
            // car and 60 by 30 dp for the agent logo, so on a screen of density 2.0 the car image
            // is 200 by 140 pixels; the cast drops any fraction.
            carImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    getResources().getDisplayMetrics());
            carImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                    getResources().getDisplayMetrics());
            agentImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                    getResources().getDisplayMetrics());
            agentImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    getResources().getDisplayMetrics());
        }

        /**
         * Returns null only when no list is set; an index out of range throws, as List.get does.
         */
        public Store getCarAt(int i) {
            if (cars != null)
                return cars.get(i);
            else
                return null;
        }

        /**
         * Replaces the list without redrawing; message 0 calls notifyDataSetChanged right after.
         */
        public void setCars(List<Store> car) {
            this.cars = car;
        }

        @Override
        public int getCount() {
            // Zero rows while no list is set.
            return cars != null ? cars.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCarAt(position);
        }

        /**
         * Inflates a row only when no recycled view is given and keeps its child views in a
         * ViewHolder tag, so recycled rows skip the lookups. Luggage, air-con and gear are set in
         * both branches of their checks because a recycled row still holds the state of the car it
         * showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.carhire_result_list_item, parent, false);
                holder = new ViewHolder();
                holder.carImage = (ImageView) convertView.findViewById(R.id.car_img);
                holder.agentImage = (ImageView) convertView.findViewById(R.id.car_agent_img);
                holder.carName = (TextView) convertView.findViewById(R.id.car_name_text);
                holder.doorsText = (TextView) convertView.findViewById(R.id.no_of_door_text);
                holder.priceText = (TextView) convertView.findViewById(R.id.car_price_text);
                holder.perDayPriceText = (TextView) convertView.findViewById(R.id.per_day_price_text);
                holder.luggageImage = (ImageView) convertView.findViewById(R.id.luggage_img);
                holder.airconImage = (ImageView) convertView.findViewById(R.id.aircon_img);
                holder.passengerText = (TextView) convertView.findViewById(R.id.no_of_passenger_text);
                holder.luggageText = (TextView) convertView.findViewById(R.id.no_of_luggage_text);
                holder.airconText = (TextView) convertView.findViewById(R.id.ac_text);
                holder.gearText = (TextView) convertView.findViewById(R.id.car_gear_type_text);

                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }

            // The position indexes the same list that getCount measured.
            Store car = cars.get(position);

            if (holder.carImage != null) {
                // With no URL for this key, or an empty one, the image view is left as it is.
                String url = imageUrls.get(car.getStock());
                if (url != null && !url.isEmpty())
                    imageLoader.display(url, holder.carImage, carImageWidth, carImageHeight);
            }

            // The agent's logo is looked up by the car's getPhone value in the agents map. A
            // website still in progress has no agent yet, and its cars show no logo.
            if (holder.agentImage != null && agents.containsKey(car.getPhone())) {
                String url = agents.get(car.getPhone()).getImageUrl();
                // An empty logo URL loads nothing.
                if (url.length() > 0) {
                    imageLoader.display(url, holder.agentImage, agentImageWidth, agentImageHeight);
                }
            }

            holder.carName.setText(car.getAddress());

            // The getPrice value is shown with the doors suffix; the Japanese text has no space
            // before it.
            if (isJapanese)
                holder.doorsText.setText(car.getPrice() + getResources().getString(R.string.carhire_result_doors_jp));
            else
                holder.doorsText.setText(car.getPrice() + " " + getResources().getString(R.string.carhire_result_doors_en));

            // getRating is the total price shown in the row and the value PriceComparator sorts
            // by.
            Double price = car.getRating();
            holder.priceText.setText(CommonHelper.formatPrice(price, app));

            // A total of 300.0 over 3 days gives 100.0 per day.
            price = price / days;
            String priceText = CommonHelper.formatPrice(price, app);

            // The per-day label goes before the price in Japanese and after it in English.
            if (isJapanese)
                holder.perDayPriceText.setText(getResources()
                        .getString(R.string.carhire_result_perday_jp) + priceText);
            else
                holder.perDayPriceText.setText(priceText + getResources()
                        .getString(R.string.carhire_result_perday_en));

            holder.passengerText.setText(car.getCount() + "");

            // The luggage count and icon show only for a count above zero; zero or less hides
            // both.
            if (car.getId() > 0) {
                holder.luggageText.setText(car.getId() + "");
                holder.luggageText.setVisibility(View.VISIBLE);
                holder.luggageImage.setVisibility(View.VISIBLE);
            } else {
                holder.luggageText.setVisibility(View.GONE);
                holder.luggageImage.setVisibility(View.GONE);
            }


            // Air-con text and icon appear only when getActive is true.
            if (car.getActive()) {
                if (isJapanese)
                    holder.airconText.setText(getResources().getString(R.string.carhire_result_aircon_jp));
                else
                    holder.airconText.setText(getResources().getString(R.string.carhire_result_aircon_en));

                holder.airconImage.setVisibility(View.VISIBLE);
                holder.airconText.setVisibility(View.VISIBLE);
            } else {
                holder.airconImage.setVisibility(View.GONE);
                holder.airconText.setVisibility(View.GONE);
            }

            // getFeatured true shows the manual label, false the automatic one.
            if (car.getFeatured()) {
                if (isJapanese)
                    holder.gearText.setText(getResources().getString(R.string.carhire_result_manual_jp));
                else
                    holder.gearText.setText(getResources().getString(R.string.carhire_result_manual_en));
            } else {
                if (isJapanese)
                    holder.gearText.setText(getResources().getString(R.string.carhire_result_auto_jp));
                else
                    holder.gearText.setText(getResources().getString(R.string.carhire_result_auto_en));
            }

            return convertView;
        }
    }

    /**
     * Child views of one row, stored as the row's tag so getView finds them again without calling
     * findViewById.
     */
    static class ViewHolder {
        public ImageView carImage;
        public ImageView agentImage;

        public TextView carName;
        public TextView doorsText;
        public TextView priceText;
        public TextView perDayPriceText;

        public ImageView luggageImage;
        public ImageView airconImage;
        public TextView passengerText;
        public TextView luggageText;
        public TextView airconText;
        public TextView gearText;
    }

    /**
     * Orders Store objects by getRating, lowest first, with equal prices comparing as 0. It is a
     * raw Comparator that casts both arguments, so the list it sorts must hold only Store objects.
     */
    private class PriceComparator implements Comparator {
        public int compareByPrice(Store a, Store b) {
            if (a.getRating() < b.getRating()) {
                return -1;
            } else if (a.getRating() > b.getRating()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByPrice((Store) o1, (Store) o2);
        }
    }

    /**
     * Walks the network interfaces in the order the system lists them and returns the text form of
     * the first IPv4 address that is not loopback. Returns null when none is found or when listing
     * fails, and fetchResults then sends an empty value.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.listview_back: {
                // The header's back button goes through onBackPressed, the same path as the device
                // back key.
                onBackPressed();
                break;
            }
            case R.id.increasing_price_img: {
                // Message 0 then hands the adapter a copy of the sorted list and redraws it.
                Collections.sort(cars, new PriceComparator());

                if (isJapanese)
                    sortByText.setText(getResources().getString(R.string.hotel_result_sortby_increasing_price_jp));
                else
                    sortByText.setText(getResources().getString(R.string.sortby_en) + ": " + getResources().getString(R.string.hotel_result_sortby_increasing_price_en));

                increasingPriceImage.setImageDrawable(getResources().getDrawable(R.drawable.sort_price_lowest));
                decreasingPriceImage.setImageDrawable(getResources().getDrawable(R.drawable.sort_price_highest_grey));

                handler.sendEmptyMessage(0);

                break;
            }
            case R.id.decreasing_price_img: {
                // reverseOrder flips the comparator, so the highest price comes first; message 0
                // then hands the adapter a copy and redraws.
                Collections.sort(cars, Collections.reverseOrder(new PriceComparator()));

                if (isJapanese)
                    sortByText.setText(getResources().getString(R.string.hotel_result_sortby_decreasing_price_jp));
                else
                    sortByText.setText(getResources().getString(R.string.sortby_en) + ": " + getResources().getString(R.string.hotel_result_sortby_decreasing_price_en));

                increasingPriceImage.setImageDrawable(getResources().getDrawable(R.drawable.sort_price_lowest_grey));
                decreasingPriceImage.setImageDrawable(getResources().getDrawable(R.drawable.sort_price_highest));

                handler.sendEmptyMessage(0);

                break;
            }
            default:
                break;
        }
    }

    /**
     * initViews must run before the task starts: it creates the adapter and views that handler
     * messages use and sets isJapanese and days.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carhire_result);

        initViews();

        // Tracker
        sendEvent("pages", TravelDoorConstants.screenCarHireSearchResult, "");

        Intent i = getIntent();
        // Read before the task starts, because fetchResults uses it to choose the drop-off
        // location.
        diffLocation = i.getBooleanExtra("diffLocation", false);

        searchTask = new SearchTask();
        // The argument is ignored; fetchResults reads everything it needs from app.
        searchTask.execute("");
    }

    @Override
    protected void onStart() {
        // Start and stop are reported to Google Analytics in pairs, here and in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenCarHireSearchResult);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Polling ends with the screen; cancel interrupts the wait between polls.
        searchTask.cancel(true);
        super.onDestroy();
    }
}
