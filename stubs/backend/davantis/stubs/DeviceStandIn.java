/*
 * Stand-in for the site's own device in local mode, in memory: what CustomInterceptor redirects to
 * it (POST /oauth/token with a text "key=value&..." body, then /alarms, /cameras, /events,
 * /installation, /inputs, /relays and their PATCH calls, without the /api/site/{id} prefix), plus
 * the alarm media and camera stream URLs it hands out. It serves the one site named by the seed's
 * "device" entry and accepts only the device's own user.
 */
package davantis.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class DeviceStandIn extends StandIns {

    private final Site site;

    private DeviceStandIn() {
        JsonObject d = seed.getAsJsonObject("device");
        site = sites.get(d.get("site").getAsString());
        sites.keySet().retainAll(Set.of(site.id));
        users.put(d.get("username").getAsString(), d);
    }

    public static DeviceStandIn start(int port) throws IOException {
        DeviceStandIn d = new DeviceStandIn();
        d.listen(port);
        return d;
    }

    @Override
    Reply route(Req r) throws IOException {
        if (r.is("POST") && r.path.equals("/oauth/token")) {
            Map<String, String> f = new HashMap<>();   // "k=v&k=v", not URL-encoded
            for (String kv : r.body().trim().split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) f.put(kv.substring(0, i), kv.substring(i + 1));
            }
            return grant(f);
        }
        if (r.is("GET") && r.parts.size() > 1 && r.parts.get(0).equals("api") && r.parts.get(1).equals("media")) return media(r);
        if (!accessTokens.containsKey(r.bearer())) return error(401, "invalid_token");
        return siteRoute(site, r, r.parts);
    }

    /** In local mode the app's remote token is the device access token itself. */
    @Override
    boolean keyOk(Site s, String apiKey) { return apiKey != null && apiKey.startsWith("Bearer ") && accessTokens.containsKey(apiKey.substring(7)); }

    @Override
    boolean sees(String accessToken, Site s) { return accessTokens.containsKey(accessToken); }
}
