/*
 * Shows the hotel results for the stored search and lets the user sort them and open one. A
 * background task opens a search session, splits the reply into a session URL and a first JSON
 * page, then polls that URL once a second until the status is COMPLETE, the reply is empty or the
 * task is cancelled. Each parsed page replaces the shared fields hotels, hotelPrices, imageHost
 * and amenities. Handler messages then hand the list to the adapter and switch the dialog and
 * progress bar on the main thread. When results end, the list is sorted by popularity and the sort
 * bar appears; sort choices set sortMode and re-sort the list in place.
 */
package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.Hotel;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ImageLoader;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Download & Show search results
 */
public class HotelSearchResultActivity extends SlideMenuTabActivity {

    private RelativeLayout resultLayout;
    private ListView resultList;
    private ProgressDialog loadingDialog;
	private ProgressBar loadingBar;
	private SearchTask searchTask;
    private ImageView backButton, sortingImage;
	private TextView headerText, sortByText;
    private PopupWindow sortPopup;
    private TextView sortHeader, sortPopularityRow, sortStarDecreasingRow, sortStarIncreasingRow,
            sortPriceDecreasingRow, sortPriceIncreasingRow, sortHotelNameRow, sortCancelRow;
    private View sortingBackground;
	
	/**
	 * Built once in initViews from the room count and the number of nights, and shown unchanged on
	 * every row.
	 */
	private String searchSummary = "";
	/**
	 * Hotel id to the first agent's total price, with 0.0 where that agent has no price_total. It
	 * is replaced by each response with a non-empty hotels_prices array and stays null until one
	 * arrives.
	 */
	private HashMap<Integer, Double> hotelPrices;
	/**
	 * Stays empty until a response carries image_host_url; while empty, findImageUrl returns ""
	 * and rows load no image.
	 */
	private String imageHost = "";
    /**
     * 0 only closes the popup; 1 is popularity, 2 and 3 are stars high-to-low and low-to-high, 4
     * and 5 are price high-to-low and low-to-high, 6 is name.
     */
    private int sortMode = 0;
    /**
     * Cut from the first session reply, polled by SearchTask and passed to the detail screen.
     */
    private String sessionUrl;
    private LinearLayout sortingLayout;
	
	/**
	 * Written on the background thread by parseResponse and sorted in place on the main thread by
	 * sortListMsg.
	 */
	private ArrayList<Hotel> hotels;
    private HotelListAdapter adapter;
    /**
     * Amenity id as a string mapped to its name; kept from the last response that had a non-empty
     * amenities array.
     */
    private HashMap<String, String> amenities;

    /**
     * Handler message codes; the literal 0 is also used, unnamed, to hand the current hotels to
     * the adapter.
     */
    private final int dismissLoadingMsg = 1;
    private final int showProgressMsg = 2;
    private final int hideProgressMsg = 3;
    private final int sortListMsg = 4;
    private final int showSortPopupMsg = 5;
    private final int showSortBarMsg = 6;

	/**
	 * Async task to fetch hotel search results
	 */
	private class SearchTask extends AsyncTask {

		/**
		 * Runs on the main thread before doInBackground. The dialog cannot be cancelled or touched
		 * away, so it stays up until a dismissLoadingMsg arrives.
		 */
		@Override
		protected void onPreExecute() {

			loadingDialog = new ProgressDialog(HotelSearchResultActivity.this);
			String loading;
			// A language preference of "001" selects the _jp string resources; any other value
			// selects _en, here and everywhere below.
			if (app.getCodePreference("lan")
					.equals("001"))
				loading = (String) getText(R.string.general_loading_jp);
			else
				loading = (String) getText(R.string.general_loading_en);
			loadingDialog.setMessage(loading);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);
			loadingDialog.show();

		}

