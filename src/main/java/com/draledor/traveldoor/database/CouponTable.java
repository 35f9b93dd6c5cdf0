/*
 * Creates the Coupon table and, for databases created before the column existed, adds
 * coupon_info_to_show. The migration logs any error instead of throwing, so an upgrade goes on
 * even if the column is already there.
 */
package com.draledor.traveldoor.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CouponTable {

    public static void createCouponTable(SQLiteDatabase db) {
        db.execSQL("create table Coupon(_id integer primary key " +
                ",store_id text,pin_code text,expire_date text,application_id text" +
                ",inserted_date text,last_updated_date text,coupon_image text,coupon_info text,coupon_point integer,coupon_info_to_show text);");
    }

    public static void addCouponInfoToShowColumn(SQLiteDatabase db) {
        // Adds the coupon_info_to_show column to Coupon
        try {
            // SQLite needs a non-null default when adding a not null column; the empty string
            // fills the new column in every existing row.
            db.execSQL("ALTER TABLE Coupon ADD COLUMN coupon_info_to_show" +
                    " text not null default ''; ");
        } catch (SQLException e) {
            Log.e("CouponScheme", "[onAddCouponInfoColumn] Catch SQL Error in creating column for " +
                    "coupon_info_to_show: " + e.toString());
        } catch (Exception e) {
            Log.e("CouponScheme", "[onAddCouponInfoColumn] Catch Error in creating column for coupon_info_to_show: " +
                    e.toString());
        }
    }

}
