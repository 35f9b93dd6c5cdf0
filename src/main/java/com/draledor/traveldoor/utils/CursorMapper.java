package com.draledor.traveldoor.utils;

import android.database.Cursor;

import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.Store2;

import java.util.ArrayList;

/**
 * Rows of store and category cursors as beans.
 */
public class CursorMapper {

	/** Every row of a LCO_store cursor (read by column name); rows that do not map are left out. */
	public static ArrayList<Store2> mapCursor(Cursor cursor) {
		ArrayList<Store2> stores = new ArrayList<Store2>();
		if (cursor == null) {
			return stores;
		}
		if (cursor.moveToFirst()) {
			do {
				Store2 store = StoreQueries.readStore(cursor);
				if (store != null) {
					stores.add(store);
				}
			} while (cursor.moveToNext());
		}
		return stores;
	}

	/** Every row of a Categories cursor (SELECT *, in the table's column order). */
	public static ArrayList<CategoryBean> toCategoryList(Cursor cursor) {
		ArrayList<CategoryBean> categories = new ArrayList<CategoryBean>();
		if (cursor == null) {
			return categories;
		}
		if (cursor.moveToFirst()) {
			do {
				categories.add(new CategoryBean(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
						cursor.getString(7), cursor.getInt(8)));
			} while (cursor.moveToNext());
		}
		return categories;
	}
}