		/**
		 * Runs on the background thread and returns the text that handleResult parses: the first
		 * reply if it is already COMPLETE, otherwise the last poll reply, or "" if the task was
		 * cancelled at the start. Every UI change goes through handler messages, because views may
		 * only be touched on the main thread.
		 */
		protected String loadHotels(String... strings) {
            String result = "";
            String sessionResult = "";
            String statusResult = "";
			String status = "";

            if (this.isCancelled()) {
                return result;
            } else {
                //Fetch Session URL
                sessionResult = AppUtils.fetchHotelSearchSession(app.getCurrencyCode(),
                        AppUtils.getLanguageUnit(app),
                        app.getHotelSearchId(),
                        app.getHotelCheckinDate(),
                        app.getHotelCheckoutDate(),
                        app.getHotelGuest(),
                        app.getHotelRoom());

                // The session reply is expected to hold the URL, then the six-character marker,
                // then the first JSON page. The +6 skips the marker, so "U******{...}" gives the
                // URL U and the text {...}.
                sessionUrl = sessionResult.substring(0, sessionResult.indexOf("******"));
                result = sessionResult.substring(sessionResult.indexOf("******") + 6);

                //Parse first response
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if(jsonObject.length() > 0) {
                        // The first page is parsed before its status is read, so its hotels reach
                        // the list whether the search is finished or still pending.
                        parseResponse(jsonObject);

                        if(jsonObject.has("status")) {
                            status = jsonObject.getString("status");
                            Log.i("HOTEL_STATUS", "Status: " + jsonObject.getString("status"));
                        }

                        // A finished search needs no polling; the same text is returned and parsed
                        // again in handleResult on the main thread.
                        if(status.equalsIgnoreCase("COMPLETE")) {
                            handler.sendEmptyMessage(0);
                            handler.sendEmptyMessage(dismissLoadingMsg);
                            return result;
                        }
                    }

                    // The search is still pending: show what was found so far, drop the blocking
                    // dialog and show the inline progress bar so the list can be used while
                    // polling goes on.
                    handler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(dismissLoadingMsg);
                    handler.sendEmptyMessage(showProgressMsg);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A cancel that arrives during the first request stops the task here, before any
                // polling.
                if(this.isCancelled()) {
                    return result;
                } else {
                    //Poll hotel status until complete
                    try {
                        // Each pass fetches the session URL, merges a PENDING reply into the list
                        // and waits a second. The loop ends on an empty reply, on COMPLETE or on
                        // cancel.
                        do {
                            statusResult = AppUtils.fetchHotelInfo(sessionUrl);

                            if(statusResult.length() > 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(statusResult);

                                    if(jsonObject.length() > 0) {
                                        if(jsonObject.has("status")) {
                                            status = jsonObject.getString("status");
                                            Log.i("HOTEL_STATUS", "1st Status: " + jsonObject.getString("status"));

                                            // Only PENDING replies are parsed here; a COMPLETE
                                            // reply ends the loop unparsed and is parsed once by
                                            // handleResult.
                                            if(status.equalsIgnoreCase("PENDING")) {
                                                parseResponse(jsonObject);
                                                handler.sendEmptyMessage(0);
                                            }
                                        }
                                    }

                                } catch (JSONException je) {
                                    je.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            //Wait for 1 second
                            try {
                                // cancel(true) interrupts the task thread, so a pending sleep ends
                                // early and the loop condition then sees isCancelled.
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }

                        } while (statusResult.length() > 0 && !status.equalsIgnoreCase("COMPLETE") && !this.isCancelled());
                        // This is the COMPLETE reply, or "" when the last fetch came back empty,
                        // which handleResult treats as no result.
                        return statusResult;
                    } catch (Exception e) {
                        // Only reached if the loop itself throws; the last reply read, possibly
                        // "", becomes the result.
                        result = statusResult;
                        e.printStackTrace();
                    }
                }

            }
			
			return result;
		}

		@Override
		protected Object doInBackground(Object... strings) {
			return loadHotels((String[]) strings);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}
		
		/**
		 * Parses the final reply on the main thread, then either starts the default sort or shows
		 * the no-result dialog. Exceptions are printed and leave the screen as it is.
		 */
		protected void handleResult(String result) {
			
			try {
				// An empty final reply only dismisses the dialog and reports no result; nothing
				// from it is parsed.
				if(result.length() > 0) {
					
					JSONObject jsonObject = new JSONObject(result);
                    // Parsing here, before the queued messages run, means message 0 and the sort
                    // both see this last page.
                    parseResponse(jsonObject);
					handler.sendEmptyMessage(dismissLoadingMsg);
                    handler.sendEmptyMessage(0);
					
					// hotels holds whatever the last non-empty page set, so a final page without
					// hotels still leaves the earlier ones listed. With no page of hotels at all it
					// is still null, and the no-result dialog shows.
					if(hotels != null && hotels.size() > 0) {
                        // Results are sorted by popularity by default; the sort bar is revealed
                        // only when there is something to sort.
                        sortMode = 1;
                        handler.sendEmptyMessage(sortListMsg);
                        handler.sendEmptyMessage(showSortBarMsg);
					}
					else
						CommonHelper.showNoResultDialog(HotelSearchResultActivity.this, app.getCodePreference("lan").equals("001"), true);
						
				} else {
					// The loading dialog may still be up if no page was ever parsed, so it is
					// dismissed before the no-result dialog appears.
					handler.sendEmptyMessage(dismissLoadingMsg);
					CommonHelper.showNoResultDialog(HotelSearchResultActivity.this, app.getCodePreference("lan").equals("001"), true);
				}	
			
			} catch (Exception e) {
				e.printStackTrace();
			}
						
		}
		
	}
	
	/**
	 * ListView Adapter to customize the ListView look & feel
	 */
	public class HotelListAdapter extends ArrayAdapter {

