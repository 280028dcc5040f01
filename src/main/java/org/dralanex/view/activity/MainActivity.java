/*
 * onCreate first sends the user to the consent screen when needed, then builds the bar, drawer and
 * fragments, starts TwitchIRCService in the foreground and binds it. Channels live in two
 * preference string sets. One holds the saved names without '#' and feeds the drawer rows. The
 * other holds the opened "#name" keys, which decide each row's toggle and the chat pages.
 * setChannelLive and leaveChannel keep the opened set, the drawer toggles and the chat pages in
 * step. onDestroy unbinds and, unless the service was stopped on purpose, hands it the Background
 * action.
 */
package org.dralanex.view.activity;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bugsnag.android.Bugsnag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONObject;
import org.dralanex.R;
import org.dralanex.iab.v3.BillingProcessor;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.receiver.LiveStatusBootReceiver;

import unnamed.AboutDialog;
import unnamed.CastController;
import unnamed.ChannelInfoFragment;
import unnamed.ChannelListAdapter;
import unnamed.ChannelTouchHelper;
import unnamed.ChatAdapter;
import unnamed.ChatApi;
import unnamed.ChatBinder;
import unnamed.ChatFragment;
import unnamed.ChatListener;
import unnamed.CommunitiesFragment;
import unnamed.ConsentChecker;
import unnamed.DisplayUtils;
import unnamed.EmojiEntry;
import unnamed.EmojiManager;
import unnamed.FindChannelsFragment;
import unnamed.FollowersFragment;
import unnamed.GamesFragment;
import unnamed.HashtagUtils;
import unnamed.LoginFragment;
import unnamed.MediaRequest;
import unnamed.NotificationsFragment;
import unnamed.AppSettings;
import unnamed.SettingsFragment;
import unnamed.StreamSearchFragment;
import unnamed.SwipeCallback;
import unnamed.ToastUtils;
import unnamed.VideoItem;

/**
 * The main screen: a drawer with the saved channels and the navigation, and a content frame that
 * shows the chat or another screen. It binds TwitchIRCService and is the ChatListener of every
 * screen.
 */
public class MainActivity extends AppCompatActivity implements ChatListener, SwipeCallback.SwipeListener {
    /**
     * Pure black theme: on when the theme colour is the AMOLED black. Callers test the dark theme
     * first, so dark wins.
     */
    public static boolean amoledTheme;
    /**
     * The game GamesFragment lists streams for; set just before it is shown.
     */
    public static String pendingSearchQuery;
    /**
     * The community id CommunitiesFragment lists streams for; set just before it is shown.
     */
    public static String hostRequestTitle;

    /**
     * Product id that showRemoveAdDialog asks the billing processor to buy.
     */
    static final String REMOVE_ADS_SKU = "remove_ads";

