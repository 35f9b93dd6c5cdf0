/*
 * Shows the coupons of the current app id one per page in a horizontally swiping ViewFlow, with an
 * "n/total" counter above it. onCreate reads preferences and the screen width and starts location
 * updates when no fix is held. Then loadCoupons fills the list from the intent or the database,
 * and showCoupons binds it through CouponStoreAdapter. Each page switch logs an analytics event
 * and runs CouponClickTask, which builds a click record, appends it to the unsent queue kept in
 * the application object, and tries to post the whole queue. Location fixes are kept in static
 * fields and in the application, so later click records can carry them.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CouponStoreBean;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DownloadTask;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.viewflow.ViewFlow;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponSwipeDetailActivity extends SlideMenuTabActivity implements LocationListener {

    /**
     * Created in showCoupons, and bound to viewFlow there.
     */
    CouponStoreAdapter adapter;

    /**
     * swipeThreshold is a fifth of screenWidth, set in onCreate. couponCount is cached in
     * showCoupons for the switch and scroll listeners.
     */
    private int appId, swipeThreshold, screenWidth, couponCount;
    private DataApplication app;
    private Intent intent;
    private Context context;
    private TextView countText;
    private ViewFlow viewFlow;
    private String cityCode, language;
    private LinearLayout guideLayout;
    /**
     * Replaced by the intent's list or filled from the database in loadCoupons. The adapter's
     * getView reads this field, not its own copy.
     */
    private ArrayList<CouponStoreBean> coupons = new ArrayList<CouponStoreBean>();
    /**
     * Static, so a fix outlives this activity instance within the process. A pair of 0.0 values is
     * read as "no fix yet" by onCreate and buildClickJson.
     */
    public static double latitude = 0.0, longitude = 0.0;
    /**
     * startPosition comes from the intent. currentPosition is updated by onSwitched. lastPosition
     * is the counter's guessed page while a scroll is in progress.
     */
    private int startPosition = 0, currentPosition = 0, lastPosition = 0;
    /**
     * Resolved in onCreate by resource name; used by getView when a coupon image file cannot be
     * decoded.
     */
    int defaultImageResId;

    /**
     * GPS is always requested, and the network provider only when a network is available. Both use
     * a 5000 ms and 10 m minimum between updates, deliver to onLocationChanged, and are removed in
     * onDestroy.
     */
    public void startLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
        if (AppUtils.isNetworkAvailable(this))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
    }

    /**
     * The gps source is the static fix first, then the strings stored in app, else "". Example
     * result, one record as CouponActivity queues it:
     * {"store_id":12,"uuid":...,"os_type":...,"gps":"35.6,139.7","click_datetime":...}.
     */
    private String buildClickJson(int storeId) {
        // Building information of click-through.
        String gpsLocation = "";
        // The static fix from onLocationChanged wins over the stored strings.
        if (latitude != 0.0 && longitude != 0.0) {
            gpsLocation = latitude + "," + longitude;
        } else {
            // These locals shadow the static fields. Empty strings from the application mean no
            // stored fix, and then gps stays "".
            String latitude = app.getGpsLocationLatitude();
            String longitude = app.getGpsLocationLongitude();
            if (latitude.length() > 0 && longitude.length() > 0) {
                gpsLocation = latitude + "," + longitude;
            }
        }
        String clickDateTime = "";
        Date date = new Date();
        // "HH" gives hours 0 to 23, so five past midnight is written 00:05:00. Device time zone
        // and locale apply.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss");
        // The time is taken when the background task runs, which follows the page switch closely.
        clickDateTime = simpledateformat.format(date);

        JSONObject parentObj = new JSONObject();
        JSONObject pageObj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            pageObj.put("store_id", storeId);
            pageObj.put("uuid", AppUtils.getOrCreateUuid(app));
            pageObj.put("os_type", TravelDoorConstants.schemaVersion);
            pageObj.put("gps", gpsLocation);
            pageObj.put("click_datetime", clickDateTime);

            arr.put(pageObj);

            parentObj.put("coupon_count", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the single record is returned. CouponClickTask wraps the whole queue as
        // {"coupon_count":[...]} when sending.
        return pageObj.toString();
    }

    /**
     * Keeps the queue as JSON objects joined by commas, with no brackets: "" plus {a} gives "{a}",
     * then adding {b} gives "{a},{b}". It is called from CouponClickTask's background thread.
     */
    private void appendPageLog(String jsonStr) {
        String jsonOfPageLog = app.getUnregisteredCouponCount();
        if (jsonOfPageLog.equals("")) {
            app.setUnregisteredCouponCount(jsonStr);
        } else {
            jsonOfPageLog = jsonOfPageLog + "," + jsonStr;
            app.setUnregisteredCouponCount(jsonOfPageLog);
        }
    }

    /**
     * A list passed in the intent is used as given and is not sorted. Otherwise the coupons valid
     * for appId on the current date are read from the database, with columns 0 to 7 passed in
     * order to the bean constructor.
     */
    private void loadCoupons() {
        if (intent.hasExtra("couponList")) {
            coupons = intent.getParcelableArrayListExtra("couponList");
        } else {
            DatabaseHelper databaseHelper = null;
            try {
                databaseHelper = new DatabaseHelper(this);
                LcoStoreDao lcoStoreDao = new LcoStoreDao(databaseHelper.getDatabase());
                Cursor cursor = lcoStoreDao.queryValidCoupons(appId, AppUtils.getCurrentDate());
                if (cursor.moveToFirst()) {
                    do {
                        // A row that fails to convert is skipped, and the remaining rows are still
                        // loaded.
                        try {
                            CouponStoreBean coupon = new CouponStoreBean(cursor.getInt(0),
                                    cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
                            coupons.add(coupon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The database is closed in finally, so it is closed even when the query throws.
                if (databaseHelper != null) {
                    databaseHelper.closeDatabase();
                }
            }
            if (coupons.size() > 0) {
                // Language "001" sorts with the Japanese collator, and any other code sorts by
                // plain String order. Both ignore spaces in store names.
                if (language.equals("001")) {
                    Collections.sort(coupons, new StoreNameJapaneseComparator());
                } else {
                    Collections.sort(coupons, new StoreNameComparator());
                }
            }
        }
    }

    private void showCoupons() {
        // getParcelableArrayListExtra can yield null; then no adapter is bound and the counter
        // keeps its layout text.
        if (coupons != null) {
            couponCount = coupons.size();
            // Example: position extra 2 with 5 coupons shows "3/5".
            String countStr = (startPosition + 1) + "/" + couponCount;
            countText.setText(countStr);
            adapter = new CouponStoreAdapter(this, coupons);
            viewFlow.setAdapter(adapter, startPosition);
            viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
                @Override
                public void onSwitched(View view, int position) {
                    // The scroll listener guesses neighbours of this value, so it must track the
                    // page actually shown.
                    currentPosition = position;
                    String countStr = (position + 1) + "/" + couponCount;
                    countText.setText(countStr);
                    sendEvent("pages", TravelDoorConstants.screenCouponDetail, "");
                    // Every switch records one click for the store on the newly shown page.
                    new CouponClickTask().execute(coupons.get(position).getStoreId());
                }
            });
            adapter.notifyDataSetChanged();
            // View.OnScrollChangeListener exists only from API 23. On older devices the counter
            // changes only in onSwitched.
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
                viewFlow.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // 現在のX軸の位置 (スクロールされているピクセル量) (positive)
                        int currentScroll = oldScrollX % screenWidth;
                        // With screenWidth 1080 the threshold is 216. oldScrollX 2200 gives
                        // currentScroll 40, so a move to a smaller scrollX counts as going back.
                        // 3200 gives 1040, above 864, so a move to a larger scrollX counts as
                        // going forward.
                        int nextPosition;
                        // React when the scroll passes near a page edge
                        if ((currentScroll < swipeThreshold && oldScrollX > scrollX)
                                || (currentScroll > screenWidth - swipeThreshold && scrollX > oldScrollX)) {
                            if (currentScroll < swipeThreshold) {
                                // Scroll to previous
                                nextPosition = currentPosition - 1;
                            } else {
                                // Scroll to next
                                nextPosition = currentPosition + 1;
                            }
                            // Only updates the counter text. The guess is accepted when it is
                            // within one page of lastPosition and inside the coupon range; otherwise the
                            // counter falls back to currentPosition. onSwitched later sets the
                            // real position.
                            if (Math.abs(nextPosition - lastPosition) < 2 && nextPosition < couponCount && nextPosition >= 0) {
                                lastPosition = nextPosition;
                                String countStr = (lastPosition + 1) + "/" + couponCount;
                                countText.setText(countStr);
                            } else {
                                lastPosition = currentPosition;
                                String countStr = (currentPosition + 1) + "/" + couponCount;
                                countText.setText(countStr);
                            }
                            // This runs on each scroll callback inside the edge zone, not once per
                            // page.
                            sendEvent("pages", TravelDoorConstants.screenCouponDetail, "");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK however the screen is left.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Screen metrics and the three position fields are set before showCoupons, because its
        // listeners read them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feature_swip_detail);
        app = ((DataApplication) getApplication());
        context = this;
        appId = app.getNumberPreference("CurrentAppId");
        // cityCode is used to build the coupon image download URL and path.
        cityCode = app.getStringPreferenceOrMinusOne("CityCode");
        language = app.getCodePreference("lan");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Example: a width of 1080 px gives a threshold of 216 px.
        swipeThreshold = screenWidth / 5;

        // "002" picks the English default image, and every other language picks the Japanese one.
        String fileName = language.equals("002") ? "coupon_default_img_en"
                : "coupon_default_img_jp";
        defaultImageResId = getResources().getIdentifier(fileName, "drawable", getPackageName());

        ImageView backButton = (ImageView) findViewById(R.id.swipe_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView headerTextView = (TextView) findViewById(R.id.swipe_title);
        countText = (TextView) findViewById(R.id.swipe_count);
        viewFlow = (ViewFlow) findViewById(R.id.swipe_viewflow);
        headerTextView.setText(AppUtils.getStringResourceIdForLang(this, "coupon_", language));

        intent = getIntent();
        startPosition = intent.getIntExtra("position", 0);
        currentPosition = startPosition;
        lastPosition = startPosition;
        // Updates are requested only when no static fix exists, so a later instance in the same
        // process skips the request.
        if (latitude == 0.0 && longitude == 0.0) {
            startLocationUpdates();
        }
        loadCoupons();
        showCoupons();
        // The guide overlay shows while the flag is true. Its OK button clears the flag, so the
        // guide appears only until it is dismissed once.
        if (app.getBooleanValue("CouponSwipeDetail")) {
            guideLayout = (LinearLayout) findViewById(R.id.guide_layout);
            guideLayout.setVisibility(View.VISIBLE);
            // A clickable overlay takes the touches meant for the pages beneath it until it is
            // hidden.
            guideLayout.setClickable(true);
            TextView guideText = (TextView) findViewById(R.id.guide_text);
            guideText.setText(AppUtils.getLocalizedString(this, "coupon_guide_", language));
            ImageView okImg = (ImageView) findViewById(R.id.guide_ok_btn);
            okImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideLayout.setClickable(false);
                    guideLayout.setVisibility(View.GONE);
                    app.setBooleanValue("CouponSwipeDetail", false);
                }
            });
        }
        // Logs the first page. Later pages are logged by the switch and scroll listeners.
        sendEvent("pages", TravelDoorConstants.screenCouponDetail, "");
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The static fields feed later click records directly. The string copies in the
        // application are the fallback that buildClickJson reads when the static pair is zero.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        Log.i("CouponSwipe", "GPS location: (" + latitude + ", " + longitude + ")");
        app.setGpsLocationLatitude(String.valueOf(latitude));
        app.setGpsLocationLongitude(String.valueOf(longitude));
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Be unimplemented
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Be unimplemented
    }

    @Override
    protected void onStart() {
        // Analytics start is reported before the screen view, and onStop reports the matching
        // stop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenCouponDetail);
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Be unimplemented
    }

    @Override
    protected void onStop() {
        // Stop Google-Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Runs on a background thread. The new record is queued first, then the whole queue is posted.
     * The queue is cleared only when a network is available and sendCouponCount returns true;
     * otherwise the records stay and go out with a later successful send. Example: clicks a and b
     * offline, then c online, sends {"coupon_count":[{a},{b},{c}]}.
     */
    private class CouponClickTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected Void doInBackground(Integer... StoreId) {
            String jsonStr = buildClickJson(StoreId[0]);
            appendPageLog(jsonStr);
            if (AppUtils.isNetworkAvailable(context) && AppUtils.sendCouponCount("{\"coupon_count\":[" + app.getUnregisteredCouponCount() + "]}")) {
                app.setUnregisteredCouponCount("");
            }
            return null;
        }
    }

    /**
     * getCount reads the list given to the constructor, while getView reads the activity's list.
     * Both are the same list as bound in showCoupons.
     */
    public class CouponStoreAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Reassigned on every getView call; the click listener uses the final storeId copy
         * instead.
         */
        CouponStoreBean coupon;
        private Context context;
        private ArrayList<CouponStoreBean> coupons;
        private TextView titleText, headerText, useInfoText, expiryText, localUseHeader, localUseInfo, localExpiry;
        private View divider;
        private Button storeButton;
        private ImageView imageView;

        /**
         * The inflater comes from the given context, and the list reference is stored for getCount
         * and getItem.
         */
        public CouponStoreAdapter(Context context, ArrayList<CouponStoreBean> coupons) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.coupons = coupons;
        }

        @Override
        public int getCount() {
            // When reading the list throws, the count stays 0 and the flow shows no pages.
            int items = 0;
            try {
                items = coupons.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so every view state set below must be set on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.coupon_detail_item, null);
            }
            // The views are looked up again on each call and stored in fields, so the fields hold
            // the views of the page bound last.
            imageView = (ImageView) convertView.findViewById(R.id.coupon_item_image);
            titleText = (TextView) convertView.findViewById(R.id.coupon_item_store_text);
            headerText = (TextView) convertView.findViewById(R.id.coupon_item_use_header);
            useInfoText = (TextView) convertView.findViewById(R.id.coupon_item_use_info);
            expiryText = (TextView) convertView.findViewById(R.id.coupon_item_expiry);
            divider = convertView.findViewById(R.id.coupon_item_divider);
            localUseHeader = (TextView) convertView.findViewById(R.id.coupon_item_local_use_header);
            localUseInfo = (TextView) convertView.findViewById(R.id.coupon_item_local_use_info);
            localExpiry = (TextView) convertView.findViewById(R.id.coupon_item_local_expiry);
            storeButton = (Button) convertView.findViewById(R.id.coupon_item_store_btn);
            try {
                coupon = CouponSwipeDetailActivity.this.coupons.get(position);
                final int storeId = coupon.getStoreId();

                // Without storage permission the image is neither read nor downloaded, and the
                // ImageView keeps whatever it already shows.
                if (AppUtils.hasStoragePermission(context)) {
                    try {
                        String fileName = coupon.getCouponImage();
                        // The path is the coupon directory for the stored city and language
                        // followed by the coupon's file name.
                        Bitmap couponPhoto = BitmapFactory.decodeFile(new TravelDoorConstants()
                                .getCouponDirectory(app.getStringPreferenceOrMinusOne("CityCode"),
                                        language) + fileName);
                        // When the file is missing, a download is started to the coupon directory
                        // under the stored name, which is already without its extension. This page
                        // still shows the default image until it is bound again.
                        if (couponPhoto == null && AppUtils.isNetworkAvailable(context)) {
                            String url = new ServerUrls().couponUrl(cityCode, language, fileName);
                            String basePath = new TravelDoorConstants().getCouponDirectory(cityCode, language)
                                    + fileName;
                            new DownloadTask().execute(url, basePath);
                        }
                        if (couponPhoto != null) {
                            imageView.setImageBitmap(couponPhoto);
                        } else {
                            Log.i("CouponSwipeDetail", "Coupon Image doesn't exists!");
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, defaultImageResId));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String storeText = coupon.getStoreName() + " " + AppUtils.getLocalizedString(context, "coupon_header_", language);
                titleText.setText(storeText);
                headerText.setText(AppUtils.getLocalizedString(context, "coupon_how_to_use_", language));
                String useInfoStr = coupon.getCouponInfo();
                // Text containing both '<' and '>' is parsed as HTML and its links made clickable.
                // For example, "Show <b>this</b>" shows "this" in bold. Any other text is shown as
                // it is.
                if (useInfoStr.contains("<") && useInfoStr.contains(">")) {
                    CharSequence useInfo = Html.fromHtml(useInfoStr);
                    useInfoText.setText(useInfo);
                    useInfoText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    useInfoText.setText(useInfoStr);
                }
                // The expiry line appears twice: in the chosen language, and in the local section
                // always in language "002".
                String date = coupon.getExpireDate();
                String expiryDate = AppUtils.getLocalizedString(context, "coupon_expiry_", language)
                        + ": " + AppUtils.formatFullDate(date, language, getResources());
                expiryText.setText(expiryDate);
                String expiryDateInLocal = AppUtils.getLocalizedString(context, "coupon_expiry_", "002")
                        + ": " + AppUtils.formatFullDate(date, "002", getResources());
                localExpiry.setText(expiryDateInLocal);
                localUseHeader.setText(AppUtils.getLocalizedString(context, "coupon_in_local_lang_", language));
                String useInfoLocalStr = coupon.getCouponInfoToShow();
                // An empty local text hides the divider and the three local views. They are set
                // visible again otherwise, because a recycled view may have been hidden.
                if (useInfoLocalStr.length() == 0) {
                    divider.setVisibility(View.GONE);
                    localUseHeader.setVisibility(View.GONE);
                    localUseInfo.setVisibility(View.GONE);
                    localExpiry.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                    localUseHeader.setVisibility(View.VISIBLE);
                    localUseInfo.setVisibility(View.VISIBLE);
                    localExpiry.setVisibility(View.VISIBLE);
                    if (useInfoLocalStr.contains("<") && useInfoLocalStr.contains(">")) {
                        CharSequence useInfoLocal = Html.fromHtml(useInfoLocalStr);
                        localUseInfo.setText(useInfoLocal);
                        localUseInfo.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        localUseInfo.setText(useInfoLocalStr);
                    }
                }

                // storeId is captured as final, so each page's button opens the map screen for its
                // own store.
                storeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, StoreWithMapActivity.class);
                        intent.putExtra("LCO_Store_id", storeId);
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Removes spaces, then compares with String.compareTo, which orders by character code and so
     * puts every uppercase letter before any lowercase one. Example: "Cafe B" becomes "CafeB" and
     * sorts after "CafeA".
     */
    public class StoreNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareName((CouponStoreBean) o1, (CouponStoreBean) o2);
        }

        public int compareName(CouponStoreBean sp1, CouponStoreBean sp2) {
            int value1 = sp1.getStoreName().replaceAll(" ", "").compareTo(
                    sp2.getStoreName().replaceAll(" ", ""));
            return value1;
        }
    }

    public class StoreNameJapaneseComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareJapaneseName((CouponStoreBean) o1, (CouponStoreBean) o2);
        }

        public int compareJapaneseName(CouponStoreBean sp1, CouponStoreBean sp2) {
            // Builds a collator for each comparison and orders by Japanese collation rules, after
            // removing spaces as above.
            Collator collator = Collator.getInstance(Locale.JAPANESE);
            return collator.compare(sp1.getStoreName().replaceAll(" ", ""), sp2.getStoreName()
                    .replaceAll(" ", ""));
        }
    }
}
