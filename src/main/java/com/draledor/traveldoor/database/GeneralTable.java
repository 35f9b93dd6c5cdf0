/*
 * Creates the General table; with autoincrement, SQLite gives each new _id a value above any used
 * before, and the four text columns accept null.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GeneralTable {

	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate","onCreate General table");
		db.execSQL("create table General("
				+ "_id integer primary key autoincrement "
				+ ",application_id text"
				+ ",category text"
				+ ",item text "
				+ ", item_name text "
				+ ");");
	}
}
