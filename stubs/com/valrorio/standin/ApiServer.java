/*
 * Stand-in for the web API the app and its maps SDK call, for local runs and tests only: the maps SDK's API
 * (apps, nearby apps of an organisation, pages, placemarks, amenities by category, search, map groups and maps,
 * directions), the organisation's account endpoints (login, user info, inbox count, logout, inbox) and the flights
 * feed. It reads its data from JSON files (stubs/data) at start and answers every request from them.
 * The contract is in stubs/API.md. Start: java com.valrorio.standin.ApiServer PORT [DATA_DIR]
 */
package com.valrorio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final String DEFAULT_DATA_DIR = "stubs/data";
    static final long TOKEN_LIFETIME_SECONDS = 7200;

    /** An answer other than 200: the status and a message sent as {"error": message}. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One app of the data: its App JSON and its pages, placemarks and maps by id. */
    static class AppData {
        JSONObject app;
        final Map<String, JSONObject> pages = new LinkedHashMap<>();
        final Map<String, JSONObject> placemarks = new LinkedHashMap<>();
        final Map<String, JSONObject> maps = new LinkedHashMap<>();
    }

    private static class Session {
        final String user;
        final String refreshToken;
        final long expiresAt;

        Session(String user, String refreshToken, long expiresAt) {
            this.user = user;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject organization;
    private final Map<String, AppData> apps = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<JSONObject> flights = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();      // access token -> session
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> user
    private final SecureRandom random = new SecureRandom();
    private final String origin;

    private ApiServer(int port, File dataDir) throws IOException, JSONException {
        organization = read(new File(dataDir, "organization.json"));
        for (Object user : list(read(new File(dataDir, "users.json")).getJSONArray("users"))) {
            users.put(((JSONObject) user).getString("username"), (JSONObject) user);
        }
        for (Object flight : list(read(new File(dataDir, "flights.json")).getJSONArray("flights"))) {
            flights.add((JSONObject) flight);
        }
        File[] appFiles = dataDir.listFiles((dir, name) -> name.startsWith("app-") && name.endsWith(".json"));
        if (appFiles == null || appFiles.length == 0) throw new IOException("No app-*.json in " + dataDir);
        Arrays.sort(appFiles);
        for (File file : appFiles) {
            JSONObject json = read(file);
            AppData app = new AppData();
            app.app = json.getJSONObject("app");
            index(json.getJSONArray("pages"), app.pages);
            index(json.getJSONArray("placemarks"), app.placemarks);
            index(json.getJSONArray("maps"), app.maps);
            apps.put(app.app.getJSONObject("properties").getString("id"), app);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts on the port (0 = any free port) with the data of the default data dir. */
    public static ApiServer start(int port) {
        return start(port, DEFAULT_DATA_DIR);
    }

    public static ApiServer start(int port, String dataDir) {
        try {
            return new ApiServer(port, new File(dataDir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad data in " + dataDir, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return origin + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        System.out.println(server.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> params = params(exchange);
            String[] m;
            if ((m = match("img/([A-Za-z0-9_-]+)\\.png", path)) != null) {
                send(exchange, 200, "image/png", png(m[0]));
            } else if ((m = match("web/([^/]+)", path)) != null) {
                send(exchange, 200, "text/html; charset=utf-8", webPage(m[0], exchange, params).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("api/inbox")) {
                send(exchange, 200, "text/html; charset=utf-8", inbox(exchange, params).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("api/")) {
                JSONObject answer = api(path.substring(4), exchange, params);
                send(exchange, 200, "application/json; charset=utf-8", served(answer, "").toString().getBytes(StandardCharsets.UTF_8));
            } else {
                throw new Fail(404, "Not found: /" + path);
            }
        } catch (Fail fail) {
            sendError(exchange, fail.status, fail.getMessage());
        } catch (Exception e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private JSONObject api(String path, HttpExchange exchange, Map<String, String> q) throws JSONException {
        String[] m;
        if ((m = match("apps/([^/]+)", path)) != null) return appJson(app(m[0]));
        if ((m = match("apps/([^/]+)/pages/([^/]+)", path)) != null) return find(app(m[0]).pages, m[1], "page");
        if ((m = match("apps/([^/]+)/pages", path)) != null) return results(select(app(m[0]).pages, q.get("ids"), null));
        if ((m = match("apps/([^/]+)/placemarks/([^/]+)", path)) != null) return find(app(m[0]).placemarks, m[1], "placemark");
        if ((m = match("apps/([^/]+)/placemarks", path)) != null) {
            return results(select(app(m[0]).placemarks, q.get("ids"), q.get("category")));
        }
        if ((m = match("apps/([^/]+)/search", path)) != null) return search(app(m[0]), q.get("q"));
        if ((m = match("apps/([^/]+)/events/([^/]+)", path)) != null) {
            for (JSONObject page : app(m[0]).pages.values()) {
                JSONArray links = page.optJSONArray("links");
                for (int i = 0; links != null && i < links.length(); i++) {
                    JSONObject link = links.getJSONObject(i);
                    if (link.optString("kind").equals("event") && link.optString("id").equals(m[1])) return link;
                }
            }
            for (JSONObject flight : flights) {
                if (flight.optString("id").equals(m[1])) {
                    return new JSONObject().put("kind", "event").put("id", m[1]).put("name", flight.optString("name"))
                            .put("dtstart", flight.optString("dtstart")).put("description", flight.optString("description"));
                }
            }
            throw new Fail(404, "Unknown event " + m[1]);
        }
        if ((m = match("apps/([^/]+)/mapgroups/([^/]+)/maps", path)) != null) {
            List<JSONObject> maps = new ArrayList<>();
            for (JSONObject map : app(m[0]).maps.values()) {
                if (map.optString("group").equals(m[1])) maps.add(map);
            }
            if (maps.isEmpty()) throw new Fail(404, "Unknown map group " + m[1]);
            return results(maps);
        }
        if ((m = match("apps/([^/]+)/maps/([^/]+)", path)) != null) return find(app(m[0]).maps, m[1], "map");
        if ((m = match("apps/([^/]+)/directions", path)) != null) return Directions.find(app(m[0]), q);
        if ((m = match("orgs/([^/]+)/apps", path)) != null) return nearbyApps(m[0], q.get("lat"), q.get("lng"));
        if (path.equals("flights")) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject flight : flights) {
                if (q.get("type") == null || flight.optString("custom_2").equalsIgnoreCase(q.get("type"))) found.add(flight);
            }
            return results(found);
        }
        if (path.equals("auth/login")) return login(q);
        if (path.equals("auth/userinfo")) return userInfo(users.get(session(exchange, q).user));
        if (path.equals("auth/inbox/count")) return new JSONObject().put("count", unread(users.get(session(exchange, q).user)));
        if (path.equals("auth/logout")) {
            Session session = session(exchange, q);
            sessions.remove(token(exchange, q));
            refreshTokens.remove(session.refreshToken);
            return new JSONObject().put("ok", true);
        }
        throw new Fail(404, "Not found: /api/" + path);
    }

    private AppData app(String appId) {
        AppData app = apps.get(appId);
        if (app == null) throw new Fail(404, "Unknown app " + appId);
        return app;
    }

    private JSONObject appJson(AppData app) throws JSONException {
        JSONObject json = new JSONObject(app.app.toString());
        if (organization.optString("id").equals(json.getJSONObject("properties").optString("org_id"))) {
            json.put("organization", organization);
        }
        return json;
    }

    /** The apps of the organisation; with a location, nearest first and each with its distance in meters. */
    private JSONObject nearbyApps(String orgId, String lat, String lng) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (AppData app : apps.values()) {
            if (app.app.getJSONObject("properties").optString("org_id").equals(orgId)) found.add(appJson(app));
        }
        if (found.isEmpty()) throw new Fail(404, "Unknown organization " + orgId);
        if (lat != null || lng != null) {
            double latitude = number(lat, "lat"), longitude = number(lng, "lng");
            for (JSONObject app : found) {
                JSONObject properties = app.getJSONObject("properties");
                properties.put("distance", haversine(latitude, longitude,
                        properties.getDouble("latitude"), properties.getDouble("longitude")));
            }
            found.sort(Comparator.comparingDouble(app -> app.optJSONObject("properties").optDouble("distance")));
        }
        return results(found);
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Pages and placemarks whose name or description contains the text, as links. */
    private JSONObject search(AppData app, String text) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (!needle.isEmpty()) {
            for (JSONObject page : app.pages.values()) {
                if (contains(page, needle)) {
                    found.add(new JSONObject().put("kind", "page").put("type", page.getString("type"))
                            .put("id", page.getString("id")).put("name", page.optString("name")));
                }
            }
            for (JSONObject placemark : app.placemarks.values()) {
                if (contains(placemark, needle)) {
                    found.add(new JSONObject().put("kind", "placemark").put("id", placemark.getString("id"))
                            .put("name", placemark.optString("name")));
                }
            }
        }
        return results(found);
    }

    private static boolean contains(JSONObject item, String needle) {
        return item.optString("name").toLowerCase(Locale.ROOT).contains(needle)
                || item.optString("description").toLowerCase(Locale.ROOT).contains(needle);
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        String user;
        if (form.containsKey("refresh_token")) {
            user = refreshTokens.remove(form.get("refresh_token"));
            if (user == null) throw new Fail(401, "Unknown refresh token");
        } else {
            JSONObject account = users.get(String.valueOf(form.get("username")));
            if (account == null || !account.getString("password").equals(form.get("password"))) {
                throw new Fail(401, "Bad username or password");
            }
            user = account.getString("username");
        }
        String accessToken = newToken(), refreshToken = newToken();
        sessions.put(accessToken, new Session(user, refreshToken, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000));
        refreshTokens.put(refreshToken, user);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("token_type", "bearer").put("expires_in", TOKEN_LIFETIME_SECONDS);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return token.toString();
    }

    /** The token of the request: "Authorization: Bearer TOKEN" or a token parameter. */
    private static String token(HttpExchange exchange, Map<String, String> q) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) return header.substring(7).trim();
        return q.get("token");
    }

    private Session session(HttpExchange exchange, Map<String, String> q) {
        String token = token(exchange, q);
        Session session = token == null ? null : sessions.get(token);
        if (session == null) throw new Fail(401, "Missing or unknown token");
        if (session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            throw new Fail(401, "Token expired");
        }
        return session;
    }

    private JSONObject userInfo(JSONObject user) throws JSONException {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"name", "badge", "image", "mail", "info", "links"}) {
            if (user.has(key)) info.put(key, user.get(key));
        }
        return info.put("inbox_count", unread(user));
    }

    private static int unread(JSONObject user) {
        int count = 0;
        JSONArray messages = user.optJSONArray("messages");
        synchronized (user) {
            for (int i = 0; messages != null && i < messages.length(); i++) {
                if (!messages.optJSONObject(i).optBoolean("read")) count++;
            }
        }
        return count;
    }

    /** The user's messages as a small HTML page; showing them marks them read. */
    private String inbox(HttpExchange exchange, Map<String, String> q) throws JSONException {
        JSONObject user = users.get(session(exchange, q).user);
        StringBuilder html = new StringBuilder("<html><body><h1>Inbox of ").append(escape(user.optString("name"))).append("</h1><ul>");
        JSONArray messages = user.optJSONArray("messages");
        synchronized (user) {
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                html.append("<li class=\"").append(message.optBoolean("read") ? "read" : "unread").append("\"><b>")
                        .append(escape(message.optString("title"))).append("</b><p>")
                        .append(escape(message.optString("body"))).append("</p></li>");
                message.put("read", true);
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /** A webpage page of any app as HTML; pages with requires_login need a valid token. */
    private String webPage(String pageId, HttpExchange exchange, Map<String, String> q) {
        for (AppData app : apps.values()) {
            JSONObject page = app.pages.get(pageId);
            if (page == null || !"webpage".equals(page.optString("type"))) continue;
            String greeting = "";
            if (page.optBoolean("requires_login")) {
                greeting = "<p>Signed in as " + escape(users.get(session(exchange, q).user).optString("name")) + "</p>";
            }
            return "<html><head><title>" + escape(page.optString("name")) + "</title></head><body><h1>"
                    + escape(page.optString("title", page.optString("name"))) + "</h1>" + greeting
                    + "<p>" + escape(page.optString("description")) + "</p></body></html>";
        }
        throw new Fail(404, "Unknown webpage " + pageId);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small square PNG whose colour comes from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static JSONObject find(Map<String, JSONObject> items, String id, String what) {
        JSONObject item = items.get(id);
        if (item == null) throw new Fail(404, "Unknown " + what + " " + id);
        return item;
    }

    /** The items with the given ids (in that order, unknown skipped) or all, then of the category if one is given. */
    private static List<JSONObject> select(Map<String, JSONObject> items, String ids, String category) {
        List<JSONObject> found = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (items.containsKey(id.trim())) found.add(items.get(id.trim()));
            }
        } else {
            found.addAll(items.values());
        }
        if (category != null) found.removeIf(item -> !item.optString("type").equalsIgnoreCase(category.trim()));
        return found;
    }

    static JSONObject results(List<JSONObject> items) throws JSONException {
        return new JSONObject().put("results", new JSONArray(items));
    }

    static double number(String value, String name) {
        try {
            return Double.parseDouble(value);
        } catch (NullPointerException | NumberFormatException e) {
            throw new Fail(400, "Missing or bad number " + name);
        }
    }

    /** A copy of the value in which the paths of URL fields ("/...") are made absolute on this server. */
    private Object served(Object value, String key) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value, copy = new JSONObject();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                copy.put(name, served(object.get(name), name));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value, copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) copy.put(served(array.get(i), key));
            return copy;
        }
        boolean urlField = key.equals("url") || key.equals("image") || key.equals("link") || key.endsWith("_url");
        if (urlField && value instanceof String && ((String) value).startsWith("/")) return origin + value;
        return value;
    }

    private static String[] match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        if (!matcher.matches()) return null;
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = matcher.group(i + 1);
        return groups;
    }

    /** Query parameters merged with those of a form (or JSON object) body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
        } else {
            decode(body, params);
        }
        return params;
    }

    private static void decode(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static List<Object> list(JSONArray array) throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.get(i));
        return items;
    }

    private static void index(JSONArray array, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) into.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
    }
}
