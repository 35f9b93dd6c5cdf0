/*
 * Writes, reads and deletes rows of the Gift table on a database handle that the caller supplies.
 * insertGift adds one row and fails on an existing _id, while replaceGift overwrites that row.
 * insertAll loads a list in one transaction and passes each image name through AppUtils first.
 * Queries return cursors that the caller must close, and the delete methods report whether any row
 * was removed.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draledor.traveldoor.bean.Gift;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

public class GiftDao {
    private final SQLiteDatabase db;

    public GiftDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * store_name is written to the store_id column; insert returns the new row id, or -1 without
     * throwing when the _id already exists.
     */
    public long insertGift(int gift_id, String city_code, String store_name
            , String title, String description, String image_name, int point
            , String inserted_date, String updated_date, String language_code) {

		ContentValues initialValues = new ContentValues();
        initialValues.put("_id", gift_id);
        initialValues.put("city_code", city_code);
        initialValues.put("store_id", store_name);
        initialValues.put("title", title);
        initialValues.put("description", description);
        initialValues.put("image_name", image_name);
        initialValues.put("point", point);
        initialValues.put("inserted_date", inserted_date);
        initialValues.put("updated_date", updated_date);
        initialValues.put("language_code", language_code);

        return db.insert("Gift", null, initialValues);
    }

    public Cursor queryPointById(int id){
        String sql = "SELECT point from Gift where _id = " + id;
        return db.rawQuery(sql, null);
    }

    /**
     * A row matches when its city_code equals the argument or is the text 'null' or empty, and the
     * same rule holds for language_code; for example, city 'A' with language 'en' returns rows
     * ('A','en'), ('','en') and ('null','').
     */
    public Cursor queryByCityAndLanguage(String city_code, String language){
        String sql = "SELECT * from Gift where " +
                "(city_code=? or city_code = 'null' or city_code = '') and " +
                "(language_code=? or language_code = 'null' or language_code = '')";
        // String.valueOf keeps a null argument matching the text 'null'
        return db.rawQuery(sql, new String[]{String.valueOf(city_code), String.valueOf(language)});
    }

    /**
     * One transaction for the whole list. Any failure, such as a duplicate _id or a null string
     * field other than city, store or language, rolls back every row and is only printed.
     */
    public void insertAll(ArrayList<Gift> gifts) {
        try {
            db.beginTransaction();

            SQLiteStatement stmt = db
                    .compileStatement("INSERT into Gift (_id ,city_code ,store_id ,title ,description ,image_name ,point ,inserted_date ,updated_date ,language_code) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            for (int i = 0; i < gifts.size(); i++) {
                Gift gift = gifts.get(i);
                // image_name receives the value that removeExtension returns, not gift.imageName
                // itself; insertGift and replaceGift store their argument as given.
                AppUtils appUtils = new AppUtils();
                String new_image_name = appUtils.removeExtension(gift.imageName);

                stmt.bindLong(1, gift.id);
                // A null city, store or language is written as SQL NULL, and
                // queryByCityAndLanguage does not match such a row, since it compares only against
                // the argument, '' and the text 'null'.
                bindStringOrNull(stmt, 2, gift.cityCode);
                bindStringOrNull(stmt, 3, gift.storeId);
                stmt.bindString(4, gift.title);
                stmt.bindString(5, gift.description);
                stmt.bindString(6, new_image_name);
                stmt.bindLong(7, gift.point);
                stmt.bindString(8, gift.insertedDate);
                stmt.bindString(9, gift.updatedDate);
                bindStringOrNull(stmt, 10, gift.languageCode);

                stmt.execute();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction runs even after a failure, so the transaction is always closed; any
            // exception it throws is swallowed.
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Needed because SQLiteStatement.bindString rejects a null value, while bindNull stores SQL
     * NULL.
     */
    private static void bindStringOrNull(SQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * A null where clause deletes every row; the result is false when the table was already empty.
     */
    public boolean deleteAll(){
        return db.delete("Gift", null, null) > 0;
    }

    public boolean deleteByStoreId(String storeId){
        return db.delete("Gift", "store_id=?", new String[]{storeId}) > 0;
    }

    public boolean deleteById(int id){
        return db.delete("Gift", "_id=" + id, null) > 0;
    }

    /**
     * replace overwrites any row with this _id. Because _id is an integer primary key, the
     * returned row id equals gift_id, so the result is true only for a positive gift_id: 5 gives
     * true, 0 gives false even though the row is written, and -1 on error gives false.
     */
    public boolean replaceGift(int gift_id, String city_code, String store_name
            , String title, String description, String image_name, int point
            , String inserted_date, String updated_date, String language_code) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", gift_id);
        initialValues.put("city_code", city_code);
        initialValues.put("store_id", store_name);
        initialValues.put("title", title);
        initialValues.put("description", description);
        initialValues.put("image_name", image_name);
        initialValues.put("point", point);
        initialValues.put("inserted_date", inserted_date);
        initialValues.put("updated_date", updated_date);
        initialValues.put("language_code", language_code);

        return db.replace("Gift", null, initialValues) > 0;
    }
}
