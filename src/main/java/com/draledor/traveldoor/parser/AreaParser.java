/*
 * Parses a JSON array of areas into Area objects in array order, stamping each one twice with the
 * parse time. An empty string yields an empty list, and a JSONException is logged while the areas
 * parsed so far are returned.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.Area;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaParser {

	public static ArrayList<Area> parseAreas(String rawContent) {
		ArrayList<Area> areas = new ArrayList<Area>();
		try {
			if (rawContent.length() > 0) {

				String timeStamp = AppUtils.getTimestampString();
				JSONArray jArr;
				jArr = new JSONArray(rawContent);

				Log.i("AreaTable", "Total Area: " + jArr.length());
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject obJ = jArr.getJSONObject(i);
					// id arrives as text and is parsed to int; coordinate and application_id stay
					// strings.
					Area area = new Area(Integer.parseInt(obJ
							.getString("id")), obJ.getString("area_name"),
							obJ.getString("coordinate"), obJ
									.getString("application_id"), timeStamp,
							timeStamp);
					areas.add(area);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return areas;
	}

}
