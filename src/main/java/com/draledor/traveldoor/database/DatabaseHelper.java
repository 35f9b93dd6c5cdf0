/*
 * Owns the SQLite database named TravelDoor at schema version 13 and hands out one writable
 * handle. getDatabase opens the handle lazily and reopens it after closeDatabase, so the two calls
 * can be paired around a unit of work. The nested open helper builds every table on a fresh
 * install and, on upgrade, runs the column migrations from the stored version onward.
 */
package com.draledor.traveldoor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper {
    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;
    private Context context;

    public DatabaseHelper(Context context) {
        this.dbHelper = new OpenHelper(context);
        this.context = context;
    }

    public SQLiteDatabase getDatabase()
    {
        // A closed handle is replaced too, so calling getDatabase after closeDatabase gives a
        // working database again.
        if(database == null || !database.isOpen()) {
            try {
                database = dbHelper.getWritableDatabase();
            } catch (Exception e) {
                // If opening fails, the error is only printed and the previous value is returned,
                // which may be null or a closed handle.
                e.printStackTrace();
            }
        }
        return database;
    }

    public void closeDatabase()
    {
        // Does nothing when no handle was ever opened or the handle is already closed.
        if(database != null)
        {
            if(database.isOpen())
            {
                database.close();
            }
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            // Raising this number makes the open helper call onUpgrade with the stored version as
            // oldVersion.
            super(context, "TravelDoor", null, 13);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            AccountTable.create(sqLiteDatabase);
            ApplicationScheme.createTable(sqLiteDatabase);
            AreaScheme.createTable(sqLiteDatabase);
            CategoryScheme.createTable(sqLiteDatabase);
            CommentsTable.createCommentsTable(sqLiteDatabase);
            CouponTable.createCouponTable(sqLiteDatabase);
            FriendsTable.createTable(sqLiteDatabase);
            GiftTable.createTable(sqLiteDatabase);
            GpsTable.create(sqLiteDatabase);
            LcoStoreTable.create(sqLiteDatabase);
            PointTable.create(sqLiteDatabase);
            RouteTable.create(sqLiteDatabase);
            StoreScheme.createTable(sqLiteDatabase);
            CountryTable.createCountryTable(sqLiteDatabase);
            BookMarkScheme.createTable(sqLiteDatabase);
            GeneralTable.createTable(sqLiteDatabase);
            GotCouponTable.createTable(sqLiteDatabase);
            FeatureTable.createTable(sqLiteDatabase);
            // The Feature index is created after its table, which it needs.
            FeatureTable.createIndex(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.i("CreateDatabase", "onUpgrade: called onAddColumn old version: " + oldVersion + " newVersion: " + newVersion) ;
            if ( oldVersion < newVersion) {

                // Each case falls through so that all later migrations run as well
                switch (oldVersion) {
                    // Example: a database at version 9 enters at case 9 and runs the sort
                    // priority, priority, geo fencing and draft migrations in that order. A
                    // version below 6 matches no case, so no migration runs.
                    case 6:
                        LcoStoreTable.addStoreHiddenFlgColumn(sqLiteDatabase);
                    case 7:
                        ApplicationScheme.addLightFlagColumn(sqLiteDatabase);
                    case 8:
                        CouponTable.addCouponInfoToShowColumn(sqLiteDatabase);
                        LcoStoreTable.addCouponInfoToShowColumn(sqLiteDatabase);
                    case 9:
                        CategoryScheme.addSortPriorityColumn(sqLiteDatabase);
                    case 10:
                        LcoStoreTable.addPriorityColumn(sqLiteDatabase);
                    case 11:
                        LcoStoreTable.addGeoFencingColumns(sqLiteDatabase);
                    case 12:
                        // Adds the isDeleted and isDraft columns to Comments
                        CommentsTable.addDraftColumns(sqLiteDatabase);
                }
            }


        }
    }
}
