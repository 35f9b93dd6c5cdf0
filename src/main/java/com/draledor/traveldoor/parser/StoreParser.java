/*
 * Converts the "lco_store" array of a server response into Store2 beans. Loosely typed or optional
 * fields (category, feature, priority, coupon text, user images) are each read inside their own
 * try block and fall back to 0 or "". Required fields are read directly inside the Store2
 * constructor call, so a missing one raises JSONException, which ends parsing. One timestamp taken
 * at parse time is passed into every store.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreParser {
	public static ArrayList<Store2> parseStores(String responseString) {
		ArrayList<Store2> storeList = new ArrayList<Store2>();

		try {
			// An empty response skips parsing and returns the empty list.
			if (responseString.length() > 0) {
				// Taken once before the loop, so every store in this response gets the same value,
				// which is passed twice to each Store2.
				String currentDate = AppUtils.getTimestampString();
				// A top-level parse failure or a missing lco_store key lands in the outer catch
				// and returns an empty list.
				JSONObject jObject = new JSONObject(responseString);
				JSONArray jArray = jObject.getJSONArray("lco_store");

				Log.i("LCO_storeTable", "Total LCO Store jArray "
						+ jArray.length());

				for (int i = 0; i < jArray.length(); i++) {
					try {
						JSONObject jObject2 = jArray.getJSONObject(i);

						String areaId = jObject2.getString("area_id");
						// The server may send JSON null, which getString returns as the text
						// "null". It is mapped to "0" so the Integer.parseInt in the constructor
						// call gets a number.
						if (areaId.equals("") || areaId.equals("null"))
							areaId = "0";
						int categoryId = 0;
						// A missing or non-numeric category_id leaves 0, and the exception is
						// swallowed without a log entry.
						try {
							categoryId = Integer.parseInt(jObject2
									.getString("category_id"));
						} catch (Exception ex) {

						}
						String userImage = jObject2.getString("user_image");
						// The same "null" text check as area_id, except that here the text is
						// replaced by an empty string.
						if (userImage.equals("null"))
							userImage = "";

						String userWideImage = jObject2
								.getString("user_wide_image");
						if (userWideImage.equals("null"))
							userWideImage = "";

						String userDescription = jObject2
								.getString("user_description");
						if (userDescription.equals("null"))
							userDescription = "";

						int featureId = 0;
						try {
							featureId = Integer.parseInt(jObject2
									.getString("feature_id"));
						} catch (Exception ex) {

						}

						// A missing feature_title leaves the empty string.
						String featureTitle = "";
						try {
							featureTitle = jObject2.getString("feature_title");
						} catch (Exception ex) {

						}
						int featureType = 0;
						try {
							featureType = Integer.parseInt(jObject2
									.getString("feature_type"));
						} catch (Exception ex) {

						}

						int dispPriority = 0;
						try {
							dispPriority = Integer.parseInt(jObject2
									.getString("disp_priority"));
						} catch (Exception ex) {

						}
						int storeHiddenFlg = 0;
						try {
							storeHiddenFlg = Integer.parseInt(jObject2
									.getString("store_hidden_flg"));
						} catch (Exception ex) {

						}
						String couponInfoToShow = "";
						try {
							// The has check makes an absent key a normal case. The catch only
							// covers a value that cannot be read as a string.
							if (jObject2.has("coupon_info_to_show")) {
								couponInfoToShow = jObject2
										.getString("coupon_info_to_show");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						int priority = 0;
						try {
							// getInt also accepts numeric strings, so "3" and 3 both give a
							// priority of 3.
							if(jObject2.has("priority"))
								priority = jObject2.getInt("priority");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Arguments are positional and must match the Store2 constructor order
						// exactly. The nulls fill fields that this response does not supply. The
						// geo and nearby fields at the end use opt with defaults, so a response
						// without them still parses.
						Store2 store = new Store2(Integer.parseInt(jObject2
								.getString("id")), null, null, null, null,
								jObject2.getString("store_name"),
								jObject2.getString("store_comment"),
								categoryId, jObject2.getString("coordinate"),
								Integer.parseInt(areaId), jObject2.optString("city"),
								jObject2.getString("wide_image"),
								jObject2.getString("small_image"), null, null,
								null, jObject2.getString("store_summary"),
								jObject2.getString("store_detail"),
								jObject2.getString("average_rank"),
								jObject2.getString("store_flash_news"),
								jObject2.getString("facebook_url"),
								jObject2.getString("website_url"),
								jObject2.getString("facebook_share_flg"),
								jObject2.getString("coupon_flg"),
								jObject2.getString("coupon_image"),
								jObject2.getString("coupon_info"),
								couponInfoToShow,
								jObject2.getString("PINCODE_use_number"),
								jObject2.getString("pin_code"),
								jObject2.getString("store_message"), userImage,
								userWideImage, userDescription, Integer
										.parseInt(jObject2
												.getString("application_id")),
								currentDate, currentDate, jObject2
										.getString("last_updated_date"),
								jObject2.getString("show_top"),
								jObject2.getString("must_place"),
								Integer.parseInt(jObject2.getString("wifi_flg")),
								jObject2.getString("expire_date"),
								featureId, featureTitle, featureType, dispPriority, storeHiddenFlg,priority,
								
								jObject2.optInt("geo_radius", 0),
	                            jObject2.optString("geo_title", ""),
	                            jObject2.optString("geo_message", ""),
	                            jObject2.optInt("geo_type", 0),
	                            jObject2.optInt("is_nearby", 0),
	                            jObject2.optString("nearby_message", "")
	                            
	                            
								);

						storeList.add(store);
					} catch (JSONException e) {
						// a malformed store stops parsing; stores read so far are kept
						e.printStackTrace();
						break;
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return storeList;
	}
}
