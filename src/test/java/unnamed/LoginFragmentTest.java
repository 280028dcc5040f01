/*
 * Tests sign-in and sign-out against a local web API and a local chat server. TwitchIRCService is
 * bound into MainActivity, so chat membership shows which name the app is connected as. signIn
 * plays the browser: it fetches the authorize page the dialog's WebView loaded, extracts the
 * localhost redirect with its code, and hands that to the fragment's WebViewClient. A good code
 * must store a name, an accepted token and a refresh token, and reconnect chat under that name,
 * while logout must revoke the token and fall back to an anonymous justinfan connection. A bad
 * code must show the login error and keep the anonymous state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.view.activity.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;
import stubserver.ChatServer;

/**
 * Sign-in through the local OAuth pages: the test plays the browser, reading the authorize page the
 * fragment's WebView loads and handing the redirect it links to back to the fragment's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginFragmentTest {
    private static final String CHANNEL = "#samplechannelone";
    /**
     * These fields are created fresh in setUp for each test; fragment is set only by signIn.
     */
    private Application app;
    private ApiServer api;
    private ChatServer chat;
    private MainActivity activity;
    private TwitchIRCService service;
    private LoginFragment fragment;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = TestServers.startWeb(app);
        chat = ChatServer.start(0);
        // The chat settings point the app at the local chat server's port without TLS, and they
        // are committed before the activity starts and connects.
        AppSettings.getInstance(app).editor.putString(app.getString(R.string.key_chat_host), "127.0.0.1")
                .putInt(app.getString(R.string.key_chat_port), chat.getPort())
                .putBoolean(app.getString(R.string.key_chat_tls), false)
                .putBoolean(app.getString(R.string.key_2g), true).commit();
        // The service is built by hand and registered for bindService, so MainActivity binds to
        // this instance and tearDown can release its data manager.
        service = Robolectric.buildService(TwitchIRCService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TwitchIRCService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setChannelLive(CHANNEL, false);
        // Setup waits for the anonymous connection to join, so later membership changes are not
        // confused with the first connect.
        TestScreens.await(() -> chat.members(CHANNEL).contains("justinfan12345"));
    }

    @After
    public void tearDown() throws Exception {
        // The service's data manager is released before the chat server stops.
        service.getDataManager().release();
        chat.stop();
    }

    /** Opens the login dialog from the drawer and follows the redirect the browser would take. */
    private void signIn(String redirect) throws Exception {
        activity.findViewById(R.id.nav_login).performClick();
        TestScreens.idle();
        fragment = (LoginFragment) activity.getFragmentManager().findFragmentByTag("login");
        WebView web = fragment.getDialog().findViewById(R.id.tChatWebView);
        // With no redirect given, the one a browser would follow is read from the authorize page;
        // a test may pass its own to skip this step.
        if (redirect == null) {
            Matcher code = Pattern.compile("href=\"(http://localhost/\\?code=[^\"]+)\"").matcher(get(shadowOf(web).getLastLoadedUrl(), null));
            assertTrue(code.find());
            // HTML-escaped separators are turned back, so ?code=X&amp;scope=Y becomes
            // ?code=X&scope=Y before it reaches the client.
            redirect = code.group(1).replace("&amp;", "&");
        }
        // The WebView would make this call on the redirect. The idles and awaitCalls around it let
        // the token exchange and the screen updates that follow finish.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        TestScreens.idle();
        TestServers.awaitCalls();
        TestScreens.idle();
    }

    /**
     * Returns the status code and body as one string, such as "200 ...", so callers check the
     * status with startsWith. A non-null token is sent as an OAuth Authorization header, and
     * try-with-resources closes the response.
     */
    private static String get(String url, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (token != null) {
            request.header("Authorization", "OAuth " + token);
        }
        try (Response response = ChatApi.CLIENT.newCall(request.build()).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    @Test
    public void goodCodeStoresTokenAndNameTheChatUsesThemAndLogoutRevokes() throws Exception {
        signIn(null);
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals("viewer_alice", settings.getUserName());
        String validate = "http://127.0.0.1:" + api.port() + "/oauth2/validate";
        // The stored token must be accepted by the API's validate endpoint, not merely be present.
        assertTrue(get(validate, settings.getToken()).startsWith("200 "));
        assertTrue(settings.getRefreshToken().startsWith("rt"));

        // the chat connects again, signed in with the account
        TestScreens.await(() -> chat.members(CHANNEL).contains("viewer_alice"));

        activity.findViewById(R.id.nav_login).performClick();
        TestScreens.idle();
        View logOut = ((LoginFragment) activity.getFragmentManager().findFragmentByTag("login")).getDialog().findViewById(R.id.logOutView);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        // The token is kept before logout so it can be validated afterwards, when settings hold
        // "anonymous".
        String token = settings.getToken();
        logOut.performClick();
        TestServers.awaitCalls();
        // A 401 for the old token shows it was revoked at the API, not only forgotten locally.
        assertTrue(get(validate, token).startsWith("401 "));
        // anonymous again: the chat connects as a justinfan name and "Mine" asks to log in
        TestScreens.await(() -> chat.members(CHANNEL).stream().anyMatch(nick -> nick.startsWith("justinfan")));
        assertEquals("anonymous", settings.getToken());
        activity.findViewById(R.id.own_channel).performClick();
        assertEquals(app.getString(R.string.please_login_before), TestScreens.lastToast());
    }

    @Test
    public void badCodeShowsTheLoginError() throws Exception {
        // A made-up code is passed straight in, so the authorize page is never read.
        signIn("http://localhost/?code=not-a-code&scope=chat_login");
        assertEquals(app.getString(R.string.error_with_login), TestScreens.lastToast());
        assertTrue(AppSettings.getInstance(app).getUserName().startsWith("justinfan"));
        assertEquals("anonymous", AppSettings.getInstance(app).getToken());
    }
}
