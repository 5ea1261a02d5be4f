/*
 * Stand-in for the vendor's cloud API, in memory: OAuth password and refresh grants, the password
 * reset mail, the user, company and site list, every per-site call of DavantisClient (shared with
 * the device in StandIns), push token records, alarm media, the company logo and camera streams.
 * All state starts from seed.json; URLs in answers are built from the request's Host header.
 */
package davantis.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendStandIn extends StandIns {

    private final JsonObject company;
    private final Map<Integer, JsonObject> pushTokens = new LinkedHashMap<>();   // id -> {id, token, os, locale, enabled}
    private final Map<Integer, String> pushOwners = new LinkedHashMap<>();       // id -> username
    private final Set<String> resetRequested = new HashSet<>();
    private int nextPushId = 1;

    private BackendStandIn() {
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(e.getAsJsonObject().get("username").getAsString(), e.getAsJsonObject());
        company = seed.getAsJsonObject("company");
    }

    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn b = new BackendStandIn();
        b.listen(port);
        return b;
    }

    public synchronized int pushTokenCount() { return pushTokens.size(); }

    public synchronized boolean pushTokenEnabled(int id) {
        JsonObject t = pushTokens.get(id);
        if (t == null) throw new IllegalArgumentException("no push token " + id);
        return t.get("enabled").getAsBoolean();
    }

    @Override
    Reply route(Req r) throws IOException {
        List<String> p = r.parts;
        if (r.is("POST") && r.path.equals("/oauth/v2/token")) return grant(fields(r.json()));
        if (r.is("POST") && (r.path.equals("/api/resetting/send-email") || r.path.equals("/es/api/resetting/send-email")))
            return sendEmail(fields(r.json()));
        if (r.is("GET") && !logo().isEmpty() && r.path.equals(logoPath()))
            return new Reply(200, "image/jpeg", jpeg(company.get("name").getAsString().hashCode() & 0xFFFFFF));
        if (p.isEmpty() || !p.get(0).equals("api")) return notFound();
        if (r.is("GET") && p.size() > 1 && p.get(1).equals("media")) return media(r);
        // The cameras grid loads snapshot_url with Picasso, which sends no Authorization.
        if (r.is("GET") && p.size() == 6 && p.get(1).equals("site") && p.get(5).equals("snapshot") && sites.containsKey(p.get(2)))
            return siteRoute(sites.get(p.get(2)), r, p.subList(3, p.size()));

        String username = accessTokens.get(r.bearer());
        if (username == null) return error(401, "invalid_token");
        JsonObject user = users.get(username);
        if (p.size() > 2 && p.get(1).equals("site")) {
            Site s = sites.get(p.get(2));
            if (s == null || !canSee(user, s)) return notFound();
            if (p.size() == 3) return r.is("GET") ? json(200, siteJson(s, true)) : notFound();
            return siteRoute(s, r, p.subList(3, p.size()));
        }
        switch (r.method + " " + String.join("/", p.subList(1, p.size())).replaceAll("/\\d+$", "/#")) {
            case "GET user": {
                JsonArray tokens = new JsonArray();
                for (Map.Entry<Integer, JsonObject> t : pushTokens.entrySet()) if (username.equals(pushOwners.get(t.getKey()))) tokens.add(t.getValue());
                return json(200, obj("id", user.get("id").getAsInt(), "username", username, "email", user.get("email").getAsString(),
                        "permissions_names", user.get("permissions"), "company", companyJson(r), "push_tokens", tokens));
            }
            case "GET company": return json(200, companyJson(r));
            case "GET site": {
                JsonArray a = new JsonArray();
                for (Site s : sites.values()) if (canSee(user, s)) a.add(siteJson(s, false));
                return json(200, a);
            }
            case "POST push/tokens": {
                JsonObject b = r.json();
                if (!b.has("token") || b.get("token").isJsonNull()) return error(400, "missing_token");
                JsonObject t = obj("id", nextPushId, "token", "", "os", "", "locale", "", "enabled", false);
                update(t, b);
                pushTokens.put(nextPushId, t);
                pushOwners.put(nextPushId++, username);
                return json(200, t);
            }
            case "PUT push/token/#": {
                JsonObject t = ownToken(username, p.get(3));
                if (t == null) return notFound();
                update(t, r.json());
                return json(200, t);
            }
            case "DELETE push/token/#": {
                if (ownToken(username, p.get(3)) == null) return notFound();
                pushTokens.remove(Integer.valueOf(p.get(3)));
                pushOwners.remove(Integer.valueOf(p.get(3)));
                return json(200, new JsonObject());
            }
            case "PATCH profile": return json(200, new JsonObject());
            default: return notFound();
        }
    }

    @Override
    boolean keyOk(Site s, String apiKey) { return ("Bearer " + s.token).equals(apiKey); }

    @Override
    boolean sees(String accessToken, Site s) {
        String u = accessTokens.get(accessToken);
        return u != null && canSee(users.get(u), s);
    }

    private static boolean canSee(JsonObject user, Site s) {
        for (JsonElement id : user.getAsJsonArray("sites")) if (id.getAsString().equals(s.id)) return true;
        return false;
    }

    private Reply sendEmail(Map<String, String> f) {
        if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) return error(400, "invalid_client");
        for (JsonObject u : users.values()) {
            String name = u.get("username").getAsString();
            if (!name.equals(f.get("username")) && !u.get("email").getAsString().equals(f.get("username"))) continue;
            return resetRequested.add(name) ? json(200, obj("status", "sent")) : error(400, "already_requested");
        }
        return error(400, "user_not_found");
    }

    private String logo() { return company.get("logo").getAsString(); }

    private String logoPath() { return "/media/company/" + company.get("id").getAsString() + "/" + logo(); }

    private JsonObject companyJson(Req r) {
        return obj("id", company.get("id").getAsInt(), "name", company.get("name").getAsString(),
                "logo", logo().isEmpty() ? "" : "http://" + r.host + logoPath(), "phone", company.get("phone").getAsString());
    }

    private JsonObject ownToken(String username, String id) {
        Integer key;
        try {
            key = Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
        return username.equals(pushOwners.get(key)) ? pushTokens.get(key) : null;
    }

    /** Copies the given token, os, locale and enabled fields of a request body into a push token record. */
    private static void update(JsonObject t, JsonObject b) {
        for (String k : new String[]{"token", "os", "locale"})
            if (b.has(k) && !b.get(k).isJsonNull()) t.addProperty(k, b.get(k).getAsString());
        if (b.has("enabled") && !b.get("enabled").isJsonNull()) t.addProperty("enabled", b.get("enabled").getAsBoolean());
    }
}