    /**
     * Bound to the main looper, so work posted through it, from the add-channel listeners,
     * showChannelInfo or the ad-removal restart, runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public DrawerLayout drawerLayout;
    public View drawerMenuLayout;
    public ChannelListAdapter channelAdapter;
    public ChatFragment chatFragment;
    public Fragment findChannelsFragment;
    public Fragment followingFragment;

    /**
     * Set by the connection once bound and cleared on disconnect or unbind; the methods here that
     * use it check it for null first.
     */
    TwitchIRCService chatService;
    /**
     * Cleared by stopApp and setIrcServiceActive(false); while true, a finishing activity sends
     * the service the Background action in onDestroy.
     */
    boolean ircServiceActive = true;
    /**
     * True only after bindService accepted the bind and before unbindChatService ran, so
     * unbindService is not called twice.
     */
    private boolean bound;
    BillingProcessor billing;
    CastController castController;
    boolean castAudioOnly;
    TextView titleView;
    /**
     * The page that the chat search filters, until the search closes.
     */
    ChatAdapter searchedAdapter;
    /**
     * Kept so closeSearch can collapse the search when another screen is shown.
     */
    MenuItem searchItem;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type is ignored, and chatService stays null.
            if (!(binder instanceof ChatBinder)) {
                return;
            }
            chatService = ((ChatBinder) binder).getService();
            // Pages opened before the bind are opened again, so that the service has them.
            for (String key : openedChannels()) {
                // Reopened only when the chat fragment is attached and the service has no channel
                // under that key, for example a "#foo" page opened before the bind completed.
                if (chatFragment.isAdded() && chatService.getChannel(key) == null) {
                    chatFragment.closeChannel(key);
                    chatFragment.openChannel(key);
                }
            }
            // refreshData runs only while the data manager's reader is still null, so a rebind
            // does not reload data already read.
            if (chatService.getDataManager().reader == null) {
                chatService.refreshData();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatService = null;
        }
    };

    /**
     * The floating player's close and restore: restore goes back to the in-app player.
     */
    private final BroadcastReceiver popOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default is true, so an intent without the extra counts as close and is ignored;
            // only close=false restores the player in the app.
            if (intent.getBooleanExtra("close", true)) {
                return;
            }
            // The chat is put back first so there is a fragment to play into.
            reloadFragment(0);
            // A recorded video with a url resumes at seekto (0 when absent); any other type, or a
            // recorded one without url, plays the live stream.
            if ("recorded".equals(intent.getStringExtra("type")) && intent.getStringExtra("url") != null) {
                chatFragment.playVideo(intent.getStringExtra("url"), true, intent.getLongExtra("seekto", 0L));
            } else {
                chatFragment.playLive();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before the rest of onCreate so that failures in it can be reported.
        Bugsnag.init(this, getString(R.string.bugsnag_api_key));

        final AppSettings settings = AppSettings.getInstance(this);
        // The consent screen's test inverted. This instance finishes before any view, fragment or
        // service is set up, which is why onDestroy checks drawerLayout and onCreateOptionsMenu
        // checks chatFragment.
        if (ConsentChecker.isConsentRequired(this) && !settings.prefs.getBoolean("seen_gdpr", false)) {
            startActivity(new Intent(this, GDPRActivity.class));
            finish();
            return;
        }
        // An exact int compare of the colours; any other theme colour leaves the flag false.
        amoledTheme = settings.getThemeColor() == getResources().getColor(R.color.tchat_black_amoled);

        setContentView(R.layout.main_activity);
        // Inflated with no parent and set as the bar's custom view, so later setText calls on it
        // change the visible title.
        titleView = (TextView) getLayoutInflater().inflate(R.layout.main_action_bar, null);
        titleView.setText(R.string.app_name);
        titleView.setOnClickListener(new HomeTabClickListener(this));
        final ActionBar bar = getSupportActionBar();
        // A theme without an action bar leaves it null; the title view then is not shown.
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(titleView);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerMenuLayout = findViewById(R.id.drawer_menu);
        final RecyclerView channelList = findViewById(R.id.channel_list);
        // The adapter must be set before reinitializeList, which fills it from the saved channels.
        channelList.setLayoutManager(new LinearLayoutManager(this));
        channelAdapter = new ChannelListAdapter(this, this);
        channelList.setAdapter(channelAdapter);
        // SwipeCallback reports swiped rows back to this activity's onSwiped.
        new ChannelTouchHelper(new SwipeCallback(this)).attachToRecyclerView(channelList);
        reinitializeList();

        findViewById(R.id.nav_home).setOnClickListener(new HomeClickListener(this));
        findViewById(R.id.nav_stream_info).setOnClickListener(new StreamInfoClickListener(this));
        findViewById(R.id.nav_host_channel).setOnClickListener(new HostChannelClickListener(this));
        findViewById(R.id.nav_find_channels).setOnClickListener(new FindChannelsClickListener(this));
        findViewById(R.id.nav_following).setOnClickListener(new ShowFollowingListener(this));
        findViewById(R.id.nav_following_refresh).setOnClickListener(new ShowFollowingRefreshListener(this));
        findViewById(R.id.nav_following_search).setOnClickListener(new ShowFollowingSearchListener(this));
        findViewById(R.id.nav_remove_ads).setOnClickListener(new RemoveAdClickListener(this));
        // The remove-ads entry shows only while ads are on.
        findViewById(R.id.nav_remove_ads).setVisibility(settings.isAdvertiseOn() ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_cast_audio).setOnClickListener(new ToggleAudioClickListener(this));
        findViewById(R.id.nav_stop_app).setOnClickListener(new StopAppClickListener(this));
        findViewById(R.id.own_channel).setOnClickListener(new AddChannelClickListener(this));
        final TextView channelsLabel = findViewById(R.id.channels_label);
        channelsLabel.setOnClickListener(new ToggleListClickListener(this, channelList, channelsLabel));
        final ImageView editIcon = findViewById(R.id.edit_channels);
        editIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_circle_white_36dp));
        editIcon.setOnClickListener(new EditModeClickListener(this, editIcon));
        // One listener serves six drawer entries: it closes the drawer, then picks the screen by
        // the view id.
        final View.OnClickListener screens = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawerMenuLayout);
                final int id = v.getId();
                if (id == R.id.add_channel) {
                    showAddChannelDialog();
                } else if (id == R.id.nav_search) {
                    showDialog(StreamSearchFragment.newInstance(), "search");
                } else if (id == R.id.nav_notifications) {
                    showDialog(NotificationsFragment.newInstance(), "notifications");
                } else if (id == R.id.nav_login) {
                    showDialog(LoginFragment.newInstance(), "login");
                } else if (id == R.id.nav_settings) {
                    openSettings();
                } else if (id == R.id.nav_about) {
                    showDialog(AboutDialog.newInstance(), "about");
                }
            }
        };
        for (int id : new int[]{R.id.add_channel, R.id.nav_search, R.id.nav_notifications, R.id.nav_login, R.id.nav_settings, R.id.nav_about}) {
            findViewById(id).setOnClickListener(screens);
        }

        // Created once and reused. showFragment and onBackPressed compare against
        // followingFragment by identity.
        findChannelsFragment = new FindChannelsFragment();
        followingFragment = FollowersFragment.newInstance();
        chatFragment = new ChatFragment();
        castController = CastController.create(this);
        billing = new BillingProcessor(this, new PurchaseListener(this));
        // Owned purchases are queried only while ads are on.
        if (settings.isAdvertiseOn()) {
            billing.loadOwnedPurchases();
        }

        // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(popOutReceiver, new IntentFilter("PopOutPlayerExpand"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(popOutReceiver, new IntentFilter("PopOutPlayerExpand"));
        }
        // Started with the Foreground action before binding, so the service outlives the binding;
        // onDestroy later sends Background.
        startService(new Intent(this, TwitchIRCService.class).setAction("IRCService.Foreground"));
        // bound records whether the bind was accepted, so unbindChatService only undoes a real
        // bind.
        bound = bindService(new Intent(this, TwitchIRCService.class), connection, Context.BIND_AUTO_CREATE);

        // The chat goes on screen before handleIntent, so a channel named in the intent opens onto
        // it.
        reloadFragment(0);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, the one whose extras are removed
        // below.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The extras of the service's notifications and of the live-status notification.
     */
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Stop takes precedence over the other extras and returns at once.
        if (intent.getBooleanExtra("Stop App & Disconnect All", false)) {
            stopApp();
            return;
        }
        if (intent.getBooleanExtra("Notification", false)) {
            // Each extra is removed once handled, so when onCreate runs handleIntent(getIntent())
            // again, for example after recreate, it does not act twice.
            intent.removeExtra("Notification");
            showDialog(NotificationsFragment.newInstance(), "notifications");
        }
        final String live = intent.getStringExtra("Live Status");
        if (live != null) {
            intent.removeExtra("Live Status");
            // The name is lower-cased before it is saved and opened, for example "SomeName"
            // becomes "somename".
            saveAndOpenChannel(live.toLowerCase());
        }
    }

    /**
     * Stops the chat service and ends the process, as the stop dialog does.
     */
    void stopApp() {
        // Cleared first so the onDestroy that finish leads to does not send the Background action.
        ircServiceActive = false;
        unbindChatService();
        stopService(new Intent(this, TwitchIRCService.class));
        finish();
        Process.killProcess(Process.myPid());
    }

    private void unbindChatService() {
        if (bound) {
            // bound is cleared before the call, so a second unbindChatService skips it. The
            // IllegalArgumentException that unbindService throws for a connection it does not hold
            // is swallowed.
            bound = false;
            try {
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Cleared even when nothing was bound, so later calls see no service.
        chatService = null;
    }

    @Override
    protected void onDestroy() {
        // drawerLayout is null only when onCreate returned early for the consent screen; then no
        // receiver was registered and no service bound.
        if (drawerLayout != null) {
            try {
                unregisterReceiver(popOutReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            unbindChatService();
            // Leaving the app with back stops the chat; the home button keeps it running.
            if (isFinishing() && ircServiceActive) {
                // Sent only when finishing and not stopped through stopApp or
                // setIrcServiceActive(false).
                startService(new Intent(this, TwitchIRCService.class).setAction("IRCService.Background"));
            }
        }
        super.onDestroy();
    }

    public TwitchIRCService getChatService() {
        return chatService;
    }

    // ---------------------------------------------------------------- screens

    /**
     * Shows a screen in the content frame. addToBackStack lets back return to the screen before;
     * clearBackStack drops the screens stacked so far.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack, boolean clearBackStack) {
        // Collapsing first ends the search on the page it was opened for, before another screen
        // replaces it.
        closeSearch();
        if (clearBackStack) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every stacked entry.
            getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        final android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the change go through even after state was saved, for
        // example from a broadcast or a network callback. executePendingTransactions applies it at
        // once, so the isAdded checks that follow see the new screen.
        transaction.commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        invalidateOptionsMenu();
        // Only the Following screen sets its own title here; other screens keep the current title.
        if (fragment == followingFragment) {
            titleView.setText(R.string.main_following);
        }
        if (drawerLayout.isDrawerOpen(drawerMenuLayout)) {
            drawerLayout.closeDrawer(drawerMenuLayout);
        }
    }

    /**
     * 0: the chat (home); 1: the info of the channel shown; 2: the live stream of the channel
     * shown. Each shows the chat first, with a page for every open channel.
     */
    public void reloadFragment(int which) {
        // When the chat is not on screen, it replaces everything with the back stack cleared, and
        // every key in the opened set becomes a page.
        if (!chatFragment.isAdded()) {
            showFragment(chatFragment, false, true);
            for (String key : openedChannels()) {
                chatFragment.openChannel(key);
            }
        }
        // The current channel is a "#name" key or null. For example, which=1 with "#foo" shows
        // info for the name stripHashtag gives. which=1 or 2 with null only shows the toast.
        final String channel = chatFragment.getCurrentChannel();
        titleView.setText(channel != null ? channel : getString(R.string.app_name));
        if (which != 0 && channel == null) {
            ToastUtils.show(this, getString(R.string.main_no_channel), Toast.LENGTH_SHORT, ToastUtils.INFO);
        } else if (which == 1) {
            showStreamInfo(HashtagUtils.stripHashtag(channel));
        } else if (which == 2) {
            chatFragment.playLive();
        }
        invalidateOptionsMenu();
    }

    /**
     * Looks the channel up (logo, display name, live) and shows ChannelInfoFragment with it.
     */
    void showStreamInfo(final String name) {
        // args starts with the plain name, so every path, the failing ones included, ends in a
        // dialog. A user that is found replaces the name and display name and adds the logo, then
        // a second request adds isLive.
        ChatApi.requestUser(name, new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                final Bundle args = new Bundle();
                args.putString("Name", name);
                args.putString("DisplayName", name);
                try {
                    // Takes the first entry of "users"; an empty array or bad JSON throws, and the
                    // dialog opens with the name alone.
                    final JSONObject user = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0);
                    args.putString("Name", user.getString("name"));
                    args.putString("DisplayName", user.optString("display_name", name));
                    // A JSON null logo becomes a null string rather than the text "null" that
                    // getString would return.
                    args.putString("Logo", user.isNull("logo") ? null : user.getString("logo"));
                    // Looks the stream up by the user's _id. A non-null "stream" means live. If
                    // the body can't be read, or the request fails, isLive is left out of args.
                    ChatApi.requestStream(user.getString("_id"), new ChatApi.ResponseCallback() {
                        @Override
                        public void onResponse(Response stream) {
                            try {
                                args.putBoolean("isLive", !new JSONObject(stream.body().string()).isNull("stream"));
                            } catch (Exception ignored) {
                            }
                            stream.close();
                            showChannelInfo(args);
                        }

                        @Override
                        public void onFailure(IOException e) {
                            showChannelInfo(args);
                        }
                    }, MainActivity.this);
                } catch (Exception e) {
                    showChannelInfo(args);
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                final Bundle args = new Bundle();
                args.putString("Name", name);
                args.putString("DisplayName", name);
                showChannelInfo(args);
            }
        }, this);
    }

    void showChannelInfo(final Bundle args) {
        // Posted to the main looper, because it is reached from ChatApi callbacks whose thread
        // isn't fixed here.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final ChannelInfoFragment fragment = ChannelInfoFragment.newInstance();
                fragment.setArguments(args);
                showDialog(fragment, "stream_info");
            }
        });
    }

    void showDialog(DialogFragment fragment, String tag) {
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            fragment.show(getFragmentManager(), tag);
        }
    }

    void dismissDialog(String tag) {
        // Looked up by the tag given to showDialog; a missing tag or a fragment that is not a
        // dialog is a no-op.
        final Fragment dialog = getFragmentManager().findFragmentByTag(tag);
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    // ---------------------------------------------------------------- drawer channels

    private Set<String> openedChannels() {
        // Returns a copy, so callers can change it without touching the set held by the
        // preferences.
        return new HashSet<>(AppSettings.getInstance(this).prefs.getStringSet(getString(R.string.key_twitch_opened_channels), new HashSet<String>()));
    }

    private void saveSet(int key, String value, boolean add) {
        final AppSettings settings = AppSettings.getInstance(this);
        // The stored set is copied, changed and written back whole. Adding a value already there,
        // or removing one that is absent, leaves it unchanged but still writes it.
        final Set<String> set = new HashSet<>(settings.prefs.getStringSet(getString(key), new HashSet<String>()));
        if (add) {
            set.add(value);
        } else {
            set.remove(value);
        }
        settings.editor.putStringSet(getString(key), set).commit();
    }

    /**
     * Rebuilds the drawer list from the saved channels, in name order.
     */
    public void reinitializeList() {
        // A row is on when its "#name" key is in the opened set; for example, saved "foo" with
        // opened "#foo" shows as on.
        final Set<String> opened = openedChannels();
        // The list is cleared and refilled in place, and one notifyDataSetChanged covers every
        // row.
        channelAdapter.channels.clear();
        for (String name : AppSettings.getInstance(this).getSortedChannels()) {
            final EmojiEntry entry = new EmojiEntry();
            entry.name = name;
            entry.enabled = opened.contains(HashtagUtils.addHashtag(name));
            channelAdapter.channels.add(entry);
        }
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Saves a channel (a name without '#') and adds it to the drawer; the add dialog's action.
     */
    @Override
    public void saveChannel(String name) {
        // The name goes through stripHashtag and is lower-cased. An empty result, or one the
        // adapter already holds, returns early, so saving twice adds one row.
        final String channel = HashtagUtils.stripHashtag(name).toLowerCase();
        if (channel.length() == 0 || channelAdapter.containsChannel(channel)) {
            return;
        }
        saveSet(R.string.key_twitch_channels, channel, true);
        final EmojiEntry entry = new EmojiEntry();
        entry.name = channel;
        // The new row is on when the channel's chat is already open.
        entry.enabled = openedChannels().contains(HashtagUtils.addHashtag(channel));
        channelAdapter.channels.add(entry);
        // The row is appended at the end, not in name order; the next reinitializeList puts it in
        // order.
        channelAdapter.notifyItemInserted(channelAdapter.channels.size() - 1);
    }

    /**
     * A drawer row swiped away or deleted in edit mode: the channel is left and forgotten.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder holder) {
        // The adapter position is negative while the holder has no position in the adapter; that
        // case and stale positions past the list are ignored.
        final int position = holder.getAdapterPosition();
        if (position < 0 || position >= channelAdapter.channels.size()) {
            return;
        }
        final EmojiEntry entry = channelAdapter.channels.remove(position);
        channelAdapter.notifyItemRemoved(position);
        // Both the name and the code leave the saved set, and a null code is skipped. When the row
        // was on, the chat of each one is also left.
        for (String name : new String[]{entry.name, entry.code}) {
            if (name != null) {
                saveSet(R.string.key_twitch_channels, HashtagUtils.stripHashtag(name), false);
                if (entry.enabled) {
                    leaveChannel(HashtagUtils.addHashtag(name));
                }
            }
        }
    }

    /**
     * Opens a channel's chat ("#name") and marks it open in the drawer; live also starts its
     * stream when the play-video setting is on.
     */
    @Override
    public void setChannelLive(String channel, boolean live) {
        // The key is "#" plus the lower-cased name, for example "Foo" gives "#foo". It joins the
        // opened set before the page opens, so it is reopened whenever the chat is rebuilt.
        final String key = HashtagUtils.addHashtag(channel.toLowerCase());
        saveSet(R.string.key_twitch_opened_channels, key, true);
        setDrawerToggle(key, true);
        // The chat is put on screen first so the new page has a fragment to open in.
        reloadFragment(0);
        chatFragment.openChannel(key);
        titleView.setText(key);
        if (live && AppSettings.getInstance(this).isPlayVideo()) {
            chatFragment.playLive();
        }
        if (drawerLayout.isDrawerOpen(drawerMenuLayout)) {
            drawerLayout.closeDrawer(drawerMenuLayout);
        }
    }

    /**
     * Leaves a channel's chat ("#name"): its drawer toggle is off.
     */
    @Override
    public void leaveChannel(String channel) {
        final String key = HashtagUtils.addHashtag(channel.toLowerCase());
        // The key leaves the opened set before the toggle goes off and the page closes.
        AppSettings.getInstance(this).removeOpenedChannel(key);
        setDrawerToggle(key, false);
        chatFragment.closeChannel(key);
    }

    private void setDrawerToggle(String key, boolean enabled) {
        // Matches on the name or the code, case-insensitively, with '#' added; only rows whose
        // state changes are redrawn.
        for (int i = 0; i < channelAdapter.channels.size(); i++) {
            final EmojiEntry entry = channelAdapter.channels.get(i);
            if (HashtagUtils.addHashtag(entry.name).equalsIgnoreCase(key)
                    || (entry.code != null && HashtagUtils.addHashtag(entry.code).equalsIgnoreCase(key))) {
                if (entry.enabled != enabled) {
                    entry.enabled = enabled;
                    channelAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * The add-channel dialog in the colours of the theme.
     */
    void showAddChannelDialog() {
        final EditText input = new EditText(this);
        input.setHint(R.string.main_add_channel_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        final int padding = DisplayUtils.dpToPx(this, 16);
        input.setPadding(padding, padding, padding, padding);
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.main_add_channel)
                .customView(input, false)
                .positiveText(R.string.main_add)
                .negativeText(android.R.string.cancel);
        // Each theme gets its own listener class, and all three run the same code: they save the
        // typed channel and, once six or more are saved, rebuild the list.
        if (AppSettings.getInstance(this).isDarkTheme()) {
            input.setTextColor(getResources().getColor(R.color.dark_theme_text_color));
            builder.backgroundColor(getResources().getColor(R.color.background_dark))
                    .titleColor(getResources().getColor(R.color.dark_theme_text_color))
                    .positiveColor(getResources().getColor(R.color.dark_theme_text_color))
                    .onPositive(new DarkAddChannelListener(this, input));
        } else if (amoledTheme) {
            input.setTextColor(getResources().getColor(R.color.white));
            builder.backgroundColor(getResources().getColor(R.color.tchat_black_amoled))
                    .titleColor(getResources().getColor(R.color.white))
                    .positiveColor(getResources().getColor(R.color.white))
                    .onPositive(new AmoledAddChannelListener(this, input));
        } else {
            builder.onPositive(new DefaultAddChannelListener(this, input));
        }
        builder.build().show();
    }

    // ---------------------------------------------------------------- ChatListener

    /**
     * Opens the stream list of a game (a game picked in the search).
     */
    @Override
    public void openGameStreams(String game) {
        openGame(game);
    }

    @Override
    public void openGame(String game) {
        // Set before the dialog is created, so GamesFragment reads the game when it starts.
        pendingSearchQuery = game;
        showDialog(GamesFragment.newInstance(), "games");
    }

    @Override
    public void showNotice(String name, String communityId) {
        hostRequestTitle = communityId;
        showDialog(CommunitiesFragment.newInstance(), "communities");
    }

    /**
     * A channel card was tapped: the channel is saved and its chat and stream open.
     */
    @Override
    public void saveAndOpenChannel(String channel) {
        // saveChannel runs first, so the drawer holds a row for setChannelLive to switch on.
        saveChannel(channel);
        setChannelLive(HashtagUtils.addHashtag(channel), true);
    }

    @Override
    public void openStream(String channel) {
        saveAndOpenChannel(channel);
    }

    /**
     * A mention was tapped: its channel's chat opens.
     */
    @Override
    public void openChat(String channel) {
        // Opens the chat without the stream, then dismisses the notifications dialog the mention
        // came from.
        setChannelLive(HashtagUtils.addHashtag(channel), false);
        dismissDialog("notifications");
    }

    @Override
    public void showChannels() {
        reinitializeList();
        // The drawer is rebuilt before the chat is shown again.
        reloadFragment(0);
    }

    @Override
    public void hideChannels() {
        drawerLayout.closeDrawer(drawerMenuLayout);
    }

    /**
     * Logged in (false): the drawer closes and the chat connects again as the stored user.
     */
    @Override
    public void setDrawerOpen(boolean visible) {
        if (visible) {
            drawerLayout.openDrawer(drawerMenuLayout);
        } else {
            drawerLayout.closeDrawer(drawerMenuLayout);
            // Closing after login reconnects, so the chat picks up the stored user.
            reconnectChat();
        }
    }

    /**
     * Logged out: the app is anonymous again and the chat connects again as such.
     */
    @Override
    public void onLoggedOut() {
        final AppSettings settings = AppSettings.getInstance(this);
        // The number runs from 1000000 to 9999999 and always has seven digits: nextInt(9000000)
        // gives 0 to 8999999, so 0 gives "justinfan1000000".
        settings.setUserName("justinfan" + (new Random().nextInt(9000000) + 1000000));
        settings.setToken("anonymous");
        reconnectChat();
    }

    private void reconnectChat() {
        // Without a bound service there is nothing to reconnect; the stored user is used whenever
        // it next connects.
        if (chatService != null) {
            chatService.getDataManager().reconnect();
        }
    }

    void openSettings() {
        // The chat is told it is being left before SettingsFragment replaces it. The settings go
        // on the back stack, so back returns to the chat.
        if (chatFragment.isAdded()) {
            chatFragment.onLeave();
        }
        showFragment(new SettingsFragment(), true, false);
    }

    /**
     * The mentions are being read: the mention notification goes.
     */
    @Override
    public void showEmotes() {
        if (chatService != null) {
            // Iterates over a copy, so a change to the service's channel list during the loop does
            // not break it.
            for (EmojiManager channel : new ArrayList<>(chatService.getChannels())) {
                chatService.removeMention(channel.key);
            }
        }
    }

    /**
     * Puts text ("/w user ") into the chat input.
     */
    @Override
    public void setStatus(String status) {
        // The chat is shown first, so the input being filled is on screen.
        reloadFragment(0);
        chatFragment.replaceInputText(status);
        dismissDialog("notifications");
    }

    @Override
    public void showError(String status) {
        // Only "channel_info_live_link" acts, by playing the shown channel's stream; any other
        // status is ignored.
        if ("channel_info_live_link".equals(status)) {
            reloadFragment(2);
        }
    }

    /**
     * Pauses (true) or resumes the chat of a channel; on resume the lines held meanwhile show.
     */
    @Override
    public void setChatReady(boolean pause, String key) {
        if (chatService != null && chatService.getChannel(key) != null) {
            // paused is set on the service's channel. Resuming also refreshes the page with a null
            // update, which brings in the lines held while it was paused.
            chatService.getChannel(key).paused = pause;
            if (!pause) {
                chatFragment.onChannelUpdated(key, null);
            }
        }
    }

    /**
     * Plays a past video of a channel.
     */
    @Override
    public void onUserMessage(VideoItem item, String channel, String url) {
        // The chat is shown first, then the url plays from its start (0).
        reloadFragment(0);
        chatFragment.playVideo(url, true, 0L);
    }

    @Override
    public void showTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void showToast(String message) {
        ToastUtils.show(this, message, Toast.LENGTH_SHORT, ToastUtils.INFO);
    }

    @Override
    public void showWarning(String message) {
        ToastUtils.show(this, message, Toast.LENGTH_LONG, ToastUtils.WARNING);
    }

    @Override
    public void refresh() {
        reinitializeList();
    }

    // No caller in the app: empty.
    @Override
    public void hideEmotes() {
    }

    @Override
    public void setConnected(boolean connect) {
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onDestroyView() {
    }

    @Override
    public void clearChat() {
    }

    @Override
    public void setLoading(boolean show) {
    }

    @Override
    public void scrollToBottom() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Back returns to the screen before while the back stack holds one; back on the chat, the
     * title names the channel shown, and back on Following, it names that screen.
     */
    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when nothing is stacked. Back then finishes the
        // activity as usual, and onDestroy sends the Background action.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        } else if (chatFragment.isAdded()) {
            reloadFragment(0);
        } else if (followingFragment.isAdded()) {
            titleView.setText(R.string.main_following);
        }
        invalidateOptionsMenu();
    }

    /**
     * The chat screen's search: the query filters the lines of the page shown; closing it shows
     * every line again, those that came meanwhile included.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (chatFragment == null) {
            // on its way to the consent screen
            return false;
        }
        getMenuInflater().inflate(R.menu.main_activity, menu);
        // Search is visible only while the chat is attached; the invalidateOptionsMenu after each
        // screen change rebuilds the menu and this check.
        final MenuItem item = searchItem = menu.findItem(R.id.action_search).setVisible(chatFragment.isAdded());
        ((SearchView) item.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Filters only the adapter captured when the search opened, even if the page shown
                // has changed since.
                if (searchedAdapter != null) {
                    searchedAdapter.getFilter().filter(text);
                }
                return true;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Captured when the search opens; if the page has no adapter, typing does nothing.
                searchedAdapter = chatFragment.getCurrentChatAdapter();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (searchedAdapter != null) {
                    // EndSearchTask is posted rather than run here, and the field is cleared so
                    // later queries filter nothing.
                    mainHandler.post(new ChatAdapter.EndSearchTask(searchedAdapter));
                    searchedAdapter = null;
                }
                return true;
            }
        });
        return true;
    }

    /**
     * The search leaves the page it searched (another page or screen is shown): the page shows
     * every line again.
     */
    public void closeSearch() {
        if (searchItem != null) {
            // Collapsing fires onMenuItemActionCollapse, which ends the search on the captured
            // page.
            searchItem.collapseActionView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    // ---------------------------------------------------------------- settings callbacks

    /**
     * False before the settings kill the process: the service is let go and not restarted.
     */
    @Override
    public void setIrcServiceActive(boolean active) {
        // false also stops onDestroy from sending the Background action.
        ircServiceActive = active;
        if (!active) {
            unbindChatService();
        }
    }

    @Override
    public void updateFontSize() {
        if (chatService != null) {
            // The line height is twice the font size in pixels; if dpToPx gives 28, the line
            // height is 56.
            chatService.getDataManager().lineHeight.set(DisplayUtils.dpToPx(this, AppSettings.getInstance(this).getFontSize()) * 2);
        }
    }

    @Override
    public void updateEmoteSize() {
        if (chatService != null) {
            // The emote height is 1.6 times the emote size in pixels, cut toward zero by the int
            // cast: 25 px gives 40, and 21 px gives 33 (from 33.6). The emotes already loaded are
            // then resized.
            chatService.getDataManager().emoteHeight.set((int) ((double) DisplayUtils.dpToPx(this, AppSettings.getInstance(this).getEmoteSize()) * 1.6D));
            chatService.getDataManager().resizeEmotes();
        }
    }

    @Override
    public void reloadChatMessages() {
        if (chatFragment.isAdded()) {
            chatFragment.refreshViews();
        }
    }

    @Override
    public void refreshChatViews() {
        // Redraws the drawer rows and then the chat pages.
        channelAdapter.notifyDataSetChanged();
        reloadChatMessages();
    }

    /**
     * The live-status check's alarm, as LiveStatusBootReceiver schedules it itself.
     */
    private PendingIntent liveStatusIntent() {
        // The request code and the intent must stay the same as in scheduleLiveStatusCheck's
        // lookup, so that both find the same PendingIntent. FLAG_UPDATE_CURRENT reuses an existing
        // one rather than making a second.
        return PendingIntent.getBroadcast(getApplicationContext(), 882288,
                new Intent(getApplicationContext(), LiveStatusBootReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void cancelLiveStatusCheck() {
        final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final PendingIntent sender = liveStatusIntent();
        if (alarmMgr != null) {
            alarmMgr.cancel(sender);
        }
        // Both the alarm and the PendingIntent are cancelled, so a later FLAG_NO_CREATE lookup
        // returns null and scheduleLiveStatusCheck runs the check again.
        sender.cancel();
    }

    /**
     * Runs the check now; the receiver then arms its repeating alarm with the chosen interval
     * while live status is on.
     */
    @Override
    public void scheduleLiveStatusCheck(boolean reschedule) {
        final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Without reschedule, the check runs only when no matching PendingIntent exists yet;
        // reschedule forces it. When no AlarmManager is available, nothing runs.
        if (alarmMgr != null && (reschedule || PendingIntent.getBroadcast(getApplicationContext(), 882288,
                new Intent(getApplicationContext(), LiveStatusBootReceiver.class), PendingIntent.FLAG_NO_CREATE) == null)) {
            sendBroadcast(new Intent(getApplicationContext(), LiveStatusBootReceiver.class));
        }
    }

    // ---------------------------------------------------------------- ads and cast

    /**
     * Offers the ad removal; the store decides whether it is bought.
     */
    public void showRemoveAdDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.main_remove_ads)
                .content(R.string.main_remove_ads_desc)
                .positiveText(R.string.main_buy)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // A false result from purchase shows the unavailable toast; otherwise the
                        // outcome arrives later through PurchaseListener.
                        if (!billing.purchase(MainActivity.this, REMOVE_ADS_SKU)) {
                            ToastUtils.show(MainActivity.this, getString(R.string.main_purchase_unavailable), Toast.LENGTH_SHORT, ToastUtils.ERROR);
                        }
                    }
                })
                .build().show();
    }

    /**
     * After the ad removal is bought or restored: ads off, and the screen starts again.
     */
    public void restartAfterAdRemoval() {
        // Ads go off before the restart, so the recreated screen hides the remove-ads entry and
        // skips loadOwnedPurchases. recreate is posted so it runs after the current callback
        // returns.
        AppSettings.getInstance(this).setAdvertiseOn(false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        });
    }

    /**
     * Switches casting between the video and the audio of the channel shown.
     */
    public void toggleChromeCastAudioOnly() {
        // The mode flips even when nothing loads, so the next tap casts the other way. For
        // example, the first tap asks for audio/mp4, and the second for the HLS playlist type.
        castAudioOnly = !castAudioOnly;
        final String channel = chatFragment.isAdded() ? chatFragment.getCurrentChannel() : null;
        // No channel (chat not attached or no page shown), or a false result from loadMedia, leads
        // to the toast.
        final boolean loaded = channel != null && castController.getLoader().loadMedia(
                new MediaRequest.MediaRequestBuilder(HashtagUtils.stripHashtag(channel)).setLive()
                        .setContentType(castAudioOnly ? "audio/mp4" : "application/x-mpegurl")
                        .setTitle(HashtagUtils.stripHashtag(channel)).request);
        if (!loaded) {
            ToastUtils.show(this, getString(R.string.main_cast_unavailable), Toast.LENGTH_SHORT, ToastUtils.INFO);
        }
    }
}
