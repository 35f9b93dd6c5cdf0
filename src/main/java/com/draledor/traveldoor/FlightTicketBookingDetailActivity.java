/*
 * Shows the detail of one flight booking and lets the user book it. onCreate reads the trip
 * settings from the shared DataApplication and localizes the labels. BookingDataTask then builds a
 * request URL from the stored booking detail, fetches the data and parses segments, booking items,
 * places, carriers and passenger counts into fields that showBookingDetails renders.
 * CarrierImageTask and AgentImageTask load images afterwards, and the carrier task redraws the
 * whole screen. The shown booking item is the one for the agent id passed in, or else the cheapest
 * one. Booking either opens a phone/website popup or goes straight to the item's link.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Agent;
import com.draledor.traveldoor.bean.Banner;
import com.draledor.traveldoor.bean.Carrier;
import com.draledor.traveldoor.bean.FlightSegment;
import com.draledor.traveldoor.bean.Place;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the back, agents and book buttons and for the popup
 * buttons. The parse and map-building steps fill its fields, and showBookingDetails reads them.
 */
public class FlightTicketBookingDetailActivity extends SlideMenuTabActivity implements View.OnClickListener {
	
	/**
	 * Set to this in onCreate; BookingDataTask uses it to create the progress dialog.
	 */
	Context context;
	
	private RelativeLayout baseLayout;
	private RelativeLayout inboundDateRelative;
	private RelativeLayout agentsRelative;
	private RelativeLayout bookRelative;
	private LinearLayout outboundList;
	private LinearLayout inboundList;
	private ImageView backButton;
	private TextView titleText;
	private TextView totalPriceText;
	private TextView priceText;
	private TextView outboundText;
	private TextView outboundDateText;
	private TextView inboundText;
	private TextView inboundDateText;
	private TextView agentText;
	private TextView agentNameText;
	private TextView agentAvailableText;
	private TextView bookText;
	private ImageView agentIcon;
	/**
	 * Null until the first book press for an agent that has a booking number; showMenuPopup
	 * replaces it with a new popup on each call.
	 */
	private PopupWindow menuPopup;
	private TextView bookWithAgentText;
	private RelativeLayout phoneRelative;
	private RelativeLayout websiteRelative;
	private RelativeLayout cancelRelative;
	private TextView phoneText;
	private TextView websiteText;
	private TextView cancelText;
	private RelativeLayout popupRelative;
	/**
	 * Created in BookingDataTask.onPreExecute. Both task callbacks dismiss it after redrawing.
	 */
	private ProgressDialog loadingDialog;

	// DataApplication / Preferences / Data
	private DataApplication appData;

	/**
	 * The four lists start empty rather than null, so a render before any data is parsed loops
	 * over nothing. parseSearchResults replaces them with new lists.
	 */
	private ArrayList<FlightSegment> segments = new ArrayList<FlightSegment>();
	private ArrayList<Banner> bookingItems = new ArrayList<Banner>();
	private ArrayList<Place> places = new ArrayList<Place>();
	private ArrayList<Carrier> carriers = new ArrayList<Carrier>();
	/**
	 * Null until showBookingDetails first runs; each run rebuilds these three maps from the lists
	 * and the stored agent JSON.
	 */
	private HashMap<Integer, Place> placesById;
	private HashMap<Integer, Carrier> carriersById;
	private HashMap<Integer, Agent> agentsById;
	/**
	 * Stays empty until CarrierImageTask publishes its finished map, so lookups before then give
	 * null.
	 */
	private HashMap<Integer, Bitmap> carrierBitmaps = new HashMap<Integer, Bitmap>();
	
	/**
	 * Taken from appData.isReturn in onCreate. It hides the inbound date row and decides whether
	 * an inbound id is read from the booking body.
	 */
	boolean showInbound = false;
	/**
	 * An empty string means the price is computed from the selected item instead.
	 */
	private String totalPrice = "";
	/**
	 * In this code, getId is read as the agent id, getTitle as a price string and getImage as the
	 * URI opened for booking.
	 */
	private Banner selectedItem;
	/**
	 * Zero means no agent was chosen; once the cheapest item is picked it holds that item's agent
	 * id.
	 */
	private int agentId;
	/**
	 * The passenger counts come from the Query object and stay 0 if it is never parsed.
	 */
	private int adults;
	private int children;
	private int infants;
    
    /**
     * Hands the segment duration, the language preference and the resources to
     * AppUtils.formatDuration, and returns its text for the duration row.
     */
    private String getLocalizedText(int sec) {
    	return AppUtils.formatDuration(sec, appData.getCodePreference("lan"), getResources());
    }
	
