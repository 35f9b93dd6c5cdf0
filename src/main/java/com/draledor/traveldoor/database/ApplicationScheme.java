/*
 * Holds the DDL for the Applications table. createTable builds the table with every column
 * ApplicationDao writes. addLightFlagColumn adds is_light_flg to a table that was created without
 * it.
 */
package com.draledor.traveldoor.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ApplicationScheme {
	public static void createTable(SQLiteDatabase db) {
		// create table
		db.execSQL("create table Applications(_id integer primary key ,"
				+"name text,country text,language text,platform text,registed_date text,dl_number text"
				+",updated_date text,inserted_date text , download_flag integer , application_icon text "
				+", downloading integer ,city_code text , icon_url text , update_number integer"
				+", is_light_flg integer );");
	}

	/**
	 * The default of 0 gives existing rows a value for the new not-null column. If the ALTER
	 * fails, for instance because the column already exists, the error is only logged, so the
	 * caller carries on.
	 */
	public static void addLightFlagColumn(SQLiteDatabase db) {
		try {
			db.execSQL("alter table Applications add column is_light_flg integer not null default 0;");
		} catch (SQLException e) {
			Log.e("ApplicationScheme", 
				"[onAddColumn] Catch SQL Error in creating column for light flag: " + e.toString());
		} catch (Exception e) {
			Log.e("ApplicationScheme", "[onAddColumn] Catch Error in creating column for light flag: " + e.toString());
		}
	}
}
