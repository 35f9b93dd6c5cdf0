/*
 * Shows the user's coupon points and a list of redeemable gifts for the current city and language,
 * and offers login, help and back navigation. onCreate sets up the layout and starts InitTask,
 * whose onPostExecute binds the views, applies Japanese or English labels and calls
 * refreshPointsAndGifts. That method shows either the login button or the points area depending on
 * the stored account id, starts PointsTask when logged in and online, and then starts
 * GiftLoadTask. GiftLoadTask reads gifts from the database, replaces them with the server list,
 * downloads missing images and deletes local gifts the server no longer returns, using the shared
 * pendingGifts map.
 */
package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Gift;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GiftDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CouponSync;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DownloadTask;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponPointActivity extends SlideMenuTabActivity implements OnClickListener, OnItemClickListener {
    public DataApplication dataApp;
    /**
     * Read from preferences in InitTask.initViews. GiftLoadTask uses it to fetch app info, and
     * SyncTask passes it to CouponSync.
     */
    private int appId = 0;

    private ImageView backButton;
    private TextView titleText;
    private ImageView helpButton;
    private RelativeLayout pointLayout;
    private Button loginButton;
    private TextView pointValue;
    private TextView pointTitle;
    private TextView barText;
    private ListView giftList;
    private ArrayList<Gift> gifts = new ArrayList<Gift>();
    /**
     * Filled by loadGifts with every gift id read from the database. GiftLoadTask removes each id
     * the server returns and deletes the ids that remain, so it must be filled before the server
     * loop runs.
     */
    private HashMap<Integer, Gift> pendingGifts = new HashMap<Integer, Gift>();
    private GiftAdapter adapter;
    private Context context;
    /**
     * Set in initViews and used by loadGifts, by the gift image directory and by the download URL.
     */
    private String cityCode;
    /**
     * Shared between SyncTask's onPreExecute, which creates and shows it, and onSynced, which
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * The value "001" selects Japanese labels, and any other value selects English. It is also the
     * language used for the gift query and the image directory.
     */
    private String language;

    /**
     * Passed to startActivityForResult for the login screen. onActivityResult reacts to RESULT_OK
     * without checking this code.
     */
    private final int loginRequestCode = 2;

    /**
     * doInBackground does no work, so all of this task's work runs in onPostExecute on the UI
     * thread, after onCreate has returned.
     */
    private class InitTask extends AsyncTask<String, String, String> {
        protected String initViews(String... args) {
            // These preferences are read before refreshPointsAndGifts starts the other tasks,
            // which read appId, language and cityCode.
            appId = dataApp.getNumberPreference("CurrentAppId");
            language = dataApp.getCodePreference("lan");
            cityCode = dataApp.getStringPreferenceOrMinusOne("CityCode");
            backButton = (ImageView) findViewById(R.id.coupon_point_back);
            titleText = (TextView) findViewById(R.id.coupon_point_text_title);
            helpButton = (ImageView) findViewById(R.id.coupon_point_help);
            pointLayout = (RelativeLayout) findViewById(R.id.coupon_point_line_point);
            loginButton = (Button) findViewById(R.id.coupon_point_btn_login);
            pointValue = (TextView) findViewById(R.id.coupon_point_text_current_point_value);
            pointTitle = (TextView) findViewById(R.id.coupon_point_text_current_point_title);
            barText = (TextView) findViewById(R.id.coupon_point_text_bar2);
            giftList = (ListView) findViewById(R.id.coupon_point_list_gift);

            pointTitle.setTextColor(Color.rgb(22, 111, 177));
            backButton.setOnClickListener(CouponPointActivity.this);
            helpButton.setOnClickListener(CouponPointActivity.this);
            loginButton.setOnClickListener(CouponPointActivity.this);
            giftList.setOnItemClickListener(CouponPointActivity.this);

            return "";
        }

        protected void applyLanguage(String message) {
            if (language.equals("001")) {
                titleText.setText(getText(R.string.coupon_point_title_jp));
                pointTitle.setText(getText(R.string.coupon_point_point_jp));
                barText.setText(getText(R.string.coupon_point_bar_jp));
                loginButton.setText(getText(R.string.top_facebook_signin_jp));
            } else {
                titleText.setText(getText(R.string.coupon_point_title_en));
                pointTitle.setText(getText(R.string.coupon_point_point_en));
                barText.setText(getText(R.string.coupon_point_bar_en));
                loginButton.setText(getText(R.string.top_facebook_signin_en));
            }
            // Runs after the views are bound, because refreshPointsAndGifts uses loginButton,
            // pointLayout and pointValue.
            refreshPointsAndGifts();
        }

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // initViews returns an empty string, and applyLanguage receives it as an unused
            // message.
            applyLanguage(initViews(result));
        }
    }

    /**
     * Fetches the remaining points for one account in the background, shows them, and then starts
     * a SyncTask for the same account.
     */
    private class PointsTask extends AsyncTask<String, String, Integer> {
        private ProgressDialog dialog;
        private int accountId;

        public PointsTask(int accountId) {
            this.accountId = accountId;
        }

        protected Integer fetchPoints(String... args) {
            // The numeric account id is turned into a string by concatenation, so account 42 is
            // sent as "42".
            String response = AppUtils.fetchUserPoints("" + this.accountId);
            int currentPoint = AppUtils.getRemainingPoints(response);
            Log.i("CouponPointActivity", "Points from Server:" + currentPoint);
            // Cached under "PointAfterLogin", which refreshPointsAndGifts displays straight away
            // before this task finishes.
            dataApp.putIntValue("PointAfterLogin", currentPoint);
            return currentPoint;
        }

        protected void showPoints(Integer result) {
            pointValue.setText("" + result);
            // The sync starts only after the points are shown, and it shows its own progress
            // dialog.
            new SyncTask("" + this.accountId).execute("");
            // Dismisses the dialog created in onPreExecute for this task.
            dialog.dismiss();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchPoints(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showPoints(result);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_", language) + "...");
            dialog.show();
        }
    }

    /**
     * Produces the list the adapter shows. The database copy is the fallback, and the server copy
     * replaces it when the whole response is read and stored.
     */
    private class GiftLoadTask extends AsyncTask<String, String, ArrayList<Gift>> {
        protected ArrayList<Gift> loadGiftsInBackground(String... args) {
            // Loaded first, because this call also fills pendingGifts with the local ids that the
            // deletion step later checks.
            ArrayList<Gift> result = loadGifts(cityCode);
            if (AppUtils.isNetworkAvailable(context)) {
                try {
                    //Fetch from server
                    String response = AppUtils.fetchAppInfo(getApplicationContext(), "" + appId);
                    Log.d("CouponPointActivity", "Result form server" + response);
                    // A local list that shadows the activity's gifts field. It becomes the result
                    // only after the loop and the deletions finish.
                    ArrayList<Gift> gifts = new ArrayList<Gift>();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray giftJSONArray = jsonObject.getJSONArray("Gift");
                        Log.i("GetGiftFromServer", "Total Gift " + giftJSONArray.length());
                        DatabaseHelper dh = new DatabaseHelper(CouponPointActivity.this);
                        try {
                            GiftDao giftDao = new GiftDao(dh.getDatabase());
                            for (int k = 0; k < giftJSONArray.length(); k++) {
                                JSONObject currentGift = giftJSONArray.getJSONObject(k);
                                int serverId = currentGift.getInt("id");
                                String imageName = "";
                                String orgImageName;
                                try {
                                    orgImageName = currentGift.getString("image_name");
                                    Log.i("", "Original image name " + orgImageName);
                                    // Strips the extension, so "beach.png" has its dot at index 5
                                    // and gives "beach". Without a dot, lastIndexOf returns -1 and
                                    // substring throws. The catch then sets orgImageName to "" and
                                    // imageName stays "".
                                    int idx = orgImageName.lastIndexOf(".");
                                    imageName = orgImageName.substring(0, idx);
                                } catch (Exception e) {
                                    orgImageName = "";
                                }
                                Gift gift = new Gift(serverId, currentGift.getString("city_code"),
                                        currentGift.getString("store_id"), currentGift.getString("title"),
                                        currentGift.getString("description"), imageName, currentGift.getInt("point"),
                                        currentGift.getString("updated_date"), currentGift.getString("updated_date"), currentGift.getString("language_code"),
                                        currentGift.getString("image_path"));
                                gifts.add(gift);
                                // Writes the same fields to the database, keyed by the server id,
                                // but without image_path.
                                giftDao.replaceGift(serverId, currentGift.getString("city_code"),
                                        currentGift.getString("store_id"), currentGift.getString("title"),
                                        currentGift.getString("description"), imageName, currentGift.getInt("point"),
                                        currentGift.getString("updated_date"), currentGift.getString("updated_date"), currentGift.getString("language_code"));
                                // Marks this id as still on the server, so the deletion loop below
                                // keeps it.
                                pendingGifts.remove(serverId);
                                //Start download process
                                Log.i("", "storeImageName " + imageName);

                                String giftDirectory = new TravelDoorConstants().getGiftDirectory(cityCode, language);
                                // The local file name has no extension, and it matches the name
                                // the download below stores.
                                File f = new File(giftDirectory + imageName);
                                // Downloads only when the resolved path stays inside the gift
                                // directory and no file exists there yet, so images already on
                                // disk are not fetched again.
                                if (isInsideDirectory(giftDirectory, f) && !f.exists()) {
                                    // The URL uses the original name with its extension, while the
                                    // file is saved without it.
                                    String url = new ServerUrls().giftUrl(cityCode, language, orgImageName);
                                    String storeImageLocation = new TravelDoorConstants().getGiftDirectory(cityCode, language);
                                    String storeImageName = storeImageLocation + imageName;
                                   // The download runs as its own async task, and this loop does
                                   // not wait for it.
                                   new DownloadTask().execute(url, storeImageName);
                                }

                            }
                            //Delete without server reference
                            for (Integer id : pendingGifts.keySet()) {
                                giftDao.deleteById(id);
                            }

                            // Reached only when every server gift was read and stored. Otherwise
                            // the list loaded from the database is returned unchanged, and the same
                            // happens when the network is down.
                            result = gifts;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The database is closed whether the loop finishes or throws.
                            dh.closeDatabase();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected void showGifts(ArrayList<Gift> result) {
            // Replaces the activity's list, so onItemClick indexes the same list the adapter
            // displays.
            gifts = result;

            // The city code is read again from preferences and used as the default for rows
            // without their own city code.
            adapter = new GiftAdapter(gifts, dataApp.getStringPreferenceOrMinusOne("CityCode"), language);
            giftList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected ArrayList<Gift> doInBackground(String... params) {
            return loadGiftsInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Gift> result) {
            showGifts(result);
        }
    }

    /**
     * Runs CouponSync for one account in the background, with the shared progressDialog shown
     * until it finishes.
     */
    private class SyncTask extends AsyncTask<String, String, String> {
        private String accountId;

        public SyncTask(String accountId) {
            this.accountId = accountId;
        }

        protected String syncInBackground(String... args) {
            new CouponSync(context, appId).syncCoupons(this.accountId);
            return "";
        }

        protected void onSynced(String message) {
            progressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            return syncInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSynced(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_", language) + "...");
            progressDialog.show();
        }
    }

    /**
     * Get coupon from DB
     *
     * @param cityCode
     * @return
     */
    public ArrayList<Gift> loadGifts(String cityCode) {
        // Builds gifts from the database rows for the given city and the current language, and
        // records each one in pendingGifts. GiftLoadTask calls it on a background thread.
        ArrayList<Gift> storedGifts = new ArrayList<Gift>();
        HashMap<Integer, Gift> gfs = new HashMap<Integer, Gift>();

        DatabaseHelper dh = new DatabaseHelper(this);
        try {
            GiftDao giftDao = new GiftDao(dh.getDatabase());
            Cursor giftCursor = giftDao.queryByCityAndLanguage(cityCode, this.language);
            // An empty cursor skips the loop, because moveToFirst would have no row to read.
            if (giftCursor.getCount() > 0) {
                giftCursor.moveToFirst();
                do {
                    // The column order is id, city, store, title, description, image, points,
                    // updated date, language and image path, at indexes 0 to 9.
                    int id = giftCursor.getInt(0);
                    String cc = giftCursor.getString(1);
                    String stId = giftCursor.getString(2);
                    String tit = giftCursor.getString(3);
                    String des = giftCursor.getString(4);
                    String img = giftCursor.getString(5);
                    int poin = giftCursor.getInt(6);
                    String upAt = giftCursor.getString(7);
                    String lanCode = giftCursor.getString(8);
                    String imagePath = giftCursor.getString(9);
                    Gift gift = new Gift(id, cc, stId, tit, des, img, poin, upAt, lanCode, imagePath);
                    storedGifts.add(gift);
                    // A later server load deletes these ids unless the server returns them.
                    pendingGifts.put(id, gift);
                } while (giftCursor.moveToNext());
            }
            giftCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Wrapped in its own try, so a failure while closing does not stop the list from being
            // returned.
            try {
                dh.closeDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return storedGifts;
    }

    @Override
    protected void onStart() {
        // Reports the screen start to Google Analytics and logs the coupon screen view before the
        // base class start runs.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenPointCoupon);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Holds the child views of a row in the row's tag, so a recycled row does not look them up
     * again.
     */
    static class ViewHolder {
        public TextView title;
        public ImageView image;
        public TextView point;
    }

    /**
     * Shows one row per gift, with its title, the image decoded from the gift directory, and its
     * point cost.
     */
    private class GiftAdapter extends BaseAdapter {
        ArrayList<Gift> items;
        String defaultCityCode;
        String defaultLanCode;
        Bitmap bitmap;

        public GiftAdapter(ArrayList<Gift> items, String cityCode, String lanCode) {
            super();
            this.items = items;
            this.defaultCityCode = cityCode;
            this.defaultLanCode = lanCode;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so the list shows no rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id, and onItemClick uses the position to index
            // the gifts list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder = null;
            // A new row is inflated only when there is no recycled view. Otherwise the cached
            // holder is reused.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.gift_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) rowView.findViewById(R.id.gift_item_title);
                viewHolder.image = (ImageView) rowView.findViewById(R.id.gift_image);
                viewHolder.point = (TextView) rowView.findViewById(R.id.gift_point);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            Gift gift = items.get(position);
            try {
                viewHolder.title.setText(gift.title);
            } catch (Exception e) {
                e.printStackTrace();

            }
            String usingCityCode = gift.cityCode;
            // The text "null" or an empty city code falls back to the default, so a gift with city
            // "" and a default of "13" uses "13".
            usingCityCode = usingCityCode.equals("null") || usingCityCode.equals("") ? defaultCityCode
                    : usingCityCode;
            String usingLanCode = gift.languageCode;
            usingLanCode = usingLanCode.equals("null") || usingLanCode.equals("") ? defaultLanCode
                    : usingLanCode;
            String giftDirectory = new TravelDoorConstants().getGiftDirectory(usingCityCode, usingLanCode);
            File imageFile = new File(giftDirectory + gift.imageName);
            // Decodes the image only when its canonical path is inside the gift directory.
            // Otherwise bitmap is null.
            bitmap = isInsideDirectory(giftDirectory, imageFile)
                    ? BitmapFactory.decodeFile(giftDirectory + gift.imageName) : null;
            // If the file is outside the directory or cannot be decoded, the image view is
            // cleared so a recycled row does not show another gift's bitmap.
            if (bitmap != null)
                viewHolder.image.setImageBitmap(bitmap);
            else
                viewHolder.image.setImageDrawable(null);
            // A cost of 50 shows "50 pts", and a cost of 0 shows "Free".
            if (gift.point != 0)
                viewHolder.point.setText(String.valueOf(gift.point) + " pts");
            else
                viewHolder.point.setText("Free");

            return rowView;
        }

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Adding the separator stops
     * "/data/gift" from matching "/data/gift2/x". If an IOException occurs, the path counts as
     * outside the directory.
     */
    private static boolean isInsideDirectory(String directory, File file) {
        try {
            String base = new File(directory).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void refreshPointsAndGifts() {
        // An account id of 0 means not logged in, so the login button replaces the points area.
        int accountId = dataApp.getIntPreference("Account_ID");
        if (accountId == 0) {//Not Login.
            loginButton.setVisibility(Button.VISIBLE);
            pointLayout.setVisibility(ImageView.GONE);
        } else {//Login.
            loginButton.setVisibility(Button.GONE);
            pointLayout.setVisibility(ImageView.VISIBLE);

            // Points are fetched only when a network is available. Otherwise only the cached value
            // below is shown.
            if (AppUtils.isNetworkAvailable(context))
                new PointsTask(accountId).execute("");

            // Shows the cached points straight away. PointsTask overwrites the text if it runs and
            // finishes.
            pointValue.setText("" + dataApp.getIntPreferenceOrMinusOne("PointAfterLogin"));
        }
        // Gifts load whether or not the user is logged in.
        new GiftLoadTask().execute("");
    }

    //=============After Login================
    @Override
    protected void onActivityResult(//after Login.
                                    int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result returned with RESULT_OK refreshes the screen. For example, a completed login
        // switches from the login button to the points area.
        if (resultCode == RESULT_OK) {
            refreshPointsAndGifts();
        }
    }

    //=============Button Event Setting================
    @Override
    public void onClick(View v) {
        // The click goes to the base class first, and then this activity's own buttons are matched
        // by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.coupon_point_back:
                onBackPressed();
                break;
            case R.id.coupon_point_help:
                startActivity(new Intent(getApplication(), PointHelpActivity.class));
                break;
            case R.id.coupon_point_btn_login:
                Intent intent = new Intent(getApplication(), LoginTravelDoorActivity.class);//after clicked Login Button.
                // The result comes back through onActivityResult.
                startActivityForResult(intent, loginRequestCode);
                break;
            default:
                break;
        }
    }

    //=============Activity Setting================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_point);
        super.setupTabBar();
        dataApp = (DataApplication) getApplication();
        // dataApp and context are set before InitTask runs, because its later steps and the other
        // tasks use both.
        dataApp.setReady(false);
        context = this;
        super.highlightTab(1);

        // The help screen opens on the first visit only, because storing 1 makes later visits skip
        // it.
        if (dataApp.getNumberValue("ShowDialogPolicy_list_coupon") == 0) {
            startActivity(new Intent(getApplication(), PointHelpActivity.class));//Initial Help.
            dataApp.storeIntValue("ShowDialogPolicy_list_coupon", 1);
        }

        // The view setup and data loading happen when this task's onPostExecute runs.
        new InitTask().execute("");

        sendEvent("pages", TravelDoorConstants.screenPointCoupon, "");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The guard skips clicks while the list is empty, and position indexes the list that
        // showGifts gave the adapter.
        if (gifts.size() > 0) {
            Gift gift = gifts.get(position);
            // Passes the chosen gift's fields to GiftActivity as extras.
            Bundle bundle = new Bundle();
            bundle.putString("lanCode", gift.languageCode);
            bundle.putString("cityCode", gift.cityCode);
            bundle.putInt("coupon_point", gift.point);
            bundle.putString("giftTitle", gift.title);
            bundle.putInt("giftId", gift.id);
            bundle.putString("giftDescription", gift.description);
            bundle.putString("giftImage", gift.imageName);
            bundle.putString("storeId", gift.storeId);
            Intent intent = new Intent(getApplication(), GiftActivity.class);//after clicked 'Get Coupon'.
            intent.putExtra("fromSlideMenu", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back to the activity for the stored tab position, or to TopActivity if that class
        // name cannot be found.
        String className = AppUtils.getActivityClassName(dataApp.getTabPosition());
        Intent intent = new Intent(getApplication(), TopActivity.class);
        try {
            intent = new Intent(getApplication(), Class.forName(className));//go to last tab.
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.putExtra("refresh", false);
        startActivity(intent);
        // Finishes this activity, and the zero transition values turn off the animation.
        this.finish();
        overridePendingTransition(0, 0);
    }
}