	/**
	 * Needs appData and showInbound to be set first, because it reads the language preference,
	 * both trip dates and the return flag.
	 */
	private void initViews() {
		
		baseLayout = (RelativeLayout) findViewById(R.id.base_layout);
		inboundDateRelative = (RelativeLayout) findViewById(R.id.inbound_date_relative);
		agentsRelative = (RelativeLayout) findViewById(R.id.agents_relative);
		bookRelative = (RelativeLayout) findViewById(R.id.book_relative);
		agentsRelative.setOnClickListener(this);
		bookRelative.setOnClickListener(this);
		outboundList = (LinearLayout) findViewById(R.id.outbound_list);
		inboundList = (LinearLayout) findViewById(R.id.inbound_list);
		backButton = (ImageView) findViewById(R.id.back);
		agentIcon = (ImageView) findViewById(R.id.agent_icon);
		backButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_text);
		totalPriceText = (TextView) findViewById(R.id.total_price_text);
		priceText = (TextView) findViewById(R.id.price_text);
		outboundText = (TextView) findViewById(R.id.outbound_text);
		outboundDateText = (TextView) findViewById(R.id.outbound_date_text);
		inboundText = (TextView) findViewById(R.id.inbound_text);
		inboundDateText = (TextView) findViewById(R.id.inbound_date_text);
		agentText = (TextView) findViewById(R.id.agent_text);
		agentNameText = (TextView) findViewById(R.id.agent_name_text);
		agentAvailableText = (TextView) findViewById(R.id.agent_available_text);
		bookText = (TextView) findViewById(R.id.book_text);
		
		// The dates are split on '-' later, so a value needs year, month and day parts. If a date
		// is null or empty, its text view keeps its layout text.
		String departureDate = appData.getDepartureDate();
		String destinationDate = appData.getDestinationDate();
		
		// Properly localize all text fields
		if (appData.getCodePreference("lan").equals("001")) {
			titleText.setText(getText(R.string.flight_ticket_booking_detail_title_jp));
			totalPriceText.setText(getText(R.string.flight_ticket_booking_detail_total_price_jp));
			outboundText.setText(getText(R.string.flight_ticket_booking_detail_outbound_jp));
			inboundText.setText(getText(R.string.flight_ticket_booking_detail_inbound_jp));
			agentText.setText(getText(R.string.flight_ticket_booking_detail_agent_jp));
			bookText.setText(getText(R.string.flight_ticket_booking_detail_book_jp));
			
			if (departureDate != null && departureDate.length() > 0) {
				formatDateJp(outboundDateText, departureDate);
			}
			if (destinationDate != null && destinationDate.length() > 0) {
				formatDateJp(inboundDateText, destinationDate);
			}
		}
		else {
			titleText.setText(getText(R.string.flight_ticket_booking_detail_title_en));
			totalPriceText.setText(getText(R.string.flight_ticket_booking_detail_total_price_en));
			outboundText.setText(getText(R.string.flight_ticket_booking_detail_outbound_en));
			inboundText.setText(getText(R.string.flight_ticket_booking_detail_inbound_en));
			agentText.setText(getText(R.string.flight_ticket_booking_detail_agent_en));
			bookText.setText(getText(R.string.flight_ticket_booking_detail_book_en));
			
			if (departureDate != null && departureDate.length() > 0) {
				formatDateEn(outboundDateText, departureDate);
			}
			if (destinationDate != null && destinationDate.length() > 0) {
				formatDateEn(inboundDateText, destinationDate);
			}
		}
		
