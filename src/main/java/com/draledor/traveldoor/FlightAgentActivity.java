/*
 * Shows the booking agents that offer the current flight, one row per booking item, and lets the
 * user pick one before going on to booking details. Booking items and agents are parsed from two
 * JSON strings held by the application object and joined on the agent id. Each matched pair
 * becomes an inflated row with the agent's name, a rounded price, a tax note and whichever contact
 * options the data allows. Logos load on background threads, which post the row index back to
 * imageHandler. The chosen id lives in agentId: it starts from the intent extra, changes when a
 * row is tapped, drives the check marks and is passed on when Done is tapped.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Agent;
import com.draledor.traveldoor.bean.Banner;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightAgentActivity extends SlideMenuTabActivity
{
	
	Context context;
	
	private LinearLayout agentList;
	
	private TextView titleText;
	private ImageView ticketBack;
	private RelativeLayout doneRelative;
	private TextView doneText;
	
	/**
	 * Holds downloaded logos by row index. It is sized to the number of booking items, which is
	 * never less than the number of rows, so every row index fits.
	 */
	private Bitmap[] agentImages;
	
	private ArrayList<Banner> bookingItems;
	
	private HashMap<Integer, Agent> agentsById;
	
	/**
	 * The selected agent id is 0 unless the intent supplies one or a row is tapped, and it is
	 * compared with each row's tag to place the check mark.
	 */
	private int agentId;
	
	/**
	 * Localized tax note, set in initViews and copied into every row by buildAgentRows.
	 */
	String inclTaxText;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flight_agent);
		
		context = this;
		
		// app is inherited from the superclass. Every later step reads preferences and JSON
		// through it, so it must be set before initViews.
		app = (DataApplication)getApplication();
		app.setReady(false);
		
		// Order matters: buildAgentRows needs agentList and inclTaxText from initViews, and the
		// agentId from readIntentExtras to mark the preselected row.
		initViews();
		readIntentExtras();
		buildAgentRows();
		
		sendEvent("pages", TravelDoorConstants.screenFlightAgent, "");
	}
	
	@Override
	protected void onStart()
	{
		// Paired with reportActivityStop in onStop, so analytics sees both the start and the end
		// of this screen.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		String screenName = TravelDoorConstants.screenFlightAgent;
		trackScreen(screenName);
		
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	@Override
	public void onClick(View v)
	{
		
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.done_relative:
				
				// Passes on the currently selected id, even when it is still 0 because nothing was
				// chosen.
				Intent i = new Intent();
				i.setClass(getApplicationContext(), FlightTicketBookingDetailActivity.class);
				i.putExtra("agent_id", agentId);
				startActivity(i);
				break;
			
			case R.id.ticket_back:
				
				onBackPressed();
				
				break;
			
			default:
				break;
		}
	}
	
	// Binds the header views and sets the localized texts
	private void initViews()
	{
		
		agentList = (LinearLayout)findViewById(R.id.list);
		
		doneRelative = (RelativeLayout)findViewById(R.id.done_relative);
		doneRelative.setOnClickListener(this);
		
		ticketBack = (ImageView)findViewById(R.id.ticket_back);
		ticketBack.setOnClickListener(this);
		
		titleText = (TextView)findViewById(R.id.title_text);
		doneText = (TextView)findViewById(R.id.done_text);
		
		// Language code "001" selects the Japanese strings; any other value falls back to English.
		if (app.getCodePreference("lan").equals("001"))
		{
			titleText.setText(getText(R.string.flight_agent_title_jp));
			doneText.setText(getText(R.string.flight_passenger_done_jp));
			
			inclTaxText = this.getResources().getString(R.string.flight_agent_include_tax_jp);
		}
		else
		{
			titleText.setText(getText(R.string.flight_agent_title_en));
			doneText.setText(getText(R.string.flight_passenger_done_en));
			
			inclTaxText = this.getResources().getString(R.string.flight_agent_include_tax_en);
		}
	}
	
	// Downloads the agent logo in the background and hands it to the handler
	private void loadAgentImage(final int position, final String url)
	{
		
		// Each call starts its own thread, so there is one thread per row. If opening the URL
		// fails, inputStream stays null, and only a non-null decoded bitmap is stored and
		// announced.
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				InputStream inputStream = null;
				
				try
				{
					inputStream = new URL(url).openStream();
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				AppUtils.closeQuietly(inputStream);
				if (bitmap != null)
				{
					// The bitmap is stored before the message is sent, so the handler finds it at
					// the same index.
					agentImages[position] = bitmap;
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					message.setData(bundle);
					message.what = 0;
					// Hands off to imageHandler because views may only be touched on the UI
					// thread; the position travels in the message bundle.
					imageHandler.sendMessage(message);
				}
			}
		};
		th.start();
	}
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it handles messages
	 * on the main thread's looper.
	 */
	Handler imageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Set agent image
				case 0:
					Integer position = msg.getData().getInt("position");
					
					// position is a child index of agentList, which matches the order in which
					// rows were added.
					ImageView agentImage = (ImageView)agentList.getChildAt(position).findViewById(R.id.agent_image);
					agentImage.setImageBitmap(agentImages[position]);
					break;
				
				default:
					
					break;
			}
		}
	};
	
	private void readIntentExtras()
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// getInt returns 0 when the key is absent; with no extras at all, the field keeps its
			// default of 0.
			int agentId = extras.getInt("agent_id");
			this.agentId = agentId;
		}
	}
	
	// Builds one row per booking item
	private void buildAgentRows()
	{
		bookingItems = parseBookingItems();
		agentsById = parseAgents();
		
		// Clears earlier rows so that the child indices used for logos start again at 0.
		agentList.removeAllViews();
		
		agentImages = new Bitmap[bookingItems.size()];
		
		for (int i = 0; i < bookingItems.size(); i++)
		{
			
			// Declared final so the row's click listener can read its id later.
			final Banner item = bookingItems.get(i);
			
			// A booking item whose id has no entry in agentsById gets no row.
			Agent agent = agentsById.get(item.getId());
			if (agent == null)
			{
				continue;
			}
			
			View tableView = getLayoutInflater().inflate(R.layout.flight_agent_item, null);
			
			// The tag holds the same id used for the agent lookup, so updateCheckmarks can compare
			// rows without the item list.
			tableView.setTag(item.getId());
			
			RelativeLayout phoneRelative = (RelativeLayout)tableView.findViewById(R.id.phone_relative);
			RelativeLayout websiteRelative = (RelativeLayout)tableView.findViewById(R.id.website_relative);
			RelativeLayout mobileRelative = (RelativeLayout)tableView.findViewById(R.id.mobile_relative);
			
			// Agent name
			TextView agentNameText = (TextView)tableView.findViewById(R.id.agent_name_text);
			agentNameText.setText(agent.getName());
			
			// The current child count is the index this row will get when it is added below. It
			// differs from i once items without an agent are skipped; for example, if item 0 is
			// skipped, item 1's row and logo use index 0.
			loadAgentImage(agentList.getChildCount(), agent.getImageUrl());
			
			// Agents without a BookingNumber were parsed with an empty string, which hides the
			// phone option.
			if (agent.getBookingNumber().length() == 0)
			{
				phoneRelative.setVisibility(View.GONE);
			}
			// An empty image string hides both web options. Otherwise exactly one of website and
			// mobile stays, chosen by whether the agent's OptimisedForMobile text is exactly
			// "true".
			if (item.getImage().length() == 0)
			{
				websiteRelative.setVisibility(View.GONE);
				mobileRelative.setVisibility(View.GONE);
			}
			else
			{
				if (agent.getOptimisedForMobile().equals("true"))
				{
					websiteRelative.setVisibility(View.GONE);
				}
				else
				{
					mobileRelative.setVisibility(View.GONE);
				}
			}
			
			// Ticket price			
			TextView priceText = (TextView)tableView.findViewById(R.id.price_text);
			// The title string is parsed as a float and rounded to the nearest whole number before
			// formatting; for example, "152.5" becomes 153 and "152.4" becomes 152.
			priceText.setText(CommonHelper.formatPrice(Math.round(Float.parseFloat(item.getTitle())), app));
			
			TextView phoneText = (TextView)tableView.findViewById(R.id.phone_text);
			TextView websiteText = (TextView)tableView.findViewById(R.id.website_text);
			TextView mobileText = (TextView)tableView.findViewById(R.id.mobile_text);
			TextView totalText = (TextView)tableView.findViewById(R.id.total_text);
			
			if (app.getCodePreference("lan").equals("001"))
			{
				phoneText.setText(R.string.flight_agent_phone_jp);
				websiteText.setText(R.string.flight_agent_website_jp);
				mobileText.setText(R.string.flight_agent_mobile_jp);
				totalText.setText(R.string.flight_agent_total_jp);
			}
			else
			{
				phoneText.setText(R.string.flight_agent_phone_en);
				websiteText.setText(R.string.flight_agent_website_en);
				mobileText.setText(R.string.flight_agent_mobile_en);
				totalText.setText(R.string.flight_agent_total_en);
			}
			
			TextView incluTaxText = (TextView)tableView.findViewById(R.id.incl_tax_text);
			incluTaxText.setText(inclTaxText);
			
			ImageView checkImage = (ImageView)tableView.findViewById(R.id.check_image);
			// Only rows whose id equals the preselected agentId keep the check mark visible.
			if (agentId != item.getId())
			{
				checkImage.setVisibility(View.GONE);
			}
			
			agentList.addView(tableView);
			
			// Tapping a row only records its id and refreshes the marks; moving on requires the
			// Done button.
			tableView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					agentId = item.getId();
					updateCheckmarks();
				}
			});
			
		}
		
	}
	
	/**
	 * Walks every row and shows the check mark only where the row's tag equals agentId, so several
	 * rows that share one agent id are all marked together. The tag is unboxed from Integer, so
	 * every child must have been tagged in buildAgentRows.
	 */
	private void updateCheckmarks()
	{
		for (int i = 0; i < agentList.getChildCount(); i++)
		{
			View v = agentList.getChildAt(i);
			
			ImageView checkImage = (ImageView)v.findViewById(R.id.check_image);
			if (agentId != (Integer)v.getTag())
			{
				checkImage.setVisibility(View.GONE);
			}
			else
			{
				checkImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Parses the booking items from the stored booking options JSON
	private ArrayList<Banner> parseBookingItems()
	{
		String myJsonResponse = app.getBookingOptionsJson();
		ArrayList<Banner> bookingItems = new ArrayList<Banner>();
		
		try
		{
			// A JSONException anywhere in the outer structure ends parsing and returns the items
			// collected so far.
			JSONObject obj = new JSONObject(myJsonResponse);
			JSONArray bookingOptions = obj.getJSONArray("BookingOptions");
			for (int i = 0; i < bookingOptions.length(); i++)
			{
				// traverse through instances
				JSONObject bookingObj = bookingOptions.getJSONObject(i);
				
				JSONArray bookingItemArray = bookingObj.getJSONArray("BookingItems");
				
				for (int j = 0; j < bookingItemArray.length(); j++)
				{
					JSONObject bookingItemObj = bookingItemArray.getJSONObject(j);
					
					// Each item is wrapped on its own, so an item with a missing field or a
					// non-numeric AgentID is skipped while the rest are kept.
					try
					{
						// Field order given to Banner: agent id, Status, Price, Deeplink,
						// SegmentIds.
						Banner bookingItem = new Banner(Integer.parseInt(bookingItemObj.getString("AgentID")),
								bookingItemObj.getString("Status"),
								bookingItemObj.getString("Price"),
								bookingItemObj.getString("Deeplink"),
								bookingItemObj.getString("SegmentIds"));
						
						bookingItems.add(bookingItem);
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return bookingItems;
	}
	
	// Parses the stored agents JSON into a map keyed by agent id
	private HashMap<Integer, Agent> parseAgents()
	{
		String myJsonResponse = app.getAgentJson();
		ArrayList<Agent> agents = new ArrayList<Agent>();
		
		try
		{
			JSONObject obj = new JSONObject(myJsonResponse);
			JSONArray alertArr = obj.getJSONArray("Agents");
			for (int i = 0; i < alertArr.length(); i++)
			{
				// traverse through instances
				JSONObject alertObj = alertArr.getJSONObject(i);
				// BookingNumber and Status are optional and default to empty strings; Id, Name,
				// ImageUrl, OptimisedForMobile and Type are required.
				String bookingNumber = "";
				
				if (alertObj.has("BookingNumber"))
				{
					try
					{
						bookingNumber = alertObj.getString("BookingNumber");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				String status = "";
				if (alertObj.has("Status"))
				{
					status = alertObj.getString("Status");
				}
				
				// A missing required field throws JSONException, which ends the loop; agents
				// parsed before it are still returned.
				Agent agent = new Agent(Integer.parseInt(alertObj.getString("Id")),
						alertObj.getString("Name"),
						alertObj.getString("ImageUrl"),
						status,
						alertObj.getString("OptimisedForMobile"),
						alertObj.getString("Type"),
						bookingNumber);
				
				agents.add(agent);
				
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// Repackage into HashMap
		
		this.agentsById = new HashMap<Integer, Agent>();
		// Fills the field directly as well as returning it. If two agents share an Id, the later
		// one replaces the earlier one in the map.
		for (int i = 0; i < agents.size(); i++)
		{
			Agent agent = agents.get(i);
			agentsById.put(agent.getId(), agent);
		}
		
		return this.agentsById;
	}
	
	@Override
	public void onBackPressed()
	{
		// Only finishes the activity; the superclass back handling is not invoked.
		finish();
	}
	
}
