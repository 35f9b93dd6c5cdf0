/*
 * Reads and writes rows of the LCO_store table, and joins it with the Categories, Area, Comments
 * and Coupon tables, through the SQLiteDatabase handed to the constructor. Writes go through
 * ContentValues in insertStore, updateStore and updateStoreRank, through one compiled statement
 * inside a transaction in insertStoreList, or through delete. Reads build SQL text and return a
 * raw Cursor that the caller owns and must close, except the two count methods, which close their
 * own cursor and return an int. Column names here must match those created by LcoStoreTable,
 * including the columns its add methods append. Apart from queryPinHintById, ids are spliced into
 * the SQL text, while the category name filter, the coupon date and the PIN hint id are bound
 * arguments.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

public class LcoStoreDao {
    /**
     * SQLite database
     */
    private final SQLiteDatabase database;

    /**
     * Tag of this class
     */
    private static final String TAG = LcoStoreDao.class.getSimpleName();

    /**
     * Keeps the given database for every call; this class never opens or closes it, so the caller
     * controls its lifetime.
     */
    public LcoStoreDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * LCO_storeテーブルに新規のデータを挿入する
     *
     * @return row id of the inserted row, or -1 on error
     */
    public long insertStore(int _id, String password, String funder_name, String funder_email,
                            String tel_number, String store_name, String store_comment,
                            int category_id, String coordinate, int area_id, String city, String wide_image,
                            String small_image1, String small_image2, String small_image3,
                            String small_image4,
                            String store_summary, String store_detail, String store_rank,
                            String store_flash_news,
                            String facebook_url, String website_url, String facebook_share_flg,
                            String coupon_flg, String coupon_image,
                            String coupon_information, String coupon_info_to_show,
                            String pincode_use_number,
                            String pincode, String user_message, String user_image,
                            String user_wide_image,
                            String user_description, int application_id, String inserted_date,
                            String updated_date,
                            String last_updated_date, String show_top, String must_place,
                            int wifi_flg, String expire_date, //
                            int featureId, String featureTitle, int featureType, int dispPriority,
                            int storeHiddenFlg, int priority,
                            int geo_radius, String geo_title, String geo_message,
                            int geo_type, int is_nearby, String nearby_message) {
        // Each argument is stored under its LCO_store column; coupon_image goes to
        // coupon_image_url, and pincode and pincode_use_number go to the upper-case PINCODE
        // columns. Because _id is given explicitly, an _id already in the table breaks the primary
        // key, and a null featureTitle, geo_title, geo_message or nearby_message breaks its NOT
        // NULL rule, since an explicit null does not fall back to the column default; in these
        // cases insert logs the error and returns -1 instead of throwing.
        final ContentValues values = new ContentValues();
        values.put("_id", _id);
        values.put("password", password);
        values.put("funder_name", funder_name);
        values.put("funder_email", funder_email);
        values.put("tel_number", tel_number);
        values.put("store_name", store_name);
        values.put("store_comment", store_comment);
        values.put("category_id", category_id);
        values.put("coordinate", coordinate);
        values.put("area_id", area_id);
        values.put("city", city);
        values.put("wide_image", wide_image);
        values.put("small_image1", small_image1);
        values.put("small_image2", small_image2);
        values.put("small_image3", small_image3);
        values.put("small_image4", small_image4);
        values.put("store_summary", store_summary);
        values.put("store_detail", store_detail);
        values.put("store_rank", store_rank);
        values.put("store_flash_news", store_flash_news);
        values.put("facebook_url", facebook_url);
        values.put("website_url", website_url);
        values.put("facebook_share_flg", facebook_share_flg);
        values.put("coupon_flg", coupon_flg);
        values.put("coupon_image_url", coupon_image);
        values.put("coupon_information", coupon_information);
        values.put("coupon_info_to_show", coupon_info_to_show);
        values.put("PINCODE_use_number", pincode_use_number);
        values.put("PINCODE", pincode);
        values.put("user_message", user_message);
        values.put("user_image", user_image);
        values.put("user_wide_image", user_wide_image);
        values.put("user_description", user_description);
        values.put("application_id", application_id);
        values.put("inserted_date", inserted_date);
        values.put("updated_date", updated_date);
        values.put("last_updated_date", last_updated_date);
        values.put("show_top", show_top);
        values.put("must_place", must_place);
        values.put("wifi_flg", wifi_flg);
        values.put("expire_date", expire_date);
        values.put("feature_id", featureId);
        values.put("feature_title", featureTitle);
        values.put("feature_type", featureType);
        values.put("disp_priority", dispPriority);
        values.put("store_hidden_flg", storeHiddenFlg);
        values.put("priority", priority);
        values.put("geo_radius", geo_radius);
        values.put("geo_title", geo_title);
        values.put("geo_message", geo_message);
        values.put("geo_type", geo_type);
        values.put("is_nearby", is_nearby);
        values.put("nearby_message", nearby_message);
        return database.insert("LCO_store", null, values);
    }

    /**
     * Queries a store row by its _id.
     *
     * @param _id Store ID
     * @return Store Cursor
     */
    public Cursor queryStoreById(int _id) {
        // _id is spliced in as a number; as the primary key it yields zero or one rows.
        String selectAllStore = "SELECT * FROM " + "LCO_store" + " where "
                + "_id" + " = " + _id;
        return database.rawQuery(selectAllStore, null);
    }


    /**
     * Finds other stores with coordinate.
     *
     * @param applicationId Application ID
     * @param storeId       Current Store ID
     * @return Store Cursor
     */
    public Cursor queryOtherStoresWithCoordinate(final int applicationId, final int storeId) {
        // coordinate<>'' drops stores with an empty coordinate and also those with NULL, because
        // NULL<>'' is NULL, which WHERE treats as false; the != clause leaves out the store given
        // by storeId.
        String queryDetail = "SELECT * FROM " + "LCO_store" //
                + " WHERE " + "application_id" + " = "
                + applicationId + " AND " + "coordinate" + "<>''"
                + " AND " + "_id" + " != " + storeId;

        return database.rawQuery(queryDetail, null);
    }

    /**
     * Queries stores of a feature, highest display priority first.
     *
     * @param application_id Application ID
     * @param feature_type   Feature type
     * @param feature_id     Feature ID
     * @return Store Cursor
     */
    public Cursor queryFeaturedStores(final int application_id, final int feature_type, final int feature_id) {
        // Result columns by index are 0 _id, 1 user_description, 2 feature_title and 3
        // user_wide_image; the tab characters only separate clauses, and rows with equal
        // disp_priority come back in no set order.
        String queryDetail = "SELECT " + "_id" + " , " + "user_description"
                + " , " + "feature_title" + " , " + "user_wide_image" + " " + //
                "from " + "LCO_store" + " " + //
                "\twhere " + "application_id" + " = " + application_id + //
                "\tand " + "feature_type" + " = " + feature_type + //
                "\tand " + "feature_id" + " = " + feature_id + //
                " ORDER BY " + "disp_priority" + " DESC";
        return database.rawQuery(queryDetail, null);
    }

    /**
     * Counts stores whose parent category belongs to a top-level category
     * with a name containing the given text.
     *
     * @param applicationId Application ID
     * @param text          Filter text for the top-level category name
     * @return Store Row Count
     */
    public int countStoresByParentCategoryName(final int applicationId, final String text) {
        // Each store joins its category CAT, and CAT joins its parent CATP; CATP.parent = 0 keeps
        // only stores whose category's parent itself has parent 0, and the inner joins drop stores
        // whose category or parent category has no Categories row.
        String queryDetail = "SELECT LCOS.* FROM " + "LCO_store" + " AS LCOS JOIN " //
                + "Categories" + " AS CAT JOIN " + "Categories" //
                + " AS CATP ON LCOS." + "category_id" //
                + " = CAT._id AND CAT." + "parent" + " = CATP._id " //
                + "WHERE LCOS." + "application_id" + " = " + applicationId //
                + " AND CATP." + "parent" + " = 0 " //
                + "AND CATP." + "name" + " LIKE ?";
        // The text is wrapped in % on both sides, so Food matches Fast Food; SQLite LIKE ignores
        // ASCII case, a % or _ inside text acts as a wildcard, and a null text becomes the pattern
        // %null% through Java string concatenation.
        Cursor cursor = database.rawQuery(queryDetail, new String[]{"%" + text + "%"});
        // getCount steps through the whole result to count it; the finally closes the cursor
        // whether or not that throws.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Find area excluding selected categories.
     *
     * @param applicationId Application ID
     * @param categories    Excluded category ids as an SQL list
     * @return Area Cursor
     */
    public Cursor queryAreasExcludingCategories(final int applicationId, final String categories) {
        // categories is pasted after NOT IN as written, so it must already be a parenthesised list
        // such as (3, 5). Sorting by length(coordinate) first and then by the text puts shorter
        // strings first, so digit strings order as numbers would: 9 before 10. DISTINCT keeps one
        // row per area however many stores share it.
        String queryDetail =
                "SELECT DISTINCT AREA." + "_id" + ", AREA." + "area_name" + ", AREA." + "coordinate" + " FROM " + "LCO_store" + " AS LCOS JOIN " //
                        + "Area" + " AS AREA ON LCOS." + "area_id" + " = AREA." + "_id" //
                        + " WHERE LCOS." + "application_id" + " = " + applicationId + " AND LCOS." + "category_id" //
                        + " NOT IN " + categories //
                        + " ORDER BY " + "length(AREA." + "coordinate" + ") ASC, " + "AREA." + "coordinate" + " ASC";
        return database.rawQuery(queryDetail, null);
    }

    /**
     * Selects _id, name, avg rank, category stores.
     *
     * @param storeIds Comma separated store ids
     * @return Store Cursor
     */
    public Cursor queryStoreRatings(String storeIds) {
        // The correlated subquery averages Comments.rank_temp for each store and gives NULL for a
        // store with no comments. storeIds is spliced inside IN (...), for example 4,7,9. Columns
        // by index are 0 store _id, 1 store_name, 2 average, 3 category _id and 4 category parent;
        // the inner join drops stores whose category_id has no Categories row.
        String queryDetail =
                "SELECT LCOS." + "_id" + ", LCOS." + "store_name" + //
                        ", (SELECT AVG(rank_temp) FROM " + "Comments" + " WHERE " + "lco_store_id" + " = LCOS." + "_id" + ")" + //
                        ", CAT." + "_id" + ", CAT." + "parent" + //
                        " FROM " + "LCO_store" + " AS LCOS JOIN " + //
                        "Categories" + " AS CAT ON LCOS." + "category_id" + " = CAT." + "_id" + //
                        " WHERE LCOS." + "_id" + " IN (" + storeIds + ")"; //
        return database.rawQuery(queryDetail, null);
    }

    /**
     * Inserts the given stores in one transaction.
     */
    public void insertStoreList(ArrayList<Store2> store) {
        // All rows go in one transaction: any exception from compiling, binding or executing skips
        // setTransactionSuccessful, so endTransaction rolls back every row inserted so far in this
        // call. The exception is only printed and the method returns normally either way, so
        // callers cannot tell from it whether the rows were written.
        try {
            database.beginTransaction();
            // Placeholder k binds the k-th column of this list, so a column added here needs a
            // matching ? and a matching bind index, and both sides must stay at 53.
            SQLiteStatement dbInsert = database.compileStatement("INSERT into " //
                    + "LCO_store" + " " + "(" //
                    + "_id " + // [1]
                    ",password " + //[2]
                    ",funder_name " + //[3]
                    ",funder_email " + //[4]
                    ",tel_number " + //[5]
                    ",store_name " + //[6]
                    ",store_comment " + //[7]
                    ",category_id " + //[8]
                    ",coordinate " + //[9]
                    ",area_id " + //[10]
                    ",city " + //[11]
                    ",wide_image " + //[12]
                    ",small_image1 " + //[13]
                    ",small_image2 " + //[14]
                    ",small_image3 " + //[15]
                    ",small_image4 " + //[16]
                    ",store_summary " + //[17]
                    ",store_detail " + //[18]
                    ",store_rank " + //[19]
                    ",store_flash_news " + //[20]
                    ",facebook_url " + //[21]
                    ",website_url " + //[22]
                    ",facebook_share_flg " + //[23]
                    ",coupon_flg " + //[24]
                    ",coupon_image_url " + //[25]
                    ",coupon_information " + //[26]
                    ",coupon_info_to_show " + //[27]
                    ",PINCODE_use_number " + //[28]
                    ",PINCODE " + //[29]
                    ",user_message " + //[30]
                    ",user_image " + //[31]
                    ",user_wide_image " + //[32]
                    ",user_description " + //[33]
                    ",application_id " + //[34]
                    ",inserted_date " + //[35]
                    ",updated_date " + //[36]
                    ",last_updated_date " + //[37]
                    ",show_top " + //[38]
                    ",must_place " + //[39]
                    ",wifi_flg " + //[40]
                    ",expire_date " + //[41]
                    ",feature_id " + //42
                    ",feature_title " + //43
                    ",feature_type " + //44
                    ",disp_priority " + //45
                    ",store_hidden_flg " + //46
                    ",priority " + //47
                    ",geo_radius " + //48
                    ",geo_title " + //49
                    ",geo_message " + //50
                    ",geo_type " + //51
                    ",is_nearby " + //52
                    ",nearby_message" + //53
                    ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + //10
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + //20
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + //30
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + //40
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + //50
                    "?, ?, ?" + //53
                    ");");
            try {

            // The one compiled statement is rebound and executed per store; all 53 indexes are
            // bound on each pass, so no value carries over from the previous store.
            for (int i = 0; i < store.size(); i++) {

                Store2 tmpStore = store.get(i);
                // _id comes from the store itself, so an id already in LCO_store makes execute
                // throw a constraint error and the whole batch rolls back.
                dbInsert.bindLong(1, tmpStore.getId());
                // password, funder_name, funder_email and tel_number are stored as NULL for every
                // listed store.
                dbInsert.bindNull(2);
                dbInsert.bindNull(3);
                dbInsert.bindNull(4);
                dbInsert.bindNull(5);

                // bindString rejects a null value with IllegalArgumentException, so a null from
                // any getter bound with bindString aborts the loop and rolls back the batch.
                dbInsert.bindString(6, tmpStore.getStoreName());
                dbInsert.bindString(7, tmpStore.getStoreComment());
                dbInsert.bindLong(8, tmpStore.getCategoryId());
                dbInsert.bindString(9, tmpStore.getCoordinate());
                dbInsert.bindLong(10, tmpStore.getAreaId());
                dbInsert.bindString(11, tmpStore.getCity());
                // The wide image name is passed through AppUtils.removeExtension before storing,
                // as are the coupon image, user image and user wide image further down.
                String image_none_ext = new AppUtils().removeExtension(tmpStore.getWideImage());
                dbInsert.bindString(12, image_none_ext);
                // small_image1 may hold several comma-separated names; String.split drops trailing
                // empty pieces, so a,b, gives two pieces, and a value without commas gives one.
                String[] imgList = tmpStore.getSmallImage1().split(",");


                // Each piece goes through removeExtension and is joined back with commas, the last
                // without a trailing comma, so three pieces give p1,p2,p3.
                String smallImageList = "";
                for (int j = 0; j < imgList.length; j++) {
                    String tmpImgList = new AppUtils().removeExtension(imgList[j]);
                    if (j == imgList.length - 1) {
                        smallImageList = smallImageList + tmpImgList;
                    } else {
                        smallImageList = smallImageList + tmpImgList + ",";
                    }

                }
                dbInsert.bindString(13, smallImageList);
                // small_image2 to small_image4 are stored as NULL; only small_image1 carries image
                // names in this path.
                dbInsert.bindNull(14);
                dbInsert.bindNull(15);
                dbInsert.bindNull(16);
                dbInsert.bindString(17, tmpStore.getStoreSummary());
                dbInsert.bindString(18, tmpStore.getStoreDetail());
                dbInsert.bindString(19, tmpStore.getStoreRank());
                dbInsert.bindString(20, tmpStore.getStoreFlashNews());
                dbInsert.bindString(21, tmpStore.getFacebookUrl());
                dbInsert.bindString(22, tmpStore.getWebsiteUrl());
                dbInsert.bindString(23, tmpStore.getFacebookShareFlag());
                dbInsert.bindString(24, tmpStore.getCouponFlag());
                dbInsert.bindString(25, new AppUtils().removeExtension(tmpStore.getCouponImageUrl()));
                dbInsert.bindString(26, tmpStore.getCouponInformation());
                dbInsert.bindString(27, tmpStore.getCouponInfoToShow());
                dbInsert.bindString(28, tmpStore.getPincodeUseNumber());
                dbInsert.bindString(29, tmpStore.getPincode());
                dbInsert.bindString(30, tmpStore.getUserMessage());
                String user_image_no_ext = new AppUtils().removeExtension(tmpStore.getUserImage());
                String user_wide_image_no_ext = new AppUtils().removeExtension(tmpStore.getUserWideImage());
                dbInsert.bindString(31, user_image_no_ext);
                dbInsert.bindString(32, user_wide_image_no_ext);
                dbInsert.bindString(33, tmpStore.getUserDescription());
                dbInsert.bindLong(34, tmpStore.getApplicationId());
                dbInsert.bindString(35, tmpStore.getInsertedDate());
                dbInsert.bindString(36, tmpStore.getUpdatedDate());
                dbInsert.bindString(37, tmpStore.getLastUpdatedDate());
                dbInsert.bindString(38, tmpStore.getShowTop());
                dbInsert.bindString(39, tmpStore.getMustPlace());
                dbInsert.bindLong(40, tmpStore.getWifiFlag());
                dbInsert.bindString(41, tmpStore.getExpireDate());
                dbInsert.bindLong(42, tmpStore.getFeatureId());
                dbInsert.bindString(43, tmpStore.getFeatureTitle());
                dbInsert.bindLong(44, tmpStore.getFeatureType());
                dbInsert.bindLong(45, tmpStore.getDispPriority());
                dbInsert.bindLong(46, tmpStore.getStoreHiddenFlag());
                dbInsert.bindLong(47, tmpStore.getPriority());
                dbInsert.bindLong(48, tmpStore.getGeoRadius());
                dbInsert.bindString(49, tmpStore.getGeoTitle());
                dbInsert.bindString(50, tmpStore.getGeoMessage());
                dbInsert.bindLong(51, tmpStore.getGeoType());
                dbInsert.bindLong(52, tmpStore.getIsNearby());
                dbInsert.bindString(53, tmpStore.getNearbyMessage());

                dbInsert.execute();

            }
            } finally {
                // Closing in this finally releases the compiled statement even when a bind or
                // execute throws, before the outer catch runs.
                dbInsert.close();
            }
            // Reached only when every store was inserted; it marks the transaction to be committed
            // by endTransaction.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            try {
                // Commits if setTransactionSuccessful ran and rolls back otherwise; any exception
                // it throws is swallowed.
                database.endTransaction();
            } catch (Exception e2) {
                // ignored
            }

        }
    }

    /**
     * Changes only store_rank of the row with this _id and returns how many rows changed: 1 for an
     * existing store, 0 otherwise.
     */
    public int updateStoreRank(int _id, String store_rank) {
        final ContentValues values = new ContentValues();
        values.put("store_rank", store_rank);
        return database.update("LCO_store", values, "_id" + " = " + _id, null);
    }

    /**
     * This method is used to update LCO Store data.
     *
     * @return number of rows affected
     */
    public int updateStore(int _id, String password, String funder_name, String funder_email, String tel_number, String store_name,
                           String store_comment, int category_id, String coordinate, int area_id, String city, String wide_image, String small_image1
            , String small_image2, String small_image3, String small_image4, String store_summary, String store_detail, String store_rank,
                           String store_flash_news, String facebook_url, String website_url, String facebook_share_flg, String coupon_flg, String coupon_image,
                           String coupon_information, String coupon_info_to_show, String pincode_use_number, String pincode, String user_message, String user_image,
                           String user_wide_image, String user_description, int application_id, String inserted_date, String updated_date, String last_updated_date,
                           String show_top, String must_place, int wifi_flg, String expire_date, //
                           int featureId, String featureTitle, int featureType, int dispPriority, int store_hidden_flg, int priority,
                           int geo_radius, String geo_title, String geo_message, int geo_type, int is_nearby, String nearby_message) {
        // Rewrites every column except _id for the row with this _id, with the same
        // parameter-to-column mapping as insertStore; a null for a NOT NULL column such as
        // feature_title makes update throw, and 0 is returned when no row has this _id.
        final ContentValues values = new ContentValues();
        values.put("password", password);
        values.put("funder_name", funder_name);
        values.put("funder_email", funder_email);
        values.put("tel_number", tel_number);
        values.put("store_name", store_name);
        values.put("store_comment", store_comment);
        values.put("category_id", category_id);
        values.put("coordinate", coordinate);
        values.put("area_id", area_id);
        values.put("city", city);
        values.put("wide_image", wide_image);
        values.put("small_image1", small_image1);
        values.put("small_image2", small_image2);
        values.put("small_image3", small_image3);
        values.put("small_image4", small_image4);
        values.put("store_summary", store_summary);
        values.put("store_detail", store_detail);
        values.put("store_rank", store_rank);
        values.put("store_flash_news", store_flash_news);
        values.put("facebook_url", facebook_url);
        values.put("website_url", website_url);
        values.put("facebook_share_flg", facebook_share_flg);
        values.put("coupon_flg", coupon_flg);
        values.put("coupon_image_url", coupon_image);
        values.put("coupon_information", coupon_information);
        values.put("coupon_info_to_show", coupon_info_to_show);
        values.put("PINCODE_use_number", pincode_use_number);
        values.put("PINCODE", pincode);
        values.put("user_message", user_message);
        values.put("user_image", user_image);
        values.put("user_wide_image", user_wide_image);
        values.put("user_description", user_description);
        values.put("application_id", application_id);
        values.put("inserted_date", inserted_date);
        values.put("updated_date", updated_date);
        values.put("last_updated_date", last_updated_date);
        values.put("show_top", show_top);
        values.put("must_place", must_place);
        values.put("wifi_flg", wifi_flg);
        values.put("expire_date", expire_date);
        values.put("feature_id", featureId);
        values.put("feature_title", featureTitle);
        values.put("feature_type", featureType);
        values.put("disp_priority", dispPriority);
        values.put("store_hidden_flg", store_hidden_flg);
        values.put("priority", priority);
        values.put("geo_radius", geo_radius);
        values.put("geo_title", geo_title);
        values.put("geo_message", geo_message);
        values.put("geo_type", geo_type);
        values.put("is_nearby", is_nearby);
        values.put("nearby_message", nearby_message);

        return database.update("LCO_store", values, "_id" + " = " + _id, null);
    }


    /**
     * This method is used to retrieve application_id by LCO_store _id
     *
     * @param _id Store ID
     * @return Application ID Cursor
     */
    public Cursor queryApplicationIdById(int _id) {
        // Returns a single-column Cursor, column 0 application_id, with zero or one rows.
        String selectAllStore = "SELECT " + "application_id" + " FROM " + "LCO_store" + " where "
                + "_id" + " = " + _id;
        return database.rawQuery(selectAllStore, null);

    }

    /**
     * Queries categories from LCO_stores by parent.
     * The result categories is filtered by application_id
     *
     * @param applicationId App ID
     * @param parent        Parent ID
     * @return Cursor of categories
     */
    public Cursor queryCategoriesByParent(final int applicationId, final int parent) {
        // DISTINCT lists each category once however many stores use it, only categories used by at
        // least one store of the application appear, and the highest sort_priority comes first.
        String selectCategoriesByParent = "SELECT DISTINCT CAT." + "_id" //
                + ", CAT." + "name" + " FROM " //
                + "LCO_store" + " AS LCOS JOIN " //
                + "Categories" + " AS CAT ON LCOS." + "category_id" //
                + " = CAT." + "_id" + " WHERE LCOS." + "application_id" + " = " //
                + applicationId + " AND CAT." + "parent" + " = " + parent //
                + " ORDER BY CAT." + "sort_priority" + " DESC ";
        return database.rawQuery(selectCategoriesByParent, null);
    }

    /**
     * This method is used to retrieve stores by application_id
     *
     * @param application_id Application ID
     * @return Store id Cursor
     */
    public Cursor queryStoreIdsByApplication(int application_id) {
        // One row per store of the application, column 0 _id, in no set order.
        String selectStoreByApplication = "SELECT " + "_id" + " FROM " + "LCO_store" + " where "
                + "application_id" + " = " + application_id;
        return database.rawQuery(selectStoreByApplication, null);
    }

    /**
     * Queries the stores of a feature, ordered by feature type and display priority.
     *
     * @param application_id Application ID
     * @param featureID      Feature ID
     * @return Store Cursor
     */
    public Cursor queryFeaturedStoreList(final int application_id, int featureID) {
        // Column indices are 0 _id, 1 user_description, 2 store_name, 3 user_image and 4
        // store_hidden_flg; hidden stores are not filtered out here. Rows sort by feature_type
        // descending, then by disp_priority descending within a type.
        String selectStoreByApplication = "SELECT _id , user_description , store_name , user_image, store_hidden_flg " + //
                " FROM LCO_store " + //
                "\tWHERE application_id = " + application_id + "\tAND feature_id = " + featureID + //
                " ORDER BY feature_type DESC, disp_priority DESC";
        return database.rawQuery(selectStoreByApplication, null);
    }

    /**
     * Queries coupons of stores with coupons enabled that have not expired before the given date.
     *
     * @param applicationId Application ID
     * @param date          Reference date
     * @return Coupon Cursor
     */
    public Cursor queryValidCoupons(final int applicationId, final String date) {
        // The date is bound and passed through date(), which normalises it to YYYY-MM-DD before
        // the >= comparison; an unparseable date, including the string null that String.valueOf
        // gives for a null argument, makes date() return NULL and the query return no rows.
        // coupon_flg is a text column, and SQLite applies its text affinity to the literal 1, so
        // rows holding 1 as text match; stores without Coupon rows drop out through the inner
        // join.
        String queryDetail = "SELECT COUP._id, COUP.store_id, LCOS.store_name, COUP.coupon_image, COUP.expire_date" //
                + ", COUP.coupon_info, COUP.coupon_info_to_show, COUP.last_updated_date" //
                + " FROM LCO_store AS LCOS JOIN Coupon AS COUP ON LCOS._id = COUP.store_id" //
                + " WHERE LCOS.application_id = " + applicationId //
                + " AND LCOS.coupon_flg = 1 AND COUP.expire_date >= date(?)";
        return database.rawQuery(queryDetail, new String[]{String.valueOf(date)});
    }

    /**
     * Queries the stores that are not hidden.
     *
     * @param application_id Application ID
     * @return Store Cursor
     */
    public Cursor queryVisibleStores(final int application_id) {
        // store_hidden_flg is NOT NULL with default 0, so rows that existed before the column was
        // added count as visible.
        String selectStoreById = "SELECT * FROM " + "LCO_store" + " where "
                + "application_id" + " = " + application_id + " AND " + "store_hidden_flg" + " = 0";
        return database.rawQuery(selectStoreById, null);
    }

    /**
     * Queries stores with coordinate by wifi flag.
     *
     * @param flag           Wifi flag
     * @param application_id Application ID
     * @return Store Cursor
     */
    public Cursor queryWifiStores(int flag, int application_id) {
        // flag is compared with wifi_flg as given, and stores with an empty or NULL coordinate are
        // left out.
        String selectWifiStore = "SELECT * FROM " + "LCO_store" + " WHERE " + "wifi_flg" //
                + "=" + flag + " AND " + "application_id" //
                + "=" + application_id + " AND " + "coordinate" + "<>''";
        return database.rawQuery(selectWifiStore, null);
    }

    public Cursor queryParentCategoriesWithCoordinates(final int applicationId) {
        // Returns each parent category id once, for stores with a non-empty coordinate; joining
        // CATP drops categories whose parent has no Categories row, and rows follow the parent's
        // sort_priority, highest first. categories and Categories name the same table, as SQLite
        // table names ignore case.
        String queryDetail = "SELECT DISTINCT CAT.parent " + //
                "FROM LCO_store AS LCOS JOIN Categories AS CAT JOIN categories AS CATP " + //
                "ON LCOS.category_id = CAT._id AND CAT.parent = CATP._id " + //
                "WHERE LCOS.application_id = " + applicationId + //
                " AND LCOS.coordinate<>'' ORDER BY CATP.sort_priority DESC ";
        return database.rawQuery(queryDetail, null);
    }

    public Cursor queryParentCategories(final int applicationId) {
        // Same joins and ordering as queryParentCategoriesWithCoordinates, without the coordinate
        // filter.
        String selectParentID = "SELECT DISTINCT CAT.parent " + //
                "FROM LCO_store AS LCOS JOIN Categories AS CAT JOIN categories AS CATP " + //
                "ON LCOS.category_id = CAT._id AND CAT.parent = CATP._id " + //
                "WHERE LCOS.application_id = " + applicationId + " ORDER BY CATP.sort_priority DESC ";
        return database.rawQuery(selectParentID, null);

    }


    public Cursor queryStoreImages(int _id) {
        // Column indices are 0 wide_image, 1 small_image1, 2 user_wide_image and 3 user_image;
        // small_image1 can hold several comma-separated names as written by insertStoreList.
        String selectStoreById = "SELECT " + //
                "wide_image" + ", " + //
                "small_image1" + ", " + //
                "user_wide_image" + ", " + //
                "user_image" + " FROM " + "LCO_store" + " where "
                + "_id" + " = " + _id;
        return database.rawQuery(selectStoreById, null);
    }

    /**
     * Queries _id and LAST_UPDATED_DATE by application_id
     *
     * @param application_id Application ID
     * @return Store _id and updated date Cursor
     */
    public Cursor queryStoreUpdateDates(int application_id) {
        // Each row pairs a store _id, column 0, with its last_updated_date text, column 1, for
        // every store of the application.
        String selectUpdateStoreByApplication = "SELECT " + "_id" + ", " + "last_updated_date" + //
                " FROM " + "LCO_store" + "\tWHERE " + "application_id" + " = " + application_id;
        return database.rawQuery(selectUpdateStoreByApplication, null);
    }

    /**
     * This method is used to delete LCO Store record by primary key LCO_store._id
     *
     * @param _id LCO_store._id
     * @return true: if delete success<br>
     * false: if delete fail
     */
    public boolean deleteStore(int _id) {

        Log.i("LCO_storeDAO", "deleting LCO temp data ");
        // _id is the primary key, so at most one row is removed, and true means that row existed.
        return database.delete("LCO_store", "_id" + "=" + _id, null) > 0;
    }


    public int countWifiStores(final int applicationId) {
        // count(*) without GROUP BY always yields exactly one row, so moveToFirst succeeds and an
        // application with no matching stores returns 0; only stores with wifi_flg 1 and a
        // non-empty coordinate are counted.
        String counterStr = "SELECT count(*) FROM " + "LCO_store" + " WHERE " + "wifi_flg" //
                + "=1 AND " + "coordinate" + "<>''" + " AND " + "application_id" //
                + "=" + applicationId;
        Cursor counter = database.rawQuery(counterStr, null);
        // The cursor is closed in finally after its single value is read.
        try {
            counter.moveToFirst();
            return counter.getInt(0);
        } finally {
            counter.close();
        }
    }

    /**
     * The store's message, shown as the hint of the coupon PIN dialog.
     */
    public Cursor queryPinHintById(int _id) {
        // The id is bound as text; comparing it with the integer primary key applies integer
        // affinity to it, so the bound 5 matches row 5.
        return database.rawQuery("SELECT user_message FROM LCO_store WHERE _id = ?", new String[]{String.valueOf(_id)});
    }

    /**
     * Queries coupon info by store id
     *
     * @param _id Store ID
     * @return Coupon info Cursor
     */
    public Cursor queryCouponInfo(int _id) {
        // Returns every Coupon row whose store_id equals this id, which may be none or several.
        String counterStr = "SELECT " + "coupon_info" //
                + " FROM " + "Coupon" + " where " + "store_id" + " = " + _id;
        return database.rawQuery(counterStr, null);
    }

    /**
     * Queries nearby messages of stores with coordinate in random order.
     *
     * @param applicationId Application ID
     * @return Store Cursor
     */
    public Cursor queryNearbyMessages(int applicationId) {
        // ORDER BY RANDOM() gives a new order on each call; column indices are 0 _id, 1
        // store_name, 2 nearby_message, 3 small_image1 and 4 coordinate, for stores with is_nearby
        // 1 and a non-empty coordinate.
        String querySelect = "SELECT " + "_id" + ", " + "store_name" + ", " + "nearby_message" //
                + ", " + "small_image1" + ", " + "coordinate" + //
                " FROM " + "LCO_store" //
                + " WHERE " + "application_id" + " = " + applicationId + " AND " + "is_nearby" + " = 1" //
                + " AND " + "coordinate" + "<>''" + " ORDER BY RANDOM();";
        return database.rawQuery(querySelect, null);
    }
}
