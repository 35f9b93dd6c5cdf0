/*
 * Creates the Point table on the given database with one CREATE TABLE statement: an integer _id
 * primary key and eight text columns, account_id, store_id, coupon_id, point, application_id, the
 * two dates and language_id.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PointTable {
    public static void create(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate Point table");
        db.execSQL("create table Point(" + //
                "_id integer primary key " + // [1]
                "," + "account_id" + " text" + //[2]
                "," + "store_id" + " text" + //[3]
                "," + "coupon_id" + " text" + //[4]
                "," + "point" + " text" + //[5]
                "," + "application_id" + " text" + //[6]
                "," + "inserted_date" + " text" + //[7]
                "," + "updated_date" + " text" + //[8]
                "," + "language_id" + " text" + //[9]
                ");"

        );
    }
}
