/*
 * Creates the Gift table with an integer key and nine columns that all accept null; GiftDao writes
 * a store name into store_id and treats '' or the text 'null' in city_code and language_code as
 * matching any value.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GiftTable {
	
	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate","onCreate Gift table");
		db.execSQL("create table Gift("
				+ "_id integer primary key "
				+ ",city_code text"
				+ ",store_id text"
				+ ",title text"
				+ ",description text"
				+ ",image_name text"
				+ ",point integer"
				+ ",inserted_date text"
				+ ",updated_date text"
				+ ",language_code text"
				+ ");");
	}

}
