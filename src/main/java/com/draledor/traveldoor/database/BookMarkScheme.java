/*
 * Creates BookMark with an autoincrement _id and integer columns for the category, store,
 * lco_store, area and application ids that BookMarkDao fills.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BookMarkScheme {
	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate", "onCreate BOOKMARK table");
		// create table
		db.execSQL("create table BookMark(_id integer primary key " +
				" autoincrement ,category_id integer,"
				+"store_id integer,lco_store_id integer,"
				+"area_id integer,application_id integer" +
				");");
	}
}
