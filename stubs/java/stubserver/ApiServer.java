/*
 * Stand-in for the streaming service's web API, its OAuth sign-in pages and token calls, its image
 * hosts (emotes, logos, previews, box art, badges) and its video playlist host: one local HTTP
 * server (JDK com.sun.net.httpserver) whose answers are computed from the data set in
 * stubs/data/web.json. Searches filter, lists page, follow/unfollow/block change the state in
 * memory. Start: java -cp <gson jar> stubs/java/stubserver/ApiServer.java 8080 [data file]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ApiServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final String clientId;
    private final List<JsonObject> channels = new ArrayList<>();
    private final List<JsonObject> games = new ArrayList<>();
    private final List<JsonObject> communities = new ArrayList<>();
    private final JsonObject badges;
    /** State that the calls change: follows per user id, tokens, OAuth codes. */
    private final Map<String, Set<String>> follows = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();

    private ApiServer(int port, String dataFile) throws IOException {
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        clientId = data.get("client_id").getAsString();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            channels.add(c);
            String id = c.get("_id").getAsString();
            follows.put(id, new LinkedHashSet<>(strings(c.getAsJsonArray("follows"))));
            if (c.has("token")) {
                accessTokens.put(c.get("token").getAsString(), id);
                refreshTokens.put(c.get("refresh_token").getAsString(), id);
            }
        }
        for (JsonElement e : data.getAsJsonArray("games")) {
            games.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("communities")) {
            communities.add(e.getAsJsonObject());
        }
        badges = data.getAsJsonObject("badges");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on port (0 = a free port) with stubs/data/web.json; returns it running. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port, System.getProperty("stubs.web.data", "stubs/data/web.json"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer s = new ApiServer(port, args.length > 1 ? args[1] : "stubs/data/web.json");
        System.out.println("web API stand-in on http://127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------- routing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("status", status);
        o.addProperty("message", message);
        return json(status, o);
    }

    private static Reply notFound() {
        return error(404, "Not Found", "Not Found");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (RuntimeException e) {
            r = error(400, "Bad Request", String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.status == 204 ? -1 : r.body.length);
        if (r.status != 204) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private synchronized Reply route(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Matcher m;
        if (path.startsWith("/oauth2/")) {
            return oauth(method, path.substring(8), q, ex);
        }
        if (path.startsWith("/img/") || path.startsWith("/emoticons/") || path.startsWith("/emote/")
                || path.startsWith("/emoticon/")) {
            return new Reply(200, "image/png", png(path));
        }
        if ((m = match("/vod/([^/]+)", path)) != null) {
            return vodMaster(m.group(1), q, base);
        }
        if ((m = match("/vod/([^/]+)/(\\w+)\\.m3u8", path)) != null) {
            return vodMedia(m.group(1), m.group(2));
        }
        if ((m = match("/vod/([^/]+)/\\w+/(\\d+)\\.ts", path)) != null) {
            // The segment body is 188 zero bytes, the length of one MPEG-TS packet but without the
            // 0x47 sync byte. A player therefore receives no decodable media.
            return new Reply(200, "video/mp2t", new byte[188]);
        }
        if ((m = match("/api/channel/hls/([^/]+)\\.m3u8", path)) != null) {
            return live(m.group(1), base);
        }
        if ((m = match("/api/channel/hls/([^/]+)/(\\d+)\\.ts", path)) != null) {
            // As with video segments, a live segment is 188 zero bytes with no TS sync byte, so
            // nothing in it plays.
            return new Reply(200, "video/mp2t", new byte[188]);
        }
        String user = user(ex);
        if (method.equals("GET")) {
            if (path.equals("/users")) {
                JsonArray users = new JsonArray();
                for (String login : q.getOrDefault("login", "").split(",")) {
                    JsonObject c = byName(login);
                    if (c != null) {
                        users.add(channel(c, base));
                    }
                }
                return json(200, wrap("users", users));
            }
            if (path.equals("/user")) {
                return user == null ? unauthorized() : json(200, channel(byId(user), base));
            }
            if (path.equals("/streams/followed")) {
                if (user == null) {
                    return unauthorized();
                }
                Set<String> f = follows.get(user);
                return json(200, page("streams", streams(c -> f.contains(id(c)), base), q));
            }
            if ((m = match("/streams/([^/]+)", path)) != null) {
                JsonObject c = byId(m.group(1));
                if (c == null) {
                    return notFound();
                }
                return json(200, wrap("stream", c.has("stream") ? stream(c, base) : JsonNull.INSTANCE));
            }
            if (path.equals("/streams") || path.equals("/search/streams")) {
                String query = q.get("query");
                String game = q.get("game");
                String community = q.get("community_id");
                String language = q.get("language");
                return json(200, page("streams", streams(c -> (query == null || matches(c, query))
                        && (game == null || game.equalsIgnoreCase(str(c.getAsJsonObject("stream"), "game")))
                        && (community == null || community.equals(str(c.getAsJsonObject("stream"), "community_id")))
                        && (language == null || language.equalsIgnoreCase(str(c, "language"))), base), q));
            }
            if (path.equals("/search/channels")) {
                String query = q.getOrDefault("query", "");
                JsonArray found = new JsonArray();
                for (JsonObject c : channels) {
                    if (contains(str(c, "name"), query) || contains(str(c, "display_name"), query)) {
                        found.add(channel(c, base));
                    }
                }
                return json(200, page("channels", found, q));
            }
            if (path.equals("/search/games")) {
                String query = q.getOrDefault("query", "");
                JsonArray found = new JsonArray();
                for (JsonObject g : games) {
                    if (contains(str(g, "name"), query)) {
                        found.add(game(g, base));
                    }
                }
                return json(200, wrap("games", found));
            }
            if (path.equals("/games/top")) {
                return json(200, page("top", topGames(base), q));
            }
            if (path.equals("/communities/top")) {
                return topCommunities(q, base);
            }
            if ((m = match("/users/([^/]+)/follows/channels", path)) != null) {
                Set<String> f = follows.get(m.group(1));
                if (f == null) {
                    return notFound();
                }
                JsonArray list = new JsonArray();
                for (String id : f) {
                    list.add(follow(byId(id), base));
                }
                return json(200, page("follows", list, q));
            }
            if ((m = match("/users/([^/]+)/follows/channels/([^/]+)", path)) != null) {
                if (!m.group(1).equals(user)) {
                    return unauthorized();
                }
                JsonObject c = byId(m.group(2));
                return c != null && follows.get(user).contains(m.group(2)) ? json(200, follow(c, base)) : notFound();
            }
            if ((m = match("/users/([^/]+)/subscriptions/([^/]+)", path)) != null) {
                if (!m.group(1).equals(user)) {
                    return unauthorized();
                }
                JsonObject c = byId(m.group(2));
                if (c == null || !strings(byId(user).getAsJsonArray("subscriptions")).contains(m.group(2))) {
                    return notFound();
                }
                JsonObject sub = new JsonObject();
                sub.addProperty("_id", user + "-" + m.group(2));
                sub.addProperty("sub_plan", "1000");
                sub.add("channel", channel(c, base));
                return json(200, sub);
            }
            if ((m = match("/users/([^/]+)/emotes", path)) != null) {
                if (!m.group(1).equals(user)) {
                    return unauthorized();
                }
                JsonElement sets = byId(user).get("emote_sets");
                return json(200, wrap("emoticon_sets", sets != null ? sets : new JsonObject()));
            }
            if ((m = match("/channels/([^/]+)", path)) != null) {
                JsonObject c = byId(m.group(1));
                return c == null ? notFound() : json(200, channel(c, base));
            }
            if ((m = match("/channels/([^/]+)/videos", path)) != null) {
                JsonObject c = byId(m.group(1));
                if (c == null) {
                    return notFound();
                }
                JsonArray list = new JsonArray();
                String type = q.getOrDefault("broadcast_type", "archive");
                for (JsonObject v : objects(c.getAsJsonArray("videos"))) {
                    if (type.contains(str(v, "broadcast_type"))) {
                        JsonObject video = v.deepCopy();
                        video.addProperty("url", base + "/videos/" + str(v, "_id"));
                        video.add("thumbnail", wrap("url", new JsonPrimitive(base + "/img/video/" + str(v, "_id") + ".png")));
                        video.add("channel", channel(c, base));
                        list.add(video);
                    }
                }
                return json(200, page("videos", list, q));
            }
            if ((m = match("/chatters/([^/]+)", path)) != null) {
                JsonObject c = byName(m.group(1));
                if (c == null) {
                    return notFound();
                }
                JsonObject chatters = new JsonObject();
                JsonObject given = c.has("chatters") ? c.getAsJsonObject("chatters") : new JsonObject();
                int count = 0;
                for (String role : new String[]{"moderators", "staff", "admins", "global_mods", "viewers"}) {
                    JsonArray names = given.has(role) ? given.getAsJsonArray(role) : new JsonArray();
                    chatters.add(role, names);
                    count += names.size();
                }
                JsonObject o = new JsonObject();
                o.addProperty("chatter_count", count);
                o.add("chatters", chatters);
                return json(200, o);
            }
            if ((m = match("/panels/([^/]+)", path)) != null) {
                JsonObject c = byName(m.group(1));
                if (c == null) {
                    return notFound();
                }
                JsonArray panels = new JsonArray();
                for (JsonObject p : objects(c.getAsJsonArray("panels"))) {
                    JsonObject panel = p.deepCopy();
                    JsonObject d = panel.getAsJsonObject("data");
                    if (d.has("image")) {
                        d.addProperty("image", base + "/img/panel/" + str(d, "image") + ".png");
                    }
                    panels.add(panel);
                }
                return json(200, panels);
            }
            if ((m = match("/videos/([^/]+)/access_token", path)) != null) {
                if (video(m.group(1)) == null) {
                    return notFound();
                }
                JsonObject token = new JsonObject();
                token.addProperty("vod_id", m.group(1));
                token.addProperty("expires", 4102444800L);
                String t = GSON.toJson(token);
                JsonObject o = new JsonObject();
                o.addProperty("token", t);
                o.addProperty("sig", sig(t));
                return json(200, o);
            }
            if ((m = match("/badges/([^/]+)/display", path)) != null) {
                if (byId(m.group(1)) == null) {
                    return notFound();
                }
                JsonObject sets = new JsonObject();
                for (String set : badges.keySet()) {
                    JsonObject versions = new JsonObject();
                    for (String v : strings(badges.getAsJsonArray(set))) {
                        versions.add(v, wrap("image_url_4x", new JsonPrimitive(
                                base + "/img/badge/" + m.group(1) + "-" + set + "-" + v + ".png")));
                    }
                    sets.add(set, wrap("versions", versions));
                }
                return json(200, wrap("badge_sets", sets));
            }
            if ((m = match("/chat/([^/]+)/badges", path)) != null) {
                if (byId(m.group(1)) == null) {
                    return notFound();
                }
                return json(200, wrap("subscriber", wrap("image", new JsonPrimitive(
                        base + "/img/badge/" + m.group(1) + "-subscriber.png"))));
            }
        }
        if ((m = match("/users/([^/]+)/follows/channels/([^/]+)", path)) != null
                && (method.equals("PUT") || method.equals("DELETE"))) {
            if (!m.group(1).equals(user)) {
                return unauthorized();
            }
            JsonObject c = byId(m.group(2));
            if (c == null) {
                return notFound();
            }
            if (method.equals("PUT")) {
                follows.get(user).add(m.group(2));
                return json(200, follow(c, base));
            }
            return follows.get(user).remove(m.group(2)) ? new Reply(204, "application/json", new byte[0]) : notFound();
        }
        if ((m = match("/users/([^/]+)/blocks/([^/]+)", path)) != null && method.equals("PUT")) {
            if (!m.group(1).equals(user)) {
                return unauthorized();
            }
            JsonObject c = byId(m.group(2));
            if (c == null) {
                return notFound();
            }
            follows.get(user).remove(m.group(2));
            return json(200, wrap("user", channel(c, base)));
        }
        return notFound();
    }

    // ---------------------------------------------------------------- OAuth

    private Reply oauth(String method, String call, Map<String, String> q, HttpExchange ex) {
        // No sign-in happens. The page lists one link per channel that has a token, and each link
        // carries a freshly minted code. That code stays valid until a token call consumes it,
        // whereas standard authorization codes are short-lived.
        if (call.equals("authorize") && method.equals("GET")) {
            if (!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
                return error(400, "Bad Request", "invalid client or response type");
            }
            String redirect = q.getOrDefault("redirect_uri", "http://localhost");
            StringBuilder html = new StringBuilder("<html><body><h3>Sign in</h3><ul>");
            for (JsonObject c : channels) {
                if (c.has("token")) {
                    String code = UUID.randomUUID().toString().replace("-", "");
                    codes.put(code, id(c));
                    html.append("<li><a href=\"").append(redirect).append("/?code=").append(code)
                            .append("&scope=").append(q.getOrDefault("scope", "").replace(' ', '+')).append("\">")
                            .append(str(c, "display_name")).append("</a></li>");
                }
            }
            html.append("</ul><a href=\"").append(redirect).append("/?error=access_denied\">Cancel</a></body></html>");
            return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (call.equals("token") && method.equals("POST")) {
            String grant = q.get("grant_type");
            String user = "authorization_code".equals(grant) ? codes.remove(q.getOrDefault("code", ""))
                    : "refresh_token".equals(grant) ? refreshTokens.remove(q.getOrDefault("refresh_token", "")) : null;
            if (user == null) {
                return error(400, "Bad Request", "Invalid authorization code or refresh token");
            }
            String access = "at" + UUID.randomUUID().toString().replace("-", "");
            String refresh = "rt" + UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(access, user);
            refreshTokens.put(refresh, user);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", access);
            o.addProperty("refresh_token", refresh);
            o.addProperty("expires_in", 14400);
            o.addProperty("token_type", "bearer");
            return json(200, o);
        }
        if (call.equals("validate") && method.equals("GET")) {
            String user = user(ex);
            if (user == null) {
                return unauthorized();
            }
            JsonObject o = new JsonObject();
            o.addProperty("client_id", clientId);
            o.addProperty("login", str(byId(user), "name"));
            o.addProperty("user_id", user);
            o.addProperty("expires_in", 14400);
            return json(200, o);
        }
        // Revocation here only accepts an access token, read from the query. A refresh token or an
        // unknown token gets a 400. An OAuth 2.0 revocation endpoint following RFC 7009 answers
        // 200 even for an invalid token.
        if (call.equals("revoke") && method.equals("POST")) {
            return accessTokens.remove(q.getOrDefault("token", "")) != null ? json(200, new JsonObject())
                    : error(400, "Bad Request", "Invalid token");
        }
        return notFound();
    }

    /** The user id of the request's "Authorization: OAuth <token>", or null. */
    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        return accessTokens.get(auth.replaceFirst("^(?i)(OAuth|Bearer) ", ""));
    }

    private static Reply unauthorized() {
        return error(401, "Unauthorized", "invalid oauth token");
    }

    // ---------------------------------------------------------------- videos

    private JsonObject video(String id) {
        for (JsonObject c : channels) {
            for (JsonObject v : objects(c.getAsJsonArray("videos"))) {
                if (id.equals(str(v, "_id"))) {
                    return v;
                }
            }
        }
        return null;
    }

    private static String sig(String token) {
        CRC32 crc = new CRC32();
        crc.update(("stand-in:" + token).getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    /** The master playlist, given only with the video's own token and signature. */
    private Reply vodMaster(String id, Map<String, String> q, String base) {
        JsonObject v = video(id);
        if (v == null) {
            return notFound();
        }
        String token = q.getOrDefault("nauth", "");
        if (!sig(token).equals(q.get("nauthsig")) || !token.contains("\"" + id + "\"")) {
            return error(403, "Forbidden", "bad video token");
        }
        String body = "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1280x720\n" + base + "/vod/" + id + "/source.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=160000,CODECS=\"mp4a.40.2\"\n" + base + "/vod/" + id + "/audio_only.m3u8\n";
        return new Reply(200, "application/vnd.apple.mpegurl", body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply vodMedia(String id, String quality) {
        JsonObject v = video(id);
        if (v == null) {
            return notFound();
        }
        long length = v.get("length").getAsLong();
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long t = 0, n = 0; t < length; t += 10, n++) {
            b.append("#EXTINF:").append(Math.min(10, length - t)).append(".0,\n").append(quality).append('/').append(n).append(".ts\n");
        }
        b.append("#EXT-X-ENDLIST\n");
        return new Reply(200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The live playlist of a live channel: a sliding window of 10 s segments numbered by the clock. */
    private Reply live(String name, String base) {
        JsonObject c = byName(name);
        if (c == null || !c.has("stream")) {
            return notFound();
        }
        long seq = System.currentTimeMillis() / 10000;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:")
                .append(seq).append('\n');
        for (long n = seq; n < seq + 3; n++) {
            b.append("#EXTINF:10.0,\n").append(base).append("/api/channel/hls/").append(str(c, "name")).append('/').append(n).append(".ts\n");
        }
        return new Reply(200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- JSON shapes

    private JsonObject byId(String id) {
        for (JsonObject c : channels) {
            if (id(c).equals(id)) {
                return c;
            }
        }
        return null;
    }

    private JsonObject byName(String name) {
        for (JsonObject c : channels) {
            if (str(c, "name").equalsIgnoreCase(name.trim())) {
                return c;
            }
        }
        return null;
    }

    private static String id(JsonObject c) {
        return c.get("_id").getAsString();
    }

    /** A channel (also a user): the stream title is sent as status and as title. */
    private static JsonObject channel(JsonObject c, String base) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"_id", "name", "display_name", "status", "followers", "broadcaster_type", "language"}) {
            o.add(key, c.get(key));
        }
        o.add("title", c.get("status"));
        // a channel whose data gives "logo": null has none, as the service answers
        o.add("logo", c.has("logo") ? c.get("logo") : new JsonPrimitive(base + "/img/logo/" + str(c, "name") + ".png"));
        o.addProperty("game", c.has("stream") ? str(c.getAsJsonObject("stream"), "game") : "");
        return o;
    }

    private static JsonObject stream(JsonObject c, String base) {
        JsonObject s = c.getAsJsonObject("stream");
        JsonObject o = new JsonObject();
        o.add("_id", s.get("_id"));
        o.add("game", s.get("game"));
        o.add("viewers", s.get("viewers"));
        o.addProperty("stream_type", "live");
        JsonObject preview = new JsonObject();
        String img = base + "/img/preview/" + str(c, "name");
        preview.addProperty("medium", img + "-320x180.png");
        preview.addProperty("large", img + "-640x360.png");
        preview.addProperty("url", img + "-320x180.png");
        o.add("preview", preview);
        o.add("channel", channel(c, base));
        return o;
    }

    /** The live streams that test accepts, most viewers first. */
    private JsonArray streams(Predicate<JsonObject> test, String base) {
        List<JsonObject> live = new ArrayList<>();
        for (JsonObject c : channels) {
            if (c.has("stream") && test.test(c)) {
                live.add(c);
            }
        }
        live.sort(Comparator.comparingInt((JsonObject c) -> -c.getAsJsonObject("stream").get("viewers").getAsInt()));
        JsonArray list = new JsonArray();
        for (JsonObject c : live) {
            list.add(stream(c, base));
        }
        return list;
    }

    private static boolean matches(JsonObject c, String query) {
        return contains(str(c, "name"), query) || contains(str(c, "display_name"), query)
                || contains(str(c, "status"), query) || contains(str(c.getAsJsonObject("stream"), "game"), query);
    }

    private static JsonObject follow(JsonObject c, String base) {
        JsonObject o = new JsonObject();
        // Every follow carries the same fixed created_at, not the moment the follow was made. This
        // holds both for follows from the data file and for those added by PUT.
        o.addProperty("created_at", "2026-11-01T12:00:00Z");
        o.addProperty("notifications", true);
        o.add("channel", channel(c, base));
        return o;
    }

    private static JsonObject game(JsonObject g, String base) {
        JsonObject o = new JsonObject();
        o.add("_id", g.get("_id"));
        o.add("name", g.get("name"));
        o.add("title", g.get("name"));
        String img = base + "/img/box/" + str(g, "_id");
        JsonObject box = new JsonObject();
        box.addProperty("large", img + "-272x380.png");
        box.addProperty("medium", img + "-136x190.png");
        o.add("box", box);
        JsonObject images = new JsonObject();
        images.addProperty("wifiUrl", img + "-272x380.png");
        images.addProperty("mobileUrl", img + "-136x190.png");
        o.add("images", images);
        return o;
    }

    private JsonArray topGames(String base) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject g : games) {
            int viewers = 0;
            int count = 0;
            for (JsonObject c : channels) {
                if (c.has("stream") && str(g, "name").equals(str(c.getAsJsonObject("stream"), "game"))) {
                    viewers += c.getAsJsonObject("stream").get("viewers").getAsInt();
                    count++;
                }
            }
            JsonObject item = new JsonObject();
            item.add("game", game(g, base));
            item.addProperty("viewers", viewers);
            item.addProperty("channels", count);
            items.add(item);
        }
        items.sort(Comparator.comparingInt((JsonObject i) -> -i.get("viewers").getAsInt()));
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        return list;
    }

    /** Communities by viewers; the cursor is the next offset, left out on the last page. */
    private Reply topCommunities(Map<String, String> q, String base) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject cm : communities) {
            int viewers = 0;
            int count = 0;
            for (JsonObject c : channels) {
                if (c.has("stream") && id(cm).equals(str(c.getAsJsonObject("stream"), "community_id"))) {
                    viewers += c.getAsJsonObject("stream").get("viewers").getAsInt();
                    count++;
                }
            }
            JsonObject o = new JsonObject();
            o.add("_id", cm.get("_id"));
            o.add("name", cm.get("name"));
            o.add("display_name", cm.get("display_name"));
            o.addProperty("avatar_image_url", base + "/img/community/" + str(cm, "name") + ".png");
            o.addProperty("viewers", viewers);
            o.addProperty("channels", count);
            items.add(o);
        }
        items.sort(Comparator.comparingInt((JsonObject i) -> -i.get("viewers").getAsInt()));
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        int offset = q.containsKey("cursor") ? Integer.parseInt(q.get("cursor")) : 0;
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JsonObject page = new JsonObject();
        page.addProperty("_total", list.size());
        if (offset + limit < list.size()) {
            page.addProperty("_cursor", String.valueOf(offset + limit));
        }
        page.add("communities", slice(list, offset, limit));
        return json(200, page);
    }

    private static JsonObject page(String key, JsonArray all, Map<String, String> q) {
        JsonObject o = new JsonObject();
        o.addProperty("_total", all.size());
        o.add(key, slice(all, Integer.parseInt(q.getOrDefault("offset", "0")),
                Integer.parseInt(q.getOrDefault("limit", "25"))));
        return o;
    }

    private static JsonArray slice(JsonArray all, int offset, int limit) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, offset); i < all.size() && i < offset + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---------------------------------------------------------------- small helpers

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase().contains(query.toLowerCase());
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            a.forEach(e -> list.add(e.getAsString()));
        }
        return list;
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        if (a != null) {
            a.forEach(e -> list.add(e.getAsJsonObject()));
        }
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return q;
    }

    /** A 16x16 PNG of one solid colour chosen from the path, so different images look different. */
    static byte[] png(String path) {
        int rgb = path.hashCode() & 0xffffff | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 16; y++) {
                    z.write(0);
                    for (int x = 0; x < 16; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(t);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
