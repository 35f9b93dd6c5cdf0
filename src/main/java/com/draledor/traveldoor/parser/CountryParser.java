/*
 * Reads the country_information array of a response into CountryBean objects in array order,
 * stamping each one twice with the parse time. id is parsed to int, while parent_id and
 * application_id stay strings. An empty string yields an empty list, and on a JSONException the
 * countries gathered so far are returned.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.CountryBean;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryParser {
	
	public static ArrayList<CountryBean> parseCountries(String rawContent) {
		ArrayList<CountryBean> countries = new ArrayList<CountryBean>();
		
		try {
			String TAG = "CountryInformation";
			if (rawContent.length() > 0) {
				String timeStamp = AppUtils.getTimestampString();
				JSONObject json = new JSONObject(rawContent);
				JSONArray jArr = json.getJSONArray("country_information");
				
				Log.i(TAG, "Total Country Information: " + jArr.length());
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jsonCountry = jArr.getJSONObject(i);
					// getString converts non-string JSON values to text, so a numeric id is
					// accepted and a null parent_id arrives as "null".
					CountryBean country = new CountryBean(Integer.parseInt(jsonCountry.getString("id"))
							, jsonCountry.getString("code")
							, jsonCountry.getString("name")
							, jsonCountry.getString("description")
							, jsonCountry.getString("parent_id")
							, jsonCountry.getString("application_id")
							, timeStamp
							, timeStamp);
					
					countries.add(country);
				}
				Log.d(TAG, "Finish updating Country Information");
			}
		} catch (JSONException e) { e.printStackTrace(); }
		
		return countries;
	}
}
