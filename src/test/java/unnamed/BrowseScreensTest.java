/*
 * Robolectric tests of the find-channels pages, the game and community stream dialogs, the
 * following screen and the search dialog, all run against one local web API that every test in the
 * class shares. Each test starts MainActivity with a saved user name and token, then opens a
 * screen from the drawer. It calls settle() so that the requests finish and their answers reach
 * the screen. It reads the screen's private lists and adapters through reflection. Each
 * RecyclerView is laid out at 480×800 so that its rows get view holders that can be tapped or
 * bound again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** The find-channels pages and the game, community, followed and search lists, through MainActivity and the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {
    /**
     * Started once in startApi and stopped in stopApi; pointAtServer reads its port before every
     * test.
     */
    private static ApiServer api;

    /**
     * The data set of stubs/ plus 40 small live channels (the smallest with no game) and 20 communities, so that the top,
     * community and game stream lists have a second page, and a channel without a logo.
     */
    @BeforeClass
    public static void startApi() throws Exception {
        JsonObject data;
        try (FileReader in = new FileReader("stubs/data/web.json")) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The 40 extras are deep copies of the channel at index 2, so that channel itself is
        // unchanged; they get ids "90" to "939" and names extra0 to extra39.
        JsonArray channels = data.getAsJsonArray("channels");
        for (int i = 0; i < 40; i++) {
            JsonObject c = channels.get(2).getAsJsonObject().deepCopy();
            c.addProperty("_id", "9" + i);
            c.addProperty("name", "extra" + i);
            c.addProperty("display_name", "Extra" + i);
            // Viewers run from 100 to 139, so extra0, with 100, is the smallest of all and comes
            // last in any list sorted by viewers.
            c.getAsJsonObject("stream").addProperty("viewers", 100 + i);
            c.getAsJsonObject("stream").addProperty("game", "Puzzle");
            if (i == 0) {
                c.getAsJsonObject("stream").remove("game");
            }
            channels.add(c);
        }
        // A copy of the channel at index 3 whose logo is a JSON null, used by the search test for
        // a row without a logo.
        JsonObject blank = channels.get(3).getAsJsonObject().deepCopy();
        blank.addProperty("_id", "8");
        blank.addProperty("name", "blankface");
        blank.addProperty("display_name", "Blankface");
        blank.add("logo", JsonNull.INSTANCE);
        channels.add(blank);
        JsonArray communities = data.getAsJsonArray("communities");
        // The 20 copies of the first community get ids c90 to c919 and names more0 to more19.
        for (int i = 0; i < 20; i++) {
            JsonObject c = communities.get(0).getAsJsonObject().deepCopy();
            c.addProperty("_id", "c9" + i);
            c.addProperty("name", "more" + i);
            communities.add(c);
        }
        // The edited data set goes to a temporary file that is deleted when the JVM exits.
        File file = File.createTempFile("web", ".json");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(data.toString());
        }
        // The property is set only around ApiServer.start and cleared right after, so later code
        // in this JVM does not see it.
        System.setProperty("stubs.web.data", file.getPath());
        // Port 0 is passed here, and the port actually used is read back later through api.port().
        api = ApiServer.start(0);
        System.clearProperty("stubs.web.data");
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void pointAtServer() throws Exception {
        // Runs before every test, so a test that points the app at the unreachable port 1 leaves
        // no trace for the next test.
        TestServers.pointWebAt(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + api.port());
    }

    /**
     * Both values are committed before the activity is built, so that its setup reads this user;
     * "justinfan12345" with "anonymous" is the signed-out viewer in these tests.
     */
    private static MainActivity start(String user, String token) {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // commit() writes the settings at once; nothing waits for an asynchronous write before the
        // activity starts.
        settings.editor.putString(settings.resources.getString(R.string.key_user_name), user)
                .putString(settings.resources.getString(R.string.key_token), token).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens the page through its drawer item, as a user would, and returns the fragment that the
     * activity keeps.
     */
    private static FindChannelsFragment findChannels(MainActivity activity) throws Exception {
        activity.findViewById(R.id.nav_find_channels).performClick();
        settle();
        return (FindChannelsFragment) activity.findChannelsFragment;
    }

    /** Waits out the requests, and those that their answers start from the main thread. */
    private static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            TestServers.awaitCalls();
        }
    }

    /** Waits, at most 5 s and without running the main thread, until ChatApi has no request running: every answer has come, and what it shows waits for the main thread. */
    private static void awaitAnswersOffTheMainThread() throws InterruptedException {
        // The loop makes at most 500 rounds of 10 ms each, and it ends with no failure if calls
        // are still running after that.
        for (int i = 0; i < 500 && ChatApi.CLIENT.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
    }

    /** A private field of a screen: its lists and adapters. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Without a measure and a layout pass, the RecyclerView builds no view holders, and
     * findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the card of row position in list, by its view id. */
    private static void tap(RecyclerView list, int position, int id) throws Exception {
        // scrollToPosition takes effect only on the next layout, which is why laidOut is called a
        // second time before the holder is looked up.
        laidOut(list).scrollToPosition(position);
        laidOut(list).findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        settle();
    }

    /** The search dialog, opened from the drawer. */
    private static StreamSearchFragment openSearch() throws Exception {
        // The search dialog is always opened as the signed-out viewer.
        MainActivity activity = start("justinfan12345", "anonymous");
        activity.findViewById(R.id.nav_search).performClick();
        settle();
        return (StreamSearchFragment) activity.getFragmentManager().findFragmentByTag("search");
    }

    private static List<String> names(List<StreamEntry> streams) {
        List<String> names = new ArrayList<>();
        for (StreamEntry s : streams) {
            names.add(s.channel.name);
        }
        return names;
    }

    /** Each stream's viewers, and the list fails unless they fall from first to last. */
    private static List<Integer> byViewers(List<StreamEntry> streams) {
        List<Integer> viewers = new ArrayList<>();
        for (StreamEntry s : streams) {
            // Equal viewer counts pass; only a rise from one stream to the next fails the test.
            assertTrue(viewers.isEmpty() || viewers.get(viewers.size() - 1) >= s.viewers);
            viewers.add(s.viewers);
        }
        return viewers;
    }

    @Test
    public void topChannelsListLiveStreamsByViewersAndPageOnScroll() throws Exception {
        FindChannelsFragment fragment = findChannels(start("justinfan12345", "anonymous"));
        TopChannelsAdapter adapter = get(fragment, "topChannelsAdapter");

        // 30 streams less the IRL one, after the two looked-up channels put first
        assertEquals(31, adapter.getItemCount());
        // The two looked-up channels are compared as a set, so their order among themselves is not
        // checked.
        assertEquals(new HashSet<>(Arrays.asList("samplechannelone", "samplechanneltwo")), new HashSet<>(names(adapter.items.subList(0, 2))));
        // Positions 2 to 30 are the 29 streams of the first page.
        List<StreamEntry> page = adapter.items.subList(2, 31);
        assertEquals(Arrays.asList(5120, 1730, 860, 240, 139), byViewers(page).subList(0, 5));
        // The IRL setting is off by default, so the IRL stream is kept out of the page.
        assertFalse(names(page).contains("streetwalks"));

        RecyclerView list = laidOut(get(fragment, "topChannelsRecycler"));
        ImageView preview = ((TopChannelsAdapter.TopChannelViewHolder) list.findViewHolderForAdapterPosition(0)).previewImage;
        // Waits until the first card's preview has loaded before scrolling.
        TestServers.await(() -> preview.getDrawable() != null);
        // Scrolling 20000 px down an 800 px list reaches its end and asks for the next page.
        list.scrollBy(0, 20000);
        settle();
        // 46 rows are the 2 looked-up channels plus 44 streams; index 43 of those streams is the
        // last one, extra0 with 100 viewers.
        assertEquals(46, adapter.getItemCount());
        assertEquals(100, (int) byViewers(adapter.items.subList(2, 46)).get(43));
        // the last card, of a stream with no game, is shown as the others
        list.scrollBy(0, 20000);
        settle();
        // A second scroll to the end adds nothing, because no page is left.
        assertEquals(46, adapter.getItemCount());

        // pulled down, the list starts again from its first page
        SwipeRefreshLayout pull = get(fragment, "topChannelsRefresh");
        ((SwipeRefreshLayout.OnRefreshListener) get(pull, "mListener")).onRefresh();
        settle();
        assertEquals(31, adapter.getItemCount());
    }

    @Test
    public void theIrlSettingLetsIrlStreamsAndGamesThrough() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // The setting is committed before the activity starts, so the first load already uses it.
        settings.editor.putBoolean(settings.resources.getString(R.string.key_IRL_on), true).commit();
        FindChannelsFragment fragment = findChannels(start("justinfan12345", "anonymous"));
        TopChannelsAdapter top = get(fragment, "topChannelsAdapter");
        assertTrue(names(top.items).contains("streetwalks"));
        GamesAdapter games = get(fragment, "gamesAdapter");
        // With IRL allowed, IRL sits third, where Art is found when the setting is off.
        assertEquals("IRL", games.games.get(2).game.name);
    }

    @Test
    public void anUnreachableServerSaysLoadingFailed() throws Exception {
        MainActivity activity = start("justinfan12345", "anonymous");
        // Port 1 on the loopback address has no server, so every request fails.
        TestServers.pointWebAt(activity, "http://127.0.0.1:1");
        FindChannelsFragment fragment = findChannels(activity);
        assertEquals(activity.getString(R.string.loading_fail), TestScreens.lastToast());
        // After the failure, the loading panel is hidden, not left spinning.
        assertEquals(View.GONE, ((View) get(fragment, "topLoadingPanel")).getVisibility());
    }

    @Test
    public void gamesListGamesAndATapListsThatGamesStreamsOnly() throws Exception {
        MainActivity activity = start("justinfan12345", "anonymous");
        FindChannelsFragment fragment = findChannels(activity);
        GamesAdapter games = get(fragment, "gamesAdapter");
        List<String> titles = new ArrayList<>();
        for (GameItem game : games.games) {
            titles.add(game.game.name);
        }
        assertEquals(Arrays.asList("Chess", "Minecraft", "Art"), titles);
        TestScreens.assertTitleReads(laidOut(get(fragment, "gamesRecycler")), R.id.game_title);

        // Position 1 is Minecraft, from the order checked above.
        tap(get(fragment, "gamesRecycler"), 1, R.id.constraint_layout);
        GamesFragment streams = (GamesFragment) activity.getFragmentManager().findFragmentByTag("games");
        GamesListingAdapter listing = get(streams, "adapter");
        // Only the two Minecraft streams are listed, in this order.
        assertEquals(Arrays.asList("speedyruns", "samplechanneltwo"), names(listing.items));
    }

    @Test
    public void communitiesListCommunitiesAndATapListsThatCommunitysStreamsOnly() throws Exception {
        MainActivity activity = start("justinfan12345", "anonymous");
        FindChannelsFragment fragment = findChannels(activity);
        CommunityAdapter communities = get(fragment, "communitiesAdapter");
        assertEquals("learning", communities.communities.get(0).name);
        assertEquals("speedrunning", communities.communities.get(1).name);
        TestScreens.assertTitleReads(laidOut(get(fragment, "communitiesRecycler")), R.id.community_title);
        // scrolled to the end, the second page comes and then no page again
        for (int i = 0; i < 3; i++) {
            laidOut(get(fragment, "communitiesRecycler")).scrollBy(0, 20000);
            settle();
        }
        // 22 is the 2 communities of the data set plus the 20 added in startApi; index 21, the
        // last one, is more19.
        assertEquals(22, communities.getItemCount());
        assertEquals("more19", communities.communities.get(21).name);

        // Position 1 is speedrunning.
        tap(get(fragment, "communitiesRecycler"), 1, R.id.constraint_layout);
        CommunitiesFragment streams = (CommunitiesFragment) activity.getFragmentManager().findFragmentByTag("communities");
        StreamAdapter listing = get(streams, "adapter");
        assertEquals(Arrays.asList("speedyruns", "samplechanneltwo"), names(listing.entries));
    }

    @Test
    public void followedShowsLiveThenOfflineChannelsOnlyForALoggedInUser() throws Exception {
        MainActivity activity = start("viewer_alice", "token-alice");
        FindChannelsFragment fragment = findChannels(activity);
        // A signed-in user gets four tabs, with Followed first; the signed-out viewer further down
        // gets three.
        assertEquals(4, fragment.pagerAdapter.getCount());
        assertEquals("Followed", fragment.pagerAdapter.getPageTitle(0));
        // samplechannelone and pixelpainter are live and come before nightowl and quietlake, which
        // are offline.
        assertEquals(Arrays.asList("samplechannelone", "pixelpainter", "nightowl", "quietlake"), names(fragment.followedAdapter.channels));
        assertFalse(fragment.followedAdapter.channels.get(1).offline);
        assertTrue(fragment.followedAdapter.channels.get(2).offline);

        // the following screen of the drawer lists the same follows
        activity.findViewById(R.id.nav_following).performClick();
        settle();
        FollowedItemAdapter following = get(activity.followingFragment, "adapter");
        assertEquals(4, following.getItemCount());
        assertEquals("nightowl", following.channels.get(2).channel.name);

        // A new activity as the signed-out viewer, started through the same AppSettings instance
        // with its user and token overwritten.
        fragment = findChannels(start("justinfan12345", "anonymous"));
        assertEquals(3, fragment.pagerAdapter.getCount());
        assertEquals("Top channels", fragment.pagerAdapter.getPageTitle(0));
        assertEquals(0, fragment.followedAdapter.getItemCount());
    }

    @Test
    public void searchFindsPeopleGamesAndLiveStreamsAndSaysWhenNothingMatches() throws Exception {
        StreamSearchFragment search = openSearch();
        SearchView query = search.getView().findViewById(R.id.search_view);

        // Passing true submits the query, as pressing search would.
        query.setQuery("sample", true);
        settle();
        assertEquals(2, search.peopleAdapter.getItemCount());
        assertEquals("samplechannelone", search.peopleAdapter.channels.get(0).name);
        assertEquals(View.VISIBLE, search.peopleRecycler.getVisibility());

        ((CheckBox) search.getView().findViewById(R.id.games)).setChecked(true);
        query.setQuery("mine", true);
        settle();
        assertEquals(1, search.gamesAdapter.games.size());
        assertEquals("Minecraft", search.gamesAdapter.games.get(0).name);
        TestScreens.assertTitleReads(laidOut(search.gamesRecycler), R.id.game_title);

        ((CheckBox) search.getView().findViewById(R.id.live)).setChecked(true);
        query.setQuery("minecraft", true);
        settle();
        assertEquals(Arrays.asList("speedyruns", "samplechanneltwo"), names(search.liveAdapter.items));
        // the IRL stream matches "walk" but is left out while the IRL setting is off
        query.setQuery("walk", true);
        settle();
        assertEquals(0, search.liveAdapter.getItemCount());

        // No list matches, so the live list is empty and a toast says so.
        query.setQuery("nobody", true);
        settle();
        assertEquals(0, search.liveAdapter.getItemCount());
        assertEquals("Nothing here", TestScreens.lastToast());
    }

    @Test
    public void aSecondSearchQueryPagesThroughAllItsResults() throws Exception {
        StreamSearchFragment search = openSearch();
        // "extra1" finds 11 channels, one page; "extra" finds 40, two pages
        for (String query : new String[]{"extra1", "extra"}) {
            ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(query, true);
            settle();
            for (int i = 0; i < 2; i++) {
                laidOut(search.peopleRecycler).scrollBy(0, 20000);
                settle();
            }
        }
        // 40 and not 51: the second query replaces the rows of the first instead of adding to
        // them, and it reaches its second page.
        assertEquals(40, search.peopleAdapter.getItemCount());
    }

    @Test
    public void tappingAChannelCardOpensItsChat() throws Exception {
        MainActivity activity = start("viewer_alice", "token-alice");
        FindChannelsFragment fragment = findChannels(activity);
        TopChannelsAdapter adapter = get(fragment, "topChannelsAdapter");
        // The name is read before the tap, from row 3 of the list.
        String name = adapter.items.get(3).channel.name;
        tap(get(fragment, "topChannelsRecycler"), 3, R.id.constraint_layout);
        assertTrue(activity.chatFragment.isAdded());
        // The chat channel is the tapped name with a leading "#".
        assertEquals("#" + name, activity.chatFragment.getCurrentChannel());

        // back on the find-channels screen, its lists load again
        assertSame(fragment, findChannels(activity));
        assertEquals(31, adapter.getItemCount());

        // a card of the following screen closes it and opens the chat the same way
        activity.findViewById(R.id.nav_following).performClick();
        settle();
        // Row 2 of the following list is nightowl.
        tap(get(activity.followingFragment, "recyclerView"), 2, R.id.constraint_layout);
        assertFalse(activity.followingFragment.isAdded());
        assertEquals("#nightowl", activity.chatFragment.getCurrentChannel());
    }

    @Test
    public void aCardTappedAsASecondSearchEmptiesItsListDoesNothing() throws Exception {
        StreamSearchFragment search = openSearch();
        SearchView query = search.getView().findViewById(R.id.search_view);
        ((CheckBox) search.getView().findViewById(R.id.live)).setChecked(true);
        query.setQuery("minecraft", true);
        settle();
        // The card is kept from the list of the first query.
        View card = laidOut(search.liveRecycler).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv);
        // The new query is submitted but not settled, so the tap lands while the old rows are
        // being replaced.
        query.setQuery("chess", true);
        card.performClick();
        settle();

        ((CheckBox) search.getView().findViewById(R.id.games)).setChecked(true);
        query.setQuery("mine", true);
        settle();
        card = laidOut(search.gamesRecycler).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.constraint_layout);
        query.setQuery("chess", true);
        card.performClick();
        settle();
        // Neither stale tap closed the search dialog.
        assertTrue(search.isAdded());
    }

    @Test
    public void aChannelFoundIsShownWithItsLogoAtItsOwnAddressAndOneWithoutALogoShowsNoEarlierLogo() throws Exception {
        StreamSearchFragment search = openSearch();
        SearchView query = search.getView().findViewById(R.id.search_view);
        query.setQuery("nightowl", true);
        settle();
        SearchPeopleAdapter.SearchPeopleViewHolder row = (SearchPeopleAdapter.SearchPeopleViewHolder) laidOut(search.peopleRecycler).findViewHolderForAdapterPosition(0);
        // Waits until the nightowl logo has been drawn before the row is reused.
        TestServers.await(() -> row.thumbnail.getDrawable() != null);
        String secure = "https://127.0.0.1:" + api.port() + "/img/logo/nightowl.png";
        // With an https address put into the row's model, the bound image is asked for at exactly
        // that address.
        search.peopleAdapter.channels.get(0).imageUrl = secure;
        assertEquals(secure, imageAddress(search.peopleRecycler, 0, R.id.thumbnail));
        // blankface is the channel whose logo was set to JSON null in startApi.
        query.setQuery("blankface", true);
        settle();
        // the row is bound again to the channel found, as when it is recycled
        search.peopleRecycler.getAdapter().onBindViewHolder(row, 0);
        // No drawable means the nightowl logo is not left showing in the reused row.
        assertNull(row.thumbnail.getDrawable());
    }

    @Test
    public void followingRowsReachTheListOnTheMainThread() throws Exception {
        MainActivity activity = start("viewer_alice", "token-alice");
        // The drawer item is clicked but the main thread is not run yet.
        activity.findViewById(R.id.nav_following).performClick();
        FollowedItemAdapter following = get(activity.followingFragment, "adapter");
        awaitAnswersOffTheMainThread();
        // Answers have come back, but until the main thread runs, no row has been added.
        assertEquals(0, following.getItemCount());
        settle();
        assertEquals(4, following.getItemCount());
    }

    /** Binds row position of list again and gives the address that its image asked for. */
    private static Object imageAddress(RecyclerView list, int position, int id) throws Exception {
        RecyclerView.ViewHolder holder = laidOut(list).findViewHolderForAdapterPosition(position);
        // Binding again makes the image view ask with the row's current data, including any
        // address the test has changed.
        list.getAdapter().onBindViewHolder(holder, position);
        // Reads the private field "model" of the object kept in the image view's tag.
        return get(holder.itemView.findViewById(id).getTag(), "model");
    }

    @Test
    public void cardImagesAreAskedForAtTheirHttpsAddresses() throws Exception {
        MainActivity activity = start("viewer_alice", "token-alice");
        FindChannelsFragment fragment = findChannels(activity);
        String secure = "https://127.0.0.1:" + api.port() + "/img/box/1.png";
        ((CommunityAdapter) get(fragment, "communitiesAdapter")).communities.get(0).thumbnailUrl = secure;
        GameEntry.Box box = ((GamesAdapter) get(fragment, "gamesAdapter")).games.get(0).game.box;
        // Both sizes are set, so the check holds whichever size the adapter asks for.
        box.large = box.medium = secure;
        TopChannelsAdapter top = get(fragment, "topChannelsAdapter");
        // The first followed stream and the first top stream share one preview object shape, so
        // both are set the same way.
        for (StreamEntry stream : Arrays.asList(fragment.followedAdapter.channels.get(0), top.items.get(0))) {
            stream.preview.large = stream.preview.medium = secure;
        }
        assertEquals(secure, imageAddress(get(fragment, "communitiesRecycler"), 0, R.id.community_thumbnail));
        assertEquals(secure, imageAddress(get(fragment, "gamesRecycler"), 0, R.id.game_thumbnail));
        assertEquals(secure, imageAddress(get(fragment, "followedRecycler"), 0, R.id.main_stream_preview));
        assertEquals(secure, imageAddress(get(fragment, "topChannelsRecycler"), 0, R.id.main_stream_preview));

        // a community's and a game's streams, and the following screen
        activity.showNotice("learning", "c2");
        // Opens the dialogs tagged "communities" and "games", which are looked up below.
        activity.openGame("Chess");
        activity.findViewById(R.id.nav_following).performClick();
        settle();
        DialogFragment community = (DialogFragment) activity.getFragmentManager().findFragmentByTag("communities");
        ((StreamAdapter) get(community, "adapter")).entries.get(0).preview.url = secure;
        assertEquals(secure, imageAddress(get(community, "recyclerView"), 0, R.id.thumbnail));
        DialogFragment game = (DialogFragment) activity.getFragmentManager().findFragmentByTag("games");
        ((GamesListingAdapter) get(game, "adapter")).items.get(0).preview.medium = secure;
        assertEquals(secure, imageAddress(get(game, "recyclerView"), 0, R.id.thumbnail));
        ((FollowedItemAdapter) get(activity.followingFragment, "adapter")).channels.get(0).channel.logo = secure;
        assertEquals(secure, imageAddress(get(activity.followingFragment, "recyclerView"), 0, R.id.main_stream_preview));
    }

    /** A community's (one stream with no game) and a game's streams page past a failed page, keep their rows when their view is made again, and ignore a tap while they change. */
    @Test
    public void streamListsPagePastAFailedPageAndKeepTheirRows() throws Exception {
        MainActivity activity = start("justinfan12345", "anonymous");
        // The community dialog uses "learning" with id c2; the game dialog uses Puzzle, which
        // every extra channel plays except extra0, whose game was removed; that leaves 39.
        activity.showNotice("learning", "c2");
        activity.openGame("Puzzle");
        settle();
        // Each pair gives a dialog's fragment tag and its row count after the second page.
        for (String[] shown : new String[][]{{"communities", "42"}, {"games", "39"}}) {
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(shown[0]);
            RecyclerView.Adapter<?> rows = get(dialog, "adapter");
            RecyclerView list = get(dialog, "recyclerView");
            assertEquals(30, rows.getItemCount());
            // While the server is unreachable, scrolling to the end makes the second page fail
            // with the loading_fail toast.
            TestServers.pointWebAt(activity, "http://127.0.0.1:1");
            laidOut(list).scrollBy(0, 20000);
            settle();
            assertEquals(activity.getString(R.string.loading_fail), TestScreens.lastToast());
            pointAtServer();
            // Back on the real server, a small scroll asks again for the page that failed.
            laidOut(list).scrollBy(0, -1000);
            settle();
            assertEquals(Integer.parseInt(shown[1]), rows.getItemCount());

            // Detaching and attaching the dialog makes its view again while keeping the same
            // adapter, so the count must not change.
            activity.getFragmentManager().beginTransaction().detach(dialog).commitNow();
            settle();
            activity.getFragmentManager().beginTransaction().attach(dialog).commitNow();
            settle();
            assertEquals(Integer.parseInt(shown[1]), rows.getItemCount());

            // as after a page with no rows
            View card = laidOut(list).getChildAt(0).findViewById(R.id.cv);
            // The card is tapped after the rows change but before a new layout, and the dialog
            // must stay open.
            rows.notifyDataSetChanged();
            card.performClick();
            assertTrue(dialog.isAdded());
        }
    }

    @Test
    public void aGameTappedAsAPullClearsTheGamesDoesNothing() throws Exception {
        MainActivity activity = start("justinfan12345", "anonymous");
        FindChannelsFragment fragment = findChannels(activity);
        // The card is taken before the pull, so it belongs to a game that is cleared.
        View card = laidOut(get(fragment, "gamesRecycler")).getChildAt(0).findViewById(R.id.constraint_layout);
        ((SwipeRefreshLayout.OnRefreshListener) get(get(fragment, "gamesRefresh"), "mListener")).onRefresh();
        card.performClick();
        settle();
        // No game dialog was opened by the stale card.
        assertNull(activity.getFragmentManager().findFragmentByTag("games"));
    }

    @Test
    public void followedChannelsChangeOnTheMainThreadOnly() throws Exception {
        FindChannelsFragment fragment = findChannels(start("viewer_alice", "token-alice"));
        // Asks for the followed channels again, without running the main thread.
        fragment.refreshChannels();
        awaitAnswersOffTheMainThread();
        // The answers are in, but the adapter changes only once the main thread runs.
        assertEquals(0, fragment.followedAdapter.getItemCount());
        settle();
        assertEquals(4, fragment.followedAdapter.getItemCount());
    }

    @Test
    public void topChannelsAndCommunitiesPagePastAFailedPage() throws Exception {
        MainActivity activity = start("justinfan12345", "anonymous");
        FindChannelsFragment fragment = findChannels(activity);
        List<RecyclerView> lists = Arrays.asList(get(fragment, "topChannelsRecycler"), get(fragment, "communitiesRecycler"));
        TestServers.pointWebAt(activity, "http://127.0.0.1:1");
        for (RecyclerView list : lists) {
            // Both lists hit a failed page during the same unreachable spell, and then a single
            // settle() waits for both.
            laidOut(list).scrollBy(0, 20000);
        }
        settle();
        pointAtServer();
        for (RecyclerView list : lists) {
            laidOut(list).scrollBy(0, -1000);
        }
        settle();
        // The totals match a run with no failure: 46 top rows and 22 communities.
        assertEquals(46, lists.get(0).getAdapter().getItemCount());
        assertEquals(22, lists.get(1).getAdapter().getItemCount());
    }
}
