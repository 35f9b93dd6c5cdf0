/*
 * Marks locally stored coupons against the server. loadCoupons reads the application's active
 * coupon rows from the local database. syncCoupons posts each coupon's id with the user id through
 * useCoupon, parseStatus turns the reply into a "1" or "0" draft flag, and updateCoupon writes the
 * coupon back. Each database step opens its own DatabaseHelper and closes it before returning, so
 * no connection is held between calls. The network calls block and run one after another on the
 * calling thread.
 */
package com.draledor.traveldoor.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.GotCouponDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponSync {
    private Context context;
    private int applicationId;

    public CouponSync(Context context, int applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    /**
     * Sends user_id and coupon_id as a multipart POST to ServerUrls.addPointUrl and returns the
     * raw response body, or an empty result when the response has no entity. On
     * ClientProtocolException or IOException it returns a fixed plain-text message instead; that
     * message is not JSON, so parseStatus maps it to "0".
     */
    public String useCoupon(String userId, String couponId) {
        String body = "";
        HttpClient httpClient = new DefaultHttpClient();
        String url = ServerUrls.addPointUrl;
        HttpPost httpPost = new HttpPost(url);
        try {
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("user_id", new StringBody(userId));
            entity.addPart("coupon_id", new StringBody(couponId));
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity rEntity = response.getEntity();
            if (rEntity != null) {
                InputStream in = rEntity.getContent();
                body = AppUtils.readStream(in);
            }

        } catch (ClientProtocolException e) {
            body = "you must check internet or server again";
        } catch (IOException e) {
            body = "you must check internet or server again";
        } finally {
            // Runs on success and on failure alike, releasing the connections of a client built
            // fresh for this one call.
            httpClient.getConnectionManager().shutdown();
        }
        return body;
    }

    public ArrayList<com.draledor.traveldoor.bean.Coupon> loadCoupons() {
        ArrayList<com.draledor.traveldoor.bean.Coupon> list = new ArrayList<com.draledor.traveldoor.bean.Coupon>();

        DatabaseHelper dh = new DatabaseHelper(context);
        SQLiteDatabase db = dh.getDatabase();
        GotCouponDao dao = new GotCouponDao(db);
        Cursor cursor = dao.queryActiveByApplication(applicationId);

        // An empty cursor skips the loop and yields an empty list. moveToFirst is needed because
        // the do-while reads a row before it advances.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Columns are read by position 0 to 5 (id, title, info, url, code, used), so the
                // DAO query's column order must stay in step with this mapping.
                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String info = cursor.getString(2);
                String url = cursor.getString(3);
                String code = cursor.getString(4);
                int used = cursor.getInt(5);

                list.add(new com.draledor.traveldoor.bean.Coupon(id, title, info, url, code, used));

            } while (cursor.moveToNext());
        }
        cursor.close();
        dh.closeDatabase();
        return list;
    }


    public void updateCoupon(com.draledor.traveldoor.bean.Coupon coupon) {
        System.out.println("-----------updating got coupon-----------");
        DatabaseHelper dh = new DatabaseHelper(context);
        SQLiteDatabase db = dh.getDatabase();
        GotCouponDao dao = new GotCouponDao(db);
        dao.updateCoupon(coupon.getId(), coupon.getStoreId(), coupon.getUserId(), coupon.getDraft(), coupon.getStoreName(), coupon.getApplicationId());
        dh.closeDatabase();
    }

    public void syncCoupons(String user_id) {
        ArrayList<com.draledor.traveldoor.bean.Coupon> coupons = loadCoupons();
        int size = coupons.size();
        for (int i = 0; i < size; i++) {
            com.draledor.traveldoor.bean.Coupon coupon = coupons.get(i);
            // The id is turned into text by string concatenation. Example: a reply {"Status":"OK"}
            // sets draft to "1", while {"Status":"NG"}, a reply without Status, or the network
            // error message each set it to "0".
            coupon.setDraft(parseStatus(useCoupon(user_id, coupon.getId() + "")));
            coupon.setUserId(user_id);
            updateCoupon(coupon);
        }
    }

    /**
     * Starts from "0" and returns "1" only when the reply parses as a JSON object whose Status is
     * exactly "OK". Parse failures are printed and fall back to "0".
     */
    public String parseStatus(String result) {
        String status = "0";
        try {
            JSONObject json = new JSONObject(result);
            if(json.has("Status")){
                status = json.getString("Status").equals("OK") ? "1" : "0";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }
}
