/*
 * Creates the Friends table with an integer key and six columns that have no NOT NULL constraint;
 * here application_id is stored as text.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FriendsTable {
	
	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate","onCreate Friends table");
		db.execSQL("create table Friends("
				+ "_id integer primary key "
				+ ",account_id text"
				+ ",friend_list text"
				+ ",application_id text"
				+ ",inserted_date text"
				+ ",updated_date text"
				+ ",language_id integer"
				+ ");");
	}
}
