/*
 * Builds every backend endpoint URL the app calls from one base address chosen by serverMode, and
 * sends comment requests through a single shared Volley queue. The static initializer fills the
 * static URL fields once, when the class is first loaded, so they keep the base chosen at that
 * moment. getNotifyUrl and the instance path builders call baseUrl() on each call and so follow
 * later changes to serverMode. addComment and getComments post to the comment endpoints and pass
 * results to the caller's listener; errors are only logged.
 */
package com.draledor.traveldoor.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerUrls {

    // Selects which backend baseUrl() points at
    public static int serverMode = 1;

    /**
     * The endpoint fields below are assigned in the static initializer from baseUrl(). They are
     * public and not final, so any code can overwrite them after loading.
     */
    public static String countryIconDataUrl;
    public static String listApplicationUrl;
    public static String dataUrl;
    public static String data002Url;
    public static String registerDeviceUrl;
    public static String pushNotificationUrl;
    public static String pdfUrl;
    public static String updateApplicationUrl;
    public static String countryInfoUrl;
    public static String shareSnsStoreUrl;
    public static String changeSnsStoreUrl;
    public static String sendMailDeleteStoreUrl;
    public static String listLcoStoreUpdateUrl;
    public static String listFeatureUrl;
    public static String rankingUrl;
    public static String couponCountUrl;
    public static String listGiftUrl;
    public static String listCategoryUrl;
    public static String wishCountUrl;
    public static String getCommentUrl;
    public static String addCommentUrl;
    public static String listSpotUrl;
    public static String feedbackUrl;
    public static String registerAccountUrl;
    public static String addPointUrl;
    public static String usePointUrl;
    public static String getPointUrl;
    public static String getCouponUrl;
    public static String gpsLogUrl;

    /**
     * Created lazily by getSharedRequestQueue and reused for every comment request, so all such
     * calls share one Volley queue and its worker threads.
     */
    private static com.android.volley.RequestQueue sharedRequestQueue;

    /**
     * Synchronized so that two threads arriving at once cannot each create a queue. It takes the
     * application context, which lives as long as the process.
     */
    private static synchronized com.android.volley.RequestQueue getSharedRequestQueue(DataApplication app) {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(app.getApplicationContext());
        }
        return sharedRequestQueue;
    }

    static {
        // Static initializers run in textual order, and serverMode is assigned above this block,
        // so baseUrl() sees 1 here. If serverMode were declared below this block, baseUrl() would
        // see 0 and every field would get an empty base.
        String baseUrl;
        baseUrl = baseUrl();

        countryIconDataUrl = baseUrl + "/data/android_country_icon_data.zip";
        // The analytics tracking id is already appended as a query parameter, so any further
        // parameters on this URL must start with "&".
        listApplicationUrl = baseUrl + "/web/api/list_application.php?platform=android&google_analytics_id="
                + TravelDoorConstants.analyticsTrackingIdMain;
        dataUrl = baseUrl + "/data";
        data002Url = baseUrl + "/data/002";
        registerDeviceUrl = baseUrl + "/web/api/regist_android_device.php";
        pushNotificationUrl = baseUrl + "/web/api/push_notification_id.php";
        pdfUrl = baseUrl + "/data/pdf";
        updateApplicationUrl = baseUrl + "/web/api/update_application.php";
        countryInfoUrl = baseUrl + "/web/api/get_countryinfo.php";
        shareSnsStoreUrl = baseUrl + "/web/api/share_snsstore.php";
        changeSnsStoreUrl = baseUrl + "/web/api/change_snsstore.php";
        sendMailDeleteStoreUrl = baseUrl + "/web/api/sendmail_delete_store.php";
        listLcoStoreUpdateUrl = baseUrl + "/web/api/list_lcostore_update.php";
        listFeatureUrl = baseUrl + "/web/api/list_feature.php";
        rankingUrl = baseUrl + "/web/api/ranking.php";
        couponCountUrl = baseUrl + "/web/api/coupon_count.php";
        listGiftUrl = baseUrl + "/web/api/list_gift.php";
        listCategoryUrl = baseUrl + "/web/api/list_category.php";
        wishCountUrl = baseUrl + "/web/api/wish_count.php";
        getCommentUrl = baseUrl + "/web/api/get_comment.php";
        addCommentUrl = baseUrl + "/web/api/add_comment.php";
        listSpotUrl =  baseUrl + "/web/api/list_spot.php";
        feedbackUrl = baseUrl + "/web/api/feedback.php";
        registerAccountUrl=baseUrl + "/web/api/regist_account.php";
        addPointUrl=baseUrl + "/web/api/add_point.php";
        usePointUrl=baseUrl + "/web/api/use_point.php";
        getPointUrl=baseUrl + "/web/api/get_point.php";
        getCouponUrl=baseUrl+"/web/api/get_coupon.php";
        gpsLogUrl=baseUrl+"/web/api/gps_log.php";

    }

    /**
     * These fixed third-party partner URLs do not pass through baseUrl() and ignore serverMode.
     */
    public static String skyscannerUrl = "http://www.skyscanner.com/";
    public static String skyscannerPartnersUrl = "http://partners.api.skyscanner.net";
    public static String skyscannerPricingUrl = "http://partners.api.skyscanner.net/apiservices/pricing/v1.0";
    public static String skyscannerAutosuggestUrl = "http://partners.api.skyscanner.net/apiservices/autosuggest/v1.0";
    public static String skyscannerCurrenciesUrl = "http://partners.api.skyscanner.net/apiservices/reference/v1.0/currencies";
    public static String skyscannerHotelsAutosuggestUrl = "http://partners.api.skyscanner.net/apiservices/hotels/autosuggest/v2";
    public static String skyscannerHotelsLivePricesUrl = "http://partners.api.skyscanner.net/apiservices/hotels/liveprices/v2";
    public static String skyscannerCarHireLivePricesUrl = "http://partners.api.skyscanner.net/apiservices/carhire/liveprices/v2";

    /**
     * Each of the modes 1 to 4 returns its own fixed host, and any other mode leaves the base
     * empty so every URL becomes a bare path. Example: with mode 2, registerDeviceUrl becomes the
     * staging host followed by /web/api/regist_android_device.php, but only if the mode was set
     * before the class loaded.
     */
    public static String baseUrl() {
        String baseUrl;
        baseUrl = "";
        if (serverMode == 1) {
            baseUrl = "http://www.server.example/manage";
        } else if (serverMode == 2) {
            baseUrl = "http://staging.server.example/app";
        } else if (serverMode == 3) {
            baseUrl = "http://test.server.example/app_test";
        } else if (serverMode == 4) {
            baseUrl = "http://dev.server.example";
        }
        return baseUrl;
    }

    /**
     * Built on each call, so it follows the current serverMode. lang is appended as is, so it must
     * already be a value that can sit in a query string.
     */
    public static String getNotifyUrl(String lang) {

        return baseUrl()+"/web/api/get_notify.php?google_analytics_id="
                + TravelDoorConstants.analyticsTrackingIdMain +"&lang="+lang;
    }

    /**
     * Instance methods like this one need a ServerUrls object even though they read only static
     * state. Example: applicationId 12 yields the base plus
     * /web/api/download_data.php?application_id=12&platform=android&google_analytics_id= followed
     * by the tracking id.
     */
    public String downloadDataUrl(int applicationId) {
        return baseUrl() + "/web/api/download_data.php?application_id=" + applicationId
                + "&platform=android&google_analytics_id=" + TravelDoorConstants.analyticsTrackingIdMain;
    }

    /**
     * The path builders share one layout: base/data/{dataVersion}/{fileName}/{section}/{language}.
     * Example: fileName "tokyo", dataVersion "002" and language "en" give
     * base/data/002/tokyo/lco_store/stores/en.
     */
    public String storeUrl(String fileName, String dataVersion, String language) {
        return baseUrl() + "/data/" + dataVersion + "/" + fileName + "/lco_store/stores/" + language;
    }

    public String peopleUrl(String fileName, String dataVersion, String language) {
        return baseUrl() + "/data/" + dataVersion + "/" + fileName + "/lco_store/people/" + language;
    }

    public String couponUrl(String fileName, String dataVersion, String language) {
        return baseUrl() + "/data/" + dataVersion + "/" + fileName + "/lco_store/coupon/" + language;
    }

    public String giftUrl(String fileName, String dataVersion, String language) {
        return baseUrl() + "/data/" + dataVersion + "/" + fileName + "/lco_store/gift/" + language;
    }

    public String commentUrl(String fileName, String dataVersion, String language) {
        return baseUrl() + "/data/" + dataVersion + "/" + fileName + "/lco_store/comment/" + language;
    }

    /**
     * Same layout as the other builders, but under sns_store rather than lco_store.
     */
    public String snsCommentUrl(String fileName, String dataVersion, String language) {
        return baseUrl() + "/data/" + dataVersion + "/" + fileName + "/sns_store/comment/" + language;
    }

    /**
     * Posts a form-encoded comment through the shared queue. Volley calls getParams when it builds
     * the request body, so the captured arguments are read at that point. share_flag is always
     * sent as "0". The listener receives the raw response string; on error only a log entry is
     * written and the listener is not called.
     */
    public static void addComment(DataApplication app, int appId, int id, int user, String comment, int rank,
                                  com.android.volley.Response.Listener<String> listener) {
        Log.d("ContentValues", "createComment: " + appId + ", " + id + ", " + comment + ", " + rank);
        String url = addCommentUrl;
        Log.d("ContentValues", "ADD_COMMENT: " + url);
        getSharedRequestQueue(app).add(
                new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, listener, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        Log.e("ContentValues", "Volley Error: " + error.getMessage());
                        error.printStackTrace();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("app", String.valueOf(appId));
                        params.put("google_analytics_id", TravelDoorConstants.analyticsTrackingIdMain);
                        params.put("id", String.valueOf(id));
                        params.put("comment", comment);
                        params.put("rank", String.valueOf(rank));
                        params.put("share_flag", "0");
                        params.put("user", String.valueOf(user));
                        Log.d("ContentValues", "createComment params: " + params.toString());
                        return params;
                    }
                });
    }

    public static void getComments(DataApplication app, int appId, int id, com.android.volley.Response.Listener<JSONObject> listener) {
        // Parameters travel in the query string, while the method is POST with a null JSON body.
        // share_flag is "0", as in addComment.
        String url = getCommentUrl + "?app=" + appId + "&id=" + id + "&share_flag=0";
        Log.i("ContentValues", "getComments: " + url);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url, null, listener,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        Log.e("ContentValues", "getComments Volley Error: " + volleyError.getMessage());
                        volleyError.printStackTrace();
                    }
                });
        // The listener receives the parsed JSONObject on success. Errors are only logged, so a
        // caller waiting on the listener gets no callback when the request fails.
        getSharedRequestQueue(app).add(request);
    }

}
