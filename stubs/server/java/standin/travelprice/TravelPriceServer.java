/*
 * Stand-in for the travel-price API at partners.api.skyscanner.net that the app's flight, hotel and
 * car-hire screens call (see utils/ServerUrls.java skyscanner* and the AppUtils request methods).
 * A small HTTP server (the JDK's com.sun.net.httpserver) bound to port 80 on the address the hosts
 * file (stubs/hosts, -Djdk.net.hosts.file) gives that host name. It answers from the data in
 * stubs/server/data/travelprice: place and airport autosuggest, flight live-price sessions and
 * booking details, currencies, hotel autosuggest, hotel live-price and detail sessions, car hire
 * live-price sessions, and the pictures and booking pages its answers link to.
 *
 * Start alone: java -Djdk.net.hosts.file=stubs/hosts -cp <classes>:<android-all jar>
 * standin.travelprice.TravelPriceServer ; in-process: TravelPriceServer.ensureStarted().
 */
package standin.travelprice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TravelPriceServer {

    static final String HOST = "partners.api.skyscanner.net";
    static final String BASE = "http://" + HOST;

    private static HttpServer server;

    private TravelPriceServer() {
    }

    /** Starts the server once per class loader. A port already bound (e.g. by another class loader) is left as it is. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        try {
            TravelData data = TravelData.load(TravelData.dataDir());
            InetAddress address = InetAddress.getByName(HOST);
            HttpServer s = HttpServer.create(new InetSocketAddress(address, 80), 50);
            Router router = new Router(data);
            s.createContext("/", router);
            s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "travelprice-standin");
                    t.setDaemon(true);
                    return t;
                }
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            // already served on this address
        } catch (Exception e) {
            throw new IllegalStateException("travel-price stand-in could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        if (server == null) {
            System.err.println("travel-price stand-in: " + HOST + ":80 is already bound by another process");
            System.exit(1);
        }
        System.out.println("travel-price stand-in listening on " + HOST + ":80");
        Thread.currentThread().join();
    }

    /** One request as the handlers need it. */
    static final class Request {
        String method;
        List<String> segments = new ArrayList<String>();
        Map<String, String> params = new LinkedHashMap<String, String>();

        String param(String name) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        String param(String name, String fallback) {
            String v = param(name);
            return v == null ? fallback : v;
        }

        /** The apiKey the caller gave (any spelling), repeated in the URLs handed back. */
        String apiKey() {
            return param("apiKey", "");
        }
    }

    /** An answer: status, optional Location header, body. */
    static final class Response {
        int status;
        String location;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];

        static Response json(int status, JSONObject body) {
            Response r = new Response();
            r.status = status;
            r.body = body.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response error(int status, String message) {
            JSONObject o = new JSONObject();
            try {
                o.put("ValidationErrors", new org.json.JSONArray().put(new JSONObject().put("Message", message)));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return json(status, o);
        }

        /** Status without a body, which the app's client reads as "" (failure). */
        static Response empty(int status) {
            Response r = new Response();
            r.status = status;
            return r;
        }

        static Response bytes(String contentType, byte[] body) {
            Response r = new Response();
            r.status = 200;
            r.contentType = contentType;
            r.body = body;
            return r;
        }
    }

    static final class Router implements HttpHandler {
        private final FlightPrices flights;
        private final HotelPrices hotels;
        private final CarHirePrices cars;
        private final Pictures pictures;

        Router(TravelData data) {
            flights = new FlightPrices(data);
            hotels = new HotelPrices(data);
            cars = new CarHirePrices(data);
            pictures = new Pictures(data, flights, cars);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Response response;
            try {
                Request request = parse(exchange);
                response = route(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = Response.error(500, "stand-in error: " + e);
            }
            if (response == null) {
                response = Response.error(404, "no such resource");
            }
            if (response.location != null) {
                exchange.getResponseHeaders().set("Location", response.location);
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            if ("HEAD".equals(exchange.getRequestMethod()) || response.body.length == 0) {
                exchange.sendResponseHeaders(response.status, -1);
            } else {
                exchange.sendResponseHeaders(response.status, response.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response.body);
            }
            exchange.close();
        }

        private Response route(Request r) throws Exception {
            List<String> s = r.segments;
            if (s.size() >= 1 && s.get(0).equals("images")) {
                return pictures.image(s);
            }
            if (s.size() >= 1 && s.get(0).equals("deeplink")) {
                return pictures.page(r);
            }
            if (s.size() < 3 || !s.get(0).equals("apiservices")) {
                return null;
            }
            String api = s.get(1);
            if (api.equals("autosuggest") && s.get(2).equals("v1.0")) {
                return flights.autosuggest(r, s.subList(3, s.size()));
            }
            if (api.equals("reference") && s.size() >= 4 && s.get(3).equals("currencies")) {
                return flights.currencies();
            }
            if (api.equals("pricing") && s.get(2).equals("v1.0")) {
                return flights.pricing(r, s.subList(3, s.size()));
            }
            if (api.equals("hotels") && s.size() >= 4) {
                String kind = s.get(2);
                List<String> rest = s.subList(4, s.size());
                if (kind.equals("autosuggest")) {
                    return hotels.autosuggest(r, rest);
                }
                if (kind.equals("liveprices")) {
                    return hotels.livePrices(r, rest);
                }
                if (kind.equals("livedetails")) {
                    return hotels.liveDetails(r, rest);
                }
            }
            if (api.equals("carhire") && s.size() >= 4 && s.get(2).equals("liveprices")) {
                return cars.livePrices(r, s.subList(4, s.size()));
            }
            return null;
        }

        private static Request parse(HttpExchange exchange) throws IOException {
            Request r = new Request();
            r.method = exchange.getRequestMethod().toUpperCase();
            String rawPath = exchange.getRequestURI().getRawPath();
            for (String part : rawPath.split("/")) {
                if (part.length() > 0) {
                    r.segments.add(decode(part));
                }
            }
            addParams(r.params, exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
            if (text.length() > 0 && (type == null || !type.contains("json"))) {
                addParams(r.params, text);
            }
            return r;
        }

        private static void addParams(Map<String, String> params, String raw) {
            if (raw == null || raw.length() == 0) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }

        /** URL-decodes; a value encoded twice by its sender (e.g. "%253A") is decoded again. */
        static String decode(String s) {
            String out = URLDecoder.decode(s, StandardCharsets.UTF_8);
            if (out.matches(".*%[0-9A-Fa-f]{2}.*")) {
                out = URLDecoder.decode(out, StandardCharsets.UTF_8);
            }
            return out;
        }
    }
}
