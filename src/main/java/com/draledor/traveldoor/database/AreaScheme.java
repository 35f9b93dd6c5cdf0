/*
 * Creates the Area table, with an integer _id set by the caller and text columns for the name,
 * coordinate, application id and both dates, which AreaDao binds.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AreaScheme {
	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate", "onCreate Areas table");
		// create table
		db.execSQL("create table Area(_id integer primary key ,"
				+"area_name text ,coordinate text ,"
				+"application_id text ,inserted_date text ,"
				+"updated_date text );");
	}

}
