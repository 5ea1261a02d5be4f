/*
 * Stand-ins for the vendor's cloud API and the site's own device, in memory. main() starts both on
 * 127.0.0.1. This class is their common base: it loads seed.json, keeps each site's live state
 * (inputs, relays, cameras, alarms), issues OAuth tokens and answers the per-site calls that both
 * BackendStandIn and DeviceStandIn serve, including alarm media and the MJPEG camera stream.
 */
package davantis.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public abstract class StandIns {

    /** args[0] = backend port, args[1] = device port (0 = any free port). Runs until killed. */
    public static void main(String[] args) throws Exception {
        BackendStandIn backend = BackendStandIn.start(Integer.parseInt(args[0]));
        DeviceStandIn device = DeviceStandIn.start(Integer.parseInt(args[1]));
        System.out.println("backend " + backend.baseUrl());
        System.out.println("device " + device.baseUrl());
        Thread.currentThread().join();
    }

    static final class Io {
        final long id;
        final String alias;
        boolean status;
        Io(JsonObject o) { id = o.get("id").getAsLong(); alias = o.get("alias").getAsString(); status = o.get("status").getAsBoolean(); }
    }

    static final class Camera {
        final int id;
        final String alias;
        boolean active;
        final List<Io> relays = new ArrayList<>();
        Camera(JsonObject o) { id = o.get("id").getAsInt(); alias = o.get("alias").getAsString(); active = o.get("active").getAsBoolean(); }
    }

    /** media: one letter each for snapshot, video, support: r ready, w ready as .wmv, c recording, u unavailable. */
    record Alarm(long id, String date, Instant at, int camera, int event, boolean cra, String media) {}

    static final class Site {
        final String id, ip, alias, token;
        final List<Io> inputs = new ArrayList<>(), relays = new ArrayList<>();
        final List<Camera> cameras = new ArrayList<>();
        final List<Alarm> alarms = new ArrayList<>();   // newest (highest id) first

        Site(JsonObject s) {
            id = s.get("id").getAsString(); ip = s.get("ip").getAsString(); alias = s.get("alias").getAsString();
            token = s.get("access_token").getAsString();
            for (JsonElement e : s.getAsJsonArray("inputs")) inputs.add(new Io(e.getAsJsonObject()));
            for (JsonElement e : s.getAsJsonArray("relays")) relays.add(new Io(e.getAsJsonObject()));
            for (JsonElement e : s.getAsJsonArray("cameras")) {
                Camera c = new Camera(e.getAsJsonObject());
                for (JsonElement r : e.getAsJsonObject().getAsJsonArray("relays")) c.relays.add(find(relays, r.getAsString()));
                cameras.add(c);
            }
            for (JsonElement e : s.getAsJsonArray("alarms")) {
                JsonArray a = e.getAsJsonArray();
                alarms.add(new Alarm(a.get(0).getAsLong(), a.get(1).getAsString(), Instant.parse(a.get(1).getAsString()),
                        a.get(2).getAsInt(), a.get(3).getAsInt(), a.get(4).getAsInt() == 1, a.get(5).getAsString()));
            }
            alarms.sort((x, y) -> Long.compare(y.id(), x.id()));
        }
    }

    /** One request, read once: path segments, decoded query parameters, host and language. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, rawQuery, host, lang;
        final List<String> parts = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
            if (rawQuery != null) for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            String h = header("Host");
            host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
            String l = header("Accept-Language");
            lang = l == null || l.isBlank() ? "en" : l.trim().split("[-_,;]")[0].toLowerCase();
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        boolean is(String m) { return method.equals(m); }
        String body() throws IOException { return new String(ex.getRequestBody().readAllBytes(), UTF_8); }

        JsonObject json() throws IOException {
            try {
                JsonElement e = new JsonParser().parse(body());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (JsonParseException e) {
                return new JsonObject();
            }
        }

        String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
        }
    }

    record Reply(int code, String type, byte[] body) {}

    final JsonObject seed;
    final String clientId, clientSecret;
    final Map<String, Site> sites = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();         // username -> seed entry (with password)
    final Map<String, String> accessTokens = new HashMap<>();             // access token -> username
    final Map<String, String> refreshTokens = new HashMap<>();            // refresh token -> username
    final Map<String, String> accessOfRefresh = new HashMap<>();          // refresh token -> its access token
    private String lastAlarmsQuery;
    private HttpServer server;
    private ExecutorService pool;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Integer, byte[]> FRAMES = new ConcurrentHashMap<>();

    StandIns() {
        try {
            seed = new JsonParser().parse(Files.readString(Paths.get(System.getProperty("davantis.seed", "stubs/backend/seed.json")), UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        clientId = seed.getAsJsonObject("client").get("id").getAsString();
        clientSecret = seed.getAsJsonObject("client").get("secret").getAsString();
        for (JsonElement e : seed.getAsJsonArray("sites")) {
            Site s = new Site(e.getAsJsonObject());
            sites.put(s.id, s);
        }
    }

    /** Answers everything but /stream; runs while holding this object's lock. */
    abstract Reply route(Req r) throws IOException;

    /** Whether an api_key query value ("Bearer <token>") opens this site's stream and media. */
    abstract boolean keyOk(Site s, String apiKey);

    /** Whether an Authorization bearer token may read this site's media. */
    abstract boolean sees(String accessToken, Site s);

    final void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- state, for tests ----

    public synchronized boolean relayStatus(String siteId, long relayId) { return need(find(site(siteId).relays, "" + relayId)).status; }

    public synchronized boolean inputStatus(String siteId, long inputId) { return need(find(site(siteId).inputs, "" + inputId)).status; }

    public synchronized void setInputStatus(String siteId, long inputId, boolean status) { need(find(site(siteId).inputs, "" + inputId)).status = status; }

    public synchronized boolean cameraActive(String siteId, int cameraId) { return need(camera(site(siteId), "" + cameraId)).active; }

    /** Raw query string of the last alarm list request ("" if it had none, null before any). */
    public synchronized String lastAlarmsQuery() { return lastAlarmsQuery; }

    /** The JPEG sent as every frame of camera cameraId's MJPEG stream (also its snapshot while active). */
    public static byte[] frameJpeg(int cameraId) {
        return FRAMES.computeIfAbsent(cameraId, id -> jpeg(Color.HSBtoRGB(id * 0.17f % 1f, 0.7f, 0.9f))).clone();
    }

    private Site site(String id) {
        Site s = sites.get(id);
        if (s == null) throw new IllegalArgumentException("no site " + id);
        return s;
    }

    private static <T> T need(T t) {
        if (t == null) throw new IllegalArgumentException("no such id");
        return t;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            if (r.is("GET") && r.parts.size() == 3 && r.parts.get(0).equals("stream")) {
                stream(r);
                return;
            }
            Reply reply;
            synchronized (this) {
                reply = route(r);
            }
            send(ex, reply);
        } catch (Exception e) {
            try {
                send(ex, error(500, String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent, or the client is gone
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length);
        ex.getResponseBody().write(r.body());
    }

    static Reply json(int code, JsonElement e) { return new Reply(code, "application/json", e.toString().getBytes(UTF_8)); }

    static Reply error(int code, String error) { return json(code, obj("error", error)); }

    static Reply notFound() { return error(404, "not_found"); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement j ? j
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** Top-level members of a JSON body as text; nulls are left out. */
    static Map<String, String> fields(JsonObject o) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getValue().isJsonNull()) m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        return m;
    }

    // ---- OAuth ----

    Reply grant(Map<String, String> f) {
        if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) return error(400, "invalid_client");
        String user;
        if ("password".equals(f.get("grant_type"))) {
            JsonObject u = users.get(String.valueOf(f.get("username")));
            if (u == null || !u.get("password").getAsString().equals(f.get("password")))
                return json(400, obj("error", "invalid_grant", "error_description", "Invalid username and password combination"));
            user = u.get("username").getAsString();
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            user = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
            if (user == null) return error(400, "invalid_grant");
            accessTokens.remove(accessOfRefresh.remove(f.get("refresh_token")));
        } else {
            return error(400, "unsupported_grant_type");
        }
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        accessOfRefresh.put(refresh, access);
        // Access tokens made here stay valid until their refresh token is used, so the 3600 s sent
        // as expires_in is never enforced, whereas in OAuth 2.0 expires_in is the access token's
        // lifetime in seconds.
        return json(200, obj("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in", 3600));
    }

    private static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- the per-site calls both servers answer; p = path segments after the site prefix ----

    Reply siteRoute(Site s, Req r, List<String> p) throws IOException {
        String key = r.method + " " + String.join("/", p).replaceAll("(^|/)\\d+(?=/|$)", "$1#");
        if (key.equals("GET cameras/#") && p.get(1).equals("0"))   // alarms with camara_id "0" belong to the system
            return json(200, obj("id", 0, "alias", seed.get("system_camera").getAsString(), "active", true));
        if (key.equals("GET cameras/#/relays") && p.get(1).equals("0"))   // the system camera has no relays
            return json(200, new JsonArray());
        Camera c = p.size() > 1 && p.get(0).equals("cameras") ? camera(s, p.get(1)) : null;
        if (key.contains("cameras/#") && c == null) return notFound();
        switch (key) {
            case "GET installation": {
                JsonObject o = siteJson(s, false);
                o.add("inputs", ios(s.inputs));
                o.add("relays", ios(s.relays));
                o.add("cameras", cameras(s));
                return json(200, o);
            }
            case "GET inputs": return json(200, ios(s.inputs));
            case "GET relays": return json(200, ios(s.relays));
            case "PATCH inputs/#": return setStatus(find(s.inputs, p.get(1)), r);
            case "PATCH relays/#": return setStatus(find(s.relays, p.get(1)), r);
            case "GET cameras": return json(200, cameras(s));
            case "GET cameras/#": return json(200, cameraJson(c));
            case "PATCH cameras/#": {
                JsonObject b = r.json();
                if (!b.has("active") || b.get("active").isJsonNull()) return error(400, "missing_active");
                c.active = b.get("active").getAsBoolean();
                return json(200, obj("status", true));
            }
            case "GET cameras/#/snapshot": return new Reply(200, "image/jpeg", c.active ? frameJpeg(c.id) : jpeg(0x303030));
            case "GET cameras/#/stream": return json(200, obj("url_absolute", "http://" + r.host + "/stream/" + s.id + "/" + c.id));
            case "GET cameras/#/relays": return json(200, ios(c.relays));
            case "PATCH cameras/#/relays/#": return setStatus(find(c.relays, p.get(3)), r);
            case "GET events": {
                JsonArray a = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("events")) {
                    JsonObject ev = e.getAsJsonObject();
                    a.add(obj("id", ev.get("id").getAsInt(), "code", ev.get("code").getAsString(), "code_translation", translate(ev, r.lang)));
                }
                return json(200, a);
            }
            case "GET alarms": return alarms(s, r);
            case "GET alarms/#": {
                for (Alarm a : s.alarms) if (String.valueOf(a.id()).equals(p.get(1))) return json(200, alarmJson(a, r));
                return notFound();
            }
            default: return notFound();
        }
    }

    static JsonObject siteJson(Site s, boolean withToken) {
        JsonObject o = obj("id", s.id, "ip", s.ip, "alias", s.alias);
        if (withToken) o.addProperty("access_token", s.token);
        return o;
    }

    static Io find(List<Io> list, String id) {
        for (Io x : list) if (String.valueOf(x.id).equals(id)) return x;
        return null;
    }

    static Camera camera(Site s, String id) {
        for (Camera c : s.cameras) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    static JsonArray ios(List<Io> list) {
        JsonArray a = new JsonArray();
        for (Io x : list) a.add(obj("id", x.id, "alias", x.alias, "status", x.status));
        return a;
    }

    static JsonObject cameraJson(Camera c) { return obj("id", c.id, "alias", c.alias, "active", c.active); }

    static JsonArray cameras(Site s) {
        JsonArray a = new JsonArray();
        for (Camera c : s.cameras) a.add(cameraJson(c));
        return a;
    }

    static Reply setStatus(Io x, Req r) throws IOException {
        if (x == null) return notFound();
        JsonObject b = r.json();
        if (!b.has("status") || b.get("status").isJsonNull()) return error(400, "missing_status");
        x.status = b.get("status").getAsBoolean();
        return json(200, obj("status", true));
    }

    static String translate(JsonObject event, String lang) {
        JsonObject names = event.getAsJsonObject("names");
        return (names.has(lang) ? names.get(lang) : names.get("en")).getAsString();
    }

    JsonObject event(int id) {
        for (JsonElement e : seed.getAsJsonArray("events")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new IllegalStateException("seed has no event " + id);
    }

    Reply alarms(Site s, Req r) {
        lastAlarmsQuery = r.rawQuery == null ? "" : r.rawQuery;
        Map<String, String> q = r.query;
        try {
            int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
            long maxId = q.containsKey("max_id") ? Long.parseLong(q.get("max_id")) : Long.MAX_VALUE;
            Instant maxDate = q.containsKey("max_date") ? Instant.parse(q.get("max_date")) : Instant.MAX;
            Set<Long> cams = ids(q.get("camera_id")), events = ids(q.get("event_id"));
            String cra = q.get("cra");
            JsonArray out = new JsonArray();
            for (Alarm a : s.alarms)
                if (out.size() < limit && a.id() < maxId && !a.at().isAfter(maxDate)
                        && (cra == null || cra.equals(a.cra() ? "sent" : "not_sent"))
                        && (cams.isEmpty() || cams.contains((long) a.camera()))
                        && (events.isEmpty() || events.contains((long) a.event())))
                    out.add(alarmJson(a, r));
            return json(200, out);
        } catch (NumberFormatException | DateTimeParseException e) {
            return error(400, "invalid_parameter");
        }
    }

    private static Set<Long> ids(String list) {
        Set<Long> set = new HashSet<>();
        if (list != null) for (String x : list.split(",")) if (!x.isBlank()) set.add(Long.parseLong(x.trim()));
        return set;
    }

    private static final String[] MEDIA = {"snapshot", "video", "support"}, STATUS = {"snapshot_status", "video_status", "supportvideo_status"};

    /** File name of the alarm's k-th medium (snapshot, video, support) when it is ready, else null. */
    static String mediaFile(Alarm a, int k) {
        char c = a.media().charAt(k);
        return c == 'r' || c == 'w' ? MEDIA[k] + (k == 0 ? ".jpg" : c == 'w' ? ".wmv" : ".mp4") : null;
    }

    JsonObject alarmJson(Alarm a, Req r) {
        JsonObject ev = event(a.event());
        JsonObject o = obj("id", a.id(), "date", a.date(), "description", ev.get("code").getAsString(),
                "description_translation", translate(ev, r.lang), "camara_id", String.valueOf(a.camera()),
                "event_id", a.event(), "cra", a.cra() ? "sent" : "not_sent");
        for (int k = 0; k < 3; k++) {
            String f = mediaFile(a, k), path = f == null ? "" : "api/media/alarms/" + a.id() + "/" + f;
            char c = a.media().charAt(k);
            o.addProperty(MEDIA[k], path);
            o.addProperty(MEDIA[k] + "_absolute", f == null ? "" : "http://" + r.host + "/" + path);
            o.addProperty(STATUS[k], f != null ? "ready" : c == 'c' ? "recording" : "unavailable");
        }
        return o;
    }

    /** GET /api/media/alarms/{id}/{file}: with the site's api_key, or a bearer token that sees the site. */
    Reply media(Req r) {
        List<String> p = r.parts;
        if (p.size() != 5 || !p.get(2).equals("alarms")) return notFound();
        for (Site s : sites.values())
            for (Alarm a : s.alarms) {
                if (!String.valueOf(a.id()).equals(p.get(3))) continue;
                if (!keyOk(s, r.query.get("api_key")) && !sees(r.bearer(), s)) return error(401, "invalid_token");
                for (int k = 0; k < 3; k++) {
                    String f = mediaFile(a, k);
                    if (!p.get(4).equals(f)) continue;
                    if (k == 0) return new Reply(200, "image/jpeg", jpeg(Color.HSBtoRGB(a.camera() * 0.17f % 1f, 0.35f, 0.8f)));
                    boolean wmv = f.endsWith(".wmv");
                    byte[] head = wmv ? new byte[]{0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11}   // ASF header GUID start
                            : new byte[]{0, 0, 0, 0x14, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
                    byte[] tail = ("alarm " + a.id() + " " + f).getBytes(UTF_8), body = Arrays.copyOf(head, head.length + tail.length);
                    System.arraycopy(tail, 0, body, head.length, tail.length);
                    return new Reply(200, wmv ? "video/x-ms-wmv" : "video/mp4", body);
                }
                return notFound();
            }
        return notFound();
    }

    /** GET /stream/{site}/{camera}?api_key=Bearer%20<key>: 50 MJPEG frames, 100 ms apart. */
    private void stream(Req r) throws IOException {
        Camera c;
        int code;
        synchronized (this) {
            Site s = sites.get(r.parts.get(1));
            c = s == null ? null : camera(s, r.parts.get(2));
            code = s == null ? 404 : !keyOk(s, r.query.get("api_key")) ? 401 : c == null || !c.active ? 404 : 200;
        }
        if (code != 200) {
            send(r.ex, code == 401 ? error(401, "invalid_token") : notFound());
            return;
        }
        byte[] frame = frameJpeg(c.id);
        byte[] head = ("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(UTF_8);
        r.ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        r.ex.sendResponseHeaders(200, 0);
        OutputStream out = r.ex.getResponseBody();
        try {
            for (int i = 0; i < 50; i++) {
                out.write(head);
                out.write(frame);
                out.write("\r\n".getBytes(UTF_8));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client disconnected, or the stand-in is stopping
        }
    }

    /** A small solid-colour JPEG. */
    static byte[] jpeg(int rgb) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