		// Only the inbound date row is hidden for a one-way trip; the inbound segment list stays
		// in the layout.
		if (showInbound == false) {
			inboundDateRelative.setVisibility(View.GONE);
		}
	}
   
   /**
    * Needs at least three '-'-separated tokens. The output is day, abbreviated month and year
    * separated by spaces, and a day token "07" becomes "7".
    */
   private void formatDateEn(TextView dateTextView, String date) {
		String[] tokens = date.split("-");
		String year = tokens[0];
		String month = AppUtils.getMonthAbbrev( tokens[1] );
		String day = AppUtils.stripLeadingZero( tokens[2] );
		String endDate = day + " " + month + " " + year;
		dateTextView.setText(endDate);
   }
   
   /**
    * Year, month and day are each followed by their suffix resource with no spaces; leading zeros
    * are stripped from month and day.
    */
   private void formatDateJp(TextView dateTextView, String date) {
		String[] tokens = date.split("-");
		String year = tokens[0];
		String month = AppUtils.stripLeadingZero( tokens[1] );
		String day = AppUtils.stripLeadingZero( tokens[2] );
		String endDate = year + getText(R.string.year) + month + getText(R.string.month) + day + getText(R.string.day);
		dateTextView.setText(endDate);
   }
	
   /**
    * All four lists are reset first, so a failed parse leaves them empty rather than holding stale
    * data. A bad entry is logged and skipped, but a top-level key that cannot be read ends the
    * parse. For example, with no "Places" key, places and carriers stay empty and the passenger
    * counts keep their earlier values. Numeric fields arrive as strings and go through
    * Integer.parseInt, so a non-numeric id drops that entry.
    */
   private void parseSearchResults(String results) {   	
   		segments = new ArrayList<FlightSegment>();
	   	bookingItems = new ArrayList<Banner>();
	   	places = new ArrayList<Place>();
	   	carriers = new ArrayList<Carrier>();
	   	
	   	JSONObject response;
	   	
		try {
			response = new JSONObject(results);
			//
			// Segments Key
			//
	    	JSONArray segmentsArray = response.getJSONArray("Segments");
	    	// Each segment needs every listed key and numeric Id, station, carrier, duration and
	    	// flight number values; otherwise it is left out.
	    	for (int i = 0; i < segmentsArray.length(); i++) {
	    		JSONObject obj = segmentsArray.getJSONObject(i);
	    		try {
	    			FlightSegment seg = new FlightSegment(Integer.parseInt(obj.getString("Id")), 
							Integer.parseInt(obj.getString("OriginStation")), 
							Integer.parseInt(obj.getString("DestinationStation")), 
							obj.getString("DepartureDateTime"), 
							obj.getString("ArrivalDateTime"), 
							Integer.parseInt(obj.getString("Carrier")), 
							Integer.parseInt(obj.getString("OperatingCarrier")), 
							Integer.parseInt(obj.getString("Duration")), 
							Integer.parseInt(obj.getString("FlightNumber")), 
							obj.getString("JourneyMode"), 
							obj.getString("Directionality"));
					segments.add(seg);
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	//
			// BookingOptions Key
			//
	    	JSONArray bookingOptions = response.getJSONArray("BookingOptions");
	    	
	    	// The raw BookingOptions array is stored in appData, wrapped in an object under the
	    	// same key.
	    	appData.setBookingOptionsJson("{\"BookingOptions\":" + bookingOptions.toString() + "}");
	    	
	    	// The BookingItems of every option go into one flat list, so bookingItems spans all
	    	// options. AgentID becomes the item's id.
	    	for (int i = 0; i < bookingOptions.length(); i++) {
	    		JSONObject obj = bookingOptions.getJSONObject(i);
	    		JSONArray items = obj.getJSONArray("BookingItems");
	    		for (int k = 0; k < items.length(); k++) {
	    			JSONObject bookingItem = items.getJSONObject(k);
	    			Banner item = null;
	    			try {
						item = new Banner(
								Integer.parseInt(bookingItem.getString("AgentID")),
								bookingItem.getString("Status"),
								bookingItem.getString("Price"),
								bookingItem.getString("Deeplink"),
								bookingItem.getString("SegmentIds"));
						bookingItems.add(item);
					} 
					catch (Exception e) {
		    			e.printStackTrace();
		    		}
	    		}
	    	}
	    	//
			// Places Key
			//
	    	JSONArray placesArray = response.getJSONArray("Places");
	    	for (int i = 0; i < placesArray.length(); i++) {
	    		JSONObject obj = placesArray.getJSONObject(i);
	    		// Places without a ParentId are never added, so their ids cannot be found in
	    		// placesById.
	    		if (obj.has("ParentId") == true) {
		    		try {
		    			Place place = new Place(Integer.parseInt(obj.getString("Id")), 
								Integer.parseInt(obj.getString("ParentId")), 
								obj.getString("Code"), 
								obj.getString("Type"), 
								obj.getString("Name"));
						places.add(place);
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    		}
	    		}
	    	}
	    	//
			// Carriers Key
			//
	    	JSONArray carriersArray = response.getJSONArray("Carriers");
	    	// Each carrier needs Id, Code, Name and ImageUrl; its ImageUrl is what
	    	// CarrierImageTask later downloads.
	    	for (int i = 0; i < carriersArray.length(); i++) {
	    		JSONObject obj = carriersArray.getJSONObject(i);
	    		try {
	    			Carrier carrier = new Carrier( Integer.parseInt( obj.getString("Id") ), 
	    					obj.getString("Code"), 
	    					obj.getString("Name"), 
	    					obj.getString("ImageUrl"));
					carriers.add(carrier);
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
			//
			// Query Key
			//
	    	JSONObject query = response.getJSONObject("Query");
	    	// Passenger counts
	    	try {
				// The three counts are parsed in order, and a failure stops the rest. For example,
				// if Children is absent, adults is set but children and infants keep their
				// previous values.
				adults = Integer.parseInt(query.getString("Adults"));
				children = Integer.parseInt(query.getString("Children"));
				infants = Integer.parseInt(query.getString("Infants"));
	    	}
	    	catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    } catch (final JSONException e) {
	        e.printStackTrace();
	    }
   }
   
   /**
    * Bundle.getInt returns 0 when agent_id is absent, which showBookingDetails treats as "pick the
    * cheapest". A TotalPrice extra replaces the computed price text.
    */
   private void readIntentExtras() {
   		// Check for agent ID sent here
    	Bundle b = getIntent().getExtras();
        if (b != null) {
        	agentId = b.getInt("agent_id");
        }
        
        Log.i("TEST", "testing entering get bundle");
        // Total price may be passed in
        if (getIntent().hasExtra("TotalPrice")) {
        	totalPrice = getIntent().getStringExtra("TotalPrice");
        	Log.i("TEST", "Total Price = " + totalPrice);
        }
   }
   
   /**
    * Downloads one logo per entry in carriers on a background thread into a map keyed by carrier
    * id. On the UI thread it swaps that map into carrierBitmaps and redraws the screen so the
    * segment rows show logos.
    */
   private class CarrierImageTask extends AsyncTask<String, Void, String> {

   	    private HashMap<Integer, Bitmap> loadedBitmaps;

   	    protected void onPreExecute() {
   	    }

   	    protected String doInBackground(String... strings) {
   	    	// The map is built locally and only published in onCarriersLoaded, so the screen never
   	    	// reads a half-filled map. A URL that fails to open is logged.
   	    	loadedBitmaps = new HashMap<Integer, Bitmap>();
   	    	for (int i = 0; i < carriers.size(); i++) {
   	    		Carrier carrier = carriers.get(i);
   	    		InputStream is = null;
   	    		try {
   	    			URL url = new URL(carrier.getImageUrl());
   	    			is = url.openStream();
   	    		}
   	    		catch (MalformedURLException e2) {
   		    		e2.printStackTrace();
   		    	} 
   		    	catch (IOException e2) {
   		    		e2.printStackTrace();
   		    	}
   	    		
   	    		Bitmap carrierBitmap = BitmapFactory.decodeStream(is);
   	    		AppUtils.closeQuietly(is);
   	    		loadedBitmaps.put(carrier.getId(), carrierBitmap);
   	    	}
   	    	
   	        return "";
   	    }

   	    @Override
   	    protected void onPostExecute(String str) {
   	    	onCarriersLoaded(str);
   	    }

   	    /**
   	     * Runs on the UI thread. It redraws the whole screen, including the segment lists, because
   	     * the logos are set when the rows are inflated.
   	     */
   	    protected void onCarriersLoaded(String str) {
   	    	carrierBitmaps = loadedBitmaps;
   	    	showBookingDetails();
   	    	
   	        // Close loading dialog
   	    	loadingDialog.dismiss();
   	    }
   }
   
   /**
    * Shows a blocking progress dialog, then, off the UI thread, reads the stored booking detail
    * JSON, fetches the booking data and parses it into the activity's fields.
    */
   private class BookingDataTask extends AsyncTask<String, Void, String> {

   	    protected void onPreExecute() {
   	    	// Open loading dialog
	    	loadingDialog = new ProgressDialog(context);
	    	String loadingText = getText(R.string.general_loading_en).toString();
			if (appData.getCodePreference("lan").equals("001")) {
				loadingText = getText(R.string.general_loading_jp).toString();
			}
			loadingDialog.setMessage(loadingText);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
   	    	
   	    }

   	    /**
   	     * Reads Body and Uri from appData.getBookingDetail. If that JSON cannot be read, both stay
   	     * empty strings.
   	     */
   	    protected String doInBackground(String... urlStrings) {
   	    	String details = appData.getBookingDetail();
   	    	String uri = "";
   	    	String body = "";
   	    	try {
				JSONObject json = new JSONObject(details);
				body = json.getString("Body");
				uri = json.getString("Uri");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
   	    	
   	    	// Body must hold at least two '&'-separated "name=value" parts. For "a=12&b=34" the
   	    	// outbound id is "12". The inbound id is "34" on a return trip and "" otherwise.
   	    	String[] tokens = body.split("&");
   	    	String outboundId = tokens[0];
   	    	String inboundId = tokens[1];
   	    	
   	    	String[] idParts = outboundId.split("=");
   	    	outboundId = idParts[1];
   	    	if (showInbound == true) {
   	    		String[] idInboundParts = inboundId.split("=");
   	    		inboundId = idInboundParts[1];
   	    	}
   	    	else {
   	    		inboundId = "";
   	    	}
   	    	//
   	    	String url = ServerUrls.skyscannerPartnersUrl + uri;
   	    	url = AppUtils.updateFlightBooking(url, outboundId, inboundId);
   	    	
   	    	// An empty response skips parsing, so the lists stay as they were and
   	    	// showBookingDetails finds no item and returns early.
   	    	String flightData = AppUtils.fetchUrlWithApiKey(url);
   	    	if (flightData.length() > 0) {
   	    		parseSearchResults(flightData);
   	    	}
   	    	
   	    	// Carrier images load in a second task. Both tasks finish by calling
   	    	// showBookingDetails and dismissing loadingDialog, so the screen is built again once
   	    	// carrierBitmaps is filled.
   	    	CarrierImageTask imageTask = new CarrierImageTask();
   	    	imageTask.execute("");
   	    	
   	        return "";
   	    }

   	    @Override
   	    protected void onPostExecute(String str) {
   	    	onBookingDataLoaded(str);
   	    }

   	    /**
   	     * The first render. carrierBitmaps may still be empty here, so logos appear only after
   	     * CarrierImageTask redraws.
   	     */
   	    protected void onBookingDataLoaded(String str) {
   	    	showBookingDetails();
   	    	
   	        // Close loading dialog
   	    	loadingDialog.dismiss();
   	    }
   }
   
   /**
    * Loads the icon of the selected agent. It reads selectedItem and agentsById, which
    * showBookingDetails sets before starting it.
    */
   private class AgentImageTask extends AsyncTask<Void, Void, Bitmap> {

	    protected void onPreExecute() {
	    }

	    protected Bitmap doInBackground(Void... params) {
	    	Agent selectedAgent = agentsById.get(selectedItem.getId());
	    	URL url = null;
	    	InputStream content = null;
	    	try {
				url = new URL(selectedAgent.getImageUrl());
				content = url.openStream();
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // The stream is closed only after decoding has consumed it.
	        Bitmap image = BitmapFactory.decodeStream(content);
	        AppUtils.closeQuietly(content);
	        return image;
	    }

	    @Override
	    protected void onPostExecute(Bitmap image) {
	    	showAgentImage(image);
	    }

	    /**
	     * Runs on the UI thread via onPostExecute, so the view may be touched here.
	     */
	    protected void showAgentImage(Bitmap image) {
	    	agentIcon.setImageBitmap(image);
	    }
	}
   
   /**
    * Rebuilds the lookup maps, picks the booking item, then fills price, passengers, agent, agent
    * count, segment rows and stop counts. It runs once for each of the two tasks, so it clears the
    * segment lists before adding rows. When no item matches, it returns before touching any view.
    */
   private void showBookingDetails() {
	   	
	   	placesById = buildPlaceMap();
	   	carriersById = buildCarrierMap();
	   	agentsById = parseAgents();
      
      // The cheapest item's agent id is stored so that the next render uses findItemForAgent and
      // keeps the same agent, and so the agents screen receives it.
      if (agentId == 0) {
		  selectedItem = findCheapestItem();
		  if (selectedItem == null) {
			  return;
		  }
		  agentId = selectedItem.getId();
	  }
	  else {
		  selectedItem = findItemForAgent();
		  if (selectedItem == null) {
			  return;
		  }
	  }
      
      if (totalPrice.length() > 0) {
	  	priceText.setText(totalPrice);
	  }
	  else {
		  // The item's price string is parsed as a double and formatted by CommonHelper with
		  // appData.
		  priceText.setText(CommonHelper.formatPrice( Double.parseDouble(selectedItem.getTitle()), appData ));
	  }
      
    //
    // Set passengers text
    //
      String adultStr = (String) getText(R.string.flight_passenger_adult_en);
      String childStr = (String) getText(R.string.flight_passenger_child_en);
      String infantStr = (String) getText(R.string.flight_passenger_infant_en);
      if (appData.getCodePreference("lan").equals("001")) {
      	adultStr = (String) getText(R.string.flight_passenger_adult_jp);
      	childStr = (String) getText(R.string.flight_passenger_child_jp);
      	infantStr = (String) getText(R.string.flight_passenger_infant_jp);
      }
      String multiplier = (String) getText(R.string.flight_ticket_result_multi);
      //
      String passengersText = "";
      // Each nonzero count adds its label, the multiplier sign and the number. Zero counts are
      // left out, so with all three zero the text is empty.
      if (adults > 0) {
    	  passengersText = adultStr + " " + multiplier + " " + adults;
      }
      if (children > 0) {
    	  String childText = childStr + " " + multiplier + "  " + children;
    	  passengersText += " " + childText;
      }
      if (infants > 0) {
    	  String infantText = infantStr + " " + multiplier + " " + infants;
    	  passengersText += "  " + infantText;
      }
      TextView passengersTextView = (TextView) findViewById(R.id.passengers_text);
      passengersTextView.setText(passengersText);
    
      // Agent image
      AgentImageTask imageTask = new AgentImageTask();
	  imageTask.execute();
	    
      Agent selectedAgent = agentsById.get(selectedItem.getId());
      agentNameText.setText(selectedAgent.getName());
	    
      // Counts every booking item across all options, minus the one shown; five items give "4". It
      // does not count distinct agents.
      int itemCount = bookingItems.size() - 1;
      String agentCountText;
      if (appData.getCodePreference("lan").equals("001")) {
    	  String before = getText(R.string.flight_ticket_booking_detail_available1_jp).toString();
    	  String after = getText(R.string.flight_ticket_booking_detail_available2_jp).toString();
    	  agentCountText = before + " " + itemCount + " " + after;
      }
      else {
    	  String after = getText(R.string.flight_ticket_booking_detail_available_en).toString();
    	  agentCountText = itemCount + " " + after;
      }
      
      agentAvailableText.setText(agentCountText);
      
      // With only one booking item, the count line is hidden.
      if (itemCount == 0) {
   	  	agentAvailableText.setVisibility(View.GONE);
      }
      // Clear out lists
      outboundList.removeAllViews();
      inboundList.removeAllViews();
      //
	  int outboundCount = 0;
	  int inboundCount = 0;
      // One inflated row per segment. Each row goes to the outbound or inbound list, and that
      // list's count is kept for the stop text.
      for (int i = 0; i < segments.size(); i++) {
	  	View item = (View) getLayoutInflater().inflate(R.layout.flight_ticket_booking_detail_item, null);
	  	FlightSegment segment = segments.get(i);
	  	
	  	// Parse date string
	  	SimpleDateFormat display = new SimpleDateFormat("HH:mm");
	  	SimpleDateFormat original = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  	
	  	TextView departureText = (TextView) item.findViewById(R.id.departure_text);
	  	String inputStr = segment.getDepartureDateTime().replaceAll("T", " ");
	  	String final1 = null;
	        try {
				final1 = display.format(original.parse(inputStr));
			} catch (ParseException e) {
				e.printStackTrace();
			}
	  	departureText.setText(final1);
	  	
	  	TextView departureNameText = (TextView) item.findViewById(R.id.departure_name_text);
	  	// Station ids are looked up in the map built from the parsed places.
	  	Place originPlace = placesById.get(segment.getOriginStation());
	   	departureNameText.setText( originPlace.getName() + " (" + originPlace.getCode() + ")");  	
	   	
	   	TextView arrivalText = (TextView) item.findViewById(R.id.arrival_text);
	  	String inputStr2 = segment.getArrivalDateTime().replaceAll("T", " ");
	  	String final2 = null;
	        try {
				final2 = display.format(original.parse(inputStr2));
			} catch (ParseException e) {
				e.printStackTrace();
			}
	  	arrivalText.setText(final2);
	   	
	   	TextView arrivalNameText = (TextView) item.findViewById(R.id.arrival_name_text);
	   	Place arrivalPlace = placesById.get(segment.getDestinationStation());
	   	arrivalNameText.setText(arrivalPlace.getName() + " (" + arrivalPlace.getCode() + ")");
	   	
	   	TextView durationText = (TextView) item.findViewById(R.id.duration_text);
	      durationText.setText(getLocalizedText(segment.getDuration()));
	      
	      ImageView carrierImage = (ImageView) item.findViewById(R.id.carrier_image);
	      // Before the logos load, this lookup gives null and the image is left empty.
	      Bitmap carrierBitmap = carrierBitmaps.get(segment.getCarrier());
	      carrierImage.setImageBitmap(carrierBitmap);
	      
	      TextView flightText = (TextView) item.findViewById(R.id.flight_text);
	      Carrier outboundCarrier = carriersById.get(segment.getCarrier());
	      // The carrier code and flight number are joined with no space; code "XY" and number 123
	      // give "XY123".
	      flightText.setText(outboundCarrier.getName() + "  " + outboundCarrier.getCode() + segment.getFlightNumber());
	      
	      // Parse outbound / inbound
	      if (segment.getDirectionality().equals(TravelDoorConstants.outboundLabel)) {
	    	  outboundCount++;
	    	  outboundList.addView(item);
	      }
	      if (segment.getDirectionality().equals(TravelDoorConstants.inboundLabel)) {
	    	  inboundCount++;
	    	  inboundList.addView(item);
	      }
      }
      
       //
       // Add stop counts to the outbound / inbound headers
       //
       if (outboundCount > 1) {
    	   int stops = outboundCount - 1;
    	   if (appData.getCodePreference("lan").equals("001")) {
    		   String before = "(";
    		   String airports = String.format(getResources().getString(R.string.flight_ticket_result_stops_jp), stops);
    		   String after = ")";
    		   String fullText = before + airports + after;
    		   
    		   outboundText.setText(getText(R.string.flight_ticket_booking_detail_outbound_jp) + " " + fullText);
    	   }
    	   else {
    		   String before = "(" + stops + " ";
    		   String airports = (String) getText(R.string.flight_ticket_result_stops_en);
    		   String after = ")";
    		   String fullText = before + airports + after;
    		   outboundText.setText(getText(R.string.flight_ticket_booking_detail_outbound_en) + " " + fullText);
    	   }
       }
   	         
       // Same as the outbound header, using the inbound count and resources.
       if (inboundCount > 1) {
    	   int stops = inboundCount - 1;
    	   if (appData.getCodePreference("lan").equals("001")) {
    		   String before = "(";
    		   String airports = String.format(getResources().getString(R.string.flight_ticket_result_stops_jp), stops);
    		   String after = ")";
    		   String fullText = before + airports + after;
    		   inboundText.setText(getText(R.string.flight_ticket_booking_detail_inbound_jp) + " " + fullText);
    	   }
    	   else {
    		   String before = "(" + stops + " ";
    		   String airports = (String) getText(R.string.flight_ticket_result_stops_en);
    		   String after = ")";
    		   String fullText = before + airports + after;
    		   inboundText.setText(getText(R.string.flight_ticket_booking_detail_inbound_en) + " " + fullText);
    	   }
       }
   }
   
   /**
    * Skips items whose agent is not in agentsById, so the chosen item's agent can always be looked
    * up. Prices are rounded to whole numbers before a strict less-than, so ties keep the earlier
    * item; 100.4 and 99.6 both round to 100, so the first one stays. Returns null if no item
    * qualifies.
    */
   private Banner findCheapestItem() {
	   Banner savedItem = null;
	   for (int i = 0; i < bookingItems.size(); i++) {
		   Banner item = bookingItems.get(i);
		   if (agentsById.get(item.getId()) == null) {
			   continue;
		   }
		   if (savedItem != null) {
			   float thisPrice = Float.parseFloat(item.getTitle());
			   float savePrice = Float.parseFloat(savedItem.getTitle());
			   if ( Math.round(thisPrice) < Math.round(savePrice) ) {
				   savedItem = item;
			   }
		   }
		   else {
			   savedItem = item;
		   }
	   }
	   return savedItem;
   }
   
   /**
    * Scans every item, so when several share agentId the last one wins. Returns null if none
    * match. Unlike findCheapestItem, it does not check agentsById.
    */
   private Banner findItemForAgent() {
	   Banner savedItem = null;
	   for (int i = 0; i < bookingItems.size(); i++) {
		   Banner item = bookingItems.get(i);
		   if (item.getId() == agentId) {
			   savedItem = item;
		   }
	   }
	   return savedItem;
   }
   
   /**
    * True only when a TelephonyManager is available and the SIM reports ready; onClick uses this
    * to choose between dialling and showing the number.
    */
   private boolean isSimReady() {
	   TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	   if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
		   return true;
	   }
	   else {
		   return false;
	   }
   }
   
   /**
    * Sets the field and also returns it. If two carriers share an id, the later one wins.
    */
   private HashMap<Integer, Carrier> buildCarrierMap() {
	   carriersById = new HashMap<Integer, Carrier>();
	   for (int i = 0; i < carriers.size(); i++) {
    		Carrier carrier = carriers.get(i);
    		carriersById.put(carrier.getId(), carrier);
    	}
	   return carriersById;
   }
   
   /**
    * Sets the field and also returns it. If two places share an id, the later one wins.
    */
   private HashMap<Integer, Place> buildPlaceMap() {
	   placesById = new HashMap<Integer, Place>();
	   for (int i = 0; i < places.size(); i++) {
		    Place place = places.get(i);
	    	placesById.put(place.getId(), place);
	    }
	   return placesById;
   }
   
   /**
    * Parses the agents JSON stored in appData. BookingNumber and Status are optional and default
    * to ""; the other keys are required. A JSONException from a required key ends the loop, but
    * agents read before it are kept.
    */
   private HashMap<Integer, Agent> parseAgents() {
	   String jsonString = appData.getAgentJson();
	   ArrayList<Agent> tmpAgents = new ArrayList<Agent>();
	   try {
		   JSONObject json = new JSONObject(jsonString);
		   JSONArray jsonArray = json.getJSONArray("Agents");
		   for (int i = 0; i < jsonArray.length(); i++) {
			   JSONObject entry = jsonArray.getJSONObject(i);
			   String bookingCode = "";
			   try {
				   if (entry.has("BookingNumber")) {
					   bookingCode = entry.getString("BookingNumber");
				   }
			   }
			   catch (JSONException e) {
				   e.printStackTrace();
			   }
			   
			   String status = "";
			   if (entry.has("Status")) {
				   status = entry.getString("Status");
			   }
			   
			   Agent agent = new Agent(Integer.parseInt(entry.getString("Id")), 
					   entry.getString("Name"), 
					   entry.getString("ImageUrl"), 
					   status,
					   entry.getString("OptimisedForMobile"),
					   entry.getString("Type"),
					   bookingCode);
			   tmpAgents.add(agent);
		   }
	   }
	   catch (JSONException e) {
		   e.printStackTrace();
	   }
	   
	   // If two agents share an id, the later one wins.
	   agentsById = new HashMap<Integer, Agent>();
	   for (int i = 0; i < tmpAgents.size(); i++) {
		    Agent agent = tmpAgents.get(i);
		    agentsById.put(agent.getId(), agent);
	    }
	   return agentsById;
   }
   
   /**
    * Inflates a new full-screen menu on each call and wires its three buttons to this activity's
    * onClick. The agent name is placed into localized text, and the menu is shown centered over
    * baseLayout. Needs selectedItem and agentsById to be set.
    */
   private void showMenuPopup() {
   	  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
      ViewGroup menuLayout = (ViewGroup) inflater.inflate(R.layout.flight_ticket_booking_detail_menu_layout,null, true);
      phoneRelative = (RelativeLayout) menuLayout.findViewById(R.id.phone_relative);
      websiteRelative = (RelativeLayout) menuLayout.findViewById(R.id.website_relative);
      cancelRelative = (RelativeLayout) menuLayout.findViewById(R.id.cancel_relative);
      phoneRelative.setOnClickListener(this);
      websiteRelative.setOnClickListener(this);
      cancelRelative.setOnClickListener(this);
      
      Agent selectedAgent = agentsById.get(selectedItem.getId());
      //
	  bookWithAgentText = (TextView) menuLayout.findViewById(R.id.book_with_agent_text);
	  phoneText = (TextView) menuLayout.findViewById(R.id.phone_text);
	  websiteText = (TextView) menuLayout.findViewById(R.id.website_text);
	  cancelText = (TextView) menuLayout.findViewById(R.id.cancel_text);
	  //
	  String phone = "";
      if (appData.getCodePreference("lan").equals("001")) {
    	  String after = getText(R.string.flight_agent_book_with_jp).toString();
    	  bookWithAgentText.setText(selectedAgent.getName() + " " + after);
    	  
    	  phone = getText(R.string.flight_ticket_booking_detail_phone_jp).toString();
    	  
    	  phoneText.setText(phone);
    	  websiteText.setText(getText(R.string.flight_ticket_booking_detail_website_jp));
    	  cancelText.setText(getText(R.string.flight_ticket_booking_detail_cancel_jp));
      }
      else {
    	  String before = getText(R.string.flight_agent_book_with_en).toString();
    	  String after = getText(R.string.flight_agent_book_with2_en).toString();
    	  bookWithAgentText.setText(before + " " + selectedAgent.getName() + " " + after);
    	  
    	  phone = getText(R.string.flight_ticket_booking_detail_phone_en).toString();
    	  
    	  phoneText.setText(phone);
    	  websiteText.setText(getText(R.string.flight_ticket_booking_detail_website_en));
    	  cancelText.setText(getText(R.string.flight_ticket_booking_detail_cancel_en));
      }
      popupRelative = (RelativeLayout) menuLayout.findViewById(R.id.popup_relative);
      popupRelative.requestFocus();
      //
      menuPopup = new PopupWindow(menuLayout);  	  
      menuPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
      menuPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
      menuPopup.setAnimationStyle(R.style.AnimationSlideInOut);
      // Show our menu
      menuPopup.showAtLocation(baseLayout, Gravity.CENTER, 0, 0); 
   }
   
   /**
    * Shown when dialling is not possible. It puts the agent's booking number under a localized
    * message and sets no buttons.
    */
   private void showPhoneAlert() {
	    Agent selectedAgent = agentsById.get(selectedItem.getId());
	  	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	  	if (appData.getCodePreference("lan").equals("001")) {
	  		alert.setMessage( getText(R.string.flight_agent_phone_alert_jp) + "\n" + selectedAgent.getBookingNumber() );
	  	}
	  	else {
	  		alert.setMessage( getText(R.string.flight_agent_phone_alert_en) + "\n" + selectedAgent.getBookingNumber() );
	  	}
	  	alert.show();
  }
   
   /**
    * Finishes the activity before passing the press on to the superclass.
    */
   @Override
	public void onBackPressed() {
	    finish();
	    super.onBackPressed();
	}
   
   @Override
   public void onClick(View v) {
	   switch (v.getId()) {
	   	case R.id.back: {
	   		this.onBackPressed();
	   		break;
	   	}
	   	// Opens the agent list with the current agentId so it can mark the shown agent.
	   	case R.id.agents_relative: {
	   		Intent intent = new Intent();
			// Pass default data
			intent.putExtra("agent_id", agentId);
			intent.setClass(FlightTicketBookingDetailActivity.this, FlightAgentActivity.class);
			startActivity(intent);
	   		break;
	   	}
	   	// Needs a selected item, which exists only after showBookingDetails found one. An agent
	   	// with a booking number toggles the phone/website popup; otherwise the press is tracked
	   	// and the item's link opens directly.
	   	case R.id.book_relative: {
	   		Agent selectedAgent = agentsById.get(selectedItem.getId());
	   		if (selectedAgent.getBookingNumber().length() > 0) {
	   			//
	   			if (menuPopup != null && menuPopup.isShowing()) {
	   				menuPopup.dismiss();
	   			}
	   			else {
	   				showMenuPopup();
	   			}
	   		}
	   		else {
	   			trackButtonPress("skyscanner_flight");
		   		
		   		Uri uri = Uri.parse( selectedItem.getImage() );
				startActivity( new Intent(Intent.ACTION_VIEW, uri) );
	   		}
	   		break;
	   	}
	   	// Popup buttons
	   	case R.id.phone_relative: {
	   		if (isSimReady()) {
	   			Agent selectedAgent = agentsById.get(selectedItem.getId());
	   			Uri number = Uri.parse("tel:" + selectedAgent.getBookingNumber());
	   			Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
	   			startActivity(callIntent);
	   		}
	   		else {
	   			showPhoneAlert();
	   		}
	   		break;
	   	}
	   	// Same tracking and link opening as the direct booking path.
	   	case R.id.website_relative: {
	   		trackButtonPress("skyscanner_flight");
	   		
	   		Uri uri = Uri.parse( selectedItem.getImage() );
			startActivity( new Intent(Intent.ACTION_VIEW, uri) );
	   		break;
	   	}
	   	case R.id.cancel_relative: {
	   		if (menuPopup != null && menuPopup.isShowing()) {
   				menuPopup.dismiss();
   			}
	   		break;
	   	}
	   }
   }

	/**
	 * The order matters. appData and showInbound must be set before initViews reads them, and
	 * readIntentExtras must run before the data task so that agentId is known at the first render.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.flight_ticket_booking_detail);
		
		context = this;
		
		appData = (DataApplication) getApplication();
		
		showInbound = appData.isReturn();
		
		// Set up views, then read the intent extras
		initViews();
		readIntentExtras();
		
		// Fetch all booking data on a background thread
		BookingDataTask dataTask = new BookingDataTask();
		dataTask.execute("");
		
		sendEvent("pages", TravelDoorConstants.screenFlightTicketBookingDetail, "");
	}
	
	/**
	 * Reports the activity start to Google Analytics and records this screen before the superclass
	 * call.
	 */
	@Override
	protected void onStart() {
		// Report event to existing Google Analytics tracker
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		// Track new screen
		trackScreen(TravelDoorConstants.screenFlightTicketBookingDetail);
		super.onStart();
	}

	/**
	 * Pairs with the reportActivityStart call in onStart.
	 */
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
