/*
 * Creates the Got_Coupon table keyed by coupon_id, with store and user ids and draft held as text;
 * no column is NOT NULL.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GotCouponTable {

    public static void createTable(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate Got_Coupon table");
        db.execSQL("create table Got_Coupon("
                + "coupon_id integer primary key "
                + ",store_id text"
                + ",user_id text"
                + ",draft text"
                + ",store_name text"
                + ", application_id integer "
                + ");");
    }

}
