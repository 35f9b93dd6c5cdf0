/*
 * Stand-in for the travel-price API at partners.api.skyscanner.net (flights, hotels, car hire),
 * which the app's flight, hotel and car-hire screens call. This class loads the data the stand-in
 * serves from: places (countries, cities, airports), currencies, carriers, flight agents and
 * flights with fares per agent, hotels with rooms, amenities, reviews and agent prices, and car
 * hire offers per website. Files: stubs/server/data/travelprice/*.json, or the folder named by the
 * system property standin.travelprice.data.
 */
package standin.travelprice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TravelData {

    final Map<String, JSONObject> countries = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> cities = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> airports = new LinkedHashMap<String, JSONObject>();
    final Map<Integer, JSONObject> placesById = new HashMap<Integer, JSONObject>();
    final Map<String, JSONObject> currencies = new LinkedHashMap<String, JSONObject>();

    final Map<String, JSONObject> carriers = new LinkedHashMap<String, JSONObject>();
    final Map<Integer, JSONObject> flightAgents = new LinkedHashMap<Integer, JSONObject>();
    final List<JSONObject> flights = new ArrayList<JSONObject>();
    JSONObject cabins;
    JSONObject passengerFactors;
    int minConnection;
    int maxConnection;

    final Map<Integer, JSONObject> amenities = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> hotelAgents = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> hotels = new LinkedHashMap<Integer, JSONObject>();

    final Map<String, JSONObject> websites = new LinkedHashMap<String, JSONObject>();
    final Map<Integer, String> carClasses = new LinkedHashMap<Integer, String>();
    final Map<String, Integer> carImageIds = new LinkedHashMap<String, Integer>();
    final List<JSONObject> carOffers = new ArrayList<JSONObject>();

    static File dataDir() {
        String dir = System.getProperty("standin.travelprice.data");
        if (dir == null || dir.length() == 0) {
            dir = "stubs/server/data/travelprice";
        }
        return new File(dir);
    }

    static TravelData load(File dir) throws IOException, JSONException {
        TravelData d = new TravelData();
        JSONObject places = read(dir, "places.json");
        for (JSONObject c : list(places.getJSONArray("countries"))) {
            d.countries.put(c.getString("code"), c);
            d.placesById.put(c.getInt("id"), c);
        }
        for (JSONObject c : list(places.getJSONArray("cities"))) {
            d.cities.put(c.getString("code"), c);
            d.placesById.put(c.getInt("id"), c);
        }
        for (JSONObject a : list(places.getJSONArray("airports"))) {
            d.airports.put(a.getString("code"), a);
            d.placesById.put(a.getInt("id"), a);
        }
        for (JSONObject c : list(read(dir, "currencies.json").getJSONArray("currencies"))) {
            d.currencies.put(c.getString("Code"), c);
        }
        JSONObject fl = read(dir, "flights.json");
        for (JSONObject c : list(fl.getJSONArray("carriers"))) {
            d.carriers.put(c.getString("code"), c);
        }
        for (JSONObject a : list(fl.getJSONArray("agents"))) {
            d.flightAgents.put(a.getInt("id"), a);
        }
        d.flights.addAll(list(fl.getJSONArray("flights")));
        d.cabins = fl.getJSONObject("cabins");
        d.passengerFactors = fl.getJSONObject("passenger_factors");
        d.minConnection = fl.getJSONObject("connections").getInt("min_minutes");
        d.maxConnection = fl.getJSONObject("connections").getInt("max_minutes");

        JSONObject ho = read(dir, "hotels.json");
        for (JSONObject a : list(ho.getJSONArray("amenities"))) {
            d.amenities.put(a.getInt("id"), a);
        }
        for (JSONObject a : list(ho.getJSONArray("agents"))) {
            d.hotelAgents.put(a.getInt("id"), a);
        }
        for (JSONObject h : list(ho.getJSONArray("hotels"))) {
            d.hotels.put(h.getInt("hotel_id"), h);
        }

        JSONObject ca = read(dir, "cars.json");
        for (JSONObject w : list(ca.getJSONArray("websites"))) {
            d.websites.put(w.getString("id"), w);
        }
        for (JSONObject c : list(ca.getJSONArray("car_classes"))) {
            d.carClasses.put(c.getInt("id"), c.getString("name"));
        }
        for (JSONObject i : list(ca.getJSONArray("images"))) {
            d.carImageIds.put(i.getString("name"), i.getInt("id"));
        }
        d.carOffers.addAll(list(ca.getJSONArray("offers")));
        return d;
    }

    private static JSONObject read(File dir, String name) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(dir, name).toPath());
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /** Name of a place, hotel or amenity in the asked language ("ja..." gives the Japanese name). */
    static String name(JSONObject o, boolean japanese) {
        if (japanese && o.has("name_ja")) {
            return o.optString("name_ja");
        }
        return o.optString("name");
    }

    static boolean isJapanese(String locale) {
        return locale != null && locale.toLowerCase(Locale.ROOT).startsWith("ja");
    }

    /**
     * Airports meant by a place id as the app sends it: an airport ("NRT-sky", "NRT") or a city
     * ("MNLA-sky") standing for all its airports. Empty when the place is unknown.
     */
    List<JSONObject> airportsOf(String placeId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (placeId == null) {
            return out;
        }
        String code = placeId.trim().toUpperCase(Locale.ROOT);
        if (code.endsWith("-SKY")) {
            code = code.substring(0, code.length() - 4);
        }
        if (airports.containsKey(code)) {
            out.add(airports.get(code));
        } else if (cities.containsKey(code)) {
            for (JSONObject a : airports.values()) {
                if (a.optString("city").equals(code)) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    JSONObject cityOf(JSONObject airport) {
        return cities.get(airport.optString("city"));
    }

    JSONObject countryOf(JSONObject city) {
        return countries.get(city.optString("country"));
    }

    /** Units of the currency per yen; unknown codes give null. */
    JSONObject currency(String code) {
        if (code == null) {
            return null;
        }
        return currencies.get(code.trim().toUpperCase(Locale.ROOT));
    }

    /** Converts a yen amount into the currency, rounded to its decimal digits. */
    static double convert(double yen, JSONObject currency) {
        double value = yen * currency.optDouble("per_jpy", 1.0);
        double scale = Math.pow(10, currency.optInt("DecimalDigits", 0));
        return Math.round(value * scale) / scale;
    }
}
