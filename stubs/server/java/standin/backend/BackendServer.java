// Stand-in for the app's own backend server (utils/ServerUrls: http://www.server.example/manage,
// /web/api/*.php and /data/...) and for its log server logapi.example (PostNearbyAnalytics,
// PostGpsDataTask). One JDK HTTP server on port 80 of the address that stubs/hosts gives
// www.server.example answers every host name of that line, and the same server on port 443 answers the
// HTTPS posts to logapi.example and the reachability check at https://www.google.com/, with the
// self-signed certificate in stubs/server/logapi-key.p12 (the tests' JVM trusts it through
// stubs/server/logapi-trust.p12); the data lives in BackendStore.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class BackendServer {

    private static HttpServer server;
    private static BackendStore store;

    /** Starts the server once per class loader; returns quietly when the port is already bound. */
    public static synchronized void ensureStarted() {
        if (server != null) return;
        try {
            InetAddress address = InetAddress.getByName("www.server.example");
            if (!address.isLoopbackAddress())
                throw new IllegalStateException("www.server.example is " + address + ", not loopback: run with -Djdk.net.hosts.file=stubs/hosts");
            String dir = System.getProperty("standin.backend.data", "stubs/server/data/backend");
            store = new BackendStore(new File(dir));
            final HttpServer s = HttpServer.create();
            final HttpsServer tls = HttpsServer.create();
            tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(new File(dir).getParentFile().getParentFile())));
            for (HttpServer one : new HttpServer[] { s, tls }) {
                one.createContext("/", BackendServer::handle);
                one.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-standin");
                    t.setDaemon(true);
                    return t;
                }));
            }
            try {
                s.bind(new InetSocketAddress(address, 80), 50);
                tls.bind(new InetSocketAddress(address, 443), 50);
            } catch (BindException e) {
                return; // another class loader of this JVM (or another process) already serves it
            }
            // Started from a daemon thread, so the dispatcher threads are daemons too and never
            // keep a test JVM alive.
            Thread starter = new Thread(() -> { s.start(); tls.start(); }, "backend-standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | GeneralSecurityException | org.json.JSONException e) {
            throw new IllegalStateException("backend stand-in could not start: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The TLS context of port 443, from the key store in stubs/server. */
    private static SSLContext tlsContext(File serverDir) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(new File(serverDir, "logapi-key.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        if (server == null) {
            System.err.println("backend stand-in: port 80 is already bound");
            System.exit(1);
        }
        System.out.println("backend stand-in listening on " + server.getAddress());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- request

    static class Request {
        String method, path, host, contentType;
        byte[] body = new byte[0];
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Map<String, String> fileNames = new HashMap<String, String>();

        String p(String... keys) {
            return BackendStore.first(params, keys);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "www.server.example" : host;
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        parseQuery(ex.getRequestURI().getRawQuery(), r.params);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            r.body = out.toByteArray();
        }
        String ct = r.contentType == null ? "" : r.contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) {
            parseMultipart(r);
        } else if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(r.bodyText(), r.params);
        }
        return r;
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    static void parseMultipart(Request r) {
        String boundary = null;
        for (String part : r.contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary="))
                boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        // ISO-8859-1 keeps one char per byte, so offsets map back onto the raw body.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = body.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (body.startsWith("--", start)) break;
            int headEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + delim, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = body.substring(start, headEnd);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            byte[] value = new byte[next - headEnd - 4];
            System.arraycopy(r.body, headEnd + 4, value, 0, value.length);
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, value);
                    r.fileNames.put(name, fileName);
                } else {
                    r.params.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        String low = head.toLowerCase(Locale.ROOT);
        int i = -1;
        String needle = key + "=\"";
        for (int from = 0; (from = low.indexOf(needle, from)) >= 0; from++) {
            if (from == 0 || !Character.isLetter(low.charAt(from - 1))) {
                i = from;
                break;
            }
        }
        if (i < 0) return null;
        int s = i + needle.length();
        int e = head.indexOf('"', s);
        return e < 0 ? null : head.substring(s, e);
    }

    // ---------------------------------------------------------------- routing

    static final String[] PREFIXES = {"/manage", "/app_test", "/app"};

    static void handle(HttpExchange ex) throws IOException {
        try {
            Request r = read(ex);
            String path = r.path;
            String prefix = "";
            for (String p : PREFIXES) {
                if (path.startsWith(p + "/")) {
                    prefix = p;
                    path = path.substring(p.length());
                    break;
                }
            }
            String base = "http://" + r.host + prefix;
            if (path.startsWith("/web/api/")) {
                api(ex, r, path.substring("/web/api/".length()), base);
            } else if (path.startsWith("/data/")) {
                data(ex, URLDecoder.decode(path.substring("/data/".length()), "UTF-8"), base);
            } else if (path.equals("/nearby_logs/store") || path.equals("/gps_logs/add")) {
                json(ex, 200, store.log(path.substring(1, path.indexOf('/', 1)), r.bodyText(), r.params));
            } else if (r.host.startsWith("www.google.com") && path.equals("/")) {
                json(ex, 200, BackendStore.status("OK")); // the reachability check of ConnectionChangeReceiver
            } else {
                json(ex, 404, BackendStore.fail("no such path: " + r.path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 500, BackendStore.fail(String.valueOf(e)));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    static void api(HttpExchange ex, Request r, String name, String base) throws Exception {
        String imageBase = base + "/data/";
        switch (name) {
            case "list_application.php":
                json(ex, 200, store.listApplications(base.replace(r.host, "cdn.example") + "/data/"));
                return;
            case "download_data.php":
                json(ex, 200, store.downloadData(r.p("application_id", "app"), base));
                return;
            case "list_lcostore_update.php":
                json(ex, 200, store.storeUpdate(r.p("app", "application_id", "app_id"),
                        r.p("lastupdate", "last_update", "update_date", "updated_date"), imageBase));
                return;
            case "list_category.php":
                json(ex, 200, store.listCategories(r.p("app", "application_id", "app_id"),
                        r.p("lastupdate", "last_update", "update_date", "updated_date")));
                return;
            case "list_spot.php":
                text(ex, 200, "application/json", store.listSpots(r.p("app", "application_id", "app_id"),
                        r.p("lastupdate", "last_update")).toString());
                return;
            case "list_feature.php":
                json(ex, 200, store.listFeatures(r.p("app", "application_id", "app_id")));
                return;
            case "ranking.php":
                json(ex, 200, store.ranking(r.p("app", "application_id", "app_id")));
                return;
            case "wish_count.php":
                json(ex, 200, store.wish(r.p("uuid", "android_uuid", "device_id"),
                        r.p("store_id", "store_ids", "ids"), r.p("flag", "status")));
                return;
            case "coupon_count.php": {
                String ids = r.p("coupon_ids", "coupon_id");
                if (!ids.isEmpty()) {
                    json(ex, 200, store.couponUse(ids, r.p("uuid", "android_uuid")));
                } else {
                    String body = r.p("coupon_count", "data", "json");
                    if (!body.isEmpty() && !body.trim().startsWith("{")) body = "{\"coupon_count\":" + body + "}";
                    json(ex, 200, store.couponCount(body.isEmpty() ? r.bodyText() : body));
                }
                return;
            }
            case "get_coupon.php":
                json(ex, 200, store.getCoupon(r.p("store_id", "id"), r.p("last_update", "lastupdate")));
                return;
            case "list_gift.php":
                json(ex, 200, store.listGifts(r.p("app", "application_id", "app_id"), imageBase));
                return;
            case "get_comment.php":
                json(ex, 200, store.getComments(r.p("app"), r.p("id", "store_id")));
                return;
            case "add_comment.php":
                json(ex, 200, store.addComment(r.p("id", "store_id"), r.p("user", "user_id"), r.p("comment"),
                        r.p("rank"), r.p("recommend"), r.p("share_flag"), r.files.get("image_data"),
                        r.fileNames.get("image_data")));
                return;
            case "regist_account.php":
                json(ex, 200, store.registAccount(r.params));
                return;
            case "get_point.php":
                json(ex, 200, store.getPoint(r.p("user_id", "account_id", "user")));
                return;
            case "add_point.php":
                json(ex, 200, store.addPoint(r.p("user_id"), r.p("coupon_id")));
                return;
            case "use_point.php":
                json(ex, 200, store.usePoint(r.p("user_id"), r.p("gift_id"), r.p("app")));
                return;
            case "feedback.php":
                json(ex, 200, store.feedback(r.params));
                return;
            case "get_countryinfo.php":
                json(ex, 200, store.countryInfo(r.p("application_id", "app")));
                return;
            case "get_notify.php":
                json(ex, 200, store.news(r.p("lang")));
                return;
            case "regist_android_device.php":
                text(ex, 200, "text/plain", store.registerDevice(r.params));
                return;
            case "push_notification_id.php":
                text(ex, 200, "text/plain", store.pushClick(r.params));
                return;
            case "gps_log.php":
                json(ex, 200, store.log("gps_log", r.bodyText(), r.params));
                return;
            default:
                json(ex, 404, BackendStore.fail("no such api: " + name));
        }
    }

    /** /data/...: city zips, map packages, PDFs, the country icon zip and images. */
    static void data(HttpExchange ex, String rel, String base) throws Exception {
        String[] seg = rel.split("/");
        String last = seg[seg.length - 1];
        byte[] b = null;
        String type = "application/octet-stream";
        if (rel.equals("android_country_icon_data.zip")) {
            b = store.countryIconZip();
            type = "application/zip";
        } else if (seg.length == 2 && seg[0].equals("skmaps")) {
            b = store.mapFile(last);
        } else if (seg.length >= 2 && seg[0].equals("pdf")) {
            b = store.pdf(rel.substring(4));
            type = "application/pdf";
        } else if (seg.length == 3 && last.endsWith(".zip")) {
            BackendStore.City c = store.cityByLangAndCode(seg[0], seg[1]);
            if (c != null && last.equals(BackendStore.cityZipName(c))) {
                b = store.cityZip(c, base + "/data/");
                type = "application/zip";
            }
        } else if (seg.length >= 3 && store.cityByLangAndCode(seg[0], seg[1]) != null) {
            // /data/<lang>/<city_code>/<kind...>/<image>; feature thumbnails are <name>_small.<ext>
            b = store.image(last);
            type = "image/png";
        }
        if (b == null) {
            json(ex, 404, BackendStore.fail("no such file: /data/" + rel));
            return;
        }
        send(ex, 200, type, b);
    }

    // ---------------------------------------------------------------- response

    static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        text(ex, code, "application/json", o.toString());
    }

    static void text(HttpExchange ex, int code, String type, String s) throws IOException {
        send(ex, code, type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : b.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
        ex.close();
    }
}
