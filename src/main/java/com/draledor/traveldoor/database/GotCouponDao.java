/*
 * Writes, updates, reads and deletes rows of the Got_Coupon table, keyed by coupon_id, on a
 * database handle that the caller supplies. Queries return cursors that the caller must close.
 * Several where clauses join integers into the SQL, and SQLite compares these against text columns
 * as described below.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GotCouponDao {
    private final SQLiteDatabase db;

    public GotCouponDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insertCoupon(int coupon_id, String store_id, String user_id, String draft, String store_name, int application_id) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("coupon_id", coupon_id);
        initialValues.put("store_id", store_id);
        initialValues.put("user_id", user_id);
        initialValues.put("draft", draft);
        initialValues.put("store_name", store_name);
        initialValues.put("application_id", application_id);

        // Returns the new row id, or -1 without throwing when the coupon_id already exists.
        return db.insert("Got_Coupon", null, initialValues);
    }

    public Cursor queryActiveByApplication(int application_id) {
        // SQLite table names ignore case, so got_coupon refers to Got_Coupon; only rows whose text
        // draft is exactly '0' are returned.
        String sql = "SELECT * from got_coupon where draft = '0' and application_id = " + application_id;
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    public Cursor queryByStoreUserApplication(int store_id, int user_id, int application_id) {

        // store_id and user_id are text columns, so SQLite turns the integer into text before
        // comparing: 7 matches '7' but not '07'.
        String sql = "select * from Got_Coupon where store_id =" + store_id +
                " and application_id = " + application_id +
                " and user_id = " + user_id;
        return db.rawQuery(sql, null);
    }

    public long updateCoupon(int coupon_id, String store_id, String user_id, String draft, String store_name, int application_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("store_id", store_id);
        initialValues.put("user_id", user_id);
        initialValues.put("draft", draft);
        initialValues.put("store_name", store_name);
        initialValues.put("application_id", application_id);

        // coupon_id is left out of the values, so the key never changes; the result is the count
        // of changed rows, which is 0 when no row has that id.
        return db.update("Got_Coupon", initialValues, "coupon_id = " + coupon_id , null);
    }

    /**
     * The same text conversion applies here, so 7 deletes the rows whose store_id is '7'.
     */
    public boolean deleteByStoreId(int store_id){
        return db.delete("Got_Coupon", "store_id=" + store_id, null) > 0;
    }

}
