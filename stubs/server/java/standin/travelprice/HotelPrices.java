/*
 * Stand-in for the hotel part of the travel-price API at partners.api.skyscanner.net: hotel
 * autosuggest (apiservices/hotels/autosuggest/v2), hotel live prices (apiservices/hotels/
 * liveprices/v2) and hotel live details (apiservices/hotels/livedetails/v2). Live prices and
 * details are sessions: the creating answer carries the poll URL in a Location header beside a
 * 201 body, and later polls fill in the agents' prices until the status is COMPLETE. Hotels,
 * rooms, amenities, reviews and agent mark-ups come from hotels.json.
 */
package standin.travelprice;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

final class HotelPrices {

    /** Hotels this close to a searched city's centre are in its results. */
    private static final double CITY_RADIUS_KM = 12;
    /** Towns this close to a city found by name are suggested with it. */
    private static final double NEARBY_KM = 80;
    private static final String IMAGE_HOST = TravelPriceServer.HOST + "/images/hotels/";

    private final TravelData data;
    private final Map<String, Search> searches = Collections.synchronizedMap(new LinkedHashMap<String, Search>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Search> eldest) {
            return size() > 300;
        }
    });
    private final Map<String, Details> details = Collections.synchronizedMap(new LinkedHashMap<String, Details>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Details> eldest) {
            return size() > 300;
        }
    });

    HotelPrices(TravelData data) {
        this.data = data;
    }

    // ---------------------------------------------------------------- autosuggest

    Response autosuggest(Request r, List<String> rest) throws JSONException {
        String locale = rest.size() >= 3 ? rest.get(2) : r.param("locale", "en-GB");
        boolean ja = TravelData.isJapanese(locale);
        String query = rest.size() >= 4 ? rest.get(3) : r.param("query", "");
        String q = query.trim().toLowerCase(Locale.ROOT);
        JSONArray results = new JSONArray();
        Set<String> parentCities = new LinkedHashSet<String>();
        if (q.length() > 0) {
            Set<String> cityHits = new LinkedHashSet<String>();
            for (JSONObject c : data.cities.values()) {
                JSONObject country = data.countryOf(c);
                if (contains(c, q) || c.optString("region").toLowerCase(Locale.ROOT).contains(q) || contains(country, q)) {
                    cityHits.add(c.getString("code"));
                }
            }
            // towns with hotels within 80 km of a city asked for by name (e.g. Port Douglas for Cairns)
            for (String code : new ArrayList<String>(cityHits)) {
                for (JSONObject c : data.cities.values()) {
                    if (FlightPrices.distanceKm(data.cities.get(code), c) <= NEARBY_KM) {
                        cityHits.add(c.getString("code"));
                    }
                }
            }
            List<JSONObject> hotelHits = new ArrayList<JSONObject>();
            for (JSONObject h : data.hotels.values()) {
                if (h.getString("name").toLowerCase(Locale.ROOT).contains(q) || cityHits.contains(h.getString("city"))) {
                    hotelHits.add(h);
                }
            }
            for (String code : cityHits) {
                if (!hasHotels(code)) {
                    continue;
                }
                JSONObject c = data.cities.get(code);
                results.put(new JSONObject().put("individual_id", String.valueOf(c.getInt("entity_id")))
                        .put("display_name", TravelData.name(c, ja)).put("geo_type", ja ? "都市" : "City")
                        .put("is_bookable", true).put("parent_place_id", c.getInt("entity_id")));
                parentCities.add(code);
            }
            for (JSONObject h : hotelHits) {
                JSONObject c = data.cities.get(h.getString("city"));
                results.put(new JSONObject().put("individual_id", String.valueOf(h.getInt("hotel_id")))
                        .put("display_name", h.getString("name")).put("geo_type", ja ? "ホテル" : "Hotel")
                        .put("is_bookable", true).put("parent_place_id", c.getInt("entity_id")));
                parentCities.add(c.getString("code"));
            }
        }
        JSONArray places = new JSONArray();
        for (String code : parentCities) {
            JSONObject c = data.cities.get(code);
            places.put(new JSONObject().put("place_id", c.getInt("entity_id")).put("city_name", TravelData.name(c, ja))
                    .put("admin_level1", c.getString("region")).put("country_name", TravelData.name(data.countryOf(c), ja)));
        }
        return Response.json(200, new JSONObject().put("results", results).put("places", places));
    }

    private static boolean contains(JSONObject o, String q) {
        return o.optString("name").toLowerCase(Locale.ROOT).contains(q) || o.optString("name_ja").contains(q);
    }

    private boolean hasHotels(String cityCode) {
        for (JSONObject h : data.hotels.values()) {
            if (h.optString("city").equals(cityCode)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- live prices

    Response livePrices(Request r, List<String> rest) throws JSONException {
        if (rest.size() == 1) {
            Search s = searches.get(rest.get(0));
            if (s == null) {
                return Response.empty(410);
            }
            return Response.json(200, s.poll());
        }
        if (rest.size() < 8) {
            return Response.error(400, "expected {market}/{currency}/{locale}/{entityid}/{checkin}/{checkout}/{guests}/{rooms}");
        }
        Search s = new Search();
        s.apiKey = r.apiKey();
        s.currencyCode = rest.get(1).toUpperCase(Locale.ROOT);
        s.currency = data.currency(s.currencyCode);
        s.ja = TravelData.isJapanese(rest.get(2));
        if (s.currency == null) {
            return Response.error(400, "unknown currency " + s.currencyCode);
        }
        try {
            s.checkin = LocalDate.parse(rest.get(4));
            s.checkout = LocalDate.parse(rest.get(5));
            s.guests = Integer.parseInt(rest.get(6));
            s.rooms = Integer.parseInt(rest.get(7));
        } catch (Exception e) {
            return Response.error(400, "dates must be yyyy-MM-dd, guests and rooms numbers");
        }
        if (s.checkin.isBefore(LocalDate.now()) || !s.checkout.isAfter(s.checkin)) {
            return Response.error(400, "checkin is past or checkout is not after it");
        }
        if (s.guests < 1 || s.rooms < 1 || s.rooms > s.guests) {
            return Response.error(400, "guests and rooms out of range");
        }
        s.nights = (int) ChronoUnit.DAYS.between(s.checkin, s.checkout);
        List<JSONObject> asked = hotelsFor(rest.get(3));
        if (asked == null) {
            return Response.error(400, "unknown entity " + rest.get(3));
        }
        for (JSONObject h : asked) {
            Offer offer = offer(h, s);
            if (offer != null) {
                s.offers.put(h.getInt("hotel_id"), offer);
            }
        }
        s.key = UUID.randomUUID().toString().replace("-", "");
        searches.put(s.key, s);
        Response created = Response.json(201, s.snapshot());
        created.location = TravelPriceServer.BASE + "/apiservices/hotels/liveprices/v2/" + s.key + "?apiKey=" + s.apiKey;
        return created;
    }

    /** Hotels of a city entity (those near its centre) or the one hotel an id names; null when unknown. */
    private List<JSONObject> hotelsFor(String entityId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : data.cities.values()) {
            if (String.valueOf(c.optInt("entity_id")).equals(entityId) || c.optString("code").equalsIgnoreCase(entityId)) {
                for (JSONObject h : data.hotels.values()) {
                    if (h.optString("city").equals(c.optString("code")) || FlightPrices.distanceKm(c, h) <= CITY_RADIUS_KM) {
                        out.add(h);
                    }
                }
                return out;
            }
        }
        for (JSONObject h : data.hotels.values()) {
            if (String.valueOf(h.optInt("hotel_id")).equals(entityId)) {
                out.add(h);
                return out;
            }
        }
        return null;
    }

    /** The cheapest room type with enough rooms and beds, priced per agent; null when none fits. */
    private Offer offer(JSONObject hotel, Search s) throws JSONException {
        JSONObject best = null;
        for (JSONObject room : TravelData.list(hotel.getJSONArray("rooms"))) {
            if (room.getInt("count") >= s.rooms && room.getInt("max_guests") * s.rooms >= s.guests
                    && (best == null || room.getDouble("rate") < best.getDouble("rate"))) {
                best = room;
            }
        }
        if (best == null) {
            return null;
        }
        double yen = 0;
        for (LocalDate d = s.checkin; d.isBefore(s.checkout); d = d.plusDays(1)) {
            boolean weekend = d.getDayOfWeek() == DayOfWeek.FRIDAY || d.getDayOfWeek() == DayOfWeek.SATURDAY;
            yen += best.getDouble("rate") * (weekend ? hotel.getDouble("weekend_factor") : 1.0);
        }
        yen *= s.rooms;
        Offer o = new Offer();
        o.hotel = hotel;
        o.room = best;
        for (JSONObject agent : TravelData.list(hotel.getJSONArray("agents"))) {
            o.yen.put(agent.getInt("id"), (double) Math.round(yen * agent.getDouble("factor")));
            o.deeplinks.put(agent.getInt("id"), agent.getString("deeplink"));
        }
        return o;
    }

    private static final class Offer {
        JSONObject hotel;
        JSONObject room;
        final Map<Integer, Double> yen = new LinkedHashMap<Integer, Double>();
        final Map<Integer, String> deeplinks = new LinkedHashMap<Integer, String>();
    }

    private final class Search {
        String key;
        String apiKey;
        String currencyCode;
        JSONObject currency;
        boolean ja;
        LocalDate checkin;
        LocalDate checkout;
        int nights;
        int guests;
        int rooms;
        int polls;
        final Map<Integer, Offer> offers = new LinkedHashMap<Integer, Offer>();

        boolean ready(int agentId) {
            return data.hotelAgents.get(agentId).optInt("delay_polls") <= polls;
        }

        synchronized JSONObject poll() throws JSONException {
            polls++;
            return snapshot();
        }

        synchronized JSONObject snapshot() throws JSONException {
            JSONArray hotels = new JSONArray();
            JSONArray prices = new JSONArray();
            Set<Integer> agentIds = new LinkedHashSet<Integer>();
            Set<Integer> amenityIds = new LinkedHashSet<Integer>();
            boolean complete = true;
            for (Offer o : offers.values()) {
                hotels.put(hotelJson(o.hotel, false));
                amenityIds.addAll(ids(o.hotel.getJSONArray("amenities")));
                JSONArray agentPrices = agentPrices(o, this, false);
                if (agentPrices.length() > 0) {
                    prices.put(new JSONObject().put("id", o.hotel.getInt("hotel_id")).put("agent_prices", agentPrices));
                }
                for (int agentId : o.yen.keySet()) {
                    agentIds.add(agentId);
                    complete &= ready(agentId);
                }
            }
            return new JSONObject().put("status", complete ? "COMPLETE" : "PENDING")
                    .put("total_hotels", offers.size()).put("total_available_hotels", prices.length())
                    .put("hotels", hotels).put("hotels_prices", prices)
                    .put("agents", agentsJson(agentIds, this)).put("amenities", amenitiesJson(amenityIds, ja))
                    .put("image_host_url", IMAGE_HOST)
                    .put("urls", new JSONObject().put("hotel_details",
                            "/apiservices/hotels/livedetails/v2/details/" + key + "?apiKey=" + apiKey));
        }
    }

    private static List<Integer> ids(JSONArray array) throws JSONException {
        List<Integer> out = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getInt(i));
        }
        return out;
    }

    private JSONArray agentPrices(Offer o, Search s, boolean withRooms) throws JSONException {
        List<Integer> ready = new ArrayList<Integer>();
        for (int agentId : o.yen.keySet()) {
            if (s.ready(agentId)) {
                ready.add(agentId);
            }
        }
        final Offer offer = o;
        Collections.sort(ready, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(offer.yen.get(a), offer.yen.get(b));
            }
        });
        JSONArray out = new JSONArray();
        for (int agentId : ready) {
            double total = TravelData.convert(o.yen.get(agentId), s.currency);
            double perRoomNight = TravelData.convert(o.yen.get(agentId) / (s.nights * s.rooms), s.currency);
            JSONObject price = new JSONObject().put("id", agentId).put("price_total", total)
                    .put("price_per_room_night", perRoomNight).put("deeplink", o.deeplinks.get(agentId));
            if (withRooms) {
                JSONObject room = new JSONObject().put("type_description", o.room.getString("type"))
                        .put("meal_plan", o.room.getString("meal_plan")).put("max_guests", o.room.getInt("max_guests"))
                        .put("count", s.rooms);
                price.put("room_offers", new JSONArray().put(new JSONObject().put("rooms", new JSONArray().put(room))
                        .put("price_total", total).put("nights", s.nights)));
            }
            out.put(price);
        }
        return out;
    }

    private JSONArray agentsJson(Set<Integer> agentIds, Search s) throws JSONException {
        JSONArray out = new JSONArray();
        for (int agentId : agentIds) {
            JSONObject a = data.hotelAgents.get(agentId);
            out.put(new JSONObject().put("id", agentId).put("name", a.getString("name"))
                    .put("image_url", TravelPriceServer.BASE + "/images/hotel-agents/" + agentId + ".png")
                    .put("in_progress", !s.ready(agentId)));
        }
        return out;
    }

    /** The amenities asked for, preceded by their group headers. */
    private JSONArray amenitiesJson(Set<Integer> ids, boolean ja) throws JSONException {
        Set<Integer> all = new java.util.TreeSet<Integer>();
        for (int id : ids) {
            JSONObject a = data.amenities.get(id);
            if (a == null) {
                continue;
            }
            all.add(id);
            if (a.has("parent")) {
                all.add(a.getInt("parent"));
            }
        }
        JSONArray out = new JSONArray();
        for (int id : all) {
            out.put(new JSONObject(data.amenities.get(id).toString()));
        }
        return out;
    }

    private JSONObject hotelJson(JSONObject h, boolean full) throws JSONException {
        JSONObject images = new JSONObject();
        int hid = h.getInt("hotel_id");
        for (int n = 0; n < h.getInt("image_count"); n++) {
            images.put(hid + "/" + n + "/", new JSONObject().put("order", new JSONArray().put(n))
                    .put("rmt.jpg", new JSONArray().put(160).put(120))
                    .put("mca.jpg", new JSONArray().put(640).put(427))
                    .put("morig.jpg", new JSONArray().put(1024).put(683)));
        }
        int popularity = popularity(h);
        JSONObject o = new JSONObject().put("hotel_id", hid).put("name", h.getString("name"))
                .put("star_rating", h.getInt("star_rating")).put("popularity", popularity)
                .put("popularity_desc", popularityDesc(popularity))
                .put("latitude", h.getDouble("latitude")).put("longitude", h.getDouble("longitude"))
                .put("images", images).put("amenities", h.getJSONArray("amenities"))
                .put("types", new JSONArray().put("Hotel"));
        if (full) {
            o.put("address", h.getString("address")).put("description", h.getString("description"));
            JSONArray rooms = new JSONArray();
            for (JSONObject room : TravelData.list(h.getJSONArray("rooms"))) {
                rooms.put(new JSONObject().put("type_description", room.getString("type"))
                        .put("max_guests", room.getInt("max_guests")).put("meal_plan", room.getString("meal_plan")));
            }
            o.put("room_types", rooms);
        }
        return o;
    }

    /** Mean review score, 0-100. */
    private static int popularity(JSONObject h) throws JSONException {
        double sum = 0;
        int n = 0;
        for (JSONObject review : TravelData.list(h.getJSONArray("reviews"))) {
            JSONObject scores = review.getJSONObject("scores");
            java.util.Iterator<String> it = scores.keys();
            while (it.hasNext()) {
                sum += scores.getDouble(it.next());
                n++;
            }
        }
        return n == 0 ? 0 : (int) Math.round(sum / n);
    }

    private static String popularityDesc(int p) {
        return p >= 85 ? "Excellent" : p >= 75 ? "Very good" : p >= 65 ? "Good" : "Fair";
    }

    // ---------------------------------------------------------------- live details

    Response liveDetails(Request r, List<String> rest) throws JSONException {
        if (rest.size() == 2 && rest.get(0).equals("poll")) {
            Details d = details.get(rest.get(1));
            if (d == null) {
                return Response.empty(410);
            }
            return Response.json(200, d.poll());
        }
        if (rest.size() != 2 || !rest.get(0).equals("details")) {
            return null;
        }
        Search s = searches.get(rest.get(1));
        if (s == null) {
            return Response.error(410, "hotel price session expired or unknown");
        }
        Details d = new Details();
        d.search = s;
        for (String id : r.param("hotelIds", "").split(",")) {
            try {
                Offer o = s.offers.get(Integer.parseInt(id.trim()));
                if (o != null) {
                    d.offers.add(o);
                }
            } catch (NumberFormatException e) {
                // not a hotel id
            }
        }
        if (d.offers.isEmpty()) {
            return Response.error(400, "hotelIds names no hotel of this session");
        }
        d.key = UUID.randomUUID().toString().replace("-", "");
        details.put(d.key, d);
        Response created = Response.json(201, d.snapshot());
        created.location = TravelPriceServer.BASE + "/apiservices/hotels/livedetails/v2/poll/" + d.key + "?apiKey=" + s.apiKey;
        return created;
    }

    private final class Details {
        String key;
        Search search;
        int polls;
        final List<Offer> offers = new ArrayList<Offer>();

        synchronized JSONObject poll() throws JSONException {
            polls++;
            return snapshot();
        }

        /** Agents answer the details after as many polls as their delay_polls. */
        private boolean ready(int agentId) {
            return data.hotelAgents.get(agentId).optInt("delay_polls") <= polls;
        }

        synchronized JSONObject snapshot() throws JSONException {
            Search view = new Search();
            view.currency = search.currency;
            view.nights = search.nights;
            view.rooms = search.rooms;
            view.polls = polls;
            JSONArray hotels = new JSONArray();
            JSONArray prices = new JSONArray();
            Set<Integer> agentIds = new LinkedHashSet<Integer>();
            Set<Integer> amenityIds = new LinkedHashSet<Integer>();
            boolean complete = true;
            for (Offer o : offers) {
                hotels.put(hotelJson(o.hotel, true));
                amenityIds.addAll(ids(o.hotel.getJSONArray("amenities")));
                JSONObject price = reviewsJson(o.hotel).put("id", o.hotel.getInt("hotel_id"));
                JSONArray agentPrices = agentPrices(o, view, true);
                if (agentPrices.length() > 0) {
                    price.put("agent_prices", agentPrices);
                }
                prices.put(price);
                for (int agentId : o.yen.keySet()) {
                    agentIds.add(agentId);
                    complete &= ready(agentId);
                }
            }
            return new JSONObject().put("status", complete ? "COMPLETE" : "PENDING").put("hotels", hotels)
                    .put("hotels_prices", prices).put("agents", agentsJson(agentIds, view))
                    .put("amenities", amenitiesJson(amenityIds, search.ja)).put("image_host_url", IMAGE_HOST);
        }
    }

    /** ratings per review category (mean score, example comments), review count and guest types. */
    private static JSONObject reviewsJson(JSONObject h) throws JSONException {
        Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
        Map<String, JSONArray> examples = new LinkedHashMap<String, JSONArray>();
        Map<String, Integer> guests = new LinkedHashMap<String, Integer>();
        List<JSONObject> reviews = TravelData.list(h.getJSONArray("reviews"));
        for (JSONObject review : reviews) {
            JSONObject scores = review.getJSONObject("scores");
            java.util.Iterator<String> it = scores.keys();
            while (it.hasNext()) {
                String category = it.next();
                double[] sum = sums.get(category);
                if (sum == null) {
                    sum = new double[2];
                    sums.put(category, sum);
                    examples.put(category, new JSONArray());
                }
                sum[0] += scores.getDouble(category);
                sum[1]++;
            }
            JSONObject comments = review.getJSONObject("comments");
            it = comments.keys();
            while (it.hasNext()) {
                String category = it.next();
                String comment = comments.getString(category);
                if (examples.containsKey(category) && !examples.get(category).toString().contains(JSONObject.quote(comment))) {
                    examples.get(category).put(comment);
                }
            }
            String type = review.getString("guest_type");
            guests.put(type, guests.containsKey(type) ? guests.get(type) + 1 : 1);
        }
        JSONArray ratings = new JSONArray();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            ratings.put(new JSONObject().put("name", e.getKey()).put("score", (int) Math.round(e.getValue()[0] / e.getValue()[1]))
                    .put("examples", examples.get(e.getKey())));
        }
        JSONArray guestJson = new JSONArray();
        for (Map.Entry<String, Integer> e : guests.entrySet()) {
            guestJson.put(new JSONObject().put("description", e.getKey())
                    .put("ratio", (int) Math.round(100.0 * e.getValue() / reviews.size())));
        }
        return new JSONObject().put("ratings", ratings).put("reviews_count", reviews.size()).put("guests", guestJson);
    }
}
