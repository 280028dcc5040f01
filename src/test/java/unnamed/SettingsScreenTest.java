/*
 * Opens the settings screen in MainActivity through its drawer, changes settings as a user would,
 * and checks each change where the rest of the app picks it up. The checks cover chat text size,
 * the action bar title after Back, keeping the screen on, the emote image size and sender name in
 * a parsed chat line, keyword mentions, stored switches, the theme colour and its contrast, and
 * GDPR consent. They also cover the value a list preference offers its listener and the
 * followed-channel chooser over a follow list longer than one page. start and openSettings keep
 * the activity in a field, so a test can prepare it before the settings open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.view.activity.GDPRActivity;
import org.dralanex.view.activity.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

/** The settings screen as MainActivity shows it: each setting is stored where the code that uses it reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * activity is set by start and reused by openSettings; settings is the fragment found in
     * content_frame after the drawer click.
     */
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        TestServers.startWeb(RuntimeEnvironment.getApplication());
    }

    private MainActivity start() {
        // Assigns the field and returns it in one expression, so a test can chain calls on
        // start().
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void openSettings() {
        // Tests that prepare a channel call start themselves; others get a fresh activity here.
        if (activity == null) {
            start();
        }
        activity.findViewById(R.id.nav_settings).performClick();
        TestPreferences.idle();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks a preference up by its string-resource key, giving null for one the screen has
     * removed.
     */
    private Preference pref(int key) {
        return settings.findPreference(activity.getString(key));
    }

    @Test
    public void fontSizeChosenReachesTheChatText() {
        start().setChannelLive("#nightowl", false);
        // One line is added to the first chat page and laid out before settings open, so its text
        // size can be read again after Back.
        ChannelChatPagerAdapter.PageEntry page = activity.chatFragment.pagerAdapter.pages.get(0);
        page.adapter.messages.add(new SpannableString("hello"));
        page.recyclerView.measure(0, 0);
        page.recyclerView.layout(0, 0, 600, 800);
        openSettings();

        TestPreferences.click(settings, pref(R.string.key_font_size));
        Dialog dialog = ((DialogPreference) pref(R.string.key_font_size)).getDialog();
        ((ListView) dialog.findViewById(android.R.id.list)).performItemClick(null, 3, 3); // "18"
        // The main looper is idled for five seconds so delayed work runs before the stored size is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(18, AppSettings.getInstance(activity).getFontSize());

        // Back returns to the chat, titled with its channel, whose lines take the size chosen meanwhile
        activity.onBackPressed();
        TestPreferences.idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.chatFragment.isAdded());
        assertEquals("#nightowl", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        // The page is laid out again so the row read below reflects the new setting.
        page.recyclerView.measure(0, 0);
        page.recyclerView.layout(0, 0, 600, 800);
        TextView row = (TextView) page.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        // getTextSize reports pixels, so 18 sp is converted with the display metrics; 0.01 allows
        // for float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity.getResources().getDisplayMetrics()), row.getTextSize(), 0.01f);
    }

    @Test
    public void backFromSettingsOntoFollowingTitlesItFollowing() {
        // Following is opened first so Back from settings has it to return to.
        start().findViewById(R.id.nav_following).performClick();
        openSettings();
        activity.onBackPressed();
        TestPreferences.idle();
        assertEquals(activity.getString(R.string.main_following), ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void neverDimEmoteQualityAndLocalizedChangeWhatTheChatDoes() {
        start().setChannelLive("#nightowl", false);
        openSettings();
        // Two switches are toggled, then the emote-quality list opens and row 1 is picked.
        TestPreferences.click(settings, pref(R.string.key_never_dim));
        TestPreferences.click(settings, pref(R.string.key_localized));
        TestPreferences.click(settings, pref(R.string.key_emote_quality));
        Dialog dialog = ((DialogPreference) pref(R.string.key_emote_quality)).getDialog();
        ((ListView) dialog.findViewById(android.R.id.list)).performItemClick(null, 1, 1); // "2.0"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.onBackPressed();
        TestPreferences.idle();
        // Never dim shows as the chat view keeping the screen on.
        assertTrue(activity.chatFragment.getView().getKeepScreenOn());

        // A separate service, not bound into the activity, parses a chat line under the settings
        // now stored.
        TwitchIRCService service = Robolectric.buildService(TwitchIRCService.class).create().get();
        service.onBind(new android.content.Intent());
        // Parsed lines for the channel are read back from this manager with popSpan.
        EmojiManager channel = new EmojiManager("#nightowl", null, null);
        service.addChannel(channel);
        List<String> fetched = new ArrayList<>();
        // The default ResponseCache records the path of each URL looked up through it and returns
        // null so the request goes on. It is reset in finally so later tests are unaffected.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                fetched.add(uri.getPath());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            // The emotes tag puts emote 1 on characters 0-4, the word Smile, and the display-name
            // tag is Eule.
            service.getDataManager().onLine("@display-name=Eule;emotes=1:0-4 :viewer_bob!viewer_bob@chat PRIVMSG #nightowl :Smile hi");
        } finally {
            ResponseCache.setDefault(null);
        }
        TestPreferences.idle();
        // Exactly one image is fetched, at the 2.0 size chosen.
        assertEquals("[/emoticons/v1/1/2.0]", fetched.toString());
        // With localized toggled, the line shows the login viewer_bob rather than the display name
        // Eule.
        assertEquals("viewer_bob: Smile hi", channel.popSpan().toString());
    }

    @Test
    public void keywordAddedMakesALineAMentionUntilLongPressDeletesIt() {
        openSettings();
        // custom_keywords has no string-resource key, so it is looked up by its literal key.
        Preference keywords = settings.findPreference("custom_keywords");
        TestPreferences.click(settings, keywords);
        Dialog dialog = ((DialogPreference) keywords).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("dragon");
        dialog.findViewById(R.id.add).performClick();

        TwitchIRCService service = Robolectric.buildService(TwitchIRCService.class).create().get();
        service.onBind(new android.content.Intent());
        service.addChannel(new EmojiManager("#nightowl", null, null));
        service.getDataManager().onLine(":viewer_bob!viewer_bob@chat PRIVMSG #nightowl :a dragon appears");
        TestPreferences.idle();
        // One mention shows the keyword matched.
        assertEquals(1, service.messages.size());

        ListView list = (ListView) dialog.findViewById(R.id.list);
        // The long-press listener is called directly on row 0, the only keyword, opening a
        // MaterialDialog whose first item is then tapped.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        TestPreferences.idle();
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        items.measure(0, 0);
        items.layout(0, 0, 600, 800);
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestPreferences.idle();
        service.getDataManager().onLine(":viewer_bob!viewer_bob@chat PRIVMSG #nightowl :another dragon");
        TestPreferences.idle();
        // Still one mention, because the second keyword line no longer counts and the keyword list
        // is now empty.
        assertEquals(1, service.messages.size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void switchesAndThemeColourAreStoredUnderTheKeysTheAppReads() {
        openSettings();
        TestPreferences.click(settings, pref(R.string.key_use_dark_theme));
        // The dark theme is stored at once, and a dialog titled please_restart appears.
        assertTrue(AppSettings.getInstance(activity).isDarkTheme());
        assertEquals(activity.getString(R.string.please_restart),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        TestPreferences.click(settings, pref(R.string.key_auto_complete));
        // Auto-complete defaults to true, so reading false shows the click stored it off; the four
        // dependent preferences are then removed.
        assertFalse(AppSettings.getInstance(activity).prefs.getBoolean(activity.getString(R.string.key_auto_complete), true));
        assertNull(pref(R.string.key_auto_complete_at));
        assertNull(pref(R.string.key_auto_complete_emotes));
        assertNull(pref(R.string.key_keyboard));
        assertNull(pref(R.string.key_cheer));

        TestPreferences.click(settings, pref(R.string.key_theme_color));
        // executePendingTransactions makes the picker fragment findable right after the click.
        activity.getFragmentManager().executePendingTransactions();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("color_picker");
        android.view.ViewGroup palette = (android.view.ViewGroup) picker.getDialog().findViewById(R.id.color_picker);
        ((TableRow) palette.getChildAt(2)).getChildAt(2).performClick();
        assertEquals(activity.getResources().getColor(R.color.tchat_black_amoled), AppSettings.getInstance(activity).getThemeColor());
        // the title and the cards put white text on the colour chosen
        for (int colour : activity.getResources().getIntArray(R.array.theme_colors)) {
            // 4.5 is the WCAG AA minimum contrast for normal text; each theme colour must reach it
            // against white, and a failure is named by the colour's hex value.
            assertTrue(Integer.toHexString(colour), ColorUtils.calculateContrast(Color.WHITE, colour) >= 4.5);
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void gdprOptInOutForgetsTheConsentSoTheNextStartAsksAgain() {
        // Consent is stored as already seen and given before the screen opens.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).editor.putBoolean("seen_gdpr", true).putBoolean("result_gdpr", true).commit();
        openSettings();
        TestPreferences.click(settings, pref(R.string.key_gdpr_opt_in_out));

        assertEquals(activity.getString(R.string.gdpr_opt_in_out),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // Opting out removes both keys rather than storing false, so the next start finds no
        // consent and starts GDPRActivity.
        assertFalse(AppSettings.getInstance(activity).prefs.contains("seen_gdpr"));
        assertFalse(AppSettings.getInstance(activity).prefs.contains("result_gdpr"));
        MainActivity next = start();
        assertEquals(GDPRActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aListSettingOffersItsListenerOnlyTheRowTapped() {
        openSettings();
        Preference fontSize = pref(R.string.key_font_size);
        // The app's own listener is kept and chained behind one that records each offered value,
        // so the setting is still stored.
        Preference.OnPreferenceChangeListener app = fontSize.getOnPreferenceChangeListener();
        List<Object> offered = new ArrayList<>();
        // The && calls the app's listener only after add, which returns true for an ArrayList, so
        // the app's result decides the change.
        fontSize.setOnPreferenceChangeListener((p, value) -> offered.add(value) && app.onPreferenceChange(p, value));
        TestPreferences.click(settings, fontSize);
        ((ListView) ((DialogPreference) fontSize).getDialog().findViewById(android.R.id.list)).performItemClick(null, 3, 3); // "18"
        TestPreferences.idle();
        // Only "18", the row tapped, is offered, in one call.
        assertEquals(Arrays.asList("18"), offered);
    }

    @Test
    public void followedChannelListHoldsEveryPageOfMoreThan200Follows() throws Exception {
        // The web API's data file is read relative to the working directory.
        JsonObject data = JsonParser.parseReader(new FileReader("stubs/data/web.json")).getAsJsonObject();
        JsonArray channels = data.getAsJsonArray("channels");
        JsonArray follows = channels.get(7).getAsJsonObject().getAsJsonArray("follows"); // viewer_alice's 4
        // 246 extra follows on top of viewer_alice's 4 make 250, more than a 200-entry page.
        for (int i = 0; i < 246; i++) {
            JsonObject fan = new JsonObject();
            fan.addProperty("_id", "fan" + i);
            fan.addProperty("name", "fan" + i);
            fan.addProperty("display_name", "Fan" + i);
            channels.add(fan);
            follows.add("fan" + i);
        }
        // The changed data goes to a temp file handed to a new ApiServer through the
        // stubs.web.data property. The property is cleared right after, so later servers read the
        // default data.
        File file = File.createTempFile("web", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.web.data", file.getPath());
        ApiServer server = ApiServer.start(0);
        System.clearProperty("stubs.web.data");
        try {
            // The app is pointed at this server instead of the one setUp started.
            TestServers.pointWebAt(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
            AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserName("viewer_alice");
            // Live status is switched on in the stored preferences, so the chooser appears without
            // clicking the check box.
            AppSettings.getInstance(RuntimeEnvironment.getApplication()).editor.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_live_status), true).commit();
            openSettings();
            ListPreference chooser = (ListPreference) pref(R.string.key_choose_followed_channels);
            TestServers.await(chooser::isEnabled);
            List<CharSequence> names = Arrays.asList(chooser.getEntries());
            // 250 = 4 + 246, so every page of follows was fetched.
            assertEquals(250, names.size());
            assertTrue(names.contains("NightOwl"));
            assertTrue(names.contains("Fan245"));
        } finally {
            // Pending calls are awaited before the server stops.
            TestServers.awaitCalls();
            server.stop();
        }
    }
}
