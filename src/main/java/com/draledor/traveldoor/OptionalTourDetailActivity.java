/*
 * Shows one store's detail screen and lets the user book, bookmark, review, share, open links and
 * use a coupon from it. The store is looked up in the local SQLite database by the id passed in
 * the starting intent. onCreate reads preferences and extras, binds the views and measures the
 * screen; loadStore then fills the fields and decodes the store images, scaleBitmapToFit fits each
 * one into a fixed band, and setupViewFlow hands them to the image flow. CouponTask refreshes
 * coupon data from the server and PinCheckTask checks a pin; both write into the shared coupon
 * fields and the local tables. Child screens return through onActivityResult, which reloads the
 * store, and all clicks go through the single onClick switch.
 */
package com.draledor.traveldoor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.AreaDao;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GotCouponDao;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.StoreDao2;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.Coupon;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.viewflow.CircleFlowIndicator;
import com.draledor.traveldoor.viewflow.ImageFlowAdapter;
import com.draledor.traveldoor.viewflow.ViewFlow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own key listener so the four pin boxes can pass focus forward, and as the touch
 * listener of the image flow so the flow can take swipes away from the surrounding scroll view.
 */
public class OptionalTourDetailActivity extends SlideMenuTabActivity implements View.OnKeyListener , View.OnTouchListener{

	private ViewFlow storeViewFlow; 
	private TextView categoryText;
	private TextView distanceText;
	private Button couponButton;
	private Button featureButton;
	private LinearLayout goToMapLayout;
	private LinearLayout bookmarkLayout;
	private LinearLayout reviewLayout;
	private ImageView mapIcon;
	private ImageView bookmarkIcon;
	private ImageView reviewIcon;
	private TextView goToMapText;
	private TextView bookmarkText;
	private TextView reviewText;
	private RelativeLayout addressLayout;
	private TextView addressText;
	private TextView descriptionText;
	private Button urlButton;
	private Button facebookButton;
	private Button allReviewButton;
	private RelativeLayout shareBgLayout;
	private LinearLayout shareEmailLayout;
	private LinearLayout shareLineLayout;
	private TextView shareEmailText;
	private TextView shareLineText;
	private String storeName;
	/**
	 * Current application id from preferences; used as a filter when coupons and got-coupon rows
	 * are read and written.
	 */
	private int appId = 0;
	public DataApplication application;
	private String imagePaths;
	private String spotInfo;
	private String overview;
	private String coordinate;
	private String facebookUrl;
	private String websiteUrl;
	private String featureId;
	/**
	 * Pin of the valid local coupon, or empty when there is none. The value "0000" makes the
	 * coupon button check the pin at once, without showing the pin dialog.
	 */
	private String pinCode;
	private int categoryId;
	private int areaId;
	private String categoryName;
	private Float rating;
	/**
	 * One drawable per image path of the store, built in loadStore and given to the image flow
	 * adapter. Its length decides in onTouch whether swipes are kept from the scroll view.
	 */
	private Drawable[] drawables; 
	private ProgressDialog dialog;
	/**
	 * Inflated booking panel while it is set. onBackPressed treats a non-null value as an open
	 * panel, and hideBookView sets it back to null.
	 */
	private View bookPanel;
	private LinearLayout bookWithLayout;
	private EditText pinEdit1;
	private EditText pinEdit2;
	private EditText pinEdit3;
	private EditText pinEdit4;
	/**
	 * Decoded source bitmaps, at the same indexes as drawables; kept so onDestroy can recycle
	 * them.
	 */
	private Bitmap[] myBitmap;
	public Context context;
	/**
	 * Height in pixels of the image band. It starts at three quarters of the screen width and may
	 * be lowered to the first image's scaled height.
	 */
	int viewHeight;
	/**
	 * Last bitmap produced by scaleBitmapToFit; each call overwrites it.
	 */
	Bitmap myScaledBitmap;
	Dialog dialogCoupon;
	private String cityCode;
	/**
	 * Current application id as text, passed to parseCoupon as the application id of a coupon
	 * parsed from the server.
	 */
	private String appIdText = "2";
	/**
	 * Set from the "map_to_detail" extra. When it equals "map_to_detail", the back button returns
	 * RESULT_CANCELED with the store id instead of RESULT_OK.
	 */
	private String mapToDetail = "";
	private String lang;
	/**
	 * Becomes true once the first image has fixed the band height, so later images are fitted into
	 * that height instead of changing it.
	 */
	boolean isHeightSet = false;
	/**
	 * Scaling state shared between calls of scaleBitmapToFit. The offsets and the scale live in
	 * fields, so a branch that does not reset one of them reuses the value from the previous call.
	 */
	int offsetHeight=0;
	int offsetWidth=0;
	float scaleSize=1;
	int newHeight=0;
	/**
	 * True when the user already has a got-coupon row for this store. The coupon button then opens
	 * the coupon screen without any pin check.
	 */
	private boolean hasCoupon = false;
	/**
	 * Coupon fields filled by CouponTask and passed as extras to the coupon screen. -1 and empty
	 * strings mean no coupon has been loaded yet.
	 */
	private int couponId = -1;
	private String couponImage = "";
	private String couponExpiry = "";
	private String couponInfo = "";
	private String couponInfoToShow = "";
	private RelativeLayout mainLayout ;
	private ImageView backButton;
	private TextView storeNameText;
	private ImageView shareImage;
	private int storeId;
	private ScrollView storeScrollView;
	private int screenWidth;
	
