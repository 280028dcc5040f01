/*
 * Runs two TwitchIRCService instances in Robolectric against a local ChatServer, both joined to
 * one channel, and checks what each sees of the other. The cases are a line and its mention
 * notification, a whisper, a dropped connection and its reconnect, the owner's timeout, and PING
 * replies. setUp points the chat host, port and TLS settings at that server and sets a connected
 * Wi-Fi network before either service starts. Each connect call writes its user and token into the
 * shared AppSettings, so the logins have to run in turn. Two more tests cover an anonymous login
 * with the web API unreachable and a login whose first token check times out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;

import java.net.ServerSocket;
import java.net.Socket;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ChatServer;

/**
 * Two chat services, viewer_alice's and viewer_bob's, each connected through its own path
 * (refreshData, IrcReaderThread, ChatScrollState) to the local chat server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatConnectionTest {

    /** viewer_alice's own channel, where she may moderate. */
    private static final String CHANNEL = "#viewer_alice";

    private ChatServer chat;
    private TwitchIRCService alice;
    private TwitchIRCService bob;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; chat.getPort() reads the one it chose.
        chat = ChatServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        TestServers.startWeb(app);
        // Robolectric's default network is a 2G one, on which chat does not connect
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // commit() is synchronous, so the host, port and TLS flag are stored before any service
        // reads them to connect.
        AppSettings.getInstance(app).editor
                .putString(res.getString(R.string.key_chat_host), "127.0.0.1")
                .putInt(res.getString(R.string.key_chat_port), chat.getPort())
                .putBoolean(res.getString(R.string.key_chat_tls), false).commit();
        // The settings hold one user at a time, so the two log in one after the other; bob stays.
        alice = connect("viewer_alice", "token-alice");
        bob = connect("viewer_bob", "token-bob");
    }

    @After
    public void tearDown() throws Exception {
        alice.getDataManager().release();
        bob.getDataManager().release();
        chat.stop();
    }

    /**
     * Writes the login into AppSettings, builds a fresh service, binds it, gives it the channel,
     * and starts connecting with refreshData. It returns only once the service reports connected
     * and the server lists the user in the channel, so every test starts with both ends joined.
     */
    private TwitchIRCService connect(String user, String token) throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setUserName(user);
        settings.setToken(token);
        TwitchIRCService service = Robolectric.buildService(TwitchIRCService.class).create().get();
        // Robolectric's create() does not bind the service, so onBind is called by hand, as a
        // client binding would call it.
        service.onBind(new Intent());
        service.addChannel(new EmojiManager(CHANNEL, null, null));
        service.refreshData();
        TestScreens.await(() -> service.isConnected() && chat.members(CHANNEL).contains(user));
        return service;
    }

    @Test
    public void messageReachesOtherMemberAndMentionNotifies() throws Exception {
        // Alice's line reaches bob only by way of the server, through alice's reader thread and
        // then bob's.
        alice.getDataManager().reader.sendMessage(CHANNEL, "hello @viewer_bob", false, false, false);

        EmojiManager channel = bob.getChannel(CHANNEL);
        // The line is shown with the display name capitalised, "Viewer_Alice", while the login
        // name is lower case. The wait polls the span because delivery happens on bob's reader
        // thread.
        TestScreens.await(() -> channel.lastSpan.toString().endsWith("Viewer_Alice: hello @viewer_bob"));
        assertEquals(1, bob.messages.size());
        assertEquals("Viewer_Alice", bob.messages.get(0).author);
        assertEquals(CHANNEL, bob.messages.get(0).channel);
        assertEquals(1, channel.offset);
        NotificationManager manager = (NotificationManager) bob.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted under id 222 has to exist once the line naming @viewer_bob has
        // arrived.
        assertNotNull(shadowOf(manager).getNotification(222));
    }

    @Test
    public void whisperIsKept() throws Exception {
        // A "/w" line typed into the channel goes out as a whisper. Bob keeps it in whispers, with
        // the sender's lower-case login and only the text after the target's name, and adds
        // nothing to messages.
        alice.getDataManager().reader.sendMessage(CHANNEL, "/w viewer_bob psst", false, false, false);

        TestScreens.await(() -> bob.whispers.size() == 1);
        assertEquals("viewer_alice", bob.whispers.get(0).userName);
        assertEquals("psst", bob.whispers.get(0).text.toString());
        assertTrue(bob.messages.isEmpty());
    }

    @Test
    public void droppedConnectionIsMarkedAndReconnects() throws Exception {
        EmojiManager channel = bob.getChannel(CHANNEL);
        // disconnectedText is captured before the drop and compared by identity below, so the
        // channel's last span must be this very object, not merely the same text.
        SpannableString disconnected = bob.getDataManager().disconnectedText;
        chat.drop("viewer_bob");

        TestScreens.await(() -> channel.lastSpan == disconnected);
        assertFalse(bob.isConnected());
        // Nothing in the test restarts the connection. The network is still Wi-Fi, so the service
        // rejoins on its own, and the last span becomes the connectedText object.
        TestScreens.await(() -> bob.isConnected() && chat.members(CHANNEL).contains("viewer_bob")
                && channel.lastSpan == bob.getDataManager().connectedText);
    }

    @Test
    public void ownerTimeoutStrikesThroughTheUsersLines() throws Exception {
        EmojiManager channel = alice.getChannel(CHANNEL);
        bob.getDataManager().reader.sendMessage(CHANNEL, "spam", false, false, false);
        TestScreens.await(() -> channel.lastSpan.toString().endsWith("Viewer_Bob: spam"));
        // The span object is kept so that a strikethrough added to this same line afterwards can
        // be seen on it.
        SpannableString line = channel.lastSpan;

        alice.getDataManager().reader.sendMessage(CHANNEL, "/timeout viewer_bob 60", false, false, false);
        TestScreens.await(() -> channel.lastSpan.toString().equals("viewer_bob has been timed out for 60 seconds."));
        // After the timeout, bob's earlier line carries exactly one StrikethroughSpan over its
        // whole length.
        assertEquals(1, line.getSpans(0, line.length(), StrikethroughSpan.class).length);
        // the broadcaster badge makes alice a moderator there, bob not
        assertTrue(channel.loaded);
        assertFalse(bob.getChannel(CHANNEL).loaded);
    }

    @Test
    public void pingIsAnswered() throws Exception {
        // The server pings every client, and the wait ends only when both logins have answered
        // with PONG.
        chat.pingAll();
        TestScreens.await(() -> chat.pongs.containsKey("viewer_alice") && chat.pongs.containsKey("viewer_bob"));
    }

    @Test
    public void anonymousViewerJoinsUnderItsOwnNameWithNoTokenToCheck() throws Exception {
        // the web API cannot be reached; an anonymous login has no token to check there
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 and closing the socket at once leaves a local port that is very likely
        // unused, so connecting to it is refused.
        closed.close();
        TestServers.pointWebAt(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closed.getLocalPort());
        // The connect call is the check itself: it waits until the justinfan name is a member of
        // the channel. The service is then released, since the test uses it no further.
        connect("justinfan1234567", "anonymous").getDataManager().release();
    }

    @Test
    public void loginRestartedAfterATokenCheckTimeoutEndsWithItsConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the first token check reaches a server that never answers; after its timeout the login
        // starts again and checks with the web API
        ServerSocket silent = new ServerSocket(0);
        TestServers.pointWebAt(app, "http://127.0.0.1:" + silent.getLocalPort());
        AppSettings.getInstance(app).setUserName("viewer_carol");
        AppSettings.getInstance(app).setToken("token-carol");
        TwitchIRCService carol = Robolectric.buildService(TwitchIRCService.class).create().get();
        carol.onBind(new Intent());
        carol.addChannel(new EmojiManager(CHANNEL, null, null));
        carol.refreshData();
        // accept() blocks until carol's first token check connects. That socket is held open and
        // never answered, so the check can end only by its timeout.
        Socket check = silent.accept();
        // The web API is started only once the first check is waiting, so that check stays on the
        // silent server while the restarted one can get through.
        TestServers.startWeb(app);
        TestScreens.await(() -> carol.isConnected() && chat.members(CHANNEL).contains("viewer_carol"));

        // with no network the dropped connection is left for the connectivity receiver
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection, so nothing reconnects carol after
        // the drop.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        IrcReaderThread reader = carol.getDataManager().reader;
        chat.drop("viewer_carol");
        // Waits at most five seconds for carol's reader thread to end after the server drops her.
        reader.join(5000);
        TestScreens.idle();
        assertFalse(reader.isAlive());
        // After the connection ends, the channel must not show the timeout text left over from the
        // first token check.
        assertNotSame(carol.getDataManager().timeoutText, carol.getChannel(CHANNEL).lastSpan);
        carol.getDataManager().release();
        // The held check socket and the silent server are closed only after carol is released.
        check.close();
        silent.close();
    }
}