		private Context context;
		/**
		 * Kept apart from the ArrayAdapter's own list, which is the empty list passed to super.
		 * getCount, getItem and getView are overridden to read this field instead.
		 */
		private List<Hotel> hotels;
		public ImageLoader imageLoader;
        private int imageSize;
		
		public HotelListAdapter(Context context, List<Hotel> hotels) {
			super(context, R.layout.hotel_result_list_item, hotels);
			this.context = context;
			this.hotels = hotels;
			// Built with the application context so the loader does not hold the activity.
			imageLoader = new ImageLoader(context.getApplicationContext());
            // Rows ask for 100dp-square images in pixels; at a display density of 2.0 that is 200
            // by 200.
            imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		}
		
		/**
		 * Reads the same list that getView draws from, so a row position picks the hotel shown in
		 * that row.
		 */
		public Hotel getHotel(int position) {
			return hotels != null ? hotels.get(position) : null;
		}
		
		/**
		 * Picks one image URL from a hotel's images JSON. Each top-level key is a path appended to
		 * imageHost, and its object may hold an "order" array plus file-name keys. Order 0 is
		 * preferred, then 1, then any ordered image, then the first key. It returns "" when the
		 * JSON is empty, imageHost is empty or parsing fails.
		 */
		public String findImageUrl(String imagesInfo) {
			String result = "";
			
			try {
				JSONObject json = new JSONObject(imagesInfo);
				// With no image host, nothing could be loaded, so the whole search is skipped.
				if(json.length() > 0 && imageHost.length() > 0) {
					HashMap<Integer, String> imageMap = new HashMap();
					
					for(int i = 0; i < json.length(); i++) {
						try {
							// Example: host H and key "p/" with {"order":[0],"rmt.jpg":...} map
							// order 0 to H + "p/rmt.jpg".
							String imgUri = imageHost + json.names().getString(i);
							JSONObject tmpJson = json.getJSONObject(json.names().getString(i));
							
							//if order exists, map it with imgUri. Otherwise, the image has no order value
							if(tmpJson.has("order")) {
								// Only the first entry of the order array counts; a later image
								// with the same order overwrites the earlier one in the map.
								int order = tmpJson.getJSONArray("order").getInt(0);
								
								// A "rmt.jpg" file is preferred; otherwise the first key that is
								// not "order" is used, checking only the first two names.
								if(tmpJson.has("rmt.jpg"))
									imageMap.put(order, imgUri + "rmt.jpg");
								else {
									if(!tmpJson.names().getString(0).equalsIgnoreCase("order"))
										imageMap.put(order, imgUri + tmpJson.names().getString(0));
									else {
										if(tmpJson.length() > 1) {
											if(!tmpJson.names().getString(1).equalsIgnoreCase("order"))
												imageMap.put(order, imgUri + tmpJson.names().getString(1));
										}
									}
								}
								
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					//Take 0 for first. primary image
					//If 0 doesnt exist, take 1.
					//If both 0 and 1 does not exist, take whatever available.
					//Else, take first image
					
					if(imageMap.containsKey(0))
						result = imageMap.get(0);
					else if(imageMap.containsKey(1))
						result = imageMap.get(1);
					else if (imageMap.size() > 0) {
						// No order 0 or 1, so a value is taken in HashMap iteration order, which
						// depends on the keys, not on the JSON.
						result = (String) imageMap.values().toArray()[0];
					} else {
						// No image had an order, so the first top-level key is used with the same
						// rmt.jpg and not-"order" rules as above.
						String imgUri = imageHost + json.names().getString(0);
						JSONObject tmpJson = json.getJSONObject(json.names().getString(0));
						
						if(tmpJson.has("rmt.jpg"))
							result = imgUri + "rmt.jpg";
						else {
							
							if(!tmpJson.names().getString(0).equalsIgnoreCase("order"))
								result = imgUri + tmpJson.names().getString(0);
							else {
								if(tmpJson.length() > 1) {
									if(!tmpJson.names().getString(1).equalsIgnoreCase("order"))
										result = imgUri + tmpJson.names().getString(1);
								}
							}
						}
					}
						
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

        /**
         * The adapter keeps the caller's list object, so in-place sorts of hotels show up on the
         * next notifyDataSetChanged.
         */
        public void setHotels(List<Hotel> hotels) {
            this.hotels = hotels;
        }
		
		@Override
		public int getCount() {
			// A null list gives zero rows, since message 0 can pass hotels before any page set it.
			return hotels != null ? hotels.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getHotel(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.hotel_result_list_item, parent, false);

				holder = new ViewHolder();
				holder.hotelImage = (ImageView) convertView.findViewById(R.id.hotel_img);
				holder.nameText = (TextView) convertView.findViewById(R.id.hotel_name_text);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
				holder.popularityText = (TextView) convertView.findViewById(R.id.hotel_popularity_text);
				holder.fromText = (TextView) convertView.findViewById(R.id.from_text);
				holder.priceText = (TextView) convertView.findViewById(R.id.hotel_price_text);
				holder.otherText = (TextView) convertView.findViewById(R.id.hotel_other_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Hotel tmpHotel = hotels.get(position);
			int popularity = tmpHotel.getPopularity();
			
			holder.nameText.setText(tmpHotel.getName());
			holder.ratingBar.setRating(tmpHotel.getStarRating());
			
			String popLabel = CommonHelper.getPopularityLabel(popularity, app, HotelSearchResultActivity.this);
			// Popularity arrives in tenths: 85 shows as 8.5 after the label.
			float popValue = popularity / 10f;
			holder.popularityText.setText(popLabel + ", " + popValue);
			
			double priceValue = 0;
			try {
				// A hotel with no price entry gives null, which throws when unboxed; the catch
				// leaves 0 and the price text is blanked.
				priceValue = hotelPrices.get(tmpHotel.getId());
			} catch (Exception e) {}
			
			if(priceValue > 0) {
				holder.priceText.setText(CommonHelper.formatPrice(priceValue, app));
			} else {
				holder.priceText.setText("");
			}

			holder.otherText.setText(searchSummary);
			
			// For "001" the "from" label is set and then hidden; for other languages it stays
			// visible.
			if(app.getCodePreference("lan").equalsIgnoreCase("001")) {
				holder.fromText.setText(getResources().getString(R.string.hotel_result_price_from_jp));
                holder.fromText.setVisibility(View.GONE);
			} else
				holder.fromText.setText(getResources().getString(R.string.hotel_result_price_from_en));

			if (holder.hotelImage != null) {			
				// An empty URL skips loading and leaves the ImageView as it is.
				String imgSrc = findImageUrl(tmpHotel.getImagesJson());
				
				if(imgSrc.length() > 0)
					imageLoader.display(imgSrc, holder.hotelImage, imageSize, imageSize);	
			}

			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's child views so rebinding a recycled row does no view lookups.
	 */
	static class ViewHolder {

		public ImageView hotelImage;
		public TextView nameText;
		public RatingBar ratingBar;
		public TextView popularityText;
		public TextView fromText;
		public TextView priceText;
		public TextView otherText;
		
	}

	/**
	 * Parse JSON
	 */
	private void parseResponse(JSONObject jsonObject) {
		// Merges one reply into the shared fields: prices first, then hotels filtered by those
		// prices, then the image host and amenities. The order matters, because the price check on
		// each hotel needs this reply's prices in the map. A JSONException stops the parse at that
		// point, so later parts keep their old values.
		try {
            if(jsonObject.has("hotels_prices")) {
                //scan hotels_prices
                JSONArray hotelPricesArr = jsonObject.getJSONArray("hotels_prices");
                if(hotelPricesArr.length() > 0) {
                    hotelPrices = new HashMap<Integer, Double>();
                    for(int p = 0; p < hotelPricesArr.length(); p++) {
                        // Only agent_prices[0] is read. If it lacks price_total, the hotel gets
                        // 0.0 and is then left out of the list.
                        if(hotelPricesArr.getJSONObject(p).getJSONArray("agent_prices").getJSONObject(0).has("price_total")) {
                            hotelPrices.put(hotelPricesArr.getJSONObject(p).getInt("id"),
                                    hotelPricesArr.getJSONObject(p).getJSONArray("agent_prices").getJSONObject(0).getDouble("price_total"));
                        } else {
                            hotelPrices.put(hotelPricesArr.getJSONObject(p).getInt("id"), 0.0);
                        }
                    }
                }
            }

            // The hotels array is required: without it getJSONArray throws and the image host and
            // amenities below are not read. An empty array leaves the previous list in place.
            JSONArray hotelArr = jsonObject.getJSONArray("hotels");
            if(hotelArr.length() > 0) {
                // Filled before it replaces hotels, so the main thread never sees a part-built list.
                ArrayList<Hotel> pageHotels = new ArrayList<Hotel>();
                for(int x = 0; x < hotelArr.length(); x++) {
                    JSONObject hotelJson = hotelArr.getJSONObject(x);
                    // A missing popularity counts as 0, so such hotels sort last by popularity.
                    int popularity = (hotelJson.has("popularity")) ? hotelJson.getInt("popularity") : 0;
                    int hotelID = hotelJson.getInt("hotel_id");

                    // Images and amenities stay as JSON text: getView passes the images to
                    // findImageUrl, and the row tap maps the amenities through the amenities
                    // field.
                    Hotel loc = new Hotel(hotelJson.getInt("hotel_id"),
                            hotelJson.getString("name"),
                            popularity,
                            hotelJson.getInt("star_rating"),
                            hotelJson.getDouble("latitude"),
                            hotelJson.getDouble("longitude"),
                            hotelJson.getJSONObject("images").toString(),
                            hotelJson.getInt("hotel_id"),
                            hotelJson.getJSONArray("amenities").toString());

                    // only add hotels with price into the array; before any price array came, none
                    if (hotelPrices != null && hotelPrices.containsKey(hotelID) && hotelPrices.get(hotelID) > 0) {
                        pageHotels.add(loc);
                    }
                }
                hotels = pageHotels;
            }

			if(jsonObject.has("image_host_url")) {
				imageHost = jsonObject.getString("image_host_url");
				
				if(!imageHost.regionMatches(true, 0, "http", 0, 4))
					imageHost = "http://" + imageHost;
			}

            if(jsonObject.has("amenities")) {
                if(jsonObject.getJSONArray("amenities").length() > 0) {
                    // A new map replaces the old one only when the reply has amenities; ids become
                    // string keys, so 12 is stored as "12".
                    amenities = new HashMap<String, String>();

                    JSONArray amenitiesArr = jsonObject.getJSONArray("amenities");

                    for(int i = 0; i < amenitiesArr.length(); i++) {
                        JSONObject json = amenitiesArr.getJSONObject(i);
                        amenities.put(json.getInt("id") + "", json.getString("name"));
                    }

                }
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    //Sort popularity, from high to low
    private class PopularityComparator implements Comparator {

        /**
         * The result is inverted on purpose: higher popularity sorts first, so 90 comes before 40.
         */
        public int comparePopularity(Hotel loc1, Hotel loc2){
            int loc1rank = loc1.getPopularity();
            int loc2rank = loc2.getPopularity();

            if (loc1rank <  loc2rank)
                return 1;
            else if (loc1rank > loc2rank)
                return -1;
            return 0;
        }

        @Override
        public int compare(Object first, Object second)
        {
            return comparePopularity((Hotel) first, (Hotel) second);
        }
    }

    //Sort star ratings
    private class StarComparator implements Comparator {

        /**
         * Ascending stars; mode 2 wraps this in Collections.reverseOrder for high-to-low.
         */
        public int compareStars(Hotel loc1, Hotel loc2) {
            int loc1stars = loc1.getStarRating();
            int loc2stars = loc2.getStarRating();

            if (loc1stars < loc2stars)
                return -1;
            else if (loc1stars > loc2stars)
                return 1;
            return 0;
        }

        @Override
        public int compare(Object l1, Object l2) {
            return compareStars((Hotel) l1, (Hotel) l2);
        }
    }

    //Sort price
    private class PriceComparator implements Comparator {

        /**
         * Ascending by total price. A hotel with no price entry throws when unboxed, and the catch
         * makes it compare equal to any other hotel.
         */
        public int comparePrice(Hotel loc1, Hotel loc2) {
            double loc1price;
            double loc2price;

            try {
                loc1price = hotelPrices.get(loc1.getId());
                loc2price = hotelPrices.get(loc2.getId());

                if (loc1price < loc2price)
                    return -1;
                else if (loc1price > loc2price)
                    return 1;
            } catch (Exception e) {e.printStackTrace();}
            return 0;
        }

        @Override
        public int compare(Object l1, Object l2) {
            return comparePrice((Hotel)l1, (Hotel)l2);
        }
    }

    //Sort hotel name
    private class HotelNameComparator implements Comparator  {

        public int compareByName(Hotel loc1, Hotel loc2) {
            // Case is ignored, so "alpha" and "Alpha" compare equal and keep their relative order,
            // since Collections.sort is stable.
            return loc1.getName().compareToIgnoreCase(loc2.getName());
        }

        @Override
        public int compare(Object l1, Object l2) {
            return compareByName((Hotel) l1, (Hotel) l2);
        }
    }

    /**
     * Binds views and click handlers, builds the row summary from the stored dates and room count,
     * and attaches an empty adapter that message 0 fills later.
     */
    private void initViews() {
        resultLayout = (RelativeLayout) findViewById(R.id.hotel_result_layout);
        backButton = (ImageView) findViewById(R.id.listview_back);
        headerText = (TextView) findViewById(R.id.listview_header_text);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        resultList = (ListView) findViewById(R.id.basic_listview);
        sortingLayout = (LinearLayout) findViewById(R.id.sorting_linear);
        sortByText = (TextView) findViewById(R.id.sort_by_text);
        sortingImage = (ImageView) findViewById(R.id.sorting_img);

        backButton.setOnClickListener(this);
        sortingLayout.setOnClickListener(this);

        // If either date fails to parse, the summary shows 1 night.
        int nights = 1;
        try {
            //Hotel CheckIn Date
            SimpleDateFormat hDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date hotelCheckinDate = hDateFormat.parse(app.getHotelCheckinDate());
            Date hotelCheckoutDate = hDateFormat.parse(app.getHotelCheckoutDate());
            long diff = hotelCheckoutDate.getTime() - hotelCheckinDate.getTime();
            // Whole days by integer division of milliseconds: a checkout three days after checkin
            // gives 259200000 / 86400000 = 3.
            nights = (int)(diff / (24*60*60*1000));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(app.getCodePreference("lan").equals("001")) {
            headerText.setText(getResources().getString(R.string.search_result_title_jp));
            sortByText.setText(getResources().getString(R.string.sortby_jp) + "\uFF1A"); //full width colon
            // With 2 rooms and 3 nights this reads as the rooms label, a full-width colon, 2, " /
            // ", the nights label, a colon, then 3.
            searchSummary = getResources().getString(R.string.hotel_search_rooms_jp) + "\uFF1A" + app.getHotelRoom() + " / "
                    + getResources().getString(R.string.hotel_result_nights_jp) + "\uFF1A" + nights;
        } else {
            headerText.setText(getResources().getString(R.string.search_result_title_en));
            sortByText.setText(getResources().getString(R.string.sortby_en) + ":");
            searchSummary = getResources().getString(R.string.hotel_search_rooms_en) + ":" + app.getHotelRoom() + " / "
                    + getResources().getString(R.string.hotel_result_nights_en) + ":" + nights;
        }

        // Starts empty so taps and counts have a list before any page arrives.
        adapter = new HotelListAdapter(this, new ArrayList<Hotel>());

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent hotelDetail = new Intent(HotelSearchResultActivity.this, HotelDetailActivity.class);
                hotelDetail.putExtra("SessionUrl", sessionUrl);
                // position indexes the list message 0 last handed to the adapter, the list the
                // row was drawn from, while polling may be building the next one.
                hotelDetail.putExtra("hotelId", adapter.getHotel(position).getId());
                hotelDetail.putExtra("hotelName", adapter.getHotel(position).getName());
                hotelDetail.putExtra("hotelAmenities", CommonHelper.joinMappedNames(amenities, adapter.getHotel(position).getAmenitiesJson()));
                hotelDetail.putExtra("hotelLat", adapter.getHotel(position).getLatitude());
                hotelDetail.putExtra("hotelLng", adapter.getHotel(position).getLongitude());
                startActivity(hotelDetail);
                // Opening a hotel stops polling, so the list stays as it is on return. The
                // progress bar is hidden because onPostExecute will not run after the cancel.
                searchTask.cancel(true);
                handler.sendEmptyMessage(hideProgressMsg);
            }
        });

        resultList.setAdapter(adapter);

    }

    /**
     * Inflates a new full-screen sort popup on each call, with labels in the chosen language.
     * Every row and the dimmed background route to onClick.
     */
    private void showSortPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.hotel_result_sort_popup, null, true);

        sortHeader = (TextView) layout.findViewById(R.id.sort_by_header);
        sortPopularityRow = (TextView) layout.findViewById(R.id.sort_popularity_row);
        sortStarDecreasingRow = (TextView) layout.findViewById(R.id.sort_star_decreasing_row);
        sortStarIncreasingRow = (TextView) layout.findViewById(R.id.sort_star_increasing_row);
        sortPriceDecreasingRow = (TextView) layout.findViewById(R.id.sort_price_decreasing_row);
        sortPriceIncreasingRow = (TextView) layout.findViewById(R.id.sort_price_increasing_row);
        sortHotelNameRow = (TextView) layout.findViewById(R.id.sort_hotel_name_row);
        sortCancelRow = (TextView) layout.findViewById(R.id.sort_cancel_row);
        sortingBackground = (View) layout.findViewById(R.id.sorting_background);

        if(app.getCodePreference("lan").equalsIgnoreCase("001")) {
            sortHeader.setText(getResources().getString(R.string.sortby_jp));
            sortPopularityRow.setText(getResources().getString(R.string.hotel_result_sortby_popularity_jp));
            sortStarDecreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_decreasing_star_jp));
            sortStarIncreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_increasing_star_jp));
            sortPriceDecreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_decreasing_price_jp));
            sortPriceIncreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_increasing_price_jp));
            sortHotelNameRow.setText(getResources().getString(R.string.hotel_result_sortby_hotel_name_jp));
            sortCancelRow.setText(getResources().getString(R.string.flight_passenger_cancel_jp));
        } else {
            sortHeader.setText(getResources().getString(R.string.sortby_en));
            sortPopularityRow.setText(getResources().getString(R.string.hotel_result_sortby_popularity_en));
            sortStarDecreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_decreasing_star_en));
            sortStarIncreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_increasing_star_en));
            sortPriceDecreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_decreasing_price_en));
            sortPriceIncreasingRow.setText(getResources().getString(R.string.hotel_result_sortby_increasing_price_en));
            sortHotelNameRow.setText(getResources().getString(R.string.hotel_result_sortby_hotel_name_en));
            sortCancelRow.setText(getResources().getString(R.string.flight_passenger_cancel_en));
        }

        sortingBackground.setOnClickListener(this);
        sortPopularityRow.setOnClickListener(this);
        sortStarDecreasingRow.setOnClickListener(this);
        sortStarIncreasingRow.setOnClickListener(this);
        sortPriceDecreasingRow.setOnClickListener(this);
        sortPriceIncreasingRow.setOnClickListener(this);
        sortHotelNameRow.setOnClickListener(this);
        sortCancelRow.setOnClickListener(this);

        // MATCH_PARENT in both directions lets the background view catch taps outside the option
        // rows.
        sortPopup = new PopupWindow(layout);
        sortPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        sortPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        sortPopup.setAnimationStyle(R.style.AnimationSlideInFadeOut);
        sortPopup.showAtLocation(resultLayout, Gravity.CENTER, 0, 0);

        // The Timer runs on its own thread, so it only posts showSortPopupMsg; the fade-in of the
        // background then starts on the main thread 250 ms after the popup opens.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(showSortPopupMsg);
            }
        }, 250);

    }
	
	/**
	 * With the sort popup open, back closes it without re-sorting; otherwise it stops the search
	 * and leaves the screen.
	 */
	@Override
	public void onBackPressed() {

        //hide the prompt dialog
        if(sortPopup != null && sortPopup.isShowing()) {
            // sortMode 0 makes sortListMsg skip the sort and only dismiss the popup.
            sortMode = 0;
            handler.sendEmptyMessage(sortListMsg);
        } else {
            // The task must be cancelled before leaving, or polling would go on after the screen
            // is gone.
            searchTask.cancel(true);
            super.onBackPressed();
            finish();
        }

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_result);

		// app must be set before initViews, since the views' labels and summary read its
		// preferences.
		app = (DataApplication) getApplication();
		app.setReady(false);
		
		initViews();

		searchTask = new SearchTask();
		// Starts the search at once; the list stays empty until the first page comes back through
		// message 0.
		searchTask.execute(new String[]{""});

        sendEvent("pages", TravelDoorConstants.screenHotelSearchResult, "");
	}
	
	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    trackScreen(TravelDoorConstants.screenHotelSearchResult);
	    super.onStart();
	}
	
	@Override
	protected void onStop() {
		   GoogleAnalytics.getInstance(this).reportActivityStop(this);
		   super.onStop();
	  }

	/**
	 * Sort rows set sortMode 1 to 6 and queue sortListMsg; cancel and the background set 0, which
	 * only closes the popup.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.listview_back:
				onBackPressed();
				break;

            case R.id.sorting_linear:
                showSortPopup();
                break;

            case R.id.sort_cancel_row:
            case R.id.sorting_background:
                sortMode = 0;
                handler.sendEmptyMessage(sortListMsg);
                break;

            case R.id.sort_popularity_row:
                sortMode = 1;
                handler.sendEmptyMessage(sortListMsg);
                break;

            case R.id.sort_star_decreasing_row:
                sortMode = 2;
                handler.sendEmptyMessage(sortListMsg);
                break;

            case R.id.sort_star_increasing_row:
                sortMode = 3;
                handler.sendEmptyMessage(sortListMsg);
                break;

            case R.id.sort_price_decreasing_row:
                sortMode = 4;
                handler.sendEmptyMessage(sortListMsg);
                break;

            case R.id.sort_price_increasing_row:
                sortMode = 5;
                handler.sendEmptyMessage(sortListMsg);
                break;

            case R.id.sort_hotel_name_row:
                sortMode = 6;
                handler.sendEmptyMessage(sortListMsg);
                break;

            default:
                break;
		}
	}

    /**
     * Created as an activity field on the main thread, so its messages from the background task
     * and the Timer are handled on the main thread, in the order they were sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){

                // Re-points the adapter at the current hotels object, which parseResponse may have
                // replaced since the last refresh.
                case 0: //hand the current hotels to the list
                    adapter.setHotels(hotels);
                    adapter.notifyDataSetChanged();
                    break;

                // Guarded, because both the COMPLETE path and handleResult send this message.
                case dismissLoadingMsg: //dismiss dialog
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    break;

                case showProgressMsg:
                    loadingBar.setVisibility(View.VISIBLE);
                    break;

                case hideProgressMsg:
                    loadingBar.setVisibility(View.GONE);
                    break;

                case sortListMsg:
                    if(sortMode > 0) {
                        // Queued messages run after this case returns, so the bar shows and hides
                        // around the list refresh rather than during the sort.
                        handler.sendEmptyMessage(showProgressMsg);
                        String sortText = (app.getCodePreference("lan").equals("001")) ?
                                getResources().getString(R.string.sortby_jp) + ":" : getResources().getString(R.string.sortby_en) + ":";

                        Drawable imageDrawable = null;

                        if(sortMode == 1) {
                            sortText += (app.getCodePreference("lan").equals("001")) ?
                                    " " + getResources().getString(R.string.hotel_result_sortby_popularity_jp) :
                                    " " + getResources().getString(R.string.hotel_result_sortby_popularity_en);

                            imageDrawable = getResources().getDrawable(R.drawable.sort_popularity);
                            // Sorts the shared list in place, so the adapter's reference sees the
                            // new order once message 0 refreshes it.
                            Collections.sort(hotels, new PopularityComparator());

                        } else if (sortMode == 2) {
                            sortText += (app.getCodePreference("lan").equals("001")) ?
                                    " " + getResources().getString(R.string.hotel_result_sortby_decreasing_star_jp) :
                                    " " + getResources().getString(R.string.hotel_result_sortby_decreasing_star_en);

                            imageDrawable = getResources().getDrawable(R.drawable.sort_star_highest);
                            // Reversing the ascending star comparator puts 5-star hotels first;
                            // mode 3 uses it unreversed.
                            Collections.sort(hotels, Collections.reverseOrder(new StarComparator()));
                        } else if (sortMode == 3) {
                            sortText += (app.getCodePreference("lan").equals("001")) ?
                                    " " + getResources().getString(R.string.hotel_result_sortby_increasing_star_jp) :
                                    " " + getResources().getString(R.string.hotel_result_sortby_increasing_star_en);

                            imageDrawable = getResources().getDrawable(R.drawable.sort_star_lowest);
                            Collections.sort(hotels, new StarComparator());
                        } else if (sortMode == 4) {
                            sortText += (app.getCodePreference("lan").equals("001")) ?
                                    " " + getResources().getString(R.string.hotel_result_sortby_decreasing_price_jp) :
                                    " " + getResources().getString(R.string.hotel_result_sortby_decreasing_price_en);

                            imageDrawable = getResources().getDrawable(R.drawable.sort_price_highest);
                            // High-to-low price reverses the ascending comparator; hotels with no
                            // price compare equal to every other hotel.
                            Collections.sort(hotels, Collections.reverseOrder(new PriceComparator()));
                        } else if (sortMode == 5) {
                            sortText += (app.getCodePreference("lan").equals("001")) ?
                                    " " + getResources().getString(R.string.hotel_result_sortby_increasing_price_jp) :
                                    " " + getResources().getString(R.string.hotel_result_sortby_increasing_price_en);

                            imageDrawable = getResources().getDrawable(R.drawable.sort_price_lowest);
                            Collections.sort(hotels, new PriceComparator());
                        } else if (sortMode == 6) {
                            sortText += (app.getCodePreference("lan").equals("001")) ?
                                    " " + getResources().getString(R.string.hotel_result_sortby_hotel_name_jp) :
                                    " " + getResources().getString(R.string.hotel_result_sortby_hotel_name_en);

                            imageDrawable = getResources().getDrawable(R.drawable.sort_name);
                            Collections.sort(hotels, new HotelNameComparator());
                        }

                        sortByText.setText(sortText);
                        sortingImage.setImageDrawable(imageDrawable);

                        // Re-hands the sorted list and refreshes the rows, then hides the progress
                        // bar.
                        handler.sendEmptyMessage(0);
                        handler.sendEmptyMessage(hideProgressMsg);
                    }

                    // Runs for every sortMode, including 0, so each popup choice and cancel closes
                    // the popup.
                    if(sortPopup != null && sortPopup.isShowing())
                        sortPopup.dismiss();

                    break;

                // Fades in the dimmed background of the popup after the popup's own slide-in
                // animation has started.
                case showSortPopupMsg:
                    Animation sortFadeIn = AnimationUtils.loadAnimation(HotelSearchResultActivity.this,
                            android.R.anim.fade_in);
                    sortFadeIn.setFillBefore(true);
                    sortingBackground.setVisibility(View.VISIBLE);
                    sortingBackground.startAnimation(sortFadeIn);
                    break;

                case  showSortBarMsg:
                    // The sort bar slides in only the first time; when it is already visible
                    // nothing happens.
                    if(sortingLayout.getVisibility() == View.GONE) {
                        Animation slideUp = AnimationUtils.loadAnimation(HotelSearchResultActivity.this,
                                R.anim.abc_slide_in_bottom);
                        slideUp.setFillBefore(true);
                        sortingLayout.setVisibility(View.VISIBLE);
                        sortingLayout.startAnimation(slideUp);
                    }
                    break;

                default:
                    break;
            }

        }
    };
	
}
