/*
 * Converts the lst_coupon array of a coupon response into CouponBean objects tagged with appid.
 * Only coupon_info_to_show is optional, and it defaults to an empty string when it is missing or
 * unreadable. An empty string returns an empty list, and a JSONException returns the coupons
 * parsed so far.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.CouponBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponParser {

	public static ArrayList<CouponBean> parseCoupons(String rawContent,
			String appid) {
		ArrayList<CouponBean> coupons = new ArrayList<CouponBean>();
		try {
			JSONArray jArr = null;
			if (rawContent.length() > 0) {
				JSONObject json = new JSONObject(rawContent);
				jArr = json.getJSONArray("lst_coupon");
				JSONObject obJ;
				Log.i("CouponTable", "Total Coupons: " + jArr.length());
				for (int i = 0; i < jArr.length(); i++) {
					obJ = jArr.getJSONObject(i);
					String info = "";
					try {
						if (obJ.has("coupon_info_to_show")) {
							info = obJ.getString("coupon_info_to_show");
						}
					} catch (Exception e) {
						e.printStackTrace();
						info = "";
					}
					// id and point use getInt, which also accepts numeric strings; store_id and
					// the dates stay strings as sent.
					CouponBean coupon = new CouponBean(obJ.getInt("id"), obJ
							.getString("store_id"), obJ.getString("pin_code"),
							obJ.getString("expire_date"), appid, obJ
									.getString("inserted_date"), obJ
									.getString("updated_date"), obJ
									.getString("coupon_image"), obJ
									.getString("coupon_info"), obJ
									.getInt("point"), info);
					coupons.add(coupon);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return coupons;
	}
}
