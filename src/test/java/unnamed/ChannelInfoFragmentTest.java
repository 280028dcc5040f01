/*
 * Robolectric tests of the channel info dialog, which is opened from MainActivity against the
 * local web API. Before each test, the web server is started and viewer_alice is signed in. A
 * created TwitchIRCService is registered as the bind target, so the activity and the test share
 * that one service. open() shows a channel's chat, asks the activity for the dialog tagged
 * "stream_info", and waits for a new dialog instance. view() and click() then work on that
 * dialog's window.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.view.activity.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The channel info dialog, opened from MainActivity, against the local web API; viewer_alice is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChannelInfoFragmentTest {
    private MainActivity activity;
    private TwitchIRCService service;
    /**
     * The dialog last opened, which open() compares with so that it waits for a different
     * instance.
     */
    private ChannelInfoFragment fragment;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.startWeb(app);
        AppSettings.getInstance(app).setUserName("viewer_alice");
        AppSettings.getInstance(app).setToken("token-alice");
        // bound but not connected: Robolectric's network is a 2G one, where chat stays off
        service = Robolectric.buildService(TwitchIRCService.class).create().get();
        // Any bindService call for this component gets this service's binder, so lines fed to its
        // data manager reach the activity's chat.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TwitchIRCService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the channel's chat, then its info from MainActivity, as the drawer's stream info does. */
    private void open(String channel) throws Exception {
        activity.setChannelLive("#" + channel, false);
        activity.reloadFragment(1);
        // Keeping the old dialog lets the wait tell a newly shown dialog from the one still
        // showing.
        ChannelInfoFragment old = fragment;
        TestScreens.await(() -> shown() != null && shown() != old && shown().getDialog() != null);
        fragment = shown();
        TestServers.awaitCalls();
        TestScreens.idle();
    }

    private ChannelInfoFragment shown() {
        return (ChannelInfoFragment) activity.getFragmentManager().findFragmentByTag("stream_info");
    }

    private <T extends View> T view(int id) {
        // Looks inside the dialog's window, where the dialog's views are found.
        return fragment.getDialog().findViewById(id);
    }

    private void click(int link) {
        view(link).performClick();
        TestScreens.idle();
    }

    @Test
    public void showsPanelsChattersBothVideoListsPausesChatAndWatchesLive() throws Exception {
        open("samplechannelone");
        ChatAdapter page = activity.chatFragment.pagerAdapter.getPageAdapter(0);
        int shown = page.messages.size();
        // While chat is paused, the line fed below is held back; play shows it, which adds exactly
        // one message.
        click(R.id.pause_chat);
        // A raw IRC PRIVMSG line from viewer_bob to #samplechannelone.
        service.getDataManager().onLine(":viewer_bob!viewer_bob@chat PRIVMSG #samplechannelone :held line");
        TestScreens.idle();
        assertEquals(shown, page.messages.size());
        click(R.id.play_chat);
        assertEquals(shown + 1, page.messages.size());

        RecyclerView panels = view(R.id.list_view);
        assertEquals(2, panels.getAdapter().getItemCount());
        assertEquals("About", ((ProfileAdapter) panels.getAdapter()).items.get(0).title);
        assertEquals(View.GONE, view(R.id.subscribe).getVisibility());

        click(R.id.users_link);
        TestServers.awaitCalls();
        ListView users = view(R.id.user_list);
        // The chatter list fills asynchronously, so the test waits for all 12 names.
        TestScreens.await(() -> users.getAdapter() != null && users.getAdapter().getCount() == 12);
        assertEquals("nightowl", users.getAdapter().getItem(1));
        ((SearchView) view(R.id.search_view)).setQuery("bob", false);
        TestScreens.await(() -> users.getAdapter().getCount() == 1);
        assertEquals("viewer_bob", users.getAdapter().getItem(0));

        RecyclerView past = laidOutPastVideos();
        assertEquals("Monday lesson", ((TextView) past.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        TestScreens.assertTitleReads(past, R.id.title);

        // the channel is live: its link plays the stream in the chat screen
        click(R.id.live_link);
        // The live link closes the info dialog.
        assertNull(shown());
        TestScreens.await(() -> activity.chatFragment.playerView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pastVideoInfoAndDateReadOnThePageInTheDarkAndAmoledThemes() throws Exception {
        AppSettings settings = AppSettings.getInstance(activity);
        settings.editor.putBoolean(activity.getString(R.string.key_use_dark_theme), true).commit();
        open("samplechannelone");
        assertInfoAndDateRead(laidOutPastVideos());

        settings.editor.putBoolean(activity.getString(R.string.key_use_dark_theme), false)
                .putInt(activity.getString(R.string.key_theme_color), activity.getResources().getColor(R.color.tchat_black_amoled)).commit();
        // A new activity is built so that the changed theme settings are read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open("samplechannelone");
        assertInfoAndDateRead(laidOutPastVideos());
    }

    /** Shows the videos tab and lays out the past broadcasts once both video lists are filled. */
    private RecyclerView laidOutPastVideos() throws Exception {
        click(R.id.videos_link_t);
        TestServers.awaitCalls();
        RecyclerView past = view(R.id.past_broadcasts_recyclerview);
        RecyclerView highlights = view(R.id.highlights_recyclerview);
        // Both video lists fill asynchronously; the past list must have 3 rows and the highlights
        // list 2.
        TestScreens.await(() -> past.getAdapter().getItemCount() == 3 && highlights.getAdapter().getItemCount() == 2);
        // A measure spec of 0 means UNSPECIFIED, so the list picks its own size before the fixed
        // layout.
        past.measure(0, 0);
        past.layout(0, 0, 2000, 600);
        return past;
    }

    private static void assertInfoAndDateRead(RecyclerView past) {
        // The page colour is read from the list's background, which must be a ColorDrawable.
        int page = ((ColorDrawable) past.getBackground()).getColor();
        View tile = past.findViewHolderForAdapterPosition(0).itemView;
        // 4.5 is the WCAG minimum contrast ratio for normal text.
        assertTrue(ColorUtils.calculateContrast(((TextView) tile.findViewById(R.id.info)).getCurrentTextColor(), page) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(((TextView) tile.findViewById(R.id.date)).getCurrentTextColor(), page) >= 4.5);
    }

    @Test
    public void followsThenUnfollowsOnTheSecondTapAndRefusesOwnChannel() throws Exception {
        // samplechanneltwo has channel id "2"; viewer_alice's own id is "101".
        open("samplechanneltwo");
        TextView follow = view(R.id.follow_unfollow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals("Follow", follow.getText().toString());
        assertTrue(((TextView) view(R.id.subscribe)).getText().toString().startsWith("Subscribe to samplechanneltwo"));

        // each unfollow asks for a second tap
        for (int i = 0; i < 2; i++) {
            follow.performClick();
            TestServers.awaitCalls();
            assertNotNull(followStatus("2").body);
            assertEquals("Unfollow", follow.getText().toString());

            // The first tap on Unfollow only shows the double_tap_unfollow toast, and the follow
            // stays.
            follow.performClick();
            TestServers.awaitCalls();
            assertEquals(activity.getString(R.string.double_tap_unfollow), TestScreens.lastToast());
            assertNotNull(followStatus("2").body);
            // The next tap unfollows, and because the loop runs twice, a second follow again needs
            // two taps to undo.
            follow.performClick();
            TestServers.awaitCalls();
            assertNull(followStatus("2").body);
            assertEquals("Follow", follow.getText().toString());
        }

        fragment.dismiss();
        TestScreens.idle();
        // In viewer_alice's own channel, the tap shows follow_self_check and records no follow.
        open("viewer_alice");
        view(R.id.follow_unfollow).performClick();
        TestServers.awaitCalls();
        assertEquals(activity.getString(R.string.follow_self_check), TestScreens.lastToast());
        assertNull(followStatus("101").body);

        // an anonymous viewer is offered no follow
        fragment.dismiss();
        TestScreens.idle();
        // Only the user name changes; the token stays "token-alice".
        AppSettings.getInstance(activity).setUserName("justinfan12345");
        open("samplechanneltwo");
        assertEquals(View.GONE, view(R.id.follow_unfollow).getVisibility());
    }

    private TestServers.Result followStatus(String channelId) throws Exception {
        TestServers.Result result = new TestServers.Result();
        // Asks the server whether user 101 follows the channel, using alice's token, and blocks
        // until the answer comes.
        ChatApi.requestFollowStatus("101", channelId, "token-alice", result, activity);
        return result.await();
    }

    @Test
    public void aPanelTappedAsThePanelsReloadDoesNothing() throws Exception {
        open("samplechannelone");
        RecyclerView panels = view(R.id.list_view);
        panels.measure(0, 0);
        // The layout gives the panels view holders, so row 0 can be captured.
        panels.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = panels.findViewHolderForAdapterPosition(0);
        // the panels change, as when the profile link fetches them again; a tap before they are laid out again is lost
        panels.getAdapter().notifyDataSetChanged();
        row.itemView.performClick();
        // No activity was started, so the stale tap opened no link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
