/*
 * Builds CategoryBean objects from category JSON in two ways: parseCategories reads a raw array
 * string into a list, and parseCategoryMap reads the list_categories array of an object into a map
 * keyed by id. Both methods treat a missing parent as "0", default the sort priority to 1000 when
 * sort_priority can't be parsed, and return what was parsed before any JSONException.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser {

	public static ArrayList<CategoryBean> parseCategories(String rawContent) {
		ArrayList<CategoryBean> categories = new ArrayList<CategoryBean>();
		try {
			String timeStamp = AppUtils.getTimestampString();
			if (rawContent.length() > 0) {
				JSONArray jArr;
				jArr = new JSONArray(rawContent);

				Log.i("CategoryTable", "Total Categories jArr " + jArr.length());
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject obJ = jArr.getJSONObject(i);
					// getString turns a JSON null into the text "null", so that text is what marks
					// a root category here.
					String tmp = obJ.getString("parent_id");
					if (tmp.equals("null")) {
						tmp = "0";
					}
					// Any failure reading or parsing sort_priority, for example a value of "abc",
					// keeps this 1000 default and the category is still added.
					int priority = 1000;
					try {
						priority = Integer.parseInt(obJ.getString("sort_priority"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					CategoryBean category = new CategoryBean(Integer
							.parseInt(obJ.getString("id")), obJ
							.getString("name"), obJ.getString("wide_image"),
							obJ.getString("icon"), tmp, obJ
									.getString("application_id"), timeStamp,
									timeStamp, priority);
					categories.add(category);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return categories;
	}
	
	public static HashMap<Integer, CategoryBean> parseCategoryMap(JSONObject json) {
		HashMap<Integer, CategoryBean> categoryList = new HashMap<Integer, CategoryBean>();
		try {
			JSONArray jArr;
			JSONObject obJ;
			String timeStamp = AppUtils.getTimestampString();
			jArr = json.getJSONArray("list_categories");
			for (int i = 0; i < jArr.length(); i++) {
				obJ = jArr.getJSONObject(i);
				String tmp = "0";
				// isNull is true both for an absent key and for a JSON null, so either case leaves
				// parent "0".
				if (!obJ.isNull("parent_id"))
					tmp = obJ.getString("parent_id");
				
				Integer cateid = Integer.parseInt(obJ.getString("id"));
				int priority = 1000;
				try {
					priority = Integer.parseInt(obJ.getString("sort_priority"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				CategoryBean cb = new CategoryBean(cateid, obJ.getString("name"),
						obJ.getString("wide_image"), obJ.getString("icon"),
						tmp, obJ.getString("application_id"), timeStamp, timeStamp, priority);
				
				// A repeated id replaces the earlier category in the map.
				categoryList.put(cateid, cb);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return categoryList;
	}
}
