/*
 * Creates the Store table, with an autoincrement _id kept apart from the store_id column. The
 * other columns, which StoreDao.insert fills, are text fields plus integer fields for the category
 * and area ids and for the shared_flg, all_share_flg and wifi_flg flags.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StoreScheme {
	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate", "onCreate Store table");
		// create table
		db.execSQL("create table Store(_id integer primary key autoincrement ,"
				+"store_id integer,name text,"
				+"category_id integer,employee_no text,"
				+"open_hour text,fund_no text,image_path text,"
				+"thumb_path text,coordinate text,city text,"
				+ "recomment_no text,creator_id text,application_id text,"
				+"updated_cnt text,shared_flg integer,inserted_date text,"
				+"updated_date text,area_id integer ,price text ,memo text , "
				+ "all_share_flg integer , "
				+ "create_avatar text , "
				+ "create_name text , "
				+ "create_date text , "
				+ "edit_name text , "
				+ "edit_date text , "
				+ "fax text , "
				+ "rank text , "
				+ "wifi_flg integer "
				+ ");");
	}

}
