// Stand-in for the app's own backend server (www.server.example/manage) and its log server
// (logapi.example): the data it serves and what the app posts to it, kept in memory.
// Data files: stubs/server/data/backend (see BackendServer).
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStore {

    /** One city in one language: the content of data file city_<appId>.json. */
    static class City {
        int appId;
        String language;
        String cityCode;
        JSONObject app;
        JSONArray categories, areas, stores, deletedStores, coupons, gifts, features, comments, country, wishes, snsStores;
        JSONObject general;
        String guideMap;
    }

    final File dataDir;
    final Map<Integer, City> cities = new TreeMap<Integer, City>();
    JSONObject flashNews;
    JSONArray news;

    // What the app posts
    final Map<Integer, JSONObject> accounts = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, Integer> startPoints = new HashMap<Integer, Integer>();
    final List<JSONObject> pointLog = new ArrayList<JSONObject>();
    final Set<String> wishes = new LinkedHashSet<String>();
    final List<JSONObject> couponClicks = new ArrayList<JSONObject>();
    final List<JSONObject> couponUses = new ArrayList<JSONObject>();
    final List<JSONObject> feedback = new ArrayList<JSONObject>();
    final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    final List<JSONObject> pushClicks = new ArrayList<JSONObject>();
    final Map<String, List<JSONObject>> logs = new TreeMap<String, List<JSONObject>>();
    final Map<Integer, Integer> downloads = new HashMap<Integer, Integer>();
    final Map<String, byte[]> uploadedImages = new HashMap<String, byte[]>();
    int nextAccountId = 2001;
    int nextCommentId = 900001;

    BackendStore(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        JSONObject apps = readJson("applications.json");
        flashNews = apps.getJSONObject("flashnews");
        JSONArray list = apps.getJSONArray("apps");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            JSONObject c = readJson("city_" + a.getInt("id") + ".json");
            City city = new City();
            city.appId = a.getInt("id");
            city.language = a.getString("language");
            city.cityCode = a.getString("city_code");
            city.app = a;
            city.categories = c.getJSONArray("categories");
            city.areas = c.getJSONArray("areas");
            city.stores = c.getJSONArray("stores");
            city.deletedStores = c.getJSONArray("deleted_stores");
            city.coupons = c.getJSONArray("coupons");
            city.gifts = c.getJSONArray("gifts");
            city.features = c.getJSONArray("features");
            city.comments = c.getJSONArray("comments");
            city.country = c.getJSONArray("country_information");
            city.wishes = c.getJSONArray("wishes");
            city.snsStores = c.getJSONArray("sns_stores");
            city.general = c.getJSONObject("general");
            city.guideMap = c.optString("guide_map");
            cities.put(city.appId, city);
        }
        news = readJson("news.json").getJSONArray("news");
        JSONObject acc = readJson("accounts.json");
        JSONArray accList = acc.getJSONArray("accounts");
        for (int i = 0; i < accList.length(); i++) {
            JSONObject a = accList.getJSONObject(i);
            accounts.put(a.getInt("id"), a);
            nextAccountId = Math.max(nextAccountId, a.getInt("id") + 1);
        }
        JSONObject sp = acc.getJSONObject("start_points");
        for (Iterator<String> it = sp.keys(); it.hasNext();) {
            String k = it.next();
            startPoints.put(Integer.parseInt(k), sp.getInt(k));
        }
    }

    JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * "yyyy-MM-dd[ HH:mm:ss]" (also with '/' or 'T', or the app's "yyyy_MM_dd_HH_mm_ss_SSS") as 19
     * comparable chars; null if not a date.
     */
    static String normDate(String s) {
        if (s == null) return null;
        s = s.trim().replaceFirst("^(\\d{4})_(\\d\\d)_(\\d\\d)_(\\d\\d)_(\\d\\d)_(\\d\\d)", "$1-$2-$3 $4:$5:$6");
        s = s.replace('/', '-').replace('T', ' ');
        if (!s.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) return null;
        String[] dt = s.split(" ", 2);
        String[] d = dt[0].split("-");
        String date = d[0] + "-" + pad(d[1]) + "-" + pad(d[2].length() > 2 ? d[2].substring(0, 2) : d[2]);
        String time = dt.length > 1 ? dt[1] : "00:00:00";
        String[] t = time.split(":");
        StringBuilder tb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String p = i < t.length ? t[i].replaceAll("\\D.*", "") : "00";
            tb.append(i > 0 ? ":" : "").append(pad(p.isEmpty() ? "0" : p));
        }
        return date + " " + tb;
    }

    private static String pad(String s) {
        return s.length() < 2 ? "0" + s : s;
    }

    /** True when date is later than since; a missing or unreadable since lets everything through. */
    static boolean changedSince(String date, String since) {
        String s = normDate(since);
        if (s == null) return true;
        String d = normDate(date);
        return d == null || d.compareTo(s) > 0;
    }

    City city(int appId) {
        return cities.get(appId);
    }

    City cityOrNull(String appId) {
        try {
            return cities.get(Integer.parseInt(appId.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    City cityOfStore(int storeId) {
        for (City c : cities.values())
            if (find(c.stores, "id", storeId) != null) return c;
        return null;
    }

    static JSONObject find(JSONArray arr, String key, int id) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optInt(key, Integer.MIN_VALUE) == id) return o;
        }
        return null;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static JSONObject status(String st) {
        JSONObject o = new JSONObject();
        try {
            o.put("Status", st);
            o.put("status", st);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject fail(String message) throws JSONException {
        return status("NG").put("message", message);
    }

    // ---------------------------------------------------------------- applications

    synchronized JSONObject listApplications(String dataBase) throws JSONException {
        JSONObject apps = new JSONObject();
        for (City c : cities.values()) {
            JSONObject a = c.app;
            JSONObject o = new JSONObject();
            o.put("id", String.valueOf(c.appId));
            o.put("city", a.getString("city"));
            o.put("path", dataBase);
            o.put("city_code", c.cityCode);
            o.put("application_icon", a.getString("application_icon"));
            o.put("is_light_flg", a.getInt("is_light_flg"));
            o.put("registed_date", a.getString("registed_date"));
            o.put("updated_date", a.getString("updated_date"));
            Integer n = downloads.get(c.appId);
            o.put("dl_number", String.valueOf(n == null ? 0 : n));
            if (!apps.has(c.language)) apps.put(c.language, new JSONArray());
            apps.getJSONArray(c.language).put(o);
        }
        return new JSONObject().put("apps", apps).put("flashnews", flashNews);
    }

    synchronized JSONObject downloadData(String appId, String serverBase) throws JSONException {
        City c = cityOrNull(appId);
        if (c == null) return fail("unknown application_id");
        Integer n = downloads.get(c.appId);
        downloads.put(c.appId, n == null ? 1 : n + 1);
        JSONObject o = status("OK");
        o.put("application_id", c.appId);
        o.put("city", c.app.getString("city"));
        o.put("city_code", c.cityCode);
        o.put("language", c.language);
        o.put("skobbler_mapcode", c.app.getString("skobbler_mapcode"));
        o.put("map_coordinate", c.app.getString("map_coordinate"));
        o.put("updated_date", c.app.getString("updated_date"));
        o.put("download_date", now());
        o.put("data_url", serverBase + "/data/" + c.language + "/" + c.cityCode + "/" + cityZipName(c));
        o.put("data_files", new JSONArray(CITY_FILES));
        o.put("dl_number", downloads.get(c.appId));
        return o;
    }

    static String cityZipName(City c) {
        return c.language + "_" + c.cityCode + ".zip";
    }

    City cityByLangAndCode(String lang, String cityCode) {
        for (City c : cities.values())
            if (c.language.equals(lang) && c.cityCode.equals(cityCode)) return c;
        return null;
    }

    Set<String> mapCodes() {
        Set<String> codes = new HashSet<String>();
        for (City c : cities.values()) codes.add(c.app.optString("skobbler_mapcode"));
        return codes;
    }

    // ---------------------------------------------------------------- stores

    JSONObject validCoupon(City c, int storeId) {
        JSONObject best = null;
        for (int i = 0; i < c.coupons.length(); i++) {
            JSONObject cp = c.coupons.optJSONObject(i);
            if (cp.optInt("store_id") == storeId && (best == null || cp.optString("updated_date").compareTo(best.optString("updated_date")) > 0))
                best = cp;
        }
        return best;
    }

    String averageRank(City c, int storeId) {
        int sum = 0, n = 0;
        for (int i = 0; i < c.comments.length(); i++) {
            JSONObject cm = c.comments.optJSONObject(i);
            if (cm.optInt("store_id") == storeId && cm.optInt("rank") > 0) {
                sum += cm.optInt("rank");
                n++;
            }
        }
        return n == 0 ? "0" : String.format(Locale.US, "%.1f", (double) sum / n);
    }

    JSONObject commentJson(City c, JSONObject cm) throws JSONException {
        JSONObject o = new JSONObject();
        JSONObject user = accounts.get(cm.optInt("user_id"));
        o.put("comment_id", String.valueOf(cm.getInt("comment_id")));
        o.put("store_id", String.valueOf(cm.getInt("store_id")));
        o.put("share_flg", String.valueOf(cm.optInt("share_flg")));
        o.put("comments", cm.getString("comments"));
        o.put("user_id", String.valueOf(cm.optInt("user_id")));
        o.put("user_name", user == null ? "" : user.optString("name"));
        o.put("user_avatar", user == null ? "" : user.optString("avatar"));
        o.put("rank", String.valueOf(cm.optInt("rank")));
        o.put("recommend_flg", String.valueOf(cm.optInt("recommend_flg")));
        o.put("comment_image", cm.optString("comment_image"));
        o.put("inserted_date", cm.optString("inserted_date"));
        o.put("updated_date", cm.optString("updated_date"));
        return o;
    }

    JSONObject giftJson(City c, JSONObject g, String imageBase) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", g.getInt("id"));
        o.put("city_code", g.getString("city_code"));
        o.put("store_id", String.valueOf(g.optInt("store_id")));
        o.put("title", g.getString("title"));
        o.put("description", g.getString("description"));
        o.put("image_name", g.getString("image_name"));
        o.put("image_path", imageBase + c.language + "/" + c.cityCode + "/lco_store/gift/" + g.getString("image_name"));
        o.put("point", g.getInt("point"));
        o.put("language_code", g.getString("language_code"));
        o.put("inserted_date", g.getString("inserted_date"));
        o.put("updated_date", g.getString("updated_date"));
        return o;
    }

    /** A store in the form StoreParser and TopActivity.parseStoreJson read. */
    JSONObject storeJson(City c, JSONObject s, boolean withChildren, String imageBase) throws JSONException {
        JSONObject o = new JSONObject();
        int id = s.getInt("id");
        String[] text = {"store_name", "store_comment", "coordinate", "wide_image", "small_image", "store_summary",
                "store_detail", "city", "store_flash_news", "facebook_url", "website_url", "facebook_share_flg",
                "PINCODE_use_number", "store_message", "user_image", "user_wide_image", "user_description",
                "last_updated_date", "inserted_date", "show_top", "must_place", "feature_title", "geo_title",
                "geo_message", "nearby_message"};
        for (String k : text) o.put(k, s.optString(k, ""));
        o.put("id", String.valueOf(id));
        o.put("application_id", String.valueOf(c.appId));
        o.put("category_id", String.valueOf(s.optInt("category_id")));
        o.put("area_id", String.valueOf(s.optInt("area_id")));
        o.put("wifi_flg", String.valueOf(s.optInt("wifi_flg")));
        o.put("feature_id", String.valueOf(s.optInt("feature_id")));
        o.put("feature_type", String.valueOf(s.optInt("feature_type")));
        o.put("disp_priority", String.valueOf(s.optInt("disp_priority")));
        o.put("store_hidden_flg", String.valueOf(s.optInt("store_hidden_flg")));
        o.put("priority", s.optInt("priority"));
        o.put("geo_radius", s.optInt("geo_radius"));
        o.put("geo_type", s.optInt("geo_type"));
        o.put("is_nearby", s.optInt("is_nearby"));
        o.put("average_rank", averageRank(c, id));
        JSONObject cp = validCoupon(c, id);
        if (cp != null) {
            o.put("coupon_flg", "1");
            o.put("coupon_id", String.valueOf(cp.getInt("id")));
            o.put("coupon_image", cp.getString("coupon_image"));
            o.put("coupon_info", cp.getString("coupon_info"));
            o.put("coupon_info_to_show", cp.optString("coupon_info_to_show"));
            o.put("pin_code", cp.getString("pin_code"));
            o.put("expire_date", cp.getString("expire_date"));
            o.put("point", String.valueOf(cp.getInt("point")));
        } else {
            o.put("coupon_flg", "0");
            o.put("coupon_id", JSONObject.NULL);
            o.put("coupon_image", "");
            o.put("coupon_info", "");
            o.put("coupon_info_to_show", "");
            o.put("pin_code", "");
            o.put("expire_date", "");
            o.put("point", "0");
        }
        if (withChildren) {
            JSONArray gifts = new JSONArray();
            for (int i = 0; i < c.gifts.length(); i++)
                if (c.gifts.getJSONObject(i).optInt("store_id") == id) gifts.put(giftJson(c, c.gifts.getJSONObject(i), imageBase));
            o.put("gift", gifts);
            JSONArray comments = new JSONArray();
            for (int i = 0; i < c.comments.length(); i++)
                if (c.comments.getJSONObject(i).optInt("store_id") == id) comments.put(commentJson(c, c.comments.getJSONObject(i)));
            o.put("lst_comment", comments);
        }
        return o;
    }

    /** list_lcostore_update.php: stores changed after lastUpdate, and stores deleted after it. */
    synchronized JSONObject storeUpdate(String appId, String lastUpdate, String imageBase) throws JSONException {
        City c = cityOrNull(appId);
        if (c == null) return fail("unknown app");
        JSONArray list = new JSONArray();
        for (int i = 0; i < c.stores.length(); i++) {
            JSONObject s = c.stores.getJSONObject(i);
            String changed = s.optString("last_updated_date");
            JSONObject cp = validCoupon(c, s.getInt("id"));
            if (cp != null && cp.optString("updated_date").compareTo(changed) > 0) changed = cp.optString("updated_date");
            if (changedSince(changed, lastUpdate)) list.put(storeJson(c, s, true, imageBase));
        }
        JSONArray deleted = new JSONArray();
        for (int i = 0; i < c.deletedStores.length(); i++) {
            JSONObject d = c.deletedStores.getJSONObject(i);
            if (changedSince(d.optString("deleted_date"), lastUpdate)) deleted.put(String.valueOf(d.getInt("id")));
        }
        JSONObject o = status("OK");
        o.put("download_date", now());
        o.put("delete_stores", deleted);
        o.put("lco_store", list);
        return o;
    }

    // ---------------------------------------------------------------- categories, areas, features, country

    JSONArray categoriesArray(City c, String lastUpdate, String imageBase) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < c.categories.length(); i++) {
            JSONObject cat = c.categories.getJSONObject(i);
            if (!changedSince(cat.optString("updated_date"), lastUpdate)) continue;
            JSONObject o = new JSONObject();
            o.put("id", String.valueOf(cat.getInt("id")));
            o.put("name", cat.getString("name"));
            o.put("wide_image", cat.optString("wide_image"));
            o.put("icon", cat.getString("icon"));
            o.put("parent_id", cat.isNull("parent_id") ? JSONObject.NULL : String.valueOf(cat.getInt("parent_id")));
            o.put("application_id", String.valueOf(c.appId));
            o.put("sort_priority", String.valueOf(cat.optInt("sort_priority", 1000)));
            o.put("updated_date", cat.optString("updated_date"));
            arr.put(o);
        }
        return arr;
    }

    synchronized JSONObject listCategories(String appId, String lastUpdate) throws JSONException {
        City c = cityOrNull(appId);
        if (c == null) return fail("unknown app");
        return status("OK").put("list_categories", categoriesArray(c, lastUpdate, ""));
    }

    JSONArray areasArray(City c, String lastUpdate) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < c.areas.length(); i++) {
            JSONObject a = c.areas.getJSONObject(i);
            if (!changedSince(a.optString("updated_date"), lastUpdate)) continue;
            arr.put(new JSONObject().put("id", String.valueOf(a.getInt("id"))).put("area_name", a.getString("area_name"))
                    .put("coordinate", a.getString("coordinate")).put("application_id", String.valueOf(c.appId)));
        }
        return arr;
    }

    synchronized JSONArray listSpots(String appId, String lastUpdate) throws JSONException {
        City c = cityOrNull(appId);
        return c == null ? new JSONArray() : areasArray(c, lastUpdate);
    }

    JSONArray featuresArray(City c) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < c.features.length(); i++) {
            JSONObject f = c.features.getJSONObject(i);
            JSONObject o = copy(f);
            o.put("feature_id", String.valueOf(f.getInt("feature_id")));
            o.put("application_id", String.valueOf(c.appId));
            arr.put(o);
        }
        return arr;
    }

    synchronized JSONObject listFeatures(String appId) throws JSONException {
        City c = cityOrNull(appId);
        if (c == null) return fail("unknown app");
        return status("OK").put("features", featuresArray(c));
    }

    JSONArray countryArray(City c) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < c.country.length(); i++) {
            JSONObject e = c.country.getJSONObject(i);
            arr.put(new JSONObject().put("id", String.valueOf(e.getInt("id"))).put("code", e.getString("code"))
                    .put("name", e.getString("name")).put("description", e.getString("description"))
                    .put("parent_id", e.getString("parent_id")).put("application_id", String.valueOf(c.appId)));
        }
        return arr;
    }

    synchronized JSONObject countryInfo(String appId) throws JSONException {
        City c = cityOrNull(appId);
        if (c == null) return fail("unknown application_id");
        return status("OK").put("country_information", countryArray(c));
    }

    // ---------------------------------------------------------------- wishes and ranking

    /** wish_count.php: the device's wishes (bookmarks) per store; flag 0 withdraws them. */
    synchronized JSONObject wish(String uuid, String storeIds, String flag) throws JSONException {
        int n = 0;
        for (String id : storeIds.split(",")) {
            int storeId = toInt(id, -1);
            if (storeId < 0 || cityOfStore(storeId) == null) continue;
            String key = (uuid.isEmpty() ? "anonymous" : uuid) + ":" + storeId;
            if ("0".equals(flag)) {
                if (wishes.remove(key)) n++;
            } else if (wishes.add(key)) {
                n++;
            }
        }
        return status(n > 0 || storeIds.isEmpty() ? "OK" : "NG").put("count", n);
    }

    synchronized JSONObject ranking(String appId) throws JSONException {
        City c = cityOrNull(appId);
        if (c == null) return fail("unknown app");
        return rankingOf(c);
    }

    JSONObject rankingOf(City c) throws JSONException {
        final Map<Integer, Integer> count = new HashMap<Integer, Integer>();
        for (int i = 0; i < c.wishes.length(); i++)
            count.put(c.wishes.getJSONObject(i).getInt("store_id"), c.wishes.getJSONObject(i).getInt("count"));
        for (String w : wishes) {
            int storeId = Integer.parseInt(w.substring(w.lastIndexOf(':') + 1));
            if (count.containsKey(storeId) || find(c.stores, "id", storeId) != null)
                count.put(storeId, (count.containsKey(storeId) ? count.get(storeId) : 0) + 1);
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < c.stores.length(); i++) {
            JSONObject s = c.stores.getJSONObject(i);
            Integer n = count.get(s.getInt("id"));
            if (s.optInt("store_hidden_flg") == 0 && n != null && n > 0) ids.add(s.getInt("id"));
        }
        Collections.sort(ids, (a, b) -> count.get(b) - count.get(a) != 0 ? count.get(b) - count.get(a) : a - b);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < ids.size() && i < 50; i++)
            arr.put(new JSONObject().put("rank", String.valueOf(i + 1)).put("store_id", String.valueOf(ids.get(i)))
                    .put("wish_count", String.valueOf(count.get(ids.get(i)))));
        return status("OK").put("wish", arr);
    }

    // ---------------------------------------------------------------- coupons

    /** coupon_count.php with a {"coupon_count":[...]} body: coupon view clicks. */
    synchronized JSONObject couponCount(String json) throws JSONException {
        JSONObject body;
        try {
            body = new JSONObject(json);
        } catch (JSONException e) {
            return fail("body is not JSON");
        }
        JSONArray arr = body.optJSONArray("coupon_count");
        if (arr == null) return fail("coupon_count missing");
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null || cityOfStore(toInt(r.optString("store_id"), -1)) == null) continue;
            couponClicks.add(r);
            n++;
        }
        return status("OK").put("count", n).put("total", couponClicks.size());
    }

    /** coupon_count.php with coupon_ids=a,b,c: coupons used on the device. */
    synchronized JSONObject couponUse(String ids, String uuid) throws JSONException {
        int n = 0;
        for (String id : ids.split(",")) {
            int couponId = toInt(id, -1);
            if (findCoupon(couponId) == null) continue;
            couponUses.add(new JSONObject().put("coupon_id", couponId).put("uuid", uuid).put("used_date", now()));
            n++;
        }
        return status(n > 0 ? "OK" : "NG").put("count", n);
    }

    JSONObject findCoupon(int couponId) {
        for (City c : cities.values()) {
            JSONObject cp = find(c.coupons, "id", couponId);
            if (cp != null) return cp;
        }
        return null;
    }

    /** get_coupon.php: the store's coupon, or "" when it is not newer than lastUpdate. */
    synchronized JSONObject getCoupon(String storeId, String lastUpdate) throws JSONException {
        int id = toInt(storeId, -1);
        City c = cityOfStore(id);
        JSONObject o = status("OK");
        JSONObject cp = c == null ? null : validCoupon(c, id);
        if (cp == null || !changedSince(cp.optString("updated_date"), lastUpdate)) {
            o.put("Coupon_data", "");
            return o;
        }
        JSONObject d = new JSONObject();
        d.put("id", cp.getInt("id"));
        d.put("store_id", String.valueOf(id));
        d.put("coupon_image", cp.getString("coupon_image"));
        d.put("coupon_info", cp.getString("coupon_info"));
        d.put("coupon_info_to_show", cp.optString("coupon_info_to_show"));
        d.put("expire_date", cp.getString("expire_date"));
        d.put("pin_code", cp.getString("pin_code"));
        d.put("point", cp.getInt("point"));
        d.put("inserted_date", cp.getString("inserted_date"));
        d.put("updated_date", cp.getString("updated_date"));
        o.put("Coupon_data", d.toString());
        return o;
    }

    JSONArray couponsArray(City c) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < c.coupons.length(); i++) {
            JSONObject cp = c.coupons.getJSONObject(i);
            JSONObject o = copy(cp);
            o.put("store_id", String.valueOf(cp.getInt("store_id")));
            arr.put(o);
        }
        return arr;
    }

    // ---------------------------------------------------------------- gifts

    synchronized JSONObject listGifts(String appId, String imageBase) throws JSONException {
        City c = cityOrNull(appId);
        if (c == null) return fail("unknown app");
        JSONArray arr = new JSONArray();
        for (int i = 0; i < c.gifts.length(); i++) arr.put(giftJson(c, c.gifts.getJSONObject(i), imageBase));
        return status("OK").put("Gift", arr).put("list_gift", arr);
    }

    JSONObject findGift(int giftId) {
        for (City c : cities.values()) {
            JSONObject g = find(c.gifts, "id", giftId);
            if (g != null) return g;
        }
        return null;
    }

    // ---------------------------------------------------------------- comments

    synchronized JSONObject getComments(String appId, String storeId) throws JSONException {
        int id = toInt(storeId, -1);
        City c = cityOfStore(id);
        if (c == null) return fail("unknown store");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < c.comments.length(); i++)
            if (c.comments.getJSONObject(i).optInt("store_id") == id) list.add(c.comments.getJSONObject(i));
        Collections.sort(list, (a, b) -> b.optString("updated_date").compareTo(a.optString("updated_date")));
        JSONArray arr = new JSONArray();
        for (JSONObject cm : list) arr.put(commentJson(c, cm));
        return status("OK").put("average_rank", averageRank(c, id)).put("lst_comment", arr);
    }

    /** add_comment.php: stores the comment (and its image), recounts the store's average rank. */
    synchronized JSONObject addComment(String storeId, String user, String comment, String rank, String recommend,
                                       String shareFlag, byte[] image, String imageFileName) throws JSONException {
        int id = toInt(storeId, -1);
        City c = cityOfStore(id);
        if (c == null) return fail("unknown store");
        if (comment.trim().isEmpty() && toInt(rank, 0) <= 0) return fail("empty comment");
        String date = now();
        int commentId = nextCommentId++;
        String imageName = "";
        if (image != null && image.length > 0) {
            String ext = imageFileName != null && imageFileName.lastIndexOf('.') > 0
                    ? imageFileName.substring(imageFileName.lastIndexOf('.')) : ".jpg";
            imageName = "comment_" + commentId + ext;
            uploadedImages.put(imageName, image);
        }
        JSONObject cm = new JSONObject();
        cm.put("comment_id", commentId);
        cm.put("store_id", id);
        cm.put("share_flg", toInt(shareFlag, 0));
        cm.put("comments", comment);
        cm.put("user_id", toInt(user, 0));
        cm.put("rank", Math.max(0, Math.min(5, toInt(rank, 0))));
        cm.put("recommend_flg", toInt(recommend, 0));
        cm.put("comment_image", imageName);
        cm.put("inserted_date", date);
        cm.put("updated_date", date);
        c.comments.put(cm);
        find(c.stores, "id", id).put("last_updated_date", date);
        JSONObject o = status("OK");
        o.put("comment_id", commentId);
        o.put("average_rank", averageRank(c, id));
        o.put("image_name", imageName);
        o.put("updated_date", date);
        o.put("update_date", date);
        return o;
    }

    // ---------------------------------------------------------------- accounts and points

    int balance(int accountId) {
        Integer start = startPoints.get(accountId);
        int p = start == null ? 0 : start;
        for (JSONObject e : pointLog)
            if (e.optInt("user_id") == accountId) p += e.optInt("point");
        return p;
    }

    /** regist_account.php: the same account (fbtw + account) always gets the same id. */
    synchronized JSONObject registAccount(Map<String, String> p) throws JSONException {
        String account = p.getOrDefault("account", "");
        String fbtw = p.getOrDefault("fbtw", "1");
        if (account.isEmpty()) return fail("account missing");
        JSONObject found = null;
        for (JSONObject a : accounts.values())
            if (account.equals(a.optString("account")) && fbtw.equals(a.optString("fbtw"))) found = a;
        if (found == null) {
            found = new JSONObject().put("id", nextAccountId++).put("account", account).put("fbtw", fbtw)
                    .put("registed_date", now());
            accounts.put(found.getInt("id"), found);
        }
        for (String k : new String[] {"name", "email", "birthday", "avatar", "place", "gender", "language",
                "android_uuid", "application_id", "access_token"})
            if (p.containsKey(k)) found.put(k, p.get(k));
        found.put("login_date", now());
        int id = found.getInt("id");
        return status("OK").put("Account Id", id).put("account_id", id).put("Total_point", balance(id));
    }

    synchronized JSONObject getPoint(String userId) throws JSONException {
        int id = toInt(userId, 0);
        if (!accounts.containsKey(id)) return fail("unknown user").put("Total_point", 0);
        int b = balance(id);
        return status("OK").put("user_id", id).put("Total_point", b).put("point", b).put("remaining_point", b);
    }

    /** add_point.php: the coupon's points, once per user and coupon, while the coupon is valid. */
    synchronized JSONObject addPoint(String userId, String couponId) throws JSONException {
        int uid = toInt(userId, 0);
        int cid = toInt(couponId, -1);
        if (!accounts.containsKey(uid)) return fail("unknown user");
        JSONObject cp = findCoupon(cid);
        if (cp == null) return fail("unknown coupon");
        if (cp.optString("expire_date").compareTo(today()) < 0) return fail("coupon expired").put("Total_point", balance(uid));
        for (JSONObject e : pointLog)
            if (e.optInt("user_id") == uid && e.optInt("coupon_id", -1) == cid)
                return fail("coupon already used").put("Total_point", balance(uid));
        pointLog.add(new JSONObject().put("user_id", uid).put("coupon_id", cid).put("point", cp.getInt("point")).put("date", now()));
        couponUses.add(new JSONObject().put("coupon_id", cid).put("user_id", uid).put("used_date", now()));
        return status("OK").put("point", cp.getInt("point")).put("Total_point", balance(uid));
    }

    /** use_point.php: redeems a gift when the balance covers it. */
    synchronized JSONObject usePoint(String userId, String giftId, String app) throws JSONException {
        int uid = toInt(userId, 0);
        if (!accounts.containsKey(uid)) return fail("unknown user");
        JSONObject g = findGift(toInt(giftId, -1));
        if (g == null) return fail("unknown gift");
        int cost = g.getInt("point");
        if (balance(uid) < cost) return fail("not enough points").put("Total_point", balance(uid));
        pointLog.add(new JSONObject().put("user_id", uid).put("gift_id", g.getInt("id")).put("point", -cost)
                .put("app", app).put("date", now()));
        return status("OK").put("Total_point", balance(uid));
    }

    // ---------------------------------------------------------------- feedback, news, devices, logs

    synchronized JSONObject feedback(Map<String, String> p) throws JSONException {
        String answer = p.getOrDefault("answer", "");
        if (answer.isEmpty()) return fail("answer missing");
        JSONObject f = new JSONObject().put("app", p.getOrDefault("app", "")).put("user_id", p.getOrDefault("user_id", ""))
                .put("answer", answer).put("date", now());
        feedback.add(f);
        return status("OK").put("feedback_id", feedback.size());
    }

    synchronized JSONObject news(String lang) throws JSONException {
        String l = "002".equals(lang) ? "002" : "001";
        StringBuilder sb = new StringBuilder();
        for (int i = news.length() - 1; i >= 0; i--) {
            JSONObject n = news.getJSONObject(i);
            if (sb.length() > 0) sb.append("<br><br>");
            sb.append(n.getString("date")).append("<br>").append(n.getString(l));
        }
        return status("OK").put("lang", l).put("content", sb.toString());
    }

    synchronized String registerDevice(Map<String, String> p) throws JSONException {
        String regId = first(p, "registration_id", "regId", "reg_id", "device_token", "gcm_id");
        String uuid = first(p, "uuid", "android_uuid", "device_id");
        String key = !uuid.isEmpty() ? uuid : regId;
        if (key.isEmpty()) return "NG";
        JSONObject d = new JSONObject(p);
        d.put("registed_date", now());
        devices.put(key, d);
        return "OK";
    }

    synchronized String pushClick(Map<String, String> p) throws JSONException {
        if (toInt(p.getOrDefault("push_notification_id", ""), 0) == 0) return "NG";
        JSONObject d = new JSONObject(p);
        d.put("date", now());
        pushClicks.add(d);
        return "OK";
    }

    /** The log posts: {"device_id","vendor","platform","records":[...]} as JSON, or records as a form field. */
    synchronized JSONObject log(String kind, String body, Map<String, String> p) throws JSONException {
        JSONObject in;
        try {
            in = new JSONObject(body);
        } catch (JSONException e) {
            in = new JSONObject(p);
            String r = first(p, "records", "data", "json");
            if (!r.isEmpty()) {
                try {
                    in.put("records", new JSONArray(r));
                } catch (JSONException e2) {
                    return fail("records is not a JSON array");
                }
            }
        }
        JSONArray records = in.optJSONArray("records");
        if (records == null) return fail("records missing");
        List<JSONObject> list = logs.get(kind);
        if (list == null) logs.put(kind, list = new ArrayList<JSONObject>());
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r == null) continue;
            r.put("device_id", in.optString("device_id", p.getOrDefault("uuid", "")));
            r.put("vendor", in.optString("vendor"));
            r.put("platform", in.optString("platform"));
            list.add(r);
        }
        return status("OK").put("stored", records.length()).put("total", list.size());
    }

    static String first(Map<String, String> p, String... keys) {
        for (String k : keys)
            if (p.containsKey(k) && !p.get(k).isEmpty()) return p.get(k);
        return "";
    }

    // ---------------------------------------------------------------- zips

    static final String[] CITY_FILES = {"list_category", "list_defaultstore", "list_countryinfo", "list_spot",
            "list_coupon", "list_snsstore", "get_general", "gift", "comments", "list_feature", "list_ranking"};

    /**
     * The city data zip: the eleven files CityUnzipTask and DataSyncer read, as .json entries, then
     * the stores' pictures in lco_store/stores/ and the guide map in mrt/, each folder entry before
     * its files, as the app's ZipExtractor makes folders from folder entries.
     */
    synchronized byte[] cityZip(City c, String imageBase) throws JSONException, IOException {
        Map<String, String> files = new LinkedHashMap<String, String>();
        files.put("list_category", categoriesArray(c, "", imageBase).toString());
        JSONArray stores = new JSONArray();
        for (int i = 0; i < c.stores.length(); i++) stores.put(storeJson(c, c.stores.getJSONObject(i), false, imageBase));
        files.put("list_defaultstore", new JSONObject().put("lco_store", stores).toString());
        files.put("list_countryinfo", new JSONObject().put("country_information", countryArray(c)).toString());
        files.put("list_spot", areasArray(c, "").toString());
        files.put("list_coupon", new JSONObject().put("lst_coupon", couponsArray(c)).toString());
        files.put("list_snsstore", new JSONObject().put("sns_store", c.snsStores).toString());
        files.put("get_general", new JSONObject().put("general", c.general).toString());
        JSONArray gifts = new JSONArray();
        for (int i = 0; i < c.gifts.length(); i++) gifts.put(giftJson(c, c.gifts.getJSONObject(i), imageBase));
        files.put("gift", new JSONObject().put("list_gift", gifts).toString());
        JSONArray comments = new JSONArray();
        for (int i = 0; i < c.comments.length(); i++) comments.put(commentJson(c, c.comments.getJSONObject(i)));
        files.put("comments", new JSONObject().put("lst_comment", comments).toString());
        files.put("list_feature", new JSONObject().put("features", featuresArray(c)).toString());
        files.put("list_ranking", rankingOf(c).toString());
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        for (Map.Entry<String, String> e : files.entrySet())
            entries.put(e.getKey() + ".json", e.getValue().getBytes(StandardCharsets.UTF_8));
        entries.put("lco_store/", null);
        entries.put("lco_store/stores/", null);
        for (int i = 0; i < c.stores.length(); i++) {
            for (String name : c.stores.getJSONObject(i).optString("small_image").split(",")) {
                byte[] picture = image(name);
                if (picture != null) entries.put("lco_store/stores/" + name, picture);
            }
        }
        byte[] guideMap = image(c.guideMap);
        if (guideMap != null) {
            entries.put("mrt/", null);
            entries.put("mrt/" + c.guideMap, guideMap);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() != null) zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** android_country_icon_data.zip: every city's application_icon image. */
    synchronized byte[] countryIconZip() throws IOException {
        Set<String> icons = new LinkedHashSet<String>();
        for (City c : cities.values()) icons.add(c.app.optString("application_icon"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String icon : icons) {
                byte[] b = image(icon);
                if (b == null) continue;
                zip.putNextEntry(new ZipEntry(icon));
                zip.write(b);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- files

    /** An image by name: uploaded ones first, then data/images (name with or without extension). */
    synchronized byte[] image(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("..")) return null;
        if (uploadedImages.containsKey(name)) return uploadedImages.get(name);
        for (String n : uploadedImages.keySet())
            if (n.substring(0, n.lastIndexOf('.')).equals(name)) return uploadedImages.get(n);
        File dir = new File(dataDir, "images");
        File f = new File(dir, name);
        if (!f.isFile()) f = new File(dir, name + ".png");
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    byte[] pdf(String relPath) throws IOException {
        if (relPath.contains("..")) return null;
        File f = new File(new File(dataDir, "pdf"), relPath);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** An offline map package file of a city's skobbler_mapcode: small generated bytes. */
    byte[] mapFile(String fileName) {
        String[] exts = {".ngi.dat", ".ngi", ".skm", ".txg"};
        for (String ext : exts) {
            if (!fileName.endsWith(ext)) continue;
            String code = fileName.substring(0, fileName.length() - ext.length());
            if (!mapCodes().contains(code)) return null;
            int size = ext.equals(".skm") ? 4096 : ext.equals(".txg") ? 2048 : ext.equals(".ngi") ? 1024 : 512;
            byte[] head = ("SKSTANDIN " + code + ext + "\n").getBytes(StandardCharsets.US_ASCII);
            byte[] b = new byte[size];
            System.arraycopy(head, 0, b, 0, head.length);
            long seed = (code + ext).hashCode();
            for (int i = head.length; i < size; i++) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                b[i] = (byte) (seed >>> 56);
            }
            return b;
        }
        return null;
    }
}
