/*
 * Lets the user search places by text and pick one airport as the origin or destination of a
 * flight search, or as a car-hire pickup or return location. onCreate reads the intent extras
 * first, then initViews sets the header and wires the listeners. A submitted query is URL-encoded
 * and handed to PlacesLoadTask, which fetches JSON off the UI thread, keeps only airport entries
 * and rebuilds the list adapter. The airports field is shared between that task and the item-click
 * handler, which copies the chosen PlaceName and PlaceId into the application object and finishes
 * the activity.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.InputType;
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
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightSearchAirportActivity extends SlideMenuTabActivity  implements View.OnClickListener {
	private Context 	context;
	private ImageView 	backButton;
	private TextView 	headerText;
	private SearchView 	searchField;
	private ListView	resultList;
	
	/**
	 * The caller sets one of these to 1 to say which end is being chosen; a missing extra leaves
	 * 0, and with both at 0 no header is set and a tapped item stores nothing.
	 */
	private int			fromDepart;
	private int			fromDestination;
	
	/**
	 * Stays empty unless the caller passes it; any value other than "FlightSearch" (case ignored)
	 * sends the header and the selection into the car-hire branch.
	 */
	private String 		previousActivity = "";
	
	/**
	 * Holds the filtered results of the latest search; it is null until the first search succeeds,
	 * and each successful search replaces it.
	 */
	private ArrayList<JSONObject> airports;
	AirportAdapter		adapter;
	
	private void readIntentExtras(){
  	    Bundle extras = getIntent().getExtras();
  	    if (extras != null) {
  	    	fromDepart 		= extras.getInt("isFromDepart");
  	    	fromDestination = extras.getInt("isFromDestination");
  	    }      
  	    
  	    if (this.getIntent().hasExtra("previousActivity")){
  	    	previousActivity = this.getIntent().getStringExtra("previousActivity");
  	    }
	}
	
	private void initViews(){
		backButton = (ImageView)findViewById(R.id.search_back);
		headerText = (TextView)findViewById(R.id.search_header_text);
		searchField = (SearchView)findViewById(R.id.search_field);
		resultList = (ListView)findViewById(R.id.search_result_list);
		
		searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// The "lan" code preference picks the _jp resource set when it equals "001" and the _en
		// set otherwise; both branches test the flags the same way.
		if (app.getCodePreference("lan").equals("001")){
			if(previousActivity.equalsIgnoreCase("FlightSearch")){
				if (fromDepart==1)
					headerText.setText(R.string.flight_search_airport_title_from_jp);
				else if (fromDestination==1)
					headerText.setText(R.string.flight_search_airport_title_to_jp);
			} else {
				if (fromDepart==1)
					headerText.setText(R.string.carhire_search_pickup_airport_jp);
				else if (fromDestination==1)
					headerText.setText(R.string.carhire_search_return_airport_jp);			
			}
			searchField.setQueryHint(getText(R.string.flight_search_hint_jp));
		} else {
			if(previousActivity.equalsIgnoreCase("FlightSearch")){
				if (fromDepart==1)
					headerText.setText(R.string.flight_search_airport_title_from_en);
				else if (fromDestination==1)
					headerText.setText(R.string.flight_search_airport_title_to_en);
			} else {
				if (fromDepart==1)
					headerText.setText(R.string.carhire_search_pickup_airport_en);
				else if (fromDestination==1)
					headerText.setText(R.string.carhire_search_return_airport_en);			
			}		
			searchField.setQueryHint(getText(R.string.flight_search_hint_en));
		}
		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				FlightSearchAirportActivity.this.onBackPressed();
			}
		});

		searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Returning false without starting a search means typing alone fetches nothing;
			// results come only on submit.
			public boolean onQueryTextChange(String newText){
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				if(!AppUtils.isNetworkAvailable(context)){
					showNetworkAlert();
	       		} else {
	       			// An empty query is ignored, so submitting nothing leaves the current list as
	       			// it is.
	       			if (query.length() > 0){
	       				String encodedQuery = query;
	       				try {
	       					encodedQuery = URLEncoder.encode(query, "UTF-8");
	       				} catch (UnsupportedEncodingException e) {
	       					e.printStackTrace();
	       				}
	       				// URLEncoder writes spaces as "+", so "new york" becomes "new+york" and
	       				// then "new%20york"; a typed "+" is already "%2B" and is left alone. If
	       				// encoding throws, the raw query is sent.
	       				encodedQuery = encodedQuery.replace("+", "%20");
	       				PlacesLoadTask placesTask = new PlacesLoadTask();
	       				placesTask.execute(encodedQuery);
	       			}
	       		}
				// Returning false leaves SearchView's own submit handling in place.
				return false;
			}
		});

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes airports, which is the same list the adapter was built from, so
				// row and record match; a missing key throws, is caught, and skips finish, leaving
				// the user on the list.
				try{
					if(previousActivity.equalsIgnoreCase("FlightSearch")){
						if (fromDepart==1){
							app.setDepartureAirportName(airports.get(position).getString("PlaceName"));
							app.setDeparturePlaceId(airports.get(position).getString("PlaceId"));
						}
						else if (fromDestination==1){
							app.setDestinationAirportName(airports.get(position).getString("PlaceName"));
							app.setDestinationPlaceId(airports.get(position).getString("PlaceId"));
						}
					} else {
						if (fromDepart==1){
							app.setCarPickupLocation(airports.get(position).getString("PlaceName"));
							app.setCarPickupLocationId(airports.get(position).getString("PlaceId"));
						}
						else if (fromDestination==1){
							app.setCarReturnLocation(airports.get(position).getString("PlaceName"));
							app.setCarReturnLocationId(airports.get(position).getString("PlaceId"));
						}					
					}
				   // The activity also closes when neither flag is 1, in which case nothing was
				   // stored.
				   FlightSearchAirportActivity.this.finish();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	private void showNetworkAlert(){
		String errorTitle 	= "";
		
		if (app.getCodePreference("lan").equals("001")) {
			errorTitle  	= (String) getText(R.string.slide_network_alert_jp);
		} else {
			errorTitle  	= (String) getText(R.string.slide_network_alert_en);   	       		
		}
		
		// Built on the activity context saved in onCreate; the OK button only dismisses the
		// dialog, and no search is started.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errorTitle).setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which){dialog.cancel();
		            }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Renders each place as its name followed by its code in parentheses, reusing convertView when
	 * the list recycles a row.
	 */
	public class AirportAdapter extends ArrayAdapter<JSONObject>{
		private final Context context;
		private final ArrayList<JSONObject> items;

		public AirportAdapter(Context context, ArrayList<JSONObject> items){
			super(context, R.layout.flight_search_airport_item, items);
			this.context=context;
			this.items = items;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.flight_search_airport_item, parent, false);
			} else {
				rowView = convertView;
			}
			
			TextView airportName = (TextView) rowView.findViewById(R.id.item_airport_name);
			
			try{
				JSONObject item = items.get(position);
				// For PlaceName "Central" and PlaceId "ABC-sky" the row reads "Central  (ABC)"; if
				// a key is missing, setText is skipped and the row keeps whatever text it already
				// had.
				airportName.setText(item.getString("PlaceName") + "  (" + item.getString("PlaceId").replaceAll("-sky", "") +")");
			} catch (Exception e){
				e.printStackTrace();
			}
			return rowView;
		} 
	}
	
	/**
	 * doInBackground runs the fetch off the UI thread and onPostExecute parses on the UI thread,
	 * which is why the list view and adapter can be changed there.
	 */
	private class PlacesLoadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected String doInBackground(String... flightIn){
			return(fetchPlaces(flightIn));
		}
		
		protected String fetchPlaces(String... flightIn){
			String data 		= "";
			// Only the first argument is used; the currency code and language unit come from the
			// application object.
			data = AppUtils.fetchHotelSearch(app.getCurrencyCode(), AppUtils.getLanguageUnit(app), flightIn[0]);
			return data;
		}
		
		@Override
		protected void onPostExecute(String result) {
			parsePlaces(result);
		}
		
		protected void parsePlaces(String result){
			try {
				ArrayList<JSONObject> found = new ArrayList<JSONObject>();
				// A parse failure or a missing Places array is caught below and leaves the
				// previous list and adapter unchanged.
				JSONObject results = new JSONObject(result);
				JSONArray hotels = results.getJSONArray("Places");
				for (int i = 0; i < hotels.length(); i++) {
					// For example, PlaceId "ABC-sky" strips to "ABC" and is kept, a four-letter
					// code is dropped, and any entry whose CityId is exactly "-sky" is dropped
					// whatever its PlaceId.
					JSONObject flight = hotels.getJSONObject(i);
					// keep only real airports with a three-letter code
					if(!flight.getString("CityId").equals("-sky") && flight.getString("PlaceId").replaceAll("-sky", "").length() ==3){
						found.add(flight);
					}
				}
				airports = found;
				// A new adapter is made for each search instead of updating the old one, so
				// airports and the adapter's items are always the same list.
				adapter = new AirportAdapter(FlightSearchAirportActivity.this, airports);
				resultList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}	
	
	@Override
	public void onBackPressed(){	
		finish();
        super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.simple_search);
		// Kept so the listener classes and the alert dialog can use the activity as their Context.
		context = this;

   	    // The extras must be read before initViews, because the header text and click
   	    // handling depend on them.
   	    readIntentExtras();
		initViews();
		// Logs a page event under the same screen constant that onStart reports to tracking.
		sendEvent("pages", TravelDoorConstants.screenFlightSearchAirport, "");
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases drawables held by the views under the RelativeLayout1 root through AppUtils.
        AppUtils.clearViewDrawables(findViewById(R.id.RelativeLayout1));
        finish();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}	
	
	@Override
    protected void onStart(){
        // Reports the start to Google Analytics before the base onStart; onStop reports the stop
        // before the base onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenFlightSearchAirport);
        super.onStart();
        
     }
	
	@Override
	protected void onStop(){
  	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
  	  super.onStop();
	}		
}
