/*
 * Runs read-only queries on LCO_store, joined with Categories where a store's category matters.
 * The caller must close each raw cursor returned.
 */
package com.draledor.traveldoor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StoreDao2 {
    private final SQLiteDatabase database;

    public StoreDao2(SQLiteDatabase database) {
        this.database = database;
    }

    // Stores with coordinates whose category has the given parent.
    public Cursor getStoresByCategory(int categoryId) {
        // Matches stores whose category has categoryId as its parent, so stores placed directly in
        // categoryId are left out. Example: category 10 with children 11 and 12 returns the stores
        // in 11 or 12 that have a non-empty coordinate.
        String sql = "SELECT LCO_store.* "
            + "  FROM Categories "
            + ",LCO_store "
            + "WHERE Categories.parent = " + categoryId
            + " AND Categories._id=LCO_store.category_id"
            + " AND LCO_store.coordinate!=''";

        return database.rawQuery(sql, null);
    }


    public Cursor getStoreInfo(int storeId) {
        String sql = "SELECT user_description , user_image , store_name, store_hidden_flg"
                + " from LCO_store"
                + " where _id =" + storeId;
        return database.rawQuery(sql, null);
    }

    public Cursor getStoreDetail(int storeId) {
        String sql = "SELECT "
                + "store_name , small_image1, store_summary, "
                + "store_detail, coordinate, user_wide_image, "
                + "facebook_url, website_url, user_message, user_image, "
                + "user_description, feature_id, category_id, area_id, "
                + "coupon_flg from LCO_store"
                + " where _id =" + storeId;
        return database.rawQuery(sql, null);
    }

    public Cursor getStoreCategoryParent(int storeId) {
        // Gives the parent of the store's category, or no row when the store's category_id matches
        // no category.
        String sql = " select Categories.parent"
                + " from LCO_store, Categories"
                + " where Categories._id = LCO_store.category_id and LCO_store._id = " + storeId;
        return database.rawQuery(sql, null);
    }
}
