package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own response callbacks, fed by ChatApi from the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataCallbacksTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServers.startWeb(app);
    }

    @Test
    public void channelLookupPrependsOnlyALiveStream() throws Exception {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        TopChannelsAdapter adapter = new TopChannelsAdapter(app, null, list);
        ChatApi.requestByTag("nightowl", new TopChannelsAdapter$1(adapter), app);
        ChatApi.requestByTag("samplechannelone", new TopChannelsAdapter$1(adapter), app);
        TestServers.awaitCalls();
        assertEquals(1, adapter.items.size());
        assertEquals("Chess", adapter.items.get(0).game);
        assertEquals("SampleChannelOne", adapter.items.get(0).channel.displayName);
    }

    @Test
    public void searchListsOnlyMatchingPeopleGamesAndStreams() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_search).performClick();
        TestServers.await(() -> activity.getFragmentManager().findFragmentByTag("search") != null);
        StreamSearchFragment search = (StreamSearchFragment) activity.getFragmentManager().findFragmentByTag("search");
        SearchView box = search.getView().findViewById(R.id.search_view);

        box.setQuery("sample", true);
        TestServers.awaitCalls();
        List<String> people = new ArrayList<>();
        for (PeopleEntry p : search.peopleAdapter.channels) {
            people.add(p.name);
        }
        assertEquals(List.of("samplechannelone", "samplechanneltwo"), people);

        ((CheckBox) search.getView().findViewById(R.id.games)).setChecked(true);
        box.setQuery("mine", true);
        TestServers.awaitCalls();
        assertEquals(1, search.gamesAdapter.games.size());
        assertEquals("Minecraft", search.gamesAdapter.games.get(0).name);

        // the IRL stream matches "walk" but is left out while the IRL setting is off
        ((CheckBox) search.getView().findViewById(R.id.live)).setChecked(true);
        box.setQuery("o", true);
        TestServers.awaitCalls();
        List<String> live = new ArrayList<>();
        for (StreamEntry s : search.liveAdapter.items) {
            live.add(s.channel.name);
        }
        assertEquals(List.of("samplechannelone", "speedyruns", "samplechanneltwo"), live);
        box.setQuery("walk", true);
        TestServers.awaitCalls();
        assertTrue(search.liveAdapter.items.isEmpty());
    }

    @Test
    public void followedListShowsLiveChannelsThenOfflineOnes() throws Exception {
        Settings2 settings = Settings2.getInstance(app);
        settings.setUserName("viewer_alice");
        settings.setToken("token-alice");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FindChannelsFragment find = new FindChannelsFragment();
        // the fragment loads its lists when it starts
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, find).commitNow();
        TestServers.awaitCalls();
        List<String> shown = new ArrayList<>();
        for (StreamEntry s : find.followedAdapter.channels) {
            shown.add(s.channel.name + (s.offline ? " offline" : ""));
        }
        assertEquals(List.of("samplechannelone", "pixelpainter", "nightowl offline", "quietlake offline"), shown);
    }

    @Test
    public void signInTradesOnlyAnIssuedCodeForTokensAndTheUserName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings2 settings = Settings2.getInstance(app);
        String token = settings.getToken();

        // a refused code closes the sign-in dialog and stores nothing
        WebView web = openSignIn(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/?code=forged&scope=chat_login");
        TestServers.awaitCalls();
        assertTrue(settings.getUserName().startsWith("justinfan"));
        assertEquals(token, settings.getToken());

        // the sign-in page the web view is sent to offers one link a user
        web = openSignIn(activity);
        String page = ChatApi.CLIENT.newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().body().string();
        Matcher link = Pattern.compile("href=\"(http://localhost/\\?code=[^\"]+)\">Alice").matcher(page);
        assertTrue(link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        TestServers.awaitCalls();
        assertEquals("viewer_alice", settings.getUserName());
        assertTrue(settings.getToken().startsWith("at"));
    }

    private static WebView openSignIn(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.nav_login).performClick();
        TestServers.await(() -> activity.getFragmentManager().findFragmentByTag("login") != null
                && activity.getFragmentManager().findFragmentByTag("login").isAdded());
        return activity.getFragmentManager().findFragmentByTag("login").getView().findViewById(R.id.tChatWebView);
    }
}
