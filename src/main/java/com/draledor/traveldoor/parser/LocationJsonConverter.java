/*
 * Serialises GpsLocation beans to JSON text for upload. toJson maps one location to an object with
 * six fields, and toJsonArray collects those objects into a single array string.
 */
package com.draledor.traveldoor.parser;

import com.draledor.traveldoor.bean.GpsLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationJsonConverter {
	public static String toJsonArray(ArrayList<GpsLocation> arr){
		String t = "";
		JSONArray array = new JSONArray();
		try {
			for (GpsLocation gpsLocation : arr){
				JSONObject temp = toJson(gpsLocation);
				if(temp!=null)
					array.put(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty input list yields "" rather than "[]", so callers can check the length to skip
		// a send.
		if(array.length()>0)
			t = array.toString();
		return t;
	}
	
	public static JSONObject toJson(GpsLocation g){
		JSONObject temp = null;
		// If a put fails, the object is still returned with the fields that were set before the
		// failure.
		try {
			temp = new JSONObject();
			temp.put("lat", g.getLat());
			temp.put("lon", g.getLon());
			temp.put("log_time", g.getLogTime());
			temp.put("language_code", g.getLanguageCode());
			temp.put("city_code", g.getCityCode());
			temp.put("network_status", g.getNetworkStatus());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}
}
