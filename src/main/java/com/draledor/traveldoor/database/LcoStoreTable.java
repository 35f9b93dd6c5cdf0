/*
 * Creates the LCO_store table and adds columns to an existing one. create writes the full
 * 53-column layout at once, while each add method issues ALTER TABLE for columns that an older
 * table lacks, so a table built by create already has every column those methods add. The inserts
 * and the compiled statement in LcoStoreDao name these same columns, so a column change here has
 * to be mirrored there.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LcoStoreTable {
    public static void create(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate LCO_store table");
        // Columns 42 to 46 are NOT NULL without a default, so every insert must supply feature_id,
        // feature_title, feature_type, disp_priority and store_hidden_flg; columns 47 to 53 fall
        // back to 0 or '' only when left out of an insert, not when given NULL. No IF NOT EXISTS
        // is used, so this throws if LCO_store already exists.
        db.execSQL("create table LCO_store(" + //
                "_id integer primary key " + // [1]
                ",password text" + //[2]
                ",funder_name text" + //[3]
                ",funder_email text" + //[4]
                ",tel_number text" + //[5]
                ",store_name text" + //[6]
                ",store_comment text" + //[7]
                ",category_id integer" + //[8]
                ",coordinate text" + //[9]
                ",area_id integer" + //[10]
                ",city text" + //[11]
                ",wide_image text" + //[12]
                ",small_image1 text" + //[13]
                ",small_image2 text" + //[14]
                ",small_image3 text" + //[15]
                ",small_image4 text" + //[16]
                ",store_summary text" + //[17]
                ",store_detail text" + //[18]
                ",store_rank text" + //[19]
                ",store_flash_news text" + //[20]
                ",facebook_url text" + //[21]
                ",website_url text" + //[22]
                ",facebook_share_flg text" + //[23]
                ",coupon_flg text" + //[24]
                ",coupon_image_url text" + //[25]
                ",coupon_information text" + //[26]
                ",coupon_info_to_show text" + //[27]
                ",PINCODE_use_number text" + //[28]
                ",PINCODE text" + //[29]
                ",user_message text" + //[30]
                ",user_image text" + //[31]
                ",user_wide_image text" + //[32]
                ",user_description text" + //[33]
                ",application_id integer" + //[34]
                ",inserted_date text" + //[35]
                ",updated_date text" + //[36]
                ",last_updated_date text" + //[37]
                ",show_top text" + //[38]
                ",must_place text" + //[39]
                " , wifi_flg integer" + //[40]
                ",expire_date text" + //[41]
                ", feature_id integer not null" + //[42]
                ", feature_title text not null" + //[43]
                ", feature_type integer not null" + //[44]
                ", disp_priority integer not null" + //[45]
                ", store_hidden_flg integer not null" + //[46]
                ", priority integer not null default 0" + //[47]
                ", geo_radius integer not null default 0" + //[48]
                ",geo_title text not null default ''" + //[49]
                ",geo_message text not null default ''" + //[50]
                ",geo_type integer not null default 0" + //[51]
                ",is_nearby integer not null default 0" + //[52]
                ",nearby_message text not null default ''" + //[53]
                ");"

        );
    }

    public static void addStoreHiddenFlgColumn(SQLiteDatabase db) {
        Log.i("onCreate", "onAddColumn LCO_store");
        // SQLite accepts a NOT NULL column in ADD COLUMN only when it has a non-null default,
        // which also fills the new column with 0 in every existing row; adding a column that
        // already exists throws.
        db.execSQL(
                "alter table LCO_store add column store_hidden_flg integer not null default 0;"
        );
    }

    public static void addCouponInfoToShowColumn(SQLiteDatabase db) {
        Log.i("onCreate", "onAddColumnStoreInfoToShow added ");
        // Existing rows get '' for coupon_info_to_show; running this on a table made by create
        // throws because the column is already there.
        String alter_query = "ALTER TABLE LCO_store ADD COLUMN coupon_info_to_show text not null default ''; ";
        db.execSQL(alter_query);
    }

    public static void addPriorityColumn(SQLiteDatabase db) {
        Log.i("onCreate", "onAddColumnStorePriority added ");
        // Existing rows get priority 0, and a rerun fails on the duplicate column.
        String alter_query = "ALTER TABLE LCO_store ADD COLUMN priority integer not null default 0;";
        db.execSQL(alter_query);
    }

    /**
     * Adds the geofencing and nearby message columns.
     *
     * @param db SQLiteDatabase
     */
    public static void addGeoFencingColumns(SQLiteDatabase db) {
        Log.i("onCreate", "onAddColumnGeoFencingNearbyStore added ");
        // SQLite adds one column per ALTER TABLE, hence six statements; each runs on its own, so a
        // failure partway leaves the columns added before it in place, and a rerun then fails on
        // the first one that already exists.
        db.execSQL("alter table LCO_store add column geo_radius integer not null default 0; ");
        db.execSQL("alter table LCO_store add column geo_title text not null default ''; ");
        db.execSQL("alter table LCO_store add column geo_message text not null default ''; ");
        db.execSQL("alter table LCO_store add column geo_type integer not null default 0; ");
        db.execSQL("alter table LCO_store add column is_nearby integer not null default 0; ");
        db.execSQL("alter table LCO_store add column nearby_message text not null default ''; ");
    }
}
