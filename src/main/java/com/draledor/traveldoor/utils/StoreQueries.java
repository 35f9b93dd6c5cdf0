/*
 * Turns rows of the local store table into Store2 objects. readStore maps one cursor row by column
 * name. findNearbyStores reads candidate stores of an application and keeps those whose stored
 * coordinate lies under 0.5 from a given point, and loadStores lists the application's visible
 * stores. Errors are caught and printed rather than thrown, so each method returns a possibly
 * partial list or a null item instead of failing. A database passed in by the caller is used as is
 * and left open; only loadStores, when given null, opens and closes its own.
 */
package com.draledor.traveldoor.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;

import java.util.ArrayList;

public class StoreQueries {

    /**
     * Reads the row the cursor currently points at without moving it, so the caller must position
     * the cursor first. Columns are looked up by name, so their order in the query does not
     * matter, but each name is expected in the result set. Any exception while reading leaves item
     * null, so callers must check for null, as findNearbyStores does.
     */
    public static com.draledor.traveldoor.bean.Store2 readStore(Cursor cursor) {
        com.draledor.traveldoor.bean.Store2 item = null;
        try {
            // The argument order must match the Store2 constructor's parameter order exactly. Many
            // neighbouring arguments share a type, so a swap would still compile and put values
            // into the wrong fields. The same list is repeated in loadStores, so a column change
            // belongs in both places.
            item = new com.draledor.traveldoor.bean.Store2(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("password")),
                    cursor.getString(cursor.getColumnIndex("funder_name")),
                    cursor.getString(cursor.getColumnIndex("funder_email")),
                    cursor.getString(cursor.getColumnIndex("tel_number")),
                    cursor.getString(cursor.getColumnIndex("store_name")),
                    cursor.getString(cursor.getColumnIndex("store_comment")),
                    cursor.getInt(cursor.getColumnIndex("category_id")),
                    cursor.getString(cursor.getColumnIndex("coordinate")),
                    cursor.getInt(cursor.getColumnIndex("area_id")),
                    cursor.getString(cursor.getColumnIndex("city")),
                    cursor.getString(cursor.getColumnIndex("wide_image")),
                    cursor.getString(cursor.getColumnIndex("small_image1")),
                    cursor.getString(cursor.getColumnIndex("small_image2")),
                    cursor.getString(cursor.getColumnIndex("small_image3")),
                    cursor.getString(cursor.getColumnIndex("small_image4")),
                    cursor.getString(cursor.getColumnIndex("store_summary")),
                    cursor.getString(cursor.getColumnIndex("store_detail")),
                    cursor.getString(cursor.getColumnIndex("store_rank")),
                    cursor.getString(cursor.getColumnIndex("store_flash_news")),
                    cursor.getString(cursor.getColumnIndex("facebook_url")),
                    cursor.getString(cursor.getColumnIndex("website_url")),
                    cursor.getString(cursor.getColumnIndex("facebook_share_flg")),
                    cursor.getString(cursor.getColumnIndex("coupon_flg")),
                    cursor.getString(cursor.getColumnIndex("coupon_image_url")),
                    cursor.getString(cursor.getColumnIndex("coupon_information")),
                    cursor.getString(cursor.getColumnIndex("coupon_info_to_show")),
                    cursor.getString(cursor.getColumnIndex("PINCODE_use_number")),
                    cursor.getString(cursor.getColumnIndex("PINCODE")),
                    cursor.getString(cursor.getColumnIndex("user_message")),
                    cursor.getString(cursor.getColumnIndex("user_image")),
                    cursor.getString(cursor.getColumnIndex("user_wide_image")),
                    cursor.getString(cursor.getColumnIndex("user_description")),
                    cursor.getInt(cursor.getColumnIndex("application_id")),
                    cursor.getString(cursor.getColumnIndex("inserted_date")),
                    cursor.getString(cursor.getColumnIndex("updated_date")),
                    cursor.getString(cursor.getColumnIndex("last_updated_date")),
                    cursor.getString(cursor.getColumnIndex("show_top")),
                    cursor.getString(cursor.getColumnIndex("must_place")),
                    cursor.getInt(cursor.getColumnIndex("wifi_flg")),
                    cursor.getString(cursor.getColumnIndex("expire_date")),
                    cursor.getInt(cursor.getColumnIndex("feature_id")),
                    cursor.getString(cursor.getColumnIndex("feature_title")),
                    cursor.getInt(cursor.getColumnIndex("feature_type")),
                    cursor.getInt(cursor.getColumnIndex("disp_priority")),
                    cursor.getInt(cursor.getColumnIndex("store_hidden_flg")),
                    cursor.getInt(cursor.getColumnIndex("priority")),
                    cursor.getInt(cursor.getColumnIndex("geo_radius")),
                    cursor.getString(cursor.getColumnIndex("geo_title")),
                    cursor.getString(cursor.getColumnIndex("geo_message")),
                    cursor.getInt(cursor.getColumnIndex("geo_type")),
                    cursor.getInt(cursor.getColumnIndex("is_nearby")),
                    cursor.getString(cursor.getColumnIndex("nearby_message")));
        } catch (Exception e) {
            // Printing and swallowing the error turns one unreadable row into a null result
            // instead of ending the caller's loop.
            e.printStackTrace();
        }
        return item;
    }

    /**
     * The id and applicationId go to LcoStoreDao.queryOtherStoresWithCoordinate, which chooses the
     * candidate rows; this method only filters them by distance. The given database is not closed
     * here.
     */
    public static ArrayList<com.draledor.traveldoor.bean.Store2> findNearbyStores(int id, SQLiteDatabase database, double lat, double lon, int applicationId) {
        ArrayList<com.draledor.traveldoor.bean.Store2> stores = new ArrayList<com.draledor.traveldoor.bean.Store2>();
        try {
            LcoStoreDao dao = new LcoStoreDao(database);
            Cursor cursor = dao.queryOtherStoresWithCoordinate(id, applicationId);
            // moveToFirst returns false on an empty cursor, so no rows yields an empty list. Each
            // pass advances with moveToNext until it returns false.
            for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                // This middle catch skips a row whose read throws, so one bad row does not end the
                // scan.
                try {
                    com.draledor.traveldoor.bean.Store2 store = readStore(cursor);
                    if (store != null) {
                        try {
                            // coordinate is stored as "lat:lon"
                            String[] parts = store.getCoordinate().split(":");
                            // Example: a coordinate of "35.68:139.76" splits into 35.68 as
                            // latitude and 139.76 as longitude. A value without a colon fails at
                            // parts[1], a null coordinate fails at split, and a non-numeric part
                            // fails in parseDouble. All three land in the catch below, and that
                            // store is skipped.
                            double storeLat = Double.parseDouble(parts[0]);
                            double storeLon = Double.parseDouble(parts[1]);
                            // The caller's point is passed first and the store's point second.
                            double distance = AppUtils.getDistanceKm(lat, lon, storeLat, storeLon);
                            // The test is strictly under 0.5, as returned by
                            // AppUtils.getDistanceKm, so a store at exactly 0.5 is left out.
                            if (distance < 0.5) {
                                stores.add(store);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stores;
    }

    /**
     * When database is null, the method opens its own through DatabaseHelper and closes it in
     * finally. When a database is given, it is used and left open for the caller, and context is
     * not needed.
     */
    public static ArrayList<com.draledor.traveldoor.bean.Store2> loadStores(Context context, int applicationId, SQLiteDatabase database) {
        ArrayList<com.draledor.traveldoor.bean.Store2> stores = new ArrayList<com.draledor.traveldoor.bean.Store2>();
        DatabaseHelper helper = null;
        try {
            LcoStoreDao dao = null;
            if (database == null) {
                helper = new DatabaseHelper(context);
                dao = new LcoStoreDao(helper.getDatabase());
            } else {
                dao = new LcoStoreDao(database);
            }
            // LcoStoreDao.queryVisibleStores decides which rows count as visible; no further
            // filtering happens here.
            Cursor cursor = dao.queryVisibleStores(applicationId);
            for (boolean moved = cursor.moveToFirst(); moved; moved = cursor.moveToNext()) {
                // Maps the row inline with the same column names and argument order as readStore.
                // Unlike findNearbyStores there is no per-row catch, so an exception on one row
                // stops the loop, and the list keeps only the rows before it. Example: a failure
                // on the third row returns two stores.
                stores.add(new com.draledor.traveldoor.bean.Store2(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("password")),
                        cursor.getString(cursor.getColumnIndex("funder_name")),
                        cursor.getString(cursor.getColumnIndex("funder_email")),
                        cursor.getString(cursor.getColumnIndex("tel_number")),
                        cursor.getString(cursor.getColumnIndex("store_name")),
                        cursor.getString(cursor.getColumnIndex("store_comment")),
                        cursor.getInt(cursor.getColumnIndex("category_id")),
                        cursor.getString(cursor.getColumnIndex("coordinate")),
                        cursor.getInt(cursor.getColumnIndex("area_id")),
                        cursor.getString(cursor.getColumnIndex("city")),
                        cursor.getString(cursor.getColumnIndex("wide_image")),
                        cursor.getString(cursor.getColumnIndex("small_image1")),
                        cursor.getString(cursor.getColumnIndex("small_image2")),
                        cursor.getString(cursor.getColumnIndex("small_image3")),
                        cursor.getString(cursor.getColumnIndex("small_image4")),
                        cursor.getString(cursor.getColumnIndex("store_summary")),
                        cursor.getString(cursor.getColumnIndex("store_detail")),
                        cursor.getString(cursor.getColumnIndex("store_rank")),
                        cursor.getString(cursor.getColumnIndex("store_flash_news")),
                        cursor.getString(cursor.getColumnIndex("facebook_url")),
                        cursor.getString(cursor.getColumnIndex("website_url")),
                        cursor.getString(cursor.getColumnIndex("facebook_share_flg")),
                        cursor.getString(cursor.getColumnIndex("coupon_flg")),
                        cursor.getString(cursor.getColumnIndex("coupon_image_url")),
                        cursor.getString(cursor.getColumnIndex("coupon_information")),
                        cursor.getString(cursor.getColumnIndex("coupon_info_to_show")),
                        cursor.getString(cursor.getColumnIndex("PINCODE_use_number")),
                        cursor.getString(cursor.getColumnIndex("PINCODE")),
                        cursor.getString(cursor.getColumnIndex("user_message")),
                        cursor.getString(cursor.getColumnIndex("user_image")),
                        cursor.getString(cursor.getColumnIndex("user_wide_image")),
                        cursor.getString(cursor.getColumnIndex("user_description")),
                        cursor.getInt(cursor.getColumnIndex("application_id")),
                        cursor.getString(cursor.getColumnIndex("inserted_date")),
                        cursor.getString(cursor.getColumnIndex("updated_date")),
                        cursor.getString(cursor.getColumnIndex("last_updated_date")),
                        cursor.getString(cursor.getColumnIndex("show_top")),
                        cursor.getString(cursor.getColumnIndex("must_place")),
                        cursor.getInt(cursor.getColumnIndex("wifi_flg")),
                        cursor.getString(cursor.getColumnIndex("expire_date")),
                        cursor.getInt(cursor.getColumnIndex("feature_id")),
                        cursor.getString(cursor.getColumnIndex("feature_title")),
                        cursor.getInt(cursor.getColumnIndex("feature_type")),
                        cursor.getInt(cursor.getColumnIndex("disp_priority")),
                        cursor.getInt(cursor.getColumnIndex("store_hidden_flg")),
                        cursor.getInt(cursor.getColumnIndex("priority")),
                        cursor.getInt(cursor.getColumnIndex("geo_radius")),
                        cursor.getString(cursor.getColumnIndex("geo_title")),
                        cursor.getString(cursor.getColumnIndex("geo_message")),
                        cursor.getInt(cursor.getColumnIndex("geo_type")),
                        cursor.getInt(cursor.getColumnIndex("is_nearby")),
                        cursor.getString(cursor.getColumnIndex("nearby_message"))));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // helper is non-null only when this method opened the database itself, so a caller's
            // database is never closed here. A failure while closing is printed, and the list is
            // still returned.
            if (helper != null) {
                try {
                    helper.closeDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return stores;
    }

}
