/*
 * Reads and writes rows of the Applications table through the SQLiteDatabase given at
 * construction. The update methods build a ContentValues holding only the columns they change and
 * match the row by _id, returning how many rows changed. The query methods return open Cursors
 * that the caller must close. findAllIds is the one method that walks a cursor (from findAll) and
 * closes it itself. This class never opens or closes the database, so the caller owns its
 * lifetime.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class ApplicationDao {
	private final SQLiteDatabase database;

	public ApplicationDao(final SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * Sets only the downloading column; the result is 0 when no row has that _id.
	 */
	public int updateDownloading (int downloading ,int id){
		final ContentValues values = new ContentValues();
		values.put("downloading", downloading);
		return database.update("Applications", values, "_id = " + id, null);
	}
	
	/**
	 * Writes the download flag and the updated date in one update statement, so the two are stored
	 * together.
	 */
	public int updateDownloadFlag (int download_flag , String updated_date ,int id){
		Log.i("TEST", "ID: "+id
				+" with downloadFlag: "+download_flag);
		final ContentValues values = new ContentValues();
		values.put("download_flag", download_flag);
		values.put("updated_date", updated_date);
		return database.update("Applications", values, "_id = " + id, null);
	}
	
	/**
	 * Only these four columns change; country, language, the dates and the counters stay as they
	 * are.
	 */
	public int updateInfo (String name , String application_icon ,String icon_url ,int id, int isLightFlag){
		final ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("application_icon", application_icon);
		values.put("icon_url", icon_url);
		values.put("is_light_flg", isLightFlag);
		return database.update("Applications", values, "_id = " + id, null);
	}

	/**
	 * The caller supplies _id rather than letting SQLite assign it. SQLiteDatabase.insert returns
	 * -1 instead of throwing when the insert fails, for example on an _id that already exists.
	 */
	public long insert (int id ,String name ,String country , String language , String platform ,
			String registed_date , String dl_number , String updated_date , String inserted_date
			, int download_flag, String application_icon, int downloading, String city_code, String icon_url ,
			int updateNumber,int isLightFlag) {
		final ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("name", name);
		values.put("country", country);
		values.put("language", language);
		values.put("platform", platform);
		values.put("registed_date", registed_date);
		values.put("dl_number", dl_number);
		values.put("updated_date", updated_date);
		values.put("inserted_date", inserted_date);
		values.put("download_flag", download_flag);
		values.put("application_icon", application_icon);
		values.put("downloading", downloading);
		values.put("city_code", city_code);
		values.put("icon_url", icon_url);
		values.put("update_number", updateNumber);
		values.put("is_light_flg", isLightFlag);
		return database.insert("Applications", null, values);
	}

	public Cursor findAll() {
		final String query = "SELECT * from Applications";
		return database.rawQuery(query, null);
	}

	public Cursor findById(int id) {
		final String query = "SELECT * from Applications where _id = " + id;
		return database.rawQuery(query, null);
	}

	public boolean deleteById(int id) {
		return database.delete("Applications", "_id=" + id, null) > 0;
	}

	/**
	 * The language is passed as a bound argument, not spliced into the SQL text.
	 */
	public Cursor findByLanguage(String language) {
		final String query = "SELECT * from Applications where language = ?";
		return database.rawQuery(query, new String[] { String.valueOf(language) });
	}
	
	/**
	 * Rows with the smaller is_light_flg come first, and rows are sorted by name within each flag
	 * value. The language is bound as an argument, while the int flag is appended to the SQL text.
	 */
	public Cursor findByLanguageAndFlag(String language , int download_flag) {
		final String query = "SELECT * from Applications where language = ?"
				+ " and download_flag ="+download_flag
				+ " ORDER BY is_light_flg ASC, name ASC";
		return database.rawQuery(query, new String[] { String.valueOf(language) });
	}
	
	public int updateNumber(int update_number, int id) {
		final ContentValues values = new ContentValues();
		values.put("update_number", update_number);
		return database.update("Applications", values, "_id = " + id, null);
	}
	
	/**
	 * Reads column 0 of each row, which is _id because createTable declares it first. An empty
	 * table gives an empty set.
	 */
	public Set<Integer> findAllIds() {
		Cursor cur = findAll();
		Set<Integer> ids = new HashSet<Integer>();
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			ids.add(cur.getInt(0));
			cur.moveToNext();
		}
		cur.close();
		return ids;
	}
	
}
