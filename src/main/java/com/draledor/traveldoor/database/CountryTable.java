/*
 * Creates the Country_information table; _id is a plain integer primary key filled from given ids,
 * and parent_id and application_id are stored as text.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CountryTable {

    public static void createCountryTable(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate Country_information table");
        db.execSQL("create table Country_information(_id integer primary key " +
                ",code text,name text,discription text,parent_id text,application_id text" +
                ",inserted_date text,updated_date text);");
    }

}
