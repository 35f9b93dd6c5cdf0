/*
 * Lists the stored comments for one store, read from the local database when the screen is
 * created. The store id comes from the "LCO_Store_id" extra, and CommentDao returns a cursor of
 * comment summaries for it. That cursor is walked from the last row to the first and turned into
 * Comment objects with localized dates. Each comment is then inflated into its own
 * store_comment_item row under the comment list. The list is built once in onCreate, and back
 * either reopens the store screen or just finishes, depending on a launch extra.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class StoreCommentActivity extends SlideMenuTabActivity {
    private static final String TAG = StoreCommentActivity.class.getSimpleName();
    public DataApplication appData;
    public Context context;
    private LinearLayout commentList;
    private ImageView backButton;
    private TextView titleText;
    /**
     * Stays 0 when the intent has no extras; getInt also returns 0 when the bundle lacks the key.
     */
    private int storeId;

    private Comment comment;
    private View itemView;
    private RatingBar ratingBar;
    TextView contentText;
    private TextView updatedDateText;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String localize(String dateStr) {
        // "001" formats as year/month/day using resources. Any other language gives "d Mon yyyy".
        String result = AppUtils.formatFullDate(dateStr, appData.getCodePreference("lan"), getResources());
        return result;
    }

    /**
     * Filled by onCreate in reverse cursor order, and the rows are added to the screen in that
     * same order.
     */
    private ArrayList<Comment> comments = new ArrayList<Comment>();

    /**
     * Must run before the query in onCreate, which filters by storeId.
     */
    private void readIntentExtras() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            storeId = bundle.getInt("LCO_Store_id");
        }
    }

    public void initViews() {

        commentList = (LinearLayout) findViewById(R.id.store_comment_list);
        backButton = (ImageView) findViewById(R.id.store_back);
        titleText = (TextView) findViewById(R.id.store_text);
        backButton.setOnClickListener(this);

        // "001" selects the _jp title, and any other language code uses the _en one.
        if (appData.getCodePreference("lan").equals("001")) {
            titleText.setText(getText(R.string.store_comment_title_jp));
        } else {
            titleText.setText(getText(R.string.store_comment_title_en));

        }
    }

    /**
     * Empty method called from onBackPressed and onDestroy; calling it has no effect.
     */
    public void doNothing() {
    }

    @Override
    public void onBackPressed() {
        // When "fromStoreActivity" is true, AppUtils.buildStoreIntent builds a store intent from
        // this activity's intent and it is started. Otherwise nothing is started. In both cases
        // this activity finishes.
        if (getIntent().getBooleanExtra("fromStoreActivity", false)) {
            startActivity(AppUtils.buildStoreIntent(getIntent(), getApplication()));
        } else {
            doNothing();
        }
        finish();

    }

    @Override
    public void onClick(View v) {
        // Base-class click handling runs first, and only store_back is handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.store_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_comment);
        // appData is assigned before initViews, which reads the language preference from it.
        appData = (DataApplication) getApplication();
        appData.setReady(false);
        context = this;
        initViews();
        readIntentExtras();
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        CommentDao commentDao = new CommentDao(databaseHelper.getDatabase());
        Cursor cursor = commentDao.getCommentSummaries(storeId);

        // Starting at the last row and stepping backwards reverses the cursor's order: rows A, B,
        // C become comments C, B, A.
        cursor.moveToLast();

        // The count check guards the do-while, which would otherwise read a row from an empty
        // cursor after moveToLast failed.
        if (cursor.getCount() > 0) {
            Log.d("StoreComment", "Number of comments: " + cursor.getCount());
            do {
                // Columns used are 0 for content, 2 for rating and 7 for the updated date. A row
                // whose column 7 holds the literal text "updated_date" is skipped.
                if (!cursor.getString(7).equals("updated_date")) {
                    comment = new Comment(cursor.getInt(2), cursor.getString(0), localize(cursor.getString(7)));
                    comments.add(comment);
                }
            } while (cursor.moveToPrevious());
        }
        // All needed values are already copied into comments, so the cursor and database can be
        // closed before any views are built.
        cursor.close();
        databaseHelper.closeDatabase();

        itemView = LayoutInflater.from(getBaseContext()).inflate(R.layout.store_comment_item, null);

        ratingBar = (RatingBar) itemView.findViewById(R.id.item_rating);
        updatedDateText = (TextView) itemView.findViewById(R.id.store_comment_updated_date);
        contentText = (TextView) itemView.findViewById(R.id.store_comment_list_content);

        if (comments.size() > 0) {
            Log.i("test", "commentList " + comments.size());
            for (int i = 0; i < comments.size(); i++) {
                String content = comments.get(i).getContent();
                // Each comment gets a freshly inflated row because a View can have only one
                // parent; adding the same view twice throws IllegalStateException.
                itemView = LayoutInflater.from(getBaseContext()).inflate(R.layout.store_comment_item, null);
                ratingBar = (RatingBar) itemView.findViewById(R.id.item_rating);
                // rating is private in Comment but can be read here because Comment is an inner
                // class of this activity.
                ratingBar.setRating(comments.get(i).rating);

                updatedDateText = (TextView) itemView.findViewById(R.id.store_comment_updated_date);
                updatedDateText.setText(comments.get(i).getUpdatedDate());

                contentText = (TextView) itemView.findViewById(R.id.store_comment_list_content);
                contentText.setText(content);
                // Lets the user select and copy the comment text.
                contentText.setTextIsSelectable(true);

                commentList.addView(itemView);
            }
        }
        // Sent after the list is built, under the store more-info screen name that onStart also
        // tracks.
        sendEvent("pages", TravelDoorConstants.screenStoreMoreInfo, "");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        doNothing();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // The analytics start and the screen view are reported before super.onStart.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenStoreMoreInfo);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * One displayed comment with an integer rating, its content and an already localized date
     * string. Instances are created only in onCreate and never changed afterwards.
     */
    class Comment {
        private int rating;
        private String content;
        private String updatedDate;

        public Comment(int rating, String content, String updatedDate) {
            this.rating = rating;
            this.content = content;
            this.updatedDate = updatedDate;
        }

        public String getContent() {
            return content;
        }

        public String getUpdatedDate() {
            return updatedDate;
        }
    }
}
