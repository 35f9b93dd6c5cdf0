/*
 * Manages BookMark rows that tie an LCO_store row to an application, a category and an area.
 * Inserts let SQLite assign _id. Lookups and deletes match on lco_store_id or application_id.
 * findStoresByApplication joins to LCO_store to return the bookmarked rows themselves. Every
 * returned cursor must be closed by the caller.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookMarkDao {
	private final SQLiteDatabase database;

	public BookMarkDao(final SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * _id is left out so the autoincrement key is assigned; the result is the new row id, or -1 on
	 * failure.
	 */
	public long insert (int category_id , int store_id , int lco_store_id , int area_id,int application_id) {
		final ContentValues values = new ContentValues();
		values.put("category_id", category_id);
		values.put("store_id", store_id);
		values.put("lco_store_id", lco_store_id);
		values.put("area_id", area_id);
		values.put("application_id", application_id);
		return database.insert("BookMark", null, values);
	}
	
	/**
	 * Removes every bookmark with that lco_store_id, not just one, and returns true if at least
	 * one row went.
	 */
	public boolean deleteByStoreId(int lco_store_id) {
		return database.delete("BookMark", "lco_store_id=" + lco_store_id, null) > 0;
	}
	
	public Cursor findByStoreId(int lco_store_id) {
		final String query = "SELECT * from BookMark where lco_store_id ="+lco_store_id;
		return database.rawQuery(query, null);
	}
	
	public Cursor findByApplication(int application_id) {
		final String query = "SELECT * from BookMark where application_id ="+application_id;
		return database.rawQuery(query, null);
	}
	
	/**
	 * Reads the single COUNT row and closes the cursor before returning; a count of 3 gives true,
	 * a count of 0 gives false.
	 */
	public boolean hasApplication(int application_id){
		final String query = "SELECT COUNT(*) from BookMark where application_id ="+application_id;
		Cursor cur = database.rawQuery(query, null);
		boolean result = false;
		if (cur.moveToFirst()) {
			 result = cur.getInt(0) > 0;
		}
		cur.close();
		return result;
	}
	
	public Cursor findStoresByApplication(int application_id) {
		// Only LCO_store columns are selected. A bookmark whose lco_store_id matches no
		// LCO_store._id drops out of the inner join.
		final String query = "SELECT LCOS.*  FROM BookMark AS BM JOIN LCO_store AS LCOS ON BM.lco_store_id = LCOS._id WHERE BM.application_id ="+application_id;
		return database.rawQuery(query, null);
	}
}
