/*
 * Shows the stores of one feature as a swipeable pager, one page per store with an image, a
 * description and a button that opens the store. onCreate reads the feature and store ids from the
 * intent and measures the screen. showFeatures then calls loadFeatures, which fills the shared
 * features list from the local database and picks the start page, before wrapping the list in
 * SwipeAdapter for the ViewFlow. Each swipe updates the title and the "n/total" counter and sends
 * a page event. Images are read from storage only when permission is granted, then sized by
 * scaleBitmap using the width and height computed in onCreate.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.FeatureBean;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.viewflow.ViewFlow;

import java.util.ArrayList;

public class FeatureSwipeDetailActivity extends SlideMenuTabActivity {
	private DataApplication appData;
	private DisplayMetrics metrics;
	private TextView titleView,countView;
	/**
	 * currentIndex is the start page chosen in loadFeatures, currentPosition follows swipes, and
	 * pageCount is the list size shown in the counter; a featureId of 0 means nothing is loaded.
	 */
	private int featureId=0,storeId=0,appId,currentIndex=0,pageCount=0,currentPosition=0,savedIndex=0;
	private String language;
	private ArrayList<FeatureBean> features;
	/**
	 * Set in onCreate before showFeatures; scaleBitmap reads screenWidth and imageHeight each time
	 * a page is bound.
	 */
	private int screenWidth,thumbWidth,imageHeight;
	private LinearLayout guideLayout;
	private ViewFlow viewFlow;
	SwipeAdapter adapter;
	
	// Scales the bitmap to the screen width; images taller than imageHeight are cut to it.
	private Bitmap scaleBitmap(Bitmap bitmap){
		Bitmap scaleBitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float wRatio = ((float)screenWidth)/((float)w);
		int finalHeight = (int) (wRatio*h);
		int topPadding = 0;
		// topPadding comes out negative, so the scaled image is shifted up by half the overflow
		// and its middle part is kept. Example: screenWidth 1080 and a 540x900 bitmap give wRatio
		// 2.0 and finalHeight 1800; with imageHeight 800, topPadding is -500, so scaled rows 500
		// to 1299 remain. Shorter images keep their scaled height with no offset.
		if(finalHeight>imageHeight){
			topPadding = (imageHeight-finalHeight)/2;
			finalHeight = imageHeight;
		}
		scaleBitmap = Bitmap.createBitmap(screenWidth, finalHeight, bitmap.getConfig());
		Canvas canvas = new Canvas(scaleBitmap);
	    Matrix transformation = new Matrix();
	    transformation.postScale(wRatio, wRatio);
	    transformation.postTranslate(0, topPadding);
	    canvas.drawBitmap(bitmap, transformation, null);
		return scaleBitmap;
	}
	
	/**
	 * Adapter that builds one page per FeatureBean for the ViewFlow.
	 */
	public class SwipeAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<FeatureBean> items;
		private Context context;
		FeatureBean currentItem;
		
		public SwipeAdapter(Context con, ArrayList<FeatureBean> items){
			inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			context=con;
			this.items=items;
		}
		
		@Override
		public int getCount() {
			// Any exception while reading the size, such as a null list, is printed and reported
			// as zero pages.
			int count=0;
			try {
				count=items.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * These views and currentItem are fields overwritten by every getView call, so they only
		 * hold the page bound last.
		 */
		private TextView goButton;
		private ImageView imageView;
		private TextView textView;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView=convertView;
			if(rowView==null){
				rowView=inflater.inflate(R.layout.feature_detail_item,null);
			}
			imageView = (ImageView) rowView.findViewById(R.id.feature_detail_image);
			goButton = (TextView) rowView.findViewById(R.id.feature_go_to_store_text);
			textView = (TextView) rowView.findViewById(R.id.feature_detail_text);
			currentItem=items.get(position);
			// The file path is the people directory for the stored city code and language, plus
			// the item's image name.
			if(AppUtils.hasStoragePermission(context)){
				String imageName=currentItem.getImage();
				TravelDoorConstants travelDoorConstants = new TravelDoorConstants(); 
				Bitmap bmp= BitmapFactory.decodeFile(travelDoorConstants.getPeopleDirectory(appData.getStringPreferenceOrMinusOne("CityCode"), appData.getCodePreference("lan"))+imageName);
				if(bmp!=null){
					imageView.setImageBitmap(scaleBitmap(bmp));
				}
			}
			// The type string comes from an int column (see loadFeatures), so parseInt does
			// not fail on it. Type 1 rows have no store to open.
			if(Integer.parseInt(currentItem.getDate())==1){
				goButton.setVisibility(View.GONE);
			}else{
				goButton.setVisibility(View.VISIBLE);
				// The store id goes in the view's tag, so the listener reads it from the clicked
				// view rather than from currentItem, which later getView calls replace.
				goButton.setTag(currentItem.getFeatureId());
				// mutate() gives this button its own drawable state, so the 44dp corners and 1dp
				// green stroke set here don't change other views sharing the same background.
				GradientDrawable drawable = (GradientDrawable) goButton.getBackground().mutate();
				drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,44, metrics));
				drawable.setStroke((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, metrics), ContextCompat.getColor(context, R.color.feature_go_to_store_green));
				drawable.invalidateSelf();
				goButton.setText(AppUtils.getLocalizedString(context, "feature_go_to_store_", language));
				goButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FeatureSwipeDetailActivity.this, StoreWithMapActivity.class);
						// The Integer tag set above is cast back to int, and fromFeatureStore is
						// sent as true along with the id.
						intent.putExtra("LCO_Store_id",(int) v.getTag());
						intent.putExtra("fromFeatureStore",true);
						startActivity(intent);
					}
				});
			}
			String text=currentItem.getDescription();
			// Text holding both angle brackets is rendered as HTML with clickable links; any other
			// text is set as is.
			if(text.contains("<") && text.contains(">")){
				textView.setText(Html.fromHtml(text));
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				textView.setText(text);
			}
			return rowView;
		}
		
	}
	
	private void showFeatures(){
		// Does nothing when feature_id was absent or 0. loadFeatures must run first, because it
		// sets currentIndex, which both the first title and the ViewFlow start page use.
		if(featureId!=0){
			loadFeatures();
			if(features!=null){
				pageCount=features.size();
				adapter=new SwipeAdapter(FeatureSwipeDetailActivity.this, features);
				titleView.setText(features.get(currentIndex).getTitle());
				// Captured in pixels once, before any swipe, so a short title restores the
				// original size after a long title has shrunk it.
				final float defaultTitleSize = titleView.getTextSize();
				viewFlow.setAdapter(adapter, currentIndex);
				viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {	
					@Override
					public void onSwitched(View view, int position) {
						String title = features.get(position).getTitle();
						// Titles over 20 characters drop to 14, which setTextSize(float) treats as
						// scaled pixels.
						if(title.length()>20){
							titleView.setTextSize(14);
						}else{
							titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTitleSize);
						}
						titleView.setText(title);
						currentPosition = position;
						int pos = position + 1;
						// position is zero-based, so the third of seven pages shows "3/7".
						countView.setText((pos)+"/"+pageCount);
						sendEvent("pages", TravelDoorConstants.screenFeatureDetail, "");
					}
				});
			}
		}
	}
	
	// Loads the featured stores from the local database.
	private void loadFeatures(){
		// Declared outside the try so finally can close the database even when the query throws.
		DatabaseHelper databaseHelper = null;
		try {
			features=new ArrayList<FeatureBean>();
			databaseHelper = new DatabaseHelper(this);
			LcoStoreDao lcoStoreDao = new LcoStoreDao(databaseHelper.getDatabase());
			Cursor cursor = lcoStoreDao.queryFeaturedStoreList(appId, featureId);
			// i counts cursor rows, so the row whose id equals storeId fixes the start page; if no
			// row matches, currentIndex stays 0.
			int i=0;
			if (cursor.moveToFirst()) {
				do {
					try {
						int id = cursor.getInt(0);
						// Column 4 is read as an int and stored as a string, which getView parses
						// for the type check; column 2 is the title.
						FeatureBean featureBean = new FeatureBean(id,appId, cursor.getInt(4)+"", cursor.getString(2), cursor.getString(1), cursor.getString(3),"","");
						if(id==storeId){
							currentIndex=i;
							currentPosition = currentIndex;
							savedIndex = currentIndex;
							titleView.setText(cursor.getString(2));
						}
						features.add(featureBean);
					} catch (Exception e) {
						e.printStackTrace();
					}
					i++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(databaseHelper!=null){
				databaseHelper.closeDatabase();
			}
		}
		int pos = currentIndex+1;
		// Example: with storeId matching no row and five rows loaded, this shows "1/5".
		countView.setText((pos)+"/"+features.size());
		sendEvent("pages", TravelDoorConstants.screenFeatureDetail, "");
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_OK is set before finish so the calling activity receives it; the header back icon
		// also goes through here.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_swip_detail);
		appData=(DataApplication)this.getApplication();
		appId=appData.getNumberPreference("CurrentAppId");
		language=appData.getCodePreference("lan");
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		thumbWidth=screenWidth/5;
		RelativeLayout headerRelative = (RelativeLayout) findViewById(R.id.header);
		RelativeLayout.LayoutParams headerLayoutParams = (RelativeLayout.LayoutParams) headerRelative.getLayoutParams();
		// Each page image gets half the screen height left under the header: a 1920px screen with
		// a 160px header gives 880px.
		imageHeight = (metrics.heightPixels - headerLayoutParams.height) / 2;
		ImageView backButon = (ImageView) findViewById(R.id.swipe_back);
		backButon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleView = (TextView) findViewById(R.id.swipe_title);
		countView = (TextView) findViewById(R.id.swipe_count);
		viewFlow = (ViewFlow) findViewById(R.id.swipe_viewflow);
		Intent intent=getIntent();
		// feature_id and store_id must be read before showFeatures, which loads the list and picks
		// the start page by them.
		featureId = intent.getIntExtra("feature_id",0);
		storeId = intent.getIntExtra("store_id",0);
		// The guide overlay shows while the FeatureSwipeDetail flag is true; being clickable, it
		// takes taps meant for the views under it, and OK clears the flag so later opens skip it.
		if(appData.getBooleanValue("FeatureSwipeDetail")){
			guideLayout=(LinearLayout) findViewById(R.id.guide_layout);
			guideLayout.setVisibility(View.VISIBLE);
			guideLayout.setClickable(true);
			TextView guideText=(TextView) findViewById(R.id.guide_text);
			guideText.setText(AppUtils.getLocalizedString(this, "feature_guide_", language));
			ImageView okButton=(ImageView) findViewById(R.id.guide_ok_btn);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					guideLayout.setClickable(false);
					guideLayout.setVisibility(View.GONE);
					appData.setBooleanValue("FeatureSwipeDetail", false);
				}
			});
		}
		// Runs after every view lookup above, since loadFeatures writes to titleView and
		// countView.
		showFeatures();
		sendEvent("pages", TravelDoorConstants.screenFeatureDetail, "");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	

	@Override
	protected void onStart() {
		// Analytics start here is paired with the stop reported in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenFeatureDetail);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
