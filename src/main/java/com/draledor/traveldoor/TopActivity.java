/*
 * Builds a city's top menu and keeps its local SQLite data in step with the server. Each onResume
 * rebinds the menu through initData. When the network is up and the intent does not pass
 * refresh=false, it also starts background tasks for stores, features, wish ranking, coupons,
 * account and comments. StoreUpdateTask runs parseStoreJson, deleteStoresFromJson and syncStores
 * in that order, because syncStores reads the store, gift, comment and coupon fields that parsing
 * fills. StoreUpdateTask and FeatureUpdateTask share storeDb and count down pendingTaskCount
 * through hideLoading; the back paths call cancelTasks, whose flag the loops poll.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.CommentBean;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.FeatureBean;
import com.draledor.traveldoor.bean.Gift;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.FeatureDao;
import com.draledor.traveldoor.database.GiftDao;
import com.draledor.traveldoor.database.GotCouponDao;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.StoreDao;
import com.draledor.traveldoor.parser.CategoryParser;
import com.draledor.traveldoor.service.PostNearbyAnalytics;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CouponSync;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.DbQueries;
import com.draledor.traveldoor.utils.DownloadTask;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.StoreQueries;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopActivity extends SlideMenuTabActivity  implements  View.OnClickListener{
	
	/**
	 * Divider under the sightseeing row. It is shown or hidden together with sightseeingLayout, by
	 * StoreUpdateTask.onPostExecute when online or by onResume's offline branch.
	 */
	private View sightseeingLine;

	private static final String TAG = TopActivity.class.getSimpleName();

	private Context context;
	/**
	 * Application object that holds preferences and the coupon, ranking and visit state the tasks
	 * and dialogs read and write. It is assigned in onCreate before anything else touches it.
	 */
	public DataApplication appData;

	private RelativeLayout sightseeingLayout, couponLayout, optionalTourLayout, flightLayout, hotelLayout, carHireLayout, nearbyLayout;
	private RelativeLayout rankingLayout, overviewLayout, conciergeLayout, featureLayout;
	private ProgressBar loadingBar;
	private ImageView slideMenuButton;
	private TextView  cityNameText, sightseeingText, featureText, nearbyText, optionalTourText, flightText, hotelText, carHireText;
	private TextView  rankingText, overviewText, conciergeText;
	
	
	/**
	 * cityCode and languageCode are read from preferences in initData and build every image
	 * directory and download URL. imagePath is set by deleteStoresFromJson to the store image
	 * directory just before deleteStore prefixes image names with it.
	 */
	String cityCode, languageCode, packageName, imagePath;
	/**
	 * Since-date for the store and category downloads. StoreUpdateTask copies it from column 7 of
	 * the application row; it stays empty when that row is missing.
	 */
	private String updateDate = "";
	private ImageView backgroundImage;
	/**
	 * storeList, giftList, commentList and couponMap are rebuilt by parseStoreJson on the task
	 * thread and then consumed by syncStores and its helpers in the same run.
	 */
	private ArrayList<Store2> storeList;
	private ArrayList<Gift> giftList;
	private ArrayList<CommentBean> commentList;
	/**
	 * Coupon parsed for each store, keyed by store id. If the reply lists the same store id twice,
	 * the later coupon replaces the earlier one.
	 */
	private HashMap<Integer, CouponBean> couponMap = null;
	/**
	 * Category id to CategoryBean map, loaded on first use in hasCategoryStores and then reused
	 * for the life of the activity.
	 */
	private HashMap<?, ?> categoryMap;
	ProgressDialog progressDialog;
	/**
	 * Current application id, read from the CurrentAppId preference in onCreate. Every DAO query,
	 * download and preference key here is scoped by it.
	 */
	private int appId = 0; 
	private Timer autoHideTimer;
	/**
	 * Shared flag between CommentUploadTask and postComment. It is set when the current draft's
	 * image file exists, read by postComment to decide whether to attach the file, and cleared
	 * after each draft.
	 */
	private boolean hasImage = false;
	/**
	 * Number of hideLoading calls still needed before the loading indicator goes away. onResume
	 * resets it to 2 because StoreUpdateTask and FeatureUpdateTask each call hideLoading once.
	 */
	private int pendingTaskCount = 2;
	/**
	 * storeDb is the connection opened from dbHelper in onResume and shared by the store and
	 * feature tasks.
	 */
	private SQLiteDatabase storeDb, draftDb;
	/**
	 * dbHelper is created once and reused across resumes; onDestroy closes it only when neither
	 * update task is still running. offlineDbHelper serves postOfflineComments and is closed at
	 * the end of each call.
	 */
	DatabaseHelper dbHelper = null,offlineDbHelper = null;
	/**
	 * Modal loading dialog, used only below Honeycomb. showLoading creates it when it is null and
	 * hideLoading dismisses it and sets it back to null.
	 */
	ProgressDialog loadingDialog;

	CouponSyncTask couponSyncTask;
	CouponCountTask couponCountTask;
	StoreUpdateTask storeUpdateTask;
	FeatureUpdateTask featureTask;
	WishRankingTask wishTask;
	RatingSyncTask ratingTask;
	CommentUploadTask commentTask;
	AccountSyncTask accountTask;
	/**
	 * Gate for nearby analytics in onStop. Opening a nearby store sets it to false, and returning
	 * with request code 12 sets it back to true, so leaving for the store screen does not post
	 * analytics.
	 */
	boolean resumeRefresh = true;
	
	RelativeLayout nearbyContainer;
	/**
	 * Stores within 100 m found by NearbyStoreTask, sorted by distance and then name. Their click
	 * times are updated on tap and the list is handed to PostNearbyAnalytics in onStop.
	 */
	ArrayList<NearbyStoreBean> nearbyStores;

	/**
	 * Both filters are registered with the same receiver in onCreate, and the single
	 * unregisterReceiver call in onDestroy removes it for both.
	 */
	IntentFilter storeFilter = new IntentFilter("TopActivity");
	IntentFilter backFilter = new IntentFilter("TopActivity_back");
	BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("TopActivity")){
			}
			if(intent.getAction().equals("TopActivity_back")){
			}
		}
	};

	/**
	 * Downloads the feature list for appId and writes each entry through FeatureDao on the shared
	 * storeDb. It returns no list; its only visible effect besides the inserts is the
	 * showLoading/hideLoading pair that feeds pendingTaskCount.
	 */
	private class FeatureUpdateTask extends AsyncTask<String, String, ArrayList<FeatureBean>>{

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected ArrayList<FeatureBean> doInBackground(String... params) {
			// Polls the featureTask field rather than this task's own flag. onResume assigns this
			// instance to featureTask before calling execute, so the two normally agree.
			if(!featureTask.isCancelled()){
				Log.i(TAG, "UpdateFeature: ＝＝＝＝＝＝＝");	
				String result = AppUtils.getFeaturesJson(context,appId+"");
				if(!featureTask.isCancelled()){
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONArray fetaureJsonArray = jsonObject.getJSONArray("features");
						FeatureDao featureDao = new FeatureDao(storeDb);
						Log.i("UpdateFeature", "Features Array Length: " + fetaureJsonArray.length());
						Log.d(TAG, "result "+result);
						// Cancellation is checked between rows, so a cancel keeps the features
						// already inserted and skips the rest.
						for(int jsonIndex = 0; jsonIndex < fetaureJsonArray.length() && !featureTask.isCancelled(); jsonIndex++){
							// Each feature has its own try, so a missing key or a non-numeric
							// feature_id drops only that entry and the loop goes on.
							try {
								JSONObject jj = fetaureJsonArray.getJSONObject(jsonIndex);
								featureDao.insertFeature(Integer.parseInt(jj.getString("feature_id")), appId, jj.getString("date"), 
										jj.getString("title"), jj.getString("description"), 
										jj.getString("image"), jj.getString("inserted_date"), 
										jj.getString("updated_date"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		/**
		 * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
		 * cancelled run does not reach this hideLoading.
		 */
		protected void onPostExecute(ArrayList<FeatureBean> storeList) {
			hideLoading();
		}
	}

	/**
	 * Pulls store changes since updateDate, applies additions and deletions, and records the
	 * server's download_date. It then shows or hides the sightseeing row based on what is now
	 * stored.
	 */
	private class StoreUpdateTask extends AsyncTask<String, String, ArrayList<Store2>>{

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected ArrayList<Store2> doInBackground(String... params) {
			Log.i(TAG, "UpdateLcoStore:364 ＝＝＝＝＝＝＝");	
			if(isCancelled()){
				return null;
			}
			// Reads the application row to get the since-date before building the request.
			// getCount guards the case where appId has no row, leaving updateDate as it was.
			ApplicationDao ad = new ApplicationDao(storeDb);
			Cursor d=ad.findById(appId);
			d.moveToFirst();
			if(d.getCount()>0){
				updateDate = d.getString(7);
			}
			d.close();
			Log.i("UpdateLcoStore", "############## update_date: "+updateDate);
			// The same reply string feeds both parseStoreJson and deleteStoresFromJson. Each
			// parses it independently, so a failure in one does not stop the other.
			final String jsonstring = AppUtils.getStoreJson(context, appId, updateDate, 1);
			parseStoreJson(jsonstring);
			deleteStoresFromJson(jsonstring);

			ApplicationDao appDao = new ApplicationDao(storeDb);
			try {
				JSONObject jsonObject = new JSONObject(jsonstring);
				Log.i(TAG, "UpdateLcoStore download_date: "+jsonObject.getString("download_date"));

				// The download flag and date are written only when the reply is JSON with a
				// download_date key; otherwise the JSONException leaves the application row
				// untouched.
				appDao.updateDownloadFlag(1, jsonObject.getString("download_date"), appId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// syncStores works on whatever lists parseStoreJson left in the fields; its own try
			// block catches any exception raised while applying them.
			syncStores(storeList);

			return storeList;
		}
		/**
		 * Runs on the UI thread after the sync. It shows the sightseeing row only when
		 * hasCategoryStores finds a stored store under the sightseeing category.
		 */
		protected void onPostExecute(ArrayList<Store2> result) {
			if (hasCategoryStores(storeDb)) {
				sightseeingLayout.setVisibility(View.VISIBLE);
				sightseeingLine.setVisibility(View.VISIBLE);
			}
			else {
				sightseeingLayout.setVisibility(View.GONE);
				sightseeingLine.setVisibility(View.GONE);		
			}
			hideLoading();

		}
	}

	/**
	 * Fetches the wish ranking for this app and hands the raw result to appData for storage.
	 */
	private class WishRankingTask extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			if(!isCancelled()){
				Log.i("Update", "GetWishRankingListFromServer ===");
				String result = AppUtils.getWishRankingJson(context,appId+"");
				// The raw JSON and the app id as a string are passed on; parsing and storage are
				// left to appData.
				appData.wishRankingList(result,appId+"");
			}
			return null;
		}

	}
	
	/**
	 * Runs updateStoreRanks in the background. onResume starts it only once per app id.
	 */
	private class RatingSyncTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(String... params) {
			// updateStoreRanks opens its own DatabaseHelper and polls ratingTask between stores,
			// so cancelTasks stops it between stores.
			updateStoreRanks();
			return "";
		}

		protected void onPostExecute(String result) {
			onRatingsSynced(result);

		}
		public void onRatingsSynced(String result){
		}
	}

	/**
	 * Uploads draft comments of status 2 read from draftDb. For each draft it first records in
	 * hasImage whether the draft's image file exists, then uploads only drafts whose store id is
	 * 0, and always clears hasImage before the next draft.
	 */
	private class CommentUploadTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(String... params) {
			if(!isCancelled()){
				// These locals wrap draftDb. The name storeDb here shadows the activity field of
				// the same name, so uploadComment writes ranks to the draft connection.
				final CommentDao commentDb = new CommentDao(draftDb);
				final LcoStoreDao storeDb = new LcoStoreDao(draftDb);

				ArrayList<CommentBean> listDraftComments = loadDraftComments(2);
				int commentsSize = listDraftComments.size();
				for (int i = 0; i < commentsSize && !isCancelled(); i++) {

					CommentBean comment = listDraftComments.get(i);


					// Drafts with a store id look for their image in the SNS comment directory;
					// drafts without one look in the plain comment directory.
					if (comment.getStoreId() != 0) {
						File file = new File(new TravelDoorConstants().getSnsCommentDirectory(cityCode,
								languageCode) + comment.getImageName());

						if (file.exists()) {
							hasImage = true;
						}
					} else {
						File file = new File(new TravelDoorConstants().getCommentDirectory(cityCode,
								languageCode) + comment.getImageName());

						if (file.exists()) {
							hasImage = true;
						}
					}
					String result = null;
					// Only drafts with store id 0 are sent; other drafts are checked for an image
					// but not uploaded by this loop.
					if (comment.getStoreId() == 0) {
						uploadComment(result, comment, commentDb, storeDb);

					}

					System.out.println("result  = "+result);	
					// Reset so the next draft's postComment does not attach an image unless that
					// draft's own file exists.
					hasImage = false;

				}
			}
			return "";
		}


		/**
		 * Posts one draft with share flag "0", then applies the JSON reply. It writes average_rank
		 * to the store, then updates or inserts the local comment under the server's comment_id.
		 * When an image was sent, the local file is renamed to the server's converted image name.
		 * Finally it removes unshared comments for that store. A non-JSON reply, such as
		 * postComment's network failure text, falls into the catch and changes nothing.
		 */
		public void uploadComment(String result, CommentBean comment,CommentDao commentDb,LcoStoreDao storeDb) {

			result = postComment(comment.getApplicationId(), ""+ comment.getLcoStoreId(),
					"" + appData.getIntPreference("Account_ID"), comment.getComment(), "0",
					"" + comment.getRankTemp(), "" + comment.getRecommendedTemp(),
					new TravelDoorConstants().getCommentDirectory(appData.getStringPreference("CityCode"),
							appData.getCodePreference("lan")) + comment.getImageName());
			// Keys read from the reply: Status, average_rank, comment_id, image_name and
			// optionally updated_date. A missing required key aborts the rest of the update
			// through the catch.
			try {
				JSONObject jsonObject = new JSONObject(result);
				System.out.println("Status  = "+jsonObject.getString("Status"));
				storeDb.updateStoreRank(comment.getLcoStoreId(), jsonObject.getString("average_rank"));
				Cursor c = commentDb.getCommentById(Integer.parseInt(jsonObject
						.getString("comment_id")));
				c.moveToFirst();
				String image_name = new AppUtils()
						.convertImageName(jsonObject.getString("image_name"));
				// When the reply carries no updated_date, the literal text "updated_date" is what
				// gets stored as the date.
				String updated_date = "updated_date";
				if (jsonObject.has("updated_date")) {

					updated_date = jsonObject.getString("updated_date");

					Log.i("updated_date", "updated_date");
				}
				// A row already stored under the server comment_id is updated in place; otherwise
				// a new row is inserted. Both branches finish with deleteUnsharedComments for the
				// same store.
				if (c.getCount() > 0) {
					System.out.println("comment count ===== " + c.getCount());
					if (!hasImage) {
						commentDb.updateCommentContent(Integer.parseInt(jsonObject
								.getString("comment_id")), comment.getComment(), "",
								comment.getRankTemp(), comment.getRecommendedTemp(), updated_date);
						commentDb.deleteUnsharedComments(comment.getLcoStoreId());

					} else {

						String path = new TravelDoorConstants().getCommentDirectory(
								appData.getStringPreference("CityCode"), appData.getCodePreference("lan"));

						// Renaming before the database write keeps the stored image name and the
						// file on disk in agreement. For example, a local draft image is moved to
						// the server's converted name that the row then records.
						AppUtils.renameFile(path + comment.getImageName(), path
								+ image_name);

						commentDb.updateCommentContent(Integer.parseInt(jsonObject
								.getString("comment_id")), comment.getComment(),
								image_name, comment.getRankTemp(), comment.getRecommendedTemp(),
								updated_date);
						commentDb.deleteUnsharedComments(comment.getLcoStoreId());
					}

				} else {
					if (!hasImage) {
						// Inserted rows get store id 0, share flag 1, an empty image name and the
						// literal "inserted_date" as their inserted date. Account and app ids come
						// from preferences.
						commentDb.insertCommentRecord(Integer.parseInt(jsonObject
								.getString("comment_id")), comment.getComment(), 0,
								comment.getLcoStoreId(), ""
								+ appData.getIntPreference("Account_ID"), ""
								+ appData
								.getIntPreference("CurrentAppId"),
								"inserted_date", updated_date, 1, "",
								comment.getRankTemp(), comment.getRecommendedTemp(), "", "");
						commentDb.deleteUnsharedComments(comment.getLcoStoreId());
						System.out
						.println("--------------------2---------------------");
					} else {

						String path = new TravelDoorConstants().getCommentDirectory(
								appData.getStringPreference("CityCode"), appData.getCodePreference("lan"));

						AppUtils.renameFile(path + comment.getImageName(), path
								+ image_name);
						commentDb.insertCommentRecord(Integer.parseInt(jsonObject
								.getString("comment_id")), comment.getComment(), 0,
								comment.getLcoStoreId(), ""
								+ appData.getIntPreference("Account_ID"), ""
								+ appData
								.getIntPreference("CurrentAppId"),
								"inserted_date", updated_date, 1, image_name,
								comment.getRankTemp(), comment.getRecommendedTemp(), "", "");
						commentDb.deleteUnsharedComments(comment.getLcoStoreId());

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}



		protected void onPostExecute(String result) {
			onUploadDone(result);
		}

		public void onUploadDone(String result) {

		}
	}

	/**
	 * Runs CouponSync for the current app and the stored Account_ID. Nothing is done with its
	 * result on the UI thread.
	 */
	private class AccountSyncTask extends AsyncTask<String, String, String> {
		TopActivity activity;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			if(!isCancelled()){
				CouponSync cs = new CouponSync(context,appId);
				cs.syncCoupons(appData.getIntPreference("Account_ID")+"");
			}
			return "";
		}

		protected void onPostExecute(String result) {
			onAccountSynced(result);
		}

		protected void onAccountSynced(String result) {

		}
	}

	/**
	 * Moves locally recorded coupon uses to the server. Pending ids live in the temporary coupon
	 * id list; after a successful post they are appended to the confirmed list and the temporary
	 * list is emptied.
	 */
	private class CouponSyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {


		}

		@Override
		protected String doInBackground(String... params) {
			if(!isCancelled()){
				String tempCouponIds = appData.getTempCouponIds();
				boolean couponUpdated = false;
				// An empty temporary list skips the network call and leaves couponUpdated false,
				// so nothing below changes.
				if (tempCouponIds.length() > 0) {		

					couponUpdated = AppUtils.postCouponUsage(
							context, tempCouponIds);

				}
				// Checked again after the network call. If the task was cancelled during the post,
				// the temporary ids stay in place and a later run posts them again.
				if(!isCancelled()){
					if (couponUpdated) {							
						appData.setTempCouponIds("");
						// Appends with a comma only when the confirmed list is non-empty. For
						// example, "3,5" plus temporary "7" becomes "3,5,7", and "" plus "7"
						// becomes "7".
						String couponIds = appData.getCouponIds();
						if (couponIds.length() > 0) {
							couponIds = couponIds + "," + tempCouponIds;
						}
						else{
							couponIds = tempCouponIds;
						}

						appData.setCouponIds(couponIds);
					}
				}
			}
			return "";
		}
	}

	/**
	 * Reports the unregistered coupon count stored in appData.
	 */
	private class CouponCountTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			if(!isCancelled()){
				String couponCount = appData.getUnregisteredCouponCount();

				// Wraps the stored value in a JSON array. For example, a stored "4,2" is sent as
				// {"coupon_count":[4,2]}.
				String unregisteredCouponCount = "{\"coupon_count\":[" + 
						couponCount + "]}";
				System.out.println("unregisteredCouponCount " + unregisteredCouponCount);
				boolean couponCountUpdated = false;
				// Only a non-empty stored count is sent, and it is cleared only after the server
				// accepts it, so a failed send is retried on the next resume.
				if(couponCount.length() > 0) {
					couponCountUpdated = AppUtils
							.sendCouponCount(unregisteredCouponCount);

					if (couponCountUpdated) {


						appData.setUnregisteredCouponCount("");

					}
				}
			}
			return "";
		}

	}
	
	/**
	 * Applies one parsed store update to storeDb in a fixed order: gifts, categories and comments
	 * first, then each store. Comments are written before the per-store loop so the average rating
	 * query in that loop already sees them.
	 */
	private void syncStores(ArrayList<Store2> arrLCO_Store) {

		SQLiteDatabase database = storeDb;

		int arrLCO_StoreSize;
		LcoStoreDao lcoStoreDb = new LcoStoreDao(database);
		GiftDao giftDb = new GiftDao(database);
		CouponDao couponDb = new CouponDao(database);
		CommentDao commentDb = new CommentDao(database);
		CategoryDao categoryDb = new CategoryDao(database);



		try {
			if(!storeUpdateTask.isCancelled()){
				updateGifts(giftDb);
				updateCategories(categoryDb);

				updateComments(commentDb);
				/* Update LcoStore */
				arrLCO_StoreSize = arrLCO_Store.size();
				Log.i(TAG, "UpdateLcoStoreSync() arrLCO_StoreSize:" + arrLCO_StoreSize);
				// The loop checks storeUpdateTask between stores, so a cancel leaves earlier
				// stores written and later ones untouched.
				for (int ii = 0; ii < arrLCO_StoreSize&& !storeUpdateTask.isCancelled(); ii++) {
					Store2 lCO_StoreBean = arrLCO_Store.get(ii);
					Log.i("UpdateItemSync", "-----lCO_storeBean" + lCO_StoreBean.getStoreName() + " (id:" + lCO_StoreBean.getId() + ") ------");
					updateStoreTable(lcoStoreDb, lCO_StoreBean, couponDb);

					/* Updating star rating for values saved in storedb */
					Cursor cursor = commentDb.getAverageRatingByLcoStore(lCO_StoreBean.getId());
					cursor.moveToFirst();

					if (cursor.getCount() > 0) {
						int new_rank = cursor.getInt(0);
						lcoStoreDb.updateStoreRank(lCO_StoreBean.getId(), ""
								+ new_rank);
						Log.i("UpdateItemSync", ">> With Star Rating: "
								+ new_rank);
					}
					cursor.close();

					Log.d("UpdateItemSync", "------------------------------------------");

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Parses the store update JSON into the store, gift, comment and coupon lists; returns false if it is not valid JSON
	private boolean parseStoreJson(String jsonstring) {
		try {
			JSONObject jObj = new JSONObject(jsonstring);
			storeList = new ArrayList<Store2>();
			giftList = new ArrayList<Gift>();
			couponMap = new HashMap<Integer, CouponBean>();
			commentList = new ArrayList<CommentBean>();
			// Gifts and stores parsed here get the current time as both their inserted and updated
			// date, in the form the parsers write (SearchActivity.isNewStore reads it).
			String currentDate = AppUtils.getTimestampString();
			// The lists are recreated before lco_store is read, so a reply without that array
			// leaves them empty and returns false.
			JSONArray storeArray = jObj.getJSONArray("lco_store");

			for (int storeIndex = 0; storeIndex < storeArray.length(); storeIndex++) {
				JSONObject storeJson = storeArray.getJSONObject(storeIndex);
				// The store's application_id is parsed once here and reused as the application id
				// of each of its comments.
				int storeAppId = Integer.parseInt(storeJson.getString("application_id"));

				// Gifts are parsed in their own try. A bad gift stops the gift loop for this
				// store, but gifts already added stay and the store itself is still parsed.
				try {
					JSONArray giftArray = storeJson.getJSONArray("gift");
					for (int giftIndex = 0; giftIndex < giftArray.length(); giftIndex++) {
						JSONObject giftJson = giftArray.getJSONObject(giftIndex);
						Gift giftBean = new Gift(Integer.parseInt(giftJson.getString("id")),
								giftJson.getString("city_code"), giftJson.getString("store_id"),
								giftJson.getString("title"), giftJson.getString("description"),
								giftJson.getString("image_name"), Integer.parseInt(giftJson.getString("point")),
								currentDate, currentDate, giftJson.getString("language_code"));
						giftList.add(giftBean);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					JSONArray commentArray = storeJson.getJSONArray("lst_comment");
					for (int commentIndex = 0; commentIndex < commentArray.length(); commentIndex++) {
						JSONObject commentJson = commentArray.getJSONObject(commentIndex);
						// share_flg selects which id field receives store_id. For example,
						// share_flg "0" with store_id "42" gives lcoStoreId 42, and share_flg "1"
						// gives sharedStoreId 42 with lcoStoreId 0. updateComments later treats
						// lcoStoreId 0 as an SNS comment.
						int shareFlag = Integer.parseInt(commentJson.getString("share_flg"));
						int lcoStoreId = 0;
						int sharedStoreId = 0;
						if (shareFlag == 0) {
							lcoStoreId = Integer.parseInt(commentJson.getString("store_id"));
						} else {
							sharedStoreId = Integer.parseInt(commentJson.getString("store_id"));
						}
						CommentBean commentBean = new CommentBean(0,
								Integer.parseInt(commentJson.getString("comment_id")), commentJson.getString("comments"),
								sharedStoreId, lcoStoreId, commentJson.getString("user_id"), "" + storeAppId, "",
								commentJson.getString("updated_date"), 1, commentJson.getString("comment_image"),
								Integer.parseInt(commentJson.getString("rank")),
								Integer.parseInt(commentJson.getString("recommend_flg")),
								commentJson.getString("user_name"), commentJson.getString("user_avatar"));
						commentList.add(commentBean);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.i(TAG, "updateJSONtoBean LCO_Store " + storeJson.getString("store_name") + " ("
						+ storeJson.getString("id") + ")");
				// An empty area_id becomes "0" so the Integer.parseInt in the Store2 constructor
				// call does not throw.
				String areaId = storeJson.getString("area_id");
				if (areaId.equals("") || areaId.equals(null)) {
					areaId = "0";
				}

				// category_id falls back to 0 when it is missing or not numeric, and only a log
				// line records it.
				int categoryId = 0;
				try {
					categoryId = Integer.parseInt(storeJson.getString("category_id"));
				} catch (Exception e) {
					Log.e("TravelDoorUtils", "parse category_id null ");
				}

				// org.json's getString returns the text "null" for a JSON null, so these three
				// fields are normalised to empty strings.
				String userImage = storeJson.getString("user_image");
				if (userImage.equals("null")) {
					userImage = "";
				}
				String userWideImage = storeJson.getString("user_wide_image");
				if (userWideImage.equals("null")) {
					userWideImage = "";
				}
				String userDescription = storeJson.getString("user_description");
				if (userDescription.equals("null")) {
					userDescription = "";
				}

				// Optional numeric fields: a missing or non-numeric feature_id, feature_type,
				// disp_priority or store_hidden_flg leaves 0, and a missing feature_title leaves
				// "".
				int featureId = 0;
				try {
					featureId = Integer.parseInt(storeJson.getString("feature_id"));
				} catch (Exception e) {}
				String featureTitle = "";
				try {
					featureTitle = storeJson.getString("feature_title");
				} catch (Exception e) {}
				int featureType = 0;
				try {
					featureType = Integer.parseInt(storeJson.getString("feature_type"));
				} catch (Exception e) {}
				int dispPriority = 0;
				try {
					dispPriority = Integer.parseInt(storeJson.getString("disp_priority"));
				} catch (Exception e) {}
				int storeHiddenFlag = 0;
				try {
					storeHiddenFlag = Integer.parseInt(storeJson.getString("store_hidden_flg"));
				} catch (Exception e) {}

				String couponInfoToShow = "";
				try {
					if (storeJson.has("coupon_info_to_show")) {
						couponInfoToShow = storeJson.getString("coupon_info_to_show");
					}
				} catch (Exception e) {
					e.printStackTrace();
					couponInfoToShow = "";
				}

				int couponFlag = 0;
				try {
					couponFlag = Integer.parseInt(storeJson.getString("coupon_flg"));
				} catch (Exception e) {}

				// priority is read with getInt only when present, so numeric or numeric-string
				// values both work and anything else resets it to 0.
				int priority = 0;
				try {
					if (storeJson.has("priority")) {
						priority = storeJson.getInt("priority");
					}
				} catch (Exception e) {
					e.printStackTrace();
					priority = 0;
				}

				// Any required key missing here, such as store_name or wifi_flg, throws to the
				// outer catch. That returns false while keeping the stores already added. The geo
				// and nearby fields use opt* defaults instead.
				Store2 storeBean = new Store2(Integer.parseInt(storeJson.getString("id")), null, null, null, null,
						storeJson.getString("store_name"), storeJson.getString("store_comment"), categoryId,
						storeJson.getString("coordinate"), Integer.parseInt(areaId), storeJson.optString("city"),
						storeJson.getString("wide_image"), storeJson.getString("small_image"), null, null, null,
						storeJson.getString("store_summary"), storeJson.getString("store_detail"), "", "",
						storeJson.getString("facebook_url"), storeJson.getString("website_url"),
						storeJson.getString("facebook_share_flg"), "" + couponFlag, storeJson.getString("coupon_image"),
						storeJson.getString("coupon_info"), couponInfoToShow, storeJson.getString("PINCODE_use_number"),
						storeJson.getString("pin_code"), storeJson.getString("store_message"), userImage, userWideImage,
						userDescription, Integer.parseInt(storeJson.getString("application_id")), currentDate, currentDate,
						storeJson.getString("last_updated_date"), storeJson.getString("show_top"),
						storeJson.getString("must_place"), Integer.parseInt(storeJson.getString("wifi_flg")),
						storeJson.getString("expire_date"), featureId, featureTitle, featureType, dispPriority,
						storeHiddenFlag, priority,
						storeJson.optInt("geo_radius", 0), storeJson.optString("geo_title", ""),
						storeJson.optString("geo_message", ""), storeJson.optInt("geo_type", 0),
						storeJson.optInt("is_nearby", 0), storeJson.optString("nearby_message", ""));
				storeList.add(storeBean);

				// A coupon is kept only when coupon_flg is 1 and coupon_id is not null. A bad
				// coupon entry is only logged and never drops the store.
				if (couponFlag == 1) {
					try {
						if (!storeJson.isNull("coupon_id")) {
							CouponBean couponBean = new CouponBean(Integer.parseInt(storeJson.getString("coupon_id")),
									storeJson.getString("id"), storeJson.getString("pin_code"),
									storeJson.getString("expire_date"), storeJson.getString("application_id"),
									currentDate, storeJson.getString("last_updated_date"),
									storeJson.getString("coupon_image"), storeJson.getString("coupon_info"),
									Integer.parseInt(storeJson.getString("point")), couponInfoToShow);
							couponMap.put(Integer.parseInt(storeJson.getString("id")), couponBean);
						} else {
							Log.i("", " STORE COUPON IS NULL !!!");
						}
					} catch (Exception e) {
						Log.w(TAG, "parse coupon_id null " + e.toString());
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "SortJsonUpdateData > Data Returned is not in JSON format");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads categories changed since updateDate and walks the categories already stored for
	 * appId. Each stored id that also appears in the download is written again through insert. Ids
	 * present only in the download are not added by this method.
	 */
	public void updateCategories(CategoryDao categoryDb) {
		String categoriesJson;
		try {
			categoriesJson = AppUtils.getCategoriesJson(getApplicationContext(), appId+"", updateDate);

			Log.d(TAG, ">> updateCategories > listCategoriesJson: "+categoriesJson);
			JSONObject mObject = new JSONObject(categoriesJson);
			HashMap<Integer, CategoryBean> listCategories = CategoryParser.parseCategoryMap(mObject);

			Cursor categoryCursor = categoryDb.findByApplication(appId);
			if (categoryCursor.moveToFirst()) {
				do { 
					int catIdInDb = categoryCursor.getInt(0);
					if (listCategories.containsKey(catIdInDb)) {

						CategoryBean cb = listCategories.get(catIdInDb);
						categoryDb.insert(cb);
					}
				} while (categoryCursor.moveToNext() && !storeUpdateTask.isCancelled());
			}

			categoryCursor.close();	
		} catch (Exception e) {
			Log.e(TAG, "updateCategories() Exception: "+e.toString());	
			e.printStackTrace();
		}

	}

	/**
	 * Writes every parsed comment into the comment table, inserting when getCommentRecord's first
	 * column is 0 and updating otherwise. It then makes sure each comment image is on disk under
	 * its converted name.
	 */
	public void updateComments(CommentDao commentDb) {
		Log.i(TAG, "> Updating " + commentList.size()
				+ " comments ...");
		for (int commentIndex = 0; commentIndex < commentList.size(); commentIndex++) {
			CommentBean commentBean = commentList
					.get(commentIndex);

			int isNewEntry;
			// A comment with lcoStoreId 0 came in with share_flg other than 0. isNewEntry 1 makes
			// checkDownloadImage fetch its image from the SNS comment location.
			if (commentBean.getLcoStoreId() == 0) {
				isNewEntry = 1;
			} else {
				isNewEntry = 0;
			}

			Cursor cursor = commentDb.getCommentRecord(commentBean
					.getCommentId());

			int isComentExist = 0;
			if (cursor.moveToFirst()) { 
				isComentExist = cursor.getInt(0);
			}
			cursor.close();

			String newImage = new AppUtils()
					.convertImageName(commentBean.getImageName());

			if (isComentExist == 0) {

				commentDb.insertCommentRecord(commentBean.getCommentId(),
						commentBean.getComment(), commentBean
						.getStoreId(), commentBean.getLcoStoreId(),
						commentBean.getAccountId(), commentBean
						.getApplicationId(), commentBean.getInsertedDate(),
						commentBean.getUpdatedDate(), commentBean
						.getShareFlag(), newImage, commentBean
						.getRankTemp(),
						commentBean.getRecommendedTemp(), commentBean
						.getUserName(),commentBean.getUserAvatar());
			} else {

				commentDb
				.updateCommentContent(commentBean.getCommentId(), commentBean
						.getComment(), newImage, commentBean
						.getRankTemp(), commentBean.getRecommendedTemp(), commentBean.getUpdatedDate());
			}

			// The original image name is passed because checkDownloadImage builds the download URL
			// from it and converts it itself for the local file name.
			checkDownloadImage(commentBean.getImageName(),
					5,
					isNewEntry);
		}
	}

	/**
	 * Deletes the image files of every comment stored for the store, taking the name from column 0
	 * and joining it to the comment directory. Rows are left for the caller to delete.
	 */
	public void deleteCommentImages(CommentDao commentDb, int deletedLCO_StoreId, String cityCode, String languageCode) {
		String newImage;
		Cursor cursor = commentDb.getCommentImages(deletedLCO_StoreId);
		String imagePath = "";
		cursor.moveToFirst();

		// moveToFirst runs before getCount, and the getCount check keeps the do-while from reading
		// an empty cursor.
		if (cursor.getCount() > 0) {
			do {

				newImage = cursor.getString(0);

				imagePath = new TravelDoorConstants().getCommentDirectory(
						cityCode, languageCode)
						+ newImage;
				Log.i(TAG, ">> deleteCommentImage " + imagePath);
				deleteImageFile(imagePath);

			} while (cursor.moveToNext());
		}
		cursor.close();		
	}

	/**
	 * Same as deleteCommentImages but for the store's coupons in appId, reading the image name
	 * from column 7 and joining it to the coupon directory.
	 */
	public void deleteCouponImages(CouponDao couponDb, int deletedLCO_StoreId, String cityCode, String languageCode) {

		String newImage;
		Cursor cursor = couponDb.getCouponsByStore(deletedLCO_StoreId, appId);
		String imagePath = "";
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			do {

				newImage = cursor.getString(7);

				imagePath = new TravelDoorConstants().getCouponDirectory(
						cityCode, languageCode)
						+ newImage;
				Log.i(TAG, ">> deleteCouponImage " + imagePath);
				deleteImageFile(imagePath);

			} while (cursor.moveToNext());
		}
		cursor.close();		
	}

	/**
	 * Writes each parsed gift with replaceGift under its converted image name, then queues a gift
	 * image download (type 4) when the file is missing.
	 */
	public void updateGifts(GiftDao giftDb) {
		Log.i(TAG, "> Updating " + giftList.size() + " Gift ...");
		for (int giftIndex = 0; giftIndex < giftList.size(); giftIndex++) {
			Gift giftBean = giftList.get(giftIndex);
			String newImage = new AppUtils().convertImageName(giftBean.imageName);
			giftDb.replaceGift(giftBean.id, giftBean.cityCode, giftBean.storeId, giftBean.title,
					giftBean.description, newImage, giftBean.point, giftBean.insertedDate, giftBean.updatedDate,
					giftBean.languageCode);
			checkDownloadImage(giftBean.imageName, 4, 0);
		}
	}

	/**
	 * Writes the coupon parsed for this store, if couponMap has one. newImage is the converted
	 * name stored in the row and orig_image is the name used to build the download URL (type 3).
	 */
	public void updateCoupon(Store2 storeBean, CouponDao couponDb,
			String newImage, String orig_image) {

		try {
			if (couponMap.size() > 0) {
				CouponBean cBean = couponMap.get(storeBean.getId());

				if (cBean != null) {
					Log.i("", ">> Coupon_id: " + cBean.getId()
							+ " coupon_image: " + cBean.getCouponImage());

					couponDb.replaceCoupon(cBean.getId(), cBean.getStoreId(),
							cBean.getPinCode(), cBean.getExpireDate(),
							cBean.getApplicationId(), cBean.getInsertedDate(),
							cBean.getLastUpdatedDate(), newImage,
							cBean.getCouponInfo(), cBean.getCouponPoint(),
							cBean.getCouponInfoToShow());

					checkDownloadImage(orig_image,
							3,
							0);
					Log.i(TAG, ">>> InsertCoupon with ID: " + cBean.getId()+ " for Store: " + storeBean.getStoreName()+ "(" + storeBean.getId()+ ")");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result of delete is not checked; a missing file is simply skipped by the exists test.
	 */
	public void deleteImageFile(String filepath) {
		File file = new File(filepath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Removes a store and everything hanging off it using its own DatabaseHelper. It deletes the
	 * store's image files, then its coupon and comment images, then the rows in six tables. Image
	 * lookups run before the row deletes because they read those rows.
	 */
	public void deleteStore(int deletedLCO_StoreId, String cityCode, String languageCode) {	
		String wide_image = "";
		String small_image = "";
		String user_wide_image = "";
		String user_image = "";

		DatabaseHelper dbHelper = null;
		try{
			Log.d("","------------------start delete store ("+deletedLCO_StoreId+") ------------------");
			dbHelper = new DatabaseHelper(context);
			SQLiteDatabase database = dbHelper.getDatabase();
			LcoStoreDao lcoStoreDb = new LcoStoreDao(database);
			CouponDao couponDb = new CouponDao(database);
			CommentDao commentDb = new CommentDao(database);
			BookMarkDao bookmarkDb = new BookMarkDao(database);
			GotCouponDao gotCouponDb = new GotCouponDao(database);
			GiftDao giftDb = new GiftDao(database);
			Cursor cursor = lcoStoreDb.queryStoreImages(deletedLCO_StoreId);
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				wide_image = cursor.getString(0);
				small_image = cursor.getString(1);
				user_wide_image = cursor.getString(2);
				user_image = cursor.getString(3);

				// imagePath must already hold the store image directory; deleteStoresFromJson sets
				// it before calling this.
				wide_image = imagePath+wide_image;
				small_image = imagePath+small_image;
				user_wide_image = imagePath+user_wide_image;
				user_image = imagePath+user_image;
				Log.i(TAG,">> Delete wide_image = " + wide_image);
				Log.i(TAG,">> Delete small_image = " + small_image);
				Log.i(TAG,">> Delete user_wide_image = " + user_wide_image);
				Log.i(TAG,">> Delete user_image = " + user_image);

				deleteImageFile(wide_image);
				deleteImageFile(small_image);
				deleteImageFile(user_wide_image);
				deleteImageFile(user_image);
			}
			cursor.close();
			deleteCouponImages(couponDb, deletedLCO_StoreId, cityCode, languageCode);				
			deleteCommentImages(commentDb, deletedLCO_StoreId, cityCode, languageCode);				

			Log.i(TAG,">> delete Data ... ");

			lcoStoreDb.deleteStore(deletedLCO_StoreId);
			couponDb.deleteCouponsByStore(deletedLCO_StoreId);
			commentDb.deleteCommentsByLcoStore(deletedLCO_StoreId);
			bookmarkDb.deleteByStoreId(deletedLCO_StoreId);
			gotCouponDb.deleteByStoreId(deletedLCO_StoreId);
			giftDb.deleteByStoreId(Integer.toString(deletedLCO_StoreId));
			Log.d("","------------------finish delete store------------------");
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				// If the DatabaseHelper constructor threw, dbHelper is still null here and the
				// inner catch absorbs the resulting exception.
				dbHelper.closeDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Upserts one store row from a parsed Store2. Image names are converted first. Coupon rows and
	 * images are dropped when coupon_flg turns from 1 to 0. The row is then updated or inserted,
	 * missing images are queued for download, and the store's parsed coupon is written.
	 */
	public void updateStoreTable(LcoStoreDao lcoStoreDb, Store2 lCO_StoreBean,	CouponDao couponDb) {
		/* Insert or update the store row */
		Cursor cursor = lcoStoreDb.queryStoreById(lCO_StoreBean.getId());
		cursor.moveToFirst();
		try{
			String newImage1 = new AppUtils().convertImageName(lCO_StoreBean.getWideImage()); 
			String newImage2 = new AppUtils().convertImageName(lCO_StoreBean.getUserImage()); 
			String newImage3 = new AppUtils().convertImageName(lCO_StoreBean.getUserWideImage()); 
			// The coupon image is stored in the row under its converted name (newImageSmall),
			// while the original name is kept for the download URL.
			String originalSmallImage = lCO_StoreBean.getCouponImageUrl();
			String newImageSmall = new AppUtils().convertImageName(originalSmallImage);

			// small_image holds comma separated image names
			String s_imageNames = lCO_StoreBean.getSmallImage1();
			// Converts each comma-separated small image and rejoins them without a trailing comma.
			// For example, "a,b" becomes convert(a)+","+convert(b).
			String[] s_images = s_imageNames.split(",");
			String imageNames = "";
			for(int j=0;j<s_images.length;j++){
				String img = new AppUtils().convertImageName(s_images[j]);
				if(j==s_images.length-1){
					imageNames = imageNames+img;
				}else{
					imageNames = imageNames+img+",";
				}
			}

			Log.i(TAG, ">> UpdateLCO_StoreTable  small_image: " + imageNames);

			// A row already present for this id means update; its old coupon_flg is read first so
			// the 1 to 0 change can be detected.
			if (cursor.getCount() > 0) {
				try{
					String old_coupon_flg = cursor.getString(cursor.getColumnIndex("coupon_flg"));
					// The old row had a coupon and the new data has none. The first coupon's image
					// (column 7) is deleted from disk, then all coupon rows for the store are
					// removed.
					if(lCO_StoreBean.getCouponFlag().equalsIgnoreCase("0")&& old_coupon_flg.equalsIgnoreCase("1")){
						Cursor c_coupon = couponDb.getCouponsByStore(lCO_StoreBean.getId(),appId);
						if (c_coupon.getCount() > 0) {
							c_coupon.moveToFirst();
							if(c_coupon.getString(7).length()>0){
								deleteImageFile(new TravelDoorConstants().getCouponDirectory(
										cityCode, languageCode) + c_coupon.getString(7)); // delete old image
							} 	
							Log.i("updateLCO_StoreTable", "Delete Coupon from LCO_Store name" + lCO_StoreBean.getStoreName() + " (" + lCO_StoreBean.getId() + ") with " + c_coupon.getCount() + " CouponId=" + c_coupon.getInt(0));
							couponDb.deleteCouponsByStore(lCO_StoreBean.getId());
						}
						c_coupon.close();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				lcoStoreDb.updateStore(
						lCO_StoreBean.getId(),
						lCO_StoreBean.getPassword(),
						lCO_StoreBean.getFunderName(),
						lCO_StoreBean.getFunderEmail(),
						lCO_StoreBean.getTelNumber(),
						lCO_StoreBean.getStoreName(),
						lCO_StoreBean.getStoreComment(),
						lCO_StoreBean.getCategoryId(),
						lCO_StoreBean.getCoordinate(),
						lCO_StoreBean.getAreaId(),
						lCO_StoreBean.getCity(),
						newImage1,
						imageNames,
						lCO_StoreBean.getSmallImage2(),
						lCO_StoreBean.getSmallImage3(),
						lCO_StoreBean.getSmallImage4(),
						lCO_StoreBean.getStoreSummary(),
						lCO_StoreBean.getStoreDetail(),
						lCO_StoreBean.getStoreRank(),
						lCO_StoreBean.getStoreFlashNews(),
						lCO_StoreBean.getFacebookUrl(),
						lCO_StoreBean.getWebsiteUrl(),
						lCO_StoreBean.getFacebookShareFlag(),
						lCO_StoreBean.getCouponFlag(),
						newImageSmall,
						lCO_StoreBean.getCouponInformation(),
						lCO_StoreBean.getCouponInfoToShow(),
						lCO_StoreBean.getPincodeUseNumber(),
						lCO_StoreBean.getPincode(),
						lCO_StoreBean.getUserMessage(),
						newImage2,
						newImage3,
						lCO_StoreBean.getUserDescription(),
						lCO_StoreBean.getApplicationId(),
						lCO_StoreBean.getInsertedDate(),
						lCO_StoreBean.getUpdatedDate(),
						lCO_StoreBean.getLastUpdatedDate(),
						lCO_StoreBean.getShowTop(),
						lCO_StoreBean.getMustPlace(),
						lCO_StoreBean.getWifiFlag(),
						lCO_StoreBean.getExpireDate(),
						lCO_StoreBean.getFeatureId(),
						lCO_StoreBean.getFeatureTitle(),
						lCO_StoreBean.getFeatureType(),
						lCO_StoreBean.getDispPriority(),
						lCO_StoreBean.getStoreHiddenFlag(),
						lCO_StoreBean.getPriority(),
						lCO_StoreBean.getGeoRadius(),
						lCO_StoreBean.getGeoTitle(),
						lCO_StoreBean.getGeoMessage(),
						lCO_StoreBean.getGeoType(),
						lCO_StoreBean.getIsNearby(),
						lCO_StoreBean.getNearbyMessage());
			} else {
				lcoStoreDb.insertStore(
						lCO_StoreBean.getId(),
						lCO_StoreBean.getPassword(),
						lCO_StoreBean.getFunderName(),
						lCO_StoreBean.getFunderEmail(),
						lCO_StoreBean.getTelNumber(),
						lCO_StoreBean.getStoreName(),
						lCO_StoreBean.getStoreComment(),
						lCO_StoreBean.getCategoryId(),
						lCO_StoreBean.getCoordinate(),
						lCO_StoreBean.getAreaId(),
						lCO_StoreBean.getCity(),
						newImage1,
						imageNames,
						lCO_StoreBean.getSmallImage2(),
						lCO_StoreBean.getSmallImage3(),
						lCO_StoreBean.getSmallImage4(),
						lCO_StoreBean.getStoreSummary(),
						lCO_StoreBean.getStoreDetail(),
						lCO_StoreBean.getStoreRank(),
						lCO_StoreBean.getStoreFlashNews(),
						lCO_StoreBean.getFacebookUrl(),
						lCO_StoreBean.getWebsiteUrl(),
						lCO_StoreBean.getFacebookShareFlag(),
						lCO_StoreBean.getCouponFlag(),
						newImageSmall,
						lCO_StoreBean.getCouponInformation(),
						lCO_StoreBean.getCouponInfoToShow(),
						lCO_StoreBean.getPincodeUseNumber(),
						lCO_StoreBean.getPincode(),
						lCO_StoreBean.getUserMessage(),
						newImage2,
						newImage3,
						lCO_StoreBean.getUserDescription(),
						lCO_StoreBean.getApplicationId(),
						lCO_StoreBean.getInsertedDate(),
						lCO_StoreBean.getUpdatedDate(),
						lCO_StoreBean.getLastUpdatedDate(),
						lCO_StoreBean.getShowTop(),
						lCO_StoreBean.getMustPlace(),
						lCO_StoreBean.getWifiFlag(),
						lCO_StoreBean.getExpireDate(),
						lCO_StoreBean.getFeatureId(),
						lCO_StoreBean.getFeatureTitle(),
						lCO_StoreBean.getFeatureType(),
						lCO_StoreBean.getDispPriority(),
						lCO_StoreBean.getStoreHiddenFlag(),
						lCO_StoreBean.getPriority(),
						lCO_StoreBean.getGeoRadius(),
						lCO_StoreBean.getGeoTitle(),
						lCO_StoreBean.getGeoMessage(),
						lCO_StoreBean.getGeoType(),
						lCO_StoreBean.getIsNearby(),
						lCO_StoreBean.getNearbyMessage());
			}
			// Small images go to the store directory (type 2). The wide image lands in the
			// coupon_image slot, also type 2. The user wide and user images land in the
			// point_image and wide_image slots, both type 1, the people directory.
			checkDownloadImages(s_images, lCO_StoreBean.getWideImage(), lCO_StoreBean.getUserWideImage(), lCO_StoreBean.getUserImage());
			updateCoupon(lCO_StoreBean, couponDb, newImageSmall,
					lCO_StoreBean.getCouponImageUrl());
		}catch (Exception e) {
			Log.e(TAG,"updateLCO_StoreTable() Exception: "+e.toString());
		}
		// Closed after the try, so the cursor is released even when the update throws and only a
		// log line records it.
		cursor.close();	
	}

	/**
	 * Sends one comment as a multipart POST to addCommentUrl and returns the response body as
	 * text. The reply is empty when the response has no entity, and a fixed error sentence on
	 * protocol or IO failure; that sentence is not JSON, so uploadComment's parse fails.
	 */
	public String postComment(String app, String id, String user,
			String comment, String share_flag, String rank, String recommend,
			String path_image) {
		InputStream inputStream = null;
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPostRequest = new HttpPost(ServerUrls.addCommentUrl);

		try {
			MultipartEntity entity = new MultipartEntity();

			entity.addPart("app", new StringBody(app));
			entity.addPart("id", new StringBody(id));
			entity.addPart("user", new StringBody(user));
			entity.addPart("comment", new StringBody(comment));
			entity.addPart("share_flag", new StringBody(share_flag));
			entity.addPart("rank", new StringBody(rank));
			entity.addPart("recommend", new StringBody(recommend));
			Log.e("DraftSaveActivity", "AddCommentStoreToServer --- path_image:  "+path_image);
			// The image part is added only when hasImage was set for this draft and the path is an
			// existing regular file; otherwise only the text fields are posted.
			if (hasImage) {
				
				File file = new File(path_image);
				if(file.exists() && file.isFile()){
					entity.addPart("image_data", new FileBody(new File(path_image)));
				}
			}
			
			httpPostRequest.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPostRequest);
			HttpEntity httpEntity = httpResponse.getEntity();

			// read content
			if (httpEntity != null) {
				inputStream = httpEntity.getContent();
				result = AppUtils.readStream(inputStream);
				Log.i("Read from server", result);
			}

		} catch (ClientProtocolException e) {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			Log.e("DraftSaveActivity", e.toString());
			result = "you must check internet or server again";
		} catch (IOException e) {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			Log.e("DraftSaveActivity", e.toString());
			result = "you must check internet or server again";
		}

		return result;
	}

	/**
	 * Builds CommentBean objects from the comments with the given status in draftDb, mapping
	 * cursor columns 0 to 14 in order onto the constructor. An empty cursor returns an empty list,
	 * and cancelling commentTask stops the read early.
	 */
	public ArrayList<CommentBean> loadDraftComments(int status)
	{
		ArrayList<CommentBean> arrCommentBean = new ArrayList<CommentBean>();
		Cursor c_comment =new CommentDao(draftDb).getCommentsForSharing(status);
		if(c_comment.getCount()>0){

			c_comment.moveToFirst();
			do {
				CommentBean mCommentBean;
				
				System.out.println("cursor.getInt(0)  = "+c_comment.getInt(0));
				mCommentBean =new CommentBean(c_comment.getInt(0),c_comment.getInt(1),c_comment.getString(2),
						c_comment.getInt(3),c_comment.getInt(4),c_comment.getString(5),c_comment.getString(6),
						c_comment.getString(7),c_comment.getString(8),c_comment.getInt(9),
						c_comment.getString(10),c_comment.getInt(11),c_comment.getInt(12),c_comment.getString(13),
						c_comment.getString(14));
				arrCommentBean.add(mCommentBean);

			}while(c_comment.moveToNext() && !this.commentTask.isCancelled());
		}

		return arrCommentBean;
	}
	/**
	 * Recomputes stored ranks from comment averages in two passes over its own connection. The
	 * first pass covers each distinct lco store id and writes through LcoStoreDao; the second
	 * covers each distinct store id and writes through StoreDao. Each store has its own try, and
	 * ratingTask cancellation is checked between stores.
	 */
	public void updateStoreRanks(){
		DatabaseHelper db = null;

		try {
			db = new DatabaseHelper(this);
			SQLiteDatabase database = db
					.getDatabase();

			CommentDao comment_db = new CommentDao(database);
			LcoStoreDao lcostore_db = new LcoStoreDao(database);
			StoreDao lcoStoreDb = new StoreDao(database);

			Cursor lcostore_cursor = comment_db.getDistinctLcoStoreIds();
			lcostore_cursor.moveToFirst();
			if (lcostore_cursor.getCount() > 0) {
				do {
					try {
						int lcostore_id = lcostore_cursor.getInt(0);
						Cursor cursor = comment_db
								.getAverageRatingByLcoStore(lcostore_id);
						cursor.moveToFirst();

						if (cursor.getCount() > 0) {
							int new_rank = cursor.getInt(0);
							lcostore_db.updateStoreRank(lcostore_id, ""
									+ new_rank);
						}
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} while (lcostore_cursor.moveToNext() && !this.ratingTask.isCancelled());
			}
			lcostore_cursor.close();
			Cursor store_cursor = comment_db.getDistinctStoreIds();
			store_cursor.moveToFirst();
			if (store_cursor.getCount() > 0) {
				do {

					try {
						int store_id = store_cursor.getInt(0);
						Cursor c = comment_db.getAverageRatingByStore(store_id);
						c.moveToFirst();
						if (c.getCount() > 0) {

							int new_rank = +c.getInt(0);
							lcoStoreDb.updateRank(""
									+ new_rank, store_id);

						}
						c.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} while (store_cursor.moveToNext() && !this.ratingTask.isCancelled());
			}
			store_cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				db.closeDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queues downloads for every small image, then the other three names. The type numbers pick
	 * the target directory in checkDownloadImage.
	 */
	public void checkDownloadImages(String[] smallImages, String coupon_image, String point_image, String wide_image){

    	for(int j=0;j<smallImages.length;j++){
    		checkDownloadImage(smallImages[j], 2,0);
    	}

    	checkDownloadImage(coupon_image, 2,0);
    	checkDownloadImage(wide_image, 1,0);
    	checkDownloadImage(point_image, 1 ,0);
    
    }
    /**
     * Downloads one image only when its converted file is missing. The URL is built from the
     * original name and the file is saved under the converted name. Types: 1 people, 2 store, 3
     * coupon, 4 gift, 5 comment, with isComment 1 switching type 5 to the SNS comment location.
     * Any other type does nothing.
     */
    public void checkDownloadImage(String image_name, int imageType, int isComment) {
		String newImageName = new AppUtils().convertImageName(image_name);
		// Names that convert to "null" or to empty text are skipped, so a JSON null image never
		// triggers a download.
		if(newImageName.equalsIgnoreCase("null") || newImageName.length()==0) {}
		else{
				switch(imageType){
				case 1 :	
					try {

						File file_wide = new File(new TravelDoorConstants().getPeopleDirectory(cityCode,languageCode)+ newImageName);
						if (!file_wide.exists()) {
							new DownloadTask().execute(new ServerUrls().peopleUrl(cityCode, languageCode, image_name),
									new TravelDoorConstants().getPeopleDirectory(cityCode,languageCode)+ newImageName);
						}
					} catch (Exception e) {
						Log.e(TAG,"checkDownloadImage Image download Exception newImage_name: "+newImageName);
					}
					break;
				case 2 :	
					try {
						File file_small = new File(new TravelDoorConstants().getStoreDirectory(cityCode,languageCode)+ newImageName);
							if (!file_small.exists()){
								new DownloadTask().execute(new ServerUrls().storeUrl(cityCode, languageCode, image_name),
										new TravelDoorConstants().getStoreDirectory(cityCode,languageCode)+ newImageName);
							}
					} catch (Exception e) {
						Log.e(TAG,"checkDownloadImage Image download Exception newImage_name: "+newImageName);
					}
					break;
				case 3 :
					try {

						File file_coupon = new File(new TravelDoorConstants().getCouponDirectory(cityCode, languageCode)+ newImageName);

						if (!file_coupon.exists()) {
							Log.i("COUPON", "downloading...");
							new DownloadTask().execute(new ServerUrls().couponUrl(cityCode, languageCode, image_name),
									new TravelDoorConstants().getCouponDirectory(cityCode,languageCode)+newImageName);
						}
					} catch (Exception e) {
						Log.e(TAG,"checkDownloadImage Image download Exception newImage_name: "+newImageName);
					}
					break;
				case 4:	
					try {
						File file_comment = new File(new TravelDoorConstants().getGiftDirectory(cityCode,languageCode)+ newImageName);
						if (!file_comment.exists()) {
							new DownloadTask().execute(new ServerUrls().giftUrl(cityCode, languageCode, image_name),
									new TravelDoorConstants().getGiftDirectory(cityCode,languageCode)+newImageName);
						}
					} catch (Exception e) {
						Log.e(TAG,"checkDownloadImage Image download Exception newImage_name: "+newImageName);
					}
					break;
				case 5:	
					try {
						String urlPath = new TravelDoorConstants().getCommentDirectory(cityCode, languageCode);
						String serverUrl = new ServerUrls().commentUrl(cityCode, languageCode, image_name);
						if(isComment == 1){
							urlPath = new TravelDoorConstants().getSnsCommentDirectory(cityCode, languageCode);
							serverUrl = new ServerUrls().snsCommentUrl(cityCode, languageCode, image_name);
						}
						File file_comment_big = new File(urlPath+ newImageName);
						if(!file_comment_big.exists()){
							new DownloadTask().execute(serverUrl,urlPath+newImageName);
						}
					} catch (Exception e) {
						Log.e(TAG,"checkDownloadImage Image download Exception newImage_name: "+newImageName);
					}
					break;
				}
			}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 12, used when a nearby store is opened, re-enables nearby analytics;
		// results for code 11 need no handling.
		switch (requestCode) { 
		case 12 :
			resumeRefresh = true;
			break;
		}
	}
	
	/**
	 * Fades the view from full opacity to 10% over 2.5 s and back once: repeat count 1 with
	 * REVERSE makes a 5 s cycle.
	 */
	public void AnimationIcon(View v)
	{
		AlphaAnimation alphaAnimation0=new AlphaAnimation(1,0.1f);
		alphaAnimation0.setDuration(2500);
		alphaAnimation0.setRepeatCount(1);
		alphaAnimation0.setRepeatMode(Animation.REVERSE);
		v.startAnimation(alphaAnimation0);
	}

	/**
	 * Binds the menu views and sets each row's visibility and label. Coupons show only with valid
	 * coupons today; flight, hotel and car hire show unless the package is one of four listed;
	 * optional tour shows per hasOptionalTour; one package hides feature and ranking. Labels use
	 * the _jp strings for language "001".
	 */
	public void initViews() {
		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		optionalTourLayout = (RelativeLayout)findViewById(R.id.optional_tour_relative);
		sightseeingLayout = (RelativeLayout)findViewById(R.id.sightseeing_relative);
		couponLayout = (RelativeLayout)findViewById(R.id.coupon_relative);
		featureLayout = (RelativeLayout)findViewById(R.id.feature_relative);
		flightLayout = (RelativeLayout)findViewById(R.id.flight_relative);
		hotelLayout = (RelativeLayout)findViewById(R.id.hotel_relative);
		carHireLayout = (RelativeLayout)findViewById(R.id.carhire_relative);
		nearbyLayout = (RelativeLayout)findViewById(R.id.nearby_relative);
		rankingLayout = (RelativeLayout)findViewById(R.id.ranking_relative);
		overviewLayout = (RelativeLayout)findViewById(R.id.overview_relative);
		conciergeLayout = (RelativeLayout)findViewById(R.id.concierge_relative);

		// The concierge row is always hidden here, even though it still gets a label and a click
		// listener.
		conciergeLayout.setVisibility(View.GONE);

		sightseeingLine = findViewById(R.id.sightseeing_line);

		View couponLine = findViewById(R.id.coupon_line);
		slideMenuButton = (ImageView)findViewById(R.id.slide_menu);
		optionalTourText = (TextView)findViewById(R.id.optional_tour_text);
		cityNameText = (TextView)findViewById(R.id.city_name);
		sightseeingText = (TextView)findViewById(R.id.sightseeing_text);
		TextView couponText = (TextView)findViewById(R.id.coupon_text);
		featureText = (TextView)findViewById(R.id.feature_text);
		flightText = (TextView)findViewById(R.id.flight_text);
		hotelText = (TextView)findViewById(R.id.hotel_text);
		carHireText = (TextView)findViewById(R.id.carhire_text);
		nearbyText = (TextView)findViewById(R.id.nearby_text);
		rankingText = (TextView)findViewById(R.id.ranking_text);
		overviewText = (TextView)findViewById(R.id.overview_text);
		conciergeText = (TextView)findViewById(R.id.concierge_text);

		// Hidden first and shown only when hasCoupons finds valid coupons, so a stale visible
		// state from an earlier resume is reset.
		couponLayout.setVisibility(View.GONE);
		couponLine.setVisibility(View.GONE);
		if(hasCoupons()){
			couponLayout.setVisibility(View.VISIBLE);
			couponLine.setVisibility(View.VISIBLE);
		}

		String appString = getApplicationContext().getPackageName();
		packageName = appString;
		 // This only turns the three booking rows on; for the four listed packages they keep
		 // whatever visibility the layout gives them.
		 if(!packageName.equalsIgnoreCase("com.draledor.chala") &&
				 !packageName.equalsIgnoreCase("com.draledor.imap") &&
				 !packageName.equalsIgnoreCase("jp.vja.hawaiianair") &&
				 !packageName.equalsIgnoreCase("jp.otokuguide.android") ){
			 
			 View flight_divider = findViewById(R.id.flight_divider);
			 View hotel_divider = findViewById(R.id.hotel_divider);
			 View carhire_divider = findViewById(R.id.carhire_divider);
			 flight_divider.setVisibility(View.VISIBLE);
			 flightLayout.setVisibility(View.VISIBLE); 
			 hotel_divider.setVisibility(View.VISIBLE);
			 hotelLayout.setVisibility(View.VISIBLE);
			 carhire_divider.setVisibility(View.VISIBLE);
			 carHireLayout.setVisibility(View.VISIBLE);
		}
		
		View optionalTour_divider = findViewById(R.id.optional_tour_divider);

		boolean hasOptionalTour = hasOptionalTour();
		if(hasOptionalTour){
			optionalTourLayout.setVisibility(View.VISIBLE);
			optionalTour_divider.setVisibility(View.VISIBLE);
		}else{
			optionalTourLayout.setVisibility(View.GONE);
			optionalTour_divider.setVisibility(View.GONE);
		}
		
		if (packageName.equalsIgnoreCase("jp.otokuguide.android")) {// for Version Otoku 
			
			View feature_line = findViewById(R.id.feature_line);
			featureLayout.setVisibility(View.GONE);
			feature_line.setVisibility(View.GONE);
			View ranking_line = findViewById(R.id.ranking_line);
			rankingLayout.setVisibility(View.GONE);
			ranking_line.setVisibility(View.GONE);
		}
		
		// Language code "001" selects the _jp resources; any other code falls back to the _en
		// ones.
		if(appData.getCodePreference("lan").equals("001")){ // apply language according to selection
			sightseeingText.setText(getText(R.string.top_sightseeing_jp));
			couponText.setText(getText(R.string.top_coupon_jp));
			featureText.setText(getText(R.string.top_feature_jp));
			optionalTourText.setText(getText(R.string.top_optional_tour_jp));
			flightText.setText(getText(R.string.top_flight_jp));			
			hotelText.setText(getText(R.string.top_hotel_jp));
			carHireText.setText(getText(R.string.top_carhire_jp));
			nearbyText.setText(getText(R.string.top_nearby_jp));
			rankingText.setText(getText(R.string.top_ranking_jp));
			overviewText.setText(getText(R.string.top_overview_jp));
			conciergeText.setText(getText(R.string.top_concierge_jp));
		}else{ // apply language according to selection			
			sightseeingText.setText(getText(R.string.top_sightseeing_en));
			couponText.setText(getText(R.string.top_coupon_en));
			featureText.setText(getText(R.string.top_feature_en));
			optionalTourText.setText(getText(R.string.top_optional_tour_en));
			flightText.setText(getText(R.string.top_flight_en));
			hotelText.setText(getText(R.string.top_hotel_en));
			carHireText.setText(getText(R.string.top_carhire_en));
			nearbyText.setText(getText(R.string.top_nearby_en));
			rankingText.setText(getText(R.string.top_ranking_en));
			overviewText.setText(getText(R.string.top_overview_en));			
			conciergeText.setText(getText(R.string.top_concierge_en));
		}

	}
	/**
	 * Runs on every onResume. loadSettings must come before reading CityCode and lan, since
	 * initViews, showCityName and showBackground all depend on those values. The progress dialog
	 * from onCreate is dismissed once the menu is built.
	 */
	private void initData() { // initialize different instances of variables
		super.setupTabBar();
		super.highlightTab(1);
		appData.setFirstEntered(false);
		appData.setTabPosition(0);
		AppUtils.loadSettings(appData);
		cityCode = appData.getStringPreference("CityCode");
		languageCode = appData.getCodePreference("lan");
		initViews();
		showCityName();
		showBackground();			
		setupBackButton();
		// The review prompt keeps counting visits until the user answers with the positive or
		// negative button, which sets the flag to 1.
		if (appData.getReviewFlag() == 0) {
			showReviewPrompt();
		}
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}

	/**
	 * Shows column 1 of the application row for appId, or empty text when there is no row or the
	 * query fails. It opens and closes its own DatabaseHelper.
	 */
	private void showCityName() { //show city name at top page 
		String cityName = "";
		DatabaseHelper dbHelper = null;
		try {
			dbHelper = new DatabaseHelper(this);
			SQLiteDatabase database = dbHelper.getDatabase();
			ApplicationDao applicationDb = new ApplicationDao(database);
			Cursor cursor = applicationDb.findById(appId);

			if (cursor.moveToFirst()) {
				cityName = cursor.getString(1);
			}
			cursor.close();

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				dbHelper.closeDatabase();

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		cityNameText.setText(cityName);
	}

	private void showBackground() { //show city background image
		backgroundImage = (ImageView)findViewById(R.id.background);
		String imageName = "city_" + cityCode;
		// The background is looked up by resource name. For example, cityCode "abc" looks for
		// drawable city_abc, and an id of 0 leaves the layout's default image.
		int imageId = getResources().getIdentifier(imageName, "drawable", this.getPackageName());
		if (imageId != 0) {
			backgroundImage.setImageDrawable(AppUtils.getDrawableCompat(getResources(),
					imageId, null));
			backgroundImage.setAdjustViewBounds(true);
			backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	/**
	 * Same destination choice as onBackPressed but without FLAG_ACTIVITY_CLEAR_TOP. It cancels the
	 * background tasks before finishing.
	 */
	private void setupBackButton() {
		ImageView backButton = (ImageView)findViewById(R.id.top_back);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if(AppUtils.isTravelDoorApp()){
					intent.setClass(getApplication(), TravelDoorTopActivity.class);
					startActivity(intent);
					cancelTasks();
					finish();
				}else{
					intent.setClass(getApplication(), AddInActivity.class);
					startActivity(intent);
					cancelTasks();
					finish();
				}
			}			
		});
	}

	/**
	 * Returns true when at least one stored store has a category whose parent id equals the
	 * sightseeing category id. It returns false when there are no stores or that id is 0. For
	 * example, a store in category 12 whose parent is "5" matches a sightseeing id of 5. db may be
	 * null on the offline path.
	 */
	private boolean hasCategoryStores(SQLiteDatabase db) {
		Resources resource = context.getResources();
		if (categoryMap == null) {
			categoryMap = DbQueries.loadFeatures(TopActivity.this, appId);
		}
		int categoryId = AppUtils.getSightseeingCount(appData, context, resource, db);
		ArrayList<Store2> storeList = StoreQueries.loadStores(TopActivity.this,
				appId, db);

		if (storeList == null || storeList.size() == 0) {
			return false;
		}

		if(categoryId ==0){
			return false;
		}

		for (int count = 0; count < storeList.size(); count++) {
			Store2 currentStore = storeList.get(count);
			CategoryBean categoryBean = (CategoryBean) categoryMap.get(currentStore.getCategoryId());
			if (categoryBean != null) {
				if (categoryBean.getParentId() != null && Integer.valueOf(categoryBean.getParentId()) == categoryId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the valid-coupon query for appId and today's date returns any row; any failure
	 * leaves false. The connection is always closed in finally.
	 */
	private boolean hasCoupons() { //check if coupons exist or not
		DatabaseHelper db = null;
		boolean hasCoupons = false;
		try {
			db = new DatabaseHelper(
					this);
			SQLiteDatabase database = db.getDatabase();
			LcoStoreDao lcostore = new LcoStoreDao(database);

			Cursor cursor = lcostore.queryValidCoupons(appId, AppUtils.getCurrentDate());

			hasCoupons = (cursor.getCount() > 0);

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (db != null) {
				db.closeDatabase();
			}
		}
		return hasCoupons;

	}

	/**
	 * Partner apps never show the optional tour row. Otherwise it counts stores whose parent
	 * category name equals the localized top_optional_tour_ string; a count above 0 means the row
	 * is shown.
	 */
	private boolean hasOptionalTour(){
		DatabaseHelper db = null;
		boolean hasOptionalTour = false;

		if(AppUtils.isPartnerApp(packageName))
			return hasOptionalTour;

		try{
			db = new DatabaseHelper(this);
			SQLiteDatabase database = db
					.getDatabase();
			LcoStoreDao lcoStore = new LcoStoreDao(database);
			String categoryId = AppUtils.getLocalizedString(context,
					"top_optional_tour_", languageCode);
			int tourCount = lcoStore.countStoresByParentCategoryName(appId, categoryId);
			if(tourCount>0)
				hasOptionalTour = true;

		}catch (Exception e) {
			Log.e("hasAvailOptionalTour", "No valid Optional Tour Category");
		}
		finally{
			if (db != null) {
				db.closeDatabase();
			}
		}


		return hasOptionalTour;

	}

	/**
	 * Checked at click time. It finds the root category whose name is the localized optional tour
	 * label, then counts stores under it. No matching root leaves id 0 and the result false, which
	 * makes onClick show the alert.
	 */
	private boolean hasOptionalTourStores(){
		
		boolean hasOptionalTour = false;
		DatabaseHelper db = null;
		Cursor cursor;
		try {
			db = new DatabaseHelper(this);
			SQLiteDatabase database = db
					.getDatabase();

			CategoryDao categoryDb = new CategoryDao(database);
			if (languageCode.equals("001")) {
				cursor = categoryDb.searchRootIdsByName(getResources().getString(R.string.top_optional_tour_jp),appId+"");
				
			}else {
				cursor = categoryDb.searchRootIdsByName(getResources().getString(R.string.top_optional_tour_en),appId+"");
			}
			
			int id = 0;
			if(cursor.moveToFirst()){
				id = cursor.getInt(0);
			}
			cursor.close();
			
			if(id>0){ 
				LcoStoreDao lcoStoreDb = new LcoStoreDao(database);
				cursor = lcoStoreDb.queryCategoriesByParent(appId, id);
				Log.i(TAG, cursor.getCount()+" stores with optional tour");
				
				if(cursor.getCount()>0) hasOptionalTour = true;
				
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				db.closeDatabase();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		return hasOptionalTour;
	}

	/**
	 * Every menu row routes to onClick; this runs on each resume because initViews rebinds the
	 * view fields first.
	 */
	private void setClickListeners() {
		slideMenuButton.setOnClickListener(this);
		featureLayout.setOnClickListener(this);
		sightseeingLayout.setOnClickListener(this);
		couponLayout.setOnClickListener(this);
		optionalTourLayout.setOnClickListener(this);
		flightLayout.setOnClickListener(this);
		hotelLayout.setOnClickListener(this);
		carHireLayout.setOnClickListener(this);
		nearbyLayout.setOnClickListener(this);
		rankingLayout.setOnClickListener(this);
		overviewLayout.setOnClickListener(this);
		conciergeLayout.setOnClickListener(this);
	}

	/**
	 * The visit counter goes up on every call, and the dialog appears when the count before the
	 * increment is a non-zero multiple of 10. For example, counts 10 and 20 show it and 0 does
	 * not. The neutral button leaves the flag at 0, so the prompt returns ten visits later.
	 */
	private void showReviewPrompt() {
		int i = appData.getVisitFrequency();
		appData.setVisitFrequency(i + 1);
		if(i%10==0 && i!=0){
			
			String title ="";
			String message = "";
			String positiveButton = "";
			String neutralButton = "";
			String negativeButton = "";

			if(appData.getCodePreference("lan").equals("001")){
				title = (String) getText(R.string.review_title_jp);
				message = (String) getText(R.string.review_message_jp);
				positiveButton = (String) getText(R.string.review_positive_jp);
				neutralButton = (String) getText(R.string.review_neutral_jp);
				negativeButton = (String) getText(R.string.review_negative_jp);					
			}else{
				title = (String) getText(R.string.review_title_en);
				message = (String) getText(R.string.review_message_en);
				positiveButton = (String) getText(R.string.review_positive_en);
				neutralButton = (String) getText(R.string.review_neutral_en);
				negativeButton = (String) getText(R.string.review_negative_en);				
			}
			AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
			mAlertDialog.setTitle(title);
			mAlertDialog.setMessage(message);
			mAlertDialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					appData.setReviewFlag(1);
					try{

						String str = getPackageName();

						// Opens this package's store listing through a market URI. If no app
						// handles it, startActivity throws and the catch shows a localized message
						// instead.
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" +str));
						startActivity(i);	 
					}catch (Exception e) {
						e.printStackTrace();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(AppUtils.getLocalizedString(TopActivity.this, "review_unable_to_load_", appData.getCodePreference("lan")))						
						.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					}
				}
			});
			mAlertDialog.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			mAlertDialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					appData.setReviewFlag(1);
				}
			});
			mAlertDialog.setCancelable(true);
			mAlertDialog.create().show();			
		}		
	}

	/**
	 * Returns to the parent screen chosen by isTravelDoorApp, clearing activities above it. The
	 * background tasks are cancelled before finishing so their loops stop.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if(AppUtils.isTravelDoorApp()){
			intent.setClass(this, TravelDoorTopActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
			cancelTasks();
			finish();
		}else{
			intent.setClass(this, AddInActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
			cancelTasks();
			finish();
		}
	}

	/**
	 * super.onClick runs first, then any auto-hide timer is dropped. Most rows start their screen
	 * with request code 11, which onActivityResult ignores. Coupons use plain startActivity. The
	 * flight, hotel and car hire rows set appData's from-top and from-store flags before
	 * launching.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if(autoHideTimer!= null){
			autoHideTimer.cancel();
			autoHideTimer = null;
		}
		System.out.println("timer canceled");
		switch (view.getId()) {
		case R.id.slide_menu : 
			super.showSlideMenu(context, true);
			break;
		case R.id.ranking_relative : 
			Intent intent = new Intent();
			intent.setClass(getApplication(), BookMarkActivity.class);
			startActivityForResult(intent, 11);
			break;
		case R.id.sightseeing_relative : 
			Resources resource = context.getResources();
			// Passes a null database here; the sightseeing id is resolved the same way
			// hasCategoryStores resolves it.
			int categoryId = AppUtils.getSightseeingCount(appData, context, resource, null);
			Intent intent1 = new Intent();
			intent1.setClass(getApplication(), SearchActivity.class);
			intent1.putExtra("category", categoryId);			
			startActivityForResult(intent1, 11);
			break;
		case R.id.optional_tour_relative : 
			// Store presence is checked at click time, so a row shown by hasOptionalTour can still
			// lead to the localized alert when no store sits under the root category.
			boolean hasOptionalTour = hasOptionalTourStores();
			if(hasOptionalTour){
				Intent intent2 = new Intent();
				intent2.setClass(getApplication(), OptionalTourActivity.class);
				startActivityForResult(intent2, 11);
			}else{
				String message;
				if(appData.getCodePreference("lan").equals("001")){
					message = getString(R.string.optional_tour_alert_jp);
				}else{
					message = getString(R.string.optional_tour_alert_en);
				}
				AppUtils.showMessageDialog(message, context);
			}
			break;
		case R.id.coupon_relative : 
			Intent intent3 = new Intent(getApplication(), CouponListActivity.class);
			startActivity(intent3);
			break;
		case R.id.feature_relative : 
			Intent intent4 = new Intent();
			intent4.setClass(getApplication(), FeatureMainActivity.class);
			startActivityForResult(intent4, 11);
			break;
		case R.id.flight_relative : 
			Intent intent5 = new Intent();
			intent5.setClass(getApplication(), FlightTicketSetConditionActivity.class);
			appData.setIsFromTopActivity(true);
			appData.setFromStore(false);
			startActivityForResult(intent5, 11);
			break;	
		case R.id.hotel_relative : 
			Intent intent6 = new Intent();
			intent6.setClass(getApplication(), HotelSearchActivity.class);
			appData.setIsFromTopActivity(true);
			appData.setFromStore(false);
			startActivityForResult(intent6, 11);
			break;
		case R.id.carhire_relative : 
			Intent intent7 = new Intent();
			intent7.setClass(getApplication(), CarHireSearchActivity.class);
			appData.setIsFromTopActivity(true);
			appData.setFromStore(false);
			startActivityForResult(intent7, 11);
			break;
		case R.id.nearby_relative : 
			Intent intent8 = new Intent();
			intent8.setClass(getApplication(), SearchActivity.class);
			intent8.putExtra("sort", 6);
			startActivityForResult(intent8, 11);
			break;
		case R.id.overview_relative : 
			Intent intent9 = new Intent();
			intent9.setClass(getApplication(), CountryOverviewActivity.class);
			startActivityForResult(intent9, 11);
			break;
		case R.id.concierge_relative : 
			Intent intent10 = new Intent();
			intent10.setClass(getApplication(), ConciergeActivity.class);
			startActivityForResult(intent10, 11);
			break;

		}	
	}
	
	/**
	 * Orders nearby stores by getDistance using its own compareTo, and by store name when
	 * distances compare equal.
	 */
	public class NearbyStoreComparator implements Comparator {

        public int compareStores(NearbyStoreBean arg0, NearbyStoreBean arg1) {
            if(arg0.getDistance().compareTo(arg1.getDistance()) !=0)
                    return arg0.getDistance().compareTo(arg1.getDistance());
            return arg0.getStoreName().compareTo(arg1.getStoreName());
    }

    @Override
    public int compare(Object arg0, Object arg1) {
            return compareStores((NearbyStoreBean)arg0,(NearbyStoreBean) arg1);
    }
	}
	
	/**
	 * Finds stored stores within 100 m of the last GPS fix and shows up to three of them.
	 * doInBackground builds the sorted nearbyStores list and inflates the container view.
	 * onPostExecute fills either the single card or the multi list and swaps it into the city top
	 * layout.
	 */
	public class NearbyStoreTask extends AsyncTask<String, String, String>{

        LinearLayout multiLayout;
        RelativeLayout storeLayout;
        View storeView;
        CardView singleCard;
        /**
         * Last store that qualified. Because it is set only when a store is added, a non-null
         * value tells onPostExecute that the list has at least one entry.
         */
        NearbyStoreBean lastStore;

        protected void onPreExecute(){
                Log.i(TAG, "GenearateNearbyStore Enter pre execute");
        }

        protected String doInBackground(String... urls) {
                Log.i(TAG, "GenearateNearbyStore doInBackground");
                        if(nearbyContainer == null)
                                nearbyContainer = (RelativeLayout)findViewById(R.id.citytop_nearby_layout);
                        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                        storeView = inflater.inflate(R.layout.nearby_store_top, null);
                        storeLayout = (RelativeLayout)storeView.findViewById(R.id.nearby_store_layout);
                        multiLayout = (LinearLayout)storeView.findViewById(R.id.nearby_store_multi_layout);
                        singleCard = (CardView)storeView.findViewById(R.id.nearby_store_single);
                        nearbyStores = new ArrayList<NearbyStoreBean>();
                        // With no last known GPS fix the coordinates stay 0,0 and every distance
                        // is measured from that point.
                        double userLat = 0.0;
                        double userLon = 0.0;
                        LocationManager lm  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                        Location myLocation  = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if(myLocation != null){
                                Log.i(TAG, "lastKnownLocation "+myLocation.toString());
                                userLat = myLocation.getLatitude();
                                userLon = myLocation.getLongitude();
                                Log.i(TAG, "GenearateNearbyStore user lat:"+userLat+" lon:"+userLon);
                        }
                        DatabaseHelper db = null;
                        try {
                                        db = new DatabaseHelper(context);
                                        LcoStoreDao sd = new LcoStoreDao(db.getDatabase());
                                        Cursor c = sd.queryNearbyMessages(appId);
                                        Log.i(TAG, "GenearateNearbyStore nearby total cursor "+c.getCount());

                                        if(c.moveToFirst()){
                                                String lastUse = AppUtils.getFormattedTime(true);
                                                do {
                                                        // Column 3 holds the store name; only the part
                                                        // before the first comma is shown. For example,
                                                        // "A,B" becomes "A".
                                                        String storeName = c.getString(3);
                                                        if(storeName.contains(",")){
                                                                String[] storenames = storeName.split(",");
                                                                storeName = storenames[0];
                                                        }
                                                        boolean hasnearby = false;
                                                        
                                                        // Column 4 holds the store position as "lat:lon". An
                                                        // empty value skips the store, and an unparsable one
                                                        // is caught and skipped.
                                                        String geoInfo = c.getString(4);
                                                        if(geoInfo.length() > 0){
                                                                String[] geolatlon = geoInfo.split(":");
                                                                try{
                                                                        double tempDis = AppUtils.getDistanceKm(userLat, userLon,
                                                                                        Double.parseDouble(geolatlon[0]),
                                                                                        Double.parseDouble(geolatlon[1]));
                                                                        Log.d(TAG, "distance: "+tempDis);
                                                                        // getDistanceKm returns kilometres, so 0.1 keeps
                                                                        // stores closer than 100 m.
                                                                        if(tempDis < 0.1){
                                                                                hasnearby = true;
                                                                                lastStore = new NearbyStoreBean(c.getInt(0), c.getString(1), c.getString(2), storeName, "",
                                                                                                ""+tempDis, 0f, "citytop", lastUse);
                                                                        }
                                                                }catch (Exception e) {
                                                                        e.printStackTrace();
                                                                }

                                                        }

                                                        if(hasnearby){
                                                                nearbyStores.add(lastStore);
                                                        }
                                                } while(c.moveToNext());
                                        }
                                        Log.i(TAG, "GenearateNearbyStore total added to list "+nearbyStores.size());
                                        c.close();
                        } catch(Exception e){
                                e.printStackTrace();
                        } finally {
                            if (db != null) {
                                db.closeDatabase();
                            }
                        }

                        Collections.sort(nearbyStores, new NearbyStoreComparator());
                        
                return "";
        }

        protected void onPostExecute(String result) {
                Log.i(TAG, "GenearateNearbyStore onPostExecute()");
                        if(lastStore != null){
                                // One store uses the single card layout; two or more use the multi
                                // layout with one inflated item per store.
                                if(nearbyStores.size() == 1){ // a single nearby store uses the card layout
                                        singleCard.setVisibility(View.VISIBLE);
                                        multiLayout.setVisibility(View.GONE);
                                }else{
                                        singleCard.setVisibility(View.GONE);
                                        multiLayout.setVisibility(View.VISIBLE);
                                }
                                // At most three stores are shown. For example, five stores show
                                // the first three by distance, and two stores show both.
                                int shownMore = 3;
                                if(nearbyStores.size() <= shownMore)
                                        shownMore = nearbyStores.size();
                                for(int j=0;j<shownMore;j++){
                                        View target;
                                        if(nearbyStores.size() > 1){
                                                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                                                target = inflater.inflate(R.layout.nearby_store_item, null);// one item view per nearby store
                                        }else{
                                                target = storeLayout;
                                        }
                                        NearbyStoreBean nStore = nearbyStores.get(j);
                                        final int storeID = nStore.getStoreId();
                                        TextView storeNameTxt = (TextView)target.findViewById(R.id.store_nearby_item_name);
                                        storeNameTxt.setText(nStore.getStoreName());
                                        Log.i(TAG, "GenearateNearbyStore item name "+nStore.getStoreName());

                                        TextView storeDetailTxt = (TextView)target.findViewById(R.id.store_nearby_item_description);
                                        storeDetailTxt.setText(nStore.getDescription());

                                                try{
                                                        // The item image is decoded from the store directory
                                                        // at up to 350 by 350 only when the file already
                                                        // exists; otherwise the layout's placeholder stays.
                                                        File ktr_file = new File(new TravelDoorConstants().getStoreDirectory(cityCode, languageCode)+nStore.getImageName());
                                                        if(ktr_file.exists()){
                                                                Bitmap imagebitmap = AppUtils.decodeScaledFile(ktr_file.getAbsolutePath(), 350,350);
                                                                ImageView storeImage = (ImageView)target.findViewById(R.id.store_nearby_item_image);
                                                                storeImage.setImageBitmap(imagebitmap);
                                                        }
                                                }catch(Exception e){
                                                        e.printStackTrace();
                                                }
                                        // Items are added at index j so the multi layout keeps the
                                        // sorted order; in the single case storeLayout is already
                                        // inside storeView.
                                        if(nearbyStores.size() > 1)
                                                multiLayout.addView(target, j);

                                        target.setOnClickListener(new View.OnClickListener(){
                                                        @Override
                                                        public void onClick(View view) {
                                                                // resumeRefresh stays false until onActivityResult
                                                                // sees request code 12, so onStop while the store
                                                                // screen is open does not post analytics. The click
                                                                // time is recorded for the later post.
                                                                resumeRefresh = false;
                                                                Intent intent = new Intent(getApplicationContext(), StoreWithMapActivity.class);
                                                                intent.putExtra("LCO_Store_id", storeID);
                                                                startActivityForResult(intent, 12);
                                                                updateNearbyClickTime(storeID);
                                                        }
                                        });

                                        Log.i(TAG, "nearby store image name "+nStore.getImageName());
                                }
                                // Old content is removed first so a repeat run does not stack a
                                // second block in the container.
                                if(nearbyContainer.getChildCount() > 0)
                                        nearbyContainer.removeAllViews();
                                nearbyContainer.addView(storeView);
                        }

        }
	}
	
	/**
	 * Stamps the current formatted time on every bean in nearbyStores with this store id; onStop
	 * later posts those beans.
	 */
	public void updateNearbyClickTime(int storeID){
		try{
            if(nearbyStores != null){
                    for(int i=0;i<nearbyStores.size();i++){
                            try{
                                    NearbyStoreBean astore = nearbyStores.get(i);
                                    if(astore.getStoreId() == storeID){
                                            String newTime = AppUtils.getFormattedTime(true);
                                            astore.setClickTime(newTime);
                                            Log.i(TAG, "update Store "+storeID+" with clicked time "+newTime);
                                    }
                            }catch(Exception e){
                                    e.printStackTrace();
                            }
                    }
            }
		}catch(Exception e){
                e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every store id listed under delete_stores. imagePath is set to the store directory
	 * first because deleteStore builds file paths from it. A reply without that array ends in the
	 * JSONException catch with nothing deleted.
	 */
	public void deleteStoresFromJson(String jsonstring){
		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			JSONArray deleteArray= jObj.getJSONArray("delete_stores");
			
			imagePath = new TravelDoorConstants().getStoreDirectory(cityCode,languageCode);
			

			for(int j=0;j<deleteArray.length();j++){						
				String deleteLCO_StoreId = deleteArray.getString(j);
				Log.i(TAG, "listLCO_Delete DELETE STORE with ID " + deleteLCO_StoreId);
				deleteStore(Integer.parseInt(deleteLCO_StoreId), cityCode,languageCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by both update tasks. Below Honeycomb a modal dialog is created only when none
	 * exists, so the second call adds nothing; newer versions simply show the progress bar.
	 */
	public void showLoading()
    {
					
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			
			if(loadingDialog == null){
				if(appData.getCodePreference("lan").equals("001")){
					loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.general_loading_jp), false, false);
				}else{
					loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.general_loading_en), false, false);
				}
			}
		}else{
			loadingBar.setVisibility(View.VISIBLE);
		}
    }
	
	/**
	 * Hides the indicator only after the last expected call. With onResume's count of 2, the first
	 * finishing task leaves it at 1 and the indicator visible, and the second brings it to 0 and
	 * hides it.
	 */
	public void hideLoading(){
		pendingTaskCount--;
		if(pendingTaskCount<=0){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				if(loadingDialog!= null){
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}else{
				loadingBar.setVisibility(View.GONE);
			}	
		}
	}
    
	/**
	 * Each task is null until an online onResume creates it, hence the checks. cancel(true) sets
	 * the flag that the loops poll and interrupts the worker thread.
	 */
	public void cancelTasks(){
		if(accountTask!= null){
			accountTask.cancel(true);
		}
		if(commentTask!= null){
			commentTask.cancel(true);
		}
		if(ratingTask!= null){
			ratingTask.cancel(true);
		}
		if(wishTask!= null){
			wishTask.cancel(true);
		}
		if(featureTask!= null){
			featureTask.cancel(true);
		}
		if(storeUpdateTask!= null){
			storeUpdateTask.cancel(true);
		}
		if(couponCountTask!= null){
			couponCountTask.cancel(true);
		}
		if(couponSyncTask!= null){
			couponSyncTask.cancel(true);
		}
	}
	
	/**
	 * Shows the loading dialog that initData later dismisses, registers the receiver for both
	 * actions and reads appId before any task can use it. The nearby scan runs once per creation,
	 * not on every resume, and only when nearby is enabled and location is on.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topmenu);
		context = this;
		appData = (DataApplication)getApplication();     

		progressDialog = ProgressDialog.show(context, "", AppUtils.getLocalizedString(context,"general_loading_",appData.getCodePreference("lan")), false, false);
		registerReceiver(receiver, storeFilter);
		registerReceiver(receiver, backFilter);
		appId = appData.getIntPreference("CurrentAppId");
		sendEvent("pages", TravelDoorConstants.screenTop, "");
		
		if(AppUtils.isNearbyEnabled() && AppUtils.isLocationEnabled(this)){
			(new NearbyStoreTask()).execute("");
		}
    }
	
	/**
	 * Closes the shared connection only when neither update task is still running; while one still
	 * runs it keeps the connection open.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(autoHideTimer!= null){
			autoHideTimer.cancel();
			autoHideTimer = null;
		}
		unregisterReceiver(receiver);
		if(dbHelper != null && (storeUpdateTask == null || storeUpdateTask.getStatus() == AsyncTask.Status.FINISHED)
				&& (featureTask == null || featureTask.getStatus() == AsyncTask.Status.FINISHED)){
			dbHelper.closeDatabase();
		}

	}
	
	/**
	 * Rebuilds the menu before wiring the slide menu and click listeners, because initViews
	 * rebinds the views they attach to. A missing category directory raises an alert. Background
	 * sync starts only when the network is available and the refresh extra is not false.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		initData();
		super.setupSlideMenu(context,false);
		setClickListeners();

		if(!new File(new TravelDoorConstants().getCategoryDirectory(cityCode, languageCode)).exists()){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(AppUtils.getLocalizedString(context, "top_alert_file_not_found_",languageCode))
			       .setCancelable(false)
			       
			       .setNegativeButton(AppUtils.getLocalizedString(context, "general_cancel_",languageCode), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			builder.create().show();
		}
		
		if(AppUtils.isNetworkAvailable(context)  && getIntent().getBooleanExtra("refresh", true)){
			
			// Reset to two because exactly StoreUpdateTask and FeatureUpdateTask call hideLoading
			// in this run.
			pendingTaskCount = 2;
			// Reused across resumes so the same connection serves both update tasks; onDestroy
			// decides when to close it.
			if(dbHelper == null)
				dbHelper = new DatabaseHelper(
						context);
			storeDb = dbHelper.getDatabase();
							
		storeDb.beginTransaction();
		try {
		storeUpdateTask = new StoreUpdateTask();
			storeUpdateTask.execute("");
			featureTask = new FeatureUpdateTask();
			featureTask.execute("");

			storeDb.setTransactionSuccessful();
		} finally {
			storeDb.endTransaction();
		}
			couponSyncTask = new CouponSyncTask();
			couponSyncTask.execute("");
			couponCountTask = new CouponCountTask();
			couponCountTask.execute("");
			wishTask = new WishRankingTask();
			wishTask.execute("");
			accountTask = new AccountSyncTask();
			accountTask.execute("");
			
			// Rating sync runs once per app. For example, appId 7 checks preference "7_rank" and
			// sets it to 1 right after starting the task.
			if(appData.getIntPreference(appId+"_rank") == 0){
				ratingTask = new RatingSyncTask();
				ratingTask.execute("");
				appData.setIntPreference(appId+"_rank", 1);
			}

			 postOfflineComments();
		} else if(getIntent().getBooleanExtra("refresh", true)){
			sightseeingLayout.setVisibility(View.GONE);
			sightseeingLine.setVisibility(View.GONE);
			if (hasCategoryStores(null)) {
				sightseeingLayout.setVisibility(View.VISIBLE);
				sightseeingLine.setVisibility(View.VISIBLE);
			}
		}
	}  
	
	/**
	 * Posts each draft comment through ServerUrls.addComment. On a reply with Status OK, the local
	 * row is marked uploaded with the server's comment_id and update_date. Volley delivers replies
	 * after this method returns, and offlineDbHelper is closed by then, so the listener opens a
	 * fresh DatabaseHelper.
	 */
	private void postOfflineComments() {
		if(offlineDbHelper == null)
			offlineDbHelper = new DatabaseHelper(context);
		CommentDao cd = new CommentDao(offlineDbHelper.getDatabase());
		Cursor draftCursor = cd.getDraftComments();
		if(draftCursor != null) {
			while(draftCursor.moveToNext()){
				if(draftCursor != null ){
					// Captured as final so each listener marks the draft it was created for.
					final int commentid = draftCursor.getInt(draftCursor.getColumnIndex("_id"));
					int application_id = draftCursor.getInt(draftCursor.getColumnIndex("application_id"));
					int lco_store_id = draftCursor.getInt(draftCursor.getColumnIndex("lco_store_id"));
					int account_id = draftCursor.getInt(draftCursor.getColumnIndex("account_id"));
					String comment = draftCursor.getString(draftCursor.getColumnIndex("comment"));
					int rank = draftCursor.getInt(draftCursor.getColumnIndex("rank_temp"));
					Log.d(TAG, "getOfflineCommentsAndPostToServer... id:"+commentid+", appId="+application_id+", storeId="+lco_store_id+", rating="+rank+", comment="+comment);
					
					ServerUrls.addComment(appData, application_id, lco_store_id, account_id, comment, rank,
		                new com.android.volley.Response.Listener<String>() {
		                        @Override
		                        public void onResponse(String pResult) {
		                                try {
		                                    JSONObject comment = new JSONObject(pResult);
		                                    String status = comment.getString("Status");
		                                    if(status.equals("OK")){
		                                    	int server_comment_id = comment.getInt("comment_id");
		                                    	String updateDate = comment.getString("update_date");
		                                    	CommentDao.markCommentUploaded(new DatabaseHelper(context), commentid, server_comment_id, updateDate);
		                                    }
		                                } catch (JSONException e) {
		                                	e.printStackTrace();
		                                } 
		                        }

		                });
				}
			}
			draftCursor.close();
		}else
			Log.d(TAG, "getOfflineCommentsAndPostToServer... no draft comments");
		
		offlineDbHelper.closeDatabase();
	}
	
	@Override
	protected void onStart() {
		// Analytics is told the activity started and the top screen is tracked before
		// super.onStart.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenTop);
		super.onStart();
	}
	   
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
		// post nearby analytics
		if(nearbyStores != null && resumeRefresh && nearbyStores.size() > 0){
			Thread thread =  new Thread(new Runnable(){
		        @Override
		        public void run() {
		        	new PostNearbyAnalytics(context,appData, nearbyStores );
		        }
		    }); 
			thread.start(); 
		}
	}
	
}
