/*
 * Creates the Feature table, where every column except the integer key is NOT NULL, and its index,
 * both on the handle passed in.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FeatureTable {
	
	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate","onCreate feature table");
		db.execSQL("create table Feature("
				+ "feature_id integer primary key "
				+ ",application_id integer not null"
				+ ", date text not null"
				+ ", title text not null"
				+ ", description text not null"
				+ ", image text not null"
				+ ", inserted_date text not null"
				+ ", updated_date text not null "
				+ ");");
	}

	public static void createIndex(SQLiteDatabase db) {
		Log.i("onCreate","onCreateIndex feature ");
		// i1 covers application_id and then date, which are the filter and the sort order of
		// FeatureDao's application queries.
		db.execSQL("create index i1 on Feature ( application_id , date ); ");
	}
}
