/*
 * Writes and reads the Coupon table, whose _id is the coupon's own id rather than a generated one.
 * The write paths differ in how they treat an existing id. insertCoupon and replaceCoupon use
 * replace, which removes a row with the same _id before inserting. updateCoupon changes an
 * existing row only. insertCoupons does a plain insert of a list in one transaction, which fails
 * as a whole if any id is already present. The caller must close each cursor returned.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draledor.traveldoor.bean.CouponBean;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

public class CouponDao {
    private final SQLiteDatabase database;

    public CouponDao(SQLiteDatabase database) {
        this.database = database;
    }

    public long insertCoupon(int couponId, String storeId, String pinCode, String expireDate, String applicationId, String insertedDate, String lastUpdatedDate, String couponImage, String couponInfo, int couponPoint, String couponInfoToShow) {
        ContentValues values = new ContentValues();
        values.put("_id", couponId);
        values.put("store_id", storeId);
        values.put("pin_code", pinCode);
        values.put("expire_date", expireDate);
        values.put("application_id", applicationId);
        values.put("inserted_date", insertedDate);
        values.put("last_updated_date", lastUpdatedDate);
        values.put("coupon_image", couponImage);
        values.put("coupon_info", couponInfo);
        values.put("coupon_point", couponPoint);
        values.put("coupon_info_to_show", couponInfoToShow);
        // Returns the row id of the written row, or -1 when replace fails.
        return database.replace("Coupon", null, values);
    }

    public Cursor getCouponsByApplication(int applicationId) {
        String sql = "SELECT * from Coupon where application_id = " + applicationId;
        return database.rawQuery(sql, null);
    }

    public Cursor getCouponsByStore(int storeId, int applicationId) {
        // Example: store 3 and application 1 give that store's coupons, highest _id first.
        String sql = "SELECT * from Coupon where store_id =" + storeId + " and application_id = " + applicationId + " ORDER BY _id DESC";
        return database.rawQuery(sql, null);
    }

    /**
     * A single failing row rolls back all rows of the list, such as one with a duplicate _id or
     * with a null string field, which bindString rejects; the exception is only printed.
     */
    public void insertCoupons(ArrayList<CouponBean> couponList) {
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            String sql = "INSERT into Coupon (_id ,store_id ,pin_code ,expire_date ,application_id ,inserted_date ,last_updated_date ,coupon_image ,coupon_info ,coupon_point ,coupon_info_to_show) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            statement = database.compileStatement(sql);
            for (int i = 0; i < couponList.size(); i++) {
                CouponBean coupon = couponList.get(i);
                // The image name loses its extension here, whereas insertCoupon and replaceCoupon
                // store coupon_image exactly as passed.
                String couponImage = new AppUtils().removeExtension(coupon.getCouponImage());
                statement.bindLong(1, coupon.getId());
                statement.bindString(2, coupon.getStoreId());
                statement.bindString(3, coupon.getPinCode());
                statement.bindString(4, coupon.getExpireDate());
                statement.bindString(5, coupon.getApplicationId());
                statement.bindString(6, coupon.getInsertedDate());
                statement.bindString(7, coupon.getLastUpdatedDate());
                statement.bindString(8, couponImage);
                statement.bindString(9, coupon.getCouponInfo());
                statement.bindLong(10, coupon.getCouponPoint());
                statement.bindString(11, coupon.getCouponInfoToShow());
                statement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            try { database.endTransaction(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the number of rows changed, 0 when no coupon has that id; unlike replaceCoupon, it
     * never creates a row.
     */
    public int updateCoupon(int couponId, String storeId, String pinCode, String expireDate, String applicationId, String insertedDate, String lastUpdatedDate, String couponImage, String couponInfo, int couponPoint, String couponInfoToShow) {
        ContentValues values = new ContentValues();
        values.put("store_id", storeId);
        values.put("pin_code", pinCode);
        values.put("expire_date", expireDate);
        values.put("application_id", applicationId);
        values.put("inserted_date", insertedDate);
        values.put("last_updated_date", lastUpdatedDate);
        values.put("coupon_image", couponImage);
        values.put("coupon_info", couponInfo);
        values.put("coupon_point", couponPoint);
        values.put("coupon_info_to_show", couponInfoToShow);
        return database.update("Coupon", values, "_id = " + couponId, null);
    }

    public boolean deleteCouponsByStore(int storeId) {
        // storeId is an int while store_id is a text column; SQLite applies the column's text
        // affinity to the literal, so 3 still matches a stored '3'.
        return database.delete("Coupon", "store_id=" + storeId, null) > 0;
    }

    public Cursor countCouponsByApplication(int applicationId) {
        // Always returns one row holding the count, which is 0 when the application has no
        // coupons.
        String sql = "SELECT COUNT(*) from Coupon where application_id = " + applicationId;
        return database.rawQuery(sql, null);
    }

    public boolean replaceCoupon(int couponId, String storeId, String pinCode, String expireDate, String applicationId, String insertedDate, String lastUpdatedDate, String couponImage, String couponInfo, int couponPoint, String couponInfoToShow) {
        ContentValues values = new ContentValues();
        values.put("_id", couponId);
        values.put("store_id", storeId);
        values.put("pin_code", pinCode);
        values.put("expire_date", expireDate);
        values.put("application_id", applicationId);
        values.put("inserted_date", insertedDate);
        values.put("last_updated_date", lastUpdatedDate);
        values.put("coupon_image", couponImage);
        values.put("coupon_info", couponInfo);
        values.put("coupon_point", couponPoint);
        values.put("coupon_info_to_show", couponInfoToShow);
        // Writes the same values as insertCoupon but reports only whether replace returned a row
        // id above 0, so a failed replace gives false.
        return database.replace("Coupon", null, values) > 0;
    }
}
