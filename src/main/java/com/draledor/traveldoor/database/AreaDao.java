/*
 * Stores Area rows keyed by an _id that the caller supplies. replace writes one row, overwriting
 * any row with the same id. findAll and findNameById return cursors the caller must close.
 * insertAll writes a whole list inside one transaction, reusing one compiled statement.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draledor.traveldoor.bean.Area;

import java.util.ArrayList;

public class AreaDao {
	private final SQLiteDatabase database;

	public AreaDao(final SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * SQLiteDatabase.replace removes any row with the same _id before inserting. Repeating a call
	 * with one id therefore overwrites the row instead of failing; the result is -1 on error.
	 */
	public long replace(int _id , String area_name , String coordinate ,
				String application_id ,String inserted_date , String updated_date){
		final ContentValues values = new ContentValues();
		values.put("_id", _id);
		values.put("area_name", area_name);
		values.put("coordinate", coordinate);
		values.put("application_id", application_id);
		values.put("inserted_date", inserted_date);
		values.put("updated_date", updated_date);
		return database.replace("Area", null, values);
	}
	
	public Cursor findAll() {
		final String query = "SELECT * from Area";
		return database.rawQuery(query, null);
	}
	
	/**
	 * The cursor has the single column area_name, and it holds zero rows when the id is absent.
	 */
	public Cursor findNameById(int id) {
		final String query = "SELECT area_name from Area where _id = " + id;
		return database.rawQuery(query, null);
	}

	/**
	 * Either every area in the list is committed or none is. An exception on any row skips
	 * setTransactionSuccessful, so endTransaction rolls back the rows already executed. An empty
	 * list commits an empty transaction.
	 */
	public void insertAll(ArrayList<Area> arrArea){
		SQLiteStatement stmt = null;
		try
		{
			database.beginTransaction();	
			// Compiled once and rebound for each row. Because this is a plain INSERT, a duplicate
			// _id throws, and the whole batch rolls back.
			stmt = database.compileStatement("INSERT into Area (_id ,area_name ,coordinate ,application_id ,inserted_date ,updated_date) values (?, ?, ?, ?, ?, ?);");
			for(int i = 0 ; i < arrArea.size(); i++)
			{
				Area model = arrArea.get(i);
				stmt.bindLong(1, model.getId());
				// bindString throws on a null value. That exception also lands in the catch and
				// rolls the batch back.
				stmt.bindString(2, model.getAreaName());
				stmt.bindString(3, model.getCoordinate());
				stmt.bindString(4, model.getApplicationId());
				stmt.bindString(5, model.getInsertedDate());
				stmt.bindString(6, model.getUpdatedDate());
				stmt.execute();
			}
			database.setTransactionSuccessful();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			// endTransaction runs whether the loop finished or not; commit or rollback depends
			// only on whether setTransactionSuccessful was reached.
			try{
				database.endTransaction();
			}catch(Exception e){}
			if (stmt != null) {
				stmt.close();
			}
		}
	}
}
