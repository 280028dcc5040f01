/*
 * Runs MainActivity's chat screen in Robolectric against a local web API server and a ChatServer
 * started for each test. viewer_alice logs in through a TwitchIRCService that the application's
 * bindService hands to the activity. viewer_bob is a raw socket sending IRC lines into the same
 * channel. The tests post lines as bob, find rows by walking the view tree under the fragment's
 * pager, and tap rows to open the message options dialog. They also drive the search menu item,
 * the emote panel, the sleep timer, the closing and titling of pages, and a settings change. Chat
 * lines arrive on other threads, so most steps either poll with await or run the main looper by
 * hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.view.activity.MainActivity;
import org.dralanex.view.custom.MessageOptionsView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ApiServer;
import stubserver.ChatServer;

/**
 * The chat screen with both stand-in servers running: viewer_alice uses the app, viewer_bob is
 * another chat client in the same channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatFragmentTest {
    /**
     * The channel that setUp opens in the activity and that bob joins; page positions, titles and
     * closings in the tests start from it.
     */
    private static final String CHANNEL = "#samplechannelone";
    private ApiServer api;
    private ChatServer chat;
    /**
     * bob's raw connection: bobIn reads what the server sends him, including alice's outgoing
     * lines, and bobOut writes his IRC commands.
     */
    private Socket bob;
    private BufferedReader bobIn;
    private Writer bobOut;
    private ChatFragment fragment;
    private TwitchIRCService service;

    @Before
    public void setUp() throws Exception {
        // The ApiServer is kept so the video test can build a URL on its port.
        api = TestServers.startWeb(RuntimeEnvironment.getApplication());
        chat = ChatServer.start(0);
        final AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        final android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // commit() is synchronous, so the chat host, port and TLS flag are stored before the
        // service connects.
        settings.editor.putString(res.getString(R.string.key_chat_host), "127.0.0.1")
                .putInt(res.getString(R.string.key_chat_port), chat.getPort())
                .putBoolean(res.getString(R.string.key_chat_tls), false).commit();
        settings.setUserName("viewer_alice");
        settings.setToken("token-alice");

        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // As in ChatConnectionTest, a connected Wi-Fi network replaces Robolectric's default one,
        // which would keep chat from connecting.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service = Robolectric.buildService(TwitchIRCService.class).create().get();
        // Registers this service's binder for TwitchIRCService, so the activity's bindService call
        // gets this very instance and the test can reach it through service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TwitchIRCService.class), service.onBind(new Intent()));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setChannelLive(CHANNEL, false);
        fragment = activity.chatFragment;
        // The app has to be a member of the channel before bob joins, so that his lines are
        // relayed to it.
        TestServers.await(() -> chat.members(CHANNEL).contains("viewer_alice"));

        bob = new Socket("127.0.0.1", chat.getPort());
        bobIn = new BufferedReader(new InputStreamReader(bob.getInputStream(), StandardCharsets.UTF_8));
        bobOut = new OutputStreamWriter(bob.getOutputStream(), StandardCharsets.UTF_8);
        // Registers bob by hand with PASS, NICK, a tags capability request and JOIN, each ending
        // in CRLF, all in one write.
        bobOut.write("PASS oauth:token-bob\r\nNICK viewer_bob\r\nCAP REQ :twitch.tv/tags\r\nJOIN " + CHANNEL + "\r\n");
        bobOut.flush();
        TestServers.await(() -> chat.members(CHANNEL).contains("viewer_bob"));
    }

    @After
    public void tearDown() throws Exception {
        // The badge downloads of the channel finish here (as far as they can), so that none holds
        // AsyncTask's serial executor into the next test.
        TestServers.awaitCalls();
        // The queued task sets drained only after every earlier task on AsyncTask's serial
        // executor has run. The loop allows at most 500 rounds of 10 ms, about five seconds, and
        // idles the main looper each round so that work posted back there can finish.
        final boolean[] drained = new boolean[1];
        AsyncTask.execute(() -> drained[0] = true);
        for (int i = 0; i < 500 && !drained[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        // bob is null if setUp failed before his socket opened.
        if (bob != null) {
            bob.close();
        }
        service.getDataManager().release();
        chat.stop();
    }

    @Test
    public void lineFromAnotherClientShowsOnItsPage() throws Exception {
        bobSays("hello from bob");
        assertNotNull(row("hello from bob"));
    }

    @Test
    public void moderatorsLineShowsTheModeratorBadgeAndItsEmoteCodeAsImage() throws Exception {
        // nightowl moderates the channel in the data set; Smile is in emote set "0", everyone's
        try (Socket owl = new Socket("127.0.0.1", chat.getPort())) {
            // nightowl joins without requesting tags and sends one line that holds the emote code.
            final Writer out = new OutputStreamWriter(owl.getOutputStream(), StandardCharsets.UTF_8);
            out.write("PASS oauth:token-owl\r\nNICK nightowl\r\nJOIN " + CHANNEL + "\r\nPRIVMSG " + CHANNEL + " :hoot Smile\r\n");
            out.flush();
            final Spanned line = (Spanned) row("hoot Smile").getText();
            final int smile = line.toString().indexOf("Smile");
            // Exactly one ImageSpan over the five characters of "Smile" means the code is drawn as
            // an image.
            assertEquals(1, line.getSpans(smile, smile + 5, ImageSpan.class).length);
            // The span before the display name "NightOwl" is the badge image.
            assertEquals(1, line.getSpans(0, line.toString().indexOf("NightOwl"), ImageSpan.class).length);
        }
    }

    @Test
    public void userWhoSpeaksAfterThePageOpenedIsOfferedAfterAt() throws Exception {
        // Waits for the calls made when the page opened, so bob speaks only after them; his name
        // must then appear, with @, in the input's completion adapter.
        TestServers.awaitCalls();
        bobSays("ask me");
        row("ask me");
        // The offered list is the failure message, so a failing run shows what was offered.
        assertTrue(offered().toString(), offered().contains("@viewer_bob"));
    }

    @Test
    public void inputIsSentToTheChannelAndEmptyInputSendsNothing() throws Exception {
        // The whitespace-only send comes first. The first PRIVMSG bob receives must end in "hi
        // bob", which shows that the blank send put nothing on the wire.
        fragment.input.setText("   ");
        fragment.getView().findViewById(R.id.send_button).performClick();
        fragment.input.setText("hi bob");
        fragment.getView().findViewById(R.id.send_button).performClick();
        String line;
        // readLine blocks until a line arrives, skipping every line that is not a PRIVMSG.
        while (!(line = bobIn.readLine()).contains(" PRIVMSG ")) {
            // registration, membership and state lines
        }
        assertTrue(line, line.endsWith("PRIVMSG " + CHANNEL + " :hi bob"));
        assertEquals("", fragment.input.getText().toString());
    }

    @Test
    public void whisperOptionPutsTheCommandIntoTheInput() throws Exception {
        bobSays("whisper me");
        chooseOption("whisper me", R.string.user_options_whisper);
        // The whisper command uses the capitalised display name and ends in a space, ready for the
        // text.
        assertEquals("/w Viewer_Bob ", fragment.input.getText().toString());
    }

    @Test
    public void blockedUsersLineSentDuringASearchStaysHiddenAfterIt() throws Exception {
        bobSays("block me");
        chooseOption("block me", R.string.block);
        // The block is recorded under bob's lower-case login name.
        TestServers.await(() -> fragment.blockedUsers.contains("viewer_bob"));
        final ChatAdapter page = fragment.getCurrentChatAdapter();
        final int lines = page.getItemCount();
        searchHoldingALine(page, "sent while searching");

        searchItem().collapseActionView();
        idle();
        assertFalse(page.filterActive);
        // After the search closes, the page holds as many lines as before it, so the line bob sent
        // while blocked and searching is not shown.
        assertEquals(lines, page.getItemCount());
    }

    /**
     * Ticks an option in the message options of the row with the given text and confirms it.
     */
    private void chooseOption(String text, int option) throws Exception {
        final long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (0, 0), with down time equal to event time, is the tap that opens
        // the row's options; no ACTION_DOWN precedes it.
        row(text).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        final MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The checkbox is found by its label text, taken from the string resource of the option.
        find(dialog.getWindow().getDecorView(), CheckBox.class, RuntimeEnvironment.getApplication().getString(option)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void badgesAndEmotesLoadIntoThePanel() throws Exception {
        final EmojiManager channel = fragment.getCurrentPageInfo();
        TestServers.await(() -> channel.hidden && channel.badge6 != null);
        fragment.getView().findViewById(R.id.emote_button).performClick();
        idle();
        final RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.emote_grid);
        // two sets (0 and 42): their headers and their emotes
        assertEquals(6, grid.getAdapter().getItemCount());
        // Six items are two set headers and four emotes. Position 1 is the first emote under the
        // first header, and clicking it puts its code and a space into the input.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Smile ", fragment.input.getText().toString());
    }

    @Test
    public void sleepTimerStopsThePlayerAndCancelKeepsIt() throws Exception {
        // Plays a video from the local API server's /vod/1 path, so the player view is shown
        // before the timer is set.
        fragment.playVideo("http://127.0.0.1:" + api.port() + "/vod/1", true, 0);
        idle();
        // Sets 0 hours and 2 minutes, then cancels; three minutes of looper time pass the two
        // minutes, yet the player stays visible.
        setSleepTimer(0, 2, R.id.sleep_cancel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(View.VISIBLE, fragment.playerView.getVisibility());
        setSleepTimer(0, 2, R.id.sleep_start);
        // The same two minutes started this time; three minutes later the player view is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(View.GONE, fragment.playerView.getVisibility());
    }

    /**
     * Opens the sleep timer dialog from the player, sets both pickers, and presses the given
     * button.
     */
    private void setSleepTimer(int hours, int minutes, int button) {
        fragment.playerView.findViewById(R.id.sleep_timer_video).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.sleep_hour)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.sleep_minute)).setValue(minutes);
        dialog.findViewById(button).performClick();
    }

    @Test
    public void searchShowsTheMatchingLinesAndClosingShowsAllWithThoseHeldMeanwhileInOrder() throws Exception {
        bobSays("apple pie");
        bobSays("banana split");
        row("banana split");
        final ChatAdapter page = fragment.getCurrentChatAdapter();
        final int lines = page.getItemCount();
        final MenuItem search = searchItem();
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("APP", false);
        TestServers.await(() -> page.getItemCount() == 1);
        bobSays("held first");
        bobSays("held second");
        // Lines arriving during the search go to the page's history and leave the filtered page at
        // one line.
        TestServers.await(() -> fragment.getCurrentPageInfo().history.size() == 2);
        assertEquals(1, page.getItemCount());

        search.collapseActionView();
        row("held second");
        // Closing the search shows all lines again with the two held ones added, "held first" at
        // index lines and "held second" after it, in arrival order.
        assertEquals(lines + 2, page.getItemCount());
        assertTrue(page.messages.get(lines).toString().endsWith("held first"));
    }

    @Test
    public void searchEndsOnThePageThatAnotherChannelReplaces() throws Exception {
        bobSays("apple pie");
        row("apple pie");
        final ChatAdapter page = fragment.getCurrentChatAdapter();
        final int lines = page.getItemCount();
        searchHoldingALine(page, "held while searching");

        // Opening another channel while this page is searched ends the search on this page, adds
        // its held line, and collapses the search item.
        fragment.activity.setChannelLive("#samplechanneltwo", false);
        TestServers.await(() -> page.getItemCount() == lines + 1);
        assertFalse(page.filterActive);
        assertFalse(searchItem().isActionViewExpanded());
    }

    @Test
    public void swipeTitlesThePageShownWhileTheChatIsShown() {
        fragment.activity.setChannelLive("#samplechanneltwo", false);
        // Page 0 is CHANNEL, since it was opened in setUp before the second channel.
        fragment.pager.setCurrentItem(0);
        assertEquals(CHANNEL, title());

        // on another screen, a page that moves as the page before it goes gives no title
        fragment.pager.setCurrentItem(1);
        fragment.activity.findViewById(R.id.nav_settings).performClick();
        idle();
        // Leaving CHANNEL moves page 1 into position 0 while settings are shown, and the title
        // stays the settings title.
        fragment.activity.leaveChannel(CHANNEL);
        assertEquals(fragment.activity.getString(R.string.app_menu_settings), title());
    }

    @Test
    public void closingTheSearchedPageEndsItsSearchAndANewOneFiltersThePageShown() throws Exception {
        fragment.activity.setChannelLive("#samplechanneltwo", false);
        fragment.pager.setCurrentItem(0);
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery("kettle", false);

        // Leaving the searched page collapses the search item. The page now shown has lines, so
        // the zero count after a new search comes from the filter alone.
        fragment.activity.leaveChannel(CHANNEL);
        assertFalse(searchItem().isActionViewExpanded());
        final ChatAdapter shown = fragment.getCurrentChatAdapter();
        assertTrue(shown.getItemCount() > 0);
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery("kettle", false);
        TestServers.await(() -> shown.getItemCount() == 0);
    }

    @Test
    public void closingAPageBeforeThePageShownKeepsItAndClosingThePageShownTitlesTheOneInItsPlace() {
        fragment.activity.setChannelLive("#samplechanneltwo", false);
        fragment.activity.setChannelLive("#nightowl", false);
        // Page 1 is #samplechanneltwo, between CHANNEL and #nightowl.
        fragment.pager.setCurrentItem(1);

        // Closing page 0, before the page shown, keeps #samplechanneltwo shown. Closing the page
        // shown then titles the page that takes its place, and with no pages left the title is the
        // app name.
        fragment.activity.leaveChannel(CHANNEL);
        assertEquals("#samplechanneltwo", fragment.getCurrentChannel());
        assertEquals("#samplechanneltwo", title());
        fragment.activity.leaveChannel("#samplechanneltwo");
        assertEquals("#nightowl", title());
        fragment.activity.leaveChannel("#nightowl");
        assertEquals(fragment.activity.getString(R.string.app_name), title());
    }

    @Test
    public void closingThePageShownGivesThePageInItsPlaceItsSpeakersEmotesAndLivePlayer() throws Exception {
        fragment.activity.setChannelLive("#samplechanneltwo", false);
        // Waits for the second channel's calls and runs the looper, so its page has finished
        // loading before page 0 is shown.
        TestServers.awaitCalls();
        idle();
        fragment.pager.setCurrentItem(0);
        bobSays("speaking on page one");
        row("speaking on page one");
        fragment.playLive();
        idle();
        // The panel adapter is kept so that an identity check after the close shows a new panel
        // was built.
        final Object panel = fragment.emoteGrid.getAdapter();

        fragment.activity.leaveChannel(CHANNEL);
        idle();
        assertEquals("#samplechanneltwo", title());
        // Bob spoke only on the closed page, so he is not offered on the page that takes its
        // place.
        assertFalse(offered().toString(), offered().contains("@viewer_bob"));
        assertNotSame(panel, fragment.emoteGrid.getAdapter());
        // The player's channel is held without the "#" that page names carry.
        assertEquals("samplechanneltwo", fragment.chatController.channel);
    }

    @Test
    public void savedOpenChannelIsTitledAtStart() {
        // the service that a start binds has not joined the saved channel yet
        service.removeChannel(CHANNEL);
        // A second activity is started; bindService hands it the same service through the
        // registration made in setUp.
        final MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(CHANNEL, title(started));
    }

    @Test
    public void emoteSizeChosenReachesTheEmotesShownBefore() throws Exception {
        bobSays("Smile before");
        final Spanned line = (Spanned) row("Smile before").getText();
        // Keeps the first image span of a line shown before the size change, to see whether the
        // change reaches an emote already drawn.
        final ImageSpan smile = line.getSpans(0, line.length(), ImageSpan.class)[0];
        fragment.activity.findViewById(R.id.nav_settings).performClick();
        idle();
        final SettingsFragment settings = (SettingsFragment) fragment.activity.getFragmentManager().findFragmentById(R.id.content_frame);
        final android.preference.Preference size = settings.findPreference(fragment.activity.getString(R.string.key_emote_size));
        TestPreferences.click(settings, size);
        ((ListView) ((android.preference.DialogPreference) size).getDialog().findViewById(android.R.id.list)).performItemClick(null, 3, 3); // "36"
        // Six seconds of looper time for the chosen size to spread before leaving the settings
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        fragment.activity.onBackPressed();
        idle();

        // Expected height is 36 dp in pixels times 1.6, cast down: at a density of 1 that is 36 *
        // 1.6 = 57.6, giving 57.
        assertEquals((int) (DisplayUtils.dpToPx(fragment.activity, 36) * 1.6D), smile.getDrawable().getBounds().height());
    }

    /**
     * Opens a search that matches no line on the page, and has viewer_bob send a line meanwhile.
     */
    private void searchHoldingALine(final ChatAdapter page, String text) throws Exception {
        // The query matches no line, so the page empties first. Bob's line then can only be held
        // in history, which the last wait checks.
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery("nothing like it", false);
        TestServers.await(() -> page.getItemCount() == 0);
        bobSays(text);
        TestServers.await(() -> fragment.getCurrentPageInfo().hasHistory());
    }

    private String title() {
        return title(fragment.activity);
    }

    private static String title(MainActivity activity) {
        // The action bar's custom view is the TextView that holds the title.
        return ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString();
    }

    /**
     * Copies every item of the input's completion adapter into a list.
     */
    private ArrayList<Object> offered() {
        final ListAdapter words = fragment.input.getAdapter();
        final ArrayList<Object> offered = new ArrayList<>();
        for (int i = 0; i < words.getCount(); i++) {
            offered.add(words.getItem(i));
        }
        return offered;
    }

    private MenuItem searchItem() {
        // The search item is looked up in the appcompat action bar toolbar of the activity.
        return ((Toolbar) fragment.activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_search);
    }

    private void bobSays(String text) throws Exception {
        // Bob's line is a plain PRIVMSG to CHANNEL ending in CRLF, with no tags.
        bobOut.write("PRIVMSG " + CHANNEL + " :" + text + "\r\n");
        bobOut.flush();
    }

    /**
     * The row of the page shown whose text contains the given text, once it is there.
     */
    private TextView row(final String text) throws Exception {
        final TextView[] found = new TextView[1];
        // The array lets the lambda store the view it finds. The search covers the whole tree
        // under the pager, which can include pages kept beside the shown one.
        TestServers.await(() -> (found[0] = find(fragment.pager, TextView.class, text)) != null);
        return found[0];
    }

    /**
     * Depth-first, parent before children, returning the first match. type must be TextView or a
     * subclass, since a matching view is cast to TextView to read its text.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T child = find(((ViewGroup) view).getChildAt(i), type, text);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBurstOverTheLineLimitIsTrimmedOnceAndATapAfterTheTrimOpensTheTappedLine() throws Exception {
        final ChatAdapter page = fragment.getCurrentChatAdapter();
        // Fills the page with lines numbered from its current count up to 199.
        addLines(page.messages.size(), 200);
        final TextView shown = row("user199: line 199");
        // a burst of 50 lines over the limit of 200: the oldest half of the 250 go, once
        addLines(200, 250);
        idle();
        assertEquals(125, page.messages.size());

        final long now = SystemClock.uptimeMillis();
        // The view was found before the trim; its tap has to open the options for user199, the
        // line that view shows.
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        final MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("user199", ((MessageOptionsView) dialog.getCustomView()).getUserName());
    }

    @Test
    public void lineThatArrivesWhileTheUserScrollsIsThereWhenTheyScrollBackDown() throws Exception {
        final ChatAdapter page = fragment.getCurrentChatAdapter();
        addLines(page.messages.size(), 60);
        row("user59: line 59");
        final RecyclerView list = page.recyclerView;
        // the finger goes down the screen: older lines come into view
        drag(list, MotionEvent.ACTION_DOWN, 100);
        drag(list, MotionEvent.ACTION_MOVE, 300);
        // A 200 px move down after the down event puts the page into its user-scrolling state.
        assertTrue(page.userScrolling);
        bobSays("said while scrolling");
        // The new line is added to the page's messages while the user is scrolling.
        TestServers.await(() -> page.messages.get(page.messages.size() - 1).toString().endsWith("said while scrolling"));
        TestScreens.idle();
        // A move to y = -3000 drags far upward, back to the newest lines, where the new line must
        // be found among the list's views.
        drag(list, MotionEvent.ACTION_MOVE, -3000);
        assertNotNull(find(list, TextView.class, "said while scrolling"));
    }

    /**
     * Each event gets its own down time equal to its event time, at a fixed x of 100.
     */
    private static void drag(View list, int action, float y) {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts the lines "userN: line N" for N from first to end - 1 onto the page shown, as held lines. */
    private void addLines(int first, int end) {
        final EmojiManager em = fragment.getCurrentPageInfo();
        for (int i = first; i < end; i++) {
            // The lines are only handed to the page object; they appear when onChannelUpdated runs
            // below.
            em.addSpan(new SpannableString("user" + i + ": line " + i));
        }
        fragment.onChannelUpdated(CHANNEL, null);
    }
}
