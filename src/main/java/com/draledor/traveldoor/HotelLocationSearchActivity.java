/*
 * Searches for a hotel location as the user types. Each text change with network access and
 * non-empty text URL-encodes the query and starts a SearchTask that fetches suggestions in the
 * background. parseResults turns the JSON reply into a PlaceSuggestion list from "results" and a
 * PlaceDetails map from "places", keyed by place id. PlaceAdapter shows each suggestion with a
 * hotel icon and a location line built from its parent place's details. Tapping a row stores the
 * chosen name and id in DataApplication and closes the screen; suggestions, places and
 * placeDetails are replaced on each response.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.PlaceDetails;
import com.draledor.traveldoor.bean.PlaceSuggestion;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotelLocationSearchActivity extends SlideMenuTabActivity {

	private ListView resultList;
	private ImageView backButton;
	private TextView headerText;
	private SearchView searchView;
	private Context context;
	private PlaceAdapter adapter;
	public DataApplication appData;
	private ArrayList<PlaceSuggestion> suggestions;
	private HashMap<Integer,PlaceDetails> placeDetails;
	
	ArrayList<PlaceSuggestion> places;


	/**
	 * Starts a new suggestions list on every call. An entry missing any of its five fields is
	 * logged and skipped. A top-level parse failure returns whatever was added before it, possibly
	 * an empty list.
	 */
	private ArrayList<PlaceSuggestion> parseResults(String result){

		suggestions = new ArrayList<PlaceSuggestion>();
		try {
			JSONObject jObject = new JSONObject(result);
			JSONArray jArray = jObject.getJSONArray("results");
			for(int i=0;i<jArray.length();i++){
				JSONObject suggestion = jArray.getJSONObject(i);
				try{
					PlaceSuggestion newPlace = new PlaceSuggestion(suggestion.getString("individual_id"), 
							suggestion.getString("display_name"), 
							suggestion.getString("geo_type"), 
							suggestion.getBoolean("is_bookable"), 
							suggestion.getInt("parent_place_id"));
					suggestions.add(newPlace);
				}
				catch (Exception e) {
					Log.e("HotelLocationSearchActivity", "Error at converting Hotel Places to jsonObject from skyscanner"+ e.toString());
				}
			}

			// placeDetails is replaced only once "places" is read, so a reply without it keeps the
			// previous map.
			JSONArray pArray = jObject.getJSONArray("places");
			placeDetails = new HashMap<Integer, PlaceDetails>();
			for(int i=0;i<pArray.length();i++){
				JSONObject suggestion = pArray.getJSONObject(i);
				// Optional fields default to an empty string instead of null.
				String cityName="", adminLevel1="", countryName="";
				
				if(suggestion.has("city_name")){
					cityName = suggestion.getString("city_name");
				}
				if(suggestion.has("admin_level1")){
					adminLevel1 = suggestion.getString("admin_level1");
				}
				if(suggestion.has("country_name")){
					countryName = suggestion.getString("country_name");
				}
				
				try {
					PlaceDetails newPlaceDetails = new PlaceDetails(suggestion.getInt("place_id"),countryName, cityName, adminLevel1);
					// Keyed by place_id; a duplicate id overwrites the earlier entry, so the last
					// one wins.
					placeDetails.put(suggestion.getInt("place_id"), newPlaceDetails);
				}
				catch (Exception e) {
					Log.e("HotelLocationSearchActivity", "Error at converting Hotel Places to jsonObject from skyscanner"+ e.toString());
				}

			}


		}catch (Exception e) {
			e.printStackTrace();
		}

		return suggestions;

	}

	private void initViews() {
		backButton = (ImageView)findViewById(R.id.search_back);

		headerText = (TextView)findViewById(R.id.search_header_text);

		searchView = (SearchView) findViewById(R.id.search_field);

		resultList=(ListView)findViewById(R.id.search_result_list);

		// Starts with an empty list; SearchTask later swaps in each result list through setItems.
		adapter = new PlaceAdapter(HotelLocationSearchActivity.this, new ArrayList<PlaceSuggestion>());

		resultList.setAdapter(adapter);




		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();	

			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				// Returning false leaves submit to SearchView's default handling; searching is
				// driven only by text changes.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String arg0) {

				if(AppUtils.isNetworkAvailable(context)){

					// Empty text starts no search, so the list keeps the last results.
					if(arg0.length()>0){
						String query = arg0;
						try {
							query = URLEncoder.encode(query, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// URLEncoder writes spaces as "+", so "New York" becomes "New+York" and
						// then "New%20York"; a typed "+" was already encoded as "%2B" and is
						// unaffected.
						String newQuery = query.replace("+", "%20");                
						// Each keystroke starts its own task, and whichever response finishes last
						// decides the list shown.
						new SearchTask().execute(new String[]{newQuery});
					}


				}


				return false;
			}



		});

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, 
					int position, long id) { 
				// Reads from places, the same list the adapter shows, so the position maps to the
				// tapped suggestion.
				appData.setHotelSearchName(places.get(position).getDisplayName());
				appData.setHotelSearchId( places.get(position).getId() );
				finish();
			}
		});
	}

	private void setHeaderText() {
		DataApplication app = (DataApplication)getApplication();
		if(app.getCodePreference("lan").equals("001")){
			headerText.setText(R.string.hotel_search_title_jp);
		}else{
			headerText.setText(R.string.hotel_search_title_en);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_search);
		context=this;
		// Must be set before initViews, whose listeners and SearchTask read appData.
		appData = (DataApplication) getApplication();
		initViews();

		sendEvent("pages",TravelDoorConstants.screenHotelLocationSearch,"");
	}

	@Override
	public void onResume(){
		super.onResume();
		// Reading the language here, not in onCreate, applies a language change made while this
		// screen was in the background.
		setHeaderText();	
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenHotelLocationSearch);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * Raw ArrayAdapter whose getCount, getItem and getView read its own items field, so the list
	 * passed to super is not what is shown after setItems.
	 */
	public class PlaceAdapter extends ArrayAdapter {
		private Context context;
		private List<PlaceSuggestion> items;

		public PlaceAdapter(Context context,List<PlaceSuggestion> items) {
			super(context, R.layout.hotel_location_list_item, items);
			this.context=context;
			this.items=items;
		}

		public PlaceSuggestion getItemAt(int index){
			if(items==null){
				return null;
			}
			return items.get(index);
		}

		public void setItems(List<PlaceSuggestion> items){
			this.items=items;
		}

		@Override
		public int getCount() {
			if (items !=null){
				return items!=null? items.size(): 0;
			}
			return 0;

		}
		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PlaceSuggestion placeSuggestion=items.get(position);
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater)context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with a null parent drops the layout params of the item's root.
				convertView=inflater.inflate(R.layout.hotel_location_list_item, null);
			}
			TextView hotelName=(TextView)convertView.findViewById(R.id.search_item_hotel_name);
			hotelName.setText(placeSuggestion.getDisplayName());
			
			ImageView hotelImage=(ImageView)convertView.findViewById(R.id.search_item_image);
			// The geo type is matched against both the English and the Japanese label.
			if(placeSuggestion.getGeoType().equalsIgnoreCase("Hotel")||placeSuggestion.getGeoType().equalsIgnoreCase("ホテル")){
				hotelImage.setVisibility(View.VISIBLE);
			}
			else{
				hotelImage.setVisibility(View.INVISIBLE);
			}
			
			// Builds the location from the parent place, skipping empty parts: city "Osaka",
			// region "Osaka" and country "Japan" give "Osaka, Osaka, (Japan)"; no details at all
			// gives empty text.
			PlaceDetails details = placeDetails != null ? placeDetails.get(placeSuggestion.getParentPlaceId()) : null;
			String finalLocation="";
			if(details != null && details.getCityName().length()>0){
				finalLocation+=details.getCityName()+", ";
			}
			if(details != null && details.getRegionName().length()>0){
				finalLocation+=details.getRegionName()+", ";
			}
			if(details != null && details.getCountryName().length()>0){
				finalLocation+="("+details.getCountryName()+")";
			}
			
			TextView hotelLocation = (TextView) convertView.findViewById(R.id.search_item_location_text);
			hotelLocation.setText(finalLocation);
			return convertView;
		}

	}

	/**
	 * Raw AsyncTask: params are cast to String[], and the first element is the encoded query.
	 */
	private class SearchTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {

			return fetchInBackground((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			String straa= (String) result;
			handleResults(straa);        
		}

		protected String fetchInBackground(String...urlString) {
			// Sends the query with the app's currency code and language unit; the reply string is
			// parsed later, on the main thread.
			return AppUtils.fetchPlaceDetails(appData.getCurrencyCode(), 
					AppUtils.getLanguageUnit(appData), urlString[0]);
		}

		protected void handleResults(String results) {

			// onPostExecute runs on the main thread, so places and the adapter's list change
			// together before the click listener can read them.
			places = parseResults(results);

			adapter.setItems(places);

			adapter.notifyDataSetChanged();        
		}
	}  
}
