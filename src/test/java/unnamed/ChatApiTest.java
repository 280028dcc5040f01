/*
 * Calls the static ChatApi request methods against the web server that TestServers.startWeb runs
 * before each test. Each call gets a TestServers.Result callback, and await() blocks until that
 * result holds a body or a failure. The tests check paging of a follows list by limit and offset,
 * and that an HTTP error status or an unreachable host ends in a failure. They also check that a
 * past-video playlist opens only with the token and signature issued for that same video.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChatApi against the web API stand-in: paging, failures and the past-video playlist token. */
@RunWith(RobolectricTestRunner.class)
public class ChatApiTest {
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServers.startWeb(app);
    }

    @Test
    public void followsPageByOffset() throws Exception {
        TestServers.Result first = new TestServers.Result();
        TestServers.Result second = new TestServers.Result();
        // Limit 2 with offsets 0 and 2 asks for the first and the second pair of the four follows.
        // Both requests are sent before either result is awaited.
        ChatApi.requestFollows("101", 2, 0, first, app);
        ChatApi.requestFollows("101", 2, 2, second, app);
        assertEquals(List.of("samplechannelone", "pixelpainter"), names(gson.fromJson(first.await().body, FollowersResponse.class)));
        FollowersResponse page2 = gson.fromJson(second.await().body, FollowersResponse.class);
        assertEquals(List.of("nightowl", "quietlake"), names(page2));
        // total counts every follow, so it is 4 while each page holds only 2.
        assertEquals(4, page2.total);
    }

    @Test
    public void refusedAndUnreachableCallsReachOnFailure() throws Exception {
        TestServers.Result badToken = new TestServers.Result();
        ChatApi.requestTokenUser("not-a-token", badToken, app);
        // The failure message starts with the HTTP status, so a refused token gives a message that
        // begins with 401.
        assertTrue(badToken.await().failure.getMessage().startsWith("401"));

        TestServers.Result unknown = new TestServers.Result();
        ChatApi.requestChannel("999", unknown, app);
        assertTrue(unknown.await().failure.getMessage().contains("Not Found"));

        // Nothing normally listens on loopback port 1, so the connection is refused and no
        // response ever arrives.
        TestServers.pointWebAt(app, "http://127.0.0.1:1");
        TestServers.Result down = new TestServers.Result();
        // The context is null here, yet the failure still has to reach the callback.
        ChatApi.requestUser("viewer_alice", down, null);
        assertNotNull(down.await().failure);
        assertNull(down.body);
    }

    @Test
    public void pastVideoPlaylistOpensOnlyWithItsOwnToken() throws Exception {
        TestServers.Result access = new TestServers.Result();
        ChatApi.requestVideoToken("v104", access, app);
        JSONObject token = new JSONObject(access.await().body);
        // The token is URL-encoded before it goes into the playlist request, while sig is passed
        // as it came.
        String encoded = URLEncoder.encode(token.getString("token"), "utf-8");

        TestServers.Result playlist = new TestServers.Result();
        ChatApi.requestVideoPlaylist("v104", encoded, token.getString("sig"), playlist, app);
        assertTrue(playlist.await().body.startsWith("#EXTM3U"));

        TestServers.Result other = new TestServers.Result();
        // The same token and signature sent for another video id are answered with 403, because
        // the pair was issued for v104.
        ChatApi.requestVideoPlaylist("v101", encoded, token.getString("sig"), other, app);
        assertTrue(other.await().failure.getMessage().startsWith("403"));
    }

    /**
     * Keeps the channel names in response order, so the list comparisons above also check the
     * order of each page.
     */
    private static List<String> names(FollowersResponse r) {
        List<String> names = new ArrayList<>();
        for (FollowedItem f : r.follows) {
            names.add(f.channel.name);
        }
        return names;
    }
}
