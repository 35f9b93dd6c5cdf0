/*
 * Creates the Account table on the given database with one CREATE TABLE statement: an integer _id
 * primary key, user_type as an integer column, and every other column as text.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountTable {
    public static void create(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate Account table");
        // The statement has no IF NOT EXISTS, so running it on a database that already holds
        // Account makes execSQL throw.
        db.execSQL("create table Account(" + //
                "_id integer primary key " + // [1]
                " ," + "name" + " text" + //[2]
                "," + "email" + " text" + //[3]
                "," + "account" + " text" + //[4]
                "," + "user_type" + " integer" + //[5]
                "," + "birthday" + " text" + //[6]
                "," + "language" + " text" + //[7]
                "," + "place" + " text" + //[8]
                "," + "application_id" + " text" + //[9]
                "," + "friendlist" + " text" + //[10]
                "," + "inserted_date" + " text" + //[11]
                "," + "updated_date" + " text" + //[12]
                ");"

        );
    }
}
