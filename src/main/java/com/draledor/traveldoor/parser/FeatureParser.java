/*
 * Parses the features array of a response into FeatureBean objects, attaching the caller's id to
 * each one; dates come from the response rather than the parse time. An empty string skips
 * parsing, and a JSONException returns the features parsed so far.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.FeatureBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureParser {

	public static ArrayList<FeatureBean> parseFeatures(String rawContent,
			int id) {
		ArrayList<FeatureBean> features = new ArrayList<FeatureBean>();
		try {
			if (!rawContent.equals("")) {
				JSONObject json = new JSONObject(rawContent);
				JSONArray jsonFeatures = json.getJSONArray("features");
				Log.i("FeatureTable", "Features Array Length: "
						+ jsonFeatures.length());
				for (int i = 0; i < jsonFeatures.length(); i++) {

					JSONObject feature = jsonFeatures.getJSONObject(i);
					// feature_id is read as text and parsed to int, and the id argument is passed
					// second, the same for every feature.
					FeatureBean featureBean = new FeatureBean(Integer
							.parseInt(feature.getString("feature_id")), id,
							feature.getString("date"), feature
									.getString("title"), feature
									.getString("description"), feature
									.getString("image"), feature
									.getString("inserted_date"), feature
									.getString("updated_date"));
					features.add(featureBean);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return features;
	}

}
