/*
 * Holds the DDL for the Comments table: one statement for a fresh install and one migration that
 * adds the two draft columns to an older table. The create statement already contains those
 * columns, so running both on one database would fail on a duplicate column.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CommentsTable {

    public static void createCommentsTable(SQLiteDatabase db) {
        Log.i("onCreate", "onCreate Comments table");
        db.execSQL("create table Comments(_id integer primary key autoincrement " +
                ",comment_id integer,comment text,store_id integer,lco_store_id integer,account_id text,application_id text" +
                ",inserted_date text,updated_date text,share_flag integer, image_name text, rank_temp real, recommended_temp integer, " +
                "user_name text, user_avatar text, isDeleted integer, isDraft integer );");
    }

    public static void addDraftColumns(SQLiteDatabase db) {
        Log.i("onCreate", "onAddColumnDraft");
        db.execSQL("alter table Comments add column isDeleted integer not null default 0; ");
        db.execSQL("alter table Comments add column isDraft integer not null default 0; ");
    }

}
