/*
 * Shows the booking-agent prices for one hotel, built from two intent extras: a JSON array string
 * of price objects and a serialized map from agent id to HotelAgent. onCreate inflates the layout,
 * sets the back button and a header picked by the "lan" preference, parses the array into
 * JSONObjects and attaches a PriceAdapter. Each row shows the per-night and total price, loads the
 * agent's image by looking up the price's "id" in the map, and wires a button that opens the
 * price's deeplink. Page, screen and button events go to analytics methods inherited from
 * SlideMenuTabActivity.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.HotelAgent;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.ImageLoader;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotelAgentPricesActivity extends SlideMenuTabActivity {

	private ListView listView;
	private ImageView backButton;
	private TextView headerText;
	
	/**
	 * Holds the parsed price objects in array order. It stays null if parsing fails, and then no
	 * adapter is attached.
	 */
	private ArrayList<JSONObject> prices;
	/**
	 * Keyed by agent id, the same number as each price object's "id"; getView resolves a row's
	 * image through this map.
	 */
	private HashMap<Integer, HotelAgent> hotelAgents;
	
	Intent intent;
	PriceAdapter adapter;

	private void initViews() {
		
		backButton = (ImageView)findViewById(R.id.simplelist_back);
		
		headerText = (TextView)findViewById(R.id.simplelist_header_text);
		
		listView=(ListView)findViewById(R.id.simplelist_listview);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
				
			}
		});
		
		// The "lan" code "001" selects the Japanese header; any other value falls back to English.
		if(app.getCodePreference("lan").equalsIgnoreCase("001")){
			headerText.setText(getResources().getString(R.string.hotel_detail_more_prices_jp));
		}else{
			headerText.setText(getResources().getString(R.string.hotel_detail_more_prices_en));
		}
	}

	/**
	 * Must run after prices is filled. The adapter keeps the same list object, so later changes to
	 * prices appear after notifyDataSetChanged.
	 */
	private void attachPriceAdapter() {
		adapter = new PriceAdapter(this,this.prices);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	   
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_listview);
		initViews();

		intent = getIntent();
		
		// Unchecked cast: the caller must put a HashMap<Integer, HotelAgent> under
		// "hotelAgentHash".
		hotelAgents = (HashMap<Integer, HotelAgent>)intent.getSerializableExtra("hotelAgentHash");

		// A malformed price extra is caught and printed, so the list is left without an adapter
		// and shows no rows.
		try{
			Log.i("TEST",intent.getStringExtra("hotelAgentPrice")+"");
			JSONArray priceArray =new JSONArray(intent.getStringExtra("hotelAgentPrice"));
			prices = new ArrayList<JSONObject>();
			// Every element must be a JSON object; otherwise getJSONObject throws and the whole
			// list is abandoned, not just that entry.
			for(int i=0;i<priceArray.length();i++){

				prices.add(priceArray.getJSONObject(i));
			}
			
			
			attachPriceAdapter();
		
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		sendEvent("pages",TravelDoorConstants.screenHotelAgents,"");
	
	}

	@Override
	protected void onStart() {
		// The start reported here is paired with the stop reported in onStop, once per visible
		// period.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenHotelAgents);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * Binds each price JSONObject to a hotel_agent_price_item row and reads hotelAgents and app
	 * from the enclosing activity.
	 */
	public class PriceAdapter extends ArrayAdapter<JSONObject> {
		private final Context context;
		private final ArrayList<JSONObject> items;
		public ImageLoader imageLoader;
		private int smallSize;
		private int largeSize;
		public PriceAdapter(Context context,
				ArrayList<JSONObject> items) {
			
			super(context, R.layout.hotel_agent_price_item, items);
			this.context = context;
			this.items = items;
			imageLoader = new ImageLoader(
					context.getApplicationContext());
			// COMPLEX_UNIT_PX returns the value unchanged, so smallSize is 40 and largeSize is 110
			// raw pixels, not scaled for screen density.
			smallSize=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 40, getResources()
					.getDisplayMetrics());
			largeSize=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 110, getResources()
					.getDisplayMetrics());
						
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated once and its five views are cached in the tag; recycled rows
			// reuse that holder instead of searching again.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.hotel_agent_price_item,
						parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.hotel_agent_image);
				holder.perNightPrice = (TextView) convertView.findViewById(R.id.per_night_price_text);
				holder.perRoomText = (TextView) convertView.findViewById(R.id.per_room_per_night_text);
				holder.totalPrice = (TextView) convertView.findViewById(R.id.total_price_text);
				holder.dealButton = (TextView) convertView.findViewById(R.id.view_deal_btn);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try{
				
				// A missing "price_per_room_night" or "price_total" key throws a JSONException,
				// caught below, so a recycled row keeps its earlier text from that point on.
				holder.perNightPrice.setText(CommonHelper.formatPrice(items.get(position).getDouble("price_per_room_night"), app));
				
				holder.totalPrice.setText(CommonHelper.formatPrice(items.get(position).getDouble("price_total"), app));
				
				String imageUrl = hotelAgents.get(items.get(position).getInt("id")).getImageUrl();
				
				imageLoader.display(imageUrl, holder.image, largeSize, smallSize);
				
				// A fresh listener on every bind replaces the recycled row's old one, so the click
				// always uses this row's captured position.
				holder.dealButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try{
							trackButtonPress("skyscanner_hotel");
							// The deeplink value is concatenated onto ServerUrls.skyscannerUrl
							// with no separator added.
							String url =ServerUrls.skyscannerUrl+items.get(position).getString("deeplink");
							
							CommonHelper.openUrl(url, HotelAgentPricesActivity.this);
							
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}
				});
				
				if(app.getCodePreference("lan").equalsIgnoreCase("001")){
					holder.perRoomText.setText(getResources().getString(R.string.hotel_agent_per_room_night_jp));
					holder.dealButton.setText(getResources().getString(R.string.hotel_detail_view_deal_jp));
				}else{
					holder.perRoomText.setText(getResources().getString(R.string.hotel_agent_per_room_night_en));
					holder.dealButton.setText(getResources().getString(R.string.hotel_detail_view_deal_en));
				}

			}catch(Exception e){
				
				e.printStackTrace();
			}

			return convertView;
		}

	}
	
	/**
	 * Static because it keeps only view references and needs no link to the activity.
	 */
	static class ViewHolder {
		public ImageView image;
		public TextView perNightPrice;
		public TextView perRoomText;
		public TextView totalPrice;
		public TextView dealButton;
	}
}
