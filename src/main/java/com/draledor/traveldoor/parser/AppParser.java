/*
 * Turns an application-list response into a map of AppInfo keyed by id, and stores two flash news
 * strings as preferences. The JSON object is cut out from the first '{' to the last '}', so text
 * around it is ignored. The entries under apps keys "001" and "002" are parsed in separate try
 * blocks, so a bad entry stops only the rest of its own group. A JSONException outside those
 * blocks, such as a missing apps or flashnews object, is logged, and whatever was collected so far
 * is returned.
 */
package com.draledor.traveldoor.parser;

import com.draledor.traveldoor.bean.AppInfo;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppParser {

	public static HashMap<Integer, AppInfo> parseApps(String rawContent, DataApplication data) {
		HashMap<Integer, AppInfo> applications = new HashMap<Integer, AppInfo>();
		
		try {
			String timeStamp = AppUtils.getTimestampString();
			JSONObject json = new JSONObject(rawContent.substring(rawContent.indexOf("{"), rawContent.lastIndexOf("}") + 1));
			JSONObject curobj = null;
			JSONArray jArr;
			/**
			 * Get Applications Information.
			 */
			JSONObject tObJ = json.getJSONObject("apps");
			
			try {
				if (tObJ.has("001")) {
					jArr = tObJ.getJSONArray("001");
					for (int i = 0; i < jArr.length(); i++) {
						curobj = jArr.getJSONObject(i);
						// An entry missing application_icon is still kept, with an empty image
						// url.
						String imgurl = "";
						try {
							imgurl = curobj.getString("application_icon");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The group key is passed through, fixed literals and zeros fill fields
						// the response lacks, and both timestamps are the parse time.
						AppInfo appinfo = new AppInfo(Integer
								.parseInt(curobj.getString("id")), curobj
								.getString("city"), curobj.getString("path"),
								"001", "android", "registed_date", "dl_number",
								timeStamp, timeStamp, 0, imgurl, 0,
								curobj.getString("city_code"), "", 0, curobj.getInt("is_light_flg"));
						// Entries with the same id overwrite each other, so a "002" entry replaces
						// a "001" entry that has the same id.
						applications.put(Integer.parseInt(curobj.getString("id")), appinfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (tObJ.has("002")) {
					jArr = tObJ.getJSONArray("002");
					for (int i = 0; i < jArr.length(); i++) {
						curobj = jArr.getJSONObject(i);
						String imgurl = "";
						try {
							imgurl = curobj.getString("application_icon");
						} catch (Exception e) {
							e.printStackTrace();
						}
						AppInfo appinfo = new AppInfo(Integer
								.parseInt(curobj.getString("id")), curobj
								.getString("city"), curobj.getString("path"),
								"002", "android", "registed_date", "dl_number",
								timeStamp, timeStamp, 0, imgurl, 0,
								curobj.getString("city_code"), "", 0, curobj.getInt("is_light_flg"));
						applications.put(Integer.parseInt(curobj.getString("id")), appinfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			tObJ = json.getJSONObject("flashnews");
			// The "001" flash news is stored under JP and the "002" one under EN.
			data.putStringPreference("JP", tObJ.getString("001"));
			data.putStringPreference("EN", tObJ.getString("002"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return applications;
	}
}
