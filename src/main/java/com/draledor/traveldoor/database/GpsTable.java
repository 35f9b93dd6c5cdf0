/*
 * Creates the Gps table on the given database with one CREATE TABLE statement: an integer _id
 * primary key, then account_id, fifteen numbered tracking columns, application_id and two date
 * columns, all stored as text.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GpsTable {
    public static void create(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate Gps table");
        // Each fragment starts with its own comma, so a column is added by inserting one more
        // fragment before the closing parenthesis; without IF NOT EXISTS the call throws if Gps is
        // already present.
        db.execSQL("create table Gps(" + //
                "_id integer primary key " + // [1]
                "," + "account_id" + " text" + //[2]
                "," + "tracking1" + " text" + //[3]
                "," + "tracking2" + " text" + //[4]
                "," + "tracking3" + " text" + //[5]
                "," + "tracking4" + " text" + //[6]
                "," + "tracking5" + " text" + //[7]
                "," + "tracking6" + " text" + //[8]
                "," + "tracking7" + " text" + //[9]
                "," + "tracking8" + " text" + //[10]
                "," + "tracking9" + " text" + //[11]
                "," + "tracking10" + " text" + //[12]
                "," + "tracking11" + " text" + //[13]
                "," + "tracking12" + " text" + //[14]
                "," + "tracking13" + " text" + //[15]
                "," + "tracking14" + " text" + //[16]
                "," + "tracking15" + " text" + //[17]
                "," + "application_id" + " text" + //[18]
                "," + "inserted_date" + " text" + //[19]
                "," + "updated_date" + " text" + //[20]
                ");"

        );
    }
}
