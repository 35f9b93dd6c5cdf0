/*
 * Turns rows from the local SQLite database into beans. readStore maps one row of a cursor that
 * the caller has already positioned onto a Store2, looking columns up by name. The three load
 * methods each open a DatabaseHelper, walk a DAO cursor from its first row to its last by column
 * position, and collect the beans into a HashMap keyed by an integer column. They close the
 * database before returning. Because rows go into a HashMap, a later row with the same key
 * replaces an earlier one, and an empty cursor yields an empty map.
 */
package com.draledor.traveldoor.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draledor.traveldoor.bean.Area;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.database.AreaDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;

import java.util.HashMap;

public class DbQueries {

	/**
	 * Reads only the cursor's current row and neither moves nor closes the cursor, so the caller
	 * positions it and owns it. Columns are found by name, so their order in the query does not
	 * matter. If any lookup or read throws, the trace is printed and null is returned instead of a
	 * partly built Store2.
	 */
	public static Store2 readStore(Cursor c) {
		Store2 store = null;
		try {
			store = new Store2(c.getInt(c.getColumnIndex("_id")),
					c.getString(c.getColumnIndex("password")),
					c.getString(c.getColumnIndex("funder_name")),
					c.getString(c.getColumnIndex("funder_email")),
					c.getString(c.getColumnIndex("tel_number")),
					c.getString(c.getColumnIndex("store_name")),
					c.getString(c.getColumnIndex("store_comment")),
					c.getInt(c.getColumnIndex("category_id")),
					c.getString(c.getColumnIndex("coordinate")),
					c.getInt(c.getColumnIndex("area_id")),
					c.getString(c.getColumnIndex("city")),
					c.getString(c.getColumnIndex("wide_image")),
					c.getString(c.getColumnIndex("small_image1")),
					c.getString(c.getColumnIndex("small_image2")),
					c.getString(c.getColumnIndex("small_image3")),
					c.getString(c.getColumnIndex("small_image4")),
					c.getString(c.getColumnIndex("store_summary")),
					c.getString(c.getColumnIndex("store_detail")),
					c.getString(c.getColumnIndex("store_rank")),
					c.getString(c.getColumnIndex("store_flash_news")),
					c.getString(c.getColumnIndex("facebook_url")),
					c.getString(c.getColumnIndex("website_url")),
					c.getString(c.getColumnIndex("facebook_share_flg")),
					c.getString(c.getColumnIndex("coupon_flg")),
					c.getString(c.getColumnIndex("coupon_image_url")),
					c.getString(c.getColumnIndex("coupon_information")),
					c.getString(c.getColumnIndex("coupon_info_to_show")),
					c.getString(c.getColumnIndex("PINCODE_use_number")),
					c.getString(c.getColumnIndex("PINCODE")),
					c.getString(c.getColumnIndex("user_message")),
					c.getString(c.getColumnIndex("user_image")),
					c.getString(c.getColumnIndex("user_wide_image")),
					c.getString(c.getColumnIndex("user_description")),
					c.getInt(c.getColumnIndex("application_id")),
					c.getString(c.getColumnIndex("inserted_date")),
					c.getString(c.getColumnIndex("updated_date")),
					c.getString(c.getColumnIndex("last_updated_date")),
					c.getString(c.getColumnIndex("show_top")),
					c.getString(c.getColumnIndex("must_place")),
					c.getInt(c.getColumnIndex("wifi_flg")),
					c.getString(c.getColumnIndex("expire_date")),
					c.getInt(c.getColumnIndex("feature_id")),
					c.getString(c.getColumnIndex("feature_title")),
					c.getInt(c.getColumnIndex("feature_type")),
					c.getInt(c.getColumnIndex("disp_priority")),
					c.getInt(c.getColumnIndex("store_hidden_flg")),
					c.getInt(c.getColumnIndex("priority")),
					c.getInt(c.getColumnIndex("geo_radius")),
					c.getString(c.getColumnIndex("geo_title")),
					c.getString(c.getColumnIndex("geo_message")),
					c.getInt(c.getColumnIndex("geo_type")),
					c.getInt(c.getColumnIndex("is_nearby")),
					c.getString(c.getColumnIndex("nearby_message")));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return store;
	}

	/**
	 * Reads every row of the area table into Area objects. Column 0 is both the first constructor
	 * argument and the map key, and columns 1 to 5 are strings. It has no catch block, so a read
	 * failure reaches the caller once the finally block has closed the cursor and database.
	 */
	public static HashMap<Integer, Area> loadCategories(Context context) {

		Cursor areas = null;
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getDatabase();

		HashMap<Integer, Area> listAreas = new HashMap<Integer, Area>();
		try {
			areas = new AreaDao(db).findAll();
			// moveToFirst returns false for an empty result, so the loop body never runs and an
			// empty map is returned.
			boolean areaResult = areas.moveToFirst();

			while (areaResult) {
				Area area = new Area(areas.getInt(0), areas.getString(1),
						areas.getString(2), areas.getString(3), areas.getString(4),
						areas.getString(5));
				listAreas.put(areas.getInt(0), area);
				areaResult = areas.moveToNext();
			}
		} finally {
			// The cursor and database are closed only after the loop has finished reading the
			// cursor, or after reading fails.
			if (areas != null) {
				areas.close();
			}
			databaseHelper.closeDatabase();
		}

		return listAreas;
	}

	/**
	 * Reads the category rows for one application id into CategoryBean objects keyed by column 0,
	 * with columns 1 to 7 as strings and column 8 as an int. Any exception is printed, and the map
	 * is returned holding the rows read before the failure.
	 */
	public static HashMap<Integer, CategoryBean> loadFeatures(Context context,
			int apllicationId) {

		Cursor featureCursor = null;
		DatabaseHelper databaseHelper = null;
		HashMap<Integer, CategoryBean> listFeatures = new HashMap<Integer, CategoryBean>();
		try {
			databaseHelper = new DatabaseHelper(context);
			featureCursor = new CategoryDao(databaseHelper.getDatabase())
					.findByApplication(apllicationId);

			boolean result = featureCursor.moveToFirst();

			while (result) {

				CategoryBean category = new CategoryBean(
						featureCursor.getInt(0), featureCursor.getString(1),
						featureCursor.getString(2), featureCursor.getString(3),
						featureCursor.getString(4), featureCursor.getString(5),
						featureCursor.getString(6), featureCursor.getString(7),
						featureCursor.getInt(8));

				listFeatures.put(featureCursor.getInt(0), category);

				result = featureCursor.moveToNext();
			}
			featureCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing has its own try block, so a failure there is only printed and the map is
			// still returned. This includes the case where the DatabaseHelper constructor threw
			// and the helper is still null.
			try {
				databaseHelper.closeDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return listFeatures;
	}

	/**
	 * Reads the coupon rows for one application id; columns 0 and 9 are ints and the rest are
	 * strings. As in loadFeatures, exceptions are printed and the partly filled map is returned.
	 */
	public static HashMap<Integer, CouponBean> loadPromotions(Context context,
			int applicationId) {
		Cursor promotions = null;
		DatabaseHelper databaseHelper = null;
		HashMap<Integer, CouponBean> listPromotions = new HashMap<Integer, CouponBean>();

		try {
			databaseHelper = new DatabaseHelper(context);
			promotions = new CouponDao(databaseHelper.getDatabase())
					.getCouponsByApplication(applicationId);

			boolean promotionResult = promotions.moveToFirst();

			while (promotionResult) {

				CouponBean coupon = new CouponBean(promotions.getInt(0),
						promotions.getString(1), promotions.getString(2),
						promotions.getString(3), promotions.getString(4),
						promotions.getString(5), promotions.getString(6),
						promotions.getString(7), promotions.getString(8),
						promotions.getInt(9), promotions.getString(10));

				// The map is keyed by column 1 read as an int, while column 0 is the bean's first
				// argument. Coupons sharing a column-1 value collapse to the last one read.
				listPromotions.put(promotions.getInt(1), coupon);
				promotionResult = promotions.moveToNext();
			}
			promotions.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The null check skips closing when the helper constructor threw before
				// assignment.
				if (databaseHelper != null) {
					databaseHelper.closeDatabase();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return listPromotions;
	}
}
