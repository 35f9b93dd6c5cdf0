/*
 * Shows flight search results: it opens a search session, polls it for itineraries, and fills a
 * list where each row shows outbound and, for return trips, inbound legs with the carrier logo and
 * price. A background SearchTask creates the session with the criteria stored on the application
 * object and polls it with the current sort key. Each parsed reply replaces the itinerary, leg,
 * carrier, agent and place lists, then posts message 0 to uiHandler, which rebuilds the id lookup
 * maps on the UI thread before handing the itineraries to the adapter. getView resolves every row
 * through those maps. Tapping a sort tab starts a fresh SearchTask, and tapping a row opens the
 * booking-detail screen.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Agent;
import com.draledor.traveldoor.bean.Carrier;
import com.draledor.traveldoor.bean.CurrencyBean;
import com.draledor.traveldoor.bean.Itinerary;
import com.draledor.traveldoor.bean.Leg;
import com.draledor.traveldoor.bean.Place;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightTicketResultActivity extends SlideMenuTabActivity {
	ResultAdapter adapter;
	ListView resultList;
	/**
	 * Static, so every instance shares it; onCreate sets it from app.isReturn() before initViews
	 * and the first SearchTask, because view lookup, parsing and row binding all branch on it.
	 */
	static boolean roundTrip = false;
	Context context;
	/**
	 * Id lookup tables, rebuilt on the UI thread by message 0 from the matching lists; getView
	 * reads them, so they must be built before the adapter receives itineraries.
	 */
	private HashMap<String,Leg> legsById;	
	private HashMap<Integer,Agent> agentsById;	
	private HashMap<Integer,Carrier> carriersById;	
	private HashMap<Integer,Place> placesById;	
	TextView titleText, currencyText, outboundText, outboundDateText, inboundText, inboundDateText;
	/**
	 * Replaced with a new list, not cleared, on each parseResults call on the search thread; the
	 * adapter keeps its own reference until it is handed a new one.
	 */
	ArrayList<Itinerary> itineraries;
	private ProgressDialog progressDialog;
	ProgressBar loadingBar;
	LinearLayout priceSortLayout, durationSortLayout, takeoffSortLayout, returnTakeoffSortLayout;
	TextView priceSortText, durationSortText, takeoffSortText, returnTakeoffSortText;
	ImageView backImage, priceSortImage, durationSortImage, takeoffSortImage, returnTakeoffSortImage;
	ArrayList<Leg> legs;
	ArrayList<Carrier> carriers;
	ArrayList<Agent> agents;
	ArrayList<Place> places;
	ArrayList<CurrencyBean> options;
	/**
	 * Taken from the reply's Query object and formatted into the header once the search finishes;
	 * inboundDate is read only for return trips.
	 */
	private String outboundDate, inboundDate;
	/**
	 * Passed to every poll of the session; starts as "price" to match the tab initViews
	 * highlights.
	 */
	private String sortKey = "price";

	/**
	 * Created with the no-argument Handler constructor while the activity is built on the main
	 * thread, so messages sent from SearchTask's background thread run on the UI thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0: the maps are built before setItineraries, so rows never bind against maps
			// from an older parse.
			if (msg.what == 0) {
				legsById = buildLegMap();
				agentsById = buildAgentMap();
				carriersById = buildCarrierMap();
				placesById = buildPlaceMap();
				adapter.setItineraries(itineraries);
				adapter.notifyDataSetChanged();
			} else if (msg.what == 1) {
				// Message 1 is sent after every pending page and again when the search ends, so
				// the check avoids dismissing a dialog twice.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			} else if (msg.what == 2) {
				// Messages 2 and 3 show and hide the small bar that stays visible while further
				// pages are pending after the dialog has closed.
				loadingBar.setVisibility(View.VISIBLE) ;
			} else if (msg.what == 3) {
				loadingBar.setVisibility(View.GONE) ;
			} else if (msg.what == 4) {
				// Message 4 shows the no-result dialog, with the first flag set when the language
				// code is "001".
				CommonHelper.showNoResultDialog(FlightTicketResultActivity.this,Boolean.valueOf(app.getCodePreference("lan").equals("001")),Boolean.valueOf(true));
			}
		}
	};

	/**
	 * Each sort tab greys all four tabs, highlights its own icon and text, and starts a new
	 * SearchTask, which creates a new session and polls it with the new sort key.
	 */
	@Override
	public void onClick(View v) {
		// four sort conditions. 1: price 2: duration 3:take off 4: return take off
		super.onClick(v);
		switch (v.getId()) {

		case R.id.ticket_back:
			onBackPressed();
			break;
		case R.id.price_sort_linear:
            sortKey = "price";
            setSortColorsGrey();
            priceSortImage.setImageResource(R.drawable.flight_price_blue);
			// execute runs onPreExecute at once on this thread, so the blocking progress dialog
			// appears before the text colour below is changed.
			new SearchTask().execute(new String[]{""});
            priceSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_blue_text)));
			break;
		case R.id.duration_sort_linear:
            sortKey = "duration";
            setSortColorsGrey();
            durationSortImage.setImageResource(R.drawable.flight_duration_blue);
            new SearchTask().execute(new String[]{""});
            durationSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_blue_text)));
			break;
		case R.id.takeoff_sort_linear:
            sortKey = "outbounddeparttime";
            setSortColorsGrey();
            takeoffSortImage.setImageResource(R.drawable.flight_takeoff_blue);
            new SearchTask().execute(new String[]{""});
            takeoffSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_blue_text)));
			break;
		case R.id.return_takeoff_sort_linear:
            sortKey = "outboundarrivetime";
            setSortColorsGrey();
            returnTakeoffSortImage.setImageResource(R.drawable.flight_return_takeoff_blue);
            new SearchTask().execute(new String[]{""});
            returnTakeoffSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_blue_text)));
			break;
		default:
			break;
		}
	}
	
    /**
     * Binds the header, sort tabs and list, picks Japanese or English labels from the "001"
     * language code, and installs an empty adapter that SearchTask later fills.
     */
    private void initViews() {
        resultList = (ListView)findViewById(R.id.ticket_listview);
        backImage = (ImageView) findViewById(R.id.ticket_back);
        loadingBar = (ProgressBar)findViewById(R.id.loading_progressbar);
        priceSortLayout = (LinearLayout) findViewById(R.id.price_sort_linear);
        durationSortLayout = (LinearLayout) findViewById(R.id.duration_sort_linear);
        takeoffSortLayout = (LinearLayout) findViewById(R.id.takeoff_sort_linear);
        returnTakeoffSortLayout = (LinearLayout) findViewById(R.id.return_takeoff_sort_linear);
        priceSortImage = (ImageView) findViewById(R.id.price_sort_image);
        durationSortImage = (ImageView) findViewById(R.id.duration_sort_image);
        takeoffSortImage = (ImageView) findViewById(R.id.takeoff_sort_image);
        returnTakeoffSortImage = (ImageView) findViewById(R.id.return_takeoff_sort_image);
        priceSortText = (TextView) findViewById(R.id.price_sort_text);
        durationSortText = (TextView) findViewById(R.id.duration_sort_text);
        takeoffSortText = (TextView) findViewById(R.id.takeoff_sort_text);
        returnTakeoffSortText = (TextView) findViewById(R.id.return_takeoff_sort_text);
        priceSortImage.setImageResource(R.drawable.flight_price_blue);
        durationSortImage.setImageResource(R.drawable.flight_duration_grey);
        takeoffSortImage.setImageResource(R.drawable.flight_takeoff_grey);
        returnTakeoffSortImage.setImageResource(R.drawable.flight_return_takeoff_grey);
        priceSortLayout.setOnClickListener(this);
        durationSortLayout.setOnClickListener(this);
        takeoffSortLayout.setOnClickListener(this);
        returnTakeoffSortLayout.setOnClickListener(this);
        backImage.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.ticket_text); 
        currencyText = (TextView) findViewById(R.id.currency_text);
        outboundText = (TextView) findViewById(R.id.outbound_text);
        outboundDateText = (TextView) findViewById(R.id.outbound_date_text);
        inboundText = (TextView) findViewById(R.id.inbound_text);
        inboundDateText = (TextView) findViewById(R.id.inbound_date_text);
        if(app.getCodePreference("lan").equals("001")) {
            titleText.setText(getText(R.string.ticket_result_title_jp));
            outboundText.setText(getText(R.string.flight_ticket_result_outbound_jp));
            inboundText.setText(getText(R.string.flight_ticket_result_inbound_jp));
            priceSortText.setText(getText(R.string.flight_ticket_result_sort_price_jp));
            durationSortText.setText(getText(R.string.flight_ticket_result_duration_price_jp));
            takeoffSortText.setText(getText(R.string.flight_ticket_result_takeoff_price_jp));
            returnTakeoffSortText.setText(getText(R.string.flight_ticket_result_return_takeoff_price_jp));
            // The Japanese branch formats a date only when it is non-empty; the English branch
            // formats unconditionally.
            if(app.getDepartureDate().length() > 0)
                outboundDateText.setText(formatJapaneseDate(app.getDepartureDate()));
            if(roundTrip && app.getDestinationDate().length() > 0){
                inboundDateText.setText(formatJapaneseDate(app.getDestinationDate()));
            }
        } else {
            titleText.setText(getText(R.string.ticket_result_title_en));
            outboundText.setText(getText(R.string.flight_ticket_result_outbound_en));
            inboundText.setText(getText(R.string.flight_ticket_result_inbound_en));
            priceSortText.setText(getText(R.string.flight_ticket_result_sort_price_en));
            durationSortText.setText(getText(R.string.flight_ticket_result_duration_price_en));
            takeoffSortText.setText(getText(R.string.flight_ticket_result_takeoff_price_en));
            returnTakeoffSortText.setText(getText(R.string.flight_ticket_result_return_takeoff_price_en));
            outboundDateText.setText(formatEnglishDate(app.getDepartureDate()));
            if(roundTrip){
                inboundDateText.setText(formatEnglishDate(app.getDestinationDate()));
            }
        }
        currencyText.setText(app.getCurrencySymbol());
        // Starts empty; rows appear only after message 0 or onSearchDone supplies a list.
        adapter = new ResultAdapter(this, new ArrayList<Itinerary>());
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes the list the adapter was last given. The search thread may be
				// refilling the activity's own list meanwhile.
				app.setBookingDetail(adapter.getItinerary(position).getBookingDetailsLink());
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), FlightTicketBookingDetailActivity.class);
				// The price is recomputed from the item's pricing JSON, not read from the row, so
				// it uses the same getPrice/formatPrice path as the list.
				String totalPrice = formatPrice(getPrice(adapter.getItinerary(position).getPricingOptionsJson()));
				intent.putExtra("TotalPrice", totalPrice);
				Log.i("Flight Result", "TotalPrice" + totalPrice);
				startActivity(intent);
			}
		});

    }
    
	/**
	 * Keeps its own itinerary list and overrides getCount and getItem, so the list passed to the
	 * superclass constructor, the first empty list, is never used for counting.
	 */
	public class ResultAdapter extends ArrayAdapter {
		private List<Itinerary> itineraries;
		private Context context;

		public ResultAdapter(Context context, List<Itinerary> itineraries) {
			super(context, R.layout.flight_ticket_result_item, itineraries);
			this.context = context;
			this.itineraries = itineraries;
		}

		/**
		 * A null list yields null here, and getCount reports 0 for it.
		 */
		public Itinerary getItinerary(int position) {
			return itineraries != null ? itineraries.get(position) : null;
		}

		/**
		 * Only replaces the reference; callers must call notifyDataSetChanged afterwards, as both
		 * call sites do.
		 */
		public void setItineraries(List<Itinerary> itineraries) {
			this.itineraries = itineraries;
		}

		@Override
		public int getCount() {
			return itineraries != null ? itineraries.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getItinerary(position);
		}

		/**
		 * Binds one itinerary: it looks up the outbound leg, its carrier and the station names in
		 * the maps, formats departure and arrival as time plus place, then repeats this for the
		 * inbound leg on return trips and finally sets the logo and price.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and reused through the tag; the holder caches the child views
			// so findViewById runs only on inflation.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.flight_ticket_result_item, null);
				holder = new ViewHolder();
				holder.outboundDepartureText = (TextView) convertView.findViewById(R.id.outbound_departure_time);
				holder.outboundArrivalText = (TextView) convertView.findViewById(R.id.outbound_arrival_time);
				holder.outboundDurationText = (TextView) convertView.findViewById(R.id.outbound_duration);
				holder.outboundStopsText = (TextView) convertView.findViewById(R.id.outbound_stops);
				holder.outboundAirlineText = (TextView) convertView.findViewById(R.id.outbound_airline_name);
				// The inbound views are looked up only for return trips and stay null otherwise,
				// which is why every inbound use below is guarded by roundTrip.
				if (roundTrip) {
					holder.inboundDepartureText = (TextView) convertView.findViewById(R.id.inbound_departure_time);
					holder.inboundArrivalText = (TextView) convertView.findViewById(R.id.inbound_arrival_time);
					holder.inboundDurationText = (TextView) convertView.findViewById(R.id.inbound_duration);
					holder.inboundStopsText = (TextView) convertView.findViewById(R.id.inbound_stops);
					holder.inboundAirlineText = (TextView) convertView.findViewById(R.id.inbound_airline_name);
				}

				holder.carrierImage = (ImageView) convertView.findViewById(R.id.carrier_image);
				holder.priceText = (TextView) convertView.findViewById(R.id.price_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Itinerary itinerary = itineraries.get(position);
			Leg leg = legsById.get(itinerary.getOutboundLegId());
			// Leg times arrive with a "T" between date and time; replacing it lets
			// formatTimeAndPlace parse them with a space-separated pattern.
			String departTime = formatTimeAndPlace(leg.getOriginStation(), leg.getDeparture().replaceAll("T", " "));
			String arrivalTime = formatTimeAndPlace(leg.getDestinationStation(), leg.getArrival().replaceAll("T", " "));
			String duration = getLocalizedLabel(leg.getDuration());

			holder.outboundDepartureText.setText(departTime);
			holder.outboundArrivalText.setText(arrivalTime);
			holder.outboundDurationText.setText(duration);
			showStops(leg, holder.outboundStopsText);
			Carrier carrierOutbound = carriersById.get(leg.getCarrierId());
			holder.outboundAirlineText.setText(carrierOutbound.getName());
			Leg inboundLeg = null;
			if (roundTrip) {
				inboundLeg = legsById.get(itinerary.getInboundLegId());
				departTime = formatTimeAndPlace(inboundLeg.getOriginStation(), inboundLeg.getDeparture().replaceAll("T", " "));
				arrivalTime = formatTimeAndPlace(inboundLeg.getDestinationStation(), inboundLeg.getArrival().replaceAll("T", " "));
				duration = getLocalizedLabel(inboundLeg.getDuration());

				holder.inboundDepartureText.setText(departTime);
				holder.inboundArrivalText.setText(arrivalTime);
				holder.inboundDurationText.setText(duration);
				holder.inboundStopsText.setText(inboundLeg.getStopsJson());
				showStops(inboundLeg, holder.inboundStopsText);
				Carrier carrierInbound = carriersById.get(inboundLeg.getCarrierId());
				holder.inboundAirlineText.setText(carrierInbound.getName());
			}
			// different carriers on the two legs show the mixed-airline image
			if (roundTrip && leg.getCarrierId() != inboundLeg.getCarrierId()) {
				Drawable mixImage = getResources().getDrawable(R.drawable.flight_ticket_result_mixplane);
				holder.carrierImage.setImageDrawable(mixImage);
			} else {
			    
			    // On Honeycomb and later, executeOnExecutor with the thread pool lets logo
			    // downloads run in parallel instead of one after another on the default serial
			    // executor.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    new ImageLoadTask(holder.carrierImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{carriersById.get(leg.getCarrierId()).getImageUrl()});
				}else{
				    new ImageLoadTask(holder.carrierImage).execute(new String[]{carriersById.get(leg.getCarrierId()).getImageUrl()});
				}
			}
			// The first pricing option's price is shown, rounded to a whole amount by formatPrice.
			double price = getPrice(itinerary.getPricingOptionsJson());
			holder.priceText.setText(formatPrice(price));

			return convertView;
		}
	}

	static class ViewHolder {
		public TextView outboundDepartureText;
		public TextView outboundArrivalText;
		public TextView outboundDurationText;
		public TextView outboundStopsText;
		public TextView outboundAirlineText;
		public TextView inboundDepartureText;
		public TextView inboundArrivalText;
		public TextView inboundDurationText;
		public TextView inboundStopsText;
		public TextView inboundAirlineText;
		public ImageView carrierImage;
		public TextView priceText;
	}

	/**
	 * Downloads a carrier logo off the UI thread and sets it on an ImageView when done.
	 */
	public static class ImageLoadTask extends AsyncTask {

		/**
		 * A weak reference, so a pending download does not keep a scrolled-away row's view alive;
		 * if the view has been collected, the result is dropped.
		 */
		private final WeakReference<ImageView> imageRef;

		public ImageLoadTask(ImageView image) {
			this.imageRef = new WeakReference(image);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return loadBitmap((String[]) objects);
		}
		@Override
		protected void onPostExecute(Object result) {
			showBitmap((Bitmap)result);
		}
		
		protected Bitmap loadBitmap(String... params) {
			Bitmap bitmap = downloadBitmap(params[0]);
			return bitmap;
		}

		protected void showBitmap(Bitmap bitmap) {
			// A cancelled task or a failed download (null bitmap) falls back to the mixed-airline
			// image rather than leaving the view empty.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageRef != null) {
				ImageView image = imageRef.get();
				if (image != null) {
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setImageDrawable(image.getContext().getResources().getDrawable(R.drawable.flight_ticket_result_mixplane));
					}
				}
			}
		}
	}

	/**
	 * Any exception, such as a malformed URL or a network error, is logged and yields null, which
	 * showBitmap turns into the fallback image.
	 */
	static Bitmap downloadBitmap(String urlString) {
		Bitmap bitmap = null;
		try {
			URL aURL = new URL(urlString);
			InputStream in = aURL.openStream();
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.w("ImageDownloader", "Error while retrieving bitmap from " + urlString);
		}
		return bitmap;
	}

	/**
	 * Expects the wrapper built in parseResults, {"PricingOptions":[...]}, and returns the first
	 * option's Price, so [{"Price":123.4}, {"Price":150}] gives 123.4.
	 */
	private double getPrice(String pricingJson) {
		JSONArray pricingOptionsArray = null;
		double price = 0.00;
		try {
			pricingOptionsArray = new JSONObject(pricingJson).getJSONArray("PricingOptions");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// When the first parse fails, the array is null and the exception is caught here, so
			// malformed JSON, an empty array or a missing Price all return 0.0.
			if (pricingOptionsArray.length() > 0) {
				JSONObject pricingOption = pricingOptionsArray.getJSONObject(0);
				price = pricingOption.getDouble("Price");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return price;
	}

	/**
	 * Each map builder assigns the field and returns it; an entry with a repeated id overwrites
	 * the earlier one, and an empty list gives an empty map.
	 */
	private HashMap<String,Leg> buildLegMap(){
		legsById = new HashMap<String, Leg>(); 
		for (int i = 0; i < legs.size(); i++) {
			Leg leg = legs.get(i);
			legsById.put(leg.getId(),leg);
		}
		return legsById; 
	}
	
	private HashMap<Integer,Agent> buildAgentMap(){
		agentsById = new HashMap<Integer, Agent>(); 
		for (int i = 0; i < agents.size(); i++) {
			Agent agent = agents.get(i);
			agentsById.put(agent.getId(),agent);
		}
		return agentsById; 
	}

	private HashMap<Integer,Carrier> buildCarrierMap(){
		carriersById = new HashMap<Integer, Carrier>(); 
		for (int i = 0; i < carriers.size(); i++) {
			Carrier carrier = carriers.get(i);
			carriersById.put(carrier.getId(),carrier);
		}
		return carriersById; 
	}
	
	private HashMap<Integer,Place> buildPlaceMap(){
		placesById = new HashMap<Integer, Place>(); 
		for (int i = 0; i < places.size(); i++) {
			Place place = places.get(i);
			placesById.put(place.getId(),place);
		}
		return placesById; 
	}
	
	
	/**
	 * Parses one poll reply, running on the search thread; every list is replaced first, so each
	 * poll rebuilds the results instead of appending to them.
	 */
	private void parseResults(String result) {
		itineraries = new ArrayList<Itinerary>();
		legs = new ArrayList<Leg>();
		carriers = new ArrayList<Carrier>();
		agents = new ArrayList<Agent>();
		places = new ArrayList<Place>();
		options = new ArrayList<CurrencyBean>();
		try {
			JSONObject json = new JSONObject(result);
			// A missing Query or top-level array throws to the outer catch, which stops parsing
			// and leaves the later lists empty.
			JSONObject query = json.getJSONObject("Query");
			try {
				this.outboundDate = query.getString("OutboundDate");
				if (roundTrip)
					this.inboundDate = query.getString("InboundDate");
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONArray itenerariesJson = json.getJSONArray("Itineraries");
			for (int i = 0; i < itenerariesJson.length(); i++) {
				JSONObject itineraryJson = itenerariesJson.getJSONObject(i);
				// Inbound leg id stays "" for one-way trips; a malformed itinerary is skipped by
				// the inner catch without stopping the loop.
				String inBoundLegId = "";
				String outBoundLegId = "";
				String pricingOptionsJsonString = "";
				String bookingDetailsLink = "";
				try {
					outBoundLegId = itineraryJson.getString("OutboundLegId");
					if (roundTrip) {
						inBoundLegId = itineraryJson.getString("InboundLegId");
					}
					// Wrapping the raw array into an object lets getPrice parse it with
					// JSONObject.
					pricingOptionsJsonString = "{\"PricingOptions\":" + itineraryJson.getString("PricingOptions") + "}";
					bookingDetailsLink = itineraryJson.getString("BookingDetailsLink");
					Itinerary itinerary = new Itinerary(outBoundLegId, inBoundLegId, pricingOptionsJsonString, bookingDetailsLink);
					itineraries.add(itinerary);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONArray legsJson = json.getJSONArray("Legs");
			for (int i = 0; i < legsJson.length(); i++) {
				JSONObject legJson = legsJson.getJSONObject(i);
				// Read outside the inner try, so a leg without Carriers ends the whole parse
				// through the outer catch; only the first carrier id is kept on the leg.
				JSONArray carriersJson = legJson.getJSONArray("Carriers");
				try {
					// Stops is wrapped the same way as pricing so showStops can read it back as an
					// object.
					Leg leg = new Leg(legJson.getString("Id"), Integer.parseInt(legJson.getString("OriginStation")), Integer.parseInt(legJson.getString("DestinationStation")),
							legJson.getString("Departure"), legJson.getString("Arrival"), Integer.parseInt(legJson.getString("Duration")), legJson.getString("JourneyMode"), "{\"Stops\":"
									+ legJson.getString("Stops") + "}", carriersJson.getInt(0), legJson.getString("OperatingCarriers"), legJson.getString("Directionality"));
					legs.add(leg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONArray carriersJson = json.getJSONArray("Carriers");
			for (int i = 0; i < carriersJson.length(); i++) {
				JSONObject carrierJson = carriersJson.getJSONObject(i);

				try {
					Carrier carrier = new Carrier(Integer.parseInt(carrierJson.getString("Id")), carrierJson.getString("Code"), carrierJson.getString("Name"), carrierJson.getString("ImageUrl"));
					carriers.add(carrier);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONArray agentsJson = json.getJSONArray("Agents");
			// The full agent array is stored on the application object as {"Agents":[...]} for use
			// outside this screen.
			app.setAgentJson("{\"Agents\":" + agentsJson.toString() + "}");
			for (int i = 0; i < agentsJson.length(); i++) {
				JSONObject agentJson = agentsJson.getJSONObject(i);
				String status = "";
				String feedbackUrl = "";
				try {
					// Status is optional and defaults to ""; without BookingNumber the agent gets
					// the empty feedbackUrl in that slot.
					if (agentJson.has("Status"))
						status = agentJson.getString("Status");
					Agent agent = null;
					if (agentJson.has("BookingNumber"))
						agent = new Agent(Integer.parseInt(agentJson.getString("Id")), agentJson.getString("Name"), agentJson.getString("ImageUrl"), status, agentJson
								.getString("OptimisedForMobile"), agentJson.getString("Type"), agentJson.getString("BookingNumber"));
					else
						agent = new Agent(Integer.parseInt(agentJson.getString("Id")), agentJson.getString("Name"), agentJson.getString("ImageUrl"), status, agentJson
								.getString("OptimisedForMobile"), agentJson.getString("Type"), feedbackUrl);

					agents.add(agent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONArray placesJson = json.getJSONArray("Places");
			for (int i = 0; i < placesJson.length(); i++) {
				JSONObject placeJson = placesJson.getJSONObject(i);
				try {
					// Only places carrying a ParentId are added to the list.
					if (placeJson.has("ParentId")) {
						Place place = new Place(Integer.parseInt(placeJson.getString("Id")), Integer.parseInt(placeJson.getString("ParentId")), placeJson.getString("Code"),
								placeJson.getString("Type"), placeJson.getString("Name"));
						places.add(place);
						
					} else {
						new Place(Integer.parseInt(placeJson.getString("Id")), 0, placeJson.getString("Code"), placeJson.getString("Type"), placeJson.getString("Name"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The currency matching the app's code, compared case-insensitively, sets the symbol,
			// its side and the separators that formatPrice reads.
			JSONArray currencyJson = json.getJSONArray("Currencies");
			String currCode = app.getCurrencyCode();
			for (int i = 0; i < currencyJson.length(); i++) {
				JSONObject currObject = currencyJson.getJSONObject(i);
				if (currObject.getString("Code").equalsIgnoreCase(currCode)) {
					app.setCurrencySymbolLeft(currObject.getBoolean("SymbolOnLeft"));
					app.setCurrencySymbol(currObject.getString("Symbol"));
					app.setCurrencyDecimalDigit(currObject.getInt("DecimalDigits"));
					app.setCurrencyThousandSeparator(currObject.getString("ThousandsSeparator"));
					app.setCurrencyDecimalSeparator(currObject.getString("DecimalSeparator"));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one search: onPreExecute shows a blocking dialog, runSearch polls in the background,
	 * and onSearchDone updates the header and list on the UI thread.
	 */
	private class SearchTask extends AsyncTask {
		protected String runSearch(String...params) {
			// An empty session URL means the session could not be created, and the no-result
			// dialog is shown at once.
			String sessionUrl = AppUtils.createFlightSession(app.getCurrencyCode(), AppUtils.getLanguageUnit(app), app.getDeparturePlaceId(), app.getDestinationPlaceId(),
					app.getDepartureDate(), app.getDestinationDate(), app.getCabinClass(), app.getAdultNum(), app.getChildNum(), app.getInfantNum());
			if (sessionUrl.length() != 0) {
				// The part after the API version path is the session key passed to each poll.
				String[] sessionStr = sessionUrl.split(TravelDoorConstants.apiVersionPath);
				String sessionString = sessionStr[1];
				Log.i("FlightTicketResult", "sessionUrl: " +sessionUrl);
			    

				try {
				    // Waits three seconds after creating the session before the first poll.
				    Thread.sleep( 3000 );
				} catch(InterruptedException e) {
				    e.printStackTrace();
				}
				String result = "";
				String statusResult = "";
				boolean isDirectFlight = app.isDirect();
				// poll the session while the status reports pending updates
				do {
					// The current sortKey is read on each poll, so the results follow whichever
					// tab started this task.
					result = AppUtils.getFlightResults(sessionString, isDirectFlight, sortKey);
					Log.i("FlightTicketResult", "result: " + result);
					if (result.length() > 0) {
						JSONObject statusObject = null;
						try {
							statusObject = new JSONObject(result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							// If the reply failed to parse, statusObject is null and the exception
							// is caught, leaving statusResult at its previous value.
							statusResult = statusObject.getString("Status");
							System.out.println("Flight Booking Result Status "+ statusResult);
							// Each pending page is shown at once: message 0 refreshes the list, 1
							// closes the dialog and 2 shows the loading bar, then the loop waits
							// one second before polling again.
							if (statusResult.equalsIgnoreCase("UpdatesPending")) {
								parseResults(result);
								uiHandler.sendEmptyMessage(0);
								uiHandler.sendEmptyMessage(1);
								uiHandler.sendEmptyMessage(2);
								Thread.sleep(1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						try {
		                    // An empty reply, as when the network is down, ends the loop below; it,
		                    // or any status but UpdatesPending and UpdatesComplete, shows the network
		                    // alert.
		                    Thread.sleep(1000);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
					}
				} while (result.length() > 0 && statusResult.equalsIgnoreCase("UpdatesPending"));
				// Only an exact "UpdatesComplete" counts as success; the final page is parsed and
				// queued as message 0 before returning "", which is queued ahead of onSearchDone.
				if (statusResult.equals("UpdatesComplete")) {
					parseResults(result);
					uiHandler.sendEmptyMessage(0);
					return "";
				} else {
					// showNetworkAlert builds a dialog, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showNetworkAlert();
						}
					});
					return "noResult";
				}
			} else {
                uiHandler.sendEmptyMessage(4);
				return "noResult";
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return runSearch((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSearchDone((String) result);
		}

		/**
		 * Runs on the UI thread; on success it fills the date header from the reply's Query dates
		 * and shows the list, or the no-result dialog if no itinerary parsed.
		 */
		protected void onSearchDone(String result) {
			if (!result.equals("noResult")) {
				String outboundDateFormatted = "";
				String inboundDateFormatted = "";
				if(app.getCodePreference("lan").equals("001")) {
					outboundDateFormatted = formatJapaneseDate(outboundDate);
					if(roundTrip)
						inboundDateFormatted = formatJapaneseDate(inboundDate);
				} else {
					outboundDateFormatted = formatEnglishDate(outboundDate);
					if(roundTrip)
						inboundDateFormatted = formatEnglishDate(inboundDate);
				}
	            outboundDateText.setText(outboundDateFormatted);
	            inboundDateText.setText(inboundDateFormatted);
			    if (itineraries.size()>0){
			        adapter.setItineraries(itineraries);
			        adapter.notifyDataSetChanged();
			    } else {
			        uiHandler.sendEmptyMessage(4);
			    }
			}
			// Sent on every path, success or not, so the progress dialog and loading bar never
			// stay up after a search.
			uiHandler.sendEmptyMessage(1);
			uiHandler.sendEmptyMessage(3);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			String loadingMsg = "";
			if(app.getCodePreference("lan").equals("001")) {
				loadingMsg = (String) getText(R.string.general_loading_jp);
			} else {
                loadingMsg = (String) getText(R.string.general_loading_en);
			}
			progressDialog.setMessage(loadingMsg);
			// Not cancelable, so the user cannot dismiss the dialog while the first page is
			// loading.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
    /**
     * Splits "yyyy-MM-dd" on "-" and appends the year, month and day strings after the parts,
     * keeping any leading zeros.
     */
    private String formatJapaneseDate(String dateString){
        String[] splitDateString = dateString.split("-");
        String japaneseDate = splitDateString[0] + getText(R.string.year) + splitDateString[1] + getText(R.string.month) + splitDateString[2] + getText(R.string.day);
        return japaneseDate;
    }
    
    /**
     * Reorders "yyyy-MM-dd" as day, month abbreviation, year, passing the day through
     * AppUtils.stripLeadingZero; the input needs three dash-separated parts.
     */
    private String formatEnglishDate(String dateString){
        String[] splitDateString = dateString.split("-");
        String shortMonth = AppUtils.getMonthAbbrev(splitDateString[1]);
        String englishDate = AppUtils.stripLeadingZero(splitDateString[2]) + " " + shortMonth + " " + splitDateString[0];
        return englishDate;
    }
    
    /**
     * Leg duration is an int from the reply, formatted by AppUtils for the current language code.
     */
    private String getLocalizedLabel(int duration){
        return AppUtils.formatDuration(duration, app.getCodePreference("lan"), this.getResources());
    }
    
    /**
     * Finishes directly; a running SearchTask is not cancelled here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flight_ticket_result);
        context = this;
        app = (DataApplication) this.getApplication();
        // roundTrip must be read before initViews and the first task, since both depend on it.
        app.setReady(false);
        roundTrip = app.isReturn();
        initViews();
        new SearchTask().execute(new String[]{""});
        sendEvent("pages",TravelDoorConstants.screenFlightTicketResult,"");
    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenFlightTicketResult);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
    
    /**
     * Resets all four tabs to grey; callers then highlight the chosen one.
     */
    private void setSortColorsGrey() 

    {
        priceSortImage.setImageResource(R.drawable.flight_price_grey);
        durationSortImage.setImageResource(R.drawable.flight_duration_grey);
        takeoffSortImage.setImageResource(R.drawable.flight_takeoff_grey);
        returnTakeoffSortImage.setImageResource(R.drawable.flight_return_takeoff_grey);
        priceSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_sort_grey_text)));
        durationSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_sort_grey_text)));
        takeoffSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_sort_grey_text)));
        returnTakeoffSortText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_sort_grey_text)));
    }
    /**
     * Rounds to a whole amount, groups thousands with the first character of the currency's
     * thousands separator and adds the symbol on the side the currency specifies, so 12345.6 with
     * "," and a left symbol gives symbol + "12,346".
     */
    private String formatPrice(double intPrice){
        double price = Math.round(intPrice);
        DecimalFormat formatter = new DecimalFormat("#,###");
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(app.getCurrencyThousandSeparator().charAt(0));
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setMinimumFractionDigits(0);
        String formatString = formatter.format(price);
        String currencySymbol = app.getCurrencySymbol();
        if(app.isCurrencySymbolLeft()){
            formatString = currencySymbol + formatString;
        } else {
            formatString = formatString + currencySymbol;
        }
        return formatString;
    }
    
    /**
     * Zero stops, including stops JSON that fails to parse, shows the "direct" label in blue;
     * otherwise it shows a plural string with the stop count in red.
     */
    private void showStops(Leg leg, TextView stopsText) {
		JSONArray stopsArray = null;
		String stopString = "";
		try {
			stopsArray = new JSONObject(leg.getStopsJson()).getJSONArray("Stops");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int stopsLength = 0;
		if (stopsArray != null) {
			stopsLength = stopsArray.length();
		}
		if (stopsLength > 0) {
			if(app.getCodePreference("lan").equals("001")) {
				// Locale.setDefault changes the default for the whole process; the English branch
				// also updates the application resources' configuration so the plural lookup uses
				// English.
				Locale.setDefault(Locale.JAPANESE);
				stopString = getResources().getQuantityString(R.plurals.flight_ticket_result_stops, stopsLength, stopsLength);
            } else {
    			Locale.setDefault(Locale.ENGLISH);
                Configuration config = new Configuration();
                config.locale = Locale.ENGLISH;
                context.getApplicationContext().getResources().updateConfiguration(config, null);
				stopString = getResources().getQuantityString(R.plurals.flight_ticket_result_stops, stopsLength, stopsLength);
            }
			stopsText.setTextColor((ContextCompat.getColor(this, R.color.nav_bar_red)));
		} else {
			if(app.getCodePreference("lan").equals("001")) {
				stopString = (String) getText(R.string.flight_ticket_result_direct_jp);
            } else {
                stopString = (String) getText(R.string.flight_ticket_result_direct_en);
            }
			stopsText.setTextColor((ContextCompat.getColor(this, R.color.skyscanner_blue_text)));
		}
		stopsText.setText(stopString);
	}
	
	/**
	 * Despite the names, formatTo parses the full timestamp and formatFrom prints it as HH:mm, so
	 * a time of 07:45:00 becomes "07:45" followed by the station's name from placesById.
	 */
	private String formatTimeAndPlace(int stationId, String departureStr) {
		String dateFormatted = null;
		SimpleDateFormat formatFrom = new SimpleDateFormat("HH:mm");
		SimpleDateFormat formatTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = formatTo.parse(departureStr);
			dateFormatted = formatFrom.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If parsing fails, dateFormatted stays null and the text starts with "null".
		return dateFormatted + " " + placesById.get(stationId).getName();
	} 
    
    /**
     * Shown when polling ends without "UpdatesComplete"; the OK button only closes the dialog.
     */
    private void showNetworkAlert() {
        String loadingMsg = "";
        if(app.getCodePreference("lan").equals("001")) {
            loadingMsg = (String) getText(R.string.slide_network_alert_jp);
        } else {
            loadingMsg = (String) getText(R.string.slide_network_alert_en);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(loadingMsg).setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
