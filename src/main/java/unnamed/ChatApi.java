package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The web API calls. Each one is queued on OkHttp and hands its answer to the callback off the
 * main thread. Addresses go through AppSettings.getWebUrl, so one setting can point them all at
 * another server.
 */
public final class ChatApi {

    public interface ResponseCallback extends unnamed.ResponseCallback {
    }

    public static final class AppKeys {
        public static final String CONSUMER_KEY = "dralanex-android";
    }

    public static final class Urls {
        public static final String API_URL = "https://api.example.com";
        public static final String AUTH_URL = "https://id.example.com/oauth2";
        public static final String REFRESH_TOKEN_URL = AUTH_URL + "/token?grant_type=refresh_token&refresh_token=%s&client_id=" + AppKeys.CONSUMER_KEY;
    }

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    private ChatApi() {
    }

    /** The "code" value of an OAuth redirect such as http://localhost/?code=XYZ&scope=a. */
    public static String extractCode(String url) {
        String code = StringUtils.substringBetween(url, "code=", "&");
        return code != null ? code : url.substring(url.indexOf("code=") + 5);
    }

    /** Looks a user up by login: {"users":[{"_id","name","display_name","logo"}]}. */
    public static void requestUser(String login, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/users").addQueryParameter("login", login), null, cb);
    }

    public static void getUserByName(String login, unnamed.ResponseCallback cb, Context ctx) {
        requestUser(login, cb, ctx);
    }

    /** The live stream of a channel id: {"stream":{...}|null}. */
    public static void requestStream(String userId, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/streams/" + userId), null, cb);
    }

    public static void requestNormalized(String userId, unnamed.ResponseCallback cb, Context ctx) {
        requestStream(userId, cb, ctx);
    }

    /** Blocks targetId for blockerId. */
    public static void requestBlock(String blockerId, String targetId, String token, unnamed.ResponseCallback cb, Context ctx) {
        send(ctx, api("/users/" + blockerId + "/blocks/" + targetId), "PUT", token, cb);
    }

    /** The user a token belongs to. */
    public static void requestTokenUser(String token, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/user"), token, cb);
    }

    /** The channels a user follows, 100 a page. */
    public static void requestFollowsPage(String userId, int offset, unnamed.ResponseCallback cb, Context ctx) {
        requestFollows(userId, 100, offset, cb, ctx);
    }

