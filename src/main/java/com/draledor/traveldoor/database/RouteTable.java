/*
 * Creates the Route table on the given database with one CREATE TABLE statement: an autoincrement
 * _id, then account_id, name, fifteen numbered pin columns, application_id, two date columns, the
 * integer flag_walk_car and fifteen is_pin columns, with every column besides _id and
 * flag_walk_car stored as text.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RouteTable {
    public static void create(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate Route table");
        // AUTOINCREMENT makes SQLite hand out _id values larger than any used before, even after
        // rows are deleted, and keep that counter in sqlite_sequence. The bracketed markers end at
        // 37, the full column count, though the is_pin entries before the last carry none. Without
        // IF NOT EXISTS the call throws if Route is already present.
        db.execSQL("create table Route(" + //
                "_id integer primary key autoincrement " + // [1]
                "," + "account_id" + " text " + //[2]
                "," + "name" + " text " + //[3]
                "," + "pin1" + " text " + //[4]
                "," + "pin2" + " text " + //[5]
                "," + "pin3" + " text " + //[6]
                "," + "pin4" + " text " + //[7]
                "," + "pin5" + " text " + //[8]
                "," + "pin6" + " text " + //[9]
                "," + "pin7" + " text " + //[10]
                "," + "pin8" + " text " + //[11]
                "," + "pin9" + " text " + //[12]
                "," + "pin10" + " text " + //[13]
                "," + "pin11" + " text " + //[14]
                "," + "pin12" + " text " + //[15]
                "," + "pin13" + " text " + //[16]
                "," + "pin14" + " text " + //[17]
                "," + "pin15" + " text " + //[18]
                "," + "application_id" + " text " + //[19]
                "," + "inserted_date" + " text " + //[20]
                "," + "updated_date" + " text " + //[21]
                "," + "flag_walk_car" + " integer " + //[22]
                ", " + "is_pin1" + " text " + //
                "," + "is_pin2" + " text " + //
                "," + "is_pin3" + " text " + //
                "," + "is_pin4" + " text " + //
                "," + "is_pin5" + " text " + //
                "," + "is_pin6" + " text " + //
                "," + "is_pin7" + " text " + //
                "," + "is_pin8" + " text " + //
                "," + "is_pin9" + " text " + //
                "," + "is_pin10" + " text " + //
                "," + "is_pin11" + " text " + //
                "," + "is_pin12" + " text " + //
                "," + "is_pin13" + " text " + //
                "," + "is_pin14" + " text " + //
                "," + "is_pin15" + " text" + //[37]
                ");"

        );
    }
}
