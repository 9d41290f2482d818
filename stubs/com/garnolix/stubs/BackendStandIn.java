// Stand-in (loopback) for the app maker's backend HTTP API; also starts the other stand-ins.
package com.garnolix.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app maker's backend HTTP API (https://global.service.example/api, its
 * browser-api twin and the app's base URL string) on loopback. It keeps what the app sends
 * (clients, generated usernames, user properties, analyses and their task reports, photos, events,
 * feedback, app states, crash reports) and answers from that and from its settings file
 * (stubs/backend-settings.json: referral codes and API keys, client config, scan config, the
 * speed-test server entries, the realtime socket's options). start() brings up the three stand-ins
 * (this one, RealtimeStandIn and SpeedTestStandIn on one HTTP port) and sets the "garnolix.server"
 * system property that http/ServerSetting reads.
 */
public class BackendStandIn implements LoopbackHttpServer.Handler {
    public static final String SETTINGS_PROPERTY = "garnolix.stubs.settings";

    private final LoopbackHttpServer server;
    private final RealtimeStandIn realtime;
    private final SpeedTestStandIn speedTest;
    private final JSONObject settings;

    private final List<Received> received = new ArrayList<>();
    private final Set<String> clients = new LinkedHashSet<>();
    private final Map<String, String> usernames = new LinkedHashMap<>();
    private final Map<String, JSONObject> userProperties = new LinkedHashMap<>();
    private final Map<String, JSONObject> wifiPasswordDetails = new LinkedHashMap<>();
    private final Map<String, JSONObject> analyses = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> commands = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final Map<String, String> photoOwners = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, List<JSONObject>> feedback = new LinkedHashMap<>();
    private final Map<String, String> appStates = new LinkedHashMap<>();
    private final List<Map<String, String>> exceptions = new ArrayList<>();
    private final Random random = new Random();

    public BackendStandIn(LoopbackHttpServer server, RealtimeStandIn realtime, SpeedTestStandIn speedTest, JSONObject settings) {
        this.server = server;
        this.realtime = realtime;
        this.speedTest = speedTest;
        this.settings = settings;
        server.addHandler(this);
    }

    /** Starts the three stand-ins on ephemeral loopback ports and points ServerSetting at them. */
    public static BackendStandIn start() throws IOException {
        return start(0, 0);
    }

    public static BackendStandIn start(int httpPort, int socketPort) throws IOException {
        LoopbackHttpServer server = new LoopbackHttpServer(httpPort);
        try {
            JSONObject settings = new JSONObject(resolve(readSettings(), server.getPort()));
            RealtimeStandIn realtime = new RealtimeStandIn(socketPort, settings.optJSONObject("realtime"));
            SpeedTestStandIn speedTest = new SpeedTestStandIn(server, settings.optJSONArray("speedTestServers"));
            BackendStandIn backend = new BackendStandIn(server, realtime, speedTest, settings);
            System.setProperty("garnolix.server", server.getBaseUrl());
            // JmDNS, behind the DNS-SD stand-ins, then sends its mDNS on loopback too
            System.setProperty("net.mdns.interface", "127.0.0.1");
            return backend;
        } catch (JSONException e) {
            server.stop();
            throw new IOException("bad stand-in settings: " + e.getMessage(), e);
        }
    }

    public void stop() {
        server.stop();
        realtime.stop();
        if (server.getBaseUrl().equals(System.getProperty("garnolix.server"))) System.clearProperty("garnolix.server");
        System.clearProperty("net.mdns.interface");
    }

    /** The settings file: the path in the system property, else stubs/backend-settings.json. */
    static String readSettings() throws IOException {
        String path = System.getProperty(SETTINGS_PROPERTY, "stubs/backend-settings.json");
        File file = new File(path);
        if (file.isFile()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend-settings.json")) {
            if (in == null) throw new IOException("stand-in settings not found: " + file.getAbsolutePath());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        }
    }

    /** Fills the placeholders ${host}, ${port} (a number when it is a whole JSON string), ${server}, ${serverUrl}. */
    static String resolve(String text, int port) {
        return text.replace("\"${port}\"", String.valueOf(port))
                .replace("${port}", String.valueOf(port))
                .replace("${serverUrl}", "http://127.0.0.1:" + port)
                .replace("${server}", "127.0.0.1:" + port)
                .replace("${host}", "127.0.0.1");
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    public LoopbackHttpServer getServer() {
        return server;
    }

    public RealtimeStandIn getRealtime() {
        return realtime;
    }

    public SpeedTestStandIn getSpeedTest() {
        return speedTest;
    }

    public JSONObject getSettings() {
        return settings;
    }

    /**
     * Sends a remote-control command (an RPC name or a "remoteCommands" alias of the settings) to
     * the connected remote-control sessions. payload is JSON: an array gives the arguments, {} or
     * null gives none, any other value is the one argument. Returns the number of sessions reached.
     */
    public int sendRemoteCommand(String command, String payload) throws JSONException {
        Object value = payload == null || payload.trim().isEmpty() ? null : new JSONArray("[" + payload + "]").get(0);
        Object[] args;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            args = new Object[array.length()];
            for (int i = 0; i < args.length; i++) args[i] = array.get(i);
        } else if (value == null || (value instanceof JSONObject && ((JSONObject) value).length() == 0)) {
            args = new Object[0];
        } else {
            args = new Object[]{value};
        }
        return realtime.sendRpc(command, args);
    }

    // ---- HTTP ----

    @Override
    public boolean handle(LoopbackHttpServer.Exchange exchange) throws IOException {
        String path = exchange.path;
        // The API lives under /api on the backend host and under /browser-api on the resolve host
        if (path.startsWith("/api/")) path = path.substring(4);
        else if (path.startsWith("/browser-api/")) path = path.substring(12);
        Received request = new Received(exchange.method, path, exchange.query, exchange.headers, exchange.body());
        try {
            Object answer = answer(request, exchange);
            if (answer == null) return false;
            synchronized (this) {
                received.add(request);
                notifyAll();
            }
            if (answer instanceof Page) {
                Page page = (Page) answer;
                exchange.respond(page.code, page.contentType, page.bytes);
            } else {
                exchange.respondJson(answer);
            }
        } catch (JSONException e) {
            synchronized (this) {
                received.add(request);
                notifyAll();
            }
            exchange.respond(400, "application/json; charset=UTF-8",
                    ("{\"success\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private static final class Page {
        final int code;
        final String contentType;
        final byte[] bytes;

        Page(int code, String contentType, String text) {
            this(code, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        Page(int code, String contentType, byte[] bytes) {
            this.code = code;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** The answer for one request (a JSON value or a Page), or null when the path is not the backend's. */
    private synchronized Object answer(Received request, LoopbackHttpServer.Exchange exchange) throws JSONException {
        String apiKey = request.header("X-RT-API-KEY");
        switch (request.path) {
            case "/config":
                return new JSONObject().put("config", config(apiKey));
            case "/server-list":
                return new JSONObject().put("serverList", new JSONArray().put(socketServer()));
            case "/resolve-api-key": {
                String code = exchange.param("query");
                JSONObject codes = settings.optJSONObject("referralCodes");
                String key = code != null && codes != null ? codes.optString(code.trim().toUpperCase(), null) : null;
                if (key == null) return new JSONObject().put("error", "unknown code");
                return new JSONObject().put("apiKey", key).put("clientConfig", clientConfig(key));
            }
            case "/create-client": {
                String clientId = request.json().getString("clientId");
                clients.add(clientId);
                return success(true);
            }
            case "/generate-username": {
                String clientId = exchange.param("clientId");
                if (clientId == null || clientId.isEmpty()) return new JSONObject().put("error", "clientId missing");
                String username = usernames.get(clientId);
                if (username == null) {
                    username = newUsername();
                    usernames.put(clientId, username);
                }
                return new JSONObject().put("username", username);
            }
            case "/user-property": {
                JSONObject body = request.json();
                String clientId = body.getString("clientId");
                JSONObject properties = userProperties.computeIfAbsent(clientId, k -> new JSONObject());
                JSONObject changes = body.getJSONObject("obj");
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, changes.get(key));
                }
                if (changes.has("username")) usernames.put(clientId, changes.getString("username"));
                return success(true);
            }
            case "/wifi-password-details": {
                JSONObject body = request.json();
                wifiPasswordDetails.put(body.getString("clientId"), body.getJSONObject("obj"));
                return success(true);
            }
            case "/analysis": {
                JSONObject body = request.json();
                String analysisId = UUID.randomUUID().toString();
                body.put("clientId", request.header("X-RT-CLIENT-ID"));
                body.put("apiKey", apiKey);
                analyses.put(analysisId, body);
                commands.put(analysisId, new ArrayList<>());
                return new JSONObject().put("analysisId", analysisId);
            }
            case "/analysis/handle-bulk": {
                String analysisId = request.header("X-RT-ANALYSIS-ID");
                JSONArray list = request.json().getJSONArray("commandList");
                List<JSONObject> kept = commands.computeIfAbsent(analysisId, k -> new ArrayList<>());
                for (int i = 0; i < list.length(); i++) kept.add(list.getJSONObject(i));
                return success(true);
            }
            case "/user-photo": {
                JSONObject body = request.json();
                byte[] photo;
                try {
                    photo = Base64.getMimeDecoder().decode(body.getString("base64"));
                } catch (IllegalArgumentException e) {
                    return success(false).put("error", "base64 expected");
                }
                if (photo.length == 0) return success(false).put("error", "empty photo");
                String photoId = UUID.randomUUID().toString();
                photos.put(photoId, photo);
                photoOwners.put(photoId, body.getString("clientId"));
                return success(true).put("photoId", photoId);
            }
            case "/track-client-exception": {
                Map<String, String> form = request.form();
                exceptions.add(form);
                return success(form.containsKey("exceptionString"));
            }
            case "/user-event": {
                JSONObject body = request.json();
                body.getString("eventName");
                events.add(body);
                return success(true);
            }
            case "/user-app-state": {
                JSONObject body = request.json();
                appStates.put(body.getString("clientId"), body.getString("state"));
                return success(true);
            }
            case "/feedback/moodPanel":
            case "/feedback/surveyOptIn":
            case "/feedback/surveyPhoneNumber": {
                JSONObject body = request.json();
                body.getString("clientId");
                feedback.computeIfAbsent(request.path.substring("/feedback/".length()), k -> new ArrayList<>()).add(body);
                return success(true);
            }
            case "/self-help":
                return new Page(200, "text/html; charset=UTF-8", selfHelpPage(exchange.param("clientId"), exchange.param("analysisId")));
            case "/connectivity-check":
                return new Page(200, "text/plain; charset=UTF-8", settings.optString("connectivityCheckBody", "success"));
            case "/":
                return new Page(200, "text/html; charset=UTF-8", "<html><body><h1>Loopback stand-in</h1><p>"
                        + clients.size() + " clients, " + analyses.size() + " analyses, " + photos.size() + " photos</p></body></html>");
            default:
                if (request.path.startsWith("/photos/")) {
                    byte[] photo = photos.get(request.path.substring("/photos/".length()));
                    if (photo == null) return new Page(404, "text/plain", "no such photo");
                    return new Page(200, "image/jpeg", photo);
                }
                return null;
        }
    }

    private static JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }

    /** The scan config with the client config (this API key's overrides applied) under "clientConfig". */
    private JSONObject config(String apiKey) throws JSONException {
        JSONObject config = new JSONObject(settings.optJSONObject("scanConfig") != null ? settings.getJSONObject("scanConfig").toString() : "{}");
        config.put("clientConfig", clientConfig(apiKey));
        return config;
    }

    private JSONObject clientConfig(String apiKey) throws JSONException {
        JSONObject config = new JSONObject(settings.optJSONObject("clientConfig") != null ? settings.getJSONObject("clientConfig").toString() : "{}");
        JSONObject keys = settings.optJSONObject("apiKeys");
        JSONObject overrides = apiKey != null && keys != null && keys.optJSONObject(apiKey) != null
                ? keys.getJSONObject(apiKey).optJSONObject("clientConfig") : null;
        if (overrides != null) {
            for (Iterator<String> names = overrides.keys(); names.hasNext(); ) {
                String name = names.next();
                config.put(name, overrides.get(name));
            }
        }
        return config;
    }

    private JSONObject socketServer() throws JSONException {
        JSONObject entry = new JSONObject(settings.optJSONObject("socketServer") != null ? settings.getJSONObject("socketServer").toString() : "{}");
        entry.put("hostname", "127.0.0.1");
        entry.put("ip", "127.0.0.1");
        entry.put("port", realtime.getPort());
        entry.put("isSecure", false);
        return entry;
    }

    private String newUsername() {
        JSONObject words = settings.optJSONObject("usernameWords");
        JSONArray first = words != null ? words.optJSONArray("first") : null;
        JSONArray second = words != null ? words.optJSONArray("second") : null;
        while (true) {
            String name = (first != null && first.length() > 0 ? first.optString(random.nextInt(first.length())) : "User")
                    + (second != null && second.length() > 0 ? second.optString(random.nextInt(second.length())) : "")
                    + (10 + random.nextInt(90));
            if (!usernames.containsValue(name)) return name;
        }
    }

    private String selfHelpPage(String clientId, String analysisId) {
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Self help</title>")
                .append("<script>window.backPress = function() { history.back(); };</script></head><body>")
                .append("<div id=\"startPage\"><h1>Your network check</h1>");
        List<JSONObject> reports = analysisId != null ? commands.get(analysisId) : null;
        if (reports == null) {
            page.append("<p>No results were received for this check.</p>");
        } else {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject report : reports) counts.merge(report.optString("command"), 1, Integer::sum);
            page.append("<p>").append(reports.size()).append(" results received.</p><ul>");
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                page.append("<li>").append(escape(count.getKey())).append(": ").append(count.getValue()).append("</li>");
            }
            page.append("</ul>");
        }
        if (clientId != null && usernames.containsKey(clientId)) {
            page.append("<p>Username: ").append(escape(usernames.get(clientId))).append("</p>");
        }
        return page.append("</div></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- readback ----

    /** One request as received; path is without the /api or /browser-api prefix (e.g. "/config"). */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;
        public final long time = System.currentTimeMillis();

        Received(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; throws JSONException when it is not one. */
        public JSONObject json() throws JSONException {
            return new JSONObject(bodyText());
        }

        /** The body as url-encoded form fields. */
        public Map<String, String> form() {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : bodyText().split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                fields.put(LoopbackHttpServer.Exchange.decode(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : LoopbackHttpServer.Exchange.decode(pair.substring(eq + 1)));
            }
            return fields;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + bodyText();
        }
    }

    /** Every request to the path (null = all paths), in order. */
    public synchronized List<Received> getReceived(String path) {
        List<Received> result = new ArrayList<>();
        for (Received request : received) {
            if (path == null || path.equals(request.path)) result.add(request);
        }
        return result;
    }

    /** Waits until count requests to the path have arrived; returns them, or null on timeout. */
    public synchronized List<Received> awaitReceived(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<Received> result = getReceived(path);
            if (result.size() >= count) return result;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    public synchronized Set<String> getClients() {
        return new LinkedHashSet<>(clients);
    }

    /** The username generated for or set by the client, or null. */
    public synchronized String getUsername(String clientId) {
        return usernames.get(clientId);
    }

    public synchronized JSONObject getUserProperties(String clientId) {
        return userProperties.get(clientId);
    }

    public synchronized JSONObject getWifiPasswordDetails(String clientId) {
        return wifiPasswordDetails.get(clientId);
    }

    public synchronized List<String> getAnalysisIds() {
        return new ArrayList<>(analyses.keySet());
    }

    /** The POST /analysis body of the analysis (with clientId and apiKey added), or null. */
    public synchronized JSONObject getAnalysis(String analysisId) {
        return analyses.get(analysisId);
    }

    /** The handle-bulk commands ({command, body}) received for the analysis id, in order. */
    public synchronized List<JSONObject> getCommands(String analysisId) {
        List<JSONObject> list = commands.get(analysisId);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /** The commands with this name across all analyses. */
    public synchronized List<JSONObject> getCommandsNamed(String command) {
        List<JSONObject> result = new ArrayList<>();
        for (List<JSONObject> list : commands.values()) {
            for (JSONObject entry : list) {
                if (command.equals(entry.optString("command"))) result.add(entry);
            }
        }
        return result;
    }

    public synchronized List<String> getPhotoIds() {
        return new ArrayList<>(photos.keySet());
    }

    public synchronized byte[] getPhoto(String photoId) {
        return photos.get(photoId);
    }

    public synchronized String getPhotoOwner(String photoId) {
        return photoOwners.get(photoId);
    }

    /**
     * Keeps a photo as if an agent had sent it; returns its path for "live-view-load-image" (the
     * app prefixes its photo host, which ServerSetting maps here).
     */
    public synchronized String addPhoto(byte[] jpeg) {
        String photoId = UUID.randomUUID().toString();
        photos.put(photoId, jpeg);
        return "/photos/" + photoId;
    }

    /** The user-event bodies ({clientId, eventName}), in order. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    /** The feedback bodies of one kind: "moodPanel", "surveyOptIn" or "surveyPhoneNumber". */
    public synchronized List<JSONObject> getFeedback(String kind) {
        List<JSONObject> list = feedback.get(kind);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /** The last state posted to /user-app-state for the client, or null. */
    public synchronized String getAppState(String clientId) {
        return appStates.get(clientId);
    }

    /** The /track-client-exception form fields (clientId, exceptionString, wasCaught), in order. */
    public synchronized List<Map<String, String>> getExceptions() {
        return new ArrayList<>(exceptions);
    }
}
