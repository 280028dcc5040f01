/*
 * Checks the notifications dialog in MainActivity with a real chat connection. viewer_alice joins
 * a channel on a local chat server, and a raw socket logs in as viewer_bob to mention her and
 * whisper to her. The first test reads both dialog pages, follows a whisper's reply and a
 * mention's tap back into the chat, and clears both lists. The second checks that a row tapped
 * right after clear does nothing and that a swipe onto an empty page toasts once. The helpers open
 * the dialog from the drawer and lay out a page so its rows exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.view.activity.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.ChatServer;

/** Mentions and whispers from another chat client (viewer_bob) reach viewer_alice's notifications dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotificationsFragmentTest {
    private static final String CHANNEL = "#samplechannelone";
    /**
     * Both are opened by startWithBobsMentionAndWhisper; tearDown closes bob's socket when one was
     * opened, then stops the server.
     */
    private ChatServer chat;
    private Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.close();
        }
        chat.stop();
    }

    @Test
    public void mentionAndWhisperShowOnTheirPagesReplyFillsTheInputAndClearEmptiesBoth() throws Exception {
        MainActivity activity = startWithBobsMentionAndWhisper();
        NotificationsFragment fragment = open(activity);
        ViewPager pager = fragment.getDialog().findViewById(R.id.pager);
        assertEquals("Mentions", pager.getAdapter().getPageTitle(0));
        RecyclerView mentions = page(pager, 0);
        RecyclerView whispers = page(pager, 1);
        // Mention titles show the sender's display name and channel; whisper titles show the
        // display name and login.
        assertEquals("Viewer_Bob in " + CHANNEL, title(mentions));
        assertTrue(text(mentions).endsWith("hi @viewer_alice"));
        assertEquals("Viewer_Bob (viewer_bob)", title(whispers));
        assertEquals("psst", text(whispers));

        // reply and a tapped mention bring the chat into view, with no dialog over it
        whispers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message).performClick();
        TestScreens.idle();
        assertEquals("/w viewer_bob ", activity.chatFragment.input.getText().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("notifications"));
        // Leaving the channel first means the next check shows that tapping the mention makes its
        // channel current again.
        activity.leaveChannel(CHANNEL);
        mentions = page((ViewPager) open(activity).getDialog().findViewById(R.id.pager), 0);
        mentions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message).performClick();
        TestScreens.idle();
        assertEquals(CHANNEL, activity.chatFragment.getCurrentChannel());
        assertNull(activity.getFragmentManager().findFragmentByTag("notifications"));

        fragment = open(activity);
        mentions = page((ViewPager) fragment.getDialog().findViewById(R.id.pager), 0);
        whispers = page((ViewPager) fragment.getDialog().findViewById(R.id.pager), 1);
        fragment.getDialog().findViewById(R.id.clear).performClick();
        assertEquals(0, mentions.getAdapter().getItemCount());
        assertEquals(0, whispers.getAdapter().getItemCount());
        // Refresh after clear must not bring the cleared items back.
        fragment.getDialog().findViewById(R.id.refresh).performClick();
        assertEquals(0, mentions.getAdapter().getItemCount() + whispers.getAdapter().getItemCount());
    }

    /** MainActivity signed in as viewer_alice in CHANNEL, where viewer_bob has mentioned her and whispered to her. */
    private MainActivity startWithBobsMentionAndWhisper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.startWeb(app);
        // Port 0 lets the server pick a free port, which is read back with getPort.
        chat = ChatServer.start(0);
        AppSettings settings = AppSettings.getInstance(app);
        settings.editor.putString(app.getString(R.string.key_chat_host), "127.0.0.1")
                .putInt(app.getString(R.string.key_chat_port), chat.getPort())
                .putBoolean(app.getString(R.string.key_chat_tls), false)
                // Robolectric's network is a 2G one
                .putBoolean(app.getString(R.string.key_2g), true).commit();
        // Signed in as viewer_alice, so the @viewer_alice mention and the whisper are addressed to
        // this client.
        settings.setUserName("viewer_alice");
        settings.setToken("token-alice");
        TwitchIRCService service = Robolectric.buildService(TwitchIRCService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TwitchIRCService.class), service.onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setChannelLive(CHANNEL, false);
        TestScreens.await(() -> chat.members(CHANNEL).contains("viewer_alice"));

        // bob speaks IRC directly over a plain socket with CRLF-ended lines, so his messages reach
        // the app through the server like any other client's.
        bob = new Socket("127.0.0.1", chat.getPort());
        Writer out = new OutputStreamWriter(bob.getOutputStream(), StandardCharsets.UTF_8);
        out.write("PASS oauth:token-bob\r\nNICK viewer_bob\r\nJOIN " + CHANNEL + "\r\n");
        out.flush();
        // bob's JOIN must land before he sends, so his channel message is delivered to the
        // channel's members.
        TestScreens.await(() -> chat.members(CHANNEL).contains("viewer_bob"));
        // The second PRIVMSG carries a /w command in its text, and the wait below shows it arrives
        // as a whisper rather than a channel message.
        out.write("PRIVMSG " + CHANNEL + " :hi @viewer_alice\r\nPRIVMSG " + CHANNEL + " :/w viewer_alice psst\r\n");
        out.flush();
        // service.messages holds the one mention and service.whispers the one whisper.
        TestScreens.await(() -> service.messages.size() == 1 && service.whispers.size() == 1);
        return activity;
    }

    private static NotificationsFragment open(MainActivity activity) {
        activity.findViewById(R.id.nav_notifications).performClick();
        TestScreens.idle();
        return (NotificationsFragment) activity.getFragmentManager().findFragmentByTag("notifications");
    }

    private static RecyclerView page(ViewPager pager, int position) {
        // the pages in the order they were added, after the tab strip
        RecyclerView list = (RecyclerView) pager.getChildAt(position + 1);
        // A fixed 600x800 layout makes the RecyclerView create view holders; without one,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 800);
        return list;
    }

    private static String title(RecyclerView list) {
        // Reads row 0, the only row in these tests.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString();
    }

    private static String text(RecyclerView list) {
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void whisperTappedRightAfterClearDoesNothingAndASwipeOverEmptyPagesToastsOnce() throws Exception {
        MainActivity activity = startWithBobsMentionAndWhisper();
        NotificationsFragment fragment = open(activity);
        ViewPager pager = fragment.getDialog().findViewById(R.id.pager);
        page(pager, 0);
        // The row's view is kept so it can be tapped after clear has emptied the adapter but
        // before a new layout drops the view.
        View whisper = page(pager, 1).findViewHolderForAdapterPosition(0).itemView;
        fragment.getDialog().findViewById(R.id.clear).performClick();
        // before the lists are laid out again
        whisper.findViewById(R.id.message).performClick();
        whisper.findViewById(R.id.text).performClick();
        // Neither tap may fill the input from the removed whisper.
        assertEquals("", activity.chatFragment.input.getText().toString());

        // a swipe over the whole width, onto the whispers page, which is empty too
        int toasts = ShadowToast.shownToastCount();
        pager.beginFakeDrag();
        // Eight steps of width/8 add up to one full width, moving the pager from page 0 to page 1.
        for (int i = 0; i < 8; i++) {
            pager.fakeDragBy(-pager.getWidth() / 8f);
            TestScreens.idle();
        }
        pager.endFakeDrag();
        TestScreens.idle();
        assertEquals(1, pager.getCurrentItem());
        // Exactly one more toast, not one per drag step.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