    public static void requestFollows(String userId, int limit, int offset, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, page(api("/users/" + userId + "/follows/channels"), limit, offset), null, cb);
    }

    /** Top live streams, 30 a page. */
    public static void requestTopStreams(int offset, String language, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, language(page(api("/streams"), 30, offset), language), null, cb);
    }

    /** Live streams of one game. */
    public static void requestGameStreams(int offset, String language, String game, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, language(page(api("/streams"), 30, offset), language).addQueryParameter("game", game), null, cb);
    }

    /** Live streams of one community. */
    public static void requestCommunityStreams(int offset, String language, String communityId, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, language(page(api("/streams"), 30, offset), language).addQueryParameter("community_id", communityId), null, cb);
    }

    /** Channel search, 25 a page. */
    public static void searchChannels(int offset, String query, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, page(api("/search/channels"), 25, offset).addQueryParameter("query", query), null, cb);
    }

    /** Game search. */
    public static void searchGames(String query, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/search/games").addQueryParameter("query", query), null, cb);
    }

    /** Live stream search, 25 a page. */
    public static void searchStreams(int offset, String language, String query, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, language(page(api("/search/streams"), 25, offset), language).addQueryParameter("query", query), null, cb);
    }

    /** Top communities, paged by the cursor of the previous answer ("" for the first page). */
    public static void requestTopCommunities(String cursor, unnamed.ResponseCallback cb, Context ctx) {
        HttpUrl.Builder url = api("/communities/top").addQueryParameter("limit", "20");
        if (cursor != null && !cursor.isEmpty()) {
            url.addQueryParameter("cursor", cursor);
        }
        get(ctx, url, null, cb);
    }

    /** Top games, 20 a page. */
    public static void requestTopGames(int offset, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, page(api("/games/top"), 20, offset), null, cb);
    }

    /** The live streams of the channels the token's user follows, 100 a page. */
    public static void requestFollowedStreams(int offset, String token, String userName, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, page(api("/streams/followed"), 100, offset), token, cb);
    }

    /** Answers 404 "Not Found" when viewerId does not follow channelId. */
    public static void requestFollowStatus(String viewerId, String channelId, String token, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/users/" + viewerId + "/follows/channels/" + channelId), token, cb);
    }

    /** Follows (follow true) or unfollows channelId. */
    public static void requestFollowChange(String viewerId, String channelId, String token, boolean follow, unnamed.ResponseCallback cb, Context ctx) {
        send(ctx, api("/users/" + viewerId + "/follows/channels/" + channelId), follow ? "PUT" : "DELETE", token, cb);
    }

    /** Highlights of a channel, 10 a page. */
    public static void requestHighlights(String channelId, int offset, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, page(api("/channels/" + channelId + "/videos"), 10, offset).addQueryParameter("broadcast_type", "highlight"), null, cb);
    }

    /** Past broadcasts of a channel, 10 a page. */
    public static void requestPastBroadcasts(String channelId, int offset, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, page(api("/channels/" + channelId + "/videos"), 10, offset).addQueryParameter("broadcast_type", "archive"), null, cb);
    }

    /** A channel: followers and broadcaster_type. */
    public static void requestChannel(String channelId, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/channels/" + channelId), null, cb);
    }

    public static void requestByIdentifier(String channelId, unnamed.ResponseCallback cb, Context ctx) {
        requestChannel(channelId, cb, ctx);
    }

    /** Answers 404 "Not Found" when viewerId is not subscribed to channelId. */
    public static void requestSubscriptionStatus(String viewerId, String channelId, String token, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/users/" + viewerId + "/subscriptions/" + channelId), token, cb);
    }

    /** The users in a channel's chat. */
    public static void requestChatters(String channelName, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/chatters/" + channelName.toLowerCase()), null, cb);
    }

    /** The profile panels of a channel. */
    public static void requestPanels(String channelName, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/panels/" + channelName), null, cb);
    }

    /** The playback token of a past video: {"token","sig"}. */
    public static void requestVideoToken(String videoId, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/videos/" + videoId + "/access_token"), null, cb);
    }

    /** The playlist of a past video, opened with its token (already URL-encoded) and signature. */
    public static void requestVideoPlaylist(String videoId, String encodedToken, String sig, unnamed.ResponseCallback cb, Context ctx) {
        HttpUrl.Builder url = url(ctx, "https://usher.ttvnw.net/vod/" + videoId).newBuilder()
                .addQueryParameter("nauthsig", sig).addEncodedQueryParameter("nauth", encodedToken);
        enqueue(new Request.Builder().url(url.build()), null, cb);
    }

    /** Chat badge sets of a channel. */
    public static void requestBadges(String channelId, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/badges/" + channelId + "/display"), null, cb);
    }

    /** The channel's own subscriber badge. */
    public static void requestSubscriberBadge(String channelId, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/chat/" + channelId + "/badges"), null, cb);
    }

    /** The emote sets of a user: {"emoticon_sets":{"<set>":[{"code","id"}]}}. */
    public static void requestUserEmotes(String userId, String token, unnamed.ResponseCallback cb, Context ctx) {
        get(ctx, api("/users/" + userId + "/emotes"), token, cb);
    }

    /** Trades an OAuth code for {"access_token","refresh_token"}. */
    public static void requestAccessToken(String code, unnamed.ResponseCallback cb, Context ctx) {
        HttpUrl url = url(ctx, Urls.AUTH_URL + "/token").newBuilder().addQueryParameter("client_id", AppKeys.CONSUMER_KEY)
                .addQueryParameter("code", code).addQueryParameter("grant_type", "authorization_code")
                .addQueryParameter("redirect_uri", "http://localhost").build();
        enqueue(new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])), null, cb);
    }

    /** Revokes a token. */
    public static void revokeToken(String token, unnamed.ResponseCallback cb, Context ctx) {
        HttpUrl url = url(ctx, Urls.AUTH_URL + "/revoke").newBuilder().addQueryParameter("client_id", AppKeys.CONSUMER_KEY)
                .addQueryParameter("token", token).build();
        enqueue(new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])), null, cb);
    }

    private static Context context;

    /** The address after the address setting; a null context uses the last one seen. */
    static HttpUrl url(Context ctx, String address) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
        AppSettings settings = context != null ? AppSettings.getInstance(context) : AppSettings.instance;
        return HttpUrl.get(settings != null ? settings.getWebUrl(address) : address);
    }

    private static HttpUrl.Builder api(String path) {
        return HttpUrl.get(Urls.API_URL + path).newBuilder();
    }

    private static HttpUrl.Builder page(HttpUrl.Builder url, int limit, int offset) {
        return url.addQueryParameter("limit", String.valueOf(limit)).addQueryParameter("offset", String.valueOf(offset));
    }

    /** "" and "none" mean every language. */
    private static HttpUrl.Builder language(HttpUrl.Builder url, String language) {
        if (language != null && !language.isEmpty() && !language.equalsIgnoreCase("none")) {
            url.addQueryParameter("language", language);
        }
        return url;
    }

    private static void get(Context ctx, HttpUrl.Builder url, String token, unnamed.ResponseCallback cb) {
        enqueue(new Request.Builder().url(url(ctx, url.build().toString())), token, cb);
    }

    private static void send(Context ctx, HttpUrl.Builder url, String method, String token, unnamed.ResponseCallback cb) {
        enqueue(new Request.Builder().url(url(ctx, url.build().toString()))
                .method(method, method.equals("DELETE") ? null : RequestBody.create(null, new byte[0])), token, cb);
    }

    private static void enqueue(Request.Builder request, String token, final unnamed.ResponseCallback cb) {
        request.header("Client-ID", AppKeys.CONSUMER_KEY);
        if (token != null) {
            request.header("Authorization", "OAuth " + token);
        }
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    cb.onResponse(response);
                } else {
                    String body = "";
                    try {
                        body = response.body().string();
                    } catch (IOException ignored) {
                    }
                    response.close();
                    cb.onFailure(new IOException(response.code() + " " + response.message() + " " + body));
                }
            }
        });
    }
}
