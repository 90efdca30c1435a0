// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP front of the stub server: listens on 127.0.0.1, routes requests by path (case-insensitive,
 * '*' matches one segment, even an empty one), checks the SMSESSION cookie and wraps handler
 * results in the app's JSON envelope. The handlers live in the *Api classes.
 */
public class StubServer {

    interface Handler {
        /** Returns the envelope Body (a JsonElement) or a Raw reply; throws Failure for an error envelope. */
        Object handle(Call call) throws Exception;
    }

    /** A reply sent as is instead of the JSON envelope (files, zip, 401). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new HashMap<>();

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** Answered as the error envelope: Header.Status "Error" with this ErrorCode and StatusMessage. */
    static final class Failure extends Exception {
        final String code;
        final JsonElement body;

        Failure(String code, String message) {
            this(code, message, JsonNull.INSTANCE);
        }

        Failure(String code, String message, JsonElement body) {
            super(message);
            this.code = code;
            this.body = body;
        }
    }

    /** One request as the handlers see it. */
    static final class Call {
        final HttpExchange exchange;
        /** The path segments matched by '*', decoded and unescaped. */
        final List<String> params = new ArrayList<>();
        /** Query values by lower-case key; keys without '=' (as in "&20&1") go to bare. */
        final Map<String, String> query = new HashMap<>();
        final List<String> bare = new ArrayList<>();
        /** The session's user; null only for open routes. */
        JsonObject user;
        /** Header.StatusMessage of a successful reply. */
        String message = "";
        JsonObject paging;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String query(String key) {
            String value = query.get(key.toLowerCase());
            return value == null ? "" : value;
        }

        int bare(int index, int fallback) {
            try {
                return Integer.parseInt(bare.get(index));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** Adds Header.Paging for all that was found to the envelope; gives the rows of the page. */
        <T> List<T> paged(List<T> found, int size, int page) {
            paging = new JsonObject();
            paging.addProperty("TotalRecords", found.size());
            paging.addProperty("PageSize", size);
            paging.addProperty("CurrentPage", page);
            int from = Math.min((page - 1) * size, found.size());
            return found.subList(from, Math.min(from + size, found.size()));
        }

        /**
         * Sends the header as "set-cookie" in lower case: the app looks it up with exactly that
         * key, and the JDK's HttpURLConnection (used under Robolectric) keys its header map case
         * sensitively, while Headers.add would write "Set-cookie".
         */
        void setCookie(String value) {
            Headers headers = exchange.getResponseHeaders();
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Object unsafe = theUnsafe.get(null);
                long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                        .invoke(unsafe, Headers.class.getDeclaredField("map"));
                @SuppressWarnings("unchecked")
                Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass
                        .getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
                map.put("set-cookie", new ArrayList<>(Collections.singletonList(value)));
            } catch (Exception e) {
                headers.add("Set-Cookie", value);
            }
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/", -1);
            this.open = open;
            this.handler = handler;
        }
    }

    final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private StubServer(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Loads the data file (system property stub.server.data) and starts listening on 127.0.0.1:port. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(
                Store.load(System.getProperty("stub.server.data", "stubs/server/data.json")), port);
        SecurityApi.register(server);
        ContentApi.register(server);
        DealershipApi.register(server);
        NotificationApi.register(server);
        LeadApi.register(server);
        ContractApi.register(server);
        ChromeApi.register(server);
        BureauApi.register(server);
        CreditApi.register(server);
        VehicleApi.register(server);
        QuoteApi.register(server);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.getInteger("stub.server.port", 18080));
        System.out.println("Stub server listening on http://localhost:" + server.port());
        Thread.currentThread().join();
    }

    /** Registers a handler; pattern is the path without the leading '/', '*' for a variable segment. */
    void route(String method, String pattern, boolean open, Handler handler) {
        routes.add(new Route(method, pattern, open, handler));
    }

    String newSession(JsonObject user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02x", b));
        sessions.put(id.toString(), user);
        return id.toString();
    }

    /** The user signed in under the request's SMSESSION cookie, null when none (for open routes that serve pages). */
    JsonObject sessionUser(HttpExchange exchange) {
        return sessions.get(cookie(exchange, "SMSESSION"));
    }

    static Raw html(int status, String title) {
        String page = "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>";
        return new Raw(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Undoes the app's encode(): after percent-decoding, "|2F" is '/', "|26" '&', "|27" ''', "|22" '"', "|7C" '|'. */
    static String unescape(String s) {
        return s.replace("|2F", "/").replace("|26", "&").replace("|27", "'").replace("|22", "\"").replace("|7C", "|");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object reply;
        try {
            reply = dispatch(exchange);
        } catch (Failure f) {
            reply = envelope("Error", f.getMessage(), f.code, null, f.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = html(500, "Server error: " + e);
        }
        Raw raw = reply instanceof Raw ? (Raw) reply
                : new Raw(200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", raw.type);
        for (Map.Entry<String, String> h : raw.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(raw.bytes);
        }
    }

    private Object dispatch(HttpExchange exchange) throws Exception {
        String[] segments = exchange.getRequestURI().getPath().replaceFirst("^/+", "").split("/", -1);
        for (Route route : routes) {
            if (!route.method.equalsIgnoreCase(exchange.getRequestMethod()) || route.parts.length != segments.length) {
                continue;
            }
            Call call = new Call(exchange);
            boolean match = true;
            for (int i = 0; i < segments.length && match; i++) {
                if ("*".equals(route.parts[i])) call.params.add(unescape(segments[i]));
                else match = route.parts[i].equalsIgnoreCase(segments[i]);
            }
            if (!match) continue;

            parseQuery(exchange.getRequestURI().getRawQuery(), call);
            if (!route.open) {
                call.user = sessions.get(cookie(exchange, "SMSESSION"));
                if (call.user == null) {
                    exchange.getResponseHeaders().set("X-Session", "LOGGEDOFF");
                    throw new Failure("LOGGEDOFF", "Your session has expired. Please log in again.");
                }
            }
            Object result = route.handler.handle(call);
            return result instanceof Raw ? result
                    : envelope("Success", call.message, "", call.paging, (JsonElement) result);
        }
        return html(404, "Not Found");
    }

    private static JsonObject envelope(String status, String message, String code, JsonObject paging, JsonElement body) {
        JsonObject header = new JsonObject();
        header.addProperty("Status", status);
        header.addProperty("StatusMessage", message);
        header.addProperty("ErrorCode", code);
        if (paging != null) header.add("Paging", paging);
        JsonObject envelope = new JsonObject();
        envelope.add("Header", header);
        envelope.add("Body", body == null ? JsonNull.INSTANCE : body);
        return envelope;
    }

    private static void parseQuery(String raw, Call call) throws IOException {
        if (raw == null) return;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) call.bare.add(decode(part));
            else call.query.put(decode(part.substring(0, eq)).toLowerCase(), decode(part.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return unescape(URLDecoder.decode(s, "UTF-8"));
        } catch (Exception e) {
            return s;
        }
    }

    /** The cookie's value from the Cookie header, "" when absent. */
    static String cookie(HttpExchange exchange, String name) {
        List<String> lines = exchange.getRequestHeaders().get("Cookie");
        if (lines == null) return "";
        for (String line : lines) {
            for (String piece : line.split(";")) {
                String[] pair = piece.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase(name)) return pair[1];
            }
        }
        return "";
    }
}
