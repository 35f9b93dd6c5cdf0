/*
 * Stores and reads rows of the Feature table through a database handle that the caller supplies
 * and keeps open. insertFeature writes one row, and insertAll writes a whole list in one
 * transaction. The four query methods return cursors filtered by application or by feature id, and
 * the caller reads and closes them.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draledor.traveldoor.bean.FeatureBean;

import java.util.ArrayList;

public class FeatureDao {
	private final SQLiteDatabase db;
	
	public FeatureDao(SQLiteDatabase db) {
		this.db = db;
	}
	
	public long insertFeature(int featureID, int applicationID, String date, String title,
			String description, String image, String inserted_date, String updated_date) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("feature_id", featureID);	
		initialValues.put("application_id", applicationID);
		initialValues.put("date", date);
		initialValues.put("title", title);
		initialValues.put("description", description);
		initialValues.put("image", image);
		initialValues.put("inserted_date", inserted_date);
		initialValues.put("updated_date", updated_date);	
		
		// replace first removes any row that already holds this feature_id, the primary key, and
		// then inserts, so two calls with one id leave a single row; it returns the new row id, or
		// -1 on error.
		return db.replace("Feature", null, initialValues);
	}

	public Cursor queryByApplication(int applicationID){
		String sql = "SELECT * FROM Feature WHERE application_id = "
				+ applicationID;
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	
	/**
	 * Unlike insertFeature, this uses plain INSERT. An existing feature_id throws, and so does a
	 * null from any string getter, because bindString rejects null. The exception is only printed,
	 * and every row of the list is rolled back.
	 */
	public void insertAll(ArrayList<FeatureBean> featureBeans) {
		SQLiteStatement stmt = null;
		try {
			db.beginTransaction();
			
			stmt = db
 					.compileStatement("INSERT into Feature (feature_id ,application_id ,date ,title ,description ,image ,inserted_date ,updated_date) values (?, ?, ?, ?, ?, ?, ?, ?);");
			for (int i = 0; i < featureBeans.size(); i++) {
				FeatureBean f = featureBeans.get(i);
				
				stmt.bindLong(1, f.getFeatureId());
				stmt.bindLong(2, f.getApplicationId());
				stmt.bindString(3, f.getDate());
				stmt.bindString(4, f.getTitle());
				stmt.bindString(5, f.getDescription());
				stmt.bindString(6, f.getImage());
				stmt.bindString(7, f.getInsertedDate());
				stmt.bindString(8, f.getUpdatedDate());
				
				stmt.execute();
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public Cursor queryByApplicationSortedByDate(int applicationID){
		String sql = "SELECT * FROM Feature WHERE application_id = "
				+ applicationID + " ORDER BY date DESC";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * date is a text column, so DESC sorts by string comparison; LIMIT 1 keeps at most the first
	 * row, and an application with no features yields an empty cursor.
	 */
	public Cursor queryLatestByApplication(int applicationID){
		String sql = "SELECT * FROM Feature where application_id = " + applicationID
				+ " ORDER BY date DESC LIMIT 1 ";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;

	}

	public Cursor queryById(int featureID){
		String sql = "SELECT * FROM Feature WHERE feature_id = " + featureID;
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	
	
}
