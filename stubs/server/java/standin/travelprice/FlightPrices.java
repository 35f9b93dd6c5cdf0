/*
 * Stand-in for the flight part of the travel-price API at partners.api.skyscanner.net: place and
 * airport autosuggest (apiservices/autosuggest/v1.0), currencies (apiservices/reference/v1.0/
 * currencies), flight live-price sessions (apiservices/pricing/v1.0: created by one request,
 * polled until UpdatesComplete) and an itinerary's booking details (.../{session}/booking).
 * Itineraries are built from the scheduled flights in flights.json (direct and one-stop), for the
 * airports and dates asked, and priced from each flight's fares per agent.
 */
package standin.travelprice;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

final class FlightPrices {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyMMddHHmm");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final TravelData data;
    private final Map<String, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Session>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Session> eldest) {
            return size() > 300;
        }
    });

    FlightPrices(TravelData data) {
        this.data = data;
    }

    // ---------------------------------------------------------------- autosuggest and currencies

    Response autosuggest(Request r, List<String> rest) throws JSONException {
        String locale = rest.size() >= 3 ? rest.get(2) : r.param("locale", "en-GB");
        String query = r.param("query");
        if (query == null && rest.size() >= 4) {
            query = rest.get(3);
        }
        boolean ja = TravelData.isJapanese(locale);
        JSONArray places = new JSONArray();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.length() > 0) {
            Set<String> countryHits = new LinkedHashSet<String>();
            Set<String> cityHits = new LinkedHashSet<String>();
            Set<String> airportHits = new LinkedHashSet<String>();
            for (JSONObject c : data.countries.values()) {
                if (matches(q, c)) {
                    countryHits.add(c.getString("code"));
                }
            }
            for (JSONObject c : data.cities.values()) {
                if (matches(q, c) || countryHits.contains(c.getString("country"))) {
                    cityHits.add(c.getString("code"));
                }
            }
            for (JSONObject a : data.airports.values()) {
                if (matches(q, a) || cityHits.contains(a.getString("city"))) {
                    airportHits.add(a.getString("code"));
                }
            }
            // airports within 100 km of a city asked for by name (e.g. Clark for Manila)
            for (String cityCode : new ArrayList<String>(cityHits)) {
                JSONObject city = data.cities.get(cityCode);
                for (JSONObject a : data.airports.values()) {
                    JSONObject ac = data.cityOf(a);
                    if (distanceKm(city, ac) <= 100) {
                        airportHits.add(a.getString("code"));
                    }
                }
            }
            for (String code : countryHits) {
                JSONObject c = data.countries.get(code);
                places.put(new JSONObject().put("PlaceId", code + "-sky").put("PlaceName", TravelData.name(c, ja))
                        .put("CountryId", code + "-sky").put("RegionId", "").put("CityId", "-sky")
                        .put("CountryName", TravelData.name(c, ja)));
            }
            for (String code : cityHits) {
                JSONObject c = data.cities.get(code);
                boolean hasAirport = false;
                for (JSONObject a : data.airports.values()) {
                    hasAirport |= a.getString("city").equals(code);
                }
                if (!hasAirport) {
                    continue;
                }
                JSONObject country = data.countryOf(c);
                places.put(new JSONObject().put("PlaceId", code + "-sky").put("PlaceName", TravelData.name(c, ja))
                        .put("CountryId", country.getString("code") + "-sky").put("RegionId", "")
                        .put("CityId", code + "-sky").put("CountryName", TravelData.name(country, ja)));
            }
            for (String code : airportHits) {
                JSONObject a = data.airports.get(code);
                JSONObject city = data.cityOf(a);
                JSONObject country = data.countryOf(city);
                places.put(new JSONObject().put("PlaceId", code + "-sky").put("PlaceName", TravelData.name(a, ja))
                        .put("CountryId", country.getString("code") + "-sky").put("RegionId", "")
                        .put("CityId", city.getString("code") + "-sky").put("CountryName", TravelData.name(country, ja)));
            }
        }
        return Response.json(200, new JSONObject().put("Places", places));
    }

    private static boolean matches(String q, JSONObject place) {
        return place.optString("name").toLowerCase(Locale.ROOT).contains(q)
                || place.optString("name_ja").contains(q)
                || place.optString("code").toLowerCase(Locale.ROOT).equals(q);
    }

    static double distanceKm(JSONObject a, JSONObject b) {
        double la1 = Math.toRadians(a.optDouble("latitude")), la2 = Math.toRadians(b.optDouble("latitude"));
        double dla = la2 - la1, dlo = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    Response currencies() throws JSONException {
        return Response.json(200, new JSONObject().put("Currencies", currencyList()));
    }

    private JSONArray currencyList() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : data.currencies.values()) {
            JSONObject o = new JSONObject(c.toString());
            o.remove("per_jpy");
            out.put(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- live prices

    Response pricing(Request r, List<String> rest) throws JSONException {
        if (rest.isEmpty()) {
            if (r.method.equals("POST") || r.param("originplace") != null) {
                return createSession(r);
            }
            return Response.error(405, "create a session with POST");
        }
        Session session = sessions.get(rest.get(0));
        if (session == null) {
            return Response.empty(410);
        }
        if (rest.size() == 1) {
            return Response.json(200, session.poll(r));
        }
        if (!rest.get(1).equals("booking")) {
            return null;
        }
        String out;
        String in;
        if (rest.size() >= 3) {
            String[] legs = rest.get(2).split(";", -1);
            out = legs[0];
            in = legs.length > 1 ? legs[1] : "";
        } else {
            out = r.param("OutboundLegId", "");
            in = r.param("InboundLegId", "");
        }
        if (!session.legs.containsKey(out) || (in.length() > 0 && !session.legs.containsKey(in))
                || (session.roundTrip != (in.length() > 0))) {
            return Response.error(400, "unknown OutboundLegId/InboundLegId for this session");
        }
        if (rest.size() == 2 && !r.method.equals("GET")) {
            Response created = Response.json(201, new JSONObject().put("OutboundLegId", out).put("InboundLegId", in));
            created.location = TravelPriceServer.BASE + "/apiservices/pricing/v1.0/" + session.key + "/booking/" + out + ";" + in;
            return created;
        }
        return Response.json(200, session.booking(out, in));
    }

    private Response createSession(Request r) throws JSONException {
        Session s = new Session();
        s.apiKey = r.apiKey();
        s.country = r.param("country", "JP");
        s.currencyCode = r.param("currency", "JPY").toUpperCase(Locale.ROOT);
        s.currency = data.currency(s.currencyCode);
        s.locale = r.param("locale", "ja-JP");
        s.ja = TravelData.isJapanese(s.locale);
        s.originPlace = r.param("originplace", "");
        s.destinationPlace = r.param("destinationplace", "");
        List<JSONObject> origins = data.airportsOf(s.originPlace);
        List<JSONObject> destinations = data.airportsOf(s.destinationPlace);
        if (s.currency == null) {
            return Response.error(400, "unknown currency " + s.currencyCode);
        }
        if (origins.isEmpty() || destinations.isEmpty()) {
            return Response.error(400, "unknown originplace or destinationplace");
        }
        for (JSONObject o : origins) {
            if (destinations.contains(o)) {
                return Response.error(400, "originplace and destinationplace are the same");
            }
        }
        try {
            s.outboundDate = LocalDate.parse(r.param("outbounddate", ""));
            String inbound = r.param("inbounddate", "");
            s.inboundDate = inbound.length() == 0 ? null : LocalDate.parse(inbound);
        } catch (Exception e) {
            return Response.error(400, "dates must be yyyy-MM-dd");
        }
        LocalDate today = LocalDate.now();
        if (s.outboundDate.isBefore(today) || (s.inboundDate != null && s.inboundDate.isBefore(s.outboundDate))) {
            return Response.error(400, "outbounddate is past or inbounddate is before it");
        }
        s.roundTrip = s.inboundDate != null;
        s.cabinClass = "Economy";
        for (String cabin : keys(data.cabins)) {
            if (cabin.equalsIgnoreCase(r.param("cabinclass", "Economy"))) {
                s.cabinClass = cabin;
            }
        }
        try {
            s.adults = Integer.parseInt(r.param("adults", "1").trim());
            s.children = Integer.parseInt(r.param("children", "0").trim());
            s.infants = Integer.parseInt(r.param("infants", "0").trim());
        } catch (NumberFormatException e) {
            return Response.error(400, "passenger counts must be numbers");
        }
        if (s.adults < 1 || s.adults > 8 || s.children < 0 || s.children > 8 || s.infants < 0 || s.infants > s.adults) {
            return Response.error(400, "passenger counts out of range");
        }
        s.key = UUID.randomUUID().toString().replace("-", "");
        s.search(origins, destinations);
        sessions.put(s.key, s);
        Response created = Response.json(201, new JSONObject().put("SessionKey", s.key));
        created.location = TravelPriceServer.BASE + "/apiservices/pricing/v1.0/" + s.key;
        return created;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<String>();
        java.util.Iterator<String> it = o.keys();
        while (it.hasNext()) {
            out.add(it.next());
        }
        return out;
    }

    /** Text for the booking page an agent deeplink opens; null when unknown. */
    String describeBooking(String key, int agentId, String out, String in) {
        Session s = sessions.get(key);
        JSONObject agent = data.flightAgents.get(agentId);
        if (s == null || agent == null || !s.legs.containsKey(out)) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        b.append(agent.optString("name")).append(": ");
        for (String legId : new String[] {out, in}) {
            Leg leg = s.legs.get(legId);
            if (leg == null) {
                continue;
            }
            for (Seg seg : leg.segs) {
                b.append(seg.flight.optString("carrier")).append(seg.flight.optInt("number")).append(' ')
                        .append(seg.from.optString("code")).append('-').append(seg.to.optString("code")).append(' ')
                        .append(seg.depLocal.format(ISO)).append("; ");
            }
        }
        Itin itin = s.itinerary(out, in);
        if (itin != null && itin.yen.containsKey(agentId)) {
            b.append("total ").append(TravelData.convert(itin.yen.get(agentId), s.currency)).append(' ').append(s.currencyCode);
        }
        return b.toString();
    }

    private static final class Seg {
        int id;
        JSONObject flight;
        JSONObject from;
        JSONObject to;
        LocalDateTime depLocal;
        LocalDateTime arrLocal;
        long depUtc;
        long arrUtc;
        String directionality;
    }

    private static final class Leg {
        String id;
        List<Seg> segs = new ArrayList<Seg>();
        String directionality;

        int duration() {
            return (int) (segs.get(segs.size() - 1).arrUtc - segs.get(0).depUtc);
        }
    }

    private static final class Itin {
        Leg out;
        Leg in;
        /** Price per agent id, in yen. */
        Map<Integer, Double> yen = new LinkedHashMap<Integer, Double>();
    }

    private final class Session {
        String key;
        String apiKey;
        String country;
        String currencyCode;
        JSONObject currency;
        String locale;
        boolean ja;
        String originPlace;
        String destinationPlace;
        LocalDate outboundDate;
        LocalDate inboundDate;
        boolean roundTrip;
        String cabinClass;
        int adults;
        int children;
        int infants;
        int polls;
        int nextSegId = 1;
        final Map<String, Leg> legs = new LinkedHashMap<String, Leg>();
        final List<Itin> itineraries = new ArrayList<Itin>();
        final Set<Integer> agentIds = new LinkedHashSet<Integer>();

        void search(List<JSONObject> origins, List<JSONObject> destinations) throws JSONException {
            List<Leg> outs = legsFor(outboundDate, origins, destinations, "Outbound");
            List<Leg> ins = roundTrip ? legsFor(inboundDate, destinations, origins, "Inbound") : null;
            for (Leg o : outs) {
                if (!roundTrip) {
                    addItinerary(o, null);
                    continue;
                }
                for (Leg i : ins) {
                    if (i.segs.get(0).depUtc >= o.segs.get(o.segs.size() - 1).arrUtc + 120) {
                        addItinerary(o, i);
                    }
                }
            }
        }

        private void addItinerary(Leg out, Leg in) throws JSONException {
            Itin itin = new Itin();
            itin.out = out;
            itin.in = in;
            double passengers = adults * data.passengerFactors.getDouble("adult")
                    + children * data.passengerFactors.getDouble("child")
                    + infants * data.passengerFactors.getDouble("infant");
            double cabin = data.cabins.getDouble(cabinClass);
            long daysAhead = ChronoUnit.DAYS.between(LocalDate.now(), outboundDate);
            // fares rise by 1% a day inside the last three weeks
            double late = 1 + Math.max(0, 21 - daysAhead) * 0.01;
            for (JSONObject agent : data.flightAgents.values()) {
                String agentKey = String.valueOf(agent.getInt("id"));
                double total = 0;
                boolean sellsAll = true;
                List<Seg> all = new ArrayList<Seg>(out.segs);
                if (in != null) {
                    all.addAll(in.segs);
                }
                for (Seg seg : all) {
                    JSONObject fares = seg.flight.getJSONObject("fares");
                    if (!fares.has(agentKey)) {
                        sellsAll = false;
                        break;
                    }
                    total += fares.getDouble(agentKey);
                }
                if (sellsAll) {
                    itin.yen.put(agent.getInt("id"), Math.round(total * cabin * passengers * late / 10.0) * 10.0);
                }
            }
            if (!itin.yen.isEmpty()) {
                itineraries.add(itin);
                agentIds.addAll(itin.yen.keySet());
                legs.put(out.id, out);
                if (in != null) {
                    legs.put(in.id, in);
                }
            }
        }

        private List<Leg> legsFor(LocalDate date, List<JSONObject> from, List<JSONObject> to, String direction)
                throws JSONException {
            Set<String> fromCodes = codes(from);
            Set<String> toCodes = codes(to);
            List<Leg> out = new ArrayList<Leg>();
            for (JSONObject f : data.flights) {
                if (!fromCodes.contains(f.getString("from")) || !operates(f, date)) {
                    continue;
                }
                Seg first = segment(f, date, direction);
                if (toCodes.contains(f.getString("to"))) {
                    out.add(leg(direction, first));
                    continue;
                }
                if (fromCodes.contains(f.getString("to"))) {
                    continue;
                }
                // one stop at the first flight's arrival airport
                for (JSONObject g : data.flights) {
                    if (!g.getString("from").equals(f.getString("to")) || !toCodes.contains(g.getString("to"))) {
                        continue;
                    }
                    LocalDate arrivalDay = first.arrLocal.toLocalDate();
                    for (LocalDate d = arrivalDay; !d.isAfter(arrivalDay.plusDays(1)); d = d.plusDays(1)) {
                        if (!operates(g, d)) {
                            continue;
                        }
                        Seg second = segment(g, d, direction);
                        long wait = second.depUtc - first.arrUtc;
                        if (wait >= data.minConnection && wait <= data.maxConnection) {
                            Seg firstCopy = segment(f, date, direction);
                            out.add(leg(direction, firstCopy, second));
                        }
                    }
                }
            }
            return out;
        }

        private Set<String> codes(List<JSONObject> airports) {
            Set<String> out = new HashSet<String>();
            for (JSONObject a : airports) {
                out.add(a.optString("code"));
            }
            return out;
        }

        private boolean operates(JSONObject flight, LocalDate date) {
            DayOfWeek day = date.getDayOfWeek();
            return flight.optString("days").indexOf((char) ('0' + day.getValue())) >= 0;
        }

        private Seg segment(JSONObject f, LocalDate date, String direction) throws JSONException {
            Seg s = new Seg();
            s.id = nextSegId++;
            s.flight = f;
            s.from = data.airports.get(f.getString("from"));
            s.to = data.airports.get(f.getString("to"));
            s.depLocal = LocalDateTime.of(date, LocalTime.parse(f.getString("departure")));
            s.depUtc = s.depLocal.toEpochSecond(ZoneOffset.ofHours(s.from.getInt("utc_offset"))) / 60;
            s.arrUtc = s.depUtc + f.getInt("duration");
            s.arrLocal = LocalDateTime.ofEpochSecond(s.arrUtc * 60, 0, ZoneOffset.ofHours(s.to.getInt("utc_offset")));
            s.directionality = direction;
            return s;
        }

        private Leg leg(String direction, Seg... segs) throws JSONException {
            Leg leg = new Leg();
            leg.directionality = direction;
            StringBuilder carriers = new StringBuilder();
            for (Seg s : segs) {
                leg.segs.add(s);
                if (carriers.length() > 0) {
                    carriers.append('.');
                }
                carriers.append(data.carriers.get(s.flight.getString("carrier")).getInt("id"));
            }
            Seg first = segs[0];
            Seg last = segs[segs.length - 1];
            leg.id = first.from.getInt("id") + "-" + first.depLocal.format(STAMP) + "--" + carriers + "-"
                    + (segs.length - 1) + "-" + last.to.getInt("id") + "-" + last.arrLocal.format(STAMP);
            return leg;
        }

        Itin itinerary(String out, String in) {
            for (Itin i : itineraries) {
                if (i.out.id.equals(out) && (i.in == null ? in.length() == 0 : i.in.id.equals(in))) {
                    return i;
                }
            }
            return null;
        }

        private boolean agentReady(int agentId) {
            return data.flightAgents.get(agentId).optInt("delay_polls") < polls;
        }

        synchronized JSONObject poll(Request r) throws JSONException {
            polls++;
            boolean directOnly = "0".equals(r.param("stops"));
            final String sortType = r.param("sortType", "price").toLowerCase(Locale.ROOT);
            final boolean descending = "desc".equalsIgnoreCase(r.param("sortOrder", "asc"));
            boolean complete = true;
            for (int agentId : agentIds) {
                complete &= agentReady(agentId);
            }
            final Map<Itin, JSONArray> options = new LinkedHashMap<Itin, JSONArray>();
            final Map<Itin, Double> cheapest = new LinkedHashMap<Itin, Double>();
            for (Itin itin : itineraries) {
                if (directOnly && (itin.out.segs.size() > 1 || (itin.in != null && itin.in.segs.size() > 1))) {
                    continue;
                }
                List<Map.Entry<Integer, Double>> prices = new ArrayList<Map.Entry<Integer, Double>>();
                for (Map.Entry<Integer, Double> e : itin.yen.entrySet()) {
                    if (agentReady(e.getKey())) {
                        prices.add(e);
                    }
                }
                if (prices.isEmpty()) {
                    continue;
                }
                Collections.sort(prices, new Comparator<Map.Entry<Integer, Double>>() {
                    @Override
                    public int compare(Map.Entry<Integer, Double> a, Map.Entry<Integer, Double> b) {
                        return Double.compare(a.getValue(), b.getValue());
                    }
                });
                JSONArray pricing = new JSONArray();
                for (Map.Entry<Integer, Double> e : prices) {
                    pricing.put(new JSONObject().put("Agents", new JSONArray().put(e.getKey()))
                            .put("QuoteAgeInMinutes", 0)
                            .put("Price", TravelData.convert(e.getValue(), currency))
                            .put("DeeplinkUrl", deeplink(e.getKey(), itin)));
                }
                options.put(itin, pricing);
                cheapest.put(itin, prices.get(0).getValue());
            }
            List<Itin> shown = new ArrayList<Itin>(options.keySet());
            Collections.sort(shown, new Comparator<Itin>() {
                @Override
                public int compare(Itin a, Itin b) {
                    int c;
                    if (sortType.equals("duration")) {
                        c = Integer.compare(total(a), total(b));
                    } else if (sortType.equals("outbounddeparttime")) {
                        c = a.out.segs.get(0).depLocal.compareTo(b.out.segs.get(0).depLocal);
                    } else if (sortType.equals("outboundarrivetime")) {
                        c = lastSeg(a.out).arrLocal.compareTo(lastSeg(b.out).arrLocal);
                    } else if (sortType.equals("inbounddeparttime") && a.in != null) {
                        c = a.in.segs.get(0).depLocal.compareTo(b.in.segs.get(0).depLocal);
                    } else if (sortType.equals("inboundarrivetime") && a.in != null) {
                        c = lastSeg(a.in).arrLocal.compareTo(lastSeg(b.in).arrLocal);
                    } else {
                        c = Double.compare(cheapest.get(a), cheapest.get(b));
                    }
                    if (c == 0) {
                        c = Double.compare(cheapest.get(a), cheapest.get(b));
                    }
                    return descending ? -c : c;
                }
            });
            int pageSize = 100;
            try {
                pageSize = Integer.parseInt(r.param("pageSize", "100"));
            } catch (NumberFormatException e) {
                // keep the default
            }
            int pageIndex = 0;
            try {
                pageIndex = Integer.parseInt(r.param("pageIndex", "0"));
            } catch (NumberFormatException e) {
                // keep the default
            }
            int from = Math.min(shown.size(), pageIndex * pageSize);
            shown = shown.subList(from, Math.min(shown.size(), from + pageSize));

            JSONArray itinJson = new JSONArray();
            Map<String, Leg> usedLegs = new LinkedHashMap<String, Leg>();
            for (Itin itin : shown) {
                JSONObject o = new JSONObject().put("OutboundLegId", itin.out.id);
                if (itin.in != null) {
                    o.put("InboundLegId", itin.in.id);
                }
                o.put("PricingOptions", options.get(itin));
                o.put("BookingDetailsLink", new JSONObject()
                        .put("Uri", "/apiservices/pricing/v1.0/" + key + "/booking")
                        .put("Body", "OutboundLegId=" + itin.out.id + "&InboundLegId=" + (itin.in == null ? "" : itin.in.id))
                        .put("Method", "PUT"));
                itinJson.put(o);
                usedLegs.put(itin.out.id, itin.out);
                if (itin.in != null) {
                    usedLegs.put(itin.in.id, itin.in);
                }
            }
            JSONArray legJson = new JSONArray();
            JSONArray segJson = new JSONArray();
            Set<String> carrierCodes = new LinkedHashSet<String>();
            Set<JSONObject> airports = new LinkedHashSet<JSONObject>();
            for (Leg leg : usedLegs.values()) {
                legJson.put(legJson(leg, carrierCodes, airports));
                for (Seg s : leg.segs) {
                    segJson.put(segmentJson(s));
                }
            }
            JSONArray agentJson = new JSONArray();
            for (int agentId : agentIds) {
                JSONObject a = data.flightAgents.get(agentId);
                JSONObject o = new JSONObject().put("Id", agentId).put("Name", a.getString("name"))
                        .put("ImageUrl", TravelPriceServer.BASE + "/images/agents/" + agentId + ".png")
                        .put("Status", agentReady(agentId) ? "UpdatesComplete" : "UpdatesPending")
                        .put("OptimisedForMobile", a.getBoolean("optimised_for_mobile"))
                        .put("Type", a.getString("type"));
                if (a.has("booking_number")) {
                    o.put("BookingNumber", a.getString("booking_number"));
                }
                agentJson.put(o);
            }
            JSONObject body = new JSONObject();
            body.put("SessionKey", key);
            body.put("Query", queryJson());
            body.put("Status", complete ? "UpdatesComplete" : "UpdatesPending");
            body.put("Itineraries", itinJson);
            body.put("Legs", legJson);
            body.put("Segments", segJson);
            body.put("Carriers", carriersJson(carrierCodes));
            body.put("Agents", agentJson);
            body.put("Places", placesJson(airports));
            body.put("Currencies", currencyList());
            return body;
        }

        private int total(Itin i) {
            return i.out.duration() + (i.in == null ? 0 : i.in.duration());
        }

        private Seg lastSeg(Leg leg) {
            return leg.segs.get(leg.segs.size() - 1);
        }

        private String deeplink(int agentId, Itin itin) {
            return TravelPriceServer.BASE + "/deeplink/flight/" + key + "/" + agentId + "/" + itin.out.id + ";"
                    + (itin.in == null ? "" : itin.in.id);
        }

        private JSONObject queryJson() throws JSONException {
            return new JSONObject().put("Country", country).put("Currency", currencyCode).put("Locale", locale)
                    .put("Adults", adults).put("Children", children).put("Infants", infants)
                    .put("OriginPlace", originPlace).put("DestinationPlace", destinationPlace)
                    .put("OutboundDate", outboundDate.toString())
                    .put("InboundDate", inboundDate == null ? "" : inboundDate.toString())
                    .put("LocationSchema", "Sky").put("CabinClass", cabinClass).put("GroupPricing", false);
        }

        private JSONObject legJson(Leg leg, Set<String> carrierCodes, Set<JSONObject> airports) throws JSONException {
            JSONArray stops = new JSONArray();
            JSONArray segIds = new JSONArray();
            JSONArray flightNumbers = new JSONArray();
            for (int i = 0; i < leg.segs.size(); i++) {
                Seg s = leg.segs.get(i);
                if (i > 0) {
                    stops.put(s.from.getInt("id"));
                }
                JSONObject carrier = data.carriers.get(s.flight.getString("carrier"));
                carrierCodes.add(carrier.getString("code"));
                airports.add(s.from);
                airports.add(s.to);
                segIds.put(s.id);
                flightNumbers.put(new JSONObject().put("FlightNumber", String.valueOf(s.flight.getInt("number")))
                        .put("CarrierId", carrier.getInt("id")));
            }
            Seg first = leg.segs.get(0);
            Seg last = lastSeg(leg);
            return new JSONObject().put("Id", leg.id).put("SegmentIds", segIds)
                    .put("OriginStation", first.from.getInt("id")).put("DestinationStation", last.to.getInt("id"))
                    .put("Departure", first.depLocal.format(ISO)).put("Arrival", last.arrLocal.format(ISO))
                    .put("Duration", leg.duration()).put("JourneyMode", "Flight").put("Stops", stops)
                    .put("Carriers", legCarriers(leg)).put("OperatingCarriers", legCarriers(leg))
                    .put("Directionality", leg.directionality).put("FlightNumbers", flightNumbers);
        }

        private JSONArray legCarriers(Leg leg) throws JSONException {
            JSONArray out = new JSONArray();
            Set<Integer> seen = new HashSet<Integer>();
            for (Seg s : leg.segs) {
                int id = data.carriers.get(s.flight.getString("carrier")).getInt("id");
                if (seen.add(id)) {
                    out.put(id);
                }
            }
            return out;
        }

        private JSONObject segmentJson(Seg s) throws JSONException {
            int carrierId = data.carriers.get(s.flight.getString("carrier")).getInt("id");
            return new JSONObject().put("Id", s.id).put("OriginStation", s.from.getInt("id"))
                    .put("DestinationStation", s.to.getInt("id"))
                    .put("DepartureDateTime", s.depLocal.format(ISO)).put("ArrivalDateTime", s.arrLocal.format(ISO))
                    .put("Carrier", carrierId).put("OperatingCarrier", carrierId)
                    .put("Duration", s.flight.getInt("duration"))
                    .put("FlightNumber", String.valueOf(s.flight.getInt("number")))
                    .put("JourneyMode", "Flight").put("Directionality", s.directionality);
        }

        private JSONArray carriersJson(Set<String> codes) throws JSONException {
            JSONArray out = new JSONArray();
            for (String code : codes) {
                JSONObject c = data.carriers.get(code);
                out.put(new JSONObject().put("Id", c.getInt("id")).put("Code", code).put("Name", c.getString("name"))
                        .put("ImageUrl", TravelPriceServer.BASE + "/images/airlines/" + code + ".png")
                        .put("DisplayCode", code));
            }
            return out;
        }

        private JSONArray placesJson(Set<JSONObject> airports) throws JSONException {
            JSONArray out = new JSONArray();
            Set<String> cities = new LinkedHashSet<String>();
            Set<String> countries = new LinkedHashSet<String>();
            for (JSONObject a : airports) {
                JSONObject city = data.cityOf(a);
                out.put(new JSONObject().put("Id", a.getInt("id")).put("ParentId", city.getInt("id"))
                        .put("Code", a.getString("code")).put("Type", "Airport").put("Name", TravelData.name(a, ja)));
                cities.add(city.getString("code"));
            }
            for (String code : cities) {
                JSONObject city = data.cities.get(code);
                JSONObject country = data.countryOf(city);
                out.put(new JSONObject().put("Id", city.getInt("id")).put("ParentId", country.getInt("id"))
                        .put("Code", code).put("Type", "City").put("Name", TravelData.name(city, ja)));
                countries.add(country.getString("code"));
            }
            for (String code : countries) {
                JSONObject country = data.countries.get(code);
                out.put(new JSONObject().put("Id", country.getInt("id")).put("Code", code).put("Type", "Country")
                        .put("Name", TravelData.name(country, ja)));
            }
            return out;
        }

        synchronized JSONObject booking(String out, String in) throws JSONException {
            Itin itin = itinerary(out, in);
            if (itin == null) {
                return new JSONObject().put("Segments", new JSONArray()).put("BookingOptions", new JSONArray())
                        .put("Places", new JSONArray()).put("Carriers", new JSONArray()).put("Query", queryJson());
            }
            JSONArray segJson = new JSONArray();
            JSONArray segIds = new JSONArray();
            Set<String> carrierCodes = new LinkedHashSet<String>();
            Set<JSONObject> airports = new LinkedHashSet<JSONObject>();
            List<Leg> both = new ArrayList<Leg>();
            both.add(itin.out);
            if (itin.in != null) {
                both.add(itin.in);
            }
            for (Leg leg : both) {
                for (Seg s : leg.segs) {
                    segJson.put(segmentJson(s));
                    segIds.put(s.id);
                    carrierCodes.add(s.flight.getString("carrier"));
                    airports.add(s.from);
                    airports.add(s.to);
                }
            }
            List<Map.Entry<Integer, Double>> prices = new ArrayList<Map.Entry<Integer, Double>>(itin.yen.entrySet());
            Collections.sort(prices, new Comparator<Map.Entry<Integer, Double>>() {
                @Override
                public int compare(Map.Entry<Integer, Double> a, Map.Entry<Integer, Double> b) {
                    return Double.compare(a.getValue(), b.getValue());
                }
            });
            JSONArray options = new JSONArray();
            for (Map.Entry<Integer, Double> e : prices) {
                JSONObject item = new JSONObject().put("AgentID", e.getKey()).put("Status", "Current")
                        .put("Price", TravelData.convert(e.getValue(), currency))
                        .put("Deeplink", deeplink(e.getKey(), itin)).put("SegmentIds", segIds);
                options.put(new JSONObject().put("BookingItems", new JSONArray().put(item)));
            }
            return new JSONObject().put("Segments", segJson).put("BookingOptions", options)
                    .put("Places", placesJson(airports)).put("Carriers", carriersJson(carrierCodes))
                    .put("Query", queryJson());
        }
    }
}
