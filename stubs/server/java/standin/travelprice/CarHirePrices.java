/*
 * Stand-in for the car hire part of the travel-price API at partners.api.skyscanner.net:
 * apiservices/carhire/liveprices/v2. A search creates a session (201, poll URL in the Location
 * header, ending in "&deltaExcludeWebsites="); polls report each rental website's progress and
 * send every car once, leaving out the websites named in deltaExcludeWebsites. Offers, websites,
 * driver-age rules and one-way fees come from cars.json.
 */
package standin.travelprice;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.travelprice.TravelPriceServer.Request;
import standin.travelprice.TravelPriceServer.Response;

final class CarHirePrices {

    private final TravelData data;
    private final Map<String, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Session>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Session> eldest) {
            return size() > 300;
        }
    });

    CarHirePrices(TravelData data) {
        this.data = data;
    }

    Response livePrices(Request r, List<String> rest) throws JSONException {
        if (rest.size() == 1) {
            Session s = sessions.get(rest.get(0));
            if (s == null) {
                return Response.empty(410);
            }
            Set<String> excluded = new HashSet<String>();
            for (String id : r.param("deltaExcludeWebsites", "").split(",")) {
                if (id.trim().length() > 0) {
                    excluded.add(id.trim());
                }
            }
            return Response.json(200, s.poll(excluded));
        }
        // {market}/{currency}/{locale}/{pickup}/{dropoff}/{pickupdatetime}/{dropoffdatetime}/{driverage},
        // or the same without {currency} (then the currency parameter, else yen)
        String currencyCode;
        List<String> p;
        if (rest.size() == 8) {
            currencyCode = rest.get(1);
            p = rest.subList(2, 8);
        } else if (rest.size() == 7) {
            currencyCode = r.param("currency", "JPY");
            p = rest.subList(1, 7);
        } else {
            return Response.error(400, "expected {market}/{currency}/{locale}/{pickupplace}/{dropoffplace}/"
                    + "{pickupdatetime}/{dropoffdatetime}/{driverage}");
        }
        Session s = new Session();
        s.apiKey = r.apiKey();
        s.currencyCode = currencyCode.toUpperCase(Locale.ROOT);
        s.currency = data.currency(s.currencyCode);
        s.ja = TravelData.isJapanese(p.get(0));
        if (s.currency == null) {
            return Response.error(400, "unknown currency " + currencyCode);
        }
        List<JSONObject> pickup = data.airportsOf(p.get(1));
        List<JSONObject> dropoff = data.airportsOf(p.get(2));
        if (pickup.isEmpty() || dropoff.isEmpty()) {
            return Response.error(400, "unknown pickupplace or dropoffplace");
        }
        try {
            s.pickupTime = LocalDateTime.parse(p.get(3));
            s.dropoffTime = LocalDateTime.parse(p.get(4));
            s.driverAge = Integer.parseInt(p.get(5).trim());
        } catch (Exception e) {
            return Response.error(400, "datetimes must be yyyy-MM-ddTHH:mm and driverage a number");
        }
        LocalDateTime nowThere = LocalDateTime.now(ZoneOffset.ofHours(pickup.get(0).getInt("utc_offset")));
        if (s.pickupTime.isBefore(nowThere) || !s.dropoffTime.isAfter(s.pickupTime)) {
            return Response.error(400, "pickup is past or dropoff is not after it");
        }
        long minutes = Duration.between(s.pickupTime, s.dropoffTime).toMinutes();
        s.days = (int) Math.max(1, (minutes + 1439) / 1440);
        s.oneWay = !pickup.containsAll(dropoff) || !dropoff.containsAll(pickup);
        s.key = UUID.randomUUID().toString().replace("-", "");
        s.search(pickup, dropoff);
        sessions.put(s.key, s);
        Response created = Response.json(201, s.reply(Collections.<String>emptySet()));
        created.location = TravelPriceServer.BASE + "/apiservices/carhire/liveprices/v2/" + s.key + "?apiKey=" + s.apiKey
                + "&deltaExcludeWebsites=";
        return created;
    }

    /** Text for the page a car's deeplink opens; null when unknown. */
    String describeCar(String key, int index) {
        Session s = sessions.get(key);
        if (s == null || index < 0 || index >= s.cars.size()) {
            return null;
        }
        JSONObject car = s.cars.get(index);
        JSONObject site = data.websites.get(car.optString("website_id"));
        return site.optString("name") + ": " + car.optString("vehicle") + ", " + s.pickupTime + " to " + s.dropoffTime
                + " (" + s.days + " days), total " + car.optDouble("price_all_days") + " " + s.currencyCode;
    }

    private final class Session {
        String key;
        String apiKey;
        String currencyCode;
        JSONObject currency;
        boolean ja;
        LocalDateTime pickupTime;
        LocalDateTime dropoffTime;
        int driverAge;
        int days;
        boolean oneWay;
        int polls;
        final Set<String> siteIds = new LinkedHashSet<String>();
        final List<JSONObject> cars = new ArrayList<JSONObject>();
        final Set<Integer> sent = new HashSet<Integer>();

        void search(List<JSONObject> pickup, List<JSONObject> dropoff) throws JSONException {
            for (JSONObject offer : data.carOffers) {
                List<String> locations = new ArrayList<String>();
                JSONArray l = offer.getJSONArray("locations");
                for (int i = 0; i < l.length(); i++) {
                    locations.add(l.getString(i));
                }
                JSONObject from = null;
                for (JSONObject a : pickup) {
                    if (from == null && locations.contains(a.getString("code"))) {
                        from = a;
                    }
                }
                if (from == null) {
                    continue;
                }
                JSONObject site = data.websites.get(offer.getString("website"));
                siteIds.add(site.getString("id"));
                if (driverAge < site.getInt("min_age") || driverAge > site.getInt("max_age")) {
                    continue;
                }
                JSONObject to = from;
                if (oneWay) {
                    to = null;
                    for (JSONObject a : dropoff) {
                        if (to == null && locations.contains(a.getString("code"))) {
                            to = a;
                        }
                    }
                    if (to == null || !site.getBoolean("one_way")) {
                        continue;
                    }
                }
                double yen = days * offer.getDouble("price_per_day");
                if (driverAge < site.getInt("young_age")) {
                    yen += days * site.getDouble("young_fee_per_day");
                }
                if (oneWay) {
                    yen += site.getDouble("one_way_fee");
                }
                int index = cars.size();
                JSONObject car = new JSONObject().put("vehicle", offer.getString("vehicle"))
                        .put("car_class_id", offer.getInt("car_class_id")).put("seats", offer.getInt("seats"))
                        .put("doors", offer.getInt("doors")).put("bags", offer.getInt("bags"))
                        .put("manual", offer.getBoolean("manual")).put("air_conditioning", offer.getBoolean("air_conditioning"))
                        .put("price_all_days", TravelData.convert(yen, currency))
                        .put("website_id", site.getString("id"))
                        .put("image_id", data.carImageIds.get(offer.getString("image")))
                        .put("pick_up_address", TravelData.name(from, ja)).put("drop_off_address", TravelData.name(to, ja))
                        .put("deeplink_url", TravelPriceServer.BASE + "/deeplink/car/" + key + "/" + index)
                        .put("mileage", "unlimited").put("fuel_policy", "full_to_full");
                cars.add(car);
            }
        }

        private boolean ready(String siteId) {
            return data.websites.get(siteId).optInt("delay_polls") <= polls;
        }

        synchronized JSONObject poll(Set<String> excluded) throws JSONException {
            polls++;
            return reply(excluded);
        }

        /** Websites not excluded with their progress, and the cars of finished websites not sent before. */
        synchronized JSONObject reply(Set<String> excluded) throws JSONException {
            JSONArray websites = new JSONArray();
            for (String id : siteIds) {
                if (excluded.contains(id)) {
                    continue;
                }
                JSONObject site = data.websites.get(id);
                websites.put(new JSONObject().put("id", id).put("name", site.getString("name"))
                        .put("image_url", TravelPriceServer.BASE + "/images/websites/" + id + ".png")
                        .put("in_progress", !ready(id)).put("optimised_for_mobile", true));
            }
            JSONArray carJson = new JSONArray();
            Set<Integer> imageIds = new LinkedHashSet<Integer>();
            for (int i = 0; i < cars.size(); i++) {
                JSONObject car = cars.get(i);
                String site = car.getString("website_id");
                if (sent.contains(i) || excluded.contains(site) || !ready(site)) {
                    continue;
                }
                sent.add(i);
                carJson.put(car);
                imageIds.add(car.getInt("image_id"));
            }
            JSONArray images = new JSONArray();
            for (Map.Entry<String, Integer> e : data.carImageIds.entrySet()) {
                if (imageIds.contains(e.getValue())) {
                    images.put(new JSONObject().put("id", e.getValue())
                            .put("url", TravelPriceServer.BASE + "/images/cars/" + e.getKey() + ".png"));
                }
            }
            JSONArray classes = new JSONArray();
            for (Map.Entry<Integer, String> e : data.carClasses.entrySet()) {
                classes.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
            }
            return new JSONObject().put("query", new JSONObject().put("currency", currencyCode)
                            .put("pickup_date_time", pickupTime.toString()).put("dropoff_date_time", dropoffTime.toString())
                            .put("driver_age", driverAge).put("days", days))
                    .put("websites", websites).put("cars", carJson).put("images", images).put("car_classes", classes);
        }
    }
}