	/**
	 * A long press on the share icon shows a localized hint. Returning true consumes the press, so
	 * no normal click follows it.
	 */
	public View.OnLongClickListener shareLongClickListener =new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Toast.makeText(
					OptionalTourDetailActivity.this,
					AppUtils.getLocalizedString(OptionalTourDetailActivity.this, "store_detail_share_", lang),
					Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	/**
	 * For boxes one to three, focus moves to the next pin box once the current one has text. It
	 * returns false, so the key is still handled by the box itself. Before showPinDialog has run
	 * the boxes are null, and nothing is done.
	 */
	@Override
	public boolean onKey(View s, int keyCode, KeyEvent event) {
		if (pinEdit1 == null || pinEdit2 == null || pinEdit3 == null
				|| pinEdit4 == null)
			return false;
		// Focus moves only when the next box is still empty, so a box that already holds a digit
		// is not jumped into.
		if (s == pinEdit1 && pinEdit1.getText().length() > 0) {
			if (pinEdit2.getText().length() == 0)
				pinEdit2.requestFocus();
		}
		if (s == pinEdit2 && pinEdit2.getText().length() > 0) {
			if (pinEdit3.getText().length() == 0)
				pinEdit3.requestFocus();
		} else if (s == pinEdit3 && pinEdit3.getText().length() > 0) {
			if (pinEdit4.getText().length() == 0)
				pinEdit4.requestFocus();
		}
		return false;
	}
    
	
	/**
	 * Reports the start to Google Analytics and records this screen through trackScreen before the
	 * superclass start runs; onStop reports the matching stop.
	 */
	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenOptionalTourDetail);
		super.onStart();

	}
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
   
    /**
     * BroadcastReceiver for the "StoreActivity" action; it only logs the event.
     */
    BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("StoreActivity")) {
				
				System.out.println("--------------jdoe----------------");
				
			}
		}
	};

    
    
	
	/**
	 * Filter for the "StoreActivity" action. The receiver is registered with it at the end of
	 * onCreate and unregistered in onDestroy.
	 */
	IntentFilter storeActivityFilter = new IntentFilter("StoreActivity");
	/**
	 * Function to recycle bitmaps to ensure statbility of the app / phone
	 */
	private void recycleBitmaps() {
		// If loadStore never ran, myBitmap is null, and the resulting exception is caught and
		// printed here. Each drawable slot is cleared in the same pass.
		try {
			for (int i = 0; i < myBitmap.length; i++) {
				if (myBitmap[i] != null)
					myBitmap[i].recycle();
				drawables[i] = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Add the current store to the unregistered favorite store ids
	 * if it is not recorded yet.
	 */
	private void recordViewedStore(){
		// Both lists are comma-separated store ids held by the application object, and the id is
		// appended only when neither list has it. For example, unregistered "5,9" with store 12
		// becomes "5,9,12". An empty list becomes just "12", so no leading comma is written.
		String unreg_store_ids=application.getUnregisteredFavoriteStoreIds();
		String reg_store_ids = application.getRegisteredFavoriteStoreIds();
		if (isNewStore(unreg_store_ids, reg_store_ids)) {
			if (unreg_store_ids.length() > 0)
				application
						.setUnregisteredFavoriteStoreIds(unreg_store_ids
								+ "," + storeId);
			else
				application.setUnregisteredFavoriteStoreIds(""
						+ storeId);
		}
	}
	/**
	 * lang "001" selects the _jp alert text and any other value selects the _en text. The same
	 * rule picks every localized string in this class.
	 */
	private void showLineAlert() {
		AppUtils.showMessageDialog(lang.equals("001") ? getString(R.string.optional_tour_detail_line_alert_jp) : 
			getString(R.string.optional_tour_detail_line_alert_en), context);
	}
	
	/**
	 * featureId comes from loadStore, which must have run first. The text "null", an empty value
	 * and "0" all count as no feature, and each hides the button.
	 */
	private void updateFeatureButton(){
		if (featureId.equals("null") || featureId.equals("")
				|| featureId.equals("0"))
			featureButton.setVisibility(View.GONE);
		else
			featureButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Acts only when a bookmark row exists, in which case it shows the grey, bookmarked look with
	 * the "done" text. With no row it leaves the views as they are, so initViews sets the default
	 * look before calling it. Each call opens and closes its own database helper.
	 */
	private void updateBookmarkedState(){
		// Set bookmarked
				DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
				BookMarkDao  bookmarkDao = new BookMarkDao(
						sqLiteHelper.getDatabase());
				Cursor bookmarkCsr = bookmarkDao.findByStoreId(storeId);
				bookmarkCsr.moveToFirst();
				if (bookmarkCsr.getCount() > 0) {
					bookmarkLayout.setBackgroundColor(ContextCompat.getColor(
							OptionalTourDetailActivity.this,
							R.color.store_button_grey));
					bookmarkIcon
							.setImageDrawable(getResources().getDrawable(
									R.drawable.store_icon_bookmarked));
					bookmarkText
							.setTextColor(ContextCompat
									.getColor(
											OptionalTourDetailActivity.this,
											R.color.go_to_map_text_grey));
					if (lang.equals("001"))
						bookmarkText.setText(getText(R.string.store_detail_register_done_jp));
					else
						bookmarkText.setText(getText(R.string.store_detail_register_done_en));
				}
				bookmarkCsr.close();
				sqLiteHelper.closeDatabase();
	}
	/**
	 * Mirror of updateBookmarkedState. It restores the white, red-icon look only when no bookmark
	 * row remains, and does nothing while one exists.
	 */
	private void updateUnbookmarkedState(){
		// Set unbookmarked
		DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
		BookMarkDao  bookmarkDao = new BookMarkDao(
				sqLiteHelper.getDatabase());
		Cursor bookmarkCsr = bookmarkDao.findByStoreId(storeId);
		bookmarkCsr.moveToFirst();
		if (bookmarkCsr.getCount() == 0) {
			bookmarkLayout.setBackgroundColor(ContextCompat.getColor(
					OptionalTourDetailActivity.this,
					R.color.white));
			bookmarkIcon
					.setImageDrawable(getResources().getDrawable(
							R.drawable.store_icon_bookmark_red));
			bookmarkText
					.setTextColor(ContextCompat
							.getColor(
									OptionalTourDetailActivity.this,
									R.color.store_medium_grey_text));
			if (lang.equals("001"))
				bookmarkText.setText(getText(R.string.store_detail_bookmark_jp));
			else
				bookmarkText.setText(getText(R.string.store_detail_bookmark_en));
		}
		bookmarkCsr.close();
		sqLiteHelper.closeDatabase();
	}
	/**
	 * Precondition: bookPanel and bookWithLayout are set. The animations start just before the
	 * views are made GONE and removed from mainLayout. The fields are then nulled, which is how
	 * onBackPressed learns that no panel is open.
	 */
	private void hideBookView(){
		Animation disappearAni = AnimationUtils.loadAnimation(this,
				R.anim.abc_fade_out);
		disappearAni.setFillAfter(true);
		
		Animation bookAni = AnimationUtils.loadAnimation(this,
				R.anim.abc_slide_out_bottom);
		bookAni.setFillBefore(true);
		bookWithLayout.startAnimation(bookAni);
		bookWithLayout.setVisibility(View.GONE);
		
		bookPanel.startAnimation(disappearAni);
		bookPanel.setVisibility(View.GONE);
		
		mainLayout.removeView(bookPanel);
		bookWithLayout = null;
		bookPanel = null;
	}
	/**
	 * Scales the image to the screen width and draws it, centered, into a new screenWidth by
	 * viewHeight bitmap. Example with screenWidth 1080 and viewHeight 810: a first image of
	 * 800x600 gives scaleSize 1.35 and newHeight 810, so the band stays 810 high. A first image of
	 * 800x800 gives newHeight 1080, so offsetHeight is (810-1080)/2 = -135 and 135 pixels are cut
	 * from the top and from the bottom.
	 */
	private Bitmap scaleBitmapToFit(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		scaleSize = ((float)screenWidth) /w;
		newHeight = (int)(scaleSize*h);
		// Only the first decoded image sets the band height. A shorter image shrinks viewHeight to
		// its own height, while a taller one keeps viewHeight and is cropped. The ViewFlow's
		// layout height is updated once to match.
		if(!isHeightSet){
			if(newHeight<=viewHeight)
				viewHeight=newHeight;
			else{
				offsetHeight = (viewHeight - newHeight)/2;
			}
			ViewGroup.LayoutParams storeViewFlowLayoutParams = storeViewFlow.getLayoutParams();
			storeViewFlowLayoutParams.height = viewHeight;
			storeViewFlow.setLayoutParams(storeViewFlowLayoutParams);
			isHeightSet =true;
		}else{
			// Later images keep the fixed band. If the width-scaled image is at least as tall as
			// the band, it is cropped vertically around its center. Otherwise it is scaled to the
			// band height and shifted sideways: with a band of 1080x810, a 1000x500 image has
			// newHeight 540, so scaleSize becomes 810/500 = 1.62, newWidth 1620 and offsetWidth
			// (1080-1620)/2 = -270.
			if(newHeight>=viewHeight){
				// SCALING THE HEIGHT 
				Log.i("","Scale Height Larger");
				offsetWidth =0;
				offsetHeight = (viewHeight - newHeight)/2;
			}else{// SCALING THE WIDTH
				scaleSize = ((float)viewHeight) /h;
				int newWidth = (int)(scaleSize*w);
				offsetWidth = (screenWidth - newWidth)/2;
				offsetHeight =0 ;
				Log.i("","Scale Height Smaller : position "+ offsetHeight);
			}
			
		}
		// The result takes the source bitmap's config. The matrix scales first and then
		// translates, so the offsets are in output pixels.
		myScaledBitmap = Bitmap.createBitmap(screenWidth, viewHeight,
				bitmap.getConfig());
		Canvas c = new Canvas(myScaledBitmap);
		Matrix transformation = new Matrix();
		transformation.postScale(scaleSize, scaleSize);
		transformation.postTranslate(offsetWidth,offsetHeight);
		c.drawBitmap(bitmap, transformation, null);
		return myScaledBitmap;
	}
	/**
	 * Ids are compared as whole strings after splitting on commas, so store 12 does not match an
	 * entry "120". Returns true only when neither list contains the id.
	 */
	private boolean isNewStore(String unreg_store_ids,String reg_store_ids){
		boolean isNewStore = true;
		if(unreg_store_ids.length()>0){
			String[] stores = unreg_store_ids.split(",");
			for(String store:stores){
				if(store.equals(""+storeId)){
					isNewStore = false;
				}
			}
		}
		if(reg_store_ids.length()>0){
			String[] stores = reg_store_ids.split(",");
			for(String store:stores){
				if(store.equals(""+storeId)){
					isNewStore = false;
				}
			}
		}
		return isNewStore;
	}
	/**
	 * Get all intent extra from the previous activity
	 */
	private void readIntentExtras(){

		// With no extras, storeId stays 0, and getInt also gives 0 when "LCO_Store_id" is missing.
		// A missing or "null" map_to_detail becomes empty, so later equals checks never meet null.
		// The distance text is set here only when that extra is present.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			storeId = bundle.getInt("LCO_Store_id");
			mapToDetail = bundle.getString("map_to_detail");
			if(mapToDetail==null || mapToDetail.equals("null"))
				mapToDetail = "";
			if(bundle.containsKey("distance")){
				distanceText = (TextView)findViewById(R.id.store_distance_text);
				distanceText.setText(bundle.getString("distance"));
			}
		}
	}
	/**
	 * Get the screen size to later scale the image to fit the screen
	 */
	private void computeScreenSize() {
		// The integer division happens before the multiply: width 1080 gives 1080/4*3 = 810, and
		// width 1081 also gives 810. This must run before loadStore, whose image scaling reads
		// screenWidth and viewHeight.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		viewHeight =  screenWidth / 4 * 3;
	}
	/**
	 * Setup view flow that contains the store images.
	 */
	private void setupViewFlow(){
		// Must run after loadStore, because the adapter is built from the drawables array filled
		// there. Registering this activity as the touch listener lets onTouch manage the scroll
		// view.
		storeViewFlow = (ViewFlow) findViewById(R.id.store_viewflow);
		storeScrollView = (ScrollView) findViewById(R.id.store_scroll);
		ImageFlowAdapter adapter = new ImageFlowAdapter(this, drawables);
		storeViewFlow.setAdapter(adapter, 0);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.store_viewflowindic);
		storeViewFlow.setFlowIndicator(indic);
		storeViewFlow.setOnTouchListener(this);
	}
	/**
	 * Show the stored rating of the store.
	 */
	private void loadRating(){
		// The rating map is keyed by store id, and a store with no entry gets 0, so the rating bar
		// always receives a value. loadStore calls this, and onCreate calls it again.
		rating = (Float) AppUtils.getRatingMap(this).get(storeId);
		if(rating==null)
			rating = 0f ;
		((RatingBar) findViewById(R.id.item_rating)).setRating(rating);
	}
	/**
	 * Send a broadcast to BookMarkActivity once, after the
	 * bitmap recycle timer delay.
	 */
	
	private void scheduleBitmapRecycle(){
    	// The delay, in milliseconds, comes from an integer resource. The task runs once on the
    	// Timer's own thread and only sends the "BookMarkActivity" broadcast.
    	int timer= getResources().getInteger(R.integer.timer_recycle_bitmap);
    	
    	Timer bitmapTimer = new Timer();
    	TimerTask timerTask = new TimerTask() {	
    		@Override
    		public void run() {
    			Intent intent = new Intent("BookMarkActivity");
    			sendBroadcast(intent);
    		}
    	};
    	bitmapTimer.schedule(timerTask, timer);
    }
	
    
    /**
     * Maps the numeric city code to a booking mail address constant. A code without a case returns
     * an empty string, which callers treat as mail booking being unavailable. cityCode must parse
     * as an integer, or parseInt throws NumberFormatException.
     */
    private String getMailAddress() {
		String email = "";
		switch (Integer.parseInt(cityCode)) {
		case 1:
			email = TravelDoorConstants.singaporeCenterEmail;
			break;
		case 2:
			email = TravelDoorConstants.malaysiaInfoEmailAlt;
			break;
		case 3:
			email = TravelDoorConstants.bangkokInfoEmail;
			break;
		case 4:
			email = TravelDoorConstants.cambodiaInfoEmail;
			break;
		case 5:
			email = TravelDoorConstants.shanghaiInfoEmail;
			break;
		case 6:
			email = TravelDoorConstants.beijingInfoEmail;
			break;
		case 7:
			email = TravelDoorConstants.hongKongInfoEmail;
			break;
		case 9:
			email = TravelDoorConstants.philippinesInfoEmail;
			break;
		case 10:
			email = TravelDoorConstants.philippinesInfoEmailAlt;
			break;
		case 11:
			email = TravelDoorConstants.jakartaInfoEmail;
			break;
		case 12:
			email = TravelDoorConstants.baliInfoEmail;
			break;
		case 13:
			email = TravelDoorConstants.indiaInfoEmail;
			break;
		case 16:
			email = TravelDoorConstants.phuketInfoEmail;
			break;
		case 18:
			email = TravelDoorConstants.vietnamEmailAlt;
			break;
		case 19:
			email = TravelDoorConstants.vietnamEmail;
			break;
		case 23:
			email = TravelDoorConstants.myanmarInfoEmail;
			break;
		case 24:
			email = TravelDoorConstants.taiwanInfoEmail;
			break;
		case 25:
			email = TravelDoorConstants.englandInfoEmail;
			break;
		case 27:
			email = TravelDoorConstants.sydneyInfoEmail;
			break;
		case 28:
			email = TravelDoorConstants.greeceInfoEmail;
			break;
		case 29:
			email = TravelDoorConstants.turkeyInfoEmail;
			break;
		case 30:
			email = TravelDoorConstants.chiangMaiInfoEmail;
			break;
		case 31:
			email = TravelDoorConstants.seoulInfoEmail;
			break;
		case 32:
			email = TravelDoorConstants.cambodiaInfoEmailAlt;
			break;
		case 33:
			email = TravelDoorConstants.cambodiaInfoEmailAltTwo;
			break;
		case 34:
			email = TravelDoorConstants.italyInfoEmailAlt;
			break;
		case 35:
			email = TravelDoorConstants.italyInfoEmail;
			break;
		case 36:
			email = TravelDoorConstants.laosInfoEmail;
			break;
		case 39:
			email = TravelDoorConstants.laosInfoEmail;
			break;
		case 40:
			email = TravelDoorConstants.kotaKinabaluInfoEmail;
			break;case 45:
				email = TravelDoorConstants.yogyakartaInfoEmail;
				break;
		case 46:
			email = TravelDoorConstants.bruneiInfoEmail;
			break;
		case 47:
			email = TravelDoorConstants.bhutanInfoEmail;
			break;
		case 48:
			email = TravelDoorConstants.sriLankaInfoEmail;
			break;
		case 49:
			email = TravelDoorConstants.nepalInfoEmail;
			break;
		case 52:
			email = TravelDoorConstants.maldivesInfoEmail;
			break;
		case 54:
			email = TravelDoorConstants.cairnsInfoEmail;
			break;
		case 55:
			email = TravelDoorConstants.goldCoastInfoEmail;
			break;
		case 56:
			email = TravelDoorConstants.tahitiInfoEmail;
			break;
		case 57:
			email = TravelDoorConstants.newZealandInfoEmail;
			break;
		case 58:
			email = TravelDoorConstants.newZealandInfoEmailAlt;
			break;
		case 60:
			email = TravelDoorConstants.palauInfoEmail;
			break;
		case 61:
			email = TravelDoorConstants.perthInfoEmail;
			break;
		case 65:
			email = TravelDoorConstants.spainInfoEmail;
			break;
		case 69:
			email = TravelDoorConstants.canadaInfoEmail;
			break;
		case 70:
			email = TravelDoorConstants.busanInfoEmail;
			break;
		case 72:
			email = TravelDoorConstants.losAngelesInfoEmail;
			break;
		case 73:
			email = TravelDoorConstants.detroitInfoEmail;
			break;
		case 74:
			email = TravelDoorConstants.orlandoInfoEmail;
			break;
		case 75:
			email = TravelDoorConstants.sanFranciscoInfoEmail;
			break;
		case 77:
			email = TravelDoorConstants.italyInfoEmailAltTwo;
			break;
		default:
			break;
		}
		return email;
	}

    
    /**
     * Returns the agency id used for booking through the messaging app. Only codes 1, 2, 3, 18, 19
     * and 39 give a value, and codes that share a case share the same id. Any other code gives an
     * empty string, which hides or rejects the messaging option.
     */
    private String getLineCityCode(){
    	String lineID = "";
    	Log.i("", "citycode: "+ cityCode +" travelDoorConstant: 19");
    	switch(Integer.parseInt(cityCode)){
    	case 18:
    	case 19:
    		Log.i("", "Return vietnam city code for line id");
    		lineID  = TravelDoorConstants.vietnamAgencyId;
    		break;
    	case 3:
    		lineID = TravelDoorConstants.bangkokAgencyId;
    		break;
    	case 39:
    	case 2:
    		lineID = TravelDoorConstants.malaysiaAgencyId;
    		break;
    	case 1:
    		lineID = TravelDoorConstants.singaporeAgencyId;
    		break;
    	}
    	return lineID;
    }
    /**
     * Builds the localized share text from the loaded store fields, with the area name fetched by
     * areaId. Each section ends in line breaks. The website, facebook and map sections are left
     * out when their value is empty.
     */
    private String buildShareText(){
    	DatabaseHelper sqLiteHelper = new DatabaseHelper(this);
		SQLiteDatabase db = sqLiteHelper.getDatabase();
		AreaDao areaDao = new AreaDao(db);
		Cursor areaCursor = areaDao.findNameById(areaId);
		areaCursor.moveToFirst();
		String areaName = "";
		if (areaCursor.getCount() > 0) {
			areaName = areaCursor.getString(0);
		}
		areaCursor.close();
		sqLiteHelper.closeDatabase();
		// Stored coordinates put a colon between the two numbers. Replacing it with a comma gives
		// the latitude,longitude form used in both the q and ll parameters of the map query, at
		// zoom level 17.
		String getCoordinate = coordinate.replaceAll(":", ",");
		String mapPath = "http://maps.google.com/maps?q=" + getCoordinate + "&"
				+ "ll=" + getCoordinate + "&z=17";
		String emailMesssage = "";
		if (lang.equals("001")) {
			emailMesssage += getText(R.string.share_spot_name_jp)
					+ storeName + "\n";
			emailMesssage += getText(R.string.share_area_jp) + areaName
					+ "\n";
			emailMesssage += getText(R.string.share_category_jp)
					+ categoryName + "\n\n";
			emailMesssage += getText(R.string.share_spot_info_jp)
					+ spotInfo + "\n\n";
			emailMesssage += getText(R.string.share_overview_jp) + overview
					+ "\n\n";
			// If there is no website, ignore displaying website
			if (!websiteUrl.equals(""))
				emailMesssage += getText(R.string.share_website_jp)
						+ websiteUrl + "\n\n";
			// If there is no facebook, ignore displaying facebook
			if (!facebookUrl.equals(""))
				emailMesssage += getText(R.string.share_facebook_jp)
						+ facebookUrl + "\n\n";
			// If there is no coordinate, ignore displaying map
			if (!coordinate.equals(""))
				emailMesssage += getText(R.string.share_map_jp) + mapPath
						+ "\n\n";

		} else { // english
			emailMesssage += getText(R.string.share_spot_name_en)
					+ storeName + "\n";
			emailMesssage += getText(R.string.share_area_en) + areaName
					+ "\n";
			emailMesssage += getText(R.string.share_category_en)
					+ categoryName + "\n\n";
			emailMesssage += getText(R.string.share_spot_info_en)
					+ spotInfo + "\n\n";
			emailMesssage += getText(R.string.share_overview_en) + overview
					+ "\n\n";
			// If there is no website, ignore displaying website
			if (!websiteUrl.equals(""))
				emailMesssage += getText(R.string.share_website_en)
						+ websiteUrl + "\n\n";
			// If there is no facebook, ignore displaying facebook
			if (!facebookUrl.equals(""))
				emailMesssage += getText(R.string.share_facebook_en)
						+ facebookUrl + "\n\n";
			// If there is no coordinate, ignore displaying map
			if (!coordinate.equals(""))
				emailMesssage += getText(R.string.share_map_en) + mapPath
						+ "\n\n";
		}
		return emailMesssage;
    }
    /**
     * Looks up the messaging app's package. NameNotFoundException means the app is not installed,
     * so false is returned.
     */
    private boolean isLineInstalled(){
    	PackageManager pm = context.getPackageManager();
    	boolean installed = false;
    	try {
    	   pm.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
    	   installed = true;
    	} catch (PackageManager.NameNotFoundException e) {
    	   installed = false;
    	}
    	return installed;
    }
    
    /**
     * True when at least one activity can handle ACTION_SEND with the message/rfc822 type, which
     * is how a mail client is detected here.
     */
    private boolean isEmailClientAvailable(){
    	final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);
    	emailIntent.setType("message/rfc822");
    	PackageManager pm = context.getPackageManager();
    	List<ResolveInfo> info = pm.queryIntentActivities(emailIntent, 0);
    	return (info.size()==0)?false:true;
    	
    }
	/**
	 * Handles every click routed to this listener: the booking panel buttons, action row, links,
	 * reviews, sharing, feature, coupon and back. The superclass handler runs first for each
	 * click.
	 */
	@Override
	@SuppressLint("ShowToast")
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Booking through the messaging app. With no agency id an alert is shown. Otherwise a
		// dialog explains the id, and OK copies the id to the clipboard and opens a new message.
		// The panel is closed afterwards in every path, while any dialog stays up.
		case R.id.optional_tour_book_line_layout:
			if(isLineInstalled()){
				final String feedBackCityCode = getLineCityCode();
				if(feedBackCityCode.equals("")){
					AppUtils.showMessageDialog(lang.equals("001") ? (String)getText(R.string.optional_tour_detail_not_line_alert_jp) : 
						(String)getText(R.string.optional_tour_detail_not_line_alert_en), context);
				}else{
					String title = "";
					String message= "";
					if (lang.equals("001")) {
						title =  (String)getText(R.string.optional_tour_detail_book_line_title_jp);
						message = getText(
								R.string.optional_tour_detail_book_line_message1_jp)
								+ feedBackCityCode
								+ " "
								+ getText(R.string.optional_tour_detail_book_line_message2_jp);
					}else{
						title =  (String)getText(R.string.optional_tour_detail_book_line_title_en);
						message = getText(
								R.string.optional_tour_detail_book_line_message1_en)
								+ feedBackCityCode
								+ " "
								+ getText(R.string.optional_tour_detail_book_line_message2_en);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(title);
					builder.setMessage(message)
							.setPositiveButton(
									getResources().getString(
											R.string.general_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
											clipboard
													.setText(feedBackCityCode);
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											String lineText = "";
											// URLEncoder turns the single space into "+", so the
											// new message opens with that as its text.
											try {
												lineText = URLEncoder.encode(
														" ", "utf-8");
											} catch (UnsupportedEncodingException e1) {
												e1.printStackTrace();
											}
											intent.setData(Uri
													.parse("line://msg/text/"
															+ lineText));
											startActivity(intent);
										}
									});
					builder.show();
				}
			}else{
				showLineAlert();
				
			}
			hideBookView();
			break;
		// Mail booking opens OptionalTourEmailActivity with the tour name and the city's address.
		// Any exception here, including a NumberFormatException from getMailAddress, ends in the
		// "No email client" alert. The panel closes afterwards either way.
		case R.id.optional_tour_book_mail_layout:
			try {
				final String recipientMail = getMailAddress();
				if (recipientMail.equals("")) {
					AppUtils.showMessageDialog(lang.equals("001") ? 
							(String)getText(R.string.optional_tour_detail_not_mail_alert_jp) : 
							(String)getText(R.string.optional_tour_detail_not_mail_alert_en), context);
				} else {
					Intent emailIntent = new Intent(
							OptionalTourDetailActivity.this,
							OptionalTourEmailActivity.class);
					emailIntent.putExtra("tour_name", storeName);
					emailIntent.putExtra("mail_address", recipientMail);
					startActivity(emailIntent);
				}
			} catch (Exception e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No email client is installed!")

				.setNegativeButton(
						getResources().getString(R.string.general_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
			hideBookView();
			break;
		case R.id.optional_tour_book:
			hideBookView();
			break;
		// Reads the coordinate again from the store table, column 8. When it is empty, an alert is
		// shown and the cursor and database are closed before break, because break skips the
		// closing below. If no row is found, the coordinate from loadStore is kept and the map
		// still opens.
		case R.id.store_go_to_map_linear:
			DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
			LcoStoreDao lcoStoreDao = 
				new LcoStoreDao(sqLiteHelper.getDatabase());
			Cursor epsrCsr2 = lcoStoreDao.queryStoreById(storeId);
			if (epsrCsr2.getCount() > 0) {
				epsrCsr2.moveToFirst();
				coordinate = epsrCsr2.getString(8);
				if (coordinate.equals("")) {
					AppUtils.showMessageDialog(lang.equals("001") ? (String)getText(R.string.store_detail_map_alert_jp) : 
						(String)getText(R.string.store_detail_map_alert_en), this);
					epsrCsr2.close();
					sqLiteHelper.closeDatabase();
					break;
				}
			}
			epsrCsr2.close();
			sqLiteHelper.closeDatabase();
			application.setIntPreference("flagMap", 2);
			//Go to map
			Intent intent = new Intent(OptionalTourDetailActivity.this,
					MapActivity.class);
			intent.putExtra("LCO_Store_id", storeId);
			intent.putExtra("storeOrLCO_Store", "LCO_Store");
			intent.putExtra("detail_to_map", "detail_to_map" );
			intent.putExtra("jusMapView", true);
			intent.putExtra("category_id", categoryId);
			intent.putExtra("coordinate", coordinate);
			intent.putExtra("rating", rating);
			intent.putExtra("storeName", storeName);
			// Request code 212: onActivityResult may switch storeId to the id returned by the map,
			// then reloads the store.
			startActivityForResult(intent, 212);
			break;
		// Toggles the bookmark. Removing deletes the row and restores the plain look. Adding
		// stores the store's parent category id (0 when none is found) with the current app id,
		// shows the bookmarked look and adds the store to the viewed list. The local helper is
		// closed before the update methods, which open their own.
		case R.id.store_bookmark_linear:
			DatabaseHelper helper = new DatabaseHelper(OptionalTourDetailActivity.this);
			SQLiteDatabase db = helper.getDatabase();
			BookMarkDao bookmarkDao = 
				new BookMarkDao(db);
			if (isBookmarked()) {
				bookmarkDao.deleteByStoreId(storeId);
				helper.closeDatabase();
				// Set unbookmarked
				updateUnbookmarkedState();
				
			} else {
				StoreDao2 storeDao = 
					new StoreDao2(db);
				Cursor catCsr = storeDao.getStoreCategoryParent(storeId);
				catCsr.moveToFirst();
				int catId = 0;
				if (catCsr.getCount() > 0)
					catId = catCsr.getInt(0);
				catCsr.close();
				bookmarkDao.insert(catId, 0, storeId, 0,
						application.getNumberPreference("CurrentAppId"));
				System.out.println("category_id = " + catId);
				helper.closeDatabase();
				// Set bookmarked
				updateBookmarkedState();
				recordViewedStore();
			}
			
			break;
		// Inflates the booking panel and keeps only the channels that can work: mail needs a mail
		// client and a city address, and the messaging app needs the app and an agency id. When
		// both are hidden, the panel is not added and a message is picked instead. An address
		// present means no mail client; otherwise an agency id present means the app is missing;
		// otherwise booking is unavailable.
		case R.id.book_btn:
			LayoutInflater inflater_book = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			bookPanel = inflater_book.inflate(R.layout.optional_tour_book,
					(ViewGroup) findViewById(R.id.optional_tour_book));
			bookWithLayout = (LinearLayout) bookPanel
					.findViewById(R.id.book_with_layout);
			TextView optionalWith = (TextView) bookPanel
					.findViewById(R.id.optional_tour_book_with_text);
			LinearLayout mailLayout = (LinearLayout) bookPanel
					.findViewById(R.id.optional_tour_book_mail_layout);
			TextView mailText = (TextView) bookPanel
					.findViewById(R.id.optional_tour_book_mail_text);
			LinearLayout lineLayout = (LinearLayout) bookPanel
					.findViewById(R.id.optional_tour_book_line_layout);
			optionalWith.setText(AppUtils.getLocalizedString(context, "optional_tour_detail_book_with_", lang));
			mailText.setText(AppUtils.getLocalizedString(context, "optional_tour_detail_book_mail_", lang));
			
			if(!isEmailClientAvailable() || getMailAddress().equals(""))
				mailLayout.setVisibility(View.GONE);
			else
				mailLayout.setOnClickListener(this);
			
			if(!isLineInstalled() || getLineCityCode().equals(""))
				lineLayout.setVisibility(View.GONE);
			else
				lineLayout.setOnClickListener(this);
			if(mailLayout.getVisibility()==View.GONE &&
					lineLayout.getVisibility()==View.GONE){
				String message ="";
				if(!getMailAddress().equals(""))
					message = AppUtils.getLocalizedString(context, "optional_tour_detail_nomail_alert_", lang);
				else if(!getLineCityCode().equals(""))
					message = AppUtils.getLocalizedString(context, "optional_tour_detail_line_alert_", lang);
				else
					message = AppUtils.getLocalizedString(context, "optional_tour_detail_booking_unavailable_alert_", lang);
				AppUtils.showMessageDialog(message, context);
				break;
			}
				
			// Making the panel clickable sends its taps to onClick and keeps them from reaching
			// the views beneath. The panel fades in while the inner layout slides up, both over
			// 300 ms.
			bookPanel.setOnClickListener(this);
			bookPanel.setClickable(true);
			mainLayout.addView(bookPanel);
			Animation liftAnimation = AnimationUtils.loadAnimation(this,
					R.anim.abc_slide_in_bottom);
			liftAnimation.setDuration(300);
			liftAnimation.setFillBefore(true);
			
			Animation appearAnimation = AnimationUtils.loadAnimation(this,
					R.anim.abc_fade_in);
			appearAnimation.setDuration(300);
			appearAnimation.setFillAfter(true);
			
			bookPanel.setVisibility(View.VISIBLE);
			bookPanel.startAnimation(appearAnimation);
			
			bookWithLayout.setVisibility(View.VISIBLE);
			bookWithLayout.startAnimation(liftAnimation);
			
			break;
		// Request code 211: on RESULT_OK, onActivityResult reloads the store.
		case R.id.store_review_linear:
			Intent intent_to_comment = new Intent();
			intent_to_comment.setClass(this, AddCommentActivity.class);
			intent_to_comment.putExtra("LCO_Store_id", storeId);
			startActivityForResult(intent_to_comment, 211);
			break;
		// Opens the full information screen for this store id.
		case R.id.store_address_relative:
			Intent intent_to_more_info = new Intent();
			intent_to_more_info.setClass(this, StoreMoreInfoActivity.class);
			intent_to_more_info.putExtra("LCO_Store_id", storeId);
			startActivity(intent_to_more_info);
			break;
		// The URL and facebook buttons behave the same way. An empty link shows an alert, and no
		// network shows a dismissible alert. Otherwise the link opens with ACTION_VIEW under
		// request code 211. Analytics events are sent whether or not the network was available.
		case R.id.store_url_btn:
			if (websiteUrl.equals(""))
				AppUtils.showMessageDialog(lang.equals("001") ? (String)getText(R.string.store_url_alert_jp) : 
					(String)getText(R.string.store_url_alert_en), context);
			else {
				try {
					if (AppUtils.isNetworkAvailable(context)) {
						startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse(websiteUrl)), 211);
					} else {
						String message = lang.equals("001") ? 
								(String)getText(R.string.slide_network_alert_jp) : 
									(String)getText(R.string.slide_network_alert_en);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(message)
								.setPositiveButton(
										getResources().getString(
												R.string.general_ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												arg0.cancel();
											}
										});
						builder.show();
					}
					sendStoreEvents();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.store_facebook_btn:
			if (facebookUrl.equals(""))
				AppUtils.showMessageDialog(lang.equals("001") ? (String)getText(R.string.store_facebook_alert_jp) : 
					(String)getText(R.string.store_facebook_alert_en), context);
			else {
				try {
					if (AppUtils.isNetworkAvailable(context)) {
						// Open it in a browser
						startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse(facebookUrl)), 211);
					} else {
						String message = lang.equals("001") ? 
								(String)getText(R.string.slide_network_alert_jp) : 
									(String)getText(R.string.slide_network_alert_en);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(message)
								.setPositiveButton(
										getResources().getString(
												R.string.general_ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												arg0.cancel();
											}
										});
						builder.show();
					}
					sendStoreEvents();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		// Opens the review list only when the store has at least one comment row. Otherwise a
		// localized alert says there are none.
		case R.id.store_all_review_btn:
			DatabaseHelper sqLiteHelper2 = new DatabaseHelper(this);
			CommentDao commentDao = 
				new CommentDao(sqLiteHelper2.getDatabase());
			Cursor epsrCsr5 = commentDao.getCommentTexts(storeId);
			epsrCsr5.moveToLast();
			Log.i("OptionalTourActivity", "There are " + epsrCsr5.getCount()
					+ " Rating with Comments ");
			// If there is no comment, display the message
			if (epsrCsr5.getCount() == 0) {
				AppUtils.showMessageDialog(lang.equals("001") ? (String)getText(R.string.store_review_alert_jp) : 
					(String)getText(R.string.store_review_alert_en), context);
			} else {
				Intent intent_to_all_review = new Intent();
				intent_to_all_review.setClass(this, StoreCommentActivity.class);
				intent_to_all_review.putExtra("LCO_Store_id", storeId);
				startActivity(intent_to_all_review);
			}
			epsrCsr5.close();
			sqLiteHelper2.closeDatabase();
			break;
			// **********************************Share Page Action***********************************//
		case R.id.share_img:
			// The share overlay is only shown or hidden; tapping its grey background hides it
			// again.
			shareBgLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.share_grey_bg_relative:
			shareBgLayout.setVisibility(View.GONE);
			break;
		case R.id.share_email_relative:
			// Get shared email text
			try {
				// Sends the share text as plain mail through a chooser. If starting it throws, the
				// "No email client" alert is shown.
				String emailMesssage = buildShareText();
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent
						.putExtra(android.content.Intent.EXTRA_SUBJECT, storeName);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						emailMesssage);
				startActivity(Intent
						.createChooser(emailIntent, "Send mail..."));
			} catch (Exception e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No email client is installed!")

				.setNegativeButton(
						getResources().getString(R.string.general_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
			break;
		case R.id.share_line_relative:
			// Shares the whole share text through the messaging app's URI scheme, URL-encoded as
			// UTF-8. Without the app an alert is shown instead.
			if(isLineInstalled()){
				Intent intent_line = new Intent();
				intent_line.setAction(Intent.ACTION_VIEW);
				String shareMessage = buildShareText();
				String lineT = "";
				try {
					lineT = URLEncoder.encode(shareMessage, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				intent_line.setData(Uri.parse("line://msg/text/" + lineT));
				startActivity(intent_line);
			}else{
				showLineAlert();
			}
			break;
		case R.id.feature_btn:
			// Opens the feature screen under request code 211, then sends the store analytics
			// events.
			try {
				Intent i = new Intent(OptionalTourDetailActivity.this,
						FeatureDetailActivity.class);
				i.putExtra("store_id", storeId);
				i.putExtra("from_store", true);
				startActivityForResult(i, 211);
				sendStoreEvents();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.coupon_btn:
			// There are three paths. A user who already has the coupon goes straight to
			// CouponActivity. A stored pin of "0000" is checked at once with that pin. Any other
			// pin, including an empty one when no valid local coupon exists, opens the pin dialog.
			System.out.println("stateCoupon------:" + hasCoupon);
			if (hasCoupon) {
				Intent itent = new Intent(OptionalTourDetailActivity.this,
						CouponActivity.class);
				Bundle b = new Bundle();
				b.putInt("LCO_Store_id", storeId);
				b.putString("nameStore", storeName);
				b.putInt("couponId", couponId);
				b.putString("couponInfo", couponInfo);
				System.out.println("myCouponInfo---------:" + couponInfo);
				b.putString("couponImage", couponImage);
				b.putString("couponExpiry", couponExpiry);
				b.putString("couponInfoToShow", couponInfoToShow);
				itent.putExtras(b);
				startActivityForResult(itent, 211);
			} else {
				if (pinCode.equals("0000")) {
					new PinCheckTask(pinCode).execute("");
				} else {
					// show dialog enter pin code
					showPinDialog();
				}
			}

			break;
		case R.id.store_back:
			// Coming from the optional tour list, back is handled by onBackPressed, which returns
			// the store id and rating. Coming from the map, RESULT_CANCELED with the store id is
			// returned. Otherwise the result is RESULT_OK with no data.
			if(this.getIntent().getBooleanExtra("FromOptionalTourActivity", false)){
				onBackPressed();
			}else{
				if (mapToDetail.equals("map_to_detail")) {					
					Intent intent_from_detail_to_map = new Intent();
					intent_from_detail_to_map.putExtra("LCO_Store_id", storeId);
					intent_from_detail_to_map.putExtra("storeOrLCO_Store",
							"LCO_Store");
					setResult(RESULT_CANCELED, intent_from_detail_to_map);
					finish();
					
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Verify the entered pin code against the local coupon and
	 * register the coupon use on the server.
	 */
	class PinCheckTask extends AsyncTask {
		/**
		 * The pin to check: the four box texts joined, or the stored "0000" pin.
		 */
		private String code;
		public PinCheckTask(String code){
			this.code = code;
		}
		/**
		 * Result codes: "" means there is no valid local coupon or the pin is wrong. "0" means the
		 * pin is right but Account_ID is 0 or the request failed. Otherwise parseStatus gives "1"
		 * for a server status of OK and "0" for anything else. The database reads here run on the
		 * background thread.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			CouponBean couponLoad = loadCoupon();
			boolean check;
			if (couponLoad == null) {
				check = false;
			} else {
				String pin = couponLoad.getPinCode();
				check = code.equals(pin);
			}
			String result;
			if (check) {
				int acountId = application.getIntPreference("Account_ID");
				if (acountId == 0)
					result = "0";
				else {
					try {

						int couponId_ = couponLoad.getId();
						// requestCouponUse returns a plain sentence instead of JSON when the
						// connection fails, and parseStatus then cannot parse it and yields "0".
						result = requestCouponUse(acountId + "", couponId_ + "");
						result = parseStatus(result);
					} catch (Exception e) {
						e.printStackTrace();
						result = "0";
					}
				}
			} else
				result = "";
			return result;
		}

		/**
		 * Only an empty result counts as an invalid pin. Both "0" and "1" record a got-coupon row,
		 * with the result passed as its pin argument, and open CouponActivity under request code
		 * 213. On RESULT_OK from that screen, the store is reloaded and the coupon checked again.
		 */
		@Override
		protected void onPostExecute(Object object) {
			String result = (String) object;
			Intent itent;
			if (result == null || result.equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(AppUtils.getLocalizedString(
						context, "store_message_pincode_invalid_", lang))
				.setPositiveButton(getResources().getString(R.string.general_ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.cancel();
									}
								});
				builder.show();
				

			}
			else {
				//show coupon
				CouponBean couponLoad = loadCoupon();
				saveCouponUsage(couponLoad, result);
				itent = new Intent(OptionalTourDetailActivity.this,
						CouponActivity.class);
				Bundle b = new Bundle();
				b.putInt("LCO_Store_id", storeId);
				b.putString("nameStore", storeName);
				b.putInt("couponId", couponId);
				b.putString("couponInfo", couponInfo);
				b.putString("couponImage", couponImage);
				b.putString("couponExpiry", couponExpiry);
				b.putString("couponInfoToShow", couponInfoToShow);
				itent.putExtras(b);
				startActivityForResult(itent, 213);				

			}
			
			// The progress dialog is always dismissed. The pin dialog exists only when the pin was
			// typed, so the "0000" path, which never shows it, skips dismissing it.
			dialog.dismiss();
			if(!code.equals("0000"))
				dialogCoupon.dismiss();
		}

		/**
		 * Creates the progress dialog on the UI thread and stores it in the shared dialog field,
		 * which CouponTask also uses.
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(AppUtils.getLocalizedString(
					context, "general_loading_", lang));
			dialog.show();

		}

	}

	/**
	 * Save info on coupon used by user.
	 */
	public void saveCouponUsage(CouponBean b, String pinCode) {
		// Inserts a got-coupon row holding the coupon and store ids, the current account id as
		// text, the given pin value, the store name and the app id. b must not be null.
		int currentAppId = application.getIntPreference("Account_ID");
		DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
		SQLiteDatabase db = sqLiteHelper.getDatabase();
		GotCouponDao gotCouponDao = 
			new GotCouponDao(db);
		gotCouponDao.insertCoupon(b.getId(), b.getStoreId(),
				currentAppId + "", pinCode, storeName, appId);
		sqLiteHelper.closeDatabase();
	}

	/**
	 * Load simple info in Store activity.
	 * @param cityCode
	 * @param lang
	 */
	@SuppressWarnings("deprecation")
	public void loadStore(String cityCode, String lang) {
		// Load Store Information for display
		DatabaseHelper sqLiteHelper = new DatabaseHelper(this);
		// Reads the detail row for storeId by column position and fills the fields and views. A
		// missing row sets the text fields to empty, while categoryId and areaId keep their old
		// values. It also decodes and scales the images, sets the category line, hides empty link
		// buttons, shows the review button only when comments exist, and loads the rating.
		// onActivityResult calls it again after child screens return.
		SQLiteDatabase database = sqLiteHelper.getDatabase();
		StoreDao2 storeDao2 = 
			new StoreDao2(database);
		Cursor csr = storeDao2.getStoreDetail(storeId);
		csr.moveToFirst();
		System.out.println("test_id_lco = " + storeId);
		System.out .println("cursor = " + csr.getCount());
		
		if (csr.getCount() > 0) {
			storeName = csr.getString(0);
			imagePaths = csr.getString(1);
			overview = csr.getString(2);
			spotInfo = csr.getString(3);
			coordinate = csr.getString(4);
			facebookUrl = csr.getString(6);
			websiteUrl = csr.getString(7);
			featureId = csr.getString(11);
			categoryId = csr.getInt(12);
			areaId = csr.getInt(13);
		} else {
			storeName = "";
			imagePaths = "";
			overview = "";
			spotInfo = "";
			coordinate = "";
			facebookUrl = "";
			websiteUrl = "";
			featureId = "";
		}
		csr.close();
        // For the address text, CR LF pairs are removed, and text that contains both < and > has
        // every tag stripped.
        if(!spotInfo.equals("null") || spotInfo.length()>5){
			try {
				spotInfo =spotInfo.replaceAll("\\r\\n", "");
				if (spotInfo.contains("<") && spotInfo.contains(">")) {
					addressText.setText(spotInfo.replaceAll("<[^>]*>", ""));
				} else {
					addressText.setText(spotInfo);
				}
		        // After layout, text longer than four lines is cut at the end of the fourth line
		        // minus three characters, and "..." is appended. For example, if the fourth line
		        // ends at offset 120, the text becomes characters 0 to 116 plus "...". The
		        // listener removes itself first, so the setText below does not run it again.
		        addressText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		            @Override
		            public void onGlobalLayout() {
		                // Ensure you call it only once :
		                ViewTreeObserver obs = addressText.getViewTreeObserver();
		                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		            		obs.removeGlobalOnLayoutListener(this);
		                else
		            		obs.removeOnGlobalLayoutListener(this);
		                // Cut the text to four lines
		                if(addressText.getLineCount()>4){
		                	Log.d("","Line["+addressText.getLineCount()+"]"+addressText.getText());
		                	int endIndex = addressText.getLayout().getLineEnd(3);
		                	String newText =  addressText.getText().subSequence(0, endIndex-3)+"...";
		                	addressText.setText(newText);
		                	Log.d("","NewText:"+newText);
		                }
		            }
		        });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An overview that contains tags is rendered as HTML with clickable links; plain text is
		// shown as it is. The text "null" leaves the view unchanged.
		if (!overview.equals("null")) {
			try {
				if (overview.contains("<") && overview.contains(">")) {
					descriptionText.setText(Html.fromHtml(overview));
					  descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					descriptionText.setText(overview);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		storeNameText.setText(storeName);
		// Drops the store name to 12sp when it wraps past two lines after layout.
		storeNameText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                ViewTreeObserver obs = addressText.getViewTreeObserver();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            		obs.removeGlobalOnLayoutListener(this);
                else
            		obs.removeOnGlobalLayoutListener(this);
                // Shrink the store name when it takes more than two lines
                if(storeNameText.getLineCount()>2){
                	storeNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }
            }
        });

		Log.i("store_summary", overview);
		Log.i("store_detail", spotInfo);
		Log.e("LCO_STORE", imagePaths);

		// Get all imagepaths to display.
		String[] pathSplit = imagePaths.split(",");
		// Get the Count of how many paths we are loading
		int pathCount = pathSplit.length;
		// Splitting an empty imagePaths still yields one empty element, so the loop runs once and
		// decodes the bare directory path. Each path is joined to the directory for the city and
		// language. A file that fails to decode leaves a null bitmap, which is passed to
		// bitmapToDrawable as null.
		Bitmap bitmapDisplay = null;
		String pathPrefix;
		String path;
		if (pathCount > 0) {
			// Both arrays are replaced on every load, and the same index holds the bitmap and
			// drawable of one image.
			myBitmap = new Bitmap[pathCount];
			drawables = new Drawable[pathCount];
			for (int i = 0; i < pathCount; i++) {
				bitmapDisplay = null;
				pathPrefix = new TravelDoorConstants().getStoreDirectory(
						cityCode, lang);
				path = pathPrefix + pathSplit[i];
				Log.e("StoreActivity", "path : " + path);
				myBitmap[i] = BitmapFactory.decodeFile(path);
				if (myBitmap[i] != null) {
					//Set Coordinates and scale the image with the correct proportion
					bitmapDisplay = scaleBitmapToFit(myBitmap[i]);
				}
				drawables[i] = AppUtils.bitmapToDrawable(getResources(), bitmapDisplay);
			}
		}
		// Get Tag Information
		CategoryDao categoryDao = new CategoryDao(database);
		// The category line is the parent's column 1, a full-width space, then column 0. If
		// reading column 1 throws, only column 0 is shown. Without a parent row, the category view
		// is left alone and categoryName stays empty for sharing.
		Cursor parentCsr = categoryDao.findParentInfo(categoryId);
		parentCsr.moveToFirst();
		categoryName = "";
		System.out.println("test_id_lco = " + storeId);
		System.out .println("cursor = " + csr.getCount());
		if (parentCsr.getCount() > 0) {
			try {
				categoryName = parentCsr.getString(1) + "　";

			} catch (Exception e) {
				e.printStackTrace();
			}
			categoryName += parentCsr.getString(0);
			categoryText.setText(categoryName);
		}
		parentCsr.close();
		// Hides the link buttons whose URL is empty.
		if (websiteUrl.equals("")) {
			urlButton.setVisibility(View.GONE);
		}
		if (facebookUrl.equals("")) {
			facebookButton.setVisibility(View.GONE);
		}
		// allReviewBtn 
		CommentDao commentDao = 
			new CommentDao(database);
		// This cursor only decides whether the all-reviews button is shown: hidden with no rows,
		// visible otherwise.
		Cursor epsrCsr5 = commentDao.getCommentTexts(storeId);
		epsrCsr5.moveToLast();
		if (epsrCsr5.getCount() == 0) {
			allReviewButton.setVisibility(View.GONE);
		}else{
			allReviewButton.setVisibility(View.VISIBLE);
		}
		epsrCsr5.close();

		loadRating();
		sqLiteHelper.closeDatabase();
	}
	/**
	 * Display the pin dialog of coupon.
	 */
	public void showPinDialog() {
		// Builds an untitled dialog from the pin layout and keeps its four boxes in fields so
		// onKey can move focus among them. The hint line shows the store's pin hint from getPin.
		// OK joins the box texts in order, so "1","2","3","4" gives "1234", and runs PinCheckTask.
		// The dialog stays open until that task finishes, and Cancel just dismisses it.
		dialogCoupon = new Dialog(context);
		dialogCoupon.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogCoupon.setContentView(R.layout.pin);
		
		TextView dialogTitle = (TextView)dialogCoupon.findViewById(R.id.pin_text_title);
		TextView pinTextTop = (TextView) dialogCoupon.findViewById(R.id.pin_text1);
		TextView pinTextHint = (TextView)  dialogCoupon.findViewById(R.id.pin_text2);
		Button okButton = (Button)  dialogCoupon.findViewById(R.id.pin_btn1);
		Button cancelButton = (Button) dialogCoupon.findViewById(R.id.pin_btn2);
		
		dialogTitle.setText(AppUtils.getLocalizedString(context, "store_info_inputpincode_", lang));
		pinTextTop.setText(AppUtils.getLocalizedString(context, "store_info_pincode_top_msg_", lang));
		okButton.setText(getResources().getString(R.string.general_ok));
		cancelButton.setText(AppUtils.getStringResourceIdForLang(context, "general_cancel_", lang));
		
		pinEdit1 = (EditText) dialogCoupon.findViewById(R.id.pin_edit_text1);
		pinEdit2 = (EditText) dialogCoupon.findViewById(R.id.pin_edit_text2);
		pinEdit3 = (EditText) dialogCoupon.findViewById(R.id.pin_edit_text3);
		pinEdit4 = (EditText) dialogCoupon.findViewById(R.id.pin_edit_text4);
		pinEdit1.setOnKeyListener(this);
		pinEdit2.setOnKeyListener(this);
		pinEdit3.setOnKeyListener(this);
		pinEdit4.setOnClickListener(this);
		
		pinTextHint.setText(getPin());
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogCoupon.dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text1 = pinEdit1.getText().toString();
				String text2 = pinEdit2.getText().toString();
				String text3 = pinEdit3.getText().toString();
				String text4 = pinEdit4.getText().toString();
				String code = text1 + text2 + text3 + text4;
				new PinCheckTask(code).execute("");
			}
		});
		dialogCoupon.show();
	}

	/**
	 * Get local coupon (from db) for the store id
	 * @return coupon, or null when there is none or it has expired
	 */
	public CouponBean loadCoupon() {
		// Reads the first coupon row for this store and app id and builds a CouponBean from its
		// eleven columns. Expiry and today, both yyyy-MM-dd, lose their dashes and are compared as
		// eight-digit numbers, which follows calendar order. An expiry equal to today or earlier
		// gives null, as does any parse error. Runs on the UI thread and on PinCheckTask's
		// background thread.
		CouponBean coupon = null;
		DatabaseHelper sqLiteHelper = new DatabaseHelper(this);
		CouponDao couponDao = 
			new CouponDao(sqLiteHelper.getDatabase());
		Cursor csr = couponDao.getCouponsByStore(storeId, appId);
		if (csr.getCount() > 0) {
			try {
				csr.moveToFirst();
				int id = csr.getInt(0);
				String store_id = csr.getString(1);
				String pin = csr.getString(2);
				String expire = csr.getString(3);
				String viewFlow_id = csr.getString(4);
				String x = csr.getString(5);
				String y = csr.getString(6);
				String path = csr.getString(7);
				String info = csr.getString(8);
				int stt = csr.getInt(9);
				String infoToShow = csr.getString(10);

				csr.close();
				sqLiteHelper.closeDatabase();
				coupon = new CouponBean(id, store_id, pin, expire, viewFlow_id, x, y,
						path, info, stt, infoToShow);
				long expire2 = Long.parseLong(expire.replaceAll("-", ""));
				long timeNow = Long.parseLong(getToday().replaceAll("-", ""));
				Log.e("TIME", "expire : " + expire2 + " current : " + timeNow);
				if (expire2 <= timeNow) {
					coupon = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				coupon = null;
			}

		} else {
			csr.close();
			sqLiteHelper.closeDatabase();
		}

		return coupon;
	}
	/**
	 * Get today date.
	 * @return String
	 */
	public String getToday() {
		// Formats the current time in the device's default time zone as yyyy-MM-dd, the format
		// loadCoupon compares against.
		Calendar myCalendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(myCalendar.getTime());
		return today;
	}
	/**
	 * Load user coupon
	 * @return Coupon
	 */
	public Coupon loadCouponUser() {
		// Returns the got-coupon row for this store, the current account and the app id, or null
		// when the user has none; CouponTask sets hasCoupon from a non-null result. Column 0 must
		// hold a numeric string, since it goes through Integer.parseInt.
		DatabaseHelper sqLiteHelper = new DatabaseHelper(OptionalTourDetailActivity.this);
		SQLiteDatabase database = sqLiteHelper.getDatabase();
		GotCouponDao gotCouponDao = 
			new GotCouponDao(database);
		Cursor csr = gotCouponDao.queryByStoreUserApplication(storeId,
				application.getIntPreference("Account_ID"), appId);
		Coupon coupon = null;
		if (csr.getCount() > 0) {
			csr.moveToFirst();
			String gotCoupon = csr.getString(0);
			String infoGotCoupon = csr.getString(1);
			String nameStore = csr.getString(2);
			String expireDate = csr.getString(3);
			String pinCode = csr.getString(4);
			int couponId = csr.getInt(5);
			csr.close();
			sqLiteHelper.closeDatabase();

			coupon = new Coupon(Integer.parseInt(gotCoupon), infoGotCoupon,
					nameStore, expireDate, pinCode, couponId);
		} else {
			csr.close();
			sqLiteHelper.closeDatabase();
		}
		return coupon;

	}

	/**
	 * Parse coupon information by appid.
	 * @param strServer
	 * @param appIdView
	 * @return CouponBean
	 */
	public CouponBean parseCoupon(String strServer, String appIdView) {
		// The "Coupon_data" value is a JSON string that is parsed a second time as the coupon
		// object. An empty value returns null, and so does any missing required key, since
		// JSONException is caught. coupon_info_to_show is optional and defaults to empty.
		// appIdView fills the bean's application id.
		CouponBean coupon = null;
		try {
			JSONObject jsonObject = new JSONObject(strServer);
			String strCoupon = jsonObject.getString("Coupon_data");
			if (strCoupon != null && !strCoupon.equals("")) {
				JSONObject jsonObjectCoupon = new JSONObject(strCoupon);
				int couponId = jsonObjectCoupon.getInt("id");
				String storeId = jsonObjectCoupon.getString("store_id");
				String couponImage = jsonObjectCoupon.getString("coupon_image");
				String couponInfo = jsonObjectCoupon.getString("coupon_info");
				String expireDate = jsonObjectCoupon.getString("expire_date");
				String pin = jsonObjectCoupon.getString("pin_code");
				int point = jsonObjectCoupon.getInt("point");
				String insertedDate = jsonObjectCoupon
						.getString("inserted_date");
				String updatedDate = jsonObjectCoupon.getString("updated_date");
				String couponInfoToShow="";
				try{
					if(jsonObjectCoupon.has("coupon_info_to_show"))
						couponInfoToShow = jsonObjectCoupon
							.getString("coupon_info_to_show");
				}catch(Exception e){
					e.printStackTrace();
				}
				coupon = new CouponBean(couponId, storeId, pin, expireDate,
						appIdView, insertedDate, updatedDate, couponImage,
						couponInfo, point, couponInfoToShow);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return coupon;
	}
	/**
	 * Extract the status from the server response.
	 * @param response
	 * @return "1" when the status is OK, otherwise "0"
	 */
	public String parseStatus(String response) {
		// Returns "1" only when the body parses as JSON and its "Status" is exactly "OK". A
		// missing key, invalid JSON or any other status gives "0".
		String result = "0";
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.getString("Status").equals("OK")) {
				result = "1";
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * Register the use of a coupon on the server.
	 * @param userId
	 * @param couponIdText
	 * @return String
	 */
	public String requestCouponUse(String userId, String couponIdText) {
		// Posts user_id and coupon_id as multipart text fields to the add-point URL and returns
		// the response body, or empty when the response has no entity. Connection and protocol
		// failures return a fixed sentence rather than JSON. The network I/O blocks, and the only
		// caller is PinCheckTask's background thread.
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		String url = ServerUrls.addPointUrl;
		HttpPost httpPost = new HttpPost(url);

		MultipartEntity entity = new MultipartEntity();
		try {

			entity.addPart("user_id", new StringBody(userId));
			entity.addPart("coupon_id", new StringBody(couponIdText));
			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {

				result = AppUtils.readStream(resEntity.getContent());
				System.out.println("add point-----========:" + result);
			}

		} catch (ClientProtocolException e) {
			result = "you must check internet or server again";
		} catch (IOException e) {
			result = "you must check internet or server again";
		}
		return result;
	}


	/**
	 * Check whether the current store is bookmarked.
	 * @return boolean
	 */
	public boolean isBookmarked() {
		// True when at least one bookmark row exists for storeId.
		DatabaseHelper sqLiteHelper = new DatabaseHelper(this);
		BookMarkDao bookmarkDao = 
			new BookMarkDao(sqLiteHelper.getDatabase());

		Cursor csr = bookmarkDao.findByStoreId(storeId);
		csr.moveToFirst();
		boolean result = false;
		if (csr.getCount() > 0) {
			result = true;
		}
		csr.close();
		sqLiteHelper.closeDatabase();

		return result;
	}
	/**
	 * Initiate views
	 */
	public void initViews(){
		// Binds the views, makes this activity their click listener, and applies the default
		// action-row look and texts in the current language. storeId and lang must already be set,
		// since the map button is greyed from the store's coordinate column and the texts depend
		// on lang. The bookmark look is applied last, so it overrides the default red icon set
		// above.
		storeViewFlow = (ViewFlow) findViewById(R.id.store_viewflow);
		couponButton = (Button) findViewById(R.id.coupon_btn);
		featureButton = (Button) findViewById(R.id.feature_btn);
		goToMapLayout = (LinearLayout) findViewById(R.id.store_go_to_map_linear);
		bookmarkLayout = (LinearLayout) findViewById(R.id.store_bookmark_linear);
		reviewLayout = (LinearLayout) findViewById(R.id.store_review_linear);
		addressLayout = (RelativeLayout) findViewById(R.id.store_address_relative);
		urlButton = (Button) findViewById(R.id.store_url_btn);
		facebookButton = (Button) findViewById(R.id.store_facebook_btn);
		allReviewButton = (Button) findViewById(R.id.store_all_review_btn);
		shareBgLayout = (RelativeLayout) findViewById(R.id.share_grey_bg_relative);
		shareEmailLayout = (LinearLayout) findViewById(R.id.share_email_relative);
		shareLineLayout = (LinearLayout) findViewById(R.id.share_line_relative);
		backButton = (ImageView) findViewById(R.id.store_back);
		shareImage = (ImageView) findViewById(R.id.share_img);

		mapIcon = (ImageView) findViewById(R.id.store_map_icon);
		bookmarkIcon = (ImageView) findViewById(R.id.store_bookmark_icon);
		reviewIcon = (ImageView) findViewById(R.id.store_review_icon);
		mainLayout = (RelativeLayout) findViewById(R.id.store_ml);
		storeNameText = (TextView)findViewById(R.id.store_text);
		categoryText = (TextView) findViewById(R.id.store_category_text);
		goToMapText = (TextView) findViewById(R.id.store_go_to_map_text);
		bookmarkText = (TextView) findViewById(R.id.store_bookmark_text);
		reviewText = (TextView) findViewById(R.id.store_review_text);
		addressText = (TextView) findViewById(R.id.store_address_text);
		descriptionText = (TextView) findViewById(R.id.store_description_text);
		shareEmailText = (TextView) findViewById(R.id.share_email_text);
		shareLineText = (TextView) findViewById(R.id.share_line_text);
		
		backButton.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		couponButton.setOnClickListener(this);
		featureButton.setOnClickListener(this);
		goToMapLayout.setOnClickListener(this);
		bookmarkLayout.setOnClickListener(this);
		reviewLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		urlButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		allReviewButton.setOnClickListener(this);
		shareBgLayout.setOnClickListener(this);
		shareEmailLayout.setOnClickListener(this);
		shareLineLayout.setOnClickListener(this);

		mapIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.store_icon_map_red));
		bookmarkIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.store_icon_bookmark_red));
		reviewIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.store_icon_writereview_red));
		// Grey out the map button when the store has no coordinate
		DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
		LcoStoreDao loStoreDao = 
			new LcoStoreDao(sqLiteHelper.getDatabase());
		Cursor epsrCsr = loStoreDao.queryStoreById(storeId);
		if (epsrCsr.getCount() > 0) {
			epsrCsr.moveToFirst();
			// Column 8 is the same coordinate column the map click reads. An empty value only
			// greys the button; the click still shows its own alert.
			if (epsrCsr.getString(8).equals("")) {

				goToMapLayout.setBackgroundColor(ContextCompat.getColor(
						this, R.color.store_button_grey));
				mapIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.store_icon_map_grey));
				goToMapText.setTextColor(ContextCompat.getColor(
						this, R.color.go_to_map_text_grey));

			}
		}
		epsrCsr.close();
		sqLiteHelper.closeDatabase();
		
		// Setup the booking link
		RelativeLayout bookRelativeLayout = (RelativeLayout) findViewById(R.id.book_relative);
		// The booking section is always shown on this screen; its button opens the panel built in
		// the book_btn case.
		bookRelativeLayout.setVisibility(View.VISIBLE);
		
		Button bookButton = (Button)findViewById(R.id.book_btn);
		bookButton.setOnClickListener(this);
		
		if(lang.equals("001")){
			goToMapText.setText(getText(R.string.store_detail_go_to_map_jp));
			bookmarkText.setText(getText(R.string.store_detail_bookmark_jp));
			reviewText.setText(getText(R.string.store_detail_review_jp));
			urlButton.setText(getText(R.string.store_detail_url_jp));
			facebookButton.setText(getText(R.string.store_detail_facebook_jp));
			allReviewButton.setText(getText(R.string.store_detail_comment_jp));
			shareEmailText.setText(getText(R.string.store_detail_share_email_jp));
			shareLineText.setText(getText(R.string.store_detail_share_line_jp));
			bookButton.setText(getText(R.string.optional_tour_detail_book_jp));
		}else{
			goToMapText.setText(getText(R.string.store_detail_go_to_map_en));
			bookmarkText.setText(getText(R.string.store_detail_bookmark_en));
			reviewText.setText(getText(R.string.store_detail_review_en));
			urlButton.setText(getText(R.string.store_detail_url_en));
			facebookButton.setText(getText(R.string.store_detail_facebook_en));
			allReviewButton.setText(getText(R.string.store_detail_comment_en));
			shareEmailText.setText(getText(R.string.store_detail_share_email_en));
			shareLineText.setText(getText(R.string.store_detail_share_line_en));
			bookButton.setText(getText(R.string.optional_tour_detail_book_en));
		}
		
		shareBgLayout.setVisibility(View.GONE);
		// Set bookmarked
		updateBookmarkedState();
		// For one specific application package, the share icon is hidden and its click listener
		// removed. Other packages get the long-press hint.
		if (getApplicationContext().getPackageName().equalsIgnoreCase(
				"jp.otokuguide.android")) {
			shareImage.setVisibility(View.GONE);
			shareImage.setOnClickListener(null);
		} else {
			shareImage.setOnLongClickListener(shareLongClickListener);
		}
	}
	/**
	 * Get the pin text of the store shown in the pin dialog.
	 * @return String
	 */
	public String getPin() {
		// Returns the store's pin hint text for the pin dialog, or empty when the store row is
		// missing.
		DatabaseHelper sqLiteHelper = new DatabaseHelper(this);
		LcoStoreDao lcoStoreDao = 
			new LcoStoreDao(sqLiteHelper.getDatabase());
		Cursor pinCsr = lcoStoreDao.queryPinHintById(storeId);
		pinCsr.moveToFirst();
		String pin;
		if (pinCsr.getCount() > 0) {
			pin = pinCsr.getString(0);
			pinCsr.close();
			sqLiteHelper.closeDatabase();
		} else {
			pinCsr.close();
			sqLiteHelper.closeDatabase();
			pin = "";
		}
		return pin;
	}
	/**
	 * Send analytics events for the store, the language and the city.
	 */
	public void sendStoreEvents() {
		// Sends three events: the store id under the language, the language alone, and the city
		// code preference with the current app name. getCurrentAppName queries the database on
		// each call, so it runs twice here.
		String city = application.getStringPreferenceOrMinusOne("CityCode");
		sendEvent("store", lang, "" + storeId);
		sendEvent("language", lang, "");
		sendEvent("city", city, getCurrentAppName());
		Log.i("language", lang);
		Log.i("city", city);
		Log.i("LCO_Store_id", "" + storeId);
		Log.i("name", getCurrentAppName());
	}
	
	/**
	 * Update a coupon already saved in local db.
	 * @param coupon
	 */
	public void saveCoupon(CouponBean coupon) {
		// Overwrites the stored coupon row with every field of the bean, keeping the image name as
		// given. CouponTask uses this when a valid local coupon existed before the fetch.
		DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
		SQLiteDatabase db = sqLiteHelper.getDatabase();
		CouponDao couponDao = 
			new CouponDao(db);
		couponDao.updateCoupon(coupon.getId(), coupon.getStoreId(),
				coupon.getPinCode(), coupon.getExpireDate(),
				coupon.getApplicationId(), coupon.getInsertedDate(), coupon.getLastUpdatedDate(), coupon.getCouponImage(),
				coupon.getCouponInfo(), coupon.getCouponPoint(), coupon.getCouponInfoToShow());
		sqLiteHelper.closeDatabase();
	}

	/**
	 * Inserts a new coupon row after removeExtension strips the image name's extension. CouponTask
	 * uses this when no valid local coupon existed.
	 */
	public void updateCoupon(CouponBean coupon) {
		DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
		SQLiteDatabase db = sqLiteHelper.getDatabase();
		CouponDao couponDao = 
			new CouponDao(db);
		String imgName = new AppUtils().removeExtension(coupon.getCouponImage());
		Log.i("OptionalTourDetails", "CouponDAO: bean couponId "
				+ coupon.getId() + " bean got CouponInfo:"
				+ coupon.getCouponInfo());
		couponDao.insertCoupon(coupon.getId(), coupon.getStoreId(),
				coupon.getPinCode(), coupon.getExpireDate(),
				coupon.getApplicationId(), coupon.getInsertedDate(), coupon.getLastUpdatedDate(), imgName,
				coupon.getCouponInfo(), coupon.getCouponPoint(), coupon.getCouponInfoToShow());
		sqLiteHelper.closeDatabase();
	}

	/**
	 * The order of calls matters. The application object, cityCode, appId and lang are read first,
	 * and readIntentExtras sets storeId before initViews queries by it. computeScreenSize must
	 * come before loadStore, whose scaling needs the screen size, and loadStore fills featureId
	 * and drawables before updateFeatureButton and setupViewFlow. checkCoupon starts the network
	 * task, and the receiver registered last is unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.store);
		application = (DataApplication) getApplication();
		application.setReady(false);
		context = this;
		this.cityCode = application.getStringPreferenceOrMinusOne("CityCode");
		this.appId = application.getNumberPreference("CurrentAppId");
		this.appIdText = "" + application.getNumberPreference("CurrentAppId");
		lang = application.getCodePreference("lan");
		readIntentExtras();
		initViews();
		computeScreenSize();
		// Load the store info from local db
		loadStore(application.getStringPreferenceOrMinusOne("CityCode"), lang);
		updateFeatureButton();
		// Load coupon if any
		checkCoupon();
		// Show image
		setupViewFlow();	
		// Show Rating
		loadRating();
		
		sendStoreEvents();
		sendEvent("pages", TravelDoorConstants.screenOptionalTourDetail, "");
		// Notify BookMarkActivity after a delay
		scheduleBitmapRecycle();
		registerReceiver(bookmarkReceiver, storeActivityFilter);
	}
	@Override
	protected void onDestroy() {
		// Bitmaps are recycled after the superclass teardown, and the receiver registered in
		// onCreate is removed.
		super.onDestroy();
		recycleBitmaps();
		unregisterReceiver(bookmarkReceiver);
	}
	/**
	 * Fetch coupon information from server.
	 *
	 */
	class CouponTask extends AsyncTask {

		/**
		 * The local coupon loaded before the fetch, or null. It decides between an incremental and
		 * a full fetch, and between insert and update.
		 */
		private CouponBean coupon;

		public CouponTask(CouponBean coupon) {
			this.coupon = coupon;
		}

		/**
		 * With a local coupon, the fetch passes its store id and last-updated date; without one,
		 * it passes this storeId and an empty date. No network gives an empty response.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			System.out.println("LCO_Store_id  -coupon   = " + storeId);
			String result = "";
			if (AppUtils.isNetworkAvailable(context)) {
				if (coupon != null) {
					result = AppUtils.fetchCoupons(coupon.getStoreId(),
							coupon.getLastUpdatedDate());
				} else
					result = AppUtils.fetchCoupons(storeId
							+ "", "");
			}
			return result;
		}

		/**
		 * A response containing "Coupon_data" is parsed, and a null parse keeps the local coupon.
		 * A coupon not stored before is inserted, otherwise it is updated, and its fields fill the
		 * shared coupon fields and show the button. A response without that key, including the
		 * empty offline one, keeps the local coupon if there is one or hides the button. hasCoupon
		 * then shows whether the user already holds this store's coupon.
		 */
		@Override
		protected void onPostExecute(Object result) {
			String response = (String) result;
			CouponBean load = null;
			try {
				if (response.contains("Coupon_data")) {
					load = parseCoupon(response, appIdText);
					// An empty Coupon_data means nothing newer, so the stored coupon is kept.
					if (load == null) load = coupon;

					if (load != null) {

						if (coupon == null) {
							updateCoupon(load);
						} else
							saveCoupon(load);

						couponId = load.getId();
						couponImage = load.getCouponImage();
						couponExpiry = load.getExpireDate();
						couponInfo = load.getCouponInfo();
						couponInfoToShow = load.getCouponInfoToShow();
						couponButton.setVisibility(View.VISIBLE);
					} else {

						couponButton.setVisibility(View.GONE);
						couponButton.setOnClickListener(null);
					}

				} else {
					if (coupon == null) {
						couponButton.setVisibility(View.GONE);
						couponButton.setOnClickListener(null);
					} else {
						couponId = coupon.getId();
						couponImage = coupon.getCouponImage();
						couponExpiry = coupon.getExpireDate();
						couponInfo = coupon.getCouponInfo();
						couponInfoToShow = coupon.getCouponInfoToShow();
						couponButton.setVisibility(View.VISIBLE);
					}
				}
				Coupon coupon2 = loadCouponUser();
				hasCoupon = (coupon2 == null) ? false : true;
			
				// The dialog is dismissed on success and again in the catch, so a failed parse
				// does not leave the spinner up.
				dialog.dismiss();

			} catch (Exception e) {
				e.printStackTrace();
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading dialog, stored in the shared dialog field, before the fetch
			// starts.
			dialog = new ProgressDialog(context);
			dialog.setMessage(AppUtils.getLocalizedString(
					OptionalTourDetailActivity.this, "general_loading_", lang) +"...");
			dialog.show();
		}

	}
	/**
	 * Fetch coupon from server based on whether or not the store has a local coupon.
	 */
	public void checkCoupon() {
		// Loads the valid local coupon. When there is none, the call on null throws and pinCode
		// becomes empty, and that stored pin then decides what the coupon button does. The fetch
		// task always starts, with or without a local coupon.
		CouponBean coupon = loadCoupon();
		try {
			pinCode = coupon.getPinCode();
			Log.e("PIN", "pin code loaded, length " + pinCode.length());
		} catch (Exception e) {
			pinCode = "";
		}
		new CouponTask(coupon).execute("");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 211 (links, feature, review and opening an already held coupon) reloads the
		// store on RESULT_OK. Request 212 from the map reloads in every case, and on RESULT_OK it
		// first switches to the returned store id, which is -1 when absent. Request 213 from the
		// coupon screen reloads and checks the coupon again on RESULT_OK.
		switch (requestCode) {
		case 211:
			if (resultCode == RESULT_OK) {
				System.out.println("-----------onActivityResult-------------");
				loadStore(application.getStringPreferenceOrMinusOne("CityCode"), lang);
			}
			break;
		case 212:
			if (resultCode == RESULT_OK) {
				System.out.println("-----------onActivityResult-------------");
				int store_id = data.getIntExtra("LCO_Store_id", -1);
				storeId = store_id;
				loadStore(application.getStringPreferenceOrMinusOne("CityCode"), lang);
			} else
				loadStore(application.getStringPreferenceOrMinusOne("CityCode"), lang);

			break;
		case 213:
			if (resultCode == RESULT_OK) {
				System.out.println("-----------onActivityResult-------------");
				loadStore(application.getStringPreferenceOrMinusOne("CityCode"), lang);
				checkCoupon();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes one layer at a time: first the share overlay, then the booking panel. Only
		// when neither is open does it leave. Coming from the optional tour list, it returns
		// RESULT_OK with the store id and rating; otherwise it broadcasts "TopActivity_back" and
		// finishes.
		Log.i("","total child on back press"+mainLayout.getChildCount());
		if(shareBgLayout.getVisibility()==View.VISIBLE){
			shareBgLayout.setVisibility(View.GONE);
		}else if(bookPanel!=null){
			hideBookView();
		}else if(getIntent().getBooleanExtra("FromOptionalTourActivity", false)){
			Intent result = new Intent();
			result.putExtra("LCO_Store_id", storeId);
			result.putExtra("store_rating", rating);
			setResult(RESULT_OK, result);
			finish();
		}else{
			sendBroadcast(new Intent("TopActivity_back"));
			finish();
			super.onBackPressed();
		}
	}
	public String getCurrentAppName() {
		// Returns column 1 of the application row for the current app id, or empty when no row
		// matches.
		int appId = application.getNumberPreference("CurrentAppId");
		DatabaseHelper helper = new DatabaseHelper(context);
		ApplicationDao appDao = 
			new ApplicationDao(helper.getDatabase());
		Cursor appCsr = appDao.findById(appId);
		appCsr.moveToFirst();
		String appName = "";
		if (appCsr.getCount() > 0) {
			appName = appCsr.getString(1);
			appCsr.close();
			helper.closeDatabase();
		} else {
			appCsr.close();
			helper.closeDatabase();
		}
		return appName;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With more than one image, the scroll view is told not to intercept this gesture, so
		// horizontal swipes reach the image flow. Returning false leaves the event to the flow
		// itself. With zero or one image, the scroll view behaves as usual.
		if(drawables.length>1){
			storeScrollView.requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}
}
