/*
 * Turns a JSON response string into a list of Gift beans by reading its "list_gift" array and
 * building one Gift for each element that has an inserted_date. A JSONException is printed and not
 * thrown, so malformed JSON gives the caller a list, possibly empty, instead of an exception.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.Gift;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftParser {
	public static ArrayList<Gift> parseGifts(String responseString) {
		ArrayList<Gift> giftList = new ArrayList<Gift>();

		try {
			if (!responseString.equals("")) {// checking if it is not empty

				JSONObject jObject = new JSONObject(responseString);
				JSONArray jArray = jObject.getJSONArray("list_gift");

				Log.i("GiftTable", "Total Gift " + jArray.length());

				for (int i = 0; i < jArray.length(); i++) {

					JSONObject jObject2 = jArray.getJSONObject(i);

					// Elements without inserted_date are skipped without any log entry.
					if (jObject2.has("inserted_date")) {

						Gift gift = new Gift(jObject2.getInt("id"),
								jObject2.getString("city_code"),
								jObject2.getString("store_id"),
								jObject2.getString("title"),
								jObject2.getString("description"),
								jObject2.getString("image_name"),
								jObject2.getInt("point"),
								jObject2.getString("inserted_date"),
								jObject2.getString("updated_date"),
								jObject2.getString("language_code"));
						giftList.add(gift);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return giftList;
	}
}
