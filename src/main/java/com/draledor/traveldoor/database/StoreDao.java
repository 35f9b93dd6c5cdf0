/*
 * Reads and writes Store rows, using two different keys. _id is assigned by SQLite on insert and
 * is used by updateName, findById and deleteById. store_id is set by the caller and is what
 * updateRank matches on. insert maps its parameters onto the matching columns. Returned cursors
 * are the caller's to close.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StoreDao {
	private final SQLiteDatabase database;

	public StoreDao(final SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * Matches the local _id, unlike updateRank.
	 */
	public int updateName(String name, int id) {
		final ContentValues values = new ContentValues();
		values.put("name", name);
		return database.update("Store", values, "_id = " + id, null);
	}
	
	/**
	 * _id is not set, so the autoincrement key is assigned and returned, or -1 on failure. Nothing
	 * here stops two rows from sharing a store_id.
	 */
	public long insert (int storeId,String name,int categoryId,String employeeNo,
		String openHour,String fundNo,String imagePath,String thumbPath,String coordinate,
		String city,String recommentNo,String creatorId,String applicationId,String updatedCnt,
		int sharedFlg,String insertedDate,String updatedDate,int areaId,String price,String memo,
		int allShareFlg,String createAvatar,String createName,String createDate,String editName,String editDate,String fax,String rank,int wifiFlg) {
		final ContentValues values = new ContentValues();
		values.put("store_id", storeId);
		values.put("name", name);
		values.put("category_id", categoryId);
		values.put("employee_no", employeeNo);
		values.put("open_hour", openHour);
		values.put("fund_no", fundNo);
		values.put("image_path", imagePath);
		values.put("thumb_path", thumbPath);
		values.put("coordinate", coordinate);
		values.put("city", city);
		values.put("recomment_no", recommentNo);
		values.put("creator_id", creatorId);
		values.put("application_id", applicationId);
		values.put("updated_cnt", updatedCnt);
		values.put("shared_flg", sharedFlg);
		values.put("inserted_date", insertedDate);
		values.put("updated_date", updatedDate);
		values.put("area_id", areaId);
		values.put("price", price);
		values.put("memo", memo);
		values.put("all_share_flg", allShareFlg);
		values.put("create_avatar", createAvatar);
		values.put("create_name", createName);
		values.put("create_date", createDate);
		values.put("edit_name", editName);
		values.put("edit_date", editDate);
		values.put("fax", fax);
		values.put("rank", rank);
		values.put("wifi_flg", wifiFlg);
		return database.insert("Store", null, values);
	}

	/**
	 * Leaves out rows whose shared_flg is not 0. Rows come newest-inserted first, since the
	 * autoincrement _id rises with each insert.
	 */
	public Cursor findByApplication(int applicationId) {
		final String query = "SELECT * FROM Store"
				+ " WHERE application_id = " + applicationId
				+" AND shared_flg = 0"
				+ " ORDER BY _id DESC";
		return database.rawQuery(query, null);
	}
	
	/**
	 * Matches store_id, not _id, so every row with that store_id gets the new rank; the result is
	 * the number of rows changed.
	 */
	public int updateRank(String rank, int storeId) {
		final ContentValues values = new ContentValues();
		values.put("rank", rank);
		return database.update("Store", values, "store_id = " + storeId, null);
	}
	
	public Cursor findById(int id){
		final String query = "SELECT * FROM Store where _id = "+id;
		return database.rawQuery(query, null);
	}
	
	/**
	 * Returns true only when a row was actually deleted.
	 */
	public boolean deleteById(int id) {
		return database.delete("Store", "_id=" + id, null) > 0;
	}
}
