/*
 * Holds the DDL for the Categories table. createTable builds the table. addSortPriorityColumn
 * migrates an older Categories table without sort_priority by copying its rows into a freshly
 * created one. Both definitions give sort_priority a not-null default of 1000.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CategoryScheme {
	public static void createTable(SQLiteDatabase db) {
		Log.i("onCreate", "onCreate Categories table");
		// create table
		db.execSQL("create table Categories(_id integer primary key ,"
				+"name text,wide_image text,icon text,"
				+"parent text,application_id text,inserted_date text,"
				+"updated_date text,sort_priority integer not null default 1000);");
	}

	// Rebuilds the Categories table with the sort_priority column, keeping existing rows
	public static void addSortPriorityColumn(SQLiteDatabase db) {
		Log.i("CategoryScheme", "onAddSortPriorityColumn START new Category table");
		String catTmpTableName = "TempCategories";
		// The old table is renamed first so the new one can take the name Categories. Rows are
		// copied from the renamed table, and it is dropped last; dropping it before the copy would
		// lose the rows.
		db.execSQL("ALTER TABLE Categories RENAME TO " + catTmpTableName);
		db.execSQL("create table Categories(_id integer primary key ,"
				+"name text,wide_image text,icon text,"
				+"parent text,application_id text,inserted_date text,"
				+"updated_date text,sort_priority integer not null default 1000);");
		// sort_priority is left out of the column list, so every copied row takes the default of
		// 1000.
		db.execSQL("INSERT INTO Categories(_id, name, wide_image, icon, parent, application_id, inserted_date, updated_date) " +
				"SELECT _id, name, wide_image, icon, parent, application_id, inserted_date, updated_date FROM "+catTmpTableName + ";");
		db.execSQL("DROP TABLE " + catTmpTableName);
		Log.i("CategoryScheme", "onAddSortPriorityColumn END new Category table");
	}
}
