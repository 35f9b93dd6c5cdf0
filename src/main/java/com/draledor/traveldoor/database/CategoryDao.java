/*
 * Reads and writes the Categories tree: each row's parent holds another row's _id, and 0 marks a
 * root. Both write paths strip the file extension from the wide image and icon names with AppUtils
 * before storing them. insertAll writes a list in one transaction, while insert writes or
 * overwrites a single category. The query methods return cursors the caller must close.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

public class CategoryDao {
	private final SQLiteDatabase database;
	
	public CategoryDao(final SQLiteDatabase database) {
		this.database = database;
	}
	/**
	 * This is the only method that checks database for null; its callers must handle a null
	 * cursor.
	 */
	public Cursor findByApplication(int application_id) {
		final String query = "SELECT * from Categories where application_id = " + application_id;
		if (database != null) {
			return database.rawQuery(query, null);
		} else {
			return null;
		}
	}
	
	public Cursor findByParentAndApplication(int parent, int application_id){
		final String query = "SELECT * FROM Categories where parent = "+parent+" and application_id = "+application_id;
		return database.rawQuery(query, null);
	}
	
	/**
	 * The name is wrapped in % so it matches anywhere inside the category name; for example,
	 * "cafe" matches "Old Cafe Row". Only rows with parent 0 are returned.
	 */
	public Cursor searchRootIdsByName(String name_cat , String application_id) {
		final String query = "select _id from Categories where name like ? and application_id = ? and parent = 0";
		return database.rawQuery(query, new String[] { "%" + name_cat + "%", String.valueOf(application_id) });
	}
	
	/**
	 * Any exception rolls back every row of the batch. This includes a duplicate _id under the
	 * plain INSERT and a null passed to bindString.
	 */
	public void insertAll(ArrayList<CategoryBean> arrCat){
		SQLiteStatement stmt = null;
		try
		{
			database.beginTransaction();	
			stmt = database.compileStatement("INSERT into Categories (_id ,name ,wide_image ,icon ,parent ,application_id ,inserted_date ,updated_date ,sort_priority) values (?, ?, ?, ?, ?, ?, ?, ?, ?);");
			for(int i = 0 ; i < arrCat.size(); i++)
			{
				CategoryBean model = arrCat.get(i);
				// The extension is stripped here as in insert, so both write paths store the names
				// in the same form.
				String wideImage = new AppUtils().removeExtension(model.getWideImage());
				String icon = new AppUtils().removeExtension(model.getIcon());
				stmt.bindLong(1, model.getId());
				stmt.bindString(2, model.getName());
				stmt.bindString(3, wideImage);
				stmt.bindString(4, icon);
				// The parent and application ids are bound as strings because those columns are
				// text.
				stmt.bindString(5, model.getParentId());
				stmt.bindString(6, model.getApplicationId());
				stmt.bindString(7, model.getInsertedDate());
				stmt.bindString(8, model.getUpdatedDate());
				// sort_priority is always bound here, so the column default of 1000 does not apply
				// to these rows.
				stmt.bindLong(9, model.getSortPriority());
				stmt.execute();
			}
			database.setTransactionSuccessful();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			try{
				database.endTransaction();
			}catch(Exception e){}
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Uses replace, so an existing _id is overwritten rather than rejected. Any exception is
	 * printed and the method returns false.
	 */
	public boolean insert(CategoryBean cat){
		boolean result = false;
		try {
			String icon = new AppUtils().removeExtension(cat.iconName);
			String wideImage = new AppUtils().removeExtension(cat.wideImage);
			
			final ContentValues values = new ContentValues();
			values.put("_id", cat.id);
			values.put("name", cat.name);
			values.put("wide_image", wideImage);
			values.put("icon", icon);
			values.put("parent", cat.parent);
			values.put("application_id", cat.applicationId);
			values.put("inserted_date", cat.insertedDate);
			values.put("updated_date", cat.updatedDate);
			values.put("sort_priority", cat.sortPriority);
			// replace returns the new row id, or -1 on failure; only a positive id sets the result
			// to true.
			if (database.replace("Categories", null, values) > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public Cursor findRootByApplication(int application_id) {
		final String query = "SELECT * from Categories where parent = 0 and application_id = " + application_id;
		return database.rawQuery(query, null);
	}
	
	public Cursor searchIdsByName(String name_cat , String application_id) {
		final String query = "select _id from Categories where name like ? and application_id = ?";
		return database.rawQuery(query, new String[] { "%" + name_cat + "%", String.valueOf(application_id) });
	}
	
	/**
	 * Self-join in which CATC is the given category and CATP its parent. Each row holds the child
	 * name, parent name, parent icon and parent _id. A root (parent 0) returns no row unless some
	 * category has _id 0.
	 */
	public Cursor findParentInfo(int id){
		final String query = "SELECT CATC.name, CATP.name, CATP.icon, CATP._id FROM Categories AS CATC JOIN Categories AS CATP ON CATC.parent = CATP._id WHERE CATC._id = "+id;
		return database.rawQuery(query, null);
	}
}
